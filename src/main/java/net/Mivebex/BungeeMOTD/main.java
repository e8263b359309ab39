/*
 * Plugin entry point whose state lives in public static fields that the ping listener and the
 * command read. On enable it records the running version, loads a separate updater config and runs
 * one update check; depending on the result it schedules repeating checks. It then registers the
 * ping listener and the command under two names. It also schedules a task that reloads config.yml
 * every millisecond and disconnects players without the join permission while maintenance is on.
 */
package net.Mivebex.BungeeMOTD;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import net.Mivebex.BungeeMOTD.Listener.JoinListener;
import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

public class main extends Plugin implements Listener {
	/**
	 * Set in onEnable and cleared in onDisable.
	 */
	public static main instance;

	public static String prefix = "§7[§5BungeeMOTD§7] ";
	/**
	 * Raw response body from the update URL, set by checkVersion; keeps its previous value when a
	 * check fails; it starts as Version at enable.
	 */
	public static String ver;
	/**
	 * Running version from the plugin description; ver is compared against it.
	 */
	public static String Version;
	/**
	 * A system property of this name overrides the update address.
	 */
	public static String updaterURL = System.getProperty("BungeeMOTD.updaterURL", "https://api.spigotmc.org/legacy/update.php?resource=37450");

	/**
	 * Loaded by reloadConfig and cleared in onDisable; read by the ping listener.
	 */
	public static Configuration config;
	public static ConfigurationProvider cProvider;
	public static File cFile;
	
	/**
	 * Loaded by reloadUpdaterConfig; Version() reads its "Updater" key.
	 */
	public static Configuration configUpdater;
	public static ConfigurationProvider cProviderUpdater;
	public static File cFileUpdater;

	public void onEnable() {
		instance = this;
		// Starting ver equal to Version means a failed first check counts as up to date.
		ver = Version = getDescription().getVersion();
		// Version() reads configUpdater, so this load must come first.
		reloadUpdaterConfig();
		Version();

		getProxy().getPluginManager().registerListener(this, this);

		getProxy().getPluginManager().registerListener(this, new JoinListener());
		ProxyServer.getInstance().getPluginManager().registerCommand(this, new CMD_BungeeMOTD("bungeemotd"));
		ProxyServer.getInstance().getPluginManager().registerCommand(this, new CMD_BungeeMOTD("bm"));

		getProxy().getConsole()
				.sendMessage(prefix + "§4BungeeMOTD §awurde erfolgreiche aktiviert!");
		// Reloads the config and kicks players without the join permission while maintenance is active
		ProxyServer.getInstance().getScheduler().schedule(this, new Runnable() {
			// Reloading on every run lets edits to config.yml, including the Wartungen switch,
			// take effect without a restart.
			public void run() {
			    reloadConfig();
				if (config.getBoolean("Wartungen")) {
					for (ProxiedPlayer all : BungeeCord.getInstance().getPlayers()) {
						// Players holding this permission stay connected during maintenance.
						if (!all.hasPermission("BungeeMOTD.wartungen.join")) {
							all.disconnect(config.getString("WartungKick")
									.replace("&", "§"));
						}
					}
				}
			}
		}, 1L, 1L, TimeUnit.MILLISECONDS);
	}

	public void onDisable() {
		config = null;
		instance = null;
		getProxy().getConsole()
				.sendMessage(prefix + "§4BungeeMOTD §cwurde erfolgreiche deaktiviert!");
	}

