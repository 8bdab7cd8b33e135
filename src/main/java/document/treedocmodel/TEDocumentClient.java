/*
 * Keeps a shared text document in step with other members of a GroupClient by holding a
 * TreeEditModel that names every character by owner, node id and offset, not by a plain document
 * index. Local edits go into the model and the document, and are then broadcast to the other
 * members as TreeEditElement arrays. Remote arrays arrive through messageReceived and are applied
 * on the Swing event thread. A member that joins an existing group first asks for the state and
 * then waits for a SET_STATE reply. Until that reply comes, local edits are dropped and remote
 * edits are queued, to be replayed once the received tree and text are installed.
 */
package document.treedocmodel;

import document.AbstractGDocumentClient;
import document.GDocEditor;
import document.GDocument;
import document.PlainGDocumentClient;
import document.StyledGDocument;

import event.MessageEvent;
import event.MessageKey;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.Statement;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.text.AttributeSet;

import net.GroupClient;

import util.Queue;
import util.Util;

public class TEDocumentClient extends AbstractGDocumentClient implements PlainGDocumentClient {
  /**
   * Key of the reply to a state request; its data is an array of the users table, the tree root
   * and the node count, in that order.
   */
  public static final MessageKey SET_STATE_MK = new MessageKey("$SET_STATE$");
  TreeEditModel tem;
  /**
   * initialized is true once the model holds a state the document matches; running is true between
   * connect and disconnect, and isConnected also needs it.
   */
  boolean initialized, running;
  Queue queue; // for queuing events to be processed later after doc initialized
  GroupClient gc;

  public TEDocumentClient(GroupClient gc){
    this.gc = gc;
    initialized = false;
    running = false;
    // The debug window is built here, before any connect, and it reads the model only when its
    // button is pressed.
    showDebugView();
    queue = new Queue();
    gc.addMessageListener(CLIENT_EDIT_MK, this);
    gc.addMessageListener(STATE_REQUEST_MK, this);
    gc.addMessageListener(SET_STATE_MK, this);
  }
  public void setDocument(GDocument gsd){
    super.setDocument(gsd);
  }
  public void connect() throws Exception {
    if (!isConnected()){
      // Edits queued in an earlier session would refer to an old tree, so they are discarded
      // before reconnecting.
      queue.clear();
      gc.connect();
      running = true;
      // The model is built after gc.connect because it takes this member's id from the client.
      tem = new TreeEditModel(gc.getID());
      String[] names = gc.getNames();
      // With no other member, or no name list, the empty document is the state, so no request is
      // sent.
      if (names==null || names.length<=1){
        initialized = true;
      }
      else{ 
        // other members exist, so ask them for the current state
        requestCurrentState();
      }
    }
  }
  public void disconnect(){
    running = false;
    queue.clear();
    gc.disconnect();
  }
  public boolean isConnected(){
    return running && gc.isConnected();
  }
  public GroupClient getGroupClient(){
    return gc;
  }
  public void messageReceived(MessageEvent me){
    if (me.getKey().equals(CLIENT_EDIT_MK)){
      receiveEdit((TreeEditElement[])me.getData());
    }
    else if (me.getKey().equals(STATE_REQUEST_MK)){
      sendState(me.getFrom());
    }
    else if (me.getKey().equals(SET_STATE_MK)){
      // The array layout must match the one built in sendState.
      Object[] os = (Object[])me.getData();
      receiveCurrentState((Hashtable)os[0],(TreeEditPosition)os[1],((Integer)os[2]).intValue());
    }
    else{
      Util.debugln("TEDocumentClient::messageReceived() - Unknown "+me);
    }
  }

  // execute queued statements (which are assumed to be remote inserts and removes)
  // after the initial state is set.
  private synchronized void processQueuedEdits(){
    // Each Statement calls receiveEdit again; initialized is already true here, so the call
    // schedules the work on the Swing thread instead of queueing it again. A failing statement is
    // reported and the loop goes on with the next one.
    while (!queue.isEmpty()){
      Statement st = (Statement)queue.remove();
      try{ st.execute(); }
      catch (Exception e){ Util.error("TEDoc:: queued edits",e,null); }
    }
  }

  public void requestCurrentState(){
    // Clearing the flag makes local edits be ignored and remote edits be queued until
    // receiveCurrentState installs a reply.
    initialized = false;
    gc.sendOthers(STATE_REQUEST_MK,null);
  }

  public void sendState(int i){
    // A member still waiting for its own state has nothing valid to offer, so it does not answer
    // and the requester relies on an initialized member.
    if (!initialized) return;
    if (tem.treeRoot!=null)
     Util.debugln("!!!!!!!!!SEND---"+gc.getID()+"\n"+tem.treeRoot.toVisibleString()+"---!!!!!!!!!");
    // The reply goes only to the requester, and it carries the model's own table and root objects
    // as the message data.
    gc.send(i, SET_STATE_MK, new Object[]{tem.users,tem.treeRoot,new Integer(tem.num_nodes)});
  }

