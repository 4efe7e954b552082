/*
 * Describes a remote global server and the virtual servers it hosts. lastChecked is refreshed by
 * updateDate and read by the supervisor to find stale entries.
 */
package NorleNex;

import java.util.Date;
import java.util.Vector;

public class GlobalServer{

	

	Vector virtualServers = new Vector();
	
	String name = "";
	String email = "";
	String description = "";
	String ip = "";
	String gateway  = "";
	Date lastChecked = new Date();

	void updateDate()
	{
		lastChecked.setTime(System.currentTimeMillis());
	}

	
}
