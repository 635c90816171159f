/*
 * Recomputes a server player's divine attribute modifiers from their saved alignment: max health,
 * scale, step height, movement speed, attack damage and knockback, and entity and block reach.
 * syncDivineMaxHealth is the main entry point. It reads the alignment from world saved data,
 * strips its managed modifiers, then re-adds each one from helper totals, so repeated calls
 * converge instead of stacking. Most totals derive from getScaleTotal, which picks a body scale
 * per god type and effective role; health, speed, jump and reach bonuses follow from the extra
 * height that scale implies over a 1.8-block body. Finally, current health is rescaled or capped
 * to fit the new maximum.
 */
package com.cyrivan.game.player;

import com.cyrivan.data.DivineRole;
import com.cyrivan.data.CyriVanSavedData;
import com.cyrivan.game.GodTuning;
import com.cyrivan.game.alignment.GodType;
import com.cyrivan.game.end.GodEndLogic;
import com.cyrivan.game.fire.GodFireLogic;
import com.cyrivan.game.fungal.GodFungalLogic;
import com.cyrivan.game.life.GodLifeLogic;
import com.cyrivan.game.player.form.GodPlayerFormResolver;
import com.cyrivan.game.player.form.ResolvedPlayerForm;
import com.cyrivan.game.undeath.GodUndeathLogic;
import com.cyrivan.game.water.GodWaterLogic;
import com.cyrivan.game.water.form.WaterDolphinBehaviorLogic;
import com.cyrivan.game.water.form.WaterFormLogic;
import com.cyrivan.game.water.moisture.WaterMoistureLogic;

import java.util.List;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

public final class GodAttributeLogic {
    /**
     * Only static helpers live here, so instances are never needed.
     */
    private GodAttributeLogic() {
    }

    /**
     * Adds or removes the fire overdrive speed boost so that it is present exactly while a living
     * fire-aligned player is in overdrive; safe to call every tick.
     */
    public static void syncFireOverdriveSpeed(ServerPlayer player, CyriVanSavedData.DivineAlignment alignment) {
        AttributeInstance movementSpeed = player.getAttribute(Attributes.MOVEMENT_SPEED);
        if (movementSpeed == null) {
            return;
        }

        // A null alignment, a dead player or any non-fire god type all count as inactive, which
        // removes the boost below.
        boolean overdriveActive = player.isAlive()
                && alignment != null
                && alignment.godType() == GodType.FIRE
                && GodFireLogic.isFireOverdrive(player);
        if (!overdriveActive) {
            // Removing on every inactive call clears a boost left over from an earlier overdrive
            // or from a death.
            movementSpeed.removeModifier(GodTuning.FIRE_OVERDRIVE_SPEED_MODIFIER_ID);
            return;
        }

        // The boost is added once and left untouched while active, since its amount never changes.
        if (!movementSpeed.hasModifier(GodTuning.FIRE_OVERDRIVE_SPEED_MODIFIER_ID)) {
            // ADD_MULTIPLIED_TOTAL multiplies the final speed, after every other modifier, by
            // 1.25; for example, a speed of 0.1 becomes 0.125.
            movementSpeed.addTransientModifier(new AttributeModifier(
                    GodTuning.FIRE_OVERDRIVE_SPEED_MODIFIER_ID,
                    0.25D,
                    AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL
            ));
        }
    }

