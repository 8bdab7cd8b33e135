/*
 * Runs a multi-client stress test of the shared text document. main optionally starts a local
 * GroupServer, then builds one frame per client, each wiring a JTextPane to a JavaGDocument and an
 * MSETGDocumentClient joined to group "test". Each frame is also a Runnable whose thread, while
 * the static RUN flag is set, keeps replacing a random selection with the configured text plus a
 * counter. A console loop on standard input pauses or resumes all clients at once, changes
 * per-client delay, closes or adds clients, and can script a concurrent-insert scenario.
 */
package xdocument;

import com.Ostermiller.Syntax.HighlightedDocument;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.Vector;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.text.Document;
import javax.swing.text.Position;

import net.GroupClient;
import net.GroupServer;

import util.FileIO;
import util.Util;

import xdocument.mset.Graphviz;
import xdocument.mset.MSET;
import xdocument.mset.MSETGDocumentClient;

public class DocTesting extends JFrame implements Runnable, ActionListener
{
   /**
    * Shared by every frame: pause and resume flip it for all clients, and an edit failure in any
    * one client clears it, halting the edit loops of all of them.
    */
   private static volatile boolean RUN;

   /**
    * Cleared by close(), which ends this frame's run() loop at its next check.
    */
   volatile boolean alive;
   boolean syntax;
   /**
    * Milliseconds slept before each random edit; volatile because the console thread changes it
    * while run() reads it.
    */
   volatile long delay;
   /**
    * type picks the menu set, since only "mset" adds the tree, export and queue items; text is the
    * prefix inserted by every random edit.
    */
   String type, name, text;

   JTextPane tpane;
   JLabel qlabel;

   JMenuBar mbar;
   JMenu opt;
   JCheckBoxMenuItem delMI, inQMI, outQMI;
   JMenuItem dotMI, dotSNMI, saveViewMI, saveTreeMI, saveAllMI;

   JFileChooser fc;

   /**
    * Carries local edits to the group and applies remote ones; the status label, queue toggles and
    * save actions all read it.
    */
   MSETGDocumentClient<JavaGDocument, TextEdit> client;
   MSET mset;

   public DocTesting(GroupClient gc, String type, long delay,
      boolean syntax, String text) throws Exception
   {
      super(gc.getName());
      this.type = type;
      this.name = gc.getName();
      this.delay = delay;
      this.text = text;
      alive = true;

      tpane = new JTextPane();
      qlabel = new JLabel("--------------------");

      // The Java-highlighting document is installed on tpane before the JavaGDocument is created
      // around tpane.
      if (syntax)
      {
         HighlightedDocument doc = new HighlightedDocument();
         doc.setHighlightStyle(HighlightedDocument.JAVA_STYLE);
         tpane.setDocument(doc);
      }

      client = new MSETGDocumentClient<JavaGDocument, TextEdit>(gc);
      JavaGDocument doc = new JavaGDocument<>(
            client, tpane, new JDocListener<>(client));
      // The client is given its document before connect() is called.
      client.setDocument(doc);
      client.connect();

      // Local cursor keyed by this member's group ID, painted in a random color, with a default
      // size of 5.
      HighlightCursor<Integer, Color> cursor = new HighlightCursor<Integer, Color>(
         new Integer(gc.getID()), Util.randomColor(), 5, tpane);
      doc.setCursor(cursor);
      cursor.enableCaretListener(gc);

      fc = new JFileChooser();

      //Option Menu setup
      mbar = new JMenuBar();
      opt = new JMenu("Options");

      saveAllMI = new JMenuItem("Save All");
      saveAllMI.addActionListener(this);
      // Ctrl+S triggers saveAll().
      saveAllMI.setAccelerator(KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_S, java.awt.event.InputEvent.CTRL_MASK));
      opt.add(saveAllMI);

      saveViewMI = new JMenuItem("Save View String");
      saveViewMI.addActionListener(this);
      opt.add(saveViewMI);

      // Queue toggles and tree exports are created only for "mset"; for other types these fields
      // stay null.
      if (type.equalsIgnoreCase("mset"))
      {
         saveTreeMI = new JMenuItem("Save Tree String");
         saveTreeMI.addActionListener(this);
         opt.add(saveTreeMI);

         dotMI = new JMenuItem("Export Node View");
         dotMI.addActionListener(this);
         opt.add(dotMI);

         dotSNMI = new JMenuItem("Export SubNode View");
         dotSNMI.addActionListener(this);
         opt.add(dotSNMI);

         // When checked, actionPerformed turns off applying incoming edits, so remote edits stay
         // queued until it is unchecked.
         inQMI = new JCheckBoxMenuItem("Queue Incoming");
         inQMI.addActionListener(this);
         opt.add(inQMI);

         outQMI = new JCheckBoxMenuItem("Queue Outgoing");
         outQMI.addActionListener(this);
         opt.add(outQMI);

         delMI = new JCheckBoxMenuItem("Show Deletes");
         delMI.addActionListener(this);
         opt.add(delMI);

      }

