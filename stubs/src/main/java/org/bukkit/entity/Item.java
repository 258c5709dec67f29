// Stand-in for the Bukkit API, holding only what RedBlocks calls (and what the stand-in server needs).
package org.bukkit.entity;

import org.bukkit.Location;

public class Item {
	private final Location location;

	public Item(Location location) {
		this.location = location;
	}

	public Location getLocation() {
		return location;
	}
}
