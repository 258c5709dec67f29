/*
 * Reacts to block placing, breaking, hitting, physics and item spawns to run RedBlocks. A
 * redstone-topped block of the configured type becomes a controller, and its member blocks, stored
 * in RedBlocksStorage, vanish while it is powered and return when power drops. Hitting or breaking
 * a controller toggles the player's entry in RedBlocks.editMode. While that entry is set, placed
 * blocks join that controller and broken or dropped members leave it. Break and physics events on
 * members are cancelled according to each controller's protect and physics options, and power
 * changes around the changed block are checked in a scheduled task after each physics event.
 */
package com.fenrotia.redblocks;

import java.util.ArrayList;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockDamageEvent;
import org.bukkit.event.block.BlockPhysicsEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.ItemSpawnEvent;

public class RedBlocksListener implements Listener {
	
	@EventHandler
	public void onBlockPlace(BlockPlaceEvent e) {
		// While the player has an entry in editMode, the placed block joins the controller being
		// edited, and the message shows the new member count returned by addToRedBlock.
		if(RedBlocks.editMode.containsKey(e.getPlayer())) {
			Block b = RedBlocks.editMode.get(e.getPlayer());

			// An air controller means its block is gone, so the whole RedBlock is deleted instead
			// of growing.
			if(b.isEmpty()) {
				RedBlocksStorage.deleteRedBlock(b);
				return;
			}
			RedBlocks.notifyEditors(b, "Block Added to RedBlock | " + RedBlocksStorage.addToRedBlock(b, e.getBlock()) + " Blocks");
		}
	}

	@EventHandler
	public void onBlockBreak(BlockBreakEvent e) {
		// Looked up once before any branch: the location of the RedBlock this block is a member
		// of, or null when it belongs to none.
		Location parent = RedBlocksStorage.getRedBlockParent(e.getBlock().getLocation()); 

		// Destroy RedBlock
		if(RedBlocksStorage.containsRedBlock(e.getBlock().getLocation()) && e.getPlayer().isSneaking() && e.getPlayer().getItemInHand().getType() == RedBlocks.destroyItem) {
			// Without this permission the error is sent and handling falls through to the branches
			// below. With it and nobody editing, the event stays uncancelled, so the controller
			// block itself breaks after its data is deleted.
			if(RedBlocks.hasPermission(e.getPlayer(), "redblocks.createanddestroy")) {
				if(RedBlocks.editMode.containsValue(e.getBlock())) {
					RedBlocks.console.notify(e.getPlayer(), "You can not destroy a RedBlock that is being edited.");
					e.setCancelled(true);
					return;
				}
				RedBlocksStorage.deleteRedBlock(e.getBlock());
				RedBlocks.console.notify(e.getPlayer(), "RedBlock Eliminated");
				return;
			} else {
				RedBlocks.console.error(e.getPlayer(), "You do not have the permissions to destroy RedBlocks.");
			}
		}

		// Editing
		if(RedBlocks.editMode.containsKey(e.getPlayer())) { 
			// Breaking any controller while editing ends the edit session and keeps the block.
			if(RedBlocksStorage.containsRedBlock(e.getBlock().getLocation())) {
				RedBlocks.stopEditing(e.getPlayer(), e.getBlock());
				e.setCancelled(true);
				return;
			}

			Block b = RedBlocks.editMode.get(e.getPlayer());

			if(b.isEmpty()) {
				RedBlocksStorage.deleteRedBlock(b);
				return;
			}
			// A member is removed only when the broken block's parent is the controller this
			// player edits, compared by location strings; other breaks go through unchanged.
			if(parent != null && parent.getBlock().getLocation().toString().equals(RedBlocks.editMode.get(e.getPlayer()).getLocation().toString())) {
				RedBlocks.notifyEditors(b, "Block Removed from RedBlock | " + RedBlocksStorage.removeFromRedBlock(b, e.getBlock()) + " Blocks"); 
			}
		} else {

			// Protection (!BypassProtect)
			if(parent != null && !RedBlocks.hasPermission(e.getPlayer(), "redblocks.bypassProtect")) {
				// protect "true" always blocks the break, "default" defers to the global
				// RedBlocks.protect flag, and any other value lets the break proceed.
				if(RedBlocksStorage.getOption(parent, "protect").equals("true")) {
					RedBlocks.console.error(e.getPlayer(), "That block is protected by a RedBlock!");
					e.setCancelled(true);
				} else if(RedBlocksStorage.getOption(parent, "protect").equals("default") && RedBlocks.protect) {
					RedBlocks.console.error(e.getPlayer(), "That block is protected by a RedBlock!");
					e.setCancelled(true);
				}

				if(!e.isCancelled()) {
					e.getBlock().getDrops().clear(); // Prevent Drops 
				}
			}

			//Editing
			if(RedBlocksStorage.containsRedBlock(e.getBlock().getLocation())) {
				if(RedBlocks.hasPermission(e.getPlayer(), "redblocks.use")) {
					RedBlocks.startEditing(e.getPlayer(), e.getBlock());
					e.setCancelled(true);
				} else {
					RedBlocks.console.error(e.getPlayer(), "You do not have the permissions to edit RedBlocks.");
					e.setCancelled(true);
				}
			} else if(e.getBlock().getType() == RedBlocks.redBlock && e.getBlock().getRelative(BlockFace.UP).getType() == Material.REDSTONE_WIRE) { // Creating
				if(RedBlocks.hasPermission(e.getPlayer(), "redblocks.createanddestroy")) {
					if(parent == null) {
						RedBlocksStorage.createRedBlock(e.getBlock(), e.getPlayer().getName());
						RedBlocks.startEditing(e.getPlayer(), e.getBlock());
						e.setCancelled(true);
					} else {
						RedBlocks.console.error(e.getPlayer(), "That block is controlled by another RedBlock!");
					}
				} else {
					RedBlocks.console.error(e.getPlayer(), "You do not have the permissions to create RedBlocks.");
				}
			}
		}
	}

