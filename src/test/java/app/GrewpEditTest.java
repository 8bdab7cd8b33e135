/*
 * Tests drive GrewpEdit through its Swing panels and dialogs: running the local rendezvous server,
 * starting and joining a group site between two copies in one JVM, storing preferences, and
 * exiting. All tests share a temporary user.home set once before any of them, so the preferences
 * file and logs under Preferences.getSysHome land in a fresh folder. Panel actions are queued on
 * the event thread with invokeLater while the test thread answers the dialogs they open. States
 * reached on other threads are polled with until rather than checked once.
 */
package app;

import java.io.File;
import java.nio.file.Files;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import net.RendezvousInfo;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import qualezo.QualezoInfo;
import qualezo.groupsite.GroupSite;

import static org.junit.jupiter.api.Assertions.*;
import static util.Await.*;
import static util.Dialogs.*;

class GrewpEditTest {

    @BeforeAll
    static void home() throws Exception {
	// getSysHome reads user.home on every call, so this must run before any GrewpEdit or
	// Preferences is made, or the real home's preferences would be read and written.
	System.setProperty("user.home", Files.createTempDirectory("home").toString());
    }

    /** A GrewpEdit whose own rendezvous server runs on a free port. */
    static GrewpEdit withServer() throws Exception {
	GrewpEdit ge = new GrewpEdit();
	ge.offerServer(freePort(), "rpw");
	SwingUtilities.invokeAndWait(() -> ge.getGUI().serverPanel.serverCB.setSelectedIndex(2));
	until("the server", ge::isServerResponding);
	return ge;
    }

    @Test
    void serverDialogStartsTheLocalServerAndRefusesABadPort() throws Exception {
	GrewpEdit ge = new GrewpEdit();
	GrewpEditGUI.ServerPanel panel = ge.getGUI().serverPanel;
	int port = freePort();
	// The panel is a Runnable that shows its dialog; queuing it leaves the test thread free to
	// answer that dialog.
	SwingUtilities.invokeLater(panel);
	next();
	edt(() -> {
		panel.serverCB.setSelectedIndex(panel.LOCAL);
		panel.portTF.setText("no port");
	    });
	choose("OK");
	// A port that is not a number is refused with this message, and the dialog is shown again for
	// a second try.
	assertEquals("Invalid port", choose(JOptionPane.OK_OPTION));
	next();
	edt(() -> {
		panel.portTF.setText("" + port);
		panel.pwTF.setText("rpw");
	    });
	choose("OK");
	until("the local server", () -> ge.getRendezvousServer().isRunning() && ge.isServerResponding());
	assertEquals("localhost:" + port, ge.getServerAddress());
	edt(() -> assertEquals("Server: localhost:" + port, ge.getGUI().loginPanel.serverLab.getText()));

	SwingUtilities.invokeLater(panel);
	next();
	edt(() -> panel.stopB.doClick());
	choose("Cancel");
	// Stopping takes effect even though the dialog is then left with Cancel.
	assertFalse(ge.getRendezvousServer().isRunning());
    }

