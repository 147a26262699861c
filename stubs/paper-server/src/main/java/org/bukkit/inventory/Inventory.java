// Stand-in for the Paper server API, written for this project: only the members SliceWorld and its host need.
package org.bukkit.inventory;

/** A fixed number of slots, each empty (null) or holding a stack; the ender chest is one. */
public class Inventory {
    private final ItemStack[] contents;

    public Inventory(final int size) {
        this.contents = new ItemStack[size];
    }

    public int getSize() {
        return contents.length;
    }

    public ItemStack[] getContents() {
        return copy(contents);
    }

    public void setContents(final ItemStack[] items) {
        fill(contents, items);
    }

    /** Copies the stacks, so a caller never holds the live slots. */
    static ItemStack[] copy(final ItemStack[] slots) {
        final ItemStack[] result = new ItemStack[slots.length];
        for (int index = 0; index < slots.length; index++) {
            result[index] = slots[index] == null ? null : slots[index].clone();
        }
        return result;
    }

    /** Slots beyond the given items are emptied; more items than slots are refused, as in Bukkit. */
    static void fill(final ItemStack[] slots, final ItemStack[] items) {
        if (items.length > slots.length) {
            throw new IllegalArgumentException("Too many items: " + items.length + " for " + slots.length + " slots");
        }
        for (int index = 0; index < slots.length; index++) {
            slots[index] = index < items.length && items[index] != null ? items[index].clone() : null;
        }
    }
}