	@EventHandler
	public void onBlockDamage(BlockDamageEvent e) {
		Location parent = RedBlocksStorage.getRedBlockParent(e.getBlock().getLocation()); 

		// Editing
		if(RedBlocks.editMode.containsKey(e.getPlayer())) {
			if(RedBlocksStorage.containsRedBlock(e.getBlock().getLocation())){
				RedBlocks.stopEditing(e.getPlayer(), e.getBlock());
			}
		} else {
			// Editing
			if(RedBlocksStorage.containsRedBlock(e.getBlock().getLocation())) {
				if(RedBlocks.hasPermission(e.getPlayer(), "redblocks.use")) {
					RedBlocks.startEditing(e.getPlayer(), e.getBlock());
				} else {
					RedBlocks.console.error(e.getPlayer(), "You do not have the permissions to edit RedBlocks.");
				}
			} else if(e.getBlock().getType() == RedBlocks.redBlock && e.getBlock().getRelative(BlockFace.UP).getType() == Material.REDSTONE_WIRE) { // Creating
				if(RedBlocks.hasPermission(e.getPlayer(), "redblocks.createanddestroy")) {
					if(parent == null) {
						RedBlocksStorage.createRedBlock(e.getBlock(), e.getPlayer().getName());
						RedBlocks.startEditing(e.getPlayer(), e.getBlock());
					} else {
						RedBlocks.console.error(e.getPlayer(), "That block is controlled by another RedBlock!");
					}
				} else {
					RedBlocks.console.error(e.getPlayer(), "You do not have the permissions to create RedBlocks.");
				}
			}
		}
	}