	public void reloadConfig() {
		File cFolder = new File(getDataFolder(), "");
		if (!cFolder.exists()) {
			cFolder.mkdir();
		}
		// config.yml sits in the plugin data folder, which the lines above create if it is absent.
		cFile = new File(getDataFolder() + "/config.yml");
		if (!cFile.exists()) {
			try {
				// Default content: both display lines, Wartungen false, the maintenance lines and
				// version label, and the kick message.
				String file = "Line1: '&6&lnimbus&7&l.&6&lexample &7- &eDein Minecraft Netzwerk &7- &f[&b1&f.&b8&f-&b1&f.&b11&f]&r'\n"
						+ "Line2: '&7» &bWir nutzen BungeeMOTD by Nimbus'\n\n"
						+ "#Um während den Wartungen joinen zu können brauchst du die Permission: 'BungeeMOTD.wartungen.join'\n"
						+ "Wartungen: false\n"
						+ "WartungenLine1: '&6&lnimbus&7&l.&6&lexample &7- &eDein Minecraft Netzwerk &7- &f[&b1&f.&b8&f-&b1&f.&b11&f]&r'\n"
						+ "WartungenLine2: '&7» &cWir befinden uns in Wartung &7| &bBungeeMOTD'\n"
						+ "WartungenVersion: '&cWartungsarbeiten'\n\n"
						+ "#Diese Nachricht kommt wenn ein User während den Wartungen joinen möchte\n"
						+ "WartungKick: '&cDer Server befindet dich derzeit in Wartung!'";
				FileWriter fw = new FileWriter(cFile);
				BufferedWriter out = new BufferedWriter(fw);
				out.write(file);
				out.close();
				fw.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		cProvider = ConfigurationProvider.getProvider(YamlConfiguration.class);
		try {
			// If loading fails, config keeps its previous value, which is null on the first run.
			config = cProvider.load(cFile);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs one check immediately on the calling thread, then picks a schedule once from that
	 * result. If Updater is true and ver equals Version, checks every minute only refresh ver
	 * silently. Otherwise each minute it checks again and broadcasts a notice. Example: running
	 * "1.0" and a fetched "1.1" takes the broadcast branch for the life of the plugin. A newer
	 * version published later shows only through the command.
	 */
	public void Version() {
		try {
			checkVersion(new URL(updaterURL));
		} catch (MalformedURLException e) {
		} catch (IOException e) {
		}
		// With Updater false, no repeating check is scheduled and ver keeps the first result.
		if (configUpdater.getBoolean("Updater")) {
			if ((ver.contentEquals(Version))) {
				ProxyServer.getInstance().getScheduler().schedule(this, new Runnable() {
					public void run() {
						try {
							checkVersion(new URL(updaterURL));
						} catch (MalformedURLException e) {
						} catch (IOException e) {
						}
					}
				}, 1L, 1L, TimeUnit.MINUTES);
			} else {
				ProxyServer.getInstance().getScheduler().schedule(this, new Runnable() {
					public void run() {
						try {
							checkVersion(new URL(updaterURL));
						} catch (MalformedURLException e) {

						} catch (IOException e) {

						}

						// Players with any of the three permissions get the notice. The console
						// block sits inside this loop, so it prints once per online player and not
						// at all when nobody is online.
						for (ProxiedPlayer all : BungeeCord.getInstance().getPlayers()) {
							if ((all.hasPermission("update.see")) || (all.hasPermission("BungeeMOTD.wartungen.join"))
									|| (all.hasPermission("BungeeMOTD.wartungen"))) {
								String prefix = "§7[§bnimbus§7.§bexample§7] §r";
								all.sendMessage("");
								all.sendMessage(prefix + "§cEs gibt eine neue Version!");
								all.sendMessage(prefix + "§ePlugin: §a" + getDescription().getName());
								all.sendMessage(prefix + "§eNeue Version: §a" + ver);
								all.sendMessage(prefix + "§eAuthor: §aNimbus");
								all.sendMessage(prefix + "§eWebseite: §animbus.example");
								all.sendMessage(prefix + "§eDownload: §ahttps://www.spigotmc.org/resources/37450/");
								all.sendMessage("");
							}
							String prefix = "§7[§bnimbus§7.§bexample§7] §r";
							getProxy().getConsole().sendMessage("");
							getProxy().getConsole().sendMessage(prefix + "§cEs gibt eine neue Version!");
							getProxy().getConsole().sendMessage(prefix + "§ePlugin: §a" + getDescription().getName());
							getProxy().getConsole().sendMessage(prefix + "§eNeue Version: §a" + ver);
							getProxy().getConsole().sendMessage(prefix + "§eAuthor: §aNimbus");
							getProxy().getConsole().sendMessage(prefix + "§eWebseite: §animbus.example");
							getProxy().getConsole().sendMessage(prefix + "§eDownload: §ahttps://www.spigotmc.org/resources/37450/");
							getProxy().getConsole().sendMessage("");
						}

					}
				}, 1L, 1L, TimeUnit.MINUTES);
			}
		}
	}

	/**
	 * Reads the whole body as UTF-8 in 5000-character chunks. ver is assigned only after a
	 * complete read, so an exception leaves the previous value.
	 */
	public void checkVersion(URL url) throws IOException {
		StringBuilder builder = new StringBuilder(128000);
		BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream(), "UTF-8"));
		char[] data = new char[5000];
		int count;
		while ((count = reader.read(data)) != -1) {
			builder.append(data, 0, count);
		}
		reader.close();
		ver = builder.toString();
	}
	
	public void reloadUpdaterConfig() {
		// The updater file lives in a fixed folder under plugins, resolved from the working
		// directory rather than the plugin data folder, and is named after the plugin.
		File cFolderUpdater = new File("plugins/nimbus.example/", "");
		if (!cFolderUpdater.exists()) {
			cFolderUpdater.mkdir();
		}
		cFileUpdater = new File("plugins/nimbus.example/" + getDescription().getName() + ".yml");
		if (!cFileUpdater.exists()) {
			try {
				// The default file turns the updater on.
				String fileUpdater = "#nimbus.example - Plugin Updater - Plugin: " + getDescription().getName() + "\n" +
											"Updater: true";
				FileWriter fwUpdater = new FileWriter(cFileUpdater);
				BufferedWriter outUpdater = new BufferedWriter(fwUpdater);
				outUpdater.write(fileUpdater);
				outUpdater.close();
				fwUpdater.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		cProviderUpdater = ConfigurationProvider.getProvider(YamlConfiguration.class);
		try {
			configUpdater = cProviderUpdater.load(cFileUpdater);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
