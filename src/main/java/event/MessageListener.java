/*
 * Callback that receives each MessageEvent delivered to a registered listener.
 */
package event;

import java.util.EventListener;

public interface MessageListener extends EventListener {

  public void messageReceived(MessageEvent e);

}
