/*
 * Runs the plugin through typed lines and checks both the printed text and RedBlocksStorage
 * directly. RedBlocks live in static maps and are saved to blocks.dat and options.dat only at
 * stop, so clean() deletes those files along with config.yml, and start() empties the maps.
 * build() ends edit()'s edit with a hit, leaving the owner outside edit mode.
 */
package com.fenrotia.redblocks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.bukkit.Location;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.StandInServer;

/**
 * Each test starts the plugin in the stand-in server, as its main does, and types lines into it.
 * The working directory is target/, so the data folder is target/plugins/RedBlocks.
 */
class RedBlocksTest {
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	private final File data = new File("plugins", "RedBlocks");
	private StandInServer server;

	@BeforeEach
	void clean() throws Exception {
		// Only these three files go, so the data folder stays and a config can be written into it
		// before start().
		for (String name : new String[] { "config.yml", "blocks.dat", "options.dat" }) new File(data, name).delete();
		start("");
	}

	/**
	 * Starts a fresh server, with empty maps, over a config.yml holding these lines (none: the
	 * jar's default).
	 */
	private void start(String config) throws Exception {
		if (!config.isEmpty()) Files.write(new File(data, "config.yml").toPath(), config.getBytes());
		// The maps are static and outlive a server, so they are emptied or RedBlocks would carry
		// over between tests.
		RedBlocks.editMode.clear();
		RedBlocksStorage.blocks.clear();
		RedBlocksStorage.options.clear();
		RedBlocksStorage.powered.clear();
		server = new StandInServer(new PrintStream(out, true));
		server.start();
	}

	private String type(String... lines) {
		out.reset();
		for (String line : lines) server.line(line);
		return out.toString();
	}

	private static void assertHas(String output, String... parts) {
		for (String part : parts) assertTrue(output.contains(part), "no \"" + part + "\" in:\n" + output);
	}

	/** Steve, an op, creates a RedBlock at 0 64 0 holding STONE at 1 64 0 and is still editing it. */
	private void edit() {
		type("Steve op", "Steve place IRON_BLOCK 0 64 0", "Steve place REDSTONE_WIRE 0 65 0", "Steve break 0 64 0", "Steve place STONE 1 64 0");
	}

	private void build() {
		edit();
		type("Steve hit 0 64 0");
	}

	/**
	 * Built from the current server on each call: Location equality compares worlds by identity,
	 * and each start creates a new world, so a Location kept from before a restart would not equal
	 * this one.
	 */
	private Location redBlock() {
		return RedBlocks.server.getWorld("world").getBlockAt(0, 64, 0).getLocation();
	}

	@Test
	void redBlocksAreSavedAtStopAndLoadedAtStart() throws Exception {
		build();
		server.stop();
		assertTrue(new File(data, "blocks.dat").exists() && new File(data, "options.dat").exists());
		start("");
		// The new world is all AIR, so the RedBlock block is placed again; the protection message
		// shows the members were loaded from the saved files.
		assertHas(type("Steve place IRON_BLOCK 0 64 0", "Alex break 1 64 0"), "That block is protected by a RedBlock!");
		assertEquals("Steve", RedBlocksStorage.getOption(redBlock(), "owner"));
	}

	@Test
	void creatingARedBlock() {
		assertHas(type("Steve perm redblocks.createanddestroy", "Steve place IRON_BLOCK 0 64 0", "Steve place REDSTONE_WIRE 0 65 0", "Steve break 0 64 0"),
				"[Steve] RB <!> You are now editing this RedBlock!", "sound CHEST_OPEN at 0 64 0", "cancelled BlockBreakEvent at 0 64 0");
		assertTrue(RedBlocksStorage.containsRedBlock(redBlock()));
		assertEquals("Steve", RedBlocksStorage.getOption(redBlock(), "owner"));
	}

