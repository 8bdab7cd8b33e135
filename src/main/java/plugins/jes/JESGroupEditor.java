/*
 * Adapts a Swing text pane to the GroupEditor interface so a GroupSession can run a shared editing
 * session on it. The constructor only stores the pane and the default host and port. connect
 * builds all the networked parts in order: an optional GroupServer, a GroupClient, the MSET
 * document client, and the JavaGDocument bound to the pane, followed by the highlight cursor, chat
 * panel and member list. Those fields stay null until connect succeeds, so the getters and
 * listener methods that use them depend on that order, while disconnect and applyAction check for
 * null.
 */
package plugins.jes;

import event.ConnectionListener;
import event.MessageKey;

import java.awt.Color;
import java.io.File;

import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JTextPane;
import javax.swing.text.StyledDocument;

import net.GroupClient;
import net.GroupServer;
import net.NetUtil;

import plugins.GroupEditor;
import plugins.GroupSession;

import util.FileIO;
import util.Util;

import widget.ChatPanel;
import widget.GroupList;

import xdocument.GDocumentClient;
import xdocument.GroupCursor;
import xdocument.HighlightCursor;
import xdocument.JDocListener;
import xdocument.JavaGDocument;
import xdocument.TextEdit;
import xdocument.mset.Graphviz;
import xdocument.mset.MSETGDocumentClient;

public class JESGroupEditor implements GroupEditor
{
	GroupList members;
	ChatPanel chat;
	
	JFileChooser fc = new JFileChooser ();
	
	JTextPane editor;
	
	String host;
	String localhost;
	int port;
	
	GroupClient gc = null;
	GroupServer gs = null;
	
	MSETGDocumentClient<JavaGDocument,TextEdit> client;
	JavaGDocument<MSETGDocumentClient,TextEdit<GroupCursor.Cursor>> gdoc;
	
	HighlightCursor<Integer,Color> gcursor = null;

	String[] miscActs = {
		"Refresh Cursors",
		"Save Chat",
		"Save NodeView",
		"Save SubNodeView"
	};
	
	public JESGroupEditor (JTextPane editor, String host, int port)
	{
		this.editor = editor;
		this.host = host;
		this.port = port;
		
		// Resolved once here and returned unchanged by getLocalHost.
		localhost = NetUtil.getMyLocalIP ().getHostAddress ();
	}
	
	/**
	 * Hands back the pane's previous text so that a later setState can put it back.
	 */
	public Object clearState ()
	{
		String s = editor.getText ();
		
		editor.setText ("");
		
		return s;
	}
	
	public void setState (Object s)
	{
		editor.setText (s.toString ());
	}
	
	public StyledDocument getModel ()
	{
		return editor.getStyledDocument ();
	}
	
	public JComponent getView ()
	{
		return editor;
	}
	
	/**
	 * The pane is fixed at construction, so every call fails.
	 */
	public void setView (Object view)
	{
		throw new RuntimeException ("Not allowed to change view!");
	}
	
	public JComponent getChatPane ()
	{
		return chat;
	}
	
	/**
	 * members is set only by connect, so call this after a successful connect.
	 */
	public JComponent getMembersPane ()
	{
		return members.getPane ();
	}
	
	public GDocumentClient getClient ()
	{
		return client;
	}
	
	public String getLocalHost ()
	{
		return localhost;
	}
	
	public String getDefaultHost ()
	{
		return host;
	}
	
	public int getDefaultPort ()
	{
		return port;
	}
	
	public boolean isConnected ()
	{
		return client.isConnected ();
	}
	
