/*
 * Forwards each Swing document event to a GDocumentClient as a TextEdit carrying the event's
 * offset and length. For an insert it also carries the inserted text.
 */
package qualezo.xdoc;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;

import util.Util;

import xdocument.GDocumentClient;
import xdocument.TextEdit;

public class JDocListener<C extends GDocumentClient> implements DocumentListener {

    C client;

    public JDocListener(C client) {
        this.client = client;
    }

    public void insertUpdate(DocumentEvent e) {
        try {
            Document doc = e.getDocument();
            // The listener runs after the insert, so reading from the event's offset for its
            // length returns exactly the new characters. If that read fails, the error is reported
            // and no edit reaches the client.
            String insert = doc.getText(e.getOffset(), e.getLength());
            TextEdit edit = new TextEdit(e.getOffset(), insert, e.getLength(), null);
            client.insertUpdate(edit);
        } catch (Exception bl) {
            Util.error("Could not get the String to insert.", bl, null);
            return;
        }
    }

   public void removeUpdate(DocumentEvent e) {
        TextEdit edit = new TextEdit(e.getOffset(), e.getLength(), null);
        client.removeUpdate(edit);
   }

   public void changedUpdate(DocumentEvent e) {
      TextEdit edit = new TextEdit(e.getOffset(), e.getLength(), null);
      client.changedUpdate(edit);
   }
}
