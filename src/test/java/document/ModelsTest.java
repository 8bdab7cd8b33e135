/*
 * Joins editors of several document models into one group on a local GroupServer and checks that
 * concurrent typing ends with the same text everywhere. Each test gets a fresh server on a free
 * port from server(), and stop() ends it. member() opens a demo frame for a given model number,
 * and converge() makes every member type at once and then waits for them to agree. The model 0
 * tests also start a CentralDocServer, ready() casts a model 2 client to MSETDocClient, and model
 * 3 opens a "Debug TEDoc" frame. Other tests cover late joiners, reconnects, styles, file saves
 * and printed usage messages.
 */
package document;

import java.awt.Frame;
import java.awt.event.KeyEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import document.centralized.CentralDocServer;
import document.centralized.CentralStyledDocServer;
import document.mset.MSETDocClient;
import document.mset.MSETStyledDocClient;
import document.replicated.ReplaceText;
import document.replicated.ReplicaDocClient;
import document.treedocmodel.TreeEditNode;
import document.treedocmodel.TreeEditPosition;

import net.GroupServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;
import static util.Await.*;
import static util.Dialogs.*;

class ModelsTest {

    GroupServer server;
    int port;

    @BeforeEach
    void server() throws Exception {
	// The server password is empty, and the port is kept so member() and the central servers can
	// reach this server.
	server = new GroupServer(port = freePort(), "");
	server.start();
    }

    @AfterEach
    void stop() {
	server.stop();
    }

    /** A member's editor, joined as the model's demo program joins it. */
    JTextComponent member(String name, int model, boolean styled) throws Exception {
	// The args give the name, the group "docs", the host and this test's port, so every member of
	// a test joins the same group and edits one shared text.
	String[] args = {name, "docs", "localhost", "" + port, "", ""};
	AbstractGDocumentClient.DemoFrame frame = AbstractGDocumentClient.demo(name, args, model, styled);
	assertTrue(frame.isShowing(), "the demo shows its editor");
	// getGTC is cast to JTextComponent so callers can read and type through the plain Swing API.
	return (JTextComponent)frame.getGTC();
    }

    /** Every member types at once, before any edit of the others arrives; all end with the same text. */
    static void converge(JTextComponent... members) {
	// Each member adds 6 characters, "<i>" and "[i]", so three members on an empty text must end
	// with 0 + 6 * 3 = 18 characters; this count holds only while member indices stay below 10.
	int length = text(members[0]).length() + 6 * members.length;
	// Both loops run in one event-thread task, so no remote edit is applied between them; each
	// member's second insert goes at its own current end.
	edt(() -> {
		for(int i = 0; i < members.length; i++) type(members[i], 0, "<" + i + ">");
		for(int i = 0; i < members.length; i++) type(members[i], members[i].getDocument().getLength(), "[" + i + "]");
	    });
	// Polls for up to 20 seconds. Checking the length stops members from passing while they agree
	// on a text that still lacks someone's edit; the assertions below repeat the check so that a
	// timeout fails with a readable difference.
	within(20000, () -> {
		for(JTextComponent m : members)
		    if(!text(m).equals(text(members[0])) || text(m).length() != length) return false;
		return true;
	    });
	for(JTextComponent m : members) assertEquals(text(members[0]), text(m));
	assertEquals(length, text(members[0]).length());
	// Every marker must appear in the common text, which shows that no member's edit was lost.
	for(int i = 0; i < members.length; i++)
	    assertTrue(text(members[0]).contains("<" + i + ">") && text(members[0]).contains("[" + i + "]"));
    }

