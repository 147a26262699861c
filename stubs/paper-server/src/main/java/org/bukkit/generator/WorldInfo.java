// Stand-in for the Paper server API, written for this project: only the members SliceWorld and its host need.
package org.bukkit.generator;

import java.util.UUID;

import org.bukkit.World;

public interface WorldInfo {
    String getName();
    UUID getUID();
    long getSeed();
    World.Environment getEnvironment();
    int getMinHeight();
    int getMaxHeight();
}