    /**
     * Rebuilds every divine modifier on this player and then adjusts current health; dead or
     * zero-health players are skipped so a respawn or death is not disturbed.
     */
    public static void syncDivineMaxHealth(ServerPlayer player) {
        if (player.isDeadOrDying() || player.getHealth() <= 0.0F) {
            return;
        }

        CyriVanSavedData data = CyriVanSavedData.get(player.serverLevel());
        // A player without a stored alignment gets null here, and each block below then leaves
        // only the vanilla values in place.
        CyriVanSavedData.DivineAlignment alignment = data.getAlignment(player.getUUID()).orElse(null);
        // Fire overdrive speed is synced first and lives under its own modifier id, so the
        // removals below leave it alone.
        syncFireOverdriveSpeed(player, alignment);
        boolean isGod = alignment != null && alignment.role() == DivineRole.GOD;
        GodSharedLogic.DivineFormContext formContext = GodSharedLogic.getFormContext(player, alignment);
        boolean compactGodForm = formContext.compactGodForm();
        boolean rootedPlantForm = formContext.rootedPlantForm();

        AttributeInstance maxHealth = player.getAttribute(Attributes.MAX_HEALTH);
        AttributeInstance scale = player.getAttribute(Attributes.SCALE);
        AttributeInstance stepHeight = player.getAttribute(Attributes.STEP_HEIGHT);
        AttributeInstance movementSpeed = player.getAttribute(Attributes.MOVEMENT_SPEED);
        AttributeInstance attackDamage = player.getAttribute(Attributes.ATTACK_DAMAGE);
        AttributeInstance attackKnockback = player.getAttribute(Attributes.ATTACK_KNOCKBACK);
        AttributeInstance entityReach = player.getAttribute(Attributes.ENTITY_INTERACTION_RANGE);
        AttributeInstance blockReach = player.getAttribute(Attributes.BLOCK_INTERACTION_RANGE);
        // Max health, scale and step height are required; the remaining attributes are optional
        // and each is null-checked where it is used.
        if (maxHealth == null || scale == null || stepHeight == null) {
            return;
        }

        // The old maximum is captured before any removal, so the health ratio below compares
        // against what the player actually had; the floor of 1.0 keeps that ratio from dividing by
        // zero.
        double previousMaxHealth = Math.max(1.0, maxHealth.getValue());
        float previousHealth = player.getHealth();

        // Every managed modifier is removed before being re-added, so a god type or form change
        // never leaves a stale bonus behind.
        removeLegacyDivineHealthModifiers(maxHealth);
        maxHealth.removeModifier(GodTuning.GOD_MAX_HEALTH_MODIFIER_ID);
        maxHealth.removeModifier(GodTuning.UNDEATH_LIGHT_PENALTY_MODIFIER_ID);
        maxHealth.removeModifier(GodTuning.LIFE_DARK_PENALTY_MODIFIER_ID);
        scale.removeModifier(GodTuning.GOD_SCALE_MODIFIER_ID);
        scale.removeModifier(GodTuning.GOD_CROUCH_SCALE_MODIFIER_ID);
        if (movementSpeed != null) {
            movementSpeed.removeModifier(GodTuning.DIVINE_SPEED_MODIFIER_ID);
            movementSpeed.removeModifier(GodTuning.WIND_SPEED_MODIFIER_ID);
        }
        if (attackDamage != null) {
            attackDamage.removeModifier(GodTuning.DIVINE_ATTACK_DAMAGE_MODIFIER_ID);
        }
        if (attackKnockback != null) {
            attackKnockback.removeModifier(GodTuning.DIVINE_ATTACK_KNOCKBACK_MODIFIER_ID);
        }
        if (entityReach != null) {
            entityReach.removeModifier(GodTuning.DIVINE_ENTITY_REACH_MODIFIER_ID);
        }
        if (blockReach != null) {
            blockReach.removeModifier(GodTuning.DIVINE_BLOCK_REACH_MODIFIER_ID);
        }

        // Plant, undeath and end players get a health modifier only when their stored role is GOD;
        // their followers keep vanilla health.
        if (alignment != null && (isGod
                || alignment.godType() == GodType.FIRE
                || alignment.godType() == GodType.WIND
                || alignment.godType() == GodType.LIFE
                || alignment.godType() == GodType.WATER
                || alignment.godType() == GodType.FUNGAL)) {
            double healthTotal = getHealthTotal(player, alignment, isGod, compactGodForm);
            // The modifier is the distance from vanilla 20, so a total of 36 adds 16 and a total
            // of 14 adds -6.
            maxHealth.addOrUpdateTransientModifier(new AttributeModifier(
                    GodTuning.GOD_MAX_HEALTH_MODIFIER_ID,
                    healthTotal - 20.0D,
                    AttributeModifier.Operation.ADD_VALUE
            ));
        }

        double targetScaleTotal = getScaleTotal(player, alignment, compactGodForm, rootedPlantForm);
        // Scales within 0.0001 of 1.0 get no modifier at all, rather than an empty one.
        if (targetScaleTotal > 1.0001D || targetScaleTotal < 0.9999D) {
            scale.addOrUpdateTransientModifier(new AttributeModifier(
                    GodTuning.GOD_SCALE_MODIFIER_ID,
                    targetScaleTotal - 1.0D,
                    AttributeModifier.Operation.ADD_VALUE
            ));
        }

        // When crouching, this second modifier offsets the target so the combined scale lands on
        // 1.2916666666666667; shouldUseDivineCrouchFit only allows this above that value, so the
        // offset is always negative and crouching only ever shrinks the player.
        if (shouldUseDivineCrouchFit(player, alignment, compactGodForm, rootedPlantForm) && player.isCrouching()) {
            scale.addOrUpdateTransientModifier(new AttributeModifier(
                    GodTuning.GOD_CROUCH_SCALE_MODIFIER_ID,
                    1.2916666666666667D - targetScaleTotal,
                    AttributeModifier.Operation.ADD_VALUE
            ));
        }

        syncDivineStepHeight(player, alignment);

        // Wind always receives its own speed modifier, even at amount zero; other types only get
        // one when the total is off 1.0 by more than 0.0001.
        if (alignment != null && movementSpeed != null) {
            double targetSpeedTotal = getSpeedTotal(player, alignment, compactGodForm, rootedPlantForm);
            if (alignment.godType() == GodType.WIND) {
                movementSpeed.addOrUpdateTransientModifier(new AttributeModifier(
                        GodTuning.WIND_SPEED_MODIFIER_ID,
                        targetSpeedTotal - 1.0D,
                        AttributeModifier.Operation.ADD_MULTIPLIED_BASE
                ));
            } else if (Math.abs(targetSpeedTotal - 1.0D) > 0.0001D) {
                // ADD_MULTIPLIED_BASE adds (total - 1) times the base; a total of 1.2 adds 20% of
                // base speed, and a total of 0 from the shulker morph cancels the base entirely.
                movementSpeed.addOrUpdateTransientModifier(new AttributeModifier(
                        GodTuning.DIVINE_SPEED_MODIFIER_ID,
                        targetSpeedTotal - 1.0D,
                        AttributeModifier.Operation.ADD_MULTIPLIED_BASE
                ));
            }
        }

        if (alignment != null && attackDamage != null) {
            // Damage and knockback both use the plain body scale, so a 2.0 scale doubles each
            // through the base multiplier.
            double targetDamageTotal = getFaithCombatScaleTotal(player, alignment, compactGodForm, rootedPlantForm);
            if (Math.abs(targetDamageTotal - 1.0D) > 0.0001D) {
                attackDamage.addOrUpdateTransientModifier(new AttributeModifier(
                        GodTuning.DIVINE_ATTACK_DAMAGE_MODIFIER_ID,
                        targetDamageTotal - 1.0D,
                        AttributeModifier.Operation.ADD_MULTIPLIED_BASE
                ));
            }
        }

        if (alignment != null && attackKnockback != null) {
            double targetKnockbackTotal = getFaithCombatScaleTotal(player, alignment, compactGodForm, rootedPlantForm);
            if (Math.abs(targetKnockbackTotal - 1.0D) > 0.0001D) {
                attackKnockback.addOrUpdateTransientModifier(new AttributeModifier(
                        GodTuning.DIVINE_ATTACK_KNOCKBACK_MODIFIER_ID,
                        targetKnockbackTotal - 1.0D,
                        AttributeModifier.Operation.ADD_MULTIPLIED_BASE
                ));
            }
        }

        if (alignment != null && entityReach != null) {
            // Reach is computed as an absolute target and turned back into a base multiplier; for
            // example, base 3.0 with a body scale of 2.0 targets 6.0, giving a modifier of 1.0.
            double baseEntityReach = Math.max(0.1D, entityReach.getBaseValue());
            double targetEntityReach = getEntityReachTotal(player, alignment, compactGodForm, rootedPlantForm, baseEntityReach);
            double reachModifier = (targetEntityReach / baseEntityReach) - 1.0D;
            if (Math.abs(reachModifier) > 0.0001D) {
                entityReach.addOrUpdateTransientModifier(new AttributeModifier(
                        GodTuning.DIVINE_ENTITY_REACH_MODIFIER_ID,
                        reachModifier,
                        AttributeModifier.Operation.ADD_MULTIPLIED_BASE
                ));
            }
        }

        if (alignment != null && blockReach != null) {
            double targetBlockReachTotal = getBlockReachScaleTotal(player, alignment, compactGodForm, rootedPlantForm);
            if (Math.abs(targetBlockReachTotal - 1.0D) > 0.0001D) {
                blockReach.addOrUpdateTransientModifier(new AttributeModifier(
                        GodTuning.DIVINE_BLOCK_REACH_MODIFIER_ID,
                        targetBlockReachTotal - 1.0D,
                        AttributeModifier.Operation.ADD_MULTIPLIED_BASE
                ));
            }
        }

        // Darkness and light penalties are applied after the base health bonus and lower the
        // maximum by the amount their logic classes return.
        if (alignment != null && GodUndeathLogic.shouldApplyUndeathLightPenalty(player, alignment)) {
            maxHealth.addOrUpdateTransientModifier(new AttributeModifier(
                    GodTuning.UNDEATH_LIGHT_PENALTY_MODIFIER_ID,
                    -GodUndeathLogic.getUndeathLightPenaltyHealth(player, alignment),
                    AttributeModifier.Operation.ADD_VALUE
            ));
        }

        if (alignment != null && GodLifeLogic.shouldApplyLifeDarkPenalty(player, alignment)) {
            maxHealth.addOrUpdateTransientModifier(new AttributeModifier(
                    GodTuning.LIFE_DARK_PENALTY_MODIFIER_ID,
                    -GodLifeLogic.getLifeDarkPenaltyHealth(player, alignment),
                    AttributeModifier.Operation.ADD_VALUE
            ));
        }

        double currentMaxHealth = maxHealth.getValue();
        double adjustedHealth = previousHealth;
        // Health is adjusted only when the maximum actually moved; otherwise the previous value
        // stands.
        if (Math.abs(currentMaxHealth - previousMaxHealth) > 0.0001D) {
            if (alignment != null && (alignment.godType() == GodType.WATER || alignment.godType() == GodType.LIFE)) {
                // Water/Life only cap current health instead of rescaling it.
                adjustedHealth = Math.min(previousHealth, currentMaxHealth);
            } else {
                // Other types keep the same fraction of health; for example, 10 of 20 becomes 15
                // when the maximum rises to 30.
                double healthRatio = previousHealth / previousMaxHealth;
                adjustedHealth = currentMaxHealth * healthRatio;
            }
        }

        // A living player is never dropped below one health point by this sync.
        double minHealth = player.isDeadOrDying() || previousHealth <= 0.0F ? 0.0D : Math.min(1.0D, previousHealth);
        // With water or life capping, 25 health under a new maximum of 20 drops to 20, while 10
        // health stays 10.
        float clampedHealth = (float) Math.max(minHealth, Math.min(currentMaxHealth, adjustedHealth));
        // setHealth is only called when the value really changes, which avoids a write on every
        // sync.
        if (Math.abs(clampedHealth - previousHealth) > 0.0001F) {
            player.setHealth(clampedHealth);
        }
    }

