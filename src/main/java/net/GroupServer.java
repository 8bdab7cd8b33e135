package net;

import event.ConnectionEvent;
import event.ConnectionListener;
import event.MessageEvent;
import event.MessageKey;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import util.Util;
import util.Verifier;

public class GroupServer
{
    //-------------------------------------------------------------------------------
    //            V A R I A B L E S
    //-------------------------------------------------------------------------------
    public static final byte PING               = 1;   // fast pong server is alive

    public static final byte JOIN_GROUP           = 2;   // create socket client connection
    public static final byte IS_GROUP_HOSTED      = 3;   // is group hosted on this machine?

    public static final byte SEND_CLIENT_NAMES    = 4;   // send all client names
    public static final byte SEND_CLIENT_IDS      = 5;   // send all client IDs
    public static final byte SEND_CLIENT_NAMEIDS  = 6;   // send all client NameIDs

    public static final byte SEND_CLIENT_NAMES_IN_GROUP   = 7;   // send all client names in group
    public static final byte SEND_CLIENT_IDS_IN_GROUP     = 8;   // send all client IDs in group
    public static final byte SEND_CLIENT_NAMEIDS_IN_GROUP = 9;   // send all client NameIDs in group

    public static final byte SEND_GROUP_NAMES     = 10;  // send all group names on server
    public static final byte IS_CLIENT_NAME_USED  = 11;  // is a client name used in a group?


    public static final String        PING_RESULT               = "PING!";
    public static final MessageKey    JOINING_KEY               = new MessageKey("@peer.joIning");
    public static final MessageKey    LEAVING_KEY              = new MessageKey("@peer.leAving");


    private static final String   ID            = "#*$GS$*#";  // verifier key of the server password;
                                                               // only requests with this pw are accepted
    ServerSocket  serverSocket             = null;      // accept incoming connections
                                                        // -- handled by Core thread
    String        password;                 // identifies servers - "" means no security

                  // key=id, value=Hashtable of connections in a group
    Hashtable     allGroups                = null;

    Vector        allClients               = null;      // handles all ServerSideConnection objs
                                                        // removed by Request upon disconnect

    Vector        allRequests              = null;      // socket connection requests

    Vector        conListeners             = null;   // ConnectionListeners

    Core          coreThread               = null;

    Verifier      verifier                 = new Verifier();

    int           port;

    int           requestCnt               = 0;   // last request ID handed out
    private int   sendCnt;                        // number of results sent to clients


    //-------------------------------------------------------------------------------
    //          C O N S T R U C T O R S
    //-------------------------------------------------------------------------------

    public GroupServer(int port, String password)
    {
        this.allGroups = new Hashtable();
        this.allClients = new Vector();
        this.allRequests = new Vector();

        this.conListeners = new Vector();

        this.requestCnt = 0;

        setPort(port);       // use method that checks state of server
        setPassword(password);

    }//end GroupServer





    //-------------------------------------------------------------------------------
    //         S E R V E R   O P E R A T I O N S
    //-------------------------------------------------------------------------------

    /** Check the status of this server. */
    public boolean isRunning()
    {
        return (serverSocket != null && !serverSocket.isClosed()
                 && coreThread != null && coreThread.isAlive());

    }// end isRunning



    /**
     * Start this server on the specified port.
     * This method must be called prior to use.
     */
    public void start() throws IOException, SecurityException, IllegalThreadStateException
    {
        if( !isRunning() )
        {
            sendCnt = 0;
            allClients.clear();
            allGroups.clear();
            allRequests.clear();
            verifier.clear();
            setPassword( password );    // the server password stays in force

            serverSocket = new ServerSocket(this.port);
            coreThread = new Core("T-GroupServerCore("+port+")");
            coreThread.start();

            Util.syslog(this, "started on port "+port);
        }
        else if( isRunning() )
        {
            // SERVER exists and is running
            IllegalStateException iex = new IllegalStateException("Tried to start while running!");
            Util.syslog(this, "start() requested while running: coreThread.isAlive()="
                    +coreThread.isAlive()+", serverSocket.isClosed()=" + serverSocket.isClosed(), iex);
            throw iex;
        }
    }



