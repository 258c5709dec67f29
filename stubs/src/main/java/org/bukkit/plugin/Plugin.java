// Stand-in for the Bukkit API, holding only what RedBlocks calls (and what the stand-in server needs).
package org.bukkit.plugin;

import java.io.File;

import org.bukkit.Server;

public interface Plugin {
	File getDataFolder();

	Server getServer();
}
