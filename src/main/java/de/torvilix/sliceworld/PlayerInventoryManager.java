/*
 * Keeps separate saved player states for the normal worlds and for the slice worlds (sliceworld,
 * sliceworld_nether and sliceworld_the_end) in inventories.yml, and swaps them when a player
 * changes area. An in-memory YAML tree mirrors the file. Each change goes through persist, which
 * rewrites the whole file via a temporary copy and restores the tree's earlier contents if the
 * write fails. activeAreas records which area's state a player currently carries, and the
 * switching set stops overlapping load, switch and save operations for the same player.
 * PlayerState captures, applies and serializes the player's items, experience, vitals and potion
 * effects as cloned copies.
 */
package de.torvilix.sliceworld;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.attribute.Attribute;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;

final class PlayerInventoryManager {
    /**
     * Each key is the YAML path segment under <uuid>.areas.
     */
    enum Area {
        NORMAL("normal"),
        SLICE("slice");

        private final String key;
        Area(String key) { this.key = key; }
    }

    /**
     * The result of switchArea: the area and state the player held before the switch, and whether
     * anything was swapped. rollback uses it to undo the switch.
     */
    record Transition(Area previousArea, PlayerState previousState, boolean changed) {
    }

    private final JavaPlugin plugin;
    private final Path dataFile;
    private final Path backupFile;
    private final YamlConfiguration data;
    /**
     * Records the area whose state each player currently carries. currentArea prefers it over the
     * world name, and it is set only after a state has been applied or saved.
     */
    private final Map<UUID, Area> activeAreas = new HashMap<>();
    /**
     * Acts as a per-player guard: add returns false while another operation for the same player is
     * still running.
     */
    private final Set<UUID> switching = new HashSet<>();

    PlayerInventoryManager(JavaPlugin plugin) {
        this.plugin = plugin;
        this.dataFile = plugin.getDataFolder().toPath().resolve("inventories.yml");
        this.backupFile = plugin.getDataFolder().toPath().resolve("inventories.yml.bak");
        // loadConfiguration yields an empty tree when the file does not exist yet.
        this.data = YamlConfiguration.loadConfiguration(dataFile.toFile());
    }

    Area areaForWorldName(String worldName) {
        return worldName.equalsIgnoreCase("sliceworld")
                || worldName.equalsIgnoreCase("sliceworld_nether")
                || worldName.equalsIgnoreCase("sliceworld_the_end") ? Area.SLICE : Area.NORMAL;
    }

    Area currentArea(Player player) {
        // getOrDefault evaluates the world-name default eagerly, but a tracked area always wins
        // when one is present.
        return activeAreas.getOrDefault(player.getUniqueId(), areaForWorldName(player.getWorld().getName()));
    }

    boolean isSwitching(Player player) {
        return switching.contains(player.getUniqueId());
    }

    void loadForJoin(Player player) throws IOException {
        loadForJoin(player, areaForWorldName(player.getWorld().getName()));
    }

    /**
     * Applies the stored state for the given area. With nothing stored, the slice area starts
     * empty while the normal area adopts what the player already carries, and that state is saved
     * first so the next join finds it. On failure, the captured original is reapplied and the
     * exception is rethrown.
     */
    void loadForJoin(Player player, Area area) throws IOException {
        UUID uuid = player.getUniqueId();
        if (!switching.add(uuid)) {
            // Another inventory operation is still active. Leave the player untouched.
            return;
        }

        // Captured before any change, so a failed load or apply can restore exactly what the
        // player had.
        PlayerState original = PlayerState.capture(player);
        try {
            PlayerState stored = load(uuid, area);
            if (stored == null) {
                stored = area == Area.SLICE
                        ? PlayerState.empty(player)
                        : original;
                persist(uuid, area, stored);
            }
            stored.apply(player);
            // Tracking is updated only after apply succeeded, so a failure leaves the previous
            // area entry untouched.
            activeAreas.put(uuid, area);
        } catch (IOException | RuntimeException exception) {
            original.apply(player);
            throw exception;
        } finally {
            // Released in finally so an exception never leaves the player marked as switching; the
            // early return above never acquired the guard.
            switching.remove(uuid);
        }
    }