    /**
     * Stop the server and disconnect all clients.
     * The server can be started again which will create a new socket and thread.
     */
    public void stop()
    {
        if (serverSocket != null && !serverSocket.isClosed())
        {
            try
            {
                //Close the server's socket' stops listen
                serverSocket.close();
            }
            catch (IOException ex)
            {
                if( !this.serverSocket.isClosed() )
                {
                    Util.syslog(this, "stop() failed to close serverSocket", ex);
                    return;
                }
           }
        }


        // Close the connections of all clients; a copy, as each leaving client removes itself.
        Iterator allPeers = new Vector( allClients ).iterator();

        while (allPeers.hasNext())
        {
            ServerSideConnection ssc = (ServerSideConnection)allPeers.next();
            ssc.close();
        }

        Util.syslog(this, "stopped running on port "+port);
    }





    /** Add the specified ConnectionListener to receive ConnectionEvents
     * from this server.  This is a multicast method
     * so any number of listeners may be installed.
     */
    public void addConnectionListener( ConnectionListener listener )
    {
        this.conListeners.add( listener );
    }//end addConnectionListener


    /** Remove a listener from those receiving ConnectionEvents */
    public boolean removeConnectionListener( ConnectionListener listener )
    {
        return this.conListeners.remove( listener );
    }//end removeConnectionListener






    //-------------------------------------------------------------------------------
    //            C O R E
    //-------------------------------------------------------------------------------

    /**
     * Dedicated to accepting socket connections to the server socket.
     * It creates Request objects for each socket accept.
     * The run() method loops continuously waiting for new connection requests.
     */
    class Core extends Thread
    {

        /**
         * Construct the accepting thread.
         */
        public Core( String threadName)
        {
            super(threadName);
        }


        /** Wait for socket requests. */
        public void run()
        {
            while( !serverSocket.isClosed() )
            {
                try
                {
                    Socket socket = serverSocket.accept();

                    // Sync b/c requestCnt may be accessed by other threads.
                    synchronized( allRequests )
                    {
                        new Request( requestID(), socket).start();
                    }
                }
                catch (SocketTimeoutException ex)
                {
                    Util.syslog(this, "run() socket loop", ex);
                }
                catch (InterruptedIOException ex)
                {
                    Util.syslog(this, "run() socket loop", ex);
                }
                catch (Exception ex)
                {
                    Util.syslog(this, "run() socket loop problem", ex);
                    GroupServer.this.stop();
                    break;
                }
            }

            // Copy listeners vector to prevent concurrent modification exception.
            ConnectionListener[] listeners = new ConnectionListener[conListeners.size()];
            listeners = (ConnectionListener[])conListeners.toArray(listeners);

            ConnectionEvent event = new ConnectionEvent( GroupServer.this );

            // Notify listeners.
            for( int i=0; i<listeners.length; i++)
            {
                try
                {
                    listeners[i].connectionClosed( event );
                }
                catch (Exception ex) { ex.printStackTrace(); }
            }
        }//end run

    }//end Core



    //-------------------------------------------------------------------------------
    //            R E Q U E S T
    //-------------------------------------------------------------------------------

    /**
     * This is the handler for each client socket request.  It
     * takes the necessary actions for the client.
     */
    class Request extends Thread
    {
        Socket socket;
        ObjectInputStream in;
        ObjectOutputStream out;

        byte  action;         // PING, ID, create GroupClient, etc.
        int   id;              // continuous count further identifier
        volatile boolean verified;  // server password accepted for this request


        //---------------
        // Construct an actionable object that talks to a connecting socket.
        //---------------
        public Request(int id, Socket socket)
        {
            super( "T-GroupServerRequest("+id+")");
            this.id = id;
            this.socket = socket;
            action = PING;
        }



