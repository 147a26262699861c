// Stand-in for the Paper server API, written for this project: only the members SliceWorld and its host need.
package org.bukkit.generator;

import java.util.List;

import org.bukkit.World;

/**
 * Each step answers false by default, as in Paper: a generator says which parts of the terrain the
 * server makes. The host makes stone where noise is asked for, and grass and dirt on top where the
 * surface is; it has no caves, decorations, mobs or structures to make.
 */
public abstract class ChunkGenerator {
    public boolean shouldGenerateNoise() { return false; }
    public boolean shouldGenerateSurface() { return false; }
    public boolean shouldGenerateCaves() { return false; }
    public boolean shouldGenerateDecorations() { return false; }
    public boolean shouldGenerateMobs() { return false; }
    public boolean shouldGenerateStructures() { return false; }

    public List<BlockPopulator> getDefaultPopulators(final World world) {
        return List.of();
    }
}
