package qualezo.doc;

import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import static util.Await.*;
import static util.Dialogs.*;

class CodeDocQualezoTest {

    /** Types the text at the end of the shell, then the key. */
    static void press(CodeDocQualezo.Shell shell, String text, KeyStroke key) {
	edt(() -> {
		shell.replaceSelection(text);
		shell.getActionMap().get(shell.getInputMap().get(key)).actionPerformed(null);
	    });
    }

    @Test
    void shellRunsACommandAndPromptsAgain() throws Exception {
	SwingUtilities.invokeAndWait(() -> CodeDocQualezo.main(new String[0]));
	CodeDocQualezo.Shell shell = (CodeDocQualezo.Shell)part(frame("Shell"), CodeDocQualezo.Shell.class);
	KeyStroke enter = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);
	press(shell, "echo hi", enter);
	until("the output and a new prompt", () -> shell.getText().equals("$ echo hi\nhi\n$ "));

	// a command that runs on: a typed line reaches it, what it prints shows while the event
	// thread stays free, and Ctrl-C ends it
	press(shell, "cat", enter);
	until("the command to start", () -> shell.getText().endsWith("$ cat\n"));
	press(shell, "hello", enter);
	until("the line back from cat", () -> shell.getText().endsWith("$ cat\nhello\nhello\n"));
	boolean[] free = {false};
	SwingUtilities.invokeLater(() -> free[0] = true);
	until("the event thread", () -> free[0]);
	press(shell, "", KeyStroke.getKeyStroke(KeyEvent.VK_C, KeyEvent.CTRL_MASK));
	until("a new prompt", () -> shell.getText().endsWith("hello\nhello\n$ "));
    }
}
