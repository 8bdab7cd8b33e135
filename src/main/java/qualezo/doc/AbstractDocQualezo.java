/*
 * Builds a shared document editing view for a qualezo: a text component driven by a group document
 * editor, with a chat panel, a member list and a group cursor, all keyed by the qualezo's domain
 * name. start marks the instance as owner and calls join, which creates the group client, connects
 * the editor, attaches a listener that clears the saved flag on edits, and then builds the panel,
 * so createPanel relies on gc, info and cid already being set. Menu actions run as a task given to
 * Util.invokeAndWait and use the shared file and saved fields to choose between save and save-as
 * and to let close proceed. Subclasses supply the id and description and may replace the menu bar
 * through updateMenuBar.
 */
package qualezo.doc;

import document.GDocumentClient;

import event.MessageKey;

import qualezo.AbstractQualezo;
import qualezo.Qualezo;
import qualezo.QualezoInfo;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JColorChooser;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.MenuElement;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.JTextComponent;

import net.GroupClient;

import util.FileIO;
import util.MenuFactory;
import util.Util;

import widget.ChatPanel;
import widget.GTextComponent;
import widget.GTextEditor;
import widget.GroupCursor;
import widget.GroupList;
import widget.GroupListPanel;

public abstract class AbstractDocQualezo extends AbstractQualezo {
	JTextComponent		gtc;
	GTextEditor			gte;
	GDocumentClient 	client;
	ChatPanel 			chatPanel;
	Color cid;
	GroupListPanel glistPanel;
	GroupClient gc;
	QualezoInfo info;
	JPanel panel;
	JSplitPane vsplit, hsplit;
	JFileChooser fc;
	boolean owner, saved;
	File file;
	int modelType;
	
	/**
	 * The component must also be a GTextComponent, since the cast that fetches its editor throws
	 * otherwise; client, gc, info and panel stay null until join runs.
	 */
	public AbstractDocQualezo(JTextComponent component, int type) {
		gtc = component;
		gte = ((GTextComponent) gtc).getGTextEditor();
		client = null;
		gc = null;
		info = null;
		panel = null;
		saved = false;
		owner = false;
		file = null;
		setModelType(type);
	}
	
	/**
	 * Asks the editor each time, so the result reflects whatever document editor join installed
	 * with setGDocEditor.
	 */
	public GDocumentClient getDocumentClient() {
		return gte.getGDocEditor().getDocumentClient();
	}
	public void setModelType(int type) {
		modelType = type;
	}

	/**
	 * Only prints the changed index range of the member list; it has no other effect.
	 */
	class TrackingListener implements ListSelectionListener {
		public void valueChanged(ListSelectionEvent e) {
			System.out.println("Tracking Change - " + e.getFirstIndex()
				+ ", " + e.getLastIndex());
		}
	}

	/**
	 * Any insert, removal or attribute change marks the document unsaved, so the next Close passes
	 * saved as false to FileIO.close.
	 */
	class SavedListener implements DocumentListener {
		public void changedUpdate(DocumentEvent e) { update(); }
		public void insertUpdate(DocumentEvent e) { update(); }
		public void removeUpdate(DocumentEvent e) { update(); }
		private void update() { saved = false; }
	}
	
	/**
	 * A null file, as from a cancelled chooser, leaves both file and saved unchanged.
	 */
	public void updateFile(File f) {
		if (f != null) {
			file = f;
			saved = true;
		}
	}

	/**
	 * Pushes the colour to the list, the ID button, the chat message style and the cursor, so it
	 * needs glistPanel and chatPanel built; a null colour from a cancelled dialog keeps the old
	 * one.
	 */
	private void updateColorID(Color color) {
		if (color != null) {
			cid = color;
			
			glistPanel.getGroupList().setMyExtraID(cid);
			GroupListPanel.setCustom(glistPanel.getIDButton(), null, cid);
			chatPanel.setMyMessageStyle(cid, -1);
			gte.getGroupCursor().setCursor(cid);
		}
	}

	class DocMenuBar extends JMenuBar implements ActionListener {
		JMenu fileM = new JMenu("File");
		JMenuItem newMI, openMI, openNewMI, closeMI, 
			saveMI, saveAsMI, saveChatMI;
		JMenu editM, fontM, findM;
		JMenuItem colorMI, findMI, findNextMI, findPrevMI;
		
