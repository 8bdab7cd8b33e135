/*
 * Holds a shared text as a tree of insert nodes, named by IDs that pair a client number with a
 * counter, so edits can be described by node and index instead of by document offset. Each Node
 * keeps the text of one insert, the Position it was inserted at, and the Positions where later
 * inserts landed inside it. SubNodeView links SubNode slices of those texts into the document
 * order, and it converts between offsets and cursors. Local edits enter by offset and return
 * InsertRef or DeleteRef objects. The insert(InsertRef, String) and delete(DeleteRef[]) methods
 * resolve such refs against this copy, so any node a ref names must already be in editTree.
 */
package xdocument.mset;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.TreeMap;

import util.Util;

public class MSET {

	/**
	 * Maps each Node.ID to its Node, ordered by ID.compareTo; every ref is resolved through this
	 * map.
	 */
	TreeMap editTree;
	SubNodeView subNodeView;
	Node root;
	/**
	 * Owner number given to every node this copy creates; it also decides, through
	 * Cursor.isExtendible, which nodes this copy may extend in place.
	 */
	int clientID;
	/**
	 * Counter for the number part of new IDs; the root takes 0, so the first node this client
	 * creates is numbered 1.
	 */
	int nodeCount=0;

	boolean isDeleteVis;
	boolean isStyleVis;

	/**
	 * Creates a new MSET
	 * @param clientID The id that this client's edit operations will have
	 */
	public MSET(int clientID){
		this.clientID = clientID;
		editTree = new TreeMap();
		// The root has empty text and a Position with no owner node, so it is not registered as an
		// insert inside any other node and its InsertRefs carry a null parent ID.
		root = new Node(new Node.ID(0,nodeCount++),new Node.Position(null,0),"");
		// The view is built after the root exists and before it is registered, and it receives
		// this MSET.
		subNodeView = new SubNodeView(this);
		insertNode(root);
		isDeleteVis = false;
		isStyleVis = true;
	}

	public void insertNode(Node n){
		editTree.put(n.getID(),n);
	}

	public Node getNode(Node.ID id){
		return (Node)editTree.get(id);
	}

	public SubNodeView getSubNodeView(){
		return subNodeView;
	}

	public void setDeleteViewVisible(boolean isDeleteVis){
		this.isDeleteVis = isDeleteVis;
	}
	
	public DeleteRef[] getDeleteRefs(){
		LinkedList l = subNodeView.getAllDeletes();
		return (DeleteRef[])l.toArray(new DeleteRef[l.size()]);
	}

	public boolean isDeleteViewVisible(){
		return isDeleteVis;
	}

	public EditRef[] setStyleViewVisible(boolean isStyleVis){
		this.isStyleVis = isStyleVis;
		return null;
	}

	public boolean isStyleViewVisible(){
		return isStyleVis;
	}

	public SubNode.Cursor getCursor(int offset){
		return subNodeView.getCursor(offset);
	}

	public int getOffset(SubNode.Cursor cursor){
		return subNodeView.getOffset(cursor);
	}

