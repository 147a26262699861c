// Stand-in for the Paper server API, written for this project: only the members SliceWorld and its host need.
package org.bukkit.event.player;

import org.bukkit.World;
import org.bukkit.entity.Player;

/** Fired after the player arrived in another world. */
public final class PlayerChangedWorldEvent extends PlayerEvent {
    private final World from;

    public PlayerChangedWorldEvent(final Player player, final World from) {
        super(player);
        this.from = from;
    }

    public World getFrom() {
        return from;
    }
}
