// Stand-in for the Bukkit API, holding only what RedBlocks calls (and what the stand-in server needs).
package org.bukkit.block;

import java.util.ArrayList;
import java.util.Collection;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.inventory.ItemStack;

/**
 * One place in a World. Setters fire no event. A block is powered when a neighbour across one of
 * its six faces is a power source.
 */
public class Block {
	private static final BlockFace[] SIDES = { BlockFace.NORTH, BlockFace.EAST, BlockFace.SOUTH, BlockFace.WEST, BlockFace.UP, BlockFace.DOWN };
	private final World world;
	private final int x, y, z;
	private Material type = Material.AIR;
	private byte data;
	private boolean powerSource;

	public Block(World world, int x, int y, int z) {
		this.world = world;
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public int getZ() {
		return z;
	}

	public World getWorld() {
		return world;
	}

	public Location getLocation() {
		return new Location(world, x, y, z);
	}

	public Material getType() {
		return type;
	}

	public int getTypeId() {
		return type.getId();
	}

	public byte getData() {
		return data;
	}

	/**
	 * A new type starts with data 0.
	 */
	public void setType(Material type) {
		this.type = type;
		data = 0;
	}

	public void setTypeId(int id) {
		setType(Material.getMaterial(id));
	}

	public void setData(byte data) {
		this.data = data;
	}

	public boolean isEmpty() {
		return type == Material.AIR;
	}

	public Block getRelative(BlockFace face) {
		return world.getBlockAt(x + face.getModX(), y + face.getModY(), z + face.getModZ());
	}

	public void setPowerSource(boolean powerSource) {
		this.powerSource = powerSource;
	}

	public boolean isBlockPowered() {
		for (BlockFace face : SIDES) {
			if (getRelative(face).powerSource) return true;
		}
		return false;
	}

	/**
	 * Answers as isBlockPowered; Bukkit checks indirect power separately.
	 */
	public boolean isBlockIndirectlyPowered() {
		return isBlockPowered();
	}

	/**
	 * A new collection each call: one item of this block, none for AIR.
	 */
	public Collection<ItemStack> getDrops() {
		Collection<ItemStack> drops = new ArrayList<ItemStack>();
		// The block itself, unlike Bukkit, where the type decides the drop.
		if (!isEmpty()) drops.add(new ItemStack(type, 1, data));
		return drops;
	}

	public static BlockFace[] sides() {
		return SIDES.clone();
	}
}
