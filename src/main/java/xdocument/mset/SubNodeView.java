package xdocument.mset;

import java.util.LinkedList;

import util.Util;
import xdocument.mset.MSET.DeleteRef;
import xdocument.mset.MSET.LocalDeleteRef;
import xdocument.mset.MSET.SubNode;

/**
 *  The SubNodeView contains a series of SubNodes for a particular view.
 */

public class SubNodeView {

  /**
   * The view is one global doubly linked list threaded through the SubNodes of every node,
   * starting at first.
   */
  MSET mset;
  SubNode first;
  SubNode last;
  
  public SubNodeView( MSET mset) {
    this.mset = mset;
    // A new view holds only the root's first SubNode; other nodes join through insertClash.
    first = last = mset.root.getSubNodeSet().getFirst();
  }

  public SubNode getFirst() { return first; }
  public SubNode getLast() { return last; }

  /**
   * Deleted SubNodes count as zero length unless the delete view is shown.
   */
  public int visLength( SubNode sn) {
    return (sn.isDeleted() && !mset.isDeleteViewVisible()) ? 0 : sn.length();
  }

  /**
   * Walks the global list from first, so the cost grows with the number of SubNodes before the
   * offset.
   */
  public SubNode.Cursor getCursor( int offset) {
    int globalOffset = 0;
    SubNode sn = first;

    // step through the nodes until we find the one which
    // contains the desired offset
    while (sn.getGlobalNext() != null &&
	   (sn.length() == 0 || (globalOffset + visLength(sn)) < offset)) {
      globalOffset += visLength(sn);
      sn = sn.getGlobalNext();
    }
    // Reached only when the offset is past the total visible length.
    if ((globalOffset + visLength(sn)) < offset) {
      throw new RuntimeException( "getCursor(offset="+offset+")" +
				  " isMarker sn=" + sn + 
				  ",  gNext="+sn.getGlobalNext());
    }
    SubNode.Cursor c;

    // When the offset falls exactly on the end of a visible SubNode, the cursor stays at that end
    // if its local successor follows it directly in the global list. Otherwise it moves to the
    // start of the next non-empty global SubNode. For example, a SubNode covering visible 0..5
    // with offset 5 gives its end, or the start of an inserted neighbor.
    if (first != sn &&
	offset >= (globalOffset + visLength(sn)) && 
	sn.getLocalNext() != null &&  visLength(sn) != 0) {

      if (sn.getLocalNext() == sn.getGlobalNext()) {
	c = new SubNode.Cursor(sn, sn.getEnd());
      }
      else {
	// skip zero length sub nodes
	while ((sn = sn.getGlobalNext()).length() == 0);
	c = new SubNode.Cursor(sn,sn.getStart());
      }
    }
    else {
      c = new SubNode.Cursor( sn, sn.getStart() + (offset-globalOffset));
    }
    return c;
  }
  
  /**
   * The offset is the visible length of all global predecessors plus the position inside the
   * cursor's SubNode; a null cursor gives -1.
   */
  public int getOffset( SubNode.Cursor cursor) {
    if (cursor == null) {
      return -1;
    }

    Util.debug("SubNodeView.getOffset(" + cursor + ")");

    SubNode sn = cursor.getSubNode();
    
    int offset = (sn.isDeleted() && !mset.isDeleteViewVisible()) ? 0 :
      (cursor.getIndex() - sn.getStart());

    SubNode prev = sn.getGlobalPrevious();
    while (prev != null) {
      offset += visLength(prev);
      prev = prev.getGlobalPrevious();
    }

    Util.debugln( " = " + offset);

    return offset;
  }

  
  /** split a sub node into two at the given offset */
  public void split( SubNode split, int offset) {
    // The clone becomes the left part [start, offset) and takes the original's place in the local
    // list, the global list, the node's set and the view. The original object keeps [offset, end).
    // The offset is on the same scale as getStart and getEnd.
    SubNode first = (SubNode) split.clone();
    first.setEnd( offset);
    split.setStart( offset);
    SubNode firstLocal = split.getLocalPrevious();
    if (firstLocal != null) firstLocal.setLocalNext( first);
    first.setLocalNext( split);
    split.setLocalPrevious( first); 
    SubNodeSet sns = split.getNode().getSubNodeSet();
    if (split == sns.getFirst()) {
      sns.setFirst( first);
    }

    SubNode firstGlobal = split.getGlobalPrevious();
    if (firstGlobal != null) firstGlobal.setGlobalNext( first);
    first.setGlobalNext( split);
    split.setGlobalPrevious( first);

    if (split == this.first) this.first = first;
  }

