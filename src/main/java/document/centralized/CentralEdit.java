/*
 * Serializable message passed between client and server, with one constructor per edit type; the
 * type decides which fields carry meaning. INSERT uses offset, text and attrs; REMOVE offset and
 * length; REPLACE all four; STYLE offset, length, attrs and replaceAttrs; STATE the parallel
 * textArray and attrsArray. Offset, length and historyID have setters because the server
 * transformer rewrites them in place.
 */
package document.centralized;

import java.io.Serializable;

import javax.swing.text.AttributeSet;

public class CentralEdit implements Serializable {
	
	public static final int INSERT = 0;
	public static final int REMOVE = 1;
	public static final int REPLACE = 2;
	public static final int STYLE = 3;
	public static final int STATE = 4;
	
	/**
	 * From a client, the history count it had applied when the edit was made; after server
	 * transformation, the edit's index in the server history; in a STATE message, the snapshot's
	 * history size.
	 */
	int historyID;
	int type;
	int offset;
	int length;
	String text = null;
	String[] textArray = null;
	AttributeSet attrs = null;
	AttributeSet[] attrsArray = null;
	boolean replaceAttrs = false;
	
	public CentralEdit(int offset, String text, AttributeSet attrs, int historyID){
		type = INSERT;
		this.offset = offset;
		this.text = text;
		this.attrs = attrs;
		this.historyID = historyID;
	}

	public CentralEdit(int offset, int length, int historyID){
		type = REMOVE;
		this.offset = offset;
		this.length = length;
		this.historyID = historyID;
	}
	
	public CentralEdit(int offset, int length, String text, AttributeSet attrs, int historyID){
		type = REPLACE;
		this.offset = offset;
		this.length = length;
		this.text = text;
		this.attrs = attrs;
		this.historyID = historyID;
	}
	
	public CentralEdit(int offset, int length, AttributeSet attrs, boolean replaceAttrs, int historyID){
		type = STYLE;
		this.offset = offset;
		this.length = length;
		this.attrs = attrs;
		this.replaceAttrs = replaceAttrs;
		this.historyID = historyID;
	}
	
	/**
	 * Entry i of textArray is styled by entry i of attrsArray; the client reads both at the same
	 * index.
	 */
	public CentralEdit(String[] textArray, AttributeSet[] attrsArray, int historyID){
		type = STATE;
		this.textArray = textArray;
		this.attrsArray = attrsArray;
		this.historyID = historyID;
	}

	public int getType(){ return type; }
	public int getOffset(){ return offset; }
	public int getLength(){ return length; }
	public int getHistoryID(){ return historyID; }
	public String getText(){ return text; }
	public String[] getTextArray(){ return textArray; }
	public AttributeSet getAttributeSet(){ return attrs; }
	public AttributeSet[] getAttributeSetArray(){ return attrsArray; }
	public boolean isReplace(){ return replaceAttrs; }
	public void setOffset(int offset){ this.offset = offset; }
	public void setLength(int length){ this.length = length; }
	public void setHistoryID(int edit){ historyID = edit; }

	public String toString(){ return super.toString() + "[type=" + type + "]"; }
}
