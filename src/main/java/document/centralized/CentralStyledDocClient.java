/*
 * Adds character-style changes to the centralized client: setCharacterAttributes queues a STYLE
 * edit like the other local edits, and applyToView handles incoming STYLE edits itself while
 * passing every other type to the base class.
 */
package document.centralized;

import document.GDocument;
import document.StyledGDocument;
import document.StyledGDocumentClient;

import javax.swing.text.AttributeSet;

import net.GroupClient;

public class CentralStyledDocClient extends CentralDocClient implements StyledGDocumentClient {
	StyledGDocument sdoc;
	public CentralStyledDocClient(GroupClient gc){ super(gc); }
	
	public void setDocument(GDocument doc){
		super.setDocument(doc);
		// The cast requires a StyledGDocument; sdoc receives STYLE edits.
		sdoc = (StyledGDocument)doc;
	}
	
	protected void applyToView(CentralEdit edit) throws Exception {
		switch(edit.getType()){
			case CentralEdit.STYLE:
				sdoc.setCharacterAttributes(edit.getOffset(), edit.getLength(), edit.getAttributeSet(), edit.isReplace(), true);
				// Advanced like any applied edit so later server edits still line up.
				historySize++;
				break;
			default:
				super.applyToView(edit);
		}
	}
	
	public void setCharacterAttributes(int offset, int length, AttributeSet set, boolean replace){
		queue.addNotify(new CentralEdit(offset, length, set, replace, historySize));
	}

	public static void startDemoServer(String[] args) throws Exception{
		CentralStyledDocServer.main(args);
	}
}
