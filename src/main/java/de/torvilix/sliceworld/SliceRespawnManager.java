/*
 * Keeps per-player respawn data in respawns.yml: a pending flag with the world a challenge death
 * happened in, and a remembered bed in a slice world. The file is loaded into memory once, at
 * construction. Every mutating method changes that in-memory tree and then rewrites the whole file
 * through writeAtomically. Entries are keyed by player UUID at the top level, with pending and
 * slice-bed sections below, so clearing one section leaves the player's other section intact.
 */
package de.torvilix.sliceworld;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

final class SliceRespawnManager {
    private final JavaPlugin plugin;
    private final Path dataFile;
    private final YamlConfiguration data;

    SliceRespawnManager(final JavaPlugin plugin) {
        this.plugin = plugin;
        this.dataFile = plugin.getDataFolder().toPath().resolve("respawns.yml");
        this.data = YamlConfiguration.loadConfiguration(this.dataFile.toFile());
    }

    void markChallengeDeath(final Player player) throws IOException {
        final String path = player.getUniqueId() + ".pending";
        this.data.set(path + ".active", true);
        this.data.set(path + ".death-world", player.getWorld().getName());
        this.writeAtomically();
    }

    boolean hasPendingChallengeRespawn(final UUID playerId) {
        // getBoolean yields false when no pending entry exists.
        return this.data.getBoolean(playerId + ".pending.active");
    }

    String deathWorld(final UUID playerId) {
        // When no death world is stored, this returns an empty string, not null.
        return this.data.getString(playerId + ".pending.death-world", "");
    }

    void clearPending(final UUID playerId) throws IOException {
        // Setting a section to null removes it from the tree, so the player's slice-bed entry
        // survives.
        this.data.set(playerId + ".pending", null);
        this.writeAtomically();
    }

    void clearAllPending() throws IOException {
        // getKeys(false) lists only the top-level keys, which are the player UUIDs; the bed
        // entries stay.
        for (final String playerId : this.data.getKeys(false)) {
            this.data.set(playerId + ".pending", null);
        }
        this.writeAtomically();
    }

    /** Stores the player's bed location together with its world name. */
    void rememberSliceBed(final Player player, final Location bed) throws IOException {
        // Only block coordinates are stored. loadSliceBed adds 0.5 to x and z so the player stands
        // in the middle of the block.
        final String path = player.getUniqueId() + ".slice-bed";
        this.data.set(path + ".world", bed.getWorld().getName());
        this.data.set(path + ".x", bed.getBlockX());
        this.data.set(path + ".y", bed.getBlockY());
        this.data.set(path + ".z", bed.getBlockZ());
        this.data.set(path + ".yaw", bed.getYaw());
        this.data.set(path + ".pitch", bed.getPitch());
        this.writeAtomically();
    }

    /** Returns the stored bed only if it belongs to the given slice world. */
    Location loadSliceBed(final UUID playerId, final World sliceWorld) {
        final ConfigurationSection stored = this.data.getConfigurationSection(playerId + ".slice-bed");
        // World names are compared ignoring case, and a bed stored for another world gives null.
        if (stored == null || !sliceWorld.getName().equalsIgnoreCase(stored.getString("world", ""))) return null;
        return new Location(sliceWorld, stored.getInt("x") + 0.5D, stored.getInt("y"), stored.getInt("z") + 0.5D,
                (float) stored.getDouble("yaw"), (float) stored.getDouble("pitch"));
    }

    void clearSliceBedsAndPending() throws IOException {
        for (final String playerId : this.data.getKeys(false)) {
            this.data.set(playerId + ".pending", null);
            this.data.set(playerId + ".slice-bed", null);
        }
        this.writeAtomically();
    }

    void flush() throws IOException { this.writeAtomically(); }

    private void writeAtomically() throws IOException {
        writeAtomically(this.dataFile, this.data);
    }

    /** Also serves PlayerPositionStore, so both files are written the same safe way. */
    static void writeAtomically(final Path dataFile, final YamlConfiguration data) throws IOException {
        Files.createDirectories(dataFile.getParent());
        // The temporary file sits next to the target, for example respawns.yml.tmp, so the move
        // stays within one directory.
        final Path temporary = dataFile.resolveSibling(dataFile.getFileName() + ".tmp");
        Files.writeString(temporary, data.saveToString(), StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);
        try {
            // Replacing the file in one move means readers see either the old or the new content.
            // Where the file system cannot move atomically, a plain replacing move is used
            // instead.
            Files.move(temporary, dataFile, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (final AtomicMoveNotSupportedException ignored) {
            Files.move(temporary, dataFile, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
