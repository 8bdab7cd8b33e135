package xdocument.mset;

import event.ConnectionEvent;
import event.MessageEvent;
import event.MessageKey;

import java.util.Vector;

import net.GroupClient;
import net.GroupServer;

import util.Util;

import xdocument.EditQueue;
import xdocument.GDocument;
import xdocument.GDocumentClient;
import xdocument.GroupCursor;
import xdocument.TextEdit;

/**
 * A client moves from AWAITING_STATE to ACCEPTING_STATE to CERTIFIED_STATE. The inbound and
 * outbound queues start only when it is certified, and edits that arrive earlier are held in
 * initEdits.
 */
@SuppressWarnings("unchecked")
public class MSETGDocumentClient<D extends GDocument, E extends TextEdit>
        implements GDocumentClient<D, E> {

    private static final MessageKey EDIT_MK = new MessageKey("$EDIT$");
    private static final MessageKey STATE_MK = new MessageKey("$STATE$");

    /**
     * These sentinels are compared with ==, so only these three instances are valid values for
     * stateStatus.
     */
    private static final Object AWAITING_STATE = new Object();
    private static final Object ACCEPTING_STATE = new Object();
    private static final Object CERTIFIED_STATE = new Object();

    GroupClient gc = null;
    MSET mset = null;
    D doc = null;
    private EditQueue<InboundEdit> inboundQ = new EditQueue<InboundEdit>(1000);
    private EditQueue<OutboundEdit> outboundQ
            = new EditQueue<OutboundEdit>(1000);

    private Vector<MSETMessage> editHistory = new Vector<MSETMessage>();
    private Vector<MSETMessage> initEdits = new Vector<MSETMessage>();
    private Object stateStatus = AWAITING_STATE;

    public MSETGDocumentClient(GroupClient gc) {
        this.gc = gc;
        this.gc.addMessageListener(GroupServer.JOINING_KEY, this);
        this.gc.addMessageListener(EDIT_MK, this);
        this.gc.addMessageListener(STATE_MK, this);
        this.gc.addConnectionListener(this);
    }

    public MSET getMSET() {
        return mset;
    }

    private void init() {
        mset = new MSET(gc.getID());
        editHistory.clear();
        inboundQ.clear();
        outboundQ.clear();
    }

    public void connectionClosed(ConnectionEvent event) {
        doc.connectionClosed();
    }

    public synchronized void connect() throws Exception {
        gc.connect();
        // With no other members there is nobody to offer state, so the first client certifies
        // itself and starts both queues at once. Any other client, one that connects again too,
        // awaits the state.
        stateStatus = (gc.getInitInfo().groupSize == 0) ? CERTIFIED_STATE : AWAITING_STATE;
        init();
        outboundQ.setDequeuing(true);   // a disconnect paused it
        if (stateStatus == CERTIFIED_STATE) {
            Util.debugln(
                    gc.getID() + " - CERTIFIED_STATE as FIRST CLIENT");
            if (!inboundQ.isAlive()) inboundQ.start();
            if (!outboundQ.isAlive()) outboundQ.start();
        }
    }

    public void disconnect() {
        outboundQ.setDequeuing(false);
        gc.disconnect();
    }

    /**
     * Synchronized so that changes to stateStatus and initEdits cannot interleave with remoteState
     * or another message.
     */
    public synchronized void messageReceived(MessageEvent event) {
        if (event.getKey().equals(EDIT_MK)) {
            // Initialization edits must be queued up in case we are receiving
            // the initialization state while receiving these edits.
            if (stateStatus == CERTIFIED_STATE) {
                inboundQ.add(new InboundEdit((MSETMessage) event.getData()));
            } else {
                // Vector.add always returns true, so every held edit is logged.
                if (initEdits.add((MSETMessage) event.getData()))
                    System.out.println("Saving initialization edit: "
                            + event.getData());
            }
        } else if (event.getKey().equals(GroupServer.JOINING_KEY)) {
            // isConnected requires CERTIFIED_STATE, so only members that hold a full history offer
            // it to the joiner.
            if (isConnected()) {
                gc.send(event.getFrom(), STATE_MK, "OFFERING_MY_STATE");
                Util.debugln(
                        gc.getID() + " OFFERING STATE TO " + event.getFrom());
            }
        } else if (event.getKey().equals(STATE_MK)) {
            Object data = event.getData();
            //1. Receive and analyze offer of state
            if (data.equals("I_NEED_THE_STATE")) {
                if (isConnected())
                    gc.send(event.getFrom(), STATE_MK, "OFFERING_MY_STATE");
            } else if (stateStatus == AWAITING_STATE) {
                if (data.equals("OFFERING_MY_STATE")) {
                    Util.debugln(
                            gc.getID() + " ACCEPTS STATE FROM " + event.getFrom());
                    gc.send(event.getFrom(), STATE_MK, "ACCEPTING_YOUR_STATE");
                    stateStatus = ACCEPTING_STATE;
                }
            }
            //2. We are now accepting the state so accept the state.
            else if (stateStatus == ACCEPTING_STATE) {
                // While accepting, any string payload, such as another offer, is ignored until the
                // history message arrives.
                if (data instanceof MSETMessage) {
                    Util.debugln(
                            gc.getID() + " RECEIVES STATE FROM " + event.getFrom());
                    try {
                        remoteState((MSETMessage) data);
                    }
                    // we didn't get history correctly. request the state again
                    catch (Exception e) {
                        Util.error("History Error! Requesting it again!", e, null);
                        // init clears the history and both queues but not initEdits, so edits held
                        // during the failed attempt are still replayed after the retry.
                        stateStatus = AWAITING_STATE;
                        init();
                        Util.debugln(gc.getID() + " REQUESTING STATE FROM OTHERS");
                        gc.sendOthers(STATE_MK, "I_NEED_THE_STATE");
                        return;
                    }
                    // remoteState disconnected: the document was not empty
                    if (!gc.isConnected())
                        return;
                    // Certify and start the queues only after remoteState has queued the history,
                    // so nothing is applied out of order.
                    stateStatus = CERTIFIED_STATE;
                    Util.debugln(gc.getID() + " - CERTIFIED_STATE as LATE CLIENT");
                    if (!inboundQ.isAlive()) inboundQ.start();
                    if (!outboundQ.isAlive()) outboundQ.start();
                }
            }
            // 3. Receive and respond to request for history
            else if (isConnected()) {
                if (data.equals("ACCEPTING_YOUR_STATE")) {
                    // Copy into an array so that edits recorded after this point do not change the
                    // snapshot being sent.
                    MSETMessage[] messages = new MSETMessage[editHistory.size()];
                    messages = editHistory.toArray(messages);
                    MSETMessage message = new MSETMessage(messages);
                    gc.send(event.getFrom(), STATE_MK, message);
                }
            }
        } // End STATE_MK
        else {
            Util.debugln("Ignoring unknown MSETGDocumentClient message: " + event);
        }
    }

    public void setDocument(D doc) {
        this.doc = doc;
    }

    public D getDocument() {
        return doc;
    }

    public int getAppliedEdits() {
        return editHistory.size();
    }

    public int getIncomingEdits() {
        return inboundQ.size();
    }

    public int getOutgoingEdits() {
        return outboundQ.size();
    }

    public boolean isApplyingIncoming() {
        return inboundQ.isDequeuing();
    }

    public boolean isSendingOutgoing() {
        return outboundQ.isDequeuing();
    }

    public void setApplyingIncoming(boolean dequeuing) {
        inboundQ.setDequeuing(dequeuing);
    }

    public void setSendingOutgoing(boolean dequeuing) {
        outboundQ.setDequeuing(dequeuing);
    }

    /**
     * All four conditions must hold. A certified client whose queue threads have stopped counts as
     * not connected.
     */
    public boolean isConnected() {
        return gc.isConnected()
                && stateStatus == CERTIFIED_STATE
                && inboundQ.isAlive()
                && outboundQ.isAlive();
    }

    private void queueCursorUpdate(final GroupCursor.Cursor groupCursor) {
        if (groupCursor == null)
            return;
        // Capture an MSET cursor now and convert it back to an offset later on the UI thread.
        // Edits applied in between may shift the plain offset.
        final MSET.SubNode.Cursor msetCursor = mset.getCursor(groupCursor.pos);
        // After enqueuing an operation being performed locally, always make
        // sure to adjust the doc's _individual_ position according both to
        // operation's result and user's possible cursor movements which occured
        // between execution of the operation and its appearance on the queue
        Util.invokeLater(new Runnable() {
            public void run() {
                try {
                    // A split since leaves the cursor's SubNode as its right half, so the SubNode
                    // that holds the index now is looked up again from the node.
                    msetCursor.setSubNode(msetCursor.getSubNode().getNode().getSubNode(msetCursor.getIndex()));
                    groupCursor.pos = mset.getOffset(msetCursor);
                    doc.cursorUpdate(groupCursor);
                } catch (Exception e) {
                    Util.error("insert", e, null);
                }
            }
        });
    }

    // This will parse the document into MSET format.  These changes will be
    // sent to outbound queue to be sent to the rest of the group as well as
    // add them to my own history
    public void insertUpdate(E edit) {
        Util.debugln("\n\nLOCAL INSERT");
        // A null ref means MSET produced no edit, so nothing is queued or sent.
        MSET.InsertRef ref = mset.insert(edit.offset, edit.text);
        Util.debugln(ref);
        // Put these changes into an edit queue to be processed by our outbound
        // thread which will both send and record the edits.
        if (ref != null) {
            Util.debugln("VIEW_DOC.insertString(offset="
                    + edit.offset + ", '" + edit.text + "')");
            GroupCursor.Cursor myCursor
                    = doc.getMyCursor(edit.offset + edit.length);
            outboundQ.add(new OutboundEdit(
                    new MSETMessage(edit.text, myCursor, ref)));
            Util.debugln("OutboundEdit Queued " + getOutgoingEdits());
            queueCursorUpdate(myCursor);
        }
    }

    // This will parse the document into MSET format.  These changes will be
    // sent to outbound queue to be sent to the rest of the group as well as
    // add them to my own history
    public void removeUpdate(E edit) {
        Util.debugln("\n\nLOCAL REMOVE");
        MSET.DeleteRef[] refs = mset.delete(edit.offset, edit.length);
        Util.debugln("DeleteRef" + Util.arrayToString(refs));
        if (refs != null) {
            if (!mset.isDeleteViewVisible())
                Util.debugln("VIEW_DOC.remove(offset=" + edit.offset
                        + ", length=" + edit.length + ")");
            // Put these changes into an edit queue to be processed by our outbound
            // thread which will both send and record the edits.
            // We save the base doc cursor position.  When applying our remote
            // changes, we'll adjust the MSET position.
            GroupCursor.Cursor myCursor = doc.getMyCursor(edit.offset);
            outboundQ.add(new OutboundEdit(new MSETMessage(refs, myCursor)));
            Util.debugln("OutboundEdit Queued " + getOutgoingEdits());
            queueCursorUpdate(myCursor);
        }
    }

    // nothing right now
    public void changedUpdate(E edit) {
    }

    // process the inbound MSET insert messages.
    public synchronized void remoteInsert(MSETMessage message) throws Exception {
        Util.debugln("\n\nREMOTE INSERT");
        MSET.InsertRef editRef = (MSET.InsertRef) message.getEditRef();
        mset.insert(editRef, message.getText());
        // The offset is computed after the insert into the MSET, because it has to reflect the new
        // node.
        int toOffset = editRef.toOffset(mset);
        // Replicate the user's changes locally
        doc.insertUpdate(new TextEdit(toOffset, message.getText(),
                message.getAttributeSet()));
        Util.debugln("VIEW_DOC.insertString(offset="
                + toOffset + ", '" + message.getText() + "')");
    }

    // process the inbound MSET remove messages.
    public synchronized void remoteRemove(MSETMessage message) throws Exception {
        Util.debugln("\n\nREMOTE DELETE");
        MSET.DeleteRef[] editRef = (MSET.DeleteRef[]) message.getEditRef();
        Util.debugln("DeleteRef[].length=" + editRef.length);
        MSET.LocalDeleteRef[] refs = mset.delete(editRef);
        for (int i = 0; i < refs.length; i++) {
            Util.debugln("refs[" + i + "]=" + refs[i]);
            // Read the start offset and length before apply, which changes the MSET they are
            // computed from.
            int toStartOffset = refs[i].toStartOffset(mset);
            int length = refs[i].getEndIndex() - refs[i].getStartIndex();

            refs[i].apply(mset);

            // Replicate the user's changes locally
            doc.removeUpdate(new TextEdit(toStartOffset, length,
                    message.getAttributeSet()));
            Util.debugln("VIEW_DOC.remove("
                    + "offset=" + toStartOffset + ", length=" + length + ")");
        }
    }

    // XXX Implement if we're writing a rich document client
    public void remoteChanged(MSETMessage message) throws Exception {
        Util.debugln("\n\nREMOTE CHANGE");
    }

    // our state and initialization code
    public synchronized void remoteState(MSETMessage message) throws Exception {
        Util.debugln("\n\nAPPLYING STATE");
        // Hold onto our initial edits while we are receiving the initialization
        // MSETMessage.
        MSETMessage[] edits = (MSETMessage[]) message.getEditRef();
        Util.debug("In Setting State: edits = " + edits.length);
        Util.debugln(",  initEdits = " + initEdits.size());
        // Users joining an existing group must have an empty Document.
        if (doc.getLength() > 0) {
            Util.warning("You may not join a group if your document is not\n"
                            + "empty. Please clear your document and try connecting again."
                    , null);
            disconnect();
            return;
        }
        Util.debugln("inQ b4 adding edits: " + inboundQ.size());
        // Queue the history first and the held edits after it. Held edits that also appear in the
        // history are skipped as duplicates when they run.
        for (int i = 0; i < edits.length; i++) {
            // add this edit to our inbound queue
            inboundQ.add(new InboundEdit(edits[i]));
            Util.debugln("inEdit: " + edits[i]);
        }
        Util.debugln("inQ after adding edits: " + inboundQ.size());
        Util.debugln("inQ b4 adding initEdits: " + inboundQ.size());
        MSETMessage[] messages = initEdits.toArray(new MSETMessage[initEdits.size()]);
        for (int i = 0; i < messages.length; i++) {
            inboundQ.add(new InboundEdit(messages[i]));
            Util.debugln("inEdit: " + messages[i]);
        }
        Util.debugln("inQ after adding initEdits: " + inboundQ.size());
        initEdits.clear();
    }

    // Records and applies a remote edit unless it is already in the history
    class InboundEdit implements Runnable {
        MSETMessage edit;

        public InboundEdit(MSETMessage edit) {
            this.edit = edit;
        }

        public void run() {
            try {
                Util.debugln("Inbound code " + edit.hashCode());
                // contains uses MSETMessage.equals, which compares type and edit references, and
                // scans the whole history.
                if (!editHistory.contains(edit)) {
                    // Record the edit before applying it, so a failed apply is not retried when
                    // the same edit arrives again.
                    editHistory.add(edit);
                    edit.apply(MSETGDocumentClient.this);
                    Util.debugln("history size = " +
                            editHistory.size() + " - " + edit);
                } else
                    Util.debugln("Ignoring duplicate remote edit: "
                            + edit, true);
            } catch (Exception e) {
                Util.error("Failed to apply remote edit. You should exit and\n"
                        + "rejoin the group because you're missing parts of\n"
                        + "the group Document.\n" + edit, e, null);
            }
        }

        public String toString() {
            return edit.toString();
        }
    }

    // Send this local edit to the rest of the group
    class OutboundEdit implements Runnable {
        MSETMessage edit;

        public OutboundEdit(MSETMessage edit) {
            this.edit = edit;
        }

        public void run() {
            // MSETMessage applied to the local GroupDocument already.
            // Simply send it remotely.
            gc.sendOthers(EDIT_MK, edit);

            Util.debugln("Outbound code " + edit.hashCode());
            if (!editHistory.add(edit))
                Util.debugln("WARNING!! Ignoring local duplicate edit: "
                        + edit, true);
            else
                Util.debugln("new edit history size = " + editHistory.size());
        }

        public String toString() {
            return edit.toString();
        }
    }
}
