/*
 * A shared text editor: a Java-highlighted JTextPane, disabled until join, is bound through an
 * MSET document client to a group connection. join builds that client, the document binding, a
 * coloured cursor, chat and member list. It lays these out, creating the panel on the first join
 * only and swapping chat and list on later joins, then starts a status-polling thread and enables
 * the pane. Menu actions are queued by DocMenuBar and handled one per run call. SavedListener and
 * updateFile maintain the document's saved flag, which Save and Close consult; stop disconnects
 * the group client, which ends the status polling.
 */
package qualezo.xdoc;

import com.Ostermiller.Syntax.HighlightedDocument;

import event.MessageKey;

import qualezo.AbstractQualezo;
import qualezo.Qualezo;
import qualezo.QualezoInfo;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.Document;
import javax.swing.text.Element;

import net.GroupClient;
import net.GroupServer;

import util.FileIO;
import util.MenuFactory;
import util.Util;

import widget.ChatPanel;
import widget.GroupList;

import xdocument.GroupCursor;
import xdocument.HighlightCursor;
import xdocument.JavaGDocument;
import xdocument.TextEdit;
import xdocument.mset.Graphviz;
import xdocument.mset.MSETGDocumentClient;

/*
 * XDocQualezo.java is a shared text editor qualezo.
 */

public class XDocQualezo extends AbstractQualezo {

	static final String ID = "XDoc v1.0";
	static final String DESCRIPTION = "Simple Editor";
	/**
	 * Passed, together with the member's id and colour, to the HighlightCursor made in join.
	 */
	private static final int C_LENGTH = 5;

	JTextPane tpane;
	/**
	 * client and gdoc stay null until join creates them. Menu actions and status updates that use
	 * them depend on join having run.
	 */
	MSETGDocumentClient<JavaGDocument, TextEdit> client = null;
	JavaGDocument<MSETGDocumentClient, TextEdit<GroupCursor.Cursor>> gdoc = null;
	HighlightCursor<Integer, Color> gcursor = null;
	/**
	 * Backs tpane for its whole life. The Syntax Mode menu switches its highlight style, which
	 * starts as Java.
	 */
	HighlightedDocument jdoc;
	
	ChatPanel chat;
	ChatPanel chatPanel;
	GroupList glist;

	Color cid;
	DocMenuBar mbar;
	GroupClient gc = null;
	QualezoInfo info = null;
	JPanel panel = null;
	JSplitPane vsplit, hsplit;
	JFileChooser fc;
	/**
	 * Set to true by start before join; main passes it on through join into the QualezoInfo.
	 */
	boolean owner;
	/**
	 * A null file means the document has no name yet, so Save behaves as Save As. vizfile holds
	 * the last Graphviz export target, which the next export dialog starts from.
	 */
	File file = null, vizfile;
	int modelType;

	public XDocQualezo() {
		jdoc = new HighlightedDocument();
		jdoc.setHighlightStyle(HighlightedDocument.JAVA_STYLE);
		tpane = new JTextPane(jdoc);
		// The pane stays disabled until the end of join, after the client is connected and the
		// cursor is installed.
		tpane.setEnabled(false);
	}

	class TrackingListener implements ListSelectionListener {
		public void valueChanged(ListSelectionEvent e) {
			System.out.println("Tracking Change - " + 
					e.getFirstIndex() + ", " + 
					e.getLastIndex());
		}
	}

	/**
	 * Any text inserted or removed, by this member or another, marks the document unsaved; the
	 * highlighting's attribute changes do not.
	 */
	class SavedListener implements DocumentListener {
		public void changedUpdate(DocumentEvent e) { }
		public void insertUpdate(DocumentEvent e) { gdoc.setSaved(false); }
		public void removeUpdate(DocumentEvent e) { gdoc.setSaved(false); }
	}

	/**
	 * A null argument, as the FileIO dialogs return when no file results, leaves both the file and
	 * the saved flag unchanged.
	 */
	public void updateFile(File f) {
		if (f != null) {
			file = f;
			gdoc.setSaved(true);
		}
	}

