/*
 * Window titled Group Session that wraps the given text pane, host and port in a JES group editor
 * and shows its GroupSession panel.
 */
package plugins.jes;

import javax.swing.JFrame;
import javax.swing.JTextPane;

import plugins.GroupEditor;
import plugins.GroupSession;

public class JESGroup extends JFrame
{	
	public JESGroup (JTextPane editor, String host, int port)
	{
		super ("Group Session");
		
		GroupEditor ge = new JESGroupEditor (editor, host, port);
		GroupSession gs = new GroupSession (ge);
		
		add (gs);
		
		pack ();
	}	
}