    /**
     * Strips flat health modifiers whose amounts match any known divine health offset or a fixed
     * penalty amount, whatever their id; the matching is by value alone.
     */
    private static void removeLegacyDivineHealthModifiers(AttributeInstance maxHealth) {
        // The loop walks a snapshot, so removing modifiers does not alter the collection being
        // iterated.
        for (AttributeModifier modifier : List.copyOf(maxHealth.getModifiers())) {
            // Only ADD_VALUE modifiers are considered, so multiplier modifiers with equal amounts
            // are kept.
            if (modifier.operation() != AttributeModifier.Operation.ADD_VALUE) {
                continue;
            }

            double amount = modifier.amount();
            if (Math.abs(amount - (GodTuning.defaultGodHealthTotal() - 20.0D)) < 0.0001D
                    || Math.abs(amount - (GodTuning.lifeFollowerHealthTotal() - 20.0D)) < 0.0001D
                    || Math.abs(amount - (GodTuning.lifeGodHealthTotal() - 20.0D)) < 0.0001D
                    || Math.abs(amount - (GodTuning.windFollowerHealthTotal() - 20.0D)) < 0.0001D
                    || Math.abs(amount - (GodTuning.windGodHealthTotal() - 20.0D)) < 0.0001D
                    || Math.abs(amount - (GodTuning.fireFollowerWeakHealthTotal() - 20.0D)) < 0.0001D
                    || Math.abs(amount - (GodTuning.fireFollowerEmpoweredHealthTotal() - 20.0D)) < 0.0001D
                    || Math.abs(amount - (GodTuning.fireGodWeakHealthTotal() - 20.0D)) < 0.0001D
                    || Math.abs(amount - (GodTuning.fireGodEmpoweredHealthTotal() - 20.0D)) < 0.0001D
                    || Math.abs(amount + 5.0D) < 0.0001D
                    || Math.abs(amount + 9.0D) < 0.0001D
                    || Math.abs(amount + 20.0D) < 0.0001D
                    || Math.abs(amount + 4.0D) < 0.0001D
                    || Math.abs(amount + 10.0D) < 0.0001D) {
                maxHealth.removeModifier(modifier);
            }
        }
    }