	public void connect (String username, String groupname, String host, int port, boolean startServer) throws Exception
	{
		// Names are checked before any server or client exists, so a rejected name leaves nothing
		// running.
		if (!NetUtil.isLegalName (username))
		{
			throw new IllegalStateException ("Illegal username '" + username + "'! Please try something different.");
		}
		
		if (!NetUtil.isLegalName (groupname))
		{
			throw new IllegalStateException ("Illegal groupname '" + groupname + "'! Please try something different.");
		}
		
		if (startServer)
		{
			// When this instance hosts the group, the taken-username check in the else branch is
			// skipped.
			gs = new GroupServer (port, "");
			
			gs.start ();
		}
		else
		{
			if (NetUtil.isRendezvousMember (username, groupname, host, port, ""))
			{
				throw new IllegalStateException ("Username '" + username + "' is taken! " +
									"Please try something different.");
			}
		}
		
		// Uses the host and port passed in, which may differ from the defaults given to the
		// constructor.
		gc = new GroupClient (username, groupname, host, port, "", "");
		
		client = new MSETGDocumentClient (gc);
		gdoc = new JavaGDocument (client, editor, new JDocListener (client));
		
		try
		{
			client.connect ();
		}
		catch (Exception e)
		{
			// A refused connect takes the listener off again, as a closed connection does.
			gdoc.connectionClosed ();
			
			throw e;
		}
		
		// One random colour is shared by the cursor, the chat panel and the member list, so a user
		// shows the same colour in all three.
		Color c = Util.randomColor ();
		
		gcursor = new HighlightCursor (new Integer (gc.getID ()), c, 5, editor);
		
		gdoc.setCursor (gcursor);
		gcursor.enableCaretListener (gc);
		
		// Keys are the prefixes ct and gl joined to the group name, so chat and member-list
		// messages are kept apart per group.
		chat = new ChatPanel (gc, new MessageKey ("ct" + gc.getGroup ()), c);
		members = new GroupList (gc, new MessageKey ("gl" + gc.getGroup ()), c);
		
		members.setAsColorPane (null, "Change");
		
		// The chat panel and the cursor both register with the member list.
		members.addListener (chat);
		members.addListener (gcursor);
	}
	
	/**
	 * Either field may be null: gc before connect, and gs unless connect started a server.
	 */
	public void disconnect ()
	{
		if (gc != null)
		{
			gc.disconnect ();
		}
		
		if (gs != null)
		{
			gs.stop ();
		}
	}
	
	/**
	 * gc is set only by connect, so listeners can be added or removed only after it.
	 */
	public void addConnectionListener (ConnectionListener gl)
	{
		gc.addConnectionListener (gl);
	}
	
	public boolean removeConnectionListener (ConnectionListener gl)
	{
		return gc.removeConnectionListener (gl);
	}
	
	public Object[] getActions ()
	{
		return miscActs;
	}
	/**
	 * Matches the strings offered by getActions. Unknown actions do nothing, and each branch is
	 * skipped if connect has not yet set its field.
	 */
	public void applyAction (Object action)
	{
		File file;
		
		if (action.equals ("Refresh Cursors"))
		{
			if (gcursor != null)
				gcursor.refreshCursors ();
		}
		else if (action.equals ("Save Chat"))
		{
			if (chat != null)
			{
				file = FileIO.saveAs (fc, fc.getSelectedFile (), chat.getRoomArea ());
			}
		}
		else if (action.equals ("Save NodeView"))
		{
			if (client != null)
			{
				file = FileIO.saveAs (fc, fc.getSelectedFile (), chat);
				
				// The graph is written only when saveAs returns a file. The first argument is 0
				// for NodeView and 1 for SubNodeView.
				if (file != null)
					Graphviz.save (0, file, client.getMSET ());
			}
		}
		else if (action.equals ("Save SubNodeView"))
		{
			if (client != null)
			{
				file = FileIO.saveAs (fc, fc.getSelectedFile (), chat);
				
				if (file != null)
					Graphviz.save (1, file, client.getMSET ());
			}
		}
	}
	
	
	/**
	 * Manual test that opens a text pane in one frame and a GroupSession for it in another,
	 * defaulting to localhost port 14000.
	 */
	public static void main (String [] args)
	{
		JFrame f = new JFrame ("test");
		
		JTextPane p = new JTextPane ();
		
		f.getContentPane ().add (p);
		f.setSize (350,350);
		f.setVisible (true);
		
		f = new JFrame ("JES / GrewpEdit");
		
		GroupSession ge = new GroupSession (new JESGroupEditor (p, "localhost", 14000));
		
		f.add (ge);
		f.pack ();
		f.setVisible (true);
	}
}
