/*
 * Runs the End faith's server-side behaviour: it dispatches abilities, does per-tick upkeep and
 * reacts to damage, and it also selects and sizes End morphs and sends End form settings to
 * clients. Persistent options and the selected morph are read from CyriVanSavedData. Short-lived
 * per-player state sits in static concurrent maps keyed by player UUID: tick deadlines, void
 * anchors, pending chorus fruit returns, and shulker anchors, targets and shell-open flags.
 * tickEndState must run every tick to expire entries and keep a shulker-morph player pinned to its
 * anchor; clearTransientState drops every entry for a player. Teleports are validated first
 * (findSafeEndBlinkLocation, canStandAt or canShulkerStayAt), then performed by teleportPlayer or
 * teleportShulkerPlayer.
 */
package com.cyrivan.game.end;

import com.cyrivan.config.GodConfig;
import com.cyrivan.data.DivineRole;
import com.cyrivan.data.EndPortalRulesSavedData;
import com.cyrivan.data.CyriVanSavedData;
import com.cyrivan.game.GodEvents;
import com.cyrivan.game.ability.GodAbility;
import com.cyrivan.game.alignment.GodType;
import com.cyrivan.game.end.rift.EndSpatialRiftLogic;
import com.cyrivan.game.player.GodCombatLogic;
import com.cyrivan.game.player.GodPlayerStateLogic;
import com.cyrivan.game.player.GodSharedLogic;
import com.cyrivan.game.player.form.GodPlayerFormController;
import com.cyrivan.game.player.form.PlayerFormSnapshot;
import com.cyrivan.game.support.GodSupportLogic;
import com.cyrivan.game.world.FaithAgeLogic;
import com.cyrivan.network.CyriVanNetwork;
import com.cyrivan.network.end.EndFormSyncPacket;
import com.cyrivan.network.end.OpenEndFormEditorPacket;
import com.cyrivan.registry.GodItems;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ShulkerBullet;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

public final class GodEndLogic {
    /**
     * Projectile dodges are blocked for 20 ticks after a successful dodge. The map stores the
     * absolute deadline, player.tickCount + 20, not a countdown.
     */
    private static final int PROJECTILE_DODGE_COOLDOWN_TICKS = 20;
    /**
     * Set as tickCount + 40 each time a shulker candidate passes all placement checks, whether the
     * move came from the ability, the tick upkeep or a hit.
     */
    private static final int SHULKER_REACTIVE_TELEPORT_COOLDOWN_TICKS = 40;
    /**
     * Number of random fallback tries in teleportLikeShulker, and also the divisor that turns the
     * attempt index into a bias from 1/12 to 12/12.
     */
    private static final int SHULKER_TELEPORT_ATTEMPTS = 12;
    /**
     * Period of the shulker ambient sound check. Each player's phase within the period comes from
     * their entity id.
     */
    private static final int SHULKER_AMBIENT_SOUND_INTERVAL_TICKS = 80;
    /**
     * 20 ticks per second times 45, so a void anchor lasts 900 ticks after it is placed.
     */
    private static final int VOID_ANCHOR_LIFETIME_TICKS = 20 * 45;
    private static final int VOID_ANCHOR_IDLE_PARTICLE_INTERVAL = 4;
    private static final int VOID_ANCHOR_IDLE_SOUND_INTERVAL = 40;
    /**
     * Default reach in blocks for the End blink. It goes through GodConfig.endTeleportRange before
     * use.
     */
    private static final double END_TELEPORT_RANGE = 25.0D;
    private static final double SHULKER_TELEPORT_RANGE = 8.0D;
    /**
     * Squared distance, so the player is snapped back to the anchor once they drift more than 0.01
     * blocks from its centre.
     */
    private static final double SHULKER_POSITION_CORRECTION_DISTANCE_SQR = 1.0E-4D;
    /**
     * Largest square ring, in blocks from the player's cell, searched for dry footing before
     * random water-escape tries begin.
     */
    private static final int WATER_ESCAPE_MAX_RADIUS = 18;
    /**
     * Each ring column is scanned from 5 above to 5 below the player's feet Y.
     */
    private static final int WATER_ESCAPE_VERTICAL_SCAN = 5;
    private static final double TARGET_BLINK_BEHIND_DISTANCE = 1.5D;
    private static final double TARGET_BLINK_HEIGHT = 0.1D;
    /**
     * Squared radius: a source altar must have its centre within 6 blocks of the player.
     */
    private static final double END_ALTAR_NETWORK_USE_RANGE_SQR = 36.0D;

    /**
     * Player UUID to the tickCount deadline before which another projectile dodge is refused.
     */
    private static final Map<UUID, Integer> PROJECTILE_DODGE_COOLDOWN = new ConcurrentHashMap<>();
    private static final Map<UUID, Integer> SHULKER_REACTIVE_TELEPORT_COOLDOWN = new ConcurrentHashMap<>();
    /**
     * At most one void anchor per player: the dimension, the position and the expiry tick.
     */
    private static final Map<UUID, VoidAnchorState> VOID_ANCHORS = new ConcurrentHashMap<>();
    /**
     * Filled when an End player starts using chorus fruit; read and removed when they finish.
     */
    private static final Map<UUID, PendingChorusFruitState> PENDING_CHORUS_FRUIT = new ConcurrentHashMap<>();
    /**
     * The block cell a shulker-morph player occupies and the face by which they cling to a
     * neighbouring block.
     */
    private static final Map<UUID, ShulkerAnchorState> SHULKER_ANCHORS = new ConcurrentHashMap<>();
    /**
     * Locked bullet target per shulker player, kept between ticks while it stays alive, in the
     * same level and within 24 blocks.
     */
    private static final Map<UUID, UUID> SHULKER_TARGETS = new ConcurrentHashMap<>();
    /**
     * Holds only true. A missing key means the shell is closed, which is how the sync packet reads
     * it.
     */
    private static final Map<UUID, Boolean> SHULKER_OPEN = new ConcurrentHashMap<>();

    private GodEndLogic() {
    }

    /**
     * Returns 0 on refusal or failure and 1 on success. A void anchor recall returns 2. The
     * passage check runs before dispatch so that both personal teleports are blocked inside a
     * rift, and an unknown id falls to the default branch and returns 0.
     */
    public static int activateEndAbility(ServerPlayer player, CyriVanSavedData.DivineAlignment alignment, String abilityId) {
        if (("end_teleport".equals(abilityId) || "void_anchor".equals(abilityId))
                && EndSpatialRiftLogic.isInPassage(player)) {
            GodSupportLogic.showTransientPlayerMessage(player, Component.translatable("cyrivan.rift.personal_teleport_blocked"));
            return 0;
        }
        return switch (abilityId) {
            case "end_teleport" -> activateEndTeleport(player, alignment);
            case "end_shapeshift" -> activateEndShapeshift(player, alignment);
            case "shulker_bullet" -> activateShulkerBullet(player, alignment);
            case "void_anchor" -> activateVoidAnchor(player, alignment);
            case "forge_end_essence" -> activateForgeEndEssence(player, alignment);
            default -> 0;
        };
    }

    /**
     * Players who are not End, or have no alignment, lose all map entries here, so stale cooldowns
     * or anchors cannot carry over into a later End alignment.
     */
    public static void tickEndState(ServerPlayer player, CyriVanSavedData.DivineAlignment alignment) {
        UUID playerId = player.getUUID();
        if (alignment == null || alignment.godType() != GodType.END) {
            VOID_ANCHORS.remove(playerId);
            PROJECTILE_DODGE_COOLDOWN.remove(playerId);
            SHULKER_REACTIVE_TELEPORT_COOLDOWN.remove(playerId);
            PENDING_CHORUS_FRUIT.remove(playerId);
            SHULKER_ANCHORS.remove(playerId);
            SHULKER_TARGETS.remove(playerId);
            SHULKER_OPEN.remove(playerId);
            return;
        }

        // Position upkeep runs first because it may create or replace the anchor. The open state
        // is computed last because it depends on the target lock updated just before it.
        if (isShulkerMorph(player)) {
            maintainShulkerMorphPosition(player);
            updateShulkerTarget(player);
            updateShulkerOpenState(player);
        } else {
            SHULKER_ANCHORS.remove(playerId);
            SHULKER_TARGETS.remove(playerId);
            SHULKER_OPEN.remove(playerId);
        }

        // One chance in ten per tick, so on average endermen within reach are provoked about every
        // 10 ticks while in endermite form.
        if (isEndermiteMorph(player) && player.getRandom().nextInt(10) == 0) {
            provokeNearbyEndermen(player);
        }

        // Eight blocks below the bottom of the world counts as falling into the void.
        // rememberGround then runs every tick, including right after a rescue.
        if (player.getY() < player.serverLevel().getMinBuildHeight() - 8) {
            EndVoidRescueLogic.rescue(player);
        }
        EndVoidRescueLogic.rememberGround(player);

        // An anchor expires when the player changes dimension or its deadline has passed. Removing
        // it here also stops the idle particles and sound below.
        VoidAnchorState anchor = VOID_ANCHORS.get(playerId);
        if (anchor != null && (!anchor.matches(player) || anchor.untilTick() <= player.tickCount)) {
            VOID_ANCHORS.remove(playerId);
            anchor = null;
        }
        // Particles play every 4th tick and the hum every 40th, both timed from the player's own
        // tickCount.
        if (anchor != null && player.tickCount % VOID_ANCHOR_IDLE_PARTICLE_INTERVAL == 0 && player.level() instanceof ServerLevel level) {
            spawnVoidAnchorIdleParticles(level, anchor.position(), player.tickCount);
        }
        if (anchor != null && player.tickCount % VOID_ANCHOR_IDLE_SOUND_INTERVAL == 0 && player.level() instanceof ServerLevel level) {
            playVoidAnchorIdleSound(level, anchor.position());
        }

        // The two-argument remove deletes the entry only if it still holds this deadline, so a
        // newer cooldown written in the meantime survives.
        Integer cooldownUntil = PROJECTILE_DODGE_COOLDOWN.get(playerId);
        if (cooldownUntil != null && cooldownUntil <= player.tickCount) {
            PROJECTILE_DODGE_COOLDOWN.remove(playerId, cooldownUntil);
        }
        Integer shulkerCooldownUntil = SHULKER_REACTIVE_TELEPORT_COOLDOWN.get(playerId);
        if (shulkerCooldownUntil != null && shulkerCooldownUntil <= player.tickCount) {
            SHULKER_REACTIVE_TELEPORT_COOLDOWN.remove(playerId, shulkerCooldownUntil);
        }
    }

    public static void applyEndPassive(ServerPlayer player) {
    }

    /**
     * Unlike the non-End branch of tickEndState, this also clears EndVoidRescueLogic's memory for
     * the player. A null player is ignored.
     */
    public static void clearTransientState(ServerPlayer player) {
        if (player == null) {
            return;
        }

        UUID playerId = player.getUUID();
        VOID_ANCHORS.remove(playerId);
        PROJECTILE_DODGE_COOLDOWN.remove(playerId);
        SHULKER_REACTIVE_TELEPORT_COOLDOWN.remove(playerId);
        PENDING_CHORUS_FRUIT.remove(playerId);
        SHULKER_ANCHORS.remove(playerId);
        SHULKER_TARGETS.remove(playerId);
        SHULKER_OPEN.remove(playerId);
        EndVoidRescueLogic.clear(playerId);
    }

