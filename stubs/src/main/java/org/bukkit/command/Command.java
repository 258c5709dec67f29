// Stand-in for the Bukkit API, holding only what RedBlocks calls (and what the stand-in server needs).
package org.bukkit.command;

/**
 * Concrete here; Bukkit's Command is abstract.
 */
public class Command {
	private final String name;

	public Command(String name) {
		this.name = name;
	}
}
