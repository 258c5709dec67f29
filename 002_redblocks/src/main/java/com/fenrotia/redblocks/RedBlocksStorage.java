/*
 * Holds RedBlock data in static maps keyed by a serialized controller string, saves and loads them
 * with Java object serialization, and answers the listener's lookups. blocks maps each controller
 * to its member strings, options maps it to owner, protect and physics settings, and powered
 * records controllers currently on. loadRedBlocks(Plugin) must run first, since file paths and
 * world lookups go through plugin. Keys embed the block's current type and data, so a controller
 * is found only while its block still matches what was stored. The WorldEdit methods walk a
 * player's selection and add or remove matching blocks one by one.
 */
package com.fenrotia.redblocks;

import com.sk89q.worldedit.bukkit.selections.Selection;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.Vector;

public class RedBlocksStorage {
	/**
	 * Set by loadRedBlocks(Plugin); file paths, world lookups and the listener's scheduled task
	 * all use it.
	 */
	public static Plugin plugin = null;

	// DATA STORAGE
	public static Map<String, ArrayList<String>> blocks = new HashMap<String, ArrayList<String>>(); 
	/**
	 * Location.toString() values of controllers whose members are currently removed by power.
	 * saveRedBlocks writes only blocks and options, not this list.
	 */
	public static ArrayList<String> powered = new ArrayList<String>();
	/**
	 * Per-controller settings, keyed the same way as blocks; verifyOpt fills in missing keys.
	 */
	public static Map<String, Map<String, String>> options = new HashMap<String, Map<String, String>>();

	public static void loadRedBlocks(Plugin p) { 
		plugin = p;
	}

