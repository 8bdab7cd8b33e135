/*
 * Holds the local member's cursor, made of an ID, a view value, a position and a size, plus a
 * default size, and leaves showing and handling other members' cursors to subclasses. moveMyCursor
 * only rewrites the local Cursor object; subclasses decide when to paint or broadcast it.
 */
package xdocument;

import java.io.Serializable;

public abstract class GroupCursor<I, V>
{
   Cursor<I, V> myc;
   int size;

   public GroupCursor(I id, V viewID, int size)
   {
      myc = new Cursor(id, viewID, 0, this.size);
      this.size = size;
   }

   public abstract void remove(I id);
   public abstract void cursorUpdate(Cursor<I, V> cursor);
   public abstract void clear();
   public abstract void refreshCursors();

   public void setID(I id)
   { myc.id = id; }

   public void setViewID(V view)
   { myc.viewID = view; }

   public void setDefaultSize(int size)
   { this.size = size; }

   public int getDefaultSize()
   { return size; }

   public I getID()
   { return myc.id; }

   public V getViewID()
   { return myc.viewID; }

   public Cursor<I, V> getMyCursor()
   { return myc; }

   public void moveMyCursor(int pos)
   { moveMyCursor(pos, getDefaultSize()); }

   public void moveMyCursor(int pos, int size)
   {
      myc.pos = pos;
      myc.size = size;
   }

   /**
    * Serializable so a member can send it to the others as message data.
    */
   public static class Cursor<I, V> implements Serializable
   {
      public I id;
      public V viewID;
      public int pos, size;

      public Cursor(I id, V viewID, int pos, int size)
      {
         this.id = id;
         this.viewID = viewID;
         this.pos = pos;
         this.size = size;
      }

      public String toString()
      { return "Cursor[id=" + id + ", view=" + viewID + "pos=" + pos +", size=" + size; }
   }
}
