package document;

import document.centralized.CentralDocClient;
import document.centralized.CentralStyledDocClient;
import document.mset.MSETDocClient;
import document.mset.MSETStyledDocClient;
import document.replicated.ReplicaDocClient;
import document.treedocmodel.TEDocumentClient;

import javax.swing.JTextPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;

import net.GroupClient;

/**
 * GDocEditor stands for Group Document Editor.<br> 
 * It defines an interface that encapsulates all the services 
 * offered by the different concurrency control implementations, precisely: 
 * <ul> 
 *     <li><code> Centralized Model </code></li> 
 *     <li><code> Replicated Model </code></li> 
 *     <li><code> MSET Model </code></li> 
 *     <li><code> Tree Document Model </code></li> 
 * </ul> 
 */
public class GDocEditor {

/*============================================================================*/


	/** 
	 * Constant used to indicate the <code> Centralized Model </code> approach.
	 */
	public static final int CENTRALIZED_MODEL = 0;

	/** 
	 * Constant used to indicate the <code> Replicated Model </code> approach.
	 */
	public static final int REPLICATED_MODEL = 1;

	/** 
	 * Constant used to indicate the <code> MSET Model </code> approach.
	 */
	public static final int MSET_MODEL = 2;

	/**
	 * Constant used to indicate the <code> Tree Document Model </code> approach.
	 */
	public static final int TREE_DOC_MODEL = 3;


/*============================================================================*/


	/** The corresponding GroupClient which is the linker with the network.  <BR> */ 	
	GroupClient gc;

	/** The GDocument used to synchronize the document state between the different user sites.  <BR> */
	GDocument doc;

	/** The GDocumentClient which is the proxy of a GDocument with the linked  GroupClient.  <BR> */
	GDocumentClient docClient;

	/** The JTextComponent supported by GDocEditor.  <BR> */
	JTextComponent textComp;

	/** The integer describing the model I am using.  <BR> */
	int modelType;

	/** True if the attached JTextComponent is a JTextPane.  <BR> */
	private boolean styled;

/*============================================================================*/

	/** 
	 *  Constructs a new <code>GDocEditor</code> to establish a proxy between the remote user and the local user.
	 * 
	 *  @param textComp component used to manipulate the document; a JTextPane gives a styled document, anything else a plain one. 
	 *  @param modelType the integer specifying the concurrency control model, the accepted values are  
	 * 	      <code>CENTRALIZED_MODEL</code>,
	 * 	      <code>REPLICATED_MODEL</code>, 
	 * 	      <code>MSET_MODEL</code>, or 
	 * 	      <code>TREE_DOC_MODEL</code>.
	 *  @param gc the group client, which links the generated document client with the network. 
	 */ 
	public GDocEditor(JTextComponent textComp, 
			int modelType, 
			GroupClient gc) 
	{
		this.modelType = modelType;
		this.textComp = textComp;
		// Decides both the client class built in setClient and the document class built in
		// setDocument, so the two always match in kind.
		styled = textComp instanceof JTextPane;
		this.gc = gc;

		// Must follow the field assignments above, since setClient reads styled and gc.
		setClient();
	}

	/** 
	 * Returns the <code>GDocumentClient</code> generated for the corresponding model type.
	 * 
	 * @return the linked <code>GDocumentClient</code>.
	 */
	public GDocumentClient getDocumentClient() {
		return docClient;
	}

	/** 
	 * Generates the client specified by <code>modelType</code>.
	 */
	private void setClient() {
		switch (modelType) {
			case CENTRALIZED_MODEL:	
				docClient = styled ? new CentralStyledDocClient(gc) 
						: new CentralDocClient(gc);
				break;

			case REPLICATED_MODEL:	
				docClient = styled ? new ReplicaDocClient(gc) 
						: new ReplicaDocClient(gc);
				break;

			case MSET_MODEL:	
				docClient = styled ? new MSETStyledDocClient(gc) 
						: new MSETDocClient(gc);
				break;

			case TREE_DOC_MODEL:	
				docClient = styled ? new TEDocumentClient(gc) 
						: new TEDocumentClient(gc);
				break;

			// Any other modelType leaves docClient null, and connect then fails when the document
			// constructor rejects the null client.
			default:
				break;
		}
	}

	/** 
	 * Creates the GDocument for the client and installs it in the text component.
	 */
	private void setDocument() {

		// The styled client must implement StyledGDocumentClient, and the plain one
		// PlainGDocumentClient, or the cast throws ClassCastException.
		if (styled) {
			doc = new StyledGDocument((StyledGDocumentClient) docClient);
			textComp.setDocument((StyledGDocument) doc);
		} else {
			doc = new PlainGDocument((PlainGDocumentClient) docClient);
			textComp.setDocument((PlainGDocument) doc);
		} 
	}

	/**
	 * Returns the linked <code>GroupClient</code>.
	 */
	public GroupClient getGroupClient(){
		return gc;
	}

	/** 
	 * Checks the connection state of the <code>GroupClient</code>.
	 */
	public boolean isConnected(){
		// Reflects the group client's state, not whether a document has been installed.
		return gc.isConnected();
	}

	/** 
	 * Installs a fresh document and connects the document client.
	 * 
	 * @throws  BadLocationException if clearing the document fails.
	 * @throws  Exception if connecting the client fails.
	 */
	public void connect() throws BadLocationException, Exception {
		
		// Ignore the call if already connected
		if (!isConnected()) {
			// A new document is built on every connect. Its constructor throws
			// IllegalArgumentException if docClient still holds the document from an earlier
			// connect.
			setDocument();

			// Clear the local document before connecting.
			doc.remove(0, doc.getLength(), false);

			// The local remove above is not forwarded to the group, and with invokeLater false it
			// has finished before the client connects.
			docClient.connect(); 
		}
	}

	/** 
	 * Disconnects the document client. 
	 */
	public void disconnect() {
		docClient.disconnect();
	} 
}
