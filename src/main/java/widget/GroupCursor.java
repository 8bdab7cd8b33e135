package widget;

import event.MessageEvent;
import event.MessageKey;
import event.MessageListener;

import java.awt.Color;
import java.io.Serializable;
import java.util.Hashtable;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.Highlighter;
import javax.swing.text.JTextComponent;

import net.GroupClient;

import util.Util;

//Implements the Group Text Cursor
//Text Cursor color and position are identified by the GroupClient ID
public class GroupCursor implements CaretListener, MessageListener {
  /**
   * Default number of characters highlighted before a collapsed caret, so a bare caret still shows
   * as a visible block.
   */
  static final int LENGTH = 10;
  MessageKey cursorKey;
  GroupClient gc;
  JTextComponent tc;
  HighlightManager hlm;
  Color cid;
  Object id;
  int length;

  
  //Create a GroupCursor
  public GroupCursor(JTextComponent tc){
    this.tc = tc;
    hlm = new HighlightManager(tc);
    length = LENGTH;
  }

//This should only be used when the JTextComponent isn't currently registered as a Caret Listener
//This will not automagically add this object as a CaretListener
  public GroupCursor(JTextComponent tc, GroupClient gc, Color cid, MessageKey cursorKey){
    this(tc);
    init(gc, cid, cursorKey);
  }

//This should only be called once each for GroupCursor object!
  public void init(GroupClient gc, Color color, MessageKey cursorKey){
    this.gc = gc;
    // Wrapped in an Integer so it can be the key for this member's highlight in the
    // HighlightManager table.
    id = new Integer(gc.getID());
    this.cursorKey = cursorKey;
    // cursorKey is stored first because messageReceived compares every incoming key against it.
    gc.addMessageListener(cursorKey, this);
    // The id must already be set here, since setCursor builds CursorData from getID().
    setCursor(color);
    //send -1 message to all, to intialize!
    send(-1, null);
  }

//Send the data to member i, or to all others for -1
  public void send(int i, CursorData d){
    if(i == -1) gc.sendOthers(cursorKey, d);
    else gc.send(i, cursorKey, d);
  }

  //Received a message on the Group Cursor Key
  public void messageReceived(MessageEvent me){
    try{
      if(me.getKey().equals(cursorKey)){
	CursorData data = (CursorData) me.getData();
	// A null payload is a request for our cursor; reply with full data, colour included, to the
	// sender only.
	if(data == null) send(me.getFrom(), createCursorData());
	else if (data.isMove()){
    	// A move fails when no highlight exists yet for that id; replying with null asks the
    	// sender for its full data so one can be created.
    	if(!moveCursor(data)) send(me.getFrom(), null);
	}else setCursor(data);	
      }
    }catch(Exception e){
      // Any failure is reported rather than thrown, including a payload that is not CursorData.
      Util.error("GroupCursor message problem!", e, null);
    }

  }
  
  //Create a CursorData object based on the current position of the group cursor
  public CursorData createCursorData(){
    int sta = tc.getSelectionStart(), end = tc.getSelectionEnd();
    // A collapsed selection is widened backwards by length, clamped at 0. For example, a caret at
    // 4 with length 10 gives 0..4.
    if(sta == end) sta = Math.max(0, sta-length);
    return new CursorData(getColor(), getID(), sta, end);
  }

  //Create a move-only CursorData object from the dot and mark of the CaretEvent
  //Only use this when the text component is registered as a Caret Listener
  public CursorData createCursorData(CaretEvent e){
    // The dot may lie before or after the mark. They are swapped so start <= end; dot 20 with mark
    // 5 gives 5..20.
    int sta = e.getDot(), end = e.getMark();
    if(end < sta){
      sta = end; end = e.getDot();
    } else if (sta == end) sta = Math.max(0, sta-length);
    // Built without a colour, so isMove() is true for this data.
    return new CursorData(getID(), sta, end);
  }

  //You probably don't want to use this method
  //Only use this when the text component is registered a Caret Listener
  public void caretUpdate(CaretEvent ce){
    send(-1, createCursorData(ce));
  }

  //Changes the current color and reposition of the cursor(line) on this Text Component
  public void setCursor(Color color){
    // The colour must be stored before createCursorData, which reads getColor().
    cid = color;
    CursorData cd = createCursorData();
    setCursor(cd);
    //send it to all
    send(-1, cd);
  }

