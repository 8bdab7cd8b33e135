/*
 * End-to-end tests for the chat widgets: a GroupServer on a free port with two ChatPanel programs
 * exchanging messages, the member list cell renderer's colours, and the GroupCursor demo's
 * highlights. Windows and network delivery are asynchronous, so the tests poll with until and act
 * on Swing components through edt.
 */
package widget;

import java.awt.Color;
import java.awt.Frame;

import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;

import net.GroupServer;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;
import static util.Await.*;
import static util.Dialogs.*;

class ChatPanelTest {

    /**
     * Finds the running chat programs by their showing frames titled ChatPanel and the ChatPanel
     * placed inside each.
     */
    static ChatPanel[] panels() {
	java.util.List<ChatPanel> found = new java.util.ArrayList<>();
	for(Frame f : Frame.getFrames())
	    if(f.isShowing() && f.getTitle().equals("ChatPanel")) found.add((ChatPanel)part(f, ChatPanel.class));
	return found.toArray(new ChatPanel[0]);
    }

    @Test
    void twoChatProgramsTalk() throws Exception {
	GroupServer server = new GroupServer(freePort(), "");
	server.start();
	String port = "" + server.getPort();
	// Both programs join the same room on the server's port, differing only in user name.
	ChatPanel.main(new String[] {"ann", "room", "chat", "localhost", port, "", ""});
	ChatPanel.main(new String[] {"bob", "room", "chat", "localhost", port, "", ""});
	until("two chat windows", () -> panels().length == 2);
	ChatPanel[] two = panels();
	edt(() -> {
		two[0].getInputArea().setText("hello");
		two[0].getSendButton().doClick();
	    });
	until("the message in the other window", () -> text(two[1].getRoomArea()).contains(": hello"));

	// a room message from another thread while Send is pressed
	SwingUtilities.invokeLater(() -> {
		try { Thread.sleep(300); } catch(InterruptedException e) { }
		two[0].getInputArea().setText("again");
		two[0].getSendButton().doClick();
	    });
	Thread note = new Thread(() -> two[0].roomMessage("'cy' has left the room."));
	note.start();
	// If the call on the other thread and the Send press block each other, the thread is still
	// alive after 10 seconds and the test fails.
	note.join(10000);
	assertFalse(note.isAlive(), "the chat hangs");
	until("both messages in the other window", () -> text(two[1].getRoomArea()).contains("'cy' has left") && text(two[1].getRoomArea()).contains(": again"));
	server.stop();
    }

    @Test
    void memberCellsShowOnlyTheirOwnColour() {
	JList list = new JList();
	ListCellRenderer r = new GroupListPanel.ColorCellRenderer();
	assertEquals(Color.RED, r.getListCellRendererComponent(list, new GroupList.ID(1, "ann", Color.RED), 0, false, false).getBackground());
	// A member without a colour must get a white background, not the red left by the previous
	// cell.
	assertEquals(Color.white, r.getListCellRendererComponent(list, new GroupList.ID(2, "bob", null), 1, false, false).getBackground());
    }

    @Test
    void cursorDemoShowsItsHighlights() throws Exception {
	edt(() -> GroupCursor.main(new String[0]));
	Frame f = frame("HighlightManger TEST");
	// The demo window's text area must carry exactly three highlights.
	assertEquals(3, ((javax.swing.JTextArea)part(f, javax.swing.JTextArea.class)).getHighlighter().getHighlights().length);
    }
}
