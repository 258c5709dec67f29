/*
 * Keeps protected groups of blocks, each tied to one block position and stored as a text file
 * named after that position. Each file holds "#" plus the owner's name, then one
 * "world,TYPE,data,x,y,z" line per child block. Players build a per-player cache of child lines in
 * memory, through WorldEdit selections or by loading an existing file. The cache is written back
 * as a file, and deleting the group clears the child blocks that still match and drops them as
 * items. A console-style cleanup pass repairs the storage folder by removing short files, copies,
 * files with no owner line, and repeated lines.
 */
package com.fenrotia.redblocks;

import com.sk89q.worldedit.bukkit.WorldEditPlugin;
import com.sk89q.worldedit.bukkit.selections.Selection;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Shared state is static, so the helpers can be called without an instance once onEnable has set
 * server and plugin.
 */
public class RedBlocks extends JavaPlugin {
	/**
	 * Compared with the "configVersion" key on startup; any other value makes setupConfig back up
	 * the old config.yml and write the default one again.
	 */
	final String configVersion = "1.2";
	protected FileConfiguration config;
	public static Server server;
	public static JavaPlugin plugin;
	/**
	 * Player to the position of the group they are editing; add and remove only work for players
	 * present here.
	 */
	public static Map<Player, Location> inEdit = new HashMap<Player, Location>();
	/**
	 * Player to their unsaved child lines in blockName format; null until something is added or
	 * loaded.
	 */
	public static Map<Player, ArrayList<String>> adBlocks = new HashMap<Player, ArrayList<String>>();
	/**
	 * Players who sent "/rb clear" once and still need to confirm; an entry stays until the second
	 * clear.
	 */
	public static Map<Player, Boolean> areClear = new HashMap<Player, Boolean>();
	public static String storageFolder = "storage";
	public static String corruptedFolder = "corrupted";
	// ^ location where files are stored
	public static String redBlock = "IRON_BLOCK";
	public static String destroyItem = "STICK";
	public static boolean playSound = true;
	public static boolean dropBlocks = true;
	public static boolean protectBlocks = true;
	/**
	 * Filled from the config key "screwPhysics", not from a key of the same name.
	 */
	public static boolean blockPhysics = false;
	public static boolean blockBedrock = true;
	/**
	 * Largest selection area accepted by addWE and delWE; the value from "maxWE" replaces this
	 * default.
	 */
	public static int maximumWorldEdit = 1000;

	@Override
	public void onEnable() {
		server = getServer();
		plugin = this;
		// setupConfig runs first because loadConfig turns storageFolder into an absolute path
		// under the data folder, and the mkdir below must use that path.
		setupConfig();
		getServer().getPluginManager().registerEvents(new RedListener(), this);
		new File(storageFolder).mkdir();
		// Resolved only here, after config loading, so cleanup moves bad files into the plugin's
		// data folder.
		corruptedFolder = getDataFolder().getAbsolutePath() + File.separator + corruptedFolder;
	}

	@Override
	public void onDisable() {
		info(ChatColor.DARK_GREEN + "Saving All Open RedBlocks...");
		// Every pending cache replaces its file's content before cleanup. The first IOException
		// ends the loop, so later players' caches are not written.
		Iterator<Player> it = adBlocks.keySet().iterator();
		try {
			while (it.hasNext()) {
				Player p = it.next();
				clearRedBlock(inEdit.get(p));
				addToRedBlock(p, inEdit.get(p), adBlocks.get(p));
			}
		} catch (IOException e) {
			warning("An Error Occured During Save of RedBlock");
			e.printStackTrace();
		}
		// Runs after the save loop so the files just written go through the same cleanup.
		cleanUp(getServer().getConsoleSender());
	}

