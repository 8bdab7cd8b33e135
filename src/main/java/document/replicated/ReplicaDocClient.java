package document.replicated;

import document.AbstractGDocumentClient;
import document.GDocEditor;
import document.GDocument;
import document.PlainGDocumentClient;

import event.MessageEvent;

import java.awt.Container;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.text.AttributeSet;

import net.GroupClient;

import util.Util;

/**
 * Replica Client is a client site of the Optimistic Replication (OPT) application.
 */
public class ReplicaDocClient extends AbstractGDocumentClient implements PlainGDocumentClient {
    /**
     * Only one batch is in flight at a time: isOkayToSend requires sent_spec to be empty before
     * cached_spec is sent.
     */
    MultiReplaceText sent_spec;    // sent and unacked
    MultiReplaceText cached_spec; //to-be sent

    /**
     * Ops in the order the group delivered them. A sender's history.size() becomes the historyID
     * its op is based on.
     */
    Vector history;
    boolean running;
    boolean auto_reconcile;

    GroupClient gc;
    private JFrame frame;
    private JTextArea hTA;
    private JTextArea cTA;

    private boolean debug;


    public ReplicaDocClient(GroupClient groupClient) {
        super();
        gc = groupClient;
        sent_spec = new MultiReplaceText();
        cached_spec = new MultiReplaceText();
        // The debug views are created here because debug() and debug(String) write to them.
        showDebugView();
        running = false;
        auto_reconcile = true;
        debug = true;

        history = new Vector();

        //register listening for edit messages
        gc.addMessageListener(CLIENT_EDIT_MK, this);
    }

    public void setDocument(GDocument doc){
        super.setDocument(doc);
    }
    /**
     * Connects the group client if not already connected.
     *
     * @throws Exception
     */
    public void connect() throws Exception {
        if (!isConnected()) {
            gc.connect();
            running = true;
        }
    }

    /**
     * Clears the local state and disconnects the group client.
     */
    public void disconnect() {
        // Clearing history resets historyIDs to 0, so both speculations are dropped with it.
        history.clear();
        sent_spec = new MultiReplaceText();
        cached_spec = new MultiReplaceText();
        running = false;
        gc.disconnect();
    }

    /**
     * Checks if running and the group client is connected.
     */
    public boolean isConnected() {
        return running && gc.isConnected();
    }


    public GroupClient getGroupClient() {
        return gc;
    }


   /**
    * event receiver for messages
    */
    public void messageReceived(MessageEvent event) {
        if (event.getKey().equals(CLIENT_EDIT_MK)) {
            final ReplicaEdit data = (ReplicaEdit) event.getData();
            final int from = event.getFrom();
            // Received ops are taken on the Swing thread, in step with the local edits made there,
            // so the document always holds what the speculations say it holds.
            try {
                Util.invokeAndWait(new Runnable() {
                    public void run() {
                        receiveEdit(from, data.getHistoryID(), data.getOp());
                    }
                });
            } catch (Exception e) {
                Util.error("receiveEdit: ", e, null);
            }
        } else {
            Util.debugln("ReplicaDocClient::messageReceived() - Unknown "
                    + event);
        }
    }


    public void setAutoReconcileEnabled(boolean onOff) {
        auto_reconcile = onOff;
    }

    /**
     * Updates may be propagated only if the sent_spec is empty and
     * auto reconciling is on.
     */
    private boolean isOkayToSend() {
        return sent_spec.ops.isEmpty() && auto_reconcile;
    }


    /*
    * GDocument listener handling function with offset, string and attribute
    * set to be inserted.
    */
    public void insertString(int offset, String str, AttributeSet a){
        try{

            // The edit is recorded before the document changes.
            cached_spec = new ReplaceText(offset,"",str).compose(cached_spec);
            doc.insertString(offset, str, a, false);

            if(isOkayToSend())
                sendSpeculation();

        }
        catch (Exception e) {
            Util.error("insert: ",e, null);
        }
        debug();
    }

    public void remove(int offset, int length) {
        try {
            // The text is read before removal so the edit carries its before text for
            // transformation.
            String a = doc.getText(offset, length);
            cached_spec = new ReplaceText(offset, a, "").compose(
                    cached_spec);
            doc.remove(offset, length, false);
            if (isOkayToSend())
                sendSpeculation();
        } catch (Exception e) {
            Util.error("remove: ", e, null);
        }
        debug();
    }

    public void replace(int pos, int length, String s,AttributeSet at){
        try {
            String a = doc.getText(pos, length);
            cached_spec = new ReplaceText(pos, a, s).compose(cached_spec);
            doc.replace(pos, length, s, at, false);
            if(isOkayToSend())
                sendSpeculation();
        }catch (Exception e){
            Util.error("replace: ", e, null);
        }
        debug();
    }




    // transform op over every history entry from his_id onwards
    public MultiReplaceText transformOverHistory(int his_id, MultiReplaceText op) {

        // The op was built on the first his_id history entries. Transforming it over each later
        // entry in order makes it apply after the whole history. When his_id equals the size, the
        // op is returned unchanged.
        debug("In transformOverHistory Op= " + op);
        MultiReplaceText ret = op;
        MultiReplaceText temp = new MultiReplaceText();
        for (int i = his_id; i < history.size(); i++) {
            temp = (ret);
            ret = MultiReplaceText.transform(temp,
                                             (MultiReplaceText) history.get(i)).normalize();

            debug("T.O.H. i=" + i + "  Op=" + ret);
        }
        debug("Out transformOverHistory Op= " + ret + "\n");
        return ret;
    }