    /**
     * Returns the target body scale, where 1.0 is vanilla size; a null alignment or a rooted plant
     * form always stays at 1.0.
     */
    private static double getScaleTotal(ServerPlayer player, CyriVanSavedData.DivineAlignment alignment, boolean compactGodForm, boolean rootedPlantForm) {
        if (alignment == null) {
            return 1.0D;
        }

        if (rootedPlantForm) {
            return 1.0D;
        }

        CyriVanSavedData data = player == null ? null : CyriVanSavedData.get(player.serverLevel());
        // The effective role comes from the current form context rather than the stored role, so
        // the same alignment can scale differently between forms.
        DivineRole effectiveRole = GodSharedLogic.getFormContext(player, alignment).effectiveRole(alignment);
        double waterFollowerScale = effectiveRole == DivineRole.GOD ? 1.3888888888888888D : 1.0D;
        double waterGodScale = effectiveRole == DivineRole.GOD ? 3.333333333333333D : 2.2222222222222223D;
        double fireFollowerScale = effectiveRole == DivineRole.GOD ? 1.3888888888888888D : 1.0D;
        double plantFollowerScale = effectiveRole == DivineRole.GOD ? 1.3888888888888888D : 1.0D;
        double fungalFollowerScale = effectiveRole == DivineRole.GOD ? 1.3888888888888888D : 1.0D;
        return switch (alignment.godType()) {
            case WATER -> {
                if (player == null) {
                    yield waterFollowerScale;
                }
                // A dolphin-sized state takes precedence over a size shift, and both take
                // precedence over moisture.
                if (data != null && data.isWaterDolphinSized(player.getUUID())) {
                    yield GodTuning.waterDolphinScaleTotal();
                }
                if (data != null && data.isWaterSizeShifted(player.getUUID())) {
                    yield waterFollowerScale;
                }
                double moistureFraction = WaterMoistureLogic.fraction(player);
                // Moisture blends linearly from follower to god scale; with a GOD effective role
                // and half moisture, lerp(0.5, 1.3888…, 3.3333…) gives about 2.361.
                yield Mth.lerp(moistureFraction, waterFollowerScale, waterGodScale);
            }
            case FIRE -> fireFollowerScale;
            case PLANT -> plantFollowerScale;
            case FUNGAL -> fungalFollowerScale;
            case LIFE -> effectiveRole == DivineRole.GOD ? 1.5277777777777777D : 1.25D;
            case WIND -> effectiveRole == DivineRole.GOD ? 0.5555555555555556D : 0.8333333333333333D;
            case END -> {
                if (player != null && GodEndLogic.isEndMorphBodyActive(player)) {
                    // The switch covers the three end morph modes; the endermite and shulker
                    // scales ignore role.
                    yield switch (GodEndLogic.getSelectedEndMorphMode(player)) {
                        case ENDERMAN -> effectiveRole == DivineRole.GOD ? 2.2222222222222223D : 1.6666666666666665D;
                        case ENDERMITE -> 0.16666666666666666D;
                        case SHULKER -> 0.5555555555555556D;
                    };
                }
                yield effectiveRole == DivineRole.GOD ? 2.2222222222222223D : 1.6666666666666665D;
            }
            // Undeath reuses the fire follower value, so it scales exactly like fire.
            case UNDEATH -> fireFollowerScale;
        };
    }

