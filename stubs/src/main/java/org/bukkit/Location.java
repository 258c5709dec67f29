// Stand-in for the Bukkit API, holding only what RedBlocks calls (and what the stand-in server needs).
package org.bukkit;

import java.util.Objects;

import org.bukkit.block.Block;
import org.bukkit.util.Vector;

public class Location {
	private final World world;
	private final double x, y, z;

	public Location(World world, double x, double y, double z) {
		this.world = world;
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public World getWorld() {
		return world;
	}

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}

	public double getZ() {
		return z;
	}

	public int getBlockX() {
		return (int) Math.floor(x);
	}

	public int getBlockY() {
		return (int) Math.floor(y);
	}

	public int getBlockZ() {
		return (int) Math.floor(z);
	}

	public Block getBlock() {
		return world.getBlockAt(getBlockX(), getBlockY(), getBlockZ());
	}

	public Vector toVector() {
		return new Vector(x, y, z);
	}

	/**
	 * Compares world identity and x, y, z only; Bukkit's Location also compares yaw and pitch,
	 * which this class lacks.
	 */
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Location)) return false;
		Location l = (Location) o;
		return world == l.world && x == l.x && y == l.y && z == l.z;
	}

	@Override
	public int hashCode() {
		return Objects.hash(world.getName(), x, y, z);
	}

	@Override
	public String toString() {
		return "Location{world=" + world.getName() + ",x=" + x + ",y=" + y + ",z=" + z + "}";
	}
}
