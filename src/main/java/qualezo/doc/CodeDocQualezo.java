/*
 * Adds a built-in command shell under the shared styled editor. join builds a Shell, lets the
 * superclass build its panel, then puts that panel in a vertical split pane above a panel holding
 * the shell and a caret-position label. Shell is a text pane whose document refuses edits that
 * start before the current input offset. Enter runs the typed line as an external process on a
 * worker thread, and Swing timers copy the process's stdout and stderr onto the event thread.
 * While that process runs, later Enter presses send the input line to its stdin instead.
 */
package qualezo.doc;

import qualezo.QualezoInfo;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;

import javax.swing.AbstractAction;
import javax.swing.InputMap;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.Timer;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.JTextComponent;
import javax.swing.text.Position;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

import util.MenuFactory;
import util.Util;

public class CodeDocQualezo extends MSETStyledDocQualezo {
	static final String ID = "CodeDoc v1.0";
	static final String DESCRIPTION = "Shared Code Document.";
	
	/**
	 * Font.decode reads this as family "Courier" at size 13.
	 */
	static final String DEFAULT_FONT = "Courier-13";
	
	/**
	 * Created in join before createCodePanel adds it to the lower panel; createCodePanel and
	 * updateMenuBar both dereference it.
	 */
	Shell shell;
	JLabel infoLab;
	
	public CodeDocQualezo() {}
	
	public CodeDocQualezo(JTextComponent tc, int editMode) {
		super(tc, editMode);
	}
	
	public String getDescription() {
		return DESCRIPTION;
	}
	
	public String getID() {
		return ID;
	}
	
	/**
	 * The label on top follows the caret of the shared document's text component, not the shell's,
	 * and the editor's font is set here as well.
	 */
	public JPanel createCodePanel() {
		JPanel pnl = new JPanel(new BorderLayout());
		
		JPanel shellWrapper = new JPanel(new BorderLayout());
		shellWrapper.add(shell, BorderLayout.CENTER);
		
		pnl.add(new JScrollPane(shellWrapper), BorderLayout.CENTER);
		pnl.add((infoLab = new CaretLabel(getTextComponent())), BorderLayout.NORTH);
		
		getTextComponent().setFont(Font.decode(DEFAULT_FONT));
		return pnl;
	}
	
	/**
	 * The shell must exist before the lower panel is built from it. super.join must run before
	 * this.panel is read, since that panel becomes the top half of the split.
	 */
	public void join(QualezoInfo ginfo) throws Exception {
		shell = new Shell();
		super.join(ginfo);
		
		setLineWrap(true);
		
		//Reinitiating panel with the editor above the shell
		JPanel pnl = new JPanel(new BorderLayout());
		JSplitPane jsp = new JSplitPane(JSplitPane.VERTICAL_SPLIT, this.panel, createCodePanel());
		jsp.setOneTouchExpandable(true);
		pnl.add(jsp, BorderLayout.CENTER);
		this.panel = pnl;
	}
	
	public DocMenuBar updateMenuBar(DocMenuBar mb) {
		mb = super.updateMenuBar(mb);
		JMenu terminalFM = MenuFactory.createFontMenu("Terminal", shell);
		mb.fontM.add(terminalFM);
		return mb;
	}
	
	/**
	 * The file name goes to setIDEMode first, and only for a non-null file; the superclass update
	 * runs in both cases.
	 */
	public void updateFile(File f) {
		if (f != null) {
			setIDEMode(f.toString());
		}
		super.updateFile(f);
	}
	
	public void setCodeFont(int fontSize) {
	}
	
	/**
	 * The suffix test ignores case, so "Main.JAVA" matches as well as "Main.java".
	 */
	public void setIDEMode(String fname) {
		if (fname.toLowerCase().endsWith(".java")) {
		}
	}
	
	/**
	 * Shows the 1-based line of the caret, its 0-based column within that line, and how far
	 * through the lines it is. The document is captured once, at construction.
	 */
	static class CaretLabel extends JLabel implements CaretListener {
		JTextComponent tc;
		Document doc;
		
		public CaretLabel(JTextComponent tc) {
			super("Line: 1  Position: 1  (100%)");
			this.doc = tc.getDocument();
			this.tc = tc;
			tc.addCaretListener(this);
		}
		
