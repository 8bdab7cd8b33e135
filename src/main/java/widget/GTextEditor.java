/*
 * Ties a text component to a GDocEditor, built from a document id and a GroupClient, and to an
 * optional GroupCursor caret listener, and attaches an edit menu without undo. setGDocEditor must
 * run before connect, disconnect or getGroupClient, which all use geditor. The component must be a
 * JTextComponent, because it is cast to one.
 */
package widget;

import document.GDocEditor;

import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;

import net.GroupClient;

import util.MenuFactory;

public class GTextEditor {

    GTextComponent gtc;
    GDocEditor geditor;
    GroupCursor gcursor;
    MenuFactory.EditPopupMenu editMenu;

    public GTextEditor(GTextComponent gtc) {
	this.gtc = gtc;
	editMenu = new MenuFactory.EditPopupMenu((JTextComponent)gtc);
	editMenu.setUndoEnabled(false);
    }

    public MenuFactory.EditPopupMenu getEditMenu() { 
	return editMenu; 
    }

    public void setGDocEditor(int docId, GroupClient gc) {
	geditor = new GDocEditor((JTextComponent)gtc, docId, gc);
    }
    public GDocEditor getGDocEditor() { 
	return geditor; 
    }

    public void disconnect() {
	geditor.disconnect();
	if(gcursor != null)
	    ((JTextComponent)gtc).removeCaretListener(gcursor);
    }

    public void connect() throws Exception, BadLocationException {
	geditor.connect();
    }
    public GroupClient getGroupClient() {
	return geditor.getGroupClient(); 
    }

    public GroupCursor getGroupCursor() { 
	return gcursor; 
    }

    /**
     * Removes the previous cursor's caret listener first, so at most one is registered.
     */
    public void setGroupCursor(GroupCursor cursor) {
	if(gcursor != null)
	    ((JTextComponent)gtc).removeCaretListener(gcursor);
	gcursor = cursor;
	((JTextComponent)gtc).addCaretListener(gcursor);
    }


}
