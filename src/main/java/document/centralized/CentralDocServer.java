/*
 * Sequences edits from all clients into one history and one authoritative document.
 * messageReceived routes client edits to processClientEdit and state requests to sendCurrentState.
 * insert, remove and replace each transform the edit past history entries its sender had not seen,
 * apply it to doc, append it to histVec and pass it on with sendOthers. The index at which an edit
 * lands in histVec is the history ID clients compare with their own count. A failure during any of
 * these steps replies to the sender with a full snapshot instead, and main shows the server's
 * document in a read-only window.
 */
package document.centralized;

import document.SerialAttributeSet;

import event.MessageEvent;
import event.MessageKey;
import event.MessageListener;

import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;
import javax.swing.text.PlainDocument;

import net.GroupClient;

import util.Util;

public class CentralDocServer extends EditTransformer implements MessageListener {
	
	public static final MessageKey SERVER_EDIT_MK = new MessageKey("$SERVER_EDIT$");
	/**
	 * histVec starts with this capacity and grows by half of it, 512 entries, whenever it fills.
	 */
	private static final int INIT_HISTORY_CAPACITY = 1024;
	
	AbstractDocument doc;
	GroupClient gc;
	/**
	 * Every accepted edit in sequence order; its size is the history ID put in snapshots and the
	 * end of each transformer walk.
	 */
	Vector histVec;
	ArrayList textList;
	ArrayList attrsList;

	public CentralDocServer(String name, String host, int port, String group, String password, String gsPassword){
		gc = new GroupClient(name, group, host, port, password,gsPassword);
		textList = new ArrayList();
		attrsList = new ArrayList();
		histVec = new Vector(INIT_HISTORY_CAPACITY, INIT_HISTORY_CAPACITY/2);
		doc = new PlainDocument();
		gc.addMessageListener(CentralDocClient.CLIENT_EDIT_MK, this);
		gc.addMessageListener(CentralDocClient.STATE_REQUEST_MK, this);
	}

	public void messageReceived(MessageEvent event) {
		if(event.getKey().equals(CentralDocClient.CLIENT_EDIT_MK))
			processClientEdit((CentralEdit)event.getData(),(event.getFrom()));
		else if(event.getKey().equals(CentralDocClient.STATE_REQUEST_MK))
			sendCurrentState(event.getFrom());
		else Util.debugln(toString() + " - Unknown " + event);
	}
	
	public void sendCurrentState(int id) {
		try {
			Thread.sleep(100);
			textList.clear();
			attrsList.clear();
			// The reused lists are cleared, then filled with parallel runs of text and attributes
			// read from doc.
			SerialAttributeSet.getAttributedText(doc,textList,attrsList);
			String[] text = (String[])textList.toArray(new String[textList.size()]);
			AttributeSet[] attrs = (AttributeSet[])attrsList.toArray(new AttributeSet[attrsList.size()]);
			// The snapshot carries the current history size so the receiving client resumes
			// counting from there.
			CentralEdit edit = new CentralEdit(text, attrs, getHistorySize());
			gc.send(id, SERVER_EDIT_MK, edit);
		} catch(Exception e) {
			Util.debugln(toString() + "::SendCurrentState("+id+")\n  " + e);
		}
	}
	
	public void start() throws Exception {
		gc.connect();
	}
	
	public void stop(){
		gc.disconnect();
	}
	
	public int getHistorySize(){ return histVec.size(); }
	public CentralEdit getEdit(int edit){ return (CentralEdit)histVec.get(edit); }
	public Document getDocument(){ return doc; }
	public int getID(){ return gc.getID(); }
	public GroupClient getGroupClient(){ return gc; }
	
	
	public void processClientEdit(CentralEdit edit, int from){
		switch(edit.getType()){
			case CentralEdit.INSERT:
				insert(edit,from);
				break;
			case CentralEdit.REMOVE:
				remove(edit,from);
				break;
			case CentralEdit.REPLACE:
				replace(edit,from);
				break;
		}
	}
	
	public synchronized void insert(CentralEdit edit, int from){
		try{
			// Afterwards the edit's history ID equals the current history size, which is also its
			// index once added.
			transformInsert(edit);
			doc.insertString(edit.getOffset(),edit.getText(),edit.getAttributeSet());
			histVec.add(edit);
			gc.sendOthers(SERVER_EDIT_MK, edit);
		} catch(Exception e){
			Util.debugln(toString() + "::Bad Insert from " +from+ "\n  "+e);
			// A failed edit is not recorded or broadcast; the sender is sent a snapshot to
			// resynchronize.
			sendCurrentState(from);
		}
	}
	
	public synchronized void remove(CentralEdit edit, int from){
		try{
			transformRemove(edit);
			// Zero length means concurrent edits already removed the whole range, so nothing is
			// applied, recorded or broadcast.
			if(edit.getLength()>0){
				doc.remove(edit.getOffset(),edit.getLength());
				histVec.add(edit);
				gc.sendOthers(SERVER_EDIT_MK, edit);
			}
		} catch(Exception e){
			Util.debugln(toString() + "::Bad Remove from " +from+ "\n  "+e);
			sendCurrentState(from);
		}
	}
	
	public synchronized void replace(CentralEdit edit, int from){
		try{
			transformReplace(edit);
			doc.replace(edit.getOffset(),edit.getLength(),edit.getText(),edit.getAttributeSet());
			histVec.add(edit);
			gc.sendOthers(SERVER_EDIT_MK, edit);
		} catch(Exception e){
			Util.debugln(toString() + "::Bad Replace from " +from+ "\n  "+e);
			sendCurrentState(from);
		}
	}
	
	public static CentralDocServer getDemoServer(String[] args) throws Exception{
		// Arguments come as name, group, host, port, password, gsPassword, matching the usage
		// message, and are reordered for the constructor.
		return new CentralDocServer(args[0], args[2], Integer.parseInt(args[3]), args[1],args[4],args[5]);
	}
	
	public static JTextComponent getDemoTC(){
		return new JTextArea(10,10);
	}
	
	public static void main(String[] args) throws Exception{
		main(args, false);
	}
	
	/** Shows the document of a plain or a styled server. */
	static void main(String[] args, boolean styled) throws Exception{
		if(args.length<6)
			System.out.println("CentralDocServer: illegal arguments! " +
					"try again with:\n  " +
					"main(name, group, host, port, password, gsPassword)\n" +
					"Pass in \"\" for no password protection");
		else {
			JFrame frame = new JFrame("CentralDocServer: " + args[0]);
			JTextComponent tc = styled ? CentralStyledDocServer.getDemoTC() : getDemoTC();
			CentralDocServer svr = styled ? CentralStyledDocServer.getDemoServer(args) : getDemoServer(args);
			svr.start();

			tc.setDocument(svr.getDocument());
			// Disabled so the window only displays the server document.
			tc.setEnabled(false);
			JScrollPane sp = new JScrollPane(tc);
			sp.setPreferredSize(new Dimension(300,300));
			
			frame.getContentPane().add(sp);
			frame.pack();
			frame.setVisible(true);
			frame.addWindowListener(new WindowAdapter(){
					// Closing the window ends the whole process, including a client started in it.
					public void windowClosing(WindowEvent e){ System.exit(0); }
			});
		}
	}
}
