/*
 * Stand-in for the BungeeCord proxy, which no registry here serves: it does the proxy's part for
 * BungeeMOTD and no more. It enables the jars in plugins/ with the API's PluginManager, runs their
 * tasks and dispatches each line of standard input as a console command. In place of a client,
 * "ping" fires a ProxyPingEvent and "join NAME [PERMISSION...]" connects a player; "end" stops.
 */
package net.md_5.bungee;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.Favicon;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.ServerPing;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.ProxyPingEvent;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.ScheduledTask;
import net.md_5.bungee.api.scheduler.TaskScheduler;

public class BungeeCord extends ProxyServer {
	private final PluginManager pluginManager = new PluginManager(this);
	private final Scheduler scheduler = new Scheduler();
	private final Map<String, ProxiedPlayer> players = new ConcurrentHashMap<>();
	private final CommandSender console = standIn(CommandSender.class, "CONSOLE", null);

	public static BungeeCord getInstance() {
		return (BungeeCord) ProxyServer.getInstance();
	}

	public static void main(String[] args) throws IOException {
		BungeeCord proxy = new BungeeCord();
		proxy.start();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null && !line.trim().equals("end");) {
			proxy.command(line.trim());
		}
		proxy.stop();
		System.exit(0);
	}

	public void start() {
		ProxyServer.setInstance(this);
		pluginManager.detectPlugins(getPluginsFolder());
		pluginManager.loadPlugins();
		pluginManager.enablePlugins();
	}

	public void command(String line) {
		String[] words = line.split(" +");
		if (words[0].equals("ping")) {
			ServerPing ping = new ServerPing(new ServerPing.Protocol(getName() + " " + getGameVersion(), getProtocolVersion()),
					new ServerPing.Players(500, players.size(), null), "", (Favicon) null);
			ping = pluginManager.callEvent(new ProxyPingEvent(null, ping, (event, error) -> {})).getResponse();
			System.out.println(ping.getVersion().getName() + " (" + ping.getVersion().getProtocol() + ")\n" + ping.getDescription());
		} else if (words[0].equals("join") && words.length > 1) {
			players.put(words[1], standIn(ProxiedPlayer.class, words[1], new HashSet<>(Arrays.asList(words).subList(2, words.length))));
		} else if (!pluginManager.dispatchCommand(console, line)) {
			System.out.println("Command not found: " + line);
		}
	}

	/** A console (permissions null: all), player or config; members nothing calls answer false or null. */
	private <T> T standIn(Class<T> type, String name, Set<String> permissions) {
		return (T) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { type }, (self, method, args) -> {
			switch (method.getName()) {
			case "getName":
				return name;
			case "hasPermission":
				return permissions == null || permissions.contains(args[0]);
			case "sendMessage":
				System.out.println(permissions == null ? args[0] : "[" + name + "] " + args[0]);
				return null;
			case "disconnect":
				players.remove(name);
				System.out.println(name + " disconnected: " + args[0]);
				return null;
			default:
				return method.getReturnType() == boolean.class ? false : null;
			}
		});
	}

	/** Runs each repeating task on its own schedule; a run that throws is printed and the task goes on. */
	private static class Scheduler implements TaskScheduler {
		private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(4);
		private final Map<Integer, Task> tasks = new ConcurrentHashMap<>();
		private final AtomicInteger ids = new AtomicInteger();

		private class Task implements ScheduledTask {
			private final int id = ids.incrementAndGet();
			private final Plugin owner;
			private final Runnable task;
			private Future<?> future;

			Task(Plugin owner, Runnable task) {
				this.owner = owner;
				this.task = task;
			}

			public int getId() { return id; }
			public Plugin getOwner() { return owner; }
			public Runnable getTask() { return task; }

			public void cancel() {
				future.cancel(false);
				tasks.remove(id);
			}
		}

		/**
		 * Cancelling by id or by task does nothing in this stub, unlike BungeeCord, which stops
		 * the task.
		 */
		public void cancel(int id) {}
		public void cancel(ScheduledTask task) {}

		public int cancel(Plugin plugin) {
			int count = 0;
			for (Task task : tasks.values()) {
				if (task.getOwner() == plugin) {
					task.cancel();
					count++;
				}
			}
			return count;
		}

		/**
		 * A one-off or async task is never run here and null is returned, unlike BungeeCord, which
		 * runs it and returns its handle.
		 */
		public ScheduledTask runAsync(Plugin owner, Runnable task) { return null; }
		public ScheduledTask schedule(Plugin owner, Runnable task, long delay, TimeUnit unit) { return null; }

		public ScheduledTask schedule(Plugin owner, Runnable task, long delay, long period, TimeUnit unit) {
			Task scheduled = new Task(owner, task);
			Runnable run = () -> {
				try {
					task.run();
				} catch (Throwable e) {
					e.printStackTrace();
				}
			};
			tasks.put(scheduled.id, scheduled);
			scheduled.future = executor.scheduleWithFixedDelay(run, delay, period, unit);
			return scheduled;
		}

		public Unsafe unsafe() { return null; }
	}

	public void stop() {
		stop(null);
	}

	/**
	 * Stopping here only cancels plugin tasks and disables plugins and ignores the reason, unlike
	 * BungeeCord, which also disconnects players and shuts the process down.
	 */
	public void stop(String reason) {
		for (Plugin plugin : pluginManager.getPlugins()) {
			scheduler.cancel(plugin);
			plugin.onDisable();
		}
	}

	public String getName() { return "BungeeCord"; }
	public String getVersion() { return "stand-in"; }
	/**
	 * The key comes back unchanged, unlike BungeeCord, which returns the translated, formatted
	 * message.
	 */
	public String getTranslation(String name, Object... args) { return name; }
	public Logger getLogger() { return Logger.getLogger("BungeeCord"); }
	public Collection<ProxiedPlayer> getPlayers() { return players.values(); }
	public ProxiedPlayer getPlayer(String name) { return players.get(name); }
	/**
	 * Always null here, where BungeeCord looks the player up by UUID.
	 */
	public ProxiedPlayer getPlayer(UUID uuid) { return null; }
	public Map<String, ServerInfo> getServers() { return Collections.emptyMap(); }
	public ServerInfo getServerInfo(String name) { return null; }
	public PluginManager getPluginManager() { return pluginManager; }
	public ConfigurationAdapter getConfigurationAdapter() { return null; }
	public void setConfigurationAdapter(ConfigurationAdapter adapter) {}
	public ReconnectHandler getReconnectHandler() { return null; }
	public void setReconnectHandler(ReconnectHandler handler) {}
	public void registerChannel(String channel) {}
	public void unregisterChannel(String channel) {}
	public Collection<String> getChannels() { return Collections.emptyList(); }
	public String getGameVersion() { return "1.21"; }
	public int getProtocolVersion() { return 767; }
	public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) { return null; }
	public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted) { return null; }
	public CommandSender getConsole() { return console; }
	public File getPluginsFolder() { return new File("plugins"); }
	public TaskScheduler getScheduler() { return scheduler; }
	public int getOnlineCount() { return players.size(); }
	/**
	 * Broadcasts reach no one here, unlike BungeeCord, which sends them to all players and logs
	 * them.
	 */
	public void broadcast(String message) {}
	public void broadcast(BaseComponent... message) {}
	public void broadcast(BaseComponent message) {}
	public Collection<String> getDisabledCommands() { return Collections.emptyList(); }
	public ProxyConfig getConfig() { return standIn(ProxyConfig.class, "config", null); }
	public Collection<ProxiedPlayer> matchPlayer(String match) { return null; }
	public Title createTitle() { return null; }
	public Unsafe unsafe() { return null; }
}
