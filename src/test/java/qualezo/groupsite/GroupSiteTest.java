/*
 * Drives GroupSite members end to end through their Swing menus, tables and dialogs, over
 * localhost. ann starts the site on a free port and bob joins it once, before all tests, so every
 * test shares both and uses a group name of its own. Helpers create a document as its owner
 * through File > New, or open it at another member through the site's table, answer the name and
 * password prompts with util.Dialogs, and then look the document up in the member's qualezo
 * vector. Every check on a remote member waits with until, because updates arrive asynchronously.
 */
package qualezo.groupsite;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.table.JTableHeader;

import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import document.mset.MSETDocClient;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import qualezo.Qualezo;
import qualezo.QualezoInfo;
import qualezo.doc.AbstractDocQualezo;

import widget.ChatPanel;
import widget.GTextComponent;
import widget.GroupCursor;

import static org.junit.jupiter.api.Assertions.*;
import static util.Await.*;
import static util.Dialogs.*;

class GroupSiteTest {

    /**
     * Shared by all tests: ann owns the site and bob is a standing member; tests that need a fresh
     * member add one, such as dave or carol.
     */
    static GroupSite ann, bob;

    @BeforeAll
    static void site() throws Exception {
	ann = new GroupSite();
	ann.setPluginDir("target/plugins");
	// The port comes from freePort, so it was free a moment before; members reach the site through
	// ann.getInfo().
	ann.start(new QualezoInfo(GroupSite.ID, "ann", "site", "localhost", freePort(), "", ""));
	bob = member("bob");
    }

    static GroupSite member(String name) throws Exception {
	GroupSite site = new GroupSite();
	site.setPluginDir("target/plugins");
	// The info is built from ann.getInfo(), so this works only after ann has started.
	site.join(new QualezoInfo(site.getID(), name, ann.getInfo()));
	return site;
    }

    static GroupSitePanel panel(GroupSite site) {
	return (GroupSitePanel)site.getPanel();
    }

    /** The owner creates a qualezo of the type through File > New. */
    static Qualezo create(GroupSite site, String type, String group, String pw) {
	// Picks the New item whose type name equals type, e.g. qualezo.doc.CodeDocQualezo; if several
	// match, the last one wins.
	Qualezo.GMenuItem item = null;
	for(Component c : panel(site).getMenuBar().newM.getMenuComponents())
	    if(((Qualezo.GMenuItem)c).getType().getName().equals(type)) item = (Qualezo.GMenuItem)c;
	assertNotNull(item, type + " in File > New");
	// The click runs later on the Swing thread because it shows prompts that wait for an answer,
	// which this thread gives: first the group name, then the password.
	SwingUtilities.invokeLater(item::doClick);
	input(group);
	input(pw);
	until(group, () -> find(site, group) != null);
	return find(site, group);
    }

    /** A member opens the qualezo of that name from the site's table. */
    static Qualezo open(GroupSite site, String group, String pw) {
	GroupSitePanel panel = panel(site);
	until(group + " in the table", () -> row(site, group) >= 0);
	// a table update from the network clears the selection, so a click may need repeating
	for(int tries = 0; tries < 5; tries++) {
	    SwingUtilities.invokeLater(() -> {
		    // row is evaluated on the Swing thread at click time, so a table reordered in the
		    // meantime still yields the current index.
		    panel.getTable().setRowSelectionInterval(row(site, group), row(site, group));
		    panel.joinSelected();
		});
	    // Stops retrying as soon as the password prompt shows within 3 seconds; after 5 tries,
	    // input still waits for it and fails if none appears.
	    if(within(3000, util.Dialogs::shows)) break;
	}
	input(pw);
	until(group + " opened", () -> find(site, group) != null);
	return find(site, group);
    }

    static int row(GroupSite site, String group) {
	// Returns the first row with that group whose user is not this site's user, so a member finds
	// another member's entry and not its own; -1 when there is none.
	for(int i = 0; i < site.getInfoVector().size(); i++)
	    if(((QualezoInfo)site.getInfoVector().get(i)).getGroupname().equals(group)
	       && !((QualezoInfo)site.getInfoVector().get(i)).getUsername().equals(site.getInfo().getUsername()))
		return i;
	return -1;
    }

    static Qualezo find(GroupSite site, String group) {
	// The site is in its own qualezo vector and is skipped; the first qualezo with that group name
	// wins, and null means none.
	for(Object q : site.getGletVector())
	    if(q != site && ((Qualezo)q).getInfo().getGroupname().equals(group)) return (Qualezo)q;
	return null;
    }

