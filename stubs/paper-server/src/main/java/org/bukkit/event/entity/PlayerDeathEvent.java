// Stand-in for the Paper server API, written for this project: only the members SliceWorld and its host need.
package org.bukkit.event.entity;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;

public final class PlayerDeathEvent extends Event {
    private final Player player;

    public PlayerDeathEvent(final Player player) {
        this.player = player;
    }

    public Player getEntity() {
        return player;
    }
}