    @Test
    void centralServerSequencesConcurrentEditsAndSendsTheTextToLateMembers() throws Exception {
	// The central server joins group "docs" as member "central" and keeps its own copy of the
	// text, which is compared with ann's below.
	CentralDocServer central = new CentralDocServer("central", "localhost", port, "docs", "", "");
	central.start();
	JTextComponent a = member("ann", 0, false), b = member("bob", 0, false), c = member("cy", 0, false);
	converge(a, b, c);
	// Any exception from reading the server's copy counts as not yet matching, so the wait simply
	// polls again.
	until("the server's copy", () -> {
		try {
		    return central.getDocument().getText(0, central.getDocument().getLength()).equals(text(a));
		} catch(Exception e) {
		    return false;
		}
	    });
	// dee joins after all the edits are done, so its text can come only from what the group gives
	// a joiner.
	JTextComponent late = member("dee", 0, false);
	until("the text at the late member", () -> text(late).equals(text(a)));

	// ann's client disconnects and connects again, and takes part as before
	GDocumentClient ann = ((widget.GTextComponent)a).getGDocEditor().getDocumentClient();
	ann.disconnect();
	ann.connect();
	edt(() -> type(b, 0, "!"));
	// After ann reconnects, bob's insert at offset 0 must reach her and both texts must match.
	until("bob's typing at ann", () -> text(a).equals(text(b)) && text(a).startsWith("!"));
	Thread.sleep(1000);   // the members' cursor exchange after the join is done before the server stops
    }

    @Test
    void styledCentralServerKeepsStyleEdits() throws Exception {
	// main starts the styled server with its own window titled "CentralDocServer: styled"; the
	// test looks up that window's text component.
	CentralStyledDocServer.main(new String[] {"styled", "docs", "localhost", "" + port, "", ""});
	JTextComponent copy = (JTextComponent)part(frame("CentralDocServer: styled"), JTextComponent.class);
	assertTrue(copy instanceof JTextPane);
	JTextComponent a = member("ann", 0, true);
	edt(() -> type(a, 0, "bold"));
	until("the text back from the server", () -> text(copy).equals("bold") && text(a).equals("bold"));
	SimpleAttributeSet bold = new SimpleAttributeSet();
	StyleConstants.setBold(bold, true);
	// Passing false merges bold into the existing attributes instead of replacing them; characters
	// 0 to 3 cover all of "bold".
	edt(() -> ((StyledDocument)a.getDocument()).setCharacterAttributes(0, 4, bold, false));
	// Character 1 lies inside the bolded range, so its element shows whether the attribute change
	// reached the server's copy.
	until("the style at the server", () ->
	      StyleConstants.isBold(((StyledDocument)copy.getDocument()).getCharacterElement(1).getAttributes()));
    }

    @Test
    void replicasTransformConcurrentEditsToTheSameText() throws Exception {
	JTextComponent a = member("ann", 1, false), b = member("bob", 1, false), c = member("cy", 1, false);
	edt(() -> type(a, 0, "0123456789"));
	until("the first text", () -> text(b).equals("0123456789") && text(c).equals("0123456789"));
	// In each round three members insert two characters each, at offsets 1, 5 and 4, at the same
	// time. The text grows by 6 per round, from 16 after round 0 to 28 after round 2.
	for(int round = 0; round < 3; round++) {
	    final int r = round;
	    edt(() -> {
		    type(a, 1, "a" + r);
		    type(b, 5, "b" + r);
		    type(c, 4, "c" + r);
		});
	    within(10000, () -> text(a).equals(text(b)) && text(b).equals(text(c)) && text(a).length() == 16 + 6 * r);
	    assertEquals(text(a), text(b));
	    assertEquals(text(a), text(c));
	    assertEquals(16 + 6 * r, text(a).length());
	}
    }

    @Test
    void examplesAndUsageMessagesPrint() throws Exception {
	// Standard output is swapped for a buffer and restored in finally, so a failing main cannot
	// leave the test runner's output captured.
	PrintStream out = System.out;
	ByteArrayOutputStream printed = new ByteArrayOutputStream();
	System.setOut(new PrintStream(printed));
	try {
	    // Called with no arguments, ReplaceText and the two tree classes print example output and
	    // the other mains print their usage error; the loop below checks each expected fragment in
	    // the buffer.
	    ReplaceText.main(new String[0]);
	    ReplicaDocClient.main(new String[0]);
	    CentralDocServer.main(new String[0]);
	    MSETDocClient.main(new String[0]);
	    MSETStyledDocClient.main(new String[0]);
	    TreeEditNode.main(new String[0]);
	    TreeEditPosition.main(new String[0]);
	} finally {
	    System.setOut(out);
	}
	for(String s : new String[] {"t1.applyTo(s)= '01234def890'", "ReplicaDocClient: illegal arguments!",
				     "CentralDocServer: illegal arguments!", "MSETDocClient: illegal arguments!",
				     "MSETStyledDocClient: illegal arguments!", "t = ", "tep = "})
	    assertTrue(printed.toString().contains(s), s);
    }