    /** Saves the current area's state and loads the target inventory, restoring the original on failure. */
    Transition switchArea(Player player, Area targetArea) throws IOException {
        UUID uuid = player.getUniqueId();
        Area sourceArea = currentArea(player);
        // Returns changed=false when the player is already in the target area, which tells
        // rollback there is nothing to undo.
        if (sourceArea == targetArea) {
            return new Transition(sourceArea, PlayerState.capture(player), false);
        }
        if (!switching.add(uuid)) {
            throw new IllegalStateException("F\u00fcr diesen Spieler l\u00e4uft bereits ein Inventarwechsel.");
        }

        PlayerState original = PlayerState.capture(player);
        try {
            // The source state is saved before the target is loaded, so the player's current
            // belongings are on disk even if later steps fail.
            persist(uuid, sourceArea, original);
            PlayerState target = load(uuid, targetArea);
            if (target == null) {
                if (targetArea == Area.NORMAL) {
                    // Refuse to hand out an empty inventory when no normal inventory was stored.
                    throw new IOException("Kein gespeichertes normales Serverinventar vorhanden.");
                }
                // A first visit to the slice area starts from an empty state, which is saved
                // immediately.
                target = PlayerState.empty(player);
                persist(uuid, targetArea, target);
            }
            target.apply(player);
            activeAreas.put(uuid, targetArea);
            return new Transition(sourceArea, original, true);
        } catch (IOException | RuntimeException exception) {
            // Restores both the player and the tracked area; the source state that persist already
            // wrote stays on disk.
            original.apply(player);
            activeAreas.put(uuid, sourceArea);
            throw exception;
        } finally {
            switching.remove(uuid);
        }
    }

    /** Reverts a changed transition to its previous state and area. */
    void rollback(Player player, Transition transition) {
        // Reverts only the live player and the in-memory tracking; inventories.yml is not
        // rewritten.
        if (!transition.changed()) {
            return;
        }
        transition.previousState().apply(player);
        activeAreas.put(player.getUniqueId(), transition.previousArea());
    }

    /**
     * Saves under the area of the world the player stands in now, not the tracked area, and retags
     * the player with that area. If another operation is running for the player, it returns
     * without saving.
     */
    void saveCurrent(Player player) throws IOException {
        UUID uuid = player.getUniqueId();
        if (!switching.add(uuid)) {
            return;
        }
        try {
            Area area = areaForWorldName(player.getWorld().getName());
            persist(uuid, area, PlayerState.capture(player));
            activeAreas.put(uuid, area);
        } finally {
            switching.remove(uuid);
        }
    }

    /**
     * Drops per-player tracking, so the next currentArea call falls back to the world name.
     */
    void forgetPlayer(Player player) {
        activeAreas.remove(player.getUniqueId());
        switching.remove(player.getUniqueId());
    }

    /**
     * Removes every player's slice section in memory and writes the file. If the write fails, the
     * tree is reloaded from the snapshot taken at the start of the call.
     */
    void clearSliceInventories() throws IOException {
        String previous = data.saveToString();
        // The keys are copied first because data.set modifies the tree being iterated.
        for (String uuid : new ArrayList<>(data.getKeys(false))) {
            data.set(uuid + ".areas." + Area.SLICE.key, null);
        }
        try {
            writeAtomically();
        } catch (IOException exception) {
            restoreConfiguration(previous);
            throw exception;
        }
    }

    boolean has(UUID uuid, Area area) {
        return data.isConfigurationSection(path(uuid, area));
    }

    /**
     * Returns 0 when the area was never saved; otherwise the epoch milliseconds stamped by
     * persist.
     */
    long lastSaved(UUID uuid, Area area) {
        return data.getLong(path(uuid, area) + ".saved-at", 0L);
    }

    /**
     * Writes the current in-memory tree without modifying it, so a failure needs no memory
     * rollback.
     */
    void flush() throws IOException {
        writeAtomically();
    }

    /**
     * Snapshots the whole tree as text, writes the new state, stamps saved-at and writes the file.
     * If the write fails, the snapshot is loaded back so memory does not hold a save that never
     * reached disk.
     */
    private void persist(UUID uuid, Area area, PlayerState state) throws IOException {
        String previous = data.saveToString();
        String path = path(uuid, area);
        // Clearing the section first stops keys absent from the new state from surviving an
        // earlier save.
        data.set(path, null);
        ConfigurationSection section = data.createSection(path);
        state.write(section);
        section.set("saved-at", Instant.now().toEpochMilli());
        try {
            writeAtomically();
        } catch (IOException exception) {
            restoreConfiguration(previous);
            throw exception;
        }
    }

