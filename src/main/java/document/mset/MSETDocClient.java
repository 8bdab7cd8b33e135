package document.mset;

import document.AbstractGDocumentClient;
import document.GDocEditor;
import document.GDocument;
import document.PlainGDocumentClient;

import event.MessageEvent;
import event.MessageKey;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.text.AttributeSet;

import net.GroupClient;
import net.GroupServer;

import util.Queue;
import util.Util;

import widget.GTextArea;

/**
 * An <b>MSETDocClient<b> is a <b>PlainGDocumentClient</b> that uses a 
 * <b>MSET</b> to coordinate its shared text 
 * editing operations between a group of clients. 
 *
 * @see document.DocumentClient
 * 			   
 */
public class MSETDocClient extends AbstractGDocumentClient implements PlainGDocumentClient
{
	/**
	 * Wait, in milliseconds when sleeping, before each edit thread checks its flags again; threads
	 * notice threadsRunning going false within about this long.
	 */
	private static final long QUEUE_TIMEOUT = 1000;

	/**Message key for sending the document state */
	public static final MessageKey SET_STATE_MK  = new MessageKey("$SET_STATE$");
	
	/**Message key for offering the document state */
	public static final MessageKey STATE_OFFER_MK = new MessageKey("$STAE_OFfe$");

	/**The MSET */
	MSET mset  = null;

	/**The group client*/
	GroupClient gc;
	
	/**Queue for incoming edits*/
	Queue inboundQ;
	
	/**Queue for outgoing edits*/
	Queue outboundQ;
	
	/**True if inbound and outbound queueing threads are running, false otherwise*/
	boolean threadsRunning;
	
	/**True if local edits are to be shared, false otherwise*/
	boolean sendingLocals;
	
	/**True if remote edits are to be applied, false otherwise*/
	boolean applyingRemotes;
	
	/**True if state has been requested, false otherwise*/
	boolean requestingState;
	
	/**True if state has been received, false otherwise*/
	boolean receivedState;
	
	/**This Client's document edit history, vector of <b>MSETEdit</b>s */
	Vector editHistory;
	
	/**Document initialization edits (received before the document state), vector of <b>MSETEdit</b>s */
	Vector initEdits;
	
	
	/**
	 * Construct an MSETDocClient with a <b>GroupClient</b>.
	 * 
	 * @param gc the <b>GroupClient</b> that handles the connection for <i>this</i>
	 * distributed document session.
	 */
	public MSETDocClient(GroupClient gc) 
	{
		this.gc = gc;
		
		editHistory = new Vector();
		initEdits = new Vector();
		
		inboundQ = new Queue();//remote edits
		setApplyingRemotes(true);
		
		outboundQ = new Queue();//local edits
		setSendingLocals(true);
		
		gc.addMessageListener(GroupServer.JOINING_KEY, this);		
		gc.addMessageListener(CLIENT_EDIT_MK, this);
		gc.addMessageListener(STATE_REQUEST_MK, this);
		gc.addMessageListener(STATE_OFFER_MK, this);
		gc.addMessageListener(SET_STATE_MK, this);
	}

	/**
	 * Set the <b>MSETGDocument</b>.
	 * @param document the <b>MSETGDocument</b> on which <i>this</i> <b>MSETGDocClient</b> operates
	 */		
	public void setDocument(GDocument document) {
		super.setDocument(document);
	}

	/**
	 * Return the <b>MSET</b>.
	 * @return the <b>MSET</b> on which <i>this</i> <b>MSETDocClient</b> operates
	 */	
	public MSET getMSET() {
		return mset;
	}

	/**
	 * Test if <i>this</i> has received the document state.
	 *
	 * @return true if initialized, false otherwise
	 */
	public boolean isInitialized() {
		return receivedState;
	}
	
	public boolean isSendingLocals() {
		return sendingLocals;
	}
	
	public boolean isApplyingRemotes() {
		return applyingRemotes;
	}
	
	public boolean isConnected() 
	{
		return gc.isConnected();
	}		
	
	private boolean isFirstClient() 
	{
		// A group size of 0 at join means no other member can offer state, so this client's own
		// document counts as the state.
		return gc.getInitInfo().groupSize == 0;
	}
	
	/**
	 * Initiate the connection.
	 *
	 * @exception Exception if the <b>GroupClient</b> can't connect()
	 */
	public synchronized void connect() throws Exception 
	{
		// Runs only while not connected and without state. The group size and ID are read after
		// gc.connect(), and the queues are emptied before the threads start.
		if (!receivedState && !isConnected()) 
		{
			gc.connect();		
			receivedState = isFirstClient();
			requestingState = !receivedState;
			mset = new MSET(gc.getID());
			editHistory.clear();
			inboundQ.clear();
			outboundQ.clear();
			threadsRunning = true;
			new InboundEditThread().start();
			new OutboundEditThread().start();
		}
	}	
	
