package widget;

import event.ConnectionEvent;
import event.ConnectionListener;
import event.MessageEvent;
import event.MessageKey;
import event.MessageListener;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.Serializable;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.border.Border;
import javax.swing.event.ListSelectionListener;

import net.ClientSideConnection;
import net.GroupClient;
import net.GroupServer;

import util.Util;

public class GroupList implements MessageListener, ActionListener, ConnectionListener{
  /**
   * Milliseconds between membership checks.
   */
  static final int VALIDATE_DELAY = 5000;
  GroupClient gc=null;
  MessageKey listKey=null;
  ID myID=null;
  Hashtable allIDs;
  TreeSet hiddenIDs;
  GUI gui;
  JComponent listPane;
  Comparator comparator;
  Timer validateTimer;
  Vector listeners;

  //Creates a GroupList that isn't hooked into GroupClient yet
  //Make sure to add listeners before calling this.
  public GroupList(){
    listeners = new Vector();
    allIDs = new Hashtable();
    hiddenIDs = new TreeSet();
    gui = new GUI();
    comparator = null;
    // Runs from construction on; validateList does nothing until a GroupClient is set.
    validateTimer = new Timer(VALIDATE_DELAY, this); //check members every 5 secs.
    validateTimer.start();
  }

  //Initializes this GroupList using these parameters
  //Make sure to add listeners before calling this.
  public GroupList(GroupClient gc, MessageKey key){
    this(gc, key, null);
  }

  //Initializes this GroupList using these parameters
  //Make sure to add listeners before calling this.
  public GroupList(GroupClient gc, MessageKey key, Object extra){
    // myID is set before setGroup so setGroup keeps it. gc is still null here, so nothing is
    // broadcast yet.
    this();
    setMyID(new ID(gc.getID(), gc.getName(), extra));
    setGroup(gc, key);
  }

  //Notify all listeners: 1 = member removed, 2 = ID updated
  private void notify(int type, Event e){
    for(Iterator itr = listeners.iterator(); itr.hasNext();){
      try{
	switch(type){
	case 1: ((Listener) itr.next()).memberRemoved(e); break;
	case 2: ((Listener) itr.next()).updatedID(e);  break;
	}
      }catch(Exception ex){
	ex.printStackTrace();
      }
    }
  }

  public static class Event{
    GroupList src;
    ID id;
    public Event(GroupList src, ID id){
      this.id = id;
      this.src = src;
    }

    public ID getID(){return id;}
    public GroupList getSource(){return src;}
  }

  //add to the end of the list
  public void addListener(Listener e){listeners.add(e);}
  
  //remove the first occurrence of this listener
  public boolean removeListener(Listener e){return listeners.remove(e);}

  public void actionPerformed(ActionEvent evt){
    if(evt.getSource() == validateTimer)
      validateList();
  }

  //Add a ListSelectionListener that listens to any changes to this GroupList
  public void addListSelectionListener(ListSelectionListener lsl){
    gui.addListSelectionListener(lsl);
  }

  //Sets the cell renderer of this GroupList
  //Determines what each clients looks like 
  //The argument for this should be unique for each different GroupList
  public void setCellRenderer(ListCellRenderer lcr){
    gui.setCellRenderer(lcr);
  }

  //This Comparator will be used to sort this GroupList
  public void setComparator(Comparator object){
    comparator = object;
  }

  //Setup Myself ID
  public void setMyID(ID id){
    myID = id;
    updateID(myID);
  }

  //Change the extraID of myID
  public void setMyExtraID(Object object){
    myID.extraID = object;
    updateID(myID);
  }

  //Add/Update/Change an ID
  public void updateID(ID id){
    // Keyed by name, so a later ID with the same name replaces the earlier one.
    allIDs.put(id.name, id);
    // Identity check: only our own ID is broadcast, and only while connected.
    if(id == myID) {
      if(gc!=null && gc.isConnected()) 
	gc.sendOthers(listKey, myID);
    }
    notify(2, new Event(this, id));
    updateGUI();
  }