    /** The document editor of a qualezo. */
    static JTextComponent editor(Qualezo q) {
	// Document qualezos expose their editor directly; for others, the panel is searched for the
	// syntax highlighted text pane.
	if(q instanceof AbstractDocQualezo) return ((AbstractDocQualezo)q).getTextComponent();
	return highlighted(q.getPanel());
    }

    static JMenuBar menus(Qualezo q) {
	return (JMenuBar)part(q.getPanel(), JMenuBar.class);
    }

    static List<String> types(GroupSite site) {
	List<String> names = new ArrayList<>();
	for(Component c : panel(site).getMenuBar().newM.getMenuComponents())
	    names.add(((Qualezo.GMenuItem)c).getType().getID());
	return names;
    }

    @ParameterizedTest
    @ValueSource(strings = {"qualezo.xdoc.XDocQualezo", "qualezo.doc.CentralDocQualezo",
			    "qualezo.doc.ReplicaDocQualezo", "qualezo.doc.MSETDocQualezo",
			    "qualezo.doc.MSETStyledDocQualezo", "qualezo.doc.CodeDocQualezo"})
    void newDocumentIsOpenedAndEditedByBothMembers(String type) throws Exception {
	// The group is the simple class name, e.g. qualezo.doc.CodeDocQualezo gives CodeDocQualezo, so
	// each parameter gets its own group on the shared site.
	String group = type.substring(type.lastIndexOf('.') + 1);
	JTextComponent mine = editor(create(ann, type, group, "pw"));
	// For every type but ReplicaDocQualezo, text typed before the join must reach the joiner; for
	// ReplicaDocQualezo, ann types only after bob has opened the document.
	boolean stateTransfer = !group.equals("ReplicaDocQualezo");
	if(stateTransfer) edt(() -> type(mine, 0, "abc"));
	JTextComponent theirs = editor(open(bob, group, "pw"));
	if(stateTransfer) until("the text at the joiner", () -> text(theirs).equals("abc"));
	else edt(() -> type(mine, 0, "abc"));
	until("abc at both", () -> text(theirs).equals("abc") && text(mine).equals("abc"));
	// Concurrent edits: bob appends XYZ at offset 3 and ann inserts 123 at 0, so whatever order
	// they arrive in, the 9 characters must settle as 123abcXYZ.
	edt(() -> type(theirs, 3, "XYZ"));
	edt(() -> type(mine, 0, "123"));
	until("the same text at both", () -> text(mine).equals(text(theirs)) && text(mine).length() == 9);
	assertEquals("123abcXYZ", text(mine));
    }

    @org.junit.jupiter.api.Test
    void aGroupNameInUseIsAskedAgain() throws Exception {
	create(ann, "qualezo.xdoc.XDocQualezo", "taken", "");
	// Component 0 is the first New item; answering taken makes the site ask again, and input
	// returns that retry prompt's message while it answers free.
	SwingUtilities.invokeLater(((Qualezo.GMenuItem)panel(ann).getMenuBar().newM.getMenuComponent(0))::doClick);
	input("taken");
	assertEquals("Groupname 'taken' not available! Try again please.", input("free"));
	// The empty answer goes to the password prompt.
	input("");
	until("the document under the new name", () -> find(ann, "free") != null);
    }

    @org.junit.jupiter.api.Test
    void pluginsAreReloadedAndImported() throws Exception {
	// carol gets an empty temporary plugin directory, yet her New menu lists XDoc v1.0.
	File dir = Files.createTempDirectory("plugins").toFile();
	GroupSite carol = new GroupSite();
	carol.setPluginDir(dir.getPath());
	carol.join(new QualezoInfo(carol.getID(), "carol", ann.getInfo()));
	assertEquals("[XDoc v1.0]", types(carol).toString());

	// A jar copied into the directory appears as CodeDoc v1.0 after Reload Plugins.
	Files.copy(new File("target/plugins/CodeDoc.jar").toPath(), new File(dir, "CodeDoc.jar").toPath());
	edt(item(panel(carol).getMenuBar(), "Reload Plugins")::doClick);
	assertEquals("[XDoc v1.0, CodeDoc v1.0]", types(carol).toString());

	SwingUtilities.invokeLater(item(panel(carol).getMenuBar(), "Import Plugin")::doClick);
	input(new File("target/plugins/MSETDoc.jar").toURI().toString());
	until("the imported type", () -> types(carol).contains("MSETDoc v1.0"));
	// Two entries: CodeDoc.jar and the jar that Import Plugin placed in carol's directory.
	assertEquals(2, dir.list().length);
	carol.stop();
    }

