package xdocument;

import java.awt.Color;

import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentListener;
import javax.swing.text.StyledDocument;

/**
 * This class wraps the StyledDocument of a JTextPane and adds support for
 * GDocument.
 */
public class JavaGDocument< C extends GDocumentClient, E extends TextEdit<? extends GroupCursor.Cursor>>
  implements GDocument< C, E> {

  C client;

  /**
   * Java Document.
   */
  private StyledDocument jdoc;

  private JTextPane tpane;
  
  /**
   * A cursor for Group editing.
   */
  private HighlightCursor< Integer, Color> gcursor;

  /**
   * Marks if the document has been saved.
   */
  private boolean saved;

  /**
   * Marks if the document forwards its updates to its client.
   */
  private boolean forwarding;

  /**
   * A listener used to capture this document's updates.
   */
  private DocumentListener listener;

  public JavaGDocument( C client, JTextPane tpane,
      DocumentListener listener) {
    this.client = client;
    this.tpane = tpane;
    this.listener = listener;
    this.gcursor = null;
    jdoc = tpane.getStyledDocument();
    // The listener stays attached for the document's lifetime until connectionClosed removes it.
    jdoc.addDocumentListener( this.listener);
    saved = true;
    // The client is handed this document last, once the listener, state and saved flag are set up.
    client.setDocument( this);
  }

  public boolean isSaved() {
    return saved;
  }

  public void setSaved( boolean saved) {
    this.saved = saved;
  }

  public void setCursor( HighlightCursor< Integer, Color> gcursor) {
    this.gcursor = gcursor;
  }

  public C getClient() {
    return client;
  }

  public void setForwardingUpdates( boolean forwarding) {
    this.forwarding = forwarding;
  }

  public boolean isForwardingUpdates() {
    return forwarding;
  }

  /**
   * Document should stop sending events to the client and close down any other
   * communication.
   */
  public void connectionClosed() {
    jdoc.removeDocumentListener( listener);
  }

  /**
   * Returns the current size of the document. For text documents, the size is
   * the number of characters.
   */
  public int getLength() {
    return jdoc.getLength();
  }

  /**
   * Updates the document with the an external edit operation. Means that the
   * local document will not send events back to its client.
   */
  public void insertUpdate( E edit) throws Exception {
    // Locking the wrapped document keeps remote edits from overlapping one another while the
    // listener is detached.
    synchronized( jdoc) {
      if( !SwingUtilities.isEventDispatchThread()) {
        System.out.println( "NOT IN THE EVENT QUEUE!!!");
      }
      // The listener is detached while a remote edit is applied, so that edit is not reported back
      // to the client as a local change.
      jdoc.removeDocumentListener( listener);
      try {
        jdoc.insertString( edit.offset, edit.text, null);
        // update user cursors
        cursorUpdate( edit.details);
      } finally {
        // Reattaching the listener here, even after a failed edit, restores reporting of local
        // typing to the client.
        jdoc.addDocumentListener( listener);
      }
    }
  }

  /**
   * Updates the document with the an external remove operation. Means that the
   * local document will not send events back to its client.
   */
  public void removeUpdate( E edit) throws Exception {
    synchronized( jdoc) {
      if( !SwingUtilities.isEventDispatchThread()) {
        System.out.println( "NOT IN THE EVENT QUEUE!!!");
      }
      jdoc.removeDocumentListener( listener);
      try {
        jdoc.remove( edit.offset, edit.length);
        // update user cursors
        cursorUpdate( edit.details);
      } finally {
        jdoc.addDocumentListener( listener);
      }
    }
  }

  /**
   * Updates the document with the an external attribute change operation. Means
   * that the local document will not send events back to its client.
   */
  public void changedUpdate( E edit) throws Exception {
    synchronized( jdoc) {
      if( !SwingUtilities.isEventDispatchThread()) {
        System.out.println( "NOT IN THE EVENT QUEUE!!!");
      }
      jdoc.removeDocumentListener( listener);
      try {
        // update user cursors
        cursorUpdate( edit.details);
      } finally {
        jdoc.addDocumentListener( listener);
      }
    }
  }

  public void cursorUpdate( GroupCursor.Cursor cursor) throws Exception {
    // Nothing happens until a group cursor is set, or when an edit carries no cursor.
    if( gcursor != null && cursor != null) {
      gcursor.cursorUpdate( cursor);
    }
  }

  /**
   * Moves the user's cursor to the given position and returns it, or null if
   * no group cursor is set.
   */
  public GroupCursor.Cursor getMyCursor( int position) {
    if( gcursor != null) {
      // The local cursor is moved before it is read, so the returned cursor reflects the given
      // position.
      gcursor.moveMyCursor( position);
      return gcursor.getMyCursor();
    }
    return null;
  }
}
