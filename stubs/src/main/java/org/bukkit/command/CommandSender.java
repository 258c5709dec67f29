// Stand-in for the Bukkit API, holding only what RedBlocks calls (and what the stand-in server needs).
package org.bukkit.command;

import java.util.HashSet;
import java.util.Set;

import org.bukkit.Server;

/**
 * What a sender is told is printed behind its prefix: "[Name] " for a player, nothing for the
 * console.
 */
public class CommandSender {
	private final Server server;
	private final String prefix;
	private boolean op;
	private final Set<String> permissions = new HashSet<String>();

	public CommandSender(Server server, String prefix, boolean op) {
		this.server = server;
		this.prefix = prefix;
		this.op = op;
	}

	public void sendMessage(String message) {
		server.print(prefix + message);
	}

	public boolean isOp() {
		return op;
	}

	public void setOp(boolean op) {
		this.op = op;
	}

	public boolean hasPermission(String node) {
		// Ops pass any node; Bukkit uses node defaults.
		return op || permissions.contains(node);
	}

	public void addPermission(String node) {
		permissions.add(node);
	}
}
