// Stand-in for the Bukkit API, holding only what RedBlocks calls (and what the stand-in server needs).
package org.bukkit;

public enum Sound {
	CHEST_OPEN, CHEST_CLOSE
}