      mbar.add(opt);
      setJMenuBar(mbar);

      //Layout the frame
      getContentPane().setLayout(new BorderLayout());
      getContentPane().add(tpane, BorderLayout.CENTER);
      getContentPane().add(qlabel, BorderLayout.SOUTH);

      setSize(300, 375);
      setVisible(true);

      // Starts the status refresher, whose loop has no exit condition.
      new QThread().start();
   }

   /**
    * Every 2 seconds shows a spinner character alternating between / and \ followed by the
    * incoming, outgoing and applied edit counts.
    */
   class QThread extends Thread
   {
      int i = 0;

      public void run()
      {
         //keeps refreshing the queue status label, even after an error
         while(true)
         {
            // An exception ends the inner loop; it is reported and the outer loop starts it again,
            // so the label keeps updating.
            try
            {
               while(true)
               {
                  // The label is changed on the Swing event thread while this thread waits for it.
                  Util.invokeAndWait(new Runnable()
                  {
                     public void run()
                     {
                        qlabel.setText(" " + ((i++%2 == 0) ? "/" : "\\") +
                           " inQ: " + client.getIncomingEdits() + "    " +
                           "outQ: " + client.getOutgoingEdits() + "     " +
                           "edits: " + client.getAppliedEdits());
                     }
                  });
                  Thread.sleep(2000);
               }
            }
            catch(Exception e)
            { Util.error("DocTesting " + name, e, null); }
         }
      }
   }

   /**
    * Inserts t at offset p later on the event thread; collapsing the selection to p,p makes
    * replaceSelection a pure insertion. Used by the console clash script.
    */
   public void insert(final String t, final int p)
   {
      SwingUtilities.invokeLater(new Runnable()
      {
         public void run()
         {
            try
            {
               tpane.select(p, p);
               tpane.replaceSelection(t);
            }
            catch(Exception e)
            {
               // A failed insert stops the random editing of every client.
               RUN = false;
               Util.error("DocTesting " + name, e, null);
            }
         }
      });
   }

   /**
    * Asks once for a base name and writes four files beside it: base "run" gives run.txt (pane
    * text), run-T.txt (MSET tree string), run.dot (node view, mode 0) and run-SN.dot (subnode
    * view, mode 1). A null result from the chooser writes nothing.
    */
   public void saveAll()
   {
      File f = FileIO.saveAs(fc, null, DocTesting.this);
      if (f != null)
      {
         FileIO.save(new File(f.getParent(), f.getName()+".txt"), tpane);
         FileIO.save(new File(f.getParent(), f.getName()+"-T.txt"),
               client.getMSET().treeToString());
         Graphviz.save(0, new File(f.getParent(), f.getName()+".dot"),
               client.getMSET());
         Graphviz.save(1, new File(f.getParent(), f.getName()+"-SN.dot"),
               client.getMSET());
      }
   }

   /**
    * Clicking the checkbox fires actionPerformed, so the client's incoming-queue state flips just
    * as a user click would.
    */
   public void toggleQueueIncoming()
   {
      inQMI.doClick();
   }

   /**
    * Dispatches on the menu item that fired; the checkbox items pass their inverted selection, so
    * checked means edits are held in the queue.
    */
   public void actionPerformed(ActionEvent e)
   {
      Object src = e.getSource();
      if (e.getSource() == saveAllMI)
      {
         saveAll();
      }
      else if (e.getSource() == saveViewMI)
      {
         // Passes the pane itself, so the chosen file receives the visible text.
         FileIO.saveAs(fc, null, tpane);
      }
      else if (e.getSource() == saveTreeMI)
      {
         FileIO.save(FileIO.saveAs(fc, null, DocTesting.this),
            client.getMSET().treeToString());
      }
      else if (src == inQMI)
         client.setApplyingIncoming(!inQMI.isSelected());
      else if (src == outQMI)
         client.setSendingOutgoing(!outQMI.isSelected());
      else if (src == dotMI)
      {
         File f;
         if ((f = FileIO.saveAs(fc, null, DocTesting.this)) != null)
            Graphviz.save(0, f, client.getMSET());
      }
      else if (src == dotSNMI)
      {
         File f;
         if ((f = FileIO.saveAs(fc, null, DocTesting.this)) != null)
            Graphviz.save(1, f, client.getMSET());
      }
   }

   /**
    * Appended to each random insertion and incremented each time, so with text "ab" the edits
    * insert ab0, ab1, ab2 and so on.
    */
   int cnt = 0;

   /**
    * Edit loop, one thread per frame: while alive it polls RUN every 100 ms, and while RUN is set
    * it sleeps delay ms and then makes one random edit synchronously on the event thread.
    */
   public void run()
   {
      final Document doc = tpane.getDocument();
      // Swing Positions follow document changes, so start and end stay valid as the text grows;
      // end lies one past the last character, hence the -1 below.
      final Position start = doc.getStartPosition();
      final Position end = doc.getEndPosition();
      final String[] texts = new String[] { text, text + "\n" };

      try
      {
         while(alive)
         {
            Thread.sleep(100); //give nonRUN functions a chance to run
            while(RUN && alive)
            {
               Thread.sleep(delay);
               try
               {
                  Util.invokeAndWait(new Runnable()
                  {
                     public void run()
                     {
                        try
                        {
                           // offset is the text length, floored at 0; offset1 is a random point
                           // between the start and that length.
                           int i = end.getOffset()-1;
                           final int offset = i < 0 ? 0 : i;
                           final int offset1 = Util.random(start.getOffset(), offset);
                           final int offset2;
                           // Once the text exceeds 100 characters the whole range 0..length is
                           // selected, so the edit replaces the document with one fresh insertion
                           // and keeps it short.
                           if (offset > 100)
                           {
                              offset2 = offset;
                              i = 0;
                           }
                           else
                           {
                              // With text "x" and length 40: offset1 30 is a multiple of 15, so a
                              // random range from 30 up to 40 is replaced by "x<cnt>"; offset1 7
                              // gives offset2 7, so "x<cnt>" is only inserted at 7.
                              offset2 = offset1 % 15 == 0 ?
                                 Util.random(offset1, offset) : offset1;
                              i = offset1;
                           }
                           tpane.select(i, offset2);
                           tpane.replaceSelection(texts[0]+cnt++);
                        }
                        catch(Exception e1)
                        {
                           // An edit failure stops every client through RUN and is printed, traced
                           // and reported.
                           RUN = false;
                           System.out.println("DocTesting:edit " + name + " - " + e1);
                           e1.printStackTrace();
                           Util.error("DocTesting:edit " + name, e1, null);
                        }
                     }
                  });
               }
               catch(Exception e2)
               {
                  // A failed hand-off to the event thread also halts every client.
                  RUN = false;
                  System.out.println("DocTesting:invoke " + name + " - " + e2);
                  e2.printStackTrace();
                  Util.error("DocTesting:invoke " + name, e2, null);
               }
            }
         }
      }
      catch(InterruptedException e)
      {
         // Interruption ends this thread and pauses all the other clients too.
         RUN = false;
         Util.error("DocTesting " + name + " Thread Problems!", e, null);
      }
   }

   /**
    * Stops this frame's edit loop, disconnects the client and hides the frame; its QThread keeps
    * running.
    */
   public void close()
   {
      alive = false;
      client.disconnect();
      setVisible(false);
   }

   /**
    * Arguments are host or "this", port, client count, delay in ms, document type, plain or
    * syntax, and the inserted text; "this 5000 3 200 mset plain ab" starts a local server on 5000
    * and three clients editing every 200 ms once resumed.
    */
   public static void main(String[] args) throws Exception
   {
      if (args.length < 7)
      {
         System.out.println("DocTesting: illegal arguments! try again with:\n" +
            "  main([host | this], port, num_clients, delay_in_ms,\n" +
            "       [mset | central | replica]), [plain | syntax], text");
         System.exit(0);
      }
      else
      {
         int port = Integer.parseInt(args[1]);
         int numClients = Integer.parseInt(args[2]);
         long delay = Long.parseLong(args[3]);
         boolean syntax = args[5].equalsIgnoreCase("syntax");

         //THIS is a conveniency so we don't have to open another terminal just
         //for the GroupServer when performing local testing
         if (args[0].equalsIgnoreCase("this"))
         {
            // Replaced so that GroupClient receives a host name it can connect to.
            args[0] = "localhost"; //this is used as a param to GroupClient()
            (new GroupServer(port, "")).start();
         }

         if (args[4].equalsIgnoreCase("central") && args[0].equalsIgnoreCase("this"))
         {
         }

         // Nothing edits until the console "resume" command sets RUN.
         RUN = false;
         String name;
         Vector dts = new Vector();
         for(int i = 0; i < numClients; i++)
         {
            // Name combines the index and the current milliseconds, e.g. dt2-<millis>.
            name = "dt" + i + "-" + (new Date()).getTime();
            try
            {
               GroupClient gc = new GroupClient(name, "test", args[0], port, "", "");

               // Every client gets the command-line type, delay, syntax flag and text.
               DocTesting dt = new DocTesting(gc, args[4], delay, syntax, args[6]);
               dts.add(dt);
               new Thread(dt).start();
            }
            catch(Exception e)
            {
               Util.error("DocTesting " + name +
                  ": Problems before starting test Thread", e, null);
            }
         }

         String help = "actions:\n" +
            "  help, quit, pause, resume, close [client_num],\n" +
            "  new [delay] [text], delay [client_num] [delay(ms)]\n" +
            "\n>>";
         System.out.print(help);
         BufferedReader in = new BufferedReader(
               new InputStreamReader(System.in));
         String input;

         // Commands are split on single spaces; "delay 1 500" sets client 1's delay to 500 ms and
         // "close 0" closes client 0. An error in one command is printed and the loop goes on.
         while((input = in.readLine()) != null)
         {
            String[] arg = input.split(" ");
            if (arg[0].equalsIgnoreCase("help"))
               System.out.print(help);
            else if (arg[0].equalsIgnoreCase("quit"))
               System.exit(0);
            else if (arg[0].equalsIgnoreCase("pause"))
               RUN = false;
            else if (arg[0].equalsIgnoreCase("resume"))
               RUN = true;
            else if (arg[0].equalsIgnoreCase("delay"))
            {
               try
               {
                  DocTesting dt = (DocTesting)dts.get(Integer.parseInt(arg[1]));
                  dt.delay = Integer.parseInt(arg[2]);
               }
               catch(Exception e)
               {
                  e.printStackTrace();
               }
            }
            else if (arg[0].equalsIgnoreCase("close"))
            {
               try
               {
                  DocTesting dt = (DocTesting)dts.get(Integer.parseInt(arg[1]));
                  dt.close();
               }
               catch(Exception e)
               {
                  e.printStackTrace();
               }
            }
            else if (arg[0].equalsIgnoreCase("clash"))
            {
               try
               {
                  // Scripted conflict on the first four clients: each holds incoming edits and
                  // inserts "---" at 0, then each inserts its own index at offset 4, then each
                  // releases its queue and saves, with 750 ms between steps. With fewer than four
                  // clients dts.get throws and the trace is printed.
                  DocTesting[] dta = new DocTesting[4];
                  String[] insert = new String[dta.length];
                  long pause = 750;
                  for (int i = 0; i < dta.length; i++)
                  {
                     insert[i] = i+"";
                     dta[i] = (DocTesting)dts.get(i);
                     dta[i].toggleQueueIncoming();
                     dta[i].insert("---", 0);
                     Thread.sleep(pause);
                  }

                  for (int i = 0; i < dta.length; i++)
                  {
                     dta[i].insert(insert[i], 4);
                     Thread.sleep(pause);
                  }

                  for (int i = 0; i < dta.length; i++)
                  {
                     dta[i].toggleQueueIncoming();
                     Thread.sleep(pause);
                     dta[i].saveAll();
                  }
               }
               catch(Exception e)
               {
                  e.printStackTrace();
               }
            }
            else if (arg[0].equalsIgnoreCase("new")) //args: "new [delay] [text]"
            {
               // The new client is numbered after the current count and uses the command's delay
               // and text, as in "new 300 hi"; the shared delay variable is overwritten.
               int size = dts.size();
               name = "dt" + size + "-" + (new Date()).getTime();
               try
               {
                  delay = Integer.parseInt(arg[1]);
                  GroupClient gc = new GroupClient(name, "test", args[0], port, "", "");
                  DocTesting dt = new DocTesting(gc, args[4], delay, syntax, arg[2]);
                  dts.add(dt);
                  new Thread(dt).start();
               }
               catch(Exception e)
               {
                  Util.error("DocTesting " + name +
                     ": Problems before starting test Thread", e, null);
               }
            }
         }
      }
   }
}
