/*
 * Runs end-to-end checks of the plug-in. Each test starts a ServerHarness in its own temporary
 * folder and sends it console lines through run: join, quit, give, tp, portal, die, respawn and
 * "as <player> /sliceworld ..." commands. It then checks the returned text, the worlds, player
 * positions and the YAML files in the data folder. Some tests stop and start the same harness to
 * show that state survives a restart. Others build a second harness under "vanilla" to compare
 * with slicing turned off. The helpers blocks, safeSpot and position derive expected values from
 * the worlds themselves, using SliceSelector to predict each chunk's kept band.
 */
package de.torvilix.sliceworld;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerPortalEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** One test a job of the plug-in, driven through the stand-in server's console as a user would. */
class JobsIT {
    /**
     * JUnit supplies a new empty directory for each test, so no world or data file carries over
     * from one test into the next.
     */
    @TempDir
    Path folder;
    private ServerHarness server;

    /**
     * Only builds the harness. Each test calls start itself, so it can first write files such as
     * bukkit.yml or legacy data into the folder.
     */
    @BeforeEach
    void setUp() throws IOException {
        this.server = new ServerHarness(this.folder);
    }

    /**
     * A data folder under the old plug-in name must be moved on the first start. The legacy
     * respawns.yml comes back unchanged and the old folder is gone.
     */
    @Test
    void enablesWithDefaultConfigMigratesLegacyDataAndMarksExistingWorlds() throws IOException {
        Files.createDirectories(this.folder.resolve("plugins/SimplySliceWorld"));
        Files.writeString(this.folder.resolve("plugins/SimplySliceWorld/respawns.yml"), "kept: true\n");
        Files.createDirectories(this.folder.resolve("sliceworld"));
        assertTrue(this.server.start().contains("Message language: en."));
        assertFalse(Files.exists(this.folder.resolve("plugins/SimplySliceWorld")));
        assertEquals("kept: true\n", this.server.read("respawns.yml"));
        assertTrue(this.server.read("config.yml").contains("overworld: true"));
        // A slice world folder that existed before start gets a marker recording that it was
        // generated with slicing on, matching overworld: true in the freshly written default
        // config.
        assertEquals("slicing=true", Files.readString(this.folder.resolve("sliceworld/.sliceworld-generation")).trim());

        this.server.stop();
        // The language is read from config.yml at start, so switching en to de while the server is
        // stopped changes the startup line.
        this.server.config("language: en", "language: de");
        assertTrue(this.server.start().contains("Message language: de."));
        assertTrue(this.server.read("config.yml").contains("language: de"));
    }

    /**
     * create must report the seed of the world it made and store a safe spawn bound to that
     * world's UUID.
     */
    @Test
    void createMakesTheSliceWorldWithAStoredSafeSpawnAndTellsItsSeed() throws IOException {
        this.server.start();
        this.server.run("join Alex");
        final String reply = this.server.run("as Alex /sliceworld create");
        final World world = this.server.world("sliceworld");
        assertTrue(reply.contains("[Alex] Slice world created with seed " + world.getSeed() + "."), reply);
        assertTrue(reply.contains("[Alex] The safe spawn point is ready."), reply);
        final YamlConfiguration stored = YamlConfiguration.loadConfiguration(this.server.data("safe-spawn.yml").toFile());
        assertEquals(world.getUID().toString(), stored.getString("safe-spawn.world-uuid"));
        final Location spawn = world.getSpawnLocation();
        // The spawn counts as safe when the block under the feet is solid and the block one above
        // the spawn block, at head height, lets a player through.
        assertTrue(world.getBlockAt(spawn.getBlockX(), spawn.getBlockY() - 1, spawn.getBlockZ()).isSolid());
        assertTrue(world.getBlockAt(spawn.getBlockX(), spawn.getBlockY() + 1, spawn.getBlockZ()).isPassable());
        // A second create is refused rather than replacing the world.
        assertTrue(this.server.run("as Alex /sliceworld create").contains("[Alex] The slice world already exists."));
    }