        public void run()
        {
            try
            {
                this.in = new ObjectInputStream( socket.getInputStream() )
                {
                    protected Class resolveClass( ObjectStreamClass desc )
                        throws IOException, ClassNotFoundException
                    {
                        // only strings are expected until the server password is accepted
                        if( !verified && !"[Ljava.lang.String;".equals(desc.getName()) )
                        {
                            throw new InvalidClassException(desc.getName(),
                                                            "class not expected before password check");
                        }
                        return super.resolveClass( desc );
                    }

                    protected Class resolveProxyClass( String[] interfaces )
                        throws IOException, ClassNotFoundException
                    {
                        if( !verified )
                        {
                            throw new InvalidClassException("proxy class not expected before password check");
                        }
                        return super.resolveProxyClass( interfaces );
                    }
                };
                this.in.setObjectInputFilter( NetUtil.CLASSES );
                this.out = new ObjectOutputStream( socket.getOutputStream() );

                // password check
                String pw = (String)in.readObject();
                if( verifier.containsMember(ID) )
                {
                    if( !verifier.verify(ID, pw) )
                    {
                        Util.syslog(this, "wrong password - ACTION="+action);
                        close();
                        return;
                    }
                }
                verified = true;

                action = this.in.readByte();


                takeAction();
            }
            catch (Exception ex)
            {
                Util.syslog(this, "run() problem " + socket, ex);
            }
            close();
        }// end run




        //---------------
        // Close all elements of this connection to the socket (except listener queue).
        //---------------
        public void close()
        {
            NetUtil.closeSocket( this.socket, this.in, this.out );
        }//end close




        //-------------------------------------------------------------------------------
        //            private methods
        //-------------------------------------------------------------------------------

        /** Take action based on a byte sent ahead of the object. */
        public void takeAction() throws Exception
        {
            switch( action )
            {
                case PING:
                    sendResult( PING_RESULT );
                    break;

                case JOIN_GROUP:
                    ServerSideConnection ssc =
                        joinGroup( this, (String[])this.in.readObject() );

                    if( ssc != null )
                    {
                        // change the name of this thread b/c it is going to stay alive
                        this.setName("T-GS.SSC.Request("+this.id+")");
                        serveConnection( ssc );
                    }
                    break;

                case IS_GROUP_HOSTED:
                    sendResult( new Boolean( isGroupHosted((String)in.readObject()) ) );
                    break;

                case SEND_CLIENT_NAMES:
                    sendResult( getClientNames() );
                    break;

                case SEND_CLIENT_IDS:
                    sendResult( getClientIDs() );
                    break;

                case SEND_CLIENT_NAMEIDS:
                    sendResult( getClientNameIDs() );
                    break;

                case SEND_CLIENT_NAMES_IN_GROUP:
                    String[] sg = (String[])this.in.readObject();
                    sendResult( getClientNames(sg[0],sg[1]) );
                    break;

                case SEND_CLIENT_IDS_IN_GROUP:
                    String[] sgi = (String[])this.in.readObject();
                    sendResult( getClientIDs(sgi[0],sgi[1]) );
                    break;

                case SEND_CLIENT_NAMEIDS_IN_GROUP:
                    String[] sgid = (String[])this.in.readObject();
                    sendResult( getClientNameIDs(sgid[0],sgid[1]) );
                    break;

                case SEND_GROUP_NAMES:
                    sendResult( getGroupNames() );
                    break;

                case IS_CLIENT_NAME_USED:
                    String[] ngs = (String[])this.in.readObject();
                    sendResult( new Boolean(isClientNameUsed(ngs[0],ngs[1])));
                    break;

                default:
                    sendResult( answer( action, in ) );

            }//end switch

        }// end takeAction




        //---------------
        // Send the object back to the client.
        //---------------
        public void sendResult( Object result) throws IOException
        {
            this.out.writeObject( result );
            ++sendCnt;

        }//end sendResult





