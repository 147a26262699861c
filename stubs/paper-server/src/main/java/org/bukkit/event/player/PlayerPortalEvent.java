// Stand-in for the Paper server API, written for this project: only the members SliceWorld and its host need.
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;

/** Its own event class: handlers of PlayerTeleportEvent do not get it. */
public final class PlayerPortalEvent extends PlayerTeleportEvent {
    private final int searchRadius;
    private final int creationRadius;

    public PlayerPortalEvent(final Player player, final Location from, final Location to, final TeleportCause cause,
                             final int searchRadius, final int creationRadius) {
        super(player, from, to, cause);
        this.searchRadius = searchRadius;
        this.creationRadius = creationRadius;
    }

    public int getSearchRadius() { return searchRadius; }
    public int getCreationRadius() { return creationRadius; }
}
