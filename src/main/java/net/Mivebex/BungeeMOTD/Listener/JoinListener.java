/*
 * Rewrites each server-list ping reply from the shared main.config, which main's repeating task
 * reloads. The description is two configured lines joined by a newline. While "Wartungen" is true,
 * the maintenance lines are used and the version label is replaced.
 */
package net.Mivebex.BungeeMOTD.Listener;

import net.Mivebex.BungeeMOTD.main;
import net.md_5.bungee.api.ServerPing;
import net.md_5.bungee.api.event.ProxyPingEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

public class JoinListener implements Listener {

	@EventHandler
	public void onPing(ProxyPingEvent e) {
		ServerPing server = e.getResponse();
		// Replacing '&' with '§' turns config colour codes into chat formatting; the added newline
		// puts the second line below the first in the server list.
		String motd1 = String.valueOf(main.config.getString("Line1")).replace("&", "§") + "\n";
		String motd2 = main.config.getString("Line2").replace("&", "§");

		String Wartungmotd1 = String.valueOf(main.config.getString("WartungenLine1")).replace("&", "§") + "\n";
		String Wartungmotd2 = main.config.getString("WartungenLine2").replace("&", "§");
		String WartungVersion = main.config.getString("WartungenVersion").replace("&", "§");
		if (main.config.getBoolean("Wartungen")) {
			// Only in maintenance is the version name changed, so the client shows the configured
			// label there; outside maintenance the proxy's own version stays.
			server.setVersion(new ServerPing.Protocol(WartungVersion, 2));
			server.setDescription(Wartungmotd1 + Wartungmotd2);
		} else {
			server.setDescription(motd1 + motd2);
		}
		// The modified response object is set back on the event.
		e.setResponse(server);
	}

}
