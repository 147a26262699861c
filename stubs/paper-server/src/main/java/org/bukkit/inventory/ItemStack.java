// Stand-in for the Paper server API, written for this project: only the members SliceWorld and its host need.
package org.bukkit.inventory;

import org.bukkit.Material;

public final class ItemStack implements Cloneable {
    private final Material type;
    private final int amount;

    public ItemStack(final Material type) {
        this(type, 1);
    }

    public ItemStack(final Material type, final int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() { return type; }
    public int getAmount() { return amount; }

    @Override
    public ItemStack clone() {
        return new ItemStack(type, amount);
    }

    @Override
    public String toString() {
        return type + " x" + amount;
    }
}
