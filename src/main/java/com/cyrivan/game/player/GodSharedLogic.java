/*
 * Runs the shared per-tick rules for divine players and offers the environment checks that god
 * types test against. getFormContext gathers a player's current form from saved data and the other
 * god logic classes, and DivineFormContext.effectiveRole turns that into the role the player acts
 * in this tick. applyAlignmentTickEffects uses that role to keep hidden regeneration and jump
 * effects applied or removed, then calls the passive routine for the player's god type. Hidden
 * self effects are marked by being ambient, invisible and iconless, and maintainPassiveEffect
 * leaves alone any effect that does not match that pattern.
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
import com.cyrivan.game.plant.BloomlingFormLogic;
import com.cyrivan.game.plant.GodPlantLogic;
import com.cyrivan.game.undeath.GodUndeathLogic;
import com.cyrivan.game.water.GodWaterLogic;
import com.cyrivan.game.water.form.WaterFormLogic;
import com.cyrivan.game.water.moisture.WaterMoistureLogic;
import com.cyrivan.game.wind.GodWindLogic;
import com.cyrivan.game.world.GodConsecrationLogic;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class GodSharedLogic {
    /**
     * Each constant is resolved by hasCondition to exactly one check on the player's surroundings
     * or water state.
     */
    public enum DivineCondition {
        BRIGHT_LIGHT,
        DARKNESS,
        LIFE_AURA,
        HOT_AREA,
        WATER_MOISTURE,
        WATER_EMPOWERED
    }

    /**
     * Snapshot of a player's form for one tick; waterSizeTier is Integer.MAX_VALUE for non-water
     * players or null input, so it never counts as below the maximum tier.
     */
    public record DivineFormContext(
            boolean compactGodForm,
            boolean rootedPlantForm,
            int waterSizeTier,
            boolean forcedFollowerForm) {
        /**
         * A GOD that is size-shifted or in a forced follower form acts as FOLLOWER, and other
         * roles pass through unchanged, so a compact god loses the full-god regeneration and the
         * jump floor in applyAlignmentTickEffects; a null alignment is treated as FOLLOWER.
         */
        public DivineRole effectiveRole(CyriVanSavedData.DivineAlignment alignment) {
            if (alignment == null) {
                return DivineRole.FOLLOWER;
            }
            return (forcedFollowerForm || compactGodForm) && alignment.role() == DivineRole.GOD
                    ? DivineRole.FOLLOWER
                    : alignment.role();
        }

        /**
         * rootedPlantForm does not count here; a water god counts as alternate only while its size
         * tier is below WaterFormLogic's maximum for that alignment.
         */
        boolean hasAnyAlternateForm(CyriVanSavedData.DivineAlignment alignment) {
            if (alignment == null) {
                return false;
            }
            if (compactGodForm || forcedFollowerForm) {
                return true;
            }
            return alignment.godType() == GodType.WATER
                    && waterSizeTier < WaterFormLogic.getMaximumSizeTier(alignment);
        }
    }

    private GodSharedLogic() {
    }

    /**
     * The ambient, not visible and no-icon flags are the signature that isHiddenSelfEffect looks
     * for to recognise effects this class applied.
     */
    public static MobEffectInstance hiddenSelfEffect(Holder<MobEffect> effect, int duration, int amplifier) {
        return new MobEffectInstance(effect, duration, amplifier, true, false, false);
    }

    /**
     * Allows 20 ticks of slack over the expected duration, so with maxExpectedDuration 60 an
     * instance with up to 80 ticks left still matches.
     */
    public static boolean isHiddenSelfEffect(MobEffectInstance instance, int expectedAmplifier, int maxExpectedDuration) {
        return instance != null
                && instance.isAmbient()
                && !instance.isVisible()
                && !instance.showIcon()
                && instance.getAmplifier() == expectedAmplifier
                && instance.getDuration() <= maxExpectedDuration + 20;
    }

    public static void maintainPassiveEffect(ServerPlayer player, Holder<MobEffect> effect, int amplifier, boolean active) {
        maintainPassiveEffect(player, effect, GodTuning.passiveEffectDurationTicks(), amplifier, active);
    }

    /**
     * When active, an existing effect blocks the refresh if it is stronger, has more than duration
     * plus 20 ticks left, or is not a hidden instance with this exact amplifier, so effects from
     * potions or beacons are not overwritten. When inactive, only the hidden instance with this
     * amplifier is removed.
     */
    public static void maintainPassiveEffect(ServerPlayer player, Holder<MobEffect> effect, int duration, int amplifier, boolean active) {
        if (player == null) return;
        MobEffectInstance existing = player.getEffect(effect);
        if (active) {
            if (existing != null
                    && (existing.getAmplifier() > amplifier
                    || existing.getDuration() > duration + 20
                    || !isHiddenSelfEffect(existing, amplifier, duration))) {
                return;
            }
            player.addEffect(hiddenSelfEffect(effect, duration, amplifier), player);
        } else if (isHiddenSelfEffect(existing, amplifier, duration)) {
            player.removeEffect(effect);
        }
    }

    /**
     * Looser than isHiddenSelfEffect: ambient and amplifier are not checked, only visibility, icon
     * and the 20-tick duration slack; returns whether an effect was removed.
     */
    public static boolean removeHiddenSelfEffect(ServerPlayer player, Holder<MobEffect> effect, int maxExpectedDuration) {
        if (player == null) return false;
        MobEffectInstance existing = player.getEffect(effect);
        if (existing != null && !existing.isVisible() && !existing.showIcon() && existing.getDuration() <= maxExpectedDuration + 20) {
            player.removeEffect(effect);
            return true;
        }
        return false;
    }

    /**
     * form must be non-null whenever alignment is non-null, since it is dereferenced after the
     * null check.
     */
    public static boolean hasGodRegeneration(CyriVanSavedData.DivineAlignment alignment, DivineFormContext form) {
        return alignment != null && form.effectiveRole(alignment) == DivineRole.GOD;
    }

    /**
     * The form context is built first because both the regeneration decision and the jump floor
     * depend on the effective role, and the type-specific passive runs last.
     */
    public static void applyAlignmentTickEffects(ServerPlayer player, CyriVanSavedData.DivineAlignment alignment) {
        if (alignment == null) return;
        DivineFormContext form = getFormContext(player, alignment);
        boolean fullGodForm = form.effectiveRole(alignment) == DivineRole.GOD;
        maintainPassiveEffect(player, MobEffects.REGENERATION, 0, hasGodRegeneration(alignment, form));
        // -1 stands for no jump effect; a full god gets at least amplifier 0, and the size-based
        // value can raise it. For example, a follower whose size gives -1 ends at -1 and takes the
        // removal branch, while a full god whose size gives 2 gets 2.
        int jumpAmplifier = Math.max(
                fullGodForm ? 0 : -1,
                GodAttributeLogic.getSizeBasedJumpAmplifier(player, alignment));
        if (GodFungalLogic.hasActiveCarrionMantle(player)) {
            jumpAmplifier = Math.max(jumpAmplifier, 1);
        }
        if (jumpAmplifier >= 0) {
            MobEffectInstance existingJump = player.getEffect(MobEffects.JUMP);
            // Reapplied for 60 ticks each tick when there is no jump effect, when it is this
            // class's own hidden one at this amplifier, or when it is no stronger and has at most
            // 80 ticks left.
            if (existingJump == null || isHiddenSelfEffect(existingJump, jumpAmplifier, 60)
                    || existingJump.getAmplifier() <= jumpAmplifier && existingJump.getDuration() <= 80) {
                player.addEffect(hiddenSelfEffect(MobEffects.JUMP, 60, jumpAmplifier), player);
            }
        } else {
            MobEffectInstance existingJump = player.getEffect(MobEffects.JUMP);
            // Only an ambient, hidden, iconless jump with at most 80 ticks left is removed, so a
            // visible jump potion survives the loss of the bonus.
            if (existingJump != null
                    && existingJump.isAmbient()
                    && !existingJump.isVisible()
                    && !existingJump.showIcon()
                    && existingJump.getDuration() <= 80) {
                removeHiddenSelfEffect(player, MobEffects.JUMP, 60);
            }
        }
        // The switch covers all eight god types with no default, so a new GodType constant gets no
        // passive here until a case is added.
        switch (alignment.godType()) {
            case UNDEATH -> {
                GodUndeathLogic.applyUndeathPassive(player, alignment);
                GodUndeathLogic.emitUndeathsHeart(player);
                GodTickLifecycleLogic.pacifyNearbyCreepers(player);
            }
            case LIFE -> {
                GodLifeLogic.applyLifePassive(player, alignment);
                GodLifeLogic.emitLifeAura(player);
                GodLifeLogic.emitLifeWeaponParticles(player);
            }
            case PLANT -> GodPlantLogic.applyPlantPassive(player);
            case WATER -> GodWaterLogic.applyWaterPassive(player);
            case WIND -> GodWindLogic.applyWindPassive(player);
            case FIRE -> GodFireLogic.applyFirePassive(player);
            case END -> GodEndLogic.applyEndPassive(player);
            case FUNGAL -> GodFungalLogic.applyFungalPassive(player, alignment);
        }
    }

    /**
     * The horizontal speed squared must be below 0.0025, which is under 0.05 blocks per tick, and
     * the look vector's y must be above 0.65, which means looking steeply upward.
     */
    public static boolean isPraying(ServerPlayer player) {
        return player.isCrouching()
                && player.onGround()
                && player.getDeltaMovement().horizontalDistanceSqr() < 0.0025D
                && player.getLookAngle().y > 0.65D;
    }

    public static boolean isOnAlliedConsecratedGround(ServerPlayer player, GodType godType) {
        return GodConsecrationLogic.isOnConsecratedGround(player, godType);
    }

    /**
     * Raw brightness 8 to 11 counts as neither dark nor bright light.
     */
    public static boolean isInDarkness(ServerPlayer player) {
        return player.level().getMaxLocalRawBrightness(player.blockPosition()) <= 7;
    }

    public static boolean isInBrightLight(ServerPlayer player) {
        return player.level().getMaxLocalRawBrightness(player.blockPosition()) >= 12;
    }

    /**
     * Null player or condition yields false rather than throwing.
     */
    public static boolean hasCondition(ServerPlayer player, DivineCondition condition) {
        if (player == null || condition == null) return false;
        return switch (condition) {
            case BRIGHT_LIGHT -> isInBrightLight(player);
            case DARKNESS -> isInDarkness(player);
            case LIFE_AURA -> isInsideLifeAura(player);
            case HOT_AREA -> isInHotArea(player);
            case WATER_MOISTURE -> GodWaterLogic.hasWaterMoisture(player);
            case WATER_EMPOWERED -> GodWaterLogic.isWaterEmpowered(player);
        };
    }

    public static boolean isInHotArea(ServerPlayer player) {
        return player != null && (isInHotBiome(player) || isNearStrongHeat(player));
    }

    /**
     * Only biomes with base temperature 1.5 or higher count as hot.
     */
    private static boolean isInHotBiome(ServerPlayer player) {
        Biome biome = player.level().getBiome(player.blockPosition()).value();
        return biome.getBaseTemperature() >= 1.5F;
    }

    /**
     * Scans a 5 by 4 by 5 box, 100 positions with dy from -1 to 2, and returns at the first heat
     * block or lava fluid found.
     */
    private static boolean isNearStrongHeat(ServerPlayer player) {
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        BlockPos origin = player.blockPosition();
        for (int dx = -2; dx <= 2; dx++) {
            for (int dy = -1; dy <= 2; dy++) {
                for (int dz = -2; dz <= 2; dz++) {
                    cursor.set(origin.getX() + dx, origin.getY() + dy, origin.getZ() + dz);
                    if (isStrongHeatBlock(player.level().getBlockState(cursor))) {
                        return true;
                    }
                    if (player.level().getFluidState(cursor).is(FluidTags.LAVA)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static boolean isStrongHeatBlock(BlockState state) {
        if (state == null || state.isAir()) return false;
        return state.is(BlockTags.FIRE)
                || state.is(Blocks.MAGMA_BLOCK)
                || state.is(Blocks.SOUL_FIRE);
    }

    /**
     * Uses the same test as the compactGodForm flag in getFormContext.
     */
    public static boolean isCompactGodForm(ServerPlayer player, CyriVanSavedData.DivineAlignment alignment) {
        return alignment != null
                && alignment.role() == DivineRole.GOD
                && CyriVanSavedData.get(player.serverLevel()).isGodSizeShifted(player.getUUID());
    }

    public static DivineFormContext getFormContext(ServerPlayer player, CyriVanSavedData.DivineAlignment alignment) {
        if (player == null || alignment == null) {
            // Integer.MAX_VALUE keeps hasAnyAlternateForm from treating a missing player as a
            // shrunken water form.
            return new DivineFormContext(false, false, Integer.MAX_VALUE, false);
        }
        CyriVanSavedData data = CyriVanSavedData.get(player.serverLevel());
        boolean compactGodForm = alignment.role() == DivineRole.GOD
                && data.isGodSizeShifted(player.getUUID());
        boolean rootedPlantForm = GodPlantLogic.isRootedPlant(player.getUUID());
        int waterSizeTier = alignment.godType() == GodType.WATER
                ? WaterFormLogic.getSizeTier(data, player, alignment)
                : Integer.MAX_VALUE;
        // && binds tighter than ||, so this reads as GOD and (END with endermite morph, or
        // bloomling active); a bloomling counts as forced follower for any god type.
        boolean forcedFollowerForm = alignment.role() == DivineRole.GOD
                && (alignment.godType() == GodType.END && GodEndLogic.isEndermiteMorph(player)
                || BloomlingFormLogic.isActive(player));
        return new DivineFormContext(compactGodForm, rootedPlantForm, waterSizeTier, forcedFollowerForm);
    }

    /**
     * True only when the saved alignment's god type equals godType; a player with no stored
     * alignment yields false.
     */
    public static boolean isBiologicalFeatureActive(CyriVanSavedData data, UUID playerId, GodType godType) {
        if (data == null || playerId == null || godType == null) return false;
        return data.getAlignment(playerId)
                .map(alignment -> alignment.godType() == godType)
                .orElse(false);
    }

    /**
     * Each god type has its own element test; a water player qualifies when empowered or at a
     * moisture fraction of 0.9 or more.
     */
    public static boolean isInFaithElement(ServerPlayer player, CyriVanSavedData.DivineAlignment alignment) {
        if (player == null || alignment == null) return false;
        return switch (alignment.godType()) {
            case UNDEATH -> isInDarkness(player);
            case LIFE -> isInBrightLight(player);
            case PLANT -> player.level().dimension() == Level.OVERWORLD;
            case WATER -> GodWaterLogic.isWaterEmpowered(player)
                    || WaterMoistureLogic.fraction(player) >= 0.9D;
            case WIND -> GodWindLogic.isHighAltitudeFaithZone(player);
            case FIRE -> player.level().dimension() == Level.NETHER || isInHotArea(player);
            case END -> player.level().dimension() == Level.END;
            case FUNGAL -> GodConsecrationLogic.isOnConsecratedGround(player, GodType.FUNGAL);
        };
    }

    public static boolean isInsideLifeAura(ServerPlayer player) {
        return GodLifeLogic.isInsideLifeAura(player);
    }

    /**
     * Returns the possessed host while it is still found as an owned minion and alive, otherwise
     * falls back to the owner.
     */
    public static LivingEntity getUndeathMinionAnchor(ServerPlayer owner) {
        UUID possessedHostId = GodUndeathLogic.getPossessedHostId(owner);
        if (possessedHostId != null) {
            Mob possessedHost = GodUndeathLogic.findOwnedUndeathMinion(owner, possessedHostId);
            if (possessedHost != null && possessedHost.isAlive()) {
                return possessedHost;
            }
        }
        return owner;
    }
}
