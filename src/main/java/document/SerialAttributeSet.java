package document;

import java.util.List;

import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.StyleContext;

import util.Util;

/**
 * Utility class for GDocument implementations, used to:<br>
 * 1. copy attribute sets into serializable ones.<br>
 * 2. break a document down into attributed pieces of text.
 */
public class SerialAttributeSet {

	/** 
	 * The static style context definition. <br>
	 */
	private static StyleContext CONTEXT = new StyleContext();

	/** 
	 * Returns a serializable set of attributes transmitted over the network.<br>
	 * 
	 * @param a the attribute set to copy, may be null
	 * @return a serializable AttributeSet, or null if <code>a</code> is null
	 */
	public static AttributeSet serializable(AttributeSet a) {
		if (a == null) return a;
		else {
			// A NamedStyle from the shared context is serializable and holds its own copy of the
			// attributes, so later changes to a do not reach it.
			StyleContext.NamedStyle
			na = CONTEXT.new NamedStyle();
			na.addAttributes(a);
			return na;
		}
	}

	/** 
	 * Breaks down the document into pieces of text that can be defined by a consistent set of attributes.  <br>
	 * The sum of the String.length()s of the strings will equal the document length. 
	 */
	public static void getAttributedText(AbstractDocument doc, 
			List texts, 
			List attrs) 
	{
		// An empty document adds nothing to either list and skips the trim below.
		if (doc.getLength() == 0) return;

		// Get root of the document and iterate through paragraph elements
		Element root = doc.getDefaultRootElement();
		int numParagraphs = root.getElementCount();
		for (int i = 0; i < numParagraphs; i++) {
			// Get the contents of the paragraph
			Element paragraph = root.getElement(i);
			paragraph = doc.getParagraphElement(paragraph.getStartOffset());

			getAttributedText(doc, paragraph, texts, attrs);
		}
		// Remove newline from end of last paragraph
		int last = texts.size() - 1;
		// Every document ends with an implied newline that getLength does not count. For the text
		// ab the last piece is ab plus a newline and is cut back to ab, so the pieces sum to
		// length 2.
		String temp = (String) texts.get(last);
		texts.set(last, temp.substring(0, temp.length() - 1));
	}

	/** 
	 * Collects the pieces of text and their attributes below the given element.<br>
	 * 
	 * @param doc the document to be operated on.
	 * @param paragraph the paragraph element in the document.
	 * @param texts a list containing the text of the document.
	 * @param attrs a list containing the attributes of the document.
	 */
	private static void getAttributedText(AbstractDocument doc, 
			Element paragraph, 
			List texts, 
			List attrs) 

	{
		// A paragraph without children contributes its whole range as one piece, carrying the
		// paragraph's own attributes.
		if (paragraph.getElementCount() == 0) {
			getText(doc, texts, attrs, paragraph, 
					paragraph.getStartOffset(), 
					paragraph.getEndOffset());
		}
		int n = paragraph.getElementCount();
		for (int i = 0; i < n; i++) {
			Element e = paragraph.getElement(i);
			getText(doc, texts, attrs, e, e.getStartOffset(), e.getEndOffset());

			if (e.getElementCount() > 0)
				getAttributedText(doc, e, texts, attrs);
		}

	}

	/** 
	 * Fetches a piece of text from the document together with its element's attributes.<br>
	 * 
	 * @param doc the document to be operated on.
	 * @param texts a list containing the text of the document.
	 * @param attrs a list containing the attributes of the document.
	 * @param e the element whose attributes are used.
	 * @param start the start offset of the text.
	 * @param end the end offset of the text.
	 */
	private static void getText(AbstractDocument doc, 
			List texts, 
			List attrs, 
			Element e, 
			int start, int end) 

	{
		try {
			// End offsets are exclusive, so end - start is the piece length.
			texts.add(doc.getText(start, end - start));
			attrs.add(SerialAttributeSet.serializable(e.getAttributes()));
		} catch (BadLocationException e1) {
			// Neither list grows when the text cannot be read, so texts and attrs stay
			// index-aligned.
			Util.debugln("SerialAttributeSet::getText - Couldn't get paragraph segment.\n  "+e1);
		}

	}

}
