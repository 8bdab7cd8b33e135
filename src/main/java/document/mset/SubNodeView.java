package document.mset;

import java.util.LinkedList;

import document.mset.MSET.DeleteRef;
import document.mset.MSET.LocalDeleteRef;
import document.mset.MSET.Node;
import document.mset.MSET.SubNode;
import util.Util;

public class SubNodeView
{
    MSET mset;

    /**
     * The first subnode in the global list of this view.
     */
    SubNode first;
    SubNode last;

    /**
     * Create a new subnode view.
     */
    public SubNodeView (MSET mset)
    {
        this.mset = mset;
	first = last = mset.root.getSubNodeSet().getFirst();
    }

    public SubNode getFirst () { return first; }
    public SubNode getLast ()  { return last; }

    public int visLength (SubNode sn)
    {
	// Deleted subnodes take no space unless the delete view is visible.
	return sn.isDeleted() && !mset.isDeleteViewVisible()
	    ? 0 : sn.length();
    }

    /**
     * Find a cursor on this SubNodeView corresponding to offset. This
     * cursor is a reference to the sub-node containing the offsetth
     * character and an index into the string.
     */
    public SubNode.Cursor getCursor (int offset)
    {
        SubNode sn = first;
	int snOffset = 0;
	// Empty subnodes are always passed over. The walk stops at the first subnode whose visible end
	// reaches offset, so an offset on a boundary lands on the left subnode.
	while (sn.getGlobalNext() != null &&
	       (sn.length() == 0 || (snOffset+visLength(sn)) < offset)) {
	    snOffset += visLength(sn);
	    sn = sn.getGlobalNext();
	}

	if (snOffset+visLength(sn) < offset) {
	    throw new RuntimeException ("getCursor(offset=" + offset + ")" +
					" isMarker sn=" + sn + 
					",  gNext=" + sn.getGlobalNext()
					);
	}

	SubNode.Cursor sc;
	// An offset exactly at the end of a visible, non-first subnode that has a local successor
	// moves to the start of the next non-empty subnode. It stays at sn's end only when the local
	// successor is also the global one.
	if (first != sn && offset >= snOffset+visLength(sn) && sn.getLocalNext () != null && visLength(sn) != 0) {
	    if (sn.getLocalNext() == sn.getGlobalNext()) {
		sc = new SubNode.Cursor(sn, sn.getEnd());
	    } else {
		do {
		    sn = sn.getGlobalNext();
		} while (sn.length() == 0);
		sc = new SubNode.Cursor(sn, sn.getStart());
	    }
	} else {
	    // Example: visible lengths 3 and 4 with offset 5 stop on the second subnode with snOffset
	    // 3, giving index start+2.
	    sc = new SubNode.Cursor(sn, sn.getStart()+offset-snOffset);
	}
        return sc;
    }

    /**
     * @param sc is a cursor over this SubNodeView.
     * @return Return the offset of the character referenced by sc.
     */
    public int getOffset (SubNode.Cursor sc)
    {
	if (sc == null) { return -1; }
	Util.debug("SubNodeView.getOffset(" + sc + ")");
        SubNode sn = sc.getSubNode();
	// A cursor inside a hidden deleted subnode counts as that subnode's start.
	int offset = sn.isDeleted() && !mset.isDeleteViewVisible()
	    ? 0 : sc.getIndex()-sn.getStart();

        sn = sn.getGlobalPrevious();
        while (sn != null) {
            offset += visLength(sn);
            sn = sn.getGlobalPrevious();
        }

        Util.debugln(" = " + offset);
        return offset;
    }

    /**
     * Split sn so that it gets divided into two sub-nodes at i.
     */
    public void split (SubNode sn, int i)
    {
        // Cloning before sn is trimmed lets newSn keep sn's old start and end at i, while sn then
        // starts at i.
        SubNode newSn = (SubNode)sn.clone();
        newSn.setEnd(i);
        sn.setStart(i);

        // Insert newSn just in front of sn in the local list
	SubNode lpsn = sn.getLocalPrevious();
	if (lpsn != null) {
	    lpsn.setLocalNext(newSn);
	}
	newSn.setLocalNext(sn);
	sn.setLocalPrevious(newSn);

	// If sn is the first subnode in the set, set newSn as the new first
	SubNodeSet sns = sn.getNode().getSubNodeSet();
	// Only the set's first can change, because newSn goes in front of sn; last stays as it is.
	if (sn == sns.getFirst()) {
	    sns.setFirst(newSn);
	}

        // Insert newSn just in front of sn in the global list
        SubNode gpsn = sn.getGlobalPrevious();
	if (gpsn != null) {
            gpsn.setGlobalNext(newSn);
	}
        newSn.setGlobalNext(sn);
        sn.setGlobalPrevious(newSn);
        
	if (sn == first) {
            first = newSn;
	}
    }

