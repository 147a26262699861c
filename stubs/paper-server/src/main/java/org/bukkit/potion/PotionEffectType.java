// Stand-in for the Paper server API, written for this project: only the members SliceWorld and its host need.
package org.bukkit.potion;

/** An effect kind, named as in Minecraft; two types with the same name are the same type. */
public record PotionEffectType(String name) {
    public static final PotionEffectType SPEED = new PotionEffectType("SPEED");
}