    /**
     * For chunks 2 to 11 in both directions, every non-air block must lie inside the column and
     * height band that SliceSelector predicts for that chunk from the seed over the range -64 to
     * 320.
     */
    @Test
    void sliceWorldKeepsOnlyEachChunksBandWhileOtherWorldsAndVanillaModeStayWhole() throws IOException {
        this.server.start();
        this.server.run("/sliceworld create");
        final World world = this.server.world("sliceworld");
        int empty = 0;
        for (int chunkX = 2; chunkX < 12; chunkX++) {
            for (int chunkZ = 2; chunkZ < 12; chunkZ++) {
                final Slice slice = SliceSelector.forChunk(world.getSeed(), chunkX, chunkZ, -64, 320);
                empty += slice.empty() ? 1 : 0;
                // A band whose top (minY plus height) is below 50 is compared exactly. For
                // example, width 2 and height 5 must give 2 × 16 × 5 = 160 non-air blocks.
                if (!slice.empty() && slice.minY() + slice.height() < 50) {
                    // A band under the surface keeps all of its stone.
                    assertEquals(slice.width() * 16 * slice.height(), blocks(world, chunkX, chunkZ));
                }
                final Chunk chunk = world.getChunkAt(chunkX, chunkZ);
                for (int x = 0; x < 16; x++) {
                    for (int z = 0; z < 16; z++) {
                        for (int y = -64; y < 320; y++) {
                            // chunkX << 4 turns a chunk coordinate into the block coordinate of
                            // its first column, so chunk 3 starts at block 48.
                            if (!chunk.getType((chunkX << 4) + x, y, (chunkZ << 4) + z).isAir()) {
                                assertTrue(slice.keeps(x, z) && slice.keepsY(y), "kept outside the band at " + x + ", " + y + ", " + z);
                            }
                        }
                    }
                }
            }
        }
        // Of the 100 chunks checked, the test accepts 8 to 35 that have no band at all.
        assertTrue(empty >= 8 && empty <= 35, "empty chunks: " + empty);
        // More than 16 × 16 × 100 = 25,600 non-air blocks means more than 100 per column on
        // average, so the normal world was left whole.
        assertTrue(blocks(this.server.world("world"), 5, 5) > 16 * 16 * 100);

        // A second harness in its own subfolder gets overworld: false before create. Its new slice
        // world keeps the full terrain, and its marker records slicing=false.
        final ServerHarness vanilla = new ServerHarness(this.folder.resolve("vanilla"));
        vanilla.start();
        vanilla.config("overworld: true", "overworld: false");
        vanilla.run("/sliceworld create");
        assertTrue(blocks(vanilla.world("sliceworld"), 5, 5) > 16 * 16 * 100);
        assertEquals("slicing=false",
                Files.readString(vanilla.folder.resolve("sliceworld/.sliceworld-generation")).trim());
    }

    @Test
    void startSwitchesToTheChallengeInventoryAndGoesToTheSafeSpawn() throws IOException {
        this.server.start();
        // start is refused to a player while no slice world exists, and to the console in any
        // case.
        assertTrue(this.server.run("join Alex", "as Alex /sliceworld start")
                .contains("[Alex] There is no slice world yet."));
        assertTrue(this.server.run("/sliceworld start").contains("[console] Only players can use this command."));
        this.server.run("as Alex /sliceworld create", "give Alex DIAMOND 3");
        // Without a stored spawn the search runs over later ticks, and a second start meanwhile is refused.
        Files.delete(this.server.data("safe-spawn.yml"));
        this.server.command("Alex", "start");
        assertTrue(this.server.command("Alex", "start").contains("still in progress"));
        // Any console line runs the ticks that finish the search.
        this.server.run("inv Alex");
        // After the search, Alex stands on the slice world's spawn with the empty challenge
        // inventory. The three diamonds given before start stay with the normal inventory.
        final Location spawn = this.server.world("sliceworld").getSpawnLocation();
        assertEquals("Alex is at " + position(spawn), this.server.where("Alex"));
        assertTrue(this.server.run("inv Alex").contains("Alex: []"));
    }