  public synchronized void receiveCurrentState(Hashtable users, TreeEditPosition tep, int num_nodes){
    int id = gc.getID();
    // Only the first reply is installed; replies from other members that arrive later find
    // initialized set and are ignored.
    if (!initialized){
      try{
        tem.users = users;
        tem.treeRoot = tep;
        tem.num_nodes = num_nodes;
        String s = "";
        if (tep!=null){
          s = tem.treeRoot.toVisibleString();
        }
        Util.debugln("!!!!!!!!!RECEIVE---"+id+"\n"+s+"---!!!!!!!!!");
        // The visible text of the received tree replaces the empty document at offset 0, with the
        // last flag set to true as for the remote edits in receiveEdit.
        doc.insertString(0,s,null,true);
        initialized = true;
        // Queued remote edits run only after the tree is installed, because their node ids and
        // offsets refer to it.
        processQueuedEdits();
      }
      catch (Exception e){ Util.error("GDocumentClient::receiveCurrentState failed!",e,null); }
    }
  }

  public void insertString(int offset, String text, AttributeSet a){
    // Before the state arrives, typed text reaches neither the model nor the other members.
    if (!initialized){ return; }
    try{
      TreeEditNode ten = tem.insert(offset, text);
      doc.insertString(offset,text,a,false);
      Util.debug("\nInsert: "+offset);
      Util.debugln(tem.treeRoot.toDebugString(0));

      int oid;
      int nid;
      int version;
      // When version is above 1, the existing node was extended: the element names that node
      // itself and is flagged EXTEND_NODE, so netInsert on the receiving side appends the text to
      // it. Otherwise the element names the node that owns ten's position. At the top level that
      // node does not exist, and the -1 ids make netInsert create a new top-level node.
      if (ten.version>1){ // extended node
        oid = ten.user_id;
        nid = ten.node_id;
        version = ten.version;
      }
      else if (ten.parent.parent!=null){
        oid = ten.parent.parent.user_id;
        nid = ten.parent.parent.node_id;
        version = ten.parent.parent.version;
      }
      else{
        oid = -1;
        nid = -1;
        version = -1;
      }
      TreeEditElement[] tees = new TreeEditElement[1];
      // position_in_parent is the offset inside the parent node where the new node's position
      // hangs.
      tees[0] = new TreeEditElement(oid, nid, version,
                                    ten.parent.position_in_parent,
                                    ten.user_id, ten.node_id, text);
      if (ten.version>1){
        tees[0].setSubType(TreeEditElement.EXTEND_NODE);
      }
      Util.debugln("  "+Util.arrayToString(tees));
      tees[0].setType(TreeEditElement.insert_element);
      tees[0].setAttributeSet(a);
      gc.sendOthers(CLIENT_EDIT_MK,tees);
    }
    catch(Exception e){ Util.error("insert: ",e,null); }
  }
  
  /** Note: the text is deleted locally first, 
	then the deleted intervals are sent so the remotes can delete*/
  public void remove(int os, int ln){
    if (initialized){
      try{
        Util.debugln("In remove: "+os+" to "+(os+ln));
        // The document is changed before the model, as the method note says.
        doc.remove(os,ln,false);

        // A zero-length remove leaves the model alone and sends nothing.
        if (ln>0){
          // Each interval holds a node and the [start, stop) range of that node's own characters
          // that was deleted; receivers find the node by owner, node id and version.
          Vector v = tem.remove(os,ln);
          TENInterval ti;
          TreeEditElement[] tees = new TreeEditElement[v.size()];
          for (int i=0; i<v.size(); i++){
            ti = (TENInterval)v.get(i);
            Util.debugln("  delete: "+os+", len: "+ln);
            tees[i] = new TreeEditElement(ti.node.user_id,ti.node.node_id,ti.node.version,ti.start,ti.stop);
          }
          gc.sendOthers(CLIENT_EDIT_MK,tees);
          Util.debugln("  TEE{\n      "+Util.arrayToString(tees)+"}");
        }
      }
      catch(Exception e){ Util.error("remove: ",e,null); }
    }

    Util.debugln(tem.treeRoot.toDebugString(0));
  }

  public void replace(int os, int ln, String text, AttributeSet a){
    if (!initialized){ return; }
    try{
      // The removed range is taken out first, so the text goes in at the same offset; each step
      // sends its own message.
      if (ln>0) remove(os,ln);
      if (text.length()>0) insertString(os,text,a);
    }
    catch(Exception e){ Util.error("replace",e,null); }
  }