	/**
	 * Inserts str at a flat document offset and returns the ref that describes the edit to other
	 * copies.
	 */
	public InsertRef insert(int offset, String str){
		Util.debugln("MSET.insert(offset="+offset+",  '"+str+"')");
		SubNode.Cursor cursor = getCursor(offset);
		Util.debugln(cursor);
		// Appending at the end of a node this client owns only grows that node. For example, with
		// text "abc" and the cursor at index 3, client 1 extends its own node u1n2, while client 2
		// creates a new node.
		if(cursor.isExtendible(clientID)){
			cursor.getSubNode().extend(str);
			Util.debugln("EXTENDED -> "+cursor);
			// The ref's index is the node length before the append, which is what the receiving
			// copy checks against the end of its last subnode.
			return new InsertRef(cursor,true);
		}else{
			Node curNode = cursor.getSubNode().getNode();
			// An insert at an index that already has a position joins it, so that position keeps
			// every insert made there.
			Node.Position pos = curNode.getInsertPosition(cursor.getIndex());
			if(pos==null) pos = new Node.Position(curNode,cursor.getIndex());
			// Taking the ID from nodeCount++ gives each node from this client a distinct number.
			Node.ID newID = new Node.ID(clientID,nodeCount++);
			Node newNode = new Node(newID,pos,str);
			insertNode(newNode);
			SubNode newSN = newNode.getSubNodeSet().getFirst();
			Util.debugln("NEW -> "+newSN);
			Util.debugln("SubNodeView.insertSplit("+cursor+",  "+newSN+")");
			
			SubNode cursorSN = cursor.getSubNode();
			// Splicing depends on where the cursor sits in its subnode. For a subnode covering
			// indices 3..7, index 3 with a local previous gives insertBefore, index 7 with a local
			// next gives insertAfter, and index 5 splits the subnode around the new one.
			if(cursor.getIndex()==cursorSN.getStart() && cursorSN.getLocalPrevious()!=null){
				subNodeView.insertBefore(newSN,cursorSN);
			}else if(cursor.getIndex()==cursorSN.getEnd() && cursorSN.getLocalNext()!=null){
				subNodeView.insertAfter(newSN,cursorSN);
			}else{
				subNodeView.insertSplit(cursor,newSN);
			}						
			Util.debugln("   newSN.localPrev="+newSN.getLocalPrevious()+"\n   newSN="+newSN+"\n   newSN.localNext="+newSN.getLocalNext());
			// For a new node the ref's index is the index inside the parent node, and the parent
			// comes from the new node's Position owner.
			return new InsertRef(newSN,cursor.getIndex(),false);
		}		
	}

	/**
	 * Applies an insert received as a ref, so the text lands at the same node and index it had on
	 * the sending copy.
	 */
	public void insert(InsertRef ref, String str){
		Util.debugln("MSET.Insert("+ref+")");
		SubNode.Cursor cursor = ref.toCursor(this);
		Util.debugln(cursor);
		getOffset(cursor);
		// An extension goes onto the last subnode of the named node, the one that ends at the
		// node's text end.
		if(ref.isExtension()){
			SubNode sn = cursor.getSubNode();
			if(!sn.isDeleted()){
				sn.extend(str);					
				Util.debugln("extended-> "+sn);
			}else{
				// When the subnode being extended is deleted, the text is appended first. The
				// subnode is then split at its old end, mid, and sn's delete state is reset to 0
				// afterward, so the appended text is not left marked deleted.
				int mid = sn.getEnd();
				sn.extend(str);
				Util.debugln("SubNodeView.split("+sn+",  "+mid+")");
				subNodeView.split(sn,mid);
				sn.setDeleteState(0);
				Util.debugln("   sn.localPrev="+sn.getLocalPrevious()+"\n   sn="+sn+"\n   sn.localNext="+sn.getLocalNext());
			}
		}else{		
			Node curNode = cursor.getSubNode().getNode();
			Node.Position pos = curNode.getInsertPosition(cursor.getIndex());
			Node newNode;
			// With no Position at this index yet, the node is spliced in the same way as a local
			// insert.
			if(pos==null){
				pos = new Node.Position(curNode,cursor.getIndex());				
				Util.debugln("New-> "+pos);
				newNode = new Node(ref.getNodeID(),pos,str);				
				SubNode newSN = newNode.getSubNodeSet().getFirst();
				Util.debugln("SubNodeView.insertSplit("+cursor+",  "+newSN+")");
				SubNode cursorSN = cursor.getSubNode();
				if(cursor.getIndex()==cursorSN.getStart() && cursorSN.getLocalPrevious()!=null){
					subNodeView.insertBefore(newSN,cursorSN);
				}else if(cursor.getIndex()==cursorSN.getEnd() && cursorSN.getLocalNext()!=null){
					subNodeView.insertAfter(newSN,cursorSN);
				}else{
					subNodeView.insertSplit(cursor,newSN);
				}				
				Util.debugln("   newSN.globalPrev="+newSN.getGlobalPrevious()+"\n   newSN="+newSN+"\n   newSN.globalNext="+newSN.getGlobalNext());
			}else{
				Util.debugln("Clash-> "+pos,true);
				newNode = new Node(ref.getNodeID(),pos,str);
				Util.debugln("SubNodeView.insert("+newNode+")");
				subNodeView.insertClash(newNode);

				SubNode newSN = newNode.getSubNodeSet().getFirst();
				Util.debugln("   newSN.globalPrev="+newSN.getGlobalPrevious()+"\n   newSN="+newSN+"\n   newSN.globalNext="+newSN.getGlobalNext());

			}
			// The node is registered only after it has been linked into the view; later refs that
			// name it rely on this entry.
			insertNode(newNode);
		}
	}

