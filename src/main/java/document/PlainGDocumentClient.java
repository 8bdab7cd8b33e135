package document;

import javax.swing.text.AttributeSet;

/**
 * PlainGDocumentClient represents a communicator of an ordinary text document.<br>
 * It consists of a normal {@link GDocumentClient client} enriched with internal methods linking with the corresponding plain document text editor. 
 */
public interface PlainGDocumentClient extends GDocumentClient{
	
	/**
	 * Processes the insertion operation. 
	 * 
	 * @param offset the offset from the beginning &gt;= 0 at which to insert.
	 * @param str the string to insert.
	 * @param a the attributes to associate with the inserted content. This may be null if there are no attributes.
	 */
	public void insertString(int offset, String str, AttributeSet a);
	
	/**
	 * Processes the removal operation. 
	 * 
	 * @param offs the offset of the first character to remove &gt;= 0.
	 * @param length the characters to remove &gt;= 0.
	 */
	public void remove(int offs, int length) ;

	/**
	 * Processes the replacement operation. 
	 * 
	 * @param offset the location in the document to replace from &gt;= 0.
	 * @param length the number of characters to replace &gt;= 0.
	 * @param text the text to replace with, null is the same as "".
	 * @param attrs the attributes to associate with the inserted content. This may be null if there are no attributes.
	 */
	public void replace(int offset, int length, String text, AttributeSet attrs);
	
}
