/*
 * Starts a chat server with a Swing management window and holds its shared state. The constructor
 * prepares the base directory and default files, then redirects System.err. It reads the text
 * settings, starts the supervisor threads and loads the CRM data and bind addresses. Then it
 * builds ServerManager, applies the language and look, and starts one SocketDispatcher per address
 * and port pair. Settings persist as key=value or tab-separated text files under base_dir, in the
 * current encoding. Most readers log failures and keep their defaults. The reps, cust, srv and
 * chatrooms tables and the CRM vectors are instance state that other classes reach through this
 * object.
 */
package NorleNex;

import CRM.ChatSession;
import CRM.Group;
import CRM.Meeting;
import CRM.Order;

import com.simplewire.sms.SMS;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;
import java.util.Random;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public class CSServer {

	/**
	 * Gates say() only; err() always prints and appends to the log file whatever this flag holds.
	 * The constructor forces it true in test mode.
	 */
	public static boolean DEBUG = true;
		
	/**
	 * Cleared by the constructor when the special edition is active.
	 */
	public static boolean check_license = true;
	
	/**
	 * Set from the "testing" key of the proxy settings file. When true, the constructor forces
	 * DEBUG on and points baseServerHost at the loopback address.
	 */
	public boolean isTestMode = false;
	
	
	/**
	 * Set true only when the "secret key" line in the proxy settings file equals secret_key
	 * exactly. While true, readSettings skips readKey, and the constructor lifts maxReps to 5000
	 * and loads representatives itself.
	 */
	public static boolean special_edition = false;
	/**
	 * Compared against the "secret key" setting. saveProxySetings writes it back only while
	 * special_edition is on, so the mode survives a save.
	 */
	public static final String secret_key = "SECRET_KEY_PLACEHOLDER";
	
	
	
	/**
	 * The stream over errlog.txt that System.err is redirected to. finishWork closes it.
	 */
	PrintStream errOutput = null;
	
	public static String ver = "3.22.1";
	
	/**
	 * The first line of every CRM file must equal this string exactly, or checkCRMVersionConflict
	 * flags a conflict. Every CRM save writes it as the header.
	 */
	public static String crm_version = "04.10";
	
	/**
	 * Once set, nothing here resets it. Every CRM file name getter then returns the "_1" variant,
	 * so later loads and saves avoid the files whose version did not match.
	 */
	boolean has_crm_conflict = false;
	
		
	/**
	 * Charset for every text file read or written here. The "encoding" key of the proxy settings
	 * file replaces it for every file handled after that file.
	 */
	public static String encoding = "UTF8";
	/**
	 * Prefix for every data file path. Empty means the working directory. checkServerFiles sets it
	 * to a vcc_server folder under the user home, ending in a separator, unless the working
	 * directory ends with ServerPackage.
	 */
	public static String base_dir = "";
	
	/**
	 * Maps a sort name to an Integer, loaded from the sort settings file and written back by
	 * saveSortSettings.
	 */
	Hashtable sortSettingsTable = new Hashtable();
	
	/**
	 * CRM customers keyed by login. The CRM vectors below keep file order and are searched
	 * linearly by name or id.
	 */
	Hashtable reg_customers = new Hashtable(); 
	Vector reg_groups = new Vector();
	Vector reg_meetings = new Vector();
	Vector reg_orders = new Vector();
	Vector reg_chats = new Vector();
	
	/**
	 * Seeded with random ints in initServer on every start, so each may begin negative.
	 */
	public int groups_last;
	public int customers_last;
	public int orders_last;
	public int meetings_last;
	public int chats_last;
	
	
	/**
	 * Resolved and compared with each bound address by hostBaseServer. Test mode replaces it with
	 * loopback.
	 */
	String baseServerHost = "203.0.113.57";
	
	boolean hostedBaseServer = false;
	
	/**
	 * True only when the ip_addresses file supplied at least one non-empty line. If so, the
	 * constructor starts dispatchers at once; otherwise it asks for addresses through
	 * changeIPAddress.
	 */
	boolean has_ip_file = false;
	
	ServerManager manager;
	
	/**
	 * Static list of address strings that dispatchers bind to. loadIPAddresses fills it, and
	 * changeAddresses writes it to the ip_addresses file.
	 */
	public static Vector ip_addresses = new Vector();
	
	String[] friend_names = new String[] { "Ashby", "Corwin", "Delmar", "Fenwick" };
	
	/**
	 * Used when the ports file cannot be opened, and as the port of the base server and the other
	 * servers this one talks to. checkServerFiles also writes the same number into a new ports file.
	 */
	final int default_port = 13200;
	Vector ports = new Vector();
	
	/**
	 * Maps the key address + ":" + port to its SocketDispatcher. For example, an address with port
	 * 13200 gets the key ending ":13200", and stopPort rebuilds the key the same way.
	 */
	Hashtable dispatchers = new Hashtable();
	/**
	 * Representatives keyed by nick. cust holds profile-based customers keyed by profile file
	 * name, and srv holds virtual servers keyed by server name.
	 */
	Hashtable reps = new Hashtable();
	Hashtable cust = new Hashtable();
	Hashtable srv = new Hashtable();
	Hashtable chatrooms = new Hashtable();
	
	/**
	 * Filled by refreshGlobalRep and refreshGlobalServer, which update a matching entry in place
	 * or append a new one.
	 */
	Vector global_reps = new Vector();
	Vector global_servers = new Vector();
	
	
	/**
	 * Global identity, persisted in the "global" file. email also goes into the startup report.
	 */
	String name = "";			//global name
	String email = "";
	String description = "";
	
	/**
	 * These three modes round-trip through readGlobalSettings and saveGlobalSetings. A stored
	 * value counts as true only when it is exactly "true".
	 */
	boolean globalRepMode = true;
	boolean globalSrvMode = true;
	boolean isLocalReps = false;
	
	/**
	 * Each of these three threads and unl is started by the constructor before initServer runs.
	 */
	UserTimeSupervisor uts;
	GlobalRepsSupervisor repsSupervisor;
	GlobalServersSupervisor srvSupervisor;	
	
	/**
	 * The value 4 marks the limited build: isConcurrentVersion is true only while this is still 4
	 * and special_edition is off. readReps then keeps only the first maxReps representative lines.
	 */
	static int maxReps = 4;
	
	/**
	 * Empty icons until loadImages replaces them. If a resource fails to load, that icon and every
	 * later one stays empty.
	 */
	static ImageIcon leftIcon = new ImageIcon();
	static ImageIcon rightIcon = new ImageIcon();
	static ImageIcon startIcon = new ImageIcon();
	static ImageIcon stopIcon = new ImageIcon();
	static ImageIcon logoIcon = new ImageIcon();
	
	static String sort_settings_file = "sort_settings";
	/**
	 * Stays "n/a" until readKey reads the first line of the LicenseKey file. licenseDate comes
	 * from the second line, in epoch milliseconds.
	 */
	static String LicenseKey = "n/a";
	static Date licenseDate = new Date();
	
	
	
	Unloader unl = new Unloader();
	
	public static String logFile = "log";
	public static String smsLogFile = "sms.log";
	
	public static String proxySettingsFile = "proxy";
	public static String smsSettingsFile = "sms";
	
	public static String blockIPFile = "blocked_ip";
	public static String blockLoginFile = "blocked_login";
	
	
	/**
	 * True when typeProxy is nonzero and not 1, meaning an HTTP-style proxy. applyProxySettings
	 * sets it.
	 */
	boolean isHTTPConnect = false;
	
	String cgi_string = "";
	
	
	//proxy:
	int typeProxy = 0;  
	/**
	 * With typeProxy above (0 none, 1 SOCKS, any other nonzero HTTP), host and port become JVM
	 * system properties in applyProxySettings. The port defaults to 1080 when nothing sets it.
	 */
	String proxyHost = "";
	int proxyPort = 1080;
	
	
	//sms:
	String gateway = "";
	/**
	 * "None" makes sendSMS log that no provider is set and send nothing. A missing sms file leaves
	 * it at "None".
	 */
	String smsProvider = "None";
	String smsID = "";
	String smsPassword = "";
	
	/**
	 * Remote management password and switch, read from and written to the proxy settings file and
	 * shown in the manager.
	 */
	String rc_psw = "";
	boolean rc_access = false;
	
	/**
	 * Each message is stored on one settings line, so '|' stands for a line break. The constructor
	 * turns '|' into '\n' for the text areas.
	 */
	String no_rep = "There are no representatives available right now.|Please come back later.";
	String no_srv = "There are no servers available right now.|Please come back later.";
	
	
	/**
	 * First line of the "language" file. changeLanguage maps it to a Locale; saveSettings writes
	 * it back.
	 */
	static String selected_language = "English";
	static ResourceBundle vccBundle; 
	static Locale locale;
	
	/**
	 * Set only by main. saveDriver returns at once unless this is true.
	 */
	public static boolean isLight = false;
	
		
	/**
	 * A small loading dialog that the constructor centres on the screen before any file work
	 * starts.
	 */
	JDialog wait_dlg = null;
	/**
	 * Sets isLight before constructing, so light mode applies only when the program is launched
	 * through main.
	 */
	public static void main(String[] args) {		
		isLight = true;
		new CSServer();
	}
	
	/**
	 * Delegates with the current maxReps.
	 */
	public CSServer() {
		this("Light", maxReps);
	}
	
	/**
	 * Runs the whole startup in the calling thread, and the order matters. base_dir must exist
	 * before any log or settings path is used. initServer must read the proxy file before the
	 * test-mode check. The manager must exist before global settings, language and licence are
	 * read into it. Ports load before dispatchers bind. Failures in most steps are logged and
	 * startup continues.
	 */
	public CSServer(String look, int maxRepsLimit) {
		
		wait_dlg = new JDialog();
		wait_dlg.setTitle("VueChat Server");
		wait_dlg.getContentPane().setLayout(null);
		
		JLabel waitL = new JLabel();
		waitL.setFont(new Font("Dialog", Font.PLAIN, 12));
		waitL.setForeground(Color.black);
		waitL.setText("The Server is loading. Please wait.");
		waitL.setBounds(new Rectangle(15, 10, 254, 19));
		wait_dlg.setSize(240, 80);
		wait_dlg.setResizable(false);

		wait_dlg.getContentPane().add(waitL, null);
		
		Dimension cd = Toolkit.getDefaultToolkit().getScreenSize();
		
		// Centres the dialog. For example, a 1920x1080 screen and the 240x80 dialog give x = 840
		// and y = 500.
		int cx = (cd.width - wait_dlg.getSize().width)/2;
		int cy = (cd.height - wait_dlg.getSize().height)/2;
		wait_dlg.setLocation(cx, cy);
		wait_dlg.show();
		
		// Must run first: it sets base_dir, which every path below depends on, and creates default
		// files such as ports and servers.
		checkServerFiles();
		
		try {
			// errlog.txt is overwritten on each start. Everything written to System.err afterwards
			// lands there.
			errOutput = new PrintStream(new FileOutputStream(getBaseDir()+"errlog.txt"));
			System.setErr(errOutput);
			
			// Opening the SMS log for output and closing it truncates it, so each run starts with
			// an empty SMS log.
			PrintStream ps = new PrintStream(new FileOutputStream(getBaseDir() + smsLogFile));
			ps.close();			
		}
		catch(Exception e) {
			
		}
		
		readSortSettings();
		
		loadImages();
		
		
		err("\nVuehcat Server. v"+ver);
		
		// The supervisors and unl start before initServer fills reps, cust and srv, so they may
		// run while those tables are still being loaded.
		uts = new UserTimeSupervisor(this);
		repsSupervisor = new GlobalRepsSupervisor(this);
		srvSupervisor = new GlobalServersSupervisor(this);
		uts.start();
		repsSupervisor.start();
		srvSupervisor.start();
		unl.start();
		
		initServer();
		
		// Writes the first virtual_servers snapshot from the srv table that initServer just
		// loaded.
		updateServersList();
				
		// isTestMode is known only after initServer has read the proxy file, so this check has to
		// come here.
		if(isTestMode) {
			err("TEST MODE");
			DEBUG = true;
			baseServerHost = "127.0.0.1";
		}
		
		try {
			manager = new ServerManager(this);
			manager.gb.remotePswTF.setText(rc_psw);
			manager.gb.remoteCB.setSelected(rc_access);
			
			manager.gb.srvAwayTA.setText(no_srv.replace('|', '\n'));
			manager.gb.repAwayTA.setText(no_rep.replace('|', '\n'));
			
			// Must follow the manager's creation: a missing "global" file shows a dialog built
			// from manager.gb panels and reads the answers from its fields.
			readGlobalSettings();
			manager.gb.globalRepCB.setSelected(globalRepMode);
			manager.gb.localCB.setSelected(isLocalReps);
						
			manager.gb.globalSrvCB.setSelected(globalSrvMode);			
			manager.gb.descrTF.setText(name);
			manager.gb.emailTF.setText(email);
			manager.gb.descrTA.setText(description);
			
			// The local and all-representatives choices are enabled only while global reps mode is
			// selected.
			boolean b = manager.gb.globalRepCB.isSelected();
			
			manager.gb.localCB.setEnabled(b);
			manager.gb.globalCB.setEnabled(b);
						
			// readLanguage sets the combo box, changeLanguage loads the bundle and relabels
			// everything, and changeLook then refreshes the whole component tree with the new
			// texts.
			readLanguage();
			changeLanguage();
			changeLook();
						
			
			// The special edition loads representatives right here with the raised limit.
			// Otherwise the stored key is passed to the licence panel through updateLicense.
			if(special_edition) {
				check_license = false;
				err("SPECIAL EDITION");
				maxReps = 5000;
				manager.gb.limtL.setText("SPECIAL EDITION");
				manager.gb.expL.setText("SPECIAL EDITION");
				manager.gb.expDateL.setText("");
				readReps();
			}
			else {
				manager.gb.updateLicense(LicenseKey);
			}
			
		}
		catch(Error er) {
			err("ERR. Can't create Servermanager"+er.toString());	
		}
		catch(Exception exc) {
			err("Exc. Can't create Servermanager"+exc.toString());
		}
		
		// Dispatchers need both lists: ports from the file here, and addresses already loaded by
		// initServer.
		loadPorts();
		
		if(has_ip_file) {
			startDispatchers();
		}
		else {
			manager.gb.changeIPAddress();
		}
		
		// True when any bound address resolves to the same IP as baseServerHost.
		hostedBaseServer = hostBaseServer();
		err("host base VueChat Server: " + hostedBaseServer);
		
		try {
			String host = InetAddress.getLocalHost().getHostAddress();
		
			// Startup report: the configured server email and the local host address, joined with
			// CRLF line breaks.
			String reportMessage = new StringBuffer("The VueChat Server,\r\n")
				.append(this.email).append(" [").append(host).append("]\r\n")
				.append("has been started.\r\n")
				.append("Sincerely,\r\n")
				.append("VueChat").toString();
			sendReportEmail(reportMessage);
		}
		catch(Exception exc) {
			err("reporting: " + exc.toString());
		}
		
	}
	
	
	/**
	 * Reads one port per line and keeps each one in 1..64000. For example, "13200" is added, while
	 * "0", "70000" and "abc" are logged and skipped. Only a failure to open or read the file falls
	 * back to default_port.
	 */
	private void loadPorts() {
			
		try {
			String str = null;
			
			FileInputStream fis = new FileInputStream(getBaseDir()+"ports");
			BufferedReader br = new BufferedReader(new InputStreamReader(fis, encoding));
			
			while ((str = br.readLine()) != null) {
				try {
					int i = Integer.parseInt(str);
					// The accepted range is 1 to 64000 inclusive. Anything outside it goes to the
					// catch below, which logs the line and moves on to the next.
					if(i <= 0 || i > 64000) {
						throw new Exception("port must be 0..65K");
					}
					ports.addElement(new Integer(str));
				}
				catch(Exception exx) {
					err("can't process port: " + exx);
				}				
			}
			
			fis.close();
		}
		catch(Exception exc) {
			err("can't load ports: " + exc.toString());
			ports.addElement(new Integer(default_port));
		}
		
	}
	
	/**
	 * Rewrites the ports file from the ports vector, then rebinds. Callers must update ports
	 * before calling.
	 */
	void changePorts() {
		
		try {
			FileOutputStream fos = new FileOutputStream(getBaseDir()+"ports");
			PrintWriter ps = new PrintWriter(new OutputStreamWriter(fos, encoding));
			for(int i=0; i<ports.size(); i++) {
				Integer port = (Integer) ports.elementAt(i);
				ps.println("" + port.intValue());
				ps.flush();
			}
			fos.close();
			
			// Every open socket is stopped before the table is cleared, then every address and
			// port pair is bound again from the current lists.
			stopDispatchers();
			dispatchers.clear();
			startDispatchers();
			
		}
		catch(Exception e) {
			say("Exception in save LicenseKey. " + e.toString());
		}
	}
	
	/**
	 * Starts one dispatcher per address and port pair; for example, 2 addresses and 3 ports give 6
	 * dispatchers. An exception ends the loop, and the pairs started before it keep running.
	 */
	private void startDispatchers() {
		try {
			err("starting Dispatchers");
			for(int k=0; k<ip_addresses.size(); k++) {
				String address = (String) ip_addresses.elementAt(k);
				for(int i=0; i<ports.size(); i++) {
					Integer port = (Integer) ports.elementAt(i);
					SocketDispatcher disp = new SocketDispatcher(this, address, port);
					dispatchers.put(address+":"+port.intValue(), disp);
					disp.start();
				}
			}
		}
		catch(Exception exc) {
			say("can't start Dispatchers: " + exc);
		}
	}

	
	/**
	 * Stops the dispatcher for port p on every bound address. Each address:port key must be in the
	 * table, because a missing entry gives null here.
	 */
	private void stopPort(int p) {
		for(int k=0; k<ip_addresses.size(); k++) {
			String address = (String) ip_addresses.elementAt(k);
			SocketDispatcher disp = (SocketDispatcher) dispatchers.get(address+":"+p);
			disp.stopSocket();
		}
	}
	
	
	/**
	 * Stops every dispatcher but leaves the table entries in place. changePorts, changeAddresses
	 * and finishWork clear it afterwards.
	 */
	private void stopDispatchers() {
		try {
			err("stopping Dispatchers");
			Enumeration enumeration = dispatchers.keys();
			while(enumeration.hasMoreElements()) {
				String key = (String) enumeration.nextElement();
				((SocketDispatcher) dispatchers.get(key)).stopSocket();
			}
		}
		catch(Exception exc) {
			say("can't stop Dispatchers: " + exc);
		}
	}
	
	/**
	 * Closes the error log first, then stops and forgets every dispatcher.
	 */
	void finishWork() {
		if(errOutput != null) {
			errOutput.close();
		}
		stopDispatchers();
		dispatchers.clear();
	}
	
	/**
	 * Reloads runtime state from disk. The proxy file is read first because it can switch on
	 * special_edition and change encoding, and both affect readSettings, the SMS file and the CRM
	 * loaders.
	 */
	void initServer() {
		
		reps.clear();
		cust.clear();
		srv.clear();
		
		readProxySettings();
		readSettings();
		readSMSSettings();
			
		//CRM:
		reg_customers.clear();
		// Customers run first. If their header does not match crm_version, the later loaders open
		// the "_1" file names, read one line and return, leaving their lists unloaded.
		loadCRMCustomers();
		loadCRMGroups();
		loadCRMMeetings();
		loadCRMOrders();
		loadCRMChatSession();
		
		Random rand = new Random();
		
		// Each counter starts at an independent random int.
		this.groups_last = rand.nextInt();
		this.customers_last = rand.nextInt();
		this.orders_last = rand.nextInt();
		this.meetings_last = rand.nextInt();
		this.chats_last = rand.nextInt();
		
		has_ip_file = loadIPAddresses();
		
	}
	
	/**
	 * Console output only. It is not written to the log file.
	 */
	public static void say(String s) {
		if(!DEBUG) return;
		System.out.println(s);
	}
	
	/**
	 * Prints to the console and always appends a timestamped line to the log file, whatever DEBUG
	 * holds.
	 */
	public static void err(String s) {	
		System.out.println(s);
		addToLog(s);		
	}
	
	/**
	 * Appends one CRLF-terminated line to the SMS log, creating the file if needed. writeBytes
	 * keeps only the low eight bits of each char.
	 */
	public static void updateSMSLog(String s) {
		try {
			
			File f = new File(getBaseDir()+smsLogFile);
			if(!f.exists()) {
				f.createNewFile();
			}			
			RandomAccessFile rf = new RandomAccessFile(getBaseDir()+smsLogFile, "rw");
			// Seeking to the end turns the read-write file into an append.
			rf.seek(rf.length());
			rf.writeBytes(s + "\r\n");
			rf.close();
		}
		catch(Exception e) {
			System.out.println("can't write SMS Log: " + e.toString());
		}
	}
	
	/**
	 * Appends s with a timestamp prefix of the form "[year/MM/dd hh:mm:ss AM] ". Any failure is
	 * only printed, so logging never throws.
	 */
	public static void addToLog(String s) {
		try {
			
			File f = new File(getBaseDir()+logFile);
			if(!f.exists()) {
				f.createNewFile();
			}
			
			RandomAccessFile rf = new RandomAccessFile(getBaseDir()+logFile, "rw");
			rf.seek(rf.length());
		
		//date:
			Calendar cal = Calendar.getInstance();
			int month = cal.get(Calendar.MONTH)+1;			
			String monthStr = ""+month;
			if(month < 10) {
				monthStr = "0"+month;
			}
			
			int day = cal.get(Calendar.DATE);
			String dayStr = ""+day;
			if(day < 10) {
				dayStr = "0"+day;
			}
									
			// Calendar.HOUR is the 12-hour field, 0 to 11, hence the AM/PM suffix. For example,
			// 14:05:09 gives "02:05:09 PM", and noon gives "00" with "PM".
			int hours = cal.get(Calendar.HOUR);
			String hrsStr = "" + hours;			
			if(hours < 10) {
				hrsStr = "0"+hours;
			}
			
			int minutes = cal.get(Calendar.MINUTE);
			String minStr = "" + minutes;			
			if(minutes < 10) {			
				minStr = "0"+minutes;
			}
			
			int sec = cal.get(Calendar.SECOND);
			String secStr = "" + sec;
			if(sec < 10) {
				secStr = "0"+sec;
			}
			
		
			String dateStr = new StringBuffer("[")
				.append(cal.get(Calendar.YEAR)).append("/")
				.append(monthStr).append("/").append(dayStr).append(" ")				
				.append(hrsStr)
				.append(":").append(minStr).append(":").append(secStr)
				.append(" ").append(0 == cal.get(Calendar.AM_PM) ? "AM" : "PM")
				.append("] ").toString();					
			
			s = dateStr + s;
				
			rf.writeBytes(s + "\r\n");
			rf.close();
		}
		catch(Exception e) {
			System.out.println("can't write log: " + e.toString());
		}
	}
	
	
	/**
	 * With no "global" file, a modal dialog asks for the server identity and the answers are saved
	 * at once. Otherwise each key=value line is parsed, unknown keys and lines without '=' are
	 * skipped, and a read error keeps the values parsed so far.
	 */
	void readGlobalSettings() {
		File f = new File(getBaseDir() + "global");
		if(!f.exists()) {
			say("no global settings found");
			JOptionPane.showMessageDialog(manager, manager.gb.globalSettingsP,"Please specify server Global Settings",JOptionPane.PLAIN_MESSAGE);
			name = manager.gb.descrTF1.getText();
			email = manager.gb.emailTF1.getText();
			description = manager.gb.descrTA1.getText();
			saveGlobalSetings();
		}				
		else {
			try {
				FileInputStream fis = new FileInputStream(getBaseDir() + "global");
				BufferedReader br = new BufferedReader(new InputStreamReader(fis, encoding));
			
				String str;
				int num;
				while ((str = br.readLine()) != null) {
					// Splits at the first '=', so a value may itself contain '='.
					num = str.indexOf("=");
					if(num == -1) continue;
					String key = str.substring(0,num);
					String value = str.substring(num+1);
										
					if(key.equals("server name")) {
						name = value;
					}
					else if(key.equals("server email")) {
						email = value;
					}
					else if(key.equals("description")) {
						description = value.replace('|', '\n');
					}
					else if(key.equals("global servers mode")) {
						globalSrvMode = value.equals("true");
					}
					else if(key.equals("global reps mode")) {
						globalRepMode = value.equals("true");
					}
					else if(key.equals("local mode")) {
						isLocalReps = value.equals("true");
					}
				}
				fis.close();
			}
			catch(Exception e) {
				say("Exception in read Global Settings: " + e.toString());
			}
		}
}
	
	
	/**
	 * Loads "name=integer" lines, trimming both sides and skipping lines that start with '#'. For
	 * example, " size = 3 " stores "size" -> 3. A value that is not an integer ends the read and
	 * keeps the entries stored before it.
	 */
	public void readSortSettings() {
		try {
			FileInputStream fis = new FileInputStream(getBaseDir() + sort_settings_file);
			BufferedReader br = new BufferedReader(new InputStreamReader(fis, encoding));
			
			// Cleared only after the file has opened, so a missing file keeps the previous table.
			sortSettingsTable.clear();
			
			String str;
			int num;
			while ((str = br.readLine()) != null) {				
				if(str.startsWith("#")) {
					//comment; ignore
					continue;
				}
				
				num = str.indexOf("=");
				if(num == -1) continue;
			
				String param = str.substring(0,num).trim();
				String value = str.substring(num+1).trim();
				
				sortSettingsTable.put(param, new Integer(value));							
			}
						
			fis.close();
		}		
		catch(Exception exc) {
			say("can't read sort_settings_file: " + exc.toString());
		}
				
	}
	
	
	/**
	 * Writes one name=value line per entry in hashtable order. Comment lines from the original
	 * file are not kept.
	 */
	public void saveSortSettings() {
		try {
			PrintWriter pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(getBaseDir()+sort_settings_file), encoding));
			
			Enumeration enumeration = sortSettingsTable.keys();
			while(enumeration.hasMoreElements()) {
				String sort_name = (String) enumeration.nextElement();
				Integer intgr = (Integer) sortSettingsTable.get(sort_name);
				
				pw.println(sort_name+"="+intgr);
			}
			
			pw.flush();
			pw.close();
		}
		catch(Exception exc) {
			say("can't write sort_settings_file: " + exc.toString());
		}
	}
	
	/**
	 * Writes the keys that readGlobalSettings understands. Description line breaks become '|' so
	 * the value fits on one line.
	 */
	void saveGlobalSetings() {
		try {
			FileOutputStream fos = new FileOutputStream(getBaseDir()+"global");
			PrintWriter ps = new PrintWriter(new OutputStreamWriter(fos, encoding));
			
			ps.println("server name="+name);
			ps.println("server email="+email);
			ps.println("description="+description.replace('\n', '|'));
			ps.println("global servers mode="+globalSrvMode);
			ps.println("global reps mode="+globalRepMode);
			ps.println("local mode="+isLocalReps);
			
			ps.flush();			
			fos.close();
		}
		catch(Exception e) {
			say("Exception in save proxy: " + e.toString());
		}
	}
	
	/**
	 * Works in two phases. If no file named proxySettingsFile exists relative to the working
	 * directory, proxy settings are probed from JVM properties: the SOCKS ones first, then
	 * proxySet with the https host and port. Then the proxy file, if present, overrides them.
	 * applyProxySettings runs either way.
	 */
	void readProxySettings() {
		try {
			
			if(!new File(proxySettingsFile).exists()) {
			
				Properties sprop = System.getProperties();
			
				String s = (String) sprop.get("socksProxySet");
				if(s != null) {
					if(s.equals("true")) {
						typeProxy = 1;
					}
					s = (String) sprop.get("socksProxyHost");
					if(s != null) {
						proxyHost = s;
					}
					s = (String) sprop.get("socksProxyPort");
					if(s != null) {
						proxyPort = Integer.parseInt(s);
					}
				}
			
				// When both property sets are present, this block runs second, so type 2 and the
				// HTTPS host and port replace the SOCKS values.
				s = (String) sprop.get("proxySet");
				if(s != null) {
					if(s.equals("true")) {
						typeProxy = 2;
					}
					s = (String) sprop.get("https.proxyHost");
					if(s != null) {
						proxyHost = s;
					}
				
					s = (String) sprop.get("https.proxyPort");
					if(s != null) {
						proxyPort = Integer.parseInt(s);
					}
				}
				err("Auto Detected Proxy Configuration: "+proxyHost+":"+proxyPort);
			}
			
		}
		catch(Exception exc) {
			err("Can't detect Proxy Settings: "+exc);
		}
		
		// The proxy file also carries unrelated keys: test mode, special-edition key, encoding,
		// remote access and the away messages. Unknown keys are ignored.
		try {
			FileInputStream fis = new FileInputStream(getBaseDir() + proxySettingsFile);
			BufferedReader br = new BufferedReader(new InputStreamReader(fis, encoding));
			
			String str;
			int num;
			while ((str = br.readLine()) != null) {
				num = str.indexOf("=");
				if(num == -1) continue;
			
			String key = str.substring(0,num);
			String value = str.substring(num+1);
							
			if(key.equals("proxy type")) {
				// Accepts SOCKS, HTTP or HTTPS in any case, or a plain number. An unparsable value
				// leaves typeProxy unchanged.
				if(value.toUpperCase().equals("SOCKS")) {
					typeProxy = 1;
				}
				else if(value.toUpperCase().equals("HTTP") || (value.toUpperCase().equals("HTTPS"))) {
					typeProxy = 2;
				}
				else {
					try {
						typeProxy = Integer.parseInt(value);
					}
					catch(Exception e) {
						
					}
				}
			}
			else if(key.equals("testing")) {
				isTestMode = value.equals("true");
				if(isTestMode) {
					// test mode keeps the licence database and the report mail on this machine
					LicenseThread.mysql_addr = "127.0.0.1:3306/vuechatcs";
					reportMailHost = "127.0.0.1";
				}
			}
			else if(key.equals("secret key")) {
				special_edition = value.equals(secret_key);
			}
			
			else if(key.equals("encoding")) {
				// The new encoding applies to files opened after this one. Lines of this file
				// already being decoded are not affected.
				encoding = value;
			}
			else if(key.equals("proxy host")) {
				proxyHost = value;
			}
			else if(key.equals("proxy port")) {
				try {
					proxyPort = Integer.parseInt(value);
				}
				catch(Exception exc) {
					
				}
			}
			else if(key.equals("remote access")) {
				rc_access = value.equals("true");
			}
			else if(key.equals("remote password")) {
				rc_psw = value;
			}
			
			else if(key.equals("no_rep message")) {
				no_rep = value;
			}
			else if(key.equals("no_srv message")) {
				no_srv = value;
			}
		}
			
		fis.close();
		}
		catch(Exception e) {
			say("Exception in read proxy. " + e.toString());
		} 		
		applyProxySettings();
	}
	
	
	/**
	 * Parses key=value lines for gateway, provider, id and password. A missing file leaves every
	 * SMS field at its default.
	 */
	void readSMSSettings() {
		try {
			
			FileInputStream fis = new FileInputStream(getBaseDir() + smsSettingsFile);
			BufferedReader br = new BufferedReader(new InputStreamReader(fis, encoding));
			
			String str;
			int num;
			while ((str = br.readLine()) != null) {
				num = str.indexOf("=");
				if(num == -1) continue;
			
				String key = str.substring(0,num);
				String value = str.substring(num+1);
							
				if(key.equals("provider")) {
					smsProvider = value;					
				}
				else if(key.equals("id")) {
					smsID = value;
				}
				else if(key.equals("password")) {
					smsPassword = value;
				}
				
				else if(key.equals("gateway")) {
					gateway = value;
				}
					
			}
			
			fis.close();	
		}
		catch(Exception e) {
			say("Exception in read SMS: " + e.toString());
		}
	}
	
	
	
	/**
	 * The licence key is read only outside the special edition; the virtual server list is always
	 * read.
	 */
	void readSettings() {
		
		if(!special_edition) {
			readKey();	
		}
		
		readServers();		
		
	}
	
	
	/**
	 * True for the limited build: not the special edition, and maxReps still at its default of 4.
	 */
	public boolean isConcurrentVersion() {
		return !special_edition && maxReps == 4;
	}
	
		
	/**
	 * Only the first line is used as the language name. This also selects it in the manager's
	 * combo box, so the manager must already exist.
	 */
	void readLanguage() {
		try {
			
			FileInputStream fis = new FileInputStream(getBaseDir()+"language");
			BufferedReader br = new BufferedReader(new InputStreamReader(fis, encoding));
			String str;
			str = br.readLine();
			if (str != null) {
			selected_language = str;
		}
		fis.close();

		manager.gb.langCB.setSelectedItem(selected_language);
		say("lang: " + selected_language);
		}
		catch (Exception e) {
			say("Exception in read language: " + e.toString());
		}
		
	}	
	
	
	/**
	 * Line one is the key and line two the licence date in epoch milliseconds. Only a missing file
	 * triggers LicenseThread.generateKey. Other errors are just logged, so a key already read
	 * stays set even if the date line is bad.
	 */
	void readKey() {
		try {
			
			FileInputStream fis = new FileInputStream(getBaseDir()+"LicenseKey");
			BufferedReader br = new BufferedReader(new InputStreamReader(fis, encoding));
			String str;
			str = br.readLine();
			if (str != null) {
				LicenseKey = str;
			}
		licenseDate = new Date(Long.parseLong(br.readLine()));
		fis.close();

		}
		catch (Exception e) {
			say("Exception in read LicenseKey. " + e.toString());
			if(e instanceof FileNotFoundException) {
				LicenseThread.generateKey(this);
			}
		}
	}
	
	
	/**
	 * Each line is tab-separated: name, an ignored field, then invisible, running and guest, each
	 * true only when it reads exactly "true". For example, "Chatroom\tfalse\tfalse\ttrue\ttrue"
	 * gives invisible false, running true and guest true. A blank line makes nextToken throw and
	 * ends the read, keeping the servers already loaded.
	 */
	void readServers() {
		try {
			
			FileInputStream fis = new FileInputStream(getBaseDir()+"servers");
			BufferedReader br = new BufferedReader(new InputStreamReader(fis, encoding));
			
			// Cleared only after the file has opened, so a missing file keeps the current servers.
			srv.clear();
			
			Server s;
			String str;
			StringTokenizer st;
			while ((str = br.readLine()) != null) {
				st = new StringTokenizer(str, "\t");
				s = new Server(st.nextToken());
			
				if(st.hasMoreTokens()) {
					st.nextToken();
				}
						
				if(st.hasMoreTokens()) {
					s.invisible = st.nextToken().equals("true");
				}
				
				if(st.hasMoreTokens()) {
					s.running = st.nextToken().equals("true");
				}
				
				if(st.hasMoreTokens()) {
					s.guest = st.nextToken().equals("true");
				}
					
				srv.put(s.name, s);
			}
			fis.close();
		}
		catch (Exception e) {
			err("Exception in read servers. " + e.toString());
		}
	}
	
	
	/**
	 * Each line is "nick<TAB>password<TAB>servers", split at the first and last tab, so a password
	 * may contain tabs. A line with a single tab yields an empty password and everything after the
	 * tab as servers. Lines without a tab are skipped.
	 */
	void readReps() {
		try {
			err("readReps(): concurrent - " + isConcurrentVersion());
			
			FileInputStream fis = new FileInputStream(getBaseDir()+"representatives");
			BufferedReader br = new BufferedReader(new InputStreamReader(fis, encoding));
			String str;
			int num1;
			int num2;
			String nick;
			Representative rep;
			int k = 0;
			while ((str = br.readLine()) != null){
				num1 = str.indexOf("\t");
				num2 = str.lastIndexOf("\t");
				if(num1 == -1 || num2 == -1) continue;			
				nick = str.substring(0,num1).trim();
				rep = new Representative(nick);
				rep.passw = str.substring(num1+1, num2).trim();
				rep.servers = str.substring(num2+1).trim();				
				// k counts every line that has a tab, duplicates included. In the limited build
				// only the first maxReps such lines can add a representative; with 4, the fifth
				// line is dropped. For a duplicate nick, the first entry wins.
				k++;
				if(k <= maxReps || !isConcurrentVersion()) {
					if (!reps.containsKey(nick)){
						reps.put(nick, rep);
					}
				}				
			}
			fis.close();
			
			//profiles:
			File dir = new File(getBaseDir()+"profiles");
			if(dir != null && dir.exists()) {
				String[] files = dir.list();
				for(int i=0; i<files.length; i++) {
					try {
						if(!(new File(getBaseDir()+"profiles", files[i])).isDirectory()) {
							String fname = files[i];
							fis = new FileInputStream(getBaseDir()+"profiles"+File.separator+fname);
							br = new BufferedReader(new InputStreamReader(fis, encoding));
				
							str = br.readLine();
							if (str != null) {
								if (reps.containsKey(fname)){
									rep = (Representative) reps.get(fname);
									rep.descr = str;
												
									String email_str = br.readLine();
									// A profile with only a description line updates descr and
									// leaves the email fields as they were.
									if(email_str == null) {
										fis.close();
										continue;
									}
									rep.email_allowed = email_str.equals("true");
									rep.email_address = br.readLine();					
								}	//rep
								else {
									Customer c = new Customer(fname, str);
									cust.put(fname, c);
								}			
							}
							fis.close();
						}					
					}
					catch(Exception e) {
						err("Exception in read profiles: " + e.toString());
					}
				}// for
			}//dir
			else {
				err("Warning: No profiles found.");
			}
					
		}		
		catch (Exception e) {
			err("Exception in read representatives: " + e.toString());
		}
	}
	
	
	/**
	 * Writes the two lines that readKey expects: the key, then the date as epoch milliseconds.
	 */
	public static void saveLicenseKey() {
		try {
					
			FileOutputStream fos = new FileOutputStream(getBaseDir()+"LicenseKey");
			PrintWriter ps = new PrintWriter(new OutputStreamWriter(fos, encoding));
					
			
			ps.println(LicenseKey);
			ps.println(licenseDate.getTime());
			ps.flush();
			
			fos.close();
		}
		catch(Exception e) {
			say("Exception in save LicenseKey. " + e.toString());
		}
	}
	
	/**
	 * Saves the global settings, licence key, virtual server list and language. Each file is
	 * written independently, so one failure does not stop the others.
	 */
	void saveSettings() {
		
		saveGlobalSetings();
		saveLicenseKey();
		
		try {
			FileOutputStream fos = new FileOutputStream(getBaseDir()+"servers");
			PrintWriter ps = new PrintWriter(new OutputStreamWriter(fos, encoding));
			
			Server serv;
			String s_name;
			Enumeration enumeration = srv.keys();
			while(enumeration.hasMoreElements()) {
				s_name = (String) enumeration.nextElement();
				serv = (Server) srv.get(s_name);
				// The second column is always written as false; readServers skips that column.
				ps.println(s_name+"\t"+false+"\t"+serv.invisible+"\t"+serv.running+"\t"+serv.guest);
			}
			
			ps.flush();
			fos.close();
		}
		catch(Exception e) {
			err("Exception in save servers. " + e.toString());
		}

		try {
			FileOutputStream fos = new FileOutputStream(getBaseDir()+"language");
			PrintWriter ps = new PrintWriter(new OutputStreamWriter(fos, encoding));
						
			ps.println(selected_language);

			ps.flush();
		
			fos.close();
		}
		catch(Exception e) {
		err("Exception in save language. " + e.toString());
		}
					
		
	}
	
	
	/**
	 * Writes every representative except guests, in the same line format readReps parses, so guest
	 * accounts are not persisted.
	 */
	void saveUsers() {
		try {
			FileOutputStream fos = new FileOutputStream(getBaseDir()+"representatives");
			PrintWriter ps = new PrintWriter(new OutputStreamWriter(fos, encoding));
			
			Representative rep;
			String name;
			Enumeration enumeration = reps.keys();
			while(enumeration.hasMoreElements()) {
				name = (String) enumeration.nextElement();
				rep = (Representative) reps.get(name);
				if(!isGuestRep(rep)) {
					ps.println(name+"\t"+rep.passw+"\t"+rep.servers);
				}
			}
			
			ps.flush();			
			fos.close();
		}
		catch(Exception e) {
			err("Exception in save reps. " + e.toString());
		}
	}
	
		
	/**
	 * Writes the three profile lines in the order readReps reads them. The user name becomes the
	 * file name under profiles.
	 */
	void saveProfile(String name, String descr, String allow, String addr) {
		try {			
			FileOutputStream fos = new FileOutputStream(getBaseDir()+"profiles"+File.separator+name);
			PrintWriter ps = new PrintWriter(new OutputStreamWriter(fos, encoding));
			
			ps.println(descr);
			ps.println(allow);
			ps.println(addr);
						
			ps.flush();
			fos.close();						
		}
		catch(Exception e) {
			err("Exception in save profile. " + e.toString());
		} 
	}
		
	
	//used only for rep:
	int getOnlineRepsSize() {
		// Counts representatives flagged online, guests included.
		int k=0;
		Enumeration enumeration = reps.keys();
		while(enumeration.hasMoreElements()) {
			Representative rep = (Representative) reps.get(enumeration.nextElement());
			if(rep.online){
				k++;
			}
		}
		return k;
	}
	
	/**
	 * Writes the four keys that readSMSSettings reads.
	 */
	void saveSMSSetings() {
		try {
			FileOutputStream fos = new FileOutputStream(getBaseDir()+smsSettingsFile);
			PrintWriter ps = new PrintWriter(new OutputStreamWriter(fos, encoding));
			
			ps.println("gateway="+gateway);
			ps.println("provider="+smsProvider);
			ps.println("id="+smsID);
			ps.println("password="+smsPassword);
			
			ps.flush();			
			fos.close();
		}
		catch(Exception e) {
			say("Exception in save SMS: " + e.toString());
		}
	}
		
	/**
	 * Writes every key that readProxySettings understands. The proxy type is saved as a number,
	 * which the reader also accepts. The secret key line is written only in the special edition.
	 */
	void saveProxySetings() {
		try {
			FileOutputStream fos = new FileOutputStream(getBaseDir()+proxySettingsFile);
			PrintWriter ps = new PrintWriter(new OutputStreamWriter(fos, encoding));
			
			ps.println("proxy type="+typeProxy);
			ps.println("proxy host="+proxyHost);
			ps.println("proxy port="+proxyPort);
			
			ps.println("remote access="+rc_access);
			ps.println("remote password="+rc_psw);
			
			ps.println("no_srv message="+no_srv);
			ps.println("no_rep message="+no_rep);
			
			ps.println("testing="+isTestMode);
			ps.println("encoding="+encoding);
			
			if(special_edition) {
				ps.println("secret key="+secret_key);
			}
			
			ps.flush();			
			fos.close();
		}
		catch(Exception e) {
			say("Exception in save proxy: " + e.toString());
		}
	}
	
	/**
	 * Translates typeProxy into JVM system properties. For 1, socksProxySet is "true" and the
	 * SOCKS host and port are set. For 2, proxySet is "true" and the http host and port are set.
	 * For 0, both flags become "false". Host and port properties set earlier are not removed.
	 */
	void applyProxySettings() {
		boolean use_proxy = (typeProxy != 0);
		boolean use_socks = (typeProxy == 1);
		isHTTPConnect = use_proxy && !use_socks;		
		
		Properties sprop = System.getProperties();
		sprop.put("proxySet", ""+(use_proxy && !use_socks));
		if(use_proxy && !use_socks) {
			sprop.put("http.proxyHost", proxyHost);
			sprop.put("http.proxyPort", ""+proxyPort);
		}
		sprop.put("socksProxySet", ""+ (use_proxy && use_socks));
				
		if(use_proxy && use_socks) {
			sprop.put("socksProxyHost", proxyHost);
			sprop.put("socksProxyPort", ""+proxyPort);
		}
		
		if(use_proxy) {
			say("proxy server settings applied: " + proxyHost + ":" + proxyPort + " HTTP: " + isHTTPConnect);
		}
		
		// cgi_string is filled only for an HTTP-style proxy.
		if(isHTTPConnect) {
			cgi_string = "http://www.vendor.example/cgi-bin/PageProducerCGI.exe";
		}
	}
	
	/**
	 * A guest is identified solely by the literal password marker "$guest".
	 */
	public static boolean isGuestRep(Representative rep) {
		return rep.passw.equals("$guest");
	}
	
	/**
	 * Writes one "name<TAB>count" line per virtual server, where count is the number of online
	 * representatives whose currentServer equals that name. Every representative is checked for
	 * every server.
	 */
	public void updateServersList() {
		try {
			FileOutputStream fos = new FileOutputStream(getBaseDir()+"virtual_servers");
			PrintWriter ps = new PrintWriter(new OutputStreamWriter(fos, encoding));
			
			Enumeration server_names = srv.keys();
			while(server_names.hasMoreElements()) {				
				Server serv = (Server) srv.get(server_names.nextElement());
				int reps_in = 0;
				
				Enumeration rep_names = reps.keys();
				while(rep_names.hasMoreElements()) {
					Representative rep = (Representative) reps.get(rep_names.nextElement());
					if(rep.currentServer.equals(serv.name) && rep.online){
						reps_in++;
					}
				}
				
				ps.println(serv.name+"\t"+reps_in);
			}
			ps.flush();
			fos.close();
		
		}
		catch(Exception e) {
			err("Exception in updateServersList: " + e);
		}
	}
	
	
	/**
	 * Returns the bundle text for a key, or the key itself when the bundle is unset or has no
	 * entry. English texts therefore double as keys.
	 */
	public static String getLocalizedString(String in) {
		try {
			return vccBundle.getString(in);
		}
		catch(Exception e) { 
			return in;
		}
	}
	
	
	/**
	 * Maps the seven supported language names to a Locale. Any other name leaves locale as it was
	 * before the call.
	 */
	public void changeLanguage() {
		
		if (selected_language.equals("English")) {
			locale = new Locale("en", "US");
		}
		else if (selected_language.equals("Russian")) {
			locale = new Locale("ru", "RU");
		}
		else if (selected_language.equals("Spanish")) {
			locale = new Locale("es", "ES");
		}
		else if (selected_language.equals("Korean")) {
			locale = new Locale("ko", "KO");
		}
		else if (selected_language.equals("German")) {
			locale = new Locale("de", "DE");
		}

		else if (selected_language.equals("Vietnamese")) {
			locale = new Locale("vt", "VT");
		}
		
		else if (selected_language.equals("Hindi")) {
			locale = new Locale("in", "IN");
		}
		
		// ResourceBundle falls back through the default locale to the base bundle when no exact
		// match exists.
		vccBundle = ResourceBundle.getBundle("international/interface", locale);		
		
		setLocalizedUI();
		
	}
	
	
	/**
	 * Relabels every manager and settings-dialog control from the bundle and needs manager and
	 * manager.gb to exist.
	 */
	public void setLocalizedUI() {
		
		manager.addB.setText(getLocalizedString("Add")+"..");
		manager.editB.setText(getLocalizedString("Edit")+"..");
		manager.copyB.setText(getLocalizedString("Copy")+"..");
		manager.deleteB.setText(getLocalizedString("Delete"));
		manager.statusB.setText(getLocalizedString("Status"));
		manager.globalSettingsB.setText(getLocalizedString("Server Global Settings"));
		manager.serverStatusL.setText(getLocalizedString("Virtual Server Status")+":");
		manager.repsOnlineL.setText(getLocalizedString("Current Reps Online")+":");
		manager.queueL.setText(getLocalizedString("Global Queue")+":");
		manager.queueNoteL1.setText("* "+getLocalizedString("Global Queue is disabled when the"));
		manager.queueNoteL2.setText(getLocalizedString("Virtual Server Settings is set to Local Queue"));
		manager.serversBorder.setTitle(getLocalizedString("Virtual Servers"));
		manager.statusL.setText(getLocalizedString("Running"));
		
		manager.gb.descrL.setText(getLocalizedString("Description")+":");
		manager.gb.descrL1.setText(getLocalizedString("Description")+":");
		manager.gb.globalSrvNoteL.setText(getLocalizedString("this server will be listed in VueChat Global directory"));
		manager.gb.nameL.setText(getLocalizedString("This server name")+":");
		manager.gb.setTitle(getLocalizedString("Global Settings"));
		manager.gb.license_dlg.setTitle(getLocalizedString("License is updating. Please wait"));

		// These localized month names replace entries in the settings dialog's months array.
		manager.gb.months[0] = getLocalizedString("Jan");
		manager.gb.months[1] = getLocalizedString("Feb");
		manager.gb.months[2] = getLocalizedString("Mar");
		manager.gb.months[3] = getLocalizedString("Apr");
		manager.gb.months[4] = getLocalizedString("May");
		manager.gb.months[5] = getLocalizedString("Jun");
		manager.gb.months[6] = getLocalizedString("Jul");
		manager.gb.months[7] = getLocalizedString("Aug");
		manager.gb.months[8] = getLocalizedString("Sep");
		manager.gb.months[9] = getLocalizedString("Oct");
		manager.gb.months[10] = getLocalizedString("Nov");
		manager.gb.months[11] = getLocalizedString("Dec");

		
		manager.gb.usersL.setText(getLocalizedString("Global Representatives List")+":");
		manager.gb.newUserB.setText(getLocalizedString("New User"));
		manager.gb.userPropsB.setText(getLocalizedString("Properties"));
		manager.gb.removeUserB.setText(getLocalizedString("Remove"));
		manager.gb.usernameL.setText(getLocalizedString("Username"));
		manager.gb.pswL.setText(getLocalizedString("Password"));
		manager.gb.commentL.setText(getLocalizedString("Comment"));
		manager.gb.discardB.setText(getLocalizedString("Cancel"));
		
		manager.gb.limitTitleL.setText(getLocalizedString("license limit")+":");
		manager.gb.keyTitleL.setText(getLocalizedString("Current License Key")+":");
		manager.gb.newKeyL.setText(getLocalizedString("New Key")+":");
		manager.gb.updateB.setText(getLocalizedString("Update"));
		manager.gb.dateTitleL.setText(getLocalizedString("last updated")+":");
		manager.gb.useProxyL.setText(getLocalizedString("Use Proxy Server")+":");
		manager.gb.hostL.setText(getLocalizedString("Host")+":");
		manager.gb.portL.setText(getLocalizedString("Port")+":");
		manager.gb.restartL.setText("* "+getLocalizedString("Server must be restarted to apply changes"));
		manager.gb.licenseWaitL.setText(getLocalizedString("Your License now is updating. Please wait")+"...");
		manager.gb.cancelB.setText(getLocalizedString("Cancel"));	
		
		manager.gb.ipAddrL.setText(getLocalizedString("Bind IP Address"));
		manager.gb.remoteCB.setText(getLocalizedString("Allow remote management"));
		manager.gb.remoteL.setText(getLocalizedString("Remote Access Password"));
		
		manager.gb.srvAwayL.setText(getLocalizedString("Servers away message")+":");
		manager.gb.repAwayL.setText(getLocalizedString("Representatives away message")+":");
		
		manager.gb.expL.setText(getLocalizedString("Expiration date")+":");
		
		
		manager.gb.memberL.setText(getLocalizedString("Set as a member of")+":");
		
		
		
		// Tabs are removed and re-added so their titles take the new language. The order of the
		// adds below fixes the tab order.
		manager.gb.tabbedPane.removeAll();
		manager.gb.tabbedPane.add(manager.gb.usersP, getLocalizedString("Users"));
		manager.gb.tabbedPane.add(manager.gb.globalP, getLocalizedString("Global Servers"));
		
		manager.gb.tabbedPane.add(manager.gb.licenseP, getLocalizedString("License"));
		manager.gb.tabbedPane.add(manager.gb.msgP, getLocalizedString("Messages"));
		manager.gb.tabbedPane.add(manager.gb.proxyP, getLocalizedString("Connections"));
		manager.gb.tabbedPane.add(manager.gb.remoteP, getLocalizedString("Remote Control"));
		manager.gb.tabbedPane.add(manager.gb.languageP, getLocalizedString("Languages"));		
		manager.gb.tabbedPane.add(manager.gb.smsP, getLocalizedString("Phone & SMS"));
		
		
		manager.gb.langL.setText(getLocalizedString("Desired language"));
		
		manager.gb.emailL.setText(getLocalizedString("Contact Email"));
		manager.gb.emailL1.setText(getLocalizedString("Contact Email"));
		
		manager.gb.ipAddrL.setText(getLocalizedString("Bind IP Address"));
		manager.gb.portsB.setText(getLocalizedString("Bind Ports")+"..");
		manager.gb.change_addrB.setText(getLocalizedString("Change IP")+"..");		
		
		manager.gb.smsL1.setText(getLocalizedString("VueChat may call representatives by SMS"));
		manager.gb.smsL2.setText(getLocalizedString("if customer signed to chat") + " *");
		manager.gb.smsL3.setText(getLocalizedString("SMS  provider"));
		manager.gb.smsL4.setText(getLocalizedString("Subscriber ID"));
		manager.gb.smsL5.setText(getLocalizedString("Subscriber Password"));
		manager.gb.smsL6.setText("* "+getLocalizedString("The SMS service is paid. Contact VueChat for more info")+".");
		manager.gb.smsLogB.setText(getLocalizedString("Check SMS Log File"));
		manager.gb.logL1.setText(getLocalizedString("Here is the log for SMS function from the file \"sms.log\""));
		manager.gb.logL2.setText("* "+getLocalizedString("Please note that the program empties the log on startup")+".");
		
		manager.gb.globalSrvCB.setText(getLocalizedString("Global Servers mode"));
		manager.gb.globalRepCB.setText(getLocalizedString("Global Reps mode"));
		manager.gb.localCB.setText(getLocalizedString("local representatives"));
		manager.gb.globalCB.setText(getLocalizedString("all representatives"));
		manager.gb.globalRepNoteL.setText(getLocalizedString("makes representatives on other Global Servers visible"));
		
		manager.gb.IP_addressesL.setText(getLocalizedString("IP addresses in use"));
		
		
	}
	
	
	
	/**
	 * Sets the look and feel and refreshes the manager. selected_look is fixed to "Java", so the
	 * cross-platform look and feel is applied.
	 */
	public void changeLook() {
		try {
			String selected_look = "Java";
			String lookClass = UIManager.getSystemLookAndFeelClassName();
			if (selected_look.equals("Java")) {
				lookClass = UIManager.getCrossPlatformLookAndFeelClassName();
			}
			else if (selected_look.equals("Windows")) {
				lookClass = "com.sun.java.swing.plaf.windows.WindowsLookAndFeel";
			}
			else if (selected_look.equals("GTK")) {
				lookClass = "com.sun.java.swing.plaf.gtk.GTKLookAndFeel";
			}
			else if (selected_look.equals("CDE/Motif")) {
				lookClass = "com.sun.java.swing.plaf.motif.MotifLookAndFeel";
			}
		
			UIManager.setLookAndFeel(lookClass);
		
			// Already built components keep the old look unless their tree is updated.
			SwingUtilities.updateComponentTreeUI(manager);
			} 
			catch (Exception exc) {
				err("can't change Look&Feel: " + exc);
			}
	}


	/**
	 * Appends each non-empty line of the ip_addresses file to ip_addresses. Without such a line it
	 * resolves every address of the local host and replaces the list with those that
	 * checkIPAddresses accepts. Returns true only when the file supplied at least one address.
	 */
	public static boolean loadIPAddresses() {
		boolean has_file = false;
		try {
			String local_host = InetAddress.getLocalHost().getHostAddress();
			err("loadIPAddresses(), local_host: " + local_host);
			
			//files:
			try {
				FileInputStream fis = new FileInputStream(getBaseDir() + "ip_addresses");
				BufferedReader br = new BufferedReader(new InputStreamReader(fis, encoding));
				
				String str = null;
				
				while ((str = br.readLine()) != null) {
					if(str.length() > 0) {
						err("IP address loaded: " + str);
						ip_addresses.addElement(str);
						has_file = true;
					}
				}
				fis.close();
			}
			catch(Exception exc) {
				has_file = false;
			}
						
			// Reached when the file is missing, unreadable or has no non-empty line.
			if(!has_file) {
			
				InetAddress[] locals = InetAddress.getAllByName(local_host);
				Vector v = new Vector();
				for(int i=0; i<locals.length; i++) {
					String addr = locals[i].getHostAddress();
					err("local IP detected: " + addr);
					v.addElement(addr);
				}
				ip_addresses = checkIPAddresses(v);
			}
		}
		catch(Exception exc) {
			err("can't load IP addresses: " + exc);
		}
		return has_file;
	}
	
	
	/**
	 * Finds the entry with the same name and server_addr. If found, its description, status and
	 * online flag are copied and its timestamp refreshed; otherwise the new representative is
	 * appended with a fresh timestamp.
	 */
	void refreshGlobalRep(Representative new_rep) {
		int size = global_reps.size();
		Representative found_rep = null;
		for(int i=0; i<size; i++) {
			Representative rep = (Representative) global_reps.elementAt(i);
			if(rep.name.equals(new_rep.name) && rep.server_addr.equals(new_rep.server_addr)) {
				found_rep = rep;
				break;
			}			
		}
		
		if(found_rep != null) {
				found_rep.descr = new_rep.descr;
				found_rep.status = new_rep.status;
				found_rep.online = new_rep.online;
				found_rep.updateDate();
		}
		else {
			global_reps.addElement(new_rep);
			new_rep.updateDate();
		}
		
	}
	
	/**
	 * Entries match on ip plus name. A match copies the remaining fields and refreshes its
	 * timestamp; otherwise the server is appended.
	 */
	void refreshGlobalServer(GlobalServer new_srv) {
		int size = global_servers.size();
		GlobalServer found_srv = null;
		for(int i=0; i<size; i++) {
			GlobalServer srv = (GlobalServer) global_servers.elementAt(i);
			if(srv.ip.equals(new_srv.ip) && srv.name.equals(new_srv.name)) {
				found_srv = srv;
				break;
			}			
		}
		
		if(found_srv != null) {
			found_srv.name = new_srv.name;
			found_srv.email = new_srv.email;
			found_srv.description = new_srv.description;
			found_srv.gateway = new_srv.gateway;
			found_srv.virtualServers = new_srv.virtualServers;
			found_srv.updateDate();
		}
		else {
			global_servers.addElement(new_srv);
			new_srv.updateDate();
		}	
	}
	
	
	
	/**
	 * Resolves a host name or address text to an IP string. On failure it logs and returns "".
	 */
	public static String getIP(String s) 
	{
		String ip = "";
		try {
			InetAddress addr = InetAddress.getByName(s);
			ip = addr.getHostAddress();
		}
		catch(Exception exc) {
			err("can't get IP: " + s + ":" + exc);
		}
		return ip;
	}
		
	
	/**
	 * Sets hostedBaseServer when any bound address resolves to the same IP as baseServerHost, then
	 * returns that field. Each loop resolves both names again.
	 */
	boolean hostBaseServer() 
	{
		boolean hosted = false;
		for(int k=0; k<ip_addresses.size(); k++) {
			String address = (String) ip_addresses.elementAt(k);
			err("address - " + address);
			if(getIP(address).equals(getIP(baseServerHost))) {
				hostedBaseServer = true;
			}
		}
		return hostedBaseServer;
	}
		
	
	
	/**
	 * Persists the current ip_addresses list, then rebinds every dispatcher on the new addresses.
	 */
	void changeAddresses() {
		try {
		//save:
			FileOutputStream fos = new FileOutputStream(getBaseDir()+"ip_addresses");
			PrintWriter ps = new PrintWriter(new OutputStreamWriter(fos, encoding));
			
			for(int k=0; k<ip_addresses.size(); k++) {
				String address = (String) ip_addresses.elementAt(k);
				ps.println(address);
			}
			
			ps.flush();
			fos.close();
		//restart:
			stopDispatchers();
			dispatchers.clear();
			startDispatchers();
		}
		catch(Exception exc) {
			err("can't change Addresses: " + exc);
		}
	}
	
	/**
	 * Decides base_dir and creates whatever is missing: empty representatives, server and log
	 * files, a ports file holding the default port, a servers file with two default virtual
	 * servers, and the profiles and crm directories.
	 */
	static void checkServerFiles() {
		
		try {
			
			// The absolute path of an empty File is the working directory.
			boolean is_standalone = (new File("")).getAbsolutePath().endsWith("ServerPackage");
			
			if(!is_standalone) {
				Properties sprop = System.getProperties();
				String h = (String) sprop.get("user.home");
				if(h != null && !h.equals("")) {
					base_dir = h + File.separator + "vcc_server" + File.separator;
					File hf = new File(base_dir);
					if(!hf.exists()) {
						hf.mkdirs();
					}
				}
			}			
			err("base_dir - " + base_dir);
		
			File f = new File(getBaseDir()+"representatives");
			if(!f.exists()) {
				f.createNewFile();
			}
			
			f = new File(getBaseDir()+"server");
			if(!f.exists()) {
				f.createNewFile();
			}
			
			f = new File(getBaseDir()+logFile);
			if(!f.exists()) {
				f.createNewFile();
			}
			
			f = new File(getBaseDir()+"ports");
			if(!f.exists()) {
				f.createNewFile();
				
				FileOutputStream fos = new FileOutputStream(f);
				PrintWriter ps = new PrintWriter(new OutputStreamWriter(fos, encoding));
				
				ps.println("13200");
				ps.flush();			
				fos.close();
			}
		
			f = new File(getBaseDir()+"servers");
			if(!f.exists()) {
				f.createNewFile();
				FileOutputStream fos = new FileOutputStream(f);
				PrintWriter ps = new PrintWriter(new OutputStreamWriter(fos, encoding));
				// Default virtual servers in readServers' column order: both running and visible,
				// and only Chatroom open to guests.
				ps.println("Customer Service\tfalse\tfalse\ttrue\tfalse");
				ps.println("Chatroom\tfalse\tfalse\ttrue\ttrue");
				ps.flush();			
				fos.close();
			}		
		
			f = new File(getBaseDir()+"profiles");					
			if(!f.exists()) {
				f.mkdir();
			}
			
			f = new File(getBaseDir()+"crm");					
			if(!f.exists()) {
				f.mkdir();
			}
		}
		catch(Exception exc) {
			err("can't check server files: "+exc);
		}
	}
	
		
	
	/**
	 * In light mode, copies the bundled driver jar into base_dir one byte at a time.
	 */
	void saveDriver() {
		
		try {
			
			if(!isLight) return;
			
			ClassLoader cl = getClass().getClassLoader();
			InputStream is = cl.getResourceAsStream("sql_drv_signed.jar");
			err("driver resource OK");
			FileOutputStream fos = new FileOutputStream(getBaseDir()+"sql_drv_signed.jar");
			int b;
			while((b = is.read()) != -1) {
				fos.write(b);
			}
			fos.close();
			is.close();
			
			err("driver saved");
		}
		catch(Throwable exc) {
			err("can't save driver: " + exc);
		}
		
	}
	
	
	/**
	 * Reads the four arrow and button icons from classpath resources into memory. The logo is
	 * first copied into base_dir and then loaded from that file. A failure stops the remaining
	 * loads, and their icons stay empty.
	 */
	public void loadImages() {
		try{
			
			ClassLoader cl = getClass().getClassLoader();
			InputStream is;
			byte[] img_ba;
			
			is = cl.getResourceAsStream("images/left.gif");
			img_ba = new byte[is.available()];
			is.read(img_ba);
			leftIcon = new ImageIcon(img_ba);
			
			is = cl.getResourceAsStream("images/right.gif");
			img_ba = new byte[is.available()];
			is.read(img_ba);
			rightIcon = new ImageIcon(img_ba);
			
			is = cl.getResourceAsStream("images/start.gif");
			img_ba = new byte[is.available()];
			is.read(img_ba);
			startIcon = new ImageIcon(img_ba);
			
			is = cl.getResourceAsStream("images/stop.gif");
			img_ba = new byte[is.available()];
			is.read(img_ba);
			stopIcon = new ImageIcon(img_ba);
			
			FileOutputStream fos = new FileOutputStream(getBaseDir()+"logo_small.gif");
			is = cl.getResourceAsStream("images/logo_small.gif");
			
			int b;
			while((b = is.read()) != -1) {
				fos.write(b);
			}
			fos.close();
			is.close();
			
			logoIcon = new ImageIcon(getBaseDir() + "logo_small.gif");
		}
		catch(Exception exc) {
			err("can't load images: " + exc);
		}
	}
	
	
	/**
	 * The file holds a version line, a count line, then that many records, each consumed by
	 * Customer.read. A mismatched version flags the conflict and stops here.
	 */
	private void loadCRMCustomers() {
			
		try {
			FileInputStream fis = new FileInputStream(getBaseDir()+getCustomersFileName());
			BufferedReader reader = new BufferedReader(new InputStreamReader(fis, encoding));
			String crm_v = reader.readLine();			
			checkCRMVersionConflict(crm_v);
			if(has_crm_conflict) {
				reader.close();
				return;
			}
			
			int len = Integer.parseInt(reader.readLine());
			
			CRM.Customer cust;
			reg_customers.clear();
			for(int i=0; i<len; i++) {				
				cust = CRM.Customer.createNewCustomer();
				cust.read(reader);
				reg_customers.put(cust.login, cust);				
			}			
			reader.close();			
		}
		catch(Exception exc) {
			err("can't load CRM Customers: "+exc);
		}
		
	}
	
	/**
	 * The header line is read but not compared; the load stops only if an earlier loader already
	 * flagged a conflict.
	 */
	private void loadCRMGroups() {
			
		try {
			FileInputStream fis = new FileInputStream(getBaseDir()+getGroupsFileName());
			BufferedReader reader = new BufferedReader(new InputStreamReader(fis, encoding));
			reader.readLine();
			if(has_crm_conflict) {
				reader.close();
				return;
			}			
			int len = Integer.parseInt(reader.readLine());
			Group group;
			reg_groups.removeAllElements();
			for(int i=0; i<len; i++) {				
				group = Group.createNewGroup();
				group.read(reader);
				reg_groups.add(group);				
			}			
			reader.close();			
		}
		catch(Exception exc) {
			err("can't load CRM Groups: "+exc);
		}
		
	}
	
	
	private void loadCRMMeetings() {
		
		try {
			FileInputStream fis = new FileInputStream(getBaseDir()+getMeetingsFileName());
			BufferedReader reader = new BufferedReader(new InputStreamReader(fis, encoding));
			String crm_v = reader.readLine();			
			checkCRMVersionConflict(crm_v);
			if(has_crm_conflict) {
				reader.close();
				return;
			}
			
			int len = Integer.parseInt(reader.readLine());
			Meeting mt;
			reg_meetings.removeAllElements();
			for(int i=0; i<len; i++) {				
				mt = Meeting.createNewMeeting();
				mt.read(reader);
				reg_meetings.add(mt);				
			}			
			reader.close();			
		}
		catch(Exception exc) {
			err("can't load CRM Meetings: "+exc);
		}
		
	}
	
	
	private void loadCRMOrders() {
		
		try {
			FileInputStream fis = new FileInputStream(getBaseDir()+getOrdersFileName());
			BufferedReader reader = new BufferedReader(new InputStreamReader(fis, encoding));
			String crm_v = reader.readLine();			
			checkCRMVersionConflict(crm_v);
			if(has_crm_conflict) {
				reader.close();
				return;
			}
			
			int len = Integer.parseInt(reader.readLine());
			Order odr;
			reg_orders.removeAllElements();
			for(int i=0; i<len; i++) {				
				odr = Order.createNewOrder();
				odr.read(reader);
				reg_orders.add(odr);				
			}			
			reader.close();			
		}
		catch(Exception exc) {
			err("can't load CRM Orders: "+exc);
		}
	}
	
	
	private void loadCRMChatSession() {
	
		try {
			FileInputStream fis = new FileInputStream(getBaseDir()+getChatSessionsFileName());			
			BufferedReader reader = new BufferedReader(new InputStreamReader(fis, encoding));			
			String crm_v = reader.readLine();			
			checkCRMVersionConflict(crm_v);
			if(has_crm_conflict) {
				reader.close();
				return;
			}
			
			int len = Integer.parseInt(reader.readLine());
			ChatSession sess;
			reg_chats.removeAllElements();
			for(int i=0; i<len; i++) {				
				sess = ChatSession.createChatSession();
				sess.read(reader);
				reg_chats.add(sess);				
			}			
			reader.close();			
		}
		catch(Exception exc) {
			err("can't load CRM ChatSessions: "+exc);
		}
	
	}
	
	
	/**
	 * Writes the same layout the loaders read: version, count, then each record. The count comes
	 * from the table size, so it always matches the records that follow. Customers are written in
	 * hashtable order.
	 */
	void saveCRMCustomers() {
		try {			
			FileOutputStream fos = new FileOutputStream(getBaseDir()+getCustomersFileName());
			PrintWriter pw = new PrintWriter(new OutputStreamWriter(fos, encoding));
			
			pw.write(crm_version+"\r\n");
			
			pw.write(reg_customers.size()+"\r\n");
		
			String cust_login;
			CRM.Customer cust;
			Enumeration enumeration = reg_customers.keys();			
			while(enumeration.hasMoreElements()) {				
				cust_login = (String) enumeration.nextElement();
				cust = (CRM.Customer) reg_customers.get(cust_login);				
				cust.write(pw);
				pw.flush();
			}
			
			pw.close();
		}
		catch(Exception exc) {
			err("can't save CRM Customers: "+exc);
		}	
		
	}
	
	void saveCRMGroups() {
		try {			
			FileOutputStream fos = new FileOutputStream(getBaseDir()+getGroupsFileName());
			PrintWriter pw = new PrintWriter(new OutputStreamWriter(fos, encoding));
			
			pw.write(crm_version+"\r\n");		
			
			int num_groups = reg_groups.size();
			pw.write(num_groups+"\r\n");
			Group group;
			for(int i=0; i<num_groups; i++) {
				group = (Group) reg_groups.elementAt(i);
				group.write(pw);
				pw.flush();
			}
			pw.close();
		}
		catch(Exception exc) {
			err("can't save CRM Groups: "+exc);
		}	
		
	}
	
	void saveCRMMeetings() {
		try {			
			FileOutputStream fos = new FileOutputStream(getBaseDir()+getMeetingsFileName());
			PrintWriter pw = new PrintWriter(new OutputStreamWriter(fos, encoding));
			
			pw.write(crm_version+"\r\n");
			
			int num_meetings = reg_meetings.size();
			pw.write(num_meetings+"\r\n");
			Meeting mt;
			for(int i=0; i<num_meetings; i++) {
				mt = (Meeting) reg_meetings.elementAt(i);
				mt.write(pw);
				pw.flush();
			}
			
			pw.close();
		}
		catch(Exception exc) {
			err("can't save CRM Meetings: "+exc);
		}	
		
	}
	
	void saveCRMOrders() {
		try {			
			FileOutputStream fos = new FileOutputStream(getBaseDir()+getOrdersFileName());
			PrintWriter pw = new PrintWriter(new OutputStreamWriter(fos, encoding));
			
			pw.write(crm_version+"\r\n");
			
			int num = reg_orders.size();
			pw.write(num+"\r\n");
			Order odr;
			for(int i=0; i<num; i++) {
				odr = (Order) reg_orders.elementAt(i);
				odr.write(pw);
				pw.flush();
			}
			
			pw.close();
		}
		catch(Exception exc) {
			err("can't save CRM Order: "+exc);
		}	
		
	}
	
	void saveCRMChatSessions() {
		try {			
			FileOutputStream fos = new FileOutputStream(getBaseDir()+getChatSessionsFileName());
			PrintWriter pw = new PrintWriter(new OutputStreamWriter(fos, encoding));
			
			pw.write(crm_version+"\r\n");
			
			int num = reg_chats.size();
			pw.write(num+"\r\n");
			ChatSession odr;
			for(int i=0; i<num; i++) {
				odr = (ChatSession) reg_chats.elementAt(i);
				odr.write(pw);
				pw.flush();
			}
			
			pw.close();
		}
		catch(Exception exc) {
			err("can't save CRM Order: "+exc);
		}	
		
	}
	
	
	/**
	 * Linear search by group name over reg_groups.
	 */
	public boolean containsGroup(String groupName) {
		boolean contains = false;
		Group group;
		int num_groups = reg_groups.size();
		for(int i=0; i<num_groups; i++) {
			group = (Group) reg_groups.elementAt(i);
			if(group.name.equals(groupName)) {
				contains = true;
				break;
			}
		}
		return contains;
	}
	
	
	/**
	 * Matches meetings by id, not by name.
	 */
	public boolean containsMeeting(String mtName) {
		boolean contains = false;
		int num = reg_meetings.size();
		Meeting mt;
		for(int i=0; i<num; i++) {
			mt = (Meeting) reg_meetings.elementAt(i);
			if(mt.id.equals(mtName)) {
				contains = true;
				break;
			}
		}
		return contains;
	}

	public boolean containsOrder(String odrName) {
		boolean contains = false;
		int num = reg_orders.size();
		Order odr;
		for(int i=0; i<num; i++) {
			odr = (Order) reg_orders.elementAt(i);
			if(odr.id.equals(odrName)) {
				contains = true;
				break;
			}
		}
		return contains;
	}

	
	public boolean containsSession(String id) {
		boolean contains = false;
		int num = reg_chats.size();
		ChatSession sess;
		for(int i=0; i<num; i++) {
			sess = (ChatSession) reg_chats.elementAt(i);
			if(sess.id.equals(id)) {
				contains = true;
				break;
			}
		}
		return contains;
	}
	
	/**
	 * Removes only the first session with this id. A miss is logged as a warning.
	 */
	public void removeSession(String id) {
		int ind = -1;
		ChatSession sess;
		int num_chats = reg_chats.size();
		for(int i=0; i<num_chats; i++) {
			sess = (ChatSession) reg_chats.elementAt(i);
			if(sess.id.equals(id)) {
				ind = i;
				break;
			}
		}
		
		if(ind != -1) {
			reg_chats.removeElementAt(ind);
		}
		else {
			err("Warning: Can't find ChatSession to delete: " + id);
		}
	}
	
	
	
	/**
	 * Removes only the first group with this name. A miss is logged as a warning.
	 */
	public void removeGroup(String groupName) {
		int ind = -1;
		int num_groups = reg_groups.size();
		Group group;
		for(int i=0; i<num_groups; i++) {
			group = (Group) reg_groups.elementAt(i);
			if(group.name.equals(groupName)) {
				ind = i;
				break;
			}
		}
		
		if(ind != -1) {
			reg_groups.removeElementAt(ind);
		}
		else {
			err("Warning: Can't find group to delete: " + groupName);
		}
	}
	
	
	
	/**
	 * Each name is relative to base_dir. While has_crm_conflict is set, the names carry a "_1"
	 * suffix, so CRM saves leave the unmatched files untouched.
	 */
	public String getCustomersFileName() {
		
		if(this.has_crm_conflict) {
			return "crm/customers_1";
		}
		return "crm/customers";
	}
	
	
	public String getGroupsFileName() {
		if(this.has_crm_conflict) {
			return "crm/groups_1";
		}
		return "crm/groups";
	}
	
	/**
	 * Meetings are stored in the file named contacts.
	 */
	public String getMeetingsFileName() {
		if(this.has_crm_conflict) {
			return "crm/contacts_1";
		}
		return "crm/contacts";
	}
	
	
	public String getOrdersFileName() {
		if(this.has_crm_conflict) {
			return "crm/orders_1";
		}
		return "crm/orders";
	}
	
	public String getChatSessionsFileName() {
		if(this.has_crm_conflict) {
			return "crm/chats_1";
		}
		return "crm/chats";
	}
	
	
	/**
	 * Compares the header exactly with crm_version. A mismatch sets the sticky conflict flag and
	 * shows a modal error, so a single load can show several dialogs. A null header throws, and
	 * the calling loader catches and logs it.
	 */
	public void checkCRMVersionConflict(String v) {
		
		if(!v.equals(crm_version)) {
			has_crm_conflict = true;
			JOptionPane.showMessageDialog(null, "The version of your CRM database is not supported.\n"
				+"Database can't be loaded.\n"
				+"Contact VueChat Development group to fix.",
				"Can't load CRM database: version conflict", JOptionPane.ERROR_MESSAGE);
		}
	
	}
	
	
	/**
	 * Static, so it counts calls across every instance.
	 */
	private static int update_cnt = 0;
	
	/**
	 * Synchronized on this server. A name may be both a representative and a profile customer, and
	 * then both entries are marked online.
	 */
	public synchronized void updateSenderOnline(String name) {
		
		update_cnt++;
		try {
			if(name == null) {
				err("ERR: cant updateSenderOnline() - null");
				return;
			}
			
			boolean found = false;
			
			if(reps.containsKey(name)) {
				updateOnline((Chatter) reps.get(name));
				found = true;
			}
			if(cust.containsKey(name)) {
				updateOnline((Chatter) cust.get(name));
				found = true;
			}
			
			if(!found) {
				err("Warning: can't find to restore user: "+name);
			}
		}
		catch(Exception exc) {
			addToLog("ERR UpdateSenderOnline: "+exc);
		}
	}
	
	
	/**
	 * Logs only when a user goes from offline to online, then refreshes the user's timestamp.
	 */
	private void updateOnline(Chatter sender) throws Exception {
		if(!sender.online) {			
			err("restore to online: " + sender.name);
		}
		sender.online = true;			
		sender.updateDate();
	}
	
	
	public static String getBaseDir() {
		return base_dir;
	}
	
	
	public static Vector checkIPAddresses(Vector addresses) {
	
		Vector valid_addresses = new Vector();
	
		for(int i=0; i<addresses.size(); i++) {
			String address = (String) addresses.elementAt(i);
			say("checking IP:" + address);
		//local:
			if(!address.startsWith("127.") && !address.startsWith("10.")  && 
			!address.matches("172\\.(1[6-9]|2[0-9]|3[01])\\..*") && !address.startsWith("192.168.")) {
				valid_addresses.addElement(address);
			}
		}
	
	//alert:
		if(valid_addresses.size() != addresses.size()) {
			JTextArea aboutTA = new JTextArea();
			aboutTA.setEditable(false);
			aboutTA.setFont(new java.awt.Font("Dialog", Font.PLAIN, 11));
			
			aboutTA.setText(
					getLocalizedString("One or more TCP/IP addesses for your server was rejected.\n"+
					"Please note that you can run server on local addresses (for example: localhost),\n"+
					"but this may cause connection problems for your users.\n"+
					"Please check the list of IP addresses in Server Global Settings/Connections"));

			JOptionPane.showMessageDialog(null, aboutTA, getLocalizedString("Could not start Server on local IP addresses"), JOptionPane.WARNING_MESSAGE);
		}
		return valid_addresses;
	
	}
	
	/**
	 * Counts the virtual servers whose running flag is set.
	 */
	public int countRunningServers() {
		int count = 0;
		Enumeration server_names = this.srv.keys();
		while(server_names.hasMoreElements()) {
			Server serv = (Server) srv.get(server_names.nextElement());
			if(serv.running) {
				count++;
			}
		}
		return count;
	}
	
	
	/**
	 * Synchronized so that each message's block of SMS log lines, from the "+++" marker to the
	 * blank line, stays together. Returns true only when the library reports success. Throwable is
	 * caught, so any failure is logged and reported as not sent.
	 */
	public synchronized boolean sendSMS(String phone, String customer_name) {
	
		boolean sent = false;
		
		updateSMSLog("+++");
		
		try {			
			updateSMSLog("Sending SMS Message to # "+phone+" using provider "+smsProvider+".");
			
			if(this.smsProvider.equals("None")) {
				updateSMSLog("Could not send. The SMS provider is not specified.");
			}
			else {					
				SMS sms = new SMS();
				sms.setSubscriberID(smsID);
				sms.setSubscriberPassword(smsPassword);
				sms.setMsgPin(phone);
				sms.setMsgFrom("VueChat");
				sms.setMsgCallback("+1 555 010 0000");				
				sms.setMsgText("Customer "+customer_name+" has joined to chat with you.");
				
				//proxy:
				if(typeProxy == 2) {
					sms.setProxyType(1);
				}
				else if(typeProxy == 1) {
					sms.setProxyType(2);
				}
				
				if(typeProxy != 0) {
					sms.setProxyServer(proxyHost);
					sms.setProxyPort(proxyPort);
				}			
							
				sms.msgSend();
								
				if(sms.isSuccess()) {
					updateSMSLog("SMS Message was successfully sent.");
					sent = true;
				}
				else {
					updateSMSLog("SMS Message was not sent.");
					updateSMSLog("Error Code: "+sms.getErrorCode());
					updateSMSLog("Error Description: "+sms.getErrorDesc());
				}					
			}				
		}
		catch(Throwable exc) {
			err("can't send SMS: " + exc.toString());
		}
		updateSMSLog("");		
		return sent;
	}
	
	
	/**
	 * True when addr resolves to the same IP as any bound address. Each address is resolved on
	 * every call.
	 */
	public boolean isLocalAddress(String addr) {		
		boolean isLocal = false;
		for(int k=0; k<ip_addresses.size(); k++) {
			String local_address = (String) ip_addresses.elementAt(k);
			if(compareIP(local_address, addr)) {
				isLocal = true;
			}
		}
		return isLocal;
	}
	
	
	/**
	 * Both sides are resolved to IP strings. Two failed resolutions both give "", and the length
	 * test stops them from counting as equal.
	 */
	static boolean compareIP(String adr1, String adr2) {
		String ip_1 = getIP(adr1);
		String ip_2 = getIP(adr2);
			
		return ip_1.equals(ip_2) && ip_1.length() > 0;
	}
	
	
	/**
	 * Asks every chat room to drop the user. An exception ends the loop and is logged.
	 */
	public void removeFromChatRooms(Chatter user) {
		try {
			Enumeration enumeration = chatrooms.keys();
			String key;
			while(enumeration.hasMoreElements()) {
				key = (String) enumeration.nextElement();
				((ChatRoom) chatrooms.get(key)).exitUser(user);
			}			
		}
		catch(Exception exc){
			err("removeFromChatRooms: "+exc);
		}
	}
	
	
	static String reportMailHost = "mail.vendor.example";

	/**
	 * Sends the given text as an automatic report through reportMailHost to fixed recipients.
	 * Failures are logged and never thrown.
	 */
	public static void sendReportEmail(String msg) {
		
		try {
			
			OMTSmtpClient smtp = new OMTSmtpClient(reportMailHost);
			smtp.setFrom("auto@vendor.example");
			smtp.setTo("support@vendor.example,info@vendor.example");
			smtp.setSubject("Automatic Report");
			smtp.setBody(msg);
			smtp.send();
			
			err("License Email was sent");			
		}
		catch(Exception e) {
			err("sendReportEmail: " + e.getMessage());
		}
	}
	
}
