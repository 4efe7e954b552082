/*
 * Validates a license key against a remote MySQL table on a background thread, then fills the
 * license dialog's labels and sets the server's representative limit. run loads the JDBC driver
 * and records the current date. It then either skips the check, granting four users, or calls
 * checkLicense. checkLicense reads the key's row, stamps a first-use date if none is set, and
 * derives an expiry from today plus the stored period. The resulting user count becomes
 * CSServer.maxReps. generateKey separately creates a random trial key, inserts it with four users
 * and a 30-day period, and saves it as the server's key.
 */
package NorleNex;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;
import java.util.Random;

import javax.swing.JOptionPane;

public class LicenseThread extends Thread {

	private String key = "";
	/**
	 * Filled from the Users column by checkLicense, or set to 4 when checking is off; run copies
	 * it into CSServer.maxReps.
	 */
	private int users;
	/**
	 * Number of days from the Period column, added to today's date to form the expiry.
	 */
	private int days;
	
	/**
	 * Stays null unless checkLicense reaches the expiry calculation; run then shows "No Expiration
	 * Date" instead of a date.
	 */
	Calendar exp_cal;
	/**
	 * Both date fields are set at the start of run, before checkLicense, which reads them.
	 */
	Date cur_date;

	String cur_date_str;
	GlobalEdit gb;
	/**
	 * Source of the ten random digits in generated keys.
	 */
	static Random random = new SecureRandom();

	static String mysql_addr = "203.0.113.10:3306/vuechatcs";
	
	static String mysql_login = "root";
	static String mysql_psw = "";
	
	public LicenseThread(GlobalEdit globalEdit, String licenseKey){
		gb = globalEdit;
		key = licenseKey;
	}
	
	public void run(){
		try{
			// The driver must be registered before checkLicense opens a connection. A failure here
			// jumps to the catch block, skipping all label updates, but the dialog is still hidden
			// and reps are still read.
			loadDriver(gb.manager.server);
			CSServer.err("LicenseThread: driver loaded.");
			boolean license_valid = false;

			Calendar cur_cal = Calendar.getInstance();
			cur_date = cur_cal.getTime();
			cur_date_str = getStrDate(cur_cal);
			
			// With checking disabled, the key counts as valid with four users and no expiry date.
			if(!CSServer.check_license){
				license_valid = true;
				users = 4;
			}	
			else
				license_valid = checkLicense();	
				
			// The notice appears only when a valid key differs from the stored one, and the
			// license date is reset to now in that case.
			if(license_valid && !key.equals(CSServer.LicenseKey)){				
				CSServer.licenseDate = new Date();				
				Object options[] = {"Close"};
				JOptionPane.showOptionDialog(gb, CSServer.getLocalizedString("The License has been updated."),
								"License Key Updated", JOptionPane.DEFAULT_OPTION, JOptionPane.PLAIN_MESSAGE,
								null, options, options[0]);			
			}
			// The entered key is stored and settings are saved whether or not it validated.
			CSServer.LicenseKey = key;
			gb.manager.server.saveSettings();
			
			if(license_valid){
				gb.expL.setText(CSServer.getLocalizedString("Expiration date"));				
				if(exp_cal!=null)
					gb.expDateL.setText(gb.getDateStr(exp_cal.getTime()));
				else
					gb.expDateL.setText("No Expiration Date");
				CSServer.maxReps = users;

				if(CSServer.special_edition){
					CSServer.maxReps = 5000;
					gb.limtL.setText("SPECIAL EDITION");
					gb.expL.setText("SPECIAL EDITION");
					gb.expDateL.setText("");
				}
				else if(CSServer.maxReps >= 1000){
					gb.limtL.setText(CSServer.getLocalizedString("UNLIMITED USERS VERSION"));
				} 
				else{
					gb.limtL.setText(new StringBuffer(String.valueOf(CSServer.maxReps)).append(" ").append(CSServer.getLocalizedString("online representatives")).toString());
				}
			}
			else{
				// An invalid or expired key falls back to four representatives.
				CSServer.maxReps = 4;				
				
				gb.limtL.setText("Free 4-users License");
				gb.expL.setText("Free 4-users License");
				gb.expDateL.setText("");
				
				JOptionPane.showMessageDialog(gb, "Your License period is expired.\nYou may continue using VueChat but for non-commercial purposes only.",
																					 "This License is expired", JOptionPane.WARNING_MESSAGE);
			}
			gb.keyL.setText(key);
			gb.dateL.setText(gb.getDateStr(CSServer.licenseDate));
			gb.keyTF.setText("");
			
		}catch(Exception exc){
			// An SQLException rethrown by checkLicense lands here, after its own error dialog.
			CSServer.err("run LicenseThread Exception: ".concat(String.valueOf(String.valueOf(exc.toString()))));
		}
		
		// Runs after both success and failure, so the dialog always closes and the representatives
		// are reloaded.
		gb.license_dlg.setVisible(false);
		gb.manager.server.readReps();		
	}
	