    public void insertSplit (SubNode.Cursor sc, SubNode newSn)
    {
	// After the split the cursor's subnode starts at the cursor index, so newSn lands between the
	// two halves.
	split(sc.getSubNode(), sc.getIndex());
	insertBefore(newSn, sc.getSubNode());
    }

    /**
     * Only global links change; local links and subnode sets are untouched.
     */
    public void insertBefore (SubNode newSn, SubNode sn)
    {
	newSn.setGlobalNext(sn);
        SubNode gpsn = sn.getGlobalPrevious();
	newSn.setGlobalPrevious(gpsn);
        if (gpsn != null) {
	    gpsn.setGlobalNext(newSn);
	}
        sn.setGlobalPrevious(newSn);
        if (sn == first) {
            first = newSn;
	}
    }

    /**
     * Only global links change, and the view's first and last are left as they are.
     */
    public void insertAfter (SubNode newSn, SubNode sn)
    {
	newSn.setGlobalPrevious(sn);
        SubNode gnsn = sn.getGlobalNext();
	newSn.setGlobalNext(gnsn);
        if (gnsn != null) {
	    gnsn.setGlobalPrevious(newSn);
	}
        sn.setGlobalNext(newSn);
    }

    /**
     * Insert newN into the global linked list, after its left neighbor or,
     * if it has none, before its right neighbor.
     */
    public void insertClash (Node newN)
    {
	Node.Position pos = newN.getPosition();

	// Only the new node's first subnode is linked in. With no left neighbor a right neighbor is
	// required.
	Node left = pos.getLeftNeighbor(newN);
	if (left != null) {
	    insertAfter(newN.getSubNodeSet().getFirst(), left.getSubNodeSet().getLast());
	} else {
	    Node right = pos.getRightNeighbor(newN);
	    insertBefore(newN.getSubNodeSet().getFirst(), right.getSubNodeSet().getFirst());
	}

    }

    /**
     * Mark the region of sn as one delete requiring sn <= s and e <= (sn + len).
     */
    public SubNode delete (SubNode sn, int s, int e)
    {
	Util.debugln("SubNodeView.delete(" + sn + ", " + s + ", " + e + ")");
	// Split at e before s. After the first split sn holds the tail [e, end), so the head is
	// reached through the global previous link and split again at s. Example: sn spanning [0,10)
	// with s=3 and e=7 ends as [0,3), [3,7) marked, [7,10). Requires start <= s and e <= end.
	if (e < sn.getEnd()) {
	    split(sn, e);
	    sn = sn.getGlobalPrevious();
	}

	if (s > sn.getStart()) {
	    split(sn, s);

	    // The delete state is a counter, so each call adds one delete to the returned subnode,
	    // which covers exactly [s, e).
	    sn.setDeleteState(sn.getDeleteState()+1);
	} else {
	    sn.setDeleteState(sn.getDeleteState()+1);
	}
	return sn;
    }

    /**
     *  Mark the region between cursors s and e as deleted and return
     *  the resulting DeleteRefs.
     */
    public LinkedList delete (SubNode.Cursor s, SubNode.Cursor e)
    {
	LinkedList ret = new LinkedList();
        SubNode sn = s.getSubNode();
        SubNode en = e.getSubNode();
        int si = s.getIndex();
        int ei = e.getIndex();

        Util.debugln("SubNodeView.delete\n" +
                     "   (s=" + s + ",\n" +
                     "    e=" + e + ")");

        // Special delete case for a single node
        if (sn == en) {
            // A range in an already deleted subnode, or an empty or reversed range, returns an
            // empty list and changes nothing.
            if (sn.isDeleted() || si >= ei) { return ret; }

	    ret.add(new DeleteRef(sn, si, ei));

	    delete(sn, si, ei);
	    return ret;
	}

        // Delete on first node
	if (!sn.isDeleted() && sn.getEnd() > si) {
	    ret.add(new DeleteRef(sn, si, sn.getEnd()));

	    // Continue from the returned piece, which now starts at si, so the walk below follows the
	    // global links of the split subnode.
	    sn = delete(sn, si, sn.getEnd());
	}

        // Delete on each following node, excluding the last node
        SubNode snn = sn;
        // Requires en to be reachable from sn along global links. Already deleted subnodes are
        // skipped, so their delete count is not raised again and no ref is returned for them.
        while ((snn = snn.getGlobalNext()) != en) {
            if (snn.isDeleted()) { continue; }

	    ret.add(new DeleteRef(snn, snn.getStart(), snn.getEnd()));
	    snn = delete(snn, snn.getStart(), snn.getEnd());
        }

        // Delete on last node
	if (!en.isDeleted() && en.getStart() < ei) {
	    ret.add(new DeleteRef(en, en.getStart(), ei));

	    delete(en, en.getStart(), ei);
	}

	return ret;
    }

