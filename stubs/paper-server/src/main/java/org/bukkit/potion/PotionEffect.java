// Stand-in for the Paper server API, written for this project: only the members SliceWorld and its host need.
package org.bukkit.potion;

public final class PotionEffect implements Cloneable {
    private final PotionEffectType type;
    private final int duration;
    private final int amplifier;

    public PotionEffect(final PotionEffectType type, final int duration, final int amplifier) {
        this.type = type;
        this.duration = duration;
        this.amplifier = amplifier;
    }

    public PotionEffectType getType() { return type; }
    public int getDuration() { return duration; }
    public int getAmplifier() { return amplifier; }

    @Override
    public PotionEffect clone() {
        return new PotionEffect(type, duration, amplifier);
    }
}
