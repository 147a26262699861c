// Stand-in for the Paper server API, written for this project: only the members SliceWorld and its host need.
package org.bukkit.block.data;

import org.bukkit.Material;

public class BlockData {
    private final Material material;

    public BlockData(final Material material) {
        this.material = material;
    }

    public Material getMaterial() {
        return material;
    }
}
