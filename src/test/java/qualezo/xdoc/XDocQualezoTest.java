/*
 * Tests XDocQualezo documents shared through a GroupServer. Each test starts a fresh server on a
 * free port, ann starts the xdoc group on it, bob joins, and the server is stopped afterwards.
 * Edits are typed on the Swing thread and compared with until, because remote edits arrive
 * asynchronously. Several tests hold edits in a member's incoming or outgoing queue to force a
 * known order, then release them and check that all members converge.
 */
package qualezo.xdoc;

import java.awt.Color;
import java.awt.Frame;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.event.CaretListener;
import javax.swing.text.JTextComponent;
import javax.swing.text.StyleConstants;

import com.Ostermiller.Syntax.HighlightedDocument;

import net.GroupServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import qualezo.QualezoInfo;
import qualezo.groupsite.GroupSite;

import widget.ChatPanel;

import xdocument.HighlightCursor;
import xdocument.TextEdit;

import static org.junit.jupiter.api.Assertions.*;
import static util.Await.*;
import static util.Dialogs.*;

class XDocQualezoTest {

    /**
     * New for each test, so members of one test never see another test's group.
     */
    GroupServer server;
    XDocQualezo ann, bob;

    @BeforeEach
    void members() throws Exception {
	server = new GroupServer(freePort(), "");
	server.start();
	ann = new XDocQualezo();
	// ann starts the group and bob joins it; both use info, which differs only in the user.
	ann.start(info("ann"));
	bob = joined("bob");
    }

    @AfterEach
    void stop() {
	server.stop();
    }

    QualezoInfo info(String user) {
	// Only the user differs, so every caller lands in the same group on this test's server.
	return new QualezoInfo("XDocQualezo", user, "xdoc", "localhost", server.getPort(), "", "");
    }

    XDocQualezo joined(String user) throws Exception {
	XDocQualezo x = new XDocQualezo();
	x.join(info(user));
	return x;
    }

    @Test
    void membersShareTheTextAndALateMemberGetsIt() throws Exception {
	// Typed before cy joins, so the text must reach a member who was not there when it was made.
	edt(() -> type(ann.tpane, 0, "shared text"));
	XDocQualezo late = joined("cy");
	until("the text at the late member", () -> text(late.tpane).equals("shared text"));
	// Four edits in one Swing task, each on the member's own current text: A at 0 at ann, C at 11
	// (the end) at cy, and at bob B at 6 then a delete of 0..2. All members must end with the same
	// text of 11 + 3 - 2 = 12 characters.
	edt(() -> {
		type(ann.tpane, 0, "A");
		type(late.tpane, 11, "C");
		type(bob.tpane, 6, "B");
		bob.tpane.select(0, 2);
		bob.tpane.replaceSelection("");
	    });
	until("the same text at all three", () -> text(ann.tpane).equals(text(bob.tpane))
	      && text(bob.tpane).equals(text(late.tpane)) && text(ann.tpane).length() == 12);
    }

    @Test
    void statusLineKeepsRefreshingForAMemberWhoJoined() throws Exception {
	// bob stops applying incoming edits, so ann's x stays in his queue and his status line must
	// report inQ 1 until applying resumes.
	edt(() -> bob.client.setApplyingIncoming(false));
	Thread.sleep(1500);
	edt(() -> type(ann.tpane, 0, "x"));
	until("the held edit in bob's status line", () -> bob.mbar.status.getText().contains("inQ 1"));
	edt(() -> bob.client.setApplyingIncoming(true));
	until("the applied edit in bob's status line", () -> bob.mbar.status.getText().contains("inQ 0"));
    }

