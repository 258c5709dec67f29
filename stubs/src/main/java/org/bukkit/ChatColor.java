// Stand-in for the Bukkit API, holding only what RedBlocks calls (and what the stand-in server needs).
package org.bukkit;

public enum ChatColor {
	DARK_GREEN('2'), GREEN('a'), GOLD('6'), RED('c'), BOLD('l'), RESET('r'), DARK_RED('4'), DARK_AQUA('3'), GRAY('7');

	private final char code;

	ChatColor(char code) {
		this.code = code;
	}

	@Override
	public String toString() {
		return "\u00A7" + code;
	}
}
