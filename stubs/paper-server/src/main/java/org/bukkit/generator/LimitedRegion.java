// Stand-in for the Paper server API, written for this project: only the members SliceWorld and its host need.
package org.bukkit.generator;

import org.bukkit.Material;
import org.bukkit.block.BlockState;

/** The blocks a populator may read and change, addressed by world coordinates. */
public interface LimitedRegion {
    Material getType(int x, int y, int z);
    void setType(int x, int y, int z, Material type);
    BlockState getBlockState(int x, int y, int z);
}