  public ID getMyID(){return myID;}
  public Object getMyExtraID(){return myID.extraID;}
  public ID getID(String name){return (ID) allIDs.get(name);}
  public GUI getGUI(){return gui;}
  public JComponent getPane(){return listPane;}
  /**
   * Expects extraID of myID to be a Color. The built panel is what getPane returns, so getPane
   * returns null until this is called.
   */
  public void setAsColorPane(String title, String buttonName){
    JPanel pane = new JPanel(new BorderLayout());

    if(title != null){
      JLabel titleL = new JLabel(title);
      titleL.setFont(titleL.getFont().deriveFont(Font.BOLD | Font.ITALIC));
      titleL.setHorizontalAlignment(SwingConstants.CENTER);
      pane.add(titleL, BorderLayout.NORTH);
    }
    pane.add(new JScrollPane(gui), BorderLayout.CENTER);
    gui.setCellRenderer(new ColorCellRenderer());
    if(buttonName != null){
	final JButton button = new JButton(buttonName);
	Util.setColor(button, Color.black, (Color) getMyExtraID());
	button.addActionListener(new ActionListener(){
	    public void actionPerformed(ActionEvent e){
		Color c = JColorChooser.showDialog(gui, "Select Your Color", (Color) getMyExtraID());
		if(c != null) {
		  setMyExtraID(c);
		  Util.setColor(button, Color.black, c);
		}
	      }
	  });
	pane.add(button, BorderLayout.SOUTH);
      }
    listPane = pane;
  }

  //The default ColorCellRenderer
  static class ColorCellRenderer extends JLabel implements ListCellRenderer{
    ID id;
    Border loweredBorder, raisedBorder;
    public ColorCellRenderer(){
      setOpaque(true);
      setBackground(Color.white);
      loweredBorder = BorderFactory.createLoweredBevelBorder();
      raisedBorder = BorderFactory.createRaisedBevelBorder();
    }
    
    public Component getListCellRendererComponent(JList list, Object obj, int a0, boolean a1, boolean a2){
      // a1 is the isSelected flag: selected cells get the lowered bevel.
      setBorder(a1 ? loweredBorder : raisedBorder);
      setBackground(Color.white);
      if(obj != null) {
	setText(obj.toString());
	setToolTipText(obj.toString());
	if(obj instanceof ID){
	  id = (ID) obj;
	  if(id.extraID != null && id.extraID instanceof Color) setBackground((Color) id.extraID);
	}
      }
      return this;
    }
  }

  //Remove the ID associated with the name
  public void removeID(String name){
    // Listeners hear only of IDs that were present; the GUI is refreshed either way.
    ID id = (ID) allIDs.remove(name);
    if(id != null) 
      notify(1, new Event(this, id));
    updateGUI();
  }  

  //Set this GroupList to a specific group
  public void setGroup(GroupClient group, MessageKey key){
    gc = group;
    gc.addConnectionListener(this);
    listKey = key;
    if(myID == null) setMyID(new ID(group.getID(), group.getName(), null));
    group.addMessageListener(listKey, this);
    group.addMessageListener(GroupServer.JOINING_KEY, this);
    group.addMessageListener(GroupServer.LEAVING_KEY, this);
    updateGUI();
  }

  //Catch all the important messages
  public void messageReceived(MessageEvent me){
    // Our own messages on listKey are ignored. A payload that is not an ID is a request, answered
    // with myID.
    if(me.getKey().equals(listKey) && me.getFrom() != gc.getID()){
      if(me.getData()==null || !(me.getData() instanceof ID)) gc.send(me.getFrom(), listKey, myID);
      else updateID((ID) me.getData());
    }else if(me.getKey().equals(GroupServer.JOINING_KEY)){
      // A newcomer is sent our ID directly, without waiting for it to ask.
      gc.send(me.getFrom(), listKey, myID);
    }else if(me.getKey().equals(GroupServer.LEAVING_KEY)){
      // Leaving messages are expected to carry a ClientSideConnection.NameID.
      removeID(((ClientSideConnection.NameID) me.getData()).name);
    }
  }
  