	/**
	 * Deletes len characters from offset pos1; the end cursor lies at pos1+len, so len 0 gives
	 * equal start and end cursors.
	 */
	public DeleteRef[] delete(int pos1, int len){
		Util.debugln("MSET.delete(offset="+pos1+",  len="+len+")");
		SubNode.Cursor startCursor = getCursor(pos1);
		SubNode.Cursor endCursor = getCursor(pos1+len);
		LinkedList l = subNodeView.delete(startCursor,endCursor);		
		return (DeleteRef[])l.toArray(new DeleteRef[l.size()]);
	}

	/**
	 * Turns each received DeleteRef into LocalDeleteRefs on this copy's current subnodes and
	 * concatenates them in the order of drs; an empty array gives an empty result.
	 */
	public LocalDeleteRef[] delete(DeleteRef[] drs){
		Util.debugln("MSET.delete(DeleteRef[])");
		LinkedList l = new LinkedList();
		for(int i=0; i<drs.length; i++){
			l.addAll(drs[i].getUpdate(this));
		}
		return (LocalDeleteRef[])l.toArray(new LocalDeleteRef[l.size()]);
	}	

	//////////////////////
	// DEBUG
	/////////////////////
	
	public String treeToString(){
		// Walks the global chain from the first subnode and appends every subnode's text, deleted
		// ones included, since no delete state is checked.
		StringBuffer strBuf = new StringBuffer();
		SubNode n = subNodeView.getFirst();
		while(n!=null){
			strBuf.append(n.getText());
			n = n.getGlobalNext();
		}
		return strBuf.toString();
	}

	////////////////////
	// AUXILIARY CLASSES
	////////////////////
	protected static class Node implements Serializable {

		ID id; // the ID of this node
		Position position; // the position this node was inserted at
		StringBuffer text; 
		
		/**
		 * Keys are indices into this node's text, so there is at most one Position per index.
		 */
		TreeMap insertPositions; // a mapping from Integer indices to Positions
		SubNodeView.SubNodeSet subNodeSet; // the current state of this node
		
		public Node(ID id, Position p, String str){
			insertPositions = new TreeMap();
			text = new StringBuffer(str);
			// The owner node is fetched here, but its result is not kept.
			p.getOwnerNode();
			this.id = id;
			this.position = p;
			// Registers this node among the inserts at p, where getLeftNeighbor and
			// getRightNeighbor can find it.
			p.addInsert(this);
			// A new node starts as one subnode spanning its whole text, 0 to length().
			SubNode subnode = new SubNode(this,0,length());
			setSubNodeSet(new SubNodeView.SubNodeSet(subnode));
		}

		public String toString(){
			return "MSET$Node[id="+getID()+",text="+getText()+"]";
		}

		public ID getID(){
			return id;
		}

		public Position getPosition(){
			return position;
		}

		public String getText(){
			return text.toString();
		}

