package NorleNex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.Test;

/** The manager window and the Languages tab of its Global Settings dialog. */
public class ManagerTest {

	@Test
	public void managerWindowListsTheVirtualServers() throws Exception {
		ServerManager manager = TestServer.get().manager;
		assertTrue(manager.isVisible());
		List<String> names = new ArrayList<>();
		for (int i = 0; i < manager.serversJL.getModel().getSize(); i++) {
			names.add(((Server) manager.serversJL.getModel().getElementAt(i)).name);
		}
		assertTrue(names.toString(), names.contains("Customer Service") && names.contains("Chatroom"));
	}

	@Test
	public void languageChoiceRelabelsTheManagerAndEnglishFallsBackToTheKey() throws Exception {
		ServerManager manager = TestServer.get().manager;
		choose(manager, "German");
		assertEquals("Beenden", CSServer.getLocalizedString("Exit"));
		assertEquals("Globale Servereinstellungen", manager.jButton6.getText());
		choose(manager, "Korean");
		assertEquals("서버 전역 설정", manager.jButton6.getText());
		choose(manager, "Hindi");
		assertEquals("बाहर निकलें", CSServer.getLocalizedString("Exit"));
		choose(manager, "English");
		assertEquals("Exit", CSServer.getLocalizedString("Exit"));
		assertEquals("Server Global Settings", manager.jButton6.getText());
	}

	@Test
	public void changedAddressesAreSavedForTheNextStartAndServedAgain() throws Exception {
		CSServer server = TestServer.get();
		TestServer.write("ip_addresses", "");
		server.changeAddresses();
		assertEquals(Arrays.asList("127.0.0.1"), Files.readAllLines(new File(TestServer.baseDir, "ip_addresses").toPath()));
		List<String> servers = null;
		for (int i = 0; i < 50 && servers == null; i++) {
			try { servers = TestServer.send("GET SERVERS"); } catch (Exception refused) { Thread.sleep(100); }
		}
		assertTrue(String.valueOf(servers), servers != null && !servers.isEmpty());
	}

	/** Opens Global Settings as its button does, picks the language and presses OK. */
	static void choose(ServerManager manager, String language) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			manager.jButton6_actionPerformed(null);
			manager.gb.langCB.setSelectedItem(language);
			manager.gb.jButton1_actionPerformed(null);
		});
	}
}
