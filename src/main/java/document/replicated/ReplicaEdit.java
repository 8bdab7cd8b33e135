package document.replicated;

import java.io.Serializable;

/**
 * Edit data model class.
 */
public class ReplicaEdit
        implements Serializable {
    /**
     * The op was built on the first historyID entries of the sender's history.
     */
    MultiReplaceText op;
    int historyID;

    public ReplicaEdit(MultiReplaceText o, int id) {
        op = o;
        historyID = id;
    }

    //getOp returns Multiple replace text op
    public MultiReplaceText getOp() {
        return op;
    }

    //returns the history ID for this edit operation
    public int getHistoryID() {
        return historyID;
    }
}
