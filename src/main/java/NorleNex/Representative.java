/*
 * Extends Chatter with a representative's settings: account mode, password, status, contact email,
 * session protection and voice and video endpoints. A snapshot image is held as bytes. Every field
 * has a non-null default.
 */
package NorleNex;

public class Representative extends Chatter{

	// mode
	public static final int HOME_USER = 5901;
	public static final int CORPORATE_USER = 5902;
	int mode = HOME_USER;

	String descr ="";

	// Representative's password
	String passw="";
	
	String status = "available";
	String waitText = "";
	String server_addr ="";

	/**
	 * Empty by default, so code reading it needs no null check.
	 */
	byte[] snapshotData = new byte[0];

	boolean email_allowed = false;
	String email_address = "";

	boolean protectSession = false;	
	String sessionPassword = "";
	
	String voice_rtp_host = "";
	String video_rtp_host = "";
	
	int voice_rtp_port = 0;
	int video_rtp_port = 0;
	
	boolean allow_calls = true;
	
	boolean allow_reach = true;
	
	String phone = "";

	public Representative(String n){
	 super(n);
	}
}