  /** insert splitFirst before split in the global linked list */
  public void insertSplit( SubNode.Cursor split,
                                  SubNode splitFirst) {
    // After the split the cursor's SubNode is the right half, so splitFirst lands between the two
    // halves.
    split( split.getSubNode(), split.getIndex());
    insertBefore( splitFirst, split.getSubNode());
  }


  public void insertBefore( SubNode newNode, SubNode before) {
    newNode.setGlobalNext( before);
    SubNode prev = before.getGlobalPrevious();
    newNode.setGlobalPrevious( prev);
    if (prev != null) prev.setGlobalNext( newNode);
    before.setGlobalPrevious( newNode);
    if (before == first) first = newNode;
  }

  public void insertAfter( SubNode newNode, SubNode after) {
    newNode.setGlobalPrevious( after);
    SubNode next = after.getGlobalNext();
    newNode.setGlobalNext( next);
    if (next != null) next.setGlobalPrevious( newNode);
    after.setGlobalNext( newNode);
    if (after == last) last = newNode;
  }



  /**
   * inserts the subNode entries for an entire node
   * into the clash in accordance with the left (or else right) neighbor
   * of the node.
   * Intially, the node is attached to the local (a.k.a. original) list
   * only.  Now, we will insert it into the global list.
   *
   * @param node the node to insert into a clash
   */
  public void insertClash( MSET.Node node) {
    MSET.Node.Position pos = node.getPosition();
    MSET.Node leftNeighbor = pos.getLeftNeighbor( node);


    Util.debugln("  newNode " + node, true);

    // Prefer placing after the left neighbor's last SubNode; else before the right neighbor's
    // first.
    if (leftNeighbor != null) {
      Util.debugln("  leftNeighbor " + leftNeighbor, true);
      insertAfter( node.getSubNodeSet().getFirst(),
		   leftNeighbor.getSubNodeSet().getLast());
    }
    else {
      MSET.Node rightNeighbor = pos.getRightNeighbor( node);
      if (rightNeighbor != null) {
	Util.debugln("  rightNeighbor " + rightNeighbor, true);
	insertBefore( node.getSubNodeSet().getFirst(),
		      rightNeighbor.getSubNodeSet().getFirst());

      }
      else {
	Util.debugln("  alreadyInClash", true);
	Util.warning("insertClash: can't find a neighbor so must already\n" +
		     "be inserted in the clash!\n" + 
		     node, null);
      }
    }
  }

  /**
   * delete a portion of a sub node
   */
  public SubNode delete( SubNode sn, int start, int end) {
    Util.debugln("SubNodeView.delete(" + sn + ", " + start + ", " +end + ")");
    // Split at end first: the wanted piece is then the global previous of sn, and the start split
    // can follow on it.
    if (end < sn.getEnd()) {
      split( sn, end);
      sn = sn.getGlobalPrevious();              
    }
    if (start > sn.getStart()) {
      split( sn, start);
      // The delete state is a counter, so overlapping deletes stack.
      sn.setDeleteState( sn.getDeleteState() + 1);
    }
    else {
      sn.setDeleteState( sn.getDeleteState() + 1);
    }
    return sn;
  }
  
