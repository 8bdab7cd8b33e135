/*
 * Builds the Swing window through which a user starts or joins a group site and edits preference
 * and rendezvous server settings, passing each request on to the GrewpEdit object given to the
 * constructor. The frame shows a login panel whose site list is read live from GrewpEdit. The
 * preferences and server panels are kept as fields and shown on demand as modal option dialogs, so
 * their field values persist between openings. Outside code refreshes the site list, host label
 * and server label, and opens the dialogs, through public methods that hand each panel's run
 * method to Util.invokeAndWait. The panels share the Preferences object, the file chooser and the
 * frame's getters, so the constructor must set prefs before it builds the panels that read it.
 */
package app;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.Spring;
import javax.swing.SpringLayout;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import net.NetUtil;
import net.RendezvousInfo;

import util.SpringUtilities;
import util.Util;

/**
 * Holds one instance of each panel for the frame's whole life, so values typed into the
 * preferences and server dialogs are still there when a dialog is opened again.
 */
public class GrewpEditGUI extends JFrame{

    /**
     * One splash dialog shared by all instances. setSplashVisible builds it on first use and keeps
     * the reference after hiding it.
     */
    private static JDialog startup = null;
    GrewpEdit ge;
    Preferences prefs;
    /**
     * One chooser for the frame; the preferences panel switches it to directories only and back
     * again.
     */
    JFileChooser fc;
    
    LoginPanel loginPanel;
    PreferencesPanel prefsPanel;
    ServerPanel serverPanel;
    
    MenuBar menuBar;
    
    /**
     * Order matters here: prefs is read before the preferences and login panels are built, because
     * both constructors read it, and prefsPanel.loadValues also asks ge for the detected address.
     */
    public GrewpEditGUI(GrewpEdit ge){

        this.ge = ge;
        prefs = ge.getPreferences();
        prefsPanel = new PreferencesPanel();
        prefsPanel.loadValues(prefs);

        fc = new JFileChooser();

        loginPanel = new LoginPanel();

        //frame config
        setTitle("GrewpEdit:  build[" + prefs.getBuild() + "]");
        setJMenuBar(menuBar = new MenuBar());
        getContentPane().add(loginPanel);
        // pack sizes the frame to the login panel alone; the server panel is built afterwards and
        // is only ever shown inside a dialog.
        pack();
        addWindowListener(new AwarenessWindowListener());
        // With closing disabled, the close button reaches exit only through
        // AwarenessWindowListener, so the user must confirm before anything shuts down.
        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);

