/*
 * Cancels harmful mob effects before they apply when the effect's source resolves to an owner that
 * is friendly with the target. The decision is made in the Applicable event on the server side
 * only.
 */
package com.cyrivan.game.undeath;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;

public final class UndeathFriendlyEffects {
    private UndeathFriendlyEffects() {}

    /**
     * Blocks only when there is a source other than the target, the effect is harmful, and the
     * owner resolved from that source is friendly with the target. Sourceless and self-applied
     * effects always pass.
     */
    static boolean shouldBlock(LivingEntity target, MobEffectInstance effect, Entity source) {
        return source != null && source != target
                && effect.getEffect().value().getCategory() == MobEffectCategory.HARMFUL
                && UndeathSummonAllegiance.friendly(UndeathSummonAllegiance.resolveOwner(source), target);
    }

    /**
     * Lowest priority runs after higher-priority listeners, so a DO_NOT_APPLY set here is not
     * replaced by their results.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void applicable(MobEffectEvent.Applicable event) {
        if (!event.getEntity().level().isClientSide()
                && shouldBlock(event.getEntity(), event.getEffectInstance(), event.getEffectSource()))
            event.setResult(MobEffectEvent.Applicable.Result.DO_NOT_APPLY);
    }
}