		public int length(){
			return text.length();
		}

		public void extend(String s){
			text.append(s);
		}

		public void setSubNodeSet(SubNodeView.SubNodeSet subNodeSet){
			this.subNodeSet = subNodeSet;
		}

		public SubNodeView.SubNodeSet getSubNodeSet(){
			return subNodeSet;
		}

		public SubNode getSubNode(int index){
			return subNodeSet.get(index);
		}

		public TreeMap getInsertPositions(){
			return insertPositions;
		}

		public Position getInsertPosition(int index){
			return (Position)insertPositions.get(new Integer(index));
		}
		
		public void addInsertPosition(Position p){
			insertPositions.put(new Integer(p.getIndex()),p);
		}

		public boolean isOwnedBy(int clientID){
			return getID().getOwner() == clientID;
		}

		protected static class ID implements Serializable, Comparable {

			int number, owner;

			public ID(int owner, int number){
				this.number = number;
				this.owner = owner;
			}

			public int getOwner(){
				return owner;
			}

			public int getNumber(){
				return number;
			}

			/**
			 * Orders by owner first and then by number, so u1n5 comes before u2n0, and u2n1 comes
			 * before u2n4.
			 */
			public int compareTo(Object o){
				ID id = (ID)o;
				int diff = owner-id.getOwner();
				if(diff==0)return number-id.getNumber();
				return diff;				
			}

			/**
			 * Equality matches compareTo returning 0: owner and number must both match.
			 */
			public boolean equals(Object o){
				if(o instanceof ID){
					ID id = (ID)o;
					return id.getOwner()==owner && id.getNumber()==number; 
				}else return false;
			}

			public String toString(){
				return "u"+owner+"n"+number;
			}
		}

		protected static class Position implements Serializable{
			Node owner; // the node that was being edited when this position was generated
			int index;  // the index in the owner node that the edit was made
			TreeMap insertNodes; // a mapping from IDs to the set of inserts at this location
			/**
			 * Creating a Position with a non-null owner registers it in that owner's
			 * insertPositions under its index, replacing any Position already stored there.
			 */
			public Position(Node n, int index){
				this.owner = n;
				this.index = index;
				insertNodes = new TreeMap();
				if(n!=null){
					n.addInsertPosition(this);
				}
			}
			public int getIndex(){
				return index;
			}
			public Node getOwnerNode(){
				return owner;
			}
			public TreeMap getInserts(){
				return insertNodes;
			}
			public Node getInsert(ID id){
				return (Node)insertNodes.get(id);
			}
			public void addInsert(Node n){
				insertNodes.put(n.getID(),n);
			}
			public String toString(){ 
				return "Position"+insertNodes;
			}
			public Iterator iterator(){
				return insertNodes.keySet().iterator();
			}
			// this returns the node that should be left of n in an in-order traversal of the tree
			public Node getLeftNeighbor(Node n){
				Iterator i = iterator();
				Node lastNode = null;
				while(i.hasNext()){
					ID id = (ID)i.next();
					if(n.getID().compareTo(id)>0){
						lastNode = getInsert(id);
					}else{
						return lastNode;
					}
				}			
				return lastNode;
			}
			// this returns the node that should be right of n in an in-order traversal of the tree
			public Node getRightNeighbor(Node n){
				Iterator i = iterator();
				while(i.hasNext()){
					ID id = (ID)i.next();
					if(id.compareTo(n.getID())>0){
						return getInsert(id);
					}
				}
				return null;
			}
		}
	}

	protected static class SubNode implements Serializable{

		/**
		 * Start and end are indices into the node's text, with end exclusive.
		 */
		int start; // the start index of this subNode
		int end; // the end index of this subNode

		/**
		 * Global links give the document order across nodes; local links join the pieces of one
		 * node in text order.
		 */
		SubNode globalPrev;
		SubNode globalNext;
		SubNode localPrev;
		SubNode localNext;

		int deleteState;
		
