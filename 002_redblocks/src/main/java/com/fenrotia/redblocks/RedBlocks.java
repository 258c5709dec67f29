package com.fenrotia.redblocks;

import com.sk89q.worldedit.bukkit.WorldEditPlugin;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * RedBlocks are kept in RedBlocksStorage's maps and saved to blocks.dat and options.dat. editMode
 * maps each editing player to the RedBlock being edited; several players may edit one RedBlock.
 */
public class RedBlocks extends JavaPlugin {
	public static Server server;
	public static RedBlocksConsole console;
	public static Map<Player, Block> editMode = new HashMap<Player, Block>();
	public static Material redBlock = Material.IRON_BLOCK;
	public static Material destroyItem = Material.STICK;
	public static boolean protect = true;
	public static boolean drops = true;
	public static boolean blockPhysics = false;
	public static boolean preventBedrock = true;
	public static int maxAtOnce = 1000;

	@Override
	public void onEnable() {
		server = getServer();
		console = new RedBlocksConsole();
		// Writes the bundled config, and with it the data folder, only if none exists yet.
		saveDefaultConfig();
		FileConfiguration config = getConfig();
		// Material.getMaterial gives null for a name it does not know, so a misspelt redblock
		// leaves redBlock null.
		redBlock = Material.getMaterial(config.getString("redblock"));
		destroyItem = Material.getMaterial(config.getString("destroyItem"));
		protect = config.getBoolean("protectBlocks");
		drops = config.getBoolean("dropBlocks");
		blockPhysics = config.getBoolean("screwPhysics");
		preventBedrock = config.getBoolean("blockBedrock");
		// A missing or non-numeric maxWE throws NumberFormatException here, and nothing after it
		// in onEnable runs.
		maxAtOnce = Integer.valueOf(config.getString("maxWE"));
		RedBlocksStorage.loadRedBlocks(this);
		RedBlocksStorage.loadRedBlocks();
		// Registered after loading, so no event reaches the listener before the stored RedBlocks
		// are in the maps.
		getServer().getPluginManager().registerEvents(new RedBlocksListener(), this);
	}

	@Override
	public void onDisable() {
		RedBlocksStorage.saveRedBlocks();
	}

	/**
	 * "add|a [id[:data]]" and "remove|r [id[:data]]" apply the WorldEdit selection, and
	 * "set <option> <value>" changes an option, all on the RedBlock being edited. Anything else
	 * returns false, so the server shows the usage.
	 */
	public boolean onCommand(CommandSender s, Command cmd, String label, String[] args) {
		if (!(s instanceof Player)) {
			console.error(s, "You must be a player to run this command.");
			return true;
		}
		Player p = (Player) s;
		Block rb = editMode.get(p);
		if (args.length > 0 && (args[0].equalsIgnoreCase("add") || args[0].equalsIgnoreCase("a") || args[0].equalsIgnoreCase("remove") || args[0].equalsIgnoreCase("r"))) {
			// Only "add" and "a" start with "a", so this splits the four accepted words.
			boolean add = args[0].toLowerCase().startsWith("a");
			String type = null;
			if (args.length > 1) type = args[1];
			// Checked before edit mode, so without WorldEdit every player gets this error.
			if (getWE() == null) {
				console.error(p, "WorldEdit Not Found!");
			} else if (rb == null) {
				console.error(p, "You must be in edit mode to " + (add ? "add" : "remove") + " blocks!");
			} else if (add) {
				console.notify(p, RedBlocksStorage.addWE(rb, p, type) + " Blocks Added to RedBlock [" + RedBlocksStorage.getRedBlockSize(rb) + "]");
			} else {
				console.notify(p, RedBlocksStorage.delWE(rb, p, type) + " Blocks Removed from RedBlock [" + RedBlocksStorage.getRedBlockSize(rb) + "]");
			}
		} else if (args.length > 2 && args[0].equalsIgnoreCase("set")) {
			if (rb == null) {
				console.error(p, "You must be in edit mode to set options!");
			} else {
				RedBlocksStorage.setOption(rb.getLocation(), args[1], args[2]);
				console.notify(p, "Option " + args[1] + " set to " + args[2]);
			}
		} else {
			return false;
		}
		return true;
	}

	/**
	 * Ops pass every check.
	 */
	public static boolean hasPermission(CommandSender p, String node) {
		return p.isOp() || p.hasPermission(node);
	}

	public static void notifyEditors(Block rb, String m) {
		for (Map.Entry<Player, Block> e : editMode.entrySet()) {
			// Compared by identity, so only editors whose entry holds this very Block object are
			// told.
			if (e.getValue() == rb) console.notify(e.getKey(), m);
		}
	}

	public static void startEditing(Player p, Block rb) {
		// Replaces any RedBlock p was editing, with no message or sound for the old one.
		editMode.put(p, rb);
		console.notify(p, "You are now editing this RedBlock!");
		rb.getWorld().playSound(rb.getLocation(), Sound.CHEST_OPEN, 5, 1);
	}

	public static void stopEditing(Player p, Block rb) {
		editMode.remove(p);
		console.notify(p, "You are no longer editing this RedBlock!");
		rb.getWorld().playSound(rb.getLocation(), Sound.CHEST_CLOSE, 5, 1);
	}

	public static WorldEditPlugin getWE() {
		// Null when WorldEdit is not loaded.
		return (WorldEditPlugin) server.getPluginManager().getPlugin("WorldEdit");
	}
}
