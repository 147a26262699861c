// Stand-in for the Paper server API, written for this project: only the members SliceWorld and its host need.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.command.CommandSender;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/** A player in the stand-in server; everything sent to them is printed as "[Name] text". */
public final class Player implements CommandSender {
    private static final double MAX_HEALTH = 20.0D;
    private static final int MAX_AIR = 300;

    private final String name;
    private final UUID uniqueId;
    private final PlayerInventory inventory = new PlayerInventory();
    private final Inventory enderChest = new Inventory(27);
    private final Map<PotionEffectType, PotionEffect> effects = new LinkedHashMap<>();
    private Location location;
    private Location bedSpawn;
    private boolean online = true;
    private int level;
    private int totalExperience;
    private float exp;
    private double health = MAX_HEALTH;
    private int foodLevel = 20;
    private float saturation = 5.0F;
    private float exhaustion;
    private int remainingAir = MAX_AIR;
    private float fallDistance;

    public Player(final String name, final UUID uniqueId, final Location location) {
        this.name = name;
        this.uniqueId = uniqueId;
        this.location = location.clone();
    }

    @Override public String getName() { return name; }
    public UUID getUniqueId() { return uniqueId; }
    public World getWorld() { return location.getWorld(); }
    public Location getLocation() { return location.clone(); }
    public boolean isOnline() { return online; }

    @Override
    public void sendMessage(final Component message) {
        Bukkit.getServer().print("[" + name + "] " + Bukkit.getServer().plainText(message));
    }

    @Override
    public boolean hasPermission(final String permission) {
        return Bukkit.getPluginManager().isPermitted(Bukkit.getServer().isOp(name), permission);
    }

    /**
     * No PlayerKickEvent is fired here, while Paper fires one that a plug-in can cancel before the
     * player leaves.
     */
    public void kick(final Component reason) {
        Bukkit.getServer().print("[" + name + "] kicked: " + Bukkit.getServer().plainText(reason));
        Bukkit.getServer().quit(this);
    }

    public boolean teleport(final Location destination) {
        return teleport(destination, PlayerTeleportEvent.TeleportCause.PLUGIN);
    }

    /** Fires PlayerTeleportEvent; a cancelled teleport leaves the player where they are. */
    public boolean teleport(final Location destination, final PlayerTeleportEvent.TeleportCause cause) {
        if (!online) {
            return false;
        }
        final PlayerTeleportEvent event = new PlayerTeleportEvent(this, getLocation(), destination.clone(), cause);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled() || event.getTo() == null) {
            return false;
        }
        moveTo(event.getTo());
        return true;
    }

    /** Host side: moves the player without a teleport event, as a portal or respawn does. */
    public void moveTo(final Location destination) {
        final World from = getWorld();
        destination.getWorld().getChunkAt(destination.getBlockX() >> 4, destination.getBlockZ() >> 4);
        location = destination.clone();
        if (from != destination.getWorld()) {
            Bukkit.getPluginManager().callEvent(new PlayerChangedWorldEvent(this, from));
        }
    }

    public void setFallDistance(final float fallDistance) { this.fallDistance = fallDistance; }
    public PlayerInventory getInventory() { return inventory; }
    public Inventory getEnderChest() { return enderChest; }
    public int getLevel() { return level; }
    public void setLevel(final int level) { this.level = level; }
    public int getTotalExperience() { return totalExperience; }
    public void setTotalExperience(final int totalExperience) { this.totalExperience = totalExperience; }
    public float getExp() { return exp; }
    public void setExp(final float exp) { this.exp = exp; }
    public double getHealth() { return health; }
    public int getFoodLevel() { return foodLevel; }
    public void setFoodLevel(final int foodLevel) { this.foodLevel = foodLevel; }
    public float getSaturation() { return saturation; }
    public void setSaturation(final float saturation) { this.saturation = saturation; }
    public float getExhaustion() { return exhaustion; }
    public void setExhaustion(final float exhaustion) { this.exhaustion = exhaustion; }
    public int getRemainingAir() { return remainingAir; }
    public void setRemainingAir(final int remainingAir) { this.remainingAir = remainingAir; }
    public int getMaximumAir() { return MAX_AIR; }
    /**
     * The stored point comes back as it was set, with no check that a bed is still there, while
     * Bukkit gives null when the bed is gone or blocked.
     */
    public Location getBedSpawnLocation() { return bedSpawn == null ? null : bedSpawn.clone(); }
    public void setBedSpawnLocation(final Location bedSpawn) { this.bedSpawn = bedSpawn; }
    public void setOnline(final boolean online) { this.online = online; }

    /** Health beyond the maximum is refused, as in Bukkit. */
    public void setHealth(final double health) {
        // The maximum is fixed at 20 here, while Bukkit checks against the player's max-health
        // attribute.
        if (health < 0 || health > MAX_HEALTH) {
            throw new IllegalArgumentException("Health must be between 0 and " + MAX_HEALTH + ": " + health);
        }
        this.health = health;
    }

    /**
     * Any attribute gives a new instance fixed at 20, unlike Paper, which returns the player's own
     * attribute, whose value can change.
     */
    public AttributeInstance getAttribute(final Attribute attribute) {
        return new AttributeInstance(MAX_HEALTH);
    }

    public Collection<PotionEffect> getActivePotionEffects() {
        return new ArrayList<>(effects.values());
    }

    public void removePotionEffect(final PotionEffectType type) {
        effects.remove(type);
    }

    public boolean addPotionEffects(final Collection<PotionEffect> added) {
        added.forEach(effect -> effects.put(effect.getType(), effect));
        return true;
    }

    /** The stand-in has no client to resend the inventory to. */
    public void updateInventory() {
    }
}