    @org.junit.jupiter.api.Test
    void closeLeavesTheDocumentAndTheOthersAreTold() throws Exception {
	Qualezo mine = create(ann, "qualezo.doc.MSETDocQualezo", "closing", "pw");
	open(bob, "closing", "pw");
	ChatPanel chat = (ChatPanel)part(mine.getPanel(), ChatPanel.class);
	edt(() -> {
		// All of this runs in one Swing task, so no table update can clear the selection before
		// Close (selected) reads it; the row is bob's own entry for the group.
		int row = bob.getInfoVector().indexOf(find(bob, "closing").getInfo());
		panel(bob).getTable().setRowSelectionInterval(row, row);
		item(panel(bob).getMenuBar(), "Close (selected)").doClick();
	    });
	// Checked without waiting: the document is gone by the time the Swing task returns.
	assertNull(find(bob, "closing"));
	until("bob leaving the chat", () -> chat.getRoomArea().getText().contains("'bob' has left the room."));
    }

    @org.junit.jupiter.api.Test
    void viewShowsColumnsHeadersSortAndExitLeavesTheSite() throws Exception {
	GroupSite dave = member("dave");
	GroupSitePanel panel = panel(dave);
	// The View items toggle columns: one click on Owner shows it, a second hides it, and Group
	// then hides that column, leaving only User.
	edt(item(panel.getMenuBar(), "Owner")::doClick);
	assertEquals("[User, Group, Owner]", columns(panel));
	edt(item(panel.getMenuBar(), "Owner")::doClick);
	edt(item(panel.getMenuBar(), "Group")::doClick);
	assertEquals("[User]", columns(panel));

	// At least three entries are needed so that the sort has rows to order.
	until("every member in dave's table", () -> dave.getInfoVector().size() >= 3);
	JTableHeader header = panel.getTable().getTableHeader();
	// One click at (5,5), inside the first column's header, must sort that column in descending
	// order, which the reversed copy checks.
	edt(() -> header.dispatchEvent(new MouseEvent(header, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false)));
	List<String> users = new ArrayList<>();
	for(int row = 0; row < dave.getInfoVector().size(); row++) users.add("" + panel.getTable().getValueAt(row, 0));
	List<String> sorted = new ArrayList<>(users);
	sorted.sort(java.util.Collections.reverseOrder());
	assertEquals(sorted, users);

	SwingUtilities.invokeLater(item(panel.getMenuBar(), "Exit")::doClick);
	// Exit asks for confirmation; YES must disconnect dave's group client and hide his frame.
	choose(JOptionPane.YES_OPTION);
	until("dave to leave", () -> !dave.gc.isConnected() && !dave.getPanelInFrame().isVisible());
    }

    /**
     * Column names as a list string, e.g. [User, Group, Owner].
     */
    static String columns(GroupSitePanel panel) {
	List<String> names = new ArrayList<>();
	for(int i = 0; i < panel.getTable().getColumnCount(); i++) names.add(panel.getTable().getColumnName(i));
	return names.toString();
    }

    @org.junit.jupiter.api.Test
    void membersSeeEachOthersCursorInItsColour() throws Exception {
	JTextComponent mine = editor(create(ann, "qualezo.doc.CentralDocQualezo", "cursors", "pw"));
	edt(() -> type(mine, 0, "some shared text"));
	JTextComponent theirs = editor(open(bob, "cursors", "pw"));
	until("the text at bob", () -> text(theirs).equals("some shared text"));
	// bob's cursor colour is read from his own editor; ann must paint his selection in that
	// colour.
	GroupCursor bobs = ((GTextComponent)theirs).getGTextEditor().getGroupCursor();
	// The range 2..7 covers "me sh" of "some shared text".
	edt(() -> theirs.select(2, 7));
	until("bob's selection at ann", () -> highlight(mine, bobs.getColor(), 2, 7));

	// Change Color is in bob's document menu; the new colour must reach ann over the same range.
	SwingUtilities.invokeLater(item(menus(find(bob, "cursors")), "Change Color")::doClick);
	chooseColor(Color.ORANGE);
	until("bob's new colour at ann", () -> highlight(mine, Color.ORANGE, 2, 7));
    }

