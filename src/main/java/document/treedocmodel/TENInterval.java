/*
 * Range [start, stop) of character offsets, used both as a deleted span inside a node's own
 * characters and, with a null node, as a span of document offsets.
 */
package document.treedocmodel;

import java.io.Serializable;
import java.util.TreeMap;

public class TENInterval implements Serializable{
  int start=0, stop=0, numDeleted=0;
  TreeEditNode node;
  public TENInterval(TreeEditNode node, int start, int stop){
    this.node = node;
    this.start = start;
    this.stop = stop;
  }
  public TreeMap addToTreeMap(TreeMap tm){
    return null;
  }
  public String toString(){
    return "("+start+":"+stop+")";
  }
}
