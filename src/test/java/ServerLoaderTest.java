/*
 * Runs ServerLoader three times against a loader_settings file in the working directory whose URLs
 * point at files in a temporary folder. First a newer published version makes it download the jar
 * to server_classes.jar and rewrite the version line. Next, equal versions change nothing. Last, a
 * newer version whose jar is missing fails and leaves the library as it was. The outcome is read
 * from the static ServerLoader.status after each run.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** The updater, run in the tests' working directory with file: URLs in loader_settings. */
public class ServerLoaderTest {

	@Test
	public void newerVersionDownloadsTheJarAndRewritesTheVersionLine() throws Exception {
		File dir = Files.createTempDirectory("update").toFile();
		File published = new File(dir, "server.jar");
		byte[] jar = new byte[4096];
		// Bytes 0 to 255 repeated, so the copy check compares binary content and not just the file
		// size.
		for (int i = 0; i < jar.length; i++) jar[i] = (byte) i;
		Files.write(published.toPath(), jar);
		File version = new File(dir, "version.txt");
		Files.write(version.toPath(), "2.1\n".getBytes());
		File settings = new File("loader_settings");
		Files.write(settings.toPath(), ("lib_url: " + published.toURI() + "\nver_url: " + version.toURI()
				+ "\nversion: 2.0\n").getBytes());

		ServerLoader loader = new ServerLoader();
		loader.check();
		loader.dispose();

		assertEquals(ServerLoader.UPLOADED, ServerLoader.status);
		assertArrayEquals(jar, Files.readAllBytes(new File("server_classes.jar").toPath()));
		String rewritten = new String(Files.readAllBytes(settings.toPath()));
		// Only the version line changes, from 2.0 to 2.1, and 2.0 appears nowhere else in the
		// file.
		assertTrue(rewritten, rewritten.endsWith("version: 2.1\n") && !rewritten.contains("2.0"));

		// The settings now name version 2.1, the same as the published one.
		loader = new ServerLoader();
		loader.check();
		loader.dispose();
		assertEquals(ServerLoader.NO_CHANGES, ServerLoader.status);

		// a download that fails leaves the library as it was
		Files.write(version.toPath(), "2.2\n".getBytes());
		// Version 2.2 is announced but its jar is gone, so the download fails.
		published.delete();
		loader = new ServerLoader();
		loader.check();
		loader.dispose();
		assertEquals(ServerLoader.FAILED, ServerLoader.status);
		assertArrayEquals(jar, Files.readAllBytes(new File("server_classes.jar").toPath()));
	}
}
