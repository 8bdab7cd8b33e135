/*
 * Turns Swing document events into TextEdit objects and forwards them to a GDocumentClient:
 * inserts carry the text read back from the document at the event's offset and length, while
 * removals and attribute changes carry only offset and length.
 */
package xdocument;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import util.Util;

public class JDocListener<C extends GDocumentClient> implements DocumentListener
{
   C client;

   public JDocListener(C client)
   {
      this.client = client;
   }

   public void insertUpdate(DocumentEvent e)
   {
      try
      {
         String ins =
            e.getDocument().getText(e.getOffset(), e.getLength());
         TextEdit edit = new TextEdit(
               e.getOffset(), ins, e.getLength(), null);
         client.insertUpdate(edit);
      }
      catch(Exception be)
      { Util.error("Could not get the String to insert.", be, null); }
   }

   public void removeUpdate(DocumentEvent e)
   {
      client.removeUpdate(new TextEdit(e.getOffset(), e.getLength(), null));
   }

   public void changedUpdate(DocumentEvent e)
   {
      client.changedUpdate(new TextEdit(e.getOffset(), e.getLength(), null));
   }
}
