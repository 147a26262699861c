// Stand-in for the Paper server API, written for this project: only the members SliceWorld and its host need.
package org.bukkit;

import net.kyori.adventure.util.TriState;
import org.bukkit.generator.ChunkGenerator;

public final class WorldCreator {
    private final String name;
    private World.Environment environment = World.Environment.NORMAL;
    private ChunkGenerator generator;
    private Long seed;

    public WorldCreator(final String name) {
        this.name = name;
    }

    public WorldCreator environment(final World.Environment environment) {
        this.environment = environment;
        return this;
    }

    /** The stand-in keeps no spawn chunks loaded in any case. */
    public WorldCreator keepSpawnLoaded(final TriState keepSpawnLoaded) {
        return this;
    }

    public WorldCreator generator(final ChunkGenerator generator) {
        this.generator = generator;
        return this;
    }

    public WorldCreator seed(final long seed) {
        this.seed = seed;
        return this;
    }

    public String name() { return name; }
    public World.Environment environment() { return environment; }
    public ChunkGenerator generator() { return generator; }
    public Long seed() { return seed; }
}
