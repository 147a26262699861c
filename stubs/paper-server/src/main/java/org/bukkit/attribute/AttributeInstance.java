// Stand-in for the Paper server API, written for this project: only the members SliceWorld and its host need.
package org.bukkit.attribute;

public final class AttributeInstance {
    private final double value;

    public AttributeInstance(final double value) {
        this.value = value;
    }

    public double getValue() {
        return value;
    }
}
