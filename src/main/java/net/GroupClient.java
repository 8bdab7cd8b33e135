package net;

import event.ConnectionEvent;
import event.ConnectionListener;
import event.MessageEvent;
import event.MessageKey;
import event.MessageListener;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.util.Hashtable;
import java.util.Vector;

import util.Util;

/**
 * Client side for group messaging.  Communication is asynchronous through 
 * message events on the client side.<br>
 * <br>
 * GroupClient class was meant to be used in a model similar to MVC where this
 * class serves as the model, others such as {@code javax.swing.JComponent}s 
 * serve as the viewers, and code that manipulates both serves as the controller.
 * <br>
 * <br>
 * Usage:<ol>
 * <li> Create a {@code GroupClient} (such as through its constructor.
 * <li> Add {@link MessageListener}s (such as through the
 * {@link #addMessageListener} and {@link #addSuperMessageListener} methods).
 * <li> Connect to the server using {@link #connect()}
 * <li> Send messages using the send methods (such as {@link #send(int, MessageKey, Object)}.
 * Received messages can be expected to be handled by defined {@code MessageListener}s.
 * <li> Disconnect from the server using {@link #disconnect()}
 * </ol>
 *
 */
public class GroupClient{

    /**
     * The connection that will do all the heavy communication lifting.
     */
    ClientSideConnection connection;
    /**
     * The core thread that will manage all communication on the client side.
     */
    Core coreThread;
    /**
     * Holds message listeners by their MessageKeys.
     */
    Hashtable listeners;
    /**
     * Contains MessageListeners which are called for all received MEs.
     */
    Vector superListeners;
    /**
     * ConnectionListeners which are called in event of connection closure.
     */
    Vector conListeners;
    /**
     * The name of this client for group communication and identification.
     */
    String name;
    /**
     * The host name or ip of the server to connect to.
     */
    String host;
    /**
     * Which group on the server the client will try to connect to.
     */
    String group;
    /**
     * The password required to join the group.
     */
    String password;
    /**
     * The password to connect to the server.
     */
    String serverPW;
    /**
     * The port on the servere to connect to.
     */
    int port;
    /**
     * Increment for every event that was fired.
     */
    int firedEventCnt = 0;
    /**
     * Increment for every event that went unfired.
     */
    int unfiredEventCnt = 0;

    public GroupClient(String name,String group,String host,int port,String password,String serverPassword){
        this.name=name;
        this.group=group;
        setHost(host);
        setPort(port);
        setPassword(password);
        setServerPassword(serverPassword);
        listeners=new Hashtable();
        superListeners=new Vector();
        conListeners=new Vector();
    }

    /**
     * Returns true if connected to the server.
     */
    public boolean isConnected(){
        return connection!=null && !connection.isClosed();
    }
    
    /**
     * Attempts to connect to the server.  Success guaranteed, otherwise an exception is thrown.<br>
     * <br>
     * This calls {@link #connect(int)} with a value of 0.
     *
     * @throws java.lang.Exception in case of failure.
     * @see #connect(int) 
     */
    public void connect() throws Exception{
        connect(0);
    }

    /**
     * Attempts to connect to the server.  Success guaranteed, otherwise an exception is thrown.<br>
     * <br>
     * Uses {@link #host} and {@link #port} to try to connect to a server that's using 
     * {@link #serverPW} for a password.  If successful to connect, will attempt to join 
     * {@link #group} using {@link #name} and {@link #password}.<br>
     * <br>
     * If successful in joining the group, will proceed to receive initialization
     * info from the server before finishing setup.
     *
     * @param timeOut value to use for {@link Socket#setSoTimeout(int) socket
     * time out}.  Currently unused.
     * @throws java.lang.Exception in case of failure.
     * Trouble connecting or anything else
     */
    public synchronized void connect(int timeOut) throws Exception{
        if(isConnected())
            return;//nothing to do
        
        ObjectOutputStream out=null;
        ObjectInputStream in=null;
        Socket socket=null;
        connection=null;
        try{
            socket=new Socket(host,port);
            out=new ObjectOutputStream(socket.getOutputStream());
            in=new ObjectInputStream(socket.getInputStream());
            in.setObjectInputFilter(NetUtil.CLASSES);
            socket.setKeepAlive(true);
            socket.setTcpNoDelay(true);
 
            out.writeObject(serverPW);//server password comes first
            out.writeByte(GroupServer.JOIN_GROUP);//connect as client
            if(password.equals(""))
                out.writeObject(new String[]{name,group});
            else
                out.writeObject(new String[]{name,group,password});
            out.flush();

            ClientSideConnection.InitInfo init=(ClientSideConnection.InitInfo)in.readObject();
            connection=new ClientSideConnection(name,group,init,socket,in,out);
            coreThread=new Core("T-GroupClientCore["+connection+"]");
            coreThread.start();
        } catch(Exception e){
            Util.syslog(this,"Trouble connecting!",e);
            if(connection==null)
                NetUtil.closeSocket(socket,in,out);
            else
                disconnect();
            throw e;
        }
    }

