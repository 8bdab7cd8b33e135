package document;

import javax.swing.SwingUtilities;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;

import util.Util;

/**
 * StyledGDocument represents a styled document data management component <br>
 * This results from centralizing the entry insertion points by: <br> 
 * 1. defining a special {@link StyledGDocumentClient lower-level client interface} for messaging<br>
 * 2. forwarding the atomic editing operation upon synchronization (insertString, remove, replace, and setCharacterAttributes)<br> 
 * 3. preparing the communicated content.<br>
 */
public class StyledGDocument extends DefaultStyledDocument implements GDocument {

	/** Constant indicating the insertion method.<br> */
	private static final int INSERT = 0;

	/** Constant indicating the removal method.<br> */
	private static final int REMOVE = 1;

	/** Constant indicating the replace method.<br> */
	private static final int REPLACE = 2;

	/** Constant indicating the attribute set method.<br> */
	private static final int SET_ATTRS = 3;

	/** The styled document's client.<br> */
	protected StyledGDocumentClient client;

	/** 
	 * Constructs a styled text document bound to the given client.<br>
	 * 
	 * @param client the GDocument's client.
	 * 
	 * @throws  NullPointerException if <code>client</code> is null
	 * @throws  IllegalArgumentException if <code>client</code> is being used by another
	 *          document
	 */
	public StyledGDocument(StyledGDocumentClient client) {
		super();
		if (client == null) {
			throw new NullPointerException("GDocuments must have a client.");
		}
		if (client.getDocument() != null) {
			throw new IllegalArgumentException("Client already has a document.");
		}
		// The client is bound to this document here, so it cannot back a second one; a client that
		// already has a document is rejected above.
		this.client = client;
		client.setDocument(this);
	}

	/** Returns the document's allied network client.
	 * 
	 * @return {@link GDocumentClient network client}.
	 */
	public GDocumentClient getClient() {
		return client;
	}

	/**
	 * {@inheritDoc}
	 */
	public void insertString(int offset, String str, AttributeSet a) throws BadLocationException {
		// The local text is not changed here; the edit reaches this document only if the client
		// applies it back.
		writeLock();
		
		// Attributes are copied into a serializable form before reaching the client; null passes
		// through.
		AttributeSet as = (a == null) ? a : SerialAttributeSet.serializable(a);
		client.insertString(offset, str, as);
		writeUnlock();
	}

	/**
	 * {@inheritDoc}
	 */
	public void remove(int offset, int length) throws BadLocationException {
		writeLock();
		client.remove(offset, length);
		writeUnlock();
	}

	/**
	 * {@inheritDoc}
	 */
	public void replace(int offset, int length, String text, AttributeSet attrs) throws BadLocationException {
		writeLock();
		
		AttributeSet as = (attrs == null) ? attrs : SerialAttributeSet.serializable(attrs);
		client.replace(offset, length, text, as);
		writeUnlock();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setCharacterAttributes(int offset, int length, AttributeSet s, boolean replace) {
		// Attribute changes are forwarded like text edits instead of being applied locally.
		writeLock();
		
		AttributeSet as = (s == null) ? s : SerialAttributeSet.serializable(s);
		client.setCharacterAttributes(offset, length, as, replace);
		writeUnlock();
	}

	/**
	 * {@inheritDoc}
	 */
	public void insertString(int offset, String str, AttributeSet a, boolean invokeLater) throws BadLocationException {

		// The replace flag is only read for SET_ATTRS, and length -1 is never read for an
		// insertion.
		new Dispatch(INSERT, offset, -1, str, a, false, invokeLater);
	}

	/**
	 * {@inheritDoc}
	 */
	public void remove(int offset, int length, boolean invokeLater) throws BadLocationException {

		new Dispatch(REMOVE, offset, length, null, null, false, invokeLater);
	}

	/**
	 * {@inheritDoc}
	 */
	public void replace(int offset, int length, String text, AttributeSet attrs, boolean invokeLater) 
		throws BadLocationException {

		new Dispatch(REPLACE, offset, length, text, attrs, false, invokeLater);
	}

	/**
	 * Sets character attributes directly in the local document, on the event dispatch thread, optionally later.
	 */
	public void setCharacterAttributes(int offset, int length,
			AttributeSet attrs, boolean replace, boolean invokeLater) {

		// Here replace chooses between replacing and merging the existing attributes, as in
		// setCharacterAttributes.
		new Dispatch(SET_ATTRS, offset, length, null, attrs, replace, invokeLater);
	}

	/** 
	 * This internal class holds information about a local edit and
	 * performs it on the swing event dispatch thread: later, directly 
	 * when already on that thread, or by waiting for it otherwise.
	 */
	private class Dispatch implements Runnable {

		Dispatch(int type, int offset, int length, String text, AttributeSet a, boolean replace, boolean invokeLater) {
			this.type = type;
			this.offset = offset;
			this.len = length;
			this.str = text;
			this.replace = replace;

			a = (a == null) ? a : SerialAttributeSet.serializable(a);
			this.attrs = a; 

			// With invokeLater the call returns before the edit happens. On the event dispatch
			// thread the edit runs inline, since invokeAndWait throws an Error when called from
			// that thread; elsewhere the caller blocks until it is done.
			if (invokeLater) {
				SwingUtilities.invokeLater(this);
			} else if (SwingUtilities.isEventDispatchThread()) {
				run();
			} else {
				try {
					SwingUtilities.invokeAndWait(this);
				} catch (Exception e) {
					Util.error("invokeAndWait problem ", e, null);
				}
			}
		}

		public void run() {
			try {
				switch (type) {
					case INSERT:
						// The super calls bypass the forwarding overrides, so a locally applied
						// edit is not sent to the client again.
						StyledGDocument.super.insertString(offset, str, attrs);
						break;
					case REMOVE:
						StyledGDocument.super.remove(offset, len);
						break;
					// If the removal throws, the insertion is skipped and the text keeps its old
					// content.
					case REPLACE:
						StyledGDocument.super.remove(offset, len);
						StyledGDocument.super.insertString(offset, str, attrs);
						break;
					case SET_ATTRS:
						StyledGDocument.super.setCharacterAttributes(offset, len, attrs, replace);
						break;
				}
			} catch (Exception e) {
				// Failures are only logged, so the flag-taking methods never throw
				// BadLocationException to their callers.
				Util.error(toString(), e, null);
			}
		}

		int type;
		int offset;
		int len;
		String str;
		AttributeSet attrs;
		boolean invokeLater;
		boolean replace;
	}

}
