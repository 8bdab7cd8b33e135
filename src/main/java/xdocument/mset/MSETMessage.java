/*
 * Carries one collaborative edit between group members: an insert, a remove, a style change, or a
 * state bundle that wraps the history of earlier messages. The type field set by each constructor
 * picks which client handler apply calls. equals compares the edit references, which lets the
 * client's history check spot an edit it has already applied.
 */
package xdocument.mset;

import java.io.Serializable;

public class MSETMessage implements Serializable {
    // user operations cause...
    public static final int INSERT = 0; // MSET.insert()
    public static final int REMOVE = 1; // MSET.delete()
    public static final int CHANGE = 3;
    // clients must get this
    public static final int STATE = 4;

    Object editRef;
    String text;
    Object attrs;
    boolean replaceAttrs;
    int hash;
    int type;

    public MSETMessage(String text, Object attrs, MSET.InsertRef editRef) {
        setType(INSERT);
        this.text = text;
        this.attrs = attrs;
        this.editRef = editRef;
        this.hash = editRef.hashCode();
    }

    /**
     * Reproduces a local deletion, whose references can span several pieces of text.
     */
    public MSETMessage(MSET.DeleteRef[] editRef, Object attrs) {
        setType(REMOVE);
        this.editRef = editRef;
        this.attrs = attrs;
        this.hash = 0;
        // The hash is the sum of the element hashes, so it ignores order, and int overflow simply
        // wraps.
        for (int i = 0; i < editRef.length; i++) {
            this.hash += editRef[i].hashCode();
        }
    }

    public MSETMessage(Object attrs, boolean replaceAttrs, MSET.StyleRef editRef) {
        setType(CHANGE);
        this.attrs = attrs;
        this.replaceAttrs = replaceAttrs;
        this.editRef = editRef;
        this.hash = editRef.hashCode();
    }

    /**
     * Bundles a full edit history for a joining client, and remoteState casts editRef back to
     * MSETMessage[]. For example, a history of three messages yields an array of length three.
     */
    public MSETMessage(MSETMessage[] editRef) {
        setType(STATE);
        this.editRef = editRef;
        this.hash = 0;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Hands the message back to the client's matching remote handler. A type with no case here,
     * such as 2, does nothing.
     */
    public void apply(MSETGDocumentClient client) throws Exception {
        switch (getType()) {
            case INSERT:
                client.remoteInsert(this);
                break;
            case REMOVE:
                client.remoteRemove(this);
                break;
            case CHANGE:
                client.remoteChanged(this);
                break;
            case STATE:
                client.remoteState(this);
                break;
            default:
                break;
        }
    }

    public Object getEditRef() {
        return editRef;
    }

    public String getText() {
        return text;
    }

    public Object getAttributeSet() {
        return attrs;
    }

    public boolean isReplace() {
        return replaceAttrs;
    }

    public void setEditRef(Object editRef) {
        this.editRef = editRef;
    }

    public String toString() {
        return super.toString()
                + "[type=" + getType() + ",ref=" + getEditRef() + "]";
    }

    /**
     * The client's editHistory.contains relies on this to drop an edit it has already recorded.
     */
    public boolean equals(Object o) {
        if (o instanceof MSETMessage) {
            MSETMessage edit = (MSETMessage) o;
            if (getType() == edit.getType()) {
                switch (edit.getType()) {
                    // Arrays use identity for equals, so delete references are compared pairwise
                    // in order. Arrays of different lengths never match.
                    case REMOVE:
                        MSET.DeleteRef[] editRef = (MSET.DeleteRef[]) getEditRef();
                        MSET.DeleteRef[] otherRef = (MSET.DeleteRef[]) edit.getEditRef();
                        if (editRef.length != otherRef.length)
                            return false;
                        for (int i = 0; i < editRef.length; i++) {
                            if (!editRef[i].equals(otherRef[i]))
                                return false;
                        }
                        return true;

                    default:
                        // Inserts and changes defer to the reference's own equals, so the text and
                        // attributes are not compared.
                        return getEditRef().equals(edit.getEditRef());
                }
            }
        }
        return false;
    }

    public int hashCode() {
        return super.hashCode();
    }
}