	/**
	 * Special editions return true even after a non-SQL exception or Error, since those are only
	 * logged. An SQLException is rethrown after a dialog, so that early return is not reached
	 * then.
	 */
	private boolean checkLicense() throws SQLException {
		boolean b = false;		
		try {			
			Properties props = new Properties();
			props.setProperty("user", mysql_login);
			props.setProperty("password", mysql_psw);
			Connection con = DriverManager.getConnection("jdbc:mysql://".concat(String.valueOf(String.valueOf(mysql_addr))), props);
			String sel_query = "SELECT Initialized, Users, Period FROM license_keys WHERE KeyValue = ?";
			PreparedStatement stmt = con.prepareStatement(sel_query);
			stmt.setString(1, key);
			ResultSet rs = stmt.executeQuery();
			// A key with no matching row makes the column reads below fail, which is handled by
			// the catch block.
			rs.next();
			String date = rs.getString(1);
			users = Integer.parseInt(rs.getString(2));
			days = Integer.parseInt(rs.getString(3));
			rs.close();			
			// "0000-00-00" marks a key never used; the first check writes today's date into it.
			if(date.equals("0000-00-00")) {
				String upd_cmd = "UPDATE license_keys SET Initialized = ? WHERE KeyValue = ?";
				PreparedStatement upd_stmt = con.prepareStatement(upd_cmd);
				upd_stmt.setString(1, cur_date_str);
				upd_stmt.setString(2, key);
				rs = upd_stmt.executeQuery();
				rs.close();
				CSServer.err("the date is updated");
			}
			exp_cal = Calendar.getInstance();			
			// The y-m-d string from getStrDate becomes y/m/d for the legacy Date parser, so the
			// expiry starts at today's midnight. With days 30 it lies after now and is valid; with
			// days 0 it is midnight today, before now, so invalid.
			exp_cal.setTime(new java.util.Date(cur_date_str.replace('-', '/')));			
			// Field 5 is the day of month; add rolls over month and year ends.
			exp_cal.add(5, days);
			Date exp_date = exp_cal.getTime();				
			if(exp_date.after(cur_date))
				b = true;
			CSServer.err("license valid: ".concat(String.valueOf(b)));
		} catch(Exception exc) {
			CSServer.err("check License Exception: ".concat(String.valueOf(String.valueOf(exc.toString()))));
			if(exc instanceof SQLException){
				if(CSServer.check_license)
					JOptionPane.showMessageDialog(gb, "Can not check your License Key, please contact VueChat.",
																		"We can not check your License Key", JOptionPane.ERROR_MESSAGE);
				throw new SQLException("trown from Checking License");
			}		
		}catch(Error err) {
			CSServer.err("LicenseThread Error: ".concat(String.valueOf(String.valueOf(err.toString()))));
		}
		if(CSServer.special_edition)
			return true;
		else
			return b;
	}

	/**
	 * Fields 1, 2 and 5 are year, month and day of month. Month is zero-based, hence the +1, and
	 * there is no zero padding, so March 7 ends in "-3-7".
	 */
	public static String getStrDate(Calendar cal) {
		return new String(String.valueOf(String.valueOf(new StringBuffer(String.valueOf(String.valueOf(cal.get(1)))).append("-").append(cal.get(2) + 1).append("-").append(cal.get(5)))));
	}