	@Test
	void creatingIsRefused() {
		edit();
		// The IRON_BLOCK at 1 65 0 is placed during the edit and so becomes a member, which is why
		// wiring it later is refused below.
		type("Steve place IRON_BLOCK 1 65 0", "Steve hit 0 64 0", "Steve place REDSTONE_WIRE 1 66 0");
		// Hitting a wired IRON_BLOCK tries to create a RedBlock, and that needs a permission.
		assertHas(type("Alex place IRON_BLOCK 5 64 0", "Alex place REDSTONE_WIRE 5 65 0", "Alex hit 5 64 0"), "You do not have the permissions to create RedBlocks.");
		assertHas(type("Alex perm redblocks.createanddestroy", "Alex hit 1 65 0"), "That block is controlled by another RedBlock!");
	}

	@Test
	void editingAddsAndRemovesMembers() {
		edit();
		// A second player with redblocks.use joins the open edit, so both are told of each change;
		// the count 2 is STONE plus DIRT.
		type("Alex perm redblocks.use", "Alex hit 0 64 0");
		String added = type("Steve place DIRT 2 64 0");
		assertHas(added, "[Steve] RB <!> Block Added to RedBlock | 2 Blocks", "[Alex] RB <!> Block Added to RedBlock | 2 Blocks");
		assertHas(type("Alex break 2 64 0"), "[Steve] RB <!> Block Removed from RedBlock | 1 Blocks");
		// Breaking the RedBlock ends an editor's edit, and the break is cancelled.
		assertHas(type("Steve break 0 64 0"), "[Steve] RB <!> You are no longer editing this RedBlock!", "cancelled BlockBreakEvent at 0 64 0");
		assertHas(type("Bob hit 0 64 0"), "[Bob] RB <!> You do not have the permissions to edit RedBlocks.");
		// A refused break is cancelled too, so the IRON_BLOCK stays.
		assertHas(type("Bob break 0 64 0", "look 0 64 0"), "[Bob] RB <!> You do not have the permissions to edit RedBlocks.", "cancelled BlockBreakEvent at 0 64 0", "IRON_BLOCK:0");
		assertHas(type("Steve break 0 64 0"), "[Steve] RB <!> You are now editing this RedBlock!");
	}

	@Test
	void powerHidesAndRestoresMembers() {
		edit();
		// Power does nothing while the RedBlock is being edited; once the edit ends, power hides
		// both members.
		assertHas(type("power 0 65 0 on", "look 1 64 0"), "STONE:0");
		type("power 0 65 0 off", "Steve place WOOL:14 2 64 0", "Steve hit 0 64 0");
		assertHas(type("power 0 65 0 on", "look 1 64 0", "look 2 64 0"), "AIR:0\nAIR:0");
		assertHas(type("power 0 65 0 off", "look 1 64 0", "look 2 64 0"), "STONE:0\nWOOL:14");
	}

	@Test
	void membersAreProtectedFromOthers() throws Exception {
		build();
		assertHas(type("Alex break 1 64 0"), "[Alex] RB <!> That block is protected by a RedBlock!", "cancelled BlockBreakEvent at 1 64 0");
		assertHas(type("Alex perm redblocks.bypassProtect", "Alex break 1 64 0", "look 1 64 0"), "AIR:0");
		start("protectBlocks: false\n");
		edit();
		assertFalse(type("Steve hit 0 64 0", "Alex break 1 64 0").contains("protected"));
	}

	@Test
	void physicsOnMembersFollowsTheConfig() throws Exception {
		build();
		assertFalse(type("power 2 64 0 on").contains("cancelled"));
		start("screwPhysics: true\n");
		// The restart emptied the maps and the world, so the RedBlock is built again.
		build();
		assertHas(type("power 2 64 0 off"), "cancelled BlockPhysicsEvent at 1 64 0");
	}

	@Test
	void destroyingARedBlock() {
		build();
		// Destroying needs sneaking and holding STICK; the member is dropped at the RedBlock's
		// position and removed.
		assertHas(type("Steve sneak true", "Steve hold STICK", "Steve break 0 64 0", "look 1 64 0"), "dropped STONE:0 x1 at 0 64 0", "[Steve] RB <!> RedBlock Eliminated", "AIR:0");
		assertFalse(RedBlocksStorage.containsRedBlock(redBlock()));
	}

