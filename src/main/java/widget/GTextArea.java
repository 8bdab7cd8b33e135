/*
 * Text area that carries a GTextEditor built with itself and forwards GDocEditor lookups to it.
 */
package widget;

import document.GDocEditor;

import javax.swing.JTextArea;

public class GTextArea extends JTextArea implements GTextComponent {

    GTextEditor gte = new GTextEditor(this);

    public GTextArea(int rows, int cols) { 
	super(rows, cols); 
    }
    public GDocEditor getGDocEditor() { 
	return gte.getGDocEditor(); 
    }
    public GTextEditor getGTextEditor() { 
	return gte; 
    }

}