    @org.junit.jupiter.api.Test
    void documentFileMenuOpensSavesAndClosesAfterAsking() throws Exception {
	File dir = Files.createTempDirectory("docs").toFile();
	File in = new File(dir, "in.txt"), out = new File(dir, "out.txt"), chat = new File(dir, "chat.txt");
	Files.write(in.toPath(), "from a file".getBytes());
	Qualezo q = create(ann, "qualezo.doc.MSETStyledDocQualezo", "files", "pw");
	JTextComponent mine = editor(q);
	JTextComponent theirs = editor(open(bob, "files", "pw"));
	JMenuBar bar = menus(q);

	// Ctrl+O in the editor opens a file chooser; the opened text must also reach bob.
	SwingUtilities.invokeLater(() -> ctrl(mine, KeyEvent.VK_O));
	chooseFile(in);
	until("the file at bob", () -> text(theirs).equals("from a file"));
	SwingUtilities.invokeLater(item(bar, "Save As")::doClick);
	chooseFile(out);
	until("the saved file", () -> out.exists() && read(out).equals("from a file"));
	edt(() -> type(mine, 0, ">"));
	// Save writes to out, the file Save As chose, before the Swing task returns, so no wait is
	// needed.
	edt(item(bar, "Save")::doClick);
	assertEquals(">from a file", read(out));
	SwingUtilities.invokeLater(item(bar, "Save Chat As")::doClick);
	chooseFile(chat);
	// The chat log must hold a join notice, since bob entered the room when he opened the
	// document.
	until("the chat file", () -> chat.exists() && read(chat).contains("has entered the room"));

	SwingUtilities.invokeLater(item(bar, "Open As New")::doClick);
	chooseFile(in);

	// Open As New makes a document at ann whose group name is the file's path.
	until("the file in a new document", () -> find(ann, in.toString()) != null
	      && text(editor(find(ann, in.toString()))).equals("from a file"));

	edt(() -> type(mine, 0, "unsaved "));
	SwingUtilities.invokeLater(item(bar, "Close")::doClick);
	// Closing changed text asks about saving; NO closes without writing.
	assertTrue(choose(JOptionPane.NO_OPTION).contains("Save"));
	until("the document closed", () -> find(ann, "files") == null);
    }


    @org.junit.jupiter.api.Test
    void msetOptionsPauseEditsAndExportGraphviz() throws Exception {
	Qualezo q = create(ann, "qualezo.doc.MSETDocQualezo", "options", "pw");
	JTextComponent mine = editor(q);
	JTextComponent theirs = editor(open(bob, "options", "pw"));
	JMenuBar bar = menus(q);
	// Set when an edit message reaches ann's group client, which proves bob's edit arrived even
	// while ann is not applying it.
	AtomicBoolean arrived = new AtomicBoolean();
	((GTextComponent)mine).getGTextEditor().getGroupClient()
	    .addMessageListener(MSETDocClient.CLIENT_EDIT_MK, e -> arrived.set(true));
	edt(item(bar, "Pause Incoming Edits")::doClick);
	Thread.sleep(1500);
	edt(() -> type(theirs, 0, "held"));
	until("bob's edit queued at ann", arrived::get);
	// The edit has arrived, yet ann's text is still empty; clicking the item again applies it.
	assertEquals("", text(mine));
	edt(item(bar, "Pause Incoming Edits")::doClick);
	until("the held edit", () -> text(mine).equals("held"));

	File dir = Files.createTempDirectory("dot").toFile();
	// Each view item writes a Graphviz DOT file to the chosen path; it must contain the text and
	// declare each node only once.
	for(String view : new String[] {"Tree View", "SubNode View", "Old View"}) {
	    File dot = new File(dir, view + ".dot");
	    SwingUtilities.invokeLater(item(bar, view)::doClick);
	    chooseFile(dot);
	    // read gives "" while the file is missing, so until keeps polling.
	    until(view, () -> read(dot).startsWith("digraph") && read(dot).contains("held"));
	    assertTrue(declaredOnce(read(dot)), read(dot));
	}
    }

    @org.junit.jupiter.api.Test
    void showDeletesStrikesThroughDeletedText() throws Exception {
	Qualezo q = create(ann, "qualezo.doc.MSETStyledDocQualezo", "deletes", "pw");
	JTextComponent mine = editor(q);
	edt(() -> type(mine, 0, "keep gone"));
	edt(() -> {
		// Removes " gone", the characters 4..9.
		mine.select(4, 9);
		mine.replaceSelection("");
	    });
	assertEquals("keep", text(mine));
	// Show Deletes brings " gone" back into the shown text, struck through; offset 6 is its "o".
	edt(item(menus(q), "Show Deletes")::doClick);
	assertEquals("keep gone", text(mine));
	edt(() -> assertTrue(javax.swing.text.StyleConstants.isStrikeThrough(
	    ((javax.swing.text.StyledDocument)mine.getDocument()).getCharacterElement(6).getAttributes())));
    }

    @org.junit.jupiter.api.Test
    void mainShowsASitePanelThatTakesColumnCommands() throws Exception {
	// Standard input is fed one line per second, starting at once; after exit, the columns are
	// read from the showing frame titled Test.
	console(() -> GroupSitePanel.main(new String[0]), () -> true, 1000, "hide Owner", "hide Group", "exit");
	assertEquals("[User]", columns((GroupSitePanel)part(frame("Test"), GroupSitePanel.class)));
    }
}
