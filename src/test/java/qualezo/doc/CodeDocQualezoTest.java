package qualezo.doc;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import static util.Await.*;
import static util.Dialogs.*;

class CodeDocQualezoTest {

    static CodeDocQualezo.Shell shell(Container c) {
	for(Component child : c.getComponents()) {
	    if(child instanceof CodeDocQualezo.Shell) return (CodeDocQualezo.Shell)child;
	    if(child instanceof Container && shell((Container)child) != null) return shell((Container)child);
	}
	return null;
    }

    @Test
    void shellRunsACommandAndPromptsAgain() throws Exception {
	SwingUtilities.invokeAndWait(() -> CodeDocQualezo.main(new String[0]));
	CodeDocQualezo.Shell[] shell = new CodeDocQualezo.Shell[1];
	for(Frame f : Frame.getFrames())
	    if(f.isShowing() && f.getTitle().equals("Shell"))
		shell[0] = shell(f);
	edt(() -> {
		shell[0].replaceSelection("echo hi");
		shell[0].getActionMap().get(shell[0].getInputMap().get(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0)))
		    .actionPerformed(null);
	    });
	until("the output and a new prompt", () -> shell[0].getText().equals("$ echo hi\nhi\n$ "));
    }
}