	/**
	 * Builds the editor's menus and status label. actionPerformed appends each menu event to
	 * events and then calls Util.invokeAndWait on this, whose run takes the oldest queued event
	 * and dispatches on its source.
	 */
	class DocMenuBar extends JMenuBar implements ActionListener, Runnable {
		JMenu fileM = new JMenu("File");
		/**
		 * getPanel() here returns the panel join has just assigned, because join creates the panel
		 * before constructing this menu bar.
		 */
		JMenuItem newMI = new Qualezo.GMenuItem(XDocQualezo.this,getPanel())
		, openMI = new JMenuItem("Open"),
		openNewMI = new JMenuItem("Open As New"), saveMI = new JMenuItem(
				"Save"), saveAsMI = new JMenuItem("Save As"),
				saveChatMI = new JMenuItem("Save Chat As"), closeMI = new JMenuItem(
						"Close");
		JMenu editM = new JMenu("Edit");
		JMenuItem findMI = new JMenuItem("Find"), replaceMI = new JMenuItem(
				"Replace");
		MenuFactory.EditPopupMenu rightClickM;

		JMenu optionsM = new JMenu("Options");
		JMenu fontM = MenuFactory.createFontMenu("Font", tpane);

		JMenu modeM = new JMenu("Syntax Mode");
		JRadioButtonMenuItem modeCMI = new JRadioButtonMenuItem("C"), modeHTMLMI = new JRadioButtonMenuItem(
				"HTML"), modeHTMLKeyMI = new JRadioButtonMenuItem("HTML Key"), modeJavaMI = new JRadioButtonMenuItem(
						"Java"), modeJavaScriptMI = new JRadioButtonMenuItem(
								"JavaScript"), modeLatexMI = new JRadioButtonMenuItem(
										"Latex"), modePlainMI = new JRadioButtonMenuItem(
												"Plain"), modePropertiesMI = new JRadioButtonMenuItem(
														"Properties"), modeSQLMI = new JRadioButtonMenuItem("SQL");

		JMenu gvizM = new JMenu("Graphviz Export");
		JMenuItem nodeMI = new JMenuItem("Node View"), snvMI = new JMenuItem(
				"SubNode View"), oldMI = new JMenuItem("Old View");

		JCheckBoxMenuItem inMI = new JCheckBoxMenuItem("Hold Incoming Edits"),
				outMI = new JCheckBoxMenuItem("Hold Outgoing Edits");

		StatusLabel status = new StatusLabel();
		Vector events = new Vector();

		public DocMenuBar() {
			newMI.setText("New");
			openMI.setAccelerator(KeyStroke.getKeyStroke(
					java.awt.event.KeyEvent.VK_O,
					java.awt.Event.CTRL_MASK));

			fileM.add(newMI);
			fileM.add(openMI);
			fileM.add(openNewMI);
			fileM.addSeparator();
			fileM.add(saveMI);
			fileM.add(saveAsMI);
			fileM.add(saveChatMI);
			fileM.addSeparator();
			fileM.add(gvizM);
			gvizM.add(nodeMI);
			gvizM.add(snvMI);
			gvizM.add(oldMI);
			fileM.addSeparator();
			fileM.add(closeMI);
			add(fileM);

			// Adding a component to another Swing container removes it from its old parent. Moving
			// these items into editM therefore empties this popup, so a separate popup is built
			// for right-clicks.
			MenuFactory.EditPopupMenu menu = new MenuFactory.EditPopupMenu(tpane);
			Component[] items = menu.getComponents();
			for (int i = 0; i < items.length; i++)
				editM.add(items[i]);
			editM.addSeparator();
			editM.add(findMI);
			editM.add(replaceMI);
			menu.setUndoEnabled(false);
			findMI.setEnabled(false);
			replaceMI.setEnabled(false);
			add(editM);

			rightClickM = new MenuFactory.EditPopupMenu(tpane);
			rightClickM.setUndoEnabled(false);

			optionsM.add(fontM);

			// Selected to match the Java style set in the constructor; the ButtonGroup below keeps
			// at most one mode selected.
			modeJavaMI.setSelected(true);
			JRadioButtonMenuItem modeMIAry[] = new JRadioButtonMenuItem[] {
					modeCMI, modeHTMLMI, modeHTMLKeyMI, modeJavaMI, modeJavaScriptMI,
					modeLatexMI, modePlainMI, modePropertiesMI, modeSQLMI };
			ButtonGroup modeGroup = new ButtonGroup();
			for (int i = 0; i < modeMIAry.length; i++) {
				modeM.add(modeMIAry[i]);
				modeGroup.add(modeMIAry[i]);
			}
			optionsM.add(modeM);

			optionsM.addSeparator();
			optionsM.add(inMI);
			optionsM.add(outMI);
			add(optionsM);

			JPanel msPanel = new JPanel();
			msPanel.add(status);
			add(msPanel);

			// Only items in this array reach run. An item added to a menu but left out of this
			// array does nothing when chosen.
			JMenuItem[] miAry = new JMenuItem[] { newMI, openMI, openNewMI,
					saveMI, saveAsMI, saveChatMI,
					closeMI, findMI, replaceMI, nodeMI, snvMI, oldMI, inMI, outMI,
					modeCMI, modeHTMLMI, modeHTMLKeyMI, modeJavaMI, modeJavaScriptMI,
					modeLatexMI, modePlainMI, modePropertiesMI, modeSQLMI };
			for (int i = 0; i < miAry.length; i++) {
				miAry[i].addActionListener(this);
			}
		}

