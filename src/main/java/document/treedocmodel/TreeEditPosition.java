package document.treedocmodel;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import util.Util;

/**
 * Holds the nodes inserted at one point of a parent node, keyed by user id, so concurrent inserts
 * there read in ascending user id order.
 */
public class TreeEditPosition 
                         implements java.io.Serializable
{
  TreeMap node;
    TreeEditNode parent;
    /**
     * Raw offset into the parent's chars, counting deleted characters; it is the same value as the
     * parent's inserts key.
     */
    int position_in_parent = 0;
    int size_of_subtree=0;

  public TreeEditPosition(TreeEditNode parent,int position)
  {
      this.parent=parent;
      node=new TreeMap();
      position_in_parent=position;
  }

  /** findTEN returns the Node in which to insert a character. It may make
   * addition Nodes if there are break points in the way.
   */
  public TreeEditNode findTEN(int position, int user_g)
  {
      //check all elements in TreeMap
      Iterator i = node.entrySet().iterator();
      // The iterator above reads the field node before this local of the same name shadows it.
      // Declaring the local first would not compile.
      TreeEditNode node = null;
      int remaining = position;
      //skip the nodes whose subtree lies before remaining
      while(i.hasNext()){
          // An offset equal to a child's size stays in that child, so the end of one sibling wins
          // over the start of the next.
          node = (TreeEditNode) ((Map.Entry) i.next ()).getValue();
          if( node.size_of_subtree >= remaining){
              //break out of while and recurse on node
              break;
          }
          else{
              //resolve given this size_of_subtree
              remaining= remaining - node.size_of_subtree;
          }
      }
      return node.findTEN(remaining, user_g);
  }


  public TENInterval findTENI(int position)
  {
      Iterator i = node.entrySet().iterator();
      TreeEditNode node = null;
      int remaining = position;
      //skip the nodes whose subtree lies before remaining
      while(i.hasNext()){
          node = (TreeEditNode) ((Map.Entry) i.next ()).getValue();
          if( node.size_of_subtree >= remaining){
              //break out of while and recurse on node
              break;
          }
          else{
              //resolve given this size_of_subtree
              remaining= remaining - node.size_of_subtree;
          }
      }
      return node.findTENI(remaining);
  }

  
  public String toDebugString(int indent)
  {
    String istring=TreeEditNode.spacesN(indent);
    StringBuffer sb=new StringBuffer();
    Iterator i = node.entrySet().iterator();
    Map.Entry ent;
    sb.append("\n" + istring + "TEP"+", size: "+size_of_subtree);
    while(i.hasNext()) {
	ent=(Map.Entry) i.next();
	sb.append("\n" + istring + "user:"+
                   ((Integer) ent.getKey())+
		  ((TreeEditNode) ent.getValue()).toDebugString(indent+1));
    }
    return sb.toString();    
  }

  public void insertNode(int user, TreeEditNode t)
  {
      node.put(TreeEditModel.INT[user], t);
  }

    /**
     * Deletes a visible range across the siblings in order. With children of sizes 3 and 4,
     * delete(2,3) runs deleteFrom(2) on the first, removing 1, then deleteTo(2) on the second.
     */
    public void delete(int position, int len, Vector dels){
      Iterator i = node.entrySet().iterator();
      TreeEditNode tx = null;
      while (i.hasNext()){ 
	  tx=(TreeEditNode) ((Map.Entry) i.next()).getValue();
          if((position) >= (tx.size_of_subtree)){
              position=position - tx.size_of_subtree;
          }
	  else if ((position+len) <=tx.size_of_subtree){
                  tx.delete(position,len, dels);
		  return; //done
	      }
          else{
              //we now know we are on last processing node
	      tx.deleteFrom(position,dels); // deleted from previous position to end of this
              len = len - (tx.size_of_subtree-position); //subtracting the length currently passed
	      break;
          }
      }
      //continue until (1) no more things to delete (2) not all the stuff is deleted
      //nodes lying completely inside the rest are deleted entirely
      while(i.hasNext()){
	  tx=(TreeEditNode) ((Map.Entry) i.next()).getValue();
	  if(len < tx.size_of_subtree){
	      // just delete up to the length we have left
	    tx.deleteTo(len, dels);
	    return;
	  }
	  else{
	    tx.deleteAll(dels);
	    len = len-tx.size_of_subtree;
	  }
      }
    }

  public void deleteFrom(int position, Vector dels){
    for(Iterator i2  = node.values().iterator(); i2.hasNext();)
      { 
        TreeEditNode tt = (TreeEditNode) i2.next();
        // Once position reaches 0, every later sibling is deleted whole.
        if (position==0) tt.deleteAll(dels);
        else if (position>=tt.size_of_subtree) position-=tt.size_of_subtree;
        else { tt.deleteFrom(position,dels); position=0; }
      }
  }

  /**
   * Siblings wholly before position are deleted whole; the one containing it is cut with deleteTo.
   */
  public void deleteTo(int position, Vector dels){
      for(Iterator i = node.values().iterator(); i.hasNext();)
	  {     
	      TreeEditNode tt = (TreeEditNode) i.next();
	      if(position >= tt.size_of_subtree){
		  position -= tt.size_of_subtree;
		  tt.deleteAll(dels);
	      }
	      else if (position==0) return; //done
	      else {
		  tt.deleteTo(position,dels);
		  return;
	      }
	  }
    }

  public void deleteAll(Vector dels){
      for(Iterator i = node.values().iterator(); i.hasNext();)
          ((TreeEditNode) i.next()).deleteAll(dels); 
    }

  /** toVisibleString returns a string with only the visible characters of this
   * TEN position
   */
    public String toVisibleString()
    {
	StringBuffer visibleRep=new StringBuffer();
        // Children are concatenated in ascending user id order, the map's key order.
        for (Iterator i=node.values().iterator(); i.hasNext();) {
            Util.debugln("--------Calling visibleString from Tep:");
            TreeEditNode te=(TreeEditNode) i.next();
            visibleRep.append(te.toVisibleString());
            Util.debugln("--------EXITING visibleString from Tep: "+te);
        }
        
        return visibleRep.toString();
    }


  public static void main(String argv[])
  {
    TreeEditPosition t=new TreeEditPosition(null,3);
    TreeEditNode t2=new TreeEditNode(3,0,t);
    t2.extendChars("Testing position");
    TreeEditNode t3=new TreeEditNode(1,0,t);
    t3.extendChars(" another test"); 
    t.insertNode(3,t2); //user,node to insert
    t.insertNode(1,t3); //user,node to insert
    System.out.println("tep = "+t.toDebugString(10));
  }

}
