package util;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import static org.junit.jupiter.api.Assertions.fail;

/** Test helpers that answer the dialogs the program shows, as a user would. */
public class Dialogs {

    /** The next unanswered option pane that is showing, waited for a bounded time. */
    public static JOptionPane next() {
	Object[] found = new Object[1];
	Await.until("a dialog", () -> (found[0] = find(JOptionPane.class)) != null);
	return (JOptionPane)found[0];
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
		fc.setSelectedFile(file);
		fc.approveSelection();
	    });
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
		Object c = find(((JDialog)w).getContentPane(), type);
		if(c != null) return c;
	    }
	return null;
    }

    private static Object find(Container c, Class type) {
	for(Component child : c.getComponents()) {
	    if(type.isInstance(child)
	       && !(child instanceof JOptionPane && ((JOptionPane)child).getValue() != JOptionPane.UNINITIALIZED_VALUE)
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