	@Test
	void destroyingIsRefusedOrPutsMembersBack() throws Exception {
		edit();
		assertHas(type("Steve sneak true", "Steve hold STICK", "Steve break 0 64 0"), "You can not destroy a RedBlock that is being edited.");
		// Replacing the RedBlock with AIR deletes it, and the editor learns of that on their next
		// placement.
		assertHas(type("Bob place AIR 0 64 0", "Steve place DIRT 2 64 0"), "[Steve] RB <!> You are no longer editing a RedBlock | RedBlock was Deleted");
		start("dropBlocks: false\n");
		build();
		// With dropBlocks false, destroying while the members are hidden puts STONE back instead
		// of dropping it.
		assertHas(type("power 0 65 0 on", "Alex perm redblocks.createanddestroy", "Alex sneak true", "Alex hold STICK", "Alex break 0 64 0", "look 1 64 0"),
				"RedBlock Eliminated", "STONE:0");
	}

	@Test
	void itemsDoNotSpawnInsideMembers() {
		build();
		assertHas(type("Steve break 1 64 0"), "cancelled ItemSpawnEvent at 1 64 0");
	}

	@Test
	void worldEditSelectionIsAddedAndRemoved() {
		type("Steve place WOOL:14 1 64 1", "Steve place WOOL:5 2 64 0", "Steve place BEDROCK 2 64 1");
		edit();
		type("Steve select 1 64 0 2 64 1");
		assertHas(type("Steve /rb a 35:14"), "1 Blocks Added to RedBlock [2]");
		// 7 is BEDROCK's id, and no BEDROCK is added; removing 35 then takes only WOOL:14, since
		// WOOL:5 was never added.
		assertHas(type("Steve /rb add 7"), "0 Blocks Added to RedBlock [2]");
		assertHas(type("Steve /redblocks r 35"), "1 Blocks Removed from RedBlock [1]");
	}

	@Test
	void worldEditRefusals() {
		edit();
		assertHas(type("Steve /rb a"), "No Selection Found");
		assertHas(type("Steve /rb a x"), "Unknown Type Format");
		// Type 1 is STONE, already a member, so nothing is added; the untyped add of the same
		// 1331-block box below is refused over the limit of 1000.
		assertHas(type("Steve select 0 0 0 10 10 10", "Steve /rb a 1"), "0 Blocks Added to RedBlock [1]");
		assertHas(type("Alex perm redblocks.use", "Alex hit 0 64 0", "Alex select 0 0 0 10 10 10", "Alex /rb a"), "You have exceeded the maximum threshold of blocks: 1000");
		assertHas(type("Bob /rb remove"), "You must be in edit mode to remove blocks!");
	}

	@Test
	void setChangesTheEditedRedBlocksOptions() {
		edit();
		// Options are stored as strings on the edited RedBlock: protect false lets another player
		// break a member, and physics true cancels physics on it.
		assertHas(type("Steve /rb set protect false", "Steve /rb set physics true"), "Option physics set to true");
		assertEquals("false", RedBlocksStorage.getOption(redBlock(), "protect"));
		assertHas(type("Steve hit 0 64 0", "power 2 64 0 on", "Alex break 1 64 0", "look 1 64 0"), "cancelled BlockPhysicsEvent at 1 64 0", "AIR:0");
		assertHas(type("Steve /rb set protect true"), "You must be in edit mode to set options!");
	}

	@Test
	void otherWordsGiveTheUsage() {
		// Unknown arguments make onCommand return false, so the usage for whichever label was
		// typed is shown.
		assertHas(type("Steve /rb"), "[Steve] /rb <add|a|remove|r> [id[:data]]");
		assertHas(type("Steve /redblocks foo"), "[Steve] /redblocks <add|a|remove|r>");
		assertHas(type("/rb a"), "RB <!> You must be a player to run this command.");
	}
}