	/**
	 * Runs at MONITOR and skips events already cancelled at earlier priorities.
	 */
	@EventHandler(priority = EventPriority.MONITOR)
	public void onPhysics(BlockPhysicsEvent e) {
		if(e.isCancelled()) {
			return;
		}
		Location parent = RedBlocksStorage.getRedBlockParent(e.getBlock().getLocation()); 
		if(parent != null) {
			// Physics on a member is suppressed when its controller's option is "true", or
			// "default" with the global blockPhysics flag set.
			if(RedBlocksStorage.getOption(parent, "physics").equalsIgnoreCase("true")) { 
				e.setCancelled(true);
				return;
			} else if(RedBlocksStorage.getOption(parent, "physics").equalsIgnoreCase("default") && RedBlocks.blockPhysics) { 
				e.setCancelled(true);
				return;
			}
		}
		final Block block = e.getBlock();
		// The power check runs in a task handed to the scheduler, so it reads power after this
		// event has returned rather than during it.
		RedBlocks.server.getScheduler().runTask(RedBlocksStorage.plugin, new Runnable() {

			@Override
			public void run() {
				try {
					for(Block b : SurroundingBlocks(block)) {
						// Controllers being edited are skipped, so their members stay in place
						// while they are changed.
						if(RedBlocksStorage.containsRedBlock(b.getLocation())&& !(RedBlocks.editMode.containsValue(b))) { // Changed Current State
							// powered holds the Location strings of controllers last seen on, and
							// the members change only when direct or indirect power disagrees with
							// that record. Example: a controller not in the list that becomes
							// indirectly powered sets all members to air and is added. Once both
							// power checks are false, it restores each member's stored type and
							// data and is removed.
							if((b.isBlockPowered() != RedBlocksStorage.powered.contains(b.getLocation().toString()) || b.isBlockIndirectlyPowered() != RedBlocksStorage.powered.contains(b.getLocation().toString()))) {
								if (b.isBlockPowered() || b.isBlockIndirectlyPowered()) {
									ArrayList<String> list = RedBlocksStorage.getRedBlock(b.getLocation());
									for(String s : list) {
										RedBlocksStorage.getSLoc(s).getBlock().setTypeId(0);
									}
									RedBlocksStorage.powered.add(b.getLocation().toString());
								} else {
									ArrayList<String> list = RedBlocksStorage.getRedBlock(b.getLocation());
									for(String s : list) {
										RedBlocksStorage.getSLoc(s).getBlock().setType(RedBlocksStorage.getSType(s));
										RedBlocksStorage.getSLoc(s).getBlock().setData(RedBlocksStorage.getSData(s));
										RedBlocksStorage.getSLoc(s).getBlock().getDrops().clear();
									}
									RedBlocksStorage.powered.remove(b.getLocation().toString());
								}
							}
						}
					}
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	@EventHandler
	public void onItemSpawn(ItemSpawnEvent e) {
		// Any item spawning inside a member block is cancelled. If that member's controller is
		// being edited, the block is also dropped from its member list.
		Location parent = RedBlocksStorage.getRedBlockParent(e.getEntity().getLocation().getBlock().getLocation());
		if(parent != null) {
			if(RedBlocks.editMode.containsValue(parent.getBlock())) { 
				RedBlocks.notifyEditors(parent.getBlock(), "Block Removed from RedBlock | " + RedBlocksStorage.removeFromRedBlock(parent.getBlock(), e.getEntity().getLocation().getBlock()) + " Blocks");
				e.setCancelled(true);
			} else {
				e.setCancelled(true);
			}
		}
	}

	/*
	 * Gets the blocks next to the given block on every face,
	 * plus a second block above it.
	 */
	public ArrayList<Block> SurroundingBlocks(Block block) {
		// BlockFace.values() includes SELF, so the block itself is checked. The block above is
		// added in the UP branch and again by the general add, so it appears twice, after the
		// block two above.
		ArrayList<Block> Blocks = new ArrayList<Block>();

		for(BlockFace face : BlockFace.values()) {
			if(face == BlockFace.UP) {
				Block up = block.getRelative(BlockFace.UP);
				Block up2 = up.getRelative(BlockFace.UP);

				Blocks.add(up);
				Blocks.add(up2);

			}
			Blocks.add(block.getRelative(face));
		}

		return Blocks;
	}
}
