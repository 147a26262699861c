// Stand-in for the Paper server API, written for this project: only the members SliceWorld and its host need.
package org.bukkit.block.data;

import org.bukkit.Axis;
import org.bukkit.Material;

/** Block data with an axis, as a nether portal has. */
public final class Orientable extends BlockData {
    private Axis axis = Axis.X;

    public Orientable(final Material material) {
        super(material);
    }

    public Axis getAxis() {
        return axis;
    }

    public void setAxis(final Axis axis) {
        this.axis = axis;
    }
}
