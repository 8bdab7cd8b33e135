package event;

import java.io.Serializable;

public class MessageKey implements Serializable {

  private String id;

  private int code;

  public MessageKey(String key) {
    id = "MessageKey=[" + key + "]";
    code = key.hashCode();
  }

  /**
   * Equality and hashing use only the String hash of the key text. The id text is used only for
   * display.
   */
  public boolean equals(Object mk) {
    return (mk instanceof MessageKey) && (code == mk.hashCode());
  }

  public int hashCode() {
    return code;
  }

  public String toString() {
    return id;
  }

}