    /**
     *  Collect LocalDeleteRefs for the region between cursors s and e
     *  without changing any sub-nodes.
     */
    public LinkedList getLocalDeleteRefs (SubNode.Cursor s, SubNode.Cursor e)
    {
        Util.debugln("SubNodeView.getUpdateDeleteRef\n" +
                     "  (s=" + s + ",\n" +
                     "   e=" + e + ")");
	LinkedList ret = new LinkedList();
        SubNode sn = s.getSubNode();
        SubNode en = e.getSubNode();
        int si = s.getIndex();
        int ei = e.getIndex();

        // Special delete case for a single node
        if (sn == en) {
            if (sn.isDeleted() || si >= ei) { return ret; }
	    ret.add(new LocalDeleteRef(sn, si, ei));

	    return ret;
	}

        // Delete on first node
	if (!sn.isDeleted() && sn.getEnd() > si) {
	    ret.add(new LocalDeleteRef(sn, si, sn.getEnd()));
	}

        // Delete on each following node, excluding the last node
        SubNode snn = sn;
        // Unlike delete, this walks local links, so en must follow sn in the same local list.
        while ((snn = snn.getLocalNext()) != en) {
            if (snn.isDeleted()) { continue; }

	    ret.add(new LocalDeleteRef(snn, snn.getStart(), snn.getEnd()));
        }

        // Delete on last node
	if (!en.isDeleted() && en.getStart() < ei) {
	    ret.add(new LocalDeleteRef(en, en.getStart(), ei));
	}

	return ret;
    }

    /**
     * Return all of the delete locations.
     */
    public LinkedList getAllDeletes ()
    {
	SubNode sn = first;
	LinkedList ret = new LinkedList();
	// Walks the whole global list, so deletes from every node come back in view order.
	while (sn != null) {
            if (sn.isDeleted()) {
		ret.add(new DeleteRef(sn, sn.getStart(), sn.getEnd()));
	    }
            sn = sn.getGlobalNext();
	}
	return ret;
    }
    /**
     * Head and tail of a doubly linked list of subnodes, the insertion
     * points into a node. Character positions can be computed by
     * iterating through the sub-nodes.
     */
    public static class SubNodeSet
    {
        SubNode first;
	SubNode last;
        /**
         * Starts as a one-element list whose first and last are the same subnode.
         */
        public SubNodeSet (SubNode last)
        {
	    this.last = last;
            first = last;
        }

        public void setFirst (SubNode first)
        {
            this.first = first;
        }
        public SubNode getFirst ()
        {
            return first;
        }

	public void setLast (SubNode last)
	{
	    this.last = last;
	}
	public SubNode getLast ()
	{
	    return last;
	}

        public SubNode get (int offset)
        {
            SubNode sn = first;
            // Returns the first subnode in local order whose end reaches offset, the left one on a
            // boundary, or null past the end.
            while (sn != null && sn.getEnd() < offset) {
                sn = sn.getLocalNext();
            }
            return sn;
        }

        @Override
        public String toString ()
        {
            SubNode sn=first;
            String ret = "SubNodeSet{ ";
            while (sn != null && sn != last) {
                ret += sn + " ";
                sn = sn.getLocalNext();
            }
            ret += sn != null ? sn.toString() : ""; // write the last node
            return ret + " }";
        }
    }

    @Override
    public String toString ()
    {
	SubNode sn=first;
	String ret = "\nSubNodeView{ ";
	while (sn != null && sn != last) {
	    ret += sn + " ";
	    sn = sn.getGlobalNext();
	}
	ret += sn != null ? sn.toString() : ""; // write the last node
	return ret + " }";
    }
}
