package qualezo;

import event.MessageListener;

import java.util.Vector;

/**
 * A qualezo that manages other grouplets and receives their messages. infoUpdate must end by
 * calling infoUpdated.
 */
public interface QualezoAccess extends Qualezo, MessageListener {

  public void closeQualezo(QualezoInfo info);
  public void infoUpdated();
  public void infoUpdate(QualezoInfo info); // calls infoUpdated
  public void addQualezo(Qualezo gt);
  public Qualezo addQualezoOfType(Qualezo gt, String groupname,
    String password) throws Exception;
  public void removeQualezo(Qualezo gt);
  public Vector getInfoVector();
  public Vector getGletVector();

}
