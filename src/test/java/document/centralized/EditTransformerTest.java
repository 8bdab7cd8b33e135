package document.centralized;

import java.util.Vector;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class EditTransformerTest {

    @Test
    void insertAfterAnEarlierConcurrentReplaceShiftsByTheReplacement() {
	final Vector history = new Vector();
	history.add(new CentralEdit(0, 0, "abcdefgh", null, 0));
	EditTransformer server = new EditTransformer() {
		int getHistorySize() { return history.size(); }
		CentralEdit getEdit(int n) { return (CentralEdit)history.get(n); }
	    };
	CentralEdit insert = new CentralEdit(5, "x", null, 0);
	server.transformInsert(insert);
	assertEquals(13, insert.getOffset());
	assertEquals(1, insert.getHistoryID());
    }
}
