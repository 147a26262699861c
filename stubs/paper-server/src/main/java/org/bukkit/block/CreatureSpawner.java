// Stand-in for the Paper server API, written for this project: only the members SliceWorld and its host need.
package org.bukkit.block;

import org.bukkit.entity.EntityType;

public interface CreatureSpawner extends BlockState {
    EntityType getSpawnedType();
}