    /**
     * Leaving with end must restore the normal inventory and put Alex in the normal world. The
     * slice position stored on the way out must then be read back after a full restart.
     */
    @Test
    void endReturnsWithTheNormalInventoryAndStartResumesTheLastPositionAfterARestart() throws IOException {
        this.server.start();
        this.server.run("join Alex", "as Alex /sliceworld create", "give Alex DIAMOND 3", "as Alex /sliceworld start");
        // A spot on stone with air above, so the stored position can be compared block by block
        // after the restart.
        final Location spot = safeSpot(this.server.world("sliceworld"));
        this.server.run("tp Alex sliceworld " + spot.getX() + " " + spot.getY() + " " + spot.getZ());
        assertTrue(this.server.run("as Alex /sliceworld end").contains("[Alex] You are back in the normal world."));
        assertTrue(this.server.where("Alex").startsWith("Alex is at world "));
        assertTrue(this.server.run("inv Alex").contains("[DIAMOND x3]"));

        this.server.stop();
        this.server.start();
        this.server.run("join Alex", "as Alex /sliceworld start");
        // After the restart, start must resume at the stored spot instead of the safe spawn.
        assertEquals("Alex is at " + position(spot), this.server.where("Alex"));
    }

    @Test
    void resetEvacuatesDeletesTheWorldsAndTheirDataAndCreatesANewSliceWorld() throws IOException {
        this.server.start();
        // The diamond is given before start, so it belongs to the normal inventory. The dirt given
        // after start belongs to the slice inventory, which reset must discard.
        this.server.run("join Alex", "op Alex", "as Alex /sliceworld create", "give Alex DIAMOND",
                "as Alex /sliceworld start", "give Alex DIRT");
        final long oldSeed = this.server.world("sliceworld").getSeed();
        // While the End is still being created, a reset is refused.
        final var alex = this.server.player("Alex");
        // Firing an End portal event by hand starts the End's creation, so a dimension is still
        // being prepared when the next command arrives.
        Bukkit.getPluginManager().callEvent(new PlayerPortalEvent(alex, alex.getLocation(), null,
                PlayerTeleportEvent.TeleportCause.END_PORTAL, 128, 16));
        assertTrue(this.server.command("Alex", "reset").contains("[Alex] A dimension is still being prepared."));
        // Once the pending ticks have run, the End is ready and Alex is in it, so the following
        // reset has to move a player out of the End as well.
        this.server.run("inv Alex");
        assertTrue(this.server.where("Alex").startsWith("Alex is at sliceworld_the_end "));

        final String reply = this.server.run("as Alex /sliceworld reset");
        final World fresh = this.server.world("sliceworld");
        assertTrue(reply.contains("[Alex] Slice world reset. New seed: " + fresh.getSeed() + "."), reply);
        // The new seed must differ from the old one, so reset cannot have reused it.
        assertNotEquals(oldSeed, fresh.getSeed());
        assertTrue(this.server.where("Alex").startsWith("Alex is at world "));
        assertTrue(this.server.run("inv Alex").contains("[DIAMOND x1]"));
        // Reset unloads the End and deletes its folder. Every slice entry also leaves
        // playerdata.yml, inventories.yml and respawns.yml; in playerdata.yml these live under
        // "<uuid>.sliceworld".
        assertNull(this.server.world("sliceworld_the_end"));
        assertFalse(Files.exists(this.folder.resolve("sliceworld_the_end")));
        assertFalse(this.server.read("playerdata.yml").contains("sliceworld"));
        assertFalse(this.server.read("inventories.yml").contains("slice:"));
        assertFalse(this.server.read("respawns.yml").contains("slice-bed"));
        // The safe spawn is now bound to the new world's UUID.
        assertTrue(this.server.read("safe-spawn.yml").contains(fresh.getUID().toString()));
    }

