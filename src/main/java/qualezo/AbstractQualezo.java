/*
 * Shared base for qualezos: subclasses supply the lifecycle, panel and identity. newInstance
 * builds a fresh object of the runtime class through its no-argument constructor and gives it the
 * passed properties. getPanelInFrame builds one frame around the subclass panel on its first call
 * and returns that same frame afterwards. Closing the frame asks for confirmation and calls stop
 * on yes. Focus changes set the info's visiting state and push it through the access object.
 * Static helpers build a GroupServer or GroupClient from a QualezoInfo's connection fields.
 */
package qualezo;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Properties;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

import net.GroupClient;
import net.GroupServer;

import util.Util;

public abstract class AbstractQualezo implements Qualezo {

  JFrame frame = null;
  QualezoAccess ga = null;
  Properties props = null;
  /**
   * Runtime class, cached lazily by getName and newInstance.
   */
  private Class classRef = null;

  // no default action by a qualezo, implemented by subclass;
  public abstract void start(QualezoInfo senderInfo) throws Exception;
  public abstract void join(QualezoInfo senderInfo) throws Exception;
  public abstract void stop();

  public abstract QualezoInfo getInfo();
  public abstract JPanel getPanel();
  public abstract String getID();
  public abstract String getDescription();

  public String getName() {
    if (classRef == null) //lazy method
      classRef = this.getClass();
    return classRef .getName();
  }

  /**
   * If the subclass has no accessible no-argument constructor, or setProperties throws, the error
   * is shown against this panel and null is returned, so callers must check the result.
   */
  public Qualezo newInstance(Properties props) {
    if (classRef == null) //lazy method
      classRef = this.getClass();
    Qualezo gt = null;
    try {
      gt = (Qualezo) classRef.newInstance();
      gt.setProperties(props);
    } catch (Exception e) {
      Util.error(getName() + "::newInstance()", e, getPanel()); 
      return null;
    }
    return gt;
  }

  public void setProperties(Properties props) {
    this.props = props;
  }

  public Properties getProperties() {
    return props;
  }

  public void setQualezoAccess(QualezoAccess ga) {
    this.ga = ga;
  }

  public QualezoAccess getQualezoAccess() {
    return ga;
  }

  private String getTitle() {
    return getInfo().getUsername() + " - " +
      getInfo().getDomainName() + " - " + getInfo().getID();
  }

  public JFrame getPanelInFrame() {
    if (frame == null) {
      frame = new JFrame(getTitle());
      frame.getContentPane().add(getPanel());
      frame.addWindowListener(new AwarenessWindowListener());
      // Because the close button does nothing by itself, windowClosing and warningExit alone
      // decide whether stop runs and the frame hides.
      frame.setDefaultCloseOperation(
        WindowConstants.DO_NOTHING_ON_CLOSE);
      frame.pack();
    }
    return frame;
  }

  public void warningExit() {
    boolean exit = 
      JOptionPane.showConfirmDialog(frame,"Do you really want to close?",
        "Really close?", JOptionPane.YES_NO_OPTION,
      JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION;
    // On no, nothing changes; on yes, stop runs before the frame is hidden.
    if (exit) {
      stop();
      frame.setVisible(false);
    }
  }

  public static GroupServer createGroupServer(QualezoInfo info) {
    return new GroupServer(
      info.getPort(),info.getServerPassword());
  }

  public static GroupClient createGroupClient(QualezoInfo info) {
    return new GroupClient(info.getUsername(),info.getGroupname(),
        info.getHost(),info.getPort(),info.getPassword(),
        info.getServerPassword());
  }

  /**
   * The user and group name come from the arguments; host, port and both passwords come from
   * rinfo.
   */
  public static GroupClient createGroupClient(
                              String username, String groupname,
                              QualezoInfo rinfo) {
    return new GroupClient(username, groupname, rinfo.getHost(),
      rinfo.getPort(),rinfo.getPassword(),rinfo.getServerPassword());
  }

  class AwarenessWindowListener extends WindowAdapter {
    public void windowClosing(WindowEvent we) {
      warningExit();
    }
    /**
     * Focus changes broadcast the visiting state, so setQualezoAccess must have been called
     * before the frame is shown.
     */
    public void windowActivated(WindowEvent we) {
      getInfo().setVisiting(true);
      getQualezoAccess().infoUpdate(getInfo());
    }
    public void windowDeactivated(WindowEvent we) {
      getInfo().setVisiting(false);
      getQualezoAccess().infoUpdate(getInfo());
    }
  }

}