    @Test
    void membersSeeEachOthersSelectionInTheirColour() throws Exception {
	edt(() -> type(ann.tpane, 0, "some text"));
	until("the text at bob", () -> text(bob.tpane).equals("some text"));
	edt(() -> ann.tpane.select(2, 6));
	// colour(ann) is ann's own cursor colour, which bob must use for her selection.
	until("ann's selection at bob", () -> highlight(bob.tpane, colour(ann), 2, 6));
	// Change Cursor is in ann's member list pane; the new colour must replace the old one over the
	// same range at bob.
	JButton change = button(ann.glist.getPane(), "Change Cursor");
	SwingUtilities.invokeLater(change::doClick);
	chooseColor(Color.ORANGE);
	until("ann's new colour at bob", () -> highlight(bob.tpane, Color.ORANGE, 2, 6));
    }

    @Test
    void remoteEditsThatMissTheTextAndAReconnectLeaveTheSharingOn() throws Exception {
	edt(() -> type(ann.tpane, 0, "shared"));
	until("the text at bob", () -> text(bob.tpane).equals("shared"));
	edt(() -> {
		// Offset 99 lies past the 6 characters of "shared", so both calls throw at bob's document;
		// the following typing checks that bob's edits are still sent.
		assertThrows(Exception.class, () -> bob.gdoc.insertUpdate(new TextEdit(99, "x", null)));
		assertThrows(Exception.class, () -> bob.gdoc.removeUpdate(new TextEdit(99, 5, null)));
		type(bob.tpane, 0, "B");
	    });
	until("bob's typing at ann", () -> text(ann.tpane).equals("Bshared"));

	// bob leaves and connects again with an empty text: he gets the text and sends again
	bob.client.disconnect();
	Thread.sleep(1500);   // the closed connection's last messages and queued edits are done
	// Emptied while disconnected, so the text bob shows after connect can only come from the
	// group.
	edt(() -> bob.tpane.setText(""));
	bob.client.connect();
	until("the text at bob again", () -> text(bob.tpane).equals("Bshared"));
	// Offset 7 is the end of "Bshared".
	edt(() -> type(bob.tpane, 7, "!"));
	until("bob's typing at ann again", () -> text(ann.tpane).equals("Bshared!"));
	Thread.sleep(1000);   // the members' cursor exchange after the join is done before the server stops
    }

    @Test
    void aHiddenMemberLeavesTheListAndComesBack() throws Exception {
	// Both members must be listed before bob is hidden.
	until("both members in ann's list", () -> ann.glist.getGUI().getModel().getSize() == 2);
	SwingUtilities.invokeLater(() -> {
		ann.glist.setVisible("bob", false);
		ann.glist.updateGUI();
	    });
	until("ann alone in her list", () -> ann.glist.getGUI().getModel().getSize() == 1
	      && ann.glist.getGUI().getModel().getElementAt(0).toString().equals("ann"));
	edt(() -> {
		ann.glist.setVisible("bob", true);
		ann.glist.updateGUI();
	    });
	// Checked at once: updateGUI has rebuilt the list by the time the Swing task returns.
	assertEquals(2, ann.glist.getGUI().getModel().getSize());
    }

    static Color colour(XDocQualezo x) {
	// A member's colour is the view ID of the HighlightCursor among its text pane's caret
	// listeners; null if there is none.
	for(CaretListener l : x.tpane.getCaretListeners())
	    if(l instanceof HighlightCursor) return (Color)((HighlightCursor)l).getViewID();
	return null;
    }

    @Test
    void chatIsSharedAndSavedToAFile() throws Exception {
	ChatPanel chat = (ChatPanel)part(ann.getPanel(), ChatPanel.class);
	edt(() -> {
		chat.getInputArea().setText("hello bob");
		chat.getSendButton().doClick();
	    });
	ChatPanel bobs = (ChatPanel)part(bob.getPanel(), ChatPanel.class);
	until("the message at bob", () -> text(bobs.getRoomArea()).contains("ann: hello bob"));
	File saved = File.createTempFile("chat", ".txt");
	SwingUtilities.invokeLater(item(ann.mbar, "Save Chat As")::doClick);
	chooseFile(saved);
	until("the saved chat", () -> read(saved).contains("ann: hello bob"));

	// bob leaves and joins again: his window shows the new chat, which is live
	bob.stop();
	// bob rejoins the same group; his panel must hold a new ChatPanel that receives ann's later
	// messages.
	bob.join(info("bob"));
	ChatPanel again = (ChatPanel)part(bob.getPanel(), ChatPanel.class);
	assertNotSame(bobs, again);
	edt(() -> {
		chat.getInputArea().setText("welcome back");
		chat.getSendButton().doClick();
	    });
	until("the message in bob's new chat", () -> text(again.getRoomArea()).contains("ann: welcome back"));
    }