    private PlayerState load(UUID uuid, Area area) {
        ConfigurationSection section = data.getConfigurationSection(path(uuid, area));
        return section == null ? null : PlayerState.read(section);
    }

    private String path(UUID uuid, Area area) {
        // Top-level keys are UUID strings, which lets clearSliceInventories walk all players
        // through data.getKeys(false).
        return uuid + ".areas." + area.key;
    }

    /**
     * Writes inventories.yml.tmp, copies the current file to inventories.yml.bak, and then moves
     * the temporary file over the original. The move is atomic where the file system supports it,
     * and a failure before it leaves the existing file untouched.
     */
    private void writeAtomically() throws IOException {
        Files.createDirectories(dataFile.getParent());
        Path temporary = dataFile.resolveSibling(dataFile.getFileName() + ".tmp");
        Files.writeString(temporary, data.saveToString(), StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);
        if (Files.exists(dataFile)) {
            Files.copy(dataFile, backupFile, StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.COPY_ATTRIBUTES);
        }
        try {
            Files.move(temporary, dataFile,
                    StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException exception) {
            Files.move(temporary, dataFile, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * A failure to reload is only logged, not thrown, so callers still see the original write
     * exception.
     */
    private void restoreConfiguration(String contents) {
        try {
            data.loadFromString(contents);
        } catch (Exception exception) {
            plugin.getLogger().severe("In-Memory-Inventardaten konnten nach einem Schreibfehler nicht zur\u00fcckgesetzt werden: "
                    + exception.getMessage());
        }
    }

    /**
     * An immutable snapshot of a player's inventories and vitals. Items are cloned both on
     * construction and in apply, so the snapshot and a live inventory never share ItemStack
     * instances.
     */
    static final class PlayerState {
        private final ItemStack[] storage;
        private final ItemStack[] armor;
        private final ItemStack offHand;
        private final ItemStack[] enderChest;
        private final int level;
        private final int totalExperience;
        private final float experience;
        private final double health;
        private final int food;
        private final float saturation;
        private final float exhaustion;
        private final int remainingAir;
        private final List<PotionEffect> effects;

        private PlayerState(ItemStack[] storage, ItemStack[] armor, ItemStack offHand, ItemStack[] enderChest,
                            int level, int totalExperience, float experience, double health, int food,
                            float saturation, float exhaustion, int remainingAir, List<PotionEffect> effects) {
            this.storage = cloneItems(storage);
            this.armor = cloneItems(armor);
            this.offHand = offHand == null ? null : offHand.clone();
            this.enderChest = cloneItems(enderChest);
            this.level = level;
            this.totalExperience = totalExperience;
            this.experience = experience;
            this.health = health;
            this.food = food;
            this.saturation = saturation;
            this.exhaustion = exhaustion;
            this.remainingAir = remainingAir;
            this.effects = List.copyOf(effects);
        }

        static PlayerState capture(Player player) {
            return new PlayerState(player.getInventory().getStorageContents(), player.getInventory().getArmorContents(),
                    player.getInventory().getItemInOffHand(), player.getEnderChest().getContents(),
                    player.getLevel(), player.getTotalExperience(), player.getExp(), player.getHealth(),
                    player.getFoodLevel(), player.getSaturation(), player.getExhaustion(), player.getRemainingAir(),
                    new ArrayList<>(player.getActivePotionEffects()));
        }

        /**
         * Builds a fresh state with empty slots sized like the player's current inventories and no
         * experience. It sets full health from MAX_HEALTH (20.0 if the attribute is absent), food
         * 20, saturation 5.0, full air and no effects.
         */
        static PlayerState empty(Player player) {
            double maximumHealth = player.getAttribute(Attribute.MAX_HEALTH) == null
                    ? 20.0 : player.getAttribute(Attribute.MAX_HEALTH).getValue();
            return new PlayerState(new ItemStack[player.getInventory().getStorageContents().length],
                    new ItemStack[player.getInventory().getArmorContents().length], null,
                    new ItemStack[player.getEnderChest().getSize()], 0, 0, 0.0F, maximumHealth,
                    20, 5.0F, 0.0F, player.getMaximumAir(), List.of());
        }

        void apply(Player player) {
            player.getInventory().setStorageContents(cloneItems(storage));
            player.getInventory().setArmorContents(cloneItems(armor));
            player.getInventory().setItemInOffHand(offHand == null ? null : offHand.clone());
            player.getEnderChest().setContents(cloneItems(enderChest));
            player.setLevel(level);
            player.setTotalExperience(totalExperience);
            player.setExp(experience);
            double maximumHealth = player.getAttribute(Attribute.MAX_HEALTH) == null
                    ? 20.0 : player.getAttribute(Attribute.MAX_HEALTH).getValue();
            // Clamps health to the range from 0.01 to max health. For example, 30.0 with a max of
            // 20.0 becomes 20.0, and a stored 0.0 becomes 0.01, so apply never sets zero health.
            player.setHealth(Math.max(0.01, Math.min(health, maximumHealth)));
            player.setFoodLevel(Math.max(0, Math.min(food, 20)));
            player.setSaturation(Math.max(0.0F, saturation));
            player.setExhaustion(Math.max(0.0F, exhaustion));
            player.setRemainingAir(Math.max(0, Math.min(remainingAir, player.getMaximumAir())));
            // Existing effects are removed first, so only the stored effects remain after
            // addPotionEffects.
            for (PotionEffect effect : player.getActivePotionEffects()) {
                player.removePotionEffect(effect.getType());
            }
            player.addPotionEffects(effects);
            player.updateInventory();
        }

        void write(ConfigurationSection section) {
            // Item arrays are stored as lists with null for empty slots; read turns them back into
            // arrays of the same length.
            section.set("storage", Arrays.asList(storage));
            section.set("armor", Arrays.asList(armor));
            section.set("offhand", offHand);
            section.set("enderchest", Arrays.asList(enderChest));
            section.set("level", level);
            section.set("total-experience", totalExperience);
            section.set("experience", experience);
            section.set("health", health);
            section.set("food", food);
            section.set("saturation", saturation);
            section.set("exhaustion", exhaustion);
            section.set("remaining-air", remainingAir);
            section.set("effects", effects);
        }

        /**
         * Missing keys fall back to defaults: health 20.0, food 20, saturation 5.0, air 300 and 0
         * for the rest. Missing item lists become zero-length arrays.
         */
        static PlayerState read(ConfigurationSection section) {
            return new PlayerState(itemArray(section.getList("storage")), itemArray(section.getList("armor")),
                    section.getItemStack("offhand"), itemArray(section.getList("enderchest")),
                    section.getInt("level"), section.getInt("total-experience"),
                    (float) section.getDouble("experience"), section.getDouble("health", 20.0),
                    section.getInt("food", 20), (float) section.getDouble("saturation", 5.0),
                    (float) section.getDouble("exhaustion"), section.getInt("remaining-air", 300),
                    potionEffects(section.getList("effects")));
        }

        /**
         * Entries that are not ItemStacks become null, which keeps later items in their slot
         * positions. The array length follows the stored list, not the player's inventory size.
         */
        private static ItemStack[] itemArray(List<?> values) {
            if (values == null) {
                return new ItemStack[0];
            }
            ItemStack[] result = new ItemStack[values.size()];
            for (int index = 0; index < values.size(); index++) {
                Object value = values.get(index);
                result[index] = value instanceof ItemStack item ? item.clone() : null;
            }
            return result;
        }

        /**
         * Drops any list entries that are not PotionEffect instances.
         */
        private static List<PotionEffect> potionEffects(List<?> values) {
            if (values == null) {
                return List.of();
            }
            return values.stream()
                    .filter(PotionEffect.class::isInstance)
                    .map(PotionEffect.class::cast)
                    .toList();
        }

        /**
         * Copies each non-null stack; null slots stay null at the same index.
         */
        private static ItemStack[] cloneItems(ItemStack[] source) {
            ItemStack[] result = new ItemStack[source.length];
            for (int index = 0; index < source.length; index++) {
                result[index] = source[index] == null ? null : source[index].clone();
            }
            return result;
        }
    }
}
