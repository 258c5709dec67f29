// Stand-in for WorldEdit, holding only what RedBlocks calls (and what the stand-in server needs).
package com.sk89q.worldedit.bukkit.selections;

import org.bukkit.Location;

/**
 * The box between two corners, both included.
 */
public class Selection {
	private final Location min, max;

	/**
	 * WorldEdit's Selection is an interface, not a class.
	 */
	public Selection(Location a, Location b) {
		min = new Location(a.getWorld(), Math.min(a.getX(), b.getX()), Math.min(a.getY(), b.getY()), Math.min(a.getZ(), b.getZ()));
		max = new Location(a.getWorld(), Math.max(a.getX(), b.getX()), Math.max(a.getY(), b.getY()), Math.max(a.getZ(), b.getZ()));
	}

	public Location getMinimumPoint() {
		return min;
	}

	public Location getMaximumPoint() {
		return max;
	}

	public int getArea() {
		return (max.getBlockX() - min.getBlockX() + 1) * (max.getBlockY() - min.getBlockY() + 1) * (max.getBlockZ() - min.getBlockZ() + 1);
	}
}