        serverPanel = new ServerPanel();
    }

    /**
     * Creates the splash once, centred across the screen width at a fixed height of 200 pixels.
     * Hiding it also disposes it, but the reference stays, so a later call shows the same dialog
     * again.
     */
    static void setSplashVisible(boolean show){
        if(startup == null){
            startup = new JDialog((JFrame)null,"GrewpEdit Loading...");
            startup.getContentPane().add(new JLabel("<html><body bgcolor='black' color='red'>"+
                    "<center<h1>GrewpEdit Loading...</h1></center></b>"+
                    "<h2>Please wait a minute to allow GrewpEdit to load!</h2>"+
                    "</body></html"));
            startup.pack();

            //Get the screen size
            Toolkit toolkit = Toolkit.getDefaultToolkit ();
            Dimension screenSize = toolkit.getScreenSize();

            //Calculate the frame location
            int x = (int) ((screenSize.getWidth() / 2.0) - (startup.getWidth() / 2));
            int y = 200;

            //Set the new frame location
            startup.setLocation(x, y);
        }
        startup.setVisible(show);
        if(!show) startup.dispose();
    }
    
    /**
     * Shuts down through ge.exit only after the user answers Yes; No or closing the dialog leaves
     * groups and servers running.
     */
    public void exit(){
        if(JOptionPane.showConfirmDialog(
                this,
                "<html>You have requested to exit GrewpEdit.<br>"+
                        "Continuing will abruptly:<ul>"+
                        "<li>Kill all groups you have created and<br>disconnect all their members.</li>" +
                        "<li>Close all open groups without asking<br>to save work.</li>" +
                        "<li>Shutdown any server you are running.</li></ul>"+
                        "Do you really want to exit?</html>",
                    "Exit GrewpEdit?",
                    JOptionPane.YES_NO_OPTION)
                == JOptionPane.YES_OPTION) ge.exit();
    }

    //*******************INNER CLASSES ************************

    class AwarenessWindowListener extends WindowAdapter implements Runnable{

        @Override
        public void windowClosing(WindowEvent e) {
            try {
                Util.invokeAndWait(this);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        public void run(){
            exit();
        }
    }

    /**
     * Both menu items share this listener, and actionPerformed tells them apart by comparing the
     * event source.
     */
    class MenuBar extends JMenuBar implements ActionListener{

        JMenu fileM;
        JMenuItem exitMI, prefMI;

        public MenuBar(){
            add(fileM = new JMenu("File"));
            fileM.add(prefMI = new JMenuItem("Preferences"));
            prefMI.addActionListener(this);
            fileM.add(exitMI = new JMenuItem("Exit"));
            exitMI.addActionListener(this);
        }

        public void actionPerformed(ActionEvent e) {
            // The cast holds because this listener is registered only on the two menu items.
            JMenuItem source = (JMenuItem) e.getSource();
            if(exitMI.equals(source)) exit();
            else if(prefMI.equals(source)) showPreferencesDialog();
        }
    }
    
    /**
     * Left side takes the username and site name, right side lists known sites. The start checkbox
     * and the list selection switch the button between Start mode and Join mode.
     */
    class LoginPanel extends JPanel implements ActionListener, ListSelectionListener{

        JTextField userTF, groupTF;
        JList groupsJL;
        JButton goB, serverB;
        Font labFont;
        JLabel titleLab;
        ServerLabel serverLab;
        HostLabel hostLab;
        JPanel inputPanel;
        JCheckBox startCB;

        /**
         * bg and fg are reused for the label borders and by the list renderer, which swaps them
         * for selected cells.
         */
        Color bg = new Color(0,0,102);
        Color fg = new Color(153,204,255);

        public LoginPanel(){
            setLayout(new BorderLayout());
            add(titleLab = new JLabel("Welcome to GrewpEdit",JLabel.CENTER), BorderLayout.NORTH);
            inputPanel = new JPanel();
            inputPanel.add(new JLabel("Enter Username"));
            inputPanel.add(userTF = new JTextField(15));
            inputPanel.add(startCB = new JCheckBox("Start a Site"));
            inputPanel.add(groupTF = new JTextField(15));
            inputPanel.add(new JLabel(""));
            inputPanel.add(goB = new JButton("Join"));

            SpringLayout layout = new SpringLayout();
            inputPanel.setLayout(layout);
            // The six components fill a 3 by 2 grid in the order they were added: username label
            // and field, start checkbox and site name field, then an empty spacer label and the
            // button.
            SpringUtilities.makeCompactGrid(inputPanel,//pane
						3,2,//rows cols
						0,40,//initX, initY
						3,2);//padX, padY

            // Shifts the button 95 pixels right and narrows it by the same amount, so its right
            // edge stays where the grid put it while its left edge moves in.
            SpringLayout.Constraints c = layout.getConstraints(goB);
            c.setX(Spring.sum(c.getX(), Spring.constant(95,95,95)));
            c.setWidth(Spring.sum(c.getWidth(), Spring.constant(-95,-95,-95)));

            JPanel leftPanel = new JPanel(new BorderLayout());
            leftPanel.add(inputPanel, BorderLayout.NORTH);

            JPanel labPanel = new JPanel(new BorderLayout());
            labPanel.add(hostLab = new HostLabel(), BorderLayout.NORTH);
            labPanel.add(serverLab = new ServerLabel(), BorderLayout.SOUTH);
            // labFont, a bold 14 point font derived from the host label's font, is reused for the
            // server label, the button and the list heading.
            hostLab.setFont(labFont = hostLab.getFont().deriveFont(Font.BOLD,14));
            serverLab.setFont(labFont);

            leftPanel.add(labPanel, BorderLayout.SOUTH);
            add(leftPanel,BorderLayout.WEST);

            JPanel rightPanel = new JPanel(new BorderLayout());
            JLabel groupsLab;
            rightPanel.add(groupsLab = new JLabel("Select A GroupSite to Join",JLabel.CENTER), BorderLayout.NORTH);
            JScrollPane sp = new JScrollPane();
            sp.setViewportView(groupsJL = new JList());
            rightPanel.add(sp,BorderLayout.CENTER);
            JPanel serverPanel = new JPanel();
            serverPanel.add(serverB = new JButton("Rendezvous Server Options"));
            rightPanel.add(serverPanel, BorderLayout.SOUTH);
            add(rightPanel, BorderLayout.CENTER);

            //set look and feel
            titleLab.setFont(titleLab.getFont().deriveFont(Font.BOLD,20));
            goB.setFont(labFont);
            groupsLab.setFont(labFont);
            //event
            goB.addActionListener(this);
            groupTF.addActionListener(this);
            serverB.addActionListener(this);
            startCB.addActionListener(this);
            groupsJL.addListSelectionListener(this);
            // The prototype value makes the list size its cells from that one string instead of
            // measuring every site.
            groupsJL.setPrototypeCellValue("GroupSite 123456789012345");
            groupsJL.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            groupsJL.setBackground(bg);
            groupsJL.setCellRenderer(new SiteCellRenderer());
            // The model reads GroupSite entries straight from ge, so the list learns of changes
            // only when the model's run method is called.
            groupsJL.setModel(new SiteListModel());
            // Join mode is the starting state: the site name is editable only in Start mode, and
            // the button stays disabled until a site is selected.
            groupTF.setEnabled(false);
            goB.setEnabled(false);

            //defaults
            userTF.setText(prefs.getUsername());
            groupTF.setText(prefs.getGroupname());
        }
        
        /**
         * Refreshed by running it. It shows the specified or the detected local address, with a
         * tooltip that adds the discovered address and a warning when that address lacks global
         * scope.
         */
        class HostLabel extends JLabel implements Runnable{
            
            boolean isSet = false;
            
            String msg, tip;
            
            public HostLabel(){
                setBorder(BorderFactory.createEtchedBorder(bg,fg));
            }
            
            public void run(){
                // The first run after the label is laid out larger than 5 by 5 pixels fixes its
                // preferred size at that size, so later texts of different length do not resize
                // the panel.
                if(!isSet && getWidth() > 5 && getHeight() > 5){
                    isSet = true;
                    setPreferredSize(getSize());
                }

                msg = "";
                tip ="";

                // usingAutodetectIP and getSpecifiedIP read the preferences panel's checkbox and
                // text field, not the stored Preferences, so unsaved dialog values count here.
                if(!usingAutodetectIP()){
                    msg = "Specified Host: " + getSpecifiedIP();
                    tip += "<br>&nbsp;&nbsp;Using specified localhost instead of the discovered localhost." +
                            "<br><b>Discovered Host:</b> " + ge.getDetectedIP();
                }else{
                    if(ge.getDetectedIP() == null)
                        msg = "Host: Unknown";
                    else msg = "Host: " + ge.getDetectedIP();
                }
                
                // This check runs in both branches, so the scope warning also appears while a
                // specified host is in use.
                if(!NetUtil.isGlobalIP(ge.getDetectedIP())){
                    tip += "<br>&nbsp;&nbsp;<b style='color:red'>WARNING:</b> Your discovered address does not have global Internet scope.";
                }
                setText(msg);
                setToolTipText("<html><b>"+ msg + "</b>" + tip + "</html>");
            }
        }
        
        /**
         * Refreshed by running it. It shows ge's server address, and the tooltip adds a red
         * warning when ge reports that the server is not responding.
         */
        class ServerLabel extends JLabel implements Runnable{
            
            boolean isSet = false;
            
            String tip;
            
            public ServerLabel(){
                setBorder(BorderFactory.createEtchedBorder(bg,fg));
            }
            
            public void run(){
                if(!isSet && getWidth() > 5 && getHeight() > 5){
                    isSet = true;
                    setPreferredSize(getSize());
                }
                setText("Server: " + ge.getServerAddress());
                tip = "<html><b>Server:</b> " + getText() + "<br>";
                if(!ge.isServerResponding())
                        tip += "<b style='color:red'>Server Not Responding!</b></html>";
                setToolTipText(tip);
            }
        }
        
        /**
         * Size and elements come from ge on every call, so the list shows whatever ge holds when
         * it is painted.
         */
        class SiteListModel extends AbstractListModel implements Runnable{
            public Object getElementAt(int index) {
                return ge.getGroupSite(index);
            }

            public int getSize() {
                return ge.getGroupSiteCount();
            }

            /** The sites were read again: a selection past their end goes, and the list is told. */
            public void run() {
                // getMaxSelectionIndex is -1 when nothing is selected, so only a stale selection
                // is cleared. Example: the sites shrink from 5 to 3 while index 4 is selected; 4
                // >= 3 clears it, which fires valueChanged.
                if(groupsJL.getMaxSelectionIndex() >= getSize()) groupsJL.clearSelection();
                fireContentsChanged(this, 0, getSize());
            }
        }
        
        /**
         * One label is reused for every cell. Selected cells are opaque, with the colours swapped
         * and a lowered bevel; other cells are transparent over the list's dark background, with a
         * raised bevel.
         */
        class SiteCellRenderer extends JLabel implements ListCellRenderer {

            public Component getListCellRendererComponent(JList list, Object obj, int index, boolean isSelected, boolean cellHasFocus) {
                if(isSelected){
                    setOpaque(true);
                    setBackground(fg);
                    setForeground(bg);
                    setBorder(BorderFactory.createLoweredBevelBorder());
                }else{
                    setOpaque(false);
                    setForeground(fg);
                    setBorder(BorderFactory.createRaisedBevelBorder());
                }

                // A null value leaves the label's previous text and tooltip in place.
                if (obj != null) {
                    String str = obj.toString();
                    setText(str);
                    setToolTipText(str);
                }
                return this;
            }
        }

        /**
         * Returns a legal name that is not yet a member of the site, prompting again while the
         * name is illegal or taken. It returns null when the membership check returns null or the
         * user cancels the prompt. Only the first name, taken from the username field, is trimmed;
         * typed replacements are checked as entered.
         */
        private String getUniqueName(RendezvousInfo info) {
            String name = userTF.getText().trim();

            while(name != null){
                if(NetUtil.isLegalName(name)){
                    Boolean exists = NetUtil.isRendezvousMember(info, name);
                    if(exists == null) return null;
                    else if(!exists.booleanValue()) return name; //return untaken name
                }
                name = JOptionPane.showInputDialog(this, "Username '" + name+ "' not available! Try again please.");
            }

            return name;
        }
        
        /**
         * Handles three roles: the checkbox switches modes, the button or Enter in the site field
         * starts or joins a site, and the server button opens the server dialog.
         */
        public void actionPerformed(ActionEvent e) {
            Object source = e.getSource();
            if(source == startCB){
                if(startCB.isSelected()){
                    goB.setText("Start");
                    goB.setEnabled(true);
                    groupTF.setEnabled(true);
                    groupTF.setText(prefs.getGroupname());
                    // Clearing the selection fires valueChanged, which does nothing at this point
                    // because startCB is already selected.
                    if(!groupsJL.isSelectionEmpty()) groupsJL.clearSelection();
                }else{
                    goB.setText("Join");
                    // Leaving Start mode re-enables the Join button only if a site is still
                    // selected.
                    goB.setEnabled(!groupsJL.isSelectionEmpty());
                    groupTF.setEnabled(false);
                }
            }else if(source == goB || source == groupTF){
                // Nothing is started or joined while ge reports that the rendezvous server is not
                // responding.
                if(!ge.isServerResponding()) Util.warning("Rendezvous Server not responding!", this);
                else if(startCB.isSelected()){
                    String minP = prefs.getMinPort(), maxP = prefs.getMaxPort();
                    int availPort = -1;
                    try {
                        // The port range comes from the stored preferences as text. A value that
                        // parsePort rejects ends the action with a warning, and a result of -1
                        // means no free port in the range.
                        availPort = NetUtil.getAvailablePort(NetUtil.parsePort(minP), NetUtil.parsePort(maxP));
                    } catch (NumberFormatException ex) {
                        Util.warning("Invalid port from preferences.", this);
                        return;
                    }
                    
                    if(availPort == -1)
                        Util.warning("No available ports in your preferred port range: "+minP+" - "+maxP+".\nSee Menu: Edit -> Preferences", this);
                    else{
                        //username
                        String username = userTF.getText().trim();
                        String groupSiteName = groupTF.getText().trim();

                        if(NetUtil.isLegalName(username)){
                            if(NetUtil.isLegalName(groupSiteName)){

                                // Cancel returns null, which is sent on as the empty string to
                                // mean no password.
                                String pw = JOptionPane.showInputDialog(this, "Enter a password or click cancel for no password protection.");
                                try{
                                    ge.startSite(username, groupSiteName, (pw==null)?"":pw, availPort);
                                }catch(Exception ex){
                                    Util.error(ex.getMessage(), ex, this);
                                }

                            }else Util.warning("Illegal Site Name! Try again please.", this);
                        }else Util.warning("Illegal Username! Try again please.", this);
                    }
                }else{ //join
                    // Join uses the site selected in the list; in this mode the site name field
                    // only displays that site.
                    RendezvousInfo info = getRendezvousInfo();
                    if(info == null){
                        Util.warning("No GroupSite information selected", this);
                        return;
                    }
                    
                    String username = null;
                    
                    // the site's own server checks the password; the list does not hold it
                    if(!info.getPassword().equals("")){
                        // Asks until the typed password passes isRendezvous or the user cancels. A
                        // wrong password just asks again; cancel leaves username null, so nothing
                        // is joined.
                        while(true){
                            String pw = JOptionPane.showInputDialog(this, "Enter password");
                            if(pw != null) {
                                // A copy of the site info carries the typed password in both
                                // password positions. The copy replaces info only when the check
                                // answers TRUE, not FALSE or null.
                                RendezvousInfo typed = new RendezvousInfo(info.getUsername(), info.getGroupname(),
                                                                          info.getHost(), info.getPort(), pw, pw);
                                //correct, try to reserve username
                                if(Boolean.TRUE.equals(NetUtil.isRendezvous(typed))){
                                    info = typed;
                                    username = getUniqueName(info);
                                    break;
                                }
                            //wrong, continue
                            }else break;
                        }
                    //no password
                    }else{
                        username = getUniqueName(info);
                    }
                    
                    // username is null after a cancelled prompt or a failed membership check, and
                    // then no join is tried.
                    if(username != null){
                        try{
                            ge.joinSite(username,info);
                        } catch (Exception ex) {
                            Util.error(ex.getMessage(),ex,this);
                        }
                    }
                }
            }else if(source == serverB){
                showServerDialog();
            }
        }

        /**
         * Keeps the checkbox in step with the list: an empty selection switches to Start mode and
         * a selection switches to Join mode. doClick is used so that actionPerformed carries out
         * the same mode change as a user click.
         */
        public void valueChanged(ListSelectionEvent e) {
            if(e.getSource() == groupsJL){
                if(groupsJL.isSelectionEmpty()){
                    // loginPanel.startCB is this panel's own checkbox.
                    if(!loginPanel.startCB.isSelected()) startCB.doClick();
                }else {
                    Object value = groupsJL.getSelectedValue();
                    if(value != null){
                        if(startCB.isSelected()) startCB.doClick();
                        // Once out of Start mode, the site name field shows the selected site and
                        // stays read-only.
                        groupTF.setText(value.toString());
                        groupTF.setEnabled(false);
                        goB.setEnabled(true);
                    }
                }
            }
        }
    }
    
    /**
     * Holds the preferences in text fields. loadValues fills the fields, storeValues writes them
     * back, and run shows the modal dialog until OK or Cancel.
     */
    class PreferencesPanel extends JPanel implements ActionListener, Runnable {

        JTextField userTF, groupTF, localhostTF, minportTF, maxportTF,
                hostTF, portTF, pwTF, plugTF, prefsTF;
        JButton pluginB;
        JCheckBox ipCB;

        /**
         * The order of these buttons fixes the indexes that run switches on: 0 is OK, 1 is Cancel,
         * 2 is Defaults.
         */
        Object[] options = { "OK", "Cancel", "Defaults" };

        File plugDir;
        File prefsFile;
        
        public PreferencesPanel(){
            setLayout(new BorderLayout());
            JPanel p = new JPanel();
            
            p.add(new JLabel("Username"));
            p.add(userTF = new JTextField(15));
            p.add(new JLabel("Groupname"));
            p.add(groupTF = new JTextField(15));

            p.add(ipCB = new JCheckBox("Autodetect IP"));
            localhostTF = new JTextField(15);
            // A blank or null stored localhost means Autodetect IP, the same rule that loadValues
            // and storeValues use.
            if(prefs.getLocalhost() != null && !prefs.getLocalhost().trim().equals(""))
                localhostTF.setText(prefs.getLocalhost());
            else ipCB.setSelected(true);
            ipCB.addActionListener(this);
            p.add(localhostTF);

            p.add(new JLabel("Port Range:"));
            JPanel phelper = new JPanel();
            phelper.add(new JLabel("min"));
            phelper.add(minportTF = new JTextField(5));
            phelper.add(new JLabel("max"));
            phelper.add(maxportTF = new JTextField(5));
            p.add(phelper);

            p.add(new JLabel("Rendezvous Host"));
            p.add(hostTF = new JTextField(15));
            p.add(new JLabel("Rendezvous Port"));
            p.add(portTF = new JTextField(15));
            p.add(new JLabel("Rendezvous Password"));
            p.add(pwTF = new JTextField(15));

            p.add(new JLabel("Preferences File"));
            p.add(prefsTF = new JTextField(15));
            prefsTF.setEditable(false);

            p.add(pluginB = new JButton("Plugin Directory"));
            pluginB.addActionListener(this);
            p.add(plugTF = new JTextField(15));
            plugTF.setEditable(false);

            // Nine rows of label and field pairs in the order they were added, including the port
            // range helper panel and the plugin button row. Adding a field means changing the row
            // count too.
            p.setLayout(new SpringLayout());
            SpringUtilities.makeCompactGrid(p,
						9,2,//rows cols
						0,3,//initX, initY
						3,2);//padX, padY
            add(p,BorderLayout.CENTER);
        }

        public void actionPerformed(ActionEvent e) {
            if(e.getSource() == pluginB){
               // Opens at the last chosen plugin directory, if there is one.
               if(plugDir != null) fc.setSelectedFile(plugDir);
               fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
               int result = fc.showOpenDialog(this);
               if(JFileChooser.APPROVE_OPTION == result){
                   // The chosen directory goes into prefs at once, not only on OK. The File is
                   // kept in plugDir so the chooser opens there next time.
                   plugTF.setText(""+(plugDir = fc.getSelectedFile()));
                   prefs.setPluginDirectory(plugTF.getText());
               }
               // Restores files-only mode so the next use of the shared chooser does not start in
               // directory mode.
               fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
            }else if(e.getSource() == ipCB){
                // The field is editable only when autodetect is off. Checking the box replaces the
                // text with the detected address; unchecking it keeps whatever the field shows.
                localhostTF.setEnabled(!ipCB.isSelected());
                if(ipCB.isSelected()){
                    localhostTF.setText(ge.getDetectedIP());
                }
            }
        }

        /**
         * Fills every field from the given Preferences. run also passes the defaults object here,
         * so the fields can show defaults that are not stored until OK.
         */
        public void loadValues(Preferences prefs){
            userTF.setText(prefs.getUsername());
            groupTF.setText(prefs.getGroupname());
            ipCB.setSelected(prefs.getLocalhost() == null || prefs.getLocalhost().trim().equals(""));
            localhostTF.setEnabled(!ipCB.isSelected());
            if(!ipCB.isSelected())
                localhostTF.setText(prefs.getLocalhost());
            else localhostTF.setText(ge.getDetectedIP());
            minportTF.setText(prefs.getMinPort());
            maxportTF.setText(prefs.getMaxPort());
            hostTF.setText(prefs.getRendezvousHost());
            portTF.setText(prefs.getRendezvousPort());
            pwTF.setText(prefs.getRendezvousPW());
            plugTF.setText(prefs.getPluginDirectory());
            prefsTF.setText(prefs.getUserPrefsFile());
        }

        /**
         * Writes the fields into prefs in memory only; run saves them to disk afterwards. The
         * read-only preferences file field is not written back.
         */
        public void storeValues(Preferences prefs){
            prefs.setUsername(userTF.getText());
            prefs.setGroupname(groupTF.getText());
            if(!ipCB.isSelected()){
                prefs.setLocalhost(localhostTF.getText());
            }else prefs.setLocalhost(""); // empty means Autodetect IP
            prefs.setMinPort(minportTF.getText());
            prefs.setMaxPort(maxportTF.getText());
            prefs.setRendezvousHost(hostTF.getText());
            prefs.setRendezvousPort(portTF.getText());
            prefs.setRendezvousPW(pwTF.getText());
            prefs.setPluginDirectory(plugTF.getText());
        }

        /**
         * Shows this panel as the message of a modal dialog and returns the index of the pressed
         * button in options, or CLOSED_OPTION when the window is closed.
         */
        private int updatePrefs(){
            int sel = JOptionPane.showOptionDialog(
        		GrewpEditGUI.this,
        		this,
        		"Preferences",
        		JOptionPane.DEFAULT_OPTION,
        		JOptionPane.PLAIN_MESSAGE,
        		null,
        		options,
        		options[0]
                );
            return sel;
        }

        /**
         * Reloads the fields from prefs on each call, so earlier unconfirmed edits are dropped,
         * then loops. Defaults refills the fields and shows the dialog again. OK stores the
         * values, saves them to the file from getUserPrefsFile and refreshes the host label.
         * Cancel or closing leaves prefs unchanged.
         */
        public void run() {
           loadValues(prefs);
           int sel = JOptionPane.CLOSED_OPTION;
           loop:while(true){
               sel = updatePrefs();
               switch(sel){
                   case 0: //ok
                       storeValues(prefs);
                       //store to disk
                       prefs.store(prefs.getUserPrefsFile(), "GrewpEdit Preferences");
                       updateHostLabel();
                       return;
                   case JOptionPane.CLOSED_OPTION:
                   case 1: break loop;
                   case 2:
                       // Defaults are loaded only when getDefaults is non-null; otherwise the
                       // dialog simply reappears unchanged.
                       if(prefs.getDefaults() != null) loadValues(prefs.getDefaults());
                       break;
               }
           }
           loadValues(prefs); // cancelled: the fields, Autodetect IP too, show the stored values
        }
    }

    /**
     * Chooses between the rendezvous server from preferences, one the user types in, and the
     * server that ge runs locally. The combo box decides which fields are editable and what they
     * show, and run applies the choice to ge on OK.
     */
    public class ServerPanel extends JPanel implements ActionListener,Runnable{

        JTextField dportTF, dhostTF, dpwTF, myhostTF, hostTF, portTF, pwTF;
        JComboBox serverCB;
        JButton stopB;

        /**
         * h, pw and p hold the last values accepted with OK and fill the fields when Specify
         * Server is chosen. p starts at 14000; h and pw start null.
         */
        private String h;
        private String pw;
        private int p = 14000;

        /**
         * These indexes match the order of CHOICES.
         */
        final int DEFAULT = 0;
        final int SPECIFY = 1;
        final int LOCAL = 2;

        final String[] CHOICES = {"Default Server", "Specify Server", "My (local) Server"};
        
        public ServerPanel(){
            setLayout(new BorderLayout());
            JPanel panel = new JPanel();
            
            panel.add(new JLabel("Server"));
            panel.add(serverCB = new JComboBox(CHOICES));
                        
            panel.add(new JLabel("Host"));
            panel.add(hostTF = new JTextField("",15));

            panel.add(new JLabel("Port"));
            panel.add(portTF = new JTextField("",15));

            panel.add(new JLabel("Password"));
            panel.add(pwTF = new JTextField("",15));

            panel.setLayout(new SpringLayout());
            // Four label and field rows. The stop button is not part of the grid; it is added to
            // the panel's south side only while the local server runs.
            SpringUtilities.makeCompactGrid(panel,//container
						4,2,//rows cols
						0,3,//initX, initY
						3,2);//padX, padY

            add(panel, BorderLayout.NORTH);

            serverCB.addActionListener(this);
            stopB = new JButton("Stop Server");
            stopB.addActionListener(this);
        }

        private void setEnabled(boolean useHost, boolean usePort, boolean usePw){
            hostTF.setEnabled(useHost);
            portTF.setEnabled(usePort);
            pwTF.setEnabled(usePw);
        }
                
        /**
         * A null argument leaves that field's text as it was, so choosing Specify Server before
         * any OK keeps whatever the host and password fields already showed.
         */
        public void updateServer(String host, String port, String pw){
            if(host != null) hostTF.setText(host);
            if(port != null) portTF.setText(port);
            if(pw != null) pwTF.setText(pw);
        }

        public void actionPerformed(ActionEvent e) {
            if(e.getSource() == serverCB){

                switch(serverCB.getSelectedIndex()){
                    // Default Server shows the stored preference values read-only.
                    case DEFAULT:
                        remove(stopB);
                        setEnabled(false, false, false);
                        updateServer(prefs.getRendezvousHost(),prefs.getRendezvousPort(),prefs.getRendezvousPW());
                        break;
                    case SPECIFY:
                        remove(stopB);
                        setEnabled(true, true, true);
                        updateServer(h,""+p,pw);
                        break;
                    case LOCAL:
                        // A running local server can only be stopped, so all fields lock and the
                        // stop button appears. A stopped server lets the user set its port and
                        // password.
                        if(ge.getRendezvousServer().isRunning()){
                            add(stopB, BorderLayout.SOUTH);
                            setEnabled(false, false, false);
                        }else{
                            remove(stopB);
                            setEnabled(false, true, true);
                        }
                        updateServer("localhost",""+ge.getRendezvousServer().getPort(),ge.getRendezvousServer().getPassword());
                        break;
                }
                // revalidate lays the panel out again after the stop button has been added or
                // removed.
                revalidate();
            }else if(e.getSource() == stopB){
                // After stopping the server, the panel switches to the stopped-server state
                // without changing the values shown.
                ge.getRendezvousServer().stop();
                remove(stopB);
                setEnabled(false,true,true);
                revalidate();
            }
        }

        public void run() {
            // Selecting the current index again still fires the combo box's action event, so
            // actionPerformed refreshes the fields and the stop button from the latest state
            // before the dialog opens.
            serverCB.setSelectedIndex(serverCB.getSelectedIndex());

            Object [] options = {"OK","Cancel"};
            if(JOptionPane.showOptionDialog(
                    GrewpEditGUI.this,
                    this,
                    "Rendezvous Server",
                    JOptionPane.DEFAULT_OPTION,
                    JOptionPane.PLAIN_MESSAGE,
                    null, options, options[0]) == 0){

                // The fields are saved to h, pw and p even in Default mode, so a later switch to
                // Specify Server shows them.
                h = hostTF.getText();
                pw = pwTF.getText();
                try{
                    // An unparseable port brings a warning and reopens the dialog by calling run
                    // again; the return stops this call from applying the old port.
                    p = NetUtil.parsePort(portTF.getText());
                }catch(NumberFormatException e){
                    Util.warning("Invalid port",GrewpEditGUI.this);
                    run();
                    return;
                }
                switch(serverCB.getSelectedIndex()){
                    case DEFAULT:
                    case SPECIFY:
                        // Default and Specify both pass the field values to useServer; only the
                        // local choice asks ge to run a server.
                        ge.useServer(h, p, pw);
                        break;
                    case LOCAL:
                        try{
                            ge.offerServer(p, pw);
                        }catch(Exception e){
                            Util.warning("Failed to start your Rendezvous Server",GrewpEditGUI.this);
                            // A failed start brings a warning and reopens the dialog, so the user
                            // can change the port or password.
                            run();
                        }
                        break;
                }
            }
        }
    }

    //******************* PUBLIC METHODS AND MEMBERS ************************

    public RendezvousInfo getRendezvousInfo() {
        // Returns null when nothing is selected. The cast relies on ge.getGroupSite returning
        // RendezvousInfo objects.
        return (RendezvousInfo)loginPanel.groupsJL.getSelectedValue();
    }

    public String getSpecifiedIP(){
        // Reads the preferences dialog's text field, not the stored preferences, so unsaved text
        // is returned.
        return prefsPanel.localhostTF.getText();
    }
    
    public boolean isGroupSiteSelected(){
        return !loginPanel.groupsJL.isSelectionEmpty();
    }

    public boolean usingMyServer(){
        // Reads the combo box choice as it stands, whether or not the server dialog was confirmed
        // with OK.
        return serverPanel.serverCB.getSelectedIndex() == serverPanel.LOCAL;
    }

    public boolean usingAutodetectIP(){
        return prefsPanel.ipCB.isSelected();
    }

    /**
     * The list's model is the SiteListModel set in LoginPanel, so the cast to Runnable holds. Its
     * run clears a stale selection and tells the list to repaint. Exceptions from
     * Util.invokeAndWait are printed, not passed on.
     */
    public void updateGroupSites(){
        try {
            Util.invokeAndWait((Runnable)loginPanel.groupsJL.getModel());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Refreshes the host label's text and tooltip; any failure is only printed.
     */
    public void updateHostLabel(){
        try {
            Util.invokeAndWait(loginPanel.hostLab);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Refreshes the server label from ge's current address and response state; any failure is only
     * printed.
     */
    public void updateServerLabel(){
        try {
            Util.invokeAndWait(loginPanel.serverLab);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Runs the preferences dialog loop of PreferencesPanel.run through Util.invokeAndWait; it is
     * reached from the File menu.
     */
    public void showPreferencesDialog(){
        try {
            Util.invokeAndWait(prefsPanel);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Runs the server dialog through Util.invokeAndWait; the login panel's server button calls
     * this from inside its action handler.
     */
    public void showServerDialog(){
        try {
            Util.invokeAndWait(serverPanel);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

}
