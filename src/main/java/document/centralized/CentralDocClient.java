/*
 * Keeps a local copy of a shared document in step with a sequencing server. insertString, remove
 * and replace do not change the document: each queues a CentralEdit tagged with the current
 * historySize, and an EditQueueThread sends queued edits to the server. Server messages arrive in
 * messageReceived, where a STATE snapshot rebuilds the document and resets historySize. Ordinary
 * edits go through applyToView, which applies only an edit whose history ID equals historySize and
 * otherwise requests a new snapshot.
 */
package document.centralized;

import document.AbstractGDocumentClient;
import document.GDocEditor;
import document.GDocument;
import document.PlainGDocumentClient;

import event.MessageEvent;

import javax.swing.text.AttributeSet;

import net.GroupClient;

import util.Queue;
import util.Util;

/**
 * CentralDocClient is the client side of a "centralized" document protocol.
 * In this protocol a single sequencing server tags all actions with a sequence number.
 * Local edits are queued and sent to the server by a background thread.
 * When an incoming edit does not match the local history size, a state request is sent to the server.
 *
 **/
@SuppressWarnings({"unchecked"})
public class CentralDocClient extends AbstractGDocumentClient implements PlainGDocumentClient {

	// Bounds each queue poll, so the sender thread rechecks running at least once per second and
	// can end after a disconnect.
	private static final long QUEUE_TIMEOUT = 1*1000; // one second

	// Set from the sender of each STATE message; before the first one arrives, requests and edits
	// are addressed to the initial -2.
	int sID; // Sequencing Server ID
	// Count of server history entries applied here: the base ID given to outgoing edits and the ID
	// expected on the next incoming edit.
	int historySize;
	boolean acceptingEdits;
	boolean running;
	EditQueueThread Qthread;
	Queue queue;
	GroupClient gc;
	public CentralDocClient(GroupClient gc){
		this.gc = gc;
		sID = -2;
		historySize = 0;
		acceptingEdits = false;
		running = false;
		queue = new Queue();
		Qthread = new EditQueueThread();
		doc = null;
		gc.addMessageListener(CentralDocServer.SERVER_EDIT_MK, this);
	}
	
	public void setDocument(GDocument doc){
		super.setDocument(doc);
	}
	
	public void connect() throws Exception{
		if(!isConnected()){
			gc.connect();
			running = true;
			// a thread ended by a disconnect is not started again: a new one takes its place
			if(!Qthread.isAlive()){
				Qthread = new EditQueueThread();
				Qthread.start();
			}
			requestCurrentState();
		}
	}
	public void disconnect(){
		acceptingEdits = false;
		running = false;
		// Unsent queued edits are discarded and never reach the server.
		queue.clear();
		gc.disconnect();
	}
	public boolean isConnected(){
		return running && Qthread.isAlive() && gc.isConnected();
	}
	public GroupClient getGroupClient(){ return gc; }

	public void messageReceived(MessageEvent event){
		if(event.getKey().equals(CentralDocServer.SERVER_EDIT_MK)){
			CentralEdit e = (CentralEdit)event.getData();
			try{
				if(e.getType()==CentralEdit.STATE){
					sID = event.getFrom();
					doc.getEndPosition();
					doc.remove(0,doc.getLength(),true);
					String[] text = e.getTextArray();
					AttributeSet[] attrs = e.getAttributeSetArray();
					// Inserting the runs back to front at offset 0 leaves them in array order
					// without tracking offsets: for runs "ab","cd", "cd" goes in first and "ab"
					// lands before it, giving "abcd".
					for(int i=text.length-1; i>=0; i--)
						doc.insertString(0,text[i],attrs[i],true);
					historySize = e.getHistoryID();
					acceptingEdits = true;
				} else {
					// Between a state request and its snapshot, ordinary edits are discarded.
					if(acceptingEdits)
						applyToView(e);
				}
			} catch(Exception ex){
				Util.error("failed message",ex,null);
			}
		} else Util.debugln(toString() + " - Unknown " + event);
	}
	
	public void requestCurrentState(){
		acceptingEdits = false;
		gc.send(sID, STATE_REQUEST_MK);
	}
	
	protected void applyToView(CentralEdit edit) throws Exception{
		// The server tags each broadcast edit with its index in its history, so with historySize 5
		// an edit tagged 7 means two were missed and a snapshot is requested instead.
		if(historySize!=edit.getHistoryID()){
			Util.warning(toString() + "::applyServerEdit - Missing "
				+(edit.getHistoryID()-historySize)+" edits. "
				+"Requesting document from server.",null);
			requestCurrentState();
			return;
		}
		switch(edit.getType()){
			case CentralEdit.INSERT:
				doc.insertString(edit.getOffset(),edit.getText(),edit.getAttributeSet(),true);
				break;
			case CentralEdit.REMOVE:
				doc.remove(edit.getOffset(),edit.getLength(),true);
				break;
			case CentralEdit.REPLACE:
				doc.replace(edit.getOffset(),edit.getLength(),edit.getText(),edit.getAttributeSet(),true);
				break;
			//default ignore
		}
		
		// Counted even for types this switch skips, so the count follows the server history.
		historySize++;
	}
	
	class EditQueueThread extends Thread{
		public void run(){
			while(running){
				Object o = queue.blockingRemove(QUEUE_TIMEOUT);
				if(o!=null) sendNextQueuedEdit(o);
			}
		}
	}
	
	private synchronized void sendNextQueuedEdit(Object editO){
		gc.send(sID, CLIENT_EDIT_MK, editO);
	}
	
	public void insertString(int offset, String str, AttributeSet aset){
		// historySize is the base the server uses to transform this edit past entries not yet seen
		// here.
		queue.addNotify(new CentralEdit(offset, str, aset, historySize));
	}
	
	public void remove(int offset, int length){
		queue.addNotify(new CentralEdit(offset, length, historySize));
	}
	
	public void replace(int offset, int length, String str, AttributeSet aset){
		queue.addNotify(new CentralEdit(offset, length, str, aset, historySize));
	}

	
	public static void startDemoServer(String[] args) throws Exception {
		CentralDocServer.main(args);
	}

	public static void main(String[] args) throws Exception {
		if(args.length<6) {
			System.out.println("CentralDocClient: illegal arguments! " +
					"try again with:\n  " +
					"main(name, group, host, port, password, gsPassword [start])\n" +
					"Pass in \"\" for no password protection and start if you're starting the document.");
			System.exit(0);
		} else {
			// A seventh argument "start" launches a demo server in this process before the client
			// opens.
			if(args.length>6 && args[6].equalsIgnoreCase("start")){
				startDemoServer(args);
			}
			demo("CentralDocClient", args, GDocEditor.CENTRALIZED_MODEL, false);
		}
	}
}
