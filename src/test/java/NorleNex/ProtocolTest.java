/*
 * Exercises SocketHandler commands end to end through TestServer.send, which opens one connection
 * per command and returns every line until the server closes it. All tests share one CSServer, so
 * tests that change its fields, System.out or blocking files restore them in finally blocks. They
 * cover CRM records kept across a reload, SMS sending and logging, login blocking,
 * password-guarded system files, profiles, binary snapshots and idle expiry. Two more checks
 * target the base server: a local ServerSocket plays it, and each private fetch method is called
 * by reflection.
 */
package NorleNex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** SocketHandler's commands, sent over a socket to a running server. */
public class ProtocolTest {
	/**
	 * The shared instance from TestServer.get, kept here so tests can read and set its fields
	 * directly.
	 */
	static CSServer server;

	@BeforeClass
	public static void start() throws Exception {
		server = TestServer.get();
	}

	@Test
	public void customerRegisteredIsReadBackLogsInAndSurvivesReload() throws Exception {
		assertEquals(Arrays.asList("OK"), TestServer.send("REGISTER CUSTOMER", "admin", "bob", "secret"));
		// A second registration of the same login is refused even with another password.
		assertTrue(TestServer.send("REGISTER CUSTOMER", "admin", "bob", "other").get(0).startsWith("Error:"));

		// An answer is a stamp line, a record count, then one line per field, two per customer
		// (login, password). Sending "-1" as the stamp asks for every record.
		List<String> got = TestServer.send("GET CUSTOMERS", "admin", "-1");
		int count = Integer.parseInt(got.get(1));
		assertEquals(server.reg_customers.size(), count);
		assertTrue(got.subList(2, got.size()).containsAll(Arrays.asList("bob", "secret")));
		// a client that is up to date gets no records
		assertEquals(Arrays.asList(got.get(0), "0"), TestServer.send("GET CUSTOMERS", "admin", got.get(0)));
		// a request that fails still gets its connection closed
		assertEquals(Arrays.asList(), TestServer.send("GET CUSTOMERS", "admin", "not a number"));

		// STARTUP SYSTEM clears the tables and loads the CRM files again
		TestServer.send("STARTUP SYSTEM", "admin");
		// Sending "-1" again after the reload must give the same count, so the records came back
		// from the CRM file.
		got = TestServer.send("GET CUSTOMERS", "admin", "-1");
		assertEquals(String.valueOf(count), got.get(1));
		assertTrue(got.subList(2, got.size()).containsAll(Arrays.asList("bob", "secret")));

		// LOGIN REGISTERED CUST takes login, client address and password; a correct password is
		// answered with the login itself.
		assertEquals("incorrect password", TestServer.send("LOGIN REGISTERED CUST", "bob", "10.0.0.5", "wrong").get(0));
		assertEquals("bob", TestServer.send("LOGIN REGISTERED CUST", "bob", "10.0.0.5", "secret").get(0));
	}

	@Test
	public void otherCrmRecordsAreRegisteredUpdatedAndListed() throws Exception {
		assertEquals(Arrays.asList("OK"), TestServer.send("REGISTER ORDER", "admin", "order-7"));
		assertTrue(TestServer.send("GET ORDERS", "admin", "-1").contains("order-7"));
		assertEquals(Arrays.asList("OK"), TestServer.send("REGISTER GROUP", "admin", "sales"));
		assertEquals(Arrays.asList("OK"), TestServer.send("UPDATE GROUP", "admin", "sales", "support"));
		List<String> groups = TestServer.send("GET GROUPS", "admin", "-1");
		assertTrue(groups.contains("support"));
		assertFalse(groups.contains("sales"));
		// "sales" was renamed to "support", so updating it a second time finds no record and is
		// refused.
		assertTrue(TestServer.send("UPDATE GROUP", "admin", "sales", "x").get(0).startsWith("Error:"));
		String file = new String(Files.readAllBytes(new File(TestServer.baseDir, "crm/groups").toPath()));
		// The CRM file starts with the version line, then each record's lines as the record's
		// write method produces them.
		assertTrue(file.startsWith(CSServer.crm_version + "\r\n"));
		assertTrue(file.contains("support"));
	}

	@Test
	public void sendSmsGoesToTheNumberAskedForAndIsLogged() throws Exception {
		// The SMS stub prints the delivered message to System.out, so the stream is captured here
		// and put back even when the send fails.
		PrintStream out = System.out;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		System.setOut(new PrintStream(captured, true));
		try {
			assertEquals(Arrays.asList("unknown"), TestServer.send("SEND SMS", "admin", "+15550001111", "bob"));
		} finally {
			System.setOut(out);
		}
		// The subscriber "sub-42" comes from the id line TestServer writes into the sms settings
		// file.
		assertTrue(captured.toString(), captured.toString().contains("SMS to +15550001111 from VueChat (subscriber sub-42"));
		String log = new String(Files.readAllBytes(new File(TestServer.baseDir, "sms.log").toPath()));
		assertTrue(log.contains("Sending SMS Message to # +15550001111"));
		assertTrue(log.contains("SMS Message was successfully sent."));

		String provider = server.smsProvider;
		// With provider "None", sendSMS returns false and logs the reason; the real provider is
		// restored for later tests.
		server.smsProvider = "None";
		try {
			assertFalse(server.sendSMS("+15550002222", "bob"));
		} finally {
			server.smsProvider = provider;
		}
		log = new String(Files.readAllBytes(new File(TestServer.baseDir, "sms.log").toPath()));
		assertTrue(log.contains("The SMS provider is not specified."));
	}