		public DocMenuBar() { 
			// Adding the File Menu
			newMI = new Qualezo.GMenuItem(AbstractDocQualezo.this, getPanel());
			// The New item is built with getPanel(), which createPanel has already assigned before
			// it constructs this bar.
			newMI.setText("New");
			openNewMI = new JMenuItem("Open As New");
			openMI = new JMenuItem("Open");
			openMI.setAccelerator(
				KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_O, java.awt.event.InputEvent.CTRL_MASK));
			saveMI = new JMenuItem("Save");
			saveAsMI = new JMenuItem("Save As");
			saveChatMI = new JMenuItem("Save Chat As");
			closeMI = new JMenuItem("Close");
			colorMI = new JMenuItem("Change Color");
			
			fileM.add(newMI);
			fileM.add(openMI);
			openMI.addActionListener(this);
			fileM.add(openNewMI);
			openNewMI.addActionListener(this);
			fileM.addSeparator();
			fileM.add(saveMI);
			saveMI.addActionListener(this);
			fileM.add(saveAsMI);
			saveAsMI.addActionListener(this);
			fileM.add(saveChatMI);
			saveChatMI.addActionListener(this);
			fileM.addSeparator();
			fileM.add(closeMI);
			closeMI.addActionListener(this);
			add(fileM);
			
			// Adding the Edit Menu 
			editM = new JMenu("Edit");
			fontM = MenuFactory.createFontMenu("Font", gtc);
			editM.add(colorMI);
			editM.add(fontM);
			colorMI.addActionListener(this);

			// The editor's own edit menu items are moved into this Edit menu after the colour and
			// font entries.
			MenuElement elems[] = gte.getEditMenu().getSubElements();
			for (int i=0; i<elems.length; i++)
				editM.add((JMenuItem) elems[i]);
				
			new MenuFactory.EditPopupMenu(gtc).setUndoEnabled(false);
			add(editM);
		}
		
