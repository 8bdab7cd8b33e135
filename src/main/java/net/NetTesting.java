/*
 * Load-tests group messaging. main reads host, port, client count, send delay and group, and
 * starts a local GroupServer with no password when the host is "this". It then connects that many
 * GroupClients, each driven by a GC runnable on its own thread that repeatedly sends its NameID
 * under a shared key and writes each message it receives under that key to testing.txt. The static
 * RUN flag pauses or resumes all senders at once, while each GC's alive flag ends only that
 * client. A console loop toggles these flags, changes delays, adds clients or opens a Swing
 * Monitor listing each client's sent and received counts.
 */
package net;

import event.MessageEvent;
import event.MessageKey;
import event.MessageListener;

import java.io.BufferedReader;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JList;

import util.Util;

public class NetTesting
{
    /**
     * Volatile so tester threads see the console's pause and resume, and a failing GC can clear it
     * for every other tester.
     */
    private static volatile boolean RUN;
    private static MessageKey       KEY = new MessageKey("$t$");
    /**
     * Shared by every GC listener; main opens it before any client is created, so messageReceived
     * never finds it unset.
     */
    private static PrintWriter      OUT;

    private static class Monitor extends JFrame implements Runnable
    {
        Vector GCs;
        JList list;

        public Monitor( Vector gcs )
        {
            super("Monitor");
            GCs = gcs;
            list = new JList(gcs);

            getContentPane().add( list );
        }

        /**
         * Keeps refreshing the list for as long as the window is visible; each entry shows its
         * toString, so a closed slot shows its "CLOSED-" string.
         */
        public void run()
        {
            list.setListData(GCs);
            pack();
            setVisible(true);
            while( isVisible() )
            {
                list.setListData(GCs);
            }
        }
    }


    private static class GC implements Runnable, MessageListener
    {
        GroupClient gc;
        /**
         * Volatile because the console thread changes it through the "delay" command while run is
         * sleeping on it.
         */
        volatile long delay;
        volatile boolean alive;
        int          sent;
        int          received;

        public GC( GroupClient gc, long delay )
        {
            this.gc = gc;
            this.delay = delay;
            alive = true;

            // Listens on KEY only, so received counts only the test traffic sent by GC instances.
            gc.addMessageListener( KEY,  this );
        }

        public void messageReceived( MessageEvent e )
        {
            OUT.println( e.getData() );
            OUT.flush();
            ++received;
        }//end messageReceived

        public void run()
        {
            try
            {
                // The outer loop keeps a paused tester alive, polling every 100 ms; the inner loop
                // sends only while both RUN and alive hold.
                while( alive )
                {
                    Thread.sleep(100);
                    while( RUN && alive )
                    {
                        Thread.sleep(delay);

                        try
                        {
                            gc.sendAll( KEY, "["+gc.getNameID()+"]" );
                            ++sent;
                        }
                        catch( Exception ex )
                        {
                            // A failed send also clears RUN, pausing every tester until the
                            // console's "resume".
                            RUN = alive = false;
                            Util.error( "GC ends "+gc.getNameID(), ex, null );
                        }
                    }// end while
                }// end while

                // Reached only once alive is false, either from the "close" command or after a
                // failure.
                gc.disconnect();
            }//end try
            catch( InterruptedException ex )
            {
                RUN = alive = false;
                Util.error( "GC ends "+gc.getNameID(), ex, null );
            }
        }// end run


        /** Generate string representation of this GC. */
        public String toString()
        {
            return ""+gc.getNameID()+": sent="+sent+", received="+received;
        }//end toString
    }//end GC





