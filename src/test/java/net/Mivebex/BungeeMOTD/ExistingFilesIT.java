/*
 * Starts one proxy for the class with a custom config.yml, release 9.9 published and the updater
 * file set to false, then checks that the existing config is used unchanged, that both commands
 * report 9.9 as newer, and that no update notice arrives a minute after a new release.
 */
package net.Mivebex.BungeeMOTD;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** A start with config.yml and the updater file already there, the updater turned off. */
public class ExistingFilesIT extends ProxyTestBase {
	static final String OWN = "Line1: '&aEigene Zeile'\nLine2: '&bZweite'\nWartungen: false\n"
			+ "WartungenLine1: w1\nWartungenLine2: w2\nWartungenVersion: wv\nWartungKick: kick";

	@BeforeClass
	public static void enable() throws Exception {
		start("9.9", CONFIG, OWN, "plugins/nimbus.example/BungeeMOTD.yml", "Updater: false");
	}

	@Test
	public void existingConfigIsKeptAndUsed() throws Exception {
		String[] lines = run("ping").split("\n");
		assertEquals("§aEigene Zeile", lines[1].replace("§f", ""));
		assertEquals("§bZweite", lines[2]);
		assertEquals(OWN, read(CONFIG));
	}

	@Test
	public void commandAndAliasPrintInfoAndVersionStatus() {
		for (String command : new String[] { "bungeemotd", "bm" }) {
			String printed = run(command);
			assertTrue(printed.contains("BungeeMOTD Version: " + VERSION + "\n"));
			assertTrue(printed.contains("Version: §cNEUE VERSION VERFÜGBAR §7(9.9)\n"));
		}
	}

	@Test
	public void updaterOffRepeatsNothing() throws Exception {
		run("join c update.see");
		publish(VERSION);
		// Just over a minute, so a check that repeats each minute would have run once by now.
		Thread.sleep(62000);
		assertFalse(output().contains("Es gibt eine neue Version!"));
		assertTrue(run("bm").contains("Version: §cNEUE VERSION VERFÜGBAR §7(9.9)\n"));
	}
}
