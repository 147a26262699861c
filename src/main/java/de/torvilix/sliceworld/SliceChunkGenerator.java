package de.torvilix.sliceworld;

import java.util.List;
import java.util.function.Predicate;

import org.bukkit.World;
import org.bukkit.generator.BlockPopulator;
import org.bukkit.generator.ChunkGenerator;
import org.jetbrains.annotations.NotNull;

/**
 * Leaves the whole terrain to the server and only adds the slicing populator. The predicate decides
 * per world name whether anything is cut away, so one instance serves every world.
 */
public final class SliceChunkGenerator extends ChunkGenerator {
    private final SliceBlockPopulator populator;

    public SliceChunkGenerator(final ProtectedPortalBlocks protectedPortalBlocks,
                               final Predicate<String> slicingEnabled) {
        this.populator = new SliceBlockPopulator(protectedPortalBlocks, slicingEnabled);
    }

    @Override
    public boolean shouldGenerateNoise() {
        return true;
    }

    @Override
    public boolean shouldGenerateSurface() {
        return true;
    }

    @Override
    public boolean shouldGenerateCaves() {
        return true;
    }

    @Override
    public boolean shouldGenerateDecorations() {
        return true;
    }

    @Override
    public boolean shouldGenerateMobs() {
        return true;
    }

    @Override
    public boolean shouldGenerateStructures() {
        return true;
    }

    /** The populator runs after the server's own generation, so it sees the finished chunk. */
    @Override
    public @NotNull List<BlockPopulator> getDefaultPopulators(final @NotNull World world) {
        return List.of(this.populator);
    }
}
