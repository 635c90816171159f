/*
 * Tracks fungal infection growth as an integer age in persistent data, raised by exposure doses
 * and lowered by recovery. expose queues a dose that is capped per game tick. tick runs each
 * server tick per living entity: it consumes the queued dose, computes the next age with
 * FungalInfectionGrowthPolicy, keeps the infection effect on a short refreshed duration, updates
 * assimilation and penalties, and sends a growth packet to watchers when something visible changes
 * or on a periodic beat. reset, burnOut and purify clear this state, and purify also leaves a
 * protection window. PLAYER_CONTROL remembers each player's last control and surrender pair so
 * that a change forces a resync.
 */
package com.cyrivan.game.fungal;

import com.cyrivan.network.CyriVanNetwork;
import com.cyrivan.network.fungal.FungalInfectionGrowthPacket;
import com.cyrivan.registry.GodEffects;
import com.cyrivan.world.entity.fungal.TorchBreakerEntity;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Server logic for accumulated fungal infection growth. The infection effect is kept on a short
 * finite duration that is refreshed while growth remains; without exposure the growth recedes.
 */
public final class FungalInfectionGrowthLogic {
    static final String AGE = "cyrivan_infection_growth_age";
    /**
     * PURIFIED counts protection ticks down, EXPOSURE_AT holds the game time of the last exposure,
     * DOSE is the pending amount, and TICK_DOSE is the largest dose already accepted at
     * EXPOSURE_AT.
     */
    private static final String PURIFIED = "cyrivan_infection_purified_ticks";
    private static final String EXPOSURE_AT = "cyrivan_infection_exposure_at";
    private static final String DOSE = "cyrivan_infection_pending_dose";
    private static final String TICK_DOSE = "cyrivan_infection_tick_dose";
    public static final int PURIFICATION_PROTECTION_TICKS = 200;
    private record ControlState(boolean controlled, boolean surrendered) {
    }
    /**
     * As a WeakHashMap, this drops an entry once its player object is no longer referenced
     * elsewhere.
     */
    private static final Map<ServerPlayer, ControlState> PLAYER_CONTROL = new WeakHashMap<>();

    private FungalInfectionGrowthLogic() {
    }

    public static void expose(LivingEntity living, int dose) {
        // Only infected, unprotected entities on the server take a dose.
        if (!(living.level() instanceof ServerLevel)
            || !living.hasEffect(GodEffects.FUNGAL_INFECTION)
            || protectedFromExposure(living)) {
            return;
        }
        CompoundTag tag = living.getPersistentData();
        long now = living.level().getGameTime();
        // Several sources in one tick do not stack; only the part of a dose above the largest one
        // already accepted this tick is added. For example, a breath of 150 then a pod of 600 in
        // the same tick adds 150 and then 450, for 600 in total. A second breath in that tick adds
        // 0.
        int previous = tag.contains(EXPOSURE_AT)
            && tag.getLong(EXPOSURE_AT) == now
            ? tag.getInt(TICK_DOSE) : 0;
        int accepted = Math.max(0, Math.min(FungalInfectionGrowthPolicy.MAX_AGE, dose) - previous);
        tag.putLong(EXPOSURE_AT, now);
        tag.putInt(TICK_DOSE, Math.max(previous, dose));
        tag.putInt(DOSE, Math.min(FungalInfectionGrowthPolicy.MAX_AGE,
            tag.getInt(DOSE) + accepted));
    }

