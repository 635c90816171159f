/*
 * Boosts a fungal player's melee while their carrion mantle is active. maintain keeps Resistance
 * and a sweep damage bonus in step with the active flag, and two event handlers turn on sweeping
 * for fully charged, grounded attacks. recordCharge stores the charge when the attack starts, and
 * sweep uses it later in the same swing.
 */
package com.cyrivan.game.fungal;

import java.util.Map;
import java.util.WeakHashMap;

import com.cyrivan.game.player.GodCombatLogic;
import com.cyrivan.game.player.GodSharedLogic;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.SweepAttackEvent;

public final class FungalScourgeCombat {
    static final ResourceLocation SWEEP_MODIFIER =
            ResourceLocation.fromNamespaceAndPath("cyrivan", "fungal_scourge_sweep");
    /**
     * Added flat to the sweeping damage ratio attribute while active.
     */
    static final double SWEEP_DAMAGE_RATIO = 0.5D;
    // Attack charge captured when the attack starts, before the game resets it.
    private static final Map<ServerPlayer, Float> ATTACK_CHARGE = new WeakHashMap<>();

    private FungalScourgeCombat() {
    }

    public static void maintain(ServerPlayer player, boolean active) {
        GodSharedLogic.maintainPassiveEffect(player, MobEffects.DAMAGE_RESISTANCE, 0, active);
        maintainSweep(player.getAttribute(Attributes.SWEEPING_DAMAGE_RATIO), active);
    }

    /**
     * The modifier is added only when missing and removed when inactive, so repeated calls neither
     * stack it nor fail.
     */
    static void maintainSweep(AttributeInstance attribute, boolean active) {
        if (attribute == null) {
            return;
        }
        if (!active) {
            attribute.removeModifier(SWEEP_MODIFIER);
        } else if (!attribute.hasModifier(SWEEP_MODIFIER)) {
            attribute.addTransientModifier(new AttributeModifier(
                    SWEEP_MODIFIER, SWEEP_DAMAGE_RATIO, AttributeModifier.Operation.ADD_VALUE));
        }
    }

    static boolean shouldSweep(boolean active, float charge, boolean grounded, boolean sprinting) {
        // The charge must exceed 0.9 of full, and the player must be on the ground and not
        // sprinting.
        return active && charge > 0.9F && grounded && !sprinting;
    }

    @SubscribeEvent
    public static void recordCharge(AttackEntityEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            ATTACK_CHARGE.put(player, player.getAttackStrengthScale(0.5F));
        }
    }

    @SubscribeEvent
    public static void sweep(SweepAttackEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)
                || GodCombatLogic.livingTarget(event.getTarget()) == null) {
            return;
        }
        // Removing the entry means each recorded charge serves one sweep only; when no entry
        // exists, the current charge is read instead.
        Float charge = ATTACK_CHARGE.remove(player);
        if (shouldSweep(GodFungalLogic.hasActiveCarrionMantle(player),
                charge != null ? charge : player.getAttackStrengthScale(0.5F),
                player.onGround(), player.isSprinting())) {
            event.setSweeping(true);
        }
    }
}
