// Stand-in for the Bukkit API, holding only what RedBlocks calls (and what the stand-in server needs).
package org.bukkit.plugin.java;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.yaml.snakeyaml.Yaml;

/**
 * The server hands a plugin its server, description and data folder through init before
 * onEnable. Its config is the jar's config.yml with the data folder's config.yml read over it.
 */
public abstract class JavaPlugin implements Plugin {
	private Server server;
	private PluginDescriptionFile description;
	private File dataFolder;
	private FileConfiguration config;

	public final void init(Server server, PluginDescriptionFile description, File dataFolder) {
		this.server = server;
		this.description = description;
		this.dataFolder = dataFolder;
	}

	public void onEnable() {
	}

	public void onDisable() {
	}

	public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
		return false;
	}

	public Server getServer() {
		return server;
	}

	public File getDataFolder() {
		return dataFolder;
	}

	public PluginDescriptionFile getDescription() {
		return description;
	}

	public FileConfiguration getConfig() {
		if (config == null) reloadConfig();
		return config;
	}

	public void reloadConfig() {
		Map<String, Object> values = new HashMap<String, Object>();
		try {
			InputStream jar = getClass().getClassLoader().getResourceAsStream("config.yml");
			if (jar != null) values.putAll(readYaml(jar));
			File file = new File(dataFolder, "config.yml");
			// A key in the file replaces the jar's whole value; Bukkit falls back to jar defaults
			// key by key.
			if (file.exists()) values.putAll(readYaml(new FileInputStream(file)));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		config = new FileConfiguration(values);
	}

	public void saveDefaultConfig() {
		File file = new File(dataFolder, "config.yml");
		if (file.exists()) return;
		InputStream jar = getClass().getClassLoader().getResourceAsStream("config.yml");
		if (jar == null) return;
		dataFolder.mkdirs();
		try {
			Files.copy(jar, file.toPath());
			jar.close();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Top-level keys of a YAML stream, none for an empty one.
	 */
	public static Map<String, Object> readYaml(InputStream in) throws IOException {
		try {
			Map<String, Object> values = new Yaml().load(in);
			return values == null ? new HashMap<String, Object>() : values;
		} finally {
			in.close();
		}
	}
}
