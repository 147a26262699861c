// Stand-in for the Paper server API, written for this project: only the members SliceWorld and its host need.
package org.bukkit.plugin.java;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;

import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.generator.ChunkGenerator;

/** A plug-in as the host loads it from its jar; the host calls init before onEnable. */
public abstract class JavaPlugin {
    private String name;
    private File file;
    private File dataFolder;
    private Logger logger;
    private Map<String, PluginCommand> commands;
    private YamlConfiguration config;

    /** Host side: what plugin.yml and the server folder give the plug-in. */
    public final void init(final String name, final File file, final File dataFolder, final Logger logger,
                           final Map<String, PluginCommand> commands) {
        this.name = name;
        this.file = file;
        this.dataFolder = dataFolder;
        this.logger = logger;
        this.commands = commands;
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public ChunkGenerator getDefaultWorldGenerator(final String worldName, final String id) {
        return null;
    }

    public final String getName() { return name; }
    public final File getDataFolder() { return dataFolder; }
    public final Logger getLogger() { return logger; }

    public PluginCommand getCommand(final String name) {
        return commands.get(name.toLowerCase());
    }

    /** Reads the resource from the plug-in's jar, or gives null when the jar holds none. */
    public InputStream getResource(final String filename) {
        try (JarFile jar = new JarFile(file)) {
            final ZipEntry entry = jar.getEntry(filename);
            if (entry == null) {
                return null;
            }
            try (InputStream stream = jar.getInputStream(entry)) {
                return new ByteArrayInputStream(stream.readAllBytes());
            }
        } catch (final IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    /** Copies config.yml out of the jar unless the data folder already holds one. */
    public void saveDefaultConfig() {
        final File target = new File(dataFolder, "config.yml");
        if (target.exists()) {
            return;
        }
        try (InputStream stream = getResource("config.yml")) {
            if (stream == null) {
                throw new IllegalArgumentException("The embedded resource 'config.yml' cannot be found in " + file);
            }
            Files.createDirectories(dataFolder.toPath());
            Files.copy(stream, target.toPath());
        } catch (final IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    /** Loaded from the data folder's config.yml on first use. */
    public YamlConfiguration getConfig() {
        if (config == null) {
            config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
        }
        return config;
    }
}