    /**
     * Transforms the incoming op over the sent and cached speculations,
     * updating both, and returns the op to apply to the local document.
     **/
    public MultiReplaceText updateSpeculation(MultiReplaceText last_in) {

        debug("In updateSpeculation last_in: " + last_in);
        MultiReplaceText a = null;
        MultiReplaceText b = null;
        MultiReplaceText return_val;

        MultiReplaceText last_sent = last_in;

        // The incoming op and sent_spec are each transformed over the other, then the same is done
        // against cached_spec. Sent goes first because the cached edits were made on top of it.
        // The result fits the local document, which already holds both speculations.
        if (!sent_spec.ops.isEmpty()) {
            // update last_sent edit and the sent edit operations.
            last_sent = MultiReplaceText.coTransform(sent_spec, last_in);
            last_sent = last_sent.normalize();
            sent_spec = MultiReplaceText.transform(sent_spec, last_in);
            sent_spec = sent_spec.normalize();
        }

    /*
     * If the cached speculation, (unsent) edit operation is not empty
     * then update the last edit and cached speculation operations to
     * the ops changed.
     */
        return_val = last_sent;
        if (!cached_spec.ops.isEmpty()) {
            return_val = MultiReplaceText.coTransform(cached_spec, last_sent);
            return_val = return_val.normalize();
            cached_spec = MultiReplaceText.transform(cached_spec, last_sent);
            cached_spec = cached_spec.normalize();
        }
        debug("Out updateSpeculation: " + return_val + "\n");
        return return_val;
    }


    /**
     * Sends the cached edits, if any, and moves them to sent_spec.
     **/

    public synchronized void sendSpeculation() {
        try {
            // A batch that undoes itself is dropped, as sent_spec must stay non-empty until its echo.
            if (!cached_spec.normalize().ops.isEmpty()) {
                // The ID is the current history size: the batch was built on everything received
                // so far.
                gc.sendAll(CLIENT_EDIT_MK,
                        new ReplicaEdit(cached_spec, history.size()));
            }
            // sent_spec is always overwritten, even by an empty cache. This is what clears it when
            // the own echo arrives. If sendAll throws, both speculations stay as they were.
            sent_spec = cached_spec;
            cached_spec = new MultiReplaceText();
        } catch (Exception e) {
            Util.error("sendSepculation", e, null);
        }
        debug();
    }


    /**
     * Receives an edit operation from a participant.
     * Own edits are added to history and the next speculation is sent.
     * Remote edits are transformed over history if needed, applied
     * after updating the speculation, and added to history.
     **/

    public void receiveEdit(int participant, int his_id, MultiReplaceText op) {
        debug("In receiveEdit:  user" + participant + ",  historyID:" + his_id + ",  size: " + history.size() + "\n   Op: " + op);

        // The group echoes our own batch back. It is already in the document, so it only joins
        // history, and the next cached batch goes out.
        if (participant == gc.getID()) {
            //I'm the one sending this! move op from sent_spec to history
            history.add(sent_spec);
            sendSpeculation();
        } else if (his_id == history.size()) {
            //no transformation necessary
            applyEditOp(updateSpeculation(op));
            history.add(op);
        } else {
            //transform op over history
            MultiReplaceText op1 = transformOverHistory(his_id, op);
            applyEditOp(updateSpeculation(op1));
            // The transformed op is stored, so history follows this site's delivery order.
            history.add(op1);
        }
        debug("Out receiveEdit:  user" + participant + ",  historyID:" + his_id + ",  size: " + history.size() + "\n   Op: " + history.get(history.size() - 1) + "\n");
        debug();
    }

    /**
     * Apply the edit operation to the speculation document
     **/

    public void applyEditOp(MultiReplaceText ops) {

        Vector edits = ops.ops;
        debug("In applyEdit ops=" + edits);

        Enumeration em = edits.elements();

        while (em.hasMoreElements()) {
            ReplaceText op = (ReplaceText) em.nextElement();
            try {
                // Removal comes before insertion at the same pos, so an op with both acts as a
                // replace. Ops are applied in sequence, each to the result of the previous ones. A
                // failing op is reported and the rest still run.
                if (!op.before.equals(""))
                    doc.remove(op.pos, op.before.length(), false);
                if (!op.after.equals(""))
                    doc.insertString(op.pos, op.after, null, false);
            } catch (Exception e) {
                Util.error("applyEditOp: ", e, null);
            }
        }
        debug("Out applyEdit ops=" + edits + "\n");
    }

    private void debug(String s) {
        if (debug)
            hTA.append(s + "\n");
    }

    private void debug() {
        if (debug)
            cTA.setText(
                    "\n\nMy sent_spec: " + sent_spec +
                    "\nMy cached_spec: " + cached_spec +
                    "\nMy HistorySize: " + history.size() +
                    "\nMy History: " + Util.arrayToString(history.toArray()) + "\n");
    }

    private void showDebugView() {
        // Existing components are reused, so repeated calls don't build a second window.
        if (hTA == null) {
            hTA = new JTextArea(10, 10);
        }
        if (cTA == null) {
            cTA = new JTextArea(10, 10);
        }
        if (frame == null) {
            frame = new JFrame("Debug OPTDoc: " + gc);
            Container contentPane = frame.getContentPane();
            JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,
                    new JScrollPane(hTA),
                    new JScrollPane(cTA));
            contentPane.add(split);
            frame.pack();
        }
        frame.setVisible(true);
    }


    public static void main(String[] args) throws Exception {
        demo("ReplicaDocClient", args, GDocEditor.REPLICATED_MODEL, false);
    }
}
