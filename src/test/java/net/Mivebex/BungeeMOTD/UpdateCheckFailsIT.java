package net.Mivebex.BungeeMOTD;

import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** A first start while the update API knows no release, so the check fails. */
public class UpdateCheckFailsIT extends ProxyTestBase {
	@BeforeClass
	public static void enable() throws Exception {
		start(null, "versions.properties", "");
	}

	@Test
	public void enableAndCommandStillWork() {
		assertTrue(output().contains("§awurde erfolgreiche aktiviert!"));
		assertTrue(run("bm").contains("Version: §aAKTUELL\n"));
	}
}