		Node node; // the parent node that this is a subnode of		

		public SubNode(Node n, int start, int end){
			this.node = n;
			this.start = start;
			this.end = end;
			this.deleteState = 0;
			localNext = localPrev = globalNext = globalPrev = null;
		}

		public Object clone(){
			// The copy shares the node and the four neighbors, but those neighbors still point to
			// the original, not the copy.
			SubNode copy = new SubNode(node,start,end);
			copy.setDeleteState(deleteState);
			copy.setGlobalPrevious(globalPrev);
			copy.setGlobalNext(globalNext);
			copy.setLocalPrevious(localPrev);
			copy.setLocalNext(localNext);
			return copy;
		}

		public void setGlobalNext(SubNode next){
			globalNext = next;
		}
		public void setGlobalPrevious(SubNode prev){
			globalPrev = prev;
		}
		public void setLocalNext(SubNode next){
			localNext = next;
		}
		public void setLocalPrevious(SubNode prev){
			localPrev = prev;
		}

		public SubNode getGlobalNext(){
			return globalNext;
		}
		public SubNode getGlobalPrevious(){
			return globalPrev;
		}
		public SubNode getLocalNext(){
			return localNext;
		}
		public SubNode getLocalPrevious(){
			return localPrev;
		}

		public Node getNode(){
			return node;
		}

		/**
		 * Appends to the node's text and moves only this subnode's end, so for a subnode 2..5,
		 * extending by "xy" gives 2..7; other subnodes of the node keep their bounds.
		 */
		public void extend(String s){
			node.extend(s);
			setEnd(getEnd()+s.length());			
		}

		public int length(){
			return end-start;
		}

		public String getText(){
			return getNode().getText().substring(start,end);
		}

		public int getStart(){
			return start;
		}

		public void setStart(int start){
			this.start = start;
		}

		public int getEnd(){
			return end;
		}

		public void setEnd(int end){
			this.end = end;
		}

		public void setDeleteState(int s){
			deleteState = s;
		}

		public int getDeleteState(){
			return deleteState;
		}

		public boolean isDeleted(){
			// Odd delete states count as deleted: 1 and 3 are deleted, 0 and 2 are not.
			return deleteState%2==1;
		}

		// an end marker is a zero-width subnode ending at the end
		// of the node's text
		public boolean isEndMarker(){
			return getLocalPrevious()!=null && getLocalNext()==null
					&& getEnd()==getNode().length()
					&& length()==0;
		}

		/**
		 * The root's single subnode, 0..0 with no local previous, satisfies this test.
		 */
		public boolean isStartMarker(){
			return getLocalPrevious()==null
					&& getStart()==0 
					&& length()==0;
		}

		public String toString(){
			return (isEndMarker()?"}":"")+getNode().getID()+(isDeleted()?".x":"")+(isEndMarker()?"":"["+getText()+"]");
		}

		public static class Cursor{
			SubNode subNode; // the SubNode this cursor is pointing towards
			int index; 		// the index into this Node's text that this cursor is pointing towards
			public Cursor(SubNode n, int i){
				index = i;
				subNode = n;
			}
			public SubNode getSubNode(){
				return subNode;
			}
			public void setSubNode(SubNode n){
				subNode = n;
			}
			public int getIndex(){
				return index;
			}
			public void setIndex(int i){
				index = i;
			}
			/**
			 * The cursor must sit at the very end of the node's text on a subnode that is not an
			 * end marker, and the node's ID owner must equal clientID.
			 */
			public boolean isExtendible(int clientID){
				return !subNode.isEndMarker() && getIndex()==subNode.getNode().length() 
					&& subNode.getNode().isOwnedBy(clientID);
			}
			public String toString(){
				return "Cursor["+subNode+",index="+index+"]";
			}
		}		
	}

	public static abstract class EditRef implements Serializable{
		Node.ID nodeID;
		int index;