		/**
		 * i goes straight to Graphviz.save: Node View passes 0, SubNode View 1 and Old View 2. A
		 * null dialog result skips the export and keeps the previous vizfile.
		 */
		private void saveGV(int i) {
			File viz = FileIO.saveAs(fc, vizfile, tpane);
			if (viz != null) {
				vizfile = viz;
				Graphviz.save(i, vizfile, client.getMSET());
			}
		}

		/**
		 * Each call handles at most one event. An empty queue returns at once.
		 */
		public void run() {
			if (events.size() == 0)
				return;

			ActionEvent e = (ActionEvent) events.remove(0);
			Object source = e.getSource();

			if (source == openMI) {
				updateFile(FileIO.open(fc, file, tpane));
			} else if (source == openNewMI) {
				File[] files = FileIO.openAll(fc, file, tpane);
				// Every file opened this way is passed the same empty username.
				String un = "";
				if (files != null)
					for (int i = 0; i < files.length; i++) {
						try {
							// A null or non-XDocQualezo result fails here or on editWin.tpane. It
							// is caught, so that file gives a warning and the remaining files
							// still open.
							XDocQualezo editWin = (XDocQualezo) getQualezoAccess().
								addQualezoOfType(XDocQualezo.this, files[i].toString(), un);
							// The file is loaded into the new window's own pane, and only a
							// successful load records it as that window's saved file.
							if(FileIO.load(files[i], editWin.tpane))
								editWin.updateFile(files[i]);
						} catch (Exception le) {
							Util.warning("Could not open " + files[i], tpane);
						}
					}
			} else if (source == closeMI) {
				// File state is reset and the qualezo closed only when FileIO.close returns true.
				if (FileIO.close(file, tpane, gdoc.isSaved())) {
					file = null;
					gdoc.setSaved(false);
					getQualezoAccess().closeQualezo(getInfo());
				}
			} else if (source == saveMI) {
				if (file == null) { // no name on document
					updateFile(FileIO.saveAs(fc, file, tpane));
				} else if (FileIO.save(file, tpane)) { // name on doc
					gdoc.setSaved(true);
				}
			} else if (source == saveAsMI) {
				updateFile(FileIO.saveAs(fc, file, tpane));
			} else if (source == saveChatMI) {
				// The chat transcript always starts from a null file, independent of the
				// document's file, and its result is not stored.
				FileIO.saveAs(fc, null, chat.getRoomArea());
			} else if (source == inMI) {
				// A ticked box means hold, so the flag passed on is its negation: ticking Hold
				// Incoming Edits passes false, and clearing it passes true.
				client.setApplyingIncoming(!inMI.isSelected());
			} else if (source == outMI) {
				client.setSendingOutgoing(!outMI.isSelected());
			} else if (source == nodeMI) {
				saveGV(0);
			} else if (source == snvMI) {
				saveGV(1);
			} else if (source == oldMI) {
				saveGV(2);
			} else if (source == modeCMI) {
				jdoc.setHighlightStyle(HighlightedDocument.C_STYLE);
			} else if (source == modeHTMLMI) {
				jdoc.setHighlightStyle(HighlightedDocument.HTML_STYLE);
			} else if (source == modeHTMLKeyMI) {
				jdoc.setHighlightStyle(HighlightedDocument.HTML_KEY_STYLE);
			} else if (source == modeJavaMI) {
				jdoc.setHighlightStyle(HighlightedDocument.JAVA_STYLE);
			} else if (source == modeJavaScriptMI) {
				jdoc.setHighlightStyle(HighlightedDocument.JAVASCRIPT_STYLE);
			} else if (source == modeLatexMI) {
				jdoc.setHighlightStyle(HighlightedDocument.LATEX_STYLE);
			} else if (source == modePlainMI) {
				jdoc.setHighlightStyle(HighlightedDocument.PLAIN_STYLE);
			} else if (source == modePropertiesMI) {
				jdoc.setHighlightStyle(HighlightedDocument.PROPERTIES_STYLE);
			} else if (source == modeSQLMI) {
				jdoc.setHighlightStyle(HighlightedDocument.SQL_STYLE);
			}
		}

