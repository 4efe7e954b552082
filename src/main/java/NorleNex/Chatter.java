/*
 * Represents a chat user identified by the string ip##name, and equals, hasUser and removeUser all
 * compare users on that string. createById parses the same form back; text with no separator
 * becomes a name-only user, and an address part of "null" becomes no address. Each user has a
 * message queue that getMessages empties in one step. The lastChecked timestamp lets callers find
 * idle users through isOutOfDate.
 */
package NorleNex;

import java.util.Date;
import java.util.Vector;

public class Chatter
{

	String name;
	boolean online = false;
	Vector messages = new Vector();
	private Date lastChecked = new Date();
	String servers =""; // chatter relates to servers (ids)
	String currentServer = ""; // current server, in which chatter is online
	String ipAddress; // address of user

	public Chatter(String n)
	{
		name = n;
	}

	public Chatter(String n, String ip)
	{
		name = n;
		ipAddress = ip;
	}

	void updateDate()
	{
		lastChecked.setTime(System.currentTimeMillis());
	}

	public void addMessage(Message msg)
	{
		messages.addElement(msg);
	}

	public Message[] getMessages()
	{
		int size = messages.size();
		Message[] ma = new Message[size];
		for(int i=0; i<size; i++)
		{
			ma[i] = (Message)messages.elementAt(i);
		}
		// The queue is cleared after it is copied, so each message is handed out only once.
		messages.removeAllElements();
		return ma;
	}

	public boolean isOutOfDate(long time)
	{
		return(System.currentTimeMillis()-lastChecked.getTime()>time);
	}

	public long getTime()
	{
		return lastChecked.getTime();
	}

 	// unique id for chatter
	public String getId()
	{
		return getId(this);
	}

	public boolean equals(Chatter u)
	{
		return getId().equals(u.getId());
	}

	public static String getId(Chatter user)
	{
		// A null ipAddress turns into the text "null", e.g. name x with no address gives null##x,
		// which createById maps back to a null address.
		return new StringBuffer(""+user.ipAddress).append("##").append(user.name).toString();
	}

	public static Chatter createById(String id)
	{
		int ind = id.indexOf("##");
		if(ind==-1)
			return new Chatter(id);
		String addr = id.substring(0, ind);
		String name = id.substring(ind+2);
		return new Chatter(name, addr.equals("null")? null : addr);
	}

	public String toString()
	{
		return getId();
	}


	public static boolean hasUser(Chatter user, Vector users)
	{
		int size = users.size();
		for(int i=0; i<size; i++)
		{
			Chatter u = (Chatter)users.elementAt(i);
			if(u.equals(user))
				return true;
		}
		return false;
	}

	public static void removeUser(Chatter user, Vector users)
	{
		int size = users.size();
		for(int i=0; i<size; i++)
		{
			Chatter u = (Chatter)users.elementAt(i);
			if(u.equals(user))
			{
				// Only the first match is removed, and the break also stops the loop from reading
				// past the now shorter vector.
				users.removeElementAt(i);
				break;
			}
		}
	}
}
