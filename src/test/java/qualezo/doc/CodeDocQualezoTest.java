package qualezo.doc;

import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import static util.Await.*;
import static util.Dialogs.*;

class CodeDocQualezoTest {

    @Test
    void shellRunsACommandAndPromptsAgain() throws Exception {
	SwingUtilities.invokeAndWait(() -> CodeDocQualezo.main(new String[0]));
	CodeDocQualezo.Shell[] shell = {(CodeDocQualezo.Shell)part(frame("Shell"), CodeDocQualezo.Shell.class)};
	edt(() -> {
		shell[0].replaceSelection("echo hi");
		shell[0].getActionMap().get(shell[0].getInputMap().get(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0)))
		    .actionPerformed(null);
	    });
	until("the output and a new prompt", () -> shell[0].getText().equals("$ echo hi\nhi\n$ "));
    }
}
