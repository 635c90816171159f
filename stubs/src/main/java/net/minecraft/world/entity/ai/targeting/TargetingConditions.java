// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.world.entity.ai.targeting;

import java.util.function.Predicate;

import net.minecraft.world.entity.LivingEntity;

/** Conditions one entity must meet to be picked by another: alive, in range, a selector. */
public class TargetingConditions {
    public static final TargetingConditions DEFAULT = forCombat();

    private final boolean isCombat;
    private double range = -1.0D;
    private Predicate<LivingEntity> selector;

    private TargetingConditions(boolean isCombat) {
        this.isCombat = isCombat;
    }

    public static TargetingConditions forCombat() { return new TargetingConditions(true); }

    public TargetingConditions range(double range) {
        this.range = range;
        return this;
    }

    public TargetingConditions selector(Predicate<LivingEntity> selector) {
        this.selector = selector;
        return this;
    }

    public boolean test(LivingEntity source, LivingEntity target) {
        if (source == target || target == null || !target.isAlive()) return false;
        if (this.isCombat && (target.isInvulnerable() || target.isSpectator())) return false;
        if (this.selector != null && !this.selector.test(target)) return false;
        return source == null || this.range < 0.0D || source.distanceToSqr(target) <= this.range * this.range;
    }
}
