// Stand-in for the Paper server API, written for this project: only the members SliceWorld and its host need.
package org.bukkit.event.entity;

import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerEvent;

/** Its own event class, as in Bukkit; the dying player is its entity. */
public final class PlayerDeathEvent extends PlayerEvent {
    public PlayerDeathEvent(final Player player) {
        super(player);
    }

    public Player getEntity() {
        return getPlayer();
    }
}
