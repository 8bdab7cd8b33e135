/*
 * Declares what a group editor plugin supplies: a model and a view, chat and member panes, a
 * document client, connecting to a group at a host and port, connection listeners, and a list of
 * actions it can apply.
 */
package plugins;

import event.ConnectionListener;

import javax.swing.JComponent;

import xdocument.GDocumentClient;

public
interface GroupEditor<M,V> {

    Object clearState();

    void setState(Object state);

    M getModel();

    V getView();
    
    void setView(V view);

    JComponent getChatPane();

    JComponent getMembersPane();

    GDocumentClient getClient();

    String getLocalHost();
    
    String getDefaultHost();

    int getDefaultPort();

    boolean isConnected();

    /**
     * Declared to throw any Exception, so every caller has to handle a failed connection attempt.
     */
    void connect(String username, String groupname, String host, int port, boolean startServer) throws Exception;

    void disconnect();

    void addConnectionListener(ConnectionListener cl);

    boolean removeConnectionListener(ConnectionListener cl);

    Object[] getActions();

    void applyAction(Object action);
}
