/*
 * Checks that a spawn saved for a world comes back only for a world with the same UID and seed,
 * that a stored height at or past the world's height limits is refused, and that a saved spawn
 * wins over one in config.yml until the store is cleared. Each test gets its own temporary folder
 * as the plug-in's data folder. The helper write puts a spawn straight into a YAML file there, so
 * load is tested apart from save.
 */
package de.torvilix.sliceworld;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SafeSpawnStoreTest {
    @TempDir
    Path dir;

    /**
     * A NORMAL world, so World gives it limits of -64 and 320; its random UID and seed 42 are what
     * the later checks change one at a time.
     */
    private final World world = new World("world", UUID.randomUUID(), 42L, World.Environment.NORMAL, null, null);
    private SafeSpawnStore store;

    @BeforeEach
    void setUp() {
        final JavaPlugin plugin = new JavaPlugin() {};
        // The temporary folder is passed as the plug-in's data folder, which is where write puts
        // the YAML files that load is expected to read.
        plugin.init("SliceWorld", new File("unused.jar"), dir.toFile(), Logger.getAnonymousLogger(), Map.of());
        store = new SafeSpawnStore(plugin);
    }

    @Test
    void savedSpawnIsRecalledOnlyInTheSameWorldWithTheSameSeed() {
        store.save(world, new Location(world, 10.5, 70, -3.5, 90F, 0F));
        final Location loaded = store.load(world);
        assertNotNull(loaded);
        assertEquals(10.5, loaded.getX());
        assertEquals(70, loaded.getY());
        assertEquals(-3.5, loaded.getZ());
        assertEquals(90F, loaded.getYaw());
        // A regenerated world keeps neither its UUID nor its seed; both must match.
        assertNull(store.load(new World("world", world.getUID(), 43L, World.Environment.NORMAL, null, null)));
        assertNull(store.load(new World("world", UUID.randomUUID(), 42L, World.Environment.NORMAL, null, null)));
    }

    @Test
    void spawnAtOrBeyondTheWorldLimitsIsRejected() throws IOException {
        // Normal worlds span -64..320, so y must lie strictly between -64 and 319.
        for (final double y : new double[] {-64, 319}) {
            write("safe-spawn.yml", y);
            assertNull(store.load(world), "y " + y);
        }
        for (final double y : new double[] {-63.9, 318.9}) {
            write("safe-spawn.yml", y);
            assertEquals(y, store.load(world).getY());
        }
    }

    @Test
    void fileWinsOverConfigUntilCleared() throws IOException {
        // config.yml holds y 80 and the save holds y 70, so each reading shows which source load
        // used.
        write("config.yml", 80);
        store.save(world, new Location(world, 0, 70, 0));
        assertEquals(70, store.load(world).getY());
        store.clear();
        assertEquals(80, store.load(world).getY());
    }

    private void write(final String file, final double y) throws IOException {
        final YamlConfiguration yaml = new YamlConfiguration();
        yaml.set("safe-spawn.world-uuid", world.getUID().toString());
        yaml.set("safe-spawn.world-seed", world.getSeed());
        yaml.set("safe-spawn.x", 1.5);
        yaml.set("safe-spawn.y", y);
        yaml.set("safe-spawn.z", 2.5);
        yaml.save(dir.resolve(file).toFile());
    }
}
