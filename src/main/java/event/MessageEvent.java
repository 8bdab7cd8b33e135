/*
 * Carries one message between numbered endpoints: sender, recipient, a MessageKey naming its kind,
 * and a payload. The sender number is the EventObject source. The toString text is built in the
 * constructor, so after setFrom both it and getSource still show the first sender.
 */
package event;

import java.util.EventObject;

public class MessageEvent extends EventObject {

  protected int from, to;

  protected MessageKey key;

  protected Object data;

  private String to_string;

  public MessageEvent(int from, int to, MessageKey key, Object data) {
    super(new Integer(from));

    this.from = from;
    this.to = to;
    this.key = key;
    this.data = data;
    to_string = getClass().getName() + "[from=" + from
        + ",to=" + to + "," + key + ",data=" + data + "]";
  }

  public MessageKey getKey() {
    return key;
  }

  public Object getData() {
    return data;
  }

  public int getFrom() {
    return from;
  }

  public int getTo() {
    return to;
  }

  public void setFrom(int new_from) {
    from = new_from;
  }

  public String toString() {
    return to_string;
  }

}