    /**
     * Closes the connection to the server.
     */
    public synchronized void disconnect(){
        if(connection!=null)
            connection.close();
    }
    
    /**
     * Adds the given {@code ConnectionListener}.  {@code ConnectionListener}s are notified
     * if the connection to the server is lost.
     * @param listener Will be added, can add the same one multiple times but shouldn't.
     */
    public void addConnectionListener(ConnectionListener listener){
        conListeners.add(listener);
    }
    
    /**
     * Removes the given listener.  It returns <code>true</code> if the listener was in
     * the list and was removed, <code>false</code> otherwise.
     */
    public boolean removeConnectionListener(ConnectionListener listener){
        return conListeners.remove(listener);
    }

    /**
     * Contains the main loop used for core communication on receiving Messages from the server.
     */
    class Core extends Thread{

        /** The connection this thread serves; a later connect gets a thread of its own. */
        ClientSideConnection conn=connection;

        public Core(String tName){
            super(tName);
        }

        public void run(){
            Object o=null;
            while(!conn.isClosed()){
                try{
                    o=conn.receive();
                    if(o!=null)//null means it timed out...ignore
                        fireMessageReceived((MessageEvent)o);
                } catch(ClassCastException e){
                    Util.syslog(this,"Received unexpected Object: "+o,e);
                }
            }

            //inform listeners connection is closed
            ConnectionListener[] buffer=new ConnectionListener[conListeners.size()];
            ConnectionListener[] copy=(ConnectionListener[])conListeners.toArray(buffer);
            ConnectionEvent event=new ConnectionEvent(GroupClient.this);
            for(int i=0;i<copy.length;i++){
                try{
                    copy[i].connectionClosed(event);
                } catch(Exception e){
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Sends the given MessageEvent to the server.
     */
    private void send(MessageEvent event) throws IllegalStateException{
        if(!isConnected()){
            IllegalStateException e=new IllegalStateException("Trying to send while not connected!");
            Util.syslog(this,"Failed to send event="+event, e);
            throw e;
        }
        connection.send(event);
    }
    
    /**
     * Sends a {@link MessageEvent} with the given destination ID, key, and value.
     * @param destination The {@code ClientSideConnection.ID} of the receiver(s) or 
     * special values {@link ClientSideConnection#ALL_ID ALL_ID} or {@link ClientSideConnection#OTHERS_ID OTHERS_ID}.
     * @param key Used so that listeners can intercept only events with this key.
     * @param value An Object as the "payload" or contents of the MessageEvent. This 
     * {@link MessageEvent#getValue()} Object} may be <code>null</code>.
     * @throws java.lang.IllegalStateException is thrown if not connected.
     * @see #sendAll(event.MessageKey) 
     * @see #sendOthers(event.MessageKey) 
     */
    public void send(int destination,MessageKey key,Object value) throws IllegalStateException{
        send(new MessageEvent(getID(), destination, key,value));
    }
    
    /**
     * Sends a {@link MessageEvent} with the given destination ID, key, and value
     * of <code>null</code>.
     * @param destination The {@code ClientSideConnection.ID} of the receiver or 
     * special value {@link ClientSideConnection#ALL_ID ALL_ID}.
     * @param key Used so that listeners can intercept only events with this key.
     * @throws java.lang.IllegalStateException is thrown if not connected.
     * @see #sendAll(event.MessageKey) 
     * @see #sendOthers(event.MessageKey) 
     */
    public void send(int destination,MessageKey key) throws IllegalStateException{
        send(new MessageEvent(getID(), destination, key,null));
    }
    
    /**
     * Sends the given MEssageEvent to the server to be delivered to all in
     * group.
     */
    public void sendAll(MessageKey key,Object obj) throws IllegalStateException{
        send(ClientSideConnection.ALL_ID,key, obj);
    }
    
    /**
     * Sends a MessageEvent with the given {@link MessageKey} and a value of
     * <code>null</code> to the server to be delivered to all in group.
     */
    public void sendAll(MessageKey key) throws IllegalStateException{
        send(ClientSideConnection.ALL_ID,key, null);
    }
    
    /**
     * Sends the given MessageEvent to the server to be delivered to all in group
     * except for this client.
     */
    public void sendOthers(MessageKey key,Object obj) throws IllegalStateException{
        send(ClientSideConnection.OTHERS_ID,key, obj);
    }
    
    /**
     * Sends a MessageEnvet with the given {@link MessageKey} and value of <code>null</code>
     * to the server to be delivered to all in group except for this client.
     */
    public void sendOthers(MessageKey key) throws IllegalStateException{
        send(ClientSideConnection.OTHERS_ID,key,null);
    }
    
    /**
     * Informs all the normal and super MessageEvent listeners of the MessageEvent.<br>
     * <br>
     * It is important to note that any MessageListeners are required to return
     * control of its thread after handling the event by the given event's value.  Not doing so
     * will hold up other processing of events by other Listeners.
     * @param event
     */
    public void fireMessageReceived(MessageEvent event){
        Vector vector=(Vector)listeners.get(event.getKey());
        if(vector!=null){
            Object[] copy=vector.toArray();//a listener may remove itself meanwhile
            for(int i=0;i<copy.length;i++){
                MessageListener listener=(MessageListener)copy[i];
                firedEventCnt++;
                try{
                    listener.messageReceived(event);
                } catch(Exception e){
                    Util.syslog(this,"Problem notifing listener="+listener+" of event="+event, e);
                }
            }
        }else{
            unfiredEventCnt++;
        }
        Object[] supers=superListeners.toArray();
        for(int i=0;i<supers.length;i++){
            MessageListener listener=(MessageListener)supers[i];
            firedEventCnt++;
            try{
                listener.messageReceived(event);
            } catch(Exception e){
                Util.syslog(this,"Problem notifing super listener="+listener+" of event="+event, e);
            }
        }
    }
    
    /**
     * Adds the given {@link MessageListener} to be notified of {@link MessageEvent}s with the 
     * given {@link MessageKey}.
     * @param key
     * @param listener
     */
    public void addMessageListener(MessageKey key,MessageListener listener){
        Vector vector=(Vector)listeners.get(key);
        if(vector==null){
            vector=new Vector();
            listeners.put(key, vector);
        }
        if(!vector.contains(listener))
            vector.add(listener);
    }
    
    /**
     * Adds the given MessageListener to the <b>super listeners</b>, which are
     * MessageListeners that are notified on receiving any MessageEvents.
     */
    public void addSuperMessageListener(MessageListener listener){
        if(!superListeners.contains(listener))
            superListeners.add(listener);
    }
    
    /**
     * Removes the given listener if it's listening using the given {@link MessageKey}.
     * @param key
     * @param listener
     */
    public void removeListener(MessageKey key,MessageListener listener){
        Vector vector=(Vector)listeners.get(key);
        if(vector!=null)
            vector.remove(listener);
    }
    
    /**
     * Removes the given listener from the list of super listeners if it's listening.
     */
    public void removeSuperListener(MessageListener listener){
        superListeners.remove(listener);
    }

    /**
     * Throws and prints an {@link IllegalStateException} if {@link #isConnected() is connected}.
     * @param message
     */
    private void criticalUpdate(String message){
        if(isConnected()){
            IllegalStateException e=new IllegalStateException(message);
            Util.syslog(this,message, e);
            throw e;
        }
    }
    
    /**
     * Updates this client's name to be used when trying to join the {@link #group}.
     * @param name
     */
    public void setName(String name){
        criticalUpdate("Not allowed to update name while running!");
        this.name=name;
    }
    
    /**
     * Updates the {@link #host} to use for connecting to the server.
     * @param host
     */
    public void setHost(String host){
        criticalUpdate("Not allowed to update host while running!");
        this.host=host;
    }
    
    /**
     * Updates the {@link #port} to try to connect to for this {@link #host} to use to connect to the server.
     * @param port
     */
    public void setPort(int port){
        criticalUpdate("Not allowed to update port while running!");
        this.port=port;
    }
    
    /**
     * Updates the {@link #password} to try to use with the group.
     * @param password
     */
    public void setPassword(String password){
        criticalUpdate("Not allowed to update password while running!");
        if(password==null)
            setPassword("");
        else{
            String temp=password.trim();
            if(temp.equals(""))
                this.password="";//ensure non nulls
            else
                this.password=temp;
        }
    }
    
    /**
     * Updates the {@link #serverPW} to try to use with the server.
     * @param serverPassword
     */
    public void setServerPassword(String serverPassword){
        criticalUpdate("Not allowed to update password while running!");
        if(serverPassword==null)
            setServerPassword("");
        else{
            String temp=serverPassword.trim();
            if(temp.equals(""))
                serverPW="";//ensure non nulls
            else
                serverPW=temp;
        }
    }
    
    /**
     * Returns the ID assigned by the connected server.
     */
    public int getID(){
        if(connection==null)
            throw new IllegalStateException("Not connected!");
        return connection.getID();
    }
    
    /**
     * Returns the {@link #port}.
     */
    public int getPort(){
        return port;
    }
    
    /**
     * Returns the {@link #host}.
     */
    public String getHost(){
        return host;
    }
    
    /**
     * Returns the simple {@link #name}.  Use {@link #getNameID()} for a unique identification of this client.
     */
    public String getName(){
        return name;
    }
    
    /**
     * Returns the this client's {@link NameID} which contains a unique ID and
     * {@link #name}.
     */
    public ClientSideConnection.NameID getNameID(){
        return connection.getNameID();
    }
    
    /**
     * Returns the {@link ClientSideConnection.InitInfo} received from the server.
     */
    public ClientSideConnection.InitInfo getInitInfo(){
        return connection.getInitInfo();
    }
    
    /**
     * Returns the {@link #group} which this client is trying to join.
     */
    public String getGroup(){
        return group;
    }
    
    /**
     * Returns the {@link #password} used to try to join the {@link #group}.
     */
    public String getPassword(){
        return password;
    }
    
    /**
     * Returns the {@link #serverPW} used to connect to the server.
     */
    public String getServerPassword(){
        return serverPW;
    }
    
    /**
     * Returns the array of names representing all the current clients in the
     * {@link #group}.
     */
    public String[] getNames(){
        return (String[])NetUtil.immediateRequest(getHost(), getPort(), getServerPassword(),
                GroupServer.SEND_CLIENT_NAMES_IN_GROUP,new String[]{getGroup(),getPassword()});
    }
    
    /**
     * Returns the array of IDs representing all the current clients in the
     * {@link #group}.
     */
    public int[] getIDs(){
        return (int[])NetUtil.immediateRequest(getHost(), getPort(), getServerPassword(),
                GroupServer.SEND_CLIENT_IDS_IN_GROUP,new String[]{getGroup(),getPassword()});
    }
    
    /**
     * Requests all the {@link NameID}'s of current clients from the server.
     * @return all the NameID's of current clients from the server.
     */
    public ClientSideConnection.NameID[] getNameIDs(){
        return (ClientSideConnection.NameID[])NetUtil.immediateRequest(getHost(), getPort(), getServerPassword(),
                GroupServer.SEND_CLIENT_NAMEIDS_IN_GROUP,new String[]{getGroup(),getPassword()});
    }

    @Override
    public String toString(){
        return ""+getClass()+"[host="+getHost()+",port="+getPort()+","+connection+"]";
    }

}
