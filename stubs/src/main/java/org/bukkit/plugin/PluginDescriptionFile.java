// Stand-in for the Bukkit API, holding only what RedBlocks calls (and what the stand-in server needs).
package org.bukkit.plugin;

import java.util.Collections;
import java.util.Map;

/**
 * The values of a plugin.yml.
 */
public class PluginDescriptionFile {
	private final Map<String, Object> values;

	public PluginDescriptionFile(Map<String, Object> values) {
		this.values = values;
	}

	public String getName() {
		// A missing name gives "null"; Bukkit rejects such a file.
		return String.valueOf(values.get("name"));
	}

	public String getMain() {
		return String.valueOf(values.get("main"));
	}

	@SuppressWarnings("unchecked")
	public Map<String, Map<String, Object>> getCommands() {
		Object commands = values.get("commands");
		return commands == null ? Collections.<String, Map<String, Object>>emptyMap() : (Map<String, Map<String, Object>>) commands;
	}
}
