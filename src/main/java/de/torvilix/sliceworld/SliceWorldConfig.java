/*
 * Handles config.yml for dimension slicing. initialize writes the bundled default only when no
 * file exists. readFreshForCreation reads a dimension's flag straight from disk into a new
 * YamlConfiguration instead of the plugin's cached config. Each Dimension constant carries the
 * YAML path of its flag.
 */
package de.torvilix.sliceworld;

import java.io.File;
import java.io.IOException;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

final class SliceWorldConfig {
    enum Dimension {
        OVERWORLD("dimensions.overworld"),
        NETHER("dimensions.nether"),
        END("dimensions.end");

        private final String path;

        Dimension(final String path) {
            this.path = path;
        }
    }

    private final JavaPlugin plugin;

    SliceWorldConfig(final JavaPlugin plugin) {
        this.plugin = plugin;
    }

    void initialize() {
        final File configFile = new File(this.plugin.getDataFolder(), "config.yml");
        // An existing file is never overwritten, so user edits survive restarts.
        if (!configFile.isFile()) {
            this.plugin.getLogger().info("Saving config: initial default creation");
            this.plugin.saveDefaultConfig();
        }
    }

    /**
     * Reads the dimension's slicing flag freshly from config.yml on disk.
     * Missing or non-boolean values fall back to true.
     */
    boolean readFreshForCreation(final Dimension dimension) {
        final File configFile = new File(this.plugin.getDataFolder(), "config.yml");
        final YamlConfiguration config = new YamlConfiguration();
        try {
            // Any read or parse failure stops with an exception instead of guessing a value.
            config.load(configFile);
        } catch (final IOException | InvalidConfigurationException exception) {
            throw new IllegalStateException(
                    "config.yml konnte vor der Dimensionserstellung nicht sicher gelesen werden",
                    exception);
        }

        final Object raw = config.get(dimension.path);
        // A number such as 0, or a quoted string, is not a Boolean, so it takes the true path
        // below.
        if (raw instanceof Boolean enabled) {
            this.plugin.getLogger().info(dimension.name() + " slicing for first creation: "
                    + enabledText(enabled));
            return enabled;
        }

        this.plugin.getLogger().warning("Missing or invalid value for '" + dimension.path
                + "'. Using runtime default true without modifying config.yml.");
        return true;
    }

    /**
     * Turns a flag into the word used in log lines.
     */
    static String enabledText(final boolean enabled) {
        return enabled ? "enabled" : "disabled";
    }
}
