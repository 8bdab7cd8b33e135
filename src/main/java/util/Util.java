/*
 * Collects static helpers for a Swing client: array formatting, an action lookup table, console
 * debugging gated by a flag, optional logging through syslog, URL downloads to a local file with a
 * progress dialog, error and warning dialogs, random numbers and colors, and flat colored buttons.
 * Dialog and progress work goes through invokeAndWait. That method runs the task at once on the
 * event thread and otherwise blocks until the event thread has run it. A download passes from
 * download to downloadAs with a URL, which finds the size, and then to downloadAs with a stream,
 * which copies the bytes while a DownloadMonitor reports progress.
 */
package util;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.text.JTextComponent;

public class Util {


    //----------------------------------------------------------------------
    // GENERAL PURPOSE UTIL STUFF
    //----------------------------------------------------------------------


    public static String arrayToString(Object[] array) {
	String string = "[";
	if(array != null) {
	    for(int i=0; i<array.length-1; i++) string += array[i]+",\n ";
	    // The last element is added without a separator, so {a,b,c} gives "[a,\n b,\n c]". The
	    // guard keeps a null or empty array at "[]".
	    if(array.length-1 >= 0)
		string += array[array.length-1];
	}
	return string + "]";
    }


    /**
     * Maps each action's NAME value to the action. When two actions share a name, the later one in
     * getActions replaces the earlier.
     */
    public static HashMap createActionTable(JTextComponent textComponent) {
	HashMap map = new HashMap();
	Action[] actions = textComponent.getActions();
	for(int i=0; i<actions.length; i++) {
	    Action a = actions[i];
	    map.put(a.getValue(Action.NAME), a);
	}
	return map;
    }



    //----------------------------------------------------------------------
    // LOGGING STUFF
    //----------------------------------------------------------------------

    static boolean debugging = false;

    /**
     * The one-argument forms print only when the static debugging flag is set, and it starts
     * false. The two-argument forms let the caller decide per call, and they flush so output
     * appears at once.
     */
    public static void debug(Object o) { debug(o, debugging); }
    public static void debug(Object o, boolean cond) {
	if(cond) {
	    System.out.print(o.toString());
	    System.out.flush();
	}
    }

    public static void debugln(Object o) { debugln(o, debugging); }
    public static void debugln(Object o, boolean cond) {
	if(cond) {
	    System.out.println(o.toString());
	    System.out.flush();
	}
    }


    //----------------------------------------------------------------------
    // DOWNLOAD STUFF
    //----------------------------------------------------------------------



    public static File download(URL url, int bufsize, Component parent)
	throws IOException, FileNotFoundException {

	// Names the local file after the URL's path and query with every slash turned into an
	// underscore, so "/docs/a.txt" becomes "_docs_a.txt". The file is created relative to the
	// working directory.
	return downloadAs(url.getFile().replaceAll("/", "_"), 
			  url,
			  bufsize, 
			  parent);
    }


    public static File downloadAs(String filename, URL url, int bufsize, Component parent) 
	throws IOException, FileNotFoundException {

	URLConnection uconn = url.openConnection();
	// Stays -1, meaning unknown, for non-HTTP connections and when Content-Length is missing or
	// not a number. parseInt of a missing header throws NumberFormatException, which is only
	// logged.
	int filesize = -1;

	if(uconn instanceof HttpURLConnection) {
	    String lenString = ((HttpURLConnection)uconn)
		.getHeaderField("Content-Length");
	    try {
		filesize = Integer.parseInt(lenString);
	    } catch(NumberFormatException e) {
		syslog(Util.class, "HeaderField Content-Length trouble", e);
	    }
	}

	return downloadAs(new BufferedInputStream(uconn.getInputStream()),
			  filename,
			  filesize,
			  bufsize,
			  parent);
    }

    
    /**
     * Owns the ProgressMonitor. run builds it and must execute before setProgress is used, since
     * setProgress dereferences monitor.
     */
    private static class DownloadMonitor implements Runnable {
	ProgressMonitor monitor;
	Component parent;
	String name;
	int size;
	boolean unknown;

	public DownloadMonitor(Component parent, String name, int size) { 
	    this.parent = parent;
	    this.name = name;
	    this.size = size;
	}

	public void run() {
	    monitor = new ProgressMonitor(parent,
					  "Downloading " + name,
					  "Downloaded 0 out of "
					  +(size == -1 ? "unknown" : ""+size)
					  +" bytes  ",
					  0,
					  size);
	    
	    // unknown size: use the largest possible maximum
	    if((unknown = (size == -1)))
		monitor.setMaximum(Integer.MAX_VALUE);
	}

	/**
	 * Blocks the downloading thread until the event thread has updated the note and bar, so
	 * updates show in order. A failure is shown in an error dialog instead of being thrown.
	 */
	public void setProgress(final int progress) {
	    try {
		Util.invokeAndWait(new Runnable() {
			public void run() {
			    monitor.setNote("Downloaded " + progress + " out of "
					    +(unknown ? "unknown" : ""+size)+ " bytes   ");
			    monitor.setProgress(progress);
			}});
	    }
	    catch(Exception e) {
		Util.error("Progress update trouble!", e, parent);
	    }
	}
    }