    public static void tick(LivingEntity living) {
        if (!(living.level() instanceof ServerLevel)) {
            return;
        }
        if (living instanceof TorchBreakerEntity) {
            // The TorchBreaker can never carry an infection; clear anything it picked up.
            if (living.tickCount > 1
                && !living.hasEffect(GodEffects.FUNGAL_INFECTION)
                && !living.getPersistentData().contains(AGE)) {
                return;
            }
            reset(living);
            return;
        }
        CompoundTag tag = living.getPersistentData();
        // Protection counts down by one each tick, and the key is removed once it reaches 1 or
        // less, so a purify guards for at most 200 ticks.
        int protectedTicks = Math.clamp(tag.getInt(PURIFIED), 0,
            PURIFICATION_PROTECTION_TICKS);
        if (protectedTicks > 1) {
            tag.putInt(PURIFIED, protectedTicks - 1);
        } else {
            tag.remove(PURIFIED);
        }
        MobEffectInstance effect = living.getEffect(GodEffects.FUNGAL_INFECTION);
        // Cap the infection effect and its recorded expiry to the finite effect duration.
        long expiry = living.level().getGameTime() + FungalInfectionGrowthPolicy.EFFECT_DURATION;
        if (effect != null && (effect.isInfiniteDuration()
            || effect.getDuration() > FungalInfectionGrowthPolicy.EFFECT_DURATION)) {
            living.forceAddEffect(new MobEffectInstance(GodEffects.FUNGAL_INFECTION,
                FungalInfectionGrowthPolicy.EFFECT_DURATION, effect.getAmplifier(),
                effect.isAmbient(), effect.isVisible(), effect.showIcon()), null);
            // The recorded expiry is only lowered here, never raised.
            if (tag.getLong("cyrivan_fungal_infection_expires_at") > expiry) {
                tag.putLong("cyrivan_fungal_infection_expires_at", expiry);
            }
        }
        boolean infected = living.isAlive()
            && living.hasEffect(GodEffects.FUNGAL_INFECTION);
        if (living instanceof ServerPlayer player) {
            FungalPlayerInfectionChoices.tick(player);
        }
        // With no effect and no age there is nothing to grow, so any leftover control state is
        // cleared instead.
        if (!infected && !tag.contains(AGE)) {
            FungalAssimilationLogic.clearMobControl(living);
            if (living instanceof ServerPlayer player) {
                PLAYER_CONTROL.remove(player);
            }
            return;
        }
        int old = tag.getInt(AGE);
        // This is captured before growth and assimilation run so that a change in colonization can
        // be detected further down.
        boolean mobWasColonized = living instanceof Mob
            && FungalAssimilationLogic.colonized(living);
        // The pending dose is consumed exactly once per tick, and resistance throws it away.
        int dose = Math.clamp(tag.getInt(DOSE), 0, FungalInfectionGrowthPolicy.MAX_AGE);
        tag.remove(DOSE);
        if (FungalPlayerInfectionChoices.resistance(living) > 0) {
            dose = 0;
        }
        if (infected && living instanceof Mob
            && GodFungalLogic.isTouchingFungalTerrain(living)) {
            FungalAssimilationLogic.rememberTerritory(living);
            if (mobWasColonized && !protectedFromExposure(living)) {
                // Colonized mobs on fungal terrain get a steady refill dose.
                dose = Math.max(dose, FungalInfectionGrowthPolicy.MOB_TERRITORY_REFILL);
                tag.putLong(EXPOSURE_AT, living.level().getGameTime());
            }
        }
        // Colonized mobs start recovering only after 200 ticks without exposure; everything else
        // starts after 40.
        int grace = mobWasColonized
            ? FungalInfectionGrowthPolicy.MOB_RECOVERY_GRACE : 40;
        boolean recovering = !tag.contains(EXPOSURE_AT) || living.level().getGameTime()
            - tag.getLong(EXPOSURE_AT) > grace;
        // For example, age 1000 with no dose while recovering becomes 995 on the normal path and
        // 999 for a colonized mob.
        int next = mobWasColonized
            ? FungalInfectionGrowthPolicy.controlledMobExposureLevel(old, dose, recovering)
            : FungalInfectionGrowthPolicy.exposureLevel(old, dose, recovering);
        // Once the effect is gone, the age drops to 0 at once, whatever the arithmetic gave.
        if (!infected) {
            next = 0;
        }
        if (next == 0) {
            tag.remove(AGE);
        } else if (old != next) {
            tag.putInt(AGE, next);
        }
        FungalAssimilationLogic.updateMobControl(living, mobWasColonized, next);
        // When fewer than 100 ticks (EFFECT_DURATION / 4) remain, the effect is topped back up to
        // 400 ticks, so it lasts only while growth remains.
        if (next > 0 && effect != null
            && effect.getDuration()
            < FungalInfectionGrowthPolicy.EFFECT_DURATION / 4) {
            living.addEffect(new MobEffectInstance(GodEffects.FUNGAL_INFECTION,
                FungalInfectionGrowthPolicy.EFFECT_DURATION, effect.getAmplifier(),
                effect.isAmbient(), effect.isVisible(), effect.showIcon()));
        } else if (next == 0 && recovering) {
            living.removeEffect(GodEffects.FUNGAL_INFECTION);
            tag.remove(EXPOSURE_AT);
            tag.remove(TICK_DOSE);
        }
        FungalAssimilationLogic.tick(living);
        boolean mobControlChanged = living instanceof Mob
            && mobWasColonized != FungalAssimilationLogic.colonized(living);
        // Slowness and weakness are cleared for uninfected and colonized entities.
        if (!infected || FungalAssimilationLogic.colonized(living)) {
            FungalInfectionPenalties.clear(living);
        }
        boolean controlChanged = false;
        if (living instanceof ServerPlayer player) {
            ControlState state = new ControlState(
                FungalAssimilationLogic.controlled(player),
                FungalPlayerInfectionChoices.surrendered(player));
            // put returns the previous state, which is null on a player's first tick, so the first
            // tick always counts as a change and syncs.
            controlChanged = !state.equals(PLAYER_CONTROL.put(player, state));
            if (!infected) {
                PLAYER_CONTROL.remove(player);
            }
        }
        // A sync goes out on a control change or a stage change. It also goes out on a staggered
        // beat while the age is below maximum, or for a player with a cooldown: every 20 ticks for
        // players and every 100 for others. Finally, it goes out on the tick the age first reaches
        // MAX_AGE.
        if (controlChanged || mobControlChanged
            || FungalInfectionGrowthPolicy.stage(old)
            != FungalInfectionGrowthPolicy.stage(next)
            || (next > 0
            && (next < FungalInfectionGrowthPolicy.MAX_AGE
                || (living instanceof ServerPlayer
                    && FungalPlayerInfectionChoices.cooldown(living) > 0))
            && Math.floorMod(living.tickCount + living.getId(),
            living instanceof ServerPlayer ? 20 : 100) == 0)
            || (old != next && next == FungalInfectionGrowthPolicy.MAX_AGE)) {
            PacketDistributor.sendToPlayersTrackingEntityAndSelf(living, packet(living));
        }
        // The action-bar message shows only when the stage changes to a non-zero stage.
        if (living instanceof ServerPlayer player
            && (FungalInfectionGrowthPolicy.stage(old)
                != FungalInfectionGrowthPolicy.stage(next) && next > 0)) {
            player.displayClientMessage(Component.translatable(
                FungalInfectionGrowthPolicy.mature(next)
                    ? "cyrivan.fungal.assimilated"
                    : "cyrivan.fungal.infection_progress"), true);
        }
    }

