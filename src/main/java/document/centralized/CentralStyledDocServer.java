/*
 * Server variant that keeps a styled document and also sequences STYLE edits; every other edit
 * type goes to the base server unchanged.
 */
package document.centralized;

import javax.swing.JTextPane;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.JTextComponent;

import util.Util;

public class CentralStyledDocServer extends CentralDocServer {
	public CentralStyledDocServer(String name, String host, int port, String group, String password, String gsPassword){
		super(name, host, port, group, password, gsPassword);
		// Replaces the PlainDocument made by the base constructor; the group connection only opens
		// later in start.
		doc = new DefaultStyledDocument();
	}
	
	public void processClientEdit(CentralEdit edit, int from){
		switch(edit.getType()){
			case CentralEdit.STYLE:
				styleUpdate(edit,from);
				break;
			default:
				super.processClientEdit(edit,from);
		}
	}
	
	public synchronized void styleUpdate(CentralEdit edit, int from){
		try{
			// A style change covers a range of text as a removal does, so it is shifted and
			// trimmed the same way; unlike remove, a zero-length result is still applied, recorded
			// and broadcast.
			transformRemove(edit);
			((DefaultStyledDocument)doc).setCharacterAttributes(
				edit.getOffset(),edit.getLength(),edit.getAttributeSet(),edit.isReplace());
			histVec.add(edit);
			gc.sendOthers(SERVER_EDIT_MK, edit);
		} catch(Exception e) {
			Util.debugln(toString() + "::Bad Style from " + from + "\n  " +e);
			sendCurrentState(from);
		}
	}
	
	public static CentralDocServer getDemoServer(String[] args) throws Exception {
		return new CentralStyledDocServer(args[0], args[2], Integer.parseInt(args[3]),
											args[1],args[4],args[5]);
	}
	
	/**
	 * A JTextPane can show the character attributes of the styled document.
	 */
	public static JTextComponent getDemoTC() { return new JTextPane(); }
	
	public static void main(String[] args) throws Exception {
		main(args, true);
	}
	
}