  //Tell the GUI to forcefully invoke it's run method at the nearest opportunity
  public void updateGUI(){
    try{
      Util.invokeAndWait(gui);
    }catch(Exception e){
      // Failures are reported, not thrown, so callers such as updateID carry on.
      Util.error("Update Failed!", e, gui);
    }
  }

  //returns true if ids contains name
  private boolean containsName(ClientSideConnection.NameID[] ids, Object name){
    // Scans from both ends toward the middle; an empty array skips the loop and returns false.
    for(int x=0, y=ids.length-1; x<=y; x++, y--){
      if(ids[x].name.equals(name)) return true;
      else if(ids[y].name.equals(name)) return true;
    }
    return false;
  }
  
  //check to make sure you have everyone!
  public void validateList(){
    if(gc!=null){
      // Once the connection is gone the timer is stopped, ending further checks.
      if(gc.isConnected()){
	ClientSideConnection.NameID[] ids = gc.getNameIDs();
	if(ids != null){
	  //remove any local ID still missing from the group server
	  for(Iterator itr = allIDs.entrySet().iterator(); itr.hasNext();){
	    Map.Entry entry = (Map.Entry) itr.next();
	    if(!containsName(ids, entry.getKey())) {
	      itr.remove();
	      notify(1, new Event(this, (ID) entry.getValue()));
	    }
	  }
	  for(int i=0; i<ids.length; i++){
	    if(!allIDs.containsKey(ids[i].name)){
	      // A placeholder with no extra data, until the member answers the request sent next.
	      updateID(new ID(ids[i].id, ids[i].name, null));
	      // A send without data is read by the member as a request, and it replies with its own
	      // ID.
	      gc.send(ids[i].id, listKey);
	    }
	  }
	}
      }else validateTimer.stop();
    }
  }
  
  /**
   * Clears members and greys the list; the displayed entries are not rebuilt here.
   */
  public void connectionClosed(ConnectionEvent e){
    validateTimer.stop();
    allIDs.clear();
    gui.setBackground(Color.gray);
  }
  
  public void setVisible(String name, boolean visible){
    if(visible)
      hiddenIDs.remove(name);
    else hiddenIDs.add(name);
  }

  /**
   * Ordered by name only, which is the default sort of the GUI list.
   */
  public static class ID implements Serializable, Comparable{
    public int number;
    public String name;
    public Object extraID;
    public ID(int number, String name, Object extra){
      this.number = number;
      this.name = name;
      this.extraID = extra;
    }

    public int compareTo(Object obj){
      return name.compareTo(((ID) obj).name);
    }
    
    public String toString(){return name;}
  }
    
  //The JList that displays the group members
  public class GUI extends JList implements Runnable{
    Vector ids;
    Object tmpVal;
    
    public GUI(){
      super();
      // Fixes the cell size from this sample text instead of measuring every entry.
      setPrototypeCellValue("Index 123456789012345");
      setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
      ids = new Vector();
      setModel(new Model());
    }
    
    class Model extends AbstractListModel{
      public Object getElementAt(int index){
	return ids.get(index);
      }
      public int getSize(){return ids.size();}
    }
    
    /**
     * Rebuilds the visible list from allIDs, sorted by the comparator if set, else by name, and
     * restores the previous selection by value.
     */
    public synchronized void run(){
      tmpVal = getSelectedValue();
      ids.clear();    
      ids.addAll(allIDs.values());
      for(Iterator itr = ids.iterator(); itr.hasNext();) // hiddenIDs holds names
	if(hiddenIDs.contains(((ID) itr.next()).name)) itr.remove();
      if(comparator != null){
	Collections.sort(ids, comparator);
      }else Collections.sort(ids);
      setSelectedValue(tmpVal, true);
      repaint();
    }
  }

  public interface Listener{ //don't make this a dumb Adapter thing!!!! Ugh!
    public void memberRemoved(Event e);
    public void updatedID(Event e);
  }
}
