package document;

import javax.swing.text.AttributeSet;

/**
 * StyledGDocumentClient represents a communicator of a styled document.<br>
 * It consists of a normal {@link PlainGDocumentClient text document client} enriched with internal methods linking with the corresponding styled document text editor. 
 */
public interface StyledGDocumentClient extends PlainGDocumentClient{

	/**
	 * Processes the set-attributes operation. 
	 * 
	 * @param offset the offset into the document.
	 * @param length the number of characters to affect.
	 * @param s the set of attributes.
	 * @param replace if true, replace existing attributes.  If false, merge attributes.
	 */
	public void setCharacterAttributes(int offset, int length, AttributeSet s, boolean replace) ;
	
}
