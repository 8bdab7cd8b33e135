package app;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import util.Util;

/**
 *  Class Preferences holds the user's settings of GrewpEdit; the values not set fall back to its
 *  defaults, a Preferences of the built-in values.
 */
public class Preferences extends Properties {
  /**
   *  The build shown in the window title.
   */
  public final static String BUILD = "1.0";

  /**
   *  Load the user's preferences file if it exists.
   */
  public Preferences() {
    File file = new File(getUserPrefsFile());
    if (file.exists()) {
      try (InputStream in = new FileInputStream(file)) {
        load(in);
      } catch (IOException e) {
        Util.syslog(this, "Failed to load the preferences!", e);
      }
    }
  }
  /**
   *  A Preferences holding the given key, value pairs.
   */
  private Preferences(String[] pairs) {
    for (int i = 0; i < pairs.length; i += 2) {
      setProperty(pairs[i], pairs[i + 1]);
    }
  }
  /**
   *  The folder of the log and the preferences file; it is made if missing.
   *
   * @return    A path.
   */
  public static String getSysHome() {
    File home = new File(System.getProperty("user.home"), ".grewpedit");
    home.mkdirs();
    return home.getPath();
  }
  public String getUserPrefsFile() {
    return new File(getSysHome(), "preferences.properties").getPath();
  }
  public String getBuild() {
    return BUILD;
  }
  /**
   *  The defaults, or null before setDefaults.
   */
  public Preferences getDefaults() {
    return (Preferences) defaults;
  }
  /**
   *  Set the defaults; null installs the built-in ones.
   */
  public void setDefaults(Preferences prefs) {
    defaults = (prefs != null) ? prefs : new Preferences(new String[] {
        "Username", System.getProperty("user.name"),
        "Groupname", "GroupSite",
        // empty means Autodetect IP
        "Localhost", "",
        // the sites' ports leave out the rendezvous server's 14000
        "MinPort", "14001",
        "MaxPort", "14100",
        "RendezvousHost", GrewpEdit.LOCALHOST,
        "RendezvousPort", "14000",
        "RendezvousPW", "",
        "PluginDirectory", getDefaultPluginDirectory()});
  }
  /**
   *  The plugins folder beside the application's classes or jar, where the build puts the plugins.
   */
  static String getDefaultPluginDirectory() {
    try {
      File code = new File(Preferences.class.getProtectionDomain().getCodeSource().getLocation().toURI());
      return new File(code.getParentFile(), "plugins").getPath();
    } catch (Exception e) {
      return "plugins";
    }
  }
  /**
   *  Write the preferences to the file; a failure is reported.
   */
  public void store(String file, String comment) {
    try (OutputStream out = new FileOutputStream(file)) {
      store(out, comment);
    } catch (IOException e) {
      Util.error("Failed to store the preferences in " + file, e, null);
    }
  }

  public String getUsername() {
    return getProperty("Username");
  }
  public void setUsername(String value) {
    setProperty("Username", value);
  }
  public String getGroupname() {
    return getProperty("Groupname");
  }
  public void setGroupname(String value) {
    setProperty("Groupname", value);
  }
  public String getLocalhost() {
    return getProperty("Localhost");
  }
  public void setLocalhost(String value) {
    setProperty("Localhost", value);
  }
  public String getMinPort() {
    return getProperty("MinPort");
  }
  public void setMinPort(String value) {
    setProperty("MinPort", value);
  }
  public String getMaxPort() {
    return getProperty("MaxPort");
  }
  public void setMaxPort(String value) {
    setProperty("MaxPort", value);
  }
  public String getRendezvousHost() {
    return getProperty("RendezvousHost");
  }
  public void setRendezvousHost(String value) {
    setProperty("RendezvousHost", value);
  }
  public String getRendezvousPort() {
    return getProperty("RendezvousPort");
  }
  public void setRendezvousPort(String value) {
    setProperty("RendezvousPort", value);
  }
  public String getRendezvousPW() {
    return getProperty("RendezvousPW");
  }
  public void setRendezvousPW(String value) {
    setProperty("RendezvousPW", value);
  }
  public String getPluginDirectory() {
    return getProperty("PluginDirectory");
  }
  public void setPluginDirectory(String value) {
    setProperty("PluginDirectory", value);
  }
}// end class Preferences
