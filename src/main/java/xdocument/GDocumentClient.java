/*
 * Network side of a shared document: it connects and disconnects, receives group messages and
 * connection-close events, holds its GDocument, reports queue state through EditBuffering, and
 * accepts insert, remove and change edits.
 */
package xdocument;

import event.ConnectionEvent;
import event.ConnectionListener;
import event.MessageEvent;
import event.MessageListener;

public interface GDocumentClient<D extends GDocument, E> extends
      MessageListener, ConnectionListener, EditBuffering
{
   public void connect() throws Exception;
   public void disconnect();

   public void messageReceived(MessageEvent e);
   public void connectionClosed(ConnectionEvent e);

   public void setDocument(D doc);
   public D getDocument();
   public boolean isConnected();

   public void insertUpdate(E edit);
   public void removeUpdate(E edit);
   public void changedUpdate(E edit);
}