	@Test
	public void blockedCustomerIsRefusedOnLogin() throws Exception {
		// Without any block, a login is not answered with "blocked".
		assertFalse(TestServer.send("LOGIN CUST", "mallory", "10.1.1.1").get(0).equals("blocked"));
		TestServer.send("BLOCK USER", "admin", "trudy");
		assertEquals(Arrays.asList("blocked", ""), TestServer.send("LOGIN CUST", "trudy", "10.1.1.2"));
		assertEquals(Arrays.asList("blocked", ""), TestServer.send("LOGIN REGISTERED CUST", "trudy", "10.1.1.2", "pw"));
		// The block on "trudy" is also written to the block file under the base dir.
		assertTrue(new File(TestServer.baseDir, CSServer.blockLoginFile).exists());

		// an IP block holds whatever address the client claims
		File blockedIP = new File(TestServer.baseDir, CSServer.blockIPFile);
		TestServer.write(CSServer.blockIPFile, "127.0.0.1\r\n");
		try {
			assertEquals(Arrays.asList("blocked", ""), TestServer.send("LOGIN CUST", "zed", "10.9.9.9"));
			assertEquals(Arrays.asList("blocked", ""), TestServer.send("LOGIN REGISTERED CUST", "zed", "10.9.9.9", "pw"));
		} finally {
			// Removing the file again in finally keeps later tests' logins from this machine
			// working.
			blockedIP.delete();
		}
	}

	@Test
	public void systemFilesAndShutdownNeedTheRemotePassword() throws Exception {
		// Remote access is switched on only for this test and switched off in finally.
		server.rc_access = true;
		server.rc_psw = "adminpw";
		try {
			// A wrong password gets no lines at all: the server just closes the connection.
			assertEquals(Arrays.asList(), TestServer.send("GET SYSTEM FILE", "global", "wrong"));
			assertTrue(TestServer.send("GET SYSTEM FILE", "global", "adminpw").contains("server name=Test"));
			File notes = new File(TestServer.baseDir, "notes");
			// UPLOAD SYSTEM FILE takes the file name, the password and the content; with a wrong
			// password no file is created.
			TestServer.send("UPLOAD SYSTEM FILE", "notes", "wrong", "hello");
			assertFalse(notes.exists());
			TestServer.send("UPLOAD SYSTEM FILE", "notes", "adminpw", "hello");
			assertEquals(Arrays.asList("hello"), Files.readAllLines(notes.toPath()));
			// a shutdown without the password leaves the server running
			TestServer.send("sysexit", "wrong");
			// The server must still answer after the refused shutdown.
			assertFalse(TestServer.send("GET SERVERS", "admin").isEmpty());
		} finally {
			server.rc_access = false;
		}
	}

	@Test
	public void profilesAreUploadedListedAndChanged() throws Exception {
		// The working directory must differ from the base dir, or a listing from the wrong folder
		// would pass unnoticed.
		assertFalse(new File("").getAbsoluteFile().equals(TestServer.baseDir.getAbsoluteFile()));
		// An upload is the count followed by name and text pairs.
		TestServer.send("UPLOAD PROFILES", "admin", "2", "alice", "first desk", "carol", "second desk");
		// The listed count stays 2 although the folder now has this subdirectory too.
		new File(TestServer.baseDir, "profiles/archive").mkdir(); // a folder is not a profile
		assertEquals(Arrays.asList("2", "alice", "first desk", "carol", "second desk"), sorted(TestServer.send("GET PROFILES", "admin")));

		// CHANGE PROFILE takes the name and the new text, with no admin line before them.
		TestServer.send("CHANGE PROFILE", "alice", "moved upstairs");
		assertEquals(Arrays.asList("2", "alice", "moved upstairs", "carol", "second desk"), sorted(TestServer.send("GET PROFILES", "admin")));
	}

