/*
 * Drives the RedBlocks plugin end to end: tests type lines naming a player and an action, or a
 * command, into a freshly started server, then check the printed text, config.yml and the
 * per-RedBlock files in storage. clean() deletes the whole plugins folder and start() clears the
 * plugin's static collections, so nothing carries over between tests or restarts. edit() and
 * build() set up the usual case: an op's RedBlock at 0 64 0 with STONE at 1 64 0, stored in the
 * file [0,64,0].
 */
package com.fenrotia.redblocks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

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
	private final File storage = new File(data, "storage");
	private final File stored = new File(storage, "[0,64,0]");
	private StandInServer server;

	@BeforeEach
	void clean() throws Exception {
		// Removing the whole folder also drops storage and any corrupted folder, so start("")
		// always begins from the jar's defaults.
		RedBlocks.deleteFolder(new File("plugins"));
		start("");
	}

	/**
	 * Starts a fresh server over a config.yml holding these lines (none: the jar's default).
	 */
	private void start(String config) throws Exception {
		// Files.write needs the data folder to exist, so a config is only passed after clean() has
		// started a server that created it; the file is in place before the plugin reads it at
		// startup.
		if (!config.isEmpty()) Files.write(new File(data, "config.yml").toPath(), config.getBytes());
		// These collections are static and outlive a server, so without clearing them edits from
		// an earlier test or start would carry over; corruptedFolder goes back to "corrupted",
		// where the clean test looks for moved files.
		RedBlocks.inEdit.clear();
		RedBlocks.adBlocks.clear();
		RedBlocks.areClear.clear();
		RedBlocks.corruptedFolder = "corrupted";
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

	private static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()));
	}

	/** How many files now in the storage folder this process holds open (Linux /proc). */
	private long openStoredFiles() throws IOException {
		// Canonical, because /proc/self/fd links resolve to absolute paths and a relative folder
		// would never match startsWith; this only works where /proc exists.
		Path folder = storage.getCanonicalFile().toPath();
		long open = 0;
		try (DirectoryStream<Path> fds = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
			for (Path fd : fds) {
				try {
					Path file = Files.readSymbolicLink(fd);
					// Files.exists skips descriptors whose file has since been deleted, so only
					// files still in storage count.
					if (file.startsWith(folder) && Files.exists(file)) open++;
				} catch (IOException e) {
					// closed since the folder was listed
				}
			}
		}
		return open;
	}

	/** Steve, an op, starts a RedBlock at 0 64 0 and places STONE at 1 64 0. */
	private void edit() {
		// Breaking the IRON_BLOCK with wire on top starts the edit, and the break is cancelled, so
		// the block stays; STONE placed afterwards is added to the RedBlock.
		type("Steve op", "Steve place IRON_BLOCK 0 64 0", "Steve place REDSTONE_WIRE 0 65 0", "Steve break 0 64 0", "Steve place STONE 1 64 0");
	}

	private void build() {
		edit();
		// A second break of the RedBlock ends the edit, and ending it writes the stored file.
		type("Steve break 0 64 0");
	}

	@Test
	void startWritesConfigAndStorageAndStopSavesOpenEdits() throws Exception {
		assertHas(read(new File(data, "config.yml")), "configVersion: '1.2'");
		assertTrue(storage.isDirectory());
		edit();
		// WOOL is added, the edit is closed and reopened, then WOOL is removed, so the edit still
		// open at stop holds only STONE.
		type("Steve place WOOL:14 2 64 0", "Steve break 0 64 0", "Steve break 0 64 0", "Steve break 2 64 0");
		out.reset();
		server.stop();
		assertHas(out.toString(), "Saving All Open RedBlocks...", "<~~ File Cleanup Complete ~~>");
		// File format: a # line with the owner, then one world,material,data,x,y,z line per stored
		// block.
		assertEquals("#Steve\nworld,STONE,0,1,64,0\n", read(stored));
	}

	@Test
	void configOfAnotherVersionIsRenamedAndReplaced() throws Exception {
		start("configVersion: '1.1'\nmaxWE: 5\n");
		// A config with an older configVersion is kept under an [OLD] name that carries its
		// version, and the default replaces it, so maxWE 5 is ignored.
		assertEquals("configVersion: '1.1'\nmaxWE: 5\n", read(new File(data, "[OLD] 1.1-config.yml")));
		assertHas(read(new File(data, "config.yml")), "maxWE: 1000");
		assertEquals(1000, RedBlocks.maximumWorldEdit);
	}

	@Test
	void buildingARedBlockWritesItsFile() throws Exception {
		assertHas(type("Steve op", "Steve place IRON_BLOCK 0 64 0", "Steve place REDSTONE_WIRE 0 65 0", "Steve break 0 64 0"),
				"[Steve] RB <!> You are now editing this RedBlock!", "sound CHEST_OPEN at 0 64 0", "cancelled BlockBreakEvent at 0 64 0");
		// The bracketed count leaves out the RedBlock itself: STONE and DIRT give 2.
		assertHas(type("Steve place STONE 1 64 0", "Steve place DIRT 2 64 0"), "[Steve] Block Added to Cache [2]");
		assertHas(type("Steve break 2 64 0"), "[Steve] Block Removed from Cache [1]");
		assertHas(type("Steve break 0 64 0", "look 1 64 0"), "You are no longer editing this RedBlock!", "sound CHEST_CLOSE", "STONE:0");
		assertEquals("#Steve\nworld,STONE,0,1,64,0\n", read(stored));
	}

	@Test
	void poweredRedBlockIsLeftAirWhenEditingEnds() {
		edit();
		assertHas(type("power 0 65 0 on", "Steve hit 0 64 0", "look 1 64 0"), "You are no longer editing this RedBlock!", "AIR:0");
	}

	@Test
	void createPermissionAloneStartsANewRedBlock() {
		assertHas(type("Alex perm redblocks.create", "Alex place IRON_BLOCK 0 64 0", "Alex place REDSTONE_WIRE 0 65 0", "Alex break 0 64 0"),
				"[Alex] RB <!> You are now editing this RedBlock!");
	}

	@Test
	void reEditingRedrawsAndLoadsTheStoredBlocks() {
		build();
		// Power hides the stored STONE; breaking the RedBlock again redraws it and loads the file,
		// so removing STONE leaves 0 blocks.
		assertHas(type("power 0 65 0 on", "look 1 64 0"), "AIR:0");
		assertHas(type("Steve break 0 64 0", "look 1 64 0"), "You are now editing this RedBlock!", "STONE:0");
		assertHas(type("Steve break 1 64 0"), "Block Removed from Cache [0]");
	}

	@Test
	void editingIsRefusedToOthers() throws Exception {
		build();
		assertHas(type("Alex perm redblocks.create", "Alex break 0 64 0"), "[Alex] RB <!> This is Steve's RedBlock!", "cancelled");
		assertHas(type("Bob break 0 64 0"), "[Bob] RB <!> You do not have the permissions to edit RedBlocks");
		// hit reopens the owner's edit, so even an op is refused while it is open.
		assertHas(type("Steve hit 0 64 0", "Carl op", "Carl break 0 64 0"), "[Carl] RB <!> Someone is currently editing that RedBlock!");
		String plain = type("Carl place IRON_BLOCK 5 64 5", "Carl break 5 64 5");
		assertFalse(plain.contains("RB <"), plain);
		assertHas(plain, "dropped IRON_BLOCK:0 x1 at 5 64 5");
		assertEquals(0, openStoredFiles());
	}

	@Test
	void redstoneHidesAndRestoresTheStructureButLeversDoNot() {
		edit();
		type("Steve place WOOL:14 2 64 0", "Steve break 0 64 0");
		assertHas(type("power 0 65 0 on", "look 1 64 0", "look 2 64 0"), "AIR:0\nAIR:0");
		assertHas(type("power 0 65 0 off", "look 1 64 0", "look 2 64 0"), "STONE:0\nWOOL:14");
		// A lever powered beside the RedBlock does not hide the structure, unlike the powered wire
		// above it.
		assertHas(type("Steve place LEVER -1 64 0", "power -1 64 0 on", "look 1 64 0"), "STONE:0");
	}

	@Test
	void storedBlocksAreProtectedUnlessConfiguredOff() throws Exception {
		build();
		assertHas(type("Alex break 1 64 0"), "[Alex] RB <X> This Block is Protected by a RedBlock", "cancelled BlockBreakEvent at 1 64 0");
		assertHas(type("Alex op", "Alex place IRON_BLOCK 80 64 0", "Alex place REDSTONE_WIRE 80 65 0", "Alex break 80 64 0", "Alex break 1 64 0"),
				"[Alex] This Block is Protected by a RedBlock", "cancelled BlockBreakEvent at 1 64 0");
		assertEquals(0, openStoredFiles());
		start("protectBlocks: false\n");
		assertHas(type("Steve place STONE 1 64 0", "Alex break 1 64 0"), "dropped STONE:0 x1 at 1 64 0");
	}

	@Test
	void destroyingDropsTheStructureAndDeletesTheFile() {
		build();
		assertHas(type("Alex perm redblocks.create", "Alex hold STICK", "Alex break 0 64 0"), "This is Steve's RedBlock!");
		assertHas(type("Bob hold STICK", "Bob break 0 64 0"), "[Bob] RB <!> You do not have the permissions to edit RedBlocks!");
		assertTrue(stored.exists());
		// The owner's destroy drops the stored STONE at the RedBlock's position, clears 1 64 0 and
		// deletes the file.
		assertHas(type("Steve hold STICK", "Steve break 0 64 0", "look 1 64 0"), "dropped STONE:0 x1 at 0 64 0", "You have deleted a RedBlock!", "AIR:0");
		assertFalse(stored.exists());
	}

	@Test
	void destroyingLeavesBlocksThatChanged() {
		build();
		// A stored position whose block was changed keeps its new DIRT, though STONE is still
		// dropped at the RedBlock.
		assertHas(type("Alex place DIRT 1 64 0", "Steve hold STICK", "Steve break 0 64 0", "look 1 64 0"), "dropped STONE:0 x1 at 0 64 0", "DIRT:0");
	}

	@Test
	void physicsOnStoredBlocksIsCancelledOnlyWhenConfigured() throws Exception {
		build();
		assertFalse(type("power 2 64 0 on").contains("cancelled"));
		start("screwPhysics: true\n");
		// screwPhysics true cancels the physics event on the stored block at 1 64 0; the RedBlock
		// is still known after the restart because build() saved its file.
		assertHas(type("power 2 64 0 off"), "cancelled BlockPhysicsEvent at 1 64 0");
	}

	@Test
	void quittingSavesTheEdit() throws Exception {
		edit();
		type("Steve place WOOL:14 2 64 0", "Steve break 0 64 0", "Steve break 0 64 0", "Steve break 2 64 0", "Steve quit");
		assertEquals("#Steve\nworld,STONE,0,1,64,0\n", read(stored));
		assertTrue(RedBlocks.inEdit.isEmpty());
	}

	@Test
	void clearNeedsConfirmationAndPermission() {
		build();
		assertEquals("", type("Alex /rb clear"));
		assertHas(type("Steve /rb clear"), "Say /rb clear again to confirm clear.");
		assertHas(type("Steve /rb clear"), "RedBlocks have been cleared!");
		assertEquals(0, storage.list().length);
	}

	@Test
	void worldEditSelectionIsAddedAndRemoved() {
		// The box from 1 64 0 to 2 64 1 holds STONE (already stored), WOOL:14, WOOL:5 and BEDROCK;
		// 35 is WOOL's id.
		type("Steve place WOOL:14 1 64 1", "Steve place WOOL:5 2 64 0", "Steve place BEDROCK 2 64 1");
		edit();
		type("Steve select 1 64 0 2 64 1");
		assertHas(type("Steve /rb a 35:14"), "1 Blocks Added to Cache [2]");
		assertHas(type("Steve /rb a"), "1 Blocks Added to Cache [3]");
		// Removing WOOL of any data takes 2 from 3 and leaves STONE, so the untyped add took
		// WOOL:5 and left BEDROCK out.
		assertHas(type("Steve /redblocks r 35"), "2 Blocks Removed from Cache [1]");
	}

	@Test
	void worldEditRefusals() {
		type("Steve op", "Steve place IRON_BLOCK 0 64 0", "Steve place REDSTONE_WIRE 0 65 0", "Steve break 0 64 0");
		assertHas(type("Steve /rb a"), "No Selection Found", "0 Blocks Added to Cache [0]");
		assertHas(type("Steve /rb r x"), "Unknown Type Format", "0 Blocks Removed from Cache [0]");
		// An 11 by 11 by 11 box holds 1331 blocks, over the default limit of 1000, so nothing is
		// added and the count stays 1.
		assertHas(type("Steve place STONE 1 64 0", "Steve select 0 0 0 10 10 10", "Steve /rb a"), "You have exceeded the maximum threshold of blocks: 1000", "0 Blocks Added to Cache [1]");
		assertHas(type("Alex op", "Alex /rb a"), "You must be in edit mode to add blocks!");
		assertHas(type("Bob /rb r"), "You do not have the permissions to use WorldEdit with RedBlocks!");
	}

	@Test
	void reloadReadsTheChangedConfig() throws Exception {
		build();
		Files.write(new File(data, "config.yml").toPath(), "configVersion: '1.2'\nprotectBlocks: false\n".getBytes());
		assertHas(type("Steve /rb reload"), "Configuration Reloaded");
		assertHas(type("Alex break 1 64 0"), "dropped STONE:0 x1 at 1 64 0");
	}

	@Test
	void cleanRepairsTheStorageFolder() throws Exception {
		// Four damaged files: an empty one, a copy with a suffix on its name, one without the #
		// owner line, and one with a repeated block line; only [3,3,3] should remain,
		// deduplicated.
		Files.write(new File(storage, "[5,5,5]").toPath(), new byte[0]);
		Files.write(new File(storage, "[1,1,1] - Copy").toPath(), "#A\nworld,STONE,0,9,9,9\n".getBytes());
		Files.write(new File(storage, "[2,2,2]").toPath(), "world,STONE,0,9,9,9\nworld,STONE,0,9,9,8\n".getBytes());
		Files.write(new File(storage, "[3,3,3]").toPath(), "#A\nworld,STONE,0,9,9,9\nworld,STONE,0,9,9,9\n".getBytes());
		assertHas(type("Steve op", "Steve /rb clean"), "1 blank files removed.", "1 duplicated files removed.", "1 corrupted files found.",
				"1 duplicated blocks removed");
		assertTrue(new File(data, "corrupted/[2,2,2]").exists());
		assertEquals("#A\nworld,STONE,0,9,9,9\n", read(new File(storage, "[3,3,3]")));
		assertEquals(1, storage.list().length);
	}

	@Test
	void menuFollowsPermissionsAndNeedsAPlayer() {
		// An op sees every entry; a player with only redblocks.cleanup sees /rb clean but not /rb
		// clear, and an unknown argument also shows the menu.
		assertHas(type("Steve op", "Steve /rb"), "<~~ REDBLOCKS COMMAND MENU ~~>", "/rb clear", "/rb clean");
		String alex = type("Alex perm redblocks.cleanup", "Alex /rb foo");
		assertHas(alex, "/rb clean");
		assertFalse(alex.contains("/rb clear"), alex);
		assertHas(type("/rb"), "RB <!> You must be a player to run this command.");
	}
}