    /** An MSET member edits once it has the group's state. */
    static JTextComponent ready(JTextComponent member) {
	// The cast succeeds only for members whose client is an MSETDocClient, that is the model 2
	// members here.
	MSETDocClient client = (MSETDocClient)((widget.GTextComponent)member).getGDocEditor().getDocumentClient();
	until("the state", client::isInitialized);
	return member;
    }

    @Test
    void msetMembersConvergeAndALateMemberGetsTheWholeText() throws Exception {
	JTextComponent a = member("ann", 2, false), b = ready(member("bob", 2, false));
	// converge(a, b) on an empty text leaves 12 characters; removing the selection from 1 to 4
	// deletes 3 of them, so ann must end with 9.
	converge(a, b);
	edt(() -> b.select(1, 4));
	edt(() -> b.replaceSelection(""));
	until("the delete at ann", () -> text(a).length() == 9);
	((widget.GTextComponent)b).getGTextEditor().disconnect();
	JTextComponent late = ready(member("cy", 2, false));
	until("the text at the late member", () -> text(late).equals(text(a)));
	// After bob has gone, ann and the late member must still converge.
	converge(a, late);

	// bob's client connects again once its edit threads have ended, and gets the text anew
	Thread.sleep(1500);
	GDocumentClient bob = ((widget.GTextComponent)b).getGDocEditor().getDocumentClient();
	// After reconnecting, bob must get the whole current text again, and his later insert at 0
	// must reach both ann and cy.
	bob.connect();
	until("the text at bob again", () -> text(b).equals(text(a)));
	edt(() -> type(b, 0, "!"));
	until("bob's typing at all", () -> text(a).startsWith("!") && text(a).equals(text(b)) && text(a).equals(text(late)));
	Thread.sleep(1000);   // the members' cursor exchange after the join is done before the server stops
    }

    @Test
    void styledMsetMembersLoadFiles() throws Exception {
	JTextComponent a = member("ann", 2, true), b = ready(member("bob", 2, true));
	edt(() -> {
		try {
		    ((javax.swing.text.AbstractDocument)a.getDocument()).replace(0, a.getDocument().getLength(), "loaded\nfrom a file", null);
		} catch(Exception e) {
		    fail(e);
		}
	    });
	until("the loaded text at bob", () -> text(b).equals("loaded\nfrom a file"));
    }

    @Test
    void treeMembersShareTypingAndALateMemberCarriesOn() throws Exception {
	JTextComponent a = member("ann", 3, false), b = member("bob", 3, false);
	edt(() -> type(a, 0, "tree"));
	until("ann's typing at bob", () -> text(b).equals("tree"));
	JTextComponent late = member("cy", 3, false);
	until("the text at the late member", () -> text(late).equals("tree"));
	// Offset 4 is the end of "tree", so the late member appends "s" and ann must then show
	// "trees".
	edt(() -> type(late, 4, "s"));
	until("the late member's typing at ann", () -> text(a).equals("trees"));

	Frame f = frame("Debug TEDoc");
	// The third component of the debug frame's content pane must be the "Tree View" button;
	// clicking it must put the tree's text, containing "tree", into the frame's text area.
	JButton view = (JButton)((javax.swing.JFrame)f).getContentPane().getComponent(2);
	assertEquals("Tree View", view.getText());
	edt(view::doClick);
	assertTrue(((JTextArea)part(f, JTextArea.class)).getText().contains("tree"));
    }

    @Test
    void treeDeleteFromBehindEveryInsertKeepsTheInserts() {
	TreeEditNode word = new TreeEditNode(1, 0, new TreeEditPosition(null, 0));
	word.extendChars("hello world");
	// After this insert and the delete from 8, the visible string must still begin with "hel", the
	// inserted "ZZ" and "lo"; the failure message shows the actual string.
	word.insert(3, 2, 7, "ZZ");
	word.deleteFrom(8, new java.util.Vector());
	assertTrue(word.toVisibleString().startsWith("helZZlo"), word.toVisibleString());
    }

