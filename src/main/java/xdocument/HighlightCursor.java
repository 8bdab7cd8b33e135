/*
 * Shows each group member's selection as a colored highlight in a text component and keeps members
 * in step through group messages under the key "cursor" plus the group name. A local caret change
 * with a non-empty selection updates, paints and broadcasts the local cursor; an incoming Cursor
 * is painted, and a null message is a request answered with this member's cursor. Manager maps
 * member IDs to highlight tags. caretUpdate does nothing while gc is null, so enableCaretListener
 * must run before selections are shared.
 */
package xdocument;

import event.MessageEvent;
import event.MessageKey;
import event.MessageListener;

import java.awt.Color;
import java.util.Hashtable;

import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.Highlighter;
import javax.swing.text.JTextComponent;

import net.GroupClient;

import util.Util;

import widget.GroupList;

public class HighlightCursor<I, V extends Color> extends GroupCursor<I, V>
   implements MessageListener, CaretListener, GroupList.Listener
{
   GroupClient gc;
   MessageKey cursorKey;
   JTextComponent tc;
   Manager hlm;

   public HighlightCursor(I id, V color, int size, JTextComponent tc)
   {
      super(id, color, size);
      this.gc = gc;
      this.tc = tc;
      hlm = new Manager(tc);
      tc.addCaretListener(this);
   }

   /**
    * Re-registering moves the listener from the previous client to the new one.
    */
   public void enableCaretListener(GroupClient gc)
   {
      if (this.gc != null)
         this.gc.removeListener(cursorKey, this);
      this.gc = gc;
      cursorKey = new MessageKey("cursor"+gc.getGroup());
      gc.addMessageListener(cursorKey, this);
   }

   public void messageReceived(MessageEvent e)
   {
      Cursor m = (Cursor)e.getData();
      if (m == null)
      {
         //send my cursor info
         gc.send(e.getFrom(), cursorKey, getMyCursor());
      }
      else
      {
         cursorUpdate(m);
      }
   }

   public void caretUpdate(CaretEvent ce)
   {
      // Caret moves without a selection are ignored; dot 12 and mark 20 give pos 20, size 8.
      if (gc != null && ce.getDot() != ce.getMark())
      {
         int min = Math.min(ce.getDot(), ce.getMark());
         int max = Math.max(ce.getDot(), ce.getMark());

         moveMyCursor(max, max-min);
         cursorUpdate(getMyCursor());

         //tell other's what I've done
         gc.sendOthers(cursorKey, getMyCursor());
      }
   }

   public void memberRemoved(GroupList.Event e)
   {
      // Drops the departed member's highlight, using an Integer built from the event's ID number
      // as the key.
      remove((I)new Integer((e.getID()).number));
   }

   /**
    * When this member's view value changes, its highlight is repainted in the new color and sent
    * to the others.
    */
   public void updatedID(GroupList.Event e)
   {
      if ((new Integer(e.getID().number)).equals(getID()))
      {
         setViewID((V)e.getID().extraID);
         gc.sendOthers(cursorKey, getMyCursor());
         cursorUpdate(getMyCursor());
      }
   }

   public void remove(I id)
   {
      hlm.remove(id);
   }

   public void cursorUpdate(Cursor<I, V> c)
   {
      Object temp = hlm.get(c.id);
      // The highlight spans pos-size to pos, clamped at 0: pos 20 size 5 gives 15..20, pos 3 size
      // 5 gives 0..3. A cursor with a color is repainted with it; one without only moves an
      // existing highlight.
      int pos = Math.max(c.pos-c.size, 0);
      if (c.viewID != null)
         hlm.set(c.id, c.viewID, pos, c.pos);
      else if (temp != null)
         hlm.move(c.id, pos, c.pos);
   }

   public void refreshCursors()
   {
      clear();
      cursorUpdate(getMyCursor());
      // The null broadcast asks each other member to resend its cursor, rebuilding the highlights
      // cleared above.
      gc.sendOthers(cursorKey, null);
   }

   public void clear()
   {
      hlm.clear();
   }


   /**
    * hlTable maps a member ID to the tag returned by the Highlighter; set removes any old tag
    * first, so each ID holds at most one highlight.
    */
   public static class Manager
   {
      JTextComponent TC;
      Highlighter highlighter;
      Hashtable hlTable;

      public Manager(JTextComponent tc)
      {
         TC = tc;
         highlighter = TC.getHighlighter();
         hlTable = new Hashtable();
      }

      public Object get(Object id)
      {
         return hlTable.get(id);
      }

      public void remove(Object id)
      {
         highlighter.removeHighlight(hlTable.get(id));
         hlTable.remove(id);
      }

      public void set(Object id, Color c, int start, int end)
      {
         Object hl = hlTable.get(id);
         if (hl != null)
            highlighter.removeHighlight(hl);
         hl = createHighlight(c, start, end);
         if (hl != null)
            hlTable.put(id, hl);
         else
            hlTable.remove(id);   // the range lies outside the text
      }

      public boolean move(Object id, int start, int end)
      {
         Object hl = get(id);
         if (hl != null)
         {
            try
            {
               highlighter.changeHighlight(hl, start, end);
               return true;
            }
            catch(Exception e)
            {
               Util.error("Error moving highlight: ", e, TC);
               return false;
            }
         }
         return false;
      }

      public void clear()
      {
         highlighter.removeAllHighlights();
         hlTable.clear();
      }

      /**
       * Returns null after reporting when the range cannot be highlighted; set then forgets that
       * ID.
       */
      public Object createHighlight(Color c, int start, int end)
      {
         Object ret = null;
         try
         {
            Highlighter.HighlightPainter painter =
               new DefaultHighlighter.DefaultHighlightPainter(c);
            ret = highlighter.addHighlight(start, end, painter);
         }
         catch (Exception e)
         {
            Util.error("Error creating Highlight: " + start +", " + end, e, TC);
         }
         return ret;
      }
   }
}
