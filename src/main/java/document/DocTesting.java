/*
 * Runs a load test of collaborative text editing: main starts several editor clients, and each
 * runs its own thread that makes random edits on the Swing event thread. The static RUN flag
 * pauses or resumes all clients at once, and main's console loop sets it. The console also changes
 * delays, closes or adds clients and stages a four-client "clash". For the MSET model each client
 * gets extra menu items: one holds back incoming edits, one holds back outgoing edits, and others
 * save the tree text or export Graphviz views of the client's MSET.
 */
package document;

import document.centralized.CentralDocServer;
import document.centralized.CentralStyledDocServer;
import document.mset.Graphviz;
import document.mset.MSETDocClient;
import document.mset.MSETStyledDocClient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.Vector;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;
import javax.swing.text.Position;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

import net.GroupServer;

import util.FileIO;
import util.Util;

import widget.GTextComponent;

public class DocTesting implements Runnable, ActionListener {
  
    /**
     * Schedules the insert on the Swing thread and returns at once, so callers that need ordering
     * must wait themselves. Styled clients place a caret at index and replace the empty selection;
     * plain clients use JTextArea.insert. Any exception clears the shared RUN flag, which pauses
     * every client, not just this one.
     */
    public void insert(final String str, final int index){
    
        SwingUtilities.invokeLater(new Runnable(){
                                       public void run(){
                                           try{
                                               GTextComponent t = frame.getGTC();
                                               if(styled){
                                                   ((JTextPane)t).select(index, index);
                                                   ((JTextPane)t).replaceSelection(str);
                                               }
                                               else{
                                                   ((JTextArea)t).insert(str, index);
                                               }
                                           }
                                           catch(Exception e){ 
                                               RUN = false;
                                               Util.error("DocTesting "+args[0], e, null);
                                           }
                                       }
                                   });
    }
  
    public void saveAll(){
        // A cancelled chooser gives null, and then nothing at all is written.
        File f = FileIO.saveAs(fc, null, frame);
        if(f != null){
            // Four files are written beside the chosen name: the view text, the tree text and two
            // Graphviz views with suffixes "", "-T", ".dot" and "-SN.dot"; without an MSET only
            // the view text.
            FileIO.save(new File(f.getParent(), f.getName()+".txt"), (JTextComponent)frame.getGTC());
            // Only the MSET model sets client, so other models stop after writing the view text.
            if(client == null) return;
            FileIO.save(new File(f.getParent(), f.getName()+"-T.txt"), client.getMSET().treeToString());
            Graphviz.save(0, new File(f.getParent(), f.getName()+".dot"), client.getMSET());
            Graphviz.save(1, new File(f.getParent(), f.getName()+"-SN.dot"), client.getMSET());
        }
    }
  
    /**
     * doClick fires actionPerformed, so each call toggles queuing of incoming edits. inQMI exists
     * only for the MSET_MODEL.
     */
    public void toggleQueueIncoming(){ inQMI.doClick(); }
  
    /**
     * Dispatches by event source; every branch except the two save entries uses an item that only
     * exists for the MSET model.
     */
    public void actionPerformed(ActionEvent ae){
        Object s = ae.getSource();
        if(ae.getSource() == saveAllMI){
            saveAll();
        }
        else if(ae.getSource() == saveViewMI){
            FileIO.saveAs(fc, null, (JTextComponent)frame.getGTC());
        }
        else if(ae.getSource() == saveTreeMI){
            FileIO.save(FileIO.saveAs(fc, null, frame), client.getMSET().treeToString());
        }
        else if(s == inQMI){ 
            // A checked "Queue Incoming" means remote edits are not applied, so the flag is passed
            // inverted; unchecking it resumes applying them.
            client.setApplyingRemotes(!inQMI.isSelected());
        }
        else if(s == outQMI){ 
            client.setSendingLocals(!outQMI.isSelected());
        }
        else if(s == dotMI){ 
            // Mode 0 goes with "Export Node View" and mode 1 with "Export SubNode View", matching
            // saveAll's ".dot" and "-SN.dot" files.
            File f = FileIO.saveAs(fc, null, frame);
            if(f != null) Graphviz.save(0, f, client.getMSET());
        }
        else if(s == dotSNMI){ 
            File f = FileIO.saveAs(fc, null, frame);
            if(f != null) Graphviz.save(1, f, client.getMSET());
        }
        else if(s == delMI){ 
            ((MSETStyledDocClient)client).setDeleteViewVisible(delMI.isSelected());
        }
    }
  