    /**
     * A reset that fails because a player cannot be moved out must leave nothing behind that
     * blocks a second reset.
     */
    @Test
    void resetStoppedWhileASpawnSearchRunsCanBeRunAgain() throws IOException {
        this.server.start();
        this.server.run("join Alex", "op Alex");
        // create's spawn search is still running, since no tick followed; a teleport moves Alex in.
        this.server.command("Alex", "create");
        this.server.player("Alex").teleport(new Location(this.server.world("sliceworld"), 0.5, 100, 0.5));
        // A one-element array lets the anonymous listener read a flag the test changes later,
        // since a captured local variable must be effectively final.
        final boolean[] refuse = {true};
        Bukkit.getPluginManager().registerEvents(new Listener() {
            @EventHandler
            public void cancel(final PlayerTeleportEvent event) {
                // While the flag is set, every teleport is cancelled, including the one reset uses
                // to move Alex out.
                event.setCancelled(refuse[0]);
            }
        }, this.server.plugin());
        assertTrue(this.server.command("Alex", "reset").contains("Alex could not be moved out of the slice world."));
        // With teleports allowed again, the same reset completes.
        refuse[0] = false;
        final String reply = this.server.run("as Alex /sliceworld reset");
        assertTrue(reply.contains("[Alex] Slice world reset."), reply);
    }

    @Test
    void commandChecksPermissionsShowsTheUsageAndCompletesByPermission() throws IOException {
        this.server.start();
        this.server.run("join Bob");
        // Without op, Bob lacks sliceworld.admin, so reset is refused and is not offered in
        // completion.
        assertTrue(this.server.run("as Bob /sliceworld reset")
                .contains("[Bob] You need the permission sliceworld.admin for this."));
        // No argument, one argument too many and an unknown subcommand all produce the same usage
        // line.
        for (final String line : List.of("as Bob /sliceworld", "as Bob /sliceworld start now", "as Bob /sliceworld fly")) {
            assertTrue(this.server.run(line).contains("[Bob] Usage: /sliceworld <create|start|end|reset>"), line);
        }
        // The trailing space asks for completions of the first argument; Bob is shown only create,
        // start and end.
        assertTrue(this.server.run("tab Bob /sliceworld ").contains("completions: create, start, end\n"));
        this.server.run("op Bob");
        // After op, the prefix r completes to reset alone.
        assertTrue(this.server.run("tab Bob /sliceworld r").contains("completions: reset\n"));
    }

    /**
     * The welcome depends on the situation: no slice world yet, a slice world that exists, or a
     * player who left while inside it.
     */
    @Test
    void joinLoadsTheInventoryAreaAndWelcomesForTheSituationInTheConfiguredLanguage() throws IOException {
        this.server.start();
        assertTrue(this.server.run("join Alex").contains(
                "[Alex] Run /sliceworld create to make your slice world, then /sliceworld start to enter it."));
        this.server.run("as Alex /sliceworld create", "quit Alex");
        assertTrue(this.server.run("join Alex").contains("[Alex] A slice world already exists."));
        this.server.run("as Alex /sliceworld start", "give Alex DIRT", "quit Alex");
        // The language is changed while Alex is offline, so the welcome on the next join uses the
        // new setting.
        this.server.config("language: en", "language: de");
        assertTrue(this.server.run("join Alex").contains("[Alex] Du bist in der Slice-Welt-Challenge."));
        // The dirt given inside the slice world is back, so join loaded the slice inventory for
        // the world Alex left in.
        assertTrue(this.server.run("inv Alex").contains("[DIRT x1]"));
    }

