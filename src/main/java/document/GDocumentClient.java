package document;

import event.MessageEvent;
import event.MessageListener;

import net.GroupClient;

/**
 * GDocumentClient defines the basic functionalities needed by all used concurrency control techniques to get through.
 */
public interface GDocumentClient extends MessageListener {
	
	/** 
	 * Establish the connection process.
	 */
	public void connect() throws Exception;
	
	/** 
	 * Disconnects from the group.
	 */
	public void disconnect();
	
	/** 
	 * Checks whether the connection through the group is established. 
	 */
	public boolean isConnected();
	
	/** 
	 * every client has a group client for linking with the networking layer for connection establishment and service provision.
	 * 
	 *  @return the linked gc.
	 */
	public GroupClient getGroupClient();
		
	/**
	 * Handles a message received from the group.
	 *
	 * @see MessageEvent
	 */
	public void messageReceived(MessageEvent me);
	
	/**
	 * returns the document this client synchronizes. 
	 */
	public GDocument getDocument(); 
	
	/** assign the given document to the document client created to handle remote synchronization of text editing operations.
	 * 
	 *  @param gdocument the document representing the text data, which is needed within the GDocumentClient.
	 */
	public void setDocument(GDocument gdocument);
}
