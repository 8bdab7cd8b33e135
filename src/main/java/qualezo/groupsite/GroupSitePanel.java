/*
 * A Swing panel for a group site: a table lists the infos from gaccess's info vector, a separate
 * tabbed frame holds the panels of joined Qualezo instances, and a menu bar opens, closes, imports
 * plugins and toggles columns. Double-click, Enter or File > Open all lead to joinSelected, which
 * hands a SelectionJoiner to Util.invokeAndWait; it clones a prototype from loadedGlets, checks
 * the password, joins and registers the instance with gaccess. gletVec is shared state: its entry
 * 0 lies outside the tabs, so tab i always pairs with entry i+1. AwarenessListener marks the
 * selected tab's info as visiting, and the table model hides a column by moving it from column_vec
 * into hiddenColHash.
 */
package qualezo.groupsite;

import qualezo.Qualezo;
import qualezo.QualezoAccess;
import qualezo.QualezoInfo;
import qualezo.xdoc.XDocQualezo;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.ItemSelectable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import net.NetUtil;

import util.FileIO;
import util.Util;

public class GroupSitePanel extends JPanel {
  
  /**
   * Column names in the order getInfoValue maps them; the constructor hides from index 2 on, and
   * the View menu skips index 0, so User can never be hidden.
   */
  private static final String [] INFO_FIELDS =
  { "User", "Group", "Qualezo", "Time", "Owner", "Address" };
  
  QualezoAccess gaccess;
  SiteMenuBar menuBar;
  JFrame gframe;
  JTabbedPane gtabs;
  JTable infoTable;
  /**
   * Created lazily in pluginDirExists, the first time a plugin directory must be chosen.
   */
  JFileChooser fc;

  QualezoInfoTableModel tableModel;
  /**
   * Maps a hidden column's name to its removed TableColumn, so showColumn can put back the same
   * object.
   */
  Hashtable hiddenColHash;
  /**
   * Maps a Qualezo ID to a prototype instance; join looks the selected info's ID up here, and a
   * missing entry means the type is unsupported.
   */
  Hashtable loadedGlets;
  /**
   * Kept as returned by gaccess; the table model reads infoVec directly, and header sorting
   * reorders that same list in place.
   */
  Vector infoVec, gletVec;


  public GroupSitePanel(QualezoAccess gaccess) {
    
    this.gaccess = gaccess;
    this.hiddenColHash  = new Hashtable();    	
    this.loadedGlets    = new Hashtable();    	
    this.infoVec        = gaccess.getInfoVector();
    this.gletVec        = gaccess.getGletVector();
    // Must run before the table is built, because the join and awareness code uses gtabs and
    // gframe.
    this.fc             = null;
    
    // Set up the tabbed Qualezo pane...
    //
    initQualezoFrame();
    
    // Set up JTable of Groups and their Grouplets (InfoVector)...
    //
    infoTable = new JTable();
    infoTable.setPreferredScrollableViewportSize(new Dimension( 200, 250 ));
    infoTable.addMouseListener(new DoubleClickJoinListener());
    infoTable.addKeyListener(new EnterKeyJoinListener());
    tableModel = new QualezoInfoTableModel(infoVec);
    infoTable.setModel(tableModel);
    // The sort listener is an inner class of the model, so clicks on the header change the model's
    // own sort state.
    infoTable.getTableHeader()
        .addMouseListener(tableModel.new SortColumnListener(infoTable));
    
    // Hide all columns by default except user and group name.
    //
    for(int i=2; i < INFO_FIELDS.length; i++)
      tableModel.hideColumn(INFO_FIELDS[i]);
    
    // Set up the overall layout...
    //
    JScrollPane scrollPane = new JScrollPane();
    // After the hide loop only User and Group remain visible, and the View menu built later starts
    // with Group checked to match.
    scrollPane.getViewport().add(infoTable);  
    setLayout(new BorderLayout());
    add(scrollPane, BorderLayout.CENTER);

    QualezoInfo info = gaccess.getInfo();
    JLabel l = new JLabel("<html><font size=+1>"+
        "Connected to <b>"+info.getGroupname()+"</b>"+
        " as <b>"+info.getUsername()+"</b></font></html>"
        , SwingConstants.CENTER);
    add(l, BorderLayout.NORTH);
    l = new JLabel("Group Site Address: "+info.getDomainName()
      , SwingConstants.LEFT);
    add(l, BorderLayout.SOUTH);
    
    // Built last: its constructor checks the Group item, which fires itemStateChanged into
    // tableModel, and it fills loadedGlets.
    menuBar = new SiteMenuBar();
  }

  
  
