/*
 * Keeps a shared text as a tree of nodes, each owned by a client ID, and turns offset-based edits
 * into node-relative references that an MSET lacking those nodes can replay through the MSETEdit
 * overloads. Every node hangs at a Position, which is an index inside its parent's text, and is
 * indexed by ID in a sorted map. Its visible pieces are SubNodes, which the SubNodeView links in
 * document order and cuts when text lands inside them. A local insert or delete resolves an offset
 * to a cursor through the view, changes the tree and returns an InsertRef or DeleteRefs. The
 * reference classes turn node IDs and indexes back into cursors and offsets, so none of them
 * except LocalDeleteRef holds a SubNode directly.
 */
package document.mset;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.TreeMap;

import util.Util;

/**
 * editTree maps each Node.ID to its Node. A TreeMap orders keys by ID.compareTo, owner first and
 * then number, so lookups here go through compareTo and not through hashing.
 */
public class MSET {
//-----------------------------------------------------------------------------

	TreeMap editTree;
    /**
     * Holds the document-ordered chain of SubNodes; every offset-to-cursor and cursor-to-offset
     * conversion and every change to the visible order in this class goes through it.
     */
    SubNodeView subNodeView;
    /**
     * Root node with owner 0, number 0, an ownerless Position and empty text; because its Position
     * has no owner, an InsertRef built on it gets a null parent ID.
     */
    Node root;
    /**
     * Next number for IDs built here. The root takes 0, so the first node this client creates is
     * numbered 1. Nodes added by insert(MSETEdit) keep the ID carried in the edit and leave this
     * counter unchanged.
     */
    int nodeCount = 0;
    /**
     * Stamped as owner on every ID that insert(int, String) creates, and passed to
     * Cursor.isExtendible so that a client only grows nodes it owns.
     */
    int clientID;
    /**
     * Visibility flags; in this class they are only stored and read back.
     */
    boolean isDeleteVis;
    boolean isStyleVis;

//-----------------------------------------------------------------------------
    public MSET(int clientID) {
        this.clientID = clientID;
        editTree = new TreeMap();
        // nodeCount++ hands 0 to the root and leaves 1 for the first local node. The root exists
        // before SubNodeView is constructed with this MSET, and is then put in editTree like any
        // other node.
        root = new Node(new Node.ID(0, nodeCount++), new Node.Position(null, 0), "");
        subNodeView = new SubNodeView(this);
        insertNode(root);
        isDeleteVis = false;
        isStyleVis = true;
    }
//-----------------------------------------------------------------------------
     public void insertNode(Node node) {
        // TreeMap.put overwrites, so a node stored under an equal ID replaces the earlier one.
        editTree.put(node.getID(), node);
    }
//-----------------------------------------------------------------------------
    public Node getNode(Node.ID id) {
        // Returns null when no node has this ID; EditRef.toCursor relies on that to report a
        // reference it cannot resolve.
        return (Node) editTree.get(id);
    }
//-----------------------------------------------------------------------------
    public SubNodeView getSubNodeView() {
        return subNodeView;
    }
//-----------------------------------------------------------------------------
    public void setDeleteViewVisible(boolean isDeleteVis) {
        this.isDeleteVis = isDeleteVis;
    }
//-----------------------------------------------------------------------------
    public DeleteRef[] getDeleteRefs() {
        // Copies every delete the view currently reports into a typed array; an empty list yields
        // a zero-length array.
        LinkedList delList = subNodeView.getAllDeletes();
        return (DeleteRef[]) delList.toArray(new DeleteRef[delList.size()]);
    }
//-----------------------------------------------------------------------------
    public boolean isDeleteViewVisible() {
        return isDeleteVis;
    }
//-----------------------------------------------------------------------------
    public EditRef[] setStyleViewVisible(boolean isStyleVis) {
        this.isStyleVis = isStyleVis;
        // Only stores the flag; the returned array is always null.
        return null;
    }
//-----------------------------------------------------------------------------
    public boolean isStyleViewVisible() {
        return isStyleVis;
    }
//-----------------------------------------------------------------------------
    /**
     * Insert the string 's' at offset 'offset'.
     * @return an object representing the insert.
     */
    public MSET.InsertRef insert(int offset, String s) {
    	Util.debugln("MSET.insert(offset=" + offset + ",  '" + s + "')");
        // The view turns the flat document offset into a SubNode plus an index into that SubNode's
        // node text; from here on, indexes are node-relative, not document offsets.
        MSET.SubNode.Cursor cursor = subNodeView.getCursor(offset);
        Util.debugln(cursor);
        // Typing at the very end of a node this client owns appends to that node. Example: client
        // 1 owns u1n3 with text "ab" and the cursor index is 2; isExtendible holds, the text
        // becomes "ab"+s, and the InsertRef records index 2, the end before the append.
        if (cursor.isExtendible(clientID)) { // EXTEND node
            cursor.getSubNode().extend(s);
            Util.debugln("EXTENDED -> " + cursor);
            // The cursor still holds the pre-append index, which InsertRef.toCursor later compares
            // with the end of the node's last SubNode on the receiving side.
            return new InsertRef(cursor, true);
        } else { // CREATE node
        	
        	// Node Level Processing
        	//=====================
        	Node parentNode = cursor.getSubNode().getNode();
        	// An index that already has a position in the parent's insertPositions keeps it, with
        	// every insert made there; else the Position constructor registers a new one.
        	Node.Position position = parentNode.getInsertPosition(cursor.getIndex());
        	if (position == null) position = new Node.Position(parentNode, cursor.getIndex()); 
        	// The new ID pairs this client with the next counter value, so IDs made by clients
        	// with different clientIDs cannot coincide.
        	MSET.Node.ID id = new MSET.Node.ID(clientID, nodeCount++);
            // The Node constructor adds the new node to the Position's insert map and gives it one
            // SubNode spanning its whole text, which is read back just below.
            Node newNode = new Node(id, position, s);
            insertNode(newNode);            
        	
        	// SubNode View Processing
            //========================
            MSET.SubNode newSN = newNode.getSubNodeSet().getFirst();
            Util.debugln("NEW -> " + newSN);
            Util.debugln("SubNodeView.insertSplit("+ cursor +",  " + newSN + ")");
            
            MSET.SubNode sn = cursor.getSubNode();
            // At the start of a SubNode with a local predecessor, the new piece goes before it. At
            // the end of a SubNode with a local successor, it goes after it. Every other case,
            // including an index strictly inside the SubNode, splits around the cursor. Example:
            // sn covers 2..5; index 2 goes before, index 5 goes after, and index 3 splits.
            if ((cursor.getIndex() == sn.getStart())&&(sn.getLocalPrevious()!=null)) {
            	// Insert before
            	subNodeView.insertBefore(newSN, sn);                
            } else  if ((cursor.getIndex() == sn.getEnd())&&(sn.getLocalNext()!=null)) {
                // Insert after
                subNodeView.insertAfter(newSN, sn);                
            } else {
                // Split
                subNodeView.insertSplit(cursor, newSN);
            }
            
            Util.debugln("   newSN.localPrev=" + newSN.getLocalPrevious() + "\n"+
                    "   newSN=" + newSN + "\n"+
                    "   newSN.localNext=" + newSN.getLocalNext());
            
            // The reference names the new node, its parent (the cursor's node) and the index in
            // the parent, so a receiver can find the same insert point without document offsets.
            return new InsertRef(newSN, cursor.getIndex(), false);
            
        }
    }
//-----------------------------------------------------------------------------
    /**
     * Apply an edit which represents an insert to this MSET.
     */
    public void insert(MSETEdit edit) {
        // The edit must carry an InsertRef; any other reference type makes this cast throw
        // ClassCastException.
        MSET.InsertRef editRef = (MSET.InsertRef) edit.getEditRef();
        Util.debugln("MSET.Insert(MSETEdit->" + editRef + ")");

        // For an extension the cursor lands on the extended node's last SubNode; otherwise it
        // lands on the parent's SubNode that covers the stored index.
        MSET.SubNode.Cursor cursor = editRef.toCursor(this);
        Util.debugln(cursor);
        subNodeView.getOffset(cursor);
        MSET.SubNode sn;
        MSET.Node.Position insPos;
        MSET.Node newNode;

        if (editRef.isExtension()) {
            // Extend SubNode
        	sn = cursor.getSubNode();
            // A live SubNode grows in place, and extend keeps the node text and this SubNode's end
            // in step.
            if (!sn.isDeleted())
            {
                sn.extend( edit.getText() );
                Util.debugln("extended-> "+sn);
            }
            else // the subnode was deleted
            {
                // The end has to be read before extend moves it, because it marks the boundary
                // between the deleted text and the newly appended text.
                int splitIndex = sn.getEnd();
                sn.extend( edit.getText() );
                
                Util.debugln("SubNodeView.split("+sn+",  " + splitIndex + ")");
                // Splitting at the old end puts the deleted characters and the appended ones in
                // separate SubNodes, so the two can carry different delete states.
                subNodeView.split(sn, splitIndex); 
                sn.setDeleteState(0);
                
                Util.debugln("   sn.localPrev=" + sn.getLocalPrevious() + "\n"+
                        "   sn=" + sn + "\n"+
                        "   sn.localNext=" + sn.getLocalNext());

            }
        } else { // not an extension

            Node parentNode = cursor.getSubNode().getNode();
            Node.Position position = null;
            // A Position already registered at this index means a node was inserted at this same
            // spot before; that case goes to the view's clash handling instead of a plain
            // placement.
            insPos = parentNode.getInsertPosition(cursor.getIndex());

            if (insPos==null) { // No clash

            	// Node Level Processing
            	//======================
                insPos = new Node.Position(parentNode, cursor.getIndex());
                Util.debugln("New-> " + insPos);
                // The node keeps the ID from the reference instead of taking a new one, so later
                // references that name it resolve to this node.
                newNode = new Node(editRef.getNodeID(), insPos, edit.getText());
                
                
            	// SubNode View Processing
                //========================
                MSET.SubNode newSN = newNode.getSubNodeSet().getFirst();
                Util.debugln("SubNodeView.insertSplit(" + cursor + ",  " + newSN + ")");
                
                sn = cursor.getSubNode();
                // Same placement rule as the local insert: before, after or split, depending on
                // where the index falls in the cursor's SubNode.
                if ((cursor.getIndex() == sn.getStart())&&(sn.getLocalPrevious()!=null)) {
                	// Insert before
                	subNodeView.insertBefore(newSN, sn);                
                } else  if ((cursor.getIndex() == sn.getEnd())&&(sn.getLocalNext()!=null)) {
                    // Insert after
                    subNodeView.insertAfter(newSN, sn);                
                } else {
                    // Split
                    subNodeView.insertSplit(cursor, newSN);
                }
                

                Util.debugln(
                		"   newSN.globalPrev=" + newSN.getGlobalPrevious() + "\n" +
                        "   newSN=" + newSN + "\n" +
                        "   newSN.globalNext=" + newSN.getGlobalNext());
                
            } else { // Clash!
            	
            	// Node Level Processing
            	//======================
                Util.debugln("Clash-> " + insPos);
                // Joining the existing Position adds the node to that Position's ID-sorted insert
                // map, so its neighbours by ID, as getLeftNeighbor and getRightNeighbor compute
                // them, are already defined when insertClash runs.
                newNode = new Node(editRef.getNodeID(), insPos, edit.getText());                             
                

            	// SubNode View Processing
                //========================
                Util.debugln("SubNodeView.insert("+newNode+")");
                // insertClash receives the whole node, whose Position is already set, rather than
                // a cursor.
                subNodeView.insertClash(newNode);
                
        		MSET.SubNode newSN = newNode.getSubNodeSet().getFirst();
                Util.debugln("   newSN.globalPrev=" + newSN.getGlobalPrevious() + "\n" +
                        "   newSN=" + newSN + "\n" +
                        "   newSN.globalNext=" + newSN.getGlobalNext());

                
            }//endif - no Clash
            // The new node is registered only after the view has placed it, in both the clash and
            // no-clash paths; an extension adds no node.
            insertNode(newNode);
        }// endif - not an extension
    }
//-----------------------------------------------------------------------------
    public MSET.DeleteRef[] delete(int start, int len) {

        Util.debugln("MSET.delete(offset=" + start + ",  len=" + len + ")");

        // Both ends become cursors before anything changes, so start+len refers to the text as it
        // was. With len 0, both cursors denote the same point.
        SubNode.Cursor startCursor = subNodeView.getCursor(start);
        SubNode.Cursor endCursor = subNodeView.getCursor(start+len);

        // The view marks the range and reports what it marked as DeleteRefs, which are copied into
        // a typed array for the caller.
        LinkedList deleteRefs = subNodeView.delete(startCursor, endCursor);

        return (DeleteRef[]) deleteRefs.toArray(new DeleteRef[deleteRefs.size()]);
    }
//-----------------------------------------------------------------------------
    /**
     * Replace the delete refs of the edit by the matching local delete refs.
     */
    public void delete(MSETEdit edit) {
        Util.debugln("MSET.delete(MSETEdit)");

        // The edit must hold a DeleteRef array; each entry names one node and an index range
        // inside that node's text.
        MSET.DeleteRef[] delRefs = (MSET.DeleteRef[]) edit.getEditRef();
        LinkedList updateDelRefs = new LinkedList();

        // collect the local delete refs for each delete ref
        for (int i = 0; i < delRefs.length; i++) {
            // Each DeleteRef can yield any number of local references; the lists are appended in
            // input order.
            updateDelRefs.addAll(delRefs[i].getUpdate(this));
        }

        // The edit now holds LocalDeleteRefs bound to SubNodes of this MSET; LocalDeleteRef.apply
        // is what passes each range to the view's delete.
        edit.setEditRef((MSET.LocalDeleteRef[]) updateDelRefs.toArray(new LocalDeleteRef[updateDelRefs.size()]));
    }
//-----------------------------------------------------------------------------
    public String treeToString() {
        StringBuffer b = new StringBuffer();
        // Walks the global chain from the view's first SubNode and appends each SubNode's text; no
        // delete check is made, so deleted text is included.
        for (SubNode sn = subNodeView.getFirst(); sn != null; sn = sn.getGlobalNext()) {
            b.append(sn.getText());
        }
        return b.toString();
    }
//=============================================================================

//=============================================================================
    protected static class Node implements Serializable {
//-----------------------------------------------------------------------------
        ID id;
        /**
         * Where this node hangs: the parent node and an index in the parent's text. The root's
         * Position has no owner.
         */
        Position position;
        /**
         * Full text of the node, which the shown code only ever appends to; SubNodes show slices
         * of it by start and end.
         */
        StringBuffer text;
        /**
         * The SubNodes that together show this node's text; the constructor starts it with a
         * single SubNode spanning the whole text.
         */
        SubNodeView.SubNodeSet subNodeSet;
        /**
         * Maps an Integer index in this node's text to the Position holding the nodes inserted
         * there.
         */
        TreeMap insertPositions;
//-----------------------------------------------------------------------------
        public Node(ID id, Position position, String text) {
            insertPositions = new TreeMap();
            this.text = new StringBuffer(text);
            position.getOwnerNode();
            this.id = id;
            this.position = position;
            // The node enters its Position's insert map during construction, so the Position sees
            // it before the caller registers it in the MSET.
            position.addInsert(this);
            // The first SubNode spans 0..length, so an empty text gives a zero-length SubNode.
            SubNode sn = new SubNode(this, 0, length());
            setSubNodeSet(new SubNodeView.SubNodeSet(sn));
        }
//-----------------------------------------------------------------------------
        public ID getID() {
            return id;
        }
//-----------------------------------------------------------------------------
        public Position getPosition() {
            return position;
        }
//-----------------------------------------------------------------------------
        public String getText() {
            return text.toString();
        }
//-----------------------------------------------------------------------------
        public int length() {
            return text.length();
        }
//-----------------------------------------------------------------------------
        public void extend(String s) {
            // Only the text grows; SubNode.extend also moves a SubNode's end, which this call
            // alone does not do.
            text.append(s);
        }
//-----------------------------------------------------------------------------
        public void setSubNodeSet(SubNodeView.SubNodeSet subNodeSet) {
            this.subNodeSet = subNodeSet;
        }
//-----------------------------------------------------------------------------
        public SubNodeView.SubNodeSet getSubNodeSet() {
            return subNodeSet;
        }
//-----------------------------------------------------------------------------
        public SubNode getSubNode(int index) {
            // Delegates to the SubNodeSet; EditRef.toCursor treats a null result as an index that
            // no SubNode covers.
            return subNodeSet.get(index);
        }
//-----------------------------------------------------------------------------
        public TreeMap getInsertPositions() {
            return insertPositions;
        }
//-----------------------------------------------------------------------------
        public Position getInsertPosition(int index) {
            // Uses a boxed index as the key and returns null when nothing has been inserted at
            // this index yet.
            return (Position) insertPositions.get(new Integer(index));
        }
//-----------------------------------------------------------------------------
        public void addInsertPosition(Position position) {
            // Keyed by the Position's own index, so a second Position at the same index would
            // replace the first one in this map.
            insertPositions.put(new Integer(position.getIndex()), position);
        }
//-----------------------------------------------------------------------------
        public boolean isOwnedBy(int clientID) {
            // Ownership compares only the owner part of the ID; the root is owned by 0.
            return getID().getOwner() == clientID;
        }
//=============================================================================
        protected static class ID implements Serializable, Comparable {
//-----------------------------------------------------------------------------
            int number;
            /**
             * number counts the nodes of the client held in owner; together the two fields form
             * the key of editTree.
             */
            int owner;
//-----------------------------------------------------------------------------
            public ID(int owner, int number) {
                this.number = number;
                this.owner = owner;
            }
//-----------------------------------------------------------------------------
            public int getOwner() {
                return owner;
            }
//-----------------------------------------------------------------------------
            public int getNumber() {
                return number;
            }
//-----------------------------------------------------------------------------
            public int compareTo(Object o) {
                // Orders by owner first, then by number, using subtraction. Example: u1n5 against
                // u2n0 gives -1, so u1n5 sorts first; u1n3 against u1n7 gives -4.
                ID nID = (ID) o;
                int ownerDiff = owner - nID.getOwner();
                return ownerDiff == 0 ? (number - nID.getNumber()) : ownerDiff;
            }
//-----------------------------------------------------------------------------
            public boolean equals(Object o)
            {
            	// Agrees with compareTo: two IDs are equal exactly when owner and number both
            	// match, and any non-ID object, null included, is unequal.
            	if (o instanceof ID)
            	{
            		ID i = (ID) o;
            		return (i.getOwner() == this.owner) && (i.getNumber() == this.number);
            	}
            	else
            	{
            		return false;
            	}
            }
//-----------------------------------------------------------------------------
            public String toString()
            {
                // Example: owner 2 and number 7 print as u2n7.
                return 'u' + Integer.toString(owner) + 'n' + Integer.toString(number);
            }
        }
//=============================================================================
        protected static class Position implements Serializable {
//-----------------------------------------------------------------------------
            Node owner;
            /**
             * Index in the owner node's text at which the inserted nodes sit.
             */
            int index;
            /**
             * Nodes inserted at this index, keyed and sorted by ID, so the order among several
             * inserts at one spot depends only on their IDs, not on arrival order.
             */
            TreeMap insertNodes;
//-----------------------------------------------------------------------------
            public Position(Node owner, int index) {
                this.owner = owner;
                this.index = index;
                insertNodes = new TreeMap();
                // The root's Position has no owner, so it is registered nowhere.
                if (owner != null) {
                    owner.addInsertPosition(this);
                }
            }
//-----------------------------------------------------------------------------
            public int getIndex() {
                return index;
            }
//-----------------------------------------------------------------------------
            public Node getOwnerNode() {
                return owner;
            }
//-----------------------------------------------------------------------------
            public TreeMap getInserts() {
                return insertNodes;
            }
//-----------------------------------------------------------------------------
            public Node getInsert(ID id) {
                return (Node) insertNodes.get(id);
            }
//-----------------------------------------------------------------------------
            public void addInsert(Node node) {
                insertNodes.put(node.getID(), node);
            }
//-----------------------------------------------------------------------------
            public String toString() {
                // Example: inserts u1n2 and u2n1 print as Position[ u1n2u2n1 ].
                String returnString = "Position[ ";
                Iterator iter = iterator();
                while (iter.hasNext()) {
                    returnString += iter.next();
                }
                returnString += " ]";
                return returnString;
            }
//-----------------------------------------------------------------------------
            public Iterator iterator() { // of IDs
                // IDs come out in compareTo order, owner first.
                return insertNodes.keySet().iterator();
            }
//-----------------------------------------------------------------------------
            public Node getLeftNeighbor(Node newNode) {
                ID currentID;
                Node leftNeighbor = null;
                // Scans IDs in ascending order, keeps the last one smaller than the new node's ID,
                // and stops at the first one that is not smaller. Example: with inserts u1n2, u2n1
                // and u3n4 and new node u2n1, the result is u1n2; a new node smaller than all of
                // them gives null.
                for (Iterator iter = this.iterator(); iter.hasNext();) {
                    currentID = (ID) iter.next();
                    if (newNode.getID().compareTo(currentID) > 0) {
                        leftNeighbor = getInsert(currentID);
                    } else {
                        break;
                    }
                }
                return leftNeighbor;
            }
//-----------------------------------------------------------------------------
            public Node getRightNeighbor(Node newNode) {
                ID currentID;
                // Returns the first ID greater than the new node's. With the same inserts and u2n1
                // this is u3n4, and for the largest ID it is null. The node itself, already in the
                // map, compares equal and is skipped.
                for (Iterator iter = this.iterator(); iter.hasNext();) {
                    currentID = (ID) iter.next();
                    if (currentID.compareTo(newNode.getID()) > 0) {
                        return getInsert(currentID);
                    }
                }
                return null;
            }
        }
    }
//=============================================================================
    protected static class SubNode implements Serializable {
//-----------------------------------------------------------------------------
    	