  /**
   * The ranges are recorded before splitting. Already-deleted SubNodes are skipped, so each piece
   * is raised at most once. e must be reachable from s along global next.
   */
  public LinkedList delete( SubNode.Cursor s, SubNode.Cursor e) {
    LinkedList deletes = new LinkedList();

    SubNode ssn = s.getSubNode();
    SubNode esn = e.getSubNode();
    int startOffset = s.getIndex();
    int endOffset = e.getIndex();

    Util.debugln("SubNodeView.delete\n"+
		 "   (s=" + s + ",\n    e=" + e + ")");

    if (ssn == esn) {
      if (!ssn.isDeleted() && startOffset < endOffset) {
	deletes.add( new DeleteRef( ssn, startOffset, endOffset));
	delete( ssn, startOffset, endOffset);
      }
    }
    else {
      
      // delete the end of the first node
      if (!ssn.isDeleted() && ssn.getEnd() > startOffset) {
	deletes.add ( new DeleteRef( ssn, startOffset, ssn.getEnd()));
	// Continue after the deleted piece, not its split-off left part.
	ssn = delete( ssn, startOffset, ssn.getEnd());
      }

      // delete the sub nodes in between the first and the last
      SubNode sn = ssn;
      while ((sn = sn.getGlobalNext()) != esn) {
	if (!sn.isDeleted()) {
	  deletes.add( new DeleteRef( sn, sn.getStart(), sn.getEnd()));
	  sn = delete( sn, sn.getStart(), sn.getEnd());
	}
      }

      // delete beginning of the last node
      if (!esn.isDeleted() && esn.getStart() < endOffset) {
	deletes.add( new DeleteRef( esn, esn.getStart(), endOffset));
	delete( esn, esn.getStart(), endOffset);
      }
    }
    return deletes;
  }

  /**
   * Scans through the local SubNodes for a delete and gathers
   * the delete crumbs into a list for undo.
   *
   * @return  the local delete refs for the non-deleted parts of the given range
   */
  public LinkedList getLocalDeleteRefs( SubNode.Cursor c1,
					SubNode.Cursor c2) {
    Util.debugln("SubNodeView.getUpdateDeleteRef\n" +
		 "  (s=" + c1 + ",\n   e=" + c2 + ")");
    LinkedList deletes = new LinkedList();
    
    SubNode ssn = c1.getSubNode();
    SubNode esn = c2.getSubNode();
    int startOffset = c1.getIndex();
    int endOffset = c2.getIndex();
    
    if (ssn == esn) {
      if (!ssn.isDeleted() && startOffset < endOffset) {
	deletes.add( new LocalDeleteRef( ssn, startOffset, endOffset));
      }
    }
    else {
      
      if (!ssn.isDeleted() && ssn.getEnd() > startOffset) {
	deletes.add ( new LocalDeleteRef( ssn, startOffset, ssn.getEnd()));
      }
      
      // the local nodes in between the first and the last
      SubNode sn = ssn;
      // Same walk as delete, but along local links and without changing anything.
      while ((sn = sn.getLocalNext()) != esn) {
 	if (!sn.isDeleted()) {
 	  deletes.add( new LocalDeleteRef( sn, sn.getStart(), sn.getEnd()));
 	}
      }
      
      // beginning of the last node
      if (!esn.isDeleted() && esn.getStart() < endOffset) {
	deletes.add( new LocalDeleteRef( esn, esn.getStart(), endOffset));
      }
    }
    return deletes;
  }
  




  public LinkedList getAllDeletes() {
    SubNode sn = first;
    LinkedList deletes = new LinkedList();

    while (sn != null) {
      if (sn.isDeleted()) {
	deletes.add( new DeleteRef( sn, sn.getStart(), sn.getEnd()));
      }
      sn = sn.getGlobalNext();
    }
    return deletes;
  }



  public static class SubNodeSet {
    SubNode first;
    SubNode last;

    public SubNodeSet( SubNode sn) {
      first = last = sn;
    }

    public void setFirst( SubNode sn) { first = sn; }
    public SubNode getFirst() { return first; }

    public void setLast( SubNode sn) { last = sn; }
    public SubNode getLast() { return last; }

    public SubNode get( int index) {
      SubNode end = first;
      // A boundary index maps to the earlier SubNode; past the end gives null.
      while (end != null && end.getEnd() < index) {
	end = end.getLocalNext();
      }
      return end;
    }

    
    public String toString() {
      String str = "SubNodeSet{ ";

      SubNode sn = first;
      while (sn != null && sn != last) {
	str += sn + " ";
	sn = sn.getLocalNext();
      }
      str += sn != null ? sn.toString() : "";
      str += " }";
      return str;
    }


  }

  public String toString() {
    String str = "\nSubNodeView{ ";

    SubNode sn = first;
    while (sn != null && sn != last) {
      str += sn + " ";
      sn = sn.getGlobalNext();
    }
    str += sn != null ? sn.toString() : "";
    str += " }";
    return str;
    
  }


}