    /**
     * Only server players with the End alignment are handled. The order of checks decides which
     * reaction a hit gets.
     */
    public static void handleIncomingDamage(LivingIncomingDamageEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !(player.level() instanceof ServerLevel level)) {
            return;
        }
        CyriVanSavedData.DivineAlignment alignment = CyriVanSavedData.get(level).getAlignment(player.getUUID()).orElse(null);
        if (alignment == null || alignment.godType() != GodType.END) {
            return;
        }

        // Void damage is cancelled and rescued before the reactive-teleport setting is read, so
        // the rescue happens even when reactive teleport is turned off.
        if (event.getSource().is(DamageTypes.FELL_OUT_OF_WORLD)) {
            event.setCanceled(true);
            EndVoidRescueLogic.rescue(player);
            return;
        }

        if (!isReactiveTeleportEnabled(player)) {
            return;
        }
        // A shulker-morph player may hop away from any damage type, but the damage itself is never
        // cancelled on this path.
        if (isShulkerMorph(player)) {
            tryReactiveShulkerTeleport(player);
            return;
        }

        // Only hits whose direct entity is a projectile can be dodged, and the damage is cancelled
        // only when the dodge teleport actually happened.
        if (!(event.getSource().getDirectEntity() instanceof Projectile projectile)) {
            return;
        }
        if (tryProjectileTeleport(player, projectile, event.getSource())) {
            event.setCanceled(true);
        }
    }

    /**
     * An End player's death always rolls the enderman loot table and, when nextFloat is at most
     * 0.05 (about one death in twenty), the shulker table too.
     */
    public static void handleEndDeathDrops(ServerPlayer player, DamageSource source) {
        if (!(player.level() instanceof ServerLevel level)) {
            return;
        }
        CyriVanSavedData.DivineAlignment alignment = CyriVanSavedData.get(level).getAlignment(player.getUUID()).orElse(null);
        if (alignment == null || alignment.godType() != GodType.END) {
            return;
        }

        spawnLootTable(level, player, source, ResourceKey.create(Registries.LOOT_TABLE, ResourceLocation.withDefaultNamespace("entities/enderman")));
        if (level.random.nextFloat() <= 0.05F) {
            spawnLootTable(level, player, source, ResourceKey.create(Registries.LOOT_TABLE, ResourceLocation.withDefaultNamespace("entities/shulker")));
        }
    }

    /**
     * Tries the nearest dry footing from the ring search first, then up to 24 random spots.
     * Returns false when reactive teleport is off or every try fails.
     */
    public static boolean tryWaterEscapeTeleport(ServerPlayer player) {
        if (player == null || !(player.level() instanceof ServerLevel level)) {
            return false;
        }
        if (!isReactiveTeleportEnabled(player)) {
            return false;
        }

        Vec3 dryNearby = findNearbyWaterEscapeLocation(level, player);
        if (dryNearby != null && teleportPlayer(player, dryNearby)) {
            afterWaterEscapeTeleport(player, level);
            return true;
        }

        // Each try picks a random angle and a horizontal distance from 4 to 18 blocks. For
        // example, nextDouble 0.5 gives 4 + 7 = 11 blocks. The height is the player's Y plus -8 to
        // +8, and findSafeStandLocation then scans from 6 above to 8 below that point.
        for (int attempt = 0; attempt < 24; attempt++) {
            double angle = player.getRandom().nextDouble() * Math.PI * 2.0D;
            double distance = 4.0D + player.getRandom().nextDouble() * 14.0D;
            double x = player.getX() + Math.cos(angle) * distance;
            double z = player.getZ() + Math.sin(angle) * distance;
            double y = player.getY() + player.getRandom().nextInt(17) - 8.0D;
            Vec3 destination = findSafeStandLocation(level, player, new Vec3(x, y, z));
            if (destination == null) {
                continue;
            }
            if (teleportPlayer(player, destination)) {
                afterWaterEscapeTeleport(player, level);
                return true;
            }
        }

        return false;
    }

    private static void afterWaterEscapeTeleport(ServerPlayer player, ServerLevel level) {
        if (isShulkerMorph(player)) {
            SHULKER_ANCHORS.put(player.getUUID(), createShulkerAnchor(level, shulkerBlockPosition(player)));
        }
        player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 30, 0, false, true, true), player);
    }

    /**
     * Same re-anchoring as after a water escape, for use once a void rescue has moved the player.
     */
    static void reanchorAfterVoidRescue(ServerPlayer player) {
        if (isShulkerMorph(player)) {
            SHULKER_ANCHORS.put(player.getUUID(), createShulkerAnchor(player.serverLevel(), shulkerBlockPosition(player)));
        }
    }

    /**
     * Walks square rings around the player's cell from radius 1 to 18 and returns the first
     * standable spot, so a nearer ring always wins. Per radius, the top and bottom rows are taken
     * at full width, then the side columns without their corners. For example, radius 1 checks 6
     * row cells and 2 side cells, which is all 8 neighbours.
     */
    private static Vec3 findNearbyWaterEscapeLocation(ServerLevel level, ServerPlayer player) {
        BlockPos origin = player.blockPosition();
        for (int radius = 1; radius <= WATER_ESCAPE_MAX_RADIUS; radius++) {
            for (int dx = -radius; dx <= radius; dx++) {
                Vec3 safe = findWaterEscapeOnRingColumn(level, player, origin, dx, -radius);
                if (safe != null) {
                    return safe;
                }
                safe = findWaterEscapeOnRingColumn(level, player, origin, dx, radius);
                if (safe != null) {
                    return safe;
                }
            }
            for (int dz = -radius + 1; dz <= radius - 1; dz++) {
                Vec3 safe = findWaterEscapeOnRingColumn(level, player, origin, -radius, dz);
                if (safe != null) {
                    return safe;
                }
                safe = findWaterEscapeOnRingColumn(level, player, origin, radius, dz);
                if (safe != null) {
                    return safe;
                }
            }
        }
        return null;
    }

    /**
     * Within one column the scan goes from 5 above to 5 below, so the highest standable cell is
     * chosen.
     */
    private static Vec3 findWaterEscapeOnRingColumn(ServerLevel level, ServerPlayer player, BlockPos origin, int dx, int dz) {
        int x = origin.getX() + dx;
        int z = origin.getZ() + dz;
        for (int dy = WATER_ESCAPE_VERTICAL_SCAN; dy >= -WATER_ESCAPE_VERTICAL_SCAN; dy--) {
            BlockPos feet = new BlockPos(x, origin.getY() + dy, z);
            if (canStandAt(level, player, feet)) {
                return new Vec3(feet.getX() + 0.5D, feet.getY(), feet.getZ() + 0.5D);
            }
        }

        // The heightmap gives the first free Y above the column's top motion-blocking non-leaf
        // block. That cell is accepted only if it is within 7 blocks of the player's Y and passes
        // canStandAt.
        int topY = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        BlockPos topFeet = new BlockPos(x, topY, z);
        if (Math.abs(topFeet.getY() - origin.getY()) <= WATER_ESCAPE_VERTICAL_SCAN + 2
                && canStandAt(level, player, topFeet)) {
            return new Vec3(topFeet.getX() + 0.5D, topFeet.getY(), topFeet.getZ() + 0.5D);
        }
        return null;
    }

    /**
     * Records where an End player stood when chorus fruit use began, with an expiry 80 ticks
     * later. handleChorusFruitFinish reads it.
     */
    public static void rememberChorusFruitUse(ServerPlayer player) {
        if (player == null || player.level().isClientSide) {
            return;
        }
        CyriVanSavedData.DivineAlignment alignment = CyriVanSavedData.get(player.serverLevel()).getAlignment(player.getUUID()).orElse(null);
        if (alignment == null || alignment.godType() != GodType.END) {
            return;
        }
        PENDING_CHORUS_FRUIT.put(player.getUUID(), new PendingChorusFruitState(
                player.level().dimension().location().toString(),
                player.position(),
                player.tickCount + 80
        ));
    }

    public static void handleChorusFruitFinish(ServerPlayer player) {
        if (player == null || player.level().isClientSide) {
            return;
        }
        PendingChorusFruitState pending = PENDING_CHORUS_FRUIT.remove(player.getUUID());
        if (pending != null && pending.matches(player) && pending.untilTick() > player.tickCount) {
            teleportPlayer(player, pending.position());
        }
        player.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 100, 0, false, true, true), player);
    }

    /**
     * Builds the editor's initial state from the saved End form options, the player's portal rules
     * and the stored eye colour.
     */
    public static OpenEndFormEditorPacket createOpenEndFormEditorPacket(ServerPlayer player) {
        CyriVanSavedData data = CyriVanSavedData.get(player.serverLevel());
        return new OpenEndFormEditorPacket(
                true,
                data.isEndFormBodyEnabled(player.getUUID()),
                data.isEndFormSkinEnabled(player.getUUID()),
                data.isEndFormVisionEnabled(player.getUUID()),
                data.isEndFormShulkerHeadEnabled(player.getUUID()),
                data.isEndFormEndermiteHeadEnabled(player.getUUID()),
                data.isEndReactiveTeleportEnabled(player.getUUID()),
                EndPortalRulesSavedData.get(player.serverLevel()).rules(player.getUUID()),
                false,
                data.getEndEyeColor(player.getUUID())
        );
    }

    /**
     * The form snapshot is taken before the options are written, so completeTransition can compare
     * the old form with the new one. It runs the all-player sync as its callback, and the HUD is
     * refreshed last with the same data object.
     */
    public static void saveEndForm(
            ServerPlayer player,
            boolean modeEnabled,
            boolean bodyEnabled,
            boolean skinEnabled,
            boolean visionEnabled,
            boolean shulkerHeadEnabled,
            boolean endermiteHeadEnabled,
            boolean reactiveTeleportEnabled
    ) {
        if (player == null) {
            return;
        }

        PlayerFormSnapshot formBefore = GodPlayerFormController.capture(player);
        CyriVanSavedData data = CyriVanSavedData.get(player.serverLevel());
        data.setEndFormOptions(
                player.getUUID(),
                true,
                bodyEnabled,
                skinEnabled,
                visionEnabled,
                shulkerHeadEnabled,
                endermiteHeadEnabled,
                reactiveTeleportEnabled
        );
        applyEndPassive(player);
        GodPlayerFormController.completeTransition(player, formBefore, "end-form-options", () -> syncEndFormsForAll(player.serverLevel().getServer()));
        GodPlayerStateLogic.syncHud(player, data);
    }

    /**
     * Also stores the pupil colour, but only for a player of the End faith; anyone else keeps the
     * colour already saved.
     */
    public static void saveEndForm(
            ServerPlayer player,
            boolean modeEnabled,
            boolean bodyEnabled,
            boolean skinEnabled,
            boolean visionEnabled,
            boolean shulkerHeadEnabled,
            boolean endermiteHeadEnabled,
            boolean reactiveTeleportEnabled,
            int eyeColor
    ) {
        if (player == null) {
            return;
        }
        CyriVanSavedData data = CyriVanSavedData.get(player.serverLevel());
        if (data.getGod(player.getUUID()).orElse(null) == GodType.END) {
            data.setEndEyeColor(player.getUUID(), eyeColor);
        }
        saveEndForm(player, modeEnabled, bodyEnabled, skinEnabled, visionEnabled, shulkerHeadEnabled,
                endermiteHeadEnabled, reactiveTeleportEnabled);
    }

    /**
     * Null-safe: a null data object or a null id reads as inactive.
     */
    public static boolean isEndModeActive(CyriVanSavedData data, UUID playerId) {
        return data != null && playerId != null && GodSharedLogic.isBiologicalFeatureActive(data, playerId, GodType.END);
    }

    /**
     * The selected morph defaults to the enderman id when none is stored. EndMorphProfile decides,
     * per morph, whether the saved body flag turns on the morph body.
     */
    private static boolean shouldUseEndMorphBody(CyriVanSavedData data, UUID playerId) {
        return isEndModeActive(data, playerId)
                && EndMorphProfile.isBodyEnabled(
                EndMorphMode.byId(data.getSelectedEndMorph(playerId, EndMorphMode.ENDERMAN.id())),
                data.isEndFormBodyEnabled(playerId)
        );
    }

    /**
     * Adds null guards to shouldUseEndMorphBody for callers outside this class.
     */
    public static boolean isEndBodyActive(CyriVanSavedData data, UUID playerId) {
        return data != null && playerId != null && shouldUseEndMorphBody(data, playerId);
    }

    /**
     * Vision needs both an active End mode and the saved vision flag.
     */
    public static boolean isEndVisionActive(CyriVanSavedData data, UUID playerId) {
        return data != null && playerId != null && isEndModeActive(data, playerId) && data.isEndFormVisionEnabled(playerId);
    }

    public static boolean isEndermiteMorph(Player player) {
        return isActiveEndMorph(player, EndMorphMode.ENDERMITE);
    }

    public static boolean isShulkerMorph(Player player) {
        return isActiveEndMorph(player, EndMorphMode.SHULKER);
    }

    public static boolean isEndermanMorph(Player player) {
        return isActiveEndMorph(player, EndMorphMode.ENDERMAN);
    }

    /**
     * Reads saved data from the player's current server level. A null player gives false.
     */
    public static boolean isEndMorphBodyActive(ServerPlayer player) {
        if (player == null) {
            return false;
        }
        CyriVanSavedData data = CyriVanSavedData.get(player.serverLevel());
        return shouldUseEndMorphBody(data, player.getUUID());
    }

    /**
     * Only a ServerPlayer can match, so on the client every isXMorph check returns false.
     */
    private static boolean isActiveEndMorph(Player player, EndMorphMode mode) {
        return player instanceof ServerPlayer serverPlayer
                && isEndMorphBodyActive(serverPlayer)
                && getSelectedEndMorphMode(serverPlayer) == mode;
    }

    private static Component endText(String text) {
        return Component.literal(text);
    }

    /**
     * Dimensions are refreshed every 20 ticks. Three cases follow. With no anchor, the current
     * cell gets one if any face fits, otherwise the player hops like a shulker. With an anchor
     * that no longer holds, another face on the same cell is tried before hopping. After a hop the
     * anchor is read again, because a successful candidate stores its own.
     */
    private static void maintainShulkerMorphPosition(ServerPlayer player) {
        if (player.tickCount % 20 == 0) {
            player.refreshDimensions();
        }

        UUID playerId = player.getUUID();
        ShulkerAnchorState anchor = SHULKER_ANCHORS.get(playerId);
        ServerLevel level = player.serverLevel();
        if (anchor == null) {
            BlockPos currentPos = shulkerBlockPosition(player);
            Direction face = findShulkerAttachmentFace(level, player, currentPos);
            if (face == null) {
                teleportLikeShulker(level, player);
            } else {
                anchor = new ShulkerAnchorState(currentPos.immutable(), face);
                SHULKER_ANCHORS.put(playerId, anchor);
                syncEndFormsForAll(level.getServer());
            }
        } else if (!canShulkerStayAt(level, player, anchor.position(), anchor.face())) {
            Direction face = findShulkerAttachmentFace(level, player, anchor.position());
            if (face == null) {
                teleportLikeShulker(level, player);
                anchor = SHULKER_ANCHORS.get(playerId);
            } else {
                anchor = new ShulkerAnchorState(anchor.position(), face);
                SHULKER_ANCHORS.put(playerId, anchor);
                syncEndFormsForAll(level.getServer());
            }
        }
        // If the player drifted from the anchor centre, they are snapped back. A failed snap, for
        // example when the cell is now blocked, falls back to a shulker-style hop.
        if (anchor != null) {
            Vec3 destination = shulkerAnchorDestination(anchor);
            if (player.position().distanceToSqr(destination) > SHULKER_POSITION_CORRECTION_DISTANCE_SQR
                    && !teleportShulkerPlayer(player, anchor, false)) {
                teleportLikeShulker(level, player);
            }
        }

        // Every tick, motion, fall distance and sprinting are cleared, and hurtMarked is set so
        // the zero velocity reaches the client.
        player.setDeltaMovement(Vec3.ZERO);
        player.fallDistance = 0.0F;
        player.setSprinting(false);
        player.hurtMarked = true;
        maybePlayShulkerAmbientSound(player);
    }

    /**
     * Rounds the exact position down to the block cell that holds the player's feet.
     */
    private static BlockPos shulkerBlockPosition(ServerPlayer player) {
        return BlockPos.containing(player.getX(), player.getY(), player.getZ());
    }

    /**
     * Horizontal centre of the cell at its floor, where a shulker player is placed.
     */
    private static Vec3 shulkerAnchorCenter(BlockPos pos) {
        return new Vec3(pos.getX() + 0.5D, pos.getY(), pos.getZ() + 0.5D);
    }

    private static Vec3 shulkerAnchorDestination(ShulkerAnchorState anchor) {
        return shulkerAnchorCenter(anchor.position());
    }

    /**
     * Plays only on ticks where tickCount mod 80 equals the entity id mod 80, which spreads
     * players across the period. For example, id 83 gives phase 3, so ticks 3, 83, 163 and so on
     * qualify. Even then it plays only with a 35% chance.
     */
    private static void maybePlayShulkerAmbientSound(ServerPlayer player) {
        if (player.tickCount % SHULKER_AMBIENT_SOUND_INTERVAL_TICKS != Math.floorMod(player.getId(), SHULKER_AMBIENT_SOUND_INTERVAL_TICKS)) {
            return;
        }
        if (player.getRandom().nextFloat() > 0.35F) {
            return;
        }
        player.level().playSound(
                null,
                player.blockPosition(),
                SoundEvents.SHULKER_AMBIENT,
                SoundSource.PLAYERS,
                0.45F,
                0.85F + player.getRandom().nextFloat() * 0.3F
        );
    }

    /**
     * With a null player the collision test excludes no entity. If no face fits, the anchor still
     * gets DOWN so a state always exists.
     */
    private static ShulkerAnchorState createShulkerAnchor(ServerLevel level, BlockPos pos) {
        Direction face = findShulkerAttachmentFace(level, null, pos);
        return new ShulkerAnchorState(pos.immutable(), face == null ? Direction.DOWN : face);
    }

    /**
     * A null player, or one with no stored choice, reads as ENDERMAN.
     */
    public static EndMorphMode getSelectedEndMorphMode(ServerPlayer player) {
        if (player == null) {
            return EndMorphMode.ENDERMAN;
        }
        return EndMorphMode.byId(CyriVanSavedData.get(player.serverLevel())
                .getSelectedEndMorph(player.getUUID(), EndMorphMode.ENDERMAN.id()));
    }

    /**
     * Any non-server player, including client-side ones, reads as ENDERMAN.
     */
    public static EndMorphMode getSelectedEndMorphMode(Player player) {
        return player instanceof ServerPlayer serverPlayer ? getSelectedEndMorphMode(serverPlayer) : EndMorphMode.ENDERMAN;
    }

    public static EntityDimensions getEndMorphDimensions(Player player) {
        return getEndMorphDimensions(player, player == null ? Pose.STANDING : player.getPose());
    }

    /**
     * The client side asks the client class through reflection. On the server, null means the
     * morph body is inactive for this player, and so does any player that is neither client-side
     * nor a ServerPlayer.
     */
    public static EntityDimensions getEndMorphDimensions(Player player, Pose pose) {
        if (player != null && player.level().isClientSide) {
            return getClientEndMorphDimensions(player, pose);
        }
        if (player instanceof ServerPlayer serverPlayer) {
            CyriVanSavedData data = CyriVanSavedData.get(serverPlayer.serverLevel());
            if (!shouldUseEndMorphBody(data, player.getUUID())) {
                return null;
            }
            // Followers and non-followers get different morph sizes from EndMorphProfile.
            CyriVanSavedData.DivineAlignment alignment = data.getAlignment(player.getUUID()).orElse(null);
            return EndMorphProfile.dimensions(
                    getSelectedEndMorphMode(serverPlayer),
                    isEndFollower(alignment, serverPlayer),
                    pose
            );
        }
        return null;
    }

    public static float getEndMorphEyeHeight(Player player) {
        return getEndMorphEyeHeight(player, player == null ? Pose.STANDING : player.getPose());
    }

    /**
     * When the morph body is inactive, the player's own eye height is returned. A player that is
     * neither client-side nor a ServerPlayer gives 0.
     */
    public static float getEndMorphEyeHeight(Player player, Pose pose) {
        if (player != null && player.level().isClientSide) {
            return getClientEndMorphEyeHeight(player, pose);
        }
        if (player instanceof ServerPlayer serverPlayer) {
            CyriVanSavedData data = CyriVanSavedData.get(serverPlayer.serverLevel());
            if (!shouldUseEndMorphBody(data, player.getUUID())) {
                return player.getEyeHeight();
            }
            CyriVanSavedData.DivineAlignment alignment = data.getAlignment(player.getUUID()).orElse(null);
            return EndMorphProfile.eyeHeight(
                    getSelectedEndMorphMode(serverPlayer),
                    isEndFollower(alignment, serverPlayer),
                    pose
            );
        }
        return 0.0F;
    }

    /**
     * The client class is looked up by name, so this class has no compile-time link to it. Any
     * reflective failure, or a result that is not EntityDimensions, gives null.
     */
    private static EntityDimensions getClientEndMorphDimensions(Player player, Pose pose) {
        try {
            Class<?> clientClass = Class.forName("com.cyrivan.client.CyriVanClient");
            Object value = clientClass.getMethod("getClientEndMorphDimensions", Player.class, Pose.class)
                    .invoke(null, player, pose);
            return value instanceof EntityDimensions dimensions ? dimensions : null;
        } catch (ReflectiveOperationException exception) {
            return null;
        }
    }

    /**
     * The reflective result arrives boxed as Float. Anything else, or a failed lookup, falls back
     * to the player's own eye height.
     */
    private static float getClientEndMorphEyeHeight(Player player, Pose pose) {
        try {
            Class<?> clientClass = Class.forName("com.cyrivan.client.CyriVanClient");
            Object value = clientClass.getMethod("getClientEndMorphEyeHeight", Player.class, Pose.class)
                    .invoke(null, player, pose);
            return value instanceof Float eyeHeight ? eyeHeight : player.getEyeHeight();
        } catch (ReflectiveOperationException exception) {
            return player.getEyeHeight();
        }
    }

    /**
     * Uses the role in effect in the player's current form context, not the stored alignment role.
     */
    private static boolean isEndFollower(CyriVanSavedData.DivineAlignment alignment, ServerPlayer player) {
        return alignment != null
                && GodSharedLogic.getFormContext(player, alignment).effectiveRole(alignment) == DivineRole.FOLLOWER;
    }

    /**
     * Returns false for a null player, a non-End player or a blocked change, and true otherwise,
     * even when the mode stays the same. A null mode means ENDERMAN.
     */
    public static boolean setSelectedEndMorphMode(ServerPlayer player, EndMorphMode mode, boolean announce) {
        if (player == null) {
            return false;
        }

        PlayerFormSnapshot formBefore = GodPlayerFormController.capture(player);
        EndMorphMode selected = mode == null ? EndMorphMode.ENDERMAN : mode;
        CyriVanSavedData data = CyriVanSavedData.get(player.serverLevel());
        CyriVanSavedData.DivineAlignment alignment = data.getAlignment(player.getUUID()).orElse(null);
        if (alignment == null || alignment.godType() != GodType.END) {
            return false;
        }

        EndMorphMode current = getSelectedEndMorphMode(player);
        boolean follower = alignment.role() == DivineRole.FOLLOWER;
        // The room check applies only when the morph actually changes and the new body would be
        // shown. On failure the viewer is re-synced so their client drops any predicted change.
        if (current != selected
                && isEndModeActive(data, player.getUUID())
                && EndMorphProfile.isBodyEnabled(selected, data.isEndFormBodyEnabled(player.getUUID()))
                && !canOccupyEndMorph(player, selected, follower)) {
            GodSupportLogic.showTransientPlayerMessage(player, Component.translatable("cyrivan.ability.end_shapeshift.no_room"));
            syncEndFormsForViewer(player);
            return false;
        }

        data.setSelectedEndMorph(player.getUUID(), selected.id());
        // The shulker anchor starts at the cell holding the point 0.05 above the bottom of the
        // bounding box, which is the cell the feet are in, even on a slab.
        if (selected == EndMorphMode.SHULKER) {
            SHULKER_ANCHORS.put(player.getUUID(), createShulkerAnchor(
                    player.serverLevel(),
                    BlockPos.containing(
                            player.getX(),
                            player.getBoundingBox().minY + 0.05D,
                            player.getZ()
                    )
            ));
        } else {
            // Leaving shulker form drops the anchor, target and open flag, so a later shulker
            // selection starts clean.
            SHULKER_ANCHORS.remove(player.getUUID());
            SHULKER_TARGETS.remove(player.getUUID());
            SHULKER_OPEN.remove(player.getUUID());
        }
        GodPlayerFormController.completeTransition(player, formBefore, "end-morph-selection", () -> syncEndFormsForAll(player.serverLevel().getServer()));

        if (announce) {
            GodSupportLogic.showTransientPlayerMessage(
                    player,
                    Component.translatable(getEndMorphSelectionHintKey(selected), Component.translatable(selected.translationKey()))
            );
        }
        GodPlayerStateLogic.syncHud(player, data);
        return true;
    }

    /**
     * Builds the new morph's box at the player's feet and shrinks it by 1e-5, so boxes that merely
     * touch blocks do not count as colliding.
     */
    private static boolean canOccupyEndMorph(ServerPlayer player, EndMorphMode mode, boolean follower) {
        AABB targetBox = EndMorphProfile.dimensions(mode, follower)
                .makeBoundingBox(player.position())
                .deflate(1.0E-5D);
        return player.serverLevel().noCollision(player, targetBox);
    }

    /**
     * The switch covers each EndMorphMode, so no default branch is needed.
     */
    private static String getEndMorphSelectionHintKey(EndMorphMode selected) {
        return switch (selected) {
            case ENDERMAN -> "cyrivan.ability.end_shapeshift.selected_enderman_hint";
            case SHULKER -> "cyrivan.ability.end_shapeshift.selected_shulker_hint";
            case ENDERMITE -> "cyrivan.ability.end_shapeshift.selected_endermite_hint";
        };
    }

    /**
     * Builds one entry for every player in the assignment map, whatever their god and whether or
     * not they are online. The shulker face and open flag come from the live maps, and the rest
     * comes from saved data.
     */
    public static void syncEndFormsForViewer(ServerPlayer viewer) {
        if (viewer == null) {
            return;
        }

        CyriVanSavedData data = CyriVanSavedData.get(viewer.serverLevel());
        List<EndFormSyncPacket.Entry> entries = new ArrayList<>();
        for (Map.Entry<UUID, CyriVanSavedData.DivineAlignment> entry : data.assignmentsView().entrySet()) {
            UUID playerId = entry.getKey();
            entries.add(new EndFormSyncPacket.Entry(
                    playerId,
                    data.getSelectedEndMorph(playerId, EndMorphMode.ENDERMAN.id()),
                    getShulkerFaceId(playerId),
                    Boolean.TRUE.equals(SHULKER_OPEN.get(playerId)),
                    true,
                    data.isEndFormBodyEnabled(playerId),
                    data.isEndFormSkinEnabled(playerId),
                    data.isEndFormVisionEnabled(playerId),
                    data.isEndFormShulkerHeadEnabled(playerId),
                    data.isEndFormEndermiteHeadEnabled(playerId),
                    data.isEndReactiveTeleportEnabled(playerId),
                    GodSharedLogic.isBiologicalFeatureActive(data, playerId, GodType.END),
                    entry.getValue().role() == DivineRole.FOLLOWER,
                    data.getEndEyeColor(playerId)
            ));
        }

        CyriVanNetwork.sendToPlayer(viewer, new EndFormSyncPacket(entries));
    }

    /**
     * Each online player gets a full packet, so the work grows with online players times assigned
     * players.
     */
    public static void syncEndFormsForAll(MinecraftServer server) {
        if (server == null) {
            return;
        }
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            syncEndFormsForViewer(player);
        }
    }

    private static int activateEndTeleport(ServerPlayer player, CyriVanSavedData.DivineAlignment alignment) {
        if (alignment.godType() != GodType.END) {
            GodSupportLogic.showTransientPlayerMessage(player, Component.translatable("cyrivan.ability.wrong_god", GodType.END.displayName()));
            return 0;
        }
        if (!(player.level() instanceof ServerLevel level)) {
            return 0;
        }
        // Sneaking while the End faith age is active tries the altar network first. A result of -1
        // means no source altar is nearby, so the normal blink runs. A result of 0 or 1 ends the
        // ability there.
        if (player.isShiftKeyDown() && FaithAgeLogic.isActive(level, GodType.END)) {
            int networkResult = tryEndAltarNetworkTeleport(player);
            if (networkResult >= 0) {
                return networkResult;
            }
        }

        boolean success;
        // Shulker form hops like a shulker. Otherwise a living target in reach gets a blink behind
        // it, and with no target the player blinks along their gaze.
        if (isShulkerMorph(player)) {
            success = teleportLikeShulker(level, player);
        } else {
            LivingEntity target = GodCombatLogic.findTargetedLivingEntity(
                    player,
                    GodConfig.endTeleportRange(END_TELEPORT_RANGE),
                    living -> living.isAlive() && living != player
            );
            if (target != null) {
                success = teleportBehindTarget(level, player, target);
            } else {
                success = teleportToLookTarget(level, player);
            }
        }
        if (!success) {
            GodSupportLogic.showTransientPlayerMessage(player, endText("The void refuses that jump."));
            return 0;
        }
        GodSupportLogic.showTransientPlayerMessage(player, endText("Space tears open and folds you elsewhere."));
        return 1;
    }

    /**
     * Returns 1 on success, 0 on failure after a source altar was found or inside a rift passage,
     * and -1 only when no usable source altar is near.
     */
    private static int tryEndAltarNetworkTeleport(ServerPlayer player) {
        if (EndSpatialRiftLogic.isInPassage(player)) {
            return 0;
        }
        CyriVanSavedData data = CyriVanSavedData.get(player.serverLevel());
        String currentDimension = player.serverLevel().dimension().location().toString();
        // An altar is usable only if End intelligence marks it active and under End faith control.
        Set<UUID> knownEndAltars = data.altarIntelligenceView(GodType.END).values().stream()
                .filter(CyriVanSavedData.AltarIntel::active)
                .filter(intel -> intel.controllingFaith() == GodType.END)
                .map(CyriVanSavedData.AltarIntel::altarId)
                .collect(Collectors.toUnmodifiableSet());
        // The source is the nearest usable End altar in the player's dimension whose centre is
        // within 6 blocks.
        CyriVanSavedData.ChurchAltarRecord source = data.churchAltarsView().values().stream()
                .filter(altar -> altar.godType() == GodType.END)
                .filter(altar -> knownEndAltars.contains(altar.altarId()))
                .filter(altar -> altar.dimension().equals(currentDimension))
                .filter(altar -> altar.pos().distToCenterSqr(player.position()) <= END_ALTAR_NETWORK_USE_RANGE_SQR)
                .min(Comparator.comparingDouble(altar -> altar.pos().distToCenterSqr(player.position())))
                .orElse(null);
        if (source == null) {
            return -1;
        }

        // The destination can be any other usable End altar, including one in another dimension;
        // endAltarDestinationOrder picks between them.
        var destination = data.churchAltarsView().values().stream()
                .filter(altar -> altar.godType() == GodType.END)
                .filter(altar -> knownEndAltars.contains(altar.altarId()))
                .filter(altar -> !sameAltar(altar, source))
                .min(endAltarDestinationOrder(source))
                .orElse(null);
        if (destination == null) {
            GodSupportLogic.showTransientPlayerMessage(player, Component.translatable("cyrivan.age.end.no_destination"));
            return 0;
        }

        ResourceLocation dimensionId = ResourceLocation.tryParse(destination.dimension());
        if (dimensionId == null) {
            return 0;
        }
        ServerLevel targetLevel = player.serverLevel().getServer().getLevel(ResourceKey.create(Registries.DIMENSION, dimensionId));
        if (targetLevel == null) {
            GodSupportLogic.showTransientPlayerMessage(player, Component.translatable("cyrivan.age.end.destination_unavailable"));
            return 0;
        }

        // Loading the destination chunk first lets the safety search read real blocks there.
        targetLevel.getChunk(destination.pos());
        // The search starts on top of the altar block and settles downward from there.
        Vec3 safe = findSafeEndBlinkLocation(targetLevel, player, Vec3.atBottomCenterOf(destination.pos().above()));
        if (safe == null) {
            GodSupportLogic.showTransientPlayerMessage(player, Component.translatable("cyrivan.age.end.destination_blocked"));
            return 0;
        }

        ServerLevel sourceLevel = player.serverLevel();
        Vec3 departure = player.position().add(0.0D, player.getBbHeight() * 0.5D, 0.0D);
        sourceLevel.playSound(null, player.blockPosition(), SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS, 1.0F, 0.65F);
        GodEvents.broadcastServerParticles(sourceLevel, ParticleTypes.REVERSE_PORTAL, departure.x, departure.y, departure.z, 42, 0.45D, 0.70D, 0.45D, 0.08D);

        // The level-taking teleportTo overload lets the move cross dimensions while keeping the
        // player's facing.
        player.teleportTo(targetLevel, safe.x, safe.y, safe.z, player.getYRot(), player.getXRot());
        player.fallDistance = 0.0F;
        player.setDeltaMovement(Vec3.ZERO);
        player.hurtMarked = true;
        targetLevel.playSound(null, player.blockPosition(), SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS, 1.0F, 0.75F);
        GodEvents.broadcastServerParticles(targetLevel, ParticleTypes.PORTAL, safe.x, safe.y + player.getBbHeight() * 0.5D, safe.z, 50, 0.45D, 0.70D, 0.45D, 0.12D);
        GodSupportLogic.showTransientPlayerMessage(player, Component.translatable("cyrivan.age.end.altar_fold"));
        return 1;
    }

    /**
     * Altars in the source's dimension come first, nearest first. Altars elsewhere are ordered by
     * dimension id and then x, y, z, so the choice is stable. For example, a source in one
     * dimension with one altar 100 blocks away there and one in another dimension picks the nearby
     * same-dimension altar.
     */
    private static Comparator<CyriVanSavedData.ChurchAltarRecord> endAltarDestinationOrder(CyriVanSavedData.ChurchAltarRecord source) {
        return Comparator
                .comparingInt((CyriVanSavedData.ChurchAltarRecord altar) -> altar.dimension().equals(source.dimension()) ? 0 : 1)
                .thenComparingDouble(altar -> altar.dimension().equals(source.dimension()) ? altar.pos().distSqr(source.pos()) : 0.0D)
                .thenComparing(CyriVanSavedData.ChurchAltarRecord::dimension)
                .thenComparingInt(altar -> altar.pos().getX())
                .thenComparingInt(altar -> altar.pos().getY())
                .thenComparingInt(altar -> altar.pos().getZ());
    }

    /**
     * Two records count as the same altar when they share a dimension and a block position; the
     * altar id is not compared.
     */
    private static boolean sameAltar(CyriVanSavedData.ChurchAltarRecord first, CyriVanSavedData.ChurchAltarRecord second) {
        return first.dimension().equals(second.dimension()) && first.pos().equals(second.pos());
    }

    /**
     * Moves to the next morph in EndMorphMode's cycle and announces it. The result is 0 if the
     * change was refused.
     */
    private static int activateEndShapeshift(ServerPlayer player, CyriVanSavedData.DivineAlignment alignment) {
        if (alignment.godType() != GodType.END) {
            GodSupportLogic.showTransientPlayerMessage(player, Component.translatable("cyrivan.ability.wrong_god", GodType.END.displayName()));
            return 0;
        }

        EndMorphMode nextMode = getSelectedEndMorphMode(player).next();
        return setSelectedEndMorphMode(player, nextMode, true) ? 1 : 0;
    }

    /**
     * Needs shulker form and a living target: the one under the gaze, or else the locked one. The
     * target lock and open shell are stored and synced before the bullet spawns, so clients show
     * the shell open as it fires.
     */
    private static int activateShulkerBullet(ServerPlayer player, CyriVanSavedData.DivineAlignment alignment) {
        if (alignment.godType() != GodType.END) {
            GodSupportLogic.showTransientPlayerMessage(player, Component.translatable("cyrivan.ability.wrong_god", GodType.END.displayName()));
            return 0;
        }
        if (!isShulkerMorph(player)) {
            GodSupportLogic.showTransientPlayerMessage(player, endText("Only your Shulker form can release shulker bullets."));
            return 0;
        }
        if (!(player.level() instanceof ServerLevel level)) {
            return 0;
        }

        LivingEntity target = resolveShulkerTarget(player);
        if (target == null) {
            GodSupportLogic.showTransientPlayerMessage(player, endText("Fix your gaze on a living target to release a shulker bullet."));
            return 0;
        }

        SHULKER_TARGETS.put(player.getUUID(), target.getUUID());
        SHULKER_OPEN.put(player.getUUID(), true);
        syncEndFormsForAll(player.serverLevel().getServer());

        Vec3 look = player.getLookAngle().normalize();
        ShulkerBullet bullet = new ShulkerBullet(level, player, target, Direction.Axis.Y);
        // The bullet starts 0.75 blocks ahead of the eyes along the look vector.
        Vec3 spawn = player.getEyePosition().add(look.scale(0.75D));
        bullet.setPos(spawn.x, spawn.y, spawn.z);

        if (!level.addFreshEntity(bullet)) {
            return 0;
        }

        level.playSound(null, player.blockPosition(), SoundEvents.SHULKER_SHOOT, SoundSource.PLAYERS, 1.0F, 1.0F);
        GodSupportLogic.showTransientPlayerMessage(player, endText("You release a seeking shulker bullet."));
        return 1;
    }

    /**
     * Uses the same dimension and deadline checks as the tick expiry, so an anchor that
     * tickEndState has not yet removed is still rejected once stale.
     */
    public static boolean hasActiveVoidAnchor(ServerPlayer player) {
        VoidAnchorState anchor = VOID_ANCHORS.get(player.getUUID());
        return anchor != null && anchor.matches(player) && anchor.untilTick() > player.tickCount;
    }

    /**
     * The first use pins an anchor for 900 ticks and returns 1. A later use while it is active
     * returns the player to it, consumes it and returns 2. If no safe spot is found near the
     * anchor, it stays in place for another try.
     */
    private static int activateVoidAnchor(ServerPlayer player, CyriVanSavedData.DivineAlignment alignment) {
        if (alignment.godType() != GodType.END) {
            GodSupportLogic.showTransientPlayerMessage(player, Component.translatable("cyrivan.ability.wrong_god", GodType.END.displayName()));
            return 0;
        }
        if (isShulkerMorph(player)) {
            GodSupportLogic.showTransientPlayerMessage(player, endText("Shulker form trades its anchor away for bullets."));
            return 0;
        }
        if (!(player.level() instanceof ServerLevel level)) {
            return 0;
        }

        UUID playerId = player.getUUID();
        VoidAnchorState existing = VOID_ANCHORS.get(playerId);
        if (hasActiveVoidAnchor(player)) {
            Vec3 anchorPos = existing.position();
            // The anchor point is settled downward onto solid ground, so an anchor set in mid-air
            // returns the player to the floor below it.
            Vec3 safe = findSafeEndBlinkLocation(level, player, anchorPos);
            if (safe != null && teleportPlayer(player, safe)) {
                spawnVoidAnchorBurst(level, anchorPos);
                VOID_ANCHORS.remove(playerId);
                GodSupportLogic.showTransientPlayerMessage(player, endText("Your void anchor snaps you back."));
                return 2;
            }
            GodSupportLogic.showTransientPlayerMessage(player, endText("Your anchor cannot pull you there safely."));
            return 0;
        }

        VOID_ANCHORS.put(playerId, new VoidAnchorState(player.level().dimension().location().toString(), player.position(), player.tickCount + VOID_ANCHOR_LIFETIME_TICKS));
        level.playSound(null, player.blockPosition(), SoundEvents.RESPAWN_ANCHOR_SET_SPAWN, SoundSource.PLAYERS, 0.8F, 1.2F);
        GodSupportLogic.showTransientPlayerMessage(player, endText("You pin a void anchor to reality."));
        return 1;
    }

    /**
     * Only the End god itself, not a follower, can forge essence.
     */
    private static int activateForgeEndEssence(ServerPlayer player, CyriVanSavedData.DivineAlignment alignment) {
        if (alignment.godType() != GodType.END || alignment.role() != DivineRole.GOD) {
            GodSupportLogic.showTransientPlayerMessage(player, Component.translatable("cyrivan.ability.wrong_god", GodType.END.displayName()));
            return 0;
        }
        GodSupportLogic.giveEssenceToPlayer(player, new ItemStack(GodItems.END_ESSENCE.get()), "cyrivan.ability.forge_end_essence");
        return 1;
    }

    /**
     * Up to 16 random spots are tried, with x and z within ±8 blocks and Y from -2 to +5 blocks
     * (nextInt(8) - 2). The cooldown and the deflection happen only after a spot is reached.
     */
    private static boolean tryProjectileTeleport(ServerPlayer player, Projectile projectile, DamageSource source) {
        if (!isReactiveTeleportEnabled(player)) {
            return false;
        }
        Integer cooldownUntil = PROJECTILE_DODGE_COOLDOWN.get(player.getUUID());
        if (cooldownUntil != null && cooldownUntil > player.tickCount) {
            return false;
        }

        for (int attempt = 0; attempt < 16; attempt++) {
            double x = player.getX() + (player.getRandom().nextDouble() - 0.5D) * 16.0D;
            double y = player.getY() + (player.getRandom().nextInt(8) - 2);
            double z = player.getZ() + (player.getRandom().nextDouble() - 0.5D) * 16.0D;
            Vec3 safe = findSafeEndBlinkLocation((ServerLevel) player.level(), player, new Vec3(x, y, z));
            if (safe == null) {
                continue;
            }
            if (!isSafeReactiveDodgeDestination(player, safe)) {
                continue;
            }
            if (teleportPlayer(player, safe)) {
                PROJECTILE_DODGE_COOLDOWN.put(player.getUUID(), player.tickCount + PROJECTILE_DODGE_COOLDOWN_TICKS);
                deflectProjectileAfterEndDodge(player, projectile);
                return true;
            }
        }
        return false;
    }

    /**
     * Refuses spots more than 0.55 below the current feet. For example, with feet at 64 a
     * destination at 63.45 is allowed but a one-block drop to 63 is not.
     */
    private static boolean isSafeReactiveDodgeDestination(ServerPlayer player, Vec3 destination) {
        return destination.y >= player.getBoundingBox().minY - 0.55D;
    }

    /**
     * The projectile is sent away from the player's centre at its current speed, but never slower
     * than 0.35. If it sits at the centre it keeps its own heading, and if it is also still it is
     * sent opposite the player's gaze. Gravity is turned back on.
     */
    private static void deflectProjectileAfterEndDodge(ServerPlayer player, Projectile projectile) {
        if (projectile == null || projectile.isRemoved()) {
            return;
        }

        Vec3 motion = projectile.getDeltaMovement();
        double speed = Math.max(0.35D, motion.length());
        Vec3 away = projectile.position().subtract(player.position().add(0.0D, player.getBbHeight() * 0.5D, 0.0D));
        Vec3 direction;
        if (away.lengthSqr() > 1.0E-4D) {
            direction = away.normalize();
        } else if (motion.lengthSqr() > 1.0E-4D) {
            direction = motion.normalize();
        } else {
            direction = player.getLookAngle().reverse();
        }

        projectile.setDeltaMovement(direction.scale(speed));
        projectile.setNoGravity(false);
        projectile.hasImpulse = true;
        projectile.hurtMarked = true;
    }

    /**
     * Aims 1.5 blocks behind the target along its horizontal facing and 0.1 above its feet. A
     * target looking straight up or down has no horizontal facing, so +Z is used.
     */
    private static boolean teleportBehindTarget(ServerLevel level, ServerPlayer player, LivingEntity target) {
        Vec3 look = target.getLookAngle();
        Vec3 horizontal = new Vec3(look.x, 0.0D, look.z);
        if (horizontal.lengthSqr() < 1.0E-4D) {
            horizontal = new Vec3(0.0D, 0.0D, 1.0D);
        } else {
            horizontal = horizontal.normalize();
        }

        Vec3 desired = target.position().subtract(horizontal.scale(TARGET_BLINK_BEHIND_DISTANCE)).add(0.0D, TARGET_BLINK_HEIGHT, 0.0D);
        Vec3 safe = findSafeEndBlinkLocation(level, player, desired);
        if (safe != null && teleportPlayer(player, safe)) {
            player.lookAt(EntityAnchorArgument.Anchor.EYES, target.getEyePosition());
            return true;
        }
        return false;
    }

    /**
     * The ray stops at blocks and at any fluid.
     */
    private static boolean teleportToLookTarget(ServerLevel level, ServerPlayer player) {
        Vec3 start = player.getEyePosition();
        Vec3 end = start.add(player.getLookAngle().scale(GodConfig.endTeleportRange(END_TELEPORT_RANGE)));
        BlockHitResult hit = level.clip(new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY, player));

        // Hitting the side of a block first tries the top of that block, so aiming at a wall or
        // ledge lands on it rather than against it.
        if (hit.getType() == HitResult.Type.BLOCK && hit.getDirection().getAxis().isHorizontal()) {
            Vec3 ledgeTop = Vec3.atBottomCenterOf(hit.getBlockPos().above());
            Vec3 safeLedgeTop = findSafeEndBlinkLocation(level, player, ledgeTop);
            if (safeLedgeTop != null) {
                return teleportPlayer(player, safeLedgeTop);
            }
        }

        // Otherwise the blink aims at the hit point plus 0.1, or at the ray's end if nothing was
        // hit, and then settles downward.
        Vec3 desired = hit.getType() == HitResult.Type.BLOCK ? hit.getLocation().add(0.0D, TARGET_BLINK_HEIGHT, 0.0D) : end;
        Vec3 safe = findSafeEndBlinkLocation(level, player, desired);
        return safe != null && teleportPlayer(player, safe);
    }

    /**
     * Gaze-based candidates are tried first. When the gaze hit a wall side and none of those fit,
     * it stops there rather than hopping somewhere random. Otherwise up to 12 weighted random
     * cells are tried.
     */
    private static boolean teleportLikeShulker(ServerLevel level, ServerPlayer player) {
        if (EndSpatialRiftLogic.isInPassage(player)) {
            return false;
        }
        player.refreshDimensions();
        BlockPos origin = shulkerBlockPosition(player);
        Vec3 look = player.getLookAngle();
        TargetedShulkerCandidates targetedCandidates = getTargetedShulkerTeleportCandidates(level, player, look);
        for (ShulkerAnchorState candidate : targetedCandidates) {
            if (tryTeleportToShulkerCandidate(level, player, candidate)) {
                return true;
            }
        }
        if (targetedCandidates.sideTarget()) {
            return false;
        }

        for (int attempt = 0; attempt < SHULKER_TELEPORT_ATTEMPTS; attempt++) {
            BlockPos candidate = getWeightedShulkerTeleportCandidate(player, origin, look, attempt);
            if (tryTeleportToShulkerCandidate(level, player, candidate)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Casts 8 blocks along the gaze, ignoring fluids. The first candidate is the cell in front of
     * the hit face, clinging back to it. For a wall, the four cells beside it (up, down, left,
     * right) cling to the same wall. For a floor or ceiling, the cell above the block, clinging
     * down, and all six neighbours of the hit block are added. Record equality removes duplicates.
     */
    private static TargetedShulkerCandidates getTargetedShulkerTeleportCandidates(ServerLevel level, ServerPlayer player, Vec3 look) {
        Vec3 start = player.getEyePosition();
        Vec3 end = start.add(look.scale(SHULKER_TELEPORT_RANGE));
        BlockHitResult hit = level.clip(new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        if (hit.getType() != HitResult.Type.BLOCK) {
            return new TargetedShulkerCandidates(List.of(), false);
        }

        BlockPos hitPos = hit.getBlockPos();
        List<ShulkerAnchorState> candidates = new ArrayList<>();
        Direction clickedFace = hit.getDirection();
        candidates.add(new ShulkerAnchorState(hitPos.relative(clickedFace).immutable(), clickedFace.getOpposite()));
        boolean sideTarget = clickedFace.getAxis().isHorizontal();
        if (sideTarget) {
            for (Direction offset : new Direction[]{Direction.UP, Direction.DOWN, clickedFace.getClockWise(), clickedFace.getCounterClockWise()}) {
                BlockPos adjacent = hitPos.relative(clickedFace).relative(offset);
                ShulkerAnchorState anchor = new ShulkerAnchorState(adjacent.immutable(), clickedFace.getOpposite());
                if (!candidates.contains(anchor)) {
                    candidates.add(anchor);
                }
            }
        } else {
            candidates.add(new ShulkerAnchorState(hitPos.above().immutable(), Direction.DOWN));
            for (Direction direction : Direction.values()) {
                BlockPos adjacent = hitPos.relative(direction);
                ShulkerAnchorState anchor = new ShulkerAnchorState(adjacent.immutable(), direction.getOpposite());
                if (!candidates.contains(anchor)) {
                    candidates.add(anchor);
                }
            }
        }
        return new TargetedShulkerCandidates(candidates, sideTarget);
    }

    /**
     * Uses the first face that fits in Direction.values() order, so a floor is preferred over a
     * ceiling or walls.
     */
    private static boolean tryTeleportToShulkerCandidate(ServerLevel level, ServerPlayer player, BlockPos candidate) {
        Direction face = findShulkerAttachmentFace(level, player, candidate);
        return face != null && tryTeleportToShulkerCandidate(level, player, new ShulkerAnchorState(candidate.immutable(), face));
    }

    /**
     * The cell must be above the world's bottom, empty, inside the world border, free of colliding
     * entities and blocks, and able to hold the shell.
     */
    private static boolean tryTeleportToShulkerCandidate(ServerLevel level, ServerPlayer player, ShulkerAnchorState anchor) {
        BlockPos candidate = anchor.position();
        if (candidate.getY() <= level.getMinBuildHeight()) {
            return false;
        }
        if (!level.isEmptyBlock(candidate) || !level.getWorldBorder().isWithinBounds(candidate)) {
            return false;
        }

        AABB candidateBox = new AABB(candidate).deflate(1.0E-6D);
        if (!level.noCollision(player, candidateBox)) {
            return false;
        }

        if (!canSafelyPlaceShulkerPlayer(level, player, anchor)) {
            return false;
        }

        // The anchor and the cooldown are stored before the move. A failed move removes the anchor
        // only if it is still this one, but the cooldown stays.
        SHULKER_ANCHORS.put(player.getUUID(), anchor);
        SHULKER_REACTIVE_TELEPORT_COOLDOWN.put(player.getUUID(), player.tickCount + SHULKER_REACTIVE_TELEPORT_COOLDOWN_TICKS);
        if (!teleportShulkerPlayer(player, anchor, true)) {
            SHULKER_ANCHORS.remove(player.getUUID(), anchor);
            return false;
        }
        syncEndFormsForAll(level.getServer());
        return true;
    }

    /**
     * Attempts 0, 4 and 8 pick a uniform cell within ±8 on each axis. The other attempts aim along
     * the gaze with bias = (attempt + 1) / 12: the aimed distance grows from 2 to 8 while the
     * random spread shrinks from 8 to 2 and is scaled by 1 - bias/2. For example, attempt 5 gives
     * bias 0.5, an aim of 5 blocks and a spread of ±5 scaled by 0.75. Each offset is clamped to
     * ±8.
     */
    private static BlockPos getWeightedShulkerTeleportCandidate(ServerPlayer player, BlockPos origin, Vec3 look, int attempt) {
        if (attempt % 4 == 0) {
            return origin.offset(
                    Mth.randomBetweenInclusive(player.getRandom(), -8, 8),
                    Mth.randomBetweenInclusive(player.getRandom(), -8, 8),
                    Mth.randomBetweenInclusive(player.getRandom(), -8, 8)
            );
        }

        Vec3 direction = look.lengthSqr() < 1.0E-4D ? new Vec3(0.0D, 0.0D, 1.0D) : look.normalize();
        double bias = (attempt + 1.0D) / SHULKER_TELEPORT_ATTEMPTS;
        double aimedDistance = Mth.lerp(bias, 2.0D, SHULKER_TELEPORT_RANGE);
        double randomRange = Mth.lerp(bias, SHULKER_TELEPORT_RANGE, 2.0D);
        double randomX = Mth.randomBetween(player.getRandom(), (float) -randomRange, (float) randomRange);
        double randomY = Mth.randomBetween(player.getRandom(), (float) -randomRange, (float) randomRange);
        double randomZ = Mth.randomBetween(player.getRandom(), (float) -randomRange, (float) randomRange);

        int dx = Mth.clamp(Mth.floor(direction.x * aimedDistance + randomX * (1.0D - bias * 0.5D)), -8, 8);
        int dy = Mth.clamp(Mth.floor(direction.y * aimedDistance + randomY * (1.0D - bias * 0.5D)), -8, 8);
        int dz = Mth.clamp(Mth.floor(direction.z * aimedDistance + randomZ * (1.0D - bias * 0.5D)), -8, 8);
        return origin.offset(dx, dy, dz);
    }

    /**
     * Checks the placement again at move time, refreshes dimensions before and after the move, and
     * returns whether the player's box is free afterwards. With effects on, the sound plays at the
     * old spot and again at the new one.
     */
    private static boolean teleportShulkerPlayer(ServerPlayer player, ShulkerAnchorState anchor, boolean playEffects) {
        if (EndSpatialRiftLogic.isInPassage(player)) {
            return false;
        }
        player.refreshDimensions();
        Vec3 destination = shulkerAnchorDestination(anchor);
        ServerLevel level = player.serverLevel();
        if (!canSafelyPlaceShulkerPlayer(level, player, anchor)) {
            return false;
        }

        if (playEffects) {
            level.playSound(null, player.blockPosition(), SoundEvents.SHULKER_TELEPORT, SoundSource.PLAYERS, 1.0F, 1.0F);
        }
        player.teleportTo(destination.x, destination.y, destination.z);
        player.refreshDimensions();
        player.fallDistance = 0.0F;
        player.setDeltaMovement(Vec3.ZERO);
        player.hurtMarked = true;
        if (playEffects) {
            level.playSound(null, player.blockPosition(), SoundEvents.SHULKER_TELEPORT, SoundSource.PLAYERS, 1.0F, 1.0F);
        }
        return level.noCollision(player);
    }

    /**
     * A target under the gaze within 24 blocks replaces the lock. With none, the old lock stays
     * only while getLockedShulkerTarget still accepts it; that call also removes an invalid lock.
     */
    private static void updateShulkerTarget(ServerPlayer player) {
        LivingEntity targeted = GodCombatLogic.findTargetedLivingEntity(
                player,
                24.0D,
                living -> living.isAlive() && living != player
        );
        if (targeted != null) {
            SHULKER_TARGETS.put(player.getUUID(), targeted.getUUID());
            return;
        }

        if (getLockedShulkerTarget(player) == null) {
            SHULKER_TARGETS.remove(player.getUUID());
        }
    }

    /**
     * Same choice as updateShulkerTarget, but returns the entity for firing. It is null when
     * neither the gaze nor the lock gives a target.
     */
    private static LivingEntity resolveShulkerTarget(ServerPlayer player) {
        LivingEntity targeted = GodCombatLogic.findTargetedLivingEntity(
                player,
                24.0D,
                living -> living.isAlive() && living != player
        );
        if (targeted != null) {
            SHULKER_TARGETS.put(player.getUUID(), targeted.getUUID());
            return targeted;
        }

        return getLockedShulkerTarget(player);
    }

    /**
     * The lock is dropped and null returned if the entity is gone, dead, the player, in another
     * level, or more than 24 blocks away (squared distance over 576).
     */
    private static LivingEntity getLockedShulkerTarget(ServerPlayer player) {
        UUID targetId = SHULKER_TARGETS.get(player.getUUID());
        if (targetId == null) {
            return null;
        }

        Entity entity = player.serverLevel().getEntity(targetId);
        if (!(entity instanceof LivingEntity living) || !living.isAlive() || living == player || living.level() != player.level()) {
            SHULKER_TARGETS.remove(player.getUUID());
            return null;
        }
        if (player.distanceToSqr(living) > 24.0D * 24.0D) {
            SHULKER_TARGETS.remove(player.getUUID());
            return null;
        }
        return living;
    }

    /**
     * The shell should be open while a locked target exists and the bullet ability is off
     * cooldown. The sound and the all-player sync happen only when the state changes, not every
     * tick.
     */
    private static void updateShulkerOpenState(ServerPlayer player) {
        boolean shouldOpen = isShulkerMorph(player)
                && getLockedShulkerTarget(player) != null
                && GodSupportLogic.getRemainingCooldownTicks(player, GodAbility.SHULKER_BULLET) <= 0;
        Boolean current = SHULKER_OPEN.get(player.getUUID());
        boolean isOpen = Boolean.TRUE.equals(current);
        if (isOpen == shouldOpen) {
            return;
        }

        if (shouldOpen) {
            SHULKER_OPEN.put(player.getUUID(), true);
            player.level().playSound(null, player.blockPosition(), SoundEvents.SHULKER_OPEN, SoundSource.PLAYERS, 0.8F, 1.0F);
        } else {
            SHULKER_OPEN.remove(player.getUUID());
            player.level().playSound(null, player.blockPosition(), SoundEvents.SHULKER_CLOSE, SoundSource.PLAYERS, 0.8F, 1.0F);
        }
        syncEndFormsForAll(player.serverLevel().getServer());
    }

    /**
     * Respects the 40-tick shulker cooldown, then hops on only a quarter of the qualifying hits.
     */
    private static void tryReactiveShulkerTeleport(ServerPlayer player) {
        if (!isReactiveTeleportEnabled(player)) {
            return;
        }
        Integer cooldownUntil = SHULKER_REACTIVE_TELEPORT_COOLDOWN.get(player.getUUID());
        if (cooldownUntil != null && cooldownUntil > player.tickCount) {
            return;
        }
        if (player.getRandom().nextFloat() > 0.25F) {
            return;
        }
        teleportLikeShulker(player.serverLevel(), player);
    }

    /**
     * Always false inside a rift passage; otherwise the saved per-player setting decides.
     */
    public static boolean isReactiveTeleportEnabled(ServerPlayer player) {
        if (EndSpatialRiftLogic.isInPassage(player)) {
            return false;
        }
        return player == null
                || !(player.level() instanceof ServerLevel level)
                || CyriVanSavedData.get(level).isEndReactiveTeleportEnabled(player.getUUID());
    }

    /**
     * Does no safety check: callers must pass a validated destination. It returns true unless the
     * player is in a rift passage. Sounds play at both ends, and particles trace from the body
     * centre before the move to the body centre after it.
     */
    static boolean teleportPlayer(ServerPlayer player, Vec3 destination) {
        if (EndSpatialRiftLogic.isInPassage(player)) {
            return false;
        }
        Vec3 start = player.position().add(0.0D, player.getBbHeight() * 0.5D, 0.0D);
        ServerLevel level = (ServerLevel) player.level();
        level.playSound(null, player.blockPosition(), SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS, 1.0F, 1.0F);
        player.teleportTo(destination.x, destination.y, destination.z);
        player.fallDistance = 0.0F;
        player.setDeltaMovement(Vec3.ZERO);
        player.hurtMarked = true;
        Vec3 end = player.position().add(0.0D, player.getBbHeight() * 0.5D, 0.0D);
        level.playSound(null, player.blockPosition(), SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS, 1.0F, 1.0F);
        spawnEndTeleportParticles(level, start, end);
        return true;
    }

    /**
     * Bursts play at both ends, and a thin trail sits at 1/7 through 6/7 of the path, six points
     * in all.
     */
    private static void spawnEndTeleportParticles(ServerLevel level, Vec3 start, Vec3 end) {
        GodEvents.broadcastServerParticles(level, ParticleTypes.PORTAL, start.x, start.y, start.z, 32, 0.35D, 0.55D, 0.35D, 0.18D);
        GodEvents.broadcastServerParticles(level, ParticleTypes.REVERSE_PORTAL, start.x, start.y, start.z, 10, 0.20D, 0.35D, 0.20D, 0.02D);
        GodEvents.broadcastServerParticles(level, ParticleTypes.PORTAL, end.x, end.y, end.z, 40, 0.35D, 0.60D, 0.35D, 0.22D);
        GodEvents.broadcastServerParticles(level, ParticleTypes.REVERSE_PORTAL, end.x, end.y, end.z, 14, 0.22D, 0.40D, 0.22D, 0.025D);

        Vec3 delta = end.subtract(start);
        for (int i = 1; i <= 6; i++) {
            double progress = i / 7.0D;
            Vec3 point = start.add(delta.scale(progress));
            GodEvents.broadcastServerParticles(level, ParticleTypes.PORTAL, point.x, point.y, point.z, 2, 0.08D, 0.12D, 0.08D, 0.01D);
        }
    }

    /**
     * Five particles set 0.4π (72°) apart, with offsets that rotate by 0.09 rad per tick around a
     * point half a block above the anchor.
     */
    private static void spawnVoidAnchorIdleParticles(ServerLevel level, Vec3 anchorPos, int tickCount) {
        double centerX = anchorPos.x;
        double centerY = anchorPos.y + 0.5D;
        double centerZ = anchorPos.z;
        for (int i = 0; i < 5; i++) {
            double angle = tickCount * 0.09D + i * (Math.PI * 0.4D);
            double driftX = Math.cos(angle) * 0.045D;
            double driftZ = Math.sin(angle) * 0.045D;
            double rise = 0.01D + 0.004D * (i % 2);
            GodEvents.broadcastServerParticles(level, ParticleTypes.REVERSE_PORTAL, centerX, centerY, centerZ, 1, driftX, rise, driftZ, 0.0D);
        }
    }

    /**
     * One-off burst played where a void anchor is consumed.
     */
    private static void spawnVoidAnchorBurst(ServerLevel level, Vec3 anchorPos) {
        double x = anchorPos.x;
        double y = anchorPos.y + 0.5D;
        double z = anchorPos.z;
        GodEvents.broadcastServerParticles(level, ParticleTypes.REVERSE_PORTAL, x, y, z, 28, 0.35D, 0.45D, 0.35D, 0.04D);
        GodEvents.broadcastServerParticles(level, ParticleTypes.PORTAL, x, y, z, 40, 0.45D, 0.55D, 0.45D, 0.18D);
    }

    private static void playVoidAnchorIdleSound(ServerLevel level, Vec3 anchorPos) {
        level.playSound(null, anchorPos.x, anchorPos.y, anchorPos.z, SoundEvents.RESPAWN_ANCHOR_CHARGE, SoundSource.PLAYERS, 0.18F, 0.7F);
    }

    /**
     * Scans the column from 6 above down to 8 below the desired cell and returns the first, so the
     * highest standable cell, centred in x and z.
     */
    static Vec3 findSafeStandLocation(ServerLevel level, ServerPlayer player, Vec3 desired) {
        BlockPos base = BlockPos.containing(desired);
        for (int dy = 6; dy >= -8; dy--) {
            BlockPos feet = base.offset(0, dy, 0);
            if (canStandAt(level, player, feet)) {
                return new Vec3(feet.getX() + 0.5D, feet.getY(), feet.getZ() + 0.5D);
            }
        }
        return null;
    }

    /**
     * Tries the block centre first, then the exact desired x and z, then four nudges of 0.28 along
     * x and z. For example, desired (10.9, 64, -3.2) centres to (10.5, -3.5), and the second
     * offset (0.4, 0.3) gives back the exact point.
     */
    private static Vec3 findSafeEndBlinkLocation(ServerLevel level, ServerPlayer player, Vec3 desired) {
        double centeredX = Mth.floor(desired.x) + 0.5D;
        double centeredZ = Mth.floor(desired.z) + 0.5D;
        double[][] offsets = {
                {0.0D, 0.0D},
                {desired.x - centeredX, desired.z - centeredZ},
                {0.28D, 0.0D},
                {-0.28D, 0.0D},
                {0.0D, 0.28D},
                {0.0D, -0.28D}
        };
        for (double[] offset : offsets) {
            Vec3 settled = settleEndBlinkLocation(level, player, centeredX + offset[0], desired.y, centeredZ + offset[1]);
            if (settled != null) {
                return settled;
            }
        }
        return null;
    }

    /**
     * Walks down from the desired cell to the first cell with a collision shape or fluid. If that
     * cell is fluid, or nothing solid is found above the world's bottom, it fails. Otherwise the
     * feet go on top of it: for example, a start at Y 70.3 over a floor at 64 gives feet at 65. A
     * start inside a solid block stands on that block.
     */
    private static Vec3 settleEndBlinkLocation(ServerLevel level, ServerPlayer player, double x, double y, double z) {
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos(Mth.floor(x), Mth.floor(y), Mth.floor(z));
        while (cursor.getY() > level.getMinBuildHeight()) {
            if (!level.getBlockState(cursor).getCollisionShape(level, cursor).isEmpty() || !level.getFluidState(cursor).isEmpty()) {
                break;
            }
            cursor.move(Direction.DOWN);
        }

        BlockState supportState = level.getBlockState(cursor);
        FluidState supportFluid = level.getFluidState(cursor);
        if (supportState.getCollisionShape(level, cursor).isEmpty() || !supportFluid.isEmpty()) {
            return null;
        }

        double feetY = cursor.getY() + 1.0D;
        if (!isSafeEndBlinkFooting(level, player, x, feetY, z)) {
            return null;
        }
        return new Vec3(x, feetY, z);
    }

    /**
     * Widens the player's box by 0.03 on each side and requires it to be free of collisions and
     * fluid. The upper corner is pulled in by 1e-6, so a box edge lying exactly on a block
     * boundary does not pull in the next cell.
     */
    private static boolean isSafeEndBlinkFooting(ServerLevel level, ServerPlayer player, double x, double feetY, double z) {
        double actualHeight = Math.max(0.1D, player.getBbHeight());
        double actualWidth = Math.max(0.1D, player.getBbWidth());
        double halfWidth = actualWidth * 0.5D + 0.03D;
        AABB standingBox = new AABB(
                x - halfWidth,
                feetY,
                z - halfWidth,
                x + halfWidth,
                feetY + actualHeight,
                z + halfWidth
        );
        if (!level.noCollision(player, standingBox)) {
            return false;
        }

        BlockPos min = BlockPos.containing(standingBox.minX, standingBox.minY, standingBox.minZ);
        BlockPos max = BlockPos.containing(standingBox.maxX - 1.0E-6D, standingBox.maxY - 1.0E-6D, standingBox.maxZ - 1.0E-6D);
        for (BlockPos pos : BlockPos.betweenClosed(min, max)) {
            if (!level.getFluidState(pos).isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /**
     * The block below needs a sturdy top face and must not be leaves, lava or water. Then
     * ceil(height) cells, at least 1, must be free of leaves, collisions and fluid; for example, a
     * height of 1.8 checks 2 cells. A final widened-box check catches entities and partial shapes.
     */
    static boolean canStandAt(ServerLevel level, ServerPlayer player, BlockPos feet) {
        BlockPos below = feet.below();
        BlockState belowState = level.getBlockState(below);
        FluidState belowFluid = level.getFluidState(below);
        if (!belowState.isFaceSturdy(level, below, Direction.UP) || belowState.is(BlockTags.LEAVES)
                || belowFluid.is(FluidTags.LAVA) || belowFluid.is(FluidTags.WATER)) {
            return false;
        }

        double actualHeight = Math.max(0.1D, player.getBbHeight());
        double actualWidth = Math.max(0.1D, player.getBbWidth());
        int requiredBlocks = Math.max(1, Mth.ceil(actualHeight));
        for (int i = 0; i < requiredBlocks; i++) {
            BlockPos occupied = feet.above(i);
            BlockState occupiedState = level.getBlockState(occupied);
            FluidState occupiedFluid = level.getFluidState(occupied);
            if (occupiedState.is(BlockTags.LEAVES) || !occupiedState.getCollisionShape(level, occupied).isEmpty() || !occupiedFluid.isEmpty()) {
                return false;
            }
        }

        double halfWidth = actualWidth * 0.5D + 0.03D;
        AABB standingBox = new AABB(
                feet.getX() + 0.5D - halfWidth,
                feet.getY(),
                feet.getZ() + 0.5D - halfWidth,
                feet.getX() + 0.5D + halfWidth,
                feet.getY() + actualHeight,
                feet.getZ() + 0.5D + halfWidth
        );
        return level.noCollision(player, standingBox);
    }

    /**
     * Reports "down" for players with no anchor, which matches the fallback face of
     * createShulkerAnchor.
     */
    private static String getShulkerFaceId(UUID playerId) {
        ShulkerAnchorState anchor = SHULKER_ANCHORS.get(playerId);
        return anchor == null ? Direction.DOWN.getSerializedName() : anchor.face().getSerializedName();
    }

    private static Direction findShulkerAttachmentFace(ServerLevel level, ServerPlayer player, BlockPos pos) {
        for (Direction attachFace : Direction.values()) {
            if (canShulkerStayAt(level, player, pos, attachFace)) {
                return attachFace;
            }
        }
        return null;
    }

    /**
     * The cell must be plain air inside the world border. The neighbour in attachFace must be
     * loaded and have a full collision face toward the cell. The shell's fully open box must also
     * be clear.
     */
    private static boolean canShulkerStayAt(ServerLevel level, ServerPlayer player, BlockPos pos, Direction attachFace) {
        if (!level.getWorldBorder().isWithinBounds(pos)) {
            return false;
        }

        BlockState occupiedState = level.getBlockState(pos);
        if (!occupiedState.isAir() || !occupiedState.getCollisionShape(level, pos).isEmpty() || !level.getFluidState(pos).isEmpty()) {
            return false;
        }

        Direction openDirection = attachFace.getOpposite();
        BlockPos supportPos = pos.relative(attachFace);
        BlockState supportState = level.getBlockState(supportPos);
        if (!level.isLoaded(supportPos) || !Block.isFaceFull(supportState.getCollisionShape(level, supportPos), openDirection)) {
            return false;
        }

        // With previous progress -1 and current 1, the box is the unit cell stretched one block
        // toward the open side. For example, attaching DOWN opens UP and spans pos.y to pos.y + 2.
        AABB openShellBox = shulkerProgressAabb(1.0F, openDirection, 1.0F)
                .move(pos)
                .deflate(1.0E-6D);
        return player == null ? level.noCollision(openShellBox) : level.noCollision(player, openShellBox);
    }

    /**
     * Beyond the attachment check, a 0.8 cube at the anchor centre must be free of collisions and
     * fluid, and the cell holding the point 0.4 above the anchor floor must be air with no
     * collision shape or fluid.
     */
    private static boolean canSafelyPlaceShulkerPlayer(ServerLevel level, ServerPlayer player, ShulkerAnchorState anchor) {
        if (!canShulkerStayAt(level, player, anchor.position(), anchor.face())) {
            return false;
        }

        Vec3 destination = shulkerAnchorDestination(anchor);
        AABB finalBox = EntityDimensions.fixed(0.8F, 0.8F)
                .makeBoundingBox(destination.x, destination.y, destination.z)
                .deflate(1.0E-6D);
        if (!level.noCollision(player, finalBox)) {
            return false;
        }

        BlockPos min = BlockPos.containing(finalBox.minX, finalBox.minY, finalBox.minZ);
        BlockPos max = BlockPos.containing(finalBox.maxX - 1.0E-6D, finalBox.maxY - 1.0E-6D, finalBox.maxZ - 1.0E-6D);
        for (BlockPos pos : BlockPos.betweenClosed(min, max)) {
            if (!level.getFluidState(pos).isEmpty()) {
                return false;
            }
        }

        BlockPos eyePos = BlockPos.containing(destination.x, destination.y + 0.4000000059604645D, destination.z);
        BlockState eyeState = level.getBlockState(eyePos);
        return eyeState.isAir() && eyeState.getCollisionShape(level, eyePos).isEmpty() && level.getFluidState(eyePos).isEmpty();
    }

    private static AABB shulkerProgressAabb(float scale, Direction direction, float progress) {
        return shulkerProgressDeltaAabb(scale, direction, -1.0F, progress);
    }

    /**
     * Starts from a cube of side scale, stretches it toward direction by the larger progress, then
     * trims its back by 1 plus the smaller progress, both scaled, so the box covers the space
     * between the two progress values.
     */
    private static AABB shulkerProgressDeltaAabb(float scale, Direction direction, float previousProgress, float currentProgress) {
        AABB box = new AABB(0.0D, 0.0D, 0.0D, scale, scale, scale);
        double maxProgress = Math.max(previousProgress, currentProgress);
        double minProgress = Math.min(previousProgress, currentProgress);
        return box.expandTowards(
                        direction.getStepX() * maxProgress * scale,
                        direction.getStepY() * maxProgress * scale,
                        direction.getStepZ() * maxProgress * scale
                )
                .contract(
                        -direction.getStepX() * (1.0D + minProgress) * scale,
                        -direction.getStepY() * (1.0D + minProgress) * scale,
                        -direction.getStepZ() * (1.0D + minProgress) * scale
                );
    }

    /**
     * The player stands in as the looted entity, so the enderman and shulker tables roll as if
     * that mob had died at this spot. The items drop at the player's block.
     */
    private static void spawnLootTable(ServerLevel level, ServerPlayer player, DamageSource source, ResourceKey<LootTable> lootTableKey) {
        LootTable lootTable = level.getServer().reloadableRegistries().getLootTable(lootTableKey);
        LootParams.Builder builder = new LootParams.Builder(level)
                .withParameter(LootContextParams.THIS_ENTITY, player)
                .withParameter(LootContextParams.ORIGIN, player.position())
                .withParameter(LootContextParams.DAMAGE_SOURCE, source);
        List<ItemStack> stacks = lootTable.getRandomItems(builder.create(LootContextParamSets.ENTITY));
        for (ItemStack stack : stacks) {
            Block.popResource(level, player.blockPosition(), stack);
        }
    }

    /**
     * Endermen within 64 blocks horizontally and 4 vertically that have no target are set to
     * target the player and given persistent anger. Ones already targeting something are left
     * alone.
     */
    private static void provokeNearbyEndermen(ServerPlayer player) {
        if (!(player.level() instanceof ServerLevel level)) {
            return;
        }

        AABB area = player.getBoundingBox().inflate(64.0D, 4.0D, 64.0D);
        for (EnderMan enderMan : level.getEntitiesOfClass(EnderMan.class, area, mob -> mob.isAlive() && mob.getTarget() == null)) {
            enderMan.setTarget(player);
            enderMan.setPersistentAngerTarget(player.getUUID());
            enderMan.startPersistentAngerTimer();
        }
    }

    private static void rescueFromVoid(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        Vec3 rescue = findVoidRescueLocation(level, player);
        if (rescue == null) {
            return;
        }

        teleportPlayer(player, rescue);
        player.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 80, 0, false, true, true), player);
        player.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 60, 1, false, true, true), player);
        GodSupportLogic.showTransientPlayerMessage(player, endText("Space tears open and folds you elsewhere."));
    }

    private static Vec3 findVoidRescueLocation(ServerLevel level, ServerPlayer player) {
        BlockPos currentColumn = BlockPos.containing(player.getX(), level.getMinBuildHeight(), player.getZ());
        int topY = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, currentColumn.getX(), currentColumn.getZ());
        if (topY > level.getMinBuildHeight() + 1) {
            Vec3 safe = findSafeStandLocation(level, player, new Vec3(currentColumn.getX() + 0.5D, topY + 1.0D, currentColumn.getZ() + 0.5D));
            if (safe != null) {
                return safe;
            }
        }

        BlockPos spawn = level.getSharedSpawnPos();
        return findSafeStandLocation(level, player, new Vec3(spawn.getX() + 0.5D, spawn.getY(), spawn.getZ() + 0.5D));
    }

    /**
     * Dimension ids are compared as strings, so an anchor is valid only in the dimension where it
     * was set.
     */
    private record VoidAnchorState(String dimensionId, Vec3 position, int untilTick) {
        private boolean matches(ServerPlayer player) {
            return player != null && player.level().dimension().location().toString().equals(this.dimensionId);
        }
    }

    /**
     * Same dimension matching as VoidAnchorState; the deadline is checked by the caller.
     */
    private record PendingChorusFruitState(String dimensionId, Vec3 position, int untilTick) {
        private boolean matches(ServerPlayer player) {
            return player != null && player.level().dimension().location().toString().equals(this.dimensionId);
        }
    }

    /**
     * face is the direction from the cell to the block the shell clings to; the shell opens the
     * opposite way.
     */
    private record ShulkerAnchorState(BlockPos position, Direction face) {
    }

    /**
     * Iterable so the candidates can be looped directly. sideTarget tells teleportLikeShulker to
     * skip the random fallback when a wall was aimed at.
     */
    private record TargetedShulkerCandidates(List<ShulkerAnchorState> anchors, boolean sideTarget) implements Iterable<ShulkerAnchorState> {
        @Override
        public Iterator<ShulkerAnchorState> iterator() {
            return anchors.iterator();
        }
    }
}