		public void caretUpdate(CaretEvent ce) {
			try {
				int cpos = tc.getCaretPosition();
				Element root = doc.getDefaultRootElement();
				int linesTotal = root.getElementCount();
				// Each child of the default root element is one paragraph, so this index is the
				// 0-based line.
				int line = root.getElementIndex(cpos);
				int lineStart = root.getElement(line).getStartOffset();
				int pos = cpos - lineStart;
				line++;
				setText("Line: " + line + "  Position: " + pos + 
					"  (" + (int)(100.0*((double)line/linesTotal)) + "%)");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Text before inputOffset is fixed prompt and output; text from there to the end is the line
	 * being typed.
	 */
	static class Shell extends JTextPane implements Runnable, ActionListener {
		/**
		 * Doc's insert, remove and replace guards compare against this, and append moves it to the
		 * end after each write.
		 */
		int inputOffset;
		
		Process process = null;
		Runtime rtime;
		/**
		 * Null while a process runs; run() sets it after waitFor, which switches the readers from
		 * non-blocking polling to reading until end of stream.
		 */
		Integer exitValue;
		Timer inTimer, errTimer, outTimer;
		BufferedReader in, err;
		PrintWriter out;
		/**
		 * Tracks the document end as text is inserted; its offset minus 1 is the length of the
		 * text, because Swing documents keep one implicit trailing newline.
		 */
		Position endPos;
		File wdir;
		
		SimpleAttributeSet inStyle, outStyle, errStyle;
		
		public Shell() {
			setDocument(new Doc());
			rtime = Runtime.getRuntime();
			inputOffset = 0;
			exitValue = null;
			inTimer = new Timer(250, this);
			errTimer = new Timer(250, this);
			outTimer = new Timer(250, this);
			endPos = getDocument().getEndPosition();
			inputOffset = 0;
			setKeyCommands();
			// Commands run in the JVM's current working directory.
			wdir = new File(".");
			
			setBackground(Color.black);
			setCaretColor(Color.yellow);
			
			inStyle = new SimpleAttributeSet();
			outStyle = new SimpleAttributeSet();
			errStyle = new SimpleAttributeSet();
			
			StyleConstants.setForeground(inStyle, Color.yellow);
			StyleConstants.setForeground(outStyle, Color.green);
			StyleConstants.setForeground(errStyle, Color.red);
			
			setFont(Font.decode("Courier-13"));
			
			// Typed input shows in yellow; output and errors switch to their own styles just
			// before each chunk is appended.
			setParagraphAttributes(inStyle, false);
			prompt();
		}
		
		public void setFontFamily(String family) {
			StyleConstants.setFontFamily(inStyle, family);
			StyleConstants.setFontFamily(outStyle, family);
			StyleConstants.setFontFamily(errStyle, family);
		}
		
		public String getInputLine() throws Exception {
			// Example: after the prompt "$ ", inputOffset is 2; typing "ls -l" makes the end
			// offset 8, so the length is 8 - 1 - 2 = 5 and the result is "ls -l".
			return getText(inputOffset, endPos.getOffset() - 1 - inputOffset);
		}
		
		public String[] getCommandLine() throws Exception {
			// Splitting on single spaces keeps empty tokens, so "ls  -l" yields "ls", "", "-l".
			return getInputLine().split(" ");
		}
		
		public void prompt() {
			append("$ ");
		}
		
		/**
		 * The insert point is the document end, which is never below inputOffset, so Doc's guard
		 * lets the write through. Moving inputOffset past it then makes the appended text
		 * read-only.
		 */
		public void append(String str) {
			setCaretPosition(endPos.getOffset() - 1);
			replaceSelection(str);
			inputOffset = endPos.getOffset() - 1;
			setCaretPosition(inputOffset);
		}
		
		public void appendln(String str) {
			append(str + "\n");
		}
		
		public boolean editable(int offset) {
			return (offset >= inputOffset);
		}
		
		/**
		 * Only the two polling timers are dispatched here; each one handles a single stream.
		 */
		public void actionPerformed(ActionEvent ae) {
			try {
				if (ae.getSource() == inTimer) {
					processIn();
				} else if (ae.getSource() == errTimer) {
					processErr();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		/**
		 * While the process runs it reads only what is there, so the event thread never waits on
		 * the process. Once the process has exited it reads to the end of the stream and only then
		 * stops the timer. run() waits on that stop before showing the prompt again.
		 */
		public void processIn() throws Exception {
			if (in.ready() || exitValue != null) {
				System.out.println("processIn");
				char[] buf = new char[8192];
				int n;
				while ((in.ready() || exitValue != null) && (n = in.read(buf)) != -1) {
					System.out.println("processIn: " + new String(buf, 0, n));
					setParagraphAttributes(outStyle, false);
					append(new String(buf, 0, n));
				}
				// The timer stops only after the drain loop ends, so run() keeps waiting until
				// every chunk has been appended.
				if (exitValue != null) inTimer.stop();
			}
		}
		
		public void processErr() throws Exception {
			if (err.ready() || exitValue != null) {
				System.out.println("processErr");
				char[] buf = new char[8192];
				int n;
				while ((err.ready() || exitValue != null) && (n = err.read(buf)) != -1) {
					System.out.println("processErr: " + new String(buf, 0, n));
					setParagraphAttributes(errStyle, false);
					append(new String(buf, 0, n));
				}
				if (exitValue != null) errTimer.stop();
			}
		}
		
		/**
		 * The PrintWriter flushes on println, so the line reaches the process at once. appendln
		 * then locks the typed line, and both streams are polled immediately rather than on the
		 * next tick.
		 */
		public void processOut() throws Exception {
			System.out.println("processOut");
			String str = getInputLine();
			System.out.println("processOut: " + str);
			out.println(str);
			appendln("");
			processIn();
			processErr();
		}
		
		/**
		 * Stopping the timers lets run() leave its wait loop and print the prompt again once
		 * waitFor returns after destroy.
		 */
		public void killProcess() {
			System.out.println("killProcess");
			if (process != null) {
				process.destroy();
				process = null;
			}
			if (process == null) {
				inTimer.stop();
				errTimer.stop();
			}
		}
		
		/**
		 * Runs on its own thread, started by ProcessAct. It blocks until the process exits, then
		 * spins until both readers have drained before prompting. The document is edited on the
		 * event thread alone, where the timers append.
		 */
		public void run() {
			try {
				// A null environment makes the child inherit this process's environment variables.
				process = rtime.exec(getCommandLine(), null, wdir);
				// Adds the newline on the event thread before output arrives, so the typed command
				// is locked and output starts on the next line.
				Util.invokeAndWait(new Runnable() {
					public void run() {
						appendln("");
					}
				});
				in = new BufferedReader(new InputStreamReader(process.getInputStream()));
				err = new BufferedReader(new InputStreamReader(process.getErrorStream()));
				// Autoflush is on, so each println in processOut is delivered without an explicit
				// flush.
				out = new PrintWriter(process.getOutputStream(), true);
				// Reset before the timers start, so their first ticks only read what is already
				// available.
				exitValue = null;
				
				inTimer.start();
				errTimer.start();
				
				System.out.println("Exit: " + (exitValue = new Integer(process.waitFor())));
				
				while (inTimer.isRunning() || errTimer.isRunning()) {
					;
				}
				
				// Goes back to the yellow input style before printing the next prompt.
				Util.invokeAndWait(new Runnable() {
					public void run() {
						setParagraphAttributes(inStyle, false);
						prompt();
					}
				});
				
			} catch (final Exception e) {
				// If exec itself throws, for example on an unknown command, process is still null,
				// so only the stack trace is printed and the shell adds no new line or prompt.
				if (process != null) {
					process.destroy();
					javax.swing.SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							appendln("\nCommand Error: " + e);
						}
					});
				}
				e.printStackTrace();
			}
			// With process cleared, the next Enter starts a new command instead of writing to
			// stdin.
			process = null;
		}
		
		/**
		 * These bindings replace the pane's own: Enter no longer inserts a newline, and Ctrl+C
		 * kills the running process.
		 */
		public void setKeyCommands() {
			InputMap imap = getInputMap();
			imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), 
				new ProcessAct("Shell Process"));
			imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_C, KeyEvent.CTRL_MASK), 
				new KillProcessAct("Kill Shell Process"));
		}
		
