// Stand-in for the Paper server API, written for this project: only the members SliceWorld and its host need.
package org.bukkit;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.generator.BlockPopulator;
import org.bukkit.generator.ChunkGenerator;
import org.bukkit.generator.WorldInfo;

/**
 * A world whose blocks live in memory alone. Its name, UID, seed and environment are kept in its
 * folder by the host, so a restart loads the same world and regenerates the same terrain.
 */
public final class World implements WorldInfo {
    public enum Environment { NORMAL, NETHER, THE_END }

    private final String name;
    private final UUID uid;
    private final long seed;
    private final Environment environment;
    private final File folder;
    private final ChunkGenerator generator;
    private final Map<Long, Chunk> chunks = new HashMap<>();
    private Location spawn;

    /**
     * Unlike Bukkit, where World is an interface the server implements, this stub is a class tests
     * build directly, and it accepts a null folder and generator.
     */
    public World(final String name, final UUID uid, final long seed, final Environment environment,
                 final File folder, final ChunkGenerator generator) {
        this.name = name;
        this.uid = uid;
        this.seed = seed;
        this.environment = environment;
        this.folder = folder;
        this.generator = generator;
    }

    @Override public String getName() { return name; }
    @Override public UUID getUID() { return uid; }
    @Override public long getSeed() { return seed; }
    @Override public Environment getEnvironment() { return environment; }
    @Override public int getMinHeight() { return environment == Environment.NORMAL ? -64 : 0; }
    @Override public int getMaxHeight() { return environment == Environment.NORMAL ? 320 : 256; }

    public int getLogicalHeight() {
        return environment == Environment.NETHER ? 128 : getMaxHeight() - getMinHeight();
    }

    public File getWorldFolder() {
        return folder;
    }

    public List<Player> getPlayers() {
        return Bukkit.getOnlinePlayers().stream().filter(player -> player.getWorld() == this)
                .map(player -> (Player) player).toList();
    }

    public Block getBlockAt(final int x, final int y, final int z) {
        return new Block(this, x, y, z);
    }

    /** A chunk is generated on first use and stays loaded while the world is. */
    public Chunk getChunkAt(final int chunkX, final int chunkZ) {
        Chunk chunk = chunks.get(key(chunkX, chunkZ));
        if (chunk == null) {
            chunk = new Chunk(this, chunkX, chunkZ);
            chunks.put(key(chunkX, chunkZ), chunk);
            generate(chunk);
        }
        return chunk;
    }

    /**
     * Completes at once, after loading or generating the chunk on the calling thread, unlike
     * Paper, which does that work off the main thread and can complete later.
     */
    public CompletableFuture<Chunk> getChunkAtAsyncUrgently(final int chunkX, final int chunkZ) {
        return CompletableFuture.completedFuture(getChunkAt(chunkX, chunkZ));
    }

    public boolean isChunkLoaded(final int chunkX, final int chunkZ) {
        return chunks.containsKey(key(chunkX, chunkZ));
    }

    private static long key(final int chunkX, final int chunkZ) {
        return ((long) chunkX << 32) ^ (chunkZ & 0xFFFFFFFFL);
    }

    public int getHighestBlockYAt(final int x, final int z, final HeightMap heightMap) {
        for (int y = getMaxHeight() - 1; y >= getMinHeight(); y--) {
            final Material type = getBlockAt(x, y, z).getType();
            if ((type.isSolid() || type.isLiquid()) && !type.name().endsWith("_LEAVES")) {
                return y;
            }
        }
        return getMinHeight() - 1;
    }

    public boolean setSpawnLocation(final Location location) {
        if (location.getWorld() != this) {
            return false;
        }
        spawn = location.clone();
        return true;
    }

    /** Without a set spawn, the spawn stands on the highest block at 0, 0. */
    public Location getSpawnLocation() {
        if (spawn == null) {
            return new Location(this, 0.5D, getHighestBlockYAt(0, 0, HeightMap.MOTION_BLOCKING_NO_LEAVES) + 1, 0.5D);
        }
        return spawn.clone();
    }

    /**
     * Plain terrain from the seed where the generator asks for the server's noise, then each of the
     * generator's populators once on the new chunk.
     */
    private void generate(final Chunk chunk) {
        if (generator == null || generator.shouldGenerateNoise()) {
            final boolean surface = generator == null || generator.shouldGenerateSurface();
            for (int localX = 0; localX < 16; localX++) {
                for (int localZ = 0; localZ < 16; localZ++) {
                    fillColumn(chunk, (chunk.getX() << 4) + localX, (chunk.getZ() << 4) + localZ, surface);
                }
            }
        }
        if (generator == null) {
            return;
        }
        final Random random = new Random(seed ^ chunk.getX() * 341873128712L ^ chunk.getZ() * 132897987541L);
        for (final BlockPopulator populator : generator.getDefaultPopulators(this)) {
            // Each populator gets the new chunk itself as its region, so it reaches only that
            // chunk, unlike Paper, whose limited region also covers a border around it.
            populator.populate(this, random, chunk.getX(), chunk.getZ(), chunk);
        }
    }

    private void fillColumn(final Chunk chunk, final int x, final int z, final boolean surface) {
        final double phaseX = (seed & 0xFFFF) / 100.0D;
        final double phaseZ = ((seed >>> 16) & 0xFFFF) / 100.0D;
        // Terrain here is a sine and cosine wave shifted by bits of the seed, not Minecraft's
        // noise, biomes or caves.
        final double wave = Math.sin(x / 19.0D + phaseX) + Math.cos(z / 23.0D + phaseZ);
        switch (environment) {
            case NORMAL -> {
                final int top = 64 + (int) Math.round(wave * 5);
                for (int y = getMinHeight(); y <= top; y++) {
                    final Material type = y == getMinHeight() ? Material.BEDROCK
                            : !surface || y < top - 3 ? Material.STONE
                            : y == top ? Material.GRASS_BLOCK : Material.DIRT;
                    chunk.setType(x, y, z, type);
                }
            }
            case NETHER -> {
                final int floor = 34 + (int) Math.round(wave * 4);
                final int ceiling = 108 + (int) Math.round(wave * 3);
                for (int y = 0; y < getLogicalHeight(); y++) {
                    if (y == 0 || y == getLogicalHeight() - 1) {
                        chunk.setType(x, y, z, Material.BEDROCK);
                    } else if (y <= floor || y >= ceiling) {
                        chunk.setType(x, y, z, Material.NETHERRACK);
                    }
                }
            }
            case THE_END -> {
                final double distance = Math.sqrt((double) x * x + (double) z * z);
                if (distance < 80) {
                    for (int y = 40 + (int) (distance / 4); y <= 60 - (int) (distance / 8); y++) {
                        chunk.setType(x, y, z, Material.END_STONE);
                    }
                }
            }
        }
    }
}
