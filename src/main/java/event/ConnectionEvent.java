/*
 * Holds one fixed source object, handed to connectionClosed listeners.
 */
package event;

public class ConnectionEvent {

  private final Object source;

  public ConnectionEvent(Object source) {
    this.source = source;
  }

  public Object getSource() {
    return source;
  }

}