        MSET.SubNode globalPrev;
        /**
         * Global links chain SubNodes in the document order that treeToString walks. Local links
         * are separate, and MSET.insert tests them when choosing between insertBefore and
         * insertAfter.
         */
        MSET.SubNode globalNext;
        MSET.SubNode localPrev;
        MSET.SubNode localNext;
        /**
         * The node whose text this SubNode shows.
         */
        MSET.Node node;
        /**
         * start and end form the half-open range start..end in the node's text, and length is end
         * minus start.
         */
        int start;
        int end;
        /**
         * Parity decides deletion: odd means deleted, so 1 and 3 are deleted while 0 and 2 are
         * not.
         */
        int deleteState;
//-----------------------------------------------------------------------------
        public SubNode(Node node, int start, int end) {
            this.node = node;
            this.start = start;
            this.end = end;
            this.deleteState = 0;
            localNext = null;
            localPrev = null;
            globalNext = null;
            globalPrev = null;
        }
//-----------------------------------------------------------------------------
        public Object clone() {
        	// The copy points at the same node and neighbours, but those neighbours still point at
        	// the original; nothing here relinks them.
        	MSET.SubNode snClone = new MSET.SubNode(this.node, this.start, this.end);
        	snClone.setDeleteState(this.deleteState);
        	snClone.setGlobalPrevious(this.globalPrev);
        	snClone.setGlobalNext(this.globalNext);
        	snClone.setLocalPrevious(this.localPrev);
        	snClone.setLocalNext(this.localNext);
        	return snClone;
        }
//-----------------------------------------------------------------------------
        public void setGlobalNext(SubNode sn) {
            globalNext = sn;
        }
//-----------------------------------------------------------------------------
        public void setGlobalPrevious(SubNode sn) {
            globalPrev = sn;
        }
//-----------------------------------------------------------------------------
        public void setLocalNext(SubNode sn) {
        	localNext = sn;
        }
//-----------------------------------------------------------------------------
        public void setLocalPrevious(SubNode sn) {
        	localPrev = sn;
        }
//-----------------------------------------------------------------------------
        public SubNode getGlobalNext() {
            return globalNext;
        }
//-----------------------------------------------------------------------------
        public SubNode getGlobalPrevious() {
            return globalPrev;
        }
//-----------------------------------------------------------------------------
        public SubNode getLocalNext() {
            return localNext;
        }
//-----------------------------------------------------------------------------
        public SubNode getLocalPrevious() {
            return localPrev;
        }
//-----------------------------------------------------------------------------
        public Node getNode() {
            return node;
        }
//-----------------------------------------------------------------------------
        public void extend(String s) {
        	// Appends to the shared node text and moves this SubNode's end by the same amount,
        	// leaving start as it was. Example: a SubNode 0..3 of "abc" extended by "de" becomes
        	// 0..5 of "abcde".
        	node.extend(s);
        	setEnd(getEnd() + s.length());
        }
//-----------------------------------------------------------------------------
        public int length() {
            return end - start;
        }
//-----------------------------------------------------------------------------
        public String getText() {
            // Reads the slice from the node text on each call, so text appended later shows up
            // only once end has moved.
            return getNode().getText().substring(start, end);
        }
//-----------------------------------------------------------------------------
        public int getStart() {
            return start;
        }
//-----------------------------------------------------------------------------
        public void setStart(int start) {
            this.start = start;
        }
//-----------------------------------------------------------------------------
        public int getEnd() {
            return end;
        }
//-----------------------------------------------------------------------------
        public void setEnd(int end) {
            this.end = end;
        }
//-----------------------------------------------------------------------------
        public void setDeleteState(int deleteState) {
            this.deleteState = deleteState;
        }
//-----------------------------------------------------------------------------
        public int getDeleteState() {
            return deleteState;
        }
//-----------------------------------------------------------------------------
        public boolean isDeleted() {
            // Java's % keeps the sign, so a negative odd state yields -1 here and is not treated
            // as deleted.
            return deleteState % 2 == 1;
        }
//-----------------------------------------------------------------------------
        