		class ProcessAct extends AbstractAction {
			public ProcessAct(String name) {
				super(name);
			}
			
			public void actionPerformed(ActionEvent ae) {
				// Ignored while the caret is inside the read-only part. With no process running, a
				// new worker thread runs run() for the current line.
				if (process == null && editable(getCaretPosition())) {
					new Thread(Shell.this).start();
				} else if (editable(getCaretPosition()) && out != null) {
					try {
						processOut();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		
		class KillProcessAct extends AbstractAction {
			public KillProcessAct(String name) {
				super(name);
			}
			
			public void actionPerformed(ActionEvent ae) {
				killProcess();
			}
		}
		
		/**
		 * Any edit whose start offset is below inputOffset is dropped without an exception, so a
		 * replace over a selection that begins in the output has no effect at all.
		 */
		class Doc extends DefaultStyledDocument {
			public void insertString(int offset, String str, AttributeSet a) 
				throws BadLocationException {
				if (editable(offset)) {
					super.insertString(offset, str, a);
				}
			}
			
			public void remove(int offset, int length) 
				throws BadLocationException {
				if (editable(offset)) {
					super.remove(offset, length);
				}
			}
			
			public void replace(int offset, int length, String str, AttributeSet a) 
				throws BadLocationException {
				if (editable(offset)) {
					super.replace(offset, length, str, a);
				}
			}
		}
	}
	
	/**
	 * Runs the shell alone in a frame, with the label following the shell's own caret.
	 */
	public static void main(String[] args) {
		JFrame f = new JFrame("Shell");
		Shell shell = new Shell();
		JPanel shellWrapper = new JPanel(new BorderLayout());
		shellWrapper.add(shell, BorderLayout.CENTER);
		f.getContentPane().add(new JScrollPane(shellWrapper), 
			BorderLayout.CENTER);
		f.getContentPane().add(new CaretLabel(shell), BorderLayout.NORTH);
		f.setSize(400, 500);
		f.setLocation(15, 15);
		f.setVisible(true);
	}
}