		public void setNodeID(Node.ID id){
			nodeID = id;
		}

		public void setIndex(int index){
			this.index = index;
		}

		public Node.ID getNodeID(){
			return nodeID;
		}

		public int getIndex(){
			return index;
		}

		/**
		 * Returns null when the node is missing from editTree or its subnode set has nothing for
		 * this index. The cursor reuses the same index that selected the subnode.
		 */
		public SubNode.Cursor toCursor(MSET mset){
			Node n = mset.getNode(getNodeID());
			if(n==null){
				// this node is no longer in the tree
				return null;
			}
			SubNode sn = n.getSubNode(getIndex());
			if(sn==null){
				// this subnode is no longer in the tree
				return null;
			}
			return new SubNode.Cursor(sn,getIndex());
		}

		public int toOffset(MSET mset){
			return mset.getSubNodeView().getOffset(toCursor(mset));
		}

	}

	public static class SelectRef extends EditRef{
		Node.ID endNodeID;
		int endIndex;

		/**
		 * Both ends are stored as node ID plus index, so a selection can span two different nodes.
		 */
		public SelectRef(SubNode.Cursor sCursor, SubNode.Cursor eCursor){
			setNodeID(sCursor.getSubNode().getNode().getID());
			setIndex(sCursor.getIndex());
			this.endNodeID = eCursor.getSubNode().getNode().getID();
			this.endIndex = eCursor.getIndex();
		}

		/**
		 * Only the end is checked here; the start is resolved separately by toCursor.
		 */
		public boolean isValid(MSET mset){
			return toEndCursor(mset)!=null;
		}

		public SubNode.Cursor toEndCursor(MSET mset){
			Node n = mset.getNode(endNodeID);
			if(n==null){
				// this node is no longer in the tree
				return null;
			}
			SubNode sn = n.getSubNode(endIndex);
			if(sn==null){
				// this subnode is no longer in the tree
				return null;
			}
			return new SubNode.Cursor(sn,endIndex);
		}

		public int toStartOffset(MSET mset){
			return toOffset(mset);
		}

		public int toEndOffset(MSET mset){
			return mset.getSubNodeView().getOffset(toEndCursor(mset));
		}

		public String toString(){
			return super.toString()+"["+getNodeID()+",s="+getIndex()+","+endNodeID+",e="+endIndex+"]";
		}
	}

	public static class InsertRef extends EditRef implements Cloneable {

		Node.ID parentNodeID;
		boolean isExtension;
		int hash;

		/**
		 * The parent is the node that owned the Position where the new node was inserted; for a
		 * node inserted at the root's Position it is the root's ID, and for the root itself it is
		 * null.
		 */
		public InsertRef(SubNode sn, int i, boolean ie){
			hash = ("ins-p"+getParentNodeID()+"n"+getNodeID()+"i"+i+"e"+ie).hashCode();
			Node.Position pos = sn.getNode().getPosition();
			Node parentNode = pos.getOwnerNode();
			setParentNodeID(parentNode==null?null:parentNode.getID());
			setNodeID(sn.getNode().getID());
			setIndex(i);
			setIsExtension(ie);
		}

		public InsertRef(SubNode.Cursor cursor, boolean isExt){
			this(cursor.getSubNode(),cursor.getIndex(),isExt);
		}

		public InsertRef(SubNode.Cursor cursor){
			this(cursor,false);
		}

		public void setParentNodeID(Node.ID id){
			parentNodeID = id;
		}

		public Node.ID getParentNodeID(){
			return parentNodeID;
		}

		public boolean isExtension(){
			return isExtension;
		}

		public void setIsExtension(boolean isExt){
			isExtension = isExt;
		}