		/**
		 * The event is queued before invokeAndWait so that run finds it. Any exception from that
		 * call is reported with tpane as the dialog parent.
		 */
		public void actionPerformed(ActionEvent e) {
			events.add(e);
			try {
				Util.invokeAndWait(this);
			} catch (Exception ie) {
				Util.error("XDocQualezo Action Failed!", ie, tpane);
			}
		}
	}

	/**
	 * A hook whose return value join installs as mbar; here it returns the new menu bar unchanged.
	 */
	public DocMenuBar updateMenuBar(DocMenuBar mbar) {
		return mbar;
	}

	public boolean isStyled() {
		return (tpane instanceof JTextPane);
	}

	/**
	 * @return Returns the owner.
	 */
	public boolean isOwner() {
		return owner;
	}

	/**
	 * @param owner
	 *            The owner to set.
	 */
	public void setOwner(boolean owner) {
		this.owner = owner;
	}

	/**
	 * Needs vsplit, which the first join creates. Each call replaces the split's bottom with a new
	 * scroll pane holding tpane, either directly or inside a BorderLayout panel.
	 */
	public void setLineWrap(boolean lw) {
		if (lw) {
			JPanel pane = new JPanel(new java.awt.BorderLayout());
			pane.add(tpane, java.awt.BorderLayout.CENTER);
			vsplit.setBottomComponent(new JScrollPane(pane));
		} else {
			vsplit.setBottomComponent(new JScrollPane(tpane));
		}
	}

	public void start(QualezoInfo info) throws Exception {
		// Must be set before join(), which copies it into the QualezoInfo.
		owner = true;
		join(info);
	}

	public void join(QualezoInfo info) throws Exception {

		gc = createGroupClient(info);
		this.info = info;
		this.info.setOwner(owner);
		// Initialize the MSET Document
		client = new MSETGDocumentClient(gc);
		// JDocListener passes the pane's own edits to the MSET client. SavedListener is added
		// after this, on the pane's current document.
		gdoc = new JavaGDocument(client, tpane, new JDocListener(client));
		tpane.getDocument().addDocumentListener(new SavedListener());
		// Clear the document before we add anything
		tpane.getDocument().remove(0, tpane.getDocument().getLength());

		// Start the client model, after we have
		// added our listeners, etc.
		client.connect();

		// Initialize our Cursors
		Color c = Util.randomColor();
		// The cursor is keyed by the group client's id. Its random colour is shared with the chat
		// panel and member list so that each member shows one colour.
		HighlightCursor cursor = new HighlightCursor(new Integer(gc.getID()), c,
				C_LENGTH, tpane);
		gdoc.setCursor(cursor);
		cursor.enableCaretListener(gc);

		// Both keys carry the domain name, with different prefixes, so chat messages and
		// member-list messages are kept apart within one domain.
		MessageKey mk = new MessageKey("chat-" + info.getDomainName());
		chat = new ChatPanel(gc, mk, c);
		MessageKey lk = new MessageKey("list-" + info.getDomainName());
		glist = new GroupList(gc, lk, c);
		
		// Set the type to use for each column
		glist.setAsColorPane("MEMBERS", "Change Cursor");
		
		// Add the listeners
		glist.addListener(chat);
		glist.addListener(cursor);
		// A single file chooser is kept across joins, so later dialogs start from the same chooser
		// state.
		if (fc == null) {
			fc = new JFileChooser();
		}
		if (panel == null) {
			panel = new JPanel(new BorderLayout());
			mbar = updateMenuBar(new DocMenuBar());
			panel.add(mbar, BorderLayout.NORTH);
			vsplit = new JSplitPane(JSplitPane.VERTICAL_SPLIT, chat,
					new JScrollPane(tpane));
			vsplit.setOneTouchExpandable(true);
			hsplit = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, glist.getPane(), vsplit);
			hsplit.setOneTouchExpandable(true);
			panel.add(hsplit, BorderLayout.CENTER);
		} else {
			// the new chat and member list take the places of the old ones
			vsplit.setTopComponent(chat);
			hsplit.setLeftComponent(glist.getPane());
		}

