// Stand-in for the Bukkit API, holding only what RedBlocks calls (and what the stand-in server needs).
package org.bukkit.event.entity;

import org.bukkit.entity.Item;
import org.bukkit.event.Event;

public class ItemSpawnEvent extends Event {
	private final Item entity;

	public ItemSpawnEvent(Item entity) {
		this.entity = entity;
	}

	public Item getEntity() {
		return entity;
	}
}
