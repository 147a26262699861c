/*
 * Runs the slice populator over a chunk held in an in-memory region and checks which blocks it
 * turns to air. Outside the chunk's slice everything goes unless slicing is disabled. The
 * exceptions are portal blocks in any environment, end structure blocks in the End, obsidian
 * protected at that exact position in that world, and blaze spawners. Before any test, pickChunk
 * searches for a chunk with a non-empty slice narrower than 16 and picks one position outside that
 * slice. populated places one block at that position, runs the populator and reads back what is
 * left.
 */
package de.torvilix.sliceworld;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.World.Environment;
import org.bukkit.block.BlockState;
import org.bukkit.block.CreatureSpawner;
import org.bukkit.entity.EntityType;
import org.bukkit.generator.LimitedRegion;
import org.bukkit.generator.WorldInfo;
import org.bukkit.stub.StubServer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SliceBlockPopulatorTest {
    private static final long SEED = 42L;
    /**
     * From MIN_Y to MAX_Y there are 16 levels, enough for the tallest 5-level band, and the
     * full-chunk check stays at 16 x 16 x 16 blocks.
     */
    private static final int MIN_Y = -8;
    private static final int MAX_Y = 8;
    private static final int CZ = -2;
    private static final UUID WORLD = UUID.randomUUID();

    private static int cx;
    private static Slice slice;
    private static int[] outside;

    /**
     * An instance field, so with JUnit's default of one instance per test each test starts with no
     * protected blocks.
     */
    private final ProtectedPortalBlocks portals = new ProtectedPortalBlocks();

    /**
     * Components named getUID and getEnvironment make their accessors the WorldInfo getters
     * themselves; the other values are fixed to the seed and heights that pickChunk hands
     * SliceSelector.
     */
    private record Info(UUID getUID, Environment getEnvironment) implements WorldInfo {
        public String getName() { return "sliceworld"; }
        public long getSeed() { return SEED; }
        public int getMinHeight() { return MIN_Y; }
        public int getMaxHeight() { return MAX_Y; }
    }

    /**
     * Keyed by absolute block coordinates: unset positions read as AIR with a null state, so a
     * populator using a wrong chunk origin reads air where the test placed stone.
     */
    private static final class Region implements LimitedRegion {
        final Map<List<Integer>, Material> types = new HashMap<>();
        final Map<List<Integer>, BlockState> states = new HashMap<>();

        public Material getType(final int x, final int y, final int z) {
            return types.getOrDefault(List.of(x, y, z), Material.AIR);
        }

        public void setType(final int x, final int y, final int z, final Material type) {
            types.put(List.of(x, y, z), type);
        }

        public BlockState getBlockState(final int x, final int y, final int z) {
            return states.get(List.of(x, y, z));
        }
    }

    @BeforeAll
    static void pickChunk() {
        // The populator logs kept frames and spawners through Bukkit's logger.
        new StubServer(new File("target"), System.out);
        // A negative chunk with a partial band catches wrong chunk origins and swapped axes.
        for (cx = -1; ; cx--) {
            slice = SliceSelector.forChunk(SEED, cx, CZ, MIN_Y, MAX_Y);
            // A width under 16 means some columns are cut, which the full-chunk test needs to tell
            // the two axes apart.
            if (!slice.empty() && slice.width() < 16) {
                break;
            }
        }
        // Inside the horizontal band, but above or below the vertical one.
        final int y = slice.minY() > MIN_Y ? slice.minY() - 1 : slice.minY() + slice.height();
        // Shifting a chunk coordinate left by 4 gives its first block, e.g. cx -3 gives -48;
        // adding the slice centre keeps x and z inside the band.
        outside = new int[] {(cx << 4) + slice.centerLocalX(), y, (CZ << 4) + slice.centerLocalZ()};
    }

    @Test
    void blocksOutsideTheSliceBecomeAirUnlessSlicingIsDisabled() {
        for (final boolean enabled : new boolean[] {true, false}) {
            final Region region = new Region();
            for (int x = 0; x < 16; x++) {
                for (int z = 0; z < 16; z++) {
                    for (int y = MIN_Y; y < MAX_Y; y++) {
                        region.setType((cx << 4) + x, y, (CZ << 4) + z, Material.STONE);
                    }
                }
            }
            new SliceBlockPopulator(portals, name -> enabled)
                    .populate(new Info(WORLD, Environment.NORMAL), new Random(0), cx, CZ, region);
            for (int x = 0; x < 16; x++) {
                for (int z = 0; z < 16; z++) {
                    for (int y = MIN_Y; y < MAX_Y; y++) {
                        // && binds tighter than ||, so with slicing on a block stays only when
                        // both its column and its level lie in the slice.
                        final boolean kept = !enabled || slice.keeps(x, z) && slice.keepsY(y);
                        assertEquals(kept ? Material.STONE : Material.AIR,
                                region.getType((cx << 4) + x, y, (CZ << 4) + z), x + "," + y + "," + z);
                    }
                }
            }
        }
    }

    @Test
    void portalBlocksSurviveEverywhere() {
        for (final Environment environment : Environment.values()) {
            assertEquals(Material.NETHER_PORTAL, populated(environment, Material.NETHER_PORTAL, null, WORLD));
            assertEquals(Material.END_PORTAL_FRAME, populated(environment, Material.END_PORTAL_FRAME, null, WORLD));
        }
    }

    @Test
    void endStructureBlocksSurviveOnlyInTheEnd() {
        for (final Material type : List.of(Material.OBSIDIAN, Material.BEDROCK, Material.END_PORTAL,
                Material.END_GATEWAY, Material.IRON_BARS, Material.TORCH, Material.WALL_TORCH)) {
            assertEquals(type, populated(Environment.THE_END, type, null, WORLD));
            assertEquals(Material.AIR, populated(Environment.NORMAL, type, null, WORLD), type.name());
        }
    }

    @Test
    void obsidianSurvivesOnlyWhereProtectedForThisWorld() {
        portals.protect(WORLD, outside[0], outside[1], outside[2]);
        assertEquals(Material.OBSIDIAN, populated(Environment.NORMAL, Material.OBSIDIAN, null, WORLD));
        // Same position in another world, and a neighbouring block, are not protected.
        assertEquals(Material.AIR, populated(Environment.NORMAL, Material.OBSIDIAN, null, UUID.randomUUID()));
        portals.clear();
        portals.protect(WORLD, outside[0] + 1, outside[1], outside[2]);
        assertEquals(Material.AIR, populated(Environment.NETHER, Material.OBSIDIAN, null, WORLD));
    }

    @Test
    void onlyBlazeSpawnersSurvive() {
        assertEquals(Material.SPAWNER,
                populated(Environment.NETHER, Material.SPAWNER, (CreatureSpawner) () -> EntityType.BLAZE, WORLD));
        assertEquals(Material.AIR,
                populated(Environment.NETHER, Material.SPAWNER, (CreatureSpawner) () -> EntityType.ZOMBIE, WORLD));
    }

    /** Places one block outside the slice, populates the chunk and gives what is left there. */
    private Material populated(final Environment environment, final Material type, final BlockState state,
                               final UUID world) {
        final Region region = new Region();
        region.setType(outside[0], outside[1], outside[2], type);
        // A null state is stored as such, so getBlockState gives null, as for a block that has
        // none.
        region.states.put(List.of(outside[0], outside[1], outside[2]), state);
        new SliceBlockPopulator(portals, name -> true).populate(new Info(world, environment), new Random(0), cx, CZ, region);
        return region.getType(outside[0], outside[1], outside[2]);
    }
}