    /**
     * Decides whether crouching should shrink the player to the fixed crouch scale; enderman
     * morphs are excluded.
     */
    public static boolean shouldUseDivineCrouchFit(ServerPlayer player, CyriVanSavedData.DivineAlignment alignment, boolean compactGodForm, boolean rootedPlantForm) {
        if (player != null && alignment != null && alignment.godType() == GodType.END && GodEndLogic.isEndermanMorph(player)) {
            return false;
        }
        // The threshold sits 0.0001 above the crouch scale, so bodies already at or below it are
        // never enlarged by crouching.
        return alignment != null && getScaleTotal(player, alignment, compactGodForm, rootedPlantForm) > 1.2917666666666667D;
    }

    /**
     * Returns the absolute maximum health target; most types add four health per block of extra
     * height on top of a base total chosen by role and state.
     */
    private static double getHealthTotal(ServerPlayer player, CyriVanSavedData.DivineAlignment alignment, boolean isGod, boolean compactGodForm) {
        if (alignment == null) {
            return 20.0D;
        }

        DivineRole effectiveRole = GodSharedLogic.getFormContext(player, alignment).effectiveRole(alignment);
        double sizeBonus = getSizeHealthBonus(player, alignment, compactGodForm, false);

        return switch (alignment.godType()) {
            // For undeath and plant, the god total needs both a GOD effective role and a stored
            // GOD role; otherwise the follower base applies.
            case UNDEATH, PLANT -> ((effectiveRole == DivineRole.GOD && isGod) ? GodTuning.defaultGodHealthTotal() : GodTuning.baseFollowerHealthTotal()) + sizeBonus;
            case LIFE -> (effectiveRole == DivineRole.GOD ? GodTuning.lifeGodHealthTotal() : GodTuning.lifeFollowerHealthTotal()) + sizeBonus;
            case FIRE -> {
                boolean empowered = GodFireLogic.hasFireEmpowerment(player);
                double baseHealth = effectiveRole == DivineRole.GOD
                        ? (empowered ? GodTuning.fireGodEmpoweredHealthTotal() : GodTuning.fireGodWeakHealthTotal())
                        : (empowered ? GodTuning.fireFollowerEmpoweredHealthTotal() : GodTuning.fireFollowerWeakHealthTotal());
                yield baseHealth + sizeBonus;
            }
            case FUNGAL -> {
                boolean nourished = GodFungalLogic.isOnFungalNourishment(player);
                double baseHealth = effectiveRole == DivineRole.GOD
                        ? (nourished ? GodTuning.fungalGodTerritoryHealthTotal() : GodTuning.fungalGodStrayHealthTotal())
                        : (nourished ? GodTuning.fungalFollowerTerritoryHealthTotal() : GodTuning.fungalFollowerStrayHealthTotal());
                yield baseHealth + sizeBonus;
            }
            case WIND -> (effectiveRole == DivineRole.GOD ? GodTuning.windGodHealthTotal() : GodTuning.windFollowerHealthTotal()) + sizeBonus;
            case END -> {
                // End starts from the same base as undeath and plant, then an active morph adjusts
                // it: enderman and shulker add 10 and endermite subtracts 12.
                double baseHealth = ((effectiveRole == DivineRole.GOD && isGod) ? GodTuning.defaultGodHealthTotal() : GodTuning.baseFollowerHealthTotal()) + sizeBonus;
                if (player != null && GodEndLogic.isEndMorphBodyActive(player)) {
                    baseHealth += switch (GodEndLogic.getSelectedEndMorphMode(player)) {
                        case ENDERMAN -> 10.0D;
                        case ENDERMITE -> -12.0D;
                        case SHULKER -> 10.0D;
                    };
                }
                yield baseHealth;
            }
            case WATER -> {
                CyriVanSavedData data = player == null ? null : CyriVanSavedData.get(player.serverLevel());
                // A dolphin-sized water player gets a fixed total with no size bonus.
                if (data != null && data.isWaterDolphinSized(player.getUUID())) {
                    yield GodTuning.waterDolphinHealthTotal();
                }
                boolean wet = GodWaterLogic.hasWaterMoisture(player);
                double baseHealth = effectiveRole == DivineRole.GOD
                        ? (wet ? GodTuning.waterGodWetHealthTotal() : GodTuning.waterGodDryHealthTotal())
                        : (wet ? GodTuning.waterFollowerWetHealthTotal() : GodTuning.waterFollowerDryHealthTotal());
                // Water totals are floored to whole health points; for example, 31.5 becomes 31.
                yield Math.floor(baseHealth + sizeBonus);
            }
        };
    }

