package NorleNex;

import java.io.PrintWriter;
import java.util.Vector;

// Server-side chat room
// supports bulk (grouped) sending of messages
public class ChatRoom{

	String id;
	Chatter owner;
	boolean running = true;

	Vector messages = new Vector();
	Vector users = new Vector();

	public ChatRoom(String n, Chatter c)
	{
		id = n;
		owner = c;
	}

	// sends users connected to chat room
	public void sendUsers(PrintWriter pw)
	{
		pw.println(""+users.size());
		for(int i=0; i<users.size(); i++)
		{
			Chatter c = (Chatter)users.elementAt(i);
			pw.println(c.getId());
		}
		pw.flush();
	}

	// adds new message to queue
	public void addText(ChatMessage msg)
	{
		messages.addElement(msg);
	}

	// sends messages since index of arriving from client
	public void sendMessages(PrintWriter pw, String sinceStr)
	{
		try{
			int last = Integer.parseInt(sinceStr);
			int num_to_send = messages.size()-last;
			pw.println(""+num_to_send);
			for(int i=last; i<last+num_to_send; i++)
			{
			
				ChatMessage msg = (ChatMessage)messages.elementAt(i);
				ChatMessage.writeMessage(pw, msg);
			}
			pw.flush();
		}catch(Exception exc)
		{
			CSServer.err("ChatRoom.SendMessages: " + exc);
			return;
		}

		
		
	}

	// user is entered the room
	public void enterUser(Chatter c)
	{
		if(!Chatter.hasUser(c, users))
			users.addElement(c);
	}

	// user exit from room
	public void exitUser(Chatter c)
	{
		Chatter.removeUser(c, users);
	}

}
