// Stand-in of the host (NeoForge): a plain replacement, written from the mod's calls.
package net.neoforged.neoforge.common.damagesource;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.world.damagesource.DamageSource;

/** Carries one hurt through its stages: what came in, what was taken off, what is left. */
public class DamageContainer {
    public enum Reduction {
        INVULNERABILITY,
        ARMOR,
        ENCHANTMENTS,
        MOB_EFFECTS,
        ABSORPTION
    }

    private final DamageSource source;
    private final float originalDamage;
    private float newDamage;
    private float blockedDamage;
    private float shieldDamage;
    private int invulnerabilityTicks = 20;
    private final Map<Reduction, Float> reductions = new EnumMap<>(Reduction.class);

    public DamageContainer(DamageSource source, float originalDamage) {
        this.source = source;
        this.originalDamage = originalDamage;
        this.newDamage = originalDamage;
    }

    public DamageSource getSource() {
        return source;
    }

    public float getOriginalDamage() {
        return originalDamage;
    }

    public float getNewDamage() {
        return newDamage;
    }

    public void setNewDamage(float damage) {
        this.newDamage = damage;
    }

    public float getBlockedDamage() {
        return blockedDamage;
    }

    public void setBlockedDamage(float blockedDamage) {
        this.blockedDamage = blockedDamage;
    }

    public float getShieldDamage() {
        return shieldDamage;
    }

    public void setShieldDamage(float shieldDamage) {
        this.shieldDamage = shieldDamage;
    }

    public int getPostAttackInvulnerabilityTicks() {
        return invulnerabilityTicks;
    }

    public void setPostAttackInvulnerabilityTicks(int ticks) {
        this.invulnerabilityTicks = ticks;
    }

    public float getReduction(Reduction type) {
        return reductions.getOrDefault(type, 0.0F);
    }

    /** Takes an amount off the damage and records it under that reduction. */
    public void setReduction(Reduction type, float amount) {
        float reduction = Math.max(0.0F, Math.min(amount, newDamage));
        reductions.put(type, reduction);
        newDamage -= reduction;
    }
}
