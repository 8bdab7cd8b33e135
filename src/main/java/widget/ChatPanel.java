/*
 * Shows a group chat in a vertical split: a read-only room transcript above an input line with a
 * Send button. Outgoing text is built in a ChatBuffer as parallel lists of strings and styles and
 * turned into a serializable ChatMessage. That message is appended to the room document and, for
 * typed and room messages, sent to others through GroupClient under one MessageKey. Messages from
 * others arrive through messageReceived and take the same insertMessage path onto the event
 * thread. Buffer work holds the buffer's lock, and a closed connection grays both panes and
 * disables input.
 */
package widget;

import document.SerialAttributeSet;

import event.ConnectionEvent;
import event.ConnectionListener;
import event.MessageEvent;
import event.MessageKey;
import event.MessageListener;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import net.GroupClient;

import util.MenuFactory;
import util.Util;

public class ChatPanel extends JSplitPane
    implements MessageListener, ConnectionListener, GroupList.Listener 
{

    /**
     * Fallback style for text segments whose style list is shorter than the text list.
     */
    static final SimpleAttributeSet EMPTY_STYLE = new SimpleAttributeSet();

    GroupClient gc;
    MessageKey chatKey;

    AttributeSet roomAttrs, sideAttrs, myAttrs;
    ChatBuffer chatBuff;
    /**
     * Receives each ChatMessage that is inserted or flushed.
     */
    LinkedList history;

    StyledDocument roomDoc, inputDoc;
    JTextPane roomPane, inputPane;
    JButton sendButton;
    AbstractAction sendAct;

    public ChatPanel(GroupClient gc, MessageKey key, Color clientColor) {
	super(VERTICAL_SPLIT);
	setOneTouchExpandable(true);
	// A weight of 1.0 gives all extra height to the room pane when the panel grows.
	setResizeWeight(1.0);

	history = new LinkedList(); // list of ChatMessage objects
	chatBuff = new ChatBuffer();

	roomPane = new JTextPane(); // room pane for displaying chat
	roomPane.setEditable(false); // can't peck into this bean
	roomPane.setMargin(new Insets(5,5,5,5));
	roomDoc = (StyledDocument)roomPane.getDocument();
	JScrollPane roomSP = new JScrollPane(roomPane);
	roomSP.setPreferredSize(new Dimension(200, 200));

	inputPane = new JTextPane(); // input pane for typing in chat
	inputPane.setMargin(new Insets(5,5,5,5));
	inputDoc = (StyledDocument)inputPane.getDocument();
	JScrollPane inputSP = new JScrollPane(inputPane);
	inputSP.setPreferredSize(new Dimension(190, 35));
	sendButton = new JButton(sendAct=new SendAction("Send"));
	JPanel inputPanel = new JPanel(new BorderLayout());
	inputPanel.add(inputSP, BorderLayout.CENTER);
	inputPanel.add(sendButton, BorderLayout.EAST);

	setLeftComponent(roomSP);
	setRightComponent(inputPanel);

	// connect edit menu for input pane and room replies
	new MenuFactory.EditPopupMenu(inputPane);
	MenuFactory.EditPopupMenu roomMenu = new MenuFactory.EditPopupMenu(roomPane);
	roomMenu.setMutable(false);
	roomMenu.setUndoEnabled(false);

	// The key bindings need sendAct, created above. The styles are set before setChatGroup because
	// it immediately posts welcome and entrance messages that use them.
	setKeyCommands();
	setMyMessageStyle(clientColor, -1);
	setSideMessageStyle(Color.gray, -1);
	setRoomMessageStyle(Color.darkGray, -1);

	setChatGroup(gc, key);
	gc.addConnectionListener(this);
    }
    
    /**
     * Grays both panes and makes the input read-only once the group connection closes.
     */
    public void connectionClosed(ConnectionEvent e) {
	roomPane.setBackground(Color.gray);
	inputPane.setBackground(Color.gray);
	inputPane.setEditable(false);
    }
    public void memberRemoved(GroupList.Event e) {
	sideMessage("'"+e.getID().name+"'"+
		    " has left the room.");
    }
    public void updatedID(GroupList.Event e) {
	// Only an update to this client's own member entry recolors its outgoing messages, using the
	// entry's extraID as the new background.
	if(e.getID().name.equals(gc.getName()))
	    setMyMessageStyle((Color)e.getID().extraID, -1);
    }

    public JTextComponent getRoomArea() { 
	return roomPane; 
    }

    public JTextComponent getInputArea() { 
	return inputPane; 
    }

    public JButton getSendButton() { 
	return sendButton; 
    }

    public void setChatGroup(GroupClient gc, MessageKey key) {
	this.gc = gc;
	chatKey = key;
	// Registers for messages under key; messageReceived still checks the key before inserting.
	gc.addMessageListener(key, this);
	String gstr = gc.getGroup()+"@"+gc.getHost()+":"+gc.getPort();
	// The welcome note stays local, while the entrance notice goes to the rest of the group.
	sideMessage("Welcome to the chat space for '"+gstr+"'");
	roomMessage("'"+gc.getName()+"'"+
		    " has entered the room.");
    }


    public void setKeyCommands() {
	InputMap imap = inputPane.getInputMap();
	// Plain Enter sends. Shift+Enter maps to the editor kit's insert-break action, so a newline
	// can still be typed.
	imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), sendAct);
	imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, KeyEvent.SHIFT_MASK), "insert-break");
    }

    private void setStyle(AttributeSet set, 
			  Color background, 
			  Color foreground, 
			  int font_size) {
	// Null colors and non-positive sizes leave that attribute unchanged, so -1 keeps the default
	// font size. The set must be mutable, since it is cast.
	if(background != null)
	    StyleConstants.setBackground((MutableAttributeSet)set, background);
	if(foreground != null)
	    StyleConstants.setForeground((MutableAttributeSet)set, foreground);
	if(font_size > 0)
	    StyleConstants.setFontSize((MutableAttributeSet)set, font_size);
    }

    private AttributeSet serial(AttributeSet set) { 
	// Styles travel inside serializable ChatSegments, so a non-serializable style would make the
	// whole message unserializable.
	if(!(set instanceof Serializable))
	    throw new IllegalArgumentException("Style must be Serializable!");
	return set;
    }

    public void setMyMessageStyle(AttributeSet myAttrs) {
	this.myAttrs = serial(myAttrs);
    }

    /**
     * Here the color becomes the background of own messages, while the side and room styles use
     * their color as the foreground.
     */
    public void setMyMessageStyle(Color clientColor, int font_size) {
	if(myAttrs == null) myAttrs = new SimpleAttributeSet();
	setStyle(myAttrs, clientColor, null, font_size);
    }

    public void setSideMessageStyle(AttributeSet sideAttrs) {
	this.sideAttrs = serial(sideAttrs);
    }

    public void setSideMessageStyle(Color infoColor, int font_size) {
	if(sideAttrs == null) sideAttrs = new SimpleAttributeSet();
	setStyle(sideAttrs, null, infoColor, font_size);
    }

    public void setRoomMessageStyle(AttributeSet roomAttrs) {
	this.roomAttrs = serial(roomAttrs);
    }

    public void setRoomMessageStyle(Color infoColor, int font_size) {
	if(roomAttrs == null) roomAttrs = new SimpleAttributeSet();
	setStyle(roomAttrs, null, infoColor, font_size);
    }


    //----------------------------------------------------------------------
    // MESSAGES
    //----------------------------------------------------------------------


    public void messageReceived(MessageEvent e) { 
	// Ignores data under other keys and objects that are not ChatMessages.
	if(e.getKey().equals(chatKey) && e.getData() instanceof ChatMessage)
	    insertMessage((ChatMessage)e.getData());
    }


    /**
     * Holds a message under construction as parallel text and style lists. getText and getStyle
     * expose the live lists so they can be filled in place.
     */
    class ChatBuffer {
	LinkedList text, style;
	public ChatBuffer() {
	    text = new LinkedList();
	    style = new LinkedList();
	}
	public void append(String s, AttributeSet set) {
	    text.add(s);
	    style.add(set);
	}
	public LinkedList getText() { return text; }
	public LinkedList getStyle() { return style; }
	/**
	 * Throws when i is past the text list. A shorter style list yields EMPTY_STYLE for that
	 * segment.
	 */
	public ChatSegment get(int i) {
	    if(text.size() > i) // missing styles fall back to EMPTY_STYLE
		return new ChatSegment((String)text.get(i),
				       style.size() > i ?
				       (AttributeSet)style.get(i) :
				       EMPTY_STYLE);
	    throw new IndexOutOfBoundsException("ChatBuffer out of bounds");
	}
	public ChatMessage getMessage() {
	    // ChatMessage copies the entries into new segments, so clearing the buffer afterwards
	    // leaves the message intact.
	    return new ChatMessage(text, style);
	}
	public void clear() {
	    text.clear();
	    style.clear();
	}
    }

    // an atomic chat segment.
    public static class ChatSegment implements Serializable { String text; AttributeSet style;
	public ChatSegment(String s, AttributeSet set) { text = s; style = set; }
	public String getText() { return text; }
	public AttributeSet getStyle() { return style; }
    }
    public static class ChatMessage implements Serializable { 
	ChatSegment[] chat;
	/**
	 * The segment count follows the text list. For 3 texts and 2 styles, the third segment gets
	 * EMPTY_STYLE.
	 */
	public ChatMessage(List text, List style) { 
	    chat = new ChatSegment[text.size()]; 
	    for(int i=0;i<chat.length;i++)
		chat[i] = new ChatSegment((String)text.get(i),
					  style.size() > i ? 
					  (AttributeSet)style.get(i) : 
					  EMPTY_STYLE);
	}
	public ChatMessage(ChatSegment[] chat) { 
	    this.chat = chat; 
	}
	public ChatSegment[] getChat() { 
	    return chat; 
	}
    }


    /**
     * Runs later on the event thread, so a caller that holds the buffer lock never waits on it;
     * segments are appended at the document end, each with its own style.
     */
    public void insertMessage(final ChatMessage msg) {
	try {
	    javax.swing.SwingUtilities.invokeLater(new Runnable() {
		    public void run() {
			history.add(msg);
			try {
			    ChatSegment[] chat = msg.getChat();
			    for(int i=0; i<chat.length; i++)
				roomDoc.insertString(roomDoc.getLength(), // append at END!
						     chat[i].getText(),
						     chat[i].getStyle());
			} catch(BadLocationException e) {
			    util.Util.error("Failed to insert chat message:", e, ChatPanel.this);
			}
		    }});
	} catch(Exception e) {
	    util.Util.error("Chat insert failed!", e, ChatPanel.this);
	}
    }


    public void sendInput() {
    	synchronized(chatBuff) {
	    // Starts from an empty buffer whose first segment is the sender's name in this client's
	    // style. The input document's text and styles are then added to the same lists.
	    chatBuff.clear();

	    chatBuff.append("\n"+gc.getName()+": ", myAttrs); // colorify msg
	    SerialAttributeSet.getAttributedText((AbstractDocument)inputDoc, 
						 chatBuff.getText(), 
						 chatBuff.getStyle());
	    
	    // When disconnected, the warning shows and the typed text stays in the input pane; the
	    // buffer is cleared on the next use.
	    if(!gc.isConnected()) {
		util.Util.warning("You are not connected!", ChatPanel.this);
		return;
	    }

	    // The message is inserted locally and sent before the input is cleared, so a failed clear
	    // still leaves it sent.
	    flushChatBuffer(true);
	    
	    try { 
		inputDoc.remove(0, inputDoc.getLength());
	    } catch(BadLocationException e) {
		util.Util.error("Failed to clear chat input area.", e, ChatPanel.this);
	    }
	}
    }

    private void flushChatBuffer(boolean send) {
	// Callers hold the chatBuff lock. The message is copied out before clear, so the queued insert
	// still sees its segments.
	ChatMessage msg = chatBuff.getMessage();
	insertMessage(msg);
	if(send) 
	    gc.sendOthers(chatKey, msg);
	history.add(msg);
	chatBuff.clear();
    }

    /**
     * Room notices are framed by newlines and a bullet and are sent to the group.
     */
    public void roomMessage(String s) {
	synchronized(chatBuff) {
	    chatBuff.append("\n * "+s+"\n", roomAttrs);
	    flushChatBuffer(true);
	}
    }

    /**
     * Side notices use the same frame but stay local.
     */
    public void sideMessage(String s) {
	synchronized(chatBuff) {
	    chatBuff.append("\n * "+s+"\n", sideAttrs);
	    flushChatBuffer(false);
	}
    }

    //----------------------------------------------------------------------
    // ACTIONS 
    //----------------------------------------------------------------------

    class SendAction extends AbstractAction {
	public SendAction(String name) { super(name); }
	/**
	 * Runs for both the Send button and Enter in the input pane.
	 */
	public void actionPerformed(ActionEvent ae) {
	    sendInput();
	}
    }

    //----------------------------------------------------------------------
    // TEST STUFF
    //----------------------------------------------------------------------


    public static void main(String[] args) throws Exception {
	// Needs exactly seven arguments; otherwise it prints the usage and exits.
	if(args.length != 7) {
	    System.out.println("ChatPanel: illegal arguments! try again with:\n  main(name, room, group, host, port, password, gs_password)\nPass in \"\" for no password protection");
	    System.exit(0);
	}
	// Connects before the panel is built, since the panel's constructor sends its entrance notice
	// through gc.
	final GroupClient gc = new GroupClient(args[0], args[2], args[3], Integer.parseInt(args[4]), args[5], args[6]);
	gc.connect();
	// The window is built on the event thread, which inserts the received messages: packing it
	// elsewhere can wait on the room's document while the event thread waits on the window.
	Util.invokeAndWait(new Runnable() {
		public void run() {
		    // Uses a fixed message key and a random translucent background for own messages.
		    ChatPanel chat = new ChatPanel(gc, new MessageKey("blah"), util.Util.randomColor());

		    JFrame test = new JFrame("ChatPanel");
		    test.getContentPane().add(chat);
		    test.pack();
		    test.setVisible(true);
		}});
    }

}
