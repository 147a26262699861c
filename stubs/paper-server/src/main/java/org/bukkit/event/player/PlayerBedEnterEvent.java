// Stand-in for the Paper server API, written for this project: only the members SliceWorld and its host need.
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public final class PlayerBedEnterEvent extends PlayerEvent implements Cancellable {
    public enum BedEnterResult { OK }

    private final Block bed;
    private final BedEnterResult bedEnterResult;
    private boolean cancelled;

    public PlayerBedEnterEvent(final Player player, final Block bed, final BedEnterResult bedEnterResult) {
        super(player);
        this.bed = bed;
        this.bedEnterResult = bedEnterResult;
    }

    public Block getBed() { return bed; }
    public BedEnterResult getBedEnterResult() { return bedEnterResult; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(final boolean cancelled) { this.cancelled = cancelled; }
}
