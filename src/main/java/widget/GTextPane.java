/*
 * Text pane counterpart of GTextArea, holding a GTextEditor built with itself and forwarding
 * GDocEditor lookups.
 */
package widget;

import document.GDocEditor;

import javax.swing.JTextPane;

public class GTextPane extends JTextPane implements GTextComponent {

    GTextEditor gte = new GTextEditor(this);

    public GTextPane() { super(); }

    public GDocEditor getGDocEditor() { 
	return gte.getGDocEditor(); 
    }
    public GTextEditor getGTextEditor() { 
	return gte; 
    }


}