	/**
	 * Four stages run in order over the storage folder, and each stage reports its count to s. An
	 * exception stops only the current stage; the next stage still runs.
	 */
	public static void cleanUp(CommandSender s) {
		if (new File(storageFolder).isDirectory()) {
			RedBlocks.msg(s, ChatColor.DARK_GREEN + "<~~ Running Cleanup ~~>");
			RedBlocks.msg(s, ChatColor.GREEN + "Removing Blank Files...");
			int count = 0;
			try {
				for (File file : new File(storageFolder).listFiles()) {
					if (file.length() == 0) {
						file.delete();
						count++;
						continue;
					}
					FileReader fr = new FileReader(file);
					LineNumberReader lnr = new LineNumberReader(fr);
					// LineNumberReader counts line breaks, so "#name\n" gives 1 and is deleted,
					// while "#name\nentry\n" gives 2 and is kept.
					lnr.skip(Long.MAX_VALUE);
					int num = lnr.getLineNumber();
					lnr.close();
					fr.close();
					if (num < 2) {
						file.delete();
						count++;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				RedBlocks.msg(s, "An Error Occured when Deleting Blank Files");
			}
			RedBlocks.msg(s, count + " blank files removed.");
			RedBlocks.msg(s, ChatColor.GREEN + "Exterminating File Duplicates...");
			count = 0;
			try {
				for (File file : new File(storageFolder).listFiles()) {
					// Any file whose name contains "- Copy" is treated as a duplicate and deleted
					// without comparing its content.
					if (file.getName().contains("- Copy")) {
						file.delete();
						count++;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				RedBlocks.msg(s, "An Error Occured While Clearing Duplicates");
			}
			RedBlocks.msg(s, count + " duplicated files removed.");
			RedBlocks.msg(s, ChatColor.GREEN + "Ensuring Player Names...");
			count = 0;
			try {
				for (File file : new File(storageFolder).listFiles()) {
					BufferedReader reader = new BufferedReader(new FileReader(file));
					String first = reader.readLine();
					reader.close();
					// A first line without a leading "#" has no owner line, so the file is moved
					// out of storage rather than deleted.
					if (!first.substring(0, 1).equals("#")) {
						new File(corruptedFolder).mkdir();
						File cur = new File(corruptedFolder + File.separator + file.getName());
						file.renameTo(cur);
						count++;
					}
				}
				// Removes the corrupted folder again if nothing was moved into it on this or an
				// earlier run.
				if (new File(corruptedFolder).isDirectory() && new File(corruptedFolder).list().length == 0) {
					new File(corruptedFolder).delete();
				}
			} catch (Exception e) {
				e.printStackTrace();
				RedBlocks.msg(s, "An Error Occured While Ensuring Player Names");
			}
			RedBlocks.msg(s, count + " corrupted files found.");
			RedBlocks.msg(s, ChatColor.GREEN + "Stripping Files for Duplicates...");
			count = 0;
			try {
				for (File file : new File(storageFolder).listFiles()) {
					BufferedReader reader = new BufferedReader(new FileReader(file));
					Set<String> lines = new HashSet<String>();
					String line = null;

					// The owner line is kept aside so that it stays first when the file is
					// rewritten.
					String name = reader.readLine();
					while ((line = reader.readLine()) != null) {
						count++;
						lines.add(line);
					}
					// count grows by lines read minus unique lines; for example, five entries with
					// three distinct ones add 2.
					count -= lines.size();
					reader.close();
					BufferedWriter writer = new BufferedWriter(new FileWriter(file));
					writer.write(name);
					writer.newLine();
					// HashSet order is used, so child lines may come back in a different order
					// than before; only the owner line keeps its place.
					for (String unique : lines) {
						writer.write(unique);
						writer.newLine();
					}
					lines = null;
					writer.flush();
					writer.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
				RedBlocks.msg(s, "An Error Occured While Stripping Files");
			}
			RedBlocks.msg(s, count + " duplicated blocks removed");
			RedBlocks.msg(s, ChatColor.DARK_GREEN + "<~~ File Cleanup Complete ~~>");
		} else {
			RedBlocks.msg(s, "Storage Folder Doesn't Exist -- Cleanup Cancelled");
		}
	}

	/**
	 * type is a code: 1 create, 2 WorldEdit, 3 clear, 4 bigbrother, 5 reload, 6 cleanup. Operators
	 * always pass, and an unknown code returns false.
	 */
	public static boolean hasPermission(CommandSender p, int type) {
		if (p.isOp()) return true;
		switch (type) {
		case 1:
			return p.hasPermission("redblocks.create");
		case 2:
			return (p.hasPermission("redblocks.worldedit"));
		case 3:
			return (p.hasPermission("redblocks.clear"));
		case 4:
			return (p.hasPermission("redblocks.bigbrother"));
		case 5:
			return (p.hasPermission("redblocks.reload"));
		case 6:
			return (p.hasPermission("redblocks.cleanup"));
		}
		return false;
	}

	/**
	 * saveDefaultConfig writes config.yml only when it is missing, so the version check reads
	 * either the user's file or a fresh default.
	 */
	public void setupConfig() {
		config = getConfig();
		saveDefaultConfig();
		if (!getConfig().getString("configVersion").equals(configVersion)) {
			// Backup must come before generate, because generate deletes config.yml; after the
			// rename that delete finds nothing.
			backupConfig();
			generateConfig();
		}
		loadConfig();
	}

	/**
	 * reloadConfig reads the file from disk again, so a config just regenerated or edited by hand
	 * takes effect without a restart.
	 */
	public void loadConfig() {
		reloadConfig();
		config = getConfig();
		redBlock = config.getString("redblock");
		destroyItem = config.getString("destroyItem");
		protectBlocks = config.getBoolean("protectBlocks");
		playSound = config.getBoolean("playSound");
		dropBlocks = config.getBoolean("dropBlocks");
		blockPhysics = config.getBoolean("screwPhysics");
		blockBedrock = config.getBoolean("blockBedrock");
		// maxWE is read as a string and parsed, so a non-numeric value throws here.
		maximumWorldEdit = Integer.valueOf(config.getString("maxWE"));
		storageFolder = getDataFolder().getAbsolutePath() + File.separator + config.getString("storageFolder");
		info("Configuration Loaded");
	}

	/**
	 * Deletes config.yml under plugins/<plugin name> and writes the bundled default in its place.
	 */
	public void generateConfig() {
		new File("plugins" + File.separator + getDescription().getName()).mkdir();
		new File("plugins" + File.separator + getDescription().getName() + File.separator + "config.yml").delete();
		saveDefaultConfig();
	}

	/**
	 * The old file is renamed, for example to "[OLD] 1.1-config.yml", using the version string the
	 * loaded config reported.
	 */
	public void backupConfig() {
		File in = new File("plugins" + File.separator + getDescription().getName() + File.separator + "config.yml");
		File out = new File("plugins" + File.separator + getDescription().getName() + File.separator + "[OLD] "
				+ config.getString("configVersion") + "-config.yml");
		in.renameTo(out);
	}

	/**
	 * Always returns true for the rb and redblocks labels, so the server does not print a usage
	 * line for them.
	 */
	public boolean onCommand(CommandSender s, Command cmd, String label, String[] args) {
		if (label.equalsIgnoreCase("rb") || label.equalsIgnoreCase("redblocks")) {
			if (s instanceof Player) {
				Player p = (Player) s;
				if (args.length > 0) {
					if (args[0].equalsIgnoreCase("clear")) {
						if (RedBlocks.hasPermission(s, 3)) {
							// The first clear only records the player; a second clear deletes the
							// whole storage folder and recreates it empty.
							if (areClear.containsKey(s)) {
								RedBlocks.deleteFolder(new File(storageFolder));
								RedBlocks.msg(s, ChatColor.GREEN + "RedBlocks have been cleared!");
								areClear.remove(s);
								new File(storageFolder).mkdir();
							} else {
								areClear.put(p, true);
								RedBlocks.msg(s, ChatColor.GOLD + "Say /rb clear again to confirm clear.");
							}
						}
					} else if (args[0].equalsIgnoreCase("add") || args[0].equalsIgnoreCase("a")) {
						if (getWE() != null) {
							if (RedBlocks.hasPermission(p, 2)) {
								if (inEdit.containsKey(p)) {
									String type = null;
									if (args.length > 1) type = args[1];
									// The bracketed number is the cache size after the change,
									// read after addWE has run.
									RedBlocks.notify(p, addWE(inEdit.get(p).getBlock(), p, type) + " Blocks Added to Cache ["
												+ (adBlocks.get(p) == null ? 0 : adBlocks.get(p).size()) + "]");
								} else {
									RedBlocks.error(p, "You must be in edit mode to add blocks!");
								}
							} else {
								RedBlocks.error(p, "You do not have the permissions to use WorldEdit with RedBlocks!");
							}
						} else {
							RedBlocks.error(p, "WorldEdit Not Found!");
						}
					} else if (args[0].equalsIgnoreCase("remove") || args[0].equalsIgnoreCase("r")) {
						if (getWE() != null) {
							if (RedBlocks.hasPermission(p, 2)) {
								if (inEdit.containsKey(p)) {
									String type = null;
									if (args.length > 1) type = args[1];
									RedBlocks.notify(p, delWE(inEdit.get(p).getBlock(), p, type) + " Blocks Removed from Cache ["
											+ (adBlocks.get(p) == null ? 0 : adBlocks.get(p).size()) + "]");
								} else {
									RedBlocks.error(p, "You must be in edit mode to add blocks!");
								}
							} else {
								RedBlocks.error(p, "You do not have the permissions to use WorldEdit with RedBlocks!");
							}
						} else {
							RedBlocks.error(p, "WorldEdit Not Found!");
						}
					} else if (args[0].equalsIgnoreCase("reload") || args[0].equalsIgnoreCase("reloadConfig") || args[0].equalsIgnoreCase("r")) {
						if (RedBlocks.hasPermission(p, 5)) {
							loadConfig();
							RedBlocks.notify(p, "Configuration Reloaded", "√", ChatColor.GOLD, ChatColor.GRAY);
						}
					} else if (args[0].equalsIgnoreCase("clean")) {
						if (RedBlocks.hasPermission(p, 6)) {
							RedBlocks.cleanUp(p);
						}
					} else {
						// Unknown subcommands and a bare command both show the menu filtered by
						// the sender's permissions.
						sendMenu(s);
					}
				} else {
					sendMenu(s);
				}
			} else {
				RedBlocks.error(s, "You must be a player to run this command.");
			}
			return true;
		}
		return false;
	}

	/**
	 * Each line is shown only if the sender holds the matching permission code, and the WorldEdit
	 * lines also need WorldEdit to be loaded.
	 */
	public void sendMenu(CommandSender sender) {
		RedBlocks.msg(sender, ChatColor.RED + "<~~ REDBLOCKS COMMAND MENU ~~>");
		if (RedBlocks.hasPermission(sender, 3)) RedBlocks.msg(sender, "/rb clear >> Clears all RedBlocks [VERY DANGEROUS!]");
		if (getWE() != null && RedBlocks.hasPermission(sender, 2)) {
			RedBlocks.msg(sender, "/rb a      >> Adds WorldEdit Selection to RedBlock");
			RedBlocks.msg(sender, "/rb r      >> Removes WorldEdit Selection");
		}
		if (RedBlocks.hasPermission(sender, 5)) RedBlocks.msg(sender, "/rb r     >> Reloads RedBlock's Configuration");
		if (RedBlocks.hasPermission(sender, 6)) RedBlocks.msg(sender, "/rb clean >> Cleans Storage Folder / Removes Corruption");
	}

	/**
	 * Scans every file and every child line and compares fields 3 to 5 with x, y and z, without
	 * checking the world. For example, a child "w,STONE,0,10,64,-3" in file "[1,2,3]" makes
	 * (10,64,-3) return {"1","2","3"}.
	 */
	public static String[] getRedBlock(int x, int y, int z) {
		try {
			for (File file : new File(storageFolder).listFiles()) {
				BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
				String r;
				while ((r = br.readLine()) != null) {
					if (!r.substring(0, 1).equals("#")) {
						String[] r2 = r.split(",");
						if (r2[3].equals(String.valueOf(x)) && r2[4].equals(String.valueOf(y)) && r2[5].equals(String.valueOf(z))) {
							br.close();
							return convertTitle(file.getName());
						}
					}
				}
				br.close();
			}
		} catch (Exception e) {}
		return null;
	}

	public static String getROwner(int x, int y, int z) {
		try {
			for (File file : new File(storageFolder).listFiles()) {
				BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
				String r;
				// Only the file named for (x,y,z) is read further; in every other file the name
				// check fails after one line. The first "#" line is returned without its "#".
				while ((r = br.readLine()) != null && file.getName().equals(redBlockName(x, y, z))) {
					if (r.substring(0, 1).equals("#")) {
						br.close();
						return r.substring(1);
					}
				}
				br.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * True when a file for these coordinates exists, in any world, since the file name has no
	 * world part.
	 */
	public static boolean blockExists(Block b) {
		return new File(storageFolder + File.separator + redBlockName(b.getX(), b.getY(), b.getZ())).exists();
	}

	/**
	 * Recursive: subfolders are emptied before the folder itself is deleted.
	 */
	public static void deleteFolder(File folder) {
		File[] files = folder.listFiles();
		if (files != null) { // null if the folder isn't a directory or can't be read
			for (File f : files) {
				if (f.isDirectory()) {
					deleteFolder(f);
				} else {
					f.delete();
				}
			}
		}
		folder.delete();
	}

	/**
	 * Replaces the player's cache with the child lines of the file at l; if no file exists, the
	 * cache is left as it was.
	 */
	public static void addPlayer(Location l, Player p) {
		try {
			File rb = new File(storageFolder + File.separator + redBlockName(l.getBlockX(), l.getBlockY(), l.getBlockZ()));
			if (rb.exists()) {
				BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(rb)));
				String r;
				ArrayList<String> al = new ArrayList<String>();
				while ((r = br.readLine()) != null) {
					if (!r.substring(0, 1).equals("#")) {
						al.add(r);
					}
				}
				adBlocks.put(p, al);
				br.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns whether a file for (x,y,z) was found. Child blocks are cleared and dropped only when
	 * dropBlocks is true.
	 */
	public static boolean deleteRedBlock(World bWorld, int x, int y, int z) throws IOException {
		File rb2 = new File(storageFolder + File.separator + redBlockName(x, y, z));
		File rb = new File(storageFolder + File.separator + redBlockName(x, y, z) + "-Deleting");
		// The rename both tests that the file exists and takes it under a "-Deleting" name while
		// it is being read.
		boolean deleted = rb2.renameTo(rb);
		if (dropBlocks && (deleted)) { // Check if user wishes for removal / check
										// if block was found
			BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(rb)));
			String r;
			while ((r = br.readLine()) != null) {
				if (!r.substring(0, 1).equals("#")) {
					String[] r2 = r.split(",");
					Block block = server.getWorld(r2[0]).getBlockAt(Integer.valueOf(r2[3]), Integer.valueOf(r2[4]), Integer.valueOf(r2[5]));
					// A child is set to air only if its current type name and data still match the
					// stored line, so blocks changed since then stay in place.
					if (block.getType().toString().equals(r2[1]) && block.getData() == Integer.valueOf(r2[2])) {
						block.setTypeId(0);
					}
					// One item of the stored type and data drops at the group's position for every
					// child line, whether or not the block was cleared.
					block.getWorld().dropItem(new Location(bWorld, x, y, z), new ItemStack(Material.getMaterial(r2[1]), 1, Short.valueOf(r2[2])));
				}
			}
			br.close();
		}
		// If deletion fails, the old name is restored so the group still exists.
		if (!rb.delete()) {
			rb.renameTo(rb2);
			// if can't delete, rename back
		}
		return deleted;
	}

	/**
	 * Appends an owner line and the child lines, then deletes the file if it ends up with fewer
	 * than two line breaks. Callers that want to replace the content call clearRedBlock first, as
	 * onDisable does.
	 */
	public static void addToRedBlock(Player p, Location redblock, ArrayList<String> child) throws IOException {
		File rb = new File(storageFolder + File.separator + redBlockName(redblock.getBlockX(), redblock.getBlockY(), redblock.getBlockZ()));
		// The true flag opens the file for appending; a null child writes nothing, and the check
		// below then removes an empty file.
		BufferedWriter bw = new BufferedWriter(new FileWriter(rb, true));
		try {
			if (child != null) {
				bw.write("#" + p.getName() + "\n");
				for (int i = 0; i < child.size(); i++) {
					bw.write(child.get(i) + "\n");
				}
			}
		} catch (IOException e) {
			warning("An Error Occured During Save of RedBlock");
			e.printStackTrace();
		}
		bw.flush();
		bw.close();
		if (rb.length() == 0) {
			rb.delete();
		} else {
			FileReader fr = new FileReader(rb);
			LineNumberReader lnr = new LineNumberReader(fr);
			lnr.skip(Long.MAX_VALUE);
			int num = lnr.getLineNumber();
			lnr.close();
			fr.close();
			// A file holding only the owner line counts 1 here and is deleted, for example when
			// the cache is an empty list.
			if (num < 2) {
				rb.delete();
			}
		}
	}

	/**
	 * PrintWriter creates or truncates the file, leaving it at zero length.
	 */
	public static void clearRedBlock(Location redblock) throws IOException {
		File rb = new File(storageFolder + File.separator + redBlockName(redblock.getBlockX(), redblock.getBlockY(), redblock.getBlockZ()));
		PrintWriter writer = new PrintWriter(rb);
		writer.write("");
		writer.close();
	}

	/**
	 * Exact string match against the player's cache; false when no cache exists.
	 */
	public static boolean hasBlock(Player p, String bn) {
		ArrayList<String> al = adBlocks.get(p);
		if (al == null) return false; // is null when user selects no blocks
		for (int i = 0; i < al.size(); i++) {
			if (al.get(i).equals(bn)) return true;
		}
		return false;
	}

	/**
	 * Gives the storage file name, for example (10,64,-3) becomes "[10,64,-3]"; convertTitle
	 * reverses it.
	 */
	public static String redBlockName(int x, int y, int z) {
		return "[" + x + "," + y + "," + z + "]";
	}

	/**
	 * Builds one child line; the field order matches the indexes read back in getRedBlock and
	 * deleteRedBlock.
	 */
	public static String blockName(World world, String type, int data, int x, int y, int z) {
		return world.getName() + "," + type + "," + data + "," + x + "," + y + "," + z;
	}

	public static String[] convertTitle(String title) {
		title = title.replace("[", "");
		title = title.replace("]", "");
		return title.split(",");
	}

	/**
	 * Returns null when WorldEdit is not loaded, so callers check before calling addWE or delWE.
	 */
	public WorldEditPlugin getWE() {
		return (WorldEditPlugin) getServer().getPluginManager().getPlugin("WorldEdit");
	}

	/**
	 * Adds every matching block in the player's selection to their cache and returns how many new
	 * entries were added.
	 */
	public int addWE(Block rb, Player p, String type) {
		Selection reg = getWE().getSelection(p);
		int t = 0;
		int d = 0;
		try {
			// type is "id" or "id:data"; for example "1:2" gives t=1 and d=2, and text that cannot
			// be parsed ends the call with 0.
			if (type != null && type.contains(":")) {
				t = Integer.valueOf(type.split(":")[0]);
				d = Integer.valueOf(type.split(":")[1]);
			} else {
				if (type != null) t = Integer.valueOf(type);
			}
		} catch (Exception e) {
			RedBlocks.error(p, "Unknown Type Format");
			return 0;
		}
		if (reg != null) {
			// Selections over the limit add nothing; the player gets an error and the call returns
			// 0.
			if (reg.getArea() <= maximumWorldEdit) {
				Location min = reg.getMinimumPoint();
				Location max = reg.getMaximumPoint();
				int affected = 0;
				int minX = min.getBlockX();
				int minY = min.getBlockY();
				int minZ = min.getBlockZ();
				int maxX = max.getBlockX();
				int maxY = max.getBlockY();
				int maxZ = max.getBlockZ();
				for (int x = minX; x <= maxX; ++x) {
					for (int y = minY; y <= maxY; ++y) {
						for (int z = minZ; z <= maxZ; ++z) {
							Location fpt = new Location(p.getWorld(), x, y, z);
							Block db = fpt.getBlock();
							// A data value of 0, given or by default, matches any data; with
							// blockBedrock set, bedrock is always skipped.
							if ((type == null || db.getTypeId() == t) && (d == 0 || db.getData() == d) && (!blockBedrock || db.getType() != Material.BEDROCK)) {
								ArrayList<String> pD = new ArrayList<String>();
								if (adBlocks.get(p) != null) {
									pD = adBlocks.get(p);
								}
								// Entries already present are not added again, so repeating the
								// same selection adds 0.
								if (!(pD.contains(blockName(db.getWorld(), db.getType().toString(), db.getData(), x, y, z)))) {
									if (pD.add(blockName(db.getWorld(), db.getType().toString(), db.getData(), x, y, z))) affected++;
								}
								adBlocks.put(p, pD);
							}
						}
					}
				}
				return affected;
			} else {
				RedBlocks.error(p, "You have exceeded the maximum threshold of blocks: " + maximumWorldEdit);
			}
		} else {
			RedBlocks.error(p, "No Selection Found");
		}
		return 0;
	}

	/**
	 * Same parsing, limit and filters as addWE, but removes matching entries from the cache and
	 * counts the removals.
	 */
	public int delWE(Block rb, Player p, String type) {
		Selection reg = getWE().getSelection(p);
		int t = 0;
		int d = 0;
		try {
			if (type != null && type.contains(":")) {
				t = Integer.valueOf(type.split(":")[0]);
				d = Integer.valueOf(type.split(":")[1]);
			} else {
				if (type != null) t = Integer.valueOf(type);
			}
		} catch (Exception e) {
			RedBlocks.error(p, "Unknown Type Format");
			return 0;
		}
		if (reg != null) {
			if (reg.getArea() <= maximumWorldEdit) {
				Location min = reg.getMinimumPoint();
				Location max = reg.getMaximumPoint();
				int affected = 0;
				int minX = min.getBlockX();
				int minY = min.getBlockY();
				int minZ = min.getBlockZ();
				int maxX = max.getBlockX();
				int maxY = max.getBlockY();
				int maxZ = max.getBlockZ();
				for (int x = minX; x <= maxX; ++x) {
					for (int y = minY; y <= maxY; ++y) {
						for (int z = minZ; z <= maxZ; ++z) {
							Location fpt = new Location(p.getWorld(), x, y, z);
							Block db = fpt.getBlock();
							if ((type == null || db.getTypeId() == t) && (d == 0 || db.getData() == d) && (!blockBedrock || db.getType() != Material.BEDROCK)) {
								ArrayList<String> pD = new ArrayList<String>();
								if (adBlocks.get(p) != null) {
									pD = adBlocks.get(p);
								}
								// The entry is rebuilt from the block's current type and data, so
								// a block changed since it was added no longer matches and stays
								// cached.
								if (pD.contains(blockName(db.getWorld(), db.getType().toString(), db.getData(), x, y, z))) {
									if (pD.remove(blockName(db.getWorld(), db.getType().toString(), db.getData(), x, y, z))) affected++;
								}
								adBlocks.put(p, pD);
							}
						}
					}
				}
				return affected;
			} else {
				RedBlocks.error(p, "You have exceeded the maximum threshold of blocks: " + maximumWorldEdit);
			}
		} else {
			RedBlocks.error(p, "No Selection Found");
		}
		return 0;
	}

	/**
	 * Sends to the console with the plugin prefix in gray; severe and warning differ only in the
	 * text color.
	 */
	public static void info(Object m) {
		server.getConsoleSender().sendMessage(ChatColor.DARK_AQUA + "[RedBlocks] " + ChatColor.GRAY + String.valueOf(m));
	}

	public static void severe(Object m) {
		server.getConsoleSender().sendMessage(ChatColor.DARK_AQUA + "[RedBlocks] " + ChatColor.RED + String.valueOf(m));
	}

	public static void warning(Object m) {
		server.getConsoleSender().sendMessage(ChatColor.DARK_AQUA + "[RedBlocks] " + ChatColor.DARK_RED + String.valueOf(m));
	}

	public static void msg(CommandSender s, String m) {
		s.sendMessage(m);
	}

	/**
	 * Player-facing error line with a bold red "RB <!>" prefix.
	 */
	public static void error(CommandSender p, String m) {
		RedBlocks.msg(p, ChatColor.RED + "" + ChatColor.BOLD + "RB <!> " + ChatColor.RESET + ChatColor.DARK_RED + m);
	}

	public static void notify(CommandSender p, String m) {
		RedBlocks.msg(p, ChatColor.GREEN + "" + ChatColor.BOLD + "RB <!> " + ChatColor.RESET + ChatColor.DARK_GREEN + m);
	}
	
	/**
	 * Lets the caller choose the icon and both colors, as the reload command does with a check
	 * mark.
	 */
	public static void notify(CommandSender p, String m, String icon, ChatColor iconc, ChatColor text) {
		RedBlocks.msg(p, iconc + "" + ChatColor.BOLD + "RB <"+icon+">" + ChatColor.RESET + text + m);
	}

	/**
	 * Gold prefix marked "RB <X>", in the same style as the other notices.
	 */
	public static void pNotify(CommandSender p, String m) {
		RedBlocks.msg(p, ChatColor.GOLD + "" + ChatColor.BOLD + "RB <X> " + ChatColor.RESET + ChatColor.GOLD + m);
	}

}
