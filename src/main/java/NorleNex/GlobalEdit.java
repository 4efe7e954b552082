/*
 * Shows a tabbed settings window for the server reached through the ServerManager passed to the
 * constructor. It covers representative accounts, global-server options, the license key, away
 * messages, remote access, language, SMS, and proxy and binding settings. The constructor calls
 * jbInit, which places every widget at fixed bounds and wires each button to a handler; the
 * constructor then sizes and centers the window. Most edits stay in the widgets until OK runs
 * apply, which copies them into manager.server fields and then saves settings, users, proxy and
 * SMS data. User, port and IP-address handlers instead write straight into manager.server.reps,
 * manager.server.ports or CSServer.ip_addresses and refresh the matching list. A license key
 * update starts a LicenseThread alongside a small wait window.
 */
package NorleNex;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.util.Calendar;
import java.util.Date;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

/**
 * Holds every widget as a field so jbInit can configure them and the handlers can read them later.
 * Data is shared through manager, manager.server and static fields on CSServer.
 */
public class GlobalEdit extends JDialog {
    /**
     * Owner window and route to the running server; apply, the user handlers and the port handlers
     * all read and write manager.server through it.
     */
    ServerManager manager;
    /**
     * Choices placed into langCB in this order; apply stores the chosen string in
     * CSServer.selected_language.
     */
    private String[] langs = { "English", "German", "Spanish", "Russian", "Korean", "Vietnamese", "Hindi" };
    JPanel smsLogP = new JPanel();
    JPanel portsP = new JPanel();
    JList portsJL = new JList();
    JScrollPane portsArea = new JScrollPane();
    JPanel globalP = new JPanel();
    JPanel usersP = new JPanel();
    JPanel licenseP = new JPanel();
    JPanel proxyP = new JPanel();
    JPanel remoteP = new JPanel();
    JPanel msgP = new JPanel();
    JPanel languageP = new JPanel();
    /**
     * Width and height used both by setSize and by the centering step in the constructor, so
     * changing them moves and resizes the window together.
     */
    int w = 395;
    int h = 380;
    JTabbedPane tabbedPane = new JTabbedPane();
    JButton okB = new JButton();
    JButton discardB = new JButton();
    JLabel usersL = new JLabel();
    JList usersJL = new JList();
    JButton newUserB = new JButton();
    JButton userPropsB = new JButton();
    JButton removeUserB = new JButton();
    JScrollPane usersArea = new JScrollPane();
    JPanel userProps = new JPanel();
    JLabel usernameL = new JLabel();
    JTextField usernameTF = new JTextField();
    JLabel pswL = new JLabel();
    JPasswordField pswTF = new JPasswordField();
    JLabel commentL = new JLabel();
    JTextField commentTF = new JTextField();
    JLabel limitTitleL = new JLabel();
    JLabel limtL = new JLabel();
    JLabel keyTitleL = new JLabel();
    JLabel keyL = new JLabel();
    JLabel newKeyL = new JLabel();
    JTextField keyTF = new JTextField();
    JButton updateB = new JButton();
    JLabel dateTitleL = new JLabel();
    JLabel dateL = new JLabel();
    /**
     * Indexed by Calendar.MONTH, which runs from 0 to 11, so getDateStr maps month 0 to Jan and
     * month 11 to Dec.
     */
    String[] months = new String[]{ "Jan", "Feb", "Mar", "Apr",
    "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};
    JLabel hostL = new JLabel();
    JTextField proxyHostTF = new JTextField();
    JLabel portL = new JLabel();
    JTextField proxyPortTF = new JTextField();
    JLabel restartL = new JLabel();
    /**
     * Wait window owned by this dialog; the two-argument JDialog constructor makes it non-modal,
     * so showing it does not block the caller.
     */
    JDialog license_dlg = new JDialog(this, "License is updating. Please wait.");
    /**
     * Kept so cancelB_actionPerformed can stop the most recent license thread; each call to
     * updateLicense replaces it.
     */
    LicenseThread licT;
    JLabel licenseWaitL = new JLabel();
    JButton cancelB = new JButton();
    JLabel ipAddrL = new JLabel();
    JTextField ipAddrTF = new JTextField();
    JCheckBox remoteCB = new JCheckBox();
    JLabel remoteL = new JLabel();
    JPasswordField remotePswTF = new JPasswordField();
    JLabel srvAwayL = new JLabel();
    JTextArea srvAwayTA = new JTextArea();
    JLabel repAwayL = new JLabel();
    JTextArea repAwayTA = new JTextArea();
    JLabel expDateL = new JLabel();
    JLabel expL = new JLabel();
    JLabel memberL = new JLabel();
    JComboBox serversCB = new JComboBox();
    JLabel langL = new JLabel();
    JComboBox langCB = new JComboBox();
    JButton portsB = new JButton();
    JTextField portTF = new JTextField();
    JButton addPortB = new JButton();
    JButton removePortB = new JButton();
    JCheckBox globalRepCB = new JCheckBox();
    JLabel globalRepNoteL = new JLabel();
    JCheckBox globalSrvCB = new JCheckBox();
    JLabel globalSrvNoteL = new JLabel();
    JLabel nameL = new JLabel();
    JLabel descrL = new JLabel();
    JTextField descrTF = new JTextField();
    JTextArea descrTA = new JTextArea();
    JScrollPane descrSP = new JScrollPane();
    JPanel globalSettingsP = new JPanel();
    JTextArea descrTA1 = new JTextArea();
    JScrollPane descrSP1 = new JScrollPane();
    JLabel nameL1 = new JLabel();
    JTextField descrTF1 = new JTextField();
    JLabel descrL1 = new JLabel();
    JLabel specifyL = new JLabel();
    JLabel notSpecifiedL = new JLabel();
    /**
     * Groups localCB and globalCB so at most one of them is selected; apply reads only localCB, so
     * choosing globalCB stores false in isLocalReps.
     */
    ButtonGroup bg = new ButtonGroup();
    JRadioButton localCB = new JRadioButton();
    JRadioButton globalCB = new JRadioButton();
    JButton change_addrB = new JButton();
    JPanel addressesP = new JPanel();
    JTextField IP_TF = new JTextField();
    JScrollPane ipSP = new JScrollPane();
    JScrollPane IP_edit_Area = new JScrollPane();
    JButton addIP_B = new JButton();
    JButton removeIP_B = new JButton();
    JList ipJL = new JList();
    JList ip_edit_JL = new JList();
    JLabel IP_addressesL = new JLabel();
    JComboBox useProxyCB = new JComboBox();
    JLabel useProxyL = new JLabel();
    JLabel emailL = new JLabel();
    JTextField emailTF = new JTextField();
    JTextField emailTF1 = new JTextField();
    JLabel emailL1 = new JLabel();
    JButton globalHelpB = new JButton();
    JScrollPane srvAwaySP = new JScrollPane();
    JScrollPane repAwaySP = new JScrollPane();
    JButton gbHelpB = new JButton();
    JPanel smsP = new JPanel();
    JLabel smsL1 = new JLabel();
    JLabel smsL2 = new JLabel();
    JLabel smsL3 = new JLabel();
    JComboBox smsCB = new JComboBox();
    JTextField smsID = new JTextField();
    JTextField smsPsw = new JTextField();
    JLabel smsL4 = new JLabel();
    JLabel smsL5 = new JLabel();
    JLabel smsL6 = new JLabel();
    JButton smsLogB = new JButton();
    JLabel logL1 = new JLabel();
    JLabel logL2 = new JLabel();
    JScrollPane smsSP = new JScrollPane();
    JTextArea smsTA = new JTextArea();
    JLabel phoneL = new JLabel();
    JTextField gatewayIP = new JTextField();
    JLabel gatewayL = new JLabel();
    /////////////////////////////////////////////////////////////////////////////////////////////////
    // Construct the frame
    /////////////////////////////////////////////////////////////////////////////////////////////////
    public GlobalEdit(ServerManager manager) {
	// Uses manager as the owner window of this dialog.
	super(manager);
	// Stored before jbInit runs, because jbInit dereferences manager and manager.server right
	// away.
	this.manager = manager;
	try {
	    // An exception from jbInit lands in the catch below, which leaves a partly built dialog
	    // and skips the size, title and placement steps.
	    jbInit();
	    setSize(w, h);
	    setTitle("Global Settings");
	    setResizable(false);

	    //Center the window
	    Dimension cd = Toolkit.getDefaultToolkit().getScreenSize();
	    // Centers on screen with integer division: on a 1024 by 768 screen, cx = (1024 - 395) / 2
	    // = 314 and cy = (768 - 380) / 2 = 194.
	    int cx = (cd.width - w) / 2;
	    int cy = (cd.height - h) / 2;
	    setLocation(cx, cy);

	} catch (Exception e) { e.printStackTrace(); }
    }
    /////////////////////////////////////////////////////////////////////////////////////////////////
    // lay out the components
    /////////////////////////////////////////////////////////////////////////////////////////////////
    private void jbInit() throws Exception {

	// With a null layout every component needs explicit bounds; a component added without
	// setBounds keeps zero size and does not show.
	getContentPane().setLayout(null);
	// Hands each editable text component to manager.makeTextEvents; a new text field added to this
	// dialog needs the same call to match the others.
	manager.makeTextEvents(descrTA);
	manager.makeTextEvents(descrTA1);
	manager.makeTextEvents(descrTF);
	manager.makeTextEvents(descrTF1);
	manager.makeTextEvents(emailTF);
	manager.makeTextEvents(emailTF1);
	manager.makeTextEvents(ipAddrTF);
	manager.makeTextEvents(keyTF);
	manager.makeTextEvents(portTF);
	manager.makeTextEvents(proxyHostTF);
        manager.makeTextEvents(proxyPortTF);
	manager.makeTextEvents(repAwayTA);
	manager.makeTextEvents(srvAwayTA);
	manager.makeTextEvents(usernameTF);
	manager.makeTextEvents(IP_TF);

	// The tab pane fills the top of the 395 by 380 window and leaves room below for OK and Cancel
	// at y 325.
	tabbedPane.setBounds(new Rectangle(5, 5, 380, 310));
	portsP.setLayout(null);
	portsP.setPreferredSize(new Dimension(300, 125));
	// Ports, IP addresses and users are shown through list models built on manager.server. The
	// handlers change the underlying data and then call updateUI so the lists repaint.
	portsJL.setModel(new PortsModel(manager.server));
	portsJL.setCellRenderer(new PortRenderer());
	ipJL.setModel(new IPAddressesModel(manager.server));
	ipJL.setCellRenderer(new IPAddressRenderer());
	// ipJL and ip_edit_JL each get their own IPAddressesModel, so both lists must be refreshed
	// after an address is added or removed.
	ip_edit_JL.setModel(new IPAddressesModel(manager.server));
	ip_edit_JL.setCellRenderer(new IPAddressRenderer());
	gbHelpB.setBounds(new Rectangle(325, 121, 36, 29));
	gbHelpB.setFont(new java.awt.Font("Dialog", Font.BOLD, 11));
	gbHelpB.setMargin(new Insets(1, 1, 1, 1));
	gbHelpB.setText("?");
	gbHelpB.addActionListener( new ActionListener() {
	    public void actionPerformed(ActionEvent e) {
		gbHelpB_actionPerformed(e); }});
	// SMS tab with a phone gateway field, a provider combo and subscriber credentials; apply
	// copies these into gateway, smsProvider, smsID and smsPassword.
	smsP.setLayout(null);
	phoneL.setBounds(new Rectangle(10, 19, 347, 20));
	gatewayL.setBounds(new Rectangle(30, 47, 145, 20));
	smsL1.setText("VueChat may call representatives by SMS");
	smsL1.setForeground(Color.black);
	smsL1.setBounds(new Rectangle(10, 80, 347, 20));
	smsL1.setFont(new java.awt.Font("Dialog", Font.PLAIN, 11));
	smsL2.setBounds(new Rectangle(10, 98, 306, 20));
	smsL3.setBounds(new Rectangle(30, 115, 144, 20));
	smsL4.setBounds(new Rectangle(30, 137, 137, 20));
	smsL5.setBounds(new Rectangle(30, 159, 137, 20));
	smsL6.setBounds(new Rectangle(10, 182, 317, 17));
	smsCB.setBounds(new Rectangle(200, 115, 145, 20));
	smsID.setBounds(new Rectangle(200, 137, 145, 20));
	smsPsw.setBounds(new Rectangle(200, 159, 145, 20));
	smsL2.setText("if customer signed to chat *");
	smsL2.setForeground(Color.black);
	smsL2.setFont(new java.awt.Font("Dialog", Font.PLAIN, 11));
	smsL3.setText("SMS  provider");
	smsL3.setForeground(Color.black);
	smsL3.setFont(new java.awt.Font("Dialog", Font.PLAIN, 11));
	smsL4.setText("Subscriber ID");
	smsL4.setForeground(Color.black);
	smsL4.setFont(new java.awt.Font("Dialog", Font.PLAIN, 11));
	smsL5.setText("Subscriber Password");
	smsL5.setForeground(Color.black);
	smsL5.setFont(new java.awt.Font("Dialog", Font.PLAIN, 11));
	smsL6.setFont(new java.awt.Font("Dialog", Font.ITALIC, 11));
	smsL6.setText("* The SMS service is paid. Contact VueChat for more info.");
	smsL6.setForeground(Color.black);
	smsLogB.setBounds(new Rectangle(218, 201, 125, 28));
	smsLogB.setFont(new java.awt.Font("Dialog", Font.PLAIN, 11));
	smsLogB.setMargin(new Insets(1, 1, 1, 1));
	smsLogB.setText("Check SMS Log File");
	// Opens the SMS log viewer through smsLogB_actionPerformed.
	smsLogB.addActionListener(new java.awt.event.ActionListener() {
	    public void actionPerformed(ActionEvent e) {
		smsLogB_actionPerformed(e); }});
	// smsLogP is not a tab; smsLogB_actionPerformed fills smsTA and then shows this panel as the
	// body of an option dialog.
	smsLogP.setPreferredSize(new Dimension(310, 280));
	smsLogP.setFont(new java.awt.Font("Dialog", Font.PLAIN, 11));
	smsLogP.setLayout(null);
	logL1.setText("Here is the log for SMS function from the file \"sms.log\"");
	logL1.setBounds(new Rectangle(5, 2, 317, 23));
	logL1.setForeground(Color.black);
	logL2.setFont(new java.awt.Font("Dialog", Font.ITALIC, 11));
	logL2.setText("* Please note that the program empties the log on startup.");
	logL2.setForeground(Color.black);
	logL2.setBounds(new Rectangle(5, 24, 323, 16));
	smsSP.setBounds(new Rectangle(3, 43, 306, 210));
	smsTA.setFont(new java.awt.Font("Dialog", Font.PLAIN, 11));
	// globalHelpB takes no focus when clicked and paints no focus ring.
	globalHelpB.setRequestFocusEnabled(false);
	globalHelpB.setFocusPainted(false);
	// The remote-control checkbox, its label and the password field start disabled; apply still
	// copies their values into rc_access and rc_psw.
	remoteCB.setEnabled(false);
	limitTitleL.setHorizontalAlignment(SwingConstants.LEFT);
	pswTF.setFont(new java.awt.Font("Dialog", Font.PLAIN, 11));
	usernameTF.setFont(new java.awt.Font("SansSerif", Font.PLAIN, 11));
	commentTF.setFont(new java.awt.Font("SansSerif", Font.PLAIN, 11));
	phoneL.setFont(new java.awt.Font("Dialog", Font.PLAIN, 11));
	phoneL.setForeground(Color.black);
	phoneL.setText("VueChat may call representatives by Phone");
	gatewayIP.setBounds(new Rectangle(199, 47, 143, 20));
	gatewayL.setFont(new java.awt.Font("Dialog", Font.PLAIN, 11));
	gatewayL.setForeground(Color.black);
	gatewayL.setText("Gateway IP address");
	// portsP and addressesP are not tabs either; portsB and change_addrB show them inside option
	// dialogs.
	IP_edit_Area.getViewport().add(ip_edit_JL, null);
	portsArea.getViewport().add(portsJL, null);
	// The ports list never scrolls sideways, so long entries are clipped at the 200-pixel width.
	portsArea.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
	portsArea.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
	portsArea.setBounds(new Rectangle(25, 50, 200, 180));
	// addPortB_actionPerformed parses the text typed here when + is pressed.
	portTF.setBounds(new Rectangle(28, 23, 99, 23));
	addPortB.setBounds(new Rectangle(139, 23, 27, 23));
	addPortB.setFont(new java.awt.Font("Dialog", Font.BOLD, 14));
	addPortB.setMargin(new Insets(1, 1, 1, 1));
	addPortB.setText("+");
	// The + and - buttons next to portTF add the typed port to manager.server.ports or remove the
	// selected one.
	addPortB.addActionListener(new java.awt.event.ActionListener() {
	    public void actionPerformed(ActionEvent e) {
		addPortB_actionPerformed(e); }});
	removePortB.setText("-");
	removePortB.addActionListener(new java.awt.event.ActionListener() {
	    public void actionPerformed(ActionEvent e) {
		removePortB_actionPerformed(e); }});
	removePortB.setMargin(new Insets(1, 1, 1, 1));
	removePortB.setFont(new java.awt.Font("Dialog", Font.BOLD, 14));
	removePortB.setBounds(new Rectangle(175, 23, 27, 23));
	globalP.setLayout(null);
	globalRepCB.setText("Global Reps mode");
	globalRepCB.setFont(new java.awt.Font("Dialog", Font.PLAIN, 11));
	globalRepCB.setForeground(Color.black);
	globalRepCB.setBounds(new Rectangle(18, 154, 327, 18));
	// Checking global reps mode enables the local or all representatives pair through
	// globalRepCB_actionPerformed.
	globalRepCB.addActionListener(new java.awt.event.ActionListener() {
	    public void actionPerformed(ActionEvent e) {
		globalRepCB_actionPerformed(e); }});
	// The hint labels under the two global-mode checkboxes are drawn disabled, which gives them
	// greyed text.
	globalRepNoteL.setBounds(new Rectangle(38, 169, 327, 15));
	globalRepNoteL.setText("makes representatives on other Global Servers visible");
	globalRepNoteL.setForeground(Color.darkGray);
	globalRepNoteL.setFont(new java.awt.Font("Dialog", Font.PLAIN, 10));
	globalRepNoteL.setEnabled(false);
	// The global servers handler is empty, so toggling this box changes only its own state until
	// apply copies it.
	globalSrvCB.addActionListener(new java.awt.event.ActionListener() {
	    public void actionPerformed(ActionEvent e) {
		globalSrvCB_actionPerformed(e); }});
	globalSrvCB.setBounds(new Rectangle(18, 120, 306, 18));
	globalSrvCB.setText("Global Servers mode");
	globalSrvCB.setForeground(Color.black);
	globalSrvCB.setFont(new java.awt.Font("Dialog", Font.PLAIN, 11));
	globalSrvNoteL.setFont(new java.awt.Font("Dialog", Font.PLAIN, 10));
	globalSrvNoteL.setForeground(Color.darkGray);
	globalSrvNoteL.setText("this server will be listed in VueChat Global directory");
	globalSrvNoteL.setBounds(new Rectangle(39, 135, 276, 17));
	globalSrvNoteL.setEnabled(false);
	nameL.setFont(new java.awt.Font("Dialog", Font.PLAIN, 11));
	// On the Global Servers tab, descrTF holds the server name, emailTF the contact address and
	// descrTA the description; apply copies all three.
	nameL.setText("This server name:");
	nameL.setForeground(Color.black);
	nameL.setBounds(new Rectangle(21, 21, 150, 20));
	descrL.setBounds(new Rectangle(21, 64, 150, 22));
	descrL.setFont(new java.awt.Font("Dialog", Font.PLAIN, 11));
	descrL.setText("Description:");
	descrL.setForeground(Color.black);
	descrTF.setFont(new java.awt.Font("SansSerif", Font.PLAIN, 11));
	descrTF.setBounds(new Rectangle(180, 21, 181, 20));
	descrSP.setBounds(new Rectangle(180, 64, 180, 52));
	descrSP.getViewport().add(descrTA, null);
	globalSettingsP.setLayout(null);
	nameL1.setBounds(new Rectangle(25, 62, 128, 18));
	nameL1.setFont(new java.awt.Font("Dialog", Font.PLAIN, 11));
	nameL1.setText("This server name:");
	descrTF1.setFont(new java.awt.Font("SansSerif", Font.PLAIN, 11));
	descrTF1.setBounds(new Rectangle(160, 62, 181, 19));
	descrL1.setFont(new java.awt.Font("Dialog", Font.PLAIN, 11));
	descrL1.setText("Description:");
	descrL1.setBounds(new Rectangle(25, 110, 124, 18));
	descrSP1.setBounds(new Rectangle(160, 110, 181, 62));
	specifyL.setFont(new java.awt.Font("Dialog", Font.PLAIN, 11));
	specifyL.setText("Please specify settings for Global Servers feature.");
	specifyL.setBounds(new Rectangle(10, 31, 323, 18));
	notSpecifiedL.setBounds(new Rectangle(10, 10, 323, 18));
	notSpecifiedL.setFont(new java.awt.Font("Dialog", Font.PLAIN, 11));
	notSpecifiedL.setText("Your Global Servers settings are not specified.");
	localCB.setFont(new java.awt.Font("Dialog", Font.PLAIN, 11));
	localCB.setText("local representatives");
	localCB.setBounds(new Rectangle(42, 184, 324, 17));
	globalCB.setBounds(new Rectangle(42, 204, 324, 17));
	globalCB.setFont(new java.awt.Font("Dialog", Font.PLAIN, 11));
	globalCB.setText("all representatives");
	// "all representatives" starts selected; discardChanges later sets localCB from isLocalReps,
	// and the ButtonGroup clears globalCB when localCB turns on.
	globalCB.setSelected(true);
	// Opens the IP address editor through changeIPAddress.
	change_addrB.addActionListener(new java.awt.event.ActionListener() {
	    public void actionPerformed(ActionEvent e) {
		change_addrB_actionPerformed(e); }});
	change_addrB.setText("Change IP..");
	change_addrB.setFont(new java.awt.Font("Dialog", Font.PLAIN, 11));
	change_addrB.setMargin(new Insets(1, 1, 1, 1));
	change_addrB.setBounds(new Rectangle(239, 27, 100, 22));
	change_addrB.setToolTipText("");
	// ipSP shows the addresses on the proxy tab for viewing only; editing happens in ip_edit_JL
	// inside addressesP.
	ipSP.setBounds(new Rectangle(33, 25, 194, 60));
	ipSP.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
	ipSP.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
	addressesP.setLayout(null);
	addressesP.setPreferredSize(new Dimension(300, 125));
	IP_TF.setBounds(new Rectangle(3, 0, 158, 23));
	IP_edit_Area.setBounds(new Rectangle(0, 27, 227, 123));
	IP_edit_Area.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
	IP_edit_Area.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
	// The + and - buttons in addressesP add the typed address to CSServer.ip_addresses or remove
	// the selected one.
	addIP_B.addActionListener(new java.awt.event.ActionListener() {
	    public void actionPerformed(ActionEvent e) {
		addIP_B_actionPerformed(e); }});
	addIP_B.setText("+");
	addIP_B.setMargin(new Insets(1, 1, 1, 1));
	addIP_B.setFont(new java.awt.Font("Dialog", Font.BOLD, 14));
	addIP_B.setBounds(new Rectangle(168, 2, 27, 23));
	removeIP_B.setBounds(new Rectangle(202, 3, 27, 23));
	removeIP_B.setFont(new java.awt.Font("Dialog", Font.BOLD, 14));
	removeIP_B.setMargin(new Insets(1, 1, 1, 1));
	removeIP_B.addActionListener(new java.awt.event.ActionListener() {
	    public void actionPerformed(ActionEvent e) {
		removeIP_B_actionPerformed(e); }});
	removeIP_B.setText("-");
	IP_addressesL.setFont(new java.awt.Font("Dialog", Font.PLAIN, 11));
	IP_addressesL.setForeground(Color.black);
	IP_addressesL.setText("IP addresses in use");
	IP_addressesL.setBounds(new Rectangle(21, 5, 287, 20));
	useProxyCB.setFont(new java.awt.Font("SansSerif", Font.PLAIN, 11));
	useProxyCB.setBounds(new Rectangle(141, 56, 94, 20));
	// Choosing a proxy type enables or disables the host and port inputs through applySelection.
	useProxyCB.addActionListener(new java.awt.event.ActionListener() {
	    public void actionPerformed(ActionEvent e) {
		useProxyCB_actionPerformed(e); }});
	useProxyL.setFont(new java.awt.Font("Dialog", Font.PLAIN, 11));
	useProxyL.setForeground(Color.black);
	useProxyL.setText("Use Proxy Server");
	useProxyL.setBounds(new Rectangle(29, 59, 107, 17));
	// This second pair of setBounds calls for useProxyCB and useProxyL replaces the first pair, so
	// the positions at y 113 and 114 are the ones used.
	useProxyCB.setBounds(new Rectangle(159, 113, 103, 20));
	useProxyL.setBounds(new Rectangle(22, 114, 118, 17));
	emailL.setBounds(new Rectangle(21, 41, 152, 20));
	emailL.setFont(new java.awt.Font("Dialog", Font.PLAIN, 11));
	emailL.setText("Contact Email");
	emailL.setForeground(Color.black);
	emailTF.setFont(new java.awt.Font("SansSerif", Font.PLAIN, 11));
	emailTF.setBounds(new Rectangle(180, 41, 181, 19));
	descrTA.setFont(new java.awt.Font("Dialog", Font.PLAIN, 11));
	descrTA1.setFont(new java.awt.Font("Dialog", Font.PLAIN, 11));
	emailTF1.setBounds(new Rectangle(160, 85, 181, 19));
	emailTF1.setFont(new java.awt.Font("SansSerif", Font.PLAIN, 11));
	emailL1.setText("Contact Email");
	emailL1.setFont(new java.awt.Font("Dialog", Font.PLAIN, 11));
	emailL1.setBounds(new Rectangle(25, 85, 125, 16));
	globalHelpB.setBounds(new Rectangle(353, 61, 27, 25));
	globalHelpB.setFont(new java.awt.Font("Dialog", Font.BOLD, 11));
	globalHelpB.setMargin(new Insets(1, 1, 1, 1));
	globalHelpB.setText("?");
	// This listener calls showGlobalServersHelp directly, while gbHelpB goes through its own
	// handler to the same method.
	globalHelpB.addActionListener(new java.awt.event.ActionListener() {
	    public void actionPerformed(ActionEvent e) {
		showGlobalServersHelp();
	    }
	});
	srvAwaySP.setBounds(new Rectangle(30, 45, 300, 72));
	repAwaySP.setBounds(new Rectangle(30, 144, 300, 72));
	// Both radio buttons join bg so that selecting one clears the other.
	bg.add(localCB);
	bg.add(globalCB);
	// Both global-mode checkboxes start disabled; apply still writes their state back and
	// discardChanges resets them.
	globalSrvCB.setEnabled(false);
	globalRepCB.setEnabled(false);
        portsP.add(portsArea, null);
        portsP.add(portTF, null);
	usersP.setLayout(null);
        usersL.setFont(new java.awt.Font("Dialog", Font.PLAIN, 11));
        usersL.setForeground(Color.black);
        usersL.setText("Global Representatives List:");
        usersL.setBounds(new Rectangle(25, 15, 315, 17));
        usersArea.setBounds(new Rectangle(25, 50, 200, 153));
	// The users list model reads representatives from manager.server; null is passed the same way
	// to UserRenderer below.
	usersJL.setModel(new UsersModel(manager.server, null, "reps list"));

	// Codes passed unchanged, with usersJL, to manager.registerSortingPopup.
	final int[] menu_types = {ListComparator.NAME_DIRECT, ListComparator.NAME_INVERT};
        manager.registerSortingPopup(usersJL, menu_types);
	usersJL.setCellRenderer(new UserRenderer(null));
        usersArea.getViewport().add(usersJL, null);
        usersArea.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        usersArea.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        // A white viewport background fills the area below the last user row.
        usersArea.getViewport().setBackground(Color.white);
        newUserB.setFont(new java.awt.Font("Dialog", Font.PLAIN, 11));
        newUserB.setMargin(new Insets(1, 1, 1, 1));
        newUserB.setText("New User");
        newUserB.setBounds(new Rectangle(244, 50, 110, 26));
        // New User, Properties and Remove lead to newUserB, userPropsB and removeUserB handlers, which
        // add, edit and delete entries in manager.server.reps.
        newUserB.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                newUserB_actionPerformed(e); }});
        userPropsB.setBounds(new Rectangle(244, 83, 110, 26));
        userPropsB.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                userPropsB_actionPerformed(e); }});
        removeUserB.setBounds(new Rectangle(244, 116, 110, 26));
        removeUserB.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                removeUserB_actionPerformed(e); }});
        userPropsB.setText("Properties");
        userPropsB.setMargin(new Insets(1, 1, 1, 1));
        userPropsB.setFont(new java.awt.Font("Dialog", Font.PLAIN, 11));
        removeUserB.setText("Remove");
        removeUserB.setMargin(new Insets(1, 1, 1, 1));
        removeUserB.setFont(new java.awt.Font("Dialog", Font.PLAIN, 11));
        // userProps is shared by the add and edit handlers as the body of an option dialog; the
        // add handler shows the server chooser row and the edit handler hides it.
        userProps.setLayout(null);
        userProps.setPreferredSize(new Dimension(300, 125));
        usernameL.setFont(new java.awt.Font("Dialog", Font.PLAIN, 11));
        usernameL.setForeground(Color.black);
        usernameL.setText("Username");
        pswL.setText("Password");
        pswL.setForeground(Color.black);
        pswL.setFont(new java.awt.Font("Dialog", Font.PLAIN, 11));
        usernameL.setBounds(new Rectangle(0, 0, 128, 24));
        pswL.setBounds(new Rectangle(0, 30, 128, 24));
        commentL.setBounds(new Rectangle(0, 60, 123, 24));
        commentL.setText("Comment");
        commentL.setForeground(Color.black);
        commentL.setFont(new java.awt.Font("Dialog", Font.PLAIN, 11));
        usernameTF.setBounds(new Rectangle(130, 2, 145, 20));
        pswTF.setBounds(new Rectangle(130, 32, 145, 20));
        commentTF.setBounds(new Rectangle(130, 62, 145, 20));
        okB.setFont(new java.awt.Font("Dialog", Font.PLAIN, 11));
        okB.setText("OK");
        // OK and Cancel sit on the content pane below the tabs, so each acts on every tab at once.
        okB.setBounds(new Rectangle(200, 325, 90, 24));
        okB.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                okB_actionPerformed(e); }});
        discardB.setBounds(new Rectangle(298, 325, 90, 24));
        discardB.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                discardB_actionPerformed(e); }});
        discardB.setText("Cancel");
        discardB.setFont(new java.awt.Font("Dialog", Font.PLAIN, 11));
        limitTitleL.setFont(new java.awt.Font("Dialog", Font.PLAIN, 10));
        limitTitleL.setForeground(Color.darkGray);
        limitTitleL.setText("license limit:");
        limitTitleL.setBounds(new Rectangle(26, 31, 162, 17));
        limtL.setFont(new java.awt.Font("Dialog", Font.PLAIN, 11));
        limtL.setForeground(Color.darkGray);
        // Fixed text from here on; no handler in this class updates it.
        limtL.setText("Free 4-Users License");
        limtL.setBounds(new Rectangle(189, 30, 179, 19));
        licenseP.setLayout(null);
        keyTitleL.setForeground(Color.black);
        keyTitleL.setText("Current License Key:");
        keyTitleL.setBounds(new Rectangle(23, 49, 187, 20));
        keyL.setFont(new java.awt.Font("Dialog", Font.PLAIN, 11));
        keyL.setForeground(Color.black);
        keyL.setToolTipText("");
        // keyL and dateL keep their initial text here; no handler in this class sets them.
        keyL.setText("not initialized");
        keyL.setBounds(new Rectangle(212, 49, 154, 23));
        newKeyL.setBounds(new Rectangle(24, 205, 86, 19));
        newKeyL.setText("New Key:");
        newKeyL.setToolTipText("");
        newKeyL.setForeground(Color.black);
        newKeyL.setFont(new java.awt.Font("Dialog", Font.PLAIN, 11));
        keyTF.setBounds(new Rectangle(114, 205, 147, 19));
        updateB.setFont(new java.awt.Font("Dialog", Font.PLAIN, 11));
        updateB.setMargin(new Insets(1, 1, 1, 1));
        updateB.setText("Update");
        updateB.setBounds(new Rectangle(268, 201, 93, 25));
        // Update starts the license update for the key typed in keyTF.
        updateB.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                updateB_actionPerformed(e); }});
        dateTitleL.setBounds(new Rectangle(23, 75, 157, 17));
        dateTitleL.setText("last updated:");
        dateTitleL.setToolTipText("");
        dateTitleL.setForeground(Color.darkGray);
        dateTitleL.setFont(new java.awt.Font("Dialog", Font.PLAIN, 10));
        dateL.setFont(new java.awt.Font("Dialog", Font.PLAIN, 10));
        dateL.setForeground(Color.darkGray);
        dateL.setToolTipText("");
        dateL.setText("");
        dateL.setBounds(new Rectangle(191, 75, 154, 17));
	proxyP.setLayout(null);
        hostL.setFont(new java.awt.Font("Dialog", Font.PLAIN, 11));
        hostL.setForeground(Color.black);
        hostL.setText("Host:");
        hostL.setBounds(new Rectangle(66, 146, 84, 17));
        proxyHostTF.setBounds(new Rectangle(158, 144, 176, 21));
        portL.setBounds(new Rectangle(65, 170, 86, 17));
        portL.setText("Port:");
        portL.setForeground(Color.black);
        portL.setFont(new java.awt.Font("Dialog", Font.PLAIN, 11));
        proxyPortTF.setBounds(new Rectangle(158, 166, 52, 21));
        // Note on the proxy tab that these changes need a server restart.
        restartL.setFont(new java.awt.Font("Dialog", Font.PLAIN, 10));
        restartL.setForeground(Color.darkGray);
        restartL.setText("* Server must be restarted to apply changes");
	restartL.setBounds(new Rectangle(9, 214, 363, 17));
        // The wait window also uses a null layout; its label and cancel button are added further
        // down.
        license_dlg.getContentPane().setLayout(null);
        licenseWaitL.setFont(new java.awt.Font("Dialog", Font.PLAIN, 11));
        licenseWaitL.setForeground(Color.black);
        licenseWaitL.setText("Your License now is updating. Please wait...");
        licenseWaitL.setBounds(new Rectangle(5, 10, 254, 19));
        cancelB.setFont(new java.awt.Font("Dialog", Font.BOLD, 11));
        cancelB.setMargin(new Insets(2, 1, 2, 1));
        cancelB.setText("Cancel");
        cancelB.setBounds(new Rectangle(100, 36, 60, 22));
        // 260 by 95 is the size updateLicense uses to center the wait window over the settings
        // dialog.
        license_dlg.setSize(260, 95);
        license_dlg.setResizable(false);
        // Cancel in the wait window hides it and stops the license thread.
        cancelB.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                cancelB_actionPerformed(e); }});
        ipAddrL.setFont(new java.awt.Font("Dialog", Font.PLAIN, 11));
        ipAddrL.setForeground(Color.black);
        ipAddrL.setText("Bind IP Address");
        ipAddrL.setBounds(new Rectangle(21, 20, 99, 17));
        ipAddrTF.setText("");
        ipAddrTF.setBounds(new Rectangle(120, 20, 189, 21));
        remoteP.setLayout(null);
        remoteCB.setBounds(new Rectangle(21, 24, 328, 21));
        remoteCB.setFont(new java.awt.Font("Dialog", Font.PLAIN, 11));
        remoteCB.setText("Allow remote management");
        // The password label and field start disabled together with remoteCB.
        remoteL.setBounds(new Rectangle(35, 53, 193, 17));
        remoteL.setText("Remote Access Password");
        remoteL.setForeground(Color.black);
        remoteL.setEnabled(false);
        remoteL.setFont(new java.awt.Font("Dialog", Font.PLAIN, 11));
        remotePswTF.setEnabled(false);
	remotePswTF.setBounds(new Rectangle(230, 50, 123, 21));
        srvAwayL.setFont(new java.awt.Font("Dialog", Font.PLAIN, 11));
        srvAwayL.setForeground(Color.black);
        srvAwayL.setText("Servers away message:");
	srvAwayL.setBounds(new Rectangle(30, 20, 315, 25));
        repAwayL.setBounds(new Rectangle(30, 119, 324, 25));
        repAwayL.setText("Representatives away message:");
        repAwayL.setForeground(Color.black);
        repAwayL.setFont(new java.awt.Font("Dialog", Font.PLAIN, 11));
        expDateL.setText("");
        expDateL.setBounds(new Rectangle(191, 95, 157, 17));
        expDateL.setToolTipText("");
        expDateL.setForeground(Color.darkGray);
        expDateL.setFont(new java.awt.Font("Dialog", Font.PLAIN, 10));
        expL.setFont(new java.awt.Font("Dialog", Font.BOLD, 11));
        expL.setForeground(Color.darkGray);
        expL.setToolTipText("");
        expL.setText("Expiration date:");
        expL.setBounds(new Rectangle(23, 95, 166, 17));
        memberL.setFont(new java.awt.Font("Dialog", Font.PLAIN, 11));
        memberL.setForeground(Color.black);
        memberL.setText("Set as a member of:");
        memberL.setBounds(new Rectangle(0, 89, 129, 26));
        // serversCB appears only in the add-user form; the name of the Server selected there is
        // appended to the new representative's servers string.
        serversCB.setBounds(new Rectangle(130, 93, 145, 22));
	serversCB.setModel(new ServersModel(manager.server, "servers list"));
        serversCB.setRenderer(new ServerRenderer(manager.server, false));
	// Selecting index 0 needs at least one entry in the servers model; with an empty model
	// JComboBox throws IllegalArgumentException, which ends jbInit and is caught in the
	// constructor.
	serversCB.setSelectedIndex(0);
        languageP.setLayout(null);
        langL.setBounds(new Rectangle(42, 20, 154, 20));
        langL.setText("Desired language");
        langL.setForeground(Color.black);
        langL.setFont(new java.awt.Font("Dialog", Font.PLAIN, 11));
        langCB.setBounds(new Rectangle(200, 20, 148, 21));
        langCB.setEditable(false);
        // The item listener is attached before the items are added, so adding the first language
        // fires langCB_itemStateChanged, which does nothing.
        langCB.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                langCB_itemStateChanged(e); }});
        // Fills the combo from langs; English, the first entry, stays selected until
        // CSServer.readLanguage selects the saved language.
        for(int i = 0; i < langs.length; i++) langCB.addItem(langs[i]);

	// Bind Ports opens portsP in an option dialog through portsB_actionPerformed.
	portsB.setBounds(new Rectangle(239, 63, 100, 22));
        portsB.setMargin(new Insets(1, 1, 1, 1));
        portsB.setText("Bind Ports..");
        portsB.setFont(new java.awt.Font("Dialog", Font.PLAIN, 11));
        portsB.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                portsB_actionPerformed(e); }});

	// Tabs appear in the order they are added: Users, Global Servers, License, Messages, Remote
	// Control, Languages, then smsP and proxyP, which use those strings as tab titles.
	getContentPane().add(tabbedPane, null);
	tabbedPane.add(usersP, "Users");
	tabbedPane.add(globalP, "Global Servers");
        // Fills the Users tab; limtL and limitTitleL show the license limit text under the list.
        usersP.add(usersL, null);
        usersP.add(usersArea, null);
        usersP.add(newUserB, null);
        usersP.add(userPropsB, null);
        usersP.add(removeUserB, null);
        usersP.add(limitTitleL, null);
        usersP.add(limtL, null);
	tabbedPane.add(licenseP, "License");
	msgP.setLayout(null);
	tabbedPane.add(msgP, "Messages");
        // Fills the License tab with the current key, last-update and expiry labels and the
        // new-key input.
        licenseP.add(newKeyL, null);
        licenseP.add(keyTF, null);
        licenseP.add(updateB, null);
        licenseP.add(keyL, null);
        licenseP.add(keyTitleL, null);
        licenseP.add(dateL, null);
        licenseP.add(dateTitleL, null);
        licenseP.add(expL, null);
        licenseP.add(expDateL, null);
	tabbedPane.add(remoteP, "Remote Control");
        remoteP.add(remoteCB, null);
	remoteP.add(remoteL, null);
	remoteP.add(remotePswTF, null);
        // Adds OK and Cancel directly to the content pane, outside the tabs.
        getContentPane().add(discardB, null);
        getContentPane().add(okB, null);
        // Fills the shared user form; memberL and serversCB are the row that the add and edit
        // handlers show or hide.
        userProps.add(usernameL, null);
        userProps.add(usernameTF, null);
        userProps.add(pswTF, null);
        userProps.add(pswL, null);
        userProps.add(commentTF, null);
        userProps.add(commentL, null);
        userProps.add(memberL, null);
        userProps.add(serversCB, null);
	tabbedPane.add(languageP, "Languages");
        languageP.add(langL, null);
        languageP.add(langCB, null);
        // Fills the wait window with its message and cancel button.
        license_dlg.getContentPane().add(licenseWaitL, null);
        license_dlg.getContentPane().add(cancelB, null);
	portsP.add(addPortB, null);
        portsP.add(removePortB, null);
	// Fills the Global Servers tab.
	globalP.add(nameL, null);
	globalP.add(descrTF, null);
	globalP.add(descrSP, null);
	globalP.add(globalSrvCB, null);
	globalP.add(globalSrvNoteL, null);
	globalP.add(globalRepCB, null);
	globalP.add(globalRepNoteL, null);
	globalP.add(localCB, null);
	globalP.add(globalCB, null);
	globalP.add(descrL, null);
	globalP.add(emailL, null);
	globalP.add(emailTF, null);
	globalP.add(gbHelpB, null);
	globalSettingsP.add(specifyL, null);
	globalSettingsP.add(notSpecifiedL, null);
	globalSettingsP.add(descrTF1, null);
	globalSettingsP.add(emailTF1, null);
	globalSettingsP.add(nameL1, null);
	globalSettingsP.add(descrSP1, null);
	globalSettingsP.add(descrL1, null);
	globalSettingsP.add(emailL1, null);
	globalSettingsP.add(globalHelpB, null);
	// descrTA1 sits inside descrSP1, the scroll pane placed in globalSettingsP.
	descrSP1.getViewport().add(descrTA1, null);
	// Fills the proxy tab with the address list, the port and IP editor buttons and the proxy
	// inputs.
	proxyP.add(ipSP, null);
	proxyP.add(IP_addressesL, null);
	proxyP.add(portsB, null);
	proxyP.add(change_addrB, null);
	proxyP.add(useProxyCB, null);
	proxyP.add(hostL, null);
	proxyP.add(proxyHostTF, null);
	proxyP.add(portL, null);
	proxyP.add(proxyPortTF, null);
	proxyP.add(useProxyL, null);
	proxyP.add(restartL, null);
	tabbedPane.add(smsP, "smsP");
	// setViewportView and getViewport().add both place the list as the scrolled view.
	ipSP.setViewportView(ipJL);
	// Fills the address editor panel shown by changeIPAddress.
	addressesP.add(IP_TF, null);
	addressesP.add(IP_edit_Area, null);
	addressesP.add(removeIP_B, null);
	addressesP.add(addIP_B, null);
	// Fills the Messages tab; each away-message area sits in its own scroll pane.
	msgP.add(repAwaySP, null);
	repAwaySP.getViewport().add(repAwayTA, null);
	msgP.add(srvAwaySP, null);
	msgP.add(repAwayL, null);
	msgP.add(srvAwayL, null);
	srvAwaySP.getViewport().add(srvAwayTA, null);
	// Fills the SMS tab.
	smsP.add(smsLogB, null);
	smsP.add(smsL6, null);
	smsP.add(smsL2, null);
	smsP.add(smsL1, null);
	smsP.add(phoneL, null);
	smsP.add(gatewayL, null);
	smsP.add(gatewayIP, null);
	smsP.add(smsCB, null);
	smsP.add(smsL3, null);
	smsP.add(smsID, null);
	smsP.add(smsL4, null);
	smsP.add(smsPsw, null);
	smsP.add(smsL5, null);
	tabbedPane.add(proxyP, "proxyP");
	// Fills the SMS log panel that smsLogB_actionPerformed shows.
	smsLogP.add(logL1, null);
	smsLogP.add(logL2, null);
	smsLogP.add(smsSP, null);
	smsSP.getViewport().add(smsTA, null);
	globalSettingsP.setPreferredSize(new Dimension(380, 190));

	// Adding None to the empty combo selects it and fires useProxyCB_actionPerformed, which
	// disables the proxy host and port inputs. The order None, SOCKS, HTTP gives typeProxy 0, 1
	// and 2 in apply.
	useProxyCB.addItem("None");
	useProxyCB.addItem("SOCKS");
	useProxyCB.addItem("HTTP");
	useProxyCB.setSelectedIndex(0);
	// smsCB stores the item text, not its index, in smsProvider.
	smsCB.addItem("None");
	smsCB.addItem("Simplewire");
	smsCB.setSelectedIndex(0);
    }
    /////////////////////////////////////////////////////////////////////////////////////////////////
    // apply and save changes
    /////////////////////////////////////////////////////////////////////////////////////////////////
    void okB_actionPerformed(ActionEvent e) {
	// apply must run first so each save call writes the values just copied from the widgets.
	apply();
	manager.server.saveSettings();
	manager.server.saveUsers();
	manager.server.saveProxySetings();
	manager.server.saveSMSSetings();
	// Hides rather than disposes, so the same instance and its field values remain for the next
	// showing.
	setVisible(false);
    }
    /////////////////////////////////////////////////////////////////////////////////////////////////
    // copy dialog values into the server settings
    /////////////////////////////////////////////////////////////////////////////////////////////////
    void apply() {
	// Multi-line away messages are flattened by turning each newline into a pipe; two lines A and
	// B are stored as A|B.
	manager.server.no_srv  = srvAwayTA.getText().replace('\n', '|');
	manager.server.no_rep  = repAwayTA.getText().replace('\n', '|');
	// getPassword returns a char array, which is turned into a String for rc_psw.
	manager.server.rc_psw = new String(remotePswTF.getPassword());
	manager.server.rc_access = remoteCB.isSelected();

	manager.server.globalRepMode = globalRepCB.isSelected();
	manager.server.globalSrvMode = globalSrvCB.isSelected();
	// Only localCB is read; with globalCB selected, isLocalReps becomes false.
	manager.server.isLocalReps = localCB.isSelected();
	// descrTF supplies the server name and descrTA the description.
	manager.server.name = descrTF.getText();
	manager.server.email = emailTF.getText();
	manager.server.description = descrTA.getText();

	// Stores the combo index: 0 for None, 1 for SOCKS, 2 for HTTP.
	manager.server.typeProxy = useProxyCB.getSelectedIndex();
	manager.server.proxyHost = proxyHostTF.getText().trim();
        // Empty or non-numeric text throws NumberFormatException, which is swallowed, so proxyPort
        // keeps its previous value: 8080 stores 8080, while abc leaves the port unchanged.
        try { manager.server.proxyPort = Integer.parseInt(proxyPortTF.getText().trim()); }
	catch(Exception er) { }

	// The language is a static field, so it is set on CSServer rather than on manager.server;
	// changeLanguage is called right after so the server takes up the new choice.
	CSServer.selected_language = (String)langCB.getSelectedItem();
	manager.server.changeLanguage();

	// The cast works because smsCB holds only strings.
	manager.server.smsProvider = (String)smsCB.getSelectedItem();
	manager.server.smsID = smsID.getText();
	manager.server.smsPassword = smsPsw.getText();
	manager.server.gateway = gatewayIP.getText();
    }
    /////////////////////////////////////////////////////////////////////////////////////////////////
    // discard changes
    /////////////////////////////////////////////////////////////////////////////////////////////////
    void discardB_actionPerformed(ActionEvent e) {
	// Resets part of the dialog state, then hides the window.
	discardChanges();
	setVisible(false);
    }
    /////////////////////////////////////////////////////////////////////////////////////////////////
    // discard changes
    /////////////////////////////////////////////////////////////////////////////////////////////////
    void discardChanges() {
	// Only the three global-mode selections are reset from the server. Text fields, proxy, SMS and
	// language keep whatever was typed, and reps, ports and addresses already changed by their
	// handlers stay changed.
	globalRepCB.setSelected(manager.server.globalRepMode);
	localCB.setSelected(manager.server.isLocalReps);
	globalSrvCB.setSelected(manager.server.globalSrvMode);
    }
    /////////////////////////////////////////////////////////////////////////////////////////////////
    // remove Representative
    /////////////////////////////////////////////////////////////////////////////////////////////////
    void removeUserB_actionPerformed(ActionEvent e) {
	// With no selection there is nothing to remove, so no confirmation is shown.
	if(usersJL.isSelectionEmpty()) return;
	Object[] oa = new Object[] { "Yes", "No" };
	// Returns the index of the chosen option, so 0 is Yes; closing the box returns -1 and counts
	// as No.
	int result = JOptionPane.showOptionDialog( this,
		CSServer.getLocalizedString("Are you sure ?"),
		CSServer.getLocalizedString("Remove User") ,
		JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE,
		null, oa, oa[0] );
	if(result == 0) {
// The selected list value is cast to Representative and removed from reps by its name key.
Representative rep = (Representative)usersJL.getSelectedValue();
	    manager.server.reps.remove(rep.name);
	    // Saved at once, so the removal persists even if the settings dialog is then cancelled.
	    manager.server.saveUsers();
	    usersJL.updateUI();
	}
    }
    /////////////////////////////////////////////////////////////////////////////////////////////////
    // add new user
    /////////////////////////////////////////////////////////////////////////////////////////////////
    void newUserB_actionPerformed(ActionEvent e) {
        // Warns only when the number of representatives equals maxReps; with maxReps 10 and 10
        // users the message reads "You may add users but only 10 may be online simultaneously."
        if(manager.server.reps.size() == CSServer.maxReps) {
	    String restr_str = CSServer.getLocalizedString("You may add users but only") +
		    " " + CSServer.maxReps + " " +
		    CSServer.getLocalizedString("may be online simultaneously") + ".";
            String title_str = "The License limit: " + CSServer.maxReps + " " +
		    CSServer.getLocalizedString("online users");
	    // The checks run in order and each later match replaces the message, so the
	    // concurrent-version text wins over the invalid-license text.
	    if(CSServer.check_license && CSServer.maxReps <= 0) {
		restr_str = CSServer.getLocalizedString
			("You may add users but no one may be logged in until your License Key is initialized.");
		title_str = "The License Key is not valid";
            }
	    if(manager.server.isConcurrentVersion()) {
		restr_str = CSServer.getLocalizedString("You are using the trial version for 4-Reps. "
		+ "You may not add more users with this version.");
            	title_str = "Only 4 concurrent users";
	    }
	    Object[] oa = new Object[] { "Ok" };
	    JOptionPane.showOptionDialog(this, restr_str, title_str,
		    JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE, null, oa, oa[0]);
            // Only the concurrent version stops here; in the other cases the warning is
            // informational and the add form still opens.
            if(manager.server.isConcurrentVersion()) return;
        }
	// Clears the shared form, which may still hold values from a previous edit.
	usernameTF.setText("");
	pswTF.setText("");
	commentTF.setText("");

	// Repaints the server chooser and makes its row visible again, because
	// userPropsB_actionPerformed hides it.
	serversCB.updateUI();
	memberL.setVisible(true);
	serversCB.setVisible(true);

	Object[] oa = new Object[] { CSServer.getLocalizedString("Add"),
	    CSServer.getLocalizedString("Cancel") };
	int result = JOptionPane.showOptionDialog(this, userProps,
		CSServer.getLocalizedString("Add new Representative"),
		JOptionPane.DEFAULT_OPTION, JOptionPane.PLAIN_MESSAGE, null, oa, oa[0]);
	// Add is option 0; Cancel or closing the window skips the add.
	if(result == 0) {
	    String new_name = usernameTF.getText().trim();
	    // Blank names and names already present in reps are dropped without any message.
	    if(new_name.length() == 0) return;
	    if(manager.server.reps.containsKey(new_name)) return;
	    Representative rep = new Representative(new_name);
	    rep.passw = pswTF.getText();
	    rep.descr = commentTF.getText();
	    // The selected item is cast to Server; its name is appended only when it is non-empty and
	    // indexOf does not already find it in the servers string.
	    Server selectedServer = (Server)serversCB.getSelectedItem();
	    if(selectedServer != null && selectedServer.name.length() > 0
		&& rep.servers.indexOf(selectedServer.name) == -1)
		rep.servers += selectedServer.name;
	    // The map key is the trimmed name, the same value given to the Representative constructor.
	    manager.server.reps.put(new_name, rep);
	    usersJL.updateUI();
	    manager.server.saveUsers();
	    // email_allowed is prefixed with an empty string so its value is passed as text.
	    manager.server.saveProfile(new_name, rep.descr, "" + rep.email_allowed, rep.email_address);
	}
    }
    /////////////////////////////////////////////////////////////////////////////////////////////////
    // edit user
    /////////////////////////////////////////////////////////////////////////////////////////////////
    void userPropsB_actionPerformed(ActionEvent e) {
	// With no selection there is nothing to edit.
	if(usersJL.isSelectionEmpty()) return;
	Representative r = (Representative)usersJL.getSelectedValue();
	usernameTF.setText(r.name);
	// Preloads the form with the stored password so that saving without retyping keeps it.
	pswTF.setText(r.passw);
	commentTF.setText(r.descr);
	// Hides the server chooser row; edits do not change server membership.
	memberL.setVisible(false);
	serversCB.setVisible(false);
	Object[] oa = new Object[] { CSServer.getLocalizedString("Save"),
	    CSServer.getLocalizedString("Cancel") };
	int result = JOptionPane.showOptionDialog(this, userProps,
		CSServer.getLocalizedString("Representative properties"),
		JOptionPane.DEFAULT_OPTION, JOptionPane.PLAIN_MESSAGE,
		null, oa, oa[0]);
	// The old entry is removed first so the containsKey check below does not reject an unchanged
	// name; saving under the same name therefore works.
	if(result == 0) {
	    manager.server.reps.remove(r.name);
	    String new_name = usernameTF.getText().trim();
	    // keep the original user when the new name is empty or already taken
	    if(new_name.length() == 0) {
		// Puts the original object back under its old key; nothing is saved or repainted on this
		// path.
		manager.server.reps.put(r.name, r);
		return;
	    }
	    if(manager.server.reps.containsKey(new_name)) {
		manager.server.reps.put(r.name, r);
		return;
	    }
	    // The same Representative is kept under the new name, so its servers, email settings and
	    // online state stay; only name, password and comment come from the form.
	    Representative rep = r;
	    rep.name = new_name;
	    rep.passw = pswTF.getText();
	    rep.descr = commentTF.getText();
	    manager.server.reps.put(new_name, rep);
	    usersJL.updateUI();
	    // Saves the changed user list and the profile of the new entry, as the add handler does.
	    manager.server.saveUsers();
	    manager.server.saveProfile(new_name, rep.descr, "" + rep.email_allowed, rep.email_address);
	}
    }
    /////////////////////////////////////////////////////////////////////////////////////////////////
    // update key
    /////////////////////////////////////////////////////////////////////////////////////////////////
    void updateB_actionPerformed(ActionEvent e) {
	// Disables the key field and button around updateLicense; that call starts a thread and
	// returns, so they are enabled again almost at once.
	keyTF.setEnabled(false);
	updateB.setEnabled(false);
	updateLicense(keyTF.getText());
	keyTF.setEnabled(true);
	updateB.setEnabled(true);
    }
    /////////////////////////////////////////////////////////////////////////////////////////////////
    // convert date to string
    /////////////////////////////////////////////////////////////////////////////////////////////////
    String getDateStr(Date date) {
	// Uses a calendar in the default time zone and locale.
	Calendar cal = Calendar.getInstance();
	cal.setTime(date);
	int day = cal.get(Calendar.DAY_OF_MONTH);
	String month = months[cal.get(Calendar.MONTH)];
	int year = cal.get(Calendar.YEAR);
	// HOUR is the 12-hour field, 0 to 11, and AM_PM supplies the suffix. 3:07 in the afternoon on
	// the 5th of March gives 5 Mar, then the year, then 03:07PM, while noon gives 00 for the hour.
	int hh = cal.get(Calendar.HOUR);
	int mm = cal.get(Calendar.MINUTE);
	// Hours and minutes below 10 get a leading zero so they always show two digits.
	return "" + day + " " + month + " " + year + " " +
	    (hh<10 ? "0"+hh : ""+hh) + ":" + (mm<10 ? "0"+mm : ""+mm) +
	    (cal.get(Calendar.AM_PM) == Calendar.AM ? "AM" : "PM");
    }
    /////////////////////////////////////////////////////////////////////////////////////////////////
    // start the license update thread
    /////////////////////////////////////////////////////////////////////////////////////////////////
    void updateLicense(String key) {
	try {
	    // The literal n/a counts as no key, and nothing is started.
	    if(key.equals("n/a")) return;
	    // Starts a LicenseThread with this dialog and the key; the reference is kept in licT for
	    // cancelling.
	    licT = new LicenseThread(this, key);
	    licT.start();
	    // The wait window appears only when CSServer.check_license is true; otherwise the thread
	    // runs with no visible sign.
	    if(CSServer.check_license) {
		Dimension cd = getSize();
		// Centers the wait window over this one: for 395 by 380 and 260 by 95 the offsets are (395
		// - 260) / 2 = 67 and (380 - 95) / 2 = 142.
		int cx = getLocation().x + (cd.width - license_dlg.getSize().width) / 2;
		int cy = getLocation().y + (cd.height - license_dlg.getSize().height) / 2;
		license_dlg.setLocation(cx, cy);
		// The wait window is non-modal, so this returns at once.
		license_dlg.show();
	    }
	}
	catch (Exception e) { CSServer.err("Error read License: " + e.toString()); }
    }
    /////////////////////////////////////////////////////////////////////////////////////////////////
    // stop update license
    /////////////////////////////////////////////////////////////////////////////////////////////////
    void cancelB_actionPerformed(ActionEvent e) {
	// Hides the wait window first, then stops the thread if one was started.
	license_dlg.setVisible(false);
	// licT is null only before the first update has run.
	if(licT != null) licT.stop();
    }
    /////////////////////////////////////////////////////////////////////////////////////////////////
    // language selection
    /////////////////////////////////////////////////////////////////////////////////////////////////
    void langCB_itemStateChanged(ItemEvent e) {
    }
    /////////////////////////////////////////////////////////////////////////////////////////////////
    // change ports
    /////////////////////////////////////////////////////////////////////////////////////////////////
    void portsB_actionPerformed(ActionEvent e) {
    	// The editor has a single Ok button, so result is 0 unless the window is closed. Closing
    	// returns -1 and skips changePorts, but ports already added or removed stay in
    	// manager.server.ports.
    	Object[] oa = new Object[] { "Ok" };
        int result = JOptionPane.showOptionDialog(this, portsP, CSServer.getLocalizedString("Change VueChat IP Ports"),
                        JOptionPane.DEFAULT_OPTION, JOptionPane.PLAIN_MESSAGE, null, oa, oa[0]);
        // changePorts runs on the server only after the editor is confirmed.
        if(result == 0) manager.server.changePorts();
    }
    /////////////////////////////////////////////////////////////////////////////////////////////////
    // add port
    /////////////////////////////////////////////////////////////////////////////////////////////////
    void addPortB_actionPerformed(ActionEvent e) {
	// Text is used exactly as typed.
	String port_str = portTF.getText();
	try  {
	    // new Integer throws NumberFormatException for empty or non-numeric text, which is caught
	    // below and reported through CSServer.say.
	    Integer port_ind = new Integer(port_str);
    	    int port = port_ind.intValue();
    	    // Accepts 1 through 64999; 0, negatives and 65000 or more return silently and leave
    	    // the text in the field. There is no duplicate check, so the same number can be added
    	    // twice.
    	    if(port <= 0 || port >= 65000) return;
    	    manager.server.ports.addElement(port_ind);
    	    // The field is cleared only after a successful add, ready for the next port.
    	    portTF.setText("");
    	    portsJL.updateUI();
	}
	catch(Exception exc) { CSServer.say("Error add port: " + exc.toString()); }
    }
    /////////////////////////////////////////////////////////////////////////////////////////////////
    // remove port
    /////////////////////////////////////////////////////////////////////////////////////////////////
    void removePortB_actionPerformed(ActionEvent e) {
	try  {
	    // The list index is used directly as the position in manager.server.ports.
	    int ind = portsJL.getSelectedIndex();
	    // -1 means nothing is selected.
	    if(ind == -1) return;
	    manager.server.ports.removeElementAt(ind);
	    // Repaints the list after the vector changes.
	    portsJL.updateUI();
	}
	catch(Exception exc) { CSServer.say("Error remove port: " + exc.toString()); }
    }
    /////////////////////////////////////////////////////////////////////////////////////////////////
    // action for global Reps mode
    /////////////////////////////////////////////////////////////////////////////////////////////////
    void globalRepCB_actionPerformed(ActionEvent e) {
	// The local and all representative choices are enabled only while global reps mode is checked.
	boolean b = globalRepCB.isSelected();
	localCB.setEnabled(b);
	globalCB.setEnabled(b);
    }
    /////////////////////////////////////////////////////////////////////////////////////////////////
    // action for global Servers mode
    /////////////////////////////////////////////////////////////////////////////////////////////////
    void globalSrvCB_actionPerformed(ActionEvent e) {
    }
    /////////////////////////////////////////////////////////////////////////////////////////////////
    // change IP addresses
    /////////////////////////////////////////////////////////////////////////////////////////////////
    void change_addrB_actionPerformed(ActionEvent e) {
	// Delegates to changeIPAddress.
	changeIPAddress();
    }
    /////////////////////////////////////////////////////////////////////////////////////////////////
    // change IP addresses
    /////////////////////////////////////////////////////////////////////////////////////////////////
    void changeIPAddress() {
    	// Same single-Ok pattern as the port editor: closing the window returns -1 and skips
    	// changeAddresses, but edits made in the panel stay in CSServer.ip_addresses.
    	Object[] oa = new Object[] { "Ok" };
        int result = JOptionPane.showOptionDialog(this, addressesP, CSServer.getLocalizedString("Change Server IP Addresses"),
                        JOptionPane.DEFAULT_OPTION, JOptionPane.PLAIN_MESSAGE, null, oa, oa[0]);
        // changeAddresses runs on the server only after the editor is confirmed.
        if(result == 0) manager.server.changeAddresses();
    }
    /////////////////////////////////////////////////////////////////////////////////////////////////
    // add IP address
    /////////////////////////////////////////////////////////////////////////////////////////////////
    void addIP_B_actionPerformed(ActionEvent e) {
	// Text is added as typed, with no trimming or format check; an empty field adds an empty
	// string.
	String ip_str = IP_TF.getText();
	// The address list lives in the static CSServer.ip_addresses, not on manager.server.
	CSServer.ip_addresses.addElement(ip_str);
	IP_TF.setText("");
	// Both lists repaint, since each has its own model over the addresses.
	ipJL.updateUI();
	ip_edit_JL.updateUI();
    }
    /////////////////////////////////////////////////////////////////////////////////////////////////
    // remove IP address
    /////////////////////////////////////////////////////////////////////////////////////////////////
    void removeIP_B_actionPerformed(ActionEvent e) {
	try  {
	    // The index comes from ip_edit_JL, the list inside the address editor, and the entry at
	    // that same position in CSServer.ip_addresses is removed.
	    int ind = ip_edit_JL.getSelectedIndex();
	    // -1 means nothing is selected.
	    if(ind == -1) return;
	    CSServer.ip_addresses.removeElementAt(ind);
	    ipJL.updateUI();
	    ip_edit_JL.updateUI();
	}
	catch(Exception exc) { CSServer.say("Error remove IP: " + exc.toString()); }
    }
    /////////////////////////////////////////////////////////////////////////////////////////////////
    // select proxy type
    /////////////////////////////////////////////////////////////////////////////////////////////////
    void useProxyCB_actionPerformed(ActionEvent e) {
	// Index 0 is None, which disables host and port; SOCKS and HTTP enable them.
	applySelection(useProxyCB.getSelectedIndex() != 0);
    }
    /////////////////////////////////////////////////////////////////////////////////////////////////
    // enable or disable the proxy host and port fields
    /////////////////////////////////////////////////////////////////////////////////////////////////
    void applySelection(boolean selected) {
	// Enables or disables labels and fields together; apply still reads the host and port text
	// when they are disabled.
	hostL.setEnabled(selected);
	portL.setEnabled(selected);
	proxyHostTF.setEnabled(selected);
	proxyPortTF.setEnabled(selected);
    }
    /////////////////////////////////////////////////////////////////////////////////////////////////
    // show help for the Global Servers feature
    /////////////////////////////////////////////////////////////////////////////////////////////////
    void showGlobalServersHelp() {
         // A read-only text area keeps the help text's line breaks in the message box.
         JTextArea aboutTA = new JTextArea();
	 aboutTA.setEditable(false); aboutTA.setFont(new java.awt.Font("Dialog", Font.PLAIN, 11));
	 // The whole English text is the lookup key passed to getLocalizedString.
	 aboutTA.setText(
CSServer.getLocalizedString("The Global Servers feature connects all VueChat Servers\n"
+"world-wide in VueChat Servers Network.\n"
+"With this feature users can migrate between servers.\n"
+"The list of VueChat Servers is available in the Representative program.\n\n"
+"You must define your VueChat Server name and a brief description and\n"
+"then get connected to the Global VueChat Servers Network.\n\n"
+"Connecting to the Global Servers Network is optional for paid users."));
	 // A null parent places the message on the screen rather than over this dialog.
	 JOptionPane.showMessageDialog( null, aboutTA,
                 CSServer.getLocalizedString("About the Global Servers Feature"), JOptionPane.PLAIN_MESSAGE);
   }
    /**
     * Gives the same help as globalHelpB; both paths end in showGlobalServersHelp.
     */
    void gbHelpB_actionPerformed(ActionEvent e) {
	 showGlobalServersHelp();
    }
    /**
     * Reads the SMS log from the base directory into smsTA and shows smsLogP in an option dialog.
     * If the file cannot be opened or read, the error goes to CSServer.say and no dialog appears.
     */
    void smsLogB_actionPerformed(ActionEvent e) {
	try {
	    // The path is CSServer.getBaseDir() joined directly to CSServer.smsLogFile, with no
	    // separator added.
	    DataInputStream dis = new DataInputStream(new FileInputStream(CSServer.getBaseDir() +
		    CSServer.smsLogFile));
	    // Sizes the buffer to the bytes reported by available, and readFully fills it completely
	    // or throws.
	    byte[] ba = new byte[dis.available()];
	    dis.readFully(ba);
	    // Decoded with CSServer.encoding, so the log shows correctly only if it was written in
	    // that charset.
	    String str = new String(ba, CSServer.encoding);
	    dis.close();
	    // The text is set before the dialog opens, so the viewer always shows the file as read at
	    // this moment.
	    smsTA.setText(str);
	    Object[] oa = new Object[] { "Ok" };
	    JOptionPane.showOptionDialog(this, smsLogP, "SMS Log",
		JOptionPane.DEFAULT_OPTION, JOptionPane.PLAIN_MESSAGE, null, oa, oa[0]);
	}
	catch(Exception exc) { CSServer.say("Error reading log: " + exc.toString()); }
    }
}
