package document.mset;

import document.GDocument;
import document.GDocEditor;
import document.StyledGDocument;
import document.StyledGDocumentClient;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.text.AttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

import net.GroupClient;

import util.Util;

import widget.GTextPane;

/**
 * An <b>MSETStyledDocClient<b> is a <b>StyledGDocumentClient</b> that uses a 
 * <b>MSET</b> to coordinate its shared text 
 * editing operations between a group of clients. As opposed to the <b>MSETDocClient</b>,
 * this implementation supports styling and can show deleted text struck through.
 *
 * @see document.DocumentClient
 * @see StyledDocument
 *			   
 */
public class MSETStyledDocClient extends MSETDocClient implements StyledGDocumentClient
{
	StyledGDocument sdoc;
	/**
	 * Look used for deleted text while the delete view is shown.
	 */
	SimpleAttributeSet delAttrs = new SimpleAttributeSet();
	
	/**
	 * Construct an MSETDocClient with a <b>GroupClient</b>.
	 * @param gc the <b>GroupClient</b> that handles the connection for <i>this</i>
	 * distributed document session.
	 */
	public MSETStyledDocClient(GroupClient gc) 
	{
		super(gc); // adds this as a message listener	
		
		StyleConstants.setFontFamily(delAttrs, "SansSerif");
		StyleConstants.setFontSize(delAttrs, 16);
		StyleConstants.setStrikeThrough(delAttrs, true);
		StyleConstants.setForeground(delAttrs, Color.red);
	}

	/**
	 * Set the <b>MSETStyledGDocument</b>.
	 * @param document the <b>MSETStyledGDocument</b> on which <i>this</i> <b>MSETStyledGDocClient</b> operates
	 */		
	public void setDocument(GDocument document) 
	{
		super.setDocument(document);
		sdoc = (StyledGDocument) document;
	} 
	
	public void remove(int offset, int length) 
	{
		if (receivedState && isConnected() && length > 0) 
		{
			// Already struck characters count as deleted and are skipped. Because super.remove
			// leaves the view text in place in this mode, offsets do not shift while scanning.
			if(mset.isDeleteViewVisible()) {
				AttributeSet as = sdoc.getCharacterElement(offset).getAttributes();
				if(length == 1) {				
					if(!StyleConstants.isStrikeThrough(as)) {
						super.remove(offset, length);
						sdoc.setCharacterAttributes(offset, length, delAttrs, true, false);
					}
				} else {
					// Deletes each run of unstruck characters. For example, offset 0, length 5
					// with character 2 struck gives remove(0,2), then n=3 and remove(3,2).
					int num = 0, n = offset, upper = offset+length;
					for(int i = offset; i < upper; i++) 
					{
						AttributeSet a = sdoc.getCharacterElement(i).getAttributes();
						if(!StyleConstants.isStrikeThrough(a)) {
							num++;
						} else {
							if (num > 0) {
								super.remove(n, num);
								sdoc.setCharacterAttributes(n, num, delAttrs, true, false);
								n = i+1;
								num=0;
							} else n++;
						}
					}
					// Flushes the last run, which the loop only handles when a struck character
					// follows it.
					if ((n+num) <= (offset+length) && num > 0) {
						super.remove(n, num);
						sdoc.setCharacterAttributes(n, num, delAttrs, true, false);
					}							
				}				
			} else {
				super.remove(offset, length);
			}		
		}
	}
		
	public void insertString(int offset, String str, AttributeSet a) 
	{
		// Keeps typed text from inheriting the deleted-text look. It is inserted with an empty
		// attribute set instead.
		if (a != null && StyleConstants.isStrikeThrough(a)) {
			a = new SimpleAttributeSet();
		}
		super.insertString(offset, str, a);
	}	
	
	public void setCharacterAttributes(int offset, int length, AttributeSet attrs, boolean replace)
	{
		try {
			// Changes only this client's view. No edit is queued for the group.
			sdoc.setCharacterAttributes(offset, length, attrs, replace, false);
		} catch(Exception e) {
			Util.error(this.toString()+"::remove() - ", e, null);
		}
	}