	@SuppressWarnings("unchecked")
	public static void loadRedBlocks() { // Load saved RedBlocks
		try {
			// A missing file leaves that map as it is. A failure while reading logs a warning, and
			// blocks may already be replaced if only options.dat fails.
			if(new File(plugin.getDataFolder() + File.separator + "blocks.dat").exists()) {
				try(FileInputStream in = new FileInputStream(new File(plugin.getDataFolder() + File.separator + "blocks.dat")); ObjectInputStream reader = new ObjectInputStream(in)) {
					blocks = (HashMap<String, ArrayList<String>>) reader.readObject();
				}
			} 
			if(new File(plugin.getDataFolder() + File.separator + "options.dat").exists()) {
				try(FileInputStream in = new FileInputStream(new File(plugin.getDataFolder() + File.separator + "options.dat")); ObjectInputStream reader = new ObjectInputStream(in)) {
					options = (HashMap<String, Map<String, String>>) reader.readObject();
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
			RedBlocks.console.warning("Failed to Load RedBlocks");
		}
	}

	public static boolean saveRedBlocks() { // Save RedBlocks
		try {
			// Each file is rewritten whole, and true is returned only when both writes finish
			// without an exception.
			try(FileOutputStream out = new FileOutputStream(new File(plugin.getDataFolder() + File.separator + "blocks.dat")); ObjectOutputStream writer = new ObjectOutputStream(out)) {
				writer.writeObject(blocks);
				writer.flush();
			}

			try(FileOutputStream out = new FileOutputStream(new File(plugin.getDataFolder() + File.separator + "options.dat")); ObjectOutputStream optionsWriter = new ObjectOutputStream(out)) {
				optionsWriter.writeObject(options);
				optionsWriter.flush();
			}
			return true;
		} catch(Exception e) {
			e.printStackTrace();
			RedBlocks.console.warning("Failed to Save RedBlocks");
		}
		return false;
	}

	/*
	 *  Block Serialization
	 *    - Type:Data:World:Loc
	 *    - LOC: X,Y,Z
	 */

	private static String serialize(Block b) {
		// Example: a block of id 4, data 2 at (10,64,-5) in world "world" gives
		// "4:2:world:10.0,64.0,-5.0", since Vector.toString joins the coordinates with commas.
		return String.valueOf(b.getTypeId()) + ":" + String.valueOf(b.getData()) + ":" + b.getWorld().getName() + ":" + b.getLocation().toVector().toString();
	}

	private static String serialize(Location loc) {
		// Same format as serialize(Block), with type and data read from the block now at loc.
		return String.valueOf(loc.getBlock().getTypeId()) + ":" + String.valueOf(loc.getBlock().getData()) + ":" + loc.getWorld().getName() + ":" + loc.toVector().toString();
	}

	public static Material getSType(String s) {
		return Material.getMaterial(Integer.valueOf(s.split(":")[0]));
	}

	public static byte getSData(String s) {
		return Byte.valueOf(s.split(":")[1]);
	}

	public static World getSWorld(String s) {
		return plugin.getServer().getWorld(s.split(":")[2]);
	}

	public static Location getSLoc(String s) {
		// Field 3 is the coordinate list; in the example above it splits to "10.0", "64.0" and
		// "-5.0". Each is rounded back to an int before the Location is built in the world named
		// by field 2.
		String sp[] = s.split(":")[3].split(","); 
		return new Vector(Math.round(Float.valueOf(sp[0])), Math.round(Float.valueOf(sp[1])), Math.round(Float.valueOf(sp[2]))).toLocation(getSWorld(s));
	}

	/*
	 *   Methods
	 *     Create/Delete
	 */

	public static void createRedBlock(Block rb, String owner) { // Create A RedBlock
		// Starts with an empty member list, with default options stored under the same key.
		blocks.put(serialize(rb.getLocation()), new ArrayList<String>());
		createOptions(rb, owner);
	}

	public static void deleteRedBlock(Block rb) { // Delete a RedBlock
		// Edit sessions are matched by reference to rb, and each is removed through the iterator
		// so the map is not changed outside it during the loop.
		if(RedBlocks.editMode.containsValue(rb)){
			Iterator<Map.Entry<Player, Block>> it = RedBlocks.editMode.entrySet().iterator();
			while(it.hasNext()) {
				Map.Entry<Player, Block> e = it.next();
				if(e.getValue() == rb) {
					RedBlocks.console.notify(e.getKey(), "You are no longer editing a RedBlock | RedBlock was Deleted");
					it.remove();
				}
			}
		}
		// With drops on, each member becomes air and an item of its stored type and data drops at
		// the controller. With drops off, each member is put back to its stored type and data.
		if(RedBlocks.drops && containsRedBlock(rb.getLocation())) { // If there should be drops
			ArrayList<String> list = getRedBlock(rb.getLocation());
			for(String s : list) {
				getSLoc(s).getBlock().setTypeId(0);
				rb.getWorld().dropItem(rb.getLocation(), new ItemStack(getSType(s),1,getSData(s)));
			}
		} else if(!RedBlocks.drops && containsRedBlock(rb.getLocation())){
			ArrayList<String> list = getRedBlock(rb.getLocation());
			for(String s : list) {
				getSLoc(s).getBlock().setType(getSType(s));
				getSLoc(s).getBlock().setData(getSData(s));
			}
		}
		// Both entries are removed under the controller's current serialization.
		blocks.remove(serialize(rb.getLocation()));
		options.remove(serialize(rb.getLocation()));
	}

	private static void createOptions(Block rb, String owner) {
		// DEFAULTS (data storage)
		Map<String, String> opt = new HashMap<String, String>();
		opt.put("owner", owner);
		opt.put("protect", "default");
		opt.put("physics", "default");
		options.put(serialize(rb.getLocation()), opt);
	}


	/*
	 *     Modify Blocks
	 *       Add/Remove Block -Returns Amount Possessed by RedBlock
	 */

	public static int addToRedBlock(Block rb, Block nb) {
		try { 
			// Returns 0 when rb is not a controller or an exception occurs. There is no duplicate
			// check, so adding the same block twice stores two entries.
			if(!(blocks.containsKey(serialize(rb.getLocation())))) return 0;
			ArrayList<String> ar = blocks.get(serialize(rb.getLocation()));
			ar.add(serialize(nb));
			blocks.put(serialize(rb.getLocation()), ar);
			return ar.size();
		} catch(Exception e) {
			e.printStackTrace();
			RedBlocks.console.warning("RedBlock Corrupted: " + rb.getLocation());
		}
		return 0;
	}

	public static boolean addToRedBlockB(Block rb, Block nb) { // Add To RedBlock Boolean
		// The left size is read before addToRedBlock adds, because Java evaluates operands left to
		// right. Three members before and four after gives true; a return of 0 gives false.
		if(blocks.get(serialize(rb.getLocation())).size() < addToRedBlock(rb, nb)) {
			return true;
		}  
		return false;
	}

	public static int getRedBlockSize(Block rb) { // Get RedBlock Size
		return blocks.get(serialize(rb.getLocation())).size();
	}

	public static int removeFromRedBlock(Block rb, Block nb) {
		try {
			if(!(blocks.containsKey(serialize(rb.getLocation())))) return 0;
			ArrayList<String> ar = blocks.get(serialize(rb.getLocation()));
			// Removes the first entry equal to nb's current serialization, so a member whose type
			// or data changed since it was stored is not matched.
			ar.remove(serialize(nb));
			blocks.put(serialize(rb.getLocation()), ar);
			return ar.size();
		} catch(Exception e) {
			e.printStackTrace();
			RedBlocks.console.warning("RedBlock Corrupted: " + rb.getLocation());
		}
		return 0;
	}

	public static boolean removeFromRedBlockB(Block rb, Block nb) { // Remove From RedBlock Boolean
		// As in addToRedBlockB, the size before removal is read first. Four before and three after
		// gives true; no match leaves four and gives false.
		if(blocks.get(serialize(rb.getLocation())).size() > removeFromRedBlock(rb, nb)) {
			return true;
		}  
		return false;
	}

	/*
	 *      Options
	 */

	public static void setOption(Location loc, String opt, String val) { // Change Settings
		// verifyOpt runs first so missing keys are filled, and the option is written only if the
		// location is still a controller after that check.
		verifyOpt(loc);
		if(options.containsKey(serialize(loc))) { // Fault Tolerant
			Map<String, String> map = options.get(serialize(loc));
			map.put(opt, val);
			options.put(serialize(loc), map);
		}
	}

	public static String getOption(Location loc, String opt) { // Get Settings
		verifyOpt(loc);
		return options.get(serialize(loc)).get(opt);
	}

	/*
	 *      Common Use Methods
	 *        -Get RedBlock
	 *        -Contain RedBlock
	 */

	public static ArrayList<String> getRedBlock(Location loc) { // Get RedBlock
		return blocks.get(serialize(loc));
	}

	public static boolean containsRedBlock(Location loc) { // Check for RedBlock
		return blocks.containsKey(serialize(loc));
	}
	/*
	 *     Get Parent RedBlock
	 */

	public static Location getRedBlockParent(Location loc) {
		// Linear scan over every member of every controller, matching only by Location.toString of
		// the decoded position, so type and data are ignored here. The first match's controller
		// location is returned.
		for(Map.Entry<String, ArrayList<String>> entry : blocks.entrySet()) {
			ArrayList<String> ar = entry.getValue();
			for(String s : ar) {
				if(loc.toString().equals(getSLoc(s).toString())) {
					return getSLoc(entry.getKey());
				}
			}
		}
		return null;
	}

	/*
	 *  Utilities
	 */

	public static void verifyOpt(Location loc) { // Verifies Integrity
		// Options with no controller are dropped, and when neither map has the key nothing
		// happens.
		if(!blocks.containsKey(serialize(loc)) && options.containsKey(serialize(loc))){
			options.remove(serialize(loc));
			return;
		} else if(!blocks.containsKey(serialize(loc)) && !options.containsKey(serialize(loc))) {
			return;
		} 
			
			
		// Missing keys get owner "", protect "default" and physics "true", and a controller with
		// no options gets fresh defaults with an empty owner.
		if(options.containsKey(serialize(loc))) {
			if(!options.get(serialize(loc)).containsKey("owner")){
				Map<String, String> map = options.get(serialize(loc));
				map.put("owner", "");
				options.put(serialize(loc), map);
				RedBlocks.console.info("A RedBlock's Owner Was Lost! - " + loc.toString());
			}
			if(!options.get(serialize(loc)).containsKey("protect")){
				Map<String, String> map = options.get(serialize(loc));
				map.put("protect", "default");
				options.put(serialize(loc), map);
			}
			if(!options.get(serialize(loc)).containsKey("physics")){
				Map<String, String> map = options.get(serialize(loc));
				map.put("physics", "true");
				options.put(serialize(loc), map);
			}
		} else {
			createOptions(loc.getBlock(), "");
		}
	}

	/*
	 * WorldEdit Support
	 */

	public static int addWE(Block rb, Player p, String type) {
		// Returns the number of blocks actually added, or 0 on a bad type string, no selection or
		// too large a selection.
		Selection reg = RedBlocks.getWE().getSelection(p);
		int t = 0;
		int d = 0;

		try {
			// type "5:2" keeps only id 5 with data 2, "5" keeps id 5 with any data, and null keeps
			// everything. A 0 in either part also means no filter on that part.
			if(type != null && type.contains(":")) { 
				t = Integer.valueOf(type.split(":")[0]);
				d = Integer.valueOf(type.split(":")[1]);
			} else if(type != null) {
				t = Integer.valueOf(type);
			}
		} catch(Exception e) {
			RedBlocks.console.error(p, "Unknown Type Format");
			return 0;
		}

		if(reg == null) {
			RedBlocks.console.error(p, "No Selection Found");
			return 0;
		} else if(reg.getArea() > RedBlocks.maxAtOnce && !RedBlocks.hasPermission(p, "redblocks.bypassWEMax")){
			RedBlocks.console.error(p, "You have exceeded the maximum threshold of blocks: " + RedBlocks.maxAtOnce);
			return 0;
		}


		Location min = reg.getMinimumPoint();
		int affected = 0;

		Location max = reg.getMaximumPoint();

		int minX = min.getBlockX();
		int minY = min.getBlockY();
		int minZ = min.getBlockZ();
		int maxX = max.getBlockX();
		int maxY = max.getBlockY();
		int maxZ = max.getBlockZ();

		// Walk every block inside the selection
		for (int x = minX; x <= maxX; ++x) {
			for (int y = minY; y <= maxY; ++y) {
				for (int z = minZ; z <= maxZ; ++z) {
					Location fpt = new Location(p.getWorld(), x, y, z);

					Block db = fpt.getBlock();
					if((t != 0 && db.getTypeId() != t) || (d != 0 && db.getData() != d)) {
						continue;
					}
					if(RedBlocks.preventBedrock && db.getType() == Material.BEDROCK) {
						continue;
					}
					// Counted only when the member list actually grew.
					if(addToRedBlockB(rb, db)) {
						affected++;
					}
				}
			}
		}

		return affected;
	}

	public static int delWE(Block rb, Player p, String type) {
		// Mirror of addWE, with the same parsing, limits and walk, counting blocks whose removal
		// shrank the list.
		Selection reg = RedBlocks.getWE().getSelection(p);
		int t = 0;
		int d = 0;

		try {
			if(type != null && type.contains(":")) { 
				t = Integer.valueOf(type.split(":")[0]);
				d = Integer.valueOf(type.split(":")[1]);				
			} else if(type != null) {
				t = Integer.valueOf(type);
			}
		} catch(Exception e) {
			RedBlocks.console.error(p, "Unknown Type Format");
			return 0;
		}

		if(reg == null) {
			RedBlocks.console.error(p, "No Selection Found");
			return 0;
		} else if(reg.getArea() > RedBlocks.maxAtOnce && !RedBlocks.hasPermission(p, "redblocks.bypassWEMax")){
			RedBlocks.console.error(p, "You have exceeded the maximum threshold of blocks: " + RedBlocks.maxAtOnce);
			return 0;
		}

		Location min = reg.getMinimumPoint();
		int affected = 0;

		Location max = reg.getMaximumPoint();

		int minX = min.getBlockX();
		int minY = min.getBlockY();
		int minZ = min.getBlockZ();
		int maxX = max.getBlockX();
		int maxY = max.getBlockY();
		int maxZ = max.getBlockZ();

		// Walk every block inside the selection
		for (int x = minX; x <= maxX; ++x) {
			for (int y = minY; y <= maxY; ++y) {
				for (int z = minZ; z <= maxZ; ++z) {
					Location fpt = new Location(p.getWorld(), x, y, z);

					Block db = fpt.getBlock();
					if((t != 0 && db.getTypeId() != t) || (d != 0 && db.getData() != d)) {
						continue;
					}
					if(RedBlocks.preventBedrock && db.getType() == Material.BEDROCK) {
						continue;
					}
					// Only blocks whose current type and data still match a stored entry are
					// removed and counted.
					if(removeFromRedBlockB(rb, db)) {
						affected++;
					}
				}
			}
		}

		return affected;
	}

}