  // Join information JTable GUI methods...
  //
  class DoubleClickJoinListener extends MouseAdapter {
    public void mouseClicked(MouseEvent e) {
      // A single click only changes the selection; the second click of a double-click joins every
      // selected row.
      if (e.getClickCount() == 2)
        joinSelected();
    }
  }
  class EnterKeyJoinListener extends KeyAdapter {
    public void keyReleased(KeyEvent e) {
      // Checked on release, after the table has handled the key press.
      if(e.getKeyCode() == KeyEvent.VK_ENTER)
        joinSelected();
    }
  }
  
  public JTable getTable() {
    return infoTable;
  }

  

  
  // Qualezo display Thread Runnable classes...
  //
  private String gletTitle(QualezoInfo info) {
    // Used for tab titles and for the frame title, e.g. group "chat" with ID "xdoc" gives "chat -
    // xdoc".
    return info.getGroupname()+" - "+info.getID();
  }
  
  /**
   * Walks gletVec from entry 1 and returns a tab index, or -1 when gletVec is empty or nothing
   * matches. Each pass calls next() exactly once, because whichever branch does not apply
   * short-circuits before its call. previousIndex() is the entry just read, so a match at entry 3
   * returns tab 2. Exact mode compares with equals; otherwise isGroupMember decides.
   */
  private int indexOfTab(QualezoInfo info, boolean exact) {
    if(gletVec.size() > 0) {
      ListIterator itr = gletVec.listIterator(1);
      while(itr.hasNext()) {
        if(exact && ((Qualezo) itr.next()).getInfo().equals(info))
          return itr.previousIndex() - 1;
        else if(!exact && ((Qualezo) itr.next()).getInfo().isGroupMember(info))
          return itr.previousIndex() - 1;
      }
    }
    return -1;
  }
  
  // Joining code...
  //
  class SelectionJoiner implements Runnable {
    /**
     * Returns without joining when the ID has no loaded type or the user cancels the password
     * prompt.
     */
    public void join(QualezoInfo info) throws Exception {
      //  Create the user's Qualezo from library of types
      String username = gaccess.getInfo().getUsername();
      Qualezo glet, type = 
          (Qualezo) loadedGlets.get(info.getID());

      if(type == null) {
        Util.warning("Unsupported Qualezo: "+info.getID(), GroupSitePanel.this);
        return;
      }

      // A fresh instance per join, so the prototype in loadedGlets stays unjoined and can be
      // reused.
      glet = type.newInstance(type.getProperties());
      glet.setQualezoAccess(gaccess);

      // Prompt for the group's password until it matches or the user cancels.
      String pass = "";
      boolean valid = false;
      // pass starts as "", so a group whose password is "" is accepted without a dialog. Each
      // wrong entry asks again. Cancel yields null and ends the loop, with valid still false from
      // the last check.
      while(!(valid = pass.equals(info.getPassword())) &&
          (pass = JOptionPane.showInputDialog(GroupSitePanel.this,
                "Enter password for '"+info.getGroupname()+"'")) != null);

      if(valid) {
        // The joined info carries this site's username together with the selected group's data.
        glet.join(new QualezoInfo(username, info));
        gaccess.addQualezo(glet);
      }
    }
    
