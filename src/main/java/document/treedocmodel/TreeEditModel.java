/*
 * Keeps the shared text as a tree of positions and nodes. Each TreeEditNode holds one owner's
 * characters, its deleted intervals, and child positions keyed by offset, and each
 * TreeEditPosition groups nodes by owner id; both cache the visible size of their subtree. The
 * users table maps owner id to a table of node id to node, so that remote edits, which name nodes
 * by ids, can find them. Local insert and remove take document offsets. netInsert and netRemove
 * take node-relative ids and offsets and turn them into document offsets through getOffset, and
 * both need updateCounts to keep the cached sizes correct.
 */
package document.treedocmodel;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import util.Util;

/** TreeEdit algorithms on a TreeEditPosition Tree (TEP tree)

*/

public class TreeEditModel{
  /**
   * Cached Integer keys for 0 to 9999; key() falls back to a new Integer beyond that, which still
   * matches in a Hashtable because keys compare by equals.
   */
  public static Integer[] INT = new Integer[10000];
  static{
    for (int i=0; i<INT.length; i++){ INT[i] = new Integer(i); }
  }

  TreeEditPosition treeRoot = null; //Root of the TEP tree
  int user_id, num_nodes=0;
  Hashtable users;

  public TreeEditModel(int uid){
    user_id = uid;
    users = new Hashtable();
  }

  private static Integer key(int i){
    return (i>=0 && i<INT.length) ? INT[i] : new Integer(i);
  }

  public TreeEditNode findTEN(int pos){
    if (treeRoot==null){
      // The first lookup on an empty tree creates the root position and a node with id -1 owned by
      // this user, and insert then numbers that node.
      treeRoot = new TreeEditPosition(null,0);
      TreeEditNode ten = new TreeEditNode(user_id,-1,treeRoot);
      treeRoot.insertNode(user_id,ten);
      return ten;
    }
    else{
      return treeRoot.findTEN(pos,user_id);
    }
  }

  public TreeEditNode insert(int pos, String text){
    TreeEditNode ten = findTEN(pos);
    // Id -1 marks a node made by findTEN; it takes the next counter value and is registered under
    // this user so remote edits can name it.
    if (ten.node_id==-1){
      ten.node_id = num_nodes;
	  // Updates the users hashtable
      Hashtable h;
      if (!users.containsKey(key(user_id))){
        h = new Hashtable();
        users.put(key(user_id),h);
      }
      else{
        h = (Hashtable)users.get(key(user_id));
      }
      h.put(key(num_nodes++),ten);
    }
    ten.extendChars(text);
    updateCounts(ten,text.length());
    return ten;
  }

  /** updateCounts updates every parent node info up the tree adding len if it's an insert
       and removing len if it's a delete. */
  public static void updateCounts(TreeEditNode ten, int len){
    TreeEditPosition tmpTEP;
    while (ten!=null){
      ten.size_of_subtree += len; //inc for this TEN
      tmpTEP = ten.parent;
      if (tmpTEP==null){
        break;
      }
      else{
        tmpTEP.size_of_subtree += len; //Updates size of parent
      }
      ten = tmpTEP.parent; //Goes to the next parent
    }
  }

  /**
   * Adds the subtree sizes of the nodes whose owner id is below oid. The early break needs the
   * entries in ascending owner order; for example, owners 1 (size 4) and 2 (size 3) with oid 3
   * give 7.
   */
  private static int getTEPOffset(TreeEditPosition tep, int oid){
    TreeEditNode ten;
    int offset=0;
    for (Iterator i=tep.node.entrySet().iterator(); i.hasNext(); ){
      Map.Entry entry = (Map.Entry)i.next();
      if (((Integer)entry.getKey()).intValue() < oid){ //nodes of owners ordered before oid
        ten = (TreeEditNode)entry.getValue();
        offset += ten.size_of_subtree;
      }
      else{
        break;
      }
    }
    return offset;
  }

