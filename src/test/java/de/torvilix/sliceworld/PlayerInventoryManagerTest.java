/*
 * Tests PlayerInventoryManager on a Player built directly in a world whose name sets the area.
 * setUp gives the player a recognisable normal state: diamonds in slot 5, bread in the ender
 * chest, level 7, food 12 and a speed effect. assertNormalState checks all of it after switches,
 * rollbacks and reloads. Building a second manager on the same plug-in reads inventories.yml from
 * disk, which shows what was persisted rather than only held in memory.
 */
package de.torvilix.sliceworld;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.logging.Logger;

import de.torvilix.sliceworld.PlayerInventoryManager.Area;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PlayerInventoryManagerTest {
    /**
     * One UUID for every player built here, so a player made in another world counts as the same
     * stored player.
     */
    private static final UUID ID = UUID.randomUUID();

    @TempDir
    Path dir;

    private JavaPlugin plugin;
    private PlayerInventoryManager manager;
    private Player player;

    @BeforeEach
    void setUp() {
        plugin = new JavaPlugin() {};
        plugin.init("SliceWorld", new File("unused.jar"), dir.toFile(), Logger.getAnonymousLogger(), Map.of());
        manager = new PlayerInventoryManager(plugin);
        player = playerIn("world");
        // Slot 5 with empty slots before it shows that slot positions survive storage.
        final ItemStack[] storage = new ItemStack[36];
        storage[5] = new ItemStack(Material.DIAMOND, 3);
        player.getInventory().setStorageContents(storage);
        player.getEnderChest().setContents(new ItemStack[] {new ItemStack(Material.BREAD, 2)});
        player.setLevel(7);
        player.setFoodLevel(12);
        // Amplifier 1 for 200 ticks; only the type and amplifier are checked later.
        player.addPotionEffects(List.of(new PotionEffect(PotionEffectType.SPEED, 200, 1)));
    }

    @Test
    void firstJoinKeepsAndPersistsTheNormalInventory() throws IOException {
        manager.loadForJoin(player);
        assertNormalState(player);
        // A fresh manager can see the normal area only if loadForJoin wrote it to disk.
        assertTrue(new PlayerInventoryManager(plugin).has(ID, Area.NORMAL));
    }

    @Test
    void sliceStartsEmptyAndSwitchingBackRestoresTheNormalState() throws IOException {
        // No join load first, so only the switch itself can have written the normal state.
        manager.switchArea(player, Area.SLICE);
        assertTrue(player.getInventory().stacks().isEmpty());
        assertTrue(Arrays.stream(player.getEnderChest().getContents()).allMatch(Objects::isNull));
        // A fresh slice state has level 0 and full food at 20, not the 7 and 12 of the normal
        // state.
        assertEquals(0, player.getLevel());
        assertEquals(20, player.getFoodLevel());
        assertTrue(player.getActivePotionEffects().isEmpty());

        // A new manager reads inventories.yml: the YAML round trip must keep slots and effects.
        final Player rejoined = playerIn("sliceworld");
        // rejoined stands in sliceworld, so switching to NORMAL needs the stored normal state,
        // read from disk here by a new manager.
        new PlayerInventoryManager(plugin).switchArea(rejoined, Area.NORMAL);
        assertNormalState(rejoined);
        // The original manager remembers the player is in the slice although the world says normal.
        manager.switchArea(player, Area.NORMAL);
        assertNormalState(player);
    }

    @Test
    void rollbackRestoresPreviousStateAndArea() throws IOException {
        // switchArea returns what rollback needs to undo it. Undoing right away restores both the
        // items and the remembered area.
        manager.rollback(player, manager.switchArea(player, Area.SLICE));
        assertNormalState(player);
        assertEquals(Area.NORMAL, manager.currentArea(player));
    }

    @Test
    void switchToNeverStoredNormalInventoryFailsWithoutTouchingTheItems() {
        // The player starts in sliceworld holding a sword, and no normal state has ever been
        // stored for this ID.
        final Player inSlice = playerIn("sliceworld");
        inSlice.getInventory().addItem(new ItemStack(Material.IRON_SWORD, 1));
        // Handing out an empty normal inventory would wipe the player's real items.
        assertThrows(IOException.class, () -> manager.switchArea(inSlice, Area.NORMAL));
        // The sword is still in slot 0 and the area is still SLICE, so the failed switch changed
        // nothing.
        assertEquals(Material.IRON_SWORD, inSlice.getInventory().getStorageContents()[0].getType());
        assertEquals(Area.SLICE, manager.currentArea(inSlice));
    }

    @Test
    void clearSliceInventoriesDropsOnlySliceStates() throws IOException {
        // Switching to SLICE stores the normal state first, so both areas exist before the clear.
        manager.switchArea(player, Area.SLICE);
        manager.clearSliceInventories();
        // Checking a fresh manager too proves the clear was written to inventories.yml, not only
        // made in memory.
        for (final PlayerInventoryManager reader : List.of(manager, new PlayerInventoryManager(plugin))) {
            assertTrue(reader.has(ID, Area.NORMAL));
            assertFalse(reader.has(ID, Area.SLICE));
        }
    }

    private Player playerIn(final String worldName) {
        // Each call builds a new world of the given name and a new player Alex at 0, 70, 0 with
        // the shared ID.
        final World world = new World(worldName, UUID.randomUUID(), 1L, World.Environment.NORMAL, null, null);
        return new Player("Alex", ID, new Location(world, 0, 70, 0));
    }

    private static void assertNormalState(final Player player) {
        final ItemStack[] storage = player.getInventory().getStorageContents();
        // Slot 4 must stay empty and the diamonds must stay in slot 5, so storage keeps slot
        // positions instead of packing items together.
        assertNull(storage[4]);
        assertEquals(Material.DIAMOND, storage[5].getType());
        assertEquals(3, storage[5].getAmount());
        // Exactly one stack shows that no item from another state was mixed into the normal
        // inventory.
        assertEquals(1, player.getInventory().stacks().size());
        assertEquals(Material.BREAD, player.getEnderChest().getContents()[0].getType());
        assertEquals(7, player.getLevel());
        assertEquals(12, player.getFoodLevel());
        final List<PotionEffect> effects = List.copyOf(player.getActivePotionEffects());
        assertEquals(1, effects.size());
        assertEquals(PotionEffectType.SPEED, effects.get(0).getType());
        assertEquals(1, effects.get(0).getAmplifier());
    }
}