        public boolean isEndMarker() {
            // An end marker is an empty SubNode at the node's end with a local predecessor and no
            // local successor. toString prints it as } plus the ID, and Cursor.isExtendible never
            // extends at it.
            return (getLocalPrevious() != null && getLocalNext() == null && getEnd() == getNode().length() && length() == 0);
        }
//-----------------------------------------------------------------------------
        
        public boolean isStartMarker() {
        	// A freshly built SubNode of an empty node, such as the root's, passes this test until
        	// a local predecessor is set.
        	return (getLocalPrevious() == null && getStart() == 0 && length() == 0);
        }
//-----------------------------------------------------------------------------
        public String toString() {
            // Example: a live SubNode of u1n3 showing "ab" prints u1n3[ab], a deleted one prints
            // u1n3.x[ab], and an end marker of u1n3 prints }u1n3.
            return (isEndMarker() ? "}" : "") + getNode().getID() + (isDeleted() ? ".x" : "") + (isEndMarker()==true ? "" : "[" + getText() + "]");
        }
//=============================================================================
        public static class Cursor {
//-----------------------------------------------------------------------------
            SubNode subNode;
            /**
             * Index into the SubNode's node text, not into the document; callers compare it with
             * getStart, getEnd and the node length.
             */
            int index;
//-----------------------------------------------------------------------------
            public Cursor(SubNode subNode, int index) {
                this.index = index;
                this.subNode = subNode;
            }
//-----------------------------------------------------------------------------
            public SubNode getSubNode() {
                return subNode;
            }
//-----------------------------------------------------------------------------
            public void setSubNode(SubNode subNode) {
                this.subNode = subNode;
            }
//-----------------------------------------------------------------------------
            public int getIndex() {
                return index;
            }
//-----------------------------------------------------------------------------
            public void setIndex(int index) {
                this.index = index;
            }
//-----------------------------------------------------------------------------
            public boolean isExtendible(int clientID) {
                // Example: for client 1, a cursor at index 3 on a SubNode of u1n3 whose text is
                // "abc" is extendible. The same cursor for client 2, or at index 2, is not, and an
                // insert there creates a new node.
                return !subNode.isEndMarker() && getIndex() == subNode.getNode().length() && subNode.getNode().isOwnedBy(clientID);
            }
//-----------------------------------------------------------------------------
            public String toString() {
                return "Cursor[" + subNode + ',' + "index=" + index + ']';
            }
        }
    }
//=============================================================================
    public abstract static class EditRef implements Serializable {
//-----------------------------------------------------------------------------
        Node.ID nodeID;
        /**
         * Index in the text of the node identified by nodeID.
         */
        int index;
//-----------------------------------------------------------------------------
        public void setNodeID(Node.ID id) {
            nodeID = id;
        }
//-----------------------------------------------------------------------------
        public void setIndex(int i) {
            index = i;
        }
//-----------------------------------------------------------------------------
        public Node.ID getNodeID() {
            return nodeID;
        }
//-----------------------------------------------------------------------------
        public int getIndex() {
            return index;
        }
//-----------------------------------------------------------------------------
        public MSET.SubNode.Cursor toCursor(MSET mset) {
            // Resolves the stored ID and index on the given MSET and returns null when the node is
            // unknown there or no SubNode covers the index; toOffset passes that null on to the
            // view.
            Node node = mset.getNode(getNodeID());
            if (node == null) {
                return null;
            }
            SubNode sn = node.getSubNode(getIndex());
            if (sn == null) {
                return null;
            }
            return new MSET.SubNode.Cursor(sn, getIndex());
        }
//-----------------------------------------------------------------------------
        public int toOffset(MSET mset) {
            return mset.getSubNodeView().getOffset(toCursor(mset));
        }
    }
//=============================================================================
    public static class SelectRef extends MSET.EditRef {
//-----------------------------------------------------------------------------
        Node.ID endNodeID;
        /**
         * End of the selection, stored the same way as the start: a node ID plus an index in that
         * node's text.
         */
        int endIndex;
//-----------------------------------------------------------------------------
        public SelectRef(MSET.SubNode.Cursor startCursor, MSET.SubNode.Cursor endCursor) {
            super();
            setNodeID(startCursor.getSubNode().getNode().getID());
            setIndex(startCursor.getIndex());
            endNodeID = endCursor.getSubNode().getNode().getID();
            endIndex = endCursor.getIndex();
        }
//-----------------------------------------------------------------------------
        public boolean isValid(MSET mset) {
            // Only the end is resolved here; the start reference is not checked.
            if (toEndCursor(mset) != null) {
                return true;
            } else {
                return false;
            }
        }
//-----------------------------------------------------------------------------
        public MSET.SubNode.Cursor toEndCursor(MSET mset) {
            // Same lookup as EditRef.toCursor, but for the end pair: null for an unknown node or
            // an index no SubNode covers.
            Node node = mset.getNode(endNodeID);

            if (node == null) {
                return null;
            }

            SubNode sn = node.getSubNode(endIndex);

            if (sn == null) {
                return null;
            }

            return new MSET.SubNode.Cursor(sn, endIndex);
        }
//-----------------------------------------------------------------------------
        public int toStartOffset(MSET mset) {
            return toOffset(mset);
        }
//-----------------------------------------------------------------------------
        public int toEndOffset(MSET mset) {
            return mset.getSubNodeView().getOffset(toEndCursor(mset));
        }
//-----------------------------------------------------------------------------
        public String toString() {
            return super.toString() + '[' + getNodeID() + ",s=" + getIndex() + ',' + endNodeID + ",e=" + endIndex + ']';
        }
    }
//=============================================================================
    public static class InsertRef extends MSET.EditRef {
//-----------------------------------------------------------------------------
        Node.ID parentNodeID;
        /**
         * True when the edit appended to an existing node instead of creating one.
         */
        boolean isExtension;
//-----------------------------------------------------------------------------
        public InsertRef(MSET.SubNode subNode, int index, boolean isExt) {
            super();
            // The parent is the owner of the node's Position; the root has none, so its parent ID
            // is set to null.
            Node parent = subNode.getNode().getPosition().getOwnerNode();
            setParentNodeID(parent == null ? null : parent.getID());
            // For a new node this stores the new node's ID, and the index is its place in the
            // parent. For an extension it stores the extended node, and the index is that node's
            // length before the append.
            setNodeID(subNode.getNode().getID());
            setIndex(index);
            setIsExtension(isExt);
        }
//-----------------------------------------------------------------------------
        public InsertRef(MSET.SubNode.Cursor cursor, boolean isExt) {
            this(cursor.getSubNode(), cursor.getIndex(), isExt);
        }
//-----------------------------------------------------------------------------
        public InsertRef(MSET.SubNode.Cursor cursor) {
            this(cursor, false);
        }
//-----------------------------------------------------------------------------
        public void setParentNodeID(Node.ID id) {
            parentNodeID = id;
        }
//-----------------------------------------------------------------------------
        public Node.ID getParentNodeID() {
            return parentNodeID;
        }
//-----------------------------------------------------------------------------
        public boolean isExtension() {
            return isExtension;
        }
//-----------------------------------------------------------------------------
        public void setIsExtension(boolean b) {
            isExtension = b;
        }
//-----------------------------------------------------------------------------
        public MSET.SubNode.Cursor toCursor(MSET mset) {
            MSET.SubNode subNode;

            // An extension resolves to the node's last SubNode, where appended text goes. A
            // mismatch between the stored index and that SubNode's end is only logged, and the
            // cursor is still built.
            if (isExtension()) {
                subNode = mset.getNode(getNodeID()).getSubNodeSet().getLast();
                if (getIndex() != subNode.getEnd()) {
                    Util.warning("InsertRef.toCursor - " + subNode + "\n" + " " + getIndex() + " != " + subNode.getEnd(), null);
                }
            } else {
                // A new node resolves to the parent's SubNode covering the stored index; unlike
                // EditRef.toCursor, there is no null check on the lookup.
                subNode = mset.getNode(getParentNodeID()).getSubNode(getIndex());
            }

            return new MSET.SubNode.Cursor(subNode, getIndex());
        }
//-----------------------------------------------------------------------------
        public int toOffset(MSET mset) {
            Node node = mset.getNode(getNodeID());
            MSET.SubNode.Cursor cursor;

            // A new node's offset is the start of its first SubNode, index 0. For an extension it
            // is the stored index on the last SubNode, which is where the appended text begins.
            if (!isExtension()) {
                cursor = new MSET.SubNode.Cursor(node.getSubNodeSet().getFirst(), 0);
            } else {
                cursor = new MSET.SubNode.Cursor(node.getSubNodeSet().getLast(), getIndex());
            }

            return mset.getSubNodeView().getOffset(cursor);
        }
//-----------------------------------------------------------------------------
        public boolean equals(Object o)
        {
        	if (o instanceof InsertRef)
        	{
        		InsertRef o2 = (InsertRef)o;
        		return o2.getNodeID().equals(getNodeID()) &&
        		 	   o2.getParentNodeID().equals(getParentNodeID()) &&
        		 	   o2.getIndex() == getIndex() &&
        		 	   o2.isExtension == isExtension();
        	}
        	else
        	{
        		return false;
        	}
        }
//-----------------------------------------------------------------------------
        public Object clone() throws CloneNotSupportedException
        {
        	return super.clone();
        }
//-----------------------------------------------------------------------------
        public String toString() {
            // Example: a new node u1n4 inserted at index 2 of the root prints
            // InsertRef[parent=u0n0,node=u1n4,index=2,extend=false].
            return "InsertRef[parent=" + getParentNodeID() + ",node=" + getNodeID() + ",index=" + getIndex() + ",extend=" + isExtension() + "]";
        }
    }
//=============================================================================
    public abstract static class AttributeEditRef extends MSET.EditRef {

