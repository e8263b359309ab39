/*
 * Starts one proxy with no config files and release 9.9 published. The tests check the enable
 * output and the default files, and the default ping lines. They check that turning maintenance on
 * in config.yml kicks players lacking the join permission and changes the ping. They also check
 * that a later fetch of the built version notifies players holding any of three permissions. The
 * tests share the proxy, its player list and its output, and the maintenance test puts the default
 * config back before it ends.
 */
package net.Mivebex.BungeeMOTD;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

/** A first start, with a newer release (9.9) published at enable. */
public class FreshInstallIT extends ProxyTestBase {
	@BeforeClass
	public static void enable() throws Exception {
		start("9.9");
	}

	@Test
	public void enableWritesDefaultFilesAndAnnounces() throws Exception {
		assertTrue(output().contains("§7[§5BungeeMOTD§7] §4BungeeMOTD §awurde erfolgreiche aktiviert!"));
		assertTrue(read("plugins/nimbus.example/BungeeMOTD.yml").endsWith("\nUpdater: true"));
		assertTrue(read(CONFIG).contains("\nWartungen: false\n"));
	}

	@Test
	public void pingShowsLine1ThenLine2() {
		String[] lines = run("ping").split("\n");
		assertTrue(lines[1].contains("§6§lnimbus§7§l.§6§lexample §7- §eDein Minecraft Netzwerk"));
		assertEquals("§7» §bWir nutzen BungeeMOTD by Nimbus", lines[2]);
	}

	@Test
	public void maintenanceKicksPlayersWithoutPermissionAndChangesPing() throws Exception {
		run("join a");
		run("join b BungeeMOTD.wartungen.join");
		String defaults = read(CONFIG);
		write(CONFIG, defaults.replace("Wartungen: false", "Wartungen: true"));
		waitFor("a disconnected: §cDer Server befindet dich derzeit in Wartung!", 5);
		String[] lines = run("ping").split("\n");
		write(CONFIG, defaults);
		Thread.sleep(100);
		assertNull(proxy.getPlayer("a"));
		assertNotNull(proxy.getPlayer("b"));
		// The version line is the name and then the protocol in parentheses, so maintenance sets
		// protocol 2.
		assertEquals("§cWartungsarbeiten (2)", lines[0]);
		assertTrue(lines[1].contains("§6§lnimbus§7§l.§6§lexample"));
		assertEquals("§7» §cWir befinden uns in Wartung §7| §bBungeeMOTD", lines[2]);
	}

	@Test
	public void versionIsFetchedAgainEveryMinuteAndNoticeReachesPermissionHolders() throws Exception {
		publish(VERSION);
		run("join c update.see");
		run("join d BungeeMOTD.wartungen.join");
		run("join e BungeeMOTD.wartungen");
		run("join f");
		// Up to 70 seconds, enough for the fetch that repeats each minute.
		waitFor(NOTICE + "§eDownload", 70);
		Thread.sleep(500);
		String text = output();
		for (String player : new String[] { "c", "d", "e" }) {
			assertTrue(text.contains("[" + player + "] " + NOTICE + "§eNeue Version: §a" + VERSION + "\n"));
		}
		assertFalse(text.contains("[f] "));
		// Console lines carry no name prefix, so this counts the notices printed for the console;
		// the -1 limit keeps a trailing empty piece.
		assertEquals(proxy.getOnlineCount(), text.split(Pattern.quote("\n" + NOTICE + "§cEs gibt eine neue Version!"), -1).length - 1);
		assertTrue(run("bm").contains("Version: §aAKTUELL\n"));
	}
}