    @Test
    void fileMenuOpensSavesAndAsksBeforeClosingChangedText() throws Exception {
	GroupSite site = new GroupSite();
	site.setPluginDir("");
	site.start(new QualezoInfo("Group Site v1.0", "ann", "site", "localhost", freePort(), "", ""));
	// A separate site owned by ann on its own free port, with an empty plugin directory string,
	// hosts one XDoc document named doc with no password.
	XDocQualezo doc = (XDocQualezo)site.addQualezoOfType(new XDocQualezo(), "doc", "");
	File in = File.createTempFile("input", ".java"), out = File.createTempFile("output", ".java");
	Files.write(in.toPath(), "class In {}".getBytes());

	SwingUtilities.invokeLater(() -> ctrl(doc.tpane, KeyEvent.VK_O));
	chooseFile(in);
	until("the opened file", () -> text(doc.tpane).equals("class In {}"));
	SwingUtilities.invokeLater(item(doc.mbar, "Save As")::doClick);
	chooseFile(out);
	until("the saved file", () -> read(out).equals("class In {}"));
	edt(() -> type(doc.tpane, 0, "// "));
	// Save writes before the Swing task returns, so the file is read without waiting.
	edt(item(doc.mbar, "Save")::doClick);
	assertEquals("// class In {}", read(out));

	SwingUtilities.invokeLater(item(doc.mbar, "Open As New")::doClick);
	chooseFile(in);
	// A second XDocQualezo other than doc, holding the file's text, must appear; the site's vector
	// is streamed through a copy.
	until("the file in a new document", () -> new java.util.ArrayList<Object>(site.getGletVector()).stream().anyMatch(
	    q -> q instanceof XDocQualezo && text(((XDocQualezo)q).tpane).equals("class In {}") && q != doc));

	edt(() -> type(doc.tpane, 0, "changed "));
	SwingUtilities.invokeLater(item(doc.mbar, "Close")::doClick);
	// Closing changed text asks about saving; NO closes without writing.
	assertTrue(choose(JOptionPane.NO_OPTION).contains("Save"));
	until("the document closed", () -> !site.getGletVector().contains(doc));
	site.stop();
    }

