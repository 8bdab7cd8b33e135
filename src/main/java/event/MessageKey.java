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
   * Keys are equal when their key texts are; hashing uses the String hash of the key text.
   */
  public boolean equals(Object mk) {
    return (mk instanceof MessageKey) && (code == mk.hashCode()) && id.equals(mk.toString());
  }

  public int hashCode() {
    return code;
  }

  public String toString() {
    return id;
  }

}
