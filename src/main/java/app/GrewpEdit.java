package app;

import qualezo.QualezoAccess;
import qualezo.QualezoInfo;
import qualezo.groupsite.GroupSite;

import java.net.InetAddress;
import java.util.Vector;

import net.NetUtil;
import net.RendezvousInfo;
import net.RendezvousServer;

import util.Util;

/**
 *  Class GrewpEdit contains the public API of the GroupEdit Application.
 */
public class GrewpEdit {
  /**
   *  String constant denoting localhost.
   */
  public final static String LOCALHOST = "localhost";
  /**
   *  The default ClassLoader for this Application.
   */
  public static ClassLoader LOADER = null;
  /**
   *  The entry point of the Application.
   *
   * @param  args  Args.
   */
  public static void main(String[] args) {
    // if the first argument equals 'logging' then perform logging.
    if (args.length > 0 && args[0].equals("logging")) {
      Util.setLogger(Preferences.getSysHome(), "ge");
    }

    // create an instance of GrewpEdit
    GrewpEdit ge = new GrewpEdit();
    // get the GUI and make it visible!
    ge.getGUI().setVisible(true);
  }
  /**
   *  The sleep time of the HostDetector thread.
   */
  private final static long HOST_SLEEP = 2000;
  /**
   *  The sleep time of the ServerQuerying thread.
   */
  private final static long QUERY_SLEEP = 2000;

  GrewpEditGUI gui;
  HostDetector hostThread;
  ServerQuerying serverThread;
  RendezvousServer server;
  RendezvousInfo[] sites;
  Preferences prefs;
  java.util.Vector gaccessVec;
  private boolean stayAlive;

  /**
   *  Create a new instance of GrewpEdit.
   */
  public GrewpEdit() {
    // initialize this app's ClassLoader
    LOADER = this.getClass().getClassLoader();
    // show the splash screen
    GrewpEditGUI.setSplashVisible(true);

    prefs = new Preferences();
    prefs.setDefaults(null);

    hostThread = new HostDetector("T-HostDetector");
    serverThread = new ServerQuerying("T-ServerQuerying");
    // Constructed but not started here; offerServer starts it on demand.
    server = new RendezvousServer(14000, "");
    gaccessVec = new Vector();
    // The GUI is built before either thread starts because both threads update it on every pass.
    gui = new GrewpEditGUI(this);

    // Must be true before the threads start, or their loops would exit on the first check.
    stayAlive = true;
    // start the HostDetector and ServerQuerying threads!
    hostThread.start();
    serverThread.start();

    // use the default server unless set otherwise
    try {
      // If the stored port does not parse, setServer is never called, host stays null and
      // getServerAddress reports "None Selected".
      useServer(prefs.getRendezvousHost(), NetUtil.parsePort(prefs.getRendezvousPort()), prefs.getRendezvousPW());
    } catch (NumberFormatException nfe) {
      Util.syslog(this, "Failed to use the default server!", nfe);
    }

    // hide the splash screen
    GrewpEditGUI.setSplashVisible(false);
  }
  /**
   *  Call to terminate the VM after performing any necessary clean up.
   */
  public void exit() {
    // Cleared before exiting, though System.exit ends the VM whether or not the threads see it.
    stayAlive = false;
    System.exit(0);
  }
  /**
   *  Get the local IP address of the Host as detected by the HostDetector.
   *
   * @return    A String object.
   */
  public String getDetectedIP() {
    // Until the detector first finds an address, and whenever it never does, "localhost" is
    // returned.
    if (hostThread.localIP != null) {
      return hostThread.localIP.getHostAddress();
    } else {
      return LOCALHOST;
    }
  }
  /**
   *  Create and start a GroupSite.
   *
   * @param  site         The type of the GroupSite.
   * @param  name         The name of the GroupSite instance.
   * @param  description  The description that applies to the GroupSite instance.
   * @param  port         The port to run the GroupSite server on.
   * @exception Exception
   */
  public void startSite(String site, String name, String description, int port) throws Exception {
    // create the site access object and a new QualezoInfo
    QualezoAccess access = new GroupSite();
    ((GroupSite) access).setPluginDir(prefs.getPluginDirectory());
    // This address is what the QualezoInfo advertises, either detected or typed in the GUI.
    String ip = gui.usingAutodetectIP()
        ? getDetectedIP()
        : gui.getSpecifiedIP();

    QualezoInfo info = new QualezoInfo(access.getID(), site, name, ip, port, description, description);

    try {
      // attempt to start the GroupSite given the QualezoInfo
      access.start(info);
    } catch (Exception e) {
      // wrap the failure in an exception
      Exception we = new Exception("An error occured while starting GroupSite '" + name + "'", e);
      // The wrapper takes the cause's stack trace so the log points at where the start failed, not
      // at this method.
      we.setStackTrace(e.getStackTrace());
      Util.syslog(this, we.getMessage(), we);
      // Stop whatever part of the site did start, so a failed start leaves nothing running.
      access.stop();
      throw we;
    }
    // register the site with the Rendezvous server
    Boolean regSuccess = (Boolean) net.NetUtil.immediateRequest(serverThread.host, serverThread.port, serverThread.password, RendezvousServer.REGISTER_SITE, info);
    // A null reply counts as a failed registration, the same as an explicit false.
    regSuccess = (regSuccess == null) ? new Boolean(false) : regSuccess;
    if (regSuccess.booleanValue()) {
      // show the site's panel
      access.getPanelInFrame().setVisible(true);
    } else {
      // notify of failure to register site
      Exception cause = new Exception("Failed to register with the Rendezvous Server.");
      cause.fillInStackTrace();
      Util.syslog(this, cause.getMessage(), cause);
      // The site is already running at this point, so it is stopped before throwing; otherwise an
      // unregistered site would keep serving.
      access.stop();
      throw cause;
    }
    // Only sites that both started and registered are recorded; both failure paths throw before
    // this.
    gaccessVec.add(access);
  }
  /**
   *  Join a site given its name and RendezvousInfo.
   *
   * @param  name         The site's name.
   * @param  info         The site's RendezvousInfo.
   * @exception Exception
   */
  public void joinSite(String name, RendezvousInfo info) throws Exception {
    // create the site access object
    QualezoAccess access = new GroupSite();
    ((GroupSite) access).setPluginDir(prefs.getPluginDirectory());
    try {
      // attempt to join the GroupSite given a new QualezoInfo
      access.join(new QualezoInfo(access.getID(), name, info));
    } catch (Exception e) {
      // wrap the failure in an exception
      Exception we = new Exception("Failed to join GroupSite", e);
      we.setStackTrace(e.getStackTrace());
      Util.syslog(this, "Failed to join site", we);
      access.stop();
      throw we;
    }
    // show the access
    access.getPanelInFrame().setVisible(true);
    // Reached only after a successful join.
    gaccessVec.add(access);
  }