		// Each join starts a status thread that polls until the group client is disconnected.
		Thread t = new Thread(mbar.status);
		t.start();
		
		tpane.setEnabled(true);
	}

	/**
	 * Shows the applied-edit count, the incoming and outgoing queue sizes, and the caret's line,
	 * column and position through the document. It refreshes on every caret move and every 1.5 s
	 * while the group client is connected.
	 */
	class StatusLabel extends JLabel implements CaretListener, Runnable {
		Document doc;
		Element el;
		int edits, inq, outq;
		int line = 1, col, percent = 100, offset, lineCnt;

		public StatusLabel() {
			super("", JLabel.TRAILING);
			setFont(Font.decode("Courier-PLAIN-12"));
			// The document is captured once; tpane keeps the HighlightedDocument it was built
			// with.
			doc = tpane.getDocument();
			tpane.addCaretListener(this);
		}

		public void setStatus() {
			try {
				offset = tpane.getCaretPosition();
				el = doc.getDefaultRootElement();
				lineCnt = el.getElementCount();
				// Line and column indices are zero-based. With the caret on the third of 10 lines,
				// the index is 2, the shown line is 3, and percent is 100 * 3 / 10 = 30. col is
				// the caret offset minus that line's start offset.
				line = el.getElementIndex(offset);
				el = el.getElement(line);
				col = offset - el.getStartOffset();
				percent = (int) (100.0 * ((double) ++line / (double) lineCnt));
				edits = client.getAppliedEdits();
				inq = client.getIncomingEdits();
				outq = client.getOutgoingEdits();
				setText("--Edits " + edits + ", inQ " + inq + ", outQ " + outq
						+ " --Line " + line + ", Column " + col + " --("
						+ percent + "%)");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		public void caretUpdate(CaretEvent e) {
			setStatus();
		}

		public void run() {
			// The loop reads the gc field on every pass, so after a rejoin each running status
			// thread polls the newest group client. Each thread ends once that client reports it
			// is disconnected.
			while (gc.isConnected()) {
				setStatus();
				try {
					Thread.sleep(1500);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Disconnecting ends the status threads' polling loops. The dark background then marks the
	 * pane as no longer live.
	 */
	public void stop() {
		if (tpane != null) {
			gc.disconnect();
		}
		tpane.setBackground(Color.DARK_GRAY);
	}

	public String getDescription() {
		return DESCRIPTION;
	}

	public String getID() {
		return ID;
	}

	public QualezoInfo getInfo() {
		return info;
	}

	public JPanel getPanel() {
		return panel;
	}

	public File getFile() {
		return file;
	}

	/**
	 * The arguments are username, group name, host, port and the two passwords, plus an optional
	 * seventh. A port that is not a number throws from parseInt.
	 */
	public static void main(String args[]) throws Exception {
		if (args.length < 6) {
			System.out
					.println("Usage: java XDocQualezo username groupname host port gletPW sitePW server?");
			return;
		}
		int port = Integer.parseInt(args[3]);
		QualezoInfo info = new QualezoInfo("XDocQualezo", args[0], args[1],
				args[2], port, args[4], args[5]);
		XDocQualezo x = new XDocQualezo();
		JFrame f = new JFrame("XDocQualezo");

		// With a seventh argument other than "no" in any case, for example "yes", a GroupServer is
		// started on the port with args[5] and this instance starts as owner. Otherwise it only
		// joins.
		if (args.length >= 7 && !args[6].equalsIgnoreCase("no")) {
			GroupServer svr = new GroupServer(port, args[5]);
			svr.start();
			x.start(info);
		} else {
			x.join(info);
		}
		f.getContentPane().add(x.getPanel());
		f.pack();
		f.setVisible(true);
	}
}
