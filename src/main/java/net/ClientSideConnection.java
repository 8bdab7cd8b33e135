package net;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.Socket;

import util.Queue;
import util.Util;

/**
 * Represents the connection from the client side.  For internal use only.
 */
public class ClientSideConnection{
    
    public static final int ALL_ID = -1;
    public static final int OTHERS_ID = -2;
    
    public static final long QUEUE_TIMEOUT=3000L;

    /**
     * Contains info about how to start the connection.
     * <p/>
     * InitInfo.id provides this ClientSideConnection with its id.
     */
    InitInfo initInfo;
    /**
     * This name is only used by this client side.  It is usually used in
     * conjunction with the group and id to identify who the server thinks this
     * is communicating with.
     */
    NameID nameID;
    /**
     * The name of the group which this is communicating with.
     */
    String group;
    Socket socket;
    ObjectInputStream in;
    ObjectOutputStream out;
    /**
     * Handles sending events to server.
     */
    SendHandler sending;
    /**
     * Handles receiving event from server.
     */
    ReceiveHandler receiving;
    /**
     * The queue of events to send to server.
     */
    Queue sendQ;
    /**
     * The queue of events received from the server.
     */
    Queue receiveQ;

    public ClientSideConnection(){
    }

    /**
     * Calls {@link #init(java.lang.String, java.lang.String,
     * net.ClientSideConnection.InitInfo, java.net.Socket, java.io.ObjectInputStream,
     * java.io.ObjectOutputStream)} with the same parameters and then starts the
     * {@link SendHandler} and {@link ReceiveHandler}.
     */
    public ClientSideConnection(String name, String group, InitInfo initInfo,
            Socket socket, ObjectInputStream in, ObjectOutputStream out){
        init(name,group,initInfo,socket,in,out);
        sending.start();
        receiving.start();
    }

    /**
     * Does the actual initialization of {@link #initInfo} , {@link #nameID} ,
     * {@link #group} , {@link #socket} , {@link #in} , and {@link #out} using
     * the given parameters.  It also initializes {@link #sendQ} and
     * {@link #receiveQ} with empty {@link util.Queue}s and creates the
     * {@link #sending} and {@link #receiving} handlers.
     */
    protected void init(String name, String group, InitInfo initInfo,
            Socket socket, ObjectInputStream in, ObjectOutputStream out){
        this.initInfo=initInfo;
        nameID=new NameID(name, initInfo.id);
        this.group=group;
        this.socket=socket;
        this.in=in;
        this.out=out;

        sendQ=new Queue();
        receiveQ=new Queue();
        sending=new SendHandler("T-ClientSend("+nameID+")");
        receiving=new ReceiveHandler("T-ClientRecieve("+nameID+")");
    }

    /**
     * Returns this connection's ID assigned by the server.
     */
    public int getID(){
        return nameID.id;
    }

    /**
     * Returns this connection's name.  It's important to note that this could
     * be different than the name the server thinks this is using to communicate
     * with.
     */
    public String getName(){
        return nameID.name;
    }

    /**
     * Returns this connection's group.
     */
    public String getGroup(){
        return group;
    }

    public NameID getNameID(){
        return nameID;
    }

    /**
     * Returns the {@link InitInfo} sent by the server during connection
     * initialization.
     */
    public InitInfo getInitInfo(){
        return initInfo;
    }

    /**
     * Closes this connection by first closing the socket and the in and out
     * {@link ObjectInputStream} and {@link ObjectOutputStream}.  It then sets
     * the {@link Queue#setBlocking(boolean) blocking} for {@link #sendQ} and
     * {@link #receiveQ} to <code>false</code>.  Note that this does not stop
     * the threads ({@link #sending} and {@link #receiving}) handling this
     * connection but will result in them ending.
     */
    public void close(){
        NetUtil.closeSocket(socket,in,out);
        sendQ.setBlocking(false);
        receiveQ.setBlocking(false);
    }

    /**
     * Returns true if the {@link #socket} exists and is closed.
     */
    public boolean isClosed(){
        return socket!=null && socket.isClosed();
    }

    /**
     * Adds data to the queue of items to send to the server.
     */
    public void send(Object data){
        sendQ.addNotify(data);
    }

    /**
     * Returns the next Object received from the server, or <code>null</code>
     * if no Object was received within {@link #QUEUE_TIMEOUT} milliseconds.
     */
    public Object receive(){
        return receiveQ.blockingRemove(QUEUE_TIMEOUT);
    }

    @Override
    public String toString(){
        return ""+getClass()+"[group="+group+","+nameID+",socket="+socket+"]";
    }

    /**
     * Used for data sending in a separate thread.
     */
    class SendHandler extends Thread{

        int sendCnt=0;

        public SendHandler(String tName){
            super(tName);
        }

        public void run(){
            while(!isClosed())
                send();
        }

        public void send(){
            Object data=sendQ.blockingRemove(QUEUE_TIMEOUT);
            if(data!=null){
                try{
                    out.flush();
                    out.reset(); // Discard cached objects
                    out.writeObject(data);
                    sendCnt++;
                } catch(Exception e){
                    Util.syslog(this,"Send Failed! data="+data+", sendCnt="+sendCnt,e);
                    close();
                }
            }
        }

    }

    /**
     * Used for receiving data in a separate thread.
     */
    class ReceiveHandler extends Thread{

        int receiveCnt=0;

        public ReceiveHandler(String tName){
            super(tName);
        }

        public void run(){
            while(!isClosed())
                receive();
        }

        public void receive(){
            try{
                receiveQ.addNotify(in.readObject());
                receiveCnt++;
            } catch(Exception e){
                Util.syslog(this,"receive failed! receiveCnt="+receiveCnt,e);
                close();
            }
        }

    }

    /**
     * First object send by GroupServer once the client connects.
     */
    public static class InitInfo implements Serializable{

        /**
         * This connections id.
         */
        public int id;
        /**
         * The size of the group.
         */
        public int groupSize;

        public InitInfo(int id, int groupSize){
            this.id=id;
            this.groupSize=groupSize;
        }

    }
    
    /**
     * Used by {@code ClientSideConnection} and {@code GroupClient}s.
     */
    public static class NameID implements Serializable{
        
        public String name;
        public int id;
        
        public NameID(String name,int id){
            this.name=name;
            this.id=id;
        }

        @Override
        public String toString() {
            return "NameID["+name+","+id+"]";
        }
        
    }
}