    /**
     * Each selected row either joins a new instance or, when a tab already holds a member of that
     * group, brings that tab and the frame forward.
     */
    public void run() {
      QualezoInfo info = null;
      try {
        int [] rows = infoTable.getSelectedRows();
        int tab;
        
        for(int i = 0; i < rows.length; i++) {
          info = (QualezoInfo) infoVec.get(rows[i]);

          // Ignore Qualezo Site....
          if(info.getID().equals(gaccess.getInfo().getID()))
              continue;

          if((tab = indexOfTab(info, false)) < 0)  // Create Qualezo & 
            join(info);
          else {                                          // Activate Qualezo
            gtabs.setSelectedIndex(tab);
            gframe.setVisible(true);
          }
        }
      } catch(Exception e) {
        // An exception on any row stops the remaining rows, and the message names the info being
        // handled when it failed.
        Util.error("Can't join "+info, e, infoTable);
      }
    }
  };
  
  
  /**
   * Exceptions thrown by Util.invokeAndWait are only printed.
   */
  public void joinSelected() {
    try {
      Util.invokeAndWait(new SelectionJoiner());
    } catch (Exception e) {
      e.printStackTrace();
    }
  }




  // Closing
  //
  class QualezoRemoval implements Runnable {
    /**
     * Removes the tab whose info is exactly equal; group membership alone does not match.
     */
    QualezoInfo info;
    public QualezoRemoval(QualezoInfo info) {
      this.info = info;
    }
    
    public void run() {
      int i;
      
      if((i = indexOfTab(info, true)) >= 0) {
        
        // Tab i holds gletVec entry i+1. The instance is read before gaccess and the tabs change.
        Qualezo glet = (Qualezo) gletVec.get(i+1);
        gaccess.removeQualezo(glet);
        gtabs.remove(i);

      }
      // If this is last Qualezo, close tabbed pane window.
      //
      if(gtabs.getTabCount() == 0) {
        // Runs even when nothing matched, so an empty tab set always hides the frame.
        gframe.setVisible(false);
      }
    }
  }


  /**
   * The site's own entry is skipped, so selecting every row never removes the site itself.
   */
  public void close(QualezoInfo info) {
    // Ignore Qualezo Site....
    //
    if(info.getID().equals(gaccess.getInfo().getID()))
      return;
    
    try {
      Util.invokeAndWait(new QualezoRemoval(info));
    } catch (Exception e) {
      e.printStackTrace();
    }
  }