  /**
   *  Inner class HostDetector keeps tabs on the local IP of the machine by checking with the NetUtil class.
   */
  class HostDetector extends Thread {
    /**
     *  The machine's local IP.
     */
    InetAddress localIP;
    /**
     *  A temporary IP used to check that this machine is still on the same network.
     */
    InetAddress tmpIP;

    /**
     *  Create a new HostDetector.
     */
    public HostDetector(String name) {
      super(name);
      localIP = null;
    }
    /**
     * Detect host.
     */
    public void run() {
      while (stayAlive) {
        // if the machine has changed local IPs then update the host label!
        tmpIP = net.NetUtil.getMyLocalIP();
        // A null lookup keeps the last known address; the label is refreshed only when the address
        // actually changes.
        if (tmpIP != null && !tmpIP.equals(localIP)) {
          localIP = tmpIP;
          gui.updateHostLabel();
        }
        try {
          Thread.sleep(HOST_SLEEP);
        } catch (InterruptedException e) {
          // An interruption is only logged; the loop ends solely when stayAlive turns false.
          Util.syslog(this, "Sleep failed!", e);
        }
      }
    }
  }

  /**
   *  Inner class ServerQuerying keeps tabs on the Rendezvous server.
   */
  class ServerQuerying extends Thread {
    /**
     *  An empty array of RendezvousInfo.
     */
    RendezvousInfo[] empty = new RendezvousInfo[0];
    /**
     *  The array of RendezvousInfo sites.
     */
    RendezvousInfo[] sites;
    /**
     *  Whether the server is responding.
     */
    boolean responding;
    /**
     *  The current Rendezvous server host IP/URL.
     */
    String host;
    /**
     *  The current Rendezvous server port number.
     */
    int port;
    /**
     *  The current Rendezvous server password.
     */
    String password;

