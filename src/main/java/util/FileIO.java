package util;

import java.awt.Component;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.nio.file.Files;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.text.JTextComponent;

/**
 * File dialogs and text files for the editors. Text is always loaded through the component's own
 * Document, which the group editing is bound to.
 */
public class FileIO {

    /**
     * Shows an open dialog with current selected. When parent is a text component its text is
     * replaced by the file's. Returns the file, or null.
     */
    public static File open(JFileChooser fc, File current, Component parent) {
	if(current != null) fc.setSelectedFile(current);
	if(fc.showOpenDialog(parent) != JFileChooser.APPROVE_OPTION)
	    return null;
	File file = fc.getSelectedFile();
	if(parent instanceof JTextComponent) {
	    try {
		load(file, (JTextComponent)parent);
	    } catch(Exception e) {
		Util.error("Could not open " + file, e, parent);
		return null;
	    }
	}
	return file;
    }

    /**
     * Shows an open dialog for several files; nothing is loaded. Returns null on cancel.
     */
    public static File[] openAll(JFileChooser fc, File current, Component parent) {
	if(current != null) fc.setSelectedFile(current);
	fc.setMultiSelectionEnabled(true);
	File[] files = (fc.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION) ? fc.getSelectedFiles() : null;
	fc.setMultiSelectionEnabled(false);
	return files;
    }

    /**
     * Replaces the text of tc with the file's, through its existing Document.
     */
    public static boolean load(File file, JTextComponent tc) throws IOException {
	tc.setText(new String(Files.readAllBytes(file.toPath())));
	return true;
    }

    public static boolean save(File file, JTextComponent tc) {
	return save(file, tc.getText());
    }

    /**
     * Writes the text to the file; a null file writes nothing. Returns whether it was written.
     */
    public static boolean save(File file, String text) {
	if(file == null) return false;
	try {
	    Files.write(file.toPath(), text.getBytes());
	    return true;
	} catch(IOException e) {
	    Util.error("Could not save " + file, e, null);
	    return false;
	}
    }

    /**
     * Shows a save dialog with current selected. When parent is a text component its text is
     * written to the chosen file. Returns the file, or null.
     */
    public static File saveAs(JFileChooser fc, File current, Component parent) {
	if(current != null) fc.setSelectedFile(current);
	if(fc.showSaveDialog(parent) != JFileChooser.APPROVE_OPTION)
	    return null;
	File file = fc.getSelectedFile();
	if(parent instanceof JTextComponent && !save(file, (JTextComponent)parent))
	    return null;
	return file;
    }

    /**
     * Asks to save unsaved text first. Returns false when the user cancels the close.
     */
    public static boolean close(File file, JTextComponent tc, boolean saved) {
	if(saved) return true;
	switch(JOptionPane.showConfirmDialog(tc, "Save the changes before closing?",
					     "Close", JOptionPane.YES_NO_CANCEL_OPTION)) {
	case JOptionPane.YES_OPTION:
	    return (file == null) ? saveAs(new JFileChooser(), null, tc) != null : save(file, tc);
	case JOptionPane.NO_OPTION:
	    return true;
	default:
	    return false;
	}
    }

    /**
     * Accepts the files whose names end with one of the suffixes.
     */
    public static class TypeFilter implements FileFilter {
	String[] suffixes;
	boolean ignoreCase;

	public TypeFilter(String[] suffixes, boolean ignoreCase) {
	    this.suffixes = suffixes;
	    this.ignoreCase = ignoreCase;
	}

	public boolean accept(File file) {
	    String name = ignoreCase ? file.getName().toLowerCase() : file.getName();
	    for(int i=0; i<suffixes.length; i++)
		if(name.endsWith(ignoreCase ? suffixes[i].toLowerCase() : suffixes[i]))
		    return true;
	    return false;
	}
    }
}