	/**
	 * A report email is sent before any other step. The repeat check is skipped when the local
	 * address is the loopback 127.0.0.1.
	 */
	public static void generateKey(CSServer srv) {
		try{
			String host = InetAddress.getLocalHost().getHostAddress();		
			String reportMessage=String.valueOf(String.valueOf((new StringBuffer("The VueChat Server,\r\n")).append(srv.email).append(" [").append(host).append("]\r\nhas generated the License Key.\r\nSincerely,\r\nVueChat")));
			CSServer.sendReportEmail(reportMessage);
			boolean repeated = false;
			
			if(!host.equals("127.0.0.1"))
				repeated = checkRepeated(srv, host);
			if(repeated){
				JOptionPane.showMessageDialog(null,
																		CSServer.getLocalizedString("You can't initialize new free trial license.\nPlease contact VueChat Representatives at \n http://www.bluetech.com/cs.html \n"),
																		"Your trial period is over", JOptionPane.WARNING_MESSAGE);
				return;
			}
						
			// Prefix plus ten digits, each 0–9 from the absolute value of nextInt modulo 10, gives
			// a 16-character key.
			String key_value = "65-04-";
			for(int i = 0; i < 10; i++)
				key_value = String.valueOf(String.valueOf(key_value)).concat(String.valueOf(String.valueOf(("").concat(String.valueOf(String.valueOf(Math.abs(random.nextInt() % 10)))))));
			CSServer.err("new key generated: ".concat(String.valueOf(String.valueOf(key_value))));
			loadDriver(srv);
			Calendar cur_cal = Calendar.getInstance();		
			Date cur_date = cur_cal.getTime();
			String cur_date_str = getStrDate(cur_cal);
			Properties props = new Properties();
			props.setProperty("user", mysql_login);
			props.setProperty("password", mysql_psw);
			Connection con = DriverManager.getConnection("jdbc:mysql://".concat(String.valueOf(String.valueOf(mysql_addr))), props);
			Statement stmt = con.createStatement();
			String upd_cmd = String.valueOf(String.valueOf((new StringBuffer("INSERT INTO license_keys (KeyValue,Users,Initialized,Period) VALUES ('")).append(key_value).append("', 4, 0, 30);")));
			ResultSet rs = stmt.executeQuery(upd_cmd);
			rs.close();		
			CSServer.LicenseKey = key_value;
			CSServer.licenseDate = new Date();
			CSServer.saveLicenseKey();		
			CSServer.say("new License Key saved.");

		}catch(Exception exc){
			CSServer.err("LicenseKey INSERT: ".concat(String.valueOf(String.valueOf(exc.toString()))));
		}
	}

	public static boolean checkRepeated(CSServer srv, String host){
		return false;
	}

	private String getWorldTime() {
		String t = null;
		try {
			Socket socket = new Socket("ntp.colocall.net", 13);
			BufferedReader br = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			t = br.readLine();
			socket.close();
		} catch(Exception exc) {
            CSServer.say("World Time Exc: ".concat(String.valueOf(String.valueOf(exc.toString()))));
		}
		return t;
	}

	/**
	 * Builds a loader for sql_driver.jar, resolved against the working directory, or returns null
	 * if that fails.
	 */
	static JarClassLoader createJARLoader() {
		try {
			String jar_file = "sql_driver.jar";
			return new JarClassLoader(new URL("file:".concat(String.valueOf(String.valueOf(jar_file)))));
		} catch(Throwable exc) {
            CSServer.say("can't create JarLoader: ".concat(String.valueOf(String.valueOf(exc))));
		}
		return null;
	}

	/**
	 * Loads the driver class through CSServer's class loader, then Class.forName initialises it,
	 * which registers it with DriverManager.
	 */
	static void loadDriver(CSServer serv) throws Exception {

		java.lang.ClassLoader jar_loader = serv.getClass().getClassLoader();
		Class driverClass = null;
		driverClass = jar_loader.loadClass("org.gjt.mm.mysql.Driver");
		Class.forName("org.gjt.mm.mysql.Driver");
	}

}
