/*
 * Callback told through connectionClosed that a connection has ended.
 */
package event;

public interface ConnectionListener {

  public void connectionClosed(ConnectionEvent e);

}