    public static void sync(LivingEntity living, ServerPlayer viewer) {
        FungalInfectionGrowthPacket packet = packet(living);
        // An uninfected non-player is not sent, unless the viewer is that entity.
        if (packet.age() > 0 || living instanceof Player || living == viewer) {
            CyriVanNetwork.sendToPlayer(viewer, packet);
        }
    }

    /**
     * Clears penalties, cached control, age, choices, the effect and every infection key,
     * including PURIFIED, so no protection remains.
     */
    public static void reset(LivingEntity living) {
        FungalInfectionPenalties.clear(living);
        if (living instanceof ServerPlayer player) {
            PLAYER_CONTROL.remove(player);
        }
        living.getPersistentData().remove(AGE);
        FungalPlayerInfectionChoices.clear(living);
        living.removeEffect(GodEffects.FUNGAL_INFECTION);
        CompoundTag tag = living.getPersistentData();
        FungalAssimilationLogic.clearMobControl(living);
        tag.remove("cyrivan_fungal_infection_owner");
        tag.remove("cyrivan_fungal_infection_expires_at");
        tag.remove("cyrivan_fungal_infection_environment");
        tag.remove(PURIFIED);
        tag.remove(EXPOSURE_AT);
        tag.remove(DOSE);
        tag.remove(TICK_DOSE);
    }

    /**
     * The fungus spends itself, as when a cordyceps host ruptures. Unlike purify, no protection
     * is left behind. Watchers are told the growth is gone.
     */
    public static void burnOut(LivingEntity living) {
        if (!(living.level() instanceof ServerLevel)) {
            return;
        }
        // The packet is built after reset, so it carries age 0.
        reset(living);
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(living, packet(living));
    }

    public static boolean protectedFromExposure(LivingEntity living) {
        return living instanceof TorchBreakerEntity
            || living.getPersistentData().getInt(PURIFIED) > 0
            || FungalBlessingLogic.blessed(living)
            || FungalPlayerInfectionChoices.resistance(living) > 0;
    }

    public static boolean purify(LivingEntity living) {
        // Returns false without changing anything when the entity is not infected.
        if (!(living.level() instanceof ServerLevel)
            || !living.hasEffect(GodEffects.FUNGAL_INFECTION)) {
            return false;
        }
        reset(living);
        // Protection is set after reset, because reset removes PURIFIED.
        living.getPersistentData().putInt(PURIFIED, PURIFICATION_PROTECTION_TICKS);
        // Assimilation and spores are ticked once so they see the cleared state straight away
        // rather than on the next tick.
        FungalAssimilationLogic.tick(living);
        FungalSporeLogic.tickInfected(living);
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(living, packet(living));
        if (living instanceof ServerPlayer player) {
            player.displayClientMessage(
                Component.translatable("cyrivan.fungal.choice.purified"), true);
        }
        return true;
    }

    public static FungalInfectionGrowthPacket packet(LivingEntity living) {
        // The age is reported as 0 unless the entity is alive and has the effect, so stored age
        // alone is never shown.
        int age = living.isAlive()
            && living.hasEffect(GodEffects.FUNGAL_INFECTION)
            ? living.getPersistentData().getInt(AGE) : 0;
        return new FungalInfectionGrowthPacket(living.getUUID(),
            living.level().dimension().location(), age,
            FungalAssimilationLogic.controlled(living),
            FungalPlayerInfectionChoices.surrendered(living),
            FungalPlayerInfectionChoices.resistance(living),
            FungalPlayerInfectionChoices.cooldown(living));
    }
}
