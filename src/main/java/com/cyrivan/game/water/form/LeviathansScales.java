/*
 * Handles damage events at the lowest priority and scales the pending damage for living,
 * non-spectator server players in Leviathan form. The factor is 0.8 while Goliath is active and
 * 0.9 otherwise. Zero damage and sources tagged to bypass effects or resistance are left alone.
 */
package com.cyrivan.game.water.form;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;

/** Reduces damage taken by players in Leviathan form, more so as Goliath. */
public final class LeviathansScales {
    private static final float LEVIATHAN_DAMAGE_MULTIPLIER = 0.9F;
    private static final float GOLIATH_DAMAGE_MULTIPLIER = 0.8F;

    private LeviathansScales() {
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void reduceDamage(LivingDamageEvent.Pre event) {
        if (event.getEntity() instanceof ServerPlayer player
                && player.isAlive() && !player.isSpectator()
                && WaterFormLogic.isLeviathan(player)
                && event.getNewDamage() > 0.0F
                && !event.getSource().is(DamageTypeTags.BYPASSES_EFFECTS)
                && !event.getSource().is(DamageTypeTags.BYPASSES_RESISTANCE)) {
            // The lowest priority makes this act on the amount already adjusted by other handlers;
            // 10 damage becomes 8 as Goliath or 9 as an ordinary Leviathan.
            event.setNewDamage(event.getNewDamage() * (WaterGoliathLogic.active(player)
                    ? GOLIATH_DAMAGE_MULTIPLIER : LEVIATHAN_DAMAGE_MULTIPLIER));
        }
    }
}
