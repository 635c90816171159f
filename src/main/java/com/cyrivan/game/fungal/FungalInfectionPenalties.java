/*
 * Applies level-0 slowness and weakness for a given duration and records each expiry in persistent
 * data so the effect can later be recognised as its own. Both apply and clear check ownership by
 * comparing the live effect's amplifier, flags and remaining duration with the stored expiry. An
 * effect that does not match is never touched. clear always drops the stored key.
 */
package com.cyrivan.game.fungal;

import com.cyrivan.world.entity.fungal.TorchBreakerEntity;

import net.minecraft.core.Holder;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;

/**
 * Applies slowness and weakness to infected, uncolonized targets. Colonized mobs and the
 * TorchBreaker get none, and only effects this class applied itself are ever removed.
 */
public final class FungalInfectionPenalties {
    private static final String SLOW = "cyrivan_infection_slow_until";
    private static final String WEAK = "cyrivan_infection_weak_until";

    private FungalInfectionPenalties() {
    }

    public static void apply(LivingEntity target, int duration) {
        if (target instanceof TorchBreakerEntity) {
            clear(target);
            return;
        }
        if (FungalAssimilationLogic.colonized(target)) {
            clear(target);
            return;
        }
        apply(target, MobEffects.MOVEMENT_SLOWDOWN, SLOW, duration);
        apply(target, MobEffects.WEAKNESS, WEAK, duration);
    }

    private static void apply(LivingEntity target, Holder<MobEffect> type, String key,
                              int duration) {
        // A foreign effect of the same type blocks the apply, so it is neither overwritten nor
        // claimed.
        MobEffectInstance existing = target.getEffect(type);
        if (existing != null && !owned(existing,
            target.getPersistentData().getLong(key), target.level().getGameTime())) {
            return;
        }
        // Record the expiry so that later only this exact effect is recognised as ours; an
        // external effect or one with another amplifier or presentation is never claimed.
        if (target.addEffect(new MobEffectInstance(type, duration, 0, true, true, true))) {
            target.getPersistentData().putLong(key, target.level().getGameTime() + duration);
        }
    }

    public static boolean matches(boolean tracked, int amplifier, boolean ambient,
                                  boolean visible, boolean icon, int duration, long expiry,
                                  long now) {
        // The remaining duration must be within one tick of expiry minus now. For example, if an
        // effect is applied at tick 1000 for 100 ticks, then at tick 1040 the remaining duration
        // must be 59, 60 or 61.
        return tracked && amplifier == 0 && ambient && visible && icon && duration > 0
            && Math.abs((expiry - now) - duration) <= 1L;
    }

    private static boolean owned(MobEffectInstance effect, long expiry, long now) {
        return matches(expiry > 0L, effect.getAmplifier(), effect.isAmbient(),
            effect.isVisible(), effect.showIcon(), effect.getDuration(), expiry, now);
    }

    public static void clear(LivingEntity target) {
        clear(target, MobEffects.MOVEMENT_SLOWDOWN, SLOW);
        clear(target, MobEffects.WEAKNESS, WEAK);
    }

    private static void clear(LivingEntity target, Holder<MobEffect> type, String key) {
        MobEffectInstance effect = target.getEffect(type);
        if (effect != null && owned(effect, target.getPersistentData().getLong(key),
            target.level().getGameTime())) {
            target.removeEffect(type);
        }
        // The key is removed even when the effect was foreign or already gone, so a stale expiry
        // never claims a later effect.
        target.getPersistentData().remove(key);
    }
}