		public SubNode.Cursor toCursor(MSET mset){
			SubNode sn;
			if(isExtension()){
				// An extension names the growing node itself, and its index should equal the end
				// of that node's last subnode; a mismatch is only logged as a warning.
				sn = mset.getNode(getNodeID()).getSubNodeSet().getLast();		
				if(getIndex()!=sn.getEnd()){
					Util.warning("InsertRef.toCursor - "+sn+"\n "+getIndex()+" != "+sn.getEnd(),null);
				}
			}else{
				// A non-extension names the parent, and the index selects which of the parent's
				// subnodes holds the insertion point.
				sn = mset.getNode(getParentNodeID()).getSubNode(getIndex());
			}
			return new SubNode.Cursor(sn,getIndex());
		}

		/**
		 * A new insert's offset is taken at index 0 of the node's first subnode; an extension's
		 * offset is taken at the stored index on the last subnode.
		 */
		public int toOffset(MSET mset){
			Node n = mset.getNode(getNodeID());
			SubNode.Cursor cursor;
			if(!isExtension()){
				cursor = new SubNode.Cursor(n.getSubNodeSet().getFirst(),0);
			}else{
				cursor = new SubNode.Cursor(n.getSubNodeSet().getLast(),getIndex());
			}
			return mset.getSubNodeView().getOffset(cursor);
		}

		/**
		 * The hash field is not compared, only the node ID, parent ID, index and extension flag,
		 * with null IDs equal only to null.
		 */
		public boolean equals(Object obj){
			if(obj instanceof InsertRef){
				InsertRef iref = (InsertRef)obj;
				return	(iref.getNodeID()==null?getNodeID()==null:iref.getNodeID().equals(getNodeID())) &&
									(iref.getParentNodeID()==null?getParentNodeID()==null:iref.getParentNodeID().equals(getParentNodeID())) &&
									iref.getIndex()==getIndex() &&
									iref.isExtension==isExtension();
			}else{
				return false;
			}
		}

		public Object clone() throws CloneNotSupportedException{
			return super.clone();
		}
		
		public String toString(){
			return "InsertRef[parent="+getParentNodeID()+",node="+getNodeID()+",index="+getIndex()+",extend="+isExtension()+"]";
		}

	}

	// abstract class for a reference associated with a range of character
	// that may have different values between start and end
	public static abstract class AttributeEditRef extends EditRef{

		/**
		 * The range starts at the inherited index and ends here, and both ends are in the same
		 * node, the one named by nodeID.
		 */
		int endIndex;
		int key;

		public int getKey(){
			return key;
		}

		public void setKey(int key){
			this.key = key;
		}

		/**
		 * Selects the slot in the attribute set from the key; for a DeleteRef the size is 2, so
		 * key 5 gives index 1.
		 */
		public int getValueIndex(){
			return getKey() % getAttributeSetSize();
		}

		// the number of elements in this reference's attribute set, where the
		// attribute for a given key is set to be attributeSet[key%attributeSetSize]
		public abstract int getAttributeSetSize();

		public void setStartIndex(int i){
			setIndex(i);
		}

		public int getStartIndex(){
			return getIndex();
		}

		public void setEndIndex(int i){
			endIndex = i;
		}

		public int getEndIndex(){
			return endIndex;
		}

		public SubNode.Cursor toStartCursor(MSET mset){
			return toCursor(mset);
		}

		public SubNode.Cursor toEndCursor(MSET mset){
			Node n = mset.getNode(getNodeID());
			if(n==null){
				// this node is no longer in the tree
				return null;
			}
			SubNode sn = n.getSubNode(endIndex);
			if(sn==null){
				// this subnode is no longer in the tree
				return null;
			}
			return new SubNode.Cursor(sn,getEndIndex());
		}

		public int toStartOffset(MSET mset){
			return toOffset(mset);
		}

		public int toEndOffset(MSET mset){
			return mset.getSubNodeView().getOffset(toEndCursor(mset));
		}

		public String toString(){
			return super.toString()+"["+getNodeID()+",s="+getStartIndex()+",e="+getEndIndex()+"]";
		}

