/*
 * Drives the Swing manager window of the one shared test server. One test reads the server list
 * from its JList model, and one switches the language through the Global Settings dialog and
 * checks button labels and localized strings. Another empties ip_addresses and checks that the
 * address is written back and that the server answers again. The last edits a representative
 * through the user properties dialog and checks both the in-memory record and its profile file.
 * Swing components are read and changed inside invokeAndWait tasks, and the modal dialog is found
 * by polling the open windows.
 */
package NorleNex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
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
		// Passing the collected names as the message makes a failure show which servers were
		// listed.
		assertTrue(names.toString(), names.contains("Customer Service") && names.contains("Chatroom"));
	}

	@Test
	public void languageChoiceRelabelsTheManagerAndEnglishFallsBackToTheKey() throws Exception {
		ServerManager manager = TestServer.get().manager;
		choose(manager, "German");
		assertEquals("Beenden", CSServer.getLocalizedString("Exit"));
		assertEquals("Globale Servereinstellungen", manager.globalSettingsB.getText());
		choose(manager, "Korean");
		assertEquals("서버 전역 설정", manager.globalSettingsB.getText());
		choose(manager, "Hindi");
		assertEquals("बाहर निकलें", CSServer.getLocalizedString("Exit"));
		// For English the key itself comes back ("Exit" for "Exit"), so English needs no text of
		// its own.
		choose(manager, "English");
		assertEquals("Exit", CSServer.getLocalizedString("Exit"));
		assertEquals("Server Global Settings", manager.globalSettingsB.getText());
	}

	@Test
	public void changedAddressesAreSavedForTheNextStartAndServedAgain() throws Exception {
		CSServer server = TestServer.get();
		// Empties the file so that the next assertion shows changeAddresses writing the served
		// address back for the next start.
		TestServer.write("ip_addresses", "");
		server.changeAddresses();
		assertEquals(Arrays.asList("127.0.0.1"), Files.readAllLines(new File(TestServer.baseDir, "ip_addresses").toPath()));
		List<String> servers = null;
		// The listener may still be restarting: a refused connection throws, and the test retries
		// up to 50 times at 100 ms, about 5 seconds, before giving up.
		for (int i = 0; i < 50 && servers == null; i++) {
			try { servers = TestServer.send("GET SERVERS"); } catch (Exception refused) { Thread.sleep(100); }
		}
		assertTrue(String.valueOf(servers), servers != null && !servers.isEmpty());
	}

	@Test
	public void editedRepresentativeKeepsItsServersAndEmail() throws Exception {
		CSServer server = TestServer.get();
		Representative rep = new Representative("dana");
		rep.passw = "pw";
		rep.servers = "Customer Service";
		rep.email_allowed = true;
		rep.email_address = "dana@example.org";
		server.reps.put("dana", rep);
		GlobalEdit gb = server.manager.gb;
		SwingUtilities.invokeAndWait(() -> gb.usersJL.setSelectedValue(rep, false));
		// Uses invokeLater rather than invokeAndWait because the handler opens a modal dialog that
		// blocks inside the event thread until it is answered, which would stop this thread from
		// ever finding it.
		SwingUtilities.invokeLater(() -> gb.userPropsB_actionPerformed(null));
		JOptionPane pane = null;
		// Polls up to 100 times at 50 ms for a showing JDialog whose first content component is a
		// JOptionPane.
		for (int i = 0; i < 100 && pane == null; i++) {
			Thread.sleep(50);
			for (Window w : Window.getWindows()) {
				if (w.isShowing() && w instanceof JDialog && ((JDialog) w).getContentPane().getComponentCount() > 0
						&& ((JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane) {
					pane = (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
				}
			}
		}
		// Copied to a local that does not change, so the lambda below may capture it.
		JOptionPane dialog = pane;
		SwingUtilities.invokeAndWait(() -> {
			gb.commentTF.setText("night shift");
			dialog.setValue(dialog.getOptions()[0]); // Save
		});
		// This empty task runs only after the events queued before it, so the save triggered by
		// setValue has finished.
		SwingUtilities.invokeAndWait(() -> { }); // the handler has saved
		Representative saved = (Representative) server.reps.get("dana");
		assertEquals("night shift", saved.descr);
		assertEquals("Customer Service", saved.servers);
		assertTrue(saved.email_allowed);
		// The profile file holds three lines: description, whether email is allowed, and the
		// address.
		assertEquals(Arrays.asList("night shift", "true", "dana@example.org"),
				Files.readAllLines(new File(TestServer.baseDir, "profiles/dana").toPath()));
	}

	/** Opens Global Settings as its button does, picks the language and presses OK. */
	static void choose(ServerManager manager, String language) throws Exception {
		// All three steps run in one event-thread task, so the labels are already updated when
		// choose returns.
		SwingUtilities.invokeAndWait(() -> {
			manager.globalSettingsB_actionPerformed(null);
			manager.gb.langCB.setSelectedItem(language);
			manager.gb.okB_actionPerformed(null);
		});
	}
}
