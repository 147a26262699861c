// Stand-in for the Paper server API, written for this project: only the members SliceWorld and its host need.
package org.bukkit;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.block.BlockState;
import org.bukkit.generator.LimitedRegion;

/**
 * The blocks of one 16x16 column of a world. While it generates, the chunk is its own limited
 * region, so a populator reaches exactly this chunk.
 */
public final class Chunk implements LimitedRegion {
    private final World world;
    private final int x;
    private final int z;
    private final Material[] blocks;
    private final Map<Integer, Axis> axes = new HashMap<>();

    Chunk(final World world, final int x, final int z) {
        this.world = world;
        this.x = x;
        this.z = z;
        this.blocks = new Material[16 * 16 * (world.getMaxHeight() - world.getMinHeight())];
    }

    public int getX() { return x; }
    public int getZ() { return z; }

    private int index(final int blockX, final int y, final int blockZ) {
        if (y < world.getMinHeight() || y >= world.getMaxHeight() || blockX >> 4 != x || blockZ >> 4 != z) {
            return -1;
        }
        return ((y - world.getMinHeight()) * 16 + (blockZ & 15)) * 16 + (blockX & 15);
    }

    @Override
    public Material getType(final int blockX, final int y, final int blockZ) {
        final int index = index(blockX, y, blockZ);
        return index < 0 || blocks[index] == null ? Material.AIR : blocks[index];
    }

    @Override
    public void setType(final int blockX, final int y, final int blockZ, final Material type) {
        final int index = index(blockX, y, blockZ);
        if (index >= 0) {
            blocks[index] = type;
            axes.remove(index);
        }
    }

    /** Only nether portals keep data beyond their type: the axis they span. */
    public Axis getAxis(final int blockX, final int y, final int blockZ) {
        return axes.get(index(blockX, y, blockZ));
    }

    public void setAxis(final int blockX, final int y, final int blockZ, final Axis axis) {
        final int index = index(blockX, y, blockZ);
        if (index >= 0) {
            axes.put(index, axis);
        }
    }

    /** This host generates no block with a state, such as a spawner, so no block has one. */
    @Override
    public BlockState getBlockState(final int blockX, final int y, final int blockZ) {
        return null;
    }
}
