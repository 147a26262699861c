// Stand-in for the Paper server API, written for this project: only the members SliceWorld and its host need.
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public class PlayerTeleportEvent extends PlayerEvent implements Cancellable {
    /**
     * Only four causes exist here, while Bukkit's enum has more, such as ENDER_PEARL and UNKNOWN.
     */
    public enum TeleportCause { PLUGIN, COMMAND, NETHER_PORTAL, END_PORTAL }

    private final Location from;
    private Location to;
    private final TeleportCause cause;
    private boolean cancelled;

    public PlayerTeleportEvent(final Player player, final Location from, final Location to, final TeleportCause cause) {
        super(player);
        this.from = from;
        this.to = to;
        this.cause = cause;
    }

    public Location getFrom() { return from; }
    public Location getTo() { return to; }
    public void setTo(final Location to) { this.to = to; }
    public TeleportCause getCause() { return cause; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(final boolean cancelled) { this.cancelled = cancelled; }
}
