// Stand-in for the Bukkit API, holding only what RedBlocks calls (and what the stand-in server needs).
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/**
 * The stand-in has one thread and no ticks: a task runs at once.
 */
public class BukkitScheduler {
	public void runTask(Plugin plugin, Runnable task) {
		// Bukkit runs it on the next tick, after the caller returns.
		task.run();
	}
}