    /**
     * Copies the stream to filename in chunks of at most bufsize, updating the dialog after each
     * chunk. Returns the file, or null when a cancel removed it.
     */
    public static File downloadAs(InputStream is, String filename, 
				    int filesize, int bufsize, Component parent) 
	throws IOException, FileNotFoundException {

	File downFile = new File(filename);
	BufferedOutputStream ostream = 
	    new BufferedOutputStream( new FileOutputStream(downFile) );
	DownloadMonitor monitor = 
	    new DownloadMonitor(parent, filename, filesize);

	int bufindex = 0, read, totalread = 0;
	byte[] buf = new byte[bufsize];

	// The monitor has to exist before the loop, which polls monitor.monitor for cancellation
	// before every read.
	try{ invokeAndWait(monitor); }
	catch(Exception e) {
	    Util.error("Progress update trouble!", e, parent);
	}

	while(!monitor.monitor.isCanceled() && 
	      (read = is.read(buf, bufindex, buf.length-bufindex)) != -1) {
		
	    ostream.write(buf, bufindex, read);
	    // Advances the offset by read and wraps it to zero once the buffer fills. With 2048 bytes,
	    // reads of 1000 and then 1048 move it to 1000 and then back to 0. Each read is limited to
	    // the room left in buf, so the requested length is never zero.
	    bufindex += read + bufindex >= buf.length ? -bufindex : read;
	    
	    monitor.setProgress(totalread += read);
	}
	// On cancel, the partial file is closed and then deleted. Otherwise the buffered bytes are
	// flushed before closing.
	if(monitor.monitor.isCanceled()) {
	    ostream.close(); // some platforms delete no file that is still open
	    downFile.delete();
	} else
	    ostream.flush();
	
	monitor.monitor.close();
	ostream.close();
	is.close();
	// Null results when the canceled file was removed.
	return downFile.exists() ? downFile : null;
    }


    


    //----------------------------------------------------------------------
    // ERROR MSG STUFF
    //----------------------------------------------------------------------

    
    private static class MessagePane implements Runnable {
	String msg;
	Exception e;
	Component parent;

	public MessagePane(String msg, Exception e, Component parent) {
	    this.msg = msg; this.e = e; this.parent = parent;
	}

	/**
	 * An exception selects a resizable modal error dialog that shows the message above a
	 * scrollable, wrapped stack trace. A null exception selects a plain warning box.
	 */
	public void run() {
	    if(e != null) { // error

		JPanel panel = new JPanel(new BorderLayout());
		panel.add(new JLabel(msg), BorderLayout.NORTH);
		JScrollPane scroll = new JScrollPane();
		JTextArea stackView = new JTextArea(7,30);
		scroll.setViewportView(stackView);
		stackView.setLineWrap(true);
		stackView.setText(""+e+":\n"+arrayToString(e.getStackTrace()));
		panel.add(scroll, BorderLayout.CENTER);

		final JDialog dlog = new JOptionPane(panel, 
						     JOptionPane.ERROR_MESSAGE,
						     JOptionPane.DEFAULT_OPTION).createDialog(parent, "GrewpEdit Error");
		// If the dialog loses activation while still showing, it is made visible again. Once it is
		// hidden, the next deactivation disposes it.
		dlog.addWindowListener(new WindowAdapter() {
		      public void windowDeactivated(WindowEvent e) {
			if(dlog.isVisible()) 
			    dlog.setVisible(true);
			else
			    dlog.dispose();
		      }});
		dlog.setResizable(true);
		dlog.setModal(true);
		dlog.setVisible(true);
	    }
	    else { // warning
		JOptionPane.showMessageDialog(parent,
					      msg,
					      "GrewpEdit Warning",
					      JOptionPane.WARNING_MESSAGE);
	    }
	}
    }


    public static void error(String msg, Exception e, Component parent) {
	// The stack trace reaches standard error before any dialog is attempted, so it survives even
	// if display fails.
	e.printStackTrace();
	try {
	    invokeAndWait(new MessagePane(msg, e, parent));
	} catch(Exception ex) {
	    System.out.println("--------FAILED TO DISPLAY ERROR WINDOW!!!--------");
	}
    }


    /**
     * Runs the task directly when already on the event thread, because
     * SwingUtilities.invokeAndWait throws there; otherwise it blocks until the task has run. A
     * null task is ignored.
     */
    public static void invokeAndWait(Runnable object) throws Exception {
	if(object != null) {
	    if(SwingUtilities.isEventDispatchThread())
		object.run();
	    else
		SwingUtilities.invokeAndWait(object);
	}
    }

    public static void invokeLater(Runnable object) {
	SwingUtilities.invokeLater(object);
    }


