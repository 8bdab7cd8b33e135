/*
 * Runs three replicated editors without a network. Each Member client appends its broadcasts to
 * one shared list, and the test hands that list's events to each editor in list order, as a group
 * with one delivery order would. A seeded random run mixes local typing with these deliveries, and
 * at the end every member must show the same text. A second test checks how ReplaceText.trim
 * narrows a replacement.
 */
package document.replicated;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.swing.text.JTextComponent;

import event.MessageEvent;
import event.MessageKey;

import net.GroupClient;

import org.junit.jupiter.api.Test;

import widget.GTextArea;

import static org.junit.jupiter.api.Assertions.*;
import static util.Dialogs.*;

class ReplicaDocClientTest {

    /** A member's group client whose broadcasts join the group's one delivery order. */
    static class Member extends GroupClient {
	int id;
	boolean joined;
	List<MessageEvent> delivered;

	Member(int id, List<MessageEvent> delivered) {
	    super("m" + id, "g", "localhost", 0, "", "");
	    this.id = id;
	    this.delivered = delivered;
	}
	public int getID() { return id; }
	public boolean isConnected() { return joined; }
	public void connect() { joined = true; }
	/**
	 * A member's own edits go into the list as well, so it later receives them back in the group's
	 * order like everyone else's.
	 */
	public void sendAll(MessageKey key, Object obj) { delivered.add(new MessageEvent(id, -1, key, obj)); }
    }

    /** Hands the event to the member's client as its group client does, failing on an error dialog. */
    static void deliver(JTextComponent member, MessageEvent e) throws Exception {
	// messageReceived runs on a thread of its own rather than the event thread, and the test waits
	// up to 5 seconds for it.
	Thread t = new Thread(() -> ((ReplicaDocClient)((GTextArea)member).getGDocEditor().getDocumentClient()).messageReceived(e));
	t.start();
	t.join(5000);
	failOnError();
    }

    @Test
    void membersEditingAtOnceEndWithTheSameText() throws Exception {
	List<MessageEvent> delivered = new ArrayList<>();
	JTextComponent[] members = new JTextComponent[3];
	int[] next = new int[3];
	for(int i = 0; i < 3; i++) {
	    GTextArea area = new GTextArea(5, 5);
	    area.getGTextEditor().setGDocEditor(1, new Member(i, delivered));
	    area.getGTextEditor().connect();
	    members[i] = area;
	}
	// One recorded run: at each step a member types or deletes, or takes the group's next edit
	Random random = new Random(119);
	// Edits happen only in the first 80 steps; after that a step only delivers, until each of the
	// 3 members has taken every event (the next counts add up to 3 * size), with a cap of 2000
	// steps.
	for(int step = 0; step < 2000 && (step < 80 || next[0] + next[1] + next[2] < 3 * delivered.size()); step++) {
	    int k = random.nextInt(3);
	    JTextComponent m = members[k];
	    // A member types when the coin says so or when it has nothing left to take.
	    if(step < 80 && (random.nextBoolean() || next[k] == delivered.size())) {
		int length = m.getDocument().getLength(), s = random.nextInt(length + 1);
		// In one case of three a delete of 1 to 3 characters is chosen, clipped at the end of the
		// text; on an empty text e stays equal to s, so that step inserts instead. An insert
		// writes the member index and the offset, so member 2 at offset 5 types "25".
		int e = random.nextInt(3) == 0 ? Math.min(length, s + 1 + random.nextInt(3)) : s;
		edt(() -> {
			m.select(s, e);
			m.replaceSelection(s == e ? "" + k + s : "");
		    });
	    } else if(next[k] < delivered.size())
		deliver(m, delivered.get(next[k]++));
	}
	for(JTextComponent m : members) assertEquals(text(members[0]), text(m));
    }

    @Test
    void trimKeepsOnlyWhatChanged() {
	// The common prefix and suffix are dropped: "abc" to "axc" at 2 keeps only 'b' to 'x', moved
	// one place to 3; "ab" to "abc" skips "ab" and moves to 4.
	assertEquals("replace(3,'b','x') ", new ReplaceText(2, "abc", "axc").trim().toString());
	assertEquals("replace(4,'','c') ", new ReplaceText(2, "ab", "abc").trim().toString());
	assertEquals("replace(4,'c','') ", new ReplaceText(2, "abc", "ab").trim().toString());
    }
}
