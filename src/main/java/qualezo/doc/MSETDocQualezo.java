/*
 * Shared-document grouplet backed by an MSET. It adds an Options menu with toggles that pause
 * incoming and outgoing edits and a Graphviz export in three views. Its group cursor stores
 * selections as MSET.SelectRef pairs instead of raw offsets and resolves them against the local
 * MSET whenever a cursor is drawn or moved. Remote cursor messages whose reference is not yet
 * valid locally are queued, then replayed when an edit message of type 0 arrives.
 */
package qualezo.doc;

import document.GDocEditor;
import document.mset.Graphviz;
import document.mset.MSET;
import document.mset.MSETDocClient;
import document.mset.MSETEdit;

import event.MessageEvent;
import event.MessageKey;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.event.CaretEvent;
import javax.swing.text.JTextComponent;

import util.FileIO;
import util.Util;

import widget.GTextArea;
import widget.GroupCursor;

public class MSETDocQualezo extends AbstractDocQualezo {
	static final String ID = "MSETDoc v1.0";
	static final String DESCRIPTION = "Shared Document that is represented by Monotonically Shared Edit Tree.";
	
	/**
	 * The last Graphviz export file, passed to the next save dialog; null until the first export.
	 */
	File vizfile;
	
	public MSETDocQualezo() {
		this(new GTextArea(10, 10), GDocEditor.MSET_MODEL);
	}
	
	public MSETDocQualezo(JTextComponent tc, int editMode) {
		super(tc, editMode);
		
		vizfile = null;
	}
	
	public String getDescription() {
		return DESCRIPTION;		
	}
	
	public String getID() {
		return ID;
	}
	
	public DocMenuBar updateMenuBar(DocMenuBar mb) {
		mb = super.updateMenuBar(mb);
		
		final JMenu opM = new JMenu("Options");
		final JCheckBoxMenuItem inB = new JCheckBoxMenuItem("Pause Incoming Edits");
		final JCheckBoxMenuItem oB = new JCheckBoxMenuItem("Pause Outgoing Edits");
		final JMenu exM = new JMenu("Export to Graphviz");
		final JMenuItem treeGV = new JMenuItem("Tree View");
		final JMenuItem snvGV = new JMenuItem("SubNode View");
		final JMenuItem oldGV = new JMenuItem("Old View");
		
		ActionListener opL = new ActionListener() {
			// view is 0, 1 or 2 according to the menu item. When saveAs returns null, nothing is
			// written and vizfile keeps its old value.
			private void saveGV(int view) {
				File nf = FileIO.saveAs(fc, vizfile, gtc);
				if (nf != null) {
					vizfile = nf;
					Graphviz.save(view, vizfile, ((MSETDocClient)client).getMSET());
				}
			}
			
			public void actionPerformed(ActionEvent ae) {
				final Object obj = ae.getSource();
				if (obj == inB) {
					//A checked item means paused, so pass the complement
					((MSETDocClient)client).setApplyingRemotes(!inB.isSelected());
				} else if (obj == oB) {
					((MSETDocClient)client).setSendingLocals(!oB.isSelected());
				} else if (obj == treeGV) {
					saveGV(0);
				} else if (obj == snvGV) {
					saveGV(1);
				} else if (obj == oldGV) {
					saveGV(2);
				}
			}
		};
		
		inB.addActionListener(opL);
		opM.add(inB);
		oB.addActionListener(opL);
		opM.add(oB);
		
		treeGV.addActionListener(opL);
		exM.add(treeGV);
		snvGV.addActionListener(opL);
		exM.add(snvGV);
		oldGV.addActionListener(opL);
		exM.add(oldGV);
		
		opM.add(exM);
		mb.add(opM);
		
		return mb;
	}
	
	/**
	 * The cursor also listens for CLIENT_EDIT_MK messages so that edits reach handleInsert. Its
	 * client is assigned before init and before it is installed, because every cursor method
	 * dereferences client.
	 */
	public void setGroupCursor(Color c, MessageKey ns) {
		MSETCursor gcursor = new MSETCursor(gtc);
		gc.addMessageListener(MSETDocClient.CLIENT_EDIT_MK, gcursor);
		gcursor.client = (MSETDocClient)getDocumentClient();
		gcursor.init(gc, c, ns);
		
		gte.setGroupCursor(gcursor);
	}
	
	/**
	 * The base offsets are passed as -1; the real start and end are computed from ref against
	 * whichever MSET the caller supplies.
	 */
	public static class MSETCursorData extends GroupCursor.CursorData {
		MSET.SelectRef ref;
		
