/*
 * Saves a single spawn location to safe-spawn.yml and recalls it only for a world whose UUID and
 * seed both match the stored ones. Each call to save writes a fresh document, so the file holds
 * only the latest spawn. clear deletes the file. load prefers the file and reads the same keys
 * from the plugin config only when the file is absent. Both sources go through read, which also
 * rejects coordinates that are not finite and heights at or beyond the world's edges.
 */
package de.torvilix.sliceworld;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.Nullable;

/**
 * Persists the safe spawn in its own file, separate from config.yml. The spawn
 * may only be recalled in the world described by the stored world UUID and seed.
 */
final class SafeSpawnStore {

    /**
     * Every key sits under this section, both in the file and in the config, for example
     * safe-spawn.x.
     */
    private static final String ROOT = "safe-spawn";

    private final JavaPlugin plugin;
    private final File file;

    SafeSpawnStore(final JavaPlugin plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "safe-spawn.yml");
    }

    @Nullable
    Location load(final World world) {
        final YamlConfiguration yaml = this.file.isFile()
                ? YamlConfiguration.loadConfiguration(this.file)
                : null;
        // An existing file wins even when it fails the world check, so a stale file yields null
        // rather than the config value.
        if (yaml != null) {
            return this.read(yaml, world);
        }
        // Falls back to a safe spawn stored in the plugin config; it is read
        // here but never written there.
        return this.read(this.plugin.getConfig(), world);
    }

    void save(final World world, final Location location) {
        final YamlConfiguration yaml = new YamlConfiguration();
        yaml.set(ROOT + ".world-uuid", world.getUID().toString());
        yaml.set(ROOT + ".world-seed", world.getSeed());
        yaml.set(ROOT + ".x", location.getX());
        yaml.set(ROOT + ".y", location.getY());
        yaml.set(ROOT + ".z", location.getZ());
        yaml.set(ROOT + ".yaw", location.getYaw());
        yaml.set(ROOT + ".pitch", location.getPitch());
        try {
            // The data folder may not exist yet on the first save.
            Files.createDirectories(this.plugin.getDataFolder().toPath());
            yaml.save(this.file);
        } catch (final IOException exception) {
            throw new IllegalStateException("safe-spawn.yml could not be saved", exception);
        }
    }

    void clear() {
        try {
            Files.deleteIfExists(this.file.toPath());
        } catch (final IOException exception) {
            throw new IllegalStateException("safe-spawn.yml could not be cleared", exception);
        }
    }

    @Nullable
    private Location read(final ConfigurationSection yaml, final World world) {
        final String uuid = yaml.getString(ROOT + ".world-uuid");
        // The UUID and the seed must both match. A missing seed reads as 0, so it matches only a
        // world whose seed is 0.
        if (uuid == null || !world.getUID().toString().equals(uuid)
                || yaml.getLong(ROOT + ".world-seed") != world.getSeed()) {
            return null;
        }

        // The NaN defaults make a missing coordinate fail the finiteness check below.
        final double x = yaml.getDouble(ROOT + ".x", Double.NaN);
        final double y = yaml.getDouble(ROOT + ".y", Double.NaN);
        final double z = yaml.getDouble(ROOT + ".z", Double.NaN);
        // For a world spanning -64 to 320, only y strictly between -64 and 319 is accepted.
        if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)
                || y <= world.getMinHeight() || y >= world.getMaxHeight() - 1) {
            return null;
        }
        return new Location(world, x, y, z,
                (float) yaml.getDouble(ROOT + ".yaw", 0.0d),
                (float) yaml.getDouble(ROOT + ".pitch", 0.0d));
    }
}