		/**
		 * Dispatches on the event source; the member list's ID button lands here too because
		 * createPanel registers this bar as its listener.
		 */
		public void actionPerformed(ActionEvent evt) {
			final ActionEvent e = evt;
			Runnable task = new Runnable() {
				public void run() {
					if (e.getSource() == openMI) {
						updateFile(FileIO.open(fc, file, gtc));
					} else if (e.getSource() == openNewMI) {
						// Each chosen file opens in a new qualezo of the same type named after the
						// file path; a failure warns for that file and the loop goes on to the
						// next.
						File f[] = FileIO.openAll(fc, file, gtc);
						String s = "";
						if (f != null) {
							for (int i=0; i<f.length; i++) {
								try {
								AbstractDocQualezo g =
									(AbstractDocQualezo)
									getQualezoAccess().addQualezoOfType(
									AbstractDocQualezo.this, f[i].toString(), 
									s);
									// The new qualezo records the file only if loading it
									// succeeded.
									if (FileIO.load(f[i], g.gtc))
										g.updateFile(f[i]);
								} catch (Exception exc) {
									Util.warning("Could not open " + f[i], gtc);
								}
							}
						}
					} else if (e.getSource() == closeMI) {
						// The qualezo is closed and its file state cleared only when FileIO.close
						// returns true.
						if (FileIO.close(file, gtc, saved)) {
							file = null;
							saved = false;
							getQualezoAccess().closeQualezo(getInfo());
						}
					} else if (e.getSource() == saveMI) {
						// With no file yet, Save behaves as Save As; otherwise saved turns true
						// only when FileIO.save reports success.
						if (file == null) {
							updateFile(FileIO.saveAs(fc, file, gtc));
						} else
							if (FileIO.save(file, gtc)) saved = true;
					} else if (e.getSource() == saveAsMI) {
						updateFile(FileIO.saveAs(fc, file, gtc));
					} else if (e.getSource() == saveChatMI) {
						// Passing null as the file makes the chat save always go through the
						// chooser, and the result is not kept in file.
						FileIO.saveAs(fc, null, chatPanel.getRoomArea());
					} else if ((e.getSource() == glistPanel.getIDButton())
						|| (e.getSource() == colorMI)) {
						Color c = JColorChooser.showDialog(glistPanel,
							"Select Your Color", cid);
						updateColorID(c);
					}
				}
			};
			// Any exception from the task is reported through Util.error instead of propagating to
			// the menu.
			try {Util.invokeAndWait(task);}
			catch (Exception e2) {
				Util.error(task.toString(), e2, this);
			}
		}
	}

	/**
	 * The menu bar is made first so it can be attached to the ID button; the chat, list and cursor
	 * keys prefix the domain name, so domain "d1" yields "chat-d1", "list-d1" and "cursor-d1".
	 */
	private void createPanel() {
		fc = new JFileChooser();
		panel = new JPanel(new BorderLayout());

		// create the menubar
		DocMenuBar bar = updateMenuBar(new DocMenuBar());
		panel.add(bar, BorderLayout.NORTH);

		// create the chatpanel and the scroll pane
		MessageKey key = new MessageKey("chat-" + info.getDomainName());
		chatPanel = new ChatPanel(gc, key, cid);
		vsplit = new JSplitPane(JSplitPane.VERTICAL_SPLIT, chatPanel,
			new JScrollPane(gtc));
		vsplit.setOneTouchExpandable(true);

		// create the group list panel
		key = new MessageKey("list-" + info.getDomainName());
		GroupList list = new GroupList(gc, key, cid);
		list.addListSelectionListener(new TrackingListener());
		list.addListener(chatPanel);
		glistPanel = new GroupListPanel(list, "MEMBERS", "Change Color");
		glistPanel.setCellRenderer(new GroupListPanel.ColorCellRenderer());
		glistPanel.getIDButton().addActionListener(bar);

		// create the group cursor
		key = new MessageKey("cursor-" + info.getDomainName());
		setGroupCursor(cid, key);
		// Applies the random colour chosen in join to every view at once, now that the list and
		// chat panel exist.
		updateColorID(cid);

		// create the horizontal split with vertical split plane
		hsplit = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, glistPanel, vsplit);
		hsplit.setOneTouchExpandable(true);
		
		panel.add(hsplit, BorderLayout.CENTER);
	}
	
	/**
	 * Returns the bar unchanged; subclasses can add or alter menus here.
	 */
	public DocMenuBar updateMenuBar(DocMenuBar bar) { return bar; }
	
	public boolean isStyled() { return (gtc instanceof JTextPane); }
	
	public boolean isOwner() { return owner; }

	public void setOwner(boolean isOwner) { owner = isOwner; }
	
	/**
	 * Both branches replace the bottom of vsplit with a new scroll pane, so this works only after
	 * createPanel has built vsplit.
	 */
	public void setLineWrap(boolean wrap) {
		if (wrap) {
			JPanel p = new JPanel(new BorderLayout());
			p.add(gtc, BorderLayout.CENTER);
			vsplit.setBottomComponent(new JScrollPane(p));
		} else {
			vsplit.setBottomComponent(new JScrollPane(gtc));
		}
	}

	@Override
	public void start(QualezoInfo info) throws Exception { 
		// owner must be set before join, because join copies it into the info.
		owner = true;
		join(info); 
	}
		
	@Override
	public void join(QualezoInfo i) throws Exception {
		gc = createGroupClient(i);
		info = i;
		info.setOwner(owner);
		// Each join picks a fresh random colour, so members usually start with different colours.
		cid = Util.randomColor();

		// The editor is given the model type and group client before connecting, and the document
		// client is read only after connecting.
		gte.setGDocEditor(modelType, gc);
		gte.connect();
		client = getDocumentClient();
		gtc.getDocument().addDocumentListener(new SavedListener());
		createPanel();
	}
	
	@Override
	public void stop() {
		if (gtc != null) {
			gte.disconnect();
		}
		// After disconnecting, the text area is shaded dark gray.
		gtc.setBackground(Color.DARK_GRAY);
	}


	/**
	 * The cursor shares the group client, so it must be called after join has created gc.
	 */
	public void setGroupCursor(Color c, MessageKey k) {
		gte.setGroupCursor(new GroupCursor(gtc, gc, c, k));
	}
		
	@Override
	public abstract String getDescription();
	@Override
	public abstract String getID();
	@Override
	public QualezoInfo getInfo() { return info; }
	@Override
	public JPanel getPanel() { return panel; }
	public File getFile() { return file; }
	public JTextComponent getTextComponent() { return gtc; }
}