	/**
	 * Disconnect.
	 */
	public void disconnect() 
	{	
		// The edit threads end on their next loop check. Queued edits stay until connect() clears
		// them.
		threadsRunning=false;
		receivedState = false;   // a later connect asks for the state again
		gc.disconnect();
	}	
	
	/**
	 * Return the <b>GroupClient</b> that handles this distributed document session's connection.
	 * 
	 * @return the <b>GroupClient</b> that handles this distributed document session's connection.
	 */
	public GroupClient getGroupClient() {
		return gc;
	}

	/**
	 * Handles messages from the <b>GroupClient</b> to which <i>this</i> is <b>MessageListener</b>.
	 * 
	 * @param event the <b>MessageEvent</b> received by <i>this</i>
	 */
	public synchronized void messageReceived(MessageEvent event) 
	{	
		//if there is an incoming CLIENT_EDIT event
		if (event.getKey().equals(CLIENT_EDIT_MK))	
		{		
			//if the state hasn't been received yet
			if (!receivedState) {
				initEdits.add(event.getData());//add the edit to the list of initialization edits
			}
				//otherwise if we are still running
			else if (threadsRunning) 
				//create an inbound edit for processing!
				new InboundEdit((MSETEdit)event.getData());
		}		
		//if there is a JOINING event
		else if (event.getKey().equals(GroupServer.JOINING_KEY))	
		{
			//if we are still connected to the server and have the state
			if (isConnected() && receivedState) 
				gc.send(event.getFrom(), STATE_OFFER_MK);// make a state offer
		} 
		// if we are offered state
		else if (event.getKey().equals(STATE_OFFER_MK)) 
		{
			//if we have requested it but not yet accepted one
			if (requestingState) {		
				requestingState=false;	
				gc.send(event.getFrom(), STATE_REQUEST_MK);// send a state request
			}	
		}		
		//if state is requested 
		else if(event.getKey().equals(STATE_REQUEST_MK)) {
			sendState(event.getFrom());
		}
		//if state is being set
		else if(event.getKey().equals(SET_STATE_MK)) {
			// A second SET_STATE reply is ignored once state has been applied.
			if (!receivedState) {
				setState((Object[]) event.getData());
			}
		} else {
			Util.warning("MSET Client received unknown data:" + event, null);
		}
	}		

	public void setApplyingRemotes(boolean onOff) 
	{
		// The queue's blocking mode always follows the flag.
		inboundQ.setBlocking(applyingRemotes = onOff);
	}
	
	public void setSendingLocals(boolean onOff) 
	{
		outboundQ.setBlocking(sendingLocals = onOff);
	}
	
	public synchronized void sendState(int to)
	{
		// Sends the edits applied or sent so far. Local edits still waiting in outboundQ are not
		// yet in editHistory.
		gc.send(to, SET_STATE_MK, editHistory.toArray());
	}
	
	public synchronized void setState(Object[] edits)
	{
		// Runs under this object's lock, like messageReceived, so no edit can reach initEdits
		// while the merge is in progress.
		Util.debug("In Setting State: edits = " + edits.length);
		Util.debugln(",  initEdits = " + initEdits.size());

		try {
			// The view is rebuilt from the snapshot plus buffered edits, so local content is
			// dropped first.
			doc.remove(0, doc.getLength(), false); // clear the document
		} catch (Exception e) {
			Util.error("Problem clearning the document", e, null);
		}

		Util.debugln("inQ b4 adding edits: " + inboundQ.size());

		// Each InboundEdit queues itself in its constructor, so the debug call below is what
		// enqueues the snapshot edits. MSETEdit.equals matches buffered copies of snapshot edits,
		// and those copies are dropped.
		for (int i=0; i < edits.length; i++) 
		{
			int indexOf; // Remove intialized edits with same key
			if ((indexOf = initEdits.indexOf(edits[i])) != -1) {
				initEdits.remove(indexOf);
				Util.debugln("Removed Duplicate: " + edits[i]);
			}
			// queue the edit
			Util.debugln("inEdit: " + new InboundEdit((MSETEdit)edits[i]));
		}
		Util.debugln("inQ after adding edits: " + inboundQ.size());

		Util.debugln("inQ b4 adding initEdits: " + inboundQ.size());
		// queue the remaining initEdits
		for(int i = 0; i < initEdits.size(); i++) { 
			MSETEdit edit = (MSETEdit)initEdits.get(i);
			// Snapshot edits are queued first, so buffered edits apply after them.
			if (!inboundQ.contains(edit)) {
				new InboundEdit(edit);
			}
		}
		Util.debugln("inQ after adding initEdits: " + inboundQ.size());

		initEdits.clear();
		// Set last, so edits arriving afterwards go straight to the inbound queue.
		receivedState = true;
	}	

