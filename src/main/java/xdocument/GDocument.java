/*
 * Document side of a shared-editing pair: it exposes its client, toggles forwarding of updates,
 * applies insert, remove and change edits and cursor updates, and reacts when the connection
 * closes.
 */
package xdocument;

public interface GDocument<C extends GDocumentClient, E>
{
   public C getClient();
   public void setForwardingUpdates(boolean ignore);
   public boolean isForwardingUpdates();

   public int getLength();
   public void connectionClosed();

   public void insertUpdate(E edit) throws Exception;
   public void removeUpdate(E edit) throws Exception;
   public void changedUpdate(E edit) throws Exception;

   public void cursorUpdate(GroupCursor.Cursor cursor) throws Exception;
   public GroupCursor.Cursor getMyCursor(int id);
}
