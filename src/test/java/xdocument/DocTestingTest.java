/*
 * Runs DocTesting as two windows on a free port and checks that both show the same text, that a
 * selection in one appears in the other as a highlight in the first window's colour, and that
 * Ctrl+S saves four files.
 */
package xdocument;

import java.awt.Color;
import java.awt.Frame;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;
import javax.swing.event.CaretListener;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;
import static util.Await.*;
import static util.Dialogs.*;

class DocTestingTest {

    static List<DocTesting> windows() {
	List<DocTesting> found = new ArrayList<>();
	for(Frame f : Frame.getFrames())
	    if(f instanceof DocTesting && f.isShowing()) found.add((DocTesting)f);
	return found;
    }

    @Test
    void windowsEditOneTextAndShowEachOthersSelection() throws Exception {
	int port = freePort();
	// A single main call starts both windows; the test waits up to 2000 ms for them while console
	// supplies the lines resume and pause.
	console(() -> DocTesting.main(new String[] {"this", "" + port, "2", "50", "mset", "syntax", "ab"}),
		() -> windows().size() == 2, 2000, "resume", "pause");
	DocTesting one = windows().get(0), two = windows().get(1);
	until("the same text in both", () -> text(one.tpane).length() > 0 && text(one.tpane).equals(text(two.tpane)));

	edt(() -> one.tpane.select(0, 2));
	Color colour = null;
	// The first window's colour is the view ID of its HighlightCursor listener, which the other
	// window must use when drawing the selection.
	for(CaretListener l : one.tpane.getCaretListeners())
	    if(l instanceof HighlightCursor) colour = (Color)((HighlightCursor)l).getViewID();
	Color mine = colour;
	until("the selection in the other window", () -> highlight(two.tpane, mine, 0, 2));

	File base = new File(Files.createTempDirectory("saveall").toFile(), "run");
	// Ctrl+S is posted with invokeLater rather than run through edt because it opens a file
	// chooser that chooseFile answers from this thread.
	SwingUtilities.invokeLater(() -> ctrl(one.tpane, KeyEvent.VK_S));
	chooseFile(base);
	// Each saved file is named from the chosen base run plus one of four suffixes and must become
	// non-empty.
	for(String suffix : new String[] {".txt", "-T.txt", ".dot", "-SN.dot"}) {
	    File f = new File(base.getParent(), "run" + suffix);
	    until(f.getName(), () -> f.length() > 0);
	}
    }
}