  /**
   * Counts deleted characters before the offset. The break needs the intervals ascending and
   * non-overlapping; for example, (2:4) and (6:9) at offset 7 give 2 + 1 = 3.
   */
  public static int countDeletes(TreeEditNode ten, int offset){
    int dels=0;
    if (ten.deletions==null){
      return dels;
    }
    for (Iterator i=ten.deletions.values().iterator(); i.hasNext(); ){
      TENInterval ti = (TENInterval)i.next();
      if (offset <= ti.start){ //dels hasn't been hit yet
        break;
      }
      else if (ti.stop <= offset){
        dels += ti.stop-ti.start; //It's past, so keep going
      }
      else{
        dels += offset - ti.start; //It's in this delete...gotta get out of it.
        break;
      }
    }
    return dels;
  }

      /** returns the offset within the TEN, without deleted chars and with the inserts before it */
  private static int getTENOffset(TreeEditNode ten, int offset, boolean caretBias){
    TreeEditPosition tep = null;
    int tenOffset = offset;
    tenOffset -= countDeletes(ten,offset);
    for (Iterator i=ten.inserts.entrySet().iterator(); i.hasNext(); ){
      Map.Entry entry = (Map.Entry)i.next();
      tep = (TreeEditPosition)entry.getValue();
      if (((Integer)entry.getKey()).intValue() < offset){ //If we're still in position
        tenOffset += tep.size_of_subtree;
      }
      else if (caretBias && ((Integer)entry.getKey()).intValue() == offset){
        tenOffset += tep.size_of_subtree;
      }
      else{
        break;
      }
    }
    return tenOffset;
  }

  private static int getOffset(TreeEditNode ten, int offset){
    int actual_offset=0;
    TreeEditPosition tep;
    boolean caretBias = true;
    while (ten!=null){
      // The bias applies only in the starting node, so text already inserted at that exact point
      // counts as coming before. At ancestors, the position keyed at position_in_parent is the one
      // being climbed out of, and its earlier owners come from getTEPOffset instead.
      actual_offset += getTENOffset(ten,offset,caretBias);
      caretBias = false;
      tep = ten.parent;
      if (tep==null){
        break;
      }
      else{
        actual_offset += getTEPOffset(tep,ten.user_id);
      }
      offset = tep.position_in_parent;
      ten = tep.parent;
    }
    return actual_offset;
  }

  public int netInsert(int inserted_owner_id, int inserted_nid, int version,
                       int orig_offset, int inserting_owner_id, int inserting_nid, String text, int subType){
    TreeEditNode ten=null, offsetTEN = null;
    // Owner -1 means the text starts a new top-level node; a fresh table is stored for the
    // inserting owner and the node goes under the root, which is created if missing.
    if (inserted_owner_id==-1){
	// Creates a new User specific hashtable in the users hashtable
      Hashtable h = new Hashtable();
      users.put(key(inserting_owner_id),h);
      if (treeRoot==null){
        treeRoot = new TreeEditPosition(null,0);
      }
      ten = new TreeEditNode(inserting_owner_id,inserting_nid,treeRoot);
      treeRoot.insertNode(inserting_owner_id,ten);
      h.put(key(inserting_nid),ten);
      Util.debugln("netInsert(inserted_owner="+inserting_owner_id+", insereted_nid="+inserting_nid+") unknown parent: CREATED");
    }
    else{
      Hashtable h = (Hashtable)users.get(key(inserted_owner_id));
      if (inserted_nid>-1 && h!=null){
        ten = (TreeEditNode)h.get(key(inserted_nid));
      }
      else{
        Util.debugln("netInsert(oid="+inserted_owner_id+", nid="+inserted_nid+") unknown parent node: DO NOTHING");
      }
    }
    if (ten!=null){
      // A new child node is hung at orig_offset, unless the element extends a node or names the
      // inserting node as its own parent; in those cases the text is appended.
      if (inserted_owner_id!=-1 && subType!=TreeEditElement.EXTEND_NODE &&
          (inserted_owner_id!=inserting_owner_id || inserted_nid!=inserting_nid)){
        offsetTEN = ten.insert(orig_offset,inserting_owner_id,inserting_nid,text);
        Hashtable h = (Hashtable)users.get(key(inserting_owner_id));
        if (h==null){
          users.put(key(inserting_owner_id),h=new Hashtable());
        }
        h.put(key(inserting_nid),offsetTEN);
        updateCounts(offsetTEN,text.length());
        // New text begins its own node, so its offset in that node is 0.
        orig_offset=0;
      }
      else{
        offsetTEN = ten;
        int tmp = offsetTEN.chars.length();
        offsetTEN.extendChars(text);
        updateCounts(offsetTEN,text.length());
        // Appended text starts at the node's old length.
        orig_offset = tmp;
      }
      return getOffset(offsetTEN,orig_offset);
    }
    else{
      Util.debugln("netInsert(oid="+inserted_owner_id+", nid="+inserted_nid+") ten is null: RETURN -1");
      return -1;
    }
  }

