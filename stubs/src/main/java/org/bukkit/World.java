// Stand-in for the Bukkit API, holding only what RedBlocks calls (and what the stand-in server needs).
package org.bukkit;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.block.Block;
import org.bukkit.entity.Item;
import org.bukkit.event.entity.ItemSpawnEvent;
import org.bukkit.inventory.ItemStack;

/**
 * A world of AIR. The same place always gives the same Block object.
 */
public class World {
	private final Server server;
	private final String name;
	private final Map<String, Block> blocks = new HashMap<String, Block>();

	public World(Server server, String name) {
		this.server = server;
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public Block getBlockAt(int x, int y, int z) {
		String key = x + " " + y + " " + z;
		if (!blocks.containsKey(key)) blocks.put(key, new Block(this, x, y, z));
		return blocks.get(key);
	}

	public Item dropItem(Location l, ItemStack item) {
		Item entity = new Item(l);
		if (server.fire(new ItemSpawnEvent(entity), l)) return null;
		server.print("dropped " + item + " at " + Server.place(l));
		return entity;
	}

	public void playSound(Location l, Sound sound, float volume, float pitch) {
		// Prints only, ignoring volume and pitch; Bukkit plays the sound.
		server.print("sound " + sound + " at " + Server.place(l));
	}
}
