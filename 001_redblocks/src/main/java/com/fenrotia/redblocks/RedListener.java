package com.fenrotia.redblocks;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockDamageEvent;
import org.bukkit.event.block.BlockPhysicsEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.BlockRedstoneEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * This class drives RedBlock editing through block events. inEdit maps a player to the RedBlock
 * location being edited, and adBlocks maps a player to the block names cached during that edit.
 */
public class RedListener implements Listener {
	@EventHandler
	public void onBreak(BlockBreakEvent e) {
		final Player p = e.getPlayer();
		final Block b = e.getBlock();

		// The held item's material name is compared to destroyItem, ignoring case.
		if (p.getItemInHand().getType().toString().equalsIgnoreCase(RedBlocks.destroyItem)) {
			if(!RedBlocks.blockExists(b)) return;

			if(!RedBlocks.adBlocks.containsValue(RedBlocks.blockName(b.getWorld(), b.getType().toString(), 
					b.getData(), b.getX(), b.getY(), b.getZ()))) { //If we're not attaching something to a RedBlock.

				if(!RedBlocks.hasPermission(p, 1)) {
					RedBlocks.error(p, "You do not have the permissions to edit RedBlocks!");
					e.setCancelled(true);
					return;
				}

				String owner;
				// owner is assigned only when the player lacks level 4, because the &&
				// short-circuits. Level 4 skips the owner check entirely.
				if(!RedBlocks.hasPermission(p, 4) && 
						!(owner = RedBlocks.getROwner(b.getX(), b.getY(), b.getZ())).equalsIgnoreCase(p.getName())) {
					RedBlocks.error(p, "This is "+owner+"'s RedBlock!");
					e.setCancelled(true);
					return;
				}

				try {
					if(RedBlocks.deleteRedBlock(b.getWorld(), b.getX(), b.getY(), b.getZ())) { //After deleting the RedBlock, we check if its file still exists.
						RedBlocks.notify(p, "You have deleted a RedBlock!");
					}

					// A file that still exists after deletion means it failed. Cancelling keeps
					// the block in the world so the player can retry.
					if(new File(RedBlocks.storageFolder+File.separator+RedBlocks.redBlockName(b.getX(), b.getY(), b.getZ())).exists()) {
						RedBlocks.error(p, "Deletion of RedBlock Failed! Please try again later.");
						e.setCancelled(true);
					}
				} catch (IOException ex) {
					RedBlocks.error(p, "An error occured while deleting this RedBlock");
					ex.printStackTrace();
				}

				return;
			}
			else { //If we are attaching something to a RedBlock, then we shouldn't be able to delete the RedBlock.
				if(RedBlocks.inEdit.containsKey(p)) {
					RedBlocks.error(p, "You can't destroy RedBlocks while in Edit mode!");
					e.setCancelled(true);
				}
			}
		}

		try {
			if (!RedBlocks.inEdit.containsKey(p)) {
				if(RedBlocks.getRedBlock(b.getX(), b.getY(), b.getZ()) != null && RedBlocks.protectBlocks || 
						RedBlocks.adBlocks.containsValue(RedBlocks.blockName(b.getWorld(), b.getType().toString(), 
								b.getData(), b.getX(), b.getY(), b.getZ())) && RedBlocks.protectBlocks) {
					RedBlocks.pNotify(p, "This Block is Protected by a RedBlock");
					e.setCancelled(true);
					return;
				}

				// A RedBlock-type block with no getRedBlock entry is the RedBlock itself. Breaking
				// it enters edit mode.
				if (b.getType().toString().equalsIgnoreCase(RedBlocks.redBlock) && RedBlocks.getRedBlock(b.getX(), b.getY(), b.getZ()) == null) { //This is the creator of RedBlock.
					if(!RedBlocks.hasPermission(p, 1)) {
						RedBlocks.error(p, "You do not have the permissions to edit RedBlocks");
						e.setCancelled(true);
						return;
					}

					if ((RedBlocks.inEdit.containsValue(b.getLocation())) && (RedBlocks.inEdit.get(p) != b.getLocation())) {
						RedBlocks.error(p, "Someone is currently editing that RedBlock!");
						e.setCancelled(true);
						return;
					}

					String owner;
					if(!RedBlocks.hasPermission(p, 4) && (owner = RedBlocks.getROwner(b.getX(), b.getY(), b.getZ())) != null && !owner.equals(p.getName())) {
						RedBlocks.error(p, "This is "+owner+"'s RedBlock!");
						e.setCancelled(true);
						return;
					}

					/*
	    				 *  If We get to this point, then we know that the player clicked on a redBlock that hasn't finished creating yet.
	    				 * 	We also know they have the permission to edit RedBlocks.
	    				 * 
	    				 *	The first thing we must do is check if this RedBlock has a value. if it does then we use those to repopulate the structure.
	    				 *  we must make sure to update the value of the RedBlock, if it was changed during the structure.
	    				 *	and then update whenever a new block is placed.
	    				 */	
					
					File rbf = new File(RedBlocks.storageFolder+File.separator+RedBlocks.redBlockName(b.getX(), b.getY(), b.getZ()));
					// Replaying the stored structure lets the player see and change what was saved
					// before.
					if(rbf.exists()) { //the file does exist, and this will generate the whole structure.
						BufferedReader br	= new BufferedReader(new InputStreamReader(new FileInputStream(rbf)));
						String r;
						while((r=br.readLine())!=null) {
							if (!r.substring(0, 1).equals("#")) {
								// Each stored line reads world,material,data,x,y,z, and lines
								// starting with "#" are skipped. For example,
								// "world,STONE,0,10,64,-5" sets the block at (10,64,-5) in "world"
								// to STONE with data 0.
								String[] r2 = r.split(",");
								RedBlocks.server.getWorld(r2[0]).getBlockAt(Integer.valueOf(r2[3]), Integer.valueOf(r2[4]), Integer.valueOf(r2[5])).setType(Material.getMaterial(r2[1]));
								RedBlocks.server.getWorld(r2[0]).getBlockAt(Integer.valueOf(r2[3]), Integer.valueOf(r2[4]), Integer.valueOf(r2[5])).setData(Byte.valueOf(r2[2]));
							}
						}
						br.close();
					}
					else if(b.getRelative(BlockFace.UP).getType() != Material.REDSTONE_WIRE) { //The file doesn't exist, and there aren't any components on top of this redBlock.
						//Otherwise there must be some components disregard this blocks value and write down a new one.
						return;
					}

					RedBlocks.inEdit.put(p, b.getLocation()); //puts player in edit mode and adds the location as the redBlock location.
					RedBlocks.addPlayer(b.getLocation(), p); //puts the player in the editing field.
					RedBlocks.notify(p, "You are now editing this RedBlock!");
					// The sound location is read back from inEdit, so the put on the line above
					// has to come first.
					b.getWorld().playSound(RedBlocks.inEdit.get(p), Sound.CHEST_OPEN, 5, 1);
					
					// The break is cancelled so the RedBlock stays in place. Breaking it only
					// toggles edit mode.
					e.setCancelled(true);
				}
			}
			else {
				String[] parent;
				// The stored RedBlock coordinates are compared with the location being edited
				// before protection applies.
				if((parent = RedBlocks.getRedBlock(b.getX(), b.getY(), b.getZ())) != null && 
						(Double.valueOf(parent[0]) != RedBlocks.inEdit.get(p).getX() || Double.valueOf(parent[1]) != RedBlocks.inEdit.get(p).getY() || 
						Double.valueOf(parent[2]) != RedBlocks.inEdit.get(p).getZ()) && RedBlocks.protectBlocks) {
					p.sendMessage(ChatColor.GOLD + "This Block is Protected by a RedBlock");
					e.setCancelled(true);
					return;
				}

				// Locations are compared by toString, so world and coordinates must all match.
				if (b.getLocation().toString().equals(RedBlocks.inEdit.get(p).toString())) { //If this player has broken their RedBlock again.
					// Order matters here. The stored data is cleared before the cache is written
					// back, so the file ends up holding only the current cache. The file is then
					// read back to redraw the structure.
					RedBlocks.inEdit.remove(p); //removes player from edit mode.
					RedBlocks.clearRedBlock(b.getLocation()); //The redBlock we're editing has lost all it's data
					RedBlocks.addToRedBlock(p, b.getLocation(), RedBlocks.adBlocks.get(p));
					File rbf = new File(RedBlocks.storageFolder+File.separator+RedBlocks.redBlockName(b.getX(), b.getY(), b.getZ()));
					
					if(rbf.exists()) { //the file does exist, and this will rebuild the whole structure.
						BufferedReader br	= new BufferedReader(new InputStreamReader(new FileInputStream(rbf)));
						String r;
						while((r=br.readLine())!=null) {
							if (!r.substring(0, 1).equals("#")) {
								String[] r2 = r.split(",");
								// An unpowered RedBlock redraws its listed blocks. A powered one
								// sets every listed block to air (type id 0).
								if(!b.isBlockPowered()) {
									RedBlocks.server.getWorld(r2[0]).getBlockAt(Integer.valueOf(r2[3]), Integer.valueOf(r2[4]), Integer.valueOf(r2[5])).setType(Material.getMaterial(r2[1]));
									RedBlocks.server.getWorld(r2[0]).getBlockAt(Integer.valueOf(r2[3]), Integer.valueOf(r2[4]), Integer.valueOf(r2[5])).setData(Byte.valueOf(r2[2]));
								}
								else {
									RedBlocks.server.getWorld(r2[0]).getBlockAt(Integer.valueOf(r2[3]), Integer.valueOf(r2[4]), Integer.valueOf(r2[5])).setTypeId(0);
								}
							}
						}
						br.close();
					}

					// The cache is dropped only after addToRedBlock has consumed it.
					RedBlocks.adBlocks.remove(p); //removes the players adBlocks 
					RedBlocks.notify(p, "You are no longer editing this RedBlock!");
					b.getWorld().playSound(b.getLocation(), Sound.CHEST_CLOSE, 5, 1);	
					
					e.setCancelled(true);
				}
				//Any other block
				else {
					// pD is null when the player has placed nothing during this edit.
					ArrayList<String> pD = RedBlocks.adBlocks.get(p);

					if(!b.getType().toString().equalsIgnoreCase(RedBlocks.redBlock)) {
						// The name includes type and data. A block whose data changed after
						// placement no longer matches and stays in the cache.
						if(pD != null && pD.contains(RedBlocks.blockName(p.getWorld(), b.getType().toString(), b.getData(), b.getX(), b.getY(), b.getZ()))) {
							pD.remove(RedBlocks.blockName(p.getWorld(), b.getType().toString(), b.getData(), b.getX(), b.getY(), b.getZ()));
							RedBlocks.adBlocks.put(p, pD);

							p.sendMessage(ChatColor.DARK_AQUA+"Block Removed from Cache [" + pD.size() + "]");
						}
					}
					else {
						if(pD == null || !pD.contains(b.getLocation())) {
							RedBlocks.error(p, "You are already editing a RedBlock!");
							e.setCancelled(true);
						}
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * This mirrors onBreak for left-clicks. Damage does not remove the block, so nothing is
	 * cancelled here.
	 */
	@EventHandler
	public void onHit(BlockDamageEvent e) {
		try {
			final Player p = e.getPlayer();
			Block b = e.getBlock();

			if (!RedBlocks.inEdit.containsKey(p)) {
				if (b.getType().toString().equalsIgnoreCase(RedBlocks.redBlock) && RedBlocks.getRedBlock(b.getX(), b.getY(), b.getZ()) == null) { //This is the creator of RedBlock.

					if(!RedBlocks.hasPermission(p, 1)) {
						RedBlocks.error(p, "You do not have the permissions to edit RedBlocks!");
						return;
					}

					if ((RedBlocks.inEdit.containsValue(b.getLocation())) && (RedBlocks.inEdit.get(p) != b.getLocation())) {
						RedBlocks.error(p, "Someone is currently editing that RedBlock!");
						return;
					}

					String owner;
					if(!RedBlocks.hasPermission(p, 4) && (owner = RedBlocks.getROwner(b.getX(), b.getY(), b.getZ())) != null && !owner.equals(p.getName())) {
						RedBlocks.error(p, "This is "+owner+"'s RedBlock!");
						return;
					}

					/*
					 *  If We get to this point, then we know that the player clicked on a redBlock that hasn't finished creating yet.
					 * 	We also know they have the permission to edit RedBlocks.
					 * 
					 *	The first thing we must do is check if this RedBlock has a value. if it does then we use those to repopulate the structure.
					 *  we must make sure to update the value of the RedBlock, if it was changed during the structure.
					 *	and then update whenever a new block is placed.
					 */

					File rbf = new File(RedBlocks.storageFolder+File.separator+RedBlocks.redBlockName(b.getX(), b.getY(), b.getZ()));
					if(rbf.exists()) { //the file does exist, and this will generate the whole structure.
						BufferedReader br	= new BufferedReader(new InputStreamReader(new FileInputStream(rbf)));
						String r;
						while((r=br.readLine())!=null) {
							if (!r.substring(0, 1).equals("#")) {
								String[] r2 = r.split(",");
								RedBlocks.server.getWorld(r2[0]).getBlockAt(Integer.valueOf(r2[3]), Integer.valueOf(r2[4]), Integer.valueOf(r2[5])).setType(Material.getMaterial(r2[1]));
								RedBlocks.server.getWorld(r2[0]).getBlockAt(Integer.valueOf(r2[3]), Integer.valueOf(r2[4]), Integer.valueOf(r2[5])).setData(Byte.valueOf(r2[2]));
							}
						}
						br.close();
					}
					else if(b.getRelative(BlockFace.UP).getType() != Material.REDSTONE_WIRE) { //The file doesn't exist, and there aren't any components on top of this redBlock.
						//Otherwise there must be some components disregard this blocks value and write down a new one.
						return;
					}

					RedBlocks.inEdit.put(p, b.getLocation()); //puts player in edit mode and adds the location as the redBlock location.
					RedBlocks.addPlayer(b.getLocation(), p); //puts the player in the editing field.
					RedBlocks.notify(p, "You are now editing this RedBlock!");
					b.getWorld().playSound(RedBlocks.inEdit.get(p), Sound.CHEST_OPEN, 5, 1);
				}
			}
			else {
				if (b.getLocation().toString().equals(RedBlocks.inEdit.get(p).toString())) { //If this player has hit their RedBlock again.
					RedBlocks.inEdit.remove(p); //removes player from edit mode.
					RedBlocks.clearRedBlock(b.getLocation()); //The redBlock we're editing has lost all it's data
					RedBlocks.addToRedBlock(p, b.getLocation(), RedBlocks.adBlocks.get(p));

					File rbf = new File(RedBlocks.storageFolder+File.separator+RedBlocks.redBlockName(b.getX(), b.getY(), b.getZ()));
					if(rbf.exists()) { //the file does exist, and this will generate the whole structure.
						BufferedReader br	= new BufferedReader(new InputStreamReader(new FileInputStream(rbf)));
						String r;
						while((r=br.readLine())!=null) {
							if (!r.substring(0, 1).equals("#")) { 
								String[] r2 = r.split(",");
								if(!b.isBlockPowered()) {
									RedBlocks.server.getWorld(r2[0]).getBlockAt(
											Integer.valueOf(r2[3]), Integer.valueOf(r2[4]), Integer.valueOf(r2[5])).setType(Material.getMaterial(r2[1]));
									RedBlocks.server.getWorld(r2[0]).getBlockAt(
											Integer.valueOf(r2[3]), Integer.valueOf(r2[4]), Integer.valueOf(r2[5])).setData(Byte.valueOf(r2[2]));
								}
								else {
									RedBlocks.server.getWorld(r2[0]).getBlockAt(Integer.valueOf(r2[3]), Integer.valueOf(r2[4]), Integer.valueOf(r2[5])).setTypeId(0);
								}
							}
						}
						br.close();
					}

					RedBlocks.adBlocks.remove(p); //removes the players adBlocks 
					RedBlocks.notify(p, "You are no longer editing this RedBlock!");
					b.getWorld().playSound(b.getLocation(), Sound.CHEST_CLOSE, 5, 1);	
				}
				//Any other block
				else {
					ArrayList<String> pD = RedBlocks.adBlocks.get(p);

					if(b.getType().toString().equalsIgnoreCase(RedBlocks.redBlock)) {
						if(pD == null || !pD.contains(b.getLocation())) {
							RedBlocks.error(p, "You are already editing a RedBlock!");
						}
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/*
	 * Cancels physics for any block listed in a stored RedBlock file.
	 */
	@EventHandler
	public void onPhysics(BlockPhysicsEvent e) {
		if(RedBlocks.blockPhysics) {
			Block b = e.getBlock();
			try {
				// This runs on every physics event and reads every stored file line by line, so
				// the cost grows with the number and size of RedBlocks. listFiles returns null
				// when the folder is missing, and the resulting exception is swallowed, which lets
				// physics proceed.
				for(File file : new File(RedBlocks.storageFolder).listFiles()) {
					BufferedReader br = new BufferedReader (new InputStreamReader(new FileInputStream(file)));
					String r;

					while ((r=br.readLine())!=null) {
						if (!r.substring(0, 1).equals("#")) {
							String[] r2 = r.split(",");
							// Only x, y and z are compared, as text. The world field is ignored,
							// so a listed coordinate is held in every world.
							if(r2[3].equals(String.valueOf(b.getX())) && r2[4].equals(String.valueOf(b.getY())) 
									&& r2[5].equals(String.valueOf(b.getZ()))) {
								e.setCancelled(true);
								// The reader is closed before the early return so the file handle
								// is not left open.
								br.close();
								return;
							}
						}
					}
					br.close();
				}	
			} catch(Exception ex) {
				// Errors are ignored
			}
		}
	}

	@EventHandler
	public void onPlace(BlockPlaceEvent e) {
		final Player p = e.getPlayer();
		Block b = e.getBlock();

		if(RedBlocks.inEdit.containsKey(p)) {
			// A fresh list is used when the player has no cache yet, and the put below stores it.
			ArrayList<String> pD = new ArrayList<String>();

			if(RedBlocks.adBlocks.get(p) != null) {
				pD = RedBlocks.adBlocks.get(p);
			}

			// This skips duplicates and any location being edited as a RedBlock, so a RedBlock
			// never enters a cache.
			if(!pD.contains(RedBlocks.blockName(b.getWorld(), b.getType().toString(), b.getData(), b.getX(), b.getY(), b.getZ()))
					&& !RedBlocks.inEdit.containsValue(b.getLocation())
					) {
				pD.add(RedBlocks.blockName(b.getWorld(), b.getType().toString(), b.getData(), b.getX(), b.getY(), b.getZ()));
				RedBlocks.adBlocks.put(p, pD);
				p.sendMessage(ChatColor.DARK_AQUA+"Block Added to Cache [" + pD.size() + "]");
			}
		}
	}

	@EventHandler
	public void onPQ(PlayerQuitEvent e) {
		final Player p = e.getPlayer();

		if(RedBlocks.inEdit.containsKey(p)) { //This saves the redBlock being edited.
			try {
				// Saving on quit keeps the edit session's blocks. A player who quits never breaks
				// the RedBlock again to close the session.
				RedBlocks.clearRedBlock(RedBlocks.inEdit.get(p));
				RedBlocks.addToRedBlock(p, RedBlocks.inEdit.get(p), RedBlocks.adBlocks.get(p));
			} catch (IOException ex) {
				RedBlocks.warning("An Error Occured During Save of "+p.getName()+"'s RedBlock");
				ex.printStackTrace();
			}

			// Edit state is dropped even if the save failed.
			RedBlocks.inEdit.remove(p);
			RedBlocks.adBlocks.remove(p);
		}

		// areClear is cleared for every quitting player, whether or not they were editing.
		RedBlocks.areClear.remove(p);
	}

	@EventHandler
	public void onRedstone(BlockRedstoneEvent e) {
		try {
			Block block = e.getBlock();
			// Redstone changes on levers never toggle a RedBlock.
			if(!block.getType().toString().equals("LEVER")){
				// Each of the six neighbours of the changed block is checked for a stored RedBlock
				// file.
				BlockFace[] adjFaces = new BlockFace[] { BlockFace.NORTH,
						BlockFace.EAST,	BlockFace.SOUTH, BlockFace.WEST, BlockFace.UP, BlockFace.DOWN };
				// Loop for Each BlockFace, place the redBlocks
				for(BlockFace bf : adjFaces) {
					Block b = block.getRelative(bf);
					File rbf = new File(RedBlocks.storageFolder+File.separator+RedBlocks.redBlockName(b.getX(), b.getY(), b.getZ()));
					if(rbf.exists()) {
						BufferedReader br	= new BufferedReader(new InputStreamReader(new FileInputStream(rbf)));
						String r;
						// The neighbour's own power state decides the outcome. Powered draws the
						// stored structure; unpowered sets every listed block to air.
						if(b.isBlockPowered()){
							while((r=br.readLine())!=null) {
								if (!r.substring(0, 1).equals("#")) {
									String[] r2 = r.split(",");
									RedBlocks.server.getWorld(r2[0]).getBlockAt(Integer.valueOf(r2[3]), Integer.valueOf(r2[4]), Integer.valueOf(r2[5])).setType(Material.getMaterial(r2[1]));
									RedBlocks.server.getWorld(r2[0]).getBlockAt(Integer.valueOf(r2[3]), Integer.valueOf(r2[4]), Integer.valueOf(r2[5])).setData(Byte.valueOf(r2[2]));
								}
							}
						}
						else {
							while((r=br.readLine())!=null) {
								if (!r.substring(0, 1).equals("#")) {
									String[] r2 = r.split(",");
									RedBlocks.server.getWorld(r2[0]).getBlockAt(Integer.valueOf(r2[3]), Integer.valueOf(r2[4]), Integer.valueOf(r2[5])).setTypeId(0);
								}
							}
						}
						br.close();
					}
				}
			}
		} catch(Exception ex) {
			RedBlocks.warning("Redstone Error");
			ex.printStackTrace();
		}
	}
}
