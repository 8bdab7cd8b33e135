/*
 * Rebases an edit made against an older history onto the current one. Each transform starts at the
 * edit's historyID, walks the later entries through getEdit up to getHistorySize, and shifts the
 * edit's offset, trimming its length for ranges, by each entry's effect. At the end the new
 * offset, length and history ID are written back into the edit. The subclass supplies the history
 * and calls these before applying the edit.
 */
package document.centralized;

import util.Util;

public abstract class EditTransformer {
	
	/** get the history size currently visible by the implementing class */
	abstract int getHistorySize();
	/** get the requested edit from the currently visible history */
	abstract CentralEdit getEdit(int n);

	public synchronized void transformInsert(CentralEdit edit){
		int i = edit.getHistoryID();
		int n = getHistorySize();
		int o = edit.getOffset();
		CentralEdit ne;
		int le;
		String str;
		Util.debugln("transformInsertIn: " + edit);
		while(n>i){
			ne = getEdit(i);
			// An entry starting after the insertion point cannot move it.
			if(ne.getOffset()>o)
				i++;
				
			else switch(ne.getType()){
				// An insert at or before o pushes it right, and on equal offsets the
				// earlier-sequenced insert comes first: o=5 after "abc" inserted at 2 becomes 8.
				case CentralEdit.INSERT:
					str = ne.getText();
					i++;
					o += str.length();
					break;
				case CentralEdit.REMOVE:
					if(ne.getOffset()+ne.getLength()<=o){
						i++;
						o -= ne.getLength();
					} else {
						i++;
						// The insertion point lay inside removed text, so it moves to the
						// removal's start: removing 4 at 3 takes o=5 to 3.
						o = ne.getOffset();
					}
					break;
				case CentralEdit.REPLACE:
					str = ne.getText();
					le = str.length();
					if(ne.getOffset()+ne.getLength()<=o){
						
						i++;
						o += le - ne.getLength();
					} else {
						i++;
						// Inside a replaced range the insert goes right after the new text.
						o = ne.getOffset() + le;
					}
					break;
				case CentralEdit.STYLE:
					i++;
					break;
				default:
					Util.debugln("EditTransformer: Unreconcilable!\n"+edit);
			}
		}
		edit.setOffset(o);
		edit.setHistoryID(i);
		Util.debugln("transformInsertOut: " + edit);
	}

	public synchronized void transformRemove(CentralEdit edit){
		int i = edit.getHistoryID();
		int n = getHistorySize();
		int o = edit.getOffset();
		int le = edit.getLength();
		CentralEdit ne;
		int nlen;
		int e1o, e1le, e2o, e2le, e2e;
		Util.debugln("transformRemoveIn: " + edit);
		// The walk also ends once nothing is left to remove.
		while(n>i && le>0){
			ne = getEdit(i);
			e1o = ne.getOffset();
			e1le = ne.getLength();
			e2o = o;
			e2le = le;
			e2e = e2o + e2le;
			
			if(e1o>= e2e)
				i++;
			else switch(ne.getType()){
				case CentralEdit.INSERT:
					if(e1o<=o){
						i++;
						o += ne.getText().length();
					} else {
						// A concurrent insert inside the range ends the walk with nothing left to
						// remove.
						i = n;
						le = 0;
					}
					break;
				case CentralEdit.REMOVE:
					if(e1o+e1le<=o){
						i++;
						o -= e1le;
					} else if(e1o<=o){
						if(o+le<=e1o+e1le){
							i = n;
							le = 0;
						} else {
							i++;
							// Trims the front already removed: [5,10) after a removal of [3,7)
							// gives o=3, le=3, the three surviving characters.
							le = o + le - e1o - e1le;
							o = e1o;
						}
					} else {
						if(o+le<=e1o+e1le){
							i++;
							// An earlier removal over the tail keeps only [o, e1o): [5,10) against
							// [7,12) keeps 2.
							le = e1o - o;
						} else {
							i++;
							// An earlier removal strictly inside shortens the range by its length:
							// [5,10) against [7,8) keeps 4.
							le = le - ne.getLength();
						}
					}
					break;
				case CentralEdit.REPLACE:
					nlen = ne.getText().length();
					if(e1o+e1le<=o){
						i++;
						o += nlen - e1le;
					} else if(e1o<=o){
						if(o+le<=e1o+e1le){
							i = n;
							le = 0;
						} else {
							i++;
							le = o + le - e1o - e1le;
							// The rest of the range now starts just after the replacement text.
							o = e1o + nlen;
						}
					} else {
						if(o+le<=e1o+e1le){
							i++;
							le = e1o - o;
						} else {
							i = n;
							le = 0;
						}
					}
					break;
				case CentralEdit.STYLE:
					i++;
					break;
				default:
					Util.debugln("EditTransformer: Unreconcilable!\n"+edit);
			}
		}
		edit.setHistoryID(i);
		edit.setOffset(o);
		edit.setLength(le);
		Util.debugln("transformRemoveOut: " + edit);
	}
	
	public synchronized void transformReplace(CentralEdit edit){
		int i = edit.getHistoryID();
		int n = getHistorySize();
		int o = edit.getOffset();
		int le = edit.getLength();
		int lne = 0;
		CentralEdit ne;
		int nlen;
		int e1o, e1le = 0, e1e;
		int e2o, e2le, e2e;
		String str = edit.getText();
		int strlen = str.length();
		Util.debugln("transformReplaceIn: " + edit);
		while(n>i){
			ne = getEdit(i);
			// For an insert the affected span is its new text; for other entries it is their
			// offset and length.
			if(ne.getType() == CentralEdit.INSERT)
				e1e = (e1o = ne.getOffset()) + (lne = ne.getText().length());
			else
				e1e = (e1o = ne.getOffset()) + (e1le = ne.getLength());
			e2o = o;
			e2le = le;
			e2e = e2o + e2le;
			
			// Unlike transformRemove, an entry starting exactly at the range end is still handled
			// below.
			if(e1o>e2e)
				i++;
			else switch(ne.getType()){
				case CentralEdit.INSERT:
					if(e1o<=o){
						i++;
						o += lne;
					} else {
						i++;
						// An insert inside the range sets le to 0, so the new text goes in at o
						// and nothing is removed.
						le = 0;
					}
					break;
				case CentralEdit.REMOVE:
					if(e1e<=o){
						i++;
						o -= e1le;
					} else if(e1o<=o){
						if(e2e<=e1e){
							i++;
							le = 0;
							o = e1o;
						} else {
							i++;
							le = e2e - e1e;
							o = e1o;
						}
					} else {
						if(e2e<=e1e){
							i++;
							le = e1o - o;
						} else {
							i++;
							le = le - e1le;
						}
					}
					break;
				case CentralEdit.REPLACE:
					nlen = ne.getText().length();
					if(e1e<=o){
						i++;
						o += nlen - e1le;
					} else if(e1o<=o){
						if(e2e<=e1e){
							i++;
							le = 0;
							// Fully covered by an earlier replace, the text goes just after that
							// replacement and removes nothing.
							o = e1o + nlen;
						} else {
							i++;
							le = e2e - e1e;
							o = e1o + nlen;
						}
					} else {
						if(e2e<=e1e){
							i++;
							le = e1o - o;
						} else {
							i++;
							le = 0;
						}
					}
					break;
				case CentralEdit.STYLE:
					i++;
					break;
				default:
					Util.warning("EditTransformer: Unreconcilable!\n"+edit,null);
			}
		}
		edit.setHistoryID(i);
		edit.setOffset(o);
		edit.setLength(le);
		Util.debugln("transformReplaceOut: " + edit);
	}

}