  public Vector remove(int offset, int len){
    Vector v = new Vector();
    // The tree's delete fills the vector with one interval for each node it touched.
    treeRoot.delete(offset,len,v);
    return v;
  }

  public Vector removeOne(int offset){
    Vector v = new Vector();
    TENInterval ti = treeRoot.findTENI(offset);
    ti.node.updateDeletions(ti.start,ti.stop);
    v.add(ti);
    // Exactly one character is removed, so every cached size drops by 1.
    updateCounts(ti.node,-1);
    return v;
  }

  /**
   * Turns the node range [start, stop) into document ranges, split around child positions inside
   * it whose text stays visible. Example: 10 chars, none deleted, a position of size 3 at key 5,
   * and a removal of 2..8 with the node at document offset 0. This gives (2:5); offset then moves
   * by 3 to 5, giving (5:8). Each range is measured after the ones before it are removed.
   */
  public TENInterval[] netRemove(int oid, int nid, int version, int start, int stop){
    TreeEditNode tn = (TreeEditNode)((Hashtable)users.get(key(oid))).get(key(nid));
    Vector v = new Vector();
    int offset = getOffset(tn,start);
    int ltmpstart;
    int otmpstart;
    int deletedBeforeStart = countDeletes(tn,start);
    ltmpstart=start;
    int startDeletedBeforeTmpstart = deletedBeforeStart;
    otmpstart=start;
    int deletedBeforeTmpstart = deletedBeforeStart;
    for (Iterator i = tn.inserts.entrySet().iterator(); i.hasNext(); ){
      Map.Entry entry = (Map.Entry)i.next();
      TreeEditPosition tep = (TreeEditPosition)entry.getValue();
      int insertOffset = ((Integer)entry.getKey()).intValue();
      // Only positions after the last split point can start a new range, and empty subtrees need
      // no split.
      if (insertOffset > ltmpstart){
        if (tep.size_of_subtree > 0 && insertOffset < stop){
          int tmp = countDeletes(tn,insertOffset);
          v.add(new TENInterval(null,offset,
                                     offset+insertOffset-ltmpstart-(tmp-deletedBeforeTmpstart)));
          offset += tep.size_of_subtree;
          deletedBeforeTmpstart = tmp;
          ltmpstart = insertOffset;

        }
      }
    }
    // Take care of the rest
    int thisStop = stop;
    int endDeletesCount = countDeletes(tn,thisStop);
    v.add(new TENInterval(null,offset,
                               offset+thisStop-ltmpstart-(endDeletesCount-deletedBeforeTmpstart)));
    tn.updateDeletions(otmpstart,stop);
    // Only characters that were not deleted before this call are taken off the cached sizes.
    updateCounts(tn,-(stop-otmpstart-(endDeletesCount-startDeletedBeforeTmpstart)));

    TENInterval[] tenis = (TENInterval[])v.toArray(new TENInterval[v.size()]);
    Util.debugln("\n*******netRemove\n"+Util.arrayToString(tenis)+"*******netRemove\n");
    Util.debugln("\n\nTEP.visibleString: "+treeRoot.toVisibleString()+"\n\n");
    return tenis;
  }

  /**
   * True only when the node exists and its version equals the target exactly.
   */
  public boolean containsNode(int userID, int userNodeID, int targetVersion){
    Hashtable h = (Hashtable)users.get(key(userID));
    if (h!=null){
      TreeEditNode ten = (TreeEditNode)h.get(key(userNodeID));
      return (ten!=null && ten.version==targetVersion);
    }
    return false;
  }

}