  public void receiveEdit(final TreeEditElement[] tees){
    // If not initialized save edits and execute them after initialization is done
    if (!initialized){
      // java.beans.Statement stores this call by reflection, so processQueuedEdits can later call
      // receiveEdit again with the same array.
      queue.add(new Statement(this,"receiveEdit",new Object[]{tees}));
      return;
    }
    // The model and the document are both changed on the event thread, so the remote edits are
    // applied in the order their runnables were posted.
    Runnable doWorkRunnable = new Runnable(){
      public void run() {
        try{
          TreeEditElement tee;
          int docLength=-1;

          for (int i=0; i<tees.length; i++){
            tee = tees[i];
            Util.debugln("in receiveEdit i="+i+" "+tee);
            switch (tee.type){
              case TreeEditElement.insert_element:
                // skip inserts that are already in the model
                if (!tem.containsNode(tee.getUserID(), tee.getUserNodeID(), tee.getVersion())){
                  // netInsert returns the document offset of the new text, or -1 when the parent
                  // node is unknown.
                  docLength = tem.netInsert(tee.getParentOwnerID(),tee.getParentNodeID(), tee.getVersion(),
                                            tee.getLocalPosition(), tee.getUserID(), tee.getUserNodeID(), tee.getText(), tee.getSubType());
                  Util.debug("\nNetInsert: "+docLength);
                  Util.debugln(tem.treeRoot.toDebugString(0));
                  doc.insertString(docLength,tee.text,tee.attrs,true);
                }
                else{
                  Util.debugln("_*_*_*_*_*_*_*_*: Insert Already in TEM");
                }
                break;
              case TreeEditElement.remove_element:
                // The remove is skipped when the model already holds this node at the sender's
                // version plus one.
                if (!tem.containsNode(tee.getUserID(), tee.getUserNodeID(), (tee.getVersion()+1))){
                  TENInterval[] tenis = tem.netRemove(tee.getUserID(), tee.getUserNodeID(), tee.getVersion(), tee.getStart(), tee.getStop());
                  Util.debugln("In receiveEdit/remove_element\n  "+tee);
                  Util.debugln("In remove_element: tenis.length="+tenis.length);
                  TENInterval ti;
                  for (int p=0; p<tenis.length; p++){
                    Util.debugln("In remove_element: "+p+" "+tenis[p]);
                    ti = tenis[p];
                    // netRemove gives each interval's offsets in the document as it stands after
                    // the earlier intervals are gone, so they must be removed in array order.
                    doc.remove(ti.start,ti.stop-ti.start,true);
                  }
                  Util.debug("\nNetRemove: "+docLength);
                  Util.debugln(tem.treeRoot.toDebugString(0));
                }
                else{
                  Util.debugln("_*_*_*_*_*_*_*_*: Delete Already in TEM");
                }
                break;
              case TreeEditElement.replace_element:
                // Replace and attribute elements act on local_pos and length directly, and the
                // model is not changed.
                doc.replace(tee.local_pos,tee.length,tee.text,tee.attrs,true);
                break;

              case TreeEditElement.attributes_element:
                ((StyledGDocument)doc).setCharacterAttributes(tee.local_pos,tee.length,tee.attrs,tee.replace,true);
                break;
            }
          }
        }
        catch (Exception e){ Util.error("TEDocumentClient::receiveEdit",e,null); }
      }
    };
    SwingUtilities.invokeLater( doWorkRunnable );
  }

  /**
   * Order of the check box labels; the five flags passed to TreeView.setVisible follow this order.
   */
  private String[] labs = {"TEP","TEN","ID","Delete","JEditor"};
  private JCheckBox[] vCB = new JCheckBox[labs.length];
  private JTextArea viewTA;
  private JTextArea outTA;
  private JEditorPane htmlTA;
  private JButton viewB;
  private JFrame frame;

  private void showDebugView(){
    if (outTA==null) outTA = new JTextArea(10,10);
    if (viewTA==null) viewTA = new JTextArea(10,10);
    if (htmlTA==null) htmlTA = new JEditorPane("text/html","<html><body bgcolor=red></body</html");
    if (viewB==null){
      viewB = new JButton("Tree View");
      viewB.addActionListener(
        new ActionListener(){
          public void actionPerformed(ActionEvent ae){
            // Each press renders the current model as text and shows the same string in both the
            // plain and the HTML view.
            TreeView.setVisible(vCB[0].isSelected(),vCB[1].isSelected(),vCB[2].isSelected(),
                                vCB[3].isSelected(),vCB[4].isSelected());
            String s = TreeView.toString(tem);
            viewTA.setText(s);
            htmlTA.setText(s);
          }
        }
      );
    }
    if (frame==null){
      frame = new JFrame("Debug TEDoc: "+gc);
      frame.getContentPane().setLayout(new BorderLayout());
      JPanel panel = new JPanel(new FlowLayout());
      // The check boxes are created only once, so the frame always shows the same set.
      if (vCB[0]==null){
        for (int i=0; i<labs.length; i++){
          vCB[i] = new JCheckBox(labs[i],true);
          panel.add(vCB[i]);
        }
      }
      frame.getContentPane().add("North",panel);
      frame.getContentPane().add("Center",
                                new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,
                                               new JScrollPane(viewTA),
                                               new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,
                                                              new JScrollPane(htmlTA),
                                                              new JScrollPane(outTA))));
      frame.getContentPane().add("South",viewB);
      frame.pack();
    }
    frame.setVisible(true);
  }

  public static void main(String[] args) throws Exception {
    // Starts the shared demo editor with the tree document model selected.
    demo("TEDocumentClient",args,GDocEditor.TREE_DOC_MODEL,false);
  }

}
