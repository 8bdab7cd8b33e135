package util;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.Highlighter;
import javax.swing.text.JTextComponent;

import com.Ostermiller.Syntax.HighlightedDocument;

import static org.junit.jupiter.api.Assertions.fail;

/** Test helpers that answer the dialogs the program shows, as a user would. */
public class Dialogs {

    /** The next unanswered option pane that is showing, an error one too, waited for a bounded time. */
    public static JOptionPane next() {
	for(int i = 0; i < 400 && find(JOptionPane.class) == null; i++)
	    try { Thread.sleep(50); } catch(InterruptedException e) { fail(e); }
	Object pane = find(JOptionPane.class);
	if(pane == null) fail("Timed out waiting for a dialog");
	return (JOptionPane)pane;
    }

    /** Whether an unanswered option pane is showing. */
    public static boolean shows() {
	return find(JOptionPane.class) != null;
    }

    /** Answers the next dialog with value and returns its message. */
    public static String choose(Object value) {
	JOptionPane pane = next();
	edt(() -> pane.setValue(value));
	return String.valueOf(pane.getMessage());
    }

    /** Types text into the next input dialog and presses OK; returns its message. */
    public static String input(String text) {
	JOptionPane pane = next();
	edt(() -> {
		pane.setInputValue(text);
		pane.setValue(JOptionPane.OK_OPTION);
	    });
	return String.valueOf(pane.getMessage());
    }

    /** Picks the file in the next file chooser and approves it. */
    public static void chooseFile(File file) {
	Object[] found = new Object[1];
	Await.until("a file chooser", () -> (found[0] = find(JFileChooser.class)) != null);
	JFileChooser fc = (JFileChooser)found[0];
	edt(() -> {
		if(fc.isMultiSelectionEnabled()) fc.setSelectedFiles(new File[] {file});
		else fc.setSelectedFile(file);
		fc.approveSelection();
	    });
    }

    /** Sets the colour of the showing colour chooser and presses its OK. */
    public static void chooseColor(Color color) {
	Object[] found = new Object[1];
	Await.until("a colour chooser", () -> (found[0] = find(JColorChooser.class)) != null);
	edt(() -> {
		((JColorChooser)found[0]).setColor(color);
		for(Window w : Window.getWindows())
		    if(w.isShowing() && find((Container)w, JColorChooser.class) == found[0])
			((JButton)find((Container)w, JButton.class, "OK")).doClick();
	    });
    }

    /** The button of that text in c. */
    public static JButton button(Container c, String text) {
	return (JButton)find(c, JButton.class, text);
    }

    /** The menu item of that text anywhere in the menu bar. */
    public static JMenuItem item(JMenuBar bar, String text) {
	Object o = find(bar, JMenuItem.class, text);
	if(o == null) fail("no menu item " + text);
	return (JMenuItem)o;
    }

    private static Object find(Container c, Class type, String text) {
	Component[] children = (c instanceof JMenu) ? ((JMenu)c).getMenuComponents() : c.getComponents();
	for(Component child : children) {
	    if(type.isInstance(child) && text.equals(((AbstractButton)child).getText())) return child;
	    if(child instanceof Container) {
		Object o = find((Container)child, type, text);
		if(o != null) return o;
	    }
	}
	return null;
    }

    /** Fails with the text of an error dialog that the program shows. */
    public static void failOnError() {
	for(Window w : Window.getWindows()) {
	    Object pane = w.isShowing() ? find((Container)w, JOptionPane.class) : null;
	    if(pane != null && ((JOptionPane)pane).getMessageType() == JOptionPane.ERROR_MESSAGE)
		fail("error dialog: " + ((JTextArea)find((Container)pane, JTextArea.class)).getText());
	}
    }

    /** The messages of the option panes showing now, for failure reports. */
    static String showing() {
	String s = "";
	for(Window w : Window.getWindows()) {
	    Object pane = w.isShowing() ? find((Container)w, JOptionPane.class) : null;
	    if(pane != null) s += "; dialog '" + ((JDialog)w).getTitle() + "': " + ((JOptionPane)pane).getMessage();
	}
	return s;
    }

    /** A site's purger may warn of a dead group at any time; no test answers it. */
    static boolean deadGroup(JOptionPane pane) {
	return String.valueOf(pane.getMessage()).startsWith("You are in a dead group");
    }

    /** The text of the component, read on the Swing thread. */
    public static String text(JTextComponent tc) {
	String[] t = new String[1];
	edt(() -> t[0] = tc.getText());
	return t[0];
    }

    /** Types the text at the offset, as a user does; call it on the Swing thread. */
    public static void type(JTextComponent tc, int offset, String text) {
	tc.setCaretPosition(offset);
	tc.replaceSelection(text);
    }

    /** The showing frame whose title starts with the text, waited for a bounded time. */
    public static Frame frame(String title) {
	Frame[] found = new Frame[1];
	Await.until("the frame " + title, () -> {
		for(Frame f : Frame.getFrames())
		    if(f.isShowing() && f.getTitle().startsWith(title)) return (found[0] = f) != null;
		return false;
	    });
	return found[0];
    }

    /** Whether tc shows a selection highlight of that colour over start..end. */
    public static boolean highlight(JTextComponent tc, Color color, int start, int end) {
	for(Highlighter.Highlight h : tc.getHighlighter().getHighlights())
	    if(h.getPainter() instanceof DefaultHighlighter.DefaultHighlightPainter
	       && color.equals(((DefaultHighlighter.DefaultHighlightPainter)h.getPainter()).getColor())
	       && h.getStartOffset() == start && h.getEndOffset() == end)
		return true;
	return false;
    }

    /** The syntax highlighted editor in c. */
    public static JTextComponent highlighted(Container c) {
	for(Component child : c.getComponents()) {
	    if(child instanceof JTextPane && ((JTextPane)child).getDocument() instanceof HighlightedDocument)
		return (JTextComponent)child;
	    if(child instanceof Container && highlighted((Container)child) != null)
		return highlighted((Container)child);
	}
	return null;
    }

    /** Presses Ctrl and the key in c, as a user does; call it on the Swing thread. */
    public static void ctrl(Component c, int key) {
	c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), InputEvent.CTRL_DOWN_MASK, key,
				     KeyEvent.CHAR_UNDEFINED));
    }

    /** The first component of that class in c. */
    public static Component part(Container c, Class type) {
	for(Component child : c.getComponents()) {
	    if(type.isInstance(child)) return child;
	    if(child instanceof Container && part((Container)child, type) != null) return part((Container)child, type);
	}
	return null;
    }

    public static void edt(Runnable r) {
	try {
	    SwingUtilities.invokeAndWait(r);
	} catch(Exception e) {
	    fail(e);
	}
    }

    private static Object find(Class type) {
	for(Window w : Window.getWindows())
	    if(w instanceof JDialog && w.isShowing()) {
		Object c = find((Container)w, type);
		if(c != null) return c;
	    }
	return null;
    }

    private static Object find(Container c, Class type) {
	for(Component child : c.getComponents()) {
	    if(type.isInstance(child)
	       && !(child instanceof JOptionPane && (((JOptionPane)child).getValue() != JOptionPane.UNINITIALIZED_VALUE
						    || deadGroup((JOptionPane)child)))
	       && !(child instanceof JFileChooser && !child.isShowing()))
		return child;
	    if(child instanceof Container && !(child instanceof JOptionPane)) {
		Object o = find((Container)child, type);
		if(o != null) return o;
	    }
	}
	return null;
    }
}