    /**
     * Returns the speed multiplier target, starting from 1.0 plus a size bonus capped at 0.30.
     */
    private static double getSpeedTotal(ServerPlayer player, CyriVanSavedData.DivineAlignment alignment, boolean compactGodForm, boolean rootedPlantForm) {
        if (alignment == null) {
            return 1.0D;
        }

        // A shulker morph is pinned to 0, which cancels base speed once applied as a base
        // multiplier.
        if (alignment.godType() == GodType.END && player != null && GodEndLogic.isShulkerMorph(player)) {
            return 0.0D;
        }

        double totalSpeed = 1.0D;
        totalSpeed += getSizeSpeedBonus(player, alignment, compactGodForm, rootedPlantForm);
        if (alignment.godType() == GodType.LIFE) {
            // Life uses the stored role here and returns before the water checks; gods get at
            // least 1.04 and followers at least 1.0.
            return alignment.role() == DivineRole.GOD ? Math.max(1.04D, totalSpeed) : Math.max(1.0D, totalSpeed);
        }
        // Leviathan form is heavily slowed out of water.
        if (alignment.godType() == GodType.WATER && player != null && WaterFormLogic.isLeviathan(player) && !player.isInWaterOrBubble()) {
            return 0.18D;
        }
        // The dolphin land penalty only applies if the leviathan check above did not already
        // return.
        if (alignment.godType() == GodType.WATER && WaterDolphinBehaviorLogic.shouldApplyLandPenalty(player)) {
            return 0.08D;
        }
        return totalSpeed;
    }

    /**
     * The combat scale is the target body scale itself; a null alignment gives 1.0.
     */
    private static double getFaithCombatScaleTotal(ServerPlayer player, CyriVanSavedData.DivineAlignment alignment, boolean compactGodForm, boolean rootedPlantForm) {
        if (alignment == null) {
            return 1.0D;
        }
        return getScaleTotal(player, alignment, compactGodForm, rootedPlantForm) / 1.0D;
    }

