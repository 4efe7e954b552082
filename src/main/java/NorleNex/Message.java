/*
 * Holds one chat message's sender, position, recipient and text; the short constructor uses
 * position "0".
 */
package NorleNex;

public class Message{

	String sender;
	String pos;
	String rcpt;
	String text;
	String session_id = "";

	public Message(String s, String p, String r, String t){
		sender = s;
		pos = p;
		rcpt = r;
		text = t;
	}	
	
	public Message(String s, String r, String t){
		this(s, "0", r, t);
	}	
	
}