        //---------------
        // This is an infinite loop that serves the client
        // until it disconnects.  A disconnect should occur when the GroupClient.disconnect()
        // is called.
        //
        // To remove client data from this server:
        //    (1) assume client can disconnect the socket at any time
        //        just by closing it
        //    (2) remove client from allClients
        //    (3) remove client from the local group hashtable
        //    (4) if the client is the last in his local group hashtable
        //            remove the group
         //---------------
        public void serveConnection(ServerSideConnection conn)
        {
            // conn is the socket connection that represents each client

            // persist variable reference
            Hashtable conGroup = conn.conGroup;
            MessageEvent event = null;

            try
            {
                while( !conn.isClosed() )
                {
                    event = (MessageEvent)conn.receive();  // will wait if no input

                    if( event == null )  continue;  // block waiting for input

                    // Negative numbers are reserved for multicast conditions:
                    // ALL_ID goes to the whole group, OTHERS_ID to the group without the sender.
                    if( event.getTo() == ClientSideConnection.ALL_ID )
                    {
                        conn.broadcastInclusive( event );
                    }
                    else if( event.getTo() == ClientSideConnection.OTHERS_ID )
                    {
                        conn.broadcastExclusive( event );
                    }
                    else
                    {
                        // send to just one client
                        ServerSideConnection target =
                            (ServerSideConnection)conGroup.get( new Integer(event.getTo()) );

                        if( target != null )
                        {
                            target.send( event );
                        }
                        else
                        {
                            Util.syslog(this, "Data directed to unknown client: "+event.getTo());
                        }
                    }

                }// end while

            }
            catch (Exception ex)
            {
                // it is not a problem to throw an exception here
                // b/c it should only disconnect the originating client
                Util.syslog(this, "serveConnection ending", ex);
            }



            // under the server's lock, which joinGroup holds while it adds to the group
            synchronized (GroupServer.this)
            {
                // remove from the client's group
                conGroup.remove( new Integer(conn.getID()) );
                if( conGroup.isEmpty() )
                {
                    removeGroup(conn.getGroup());
                }
                else
                {
                    // notify the group that the client left
                    conn.broadcastExclusive(new MessageEvent(conn.getID(),
                                                             ClientSideConnection.OTHERS_ID,
                                                             LEAVING_KEY,
                                                             conn.getNameID()));
                }
            }

            // remove from a list of all clients being served on this server
            synchronized (allClients)
            {
                allClients.remove(conn);
            }
        }// end serveConnection


    }//end Request






    //-------------------------------------------------------------------------------
    //            S E R V E R   S I D E   M E T H O D S
    //-------------------------------------------------------------------------------

    /**
     * Answer a request whose code GroupServer does not know, reading its data from in.
     * Subclasses that serve more codes override this; the answer is sent back to the requester.
     */
    protected Object answer( byte action, ObjectInputStream in ) throws Exception
    {
        return null;
    }



    /**
     * Useful only to determine if a client should join here or at another location.
     * called remotely
     */
    public synchronized boolean isGroupHosted( String group )
    {
        return allGroups.containsKey( group );
    }