  public void closeSelected() {

    // Rows are turned into infos before any close runs, so every close works on what was selected
    // at the start rather than on row indices.
    int [] rows = infoTable.getSelectedRows();
    QualezoInfo [] infos = new QualezoInfo [rows.length];
    
    for(int i = rows.length-1; i >= 0; i--)
      infos[i] =  (QualezoInfo) infoVec.get(rows[i]);
    
    for(int i = 0; i < infos.length; i++)
      close(infos[i]);
  }

  
  /**
   * Nothing changes unless the user confirms. gaccess is stopped before the tabs are emptied and
   * the frame hidden, and each step is null-checked.
   */
  public void warningExit() {

    Runnable confirm = new Runnable() {
      public void run() {
        if(JOptionPane.showConfirmDialog(GroupSitePanel.this,
            "\nYou have requested to close this Group Site.\n"+
            "Continuing will also close the Group Site's \n"+
            "tabbed window of Grouplets.", "Exit Group Site?", 
            JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
        {
          if(gaccess != null)
            gaccess.stop();
          if(gtabs != null)
            gtabs.removeAll();
          if(gframe != null)
            gframe.setVisible(false);
        }
      }
    };

    try {
      Util.invokeAndWait(confirm);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  // Awareness...
  //
  // Utility method returns the QualezoInfo shown in a tab...
  private QualezoInfo getTabInfo(int tab) {
    Qualezo glet;
    QualezoInfo info = null;

    // ignore GroupSite tab index 0....
    if((++tab >= 0) && (tab < gletVec.size())) {
      glet = (Qualezo) gletVec.get(tab);
      info = glet.getInfo();
    }
    return info;
  }

  /**
   * A single instance serves as both the window listener and the tab-change listener, so lastIndex
   * always refers to the tab last marked as visiting, or -1.
   */
  class AwarenessListener extends WindowAdapter
  implements ChangeListener, Runnable {
    
    int lastIndex = -1;

    /**
     * Sets the visiting flag of the tab's info and reports it to gaccess. It returns tabIndex only
     * when an info was found, so a tab that has gone resets lastIndex to -1.
     */
    public int updateInfo(int tabIndex, boolean update) {
      QualezoInfo info = null;

      if((tabIndex >= 0) && (tabIndex < gtabs.getTabCount()))
        info = getTabInfo(tabIndex);
      
      if(info != null) {
        info.setVisiting(update);
        gaccess.infoUpdate(info);
      }
      return (info != null) ? tabIndex : -1;
    }
    
    /**
     * Runs when the frame's close button is pressed. Selecting all rows lets closeSelected remove
     * every joined instance while close skips the site's own row.
     */
    public void run() {
      if(JOptionPane.showConfirmDialog(gframe,
              "\nYou have requested to close all of your Grouplets.",
              "Really Close Qualezo tabbed window?", JOptionPane.YES_NO_OPTION)
              == JOptionPane.YES_OPTION)
      {
        // Close all by selecting every row.
        infoTable.selectAll();
        closeSelected();
        gframe.setVisible(false);
      }
    }

    public void windowClosing(WindowEvent we) {
      // The frame is set to DO_NOTHING_ON_CLOSE, so this confirmation is the only path the close
      // button takes.
      try { Util.invokeAndWait(this); } catch (Exception e) { e.printStackTrace(); }
    }
    
    // Mark the selected tab's Qualezo as visited, the previous one as left.
    //
    public void windowActivated(WindowEvent we) {
      // Clears the previous tab first, then marks the selected one, e.g. lastIndex 1 and selected
      // 2 leave only tab 2 visiting and lastIndex at 2.
      lastIndex = updateInfo(lastIndex, false);
      lastIndex = updateInfo(gtabs.getSelectedIndex(), true);
    }

    public void windowDeactivated(WindowEvent we) {
      // lastIndex keeps its value here, so the next activation clears that tab again before
      // marking the selected one.
      lastIndex = updateInfo(lastIndex, false);
    }
    
    public void stateChanged(ChangeEvent e) {
      lastIndex = updateInfo(lastIndex, false);
      lastIndex = updateInfo(gtabs.getSelectedIndex(), true);
    }

  }
  
  
  private void initQualezoFrame() {
    
    AwarenessListener listener = new AwarenessListener();
    
    // Show all Grouplets in one tabbed pane.
    gtabs = new JTabbedPane();
    gtabs.addChangeListener(listener);
    
    // The frame is titled with the site's own group and ID.
    gframe = new JFrame(gletTitle(gaccess.getInfo()));
    
    gframe.getContentPane().add(gtabs);
    gframe.addWindowListener(listener);
    // Closing is handled by AwarenessListener.windowClosing after confirmation.
    gframe.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
  }
  
  
  
  class QualezoTab implements Runnable {
    Qualezo glet;
    public QualezoTab(Qualezo glet) {
      this.glet = glet;
    }
    public void run() {
      // Selecting the new last tab fires stateChanged, which moves the visiting flag to this
      // instance.
      gtabs.add(gletTitle(glet.getInfo()), glet.getPanel());
      gtabs.setSelectedIndex(gtabs.getTabCount()-1);
      gframe.pack();
      gframe.setVisible(true);
    }
  }
  

  public void addQualezoTab(Qualezo glet) {
    try {
      // Exceptions thrown by Util.invokeAndWait are only printed.
      Util.invokeAndWait(new QualezoTab(glet));
    } catch (Exception e) {
      e.printStackTrace();
    }
  }




  // Menu bar methods and classes...
  //
  public SiteMenuBar getMenuBar() {
    return menuBar;
  }
  
  private Qualezo.GMenuItem getGMItem(Qualezo glet) {
    // Each New menu item is built from a prototype and this panel.
    return new Qualezo.GMenuItem(glet, GroupSitePanel.this);
  }
  
  /**
   * Builds the File and View menus and manages plugin types. Plugin items go into plugVec so
   * reloadPlugins can remove them, while core types stay.
   */
  class SiteMenuBar extends JMenuBar
  implements ActionListener, ItemListener {
    
    JMenu fileM, newM, viewM;
    JMenuItem openMI, closeMI, importMI, reloadMI, exitMI;
    JCheckBoxMenuItem [] viewMI;
    JCheckBoxMenuItem viewAllMI;
 
    /**
     * True only until the first pluginDirExists call, so the reload during construction never
     * opens a directory chooser.
     */
    boolean initPlugin = true;
    File pluginDir;
    Vector plugVec;
    FileIO.TypeFilter tfilter;

    public SiteMenuBar() {
      fileM = new JMenu("File");
      newM = new JMenu("New");
      openMI = new JMenuItem("Open (selected)");
      closeMI = new JMenuItem("Close (selected)");
      importMI = new JMenuItem("Import Plugin");
      reloadMI = new JMenuItem("Reload Plugins");
      exitMI = new JMenuItem("Exit");
      viewM = new JMenu("View");
      viewAllMI = new JCheckBoxMenuItem("All");
      pluginDir = null;
      tfilter = new FileIO.TypeFilter(new String [] { ".jar", ".zip" }, true);

      fileM.setMnemonic(KeyEvent.VK_F);
      fileM.add(newM);

      // Initialize loadedGlets table of core Grouplets.
      //
      Qualezo [] types = new Qualezo [] {
        new XDocQualezo(),
      };
      // Core types are registered by ID and added to New but kept out of plugVec, so a reload does
      // not remove them.
      for(int i = 0; i < types.length; i++) {
        types[i].setQualezoAccess(gaccess);
        newM.add(getGMItem(types[i]));
        loadedGlets.put(types[i].getID(), types[i]);
      }
      
      // Initial import of plugins into JMenu.
      //
      plugVec = new Vector();
      // At this point initPlugin is still true, so only a configured plugin directory is scanned.
      reloadPlugins();

      fileM.add(openMI); openMI.addActionListener(this);
      fileM.add(closeMI); closeMI.addActionListener(this);
      fileM.addSeparator();
      fileM.add(importMI); importMI.addActionListener(this);
      fileM.add(reloadMI); reloadMI.addActionListener(this);
      fileM.addSeparator();
      fileM.add(exitMI);  exitMI.addActionListener(this);

      add(fileM);
      
      // Column views management
      //
      int i = 1;
      // The offset of 1 leaves User out: viewMI[j] is INFO_FIELDS[j+1], so viewMI[0] is "Group".
      viewMI = new JCheckBoxMenuItem [INFO_FIELDS.length-i];
      
      // Do not allow modification of username.
      for(int j=0; j < viewMI.length; j++) {
        viewM.add(viewMI[j] = new JCheckBoxMenuItem(INFO_FIELDS[j+i]));
        viewMI[j].addItemListener(this);
      }

      // This fires itemStateChanged, and showColumn("Group") is a no-op since Group is not hidden;
      // only the check mark changes.
      viewMI[0].setSelected(true);
      viewM.add(new JSeparator()); viewM.add(viewAllMI);
      viewAllMI.addItemListener(this);

      add(viewM);
    }

    public JMenu getFileMenu() {
      return fileM;
    }

    public JMenu getViewMenu() {
      return viewM;
    }

    public boolean pluginDirExists() {
      // Takes the directory from the GroupSite setting when the field is still null and the
      // setting is not blank. The chooser is offered only after the first call, and only when both
      // are empty. The result is true only for a non-null directory that exists.
      String dir = ((GroupSite)gaccess).getPluginDir();
      if( pluginDir == null && !dir.trim().equals("") )
        pluginDir = new File(dir);
      if( !initPlugin && (pluginDir == null ) &&
          ((GroupSite)gaccess).getPluginDir().trim().equals("")
      ) {
        fc = (fc == null) ? new JFileChooser() : fc;
        Util.warning("Please select a plugin directory.", GroupSitePanel.this);
        fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        pluginDir = FileIO.open(fc, null, GroupSitePanel.this);
      }
      initPlugin = false;

      return ((pluginDir != null) && pluginDir.exists());
    }

    
    // Scans pluginDir (if it exists) for *.jar and *.zip files.
    //
    public void reloadPlugins() {
      Iterator itr;

      // Removes every plugin item and its ID from the previous scan first, so plugins that were
      // deleted or renamed do not linger.
      for(itr = plugVec.iterator(); itr.hasNext(); ) {
        Qualezo.GMenuItem mi  = (Qualezo.GMenuItem) itr.next();
        newM.remove(mi);
        loadedGlets.remove(mi.getType().getID());
      }
      plugVec.clear();

      if(pluginDirExists()) {
        File [] files = pluginDir.listFiles(tfilter);
        URL [] urls = new URL [ files.length ];

        for(int i = 0; i < files.length; i++) {
          try {
            urls[i] = files[i].toURL();
          } catch(Exception e) {
            Util.error("Problem Loading Qualezo Class: \n" +
                files[i], e, GroupSitePanel.this);
          }
        }
        // One loader over all the listed archives resolves each archive's Main-Class.
        ClassLoader loader = new URLClassLoader(urls);
        
        for(int i = 0; i < urls.length; i++) try {
          // A failure in one archive is reported, and the loop goes on with the rest.
          importQualezoMenuItem(urls[i], loader);
        } catch(Exception e) {
          Util.error("Problem Constructing Qualezo: \n" +
              urls[i], e, GroupSitePanel.this);
        }
      }
    }
    
    
    // Utility method does the actual file loading of Qualezo plugins. 
    //
    protected void importQualezoMenuItem(URL url, ClassLoader loader)
    throws Exception{
      // A separate loader over just this archive reads the PROPERTIES resource. Archives without
      // one are skipped silently.
      URLClassLoader propsLoader = new URLClassLoader( new URL [] { url });
      InputStream inStream = propsLoader.getResourceAsStream("PROPERTIES");
      if(inStream != null) {
        Properties props = new Properties();
        props.load(inStream);
        Qualezo type =  (Qualezo) loader.loadClass(
            props.getProperty("Main-Class")).newInstance();
        type.setQualezoAccess(gaccess);
        // Stored on the prototype so join can pass them to newInstance.
        type.setProperties(props);
        loadedGlets.put(type.getID(), type);
        Qualezo.GMenuItem mi = getGMItem(type);
        plugVec.add(mi);
        newM.add(mi);
      }
      propsLoader.close();   // closes inStream too
    }

    
    // Imports a plugin straight from a URL.
    //
    protected void importGlet() {
      // Since this thread may start a download and block UI
      // input, we put it in a separate runnable thread.
      //
      new Thread(new Runnable() {
        public void run() {
          if(pluginDirExists()) {
            String spec = JOptionPane.showInputDialog(GroupSitePanel.this,
                  "Please input the URL to a .jar or .zip Qualezo plugin.");
            if(spec != null) {
              try {
                URL url = new URL(spec);
                // The saved file is named from the URL path with slashes replaced, e.g. "/a/b.jar"
                // becomes "_a_b.jar".
                File file = Util.downloadAs(new File(pluginDir,
                      url.getFile().replaceAll("/", "_")).getPath()
                    , url, 2048, GroupSitePanel.this);
                URL fileUrl = file.toURL();
                importQualezoMenuItem(fileUrl,
                    new URLClassLoader(new URL [] { fileUrl }));
              } catch(Exception e) {
                Util.error("Problem Importing Qualezo!",
                    e, GroupSitePanel.this);
              }
            }
          }
        }
      }).start();
    }


    /**
     * Dispatches by identity of the event source; a source that matches no item does nothing.
     */
    class Performed implements Runnable {
      Object src;
      public Performed(Object src) {
        this.src = src;
      }
      public void run() {
        if (src == openMI)
          joinSelected();
        else if (src == closeMI)
          closeSelected();
        else if (src == exitMI)
          warningExit();
        else if (src == importMI)
          importGlet();
        else if (src == reloadMI)
          reloadPlugins();
      }
    }
    
    public void actionPerformed(ActionEvent ae) {
      try {
        Util.invokeAndWait(new Performed(ae.getSource()));
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  
    /**
     * The All item clicks each box whose state differs, so every change fires its own item event
     * and shows or hides its column.
     */
    public void itemStateChanged(ItemEvent ie) {
      
      ItemSelectable src = ie.getItemSelectable();
      String column = null;
      
      if(src == viewAllMI) {
        
        if(ie.getStateChange() == ItemEvent.SELECTED) {
          for(int i=0; i < viewMI.length; i++)
            if(!viewMI[i].isSelected()) viewMI[i].doClick();
          
        } else if(ie.getStateChange() == ItemEvent.DESELECTED) {
          for(int i=0; i < viewMI.length; i++)
            if(viewMI[i].isSelected()) viewMI[i].doClick();
        }
        return;
      }
      
      // Find the column name of the menu item that fired the event.
      for(int i=0; i < viewMI.length; i++) {
        if(src == viewMI[i]) {
          // The menu text equals the column name, because both come from INFO_FIELDS.
          column = viewMI[i].getText();
          break;
        }
      }
      if(column != null) {
        if(ie.getStateChange() == ItemEvent.SELECTED)
          tableModel.showColumn(column);
        else if(ie.getStateChange() == ItemEvent.DESELECTED)
          tableModel.hideColumn(column);
      }
    }
  }




  // Table data model
  //
  class QualezoInfoTableModel extends AbstractTableModel {

    /**
     * A click on a new column keeps the current direction; a second click on the same column flips
     * it.
     */
    protected boolean isSortAsc = true;
    protected int sortCol = 0;
    
    /**
     * Names of the visible columns in model order; a model column index is a position in this
     * vector.
     */
    protected Vector column_vec;
    protected Vector infoVec;

    public QualezoInfoTableModel(Vector infoVec) {
      this.infoVec = infoVec;
      this.column_vec = new Vector();

      for(int i=0; i < INFO_FIELDS.length; i++)
        column_vec.add(INFO_FIELDS[i]);
    }
    
    public int getColumnCount() { return column_vec.size(); }
    public int getRowCount() { return infoVec.size(); }

    public String getColumnName(int col) {
      return column_vec.get(col).toString();
    }

    public Object getValueAt(int row, int col) {
      // Out-of-range rows or columns yield "" rather than an exception.
      if(row < 0 || row >= getRowCount()) return "";
      else if(col >= getColumnCount()) return "";
      else return getInfoValue((QualezoInfo) infoVec.get(row), 
                  column_vec.get(col));
    }
    
    public Object getInfoValue(QualezoInfo info, Object field) {
      
      // A "**" prefix marks a visiting user and takes part in sorting; Owner appears as
      // "yes"/"no", and an unknown field gives "".
      if(field.equals(INFO_FIELDS[0]))
        return (info.isVisiting() ? "**" : "")
                         + info.getUsername();
      else if(field.equals(INFO_FIELDS[1]))
        return info.getGroupname();
      else if(field.equals(INFO_FIELDS[2]))
        return info.getID();
      else if(field.equals(INFO_FIELDS[3]))
        return info.getDate();
      else if(field.equals(INFO_FIELDS[4]))
        return info.isOwner() ? "yes" : "no";
      else if(field.equals(INFO_FIELDS[5]))
        return info.getDomainName();
      
      return "";
    }

    // Aware of changing columns; keeps hiding and unhiding 
    // consistent...
    public synchronized void hideColumn(String columnName) {
      // Only a visible column is looked up. The loop then renumbers model indexes to match
      // column_vec after the removal. With view User(0), Group(1), Time(2) and Group hidden, User
      // stays 0 and Time becomes 1.
      TableColumn column = column_vec.contains(columnName) ? infoTable.getColumn(columnName) : null;
      
      if(column != null) {
        Enumeration columns = infoTable.getColumnModel().getColumns();
        TableColumn col;
        boolean fix = true;
        int index = 0;
        
        while(columns.hasMoreElements()) {
          col = (TableColumn) columns.nextElement();
          if(fix && col.equals(column)) {
            fix = false;
            index = col.getModelIndex();
          } else
            col.setModelIndex(index++);
        }
        infoTable.removeColumn(column);
        column_vec.remove(columnName);
        hiddenColHash.put(columnName, column);
        infoTable.getTableHeader().repaint();
      }
    }
    
    public synchronized void showColumn(String columnName) {
      TableColumn column = (TableColumn) hiddenColHash.remove(columnName);
      
      if(column != null) {
        // Appended at the end with a model index equal to the current count. With User and Group
        // visible, a shown Time gets 2, matching its new place in column_vec.
        column.setModelIndex(getColumnCount());
        infoTable.addColumn(column);
        column_vec.add(columnName);
        infoTable.getTableHeader().repaint();
      }
    }
    
    // Sorting data and column headers in JTable    
    //
    class SortColumnListener extends MouseAdapter {

      protected JTable table;

      public SortColumnListener(JTable table) {
        this.table = table;
      }

      public void mouseClicked(MouseEvent event) {
        TableColumnModel columnModel = table.getColumnModel();
        int viewColumn = columnModel.getColumnIndexAtX(event.getX());
        // Converts the clicked view position to a model index, so the click still sorts by the
        // right field after the columns are moved.
        int sortCol = columnModel.getColumn(viewColumn).getModelIndex();
        
        if (sortCol < 0) return;
        
        if(QualezoInfoTableModel.this.sortCol == sortCol)
          isSortAsc = !isSortAsc;
        else
          QualezoInfoTableModel.this.sortCol = sortCol;
        
        for (int i = 0; i < getColumnCount(); i++) {
          TableColumn column = columnModel.getColumn(i);
          // Resets each header to its model name after the sort state changes.
          column.setHeaderValue(getColumnName(column.getModelIndex()));
        }

        table.getTableHeader().repaint();
        
        String sortFieldName = getColumnName(QualezoInfoTableModel.this.sortCol);
        
        // Sorts the shared infoVec in place by the displayed value, then tableChanged redraws
        // every row.
        Collections.sort(infoVec, new InfoComparator(isSortAsc, sortFieldName));
        
        table.tableChanged(new TableModelEvent(QualezoInfoTableModel.this));
        table.repaint();
      }
    }

    class InfoComparator implements Comparator {

      protected boolean isSortAsc;
      String field;

      public InfoComparator(boolean isSortAsc, String field) {
        this.isSortAsc = isSortAsc;
        this.field = field;
      }

      public int compare(Object o1, Object o2) {
        
        // Entries that are not QualezoInfo compare as equal.
        if (!(o1 instanceof QualezoInfo) || !(o2 instanceof QualezoInfo))
          return 0;
        
        int result;
        QualezoInfo info1 = (QualezoInfo) o1;
        QualezoInfo info2 = (QualezoInfo) o2;
        
        Comparable a,b;

        // Values come from getInfoValue, so sorting follows the displayed text, including the "**"
        // prefix.
        a = (Comparable) getInfoValue(info1, field);
        b = (Comparable) getInfoValue(info2, field);
        
        result = a.compareTo(b);
        
        if (!isSortAsc)
          result = -result;
        
        return result;
      }

      public boolean equals(Object obj) {
        if (obj instanceof InfoComparator) {
          InfoComparator compObj = (InfoComparator) obj;
          // Only the direction is compared; the field is ignored.
          return (compObj.isSortAsc == isSortAsc);
        }
        return false;
      }
    }

  }

  public static void main(String[] args) throws Exception {
    // Starts a site with a blank plugin directory and a free port from 14001 to 14100, then shows
    // its panel with the menu bar.
    GroupSite site = new GroupSite();
    site.setPluginDir("");
    site.start(new QualezoInfo(site.getID(), "user", "site", "localhost",
        NetUtil.getAvailablePort(14001, 14100), "", ""));
    GroupSitePanel pan = (GroupSitePanel) site.getPanel();
    JFrame frame = new JFrame("Test");
    
    frame.getContentPane().add(pan);
    frame.setJMenuBar(pan.getMenuBar());
    frame.pack();
    frame.addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent we) {
        System.exit(0);
      }
    });
    frame.setVisible(true);
    
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
    String line;
    String [] segs;
    
    // Reads stdin commands "hide <Column>" and "show <Column>" until "exit"; names must match
    // INFO_FIELDS exactly.
    while(!(line = in.readLine()).equals("exit")) {
      segs = line.split(" ");
      if(segs[0].equalsIgnoreCase("hide"))
        pan.tableModel.hideColumn(segs[1]);
      else if(segs[0].equalsIgnoreCase("show"))
        pan.tableModel.showColumn(segs[1]);
      }
  }

}
