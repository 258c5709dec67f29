// Stand-in for the Bukkit API, holding only what RedBlocks calls (and what the stand-in server needs).
package org.bukkit.util;

import org.bukkit.Location;
import org.bukkit.World;

public class Vector {
	private final double x, y, z;

	public Vector(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public Vector(int x, int y, int z) {
		this((double) x, (double) y, (double) z);
	}

	public Location toLocation(World world) {
		return new Location(world, x, y, z);
	}

	@Override
	public String toString() {
		return x + "," + y + "," + z;
	}
}