    /**
     * Block reach uses the resolved body height rather than the scale target, so form dimensions
     * decide the result.
     */
    private static double getBlockReachScaleTotal(ServerPlayer player, CyriVanSavedData.DivineAlignment alignment, boolean compactGodForm, boolean rootedPlantForm) {
        if (alignment != null && alignment.godType() == GodType.WIND) {
            // Wind keeps vanilla block reach regardless of size.
            return 1.0D;
        }
        // Block reach follows the resolved body height.
        return getInteractionBodyScaleTotal(player, alignment, compactGodForm, rootedPlantForm);
    }

    /**
     * Returns an absolute entity reach in blocks; wind returns the base unchanged, so no modifier
     * is added for it.
     */
    private static double getEntityReachTotal(ServerPlayer player, CyriVanSavedData.DivineAlignment alignment, boolean compactGodForm, boolean rootedPlantForm, double baseReach) {
        if (alignment != null && alignment.godType() == GodType.WIND) {
            return baseReach;
        }

        // The base reach is multiplied by body height relative to 1.8.
        double scaledReach = baseReach * getInteractionBodyScaleTotal(player, alignment, compactGodForm, rootedPlantForm);
        if (player != null && alignment != null && alignment.godType() == GodType.END) {
            // Non-enderman end forms use the plain scaled reach; the enderman morph is capped at
            // 4.5 for a GOD role and 4.0 otherwise.
            if (!GodEndLogic.isEndermanMorph(player)) {
                return scaledReach;
            }
            DivineRole effectiveRole = GodSharedLogic.getFormContext(player, alignment).effectiveRole(alignment);
            double endermanReachLimit = effectiveRole == DivineRole.GOD ? 4.5D : 4.0D;
            return Math.min(scaledReach, endermanReachLimit);
        }
        return scaledReach;
    }

    /**
     * Converts the player's current body height into a multiplier against a vanilla 1.8-block
     * body, preferring the resolved form's dimensions.
     */
    private static double getInteractionBodyScaleTotal(ServerPlayer player, CyriVanSavedData.DivineAlignment alignment, boolean compactGodForm, boolean rootedPlantForm) {
        if (player == null) {
            return getFaithCombatScaleTotal(null, alignment, compactGodForm, rootedPlantForm);
        }

        Optional<ResolvedPlayerForm> resolvedForm = GodPlayerFormResolver.resolve(player);
        if (resolvedForm.isPresent()) {
            return normalizeReachHeight(resolvedForm.get().dimensions().height());
        }

        // Fallback only; the resolver should provide the authoritative current body height.
        return normalizeReachHeight(player.getDimensions(Pose.STANDING).height());
    }

    /**
     * A height of 0.9 gives 0.5 and a height of 3.6 gives 2.0; the floor of 0.1 keeps reach from
     * collapsing to zero.
     */
    private static double normalizeReachHeight(float height) {
        double vanillaHeight = 1.8D;
        return Math.max(0.1D, height / vanillaHeight);
    }

    /**
     * Returns a jump effect amplifier from extra body height, or -1 when no boost applies; the
     * rooted form flag is passed as false here.
     */
    public static int getSizeBasedJumpAmplifier(ServerPlayer player, CyriVanSavedData.DivineAlignment alignment) {
        if (alignment == null) {
            return -1;
        }

        boolean compactGodForm = GodSharedLogic.getFormContext(player, alignment).compactGodForm();
        double extraBlocks = getExtraHeightBlocks(player, alignment, compactGodForm, false);
        if (extraBlocks < 0.5D) {
            return -1;
        }

        // Every 1.5 blocks beyond the first half block raises the amplifier by one; scale 2.2222…
        // gives 4.0 height, 2.2 extra, and floor(1.7 / 1.5) = 1.
        return (int) Math.floor((extraBlocks - 0.5D) / 1.5D);
    }

    /**
     * Adds four health per extra block; scale 2.2222… adds about 8.8.
     */
    private static double getSizeHealthBonus(ServerPlayer player, CyriVanSavedData.DivineAlignment alignment, boolean compactGodForm, boolean rootedPlantForm) {
        return getExtraHeightBlocks(player, alignment, compactGodForm, rootedPlantForm) * 4.0D;
    }