  //move the cursor using this CursorData
  public void setCursor(CursorData cd){
    // Replaces any existing highlight for this id rather than adding a second one.
    hlm.set(cd.getID(), cd.getColor(), cd.getStart(), cd.getEnd());
  }

  /**
   * Returns false when the id has no highlight yet or the highlighter rejects the range.
   */
  public boolean moveCursor(CursorData cd){
    return hlm.move(cd.getID(), cd.getStart(), cd.getEnd());
  }

  //Change the range of characters before the current cursor
  //This is only used if the start == end
  public void setCursorLength(int i){
    // Only used when start == end; a real selection keeps its own extent.
    length = i;
  }
  
  public int getLength(){return length;}
  public Object getID(){return id;}
  public Color getColor(){return cid;}
  public JTextComponent getTextComponent(){return tc;}
  public HighlightManager getHLManager(){return hlm;}
  
  /**
   * A null colour marks move-only data. Full data built with a null colour is therefore treated as
   * a move.
   */
  public static class CursorData implements java.io.Serializable{
    Color cid;
    Object id;
    int start, end;

    public CursorData(Color cid, Object id, int start, int end){
      this(id, start, end);
      this.cid = cid;    
    }

    public CursorData(Object id, int start, int end){
      this.id = id;
      this.start = start;
      this.end = end;
      this.cid = null;
    }

    public boolean isMove(){
      return cid == null;
    }

    public Color getColor(){return cid;}
    public Object getID(){return id;}
    public int getStart(){return start;}
    public int getEnd(){return end;}
  }

  /**
   * Keeps at most one highlight tag per id in hlTable, so a member's highlight can be moved or
   * replaced later.
   */
  public static class HighlightManager{
    JTextComponent TC;
    Highlighter highlighter;
    Hashtable hlTable; 
 
    public HighlightManager(JTextComponent tc){
      TC = tc;
      highlighter = TC.getHighlighter();
      hlTable = new Hashtable();
    }    

    public void set(Object id, Color cid, int start, int end){
      Object hl = hlTable.get(id);
      if(hl != null){
	highlighter.removeHighlight(hl);	
      }
      hl = createHighlight(cid, start, end);
      if(hl != null) hlTable.put(id, hl);
      else hlTable.remove(id);   // the range lies outside the text
    } 

    /**
     * Keeps the highlight's existing painter and colour; only the range changes.
     */
    public boolean move(Object id, int start, int end){
      Object hl = hlTable.get(id);
      if(hl != null){
	try{
	  highlighter.changeHighlight(hl, start, end);
	  return true;
	}catch(Exception e){
	  Util.error("Error moving highlight: " , e, TC);
	  return false;
	}	
	}
      return false;
    }
    
    //Create a hightlight in this JTextComponent
    public Object createHighlight(Color cid, int start, int end){
      Object highLight=null;
      try{
	Highlighter.HighlightPainter hlPainter = new DefaultHighlighter.DefaultHighlightPainter(cid);
	highLight = highlighter.addHighlight(start, end, hlPainter);
      }
      catch(Exception e){
	Util.error("Error creating Highlight: " + start + ", " + end, e, TC);
	return null;
      }
      return highLight;    
    }
  }
  
  public static void main(String args[]){
    JTextArea ta = new JTextArea("aaaaaaaaaaaaa\nbbbbbbb     bbbbbbbb b b b bbbb b  b\nccccc   cccccccc  c c c   c c c ccc  \ndddddddddd d  dd      d d dddd d    dddddd\neeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeee\n        f         f          f       f ff", 10, 20);
    HighlightManager hlm = new HighlightManager(ta);
    JFrame frame = new JFrame("HighlightManger TEST");
    Integer id1 = new Integer(1);
    Integer id2 = new Integer(2);
    frame.getContentPane().add(new JScrollPane(ta));
    // This highlight is not stored under any id, so the manager cannot move or remove it later.
    hlm.createHighlight(new Color(0,255,0,100), 32, 118);
    hlm.set(id1, Color.red, 25, 35);
    hlm.move(id1, 3, 19);
    hlm.set(id1, Color.blue, 110, 120);
    hlm.set(id2,      Color.gray, 15, 125); 
    hlm.move(id2, 115, 125);
    frame.pack();
    frame.setVisible(true);
  }
}
