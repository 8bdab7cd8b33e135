package document;

import javax.swing.SwingUtilities;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

import util.Util;

/**
 * PlainGDocument represents a plain document data management component <br>
 * This results from centralizing the entry insertion points by: <br> 
 * 1. defining a special {@link PlainGDocumentClient lower-level client interface} for messaging<br>
 * 2. forwarding the atomic editing operation upon synchronization (insertString, remove, and replace)<br> 
 * 3. preparing the communicated content.<br>
 */
public class PlainGDocument extends PlainDocument implements GDocument {

	/** Constant indicating the insertion method.<br> */
	private static final int INSERT = 0;

	/** Constant indicating the removal method.<br> */
	private static final int REMOVE = 1;

	/** Constant indicating the replace method.<br> */
	private static final int REPLACE = 2;

	/** The plain document's client.<br> */
	public PlainGDocumentClient client;

	/** 
	 * Constructs a plain text document bound to the given client.<br>
	 * 
	 * @param client the GDocument's client.
	 * 
	 * @throws  NullPointerException if <code>client</code> is null
	 * @throws  IllegalArgumentException if <code>client</code> is being used by another
	 *          document
	 */
	public PlainGDocument(PlainGDocumentClient client) {
	    if (client == null) {
		  throw new NullPointerException("GDocuments must have a client.");
	    }
	    if (client.getDocument() != null) {
		  throw new IllegalArgumentException("Client already has a document.");
	    }
	    // The client is bound to this document here, so the same client cannot back a second
	    // document.
	    client.setDocument(this);
	    this.client = client;
	}

	/**
	 * returns the document's allied network client.<br>
	 */
	public GDocumentClient getClient() {
		return client;
	}

	/**
	 * {@inheritDoc}
	 */
	public void insertString(int offset, String strData, AttributeSet aSet) 
		throws BadLocationException {

		// The text is not changed here; the edit reaches this document only if the client applies
		// it back.
		writeLock();
		try {
			// Attributes are copied into a serializable form before they leave the document; null
			// passes through unchanged.
			AttributeSet as = (aSet == null) ? aSet : SerialAttributeSet.serializable(aSet);
			client.insertString(offset, strData, as);
		} finally {
			writeUnlock();   // also when the client throws
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void remove(int offset, int length) throws BadLocationException {
		writeLock();
		try {
			client.remove(offset, length);
		} finally {
			writeUnlock();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void replace(int offset, int length, String text, AttributeSet attrs)
		throws BadLocationException {

		writeLock();
		try {
			AttributeSet as = (attrs == null) ? attrs : SerialAttributeSet.serializable(attrs);
			client.replace(offset, length, text, as);
		} finally {
			writeUnlock();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void insertString(int offset, String str, AttributeSet a, boolean invokeLater)
		throws BadLocationException {

		// Length -1 is never read for an insertion.
		new Dispatch(INSERT, offset, -1, str, a, invokeLater);
	}

	/**
	 * {@inheritDoc}
	 */
	public void remove(int offset, int length, boolean invokeLater) 
		throws BadLocationException {

		new Dispatch(REMOVE, offset, length, null, null, invokeLater);
	}

	/**
	 * {@inheritDoc}
	 */
	public void replace(int offset, int length, String text, AttributeSet attrs, boolean invokeLater) 
		throws BadLocationException {

		new Dispatch(REPLACE, offset, length, text, attrs, invokeLater);
	}

	/** 
	 * This internal class holds information about a local edit and
	 * performs it on the swing event dispatch thread: later, directly 
	 * when already on that thread, or by waiting for it otherwise.
	 */
	private class Dispatch implements Runnable {

		Dispatch(int type, int offset, int length, String text, AttributeSet a, boolean invokeLater) {
			this.type = type;
			this.offset = offset;
			this.len = length;
			this.str = text;

			a = (a == null) ? a : SerialAttributeSet.serializable(a);
			this.attrs = a; 

			// With invokeLater the call returns before the edit happens. On the event dispatch
			// thread the edit runs inline, because invokeAndWait throws an Error when called from
			// that thread.
			if (invokeLater) {
				SwingUtilities.invokeLater(this);
			} else if (SwingUtilities.isEventDispatchThread()) {
				run();
			} else {
				try {
					SwingUtilities.invokeAndWait(this);
				} catch (Exception e) {
					// The caller is not told, and the edit may not have happened.
					Util.error("invokeAndWait problem ", e, null);
				}
			}
		}

		public void run() {
			try {
				switch (type) {
					case INSERT:
						// The super calls skip the forwarding overrides, so applying an edit
						// locally never sends it to the client again.
						PlainGDocument.super.insertString(offset, str, attrs);
						break;
					case REMOVE:
						PlainGDocument.super.remove(offset, len);
						break;
					// A replace is a removal followed by an insertion at the same offset. If the
					// removal fails, the insertion is skipped.
					case REPLACE:
						PlainGDocument.super.remove(offset, len);
						PlainGDocument.super.insertString(offset, str, attrs);
						break;
				}
			} catch (Exception e) {
				// All failures end here, so the invokeLater methods never actually throw
				// BadLocationException.
				Util.error(toString(), e, null);
			}
		}

		int type;
		int offset;
		int len;
		String str;
		AttributeSet attrs;
		boolean invokeLater;
	}

}
