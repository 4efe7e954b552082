package CRM;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * One CRM record, kept in its CRM file and sent over the socket as one line per field.
 */
public class Customer {
	public String login = "";
	public String password = "";

	public static Customer createNewCustomer() {
		return new Customer();
	}

	public void read(BufferedReader reader) throws IOException {
		login = reader.readLine();
		password = reader.readLine();
	}

	public void write(PrintWriter pw) {
		pw.write(login+"\r\n");
		pw.write(password+"\r\n");
	}
}