    /**
     * Teleports between the normal and the slice world swap inventories. The diamond stays behind
     * on the way in and comes back on the way out.
     */
    @Test
    void crossAreaTeleportsSwitchInventoriesRollBackWhenCancelledAndWrongAreasAreCorrected() throws IOException {
        this.server.start();
        this.server.run("join Alex", "as Alex /sliceworld create", "give Alex DIAMOND");
        final Location spawn = this.server.world("sliceworld").getSpawnLocation();
        this.server.run("tp Alex sliceworld " + spawn.getX() + " " + spawn.getY() + " " + spawn.getZ());
        assertTrue(this.server.run("inv Alex").contains("Alex: []"));
        // bed sets a slice bed, which the death below uses as the respawn point.
        this.server.run("give Alex DIRT", "bed Alex", "tp Alex world 0 100 0");
        assertTrue(this.server.run("inv Alex").contains("[DIAMOND x1]"));

        // Respawning at the slice bed changes the world without a teleport, so the area is corrected.
        assertTrue(this.server.run("die Alex", "respawn Alex").contains("nach einem unerwarteten Weltwechsel korrigiert"));
        // Alex is in the slice area again, so the dirt from before is back.
        assertTrue(this.server.run("inv Alex").contains("[DIRT x1]"));

        // A teleport that another plug-in cancels after the switch keeps the inventory it had.
        Bukkit.getPluginManager().registerEvents(new Listener() {
            // HIGHEST puts this listener after handlers of lower priority on the same event.
            @EventHandler(priority = EventPriority.HIGHEST)
            public void cancel(final PlayerTeleportEvent event) {
                event.setCancelled(true);
            }
        }, this.server.plugin());
        // The harness reports the cancelled teleport, and the dirt shows the slice inventory was
        // kept.
        assertTrue(this.server.run("tp Alex world 0 100 0").contains("Teleport of Alex was cancelled"));
        assertTrue(this.server.run("inv Alex").contains("[DIRT x1]"));
    }

    /**
     * Nether portal arrivals are scaled 8 to 1. From x 400, z -200 in the slice world, Alex must
     * land within 16 blocks of x 50, z -25, in a nether whose seed is derived from the slice seed.
     */
    @Test
    void netherPortalBuildsTheSliceNetherAtEightToOneOrHandsTheRouteToTheServer() throws IOException {
        this.server.start();
        this.server.run("join Alex", "as Alex /sliceworld create", "as Alex /sliceworld start",
                "tp Alex sliceworld 400 150 -200", "portal Alex nether");
        final World nether = this.server.world("sliceworld_nether");
        // The nether seed is the slice seed XORed with a fixed 64-bit constant, so it can be
        // recomputed from the slice seed alone.
        assertEquals(this.server.world("sliceworld").getSeed() ^ 0x6A09E667F3BCC909L, nether.getSeed());
        final Location at = this.server.player("Alex").getLocation();
        assertEquals(nether, at.getWorld());
        assertTrue(Math.abs(at.getX() - 50) <= 16 && Math.abs(at.getZ() + 25) <= 16, at.toString());
        // A portal block on one of the four horizontal sides shows that a portal was built at the
        // arrival.
        assertTrue(List.of(new int[]{1, 0}, new int[]{-1, 0}, new int[]{0, 1}, new int[]{0, -1}).stream()
                .anyMatch(side -> nether.getBlockAt(at.getBlockX() + side[0], at.getBlockY(), at.getBlockZ() + side[1])
                        .getType() == Material.NETHER_PORTAL), "no portal beside the arrival");

        final ServerHarness vanilla = new ServerHarness(this.folder.resolve("vanilla"));
        vanilla.start();
        // With nether: false the route is left to the server. The log names VANILLA mode, and Alex
        // arrives at the plain 8 to 1 point 50, -25, with y 60 unchanged.
        vanilla.config("nether: true", "nether: false");
        final String log = vanilla.run("join Alex", "as Alex /sliceworld create", "as Alex /sliceworld start",
                "tp Alex sliceworld 400 60 -200", "portal Alex nether");
        assertTrue(log.contains("Nether generation mode: VANILLA"), log);
        assertTrue(vanilla.where("Alex").startsWith("Alex is at sliceworld_nether 50 60 -25"));
    }

