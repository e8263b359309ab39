/*
 * Shared setup for the integration test classes. start copies the built jar into plugins/,
 * publishes a release, writes preset files, serves versions.properties over a local HTTP server
 * whose URL goes into a system property, sends standard output to one buffer and starts the proxy.
 * Every helper reads that buffer, which is never cleared: run cuts out the text a command printed,
 * and waitFor polls it. The class teardown stops the proxy and expects the disable line last.
 */
package net.Mivebex.BungeeMOTD;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.junit.AfterClass;

import net.md_5.bungee.BungeeCord;
import stub.UpdateApi;

/** Starts the stand-in proxy with the built jar in plugins/ and reads what it prints. */
public abstract class ProxyTestBase {
	static final String VERSION = System.getProperty("pluginVersion");
	static final String CONFIG = "plugins/BungeeMOTD/config.yml";
	static final String NOTICE = "§7[§bnimbus§7.§bexample§7] §r";
	static final ByteArrayOutputStream out = new ByteArrayOutputStream();
	static BungeeCord proxy;

	/** files: pairs of a path and the text it holds before the proxy starts. */
	static void start(String latest, String... files) throws Exception {
		Files.createDirectories(Paths.get("plugins"));
		Files.copy(Paths.get(System.getProperty("pluginJar")), Paths.get("plugins/BungeeMOTD.jar"));
		// Publishing before the presets lets a preset versions.properties win: start(null,
		// "versions.properties", "") first writes 37450=null, then an empty file.
		publish(latest);
		for (int i = 0; i < files.length; i += 2) {
			write(files[i], files[i + 1]);
		}
		// Port 0 lets the system pick a free port, which is read back from the server.
		int port = UpdateApi.start(0, new File("versions.properties")).getAddress().getPort();
		System.setProperty("BungeeMOTD.updaterURL", "http://127.0.0.1:" + port + "/legacy/update.php?resource=37450");
		System.setOut(new PrintStream(out, true, "UTF-8"));
		proxy = new BungeeCord();
		proxy.start();
		Thread.sleep(500);
	}

	static void publish(String latest) throws Exception {
		write("versions.properties", "37450=" + latest);
	}

	/** Written whole and moved into place, as the plug-in reads config.yml every millisecond. */
	static void write(String path, String text) throws Exception {
		Path target = Paths.get(path).toAbsolutePath();
		Files.createDirectories(target.getParent());
		// The temporary file sits in the target's folder, so the atomic move stays on one file
		// system.
		Path temporary = Files.write(Files.createTempFile(target.getParent(), "new", ".tmp"), text.getBytes(StandardCharsets.UTF_8));
		Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
	}

	static String read(String path) throws Exception {
		return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
	}

	static String output() {
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	/** Runs a console line in the proxy and returns what it printed. */
	static String run(String line) {
		// Counted in chars of the decoded buffer, so any text that other threads print meanwhile
		// is returned too.
		int before = output().length();
		proxy.command(line);
		return output().substring(before);
	}

	static void waitFor(String text, int seconds) throws Exception {
		for (long end = System.currentTimeMillis() + seconds * 1000L; !output().contains(text);) {
			assertTrue("no " + text + " in " + output(), System.currentTimeMillis() < end);
			Thread.sleep(100);
		}
	}

	@AfterClass
	public static void disablePrintsTheConsoleLine() {
		proxy.stop();
		assertTrue(output().endsWith("§7[§5BungeeMOTD§7] §4BungeeMOTD §cwurde erfolgreiche deaktiviert!\n"));
	}
}
