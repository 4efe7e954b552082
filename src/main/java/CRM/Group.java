package CRM;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * One CRM record, kept in its CRM file and sent over the socket as one line per field.
 */
public class Group {
	public String name = "";

	public static Group createNewGroup() {
		return new Group();
	}

	public void read(BufferedReader reader) throws IOException {
		name = reader.readLine();
	}

	public void write(PrintWriter pw) {
		pw.write(name+"\r\n");
	}
}