    /**
     * An End portal from the slice world leads to sliceworld_the_end at 100 49 0, with obsidian
     * one level below. The block at 98, 48, -2 lies two blocks off in both x and z, so the
     * platform spreads around the arrival.
     */
    @Test
    void endPortalLeadsOntoTheObsidianPlatformAndBackToTheSliceSpawn() throws IOException {
        this.server.start();
        this.server.run("join Alex", "as Alex /sliceworld create", "as Alex /sliceworld start", "portal Alex end");
        final World end = this.server.world("sliceworld_the_end");
        // Like the nether, the End seed is the slice seed XORed with its own fixed constant.
        assertEquals(this.server.world("sliceworld").getSeed() ^ 0xBB67AE8584CAA73BL, end.getSeed());
        assertEquals("Alex is at sliceworld_the_end 100 49 0", this.server.where("Alex"));
        assertEquals(Material.OBSIDIAN, end.getBlockAt(98, 48, -2).getType());

        // Bob has no portal cooldown yet, so his way out is taken at once.
        this.server.run("join Bob", "tp Bob sliceworld_the_end 100.5 49 0.5", "portal Bob end");
        // Using the End portal inside the slice End leads back to the slice world's spawn.
        assertEquals("Bob is at " + position(this.server.world("sliceworld").getSpawnLocation()),
                this.server.where("Bob"));
    }

    /**
     * quit saves the slice inventory, so the dirt is in inventories.yml before the death.
     */
    @Test
    void deathInAChallengeWorldRespawnsAtTheSafeSliceSpawnAndSavesTheInventoryAfterwards() throws IOException {
        this.server.start();
        this.server.run("join Alex", "as Alex /sliceworld create", "as Alex /sliceworld start", "give Alex DIRT",
                "quit Alex", "join Alex");
        assertTrue(this.server.read("inventories.yml").contains("DIRT"));
        final Location spot = safeSpot(this.server.world("sliceworld"));
        // Dying at a safe spot in the slice world records a pending respawn that names the death
        // world.
        this.server.run("tp Alex sliceworld " + spot.getX() + " " + spot.getY() + " " + spot.getZ(), "die Alex");
        assertTrue(this.server.read("respawns.yml").contains("death-world: sliceworld"));
        // respawn puts Alex on the slice spawn, clears the pending entry and stores the inventory
        // again. The dirt no longer appears in inventories.yml, so the stored inventory is the one
        // from after the death.
        this.server.run("respawn Alex");
        assertEquals("Alex is at " + position(this.server.world("sliceworld").getSpawnLocation()),
                this.server.where("Alex"));
        assertFalse(this.server.read("respawns.yml").contains("pending"));
        assertFalse(this.server.read("inventories.yml").contains("DIRT"));
    }

    @Test
    void enteringABedInTheSliceWorldRemembersIt() throws IOException {
        this.server.start();
        // bed stores the bed in respawns.yml under "<uuid>.slice-bed" with the world name and
        // block coordinates. The test checks these against Alex's current block position.
        this.server.run("join Alex", "as Alex /sliceworld create", "as Alex /sliceworld start", "bed Alex");
        final Location bed = this.server.player("Alex").getLocation();
        final YamlConfiguration respawns = YamlConfiguration.loadConfiguration(this.server.data("respawns.yml").toFile());
        final String path = this.server.player("Alex").getUniqueId() + ".slice-bed";
        assertEquals("sliceworld", respawns.getString(path + ".world"));
        assertEquals(bed.getBlockX(), respawns.getInt(path + ".x"));
        assertEquals(bed.getBlockY(), respawns.getInt(path + ".y"));
    }

