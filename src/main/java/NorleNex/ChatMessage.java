/*
 * Carries one chat event (a type code, a text value, a chat id and the sending Chatter) and writes
 * it as four lines: chat id, type number, value with newlines turned into '|', and sender id.
 * readMessage reads the same four lines in the same order, turns '|' back into newlines and
 * rebuilds the sender with Chatter.createById. The writers and the reader must therefore keep the
 * same line order.
 */
package NorleNex;

import java.io.BufferedReader;
import java.io.PrintStream;
import java.io.PrintWriter;

public class ChatMessage{
	
	public static final int  TextAdd_Message = 5001;
	public static final int  TextGet_Message = 5002;
	public static final int  Enter_Message = 5003;
	public static final int  Exit_Message = 5004;
	public static final int  Create_Message = 5005;
	public static final int  Close_Message = 5006;
	public static final int  UsersGet_Message = 5007;

	public int msg_type;
	public String msg_value;	
	/**
	 * Stays "no ID" unless the caller sets it or readMessage fills it from the stream.
	 */
	public String chat_id = "no ID";
	public Chatter sender;


	public ChatMessage()
	{
	}

	public ChatMessage(int type, String val, Chatter u)
	{
		msg_type = type;
		msg_value = val;
		sender = u;		
	}

	public void sendToStream(PrintStream ps)
	{
		writeMessage(ps, this);
	}

	public static ChatMessage readMessage(BufferedReader br) throws Exception
	{
		ChatMessage msg = new ChatMessage();

		msg.chat_id = br.readLine();
		msg.msg_type = Integer.parseInt(br.readLine());
		// A '|' typed in the original text also comes back as a newline, because the encoding has
		// no escape for it.
		msg.msg_value = br.readLine().replace('|', '\n');
		msg.sender = Chatter.createById(br.readLine());
		return msg;
	}

	public static void writeMessage(PrintStream ps, ChatMessage msg)
	{
		ps.println(msg.chat_id);
		ps.println("" + msg.msg_type);
		ps.println(msg.msg_value.replace('\n', '|'));
		ps.println(msg.sender.getId());
		ps.flush();
	}

	public static void writeMessage(PrintWriter pw, ChatMessage msg)
	{
		pw.println(msg.chat_id);
		pw.println("" + msg.msg_type);
		pw.println(msg.msg_value.replace('\n', '|'));
		pw.println(msg.sender.getId());
		pw.flush();
	}
}
