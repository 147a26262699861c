/*
 * Carves each generated chunk down to the slab chosen by SliceSelector, turning every other
 * non-air block into air while sparing several structures. For each chunk in a world the predicate
 * allows, it derives the slice from the world seed and the chunk coordinates. It then walks all
 * 16×16 columns over the full world height. Blocks inside the slice are skipped without being
 * read. Outside it, the code leaves untouched End obsidian, bedrock, portals, bars and torches,
 * any end portal frame, nether portals, obsidian or crying obsidian that ProtectedPortalBlocks
 * reports for that position, and blaze spawners.
 */
package de.torvilix.sliceworld;

import java.util.Random;
import java.util.function.Predicate;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.BlockState;
import org.bukkit.block.CreatureSpawner;
import org.bukkit.entity.EntityType;
import org.bukkit.generator.BlockPopulator;
import org.bukkit.generator.LimitedRegion;
import org.bukkit.generator.WorldInfo;
import org.jetbrains.annotations.NotNull;

public final class SliceBlockPopulator extends BlockPopulator {
    private final ProtectedPortalBlocks protectedPortalBlocks;
    /**
     * The predicate is tested with the world name, and a false result leaves the chunk exactly as
     * generated.
     */
    private final Predicate<String> slicingEnabled;

    public SliceBlockPopulator(final ProtectedPortalBlocks protectedPortalBlocks,
                               final Predicate<String> slicingEnabled) {
        this.protectedPortalBlocks = protectedPortalBlocks;
        this.slicingEnabled = slicingEnabled;
    }

    @Override
    public void populate(final @NotNull WorldInfo worldInfo, final @NotNull Random random, final int chunkX,
            final int chunkZ,
                         final @NotNull LimitedRegion limitedRegion) {
        if (!this.slicingEnabled.test(worldInfo.getName())) {
            return;
        }
        // The same seed and chunk coordinates give the same slice, so neighbouring chunks need no
        // shared state.
        final Slice slice =
                SliceSelector.forChunk(worldInfo.getSeed(), chunkX, chunkZ, worldInfo.getMinHeight(), worldInfo.getMaxHeight());

        // Shifting by 4 gives the first block coordinate of the chunk; for example, chunk -2
        // starts at block -32.
        final int chunkMinX = chunkX << 4;
        final int chunkMinZ = chunkZ << 4;

        for (int localX = 0; localX < 16; localX++) {
            for (int localZ = 0; localZ < 16; localZ++) {
                final int worldX = chunkMinX + localX;
                final int worldZ = chunkMinZ + localZ;
                for (int y = worldInfo.getMinHeight(); y < worldInfo.getMaxHeight(); y++) {
                    // An empty slice keeps nothing, so every column of such a chunk is cleared.
                    final boolean keep = slice.keeps(localX, localZ) && slice.keepsY(y);
                    if (keep) continue;
                    final Material type = limitedRegion.getType(worldX, y, worldZ);

                    // Erhalte diese Blöcke in der End-Dimension
                    if (worldInfo.getEnvironment() == World.Environment.THE_END &&
                            (type == Material.OBSIDIAN ||
                                    type == Material.BEDROCK ||
                                    type == Material.END_PORTAL ||
                                    type == Material.END_GATEWAY ||
                                    type == Material.IRON_BARS ||
                                    type == Material.TORCH ||
                                    type == Material.WALL_TORCH)) {
                        continue;
                    }

                    // END_PORTAL_FRAME bleibt unverändert erhalten
                    if (type == Material.END_PORTAL_FRAME) {
                        Bukkit.getLogger().fine("[SliceWorld] END_PORTAL_FRAME bei " + worldX + ", " + y + ", " + worldZ + " erkannt und unverändert erhalten.");
                        continue;
                    }

                    // Verhindere das Entfernen von Portalen
                    if (type == Material.NETHER_PORTAL) {
                        continue;
                    }
                    // Outside the End, obsidian is spared only when it is registered as protected
                    // at this world UID and position.
                    if ((type == Material.OBSIDIAN || type == Material.CRYING_OBSIDIAN)
                            && this.protectedPortalBlocks.isProtected(worldInfo.getUID(), worldX, y, worldZ)) {
                        continue;
                    }

                    // Überprüfe, ob der Spawner Blazes spawnt
                    if (type == Material.SPAWNER) {
                        // Only a CreatureSpawner state whose spawned type is blaze is spared;
                        // other spawners fall through and are cleared.
                        final BlockState state = limitedRegion.getBlockState(worldX, y, worldZ);
                        if (state instanceof CreatureSpawner spawner) {
                            if (spawner.getSpawnedType() == EntityType.BLAZE) {
                                // Erhalte Blaze-Spawner
                                Bukkit.getLogger().fine("[SliceWorld] Blaze-Spawner bei " + worldX + ", " + y + ", " + worldZ + " erkannt und erhalten.");
                                continue;
                            }
                        }
                    }

                    // Setze nur nicht-leere Blöcke auf AIR
                    if (!type.isAir()) {
                        limitedRegion.setType(worldX, y, worldZ, Material.AIR);
                    }
                }
            }
        }
    }
}
