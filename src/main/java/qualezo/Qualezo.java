/*
 * Contract that every qualezo meets: start, join and stop; a panel, an id and a description;
 * cloning from properties; and a link to the QualezoAccess that manages it. The nested GMenuItem
 * turns a template qualezo into a menu entry. Choosing the entry asks for a group name until one
 * is legal and reported as free. It then asks for an optional password and lets the access object
 * create and start a new qualezo of that type.
 */
package qualezo;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Properties;

import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import net.NetUtil;

import util.Util;

public interface Qualezo {

  public static final String PROPERTIES_FILE = "PROPERTIES";
  public static final String CLASS_NAME_KEY = "Main-Class";

  public void start(QualezoInfo senderInfo) throws Exception;
  public void join(QualezoInfo senderInfo) throws Exception;
  public void stop();

  public QualezoInfo getInfo();
  public JPanel getPanel();
  public String getID();
  public String getDescription();

  public String getName();
  public Qualezo newInstance(Properties props);
  public void setProperties(Properties props);
  public Properties getProperties();
  public void setQualezoAccess(QualezoAccess ga);
  public QualezoAccess getQualezoAccess();

  public JFrame getPanelInFrame();
  public void warningExit();


  /**
   * Menu entry that creates a qualezo of gt's type. Its label is gt's class name.
   */
  public static class GMenuItem extends JMenuItem
    implements ActionListener, Runnable {

    Qualezo gt;
    int action;
    Component c;

    public GMenuItem(Qualezo gt, Component c) {
      super(gt.getName());
      this.gt = gt;
      this.c = c;
      addActionListener(this);
    }

    public Qualezo getType() {
      return gt;
    }

    /**
     * Reacts only to events from this item and runs the dialogs through Util.invokeAndWait; any
     * exception is shown with this item as parent.
     */
    public void actionPerformed(ActionEvent e) {
      if (this == e.getSource()) {
        try {
          Util.invokeAndWait(this);
        } catch (Exception ee) {
          Util.error(toString(), ee, this);
        }
      }
    }

    // mimic actionPerformed for invokeAndWait
    public void run() {
      try {
        String gn = JOptionPane.showInputDialog(c,
          "What do you want to name your qualezo?");
        Qualezo gtAccess = gt.getQualezoAccess();
        // Cancel ends the loop with gn null. Only a legal name for which isRendezvous answers
        // false breaks out; an illegal name, a taken one or a null answer prompts again.
        while (gn != null) {
          if (NetUtil.isLegalName(gn)) {
            Boolean b = NetUtil.isRendezvous(gtAccess.getInfo(),gn);
            if (b != null && !b.booleanValue())
              break;
          }
          gn = JOptionPane.showInputDialog(gtAccess.getPanel(),
            "Groupname '" + gn + "' not available! Try again please.");
        }
        if (gn != null) {
          String pw = JOptionPane.showInputDialog(c,
            "Enter a password or hit cancel to leave it open");
          // Cancelling the password prompt gives an empty password and leaves the group open; gt
          // only serves as the template that addQualezoOfType clones.
          if (pw == null) pw = "";
          gt.getQualezoAccess().addQualezoOfType(gt, gn, pw);
        }
      } catch (Exception ee) {
        Util.error("Failed to create " + gt, ee, this);
      }
    }
  } // class Qualezo.GMenuItem
}