    /**
     * Gives start to end inclusive. For random(0, 255) the product lies in [0, 256), and
     * truncation yields 0 to 255.
     */
    public static int random(int start, int end) { 
	return (int)((end - start + 1) * 
		     Math.random() + start);
    }


    public static Color randomColor() {
	// Alpha 100 out of 255 makes each color partly transparent.
	return new Color(random(0, 255), random(0, 255), random(0, 255), 100);
    }


    //----------------------------------------------------------------------
    // GUI COMPONENT STUFF
    //----------------------------------------------------------------------


    private static Logger logger = null;

    /**
     * Until this is called, syslog drops its messages because logger stays null.
     */
    public static void setLogger(String name, String relativeUrl) {
	logger = new Logger(name, relativeUrl);
    }


    /**
     * Replaces the border with raised and lowered bevels that swap on mouse press and release.
     * Turning off content-area fill while staying opaque lets the background color paint flat.
     * Null colors keep the current ones, and each call adds another mouse listener.
     */
    public static void setColor(final JButton button, 
				Color foreground, 
				Color background) {
	final CompoundBorder unpressedBorder = new CompoundBorder
	    (BorderFactory.createRaisedBevelBorder(),
	     new EmptyBorder(1, 10, 1, 10));
	final CompoundBorder pressedBorder = new CompoundBorder
	    (BorderFactory.createLoweredBevelBorder(),
	     new EmptyBorder(1, 10, 1, 10));
	button.setBorder(unpressedBorder);
	button.setContentAreaFilled(false);
	button.setOpaque(true);
	button.setFont(button.getFont().deriveFont(Font.BOLD));
	if(foreground != null)
	    button.setForeground(foreground);
	if(background != null)
	    button.setBackground(background);
	button.addMouseListener(new MouseAdapter() {
		public void mousePressed(MouseEvent e) {
		    button.setBorder(pressedBorder);
		}
		public void mouseReleased(MouseEvent e) {
		    button.setBorder(unpressedBorder);
		}
	    });
    }


    /**
     * Prefixes the message with the current thread's name and the runtime class of object.
     */
    public static void syslog(Object object, String msg) {
	if(logger != null)
	    logger.log(Thread.currentThread().getName()+"["+object.getClass()+"]  "+msg);
    }

    public static void syslog(Object object, String msg, Exception e) {
	// The stack trace prints to standard error whether or not a logger is set. The logged line
	// repeats it through arrayToString.
	e.printStackTrace();
	if(logger != null)
	    syslog(object, msg+"  *** "+e+" *** "+arrayToString(e.getStackTrace()));
    }


    public static void warning(String msg, Component parent) {
	try {
	    // A null exception makes MessagePane show a warning instead of an error dialog.
	    invokeAndWait(new MessagePane(msg, null, parent));
	} catch(Exception e) {
	    System.out.println("\nFAILED TO DISPLAY ERROR WINDOW!!!");
	    e.printStackTrace();
	}
    }





    //----------------------------------------------------------------------
    // TEST STUFF
    //----------------------------------------------------------------------





    public static void main(String[] args) {

	try {
	    // Downloads the URL in args[0] with a 2048-byte buffer. The resulting path prints only
	    // when debugging is on, and failures appear as an HTML warning listing the stack trace.
	    debugln("Download: " + download(new URL(args[0]), 2048, null));
	} catch(Exception e) {
	    warning("<html>Trouble in <b>main</b> method!<br>"+arrayToString(e.getStackTrace())+"</html>", null);
	}

    }


    /**
     * Reports a fixed size of w by h and paints a diagonal line across that box in color with a
     * 6-pixel stroke. Because it is a non-static inner class, constructing it needs a Util
     * instance.
     */
    class ChatIcon implements Icon {

	int w, h;
	String name;
	Color color;
	Font font;

	public ChatIcon(String name, int w, int h, Color color, Font font) {
	    this.name = name;
	    this.w = w;
	    this.h = h;
	    this.color = color;
	    this.font = font;
	}

	public int getIconWidth() { return w; }
	public int getIconHeight() { return h; }


	public void paintIcon(Component c, Graphics g2d, int x, int y) {
	    Graphics2D g = (Graphics2D)g2d;
	    g.setStroke(new BasicStroke(6));
	    g.setColor(color);
	    g.setFont(font);
	    g.drawLine(x, y, x+w, y+h);
	}
    }


    /**
     * Copies up to len elements starting at index, cut off at the array's end, or returns null
     * when index is past the end. For length 5, index 3 and len 4, the result holds obj[3] and
     * obj[4].
     */
    public static Object[] subArray(Object[] obj, int index, int len) {

	if(obj.length <= index)
	    return null;

	Object[] remain = null;
	if(len > obj.length - index)
	    remain = new Object[obj.length - index];
	else
	    remain = new Object[len];
	    
	for(int i=0; i<remain.length; i++) {
	    remain[i] = obj[i+index];
	}
	debugln(""+remain.length);
	return remain;
    }



} 

// end of class Util
