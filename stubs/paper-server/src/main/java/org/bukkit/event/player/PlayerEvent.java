// Stand-in for the Paper server API, written for this project: only the members SliceWorld and its host need.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;

public abstract class PlayerEvent extends Event {
    private final Player player;

    protected PlayerEvent(final Player player) {
        this.player = player;
    }

    public Player getPlayer() {
        return player;
    }
}
