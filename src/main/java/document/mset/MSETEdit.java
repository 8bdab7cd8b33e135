/*
 * Carries one serializable edit: a type code, the MSET reference that locates it, and either
 * inserted text with attributes or style attributes with a replace flag. Each constructor fixes
 * the type and its fields; getters read them back, and setEditRef lets the reference be swapped
 * after construction.
 */
package document.mset;

import java.io.Serializable;

import javax.swing.text.AttributeSet;

/**
 * An MSETEdit represents a single edit of an <b>MSETStyledDocument<b>'s attributes,
 * or its text, and wraps the associated <b>MSET</b> reference.
 *
 * @see MSET
 *			   
 */
public class MSETEdit implements Serializable
{
	/**
	 * Type codes read by getType; the constructors here set INSERT, DELETE and STYLE, while none
	 * sets STATE.
	 */
	public static final int INSERT = 0;
	public static final int DELETE = 1;
	public static final int STYLE  = 2;		  
	public static final int STATE  = 3;		
	
	int type;
	
	Object editRef;
	
	String text;	
		
	AttributeSet attrs;
	/**
	 * Set only by the style constructor; other edits keep false.
	 */
	boolean replaceAttrs;
	
	public MSETEdit(String text, AttributeSet attrs, MSET.InsertRef editRef) 
	{
		type = INSERT;
		this.text = text;
		this.attrs= attrs;
		this.editRef = editRef;
	}
	
	public MSETEdit(MSET.DeleteRef[] editRef) 
	{
		type = DELETE;
		this.editRef = editRef;
	}
	
	public MSETEdit(AttributeSet attrs, boolean replace, MSET.StyleRef editRef) 
	{
		type = STYLE;
		this.attrs = attrs;
		this.replaceAttrs = replace;
		this.editRef = editRef;
	}
	
	public int getType() {
		return type;
	}

	public Object getEditRef() {
		return editRef;
	}
	
	public String getText() {
		return text;
	}
	
	public AttributeSet getAttributeSet() {
		return attrs;
	}
	
	public boolean isReplace() {
		return replaceAttrs;
	}	
	
	public void setEditRef(Object editRef) {
		this.editRef = editRef;
	}

	public String toString() 
	{
		String type=null;
		
		switch(this.type) {
			case INSERT:
				type = "INSERT, text="+this.text;
				break;
			case DELETE:
				type = "DELETE";
				break;
			case STYLE:
				type = "STYLE";
				break;
			case STATE:
				type = "STATE";
				break;
		}
		
		return super.toString() + "[type=" + type + "]";
	}
	
	/**
	 * Equality rests on the type and the reference's own equals; text and attributes play no part.
	 */
	public boolean equals(Object o) 
	{
		if (o instanceof MSETEdit) {
			MSETEdit oo = (MSETEdit)o;
			return (getType() == oo.getType() && getEditRef().equals(oo.getEditRef()));
		} else {
			return false;
		}
	}
}
