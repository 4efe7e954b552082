package CRM;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * One CRM record, kept in its CRM file and sent over the socket as one line per field.
 */
public class ChatSession {
	public String id = "";

	public static ChatSession createChatSession() {
		return new ChatSession();
	}

	public void read(BufferedReader reader) throws IOException {
		id = reader.readLine();
	}

	public void write(PrintWriter pw) {
		pw.write(id+"\r\n");
	}
}
