package de.torvilix.sliceworld;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.Nullable;

/**
 * Holds each player's last position per challenge world in playerdata.yml, under
 * "<uuid>.<world name>". Every change is written to disk at once.
 */
final class PlayerPositionStore {
    private final Path dataFile;
    private final YamlConfiguration data;

    PlayerPositionStore(final JavaPlugin plugin) {
        this.dataFile = plugin.getDataFolder().toPath().resolve("playerdata.yml");
        // A missing file loads as empty data.
        this.data = YamlConfiguration.loadConfiguration(this.dataFile.toFile());
    }

    boolean contains(final UUID playerId, final String worldName) {
        return this.data.isConfigurationSection(playerId + "." + worldName);
    }

    /** Returns the stored position as a location in the given world, or null when none is stored. */
    @Nullable
    Location load(final UUID playerId, final World world) {
        final ConfigurationSection stored = this.data.getConfigurationSection(playerId + "." + world.getName());
        if (stored == null) return null;
        return new Location(world, stored.getDouble("x"), stored.getDouble("y"), stored.getDouble("z"),
                (float) stored.getDouble("yaw"), (float) stored.getDouble("pitch"));
    }

    /** Stores the location under the name of its own world. */
    void save(final UUID playerId, final Location location) throws IOException {
        final String path = playerId + "." + location.getWorld().getName();
        this.data.set(path + ".x", location.getX());
        this.data.set(path + ".y", location.getY());
        this.data.set(path + ".z", location.getZ());
        this.data.set(path + ".yaw", location.getYaw());
        this.data.set(path + ".pitch", location.getPitch());
        this.flush();
    }

    void clearAll() throws IOException {
        // Iterates over a copy because data.set changes the configuration.
        for (final String playerId : new ArrayList<>(this.data.getKeys(false))) {
            this.data.set(playerId, null);
        }
        this.flush();
    }

    void flush() throws IOException {
        SliceRespawnManager.writeAtomically(this.dataFile, this.data);
    }
}
