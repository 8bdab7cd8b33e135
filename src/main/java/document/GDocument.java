package document;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

/**
 * GDocument represents the raw text component connected to a dynamic user interface environment.<br> 
 * It wraps the <code>Swing Document</code> implementation to hold the needed methods in addition to the standard abilities.
 *	<BR> The standard editing methods are forwarded to the <code> GDocumentClient </code>, 
 *	while the methods taking an <code>invokeLater</code> flag edit the local document directly.
 *
 * @see GDocEditor
 */
public interface GDocument extends Document {

	/**
	 * Returns my respective <code>GDocumentClient</code>.
	 */
	GDocumentClient getClient();

	/** 
	 * Inserts some content into the document. 
	 * 
	 * @param offset the offset at which to insert.
	 * @param str the string to insert.
	 * @param a the attributes to associate with the inserted content. This may be null if there are no attributes.
	 * @throws BadLocationException if the index is invalid.
	 */
	void insertString(int offset, String str, AttributeSet a) throws BadLocationException;

	/** 
	 * Removes some content from the document.
	 * 
	 * @param offs the offset from the beginning &gt;= 0 at which to perform the removal.
	 * @param len the number of characters to remove from the document, &gt;= 0.
	 * @throws BadLocationException if the remove location is invalid.
	 */
	void remove(int offs, int len) throws BadLocationException;

	/** 
	 * Replaces a section of the document with new text.
	 * 
	 * @param offset the location in the document to replace from &gt;= 0.
	 * @param length the number of characters to replace &gt;= 0.
	 * @param text the text to replace with, null is the same as "".
	 * @throws BadLocationException if the section to replace is invalid.
	 */
	void replace(int offset, int length, String text, AttributeSet attrs) throws BadLocationException;

	/** 
	 * Local insertion method, run on the event dispatch thread, optionally later.
	 */
	void insertString(int offset, String str, AttributeSet a, boolean invokeLater) throws BadLocationException;

	/** 
	 * Local removing method, run on the event dispatch thread, optionally later.
	 */
	void remove(int offs, int len, boolean invokeLater) throws BadLocationException;

	/** 
	 * Local replace method, run on the event dispatch thread, optionally later.
	 */
	void replace(int offset, int length, String text, AttributeSet attrs, boolean invokeLater) throws BadLocationException;

}