        /**
         * End of the range, in the same node as the start; the start lives in the inherited index.
         */
        int endIndex;
        /**
         * Attribute value, which getValueIndex reduces modulo the subclass's set size.
         */
        int key;

//-----------------------------------------------------------------------------
        public int getKey() {
            return key;
        }
//-----------------------------------------------------------------------------
        public void setKey(int key) {
            this.key = key;
        }
//-----------------------------------------------------------------------------
        public int getValueIndex() {
            // Example: for a DeleteRef, whose set size is 2, key 3 gives 1 and key 4 gives 0, the
            // same parity rule that SubNode.isDeleted uses.
            return getKey() % getAttributeSetSize();
        }
//-----------------------------------------------------------------------------
        public abstract int getAttributeSetSize();
//-----------------------------------------------------------------------------
        public void setStartIndex(int index) {
            setIndex(index);
        }
//-----------------------------------------------------------------------------
        public int getStartIndex() {
            return getIndex();
        }
//-----------------------------------------------------------------------------
        public void setEndIndex(int index) {
            endIndex = index;
        }
//-----------------------------------------------------------------------------
        public int getEndIndex() {
            return endIndex;
        }
//-----------------------------------------------------------------------------
        public SubNode.Cursor toStartCursor(MSET mset) {
            return toCursor(mset);
        }
//-----------------------------------------------------------------------------
        public MSET.SubNode.Cursor toEndCursor(MSET mset) {
            // The end cursor reuses the start's node ID, so one reference of this kind always
            // spans a single node.
            Node node = mset.getNode(getNodeID());

            if (node == null) {
                return null;
            }

            SubNode sn = node.getSubNode(endIndex);
            if (sn == null) {
                return null;
            }

            return new MSET.SubNode.Cursor(sn, getEndIndex());
        }
//-----------------------------------------------------------------------------
        public int toStartOffset(MSET mset) {
            return toOffset(mset);
        }
//-----------------------------------------------------------------------------
        public int toEndOffset(MSET mset) {
            return mset.getSubNodeView().getOffset(toEndCursor(mset));
        }
//-----------------------------------------------------------------------------
        public String toString() {
            return super.toString() + '[' + getNodeID() + ",s=" + getStartIndex() + ",e=" + getEndIndex() + ']';
        }
    }
//=============================================================================
    public static class LocalDeleteRef extends MSET.DeleteRef {
//-----------------------------------------------------------------------------
        MSET.SubNode subNode;
//-----------------------------------------------------------------------------
        public LocalDeleteRef(SubNode subNode, int start, int end) {
            // The superclass records the node ID and range for offsets and equality, while the
            // SubNode itself is kept too, so cursors need no lookup. The key stays 0.
            super(subNode, start, end);
            this.subNode = subNode;
        }
//-----------------------------------------------------------------------------
        public void apply(MSET mset) {
            // Hands the view this exact SubNode and range; the MSET is used only to reach its
            // view.
            mset.getSubNodeView().delete(subNode, getStartIndex(), getEndIndex());
        }
//-----------------------------------------------------------------------------
        public MSET.SubNode.Cursor toStartCursor(MSET mset) {
            // Built straight from the kept SubNode, so it never returns null, unlike the ID-based
            // lookups of the superclasses.
            return new SubNode.Cursor(subNode, getStartIndex());
        }
//-----------------------------------------------------------------------------
        public MSET.SubNode.Cursor toEndCursor(MSET mset) {
            return new SubNode.Cursor(subNode, getEndIndex());
        }
//-----------------------------------------------------------------------------
        public int toStartOffset(MSET mset) {
            return mset.getSubNodeView().getOffset(toStartCursor(mset));
        }
//-----------------------------------------------------------------------------
        public int toEndOffset(MSET mset) {
            return mset.getSubNodeView().getOffset(toEndCursor(mset));
        }
//-----------------------------------------------------------------------------
        public String toString() {
            return "LocalDeleteRef[" + subNode + ", s=" + getStartIndex() + ", e=" + getEndIndex() + ']';
        }
    }
//=============================================================================
    public static class DeleteRef extends MSET.AttributeEditRef {
//-----------------------------------------------------------------------------
        public DeleteRef(SubNode subNode, int start, int end) {
            // start and end are indexes in the SubNode's node text; the key stays 0 unless the
            // four-argument constructor sets it.
            super();
            setNodeID(subNode.getNode().getID());
            setIndex(start);
            setEndIndex(end);
        }
//-----------------------------------------------------------------------------
        public DeleteRef(SubNode subNode, int start, int end, int deleteState) {
            this(subNode, start, end);
            // The delete state becomes the key, so getValueIndex yields its parity.
            setKey(deleteState);
        }
//-----------------------------------------------------------------------------
        public int getAttributeSetSize() {
            // Two values, deleted and not deleted, matching the parity test on a SubNode's
            // deleteState.
            return 2;
        }
//-----------------------------------------------------------------------------
        public LinkedList getUpdate(MSET mset) {
            Util.debugln("DeleteRef.getUpdate(" + this + ")");
            // Resolves both ends on this MSET by ID lookup, then lets the view map the range to
            // LocalDeleteRefs on its current SubNodes.
            return mset.getSubNodeView().getLocalDeleteRefs(toStartCursor(mset), toEndCursor(mset));
        }
//-----------------------------------------------------------------------------
        public boolean equals(Object o)
        {
        	if (o instanceof DeleteRef)
        	{
        		DeleteRef other = (DeleteRef)o;
        		// Equality covers node, key and range; the SubNode held by a LocalDeleteRef is not
        		// compared.
        		return other.getNodeID().equals(this.getNodeID()) &&
        			other.getKey() == this.getKey() && 
        			other.getIndex() == this.getIndex() &&
        			other.getEndIndex() == this.getEndIndex() ;
        	}
        	
    		return false;

        }
//-----------------------------------------------------------------------------
        public String toString() {
            return "DeleteRef[" + getNodeID() + ", s=" + getStartIndex() + ", e=" + getEndIndex() + ']';
        }
    }
//=============================================================================
    public static class StyleRef extends MSET.AttributeEditRef {
//-----------------------------------------------------------------------------
        public StyleRef(SubNode subNode, int start, int end) {
            // Stores the node ID and range as DeleteRef does; the key stays 0 unless the
            // four-argument constructor sets a style key.
            super();
            setNodeID(subNode.getNode().getID());
            setIndex(start);
            setEndIndex(end);
        }
//-----------------------------------------------------------------------------
        public StyleRef(SubNode subNode, int start, int end, int styleKey) {
            this(subNode, start, end);
            setKey(styleKey);
        }
//-----------------------------------------------------------------------------
        public int getAttributeSetSize() {
            return 0;
        }
//-----------------------------------------------------------------------------
        public boolean equals(Object o)
        {
        	if (o instanceof StyleRef)
        	{
        		StyleRef other = (StyleRef)o;
        		// Compares the same fields as DeleteRef.equals, but only another StyleRef can be
        		// equal.
        		return other.getNodeID().equals(this.getNodeID()) &&
        			other.getKey() == this.getKey() && 
        			other.getIndex() == this.getIndex() &&
        			other.getEndIndex() == this.getEndIndex() ;
        	}
        	
    		return false;

        }
//-----------------------------------------------------------------------------
    }
//=============================================================================
}
//=============================================================================
