/*
 * Carries one edit's offset, inserted text or removed length, and cursor details, which
 * JavaGDocument reads to apply remote inserts and removals.
 */
package xdocument;

public class TextEdit<D> {

  public int offset;
  public int length;
  public String text;
  public D details;

  /**
   * Insert form, with length set to zero.
   */
  public TextEdit(int offset, String text, D details) {
    this( offset, text, 0, details);
  }

  /**
   * Removal form, with text left null.
   */
  public TextEdit(int offset, int length, D details) {
    this( offset, null, length, details);
  }

  public TextEdit(int offset, String text, int length, D details) {
    this.offset = offset;
    this.text = text;
    this.length = length;
    this.details = details;
  }
}
