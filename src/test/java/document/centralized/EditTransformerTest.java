/*
 * Exercises EditTransformer over a hand-built history of CentralEdit objects; server() overrides
 * the two methods through which the transformer reads that history.
 */
package document.centralized;

import java.util.Vector;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class EditTransformerTest {

    /** The central server's transformer over the given history. */
    static EditTransformer server(final Vector history) {
	return new EditTransformer() {
		// The history size is the transformer's view of how many edits came before.
		int getHistorySize() { return history.size(); }
		CentralEdit getEdit(int n) { return (CentralEdit)history.get(n); }
	    };
    }

    @Test
    void insertAfterAnEarlierConcurrentReplaceShiftsByTheReplacement() {
	final Vector history = new Vector();
	// The history starts with one replace at 0 that removes nothing and adds the 8 characters
	// "abcdefgh".
	history.add(new CentralEdit(0, 0, "abcdefgh", null, 0));
	EditTransformer server = server(history);
	CentralEdit insert = new CentralEdit(5, "x", null, 0);
	server.transformInsert(insert);
	// The insert was made against history 0, so it comes after that replace and shifts by its
	// length: 5 + 8 = 13. Its history ID moves to 1, the size of the history.
	assertEquals(13, insert.getOffset());
	assertEquals(1, insert.getHistoryID());
    }

    @Test
    void removeAndReplaceBeginningInsideAnEarlierRemoveStartWhereItWas() {
	Vector history = new Vector();
	history.add(new CentralEdit(2, 4, 0));   // "cdef" of "abcdefgh"
	CentralEdit remove = new CentralEdit(4, 4, 0), replace = new CentralEdit(4, 4, "X", null, 0);
	// Both edits began at 4 with length 4, and the overlap "ef" has already been removed by the
	// earlier edit.
	server(history).transformRemove(remove);
	server(history).transformReplace(replace);
	// "efgh" became "gh" at 2
	assertEquals("2 2", remove.getOffset() + " " + remove.getLength());
	assertEquals("2 2", replace.getOffset() + " " + replace.getLength());
    }
}
