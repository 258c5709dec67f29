/*
 * Formats the plugin's messages: info and warning go to the server console behind a "[RedBlocks] "
 * tag, in gray or dark red, while notify and error go to one sender behind a bold "RB <!> "
 * prefix, green or red.
 */
package com.fenrotia.redblocks;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;

/**
 * Console and player messages, in the formats of the first build's RedBlocks.
 */
public class RedBlocksConsole {

	public void info(Object m) {
		// String.valueOf lets any object, null included, be printed.
		RedBlocks.server.getConsoleSender().sendMessage(ChatColor.DARK_AQUA + "[RedBlocks] " + ChatColor.GRAY + String.valueOf(m));
	}

	public void warning(Object m) {
		RedBlocks.server.getConsoleSender().sendMessage(ChatColor.DARK_AQUA + "[RedBlocks] " + ChatColor.DARK_RED + String.valueOf(m));
	}

	public void notify(CommandSender p, String m) {
		p.sendMessage(ChatColor.GREEN + "" + ChatColor.BOLD + "RB <!> " + ChatColor.RESET + ChatColor.DARK_GREEN + m);
	}

	public void error(CommandSender p, String m) {
		p.sendMessage(ChatColor.RED + "" + ChatColor.BOLD + "RB <!> " + ChatColor.RESET + ChatColor.DARK_RED + m);
	}
}
