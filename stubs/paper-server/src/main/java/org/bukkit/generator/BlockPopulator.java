// Stand-in for the Paper server API, written for this project: only the members SliceWorld and its host need.
package org.bukkit.generator;

import java.util.Random;

public abstract class BlockPopulator {
    public abstract void populate(WorldInfo worldInfo, Random random, int chunkX, int chunkZ, LimitedRegion limitedRegion);
}
