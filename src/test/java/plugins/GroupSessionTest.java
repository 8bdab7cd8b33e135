/*
 * Drives two GroupSession panels, each wrapping a JESGroupEditor around a JTextPane, through their
 * Swing controls. Fields are filled and buttons clicked on the event thread, dialogs are answered
 * with the util.Dialogs helpers, and connected() reads the connect button's label. In the first
 * test ann hosts the server from her own session; in the second no server runs until after a
 * refused connect.
 */
package plugins;

import java.awt.Container;
import java.io.File;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import net.GroupServer;

import plugins.jes.JESGroupEditor;

import widget.ChatPanel;

import static org.junit.jupiter.api.Assertions.*;
import static util.Await.*;
import static util.Dialogs.*;

class GroupSessionTest {

    /** A host editor window with its session panel, as JESGroupEditor's main shows them. */
    static GroupSession session(JTextPane editor, int port) {
	// The array carries the session built on the event thread back so it can be returned.
	GroupSession[] gs = new GroupSession[1];
	edt(() -> {
		gs[0] = new GroupSession(new JESGroupEditor(editor, "localhost", port));
		JFrame f = new JFrame("JES / GrewpEdit");
		f.add(gs[0]);
		f.pack();
		f.setVisible(true);
	    });
	return gs[0];
    }

    static void connect(GroupSession s, String user, String group) {
	edt(() -> {
		s.userTF.setText(user);
		s.groupTF.setText(group);
		s.connectB.doClick();
	    });
    }

    static boolean connected(GroupSession s) {
	return s.connectB.getText().equals("Disconnect");
    }

    @Test
    void sessionsShareTheTextUntilTheServerGoes() throws Exception {
	int port = freePort();
	JTextPane annText = new JTextPane(), bobText = new JTextPane();
	edt(() -> annText.setText("kept text"));
	GroupSession ann = session(annText, port), bob = session(bobText, port);
	edt(() -> {
		// ann chooses a local server on the given port, so her session hosts the group; bob
		// connects to it by host and port.
		ann.localServRB.doClick();
		ann.localServPortTF.setText("" + port);
	    });
	connect(ann, "ann", "g");
	until("ann connected", () -> connected(ann));
	assertEquals("kept text", text(annText));

	edt(() -> {
		bob.specifyServRB.doClick();
		bob.specifyServTF.setText("localhost");
		bob.specifyServPortTF.setText("" + port);
	    });
	// A blank user name is refused with a dialog, then the taken name "ann"; bob's own text must
	// stay through both refusals.
	connect(bob, " ", "g");
	assertTrue(choose(javax.swing.JOptionPane.OK_OPTION).startsWith("Illegal username"));
	edt(() -> bobText.setText("bob's own"));
	connect(bob, "ann", "g");
	assertTrue(choose(javax.swing.JOptionPane.OK_OPTION).contains("is taken"));
	assertEquals("bob's own", text(bobText));
	connect(bob, "bob", "g");
	// On joining, bob's text is replaced by the group's "kept text".
	until("the text at bob", () -> text(bobText).equals("kept text"));
	// Offset 9 is the end of "kept text".
	edt(() -> type(bobText, 9, " and bob"));
	until("bob's typing at ann", () -> text(annText).equals("kept text and bob"));
	assertTrue(ann.chatCB.isSelected() && ann.memberCB.isSelected());
	until("the applied counter", () -> !ann.editCntTF.getText().equals("0"));

	// bob holds ann's edits with the Apply box, then takes them
	edt(bob.inQueueCB::doClick);
	Thread.sleep(1500);
	edt(() -> type(annText, 0, "> "));
	until("the held edit in bob's counter", () -> bob.inQueueTF.getText().equals("1"));
	edt(bob.inQueueCB::doClick);
	until("the held edit at bob", () -> text(bobText).equals("> kept text and bob"));

	ChatPanel chat = (ChatPanel)ann.getGroupEditor().getChatPane();
	edt(() -> {
		chat.getInputArea().setText("hi bob");
		chat.getSendButton().doClick();
	    });
	File saved = File.createTempFile("chat", ".txt");
	edt(() -> bob.miscCombo.setSelectedItem("Save Chat"));
	// invokeLater leaves this thread free to answer the save dialog through chooseFile.
	SwingUtilities.invokeLater(bob.miscApplyB::doClick);
	chooseFile(saved);
	until("bob's saved chat", () -> read(saved).contains("ann: hi bob"));

	for(String action : new String[] {"Save NodeView", "Save SubNodeView"}) {
	    File dot = File.createTempFile("view", ".dot");
	    edt(() -> bob.miscCombo.setSelectedItem(action));
	    SwingUtilities.invokeLater(bob.miscApplyB::doClick);
	    chooseFile(dot);
	    until(action, () -> read(dot).contains("kept"));
	}

	// ann's disconnect ends the server her session hosts, so bob must drop out and his editCount
	// thread must end.
	edt(ann.connectB::doClick);
	until("bob's session to end with the server", () -> !connected(bob) && !bob.editCount.isAlive());
    }

    @Test
    void aRefusedConnectLeavesThePlainEditorAndALaterConnectJoins() throws Exception {
	int port = freePort();
	JTextPane bobText = new JTextPane(), annText = new JTextPane();
	edt(() -> bobText.setText("my notes"));
	GroupSession bob = session(bobText, port), ann = session(annText, port);
	connect(bob, "bob", "grp");
	// No server listens on the port yet, so the connect is refused with a dialog.
	JOptionPane refused = next();
	assertEquals("Failed to initialize GroupConnection!", ((JLabel)part((Container)refused.getMessage(), JLabel.class)).getText());
	edt(() -> refused.setValue(JOptionPane.OK_OPTION));
	// After the refusal bob's own text returns and can still be typed in; 8 is the end of "my
	// notes".
	until("the text back", () -> text(bobText).equals("my notes"));
	SwingUtilities.invokeLater(() -> type(bobText, 8, "!"));
	until("the typing", () -> text(bobText).equals("my notes!"));

	// A server now runs on the same port, and the same sessions connect to it.
	GroupServer server = new GroupServer(port, "");
	server.start();
	try {
	    connect(bob, "bob", "grp");
	    until("bob connected", () -> connected(bob));
	    connect(ann, "ann", "grp");
	    until("ann connected", () -> connected(ann));
	    edt(() -> type(bobText, 0, "hi"));
	    until("bob's typing at ann", () -> text(annText).equals("hi"));
	} finally {
	    server.stop();
	}
    }
}