	/**
	 * Insert <b>String</b> content into the document.
	 * @param offset  offset into the document to insert the content >= 0.
	 *    All positions that track change at or after the given location
	 *    will move.
	 * @param text        the string to insert
	 * @param attrs  attributes to associate with the inserted
	 *   content.  This may be null if there are no attributes.
	 */
	public void insertString(int offset, String text, AttributeSet attrs) 
	{
		//if we are still connected
		if (receivedState && isConnected() && !"".equals(text)) 
		{		
			Util.debugln("\n\nLOCAL INSERT");

			MSET.InsertRef ref = mset.insert(offset, text);
		
			Util.debugln(ref);
		
			if (ref != null) 
			{
				try {
					// The MSET is updated before the view, and the edit is queued only after the
					// view succeeds.
					doc.insertString(offset, text, attrs, false); 
					Util.debugln("VIEW_DOC.insertString(offset=" + offset + ", '" + text + "')");

					//create an outbound edit for sending!
					new OutboundEdit(new MSETEdit(text, attrs, ref));
					Util.debugln("OutboundEdit Queued");
				} catch(Exception e) {
					Util.error("Failed to insert '" + text + "' @ " + offset, e, null);
				}
			
			}
		}
	}

	/**
	 * Removes some <b>Document</b> content.
	 * @param offset  offset >= 0 at which the removal begins.  All
	 *   positions that track change at or after the given location
	 *   will move.
	 * @param length >= 0 the number of characters to remove
	 */
	public void remove(int offset, int length) 
	{
		//if we are still connected
		if (receivedState && isConnected() && length > 0) 
		{			
			Util.debugln("\n\nLOCAL DELETE");

			MSET.DeleteRef[] refs = mset.delete(offset, length);
			Util.debugln("DeleteRef" + Util.arrayToString(refs));
			
			if (refs != null) 
			{
				// With deleted text shown, the characters stay in the view. MSETStyledDocClient
				// strikes them through instead.
				if(!mset.isDeleteViewVisible()) {
					try {
						doc.remove(offset, length, false);
						Util.debugln("VIEW_DOC.remove(offset=" + offset + ", length=" + length + ")");
					} catch (Exception e) {
						Util.error("Failed to remove offset " + offset+", length " + length, e, null);
						// Returns before queueing, so a delete the view rejected is not sent.
						return;
					}
				}
				
				//create an outbound edit for sending!
				new OutboundEdit(new MSETEdit(refs));

				Util.debugln("OutboundEdit Queued");
			}
		}
	}

	/**
	 * Replaces content with new content according to desired content.
	 * @param offset  offset into the document to insert the content >= 0.
	 *    All positions that track change at or after the given location
	 *    will move.
	 * @param length length >= 0 specifying a number of characters of 
	 *   content to be replaced. This must be a valid location in
	 *   the Document.  A length of 0 represents no content, 0 essentially
	 *   makes this method equivalent to <b>insertString</b>.
	 * @param text  the desired replacement string 
	 * @param attrs  attributes to associate with the inserted
	 *   content.  This may be null if there are no attributes.
	 */
	public void replace(int offset, int length, String text, AttributeSet attrs) 
	{		
		// Each half checks its own guard, so length 0 or empty text skips that half.
		remove(offset, length);
		insertString(offset, text, attrs);
	}

	
	/**
	 * Apply MSETEdit contents to the VIEW!
	 *
	 * @param edit <b>MSETEdit</b> to be applied to the document.
	 */
	protected boolean applyToView(MSETEdit edit) throws Exception
	{
		switch(edit.getType()) 
		{
			 case MSETEdit.INSERT:
				
					int offset = ((MSET.InsertRef) edit.getEditRef()).toOffset(mset);
					doc.insertString(offset, edit.getText(), edit.getAttributeSet(), false);
					Util.debugln("VIEW_DOC.insertString(offset=" + offset + ", '" + edit.getText() + "')" );
				break;

			case MSETEdit.DELETE:
				
				MSET.LocalDeleteRef[] refs = (MSET.LocalDeleteRef[])edit.getEditRef();

				Util.debugln("DeleteRef[].length=" + refs.length);

				for(int i = 0; i < refs.length; i++) 
				{
					Util.debugln("refs[" + i + "]=" + refs[i]);

					// Offset and length are taken before refs[i].apply changes the MSET, which
					// would move the offset.
					offset = refs[i].toStartOffset(mset);
					
					int length = refs[i].getEndIndex() - refs[i].getStartIndex();
		
					refs[i].apply(mset);

					doc.remove(offset , length, false);
					Util.debugln("VIEW_DOC.remove(offset=" + offset + ", length=" + length + ")");
				}
				break;

			default:
				return false;
		}
	
		editHistory.add(edit);	
		
		return true;
	}

