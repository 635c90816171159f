/*
 * Server-side entry point for a water-aligned god's powers. Most methods forward straight to
 * specialised logic classes for forms, size tiers, surface walking, moisture, the bubble snake,
 * wave control, undertow and the leviathan. tickWaterState is the per-tick state machine: it
 * branches on alignment, current form and whether the player is in water or on land, applies short
 * hidden effects, and clears leviathan state when that form is not active. The packet and
 * activation handlers start or stop abilities, and starting wave control through them ends the
 * bubble snake first. The cleanup methods reset per-player state by UUID or for the whole server.
 */
package com.cyrivan.game.water;

import com.cyrivan.data.DivineRole;
import com.cyrivan.data.CyriVanSavedData;
import com.cyrivan.game.alignment.GodType;
import com.cyrivan.game.player.GodSharedLogic;
import com.cyrivan.game.support.GodSupportLogic;
import com.cyrivan.game.water.bubble.WaterBubbleSnakeLogic;
import com.cyrivan.game.water.form.WaterDolphinBehaviorLogic;
import com.cyrivan.game.water.form.WaterFormLogic;
import com.cyrivan.game.water.form.WaterLeviathanBiteLogic;
import com.cyrivan.game.water.form.WaterLeviathanMovementLogic;
import com.cyrivan.game.water.form.WaterLeviathanNaming;
import com.cyrivan.game.water.moisture.WaterMoistureLogic;
import com.cyrivan.game.water.surface.WaterSurfaceSupportLogic;
import com.cyrivan.game.water.undertow.WaterUndertowLogic;
import com.cyrivan.game.water.wave.WaterWaveControlLogic;
import com.cyrivan.game.world.FaithAgeLogic;
import com.cyrivan.game.world.GodConsecrationLogic;
import com.cyrivan.network.water.OpenWaterLeviathanEditorPacket;
import com.cyrivan.network.water.WaterLeviathanControlPacket;
import com.cyrivan.network.water.WaterWaveControlPacket;
import com.cyrivan.registry.GodItems;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public final class GodWaterLogic {
    private GodWaterLogic() {
    }

    /**
     * Air is refilled only while empowered, but Mining Fatigue is removed on every call. The
     * empowered flag goes to maintainPassiveEffect so that helper decides whether Water Breathing
     * (40 ticks, amplifier 0) stays.
     */
    public static void applyWaterPassive(ServerPlayer player) {
        boolean empoweredByWater = isWaterEmpowered(player);
        if (player != null && empoweredByWater) {
            player.setAirSupply(player.getMaxAirSupply());
        }
        if (player != null) {
            player.removeEffect(MobEffects.DIG_SLOWDOWN);
        }
        GodSharedLogic.maintainPassiveEffect(player, MobEffects.WATER_BREATHING, 40, 0, empoweredByWater);
    }

    public static boolean isWaterDolphinForm(Player player) {
        return WaterFormLogic.isDolphin(player);
    }

    public static boolean isWaterLeviathanForm(Player player) {
        return WaterFormLogic.isLeviathan(player);
    }

    public static int getWaterSizeTier(CyriVanSavedData data, ServerPlayer player, CyriVanSavedData.DivineAlignment alignment) {
        return WaterFormLogic.getSizeTier(data, player, alignment);
    }

    public static int getMaxWaterSizeTier(CyriVanSavedData.DivineAlignment alignment) {
        return WaterFormLogic.getMaximumSizeTier(alignment);
    }

    public static void applyWaterSizeTier(CyriVanSavedData data, ServerPlayer player, CyriVanSavedData.DivineAlignment alignment, int tier) {
        WaterFormLogic.applySizeTier(data, player, alignment, tier);
    }

    public static void syncWaterDolphinFormsForViewer(ServerPlayer viewer) {
        WaterFormLogic.syncForViewer(viewer);
    }

    public static void syncWaterDolphinFormsForAll(MinecraftServer server) {
        WaterFormLogic.syncForAll(server);
    }

    public static String getWaterSizeShiftMessageKey(int activeTier) {
        return WaterFormLogic.getSizeShiftMessageKey(activeTier);
    }

    public static boolean isWaterSizeShiftActive(CyriVanSavedData data, ServerPlayer player, CyriVanSavedData.DivineAlignment alignment) {
        return WaterFormLogic.isSizeShiftActive(data, player, alignment);
    }

    public static EntityDimensions getWaterDolphinDimensions(Player player) {
        return WaterFormLogic.getDolphinDimensions(player);
    }

    public static EntityDimensions getWaterLeviathanDimensions(Player player) {
        return WaterFormLogic.getLeviathanDimensions(player);
    }

    public static float getWaterLeviathanEyeHeight(Player player) {
        return WaterFormLogic.getLeviathanEyeHeight(player);
    }

    public static float getWaterDolphinEyeHeight(Player player) {
        return WaterFormLogic.getDolphinEyeHeight(player);
    }

    public static boolean isSnakeSoaked(net.minecraft.world.entity.Entity entity) {
        return WaterBubbleSnakeLogic.isSoaked(entity);
    }

    public static void tickSnakeSoakWaterSensitivity(net.minecraft.world.entity.LivingEntity living, boolean sensitiveToWater) {
        WaterBubbleSnakeLogic.tickWaterSensitivity(living, sensitiveToWater);
    }

    /**
     * Each branch returns early. A null alignment or a non-water god falls through to the end,
     * which clears surface support and leviathan state.
     */
    public static void tickWaterState(ServerPlayer player, CyriVanSavedData.DivineAlignment alignment) {
        if (player == null) {
            return;
        }
        if (alignment != null && alignment.godType() == GodType.WATER) {
            WaterSurfaceSupportLogic.tick(player, alignment);
            boolean empoweredByWater = isWaterEmpowered(player);
            boolean holyLandActive = GodConsecrationLogic.isOnConsecratedGround(player, GodType.WATER);
            boolean faithAgeActive = FaithAgeLogic.isActive(player.serverLevel(), GodType.WATER);
            boolean overheated = isUnderWaterHeatPressure(player);
            boolean dolphinForm = isWaterDolphinForm(player);
            boolean leviathanForm = isWaterLeviathanForm(player);
            // Leviathan movement and bite state is dropped whenever the player is not in that
            // form, so input recorded in the form does not survive after it ends.
            if (!leviathanForm) {
                WaterLeviathanMovementLogic.clear(player.getUUID());
                WaterLeviathanBiteLogic.clear(player.getUUID());
            } else {
                WaterLeviathanBiteLogic.tick(player);
            }
            // Moisture is fed by any of three sources: environmental empowerment, consecrated
            // water ground or an active water faith age. The faith age flag is also passed on its
            // own.
            WaterMoistureLogic.tick(player, empoweredByWater || holyLandActive || faithAgeActive, faithAgeActive);
            boolean inWaterPhysics = player.isInWaterOrBubble();
            boolean standingOnSurface = WaterSurfaceSupportLogic.isStandingOnSurface(player);
            // Surface-liquid handling applies only in normal form, only where surface support
            // allows an approach, and never while sneaking, so sneaking is the way to sink.
            boolean surfaceLiquidPhysics = !dolphinForm && !leviathanForm && WaterSurfaceSupportLogic.canApproachSurface(player) && !player.isShiftKeyDown();
            if (surfaceLiquidPhysics) {
                inWaterPhysics = player.isInWaterOrBubble();
                standingOnSurface = WaterSurfaceSupportLogic.isStandingOnSurface(player);
            } else if (dolphinForm || leviathanForm) {
                WaterSurfaceSupportLogic.clear(player);
            }
            if (empoweredByWater) {
                applyWaterPassive(player);
            }
            // Land branch: neither in water nor in surface-liquid mode.
            if (!inWaterPhysics && !surfaceLiquidPhysics) {
                if (standingOnSurface) {
                    if (!dolphinForm && !leviathanForm) {
                        Vec3 movement = player.getDeltaMovement();
                        if (!player.isShiftKeyDown()) {
                            // Snaps the player to the natural water surface height. NaN means no
                            // surface was found, and the position is left alone.
                            double naturalSurfaceY = WaterSurfaceSupportLogic.findNaturalSurfaceY(player);
                            if (!Double.isNaN(naturalSurfaceY)) {
                                player.setPos(player.getX(), naturalSurfaceY, player.getZ());
                            }
                        }
                        // Sneaking pushes down at -0.18 per tick. Otherwise vertical speed is
                        // floored at 0.02, so a falling -0.08 becomes 0.02 while a 0.42 jump is
                        // kept. Resetting fallDistance means leaving the surface deals no stored
                        // fall damage.
                        double holdingY = player.isShiftKeyDown() ? -0.18D : Math.max(0.02D, movement.y);
                        player.setDeltaMovement(movement.x, holdingY, movement.z);
                        player.fallDistance = 0.0F;
                        player.setSwimming(false);
                        return;
                    }
                    player.setSwimming(false);
                    return;
                }
                if (leviathanForm) {
                    WaterLeviathanMovementLogic.clear(player.getUUID());
                }
                // Dolphin and leviathan forms keep full air on land, where they would otherwise
                // lose it.
                if (dolphinForm || leviathanForm) {
                    player.setAirSupply(player.getMaxAirSupply());
                }
                player.setSwimming(false);
                // Empowered players outside hot areas lose the hidden penalties. Otherwise
                // Slowness is applied for 10 ticks: amplifier 1 when no moisture is stored, 0 when
                // some is. Weakness is added only when moisture is missing. The short duration
                // lets the penalties lapse soon unless they are reapplied.
                if (empoweredByWater && !overheated) {
                    GodSharedLogic.removeHiddenSelfEffect(player, MobEffects.MOVEMENT_SLOWDOWN, 10);
                    GodSharedLogic.removeHiddenSelfEffect(player, MobEffects.WEAKNESS, 10);
                } else {
                    boolean moistureMissing = !hasWaterHydration(player);
                    player.addEffect(GodSharedLogic.hiddenSelfEffect(MobEffects.MOVEMENT_SLOWDOWN, 10, moistureMissing ? 1 : 0), player);
                    if (moistureMissing) {
                        player.addEffect(GodSharedLogic.hiddenSelfEffect(MobEffects.WEAKNESS, 10, 0), player);
                    }
                }
                return;
            }
            if (dolphinForm) {
                WaterDolphinBehaviorLogic.tickInWater(player);
            }
            // The swimming flag follows real water contact, so a transformed player reaching here
            // through surface-liquid mode would not swim.
            if (dolphinForm || leviathanForm) {
                player.setSwimming(inWaterPhysics);
            }
            if (leviathanForm) {
                WaterLeviathanMovementLogic.tick(player);
            }
            // Dolphin form skips this removal, so its land penalties are not cleared here.
            if (!dolphinForm && empoweredByWater && !overheated) {
                GodSharedLogic.removeHiddenSelfEffect(player, MobEffects.MOVEMENT_SLOWDOWN, 10);
                GodSharedLogic.removeHiddenSelfEffect(player, MobEffects.WEAKNESS, 10);
            }
            // Dolphin form gets Dolphin's Grace, other forms get Speed. Every form gets Conduit
            // Power. All are 40-tick hidden effects.
            player.addEffect(hiddenWaterSelfEffect(dolphinForm ? MobEffects.DOLPHINS_GRACE : MobEffects.MOVEMENT_SPEED, 40, 0), player);
            player.addEffect(hiddenWaterSelfEffect(MobEffects.CONDUIT_POWER, 40, 0), player);
            // Only transformed forms keep the swimming pose; a normal-form player is forced out of
            // it.
            if (dolphinForm || leviathanForm) {
                return;
            }
            player.setSwimming(false);
            return;
        }
        WaterSurfaceSupportLogic.clear(player);
        WaterLeviathanMovementLogic.clear(player.getUUID());
        WaterLeviathanBiteLogic.clear(player.getUUID());
        return;
    }

    public static boolean shouldUseDolphinLandMovementPenalty(Player player) {
        return WaterDolphinBehaviorLogic.shouldApplyLandPenalty(player);
    }

    /**
     * Dispatches on the packet's ability id, and unknown ids do nothing. The alignment may be null
     * and is passed through unchanged.
     */
    public static void updateWaterWaveControl(ServerPlayer player, WaterWaveControlPacket packet) {
        CyriVanSavedData data = CyriVanSavedData.get(player.serverLevel());
        CyriVanSavedData.DivineAlignment alignment = data.getAlignment(player.getUUID()).orElse(null);
        switch (packet.abilityId()) {
            case "tidal_wave":
                if (packet.active()) {
                    WaterBubbleSnakeLogic.begin(player, data, alignment);
                } else {
                    WaterBubbleSnakeLogic.end(player);
                }
                break;
            case "wave_control":
                if (packet.active()) {
                    WaterBubbleSnakeLogic.end(player);
                    WaterWaveControlLogic.begin(player, data, alignment);
                } else {
                    WaterWaveControlLogic.end(player);
                }
                break;
            default:
                break;
        }
    }

    public static void updateWaterLeviathanControl(ServerPlayer player, WaterLeviathanControlPacket packet) {
        WaterLeviathanMovementLogic.updateControl(
                player,
                packet.forward(),
                packet.strafe(),
                packet.rising(),
                packet.diving(),
                packet.sprinting()
        );
        WaterLeviathanBiteLogic.updateControl(player, packet.attacking());
    }

    /**
     * The legacy name migration runs before the appearance is read, so the editor shows the
     * migrated data.
     */
    public static OpenWaterLeviathanEditorPacket createOpenLeviathanEditorPacket(ServerPlayer player) {
        WaterLeviathanNaming.migrateLegacyName(player);
        CyriVanSavedData data = CyriVanSavedData.get(player.serverLevel());
        return new OpenWaterLeviathanEditorPacket(data.getWaterLeviathanAppearance(player.getUUID()));
    }

    /**
     * Ignored for null arguments or non-water players. After storing the appearance, forms are
     * resynced for every player so viewers see the change.
     */
    public static void saveLeviathanAppearance(ServerPlayer player,
                                               com.cyrivan.game.water.form.WaterLeviathanAppearance appearance) {
        if (player == null || appearance == null) {
            return;
        }

        CyriVanSavedData data = CyriVanSavedData.get(player.serverLevel());
        CyriVanSavedData.DivineAlignment alignment = data.getAlignment(player.getUUID()).orElse(null);
        if (alignment == null || alignment.godType() != GodType.WATER) {
            return;
        }

        data.setWaterLeviathanAppearance(player.getUUID(), appearance);
        WaterFormLogic.syncForAll(player.serverLevel().getServer());
    }

    /**
     * Returns the ability's result code; an unknown id returns 0.
     */
    public static int activateWaterAbility(ServerPlayer player, CyriVanSavedData.DivineAlignment alignment, String abilityId) {
        return switch (abilityId) {
            case "tidal_wave" -> WaterBubbleSnakeLogic.activate(player, alignment);
            case "wave_control" -> activateWaveControl(player, alignment);
            case "undertow" -> WaterUndertowLogic.activate(player, alignment);
            case "blood_sea" -> WaterBloodSeaLogic.activate(player);
            case "forge_water_essence" -> activateForgeWaterEssence(player, alignment);
            default -> 0;
        };
    }

    public static void tickWaterWaveCharge(ServerPlayer player, CyriVanSavedData data, CyriVanSavedData.DivineAlignment alignment) {
        WaterBubbleSnakeLogic.tickCharge(player, data, alignment);
    }

    public static void tickActiveWaterWave(ServerPlayer player, CyriVanSavedData.DivineAlignment alignment) {
        WaterBubbleSnakeLogic.tickPlayer(player, alignment);
    }

    public static void tickActiveWaveControl(ServerPlayer player, CyriVanSavedData.DivineAlignment alignment) {
        WaterWaveControlLogic.tickPlayer(player, alignment);
    }

    /**
     * Clears all seven per-player subsystems by id; a null id is ignored.
     */
    public static void clearPlayerWaterState(java.util.UUID playerId) {
        if (playerId == null) {
            return;
        }
        WaterBubbleSnakeLogic.clear(playerId);
        WaterWaveControlLogic.clear(playerId);
        WaterMoistureLogic.clear(playerId);
        WaterUndertowLogic.clear(playerId);
        WaterSurfaceSupportLogic.clear(playerId);
        WaterLeviathanMovementLogic.clear(playerId);
        WaterLeviathanBiteLogic.clear(playerId);
    }

    /**
     * Server-wide reset of every subsystem's transient state.
     */
    public static void clearAllTransientState(net.minecraft.server.MinecraftServer server) {
        WaterSurfaceSupportLogic.clearAll(server);
        WaterWaveControlLogic.clearAll(server);
        WaterBubbleSnakeLogic.clearAll(server);
        WaterMoistureLogic.clearAll();
        WaterUndertowLogic.clearAll();
        WaterLeviathanMovementLogic.clearAll();
        WaterLeviathanBiteLogic.clearAll();
    }

    public static int getWaterWaveCharge(ServerPlayer player) {
        return WaterBubbleSnakeLogic.getCharge(player);
    }

    public static int getWaveControlCharge(ServerPlayer player) {
        return WaterWaveControlLogic.getCharge(player);
    }

    public static Integer getActiveWaterWaveUntil(ServerPlayer player) {
        return WaterBubbleSnakeLogic.getActiveUntil(player);
    }

    public static Integer getActiveWaveControlUntil(ServerPlayer player) {
        return WaterWaveControlLogic.getActiveUntil(player);
    }

    public static boolean hasActiveWaterWave(ServerPlayer player) {
        return WaterBubbleSnakeLogic.isActive(player);
    }

    public static boolean hasActiveWaveControl(ServerPlayer player) {
        return WaterWaveControlLogic.isActive(player);
    }

    public static void tickUndertow(net.minecraft.world.entity.LivingEntity entity) {
        WaterUndertowLogic.tick(entity);
    }

    public static boolean isWaterEmpowered(ServerPlayer player) {
        return WaterPowerAccessLogic.isEnvironmentallyEmpowered(player);
    }

    public static boolean canUseWaterPowers(ServerPlayer player) {
        return WaterPowerAccessLogic.canUsePowers(player);
    }

    public static boolean hasWaterMoisture(ServerPlayer player) {
        return WaterPowerAccessLogic.hasMoistureAccess(player);
    }

    /**
     * Heat pressure is simply the shared HOT_AREA condition.
     */
    public static boolean isUnderWaterHeatPressure(ServerPlayer player) {
        return GodSharedLogic.hasCondition(player, GodSharedLogic.DivineCondition.HOT_AREA);
    }

    public static int getWaterHydration(ServerPlayer player) {
        return WaterMoistureLogic.get(player);
    }

    public static double getWaterHydrationFraction(ServerPlayer player) {
        return WaterMoistureLogic.fraction(player);
    }

    public static void restorePersistedWaterState(ServerPlayer player) {
        WaterMoistureLogic.restorePersisted(player);
    }

    public static void persistWaterState(ServerPlayer player) {
        WaterMoistureLogic.persist(player);
    }

    public static void restoreWaterHydration(ServerPlayer player) {
        WaterMoistureLogic.restore(player);
    }

    public static void restoreWaterHydration(ServerPlayer player, int amount) {
        WaterMoistureLogic.restore(player, amount);
    }

    /**
     * Decides the Slowness amplifier and whether Weakness is applied in the land branch.
     */
    private static boolean hasWaterHydration(ServerPlayer player) {
        return WaterMoistureLogic.hasStored(player);
    }

    public static boolean hasActiveWaterSurfaceSupport(net.minecraft.world.entity.player.Player player) {
        return WaterSurfaceSupportLogic.hasActiveSupport(player);
    }

    public static boolean shouldCollideWithWaterSurface(net.minecraft.world.entity.player.Player player, net.minecraft.core.BlockPos pos) {
        return WaterSurfaceSupportLogic.shouldCollide(player, pos);
    }

    public static boolean isStandingOnWaterSurface(net.minecraft.world.entity.LivingEntity entity) {
        return WaterSurfaceSupportLogic.isStandingOnSurface(entity);
    }

    public static boolean canApproachWaterSurface(net.minecraft.world.entity.LivingEntity entity) {
        return WaterSurfaceSupportLogic.canApproachSurface(entity);
    }

    public static double findNaturalWaterSurfaceY(net.minecraft.world.entity.LivingEntity entity) {
        return WaterSurfaceSupportLogic.findNaturalSurfaceY(entity);
    }

    public static boolean shouldNegateWaterSurfaceFall(ServerPlayer player) {
        return WaterSurfaceSupportLogic.shouldNegateFall(player);
    }

    /**
     * Clears three subsystems through the player object, then all seven by UUID. A null player
     * gives a null id, which the UUID overload ignores.
     */
    public static void clearPlayerWaterState(ServerPlayer player) {
        WaterSurfaceSupportLogic.clear(player);
        WaterWaveControlLogic.clear(player);
        WaterBubbleSnakeLogic.clear(player);
        clearPlayerWaterState(player == null ? null : player.getUUID());
    }

    public static void tickActiveWaveControl(net.minecraft.server.MinecraftServer server) {
        WaterWaveControlLogic.tickServer(server);
    }

    public static void tickActiveBubbleBreathTrains(net.minecraft.server.MinecraftServer server) {
        WaterBubbleSnakeLogic.tickServer(server);
    }

    /**
     * Only a water-aligned player with the GOD role receives an essence item and a result of 1.
     * Anyone else sees a wrong-god message and gets 0.
     */
    private static int activateForgeWaterEssence(ServerPlayer player, CyriVanSavedData.DivineAlignment alignment) {
        if (alignment.godType() == GodType.WATER && alignment.role() == DivineRole.GOD) {
            GodSupportLogic.giveEssenceToPlayer(player, new net.minecraft.world.item.ItemStack(GodItems.WATER_ESSENCE.get()), "cyrivan.ability.forge_water_essence");
            return 1;
        }

        GodSupportLogic.showTransientPlayerMessage(player, Component.translatable("cyrivan.ability.wrong_god", GodType.WATER.displayName()));
        return 0;
    }

    /**
     * Ends the bubble snake before activating wave control, so only one runs at a time.
     */
    private static int activateWaveControl(ServerPlayer player, CyriVanSavedData.DivineAlignment alignment) {
        WaterBubbleSnakeLogic.end(player);
        return WaterWaveControlLogic.activate(player, alignment);
    }

    /**
     * The three false flags turn off ambient status, particles and the HUD icon.
     */
    private static MobEffectInstance hiddenWaterSelfEffect(net.minecraft.core.Holder<net.minecraft.world.effect.MobEffect> effect, int durationTicks, int amplifier) {
        return new MobEffectInstance(effect, durationTicks, amplifier, false, false, false);
    }
}
