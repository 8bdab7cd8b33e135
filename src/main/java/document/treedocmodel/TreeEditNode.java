package document.treedocmodel;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import util.Util;

/** a node of the edit tree: holds the chars inserted by one user, the
 * positions of later inserts into them and the deleted intervals
 */

public class TreeEditNode 
                         implements java.io.Serializable
{
    /**
     * Only ever appended to here. Deleting records intervals in deletions and never shortens
     * chars, so raw offsets into chars stay valid.
     */
    StringBuffer chars;		//chars from this node
    Vector visible;			//visible representation of chars
    int user_id;
    int node_id;
    int version;			//version number so one can detect changes
    TreeEditPosition parent;

    /**
     * Keys are raw offsets into chars that count deleted characters; the walks subtract
     * countDeletes to turn a key into a visible offset.
     */
    TreeMap inserts;  //holds inserted TENs in sequential (left to right) order
    /**
     * Stays null until the first deletion. Keyed by interval start; updateDeletions merges
     * overlapping and touching intervals, so the entries never overlap or touch.
     */
    TreeMap deletions; //holds TENIntervals with deleted TENs in sequantial order
    Vector delayedOps;  //holds delayed operations from other users
    /**
     * The walks in TreeEditPosition compare this against visible offsets, so it is read as the
     * visible length of this node plus its inserts.
     */
    int size_of_subtree;

  /** constructor: requires position and user_id.
   * @param parent - parent TreeEditPosition
   * @param user_id - user that first "inserted" this TEN
   */
  public TreeEditNode(int user_id, int node_id, TreeEditPosition parent)
  {
      deletions=null;
      this.parent=parent;
      chars=new StringBuffer();
      visible=new Vector();
      inserts=new TreeMap();
      delayedOps=new Vector();
      this.user_id=user_id; 
      this.node_id = node_id;
      version=0;
  }

  /**
   * The new node gets node_id -1. Because a TreeEditPosition keys its children by user, a second
   * node for the same user there replaces the first.
   */
  public TreeEditNode makeInsertNode(int user, int position)
  {
      TreeEditPosition p = new TreeEditPosition(this, position);
      TreeEditNode t = new TreeEditNode(user, -1, p);
      // position indexes TreeEditModel.INT, so it must lie within that array's bounds.
      inserts.put(TreeEditModel.INT[position], p);
      p.node.put(TreeEditModel.INT[user], t);
      return t;
  }

  // adds the interval to deletes, and does any resulting necessary mergings 
  
  // returns a TENInterval that with relative positions
  private TENInterval doLocalDeletion(int pstart, int pstop)
  {
      // The returned interval keeps the requested pstart..pstop, not the merged interval stored in
      // deletions.
      TENInterval ti = new TENInterval(this, pstart, pstop);
      // nd is the range length less the countDeletes difference between its ends. It is read
      // before updateDeletions merges the new range in.
      int nd = (pstop-pstart) - TreeEditModel.countDeletes(this, pstop) +TreeEditModel.countDeletes(this, pstart);
      TreeEditModel.updateCounts(this, -nd);
      Util.debugln("doLocalDel nd="+nd+" start="+pstart+" stop="+pstop);
      updateDeletions(pstart, pstop);
      return ti;
  }

  // merges the interval pos_start..pos_stop into the deletions
  public void updateDeletions(int pos_start, int pos_stop){
      Iterator it;
      TENInterval tp2;
      // Absorbed keys are collected here and removed after the loop, since removing from the map
      // while its values iterator is live throws ConcurrentModificationException.
      Vector remove_vector= new Vector();
      TENInterval newInt = new TENInterval(this, pos_start, pos_stop);

      if(deletions != null){
	  //loop through deletion
	  it = deletions.values().iterator();
	  // Only a stop strictly below an interval's start ends the scan, so touching intervals merge:
	  // adding 4..6 to 2..4 and 6..8 leaves 2..8.
	  while(it.hasNext()){
	      //for all tp2 in deletes
	      tp2 = (TENInterval) it.next();
	      
	      //if toDel.stop < tp2.start comes completely before so stop early
	      if(newInt.stop < tp2.start){
		  break;
	      }
	      //if toDel.start <= tp2.stop then merge
	      else if(newInt.start <= tp2.stop){
		  
		  //take min tp2.start and newInt.start
		  if(newInt.start > tp2.start){
		      newInt.start = tp2.start;
		  }
		  //take max tp2.stop and newInt.stop 
		  if(newInt.stop < tp2.stop){
		      newInt.stop = tp2.stop;
		  }
		  //delete tp2 from deletes
		  remove_vector.add((TreeEditModel.INT[tp2.start]));
	      }
	  }
	  //skip the remaining intervals
	  while(it.hasNext()){
	      it.next();
	  }
	  //remove deletes
	  for(int i=0; i<remove_vector.size(); i++){
	      // Removal has to come before the put, since the merged interval can share its start key
	      // with one it absorbed.
	      deletions.remove(remove_vector.get(i));
	  }
	  deletions.put(TreeEditModel.INT[newInt.start], newInt);
      }
      else{
	  deletions = new TreeMap();
      }
      deletions.put(TreeEditModel.INT[newInt.start], newInt);
  }

  /**
   * Maps a visible offset among this node's own characters to a raw offset by skipping deleted
   * intervals. An offset at a deletion's visible start lands before the deleted run: with
   * deletions 2..5 and 7..8, 2 gives 2, 3 gives 6 and 4 gives 7.
   */
  public int findLocalPos(int position)
  {
      if (deletions==null) return position;
      Iterator i = deletions.values().iterator();
      int realPos = 0;
      TENInterval dit = null;
      while(i.hasNext()){
	  dit = (TENInterval) i.next();
	  if(position<=dit.start-realPos) break;
	  realPos += dit.stop - dit.start;
      } 
      return position+realPos;
  }

  /** finds TreeEditNode by the I coords and inserting if necessary */
  public TreeEditNode findTEN(int position, int user)
  {
    // position is a visible offset in this subtree. Subtrees wholly before it are subtracted, and
    // an offset equal to an insert point or to its end descends into that insert. When the owner
    // adds at the end of its own characters, this node is returned so it can be extended instead
    // of opening a new insert.
    Iterator i = inserts.entrySet().iterator();
    TreeEditPosition etep=null;
    int delete_subtract=0;
    Map.Entry ent=null;
    int ti; 
    while(i.hasNext()){
      ent=(Map.Entry) i.next();
      ti=((Integer) ent.getKey()).intValue();  
      etep=(TreeEditPosition) ent.getValue();
      delete_subtract=TreeEditModel.countDeletes(this, ti);
      if( (position) > (ti - delete_subtract + etep.size_of_subtree)){
	position=position - etep.size_of_subtree;
      }
      else if( (position) < ti - delete_subtract){
	  //else this position precedes this inserted position (etep)
	  return makeInsertNode(user, findLocalPos(position));
      }
      else{
      	  //position>=ti-delete_subtract and position <= ti-delete_subtract+etp.size_of_subtree 
	return etep.findTEN(position-(ti- delete_subtract), user);
      }
    }
    //else this position follows all these inserted positions
    int local_pos = findLocalPos(position);
    //test if appending to end
    if (user==user_id && local_pos==chars.length()) return this;
    // else, make new node
    return makeInsertNode(user, local_pos);
  }

  /** finds the TreeEditNode Interval by the I coords */
  // works much like findTEN
  public TENInterval findTENI(int position)
  {
      // Unlike findTEN, an offset equal to the end of an insert's subtree passes over it. The
      // result is a one-character interval at a raw offset in this node.
      Iterator i = inserts.entrySet().iterator();
      TreeEditPosition etep=null;
      Map.Entry ent=null;
      int ti;
      while(i.hasNext()){
	  ent=(Map.Entry) i.next();
	  ti=((Integer) ent.getKey()).intValue();
	  etep=(TreeEditPosition) ent.getValue();
	  int delete_subtract =TreeEditModel.countDeletes(this,ti);
	  Util.debugln("In TEN.findTENI offset,k,c,tep.sos="+position+" "+ti+" "+delete_subtract+" "+etep.size_of_subtree);
	  if( (position) >= (ti - delete_subtract + etep.size_of_subtree)){
	      position=position - etep.size_of_subtree;
	  }
	  else if( (position) >= ti - delete_subtract ){
	      // recursively call on TEN pointed to by etep
	      return etep.findTENI(position-(ti- delete_subtract));
	  }
	  else{
	      //else no recursive call, and returns current
	      break;
	  }
      }
      if (deletions==null)
	  {
	      return new TENInterval(this, position, position+1);
	  }
      Iterator d_it = deletions.values().iterator();
      TENInterval dit = null;
      increaseValues:
      while(d_it.hasNext()){
	  dit = (TENInterval) d_it.next();
	  // Here an offset equal to a deletion's start skips past it: with deletion 2..5, offset 2
	  // maps to raw 5, whereas findLocalPos(2) gives 2.
	  if(position>=dit.start){	      
	      //increase
	      position += dit.stop - dit.start;
	  }
	  else{
	      break increaseValues;
	  }
      }
      TENInterval teni = new TENInterval(this, position, position+1);
      return teni;
  }

  //appends the new chars to the end of this node
  public void extendChars(String s)
  { 
      version++;
      chars.append(s);
  }



  /** insert inserts a new TreeEditNode holding str for user and node_id
   * at position in this node, making the TreeEditPosition if needed.
   * @param position - the insertion point
   */
  public TreeEditNode insert(int position, int user, int node_id, String str)
  {
    TreeEditPosition ep;
    Integer INT_position = TreeEditModel.INT[position];
    // Concurrent inserts at the same raw offset share one TreeEditPosition and become siblings
    // keyed by user.
    if (inserts.containsKey(INT_position)) ep=(TreeEditPosition) inserts.get(INT_position);
    else inserts.put(INT_position,ep=new TreeEditPosition(this,position));
    if (ep==null) inserts.put(INT_position, ep=new TreeEditPosition(this,position));
    TreeEditNode enp = new TreeEditNode(user, node_id, ep);
    enp.extendChars(str);
    // A node already held for the same user at this position is replaced.
    ep.insertNode(user,enp);
    return enp;
  }

  /** delete deletes len characters starting at position 
   * @param position - the deletion point
   * @param len - number of characters to be deleted
   **/
  public void delete(int position, int len, Vector dels)
  {
      // Deletes len visible characters from visible offset position across this subtree. The
      // intervals are appended to dels, with a child's intervals ahead of this node's own range.
      // For example, chars "abcdef" with a two-character insert "XY" at raw 3 read "abcXYdef";
      // delete(2,4) removes the whole insert and raw 2..4, leaving "abef".
      Iterator i = inserts.entrySet().iterator();
      TreeEditPosition etep=null;
      int k=0; 
      int start=0;
      int stop=0;
      //this next line gets first subtracting position
      if (!i.hasNext())
	{
	  dels.add(doLocalDeletion(findLocalPos(position), findLocalPos(position+len)));
	  return;
	}
      boolean flag = false;
      int delete_subtract;
      // Stops at the first insert whose subtree ends after position. start is that insert's
      // visible offset in this node.
      while (i.hasNext() && !flag){ 
	  Map.Entry ent=(Map.Entry) i.next();
	  k=((Integer) ent.getKey()).intValue();
	  delete_subtract=TreeEditModel.countDeletes(this, k);
	  etep=(TreeEditPosition) ent.getValue();
	  start= k - delete_subtract;
	  if( (position) >= (start + etep.size_of_subtree)){
	      position=position - etep.size_of_subtree;
	  }
	  else{
	      flag=true;
	  }
      }
      // A range ending at or before that insert's start touches only this node's characters and
      // falls to the else.
      if(flag && (position+len)>start){
	  if ((position+len)<=(start + etep.size_of_subtree))
	      {
		  if ((position)<start){
		      etep.deleteTo(position+len-start, dels);
		      dels.add(doLocalDeletion(findLocalPos(position), k));
		      }
		  else
		      etep.delete(position-start,len, dels);
	      }
	  else{
	      // endOffset is the end of the range with the subtree's length taken off, as a visible
	      // offset in this node.
	      int endOffset = position+len-etep.size_of_subtree;
	      int k2;
	      // Starting at or before the insert point covers its whole subtree, and the local
	      // deletion begins at position; otherwise it begins at the insert's raw offset k.
	      if (position<=start) {
		  etep.deleteAll(dels);
		  k2= findLocalPos(position);
	      }
	      else {
		  k2 = k;
		  etep.deleteFrom(position-start, dels); 
		  Util.debugln("newlen:"+len+"=(len:"+len+") - (tep.subtree:"+etep.size_of_subtree+") - (offset:"+position+"-adjust:"+start+")");
		  
	      }
	      // deletes all full sub TENs after break
              Util.debugln("TEN:delete endOffset= "+ endOffset);
	      // Later inserts wholly inside the range are dropped. The first one reaching past
	      // endOffset is cut with deleteTo and ends the walk.
	      while (i.hasNext())
		  {
		      Map.Entry ent2=(Map.Entry) i.next();
		      int k3=((Integer) ent2.getKey()).intValue();
		      delete_subtract=TreeEditModel.countDeletes(this, k3);
		      int start3= k3 - delete_subtract;
		      TreeEditPosition etep2=(TreeEditPosition) ent2.getValue();
		      Util.debugln("TEN:delete A endOffset="+endOffset+" k="+k3);
		      if (endOffset>=start3+etep2.size_of_subtree)
			  {
			      endOffset-=etep2.size_of_subtree;
			      etep2.deleteAll(dels);
			  }
		      else if (endOffset<=start3)
			  {
			      dels.add(doLocalDeletion(k2,findLocalPos(endOffset)));
			      return; //done
			  }
		      else {
			  etep2.deleteTo(endOffset-start3, dels);
			  dels.add(doLocalDeletion(k2, k3));
			  return;
		      }
		  }
              Util.debugln("TEN:delete at end endOffset="+endOffset);
	      // Reached only when the range runs past every insert.
	      dels.add(doLocalDeletion(k2,findLocalPos(endOffset)));
	      return;
	  }
      }
      else{
	  dels.add(doLocalDeletion(findLocalPos(position), findLocalPos(position+len)));
      }
  }

  /**
   * Deletes from visible offset position to the end of this subtree.
   */
  public void deleteFrom(int position, Vector dels)
  {
    Iterator i = inserts.entrySet().iterator();
    TreeEditPosition etep=null;
    int k=0; 
    int start=0;
    int stop=0;
    //this next line gets first subtracting position
    if (!i.hasNext())
	{
	  dels.add(doLocalDeletion(findLocalPos(position), chars.length()));
	  return;
	}
      boolean flag = false;
      int delete_subtract;
      while (flag == false && i.hasNext()){ 
	  Map.Entry ent=(Map.Entry) i.next();
	  k=((Integer) ent.getKey()).intValue();
	  delete_subtract=TreeEditModel.countDeletes(this, k);
	  etep=(TreeEditPosition) ent.getValue();
	  start= k - delete_subtract;
	  if( (position) >= (start + etep.size_of_subtree)){
	      position=position - etep.size_of_subtree;
	  }
	  else{
	      flag=true;
	  }
	}
    // position falls inside that insert's subtree: its tail is cut, every later insert is dropped,
    // and this node's chars are deleted from k on.
    if (flag && position>start)
      {
        int k2=k;
        etep.deleteFrom(position-start, dels);
        //deletes all full sub TENs after break
        while (i.hasNext())
          {
            Map.Entry ent2=(Map.Entry) i.next();
            TreeEditPosition etep2=(TreeEditPosition) ent2.getValue();
            etep2.deleteAll(dels);
          }
        dels.add(doLocalDeletion(k2, chars.length()));
        return;
      }
    //if position is not past the beginning of the found insert
    else 
      {
	  int k2 = findLocalPos(position);
          if (flag) etep.deleteAll(dels);   // else every insert lies before position and stays
          //deletes all full sub TENs after break
          while (i.hasNext())
            {
              Map.Entry ent2=(Map.Entry) i.next();
              TreeEditPosition etep2=(TreeEditPosition) ent2.getValue();
              etep2.deleteAll(dels);
            }
          dels.add(doLocalDeletion(k2,chars.length()));
	  return; //done
    }

  }

  //deleteTo deletes everything up to position
  public void deleteTo(int position, Vector dels)
  {
      // Deletes from the start of this subtree up to visible offset position; inserts wholly
      // before it are dropped entirely.
      Iterator i = inserts.entrySet().iterator();
      TreeEditPosition etep=null;
      int k=0; 
      int start=0;
      int stop=0;
      int delete_subtract;
      Util.debugln("TEN:deleteTo "+position);
      while (i.hasNext()){ 
	  Map.Entry ent=(Map.Entry) i.next();
	  k=((Integer) ent.getKey()).intValue();
	  delete_subtract=TreeEditModel.countDeletes(this, k);
	  etep=(TreeEditPosition) ent.getValue();
	  start= k - delete_subtract;
	  Util.debugln("TEN:deleteTo offset="+position+" k="+k);
	  if( (position) >= (start + etep.size_of_subtree)){
	      position=position - etep.size_of_subtree;
	      etep.deleteAll(dels);
	  }
	  else if(position<=start)
	      {
		  dels.add(doLocalDeletion(0, findLocalPos(position)));
		  return;
	      }
	  else {
	      etep.deleteTo(position-start, dels);
	      dels.add(doLocalDeletion(0, k));
	      return;
          }
      }
      Util.debugln("TEN:deleteTo END offset="+position);
      dels.add(doLocalDeletion(0,findLocalPos(position)));
  }


  public void deleteAll(Vector dels)
  {
      Iterator i = inserts.entrySet().iterator();
      while (i.hasNext())
	{
	  Map.Entry ent2=(Map.Entry) i.next();
	  TreeEditPosition etep2=(TreeEditPosition) ent2.getValue();
	  etep2.deleteAll(dels);
	}
      // This range merges with every earlier interval, so deletions ends up as the single interval
      // 0..chars.length().
      dels.add(doLocalDeletion(0, chars.length()));
  }


  static String spaces100 = "                                                                                                    ";
  
  /**
   * n must not be negative. Above 100 it recurses, so 250 gives 100+100+50 spaces.
   */
  public static String spacesN(int n)
  {
      if (n<=100) return spaces100.substring(0,n);
    else return spaces100+spacesN(n-100);
  }


  public String deletionString(){
      String st = "TENI{";
      Iterator i;
      if (deletions == null){
	  st = "TENI{}";
      }
      else{
	  TENInterval ti;
	  for (i = deletions.values().iterator(); i.hasNext(); ) {
	      ti = (TENInterval) i.next();
	      st += " " + ti + " ";
	  }
	  st += "}";
      }
      return st;
  }

  /** if tx is an TreeEditNode, tx.toDebugString(0) is returns a multiline
   * string that presents tx in a readable structure format.
   */
  public String toDebugString(int indent)
  {
    String istring=spacesN(indent);
    StringBuffer sb=new StringBuffer();
    Iterator i = inserts.entrySet().iterator();
    Map.Entry ent;
    while(i.hasNext()) {
	ent=(Map.Entry) i.next();
	sb.append("\n" + istring + "pos:"+ (Integer)ent.getKey() +
		  ((TreeEditPosition) ent.getValue()).toDebugString(indent+1));
    }
    return "\n" + istring + "TEN size: " + size_of_subtree +", user:"+
	user_id+"  node:"+node_id+" version:"+version+"\n" +
	istring +
	"deletions:" + deletionString() + "\n" +
	istring + "chars:'"+chars.toString()+"'" +
	istring+ sb.toString();
  }


  /** toVisibleString returns a string with only the visible characters of
   * the chars in the position
   */
  public String toVisibleString()
  {
    // Walks inserts and deletions together in raw-offset order. correction turns a raw offset in
    // chars into an offset in subtreeRep as that buffer is edited, so each TreeEditPosition's
    // size_of_subtree must equal the length of its visible string. A deletion spanning an insert
    // point is split there, and on a tie the insert goes first. Example: chars "abcdef" with
    // deletion 1..4 and "XY" at raw 2 gives "aXYef".
    StringBuffer subtreeRep = new StringBuffer(chars.toString());
      int set=0;
      int insertPos=0;
      TreeEditPosition etep=null;
      int correction = 0;
      int delete_start=0;
      int delete_stop=0;
      int length=chars.length();
      Iterator xi=inserts.values().iterator(), di=null;
      if (xi.hasNext()){
	etep=(TreeEditPosition) xi.next(); 
	insertPos= etep.position_in_parent;
      }
      else insertPos = length+1;
      // The length+1 sentinel ends the walk, and it keeps the delete branch, which uses di, from
      // running while di is null.
      if (deletions==null){  delete_start = length+1;}
      else{
	  di = deletions.values().iterator();
	  if(di.hasNext()){	
	      TENInterval firstDel = (TENInterval) di.next();
	      delete_start = firstDel.start;
	      delete_stop = firstDel.stop;
	  }
	  else{
	      delete_start = length+1;
	  }
      }
      // walk through inserts and deletions in order of position
      while (insertPos<=length || delete_start <= length){
	  // move through subtree
	  Util.debugln("**********delStart="+delete_start+" delEnd="+delete_stop+" ins= "+insertPos+" delta="+correction);
	  if (delete_start < insertPos){
	      if(delete_stop <= insertPos ){
		  // move to end of this delete- just delete entire deletion
		  subtreeRep.delete(delete_start+correction, delete_stop+correction);
		  correction = correction - (delete_stop-delete_start);
		  if(di.hasNext()){
		      TENInterval di_interval = (TENInterval) di.next();
		      delete_start = di_interval.start;
		      delete_stop = di_interval.stop;
		  }
		  else{
		      delete_start = length+1;
		  }
	      }
	      else{
		  Util.debugln("-----------doing the delete-----");
		  subtreeRep.delete(delete_start+correction, insertPos+correction);
		  // say I have deleted to insertPos
		  correction = correction -(insertPos - delete_start);
		  delete_start = insertPos;
	      }
	  }
	  else{
	      // insert the visible text of this insert position
	      subtreeRep.insert(insertPos+correction, etep.toVisibleString());
	      correction =correction + etep.size_of_subtree; 
	      if(xi.hasNext()){
		  etep = (TreeEditPosition) xi.next();
		  insertPos = etep.position_in_parent;
              }
	      else{
		  insertPos = length+1;
	      }
          }
      }
      return subtreeRep.toString();
  }


  public static void main(String argv[])
  {
    TreeEditPosition t=new TreeEditPosition(null,0);
    TreeEditNode t2=new TreeEditNode(1,0,t);
    t2.extendChars("hello");
    System.out.println("t = "+t2.toDebugString(0));
    t2.extendChars(" world");
    System.out.println("t = "+t2.toDebugString(0));
    // Users 1 and 2 inserting at 3 share one TreeEditPosition.
    t2.insert(3,1,5, " zzzz ");
    t2.insert(3,2,7, " www ");
    t2.insert(6,1,6, " hmmmm ");
    System.out.println("t = "+t2.toDebugString(0));
  }
}
