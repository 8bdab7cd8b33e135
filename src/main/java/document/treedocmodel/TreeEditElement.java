/*
 * Serializable record of one edit, sent between members: for an insert it holds the parent node,
 * the offset within it and the new node's ids and text; for a remove it holds a node and a [start,
 * stop) range of that node's characters. type says which of the four kinds applies; sub_type marks
 * an insert that extends an existing node rather than making a new one.
 */
package document.treedocmodel;

import java.io.Serializable;

import javax.swing.text.AttributeSet;

public class TreeEditElement implements Serializable{
  public static final int insert_element = 0;
  public static final int remove_element = 1;
  public static final int replace_element = 2;
  public static final int attributes_element = 3;
  boolean replace;
  int user_id, local_pos, parent_owner_id, parent_node_id, user_node_id, version, type, sub_type, start, stop, length;
  public static final int EXTEND_NODE = 4;
  public static final int NEW_NODE = 5;
  public static final int REMOVE_EDIT = 6;
  AttributeSet attrs;
  String text;

  /**
   * Insert form: type is left at its default 0, which equals insert_element, and length is taken
   * from the text, so the text must not be null.
   */
  public TreeEditElement(int po, int pni, int v, int lp, int uid, int uni, String t){
    setUserID(uid);
    setLocalPosition(lp);
    parent_owner_id = po;
    parent_node_id = pni;
    user_node_id = uni;
    version = v;
    text = t;
    length = t.length();
    sub_type = NEW_NODE;
  }
  // for removes
  public TreeEditElement(int owner_id, int user_node_id, int version, int start, int stop){
    setUserID(owner_id);
    setLocalPosition(-1);
    setUserNodeID(user_node_id);
    setVersion(version);
    setStart(start);
    setStop(stop);
    setType(TreeEditElement.remove_element);
    sub_type = NEW_NODE;
  }

  public int getStart(){ return start; }

  public int getStop(){ return stop; }
  
  public void setStart(int i){ start = i; }

  public void setStop(int i){ stop = i; }

  public int getType(){ return type; }
  
  public void setType(int i){ type = i; }

  public int getSubType(){ return sub_type; }

  public void setSubType(int i){ sub_type = i; }

  public int getParentOwnerID(){ return parent_owner_id; }

  public void setParentOwnerID(int i){ parent_owner_id = i; }

  public int getParentNodeID(){ return parent_node_id; }

  public void setParentNodeID(int i){ parent_node_id = i; }

  public int getUserNodeID(){ return user_node_id; }

  public void setUserNodeID(int i){ user_node_id = i; }

  public int getVersion(){ return version; }

  public void setVersion(int i){ version = i; }

  public void setLocalPosition(int i){ local_pos = i; }

  public int getLocalPosition(){ return local_pos; }

  public void setUserID(int i){ user_id = i; }

  public int getUserID(){ return user_id; }

  public void setAttributeSet(AttributeSet attrs){ this.attrs = attrs; }

  public AttributeSet getAttributeSet(){ return attrs; }

  public void setText(String text){ this.text = text; }

  public String getText() { return text; }

  /**
   * Any type other than remove is printed in the insert layout, including replace and attribute
   * elements.
   */
  public String toString(){
    String str;
    if (type==this.remove_element){
      str = "TEE[remove, userID="+user_id+",user_node_id="+user_node_id+
                      ",version="+version+",type="+type+",start="+
                      start+",stop="+stop+"]";
    }
    else{
      str = "TEE[insert, userID="+user_id+",localpos="+local_pos+
                      ",parent_owner_id="+parent_owner_id+",parent_node_id="+parent_node_id+
                      ",user_node_id="+user_node_id+",version="+version+
                      ",type="+type+",sub_type="+sub_type+
                      ",start="+start+",length="+length+
                      ",text='"+text+"',attrs="+attrs+"]";
    }
    return str;
  }
}
