package net;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;

public class ServerSideConnection extends ClientSideConnection
{
     // table for group connection
    Hashtable conGroup;

    // for server side connection
    public ServerSideConnection(String name, String groupName, InitInfo initInfo, Socket socket, ObjectInputStream in, ObjectOutputStream out, Hashtable conGroup) throws IOException {
        init(name, groupName, initInfo, socket, in, out);
        this.conGroup = conGroup;

        sendInitInfo();// send init info to client

        sending.setName("T-ServerSend("+nameID+")");
        sending.start();

        receiving.setName("T-ServerReceive("+nameID+")");
        receiving.start();
    }// end for server side connection

    public synchronized void sendInitInfo() throws IOException {
        out.writeObject(getInitInfo());
        out.flush();
    }

    // A broadcast is queued to the whole group under its lock, so every member receives the
    // group's broadcasts in one order.
    public void broadcastInclusive(Object action) {
        synchronized(conGroup) {
            Enumeration en = conGroup.elements();
            while(en.hasMoreElements())
                ((ServerSideConnection)en.nextElement()).send(action);
        }
    }

    public void broadcastExclusive(Object action) {
        synchronized(conGroup) {
            Enumeration en = conGroup.elements();
            while(en.hasMoreElements()) {
                ServerSideConnection ssc = (ServerSideConnection)en.nextElement();
                if(this.getID() != ssc.getID())
                    ssc.send(action);
            }
        }
    }
}