    public static void main( String[] args ) throws Exception
    {
        if( args.length < 5 )
        {
            System.out.println("ClientConnection: illegal arguments! try again with:\n"
                    +"  main([host | this], port, num_clients, send_delay, group");
            return;
        }

        int port = Integer.parseInt( args[1] );
        int num_gcs = Integer.parseInt( args[2] );
        long delay = Long.parseLong( args[3] );

        // Replacing "this" with localhost points the clients at the server just started in this
        // process.
        if( args[0].equalsIgnoreCase("this") )
        {
            args[0] = "localhost";
            GroupServer gs = new GroupServer(port, "");
            gs.start();
        }

        RUN = true;
        OUT = new PrintWriter( new FileWriter("testing.txt") );

        // create clients
        Vector GCs = new Vector();
        Monitor m = new Monitor(GCs);

        for( int i=0; i<num_gcs; i++)
        {
            GroupClient gc = new GroupClient(
                "gc"+i+"-"+new Date().getTime(), args[4], args[0], port, "", "");

            GC tester = new GC(gc, delay);
            try
            {
                gc.connect();
                new Thread( tester, "Thread-"+gc.getNameID()).start();
                // Only connected testers are added, so console indices can differ from the names:
                // if gc1 fails to connect, gc2 sits at index 1.
                GCs.add( tester );
            }
            catch( Exception ex )
            {
                System.out.println(""+gc.getName()+": Problems before starting test Thread");
            }
        }

        String userInstructs =
            "actions:\n  help, quit, pause, resume, monitor, close [client_num],"
           +"\n  new [delay], delay [client_num] [delay(ms)]";
        System.out.print(userInstructs+"\n\n>>");

        BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
        String inLine;
        while( (inLine=br.readLine()) != null )
        {
            String words[] = inLine.split(" ");

            if( words[0].equalsIgnoreCase("help"))
            {
                System.out.print(userInstructs);
            }
            else if( words[0].equalsIgnoreCase("quit"))
            {
                System.exit(0);
            }
            else if( words[0].equalsIgnoreCase("pause"))
            {
                RUN = false;
            }
            else if( words[0].equalsIgnoreCase("resume"))
            {
                RUN = true;
            }
            else if( words[0].equalsIgnoreCase("delay"))
            {
                try {
                    GC g = (GC)GCs.get(Integer.parseInt(words[1]));
                    g.delay = Integer.parseInt(words[2]);
                }
                catch (Exception ex) { ex.printStackTrace(); }
            }
            else if( words[0].equalsIgnoreCase("close"))
            {
                try
                {
                    GC g = (GC)GCs.get(Integer.parseInt(words[1]));
                    // The slot keeps its index but now holds a String, so a later "delay" or
                    // "close" on it throws a ClassCastException, which is printed.
                    GCs.set(Integer.parseInt(words[1]), "CLOSED-"+g);
                    g.alive = false;   // ends the tester thread, which calls gc.disconnect()
                }
                catch (Exception ex) { ex.printStackTrace(); }
            }
            else if( words[0].equalsIgnoreCase("new"))
            {
                // The name uses GCs.size(), which counts closed slots too, so new names follow the
                // list length.
                GroupClient gc = new GroupClient(
                    "gc"+GCs.size()+"-"+new Date().getTime(), args[4], args[0], port, "", "");

                try
                {
                    // The delay is parsed before connect, so a missing or bad value prints the
                    // problem message and leaves the client unconnected.
                    int gc_delay = Integer.parseInt(words[1]);
                    GC tester = new GC(gc, gc_delay);
                    gc.connect();
                    new Thread( tester, "Thread-"+gc.getNameID()).start();
                    GCs.add( tester );
                }
                catch( Exception ex )
                    { System.out.println(""+gc.getName()+": Problems before"
                            +" starting test Thread"); }
            }
            else if( words[0].equalsIgnoreCase("monitor") )
            {
                // run returns once the window is hidden, so a later "monitor" starts a fresh
                // thread to show it again.
                if( !m.isVisible() )
                    new Thread(m, "Thread-GCMonitor").start();
            }

            System.out.print("\n\n>>");
        }

    }//end main

}//end NetTesting