    @Test
    void startedSiteIsListedByEveryCopyAndJoined() throws Exception {
	GrewpEdit ann = withServer();
	GrewpEdit bob = new GrewpEdit();
	// Bob uses Ann's server, so both copies read the same site list.
	bob.useServer("localhost", ann.getRendezvousServer().getPort(), "rpw");
	GrewpEditGUI.LoginPanel login = ann.getGUI().loginPanel;
	edt(() -> {
		login.userTF.setText("ann");
		login.startCB.doClick();
		login.groupTF.setText("site");
	    });
	SwingUtilities.invokeLater(() -> login.goB.doClick());
	// The password that starting a site asks for.
	input("sitepw");
	until("the site in both lists", () -> ann.getGroupSiteCount() == 1 && bob.getGroupSiteCount() == 1);
	GroupSite annSite = (GroupSite)ann.gaccessVec.get(0);
	assertTrue(annSite.getPanelInFrame().isVisible());
	// the server's list marks the site's password and does not hold it
	RendezvousInfo listed = (RendezvousInfo)bob.getGroupSite(0);
	// SEND_SITES hands out a copy whose non-empty password is replaced by the hidden marker and
	// whose server password is empty, so the listing shows the mark but neither secret.
	assertTrue(listed.toString().endsWith(" (PW)"));
	assertFalse((listed.getPassword() + listed.getServerPassword()).contains("sitepw"));

	GrewpEditGUI.LoginPanel bobLogin = bob.getGUI().loginPanel;
	edt(() -> {
		bobLogin.userTF.setText("ann");
		bobLogin.groupsJL.setSelectedIndex(0);
	    });
	SwingUtilities.invokeLater(() -> bobLogin.goB.doClick());
	// The wrong password makes the join ask again; then the name 'ann' is already used in the
	// group, so a new name is asked for.
	input("wrong");
	input("sitepw");
	assertTrue(input("bob").contains("'ann' not available"));
	until("bob's site", () -> bob.gaccessVec.size() == 1);
	GroupSite bobSite = (GroupSite)bob.gaccessVec.get(0);
	until("both members in both tables", () -> users(annSite).equals("[ann, bob]") && users(bobSite).equals("[ann, bob]"));

	annSite.stop();
	// Once Ann's server stops hosting the group, the list purger drops the site from the server's
	// list, and Bob's list and its selection follow.
	until("the site to drop off the list and its selection", () -> bob.getGroupSiteCount() == 0 && bobLogin.groupsJL.isSelectionEmpty());
    }

    static String users(GroupSite site) {
	// Sorted so that the order in which members arrive does not matter.
	return site.getInfoVector().stream().map(i -> ((QualezoInfo)i).getUsername()).sorted().toList().toString();
    }

    @Test
    void startingASiteWithAnIllegalNameStartsNothing() throws Exception {
	GrewpEdit ge = withServer();
	GrewpEditGUI.LoginPanel login = ge.getGUI().loginPanel;
	edt(() -> {
		login.startCB.doClick();
		login.groupTF.setText(" ");
	    });
	SwingUtilities.invokeLater(() -> login.goB.doClick());
	// A blank name fails isLegalName, since its trimmed length is 0.
	assertEquals("Illegal Site Name! Try again please.", choose(JOptionPane.OK_OPTION));
	assertTrue(ge.gaccessVec.isEmpty());
    }

    @Test
    void joiningASiteWhoseServerIsGoneFailsCleanly() throws Exception {
	GrewpEdit ge = new GrewpEdit();
	int port = freePort();
	// Nothing listens on a free port, so the connection to the site fails.
	RendezvousInfo gone = new RendezvousInfo("ann", "site", "localhost", port, "", "");
	Exception e = assertThrows(Exception.class, () -> ge.joinSite("bob", gone));
	assertEquals("Failed to join GroupSite", e.getMessage());
	assertTrue(ge.gaccessVec.isEmpty());
    }

