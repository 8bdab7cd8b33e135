/*
 * Styled variant of the MSET document that defaults to a GTextPane. It adds a "Show Deletes"
 * checkbox, placed after a separator in the menu at index 2 of the bar, which switches the
 * client's delete view on and off.
 */
package qualezo.doc;

import document.GDocEditor;
import document.mset.MSETStyledDocClient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.text.JTextComponent;

import widget.GTextPane;

public class MSETStyledDocQualezo extends MSETDocQualezo {
	static final String ID = "MSETStyledDoc v1.0";
	static final String DESCRIPTION = "Shared Document with style that is represented by Monotonically Shared Edit Tree.";
	
	public MSETStyledDocQualezo() {
		this(new GTextPane(), GDocEditor.MSET_MODEL);
	}
	
	public MSETStyledDocQualezo(JTextComponent tc, int editMode) {
		super(tc, editMode);
	}
	
	public String getDescription() {
		return DESCRIPTION;		
	}
	
	public String getID() {
		return ID;
	}
	
	public DocMenuBar updateMenuBar(DocMenuBar mb) {
		mb = super.updateMenuBar(mb);
		
		final JMenu opM = mb.getMenu(2);
		final JCheckBoxMenuItem delB = new JCheckBoxMenuItem("Show Deletes");
		
		ActionListener opL = new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				Object obj = ae.getSource();
				// A checked box shows deletions; unchecking hides them again.
				if (obj == delB) {
					((MSETStyledDocClient)client).setDeleteViewVisible(delB.isSelected());
				}
			}
		};
		
		opM.addSeparator();
		
		delB.addActionListener(opL);
		opM.add(delB);
		
		return mb;
	}
}
