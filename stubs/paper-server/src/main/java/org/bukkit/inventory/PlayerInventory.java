// Stand-in for the Paper server API, written for this project: only the members SliceWorld and its host need.
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.List;

/** 36 storage slots, 4 armour slots and the off hand. */
public final class PlayerInventory {
    private final ItemStack[] storage = new ItemStack[36];
    private final ItemStack[] armor = new ItemStack[4];
    private ItemStack offHand;

    public ItemStack[] getStorageContents() { return Inventory.copy(storage); }
    public void setStorageContents(final ItemStack[] items) { Inventory.fill(storage, items); }
    public ItemStack[] getArmorContents() { return Inventory.copy(armor); }
    public void setArmorContents(final ItemStack[] items) { Inventory.fill(armor, items); }
    public ItemStack getItemInOffHand() { return offHand == null ? null : offHand.clone(); }
    public void setItemInOffHand(final ItemStack item) { offHand = item == null ? null : item.clone(); }

    /** Host side: puts the stack into the first empty storage slot; false when none is free. */
    public boolean addItem(final ItemStack item) {
        for (int index = 0; index < storage.length; index++) {
            if (storage[index] == null) {
                storage[index] = item.clone();
                return true;
            }
        }
        return false;
    }

    /** Host side: every stack held, storage first, then armour and off hand. */
    public List<ItemStack> stacks() {
        final List<ItemStack> result = new ArrayList<>();
        for (final ItemStack[] slots : new ItemStack[][]{storage, armor, {offHand}}) {
            for (final ItemStack item : slots) {
                if (item != null) {
                    result.add(item.clone());
                }
            }
        }
        return result;
    }

    public void clear() {
        setStorageContents(new ItemStack[0]);
        setArmorContents(new ItemStack[0]);
        offHand = null;
    }
}