    @Test
    void preferencesAreStoredAndReadBackByTheNextStart() throws Exception {
	GrewpEdit ge = new GrewpEdit();
	GrewpEditGUI.PreferencesPanel prefs = ge.getGUI().prefsPanel;
	SwingUtilities.invokeLater(prefs);
	next();
	edt(() -> {
		prefs.userTF.setText("carol");
		prefs.groupTF.setText("carolsite");
		// Autodetect must be off for the typed address to be used.
		if(prefs.ipCB.isSelected()) prefs.ipCB.doClick();
		prefs.localhostTF.setText("127.0.0.1");
		prefs.minportTF.setText("15001");
		prefs.maxportTF.setText("15009");
		prefs.hostTF.setText("rendezvous.example");
		prefs.portTF.setText("15000");
		prefs.pwTF.setText("rpw");
		prefs.plugTF.setText("/plugins");
	    });
	choose("OK");
	// A new Preferences reads the file again on each poll, so this passes once the OK has written
	// it.
	until("the preferences file", () -> "carol".equals(new Preferences().getUsername()));
	Preferences read = new Preferences();
	assertEquals("[carol, carolsite, 127.0.0.1, 15001, 15009, rendezvous.example, 15000, rpw, /plugins]",
		     "[" + read.getUsername() + ", " + read.getGroupname() + ", " + read.getLocalhost() + ", "
		     + read.getMinPort() + ", " + read.getMaxPort() + ", " + read.getRendezvousHost() + ", "
		     + read.getRendezvousPort() + ", " + read.getRendezvousPW() + ", " + read.getPluginDirectory() + "]");

	// Defaults shows the built-in values, whose empty Localhost ticks Autodetect; Cancel keeps the stored ones.
	SwingUtilities.invokeLater(prefs);
	next();
	choose("Defaults");
	next();
	// The built-in defaults hold RendezvousPort 14000 and an empty Localhost, which is why
	// Autodetect is ticked.
	edt(() -> assertEquals("14000 true", prefs.portTF.getText() + " " + prefs.ipCB.isSelected()));
	choose("Cancel");
	assertEquals("15000", new Preferences().getRendezvousPort());
    }

    @Test
    void autodetectIPIsStored() throws Exception {
	GrewpEdit ge = new GrewpEdit();
	GrewpEditGUI.PreferencesPanel prefs = ge.getGUI().prefsPanel;
	Preferences p = ge.getPreferences();
	p.setLocalhost("127.0.0.1");
	edt(() -> {
		prefs.ipCB.setSelected(true);
		prefs.storeValues(p);
	    });
	// With Autodetect ticked the stored Localhost is emptied, the same value the built-in defaults
	// use for it.
	assertEquals("", p.getLocalhost());
    }

    @Test
    void closingThePreferencesDialogEndsIt() throws Exception {
	GrewpEdit ge = new GrewpEdit();
	// The dialog blocks its caller until it closes, so it runs on its own thread and the join
	// below shows whether closing the window returned.
	Thread shown = new Thread(ge.getGUI()::showPreferencesDialog);
	shown.start();
	JOptionPane pane = next();
	edt(() -> SwingUtilities.getWindowAncestor(pane).dispatchEvent(
	    new java.awt.event.WindowEvent(SwingUtilities.getWindowAncestor(pane), java.awt.event.WindowEvent.WINDOW_CLOSING)));
	shown.join(10000);
	assertFalse(shown.isAlive());
    }

    @Test
    void exitAsksThenEndsTheProgram() throws Exception {
	// Exiting would end the test's own JVM, so the probe runs in a child process with the same
	// class path and home.
	Process probe = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
					   "-cp", System.getProperty("java.class.path"),
					   "-Duser.home=" + System.getProperty("user.home"),
					   ExitProbe.class.getName()).inheritIO().start();
	assertTrue(probe.waitFor(60, java.util.concurrent.TimeUnit.SECONDS));
	assertEquals(0, probe.exitValue());
    }

    /** Closes GrewpEdit's window and answers Yes; the program must end before its own exit(3). */
    public static class ExitProbe {
	public static void main(String[] args) throws Exception {
	    GrewpEditGUI gui = withServer().getGUI();
	    SwingUtilities.invokeLater(() -> gui.dispatchEvent(
		new java.awt.event.WindowEvent(gui, java.awt.event.WindowEvent.WINDOW_CLOSING)));
	    assertTrue(choose(JOptionPane.YES_OPTION).contains("Do you really want to exit?"));
	    // If answering Yes does not end the program within 20 seconds, exit value 3 makes the
	    // exitValue check fail.
	    Thread.sleep(20000);
	    System.exit(3);
	}
    }

    @Test
    void loggingWritesUnderTheSysHome() throws Exception {
	GrewpEdit.main(new String[] {"logging"});
	// The "logging" argument writes log files whose names start with logfile-ge into the sys home.
	until("a log file", () -> new File(Preferences.getSysHome()).list((d, n) -> n.startsWith("logfile-ge")).length > 0);
    }
}