    /**
     * Will determine if the specified client name is used currently in the
     * given group on this server.
     */
    public synchronized boolean isClientNameUsed( String group, String clientName )
    {
        boolean result = false;

        Hashtable allConGroup = (Hashtable)allGroups.get( group );
        if( allConGroup != null )
        {
            for( Enumeration e = allConGroup.elements(); e.hasMoreElements(); )
            {
                ServerSideConnection ssc = (ServerSideConnection)e.nextElement();
                if( ssc.getName().equalsIgnoreCase(clientName) )
                {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }//end isClientNameUsed



    /** Assign an ID to the specified client and place the client in the specified group. */
    public synchronized ServerSideConnection joinGroup(Request req, String[] ngs)
        throws IOException
    {
        // client name, group and optional group password
        String name = ngs[0];
        String group = ngs[1];
        String pw = null;
        if( ngs.length>2 ) pw = ngs[2];

        // get a hashtable of [clientID, ServerSideConnection] for a given group
        Hashtable conGroup = requestGroup( group, pw );

        if( verifier.containsMember(group) && !verifier.verify(group,pw) )
        {
            Util.syslog(this, "joinRequest() validation failed for group="
                            +group+", "+req.socket);
            return null;
        }

        ServerSideConnection ssc = null;

        // send the connection ID to the client and create the connection at the client
        ClientSideConnection.InitInfo info =
            new ClientSideConnection.InitInfo (req.id, conGroup.size());

        try
        {
            ssc = new ServerSideConnection(name,                 // ClientSide name
                                       group,                // group name
                                       info,                 // ClientSide initialization info
                                       req.socket,
                                       req.in,
                                       req.out,
                                       conGroup);
        }
        catch ( IOException ex )
        {
            if( conGroup.isEmpty() ) removeGroup( group );   // a group with members stays
            throw ex;
        }

        // save the ServerSideConnection -- ID needed first
        // conGroup is to find connecctions in a group easier
        conGroup.put( new Integer(ssc.getID()), ssc );
        allClients.add( ssc );

        // other clients should know that this guy joined
        // -- DO NOT BROADCAST ALL!!!
        ssc.broadcastExclusive(new MessageEvent(ssc.getID(),
                                              ClientSideConnection.OTHERS_ID,
                                              JOINING_KEY,
                                              ssc.getNameID()));

        return ssc;
    }//end joinGroup




    //-------------------------------------------------------------------------------
    //            R E Q U E S T   M E T H O D S
    //-------------------------------------------------------------------------------


    /** Return an ID for a request. */
    public int requestID()
    {
        return ++this.requestCnt;
    }//end requestID






    /**
     * Return the connections of a group managed by this server,
     * creating the group if it does not exist yet.
     */
    public synchronized Hashtable requestGroup( String group, String pw)
    {
        Hashtable conGroup = (Hashtable)this.allGroups.get( group );

        // Create a hashtable to manage Connection objects in a group
        if( null == conGroup )
        {
            allGroups.put( group, conGroup = new Hashtable() );
            if( pw != null && !pw.equals("") )
            {
                verifier.put( group, pw );
            }
        }
        return conGroup;
    }//end requestGroup



    /**
     * Phase this group out of existence.
     */
    public synchronized void removeGroup( String group )
    {
        allGroups.remove( group );
        verifier.remove( group );
    }









    //-------------------------------------------------------------------------------
    //            S E R V E R   I N F O
    //-------------------------------------------------------------------------------


    /** Names of all clients connected to this server. */
    public synchronized String[] getClientNames()
    {
        String[] _clients = new String[this.allClients.size()];

        Enumeration e = allClients.elements();
        for( int i=0; e.hasMoreElements(); i++ )
        {
            _clients[i] = ((ServerSideConnection)e.nextElement()).getName();
        }
        return _clients;

    }//end getClientNames


    /** Names of all clients in the specified group (using password). */
    public synchronized String[] getClientNames( String group, String groupPw )
    {
            Hashtable gc = (Hashtable)allGroups.get(group);
            if( gc != null )
            {
                // conditionally return clients based on group password
                if( verifier.containsMember(group) && !verifier.verify(group,groupPw) )
                    return null;

                String[] _clients = new String[gc.size()];
                int size = 0;
                Enumeration e = gc.elements();
                while( e.hasMoreElements() )
                {
                    _clients[size] = ((ServerSideConnection)e.nextElement()).getName();
                    ++size;
                }
                return _clients;
            }
            return null;
    }//end getClientNames



    /** IDs of all clients connected to this server. */
    public synchronized int[] getClientIDs()
    {
        int[] _clients = new int[this.allClients.size()];

        Enumeration e = allClients.elements();
        for( int i=0; e.hasMoreElements(); i++ )
        {
            _clients[i] = ((ServerSideConnection)e.nextElement()).getID();
        }
        return _clients;
    }//end getClientIDs


    /** IDs of all clients in a group. */
    public synchronized int[] getClientIDs( String group, String groupPw)
    {
            Hashtable gc = (Hashtable)allGroups.get(group);
            if( gc != null )
            {
                // conditionally return clients based on group password
                if( verifier.containsMember(group) && !verifier.verify(group,groupPw) )
                    return null;

                int[] _clients = new int[gc.size()];
                int size = 0;
                Enumeration e = gc.elements();
                while( e.hasMoreElements() )
                {
                    _clients[size] = ((ServerSideConnection)e.nextElement()).getID();
                    ++size;
                }
                return _clients;
            }
            return null;
    }//end getClientIDs



   /** NameIDs of clients local to this server. */
   public synchronized ClientSideConnection.NameID[] getClientNameIDs()
   {
       ClientSideConnection.NameID[] NameIDs = new ClientSideConnection.NameID[this.allClients.size()];

       Enumeration e = allClients.elements();
       for( int i=0; e.hasMoreElements(); i++ )
       {
           NameIDs[i] = ((ServerSideConnection)e.nextElement()).getNameID();
       }
       return NameIDs;
   }


   /**
    * PRECONDITION: every client in each group has the same password and it matches
    * the group's password in the verifier hashtable.
    *
    * NameIDs of all clients in the specified group (using password).
    */
   public synchronized ClientSideConnection.NameID[] getClientNameIDs( String group, String groupPw)
   {
           Hashtable gc = (Hashtable)allGroups.get(group);
           if( gc != null )
           {
               // conditionally return clients based on group password
               if( verifier.containsMember(group) && !verifier.verify(group,groupPw) )
                   return null;

               ClientSideConnection.NameID[] NameIDs = new ClientSideConnection.NameID[gc.size()];
               int size = 0;
               Enumeration e = gc.elements();
               while( e.hasMoreElements() )
               {
                   NameIDs[size] = ((ServerSideConnection)e.nextElement()).getNameID();
                   ++size;
               }
               return NameIDs;
           }
           return null;
   }//end getClientNameIDs



    /** Names of all created groups on this server. */
    public synchronized String[] getGroupNames()
    {
        Set groupKeys = allGroups.keySet();
        return (String[])groupKeys.toArray(
            new String[groupKeys.size()] );
    }//end getGroupNames




    //-------------------------------------------------------------------------------
    //            A C C E S S O R S
    //-------------------------------------------------------------------------------

    /**
     * Get password for this server.  This is how servers know
     * each other.
     */
    public String getPassword()
    {
        return this.password;
    }

    /** Get the port number of this server. */
    public int getPort()
    {
        return port;
    }

    /** Get the number of clients connected to this server. */
    public int getClientCount()
    {
        return allClients.size();
    }

    public int getGroupCount()
    {
        return allGroups.size();
    }


    public int getRequestCount()
    {
        return requestCnt;
    }

    // only updated after each result sent
    public int getSendCount()
    {
        return sendCnt;
    }

    /**
     * Do not allow modification of critical server characteristics
     * while running.
     */
    private void criticalUpdate(String exMsg)
    {
        if( isRunning() )
        {
            IllegalStateException ex = new IllegalStateException(exMsg);
            Util.syslog(this, exMsg, ex);
            throw ex;
        }
    }

    /** Modify the port number for this server assuming it is not running. */
    public void setPort( int port )
    {
        criticalUpdate( "Attempted to set port while server running!");
        this.port = port;
    }

    /**
     * Change server password.
     * Assumes this server is not running.
     */
    public void setPassword( String password )
    {
        criticalUpdate( "Attempted to set password while server running!");

        if( password == null)
        {
            setPassword("");
        }
        else
        {
            password = password.trim();

            if( password.equals("") )
            {
                verifier.remove( ID );
                this.password = password;
            }
            else
            {
                // allows other servers with same pw to connect
                this.verifier.put( ID, password );
                this.password = password;
            }
        }
    }
    //-------------------------------------------------------------------------------








    //-------------------------------------------------------------------------------
    //            M E T H O D S   I N H E R I T E D
    //-------------------------------------------------------------------------------


    /** Generate string representation of this server. */
    public String toString()
    {
        return "GroupServer[" +
            "serverSocket=" + serverSocket +
            ",requestCnt=" + this.getRequestCount() +
            ",sendCnt=" + this.getSendCount() +
            "]";
    }//end toString





    //-------------------------------------------------------------------------------
    //            M A I N
    //-------------------------------------------------------------------------------


    public static void main( String[] args ) throws Exception
    {
        if( args.length < 2)     // password required but can be ""
        {
            System.out.println("GroupServer: illegal arguments! try again with:\n"
                +"  main(port, password)\n"
                +"Pass in \"\" for no password protection");
            System.exit(0);
        }
        else
        {
            GroupServer server = new GroupServer(Integer.parseInt(args[0]), args[1]);
            server.start();

            String userInstructs = "actions:\n  help, quit, rc(requestCnt), sc(sendCnt), gc(groupCnt), cc(clientCnt)";
            System.out.print(userInstructs+"\n\n>>");

            BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
            String inLine;
            while( (inLine=br.readLine()) != null )
            {
                String words[] = inLine.split(" ");

                if( words[0].equalsIgnoreCase("help"))        System.out.print(userInstructs);
                else if( words[0].equalsIgnoreCase("quit"))   System.exit(0);
                else if( words[0].equalsIgnoreCase("rc"))     System.out.print(server.getRequestCount());
                else if( words[0].equalsIgnoreCase("sc"))     System.out.print(server.getSendCount());
                else if( words[0].equalsIgnoreCase("gc"))    System.out.print(server.getGroupCount());
                else if( words[0].equalsIgnoreCase("cc"))    System.out.print(server.getClientCount());

                System.out.print("\n\n>>");
            }
        }
    }//end main

}
