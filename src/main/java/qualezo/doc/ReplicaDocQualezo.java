package qualezo.doc;

import document.GDocEditor;

import javax.swing.text.JTextComponent;

import widget.GTextArea;

/**
 * Differs from the MSET grouplets only in its ID, its description and its default edit mode, the REPLICATED_MODEL.
 */
public class ReplicaDocQualezo extends AbstractDocQualezo {
	static final String ID = "ReplicaDocV1.0";
	static final String DESCRIPTION = "Shared Document that is maintained by using operation tranformation to process all edits before distributing to the editors of the document.";
	
	public ReplicaDocQualezo() {
		this(new GTextArea(10, 10), GDocEditor.REPLICATED_MODEL);
	}
	
	public ReplicaDocQualezo(JTextComponent tc, int editMode) {
		super(tc, editMode);
	}
	
	public String getDescription() {
		return DESCRIPTION;
	}
	
	public String getID() {
		return ID;
	}
}
