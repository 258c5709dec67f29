// Stand-in for the Bukkit API, holding only what RedBlocks calls (and what the stand-in server needs).
package org.bukkit;

import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.command.CommandSender;
import org.bukkit.event.Event;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Holds one world named "world" and prints what players and the console are told, with colour
 * codes stripped, and each cancelled event.
 */
public class Server {
	private final PrintStream out;
	private final PluginManager pluginManager = new PluginManager();
	private final BukkitScheduler scheduler = new BukkitScheduler();
	private final CommandSender console = new CommandSender(this, "", true);
	private final Map<String, World> worlds = new HashMap<String, World>();

	/**
	 * Bukkit's Server is an interface; this is a class holding one world.
	 */
	public Server(PrintStream out) {
		this.out = out;
		worlds.put("world", new World(this, "world"));
	}

	public PluginManager getPluginManager() {
		return pluginManager;
	}

	public CommandSender getConsoleSender() {
		return console;
	}

	public World getWorld(String name) {
		return worlds.get(name);
	}

	public BukkitScheduler getScheduler() {
		return scheduler;
	}

	public void print(String line) {
		out.println(line.replaceAll("\u00A7.", ""));
	}

	/**
	 * Hands the event to the listeners and tells whether it ended cancelled.
	 */
	public boolean fire(Event e, Location at) {
		pluginManager.callEvent(e);
		if (e.isCancelled()) print("cancelled " + e.getClass().getSimpleName() + " at " + place(at));
		return e.isCancelled();
	}

	public static String place(Location l) {
		return l.getBlockX() + " " + l.getBlockY() + " " + l.getBlockZ();
	}
}