		public MSETCursorData(Color c, Object id, MSET.SelectRef ref) {
			super(c, id, -1, -1);
			this.ref = ref;
		}
		
		public MSETCursorData(Object id, MSET.SelectRef ref) {
			super(id, -1, -1);
			this.ref = ref;
		}
		
		public int getStart(MSET mset) {
			return ref.toStartOffset(mset);
		}
		
		public int getEnd(MSET mset) {
			return ref.toEndOffset(mset);
		}
		
		public MSET.SelectRef getRef() {
			return ref;
		}
	}
	
	class MSETCursor extends GroupCursor {
		MSETDocClient client;
		/**
		 * Remote cursor messages held until their reference is valid in the local MSET;
		 * handleInsert walks it under its lock.
		 */
		Vector Q;
		
		public MSETCursor(JTextComponent tc) {
			super(tc);
			
			Q = new Vector();
		}
		
		public CursorData createCursorData(CaretEvent ce) {
			if (client.getMSET() == null) {
				return null;
			}
			int dot = ce.getDot();
			int mark = ce.getMark();
			// Puts the range in order so dot is at most mark. A plain caret becomes a range that
			// ends at the caret and starts getLength() back, clamped at 0: caret 3 with length 5
			// gives 0 to 3.
			if (mark < dot) {
				dot = mark;
				mark = ce.getDot();
			} else if (dot == mark) {
				dot = Math.max(0, dot - getLength());
			}
			
			return new MSETCursorData(getColor(), getID(), 
				new MSET.SelectRef(client.getMSET().getSubNodeView().getCursor(dot), 
				client.getMSET().getSubNodeView().getCursor(mark)));
		}
		
		public void messageReceived(MessageEvent me) {
			try {
				// While the client is uninitialized or remote edits are paused, messages are
				// dropped rather than queued.
				if (client.isInitialized() && client.isApplyingRemotes()) {
					if (!handleInsert(me)) {
						// Forwarded at once when there is no data, the data is not MSET cursor
						// data, or its reference resolves; otherwise it waits in Q.
						if (me.getData() == null || 
							!(me.getData() instanceof MSETCursorData) || 
							((MSETCursorData)me.getData()).getRef().isValid(client.getMSET())) {
							super.messageReceived(me);
						} else {
							Q.add(me);	
						}
					}
				}
			} catch (Exception e) {
				Util.error("MSETCursor message problem!", e, null);
			}
		}
		
		/**
		 * Returns true for every type-0 edit message, so these messages are consumed here and
		 * never reach super. Queued cursors that now resolve are delivered and removed, and the
		 * rest stay queued.
		 */
		public boolean handleInsert(MessageEvent me) {
			if (me.getKey().equals(MSETDocClient.CLIENT_EDIT_MK) && 
				((MSETEdit)me.getData()).getType() == 0) {
				synchronized (Q) {
					Iterator iter = Q.iterator();
					while (iter.hasNext()) {
						MessageEvent tempme = (MessageEvent)iter.next();
						MSETCursorData cd = (MSETCursorData)tempme.getData();
						if (cd.getRef().isValid(client.getMSET())) {
							super.messageReceived(tempme);
							iter.remove();
						}
					}
				}
				return true;
			} else {
				return false;
			}
		}
		
		public CursorData createCursorData() {
			if (client.getMSET() == null) {
				return null;
			}
			int start = getTextComponent().getSelectionStart();
			int end = getTextComponent().getSelectionEnd();
			if (start == end) {
				start = Math.max(0, start - getLength());
			}
			return new MSETCursorData(getColor(), getID(), 
				new MSET.SelectRef(client.getMSET().getSubNodeView().getCursor(start), 
				client.getMSET().getSubNodeView().getCursor(end)));
		}
		
		/**
		 * Start and end are resolved in the local MSET at the moment of highlighting, so they
		 * follow any edits applied since the message was built.
		 */
		public void setCursor(CursorData cd) {
			if (cd != null) {
				getHLManager().set(cd.getID(), cd.getColor(), ((MSETCursorData)cd).getStart(client.getMSET()), ((MSETCursorData)cd).getEnd(client.getMSET()));
			}
		}
		
		public boolean moveCursor(CursorData cd) {
			if (cd == null) {
				return false;
			}
			return getHLManager().move(cd.getID(), ((MSETCursorData)cd).getStart(client.getMSET()), ((MSETCursorData)cd).getEnd(client.getMSET()));
		}
		
		/**
		 * Pausing outgoing edits also stops local cursor updates from being sent.
		 */
		public void send(int type, CursorData cd) {
			if (client.isSendingLocals()) {
				super.send(type, cd);
			}
		}
	}
}