	@Test
	public void uploadedSnapshotIsDecodedAndServed() throws Exception {
		byte[] picture = new byte[300];
		// i * 7 wraps when cast to byte, e.g. i = 37 gives 259, stored as 3, so the picture is
		// binary and not text.
		for (int i = 0; i < picture.length; i++) picture[i] = (byte) (i * 7);
		server.reps.put("rep1", new Representative("rep1"));
		// The MIME encoder wraps at 76 characters with CRLF: 300 bytes give 400 characters, so six
		// lines (five of 76, one of 20).
		String[] wrapped = Base64.getMimeEncoder().encodeToString(picture).split("\r\n");
		String[] command = new String[wrapped.length + 3];
		command[0] = "UPLOAD SNAPSHOT";
		command[1] = "rep1";
		System.arraycopy(wrapped, 0, command, 2, wrapped.length);
		// The empty last line ends the encoded data.
		command[command.length - 1] = "";
		TestServer.send(command);

		// The answer is raw bytes, so a plain socket is read instead of send, which would split
		// the data into lines.
		try (Socket s = new Socket("127.0.0.1", TestServer.PORT)) {
			s.getOutputStream().write("GET SNAPSHOT\r\nadmin\r\nrep1\r\n".getBytes());
			s.shutdownOutput();
			InputStream in = s.getInputStream();
			assertTrue(Arrays.equals(picture, in.readAllBytes()));
		}
	}

	@Test
	public void globalRepsAndServersAreFetchedAndTheConnectionToTheBaseServerClosed() throws Exception {
		// Plays the base server on port 13200 at the address the server uses; the 5 second timeout
		// makes accept fail instead of hanging.
		try (ServerSocket base = new ServerSocket(13200, 50, InetAddress.getByName(server.baseServerHost))) {
			base.setSoTimeout(5000);
			fetchFrom(base, new GlobalRepsSupervisor(server), "getReps", "GET GLOBAL REPS");
			fetchFrom(base, new GlobalServersSupervisor(server), "getServers", "GET GLOBAL SERVERS");
		}
	}

	@Test
	public void idleRepsAreExpiredWithoutAManagerWindow() throws Exception {
		// sleepTime 20 and MaxPauseTime 0 make any online rep expire on the next pass, about 20 ms
		// later.
		UserTimeSupervisor uts = new UserTimeSupervisor(server);
		uts.sleepTime = 20;
		uts.MaxPauseTime = 0;
		ServerManager manager = server.manager;
		// With no manager window, the supervisor must still expire reps; the window is restored in
		// finally.
		server.manager = null;
		try {
			uts.start();
			for (String name : new String[] { "idle1", "idle2" }) {
				Representative rep = new Representative(name);
				rep.online = true;
				server.reps.put(name, rep);
				// Waits up to 100 × 20 ms, about 2 seconds, for the supervisor to mark the rep
				// offline.
				for (int i = 0; i < 100 && rep.online; i++) Thread.sleep(20);
				assertFalse(name, rep.online);
				server.reps.remove(name);
			}
		} finally {
			// Interrupting stops this supervisor so it does not keep running in later tests.
			uts.interrupt();
			server.manager = manager;
		}
	}

	@Test
	public void testModeKeepsLicenceDatabaseAndReportMailOnThisMachine() {
		// With testing=true in the proxy file that TestServer writes, both hosts point at this
		// machine.
		assertEquals("127.0.0.1:3306/vuechatcs", LicenseThread.mysql_addr);
		assertEquals("127.0.0.1", CSServer.reportMailHost);
	}

	/** Runs a supervisor's fetch against base, answers that there is nothing, and waits for it to hang up. */
	static void fetchFrom(ServerSocket base, Thread supervisor, String fetch, String command) throws Exception {
		// getDeclaredMethod finds the private fetch method; setAccessible lets it be invoked from
		// here.
		Method method = supervisor.getClass().getDeclaredMethod(fetch);
		method.setAccessible(true);
		// The fetch blocks on its socket, so it runs on its own thread while this thread answers
		// as the base server.
		Thread client = new Thread(() -> {
			try { method.invoke(supervisor); } catch (Exception e) { throw new RuntimeException(e); }
		});
		client.start();
		while (true) {
			try (Socket s = base.accept()) {
				s.setSoTimeout(5000);
				BufferedReader br = new BufferedReader(new InputStreamReader(s.getInputStream()));
				// Connections whose first line is another command are closed by the try block and
				// the loop accepts the next one.
				if (!command.equals(br.readLine())) continue; // an upload from the server's own supervisors
				// Answers with a count of zero, meaning there is nothing to fetch.
				s.getOutputStream().write("0\r\n".getBytes());
				// Reading to end of stream proves the supervisor closed its side; if it leaves the
				// connection open, the 5 second timeout throws.
				while (br.readLine() != null) { }
				break;
			}
		}
		// Waits until the fetch has returned before the next fetch or the end of the test.
		client.join();
	}

	/** GET PROFILES lists files in directory order: sort the name/text pairs after the count. */
	static List<String> sorted(List<String> answer) {
		java.util.TreeMap<String, String> pairs = new java.util.TreeMap<>();
		// Pairs start after the count; the TreeMap orders them by name, e.g.
		// ["2","carol","b","alice","a"] becomes ["2","alice","a","carol","b"]. Two pairs with the
		// same name would collapse into one.
		for (int i = 1; i + 1 < answer.size(); i += 2) pairs.put(answer.get(i), answer.get(i + 1));
		List<String> result = new java.util.ArrayList<>();
		result.add(answer.get(0));
		pairs.forEach((k, v) -> { result.add(k); result.add(v); });
		return result;
	}
}
