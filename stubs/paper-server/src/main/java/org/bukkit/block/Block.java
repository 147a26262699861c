// Stand-in for the Paper server API, written for this project: only the members SliceWorld and its host need.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Orientable;

public final class Block {
    private final World world;
    private final int x;
    private final int y;
    private final int z;

    public Block(final World world, final int x, final int y, final int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getWorld() { return world; }

    public Location getLocation() {
        return new Location(world, x, y, z);
    }

    public Material getType() {
        return world.getChunkAt(x >> 4, z >> 4).getType(x, y, z);
    }

    /** The stand-in runs no block physics, so applyPhysics changes nothing. */
    public void setType(final Material type, final boolean applyPhysics) {
        world.getChunkAt(x >> 4, z >> 4).setType(x, y, z, type);
    }

    public void setBlockData(final BlockData data, final boolean applyPhysics) {
        setType(data.getMaterial(), applyPhysics);
        if (data instanceof Orientable orientable) {
            world.getChunkAt(x >> 4, z >> 4).setAxis(x, y, z, orientable.getAxis());
        }
    }

    public boolean isSolid() { return getType().isSolid(); }
    public boolean isPassable() { return getType().isPassable(); }
    public boolean isLiquid() { return getType().isLiquid(); }
}