    /**
     * Sets the step height modifiers from the standing body height; it is also called during the
     * full sync, after the scale modifiers are rebuilt.
     */
    public static void syncDivineStepHeight(ServerPlayer player, CyriVanSavedData.DivineAlignment alignment) {
        AttributeInstance stepHeight = player.getAttribute(Attributes.STEP_HEIGHT);
        if (stepHeight == null) {
            return;
        }
        GodSharedLogic.DivineFormContext context = GodSharedLogic.getFormContext(player, alignment);
        boolean godForm = context.effectiveRole(alignment) == DivineRole.GOD;
        boolean windGodForm = godForm
                && alignment != null
                && alignment.godType() == GodType.WIND;
        // The standing pose is resolved explicitly, so crouching does not shrink the step height.
        Optional<ResolvedPlayerForm> resolvedForm = GodPlayerFormResolver.resolve(player, Pose.STANDING);
        double trueBodyHeight = resolvedForm.isPresent()
                ? resolvedForm.get().dimensions().height()
                : player.getDimensions(Pose.STANDING).height();
        // Leviathan form never gets step assist.
        boolean stepEnabled = alignment != null
                && !WaterFormLogic.isLeviathan(player)
                && DivineStepPolicy.enabled(player.isShiftKeyDown(), trueBodyHeight, windGodForm);

        // Three separate modifiers stack: a flat god bonus, half of each block of height above
        // 1.8, and a fungal mantle bonus; all are zero whenever stepping is disabled.
        updateStepModifier(
                stepHeight,
                GodTuning.GOD_STEP_HEIGHT_MODIFIER_ID,
                stepEnabled && godForm ? 0.5000000000000001D : 0.0D
        );
        updateStepModifier(
                stepHeight,
                GodTuning.DIVINE_SIZE_STEP_HEIGHT_MODIFIER_ID,
                stepEnabled ? Math.max(0.0D, trueBodyHeight - 1.8D) * 0.5D : 0.0D
        );
        updateStepModifier(
                stepHeight,
                GodTuning.FUNGAL_MANTLE_STEP_HEIGHT_MODIFIER_ID,
                stepEnabled && GodFungalLogic.hasActiveCarrionMantle(player) ? 0.7500000000000001D : 0.0D
        );
        // These two ids are always removed, so any such modifiers left on the player are cleared
        // on every sync.
        stepHeight.removeModifier(GodTuning.ROOTED_PLANT_STEP_HEIGHT_MODIFIER_ID);
        stepHeight.removeModifier(GodTuning.ENDERMITE_STEP_HEIGHT_MODIFIER_ID);
    }

    /**
     * Writes a step modifier only when its amount changes by more than 0.0001; zero or near-zero
     * amounts remove the modifier instead.
     */
    private static void updateStepModifier(AttributeInstance stepHeight, ResourceLocation id, double amount) {
        AttributeModifier current = stepHeight.getModifier(id);
        if (amount <= 0.0001D) {
            if (current != null) {
                stepHeight.removeModifier(id);
            }
            return;
        }
        if (current == null || Math.abs(current.amount() - amount) > 0.0001D) {
            stepHeight.addOrUpdateTransientModifier(new AttributeModifier(id, amount, AttributeModifier.Operation.ADD_VALUE));
        }
    }

    /**
     * Takes the larger of two size bonuses, capped to the range 0 to 0.30; scale 1.25 gives 0.25 *
     * 0.35 = 0.0875 against 0.45 * 0.04 = 0.018, so 0.0875 is used.
     */
    private static double getSizeSpeedBonus(ServerPlayer player, CyriVanSavedData.DivineAlignment alignment, boolean compactGodForm, boolean rootedPlantForm) {
        double sizeScaleTotal = getFaithCombatScaleTotal(player, alignment, compactGodForm, rootedPlantForm);
        // Scales below 1.0 contribute nothing, so small forms never get a negative speed bonus
        // here.
        double scaleContribution = Math.max(0.0D, sizeScaleTotal - 1.0D);
        double scaleBonus = scaleContribution * 0.35D;
        double heightBonus = getExtraHeightBlocks(player, alignment, compactGodForm, rootedPlantForm) * 0.04D;
        return Mth.clamp(Math.max(scaleBonus, heightBonus), 0.0D, 0.30D);
    }

    /**
     * Extra height in blocks over a 1.8-block body, never negative; scale 2.0 gives 3.6 - 1.8 =
     * 1.8.
     */
    private static double getExtraHeightBlocks(ServerPlayer player, CyriVanSavedData.DivineAlignment alignment, boolean compactGodForm, boolean rootedPlantForm) {
        double totalScale = getScaleTotal(player, alignment, compactGodForm, rootedPlantForm);
        double currentHeight = totalScale * 1.8D;
        double defaultHeight = 1.8D;
        return Math.max(0.0D, currentHeight - defaultHeight);
    }

}
