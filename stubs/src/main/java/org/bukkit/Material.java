// Stand-in for the Bukkit API, holding only what RedBlocks calls (and what the stand-in server needs).
package org.bukkit;

public enum Material {
	AIR(0), STONE(1), DIRT(3), COBBLESTONE(4), BEDROCK(7), GLASS(20), WOOL(35), IRON_BLOCK(42), REDSTONE_WIRE(55), LEVER(69), STICK(280);

	private final int id;

	Material(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	public static Material getMaterial(String name) {
		for (Material m : values()) {
			if (m.name().equals(name)) return m;
		}
		return null;
	}

	public static Material getMaterial(int id) {
		for (Material m : values()) {
			if (m.id == id) return m;
		}
		return null;
	}
}