    @Test
    void treeJoinerAppliesTheEditsThatCameBeforeItsState() throws Exception {
	String[] args = {"ann", "docs", "localhost", "" + port, "", ""};
	AbstractGDocumentClient.DemoFrame ann = AbstractGDocumentClient.demo("ann", args, 3, false);
	JTextComponent a = (JTextComponent)ann.getGTC();
	// ann types "tree" before any joiner exists, so it is part of the state the joiner asks for.
	edt(() -> type(a, 0, "tree"));
	// ann answers the joiner's state request only after typing once more
	ann.getGC().addMessageListener(GroupServer.JOINING_KEY, e -> {
		// An interrupt only ends the delay early.
		try { Thread.sleep(1500); } catch(InterruptedException ie) { }
	    });
	JTextComponent late = member("cy", 3, false);
	// This "s" is typed while the joiner still waits for ann's answer, so cy must apply it on top
	// of that state to reach "trees".
	edt(() -> type(a, 4, "s"));
	until("the text at the late member", () -> text(late).equals("trees"));
	// Once its state is in, a later edit must reach cy like any other.
	edt(() -> type(a, 5, "!"));
	until("later edits at the late member", () -> text(late).equals("trees!"));
    }

    @Test
    void docTestingRunsItsOwnCentralServerAndEndsWithTheSameText() throws Exception {
	// DocTesting runs its own central server on this separate port, apart from the per-test
	// server.
	int docPort = freePort();
	// console drives DocTesting's main with the "resume" and "pause" commands once three client
	// frames are showing; 3000 is the wait it is given for that.
	console(() -> DocTesting.main(new String[] {"this", "" + docPort, "3", "50", "central", "plain", "ab"}),
		() -> clients().size() == 3, 3000, "resume", "pause");
	List<String> texts = new ArrayList<>();
	// texts is rebuilt on every poll, so after the wait it holds the last reading; an empty text
	// does not count as agreement.
	within(20000, () -> {
		texts.clear();
		for(JTextComponent c : clients()) texts.add(text(c));
		return texts.get(0).length() > 0 && texts.stream().distinct().count() == 1;
	    });
	assertEquals(1, texts.stream().distinct().count(), texts.toString());
	assertTrue(texts.get(0).length() > 0);

	// Ctrl-S saves the view text, the only file of a model without an MSET, and throws nothing
	JTextComponent c = clients().get(0);
	// A fresh temporary directory lets the test count afterwards the files that the save writes.
	File base = new File(Files.createTempDirectory("saveall").toFile(), "run");
	Throwable[] thrown = new Throwable[1];
	// The handler is set on the event thread, which runs the Ctrl-S action, so an exception from
	// that action is stored in thrown[0].
	edt(() -> Thread.currentThread().setUncaughtExceptionHandler((t, e) -> thrown[0] = e));
	// The key is sent with invokeLater so this thread stays free to answer the file chooser that
	// the save opens.
	SwingUtilities.invokeLater(() -> ctrl(c, KeyEvent.VK_S));
	chooseFile(base);
	// The chosen base name "run" gets ".txt" added for the view text.
	until("the view text", () -> read(new File(base.getParent(), "run.txt")).equals(texts.get(0)));
	// An empty event-thread task lets the work queued before it finish before thrown[0] is read.
	edt(() -> { });
	assertNull(thrown[0]);
	// Exactly one file is written, since this central plain model has no MSET file.
	assertEquals(1, base.getParentFile().list().length);
	// The first menu of the client's frame must hold exactly two items.
	assertEquals(2, ((javax.swing.JFrame)SwingUtilities.getWindowAncestor(c)).getJMenuBar().getMenu(0).getItemCount());
    }

    static List<JTextComponent> clients() {
	List<JTextComponent> tcs = new ArrayList<>();
	// Only showing frames with titles like "dt<digit>-<number>: ..." count, which leaves out the
	// editor windows of other tests.
	for(Frame f : Frame.getFrames())
	    if(f.isShowing() && f.getTitle().matches("dt\\d-\\d+: .*"))
		tcs.add((JTextComponent)((AbstractGDocumentClient.DemoFrame)f).getGTC());
	return tcs;
    }
}