    @Test
    void optionsColourTheTextExportGraphvizAndHoldEdits() throws Exception {
	edt(() -> type(ann.tpane, 0, "select 1 from t;"));
	until("the text at bob", () -> text(bob.tpane).equals("select 1 from t;"));
	// Each syntax mode is chosen in turn, so SQL is the one left in force.
	for(String mode : new String[] {"C", "HTML", "HTML Key", "Java", "JavaScript", "Latex", "Plain", "Properties", "SQL"})
	    edt(item(ann.mbar, mode)::doClick);
	// SQL colours its keyword apart from the rest
	until("SQL colours", () -> {
		Color[] c = new Color[2];
		edt(() -> {
			// In "select 1 from t;", offset 1 is inside the keyword select and offset 14 is the
			// name t; both colours are read on the Swing thread inside the wait.
			c[0] = StyleConstants.getForeground(((HighlightedDocument)ann.tpane.getDocument()).getCharacterElement(1).getAttributes());
			c[1] = StyleConstants.getForeground(((HighlightedDocument)ann.tpane.getDocument()).getCharacterElement(14).getAttributes());
		    });
		return !c[0].equals(c[1]);
	    });

	for(String view : new String[] {"Node View", "SubNode View", "Old View"}) {
	    File dot = File.createTempFile("view", ".dot");
	    SwingUtilities.invokeLater(item(ann.mbar, view)::doClick);
	    chooseFile(dot);
	    until(view, () -> read(dot).startsWith("digraph") && read(dot).contains("select"));
	    assertTrue(declaredOnce(read(dot)), read(dot));
	}

	// bob holds incoming and ann holds outgoing edits, so ann's "-- " is counted first in her
	// outgoing queue and, once she releases it, in bob's incoming queue while his text stays
	// unchanged.
	edt(item(bob.mbar, "Hold Incoming Edits")::doClick);
	edt(item(ann.mbar, "Hold Outgoing Edits")::doClick);
	Thread.sleep(1500);
	edt(() -> type(ann.tpane, 0, "-- "));
	until("the edit held at ann", () -> ann.client.getOutgoingEdits() == 1);
	edt(item(ann.mbar, "Hold Outgoing Edits")::doClick);
	until("the edit held at bob", () -> bob.client.getIncomingEdits() == 1);
	assertEquals("select 1 from t;", text(bob.tpane));
	edt(item(bob.mbar, "Hold Incoming Edits")::doClick);
	until("the held edit at bob", () -> text(bob.tpane).equals("-- select 1 from t;"));

	// The size item 24 must set the editor's input attributes to that font size.
	edt(item(ann.mbar, "24")::doClick);
	edt(() -> assertEquals(24, StyleConstants.getFontSize(ann.tpane.getInputAttributes())));
    }

    @Test
    void aCursorTakenBeforeARemoteSplitStaysInTheText() throws Exception {
	edt(() -> type(ann.tpane, 0, "abcdef"));
	until("the text at bob", () -> text(bob.tpane).equals("abcdef"));
	// ann inserts x at 1 while bob inserts x at 0, so both must reach the same 8 characters.
	edt(() -> {
		type(ann.tpane, 1, "x");
		type(bob.tpane, 0, "x");
	    });
	until("both edits at both", () -> text(ann.tpane).length() == 8 && text(bob.tpane).equals(text(ann.tpane)));
	// bob's next insert waits in ann's queue while ann deletes; ann's cursor is taken first
	edt(() -> ann.client.setApplyingIncoming(false));
	Thread.sleep(1500);
	edt(() -> type(bob.tpane, 1, "y"));
	until("bob's insert held at ann", () -> ann.client.getIncomingEdits() == 1);
	// Resuming, sleeping and deleting all run in this one Swing task; bob's held y and ann's
	// removed first character leave 8 + 1 - 1 = 8 characters, which both texts must agree on.
	edt(() -> {
		ann.client.setApplyingIncoming(true);
		try { Thread.sleep(1500); } catch(InterruptedException e) { }
		ann.tpane.select(0, 1);
		ann.tpane.replaceSelection("");
	    });
	until("the same text at both", () -> text(ann.tpane).length() == 8 && text(bob.tpane).equals(text(ann.tpane)));
	// Typing at 0 afterwards must still reach bob.
	edt(() -> type(ann.tpane, 0, "z"));
	until("ann's later typing at bob", () -> text(bob.tpane).startsWith("z"));
    }

    @Test
    void mainStartsOrJoinsAGroup() throws Exception {
	String port = "" + freePort();
	// With the trailing server argument, dee starts the group on the port; eve, without it, joins
	// that group.
	XDocQualezo.main(new String[] {"dee", "solo", "localhost", port, "", "", "server"});
	XDocQualezo.main(new String[] {"eve", "solo", "localhost", port, "", ""});
	JTextComponent[] panes = new JTextComponent[2];
	int i = 0;
	// The showing XDocQualezo frames are taken in window order; text typed in the first pane must
	// appear in the second.
	for(Frame f : Frame.getFrames())
	    if(f.isShowing() && f.getTitle().equals("XDocQualezo")) panes[i++] = highlighted(f);
	edt(() -> type(panes[0], 0, "one text"));
	until("the text in both", () -> text(panes[1]).equals("one text"));
    }
}