    JFileChooser fc;
    int model;
    /**
     * Volatile because the console thread in main rewrites it while run's thread reads it before
     * each edit.
     */
    volatile long delay;
    String[] args;
    /**
     * Cleared by close from another thread; run checks it in both loops, so the thread ends after
     * its current sleep.
     */
    volatile boolean alive;
    boolean styled;
    String text;
    AbstractGDocumentClient.DemoFrame frame;
    MSETDocClient client;
  
    JMenuBar mbar;
    JMenu opt;
    JCheckBoxMenuItem delMI, inQMI, outQMI;
    JMenuItem dotMI, dotSNMI, saveViewMI, saveTreeMI, saveAllMI;
  
    /**
     * Element 0 of a names the client in every error message; main always passes six entries:
     * name, "test", host, port and two empty strings.
     */
    public DocTesting(int docSystem, boolean style, long d, String[] a, String t) throws Exception{
        model = docSystem;
        styled = style;
        delay = d;
        args = a;
        alive = true;
        text = t;
        // Requires at least six entries in a. The frame arrives packed and shown; it gets its
        // menu bar and is packed again at the end of this constructor.
        frame = AbstractGDocumentClient.demo(args[0], args, model, styled);
    
        fc = new JFileChooser();
    
        mbar = new JMenuBar();
    
        opt = new JMenu("Options");
        
        saveAllMI = new JMenuItem("Save All");
        saveAllMI.addActionListener(this);
        saveAllMI.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S,InputEvent.CTRL_MASK));
        opt.add(saveAllMI);
    
        saveViewMI = new JMenuItem("Save View String");
        saveViewMI.addActionListener(this);
        opt.add(saveViewMI);
    
        // The extra menu items and client are created only here, so on any other model they stay
        // null.
        if(model == GDocEditor.MSET_MODEL){
    
            saveTreeMI = new JMenuItem("Save Tree String");
            saveTreeMI.addActionListener(this);
            opt.add(saveTreeMI);
		
            dotMI = new JMenuItem("Export Node View");
            dotMI.addActionListener(this);
            opt.add(dotMI);
        
            dotSNMI = new JMenuItem("Export SubNode View");
            dotSNMI.addActionListener(this);
            opt.add(dotSNMI);
            
            inQMI = new JCheckBoxMenuItem("Queue Incoming");
            inQMI.addActionListener(this);
            opt.add(inQMI);
    
            outQMI = new JCheckBoxMenuItem("Queue Outgoing");
            outQMI.addActionListener(this);
            opt.add(outQMI);
    
            if(styled){
                delMI = new JCheckBoxMenuItem("Show Deletes");
                delMI.addActionListener(this);
                opt.add(delMI);
            }
        
            // client is assigned only for the MSET_MODEL and stays null for other models.
            client = (MSETDocClient)frame.getGTC().getGDocEditor().getDocumentClient();
        }
    
        mbar.add(opt);
    
        frame.setJMenuBar(mbar);
    
        frame.showPacked();
    }

    /**
     * Static and shared by all instances: one "pause" or "resume" affects every client, and one
     * failed edit anywhere stops them all.
     */
    private static volatile boolean RUN; 

    /**
     * Alternates between two waits: while RUN is off it polls every 100 ms, and while RUN is on it
     * makes one edit per delay milliseconds.
     */
    public void run(){
    
        final GTextComponent gtext = frame.getGTC();
    
        final Document document = ((JTextComponent)gtext).getDocument();
    
        // Positions move with later edits, so reading their offsets inside each edit gives the
        // document's current bounds, not those at startup.
        final Position start = document.getStartPosition(), end = document.getEndPosition();
        SimpleAttributeSet attr = new SimpleAttributeSet();
        if(styled) StyleConstants.setForeground(attr, Util.randomColor());
        // The parity of the chosen offset picks the inserted string: even inserts text, odd
        // inserts text followed by a newline.
        final String[] T = new String[] { text, text+"\n" };
    
        try{
            while(alive){
                Thread.sleep(100);
                while(RUN && alive){
                    Thread.sleep(delay);
                
                    try{
                        // invokeAndWait blocks this thread until the edit finishes, so a client
                        // never has more than one edit queued and the delay is counted from the
                        // end of the last edit.
                        SwingUtilities.invokeAndWait(new Runnable(){
                                                         public void run(){
                                                             try { 
                                                                 // e is the end offset minus one, floored at 0 so an
                                                                 // empty document still gives a valid range for
                                                                 // Util.random.
                                                                 int e = end.getOffset()-1; 
                                                                 if(e<0) e=0; 
                                                                 int s = Util.random(start.getOffset(), e); 
                                                                 int f = s;
														
                                                                 // large documents get replaced as a whole
                                                                 if(e > 100){
                                                                     // Replacing 0..e leaves a single copy of T, so the
                                                                     // text cannot grow without limit.
                                                                     f = e;
                                                                     s = 0;
                                                                 }
                                                                 else{
                                                                     // Only offsets divisible by 15 replace a range; for
                                                                     // example s=30 replaces 30..f with text, while s=7
                                                                     // keeps f=7 and just inserts text plus a newline.
                                                                     if(s%(15) == 0){ 
                                                                         f = Util.random(s, e); 
                                                                     }
                                                                 }
                                                                 if(styled){
                                                                     ((JTextPane)gtext).select(s,f);
                                                                     ((JTextPane)gtext).replaceSelection(T[s%2]);
                                                                 }
                                                                 else{
                                                                     ((JTextArea)gtext).replaceRange(T[s%2], s, f);		
                                                                 }
                                                             }
                                                             catch(Exception e){
                                                                 // Clearing RUN here, inside the Swing task, pauses
                                                                 // every client until someone types "resume".
                                                                 RUN = false;
                                                                 System.out.println("DocTesting:edit "+args[0]+" - "+e);
                                                                 e.printStackTrace();
                                                                 Util.error("DocTesting:edit "+args[0], e, null);
                                                             }
                                                         }
                                                     });
                    }
                    catch(Exception e){ 
                        // Covers failures of invokeAndWait itself, such as this thread being
                        // interrupted while waiting.
                        RUN = false;
                        System.out.println("DocTesting:invoke "+args[0]+" - "+e);
                        e.printStackTrace();
                        Util.error("DocTesting:invoke "+args[0], e, null);
                    }
                }
            }
        }
        catch(InterruptedException ie){
            RUN = false;
            Util.error("DocTesting "+args[0]+" Thread Problems!", ie, null);
        }
    }
  
    /**
     * The client stays in main's list, so the numbers of the other clients do not shift.
     */
    public void close(){
        alive = false;
        frame.getGC().disconnect();
        frame.setVisible(false);
    }
  
    /**
     * Expects seven arguments: host or "this", port, client count, delay in ms, model name,
     * "plain" or "styled", and the text to insert.
     */
    public static void main(String[] args)throws Exception{
    
        if(args.length < 7){
            System.out.println("DocTesting: illegal arguments! try again with:\n  main([host | this], port, num_clients, delay_in_ms, [mset | central | replica]), [plain | styled]), text");
            System.exit(0);
        }
    
        final int port = Integer.parseInt(args[1]);
        final int nc = Integer.parseInt(args[2]);
        long d = Long.parseLong(args[3]);
        // An unrecognised model name becomes -1 and is still passed to every client.
        final int model = args[4].equalsIgnoreCase("mset") ? GDocEditor.MSET_MODEL : (
                                                                  args[4].equalsIgnoreCase("central") ? GDocEditor.CENTRALIZED_MODEL : (
                                                                                                             args[4].equalsIgnoreCase("replica") ? GDocEditor.REPLICATED_MODEL : -1));

    
        // Any value other than "styled" gives plain text clients.
        final boolean styled = args[5].equalsIgnoreCase("styled");
    
        final boolean local = args[0].equalsIgnoreCase("this");
        // "this" starts a GroupServer on the given port and rewrites args[0] to localhost, so
        // every client created later connects to it.
        if(local){ 
            args[0] = "localhost"; 
            GroupServer gs = new GroupServer(port, "");
            gs.start();
        }
    
        // The centralized model also needs a document server; it is started here only when the
        // group server is local.
        if(args[4].equalsIgnoreCase("central") && local){
            final String[] agz = new String[]{"clientSRV", "test", args[0], args[1], "", "" };
        
            if(styled){		
                CentralStyledDocServer.main(agz);
            }
            else{		
                CentralDocServer.main(agz);
            }
        }
    
        // Clients start paused; no edits happen until the console command "resume".
        RUN = false;
    
        final Vector<DocTesting> V = new Vector<DocTesting>();
    
        for(int i = 0; i < nc; i++){ 
            // The client index plus the current millisecond time keep names unique across
            // restarts; a client's index in V is its console number.
            final String[] agz = new String[]{"dt"+i+"-"+new Date().getTime(),"test",args[0],args[1],"",""};
            try{        
                DocTesting dt = new DocTesting(model, styled, d, agz, args[6]);
        
                V.add(dt);
                (new Thread(dt)).start();
            }
            catch(Exception e){
                Util.error("DocTesting "+agz[0]+": Problems before starting test Thread", e, null);
            }
        }
    
        // "clash" is handled below even though this help text does not list it.
        final String help = "actions:\n  help, quit, pause, resume, close [client_num],\n  new [delay] [text], delay [client_num] [delay(ms)]\n\n>>";
        String c;
        System.out.print(help);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        while((c = in.readLine()) != null){
            // Splits on single spaces, so a text given to "new" cannot contain spaces; a missing
            // argument raises an exception that each branch's catch reports.
            String[] a = c.split(" ");
            if(a[0].equalsIgnoreCase("help")){     
                System.out.print(help);
            }
            else if(a[0].equalsIgnoreCase("quit")){     
                System.exit(0);
            }
            else if(a[0].equalsIgnoreCase("pause")){     
                RUN = false;
            }
            else if(a[0].equalsIgnoreCase("resume")){     
                RUN = true;
            }
            else if(a[0].equalsIgnoreCase("delay")){     
                try{ 
                    int cn = Integer.parseInt(a[1]);
                    DocTesting dt = V.get(cn);
                    // Takes effect at that client's next sleep, because delay is volatile.
                    dt.delay = Integer.parseInt(a[2]);
                }
                catch(Exception e){ e.printStackTrace(); }
            }
            else if(a[0].equalsIgnoreCase("close")){    
                try{ 
                    int cn = Integer.parseInt(a[1]);
                    DocTesting dt = V.get(cn);
                    // A closed client keeps its slot in V, so "close" on it again just disconnects
                    // and hides it once more.
                    dt.close();
                }
                catch(Exception e){ e.printStackTrace(); }
            }
          
            else if(a[0].equalsIgnoreCase("clash")){
                try{ 
                    DocTesting[] X = new DocTesting[4];
                    String[] chr = new String[X.length];
                    // The 750 ms pause between steps lets each scheduled insert or toggle run
                    // before the next client acts.
                    final long s = 750;
												
                    for(int i = 0; i < X.length; i++){
                        chr[i] = ""+i;
                        X[i] = V.get(i);
                        X[i].toggleQueueIncoming();
                        X[i].insert("---",0);
                        Thread.sleep(s);
                    }
																				
                    for(int i = 0; i < X.length; i++){
                        X[i].insert(chr[i],4);
                        Thread.sleep(s);
                    }
															
                    for(int i = 0; i < X.length; i++){
                        X[i].toggleQueueIncoming();
                        Thread.sleep(s);
                        X[i].saveAll();
                    }
												
                }
                catch(Exception e){ e.printStackTrace(); }
            }
          
            else if(a[0].equalsIgnoreCase("new")){     
                // The next index equals the list size, so the new client's number matches its
                // position in V.
                final int cn = V.size();
                final String[] agz = new String[]{"dt"+cn+"-"+new Date().getTime(), "test", args[0], args[1], "", ""};
        
                try{
                    // a[1] is the delay and a[2] the text; bad or missing values land in the catch
                    // below, and no client is added.
                    DocTesting dt = new DocTesting(model, styled, Integer.parseInt(a[1]), agz, a[2]);
                    V.add(dt);
                    (new Thread(dt)).start();
                }
                catch(Exception e){
                    Util.error("DocTesting "+agz[0]+": Problems before starting test Thread", e, null);
                }
            }
        }
    }
}
