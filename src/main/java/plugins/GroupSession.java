/*
 * Builds a Swing panel for joining a group editing session and showing its chat, member list and
 * edit counters. The constructor assembles all subpanels once through the getters, which build
 * only while init is true; getMainPanel clears that flag last. Every button and checkbox reports
 * to actionPerformed, which queues a PerformAct on the event thread; there the event source
 * decides what happens, and widget state is read when the handler runs. connect picks host and
 * port from the selected server option, connects the editor, starts an EditAwareness thread that
 * polls edit counts each second, and swaps in fresh chat and member panes; disconnect stops that
 * polling.
 */
package plugins;

import event.ConnectionEvent;
import event.ConnectionListener;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import util.Util;

/**
 * Generic over the editor type so getGroupEditor hands back the caller's own editor subclass.
 */
public class GroupSession<E extends GroupEditor>	extends JPanel
							implements ActionListener, ConnectionListener {

	/**
	 * Editor that supplies hosts, ports, actions, the client with its edit counters, and the chat
	 * and member panes. It must be set before any panel is built, because the server and misc
	 * panels read from it.
	 */
	E ge = null;
	/**
	 * Panes currently shown inside memberPanel and chatPanel, kept so a reconnect can remove the
	 * previous ones before adding new ones.
	 */
	JComponent members = null;
	JComponent chat = null;

	JPanel mainPanel = new JPanel();
	JPanel chatPanel = new JPanel();
	JPanel memberPanel = new JPanel();
	JPanel loginPanel = new JPanel();
	JLabel userLab = new JLabel("User");
	JLabel groupLab = new JLabel("Group");
	JTextField userTF = new JTextField(13);
	JTextField groupTF = new JTextField(13);
	JButton connectB = new JButton("Connect");
	JPanel optionsPanel = new JPanel();
	JPanel serverPanel = new JPanel();
	ButtonGroup serverGroup = new ButtonGroup();
	JRadioButton defaultServRB = new JRadioButton("Default");
	JRadioButton specifyServRB = new JRadioButton("Specify");
	JRadioButton localServRB = new JRadioButton("Local");
	JTextField defaultServTF = new JTextField(13);
	JTextField defaultServPortTF = new JTextField(4);
	JTextField specifyServTF = new JTextField(13);
	JTextField specifyServPortTF = new JTextField(4);
	JTextField localServTF = new JTextField(13);
	JTextField localServPortTF = new JTextField(4);
	JPanel displayPanel = new JPanel();
	JCheckBox loginCB = new JCheckBox("Login", true);
	JCheckBox optionsCB = new JCheckBox("Options", true);
	JCheckBox chatCB = new JCheckBox("Chatroom", false);
	JCheckBox memberCB = new JCheckBox("Member List", false);
	JPanel editingPanel = new JPanel();
	JLabel editCntLab = new JLabel("Applied");
	JLabel inQueueLab = new JLabel("Incoming");
	JLabel outQueueLab = new JLabel("Outgoing");
	JCheckBox inQueueCB = new JCheckBox("Apply");
	JCheckBox outQueueCB = new JCheckBox("Send");
	JTextField editCntTF = new JTextField(6);
	JTextField inQueueTF = new JTextField(6);
	JTextField outQueueTF = new JTextField(6);
	/**
	 * Poller for the current connection, replaced on each connect. PerformAct updates the counters
	 * only for the instance held here, so posts from an earlier poller are ignored.
	 */
	EditAwareness editCount = null;
	JPanel miscPanel = new JPanel();
	JComboBox miscCombo = null;
	JButton miscApplyB = new JButton("Apply");

	/**
	 * Stays true until getMainPanel finishes. Every getter builds its panel only while it is true,
	 * so the layout is assembled once during construction and later calls just return the stored
	 * panels.
	 */
	private boolean init = true;
	private String name = null;

	/**
	 * ge is stored first because building the panels calls ge.getLocalHost and ge.getActions. The
	 * default host and port fields are read-only copies; connect reads the editor's values
	 * directly for that option.
	 */
	public GroupSession(E ge) {
		this.ge = ge;
		this.setLayout(new BorderLayout());
		add(getMainPanel(), BorderLayout.CENTER);

		defaultServTF.setText(ge.getDefaultHost());
		defaultServPortTF.setText(ge.getDefaultPort() + "");
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Shows the set name, prefixed with ** while a connection's poller is alive, e.g. "**design".
	 * Without a name it falls back to the panel's default text.
	 */
	public String toString() {
		if (name == null)
			return super.toString();
		else
			return (editCount != null && editCount.alive ? "**" : "") + name;
	}

	public E getGroupEditor() {
		return ge;
	}

	/**
	 * The chat and member panels are prepared here but not added; they join the layout only when
	 * their Display checkboxes are ticked. memberPanel is replaced by a titled wrapper, so later
	 * code adds the members pane to that wrapper.
	 */
	public JPanel getMainPanel() {
		if (init) {
			mainPanel.setLayout(new BorderLayout());
			mainPanel.add(getLoginPanel(), BorderLayout.NORTH);
			mainPanel.add(getDisplayPanel(), BorderLayout.SOUTH);
			mainPanel.add(getOptionsPanel(), BorderLayout.EAST);
			chatPanel.setBorder(BorderFactory.createTitledBorder(chatPanel.getBorder(), "Chatroom"));
			JPanel temp = new JPanel(new BorderLayout());
			temp.add(memberPanel, BorderLayout.NORTH);
			temp.setBorder(BorderFactory.createTitledBorder(temp.getBorder(), "MEMBERS"));
			memberPanel = temp;
			init = false;
		}
		return mainPanel;
	}

	public JPanel getLoginPanel() {
		if (init) {
			loginPanel.setLayout(new GridBagLayout());
			loginPanel.add(userLab);
			loginPanel.add(userTF);
			loginPanel.add(groupLab);
			loginPanel.add(groupTF);
			loginPanel.add(connectB);
			loginPanel.setBorder(BorderFactory.createTitledBorder(loginPanel.getBorder(), "Login"));
			// Each builder swaps its field for a plain wrapper holding the titled panel, so the
			// stored field, which PerformAct adds or removes, is the wrapper.
			JPanel temp = new JPanel();
			temp.add(loginPanel);
			loginPanel = temp;
			connectB.addActionListener(this);
		}
		return loginPanel;
	}

	public JPanel getOptionsPanel() {
		if (init) {
			optionsPanel.setLayout(new GridBagLayout());
			GridBagConstraints constraints = new GridBagConstraints();
			constraints.fill = GridBagConstraints.HORIZONTAL;
			constraints.gridx = 0; constraints.gridy = 0;
			constraints.weighty = 1;
			optionsPanel.add(getServerPanel(), constraints);
			constraints.gridy = GridBagConstraints.RELATIVE;
			optionsPanel.add(getEditingPanel(), constraints);
			optionsPanel.add(getMiscPanel(), constraints);
			optionsPanel.setBorder(BorderFactory.createTitledBorder(optionsPanel.getBorder(), "Options"));
			// Placing the box at NORTH of a BorderLayout wrapper keeps it at its preferred height
			// when the east region is taller.
			JPanel temp = new JPanel(new BorderLayout());
			temp.add(optionsPanel, BorderLayout.NORTH);
			optionsPanel  =temp;
		}
		return optionsPanel;
	}

	/**
	 * Three rows, one per server option, each with a radio button, a host field and a port field.
	 * Only the Specify row is fully editable; the Local row allows only the port to change, and
	 * the Default row is read-only.
	 */
	public JPanel getServerPanel() {
		if (init) {
			serverPanel.setLayout(new GridBagLayout());
			GridBagConstraints constraints = new GridBagConstraints();
			constraints.gridx = 0; constraints.gridy = 0;
			constraints.fill = GridBagConstraints.HORIZONTAL;
			serverPanel.add(defaultServRB, constraints);
			constraints.gridy = GridBagConstraints.RELATIVE;
			serverPanel.add(specifyServRB, constraints);
			serverPanel.add(localServRB, constraints);
			constraints.fill = GridBagConstraints.NONE;
			constraints.gridx = 1; constraints.gridy = 0;
			serverPanel.add(defaultServTF, constraints);
			constraints.gridy = GridBagConstraints.RELATIVE;
			serverPanel.add(specifyServTF, constraints);
			serverPanel.add(localServTF, constraints);
			constraints.gridx = 2; constraints.gridy = 0;
			serverPanel.add(defaultServPortTF, constraints);
			constraints.gridy = GridBagConstraints.RELATIVE;
			serverPanel.add(specifyServPortTF, constraints);
			serverPanel.add(localServPortTF, constraints);
			serverGroup.add(defaultServRB);
			serverGroup.add(specifyServRB);
			serverGroup.add(localServRB);
			defaultServRB.addActionListener(this);
			specifyServRB.addActionListener(this);
			localServRB.addActionListener(this);
			defaultServRB.setSelected(true);
			defaultServTF.setEditable(false);
			defaultServPortTF.setEditable(false);
			localServTF.setText(ge.getLocalHost());
			localServPortTF.setText(ge.getDefaultPort() + "");
			serverPanel.setBorder(BorderFactory.createTitledBorder(serverPanel.getBorder(), "Server"));
			localServTF.setEditable(false);
		}
		return serverPanel;
	}

	public JPanel getDisplayPanel() {
		if (init) {
			displayPanel.setLayout(new GridBagLayout());
			displayPanel.add(loginCB);
			displayPanel.add(optionsCB);
			displayPanel.add(chatCB);
			displayPanel.add(memberCB);
			loginCB.addActionListener(this);
			optionsCB.addActionListener(this);
			chatCB.addActionListener(this);
			memberCB.addActionListener(this);
			displayPanel.setBorder(BorderFactory.createTitledBorder(displayPanel.getBorder(), "Display"));
			JPanel temp = new JPanel();
			temp.add(displayPanel);
			displayPanel = temp;
		}
		return displayPanel;
	}

	public JPanel getEditingPanel() {
		if (init) {
			editingPanel.setLayout(new GridBagLayout());
			GridBagConstraints constraints = new GridBagConstraints();
			constraints.gridx = 0; constraints.gridy = 0;
			constraints.fill = GridBagConstraints.HORIZONTAL;
			editingPanel.add(editCntLab, constraints);
			constraints.gridy = GridBagConstraints.RELATIVE;
			editingPanel.add(inQueueLab, constraints);
			editingPanel.add(outQueueLab, constraints);
			constraints.gridx = 1;
			editingPanel.add(editCntTF, constraints);
			constraints.gridy = GridBagConstraints.RELATIVE;
			editingPanel.add(inQueueTF, constraints);
			editingPanel.add(outQueueTF, constraints);
			// The checkboxes start at row 1 so they sit beside the Incoming and Outgoing counters
			// rather than Applied.
			constraints.gridx = 2; constraints.gridy = 1;
			editingPanel.add(inQueueCB, constraints);
			constraints.gridy = GridBagConstraints.RELATIVE;
			editingPanel.add(outQueueCB, constraints);
			editingPanel.setBorder(BorderFactory.createTitledBorder(editingPanel.getBorder(), "Edits"));
			editCntTF.setEditable(false); inQueueTF.setEditable(false); outQueueTF.setEditable(false);
			inQueueCB.addActionListener(this); outQueueCB.addActionListener(this);
		}
		return editingPanel;
	}

	public JPanel getMiscPanel() {
		if (init) {
			miscPanel.setLayout(new GridBagLayout());
			GridBagConstraints constraints = new GridBagConstraints();
			constraints.gridx = 0; constraints.gridy = 0;
			// The choices are taken from the editor once, at build time; when Apply is pressed,
			// the selected item is passed back to ge.applyAction.
			miscCombo = new JComboBox<>(ge.getActions());
			miscPanel.add(miscCombo, constraints);
			constraints.gridx = GridBagConstraints.RELATIVE;
			miscPanel.add(miscApplyB, constraints);
			miscPanel.setBorder(BorderFactory.createTitledBorder(miscPanel.getBorder(), "Miscellaneous"));
			miscApplyB.addActionListener(this);
		}
		return miscPanel;
	}

	/**
	 * Locks the identity and server choices while connected and flips the connect button label,
	 * which PerformAct reads to choose between connect and disconnect. On connect the counters
	 * show 0 and both queue checkboxes are ticked; on disconnect the last values stay visible.
	 */
	private void setConnected(boolean set) {
		userTF.setEditable(!set); groupTF.setEditable(!set);
		defaultServRB.setEnabled(!set); specifyServRB.setEnabled(!set); localServRB.setEnabled(!set);
		if (set) {
			editCntTF.setText("0"); inQueueTF.setText("0"); outQueueTF.setText("0");
			inQueueCB.setSelected(true); outQueueCB.setSelected(true);
		}
		connectB.setText(set ? "Disconnect" : "Connect");
	}

	/**
	 * Clearing alive ends the polling loop after its current one-second sleep, and toString drops
	 * its ** prefix at once.
	 */
	public void disconnect() {
		ge.disconnect();
		if (editCount != null)
			editCount.alive = false;
		setConnected(false);
	}

	/**
	 * Port text that is not a number, e.g. "abc" in the Specify port field, aborts with a warning
	 * before anything changes. The Default option skips parsing and uses the editor's own host and
	 * port.
	 */
	public void connect() {
		String host = ""; int port = 0;
		Object state = null;
		try {
			if (defaultServRB.isSelected()) {
				host = ge.getDefaultHost();
				port = ge.getDefaultPort();
			} else if (specifyServRB.isSelected()) {
				host = specifyServTF.getText();
				port = Integer.parseInt(specifyServPortTF.getText());
			} else if (localServRB.isSelected()) {
				host = ge.getLocalHost();
				port = Integer.parseInt(localServPortTF.getText());
			}
		} catch (NumberFormatException ex) {
			Util.warning("Invalid port", this);
			return;
		}

		try {
			// The current state is captured before connecting. It is put back for a local
			// server, or when the connection is refused.
			state = ge.clearState();
			ge.connect(userTF.getText(), groupTF.getText(), host, port, localServRB.isSelected());
			// The listener is registered only after ge.connect returns, so a failed attempt never
			// reaches this line. A dropped connection then comes back through connectionClosed.
			ge.addConnectionListener(this);
			// A new poller is created for each successful connection and starts from zero counts,
			// so its first post happens once any count becomes non-zero.
			editCount = new EditAwareness();
  			editCount.start();

			if (localServRB.isSelected())
				ge.setState(state);
		} catch (IllegalStateException ex) {
			Util.warning(ex.getMessage(), this);
			ge.setState(state);
			return;
		} catch (Exception ex) {
    			System.err.println("Failed to initialize GroupConnection!");
			Util.error("Failed to initialize GroupConnection!", ex, this);
			ge.setState(state);
			return;
    		}

    		// Handlers are queued, and each reads its checkbox when it runs, after connect
    		// returns. chatCB ends selected whatever it was before, because setSelected(false)
    		// makes the final doClick select it, so the queued handlers add chatPanel holding the
    		// new pane.
    		if (chatCB.isSelected())
    			chatCB.doClick();
    		if (chat != null)
    			chatPanel.remove(chat);
		chatPanel.setLayout(new BorderLayout());
		chat = ge.getChatPane();
		chatPanel.add(chat, BorderLayout.CENTER);
		chatCB.setSelected(false);
		chatCB.doClick();

		// Same pattern for the member list: a selected box is clicked off and on again and an
		// unselected one is clicked on, so it always ends selected.
		if (memberCB.isSelected())
			memberCB.doClick();
		if (members != null)
			memberPanel.remove(members);
		members = ge.getMembersPane();
		memberPanel.setLayout(new BorderLayout());
		memberPanel.add(members, BorderLayout.CENTER);
		memberCB.doClick();

		setConnected(true);
    	}

    	/**
    	 * Packs the enclosing window so it resizes to the regions now shown, then repaints.
    	 */
    	private void refresh() {
    		SwingUtilities.getWindowAncestor(this).pack();
    		repaint();
    	}

	/**
	 * Called through the listener registered with the editor in connect; it tears the session down
	 * the same way the Disconnect button does.
	 */
	public void connectionClosed(ConnectionEvent e) {
		disconnect();
	}

	/**
	 * Background poller that reads the client's applied, incoming and outgoing edit counts once a
	 * second. It posts a PerformAct with itself as source only when a count has changed, so the
	 * text fields are updated on the event thread.
	 */
	class EditAwareness extends Thread {

		int applied;
		int in;
		int out;
		boolean alive;

		public EditAwareness() {
		}

		/**
		 * Stores the new counts and reports whether any differs from the stored ones. For example,
		 * stored (3,0,1) and read (4,0,1) gives true; the stored values start at 0.
		 */
		public boolean update(int applied, int in, int out) {
			boolean ret = this.applied != applied || this.in != in || this.out != out;
			this.applied = applied;
			this.in = in;
			this.out = out;
			return ret;
		}

		public void run() {
			// alive is set here, at thread start, and cleared by disconnect; the loop checks it
			// once per second.
			alive = true;
			while (alive) {
				if (update(ge.getClient().getAppliedEdits(), ge.getClient().getIncomingEdits(), ge.getClient().getOutgoingEdits()))
					SwingUtilities.invokeLater(new PerformAct(this));
				try {
					Thread.sleep(1000);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	/**
	 * Runs on the event thread and dispatches on the identity of its source. The radio buttons
	 * have no branch, so their events change nothing here, and the source matches editCount only
	 * for the current poller.
	 */
	class PerformAct implements Runnable {
		Object source;
		public PerformAct(Object source) {
			this.source = source;
		}

		public void run() {
			// The button label is the connection state: Connect means not connected.
			if (source == connectB) {
				if (connectB.getText().equalsIgnoreCase("connect"))
					connect();
				else disconnect();
			} else if (source == loginCB) {
				// Each display checkbox adds or removes its region of mainPanel according to its
				// state when this runs, then repacks the window.
				if (loginCB.isSelected())
					mainPanel.add(loginPanel, BorderLayout.NORTH);
				else mainPanel.remove(loginPanel);
				refresh();
			} else if (source == optionsCB) {
				if (optionsCB.isSelected())
					mainPanel.add(optionsPanel, BorderLayout.EAST);
				else mainPanel.remove(optionsPanel);
				refresh();
			} else if (source == chatCB) {
				if (chatCB.isSelected())
					mainPanel.add(chatPanel, BorderLayout.CENTER);
				else mainPanel.remove(chatPanel);
				refresh();
			} else if (source == memberCB) {
				if (memberCB.isSelected())
					mainPanel.add(memberPanel, BorderLayout.WEST);
				else mainPanel.remove(memberPanel);
				refresh();
			} else if (source == miscApplyB) {
				ge.applyAction(miscCombo.getSelectedItem());
				refresh();
			} else if (source == inQueueCB) {
				// Switches the client's applying of incoming edits and sending of outgoing edits
				// to match the boxes.
				ge.getClient().setApplyingIncoming(inQueueCB.isSelected());
			} else if (source == outQueueCB) {
				ge.getClient().setSendingOutgoing(outQueueCB.isSelected());
			} else if (source == editCount) {
				// Reads the poller's latest stored counts, which may be newer than those present
				// when this was posted.
				editCntTF.setText("" + editCount.applied);
				inQueueTF.setText("" + editCount.in);
				outQueueTF.setText("" + editCount.out);
			}
		}
	}

	/**
	 * Every listener event is deferred to the event thread rather than handled inline, so connect
	 * and layout changes run after the current event has finished.
	 */
	public void actionPerformed(ActionEvent e) {
		SwingUtilities.invokeLater(new PerformAct(e.getSource()));
	}
}