    /**
     * Alex's quit writes his slice inventory and position at once. Bob never quits, so only the
     * shutdown can write his position.
     */
    @Test
    void quitAndShutdownSavePositionsAndInventories() throws IOException {
        this.server.start();
        this.server.run("join Alex", "join Bob", "as Alex /sliceworld create", "as Alex /sliceworld start",
                "as Bob /sliceworld start", "give Alex DIAMOND 2");
        final String alex = this.server.player("Alex").getUniqueId().toString();
        this.server.run("quit Alex");
        final YamlConfiguration inventories =
                YamlConfiguration.loadConfiguration(this.server.data("inventories.yml").toFile());
        // The slice storage sits under "<uuid>.areas.slice.storage", and each item prints as its
        // type and amount.
        assertTrue(inventories.getList(alex + ".areas.slice.storage").toString().contains("DIAMOND x2"));
        assertTrue(this.server.read("playerdata.yml").contains(alex + ":"));
        final Location spot = safeSpot(this.server.world("sliceworld"));
        this.server.run("tp Bob sliceworld " + spot.getX() + " " + spot.getY() + " " + spot.getZ());
        this.server.stop();
        final YamlConfiguration positions =
                YamlConfiguration.loadConfiguration(this.server.data("playerdata.yml").toFile());
        // playerdata.yml keys players by UUID at the top level, so exactly two keys mean both
        // players were written. One of them must hold Bob's x from the safe spot under
        // "sliceworld.x".
        assertEquals(2, positions.getKeys(false).size());
        assertTrue(positions.getKeys(false).stream().anyMatch(
                player -> positions.getDouble(player + ".sliceworld.x") == spot.getX()));
    }

    /**
     * Naming the plug-in as the generator for "world" in bukkit.yml makes the server ask for one.
     * The result must be a SliceChunkGenerator, yet its per-world predicate keeps slicing off for
     * "world", so chunk 3, 3 stays full.
     */
    @Test
    void aServerAskingForTheGeneratorGetsOneThatLeavesOtherWorldsWhole() throws IOException {
        Files.writeString(this.folder.resolve("bukkit.yml"), "worlds:\n  world:\n    generator: SliceWorld\n");
        this.server.start();
        assertInstanceOf(SliceChunkGenerator.class, this.server.plugin().getDefaultWorldGenerator("world", null));
        assertTrue(blocks(this.server.world("world"), 3, 3) > 16 * 16 * 100);
    }

    /**
     * Counts non-air blocks in one chunk over the world's whole height, from getMinHeight up to
     * but not including getMaxHeight.
     */
    private static int blocks(final World world, final int chunkX, final int chunkZ) {
        final Chunk chunk = world.getChunkAt(chunkX, chunkZ);
        int count = 0;
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                for (int y = world.getMinHeight(); y < world.getMaxHeight(); y++) {
                    count += chunk.getType((chunkX << 4) + x, y, (chunkZ << 4) + z).isAir() ? 0 : 1;
                }
            }
        }
        return count;
    }

    /** A spot on top of a band that lies under the surface: stone below, the cut-away air above. */
    private static Location safeSpot(final World world) {
        // Walks east from chunk 3, 3 until a chunk has a band whose top lies between -60 and 40,
        // low enough to be under the surface. It returns only once such a chunk is found.
        for (int chunkX = 3; ; chunkX++) {
            final Slice slice = SliceSelector.forChunk(world.getSeed(), chunkX, 3, -64, 320);
            final int top = slice.minY() + slice.height();
            if (!slice.empty() && top > -60 && top < 40) {
                // Loading the chunk has the server generate it, so the band is in place before a
                // player is sent to the spot.
                world.getChunkAt(chunkX, 3);
                // Chunk z 3 starts at block 3 << 4 = 48. Adding the band's centre column and 0.5
                // puts the spot in the middle of a kept block, with y at the band's top so the
                // feet rest on it.
                return new Location(world, (chunkX << 4) + slice.centerLocalX() + 0.5D, top,
                        48 + slice.centerLocalZ() + 0.5D);
            }
        }
    }

    /**
     * Formats the world name and block coordinates in the same order as where, so whole reply
     * lines can be compared.
     */
    private static String position(final Location location) {
        return location.getWorld().getName() + " " + location.getBlockX() + " " + location.getBlockY() + " "
                + location.getBlockZ();
    }
}
