// Stand-in for the Bukkit API, holding only what RedBlocks calls (and what the stand-in server needs).
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Event;

public abstract class BlockEvent extends Event {
	private final Block block;

	protected BlockEvent(Block block) {
		this.block = block;
	}

	public Block getBlock() {
		return block;
	}
}