	protected boolean applyToView(MSETEdit edit) throws Exception
	{
		switch(edit.getType()) 
		{
			 case MSETEdit.INSERT:
					return super.applyToView(edit);

			case MSETEdit.DELETE:
				
				if(mset.isDeleteViewVisible()) {
					MSET.LocalDeleteRef[] refs = (MSET.LocalDeleteRef[])edit.getEditRef();

					for(int i = 0; i < refs.length; i++) 
					{
						// Offsets are taken before apply. The text stays in the view, struck
						// through.
						int offset = refs[i].toStartOffset(mset);						
						int length = refs[i].toEndOffset(mset) - offset;
			
						refs[i].apply(mset);
						sdoc.setCharacterAttributes(offset, length, delAttrs, true, false);
					}
				} else {
					return super.applyToView(edit);
				}
				break;

			case MSETEdit.STATE:
				return false;

			default:
				return false;
		}
	
		editHistory.add(edit);	
		return true;
	}
	
	public void setDeleteViewVisible(boolean visible)
	{
		try {			
			if(visible) {				
				// show deletes			
				MSET.DeleteRef[] refs = mset.getDeleteRefs();
				int[] offsets = new int[refs.length];
				for(int i = 0; i < refs.length; i++)
					offsets[i] = refs[i].toEndOffset(mset);
				// The offsets are taken while deletes are hidden; the MSET flag is switched before
				// the view grows, so a caret moved by the inserts stays inside the MSET's view.
				// Walking backwards keeps earlier refs' offsets valid, provided the refs come in
				// document order.
				mset.setDeleteViewVisible(visible);
				for(int i = refs.length - 1; i >= 0; i--) 
				{
					String remText = mset.getNode(refs[i].getNodeID()).getText().substring(refs[i].getStartIndex(), refs[i].getEndIndex());
					sdoc.insertString(offsets[i], remText, delAttrs, false);
				}
			} else {
				// hide deletes	
				MSET.DeleteRef[] refs = mset.getDeleteRefs();

				for(int i = refs.length - 1; i >= 0; i--) 
				{
					int endIndex = refs[i].toEndOffset(mset);
					int length = refs[i].getEndIndex() - refs[i].getStartIndex();						
					
					// End offset minus span gives the start. For example, end 10 with span 3
					// removes (7,3).
					sdoc.remove(endIndex-length, length, false);
				}			
				mset.setDeleteViewVisible(visible);
			
			}	
		} catch(Exception e) { 
			e.printStackTrace();
		}
	}	
	

	public static void main(String[] args) throws Exception {	
		DemoFrame frame = demo("MSETStyledDocClient", args, GDocEditor.MSET_MODEL, true);
		if(frame == null)
			return;

		JScrollPane scrollPane = (JScrollPane) frame.getContentPane().getComponent(0);
		final MSETStyledDocClient mset = (MSETStyledDocClient) (((GTextPane) scrollPane.getViewport().getView()).getGDocEditor().getDocumentClient());
		final JCheckBox in  = new JCheckBox("Applying Remotes", true);
		final JCheckBox out = new JCheckBox("Sending Locals", true);
		final JCheckBox del = new JCheckBox("Show Deletes");
		
		ActionListener al = new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				if(e.getSource() == in) {
					mset.setApplyingRemotes(in.isSelected());
				} else if(e.getSource() == out) {
					mset.setSendingLocals(out.isSelected());
				} else if(e.getSource() == del) {
					mset.setDeleteViewVisible(del.isSelected());
				}
			}
		};
		in.addActionListener(al);
		out.addActionListener(al);
		del.addActionListener(al);
	
		JPanel p = new JPanel();
		p.add(del);
		p.add(out);
		p.add(in);

		frame.getContentPane().setLayout(new BorderLayout());
		frame.getContentPane().add(scrollPane, BorderLayout.CENTER);
		frame.getContentPane().add(p, BorderLayout.SOUTH);
	
		frame.showPacked();
	}	
}