    /**
     *  Construct a new instance of ServerQuerying.
     */
    public ServerQuerying(String name) {
      super(name);
      sites = empty;
      responding = false;
    }
    /**
     *  Set the Rendezvous server.
     *
     * @param  host      The host of the server.
     * @param  port      The port of the server.
     * @param  password  The password of the server.
     */
    public void setServer(String host, int port, String password) {
      this.host = host;
      this.port = port;
      this.password = password;
    }
    /**
     * Query server.
     */
    public void run() {
      while (stayAlive) {
        // if the user has set the server to be his/her own
        if (usingMyServer()) {
          // read the sites from the local server if it is running
          if (server != null && server.isRunning()) {
            // When the local server is selected but not running, sites keeps whatever the previous
            // cycle left in it.
            sites = server.getInfoList();
          }
        } else {
          // query the server of choice for its site list
          sites = (RendezvousInfo[]) net.NetUtil.immediateRequest(host, port, password, RendezvousServer.SEND_SITES);
        }
        // ensure that the sites are never null!
        sites = (sites == null) ? empty : sites;
        // indicate whether the server is responding
        responding = (sites != empty);
        // update the server label
        gui.updateServerLabel();
        gui.updateGroupSites();
        // sleep and so the cycle continues...
        try {
          Thread.sleep(QUERY_SLEEP);
        } catch (InterruptedException e) {
          // An interruption is only logged; the loop ends solely when stayAlive turns false.
          Util.syslog(this, "Sleep failed!", e);
        }
      }
    }
  }
  /**
   *  How many GroupSites are there?
   *
   * @return    An integer.
   */
  public int getGroupSiteCount() {
    // Never null: it starts as the shared empty array and each query cycle replaces a null result
    // with it.
    return serverThread.sites.length;
  }
  /**
   *  Get the nth GroupSite. <br>
   *  This asks the ServerQuerying object for the RendezvousInfo at the given index.
   *
   * @param  index  The GroupSite's index.
   * @return        An Object containing the GroupSite/RendezvousInfo.
   */
  public Object getGroupSite(int index) {
    // the GroupSite string is empty if the index is out of bounds; one read of the list, which
    // the query thread replaces
    RendezvousInfo[] sites = serverThread.sites;
    return (index >= sites.length)
        ? ""
        : sites[index];
  }
  /**
   *  Is the current server responding?
   *
   * @return    A boolean indicating whether the current server is responding.
   */
  public boolean isServerResponding() {
    return serverThread.responding;
  }
  /**
   *  What is the current server's host:port pair?
   *
   * @return    A String.
   */
  public String getServerAddress() {
    if (serverThread.host != null) {
      // For example "localhost:14000".
      return serverThread.host + ":" + serverThread.port;
    } else {
      return "None Selected";
    }
  }
  /**
   *  Offer the local server at the given port and password.<br>
   *  Ensure that the server is started.
   *
   * @param  port                   The port to serve on.
   * @param  password               The password of the server.
   * @exception Exception           Could not start the server.
   */
  public void offerServer(int port, String password) throws Exception {
    // Restart only when the port or password differs; a running server with the same settings is
    // left untouched.
    boolean restart = (server.getPort() != port) || (!server.getPassword().equals(password));
    // stop the server if necessary
    if (server.isRunning() && restart) {
      server.stop();
    }
    // update settings if necessary
    if (restart) {
      server.setPort(port);
      server.setPassword(password);
    }
    // start the server if necessary
    if (!server.isRunning()) {
      // Covers both the first start and the start after a restart-driven stop.
      server.start();
    }
    // now use the server
    useServer(LOCALHOST, port, password);
  }
  /**
   *  Set the host:port of the current server.
   *
   * @param  host      The server's host.
   * @param  port      The server's port.
   * @param  password  The server's password.
   */
  public void useServer(String host, int port, String password) {
    // set the server and update the GUI label
    serverThread.setServer(host, port, password);
    gui.updateServerLabel();
  }
  /**
   *  Are we using my own server?<br>
   *  Consults the GUI.
   *
   * @return    If we are using my own server.
   */
  private boolean usingMyServer() {
    return gui.usingMyServer();
  }
  /**
   *  Get this application's Preferences.
   *
   * @return    The Preferences.
   */
  public Preferences getPreferences() {
    return prefs;
  }
  /**
   *  Get this application's RendezvousServer.
   *
   * @return    The server.
   */
  public RendezvousServer getRendezvousServer() {
    return server;
  }
  /**
   *  Get this application's GUI.
   *
   * @return    The gui.
   */
  public GrewpEditGUI getGUI() {
    return gui;
  }
}// end class GrewpEdit
