// Stand-in for the Bukkit API, holding only what RedBlocks calls (and what the stand-in server needs).
package org.bukkit.entity;

import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.ItemStack;

public class Player extends CommandSender {
	private final String name;
	private final World world;
	private ItemStack itemInHand = new ItemStack(Material.AIR, 1, (short) 0);
	private boolean sneaking;

	public Player(Server server, String name, World world) {
		// Messages print on the server output behind "[name] "; Bukkit sends them to the player's
		// client.
		super(server, "[" + name + "] ", false);
		this.name = name;
		this.world = world;
	}

	public String getName() {
		return name;
	}

	public World getWorld() {
		return world;
	}

	public ItemStack getItemInHand() {
		return itemInHand;
	}

	public void setItemInHand(ItemStack itemInHand) {
		this.itemInHand = itemInHand;
	}

	public boolean isSneaking() {
		return sneaking;
	}

	public void setSneaking(boolean sneaking) {
		this.sneaking = sneaking;
	}
}