		/**
		 * Refs are equal when node ID, key, start and end all match; the hash fields of subclasses
		 * are not compared.
		 */
		public boolean equals(Object obj){
			if(obj instanceof AttributeEditRef){
				AttributeEditRef aref = (AttributeEditRef)obj;
				return	(aref.getNodeID()==null?getNodeID()==null:aref.getNodeID().equals(getNodeID())) &&
									aref.getKey()==getKey() &&
									aref.getStartIndex()==getStartIndex() &&
									aref.getEndIndex()==getEndIndex();
			}else{
				return false;
			}
		}

	}

	public static class LocalDeleteRef extends DeleteRef{

		/**
		 * Points at this copy's SubNode object directly, so its cursors skip the ID lookup that
		 * DeleteRef performs.
		 */
		SubNode subNode;

		public LocalDeleteRef(SubNode subNode, int start, int end){
			super(subNode,start,end);
			this.subNode = subNode;
		}

		/**
		 * Deletes the stored range within the held subnode through the view.
		 */
		public void apply(MSET mset){
			mset.getSubNodeView().delete(subNode,getIndex(),getEndIndex());
		}

		public SubNode.Cursor toStartCursor(MSET mset){
			return new SubNode.Cursor(subNode,getIndex());
		}

		public SubNode.Cursor toEndCursor(MSET mset){
			return new SubNode.Cursor(subNode,getEndIndex());
		}

		public int toStartOffset(MSET mset){
			return mset.getSubNodeView().getOffset(toStartCursor(mset));
		}

		public int toEndOffset(MSET mset){
			return mset.getSubNodeView().getOffset(toEndCursor(mset));
		}

		public String toString(){
			return "LocalDeleteRef["+subNode+", s="+getIndex()+", e="+getEndIndex()+"]";
		}

	}

	public static class DeleteRef extends AttributeEditRef {

		int hash;

		public DeleteRef(SubNode node, int start, int end){
			setNodeID(node.getNode().getID());
			setIndex(start);
			setEndIndex(end);
		}

		public DeleteRef(SubNode node, int start, int end, int key){
			this(node,start,end);
			setKey(key);
		}

		public int getAttributeSetSize(){
			return 2;
		}

		/**
		 * Resolves both ends on this copy through the ID lookup and asks the view for the matching
		 * local pieces.
		 */
		public LinkedList getUpdate(MSET map){
			Util.debugln("DeleteRef.getUpdate("+this+")");
			return map.getSubNodeView().getLocalDeleteRefs(toStartCursor(map),toEndCursor(map));
		}

		public boolean equals(Object o){
			if(o instanceof DeleteRef){
				DeleteRef dref = (DeleteRef)o;
				return super.equals(o);
			}else{
				return false;
			}
		}

		public String toString(){
			return "DeleteRef["+getNodeID()+", s="+getIndex()+", e="+getEndIndex()+", k="+getKey()+"]";
		}

	}

	public static class StyleRef extends AttributeEditRef{

		/**
		 * Field initializers run before the constructor body, so the four-argument constructor
		 * computes the hash again once the node, range and key are set.
		 */
		int hash = ("style-n"+getNodeID()+"s"+getStartIndex()+"e"+getEndIndex()+"k"+getKey()).hashCode();

		public StyleRef(SubNode node, int start, int end){
			setNodeID(node.getNode().getID());
			setIndex(start);
			setEndIndex(end);
		}

		public StyleRef(SubNode node, int start, int end, int key){
			this(node,start,end);
			setKey(key);
			hash = ("style-n"+getNodeID()+"s"+getStartIndex()+"e"+getEndIndex()+"k"+getKey()).hashCode();
		}

		public int getAttributeSetSize(){
			return 0;
		}

		public boolean equals(Object o){
			if(o instanceof StyleRef){
				StyleRef sref = (StyleRef)o;
				return super.equals(o);
			}else{
				return false;
			}
		}

	}

}
