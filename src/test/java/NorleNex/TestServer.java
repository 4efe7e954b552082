package NorleNex;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts one CSServer for all tests, with a temporary home as its base dir and test mode on,
 * and sends protocol commands to it the way a client does: one command per connection.
 */
class TestServer {
	static final int PORT = 13299;
	static CSServer server;
	static File baseDir;

	static synchronized CSServer get() throws Exception {
		if (server == null) {
			File home = Files.createTempDirectory("vcc_home").toFile();
			System.setProperty("user.home", home.getPath());
			baseDir = new File(home, "vcc_server");
			baseDir.mkdirs();
			write("global", "server name=Test\nserver email=test@example.org\ndescription=test server\n");
			write("ip_addresses", "127.0.0.1\n");
			write("ports", PORT + "\n");
			write("proxy", "testing=true\n");
			write("sms", "gateway=local\nprovider=Simplewire\nid=sub-42\npassword=pw\n");
			server = new CSServer();
			for (int i = 0; i < 50; i++) {
				try (Socket s = new Socket("127.0.0.1", PORT)) { break; } catch (Exception e) { Thread.sleep(100); }
			}
		}
		return server;
	}

	static void write(String name, String text) throws Exception {
		Files.write(new File(baseDir, name).toPath(), text.getBytes("UTF-8"));
	}

	static List<String> send(String... lines) throws Exception {
		get();
		try (Socket s = new Socket("127.0.0.1", PORT)) {
			s.setSoTimeout(5000); // a connection the server leaves open fails the test
			PrintWriter pw = new PrintWriter(s.getOutputStream());
			for (String line : lines) pw.print(line + "\r\n");
			pw.flush();
			s.shutdownOutput();
			BufferedReader br = new BufferedReader(new InputStreamReader(s.getInputStream()));
			List<String> answer = new ArrayList<>();
			for (String line; (line = br.readLine()) != null;) answer.add(line);
			return answer;
		}
	}
}
