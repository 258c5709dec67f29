// Stand-in server: not a game (no physics, no redstone circuits). It loads the one plugin whose
// plugin.yml is on the classpath and turns typed lines into the events a Bukkit server would fire.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockDamageEvent;
import org.bukkit.event.block.BlockPhysicsEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.BlockRedstoneEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

import com.sk89q.worldedit.bukkit.WorldEditPlugin;
import com.sk89q.worldedit.bukkit.selections.Selection;

/**
 * Lines: "<player> place <MATERIAL>[:<data>] x y z", "<player> break|hit x y z",
 * "<player> hold <MATERIAL>", "<player> sneak true|false", "<player> op", "<player> perm <node>",
 * "<player> select x1 y1 z1 x2 y2 z2", "<player> quit", "<player> /<command> [args]",
 * "/<command> [args]" from the console, "power x y z on|off", "look x y z" and "stop".
 */
public class StandInServer {
	private final Server server;
	private final World world;
	private final WorldEditPlugin worldEdit = new WorldEditPlugin();
	private final Map<String, Player> players = new HashMap<String, Player>();
	private JavaPlugin plugin;

	public StandInServer(PrintStream out) {
		server = new Server(out);
		world = server.getWorld("world");
		worldEdit.init(server, new PluginDescriptionFile(Collections.<String, Object>singletonMap("name", "WorldEdit")), new File("plugins", "WorldEdit"));
		server.getPluginManager().addPlugin("WorldEdit", worldEdit);
	}

	/**
	 * Creates the main class that plugin.yml names and enables it, with plugins/<name> under the
	 * working directory as its data folder.
	 */
	public void start() throws Exception {
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		PluginDescriptionFile description = new PluginDescriptionFile(JavaPlugin.readYaml(loader.getResourceAsStream("plugin.yml")));
		plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader).getDeclaredConstructor().newInstance();
		plugin.init(server, description, new File("plugins", description.getName()));
		server.getPluginManager().addPlugin(description.getName(), plugin);
		plugin.onEnable();
	}

	public void stop() {
		plugin.onDisable();
	}

	/**
	 * Carries out one typed line; false once the line is "stop".
	 */
	public boolean line(String line) {
		String[] w = line.trim().split("\\s+");
		try {
			if (w[0].equals("stop")) return false;
			if (w[0].isEmpty()) return true;
			if (w[0].startsWith("/")) {
				command(server.getConsoleSender(), w[0].substring(1), Arrays.copyOfRange(w, 1, w.length));
			} else if (w[0].equals("power")) {
				Block b = block(w, 1);
				// A real server fires this only for redstone parts, with an old and a new current.
				server.fire(new BlockRedstoneEvent(b), b.getLocation());
				b.setPowerSource(w[4].equals("on"));
				server.fire(new BlockPhysicsEvent(b), b.getLocation());
				for (BlockFace face : Block.sides()) {
					server.fire(new BlockPhysicsEvent(b.getRelative(face)), b.getRelative(face).getLocation());
				}
			} else if (w[0].equals("look")) {
				Block b = block(w, 1);
				server.print(b.getType() + ":" + b.getData());
			} else {
				player(w);
			}
		} catch (RuntimeException e) {
			server.print("cannot read \"" + line + "\": " + e);
		}
		return true;
	}

	private void player(String[] w) {
		Player p = players.get(w[0]);
		if (p == null) {
			p = new Player(server, w[0], world);
			players.put(w[0], p);
		}
		if (w[1].startsWith("/")) {
			command(p, w[1].substring(1), Arrays.copyOfRange(w, 2, w.length));
		} else if (w[1].equals("place")) {
			String[] type = w[2].split(":");
			Block b = block(w, 3);
			Material oldType = b.getType();
			byte oldData = b.getData();
			b.setType(Material.valueOf(type[0]));
			b.setData(type.length > 1 ? Byte.parseByte(type[1]) : 0);
			if (server.fire(new BlockPlaceEvent(b, p), b.getLocation())) {
				b.setType(oldType);
				b.setData(oldData);
			}
		} else if (w[1].equals("break")) {
			Block b = block(w, 2);
			if (!server.fire(new BlockBreakEvent(b, p), b.getLocation()) && !b.isEmpty()) {
				// The block itself drops whatever is held; a real server decides drops by type and
				// tool.
				ItemStack drop = new ItemStack(b.getType(), 1, b.getData());
				b.setType(Material.AIR);
				world.dropItem(b.getLocation(), drop);
			}
		} else if (w[1].equals("hit")) {
			Block b = block(w, 2);
			server.fire(new BlockDamageEvent(b, p), b.getLocation());
		} else if (w[1].equals("hold")) {
			p.setItemInHand(new ItemStack(Material.valueOf(w[2]), 1, (short) 0));
		} else if (w[1].equals("sneak")) {
			p.setSneaking(Boolean.parseBoolean(w[2]));
		} else if (w[1].equals("op")) {
			p.setOp(true);
		} else if (w[1].equals("perm")) {
			p.addPermission(w[2]);
		} else if (w[1].equals("select")) {
			worldEdit.setSelection(p, new Selection(block(w, 2).getLocation(), block(w, 5).getLocation()));
		} else if (w[1].equals("quit")) {
			server.getPluginManager().callEvent(new PlayerQuitEvent(p));
			players.remove(w[0]);
		} else {
			throw new IllegalArgumentException("unknown action " + w[1]);
		}
	}

	/**
	 * Runs the plugin's command that plugin.yml declares under this name or alias. When onCommand
	 * returns false the sender gets the command's usage.
	 */
	private void command(CommandSender sender, String label, String[] args) {
		for (Map.Entry<String, Map<String, Object>> c : plugin.getDescription().getCommands().entrySet()) {
			Map<String, Object> values = c.getValue() == null ? Collections.<String, Object>emptyMap() : c.getValue();
			Object aliases = values.get("aliases");
			// Names and aliases match only with the same case; Bukkit ignores case and also takes
			// a single alias as a string.
			if (!c.getKey().equals(label) && !(aliases instanceof List && ((List<?>) aliases).contains(label))) continue;
			try {
				if (!plugin.onCommand(sender, new Command(c.getKey()), label, args) && values.get("usage") != null) {
					sender.sendMessage(String.valueOf(values.get("usage")).replace("<command>", label));
				}
			} catch (RuntimeException e) {
				e.printStackTrace();
				sender.sendMessage("An internal error occurred while attempting to perform this command");
			}
			return;
		}
		sender.sendMessage("Unknown command.");
	}

	private Block block(String[] w, int i) {
		return world.getBlockAt(Integer.parseInt(w[i]), Integer.parseInt(w[i + 1]), Integer.parseInt(w[i + 2]));
	}

	public static void main(String[] args) throws Exception {
		StandInServer standIn = new StandInServer(System.out);
		standIn.start();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null && standIn.line(line)) {
		}
		standIn.stop();
	}
}