	/**
	 * Queues itself on construction. Sending and recording happen on OutboundEditThread.
	 */
	class OutboundEdit implements Runnable 
	{
		MSETEdit edit;
		
		public OutboundEdit(MSETEdit edit) 
		{
			this.edit = edit; // set the edit
		
			outboundQ.addNotify(this); // queue the edit
		}
		
		public void run() {
			gc.sendOthers(CLIENT_EDIT_MK, edit); // send the edit
		
			// Local edits enter editHistory only once sent.
			editHistory.add(edit);
		}
		
		public String toString() {
			return edit.toString();
		}
	}
	
	class OutboundEditThread extends Thread 
	{
		public void run()
		{
			while (threadsRunning) 
			{
				// While disconnected or paused, the thread sleeps and queued local edits
				// accumulate.
				if (gc.isConnected() && sendingLocals) 
				{
					Runnable work = (Runnable)outboundQ.blockingRemove(QUEUE_TIMEOUT);

					if (work != null) 
					{
						work.run();
					}					
				} else {
					try {
						sleep(QUEUE_TIMEOUT);
					} catch (Exception e) {
						Util.error("OutboundEditThread ", e, null);				
					}
				}
			}
		}
	}	
	
	class InboundEdit implements Runnable 
	{
		MSETEdit edit;

		/**
		 * An edit already in editHistory is not queued. Equality is by type and edit ref only.
		 */
		public InboundEdit(MSETEdit edit) 
		{
			if(editHistory.contains(edit)) {
				Util.warning("MSET duplicate edit!! - " + edit, null);
				return;
			}
		
			this.edit = edit;		
			inboundQ.addNotify(this);	
		}
	
		public void run() 
		{
			// MSET.delete swaps the edit's DeleteRefs for local ones that hold live SubNodes; the
			// history keeps the DeleteRefs, which the state sent to a joiner is made of.
			Object ref = edit.getEditRef();
			// The view is still updated even if the MSET update throws.
			try {
				switch(edit.getType()) 
				{
					case MSETEdit.INSERT:
						Util.debugln("\n\nREMOTE INSERT");
						mset.insert(edit);
						break;
		
					case MSETEdit.DELETE:
						Util.debugln("\n\nREMOTE DELETE");
						mset.delete(edit);
						break;
		
					case MSETEdit.STYLE:
						break;
		
					case MSETEdit.STATE:
						break;
		
					default:
						break;
				}
			} catch (Exception e) {
				Util.error(this.toString() + " InboundEdit", e, null);
			}

			try {
				applyToView(edit);
			} catch (Exception e) { 
				Util.error(this.toString() + " - Problem applying to the view.", e, null);
			}
			edit.setEditRef(ref);
		}
		
		public String toString() {
			return edit.toString();
		}
	}
	
	class InboundEditThread extends Thread 
	{
		public void run()
		{
			while (threadsRunning) 
			{				
				if (applyingRemotes) 
				{
					// Inbound edits run one at a time in queue order.
					Runnable work = (Runnable)inboundQ.blockingRemove(QUEUE_TIMEOUT);
					if (work != null) 
					{
						try {
							Util.invokeAndWait(work);
						} catch (Exception e) {
							Util.error("InboundEditThread ", e, null);				
						}
					}					
				} else {
					try {
						sleep(QUEUE_TIMEOUT);
					} catch (Exception e) {
						Util.error("InboundEditThread ", e, null);	
					}
				}
			}
		}
	}	
	
	public static void main(String[] args) throws Exception {	
		DemoFrame frame = demo("MSETDocClient", args, GDocEditor.MSET_MODEL, false);
		if(frame == null)
			return;

		// The frame's first component is the scroll pane holding the editor. It is re-added under
		// a BorderLayout so the checkbox panel fits below.
		JScrollPane scrollPane = (JScrollPane) frame.getContentPane().getComponent(0);
		final MSETDocClient mset = (MSETDocClient) (((GTextArea) scrollPane.getViewport().getView()).getGDocEditor().getDocumentClient());
		final JCheckBox in  = new JCheckBox("Applying Remotes", true);
		final JCheckBox out = new JCheckBox("Sending Locals", true);
		
		ActionListener al = new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				if(e.getSource() == in) {
					mset.setApplyingRemotes(in.isSelected());
				} else if(e.getSource() == out) {
					mset.setSendingLocals(out.isSelected());
				}
			}
		};
		in.addActionListener(al);
		out.addActionListener(al);
	
		JPanel p = new JPanel();
		p.add(out);
		p.add(in);

		frame.getContentPane().setLayout(new BorderLayout());
		frame.getContentPane().add(scrollPane, BorderLayout.CENTER);
		frame.getContentPane().add(p, BorderLayout.SOUTH);
	
		frame.showPacked();
	}	
}
