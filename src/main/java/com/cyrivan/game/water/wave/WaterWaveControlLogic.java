/*
 * Runs a channelled water ability in which a water-god player steers a short-lived wave of water
 * blocks that shoves living entities and puts out fire. Per-player state lives in static
 * concurrent maps keyed by UUID: channel end tick, charge, recharge and faith counters, and one
 * WaveInstance. begin or activate opens a channel, tickPlayer spends one charge per tick and
 * re-aims the wave, tickCharge refills charge while no channel is open, and tickServer either
 * grows each instance or drains it. Each instance records the blocks it replaces and the nearby
 * spots its water could spill into, so those blocks can be put back when they expire or the wave
 * is cleaned up.
 */
package com.cyrivan.game.water.wave;

import com.cyrivan.data.DivineRole;
import com.cyrivan.data.CyriVanSavedData;
import com.cyrivan.game.GodEvents;
import com.cyrivan.game.GodTuning;
import com.cyrivan.game.alignment.GodType;
import com.cyrivan.game.player.GodPlayerStateLogic;
import com.cyrivan.game.support.GodSupportLogic;
import com.cyrivan.game.water.WaterPowerAccessLogic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class WaterWaveControlLogic {
    /**
     * Player tick at which the channel ends; a key being present is what marks a player as
     * channelling, and tickServer reads that presence to decide whether an instance grows or
     * drains.
     */
    private static final Map<UUID, Integer> ACTIVE_CHANNELS = new ConcurrentHashMap<>();
    /**
     * Charge in ticks, clamped by setCharge; a missing entry reads as full charge through
     * getCharge.
     */
    private static final Map<UUID, Integer> CHARGES = new ConcurrentHashMap<>();
    private static final Map<UUID, Integer> RECHARGE_PROGRESS = new ConcurrentHashMap<>();
    private static final Map<UUID, Integer> FAITH_PROGRESS = new ConcurrentHashMap<>();
    /**
     * An instance can outlive its channel: end and clear keep it here until every replaced block
     * has been restored.
     */
    private static final Map<UUID, WaveInstance> INSTANCES = new ConcurrentHashMap<>();

    private WaterWaveControlLogic() {
    }

    /**
     * Returns 1 when a channel is running after begin, including one that was already running, and
     * 0 otherwise; a non-water alignment gets a message and 0.
     */
    public static int activate(ServerPlayer player, CyriVanSavedData.DivineAlignment alignment) {
        if (alignment == null || alignment.godType() != GodType.WATER) {
            GodSupportLogic.showTransientPlayerMessage(player, Component.translatable("cyrivan.ability.wrong_god", GodType.WATER.displayName()));
            return 0;
        }
        begin(player, CyriVanSavedData.get(player.serverLevel()), alignment);
        return isActive(player) ? 1 : 0;
    }

    /**
     * Does nothing for a channel already open; otherwise needs usable powers and at least the
     * minimum charge, and sets the end tick to now plus min(maximum duration, charge), e.g. charge
     * 40 with a 100-tick maximum ends 40 ticks later.
     */
    public static void begin(ServerPlayer player, CyriVanSavedData data, CyriVanSavedData.DivineAlignment alignment) {
        if (alignment == null || alignment.godType() != GodType.WATER || isActive(player)) {
            return;
        }
        if (!WaterPowerAccessLogic.canUsePowers(player)) {
            GodSupportLogic.showTransientPlayerMessage(player, Component.translatable("cyrivan.ability.wave_control.needs_water"));
            GodPlayerStateLogic.syncHud(player, data);
            return;
        }
        int charge = getCharge(player);
        if (charge < GodTuning.waterWaveMinStartTicks()) {
            GodPlayerStateLogic.syncHud(player, data);
            return;
        }
        ACTIVE_CHANNELS.put(player.getUUID(), player.tickCount + channelTicks(charge, GodTuning.waterWaveChannelDurationTicks()));
        GodSupportLogic.showTransientPlayerMessage(player, Component.translatable("cyrivan.ability.wave_control"));
        GodPlayerStateLogic.syncHud(player, data);
    }

    /**
     * Cleanup here never loads chunks, so an instance with blocks in unloaded chunks stays in
     * INSTANCES and tickServer keeps retrying it.
     */
    public static void end(ServerPlayer player) {
        if (player == null) {
            return;
        }
        boolean wasActive = ACTIVE_CHANNELS.remove(player.getUUID()) != null;
        cleanupPlayerInstance(player, false);
        if (wasActive) {
            GodPlayerStateLogic.syncHud(player, CyriVanSavedData.get(player.serverLevel()));
        }
    }

    /**
     * Called each tick for a channelling player: spends one charge, re-derives the end tick from
     * what is left and feeds the current aim to the player's WaveInstance.
     */
    public static void tickPlayer(ServerPlayer player, CyriVanSavedData.DivineAlignment alignment) {
        Integer untilTick = ACTIVE_CHANNELS.get(player.getUUID());
        if (untilTick == null) {
            return;
        }
        if (alignment == null || alignment.godType() != GodType.WATER) {
            end(player);
            return;
        }

        int charge = getCharge(player);
        // Any one of death, a reached end tick, an empty charge or lost access to water powers
        // ends the channel and starts the wave's cleanup.
        if (!player.isAlive() || untilTick <= player.tickCount || charge <= 0 || !WaterPowerAccessLogic.canUsePowers(player)) {
            end(player);
            return;
        }

        setCharge(player, charge - 1);
        // The floor of 1 keeps the end tick at least one tick ahead after the last charge is
        // spent; e.g. charge 1 drops to 0, the end tick becomes now+1, and the next call ends on
        // charge <= 0.
        ACTIVE_CHANNELS.put(player.getUUID(), player.tickCount + channelTicks(Math.max(1, getCharge(player)), GodTuning.waterWaveChannelDurationTicks()));
        Vec3 look = normalizeDirection(player.getLookAngle());
        Vec3 start = origin(player, look);
        WaveInstance instance = INSTANCES.get(player.getUUID());
        // After a dimension change the old instance must be fully restored first; if that fails
        // the channel ends, because putting a new instance under the same key would drop the old
        // one's restore records.
        if (instance == null || !instance.dimension().equals(player.level().dimension())) {
            if (instance != null) {
                if (!instance.cleanup(player.server, false)) {
                    end(player);
                    return;
                }
                INSTANCES.remove(player.getUUID(), instance);
                instance = null;
            }
            instance = new WaveInstance(player.getUUID(), player.level().dimension(), start, look);
            INSTANCES.put(player.getUUID(), instance);
        }
        instance.updateGuidance(start, look);

        // Splash sound on ticks that are multiples of twice the emit interval, never more often
        // than every 4 ticks; an interval of 3 gives a splash every 6 ticks.
        if (player.tickCount % Math.max(4, GodTuning.waterControlWaveEmitIntervalTicks() * 2) == 0) {
            player.serverLevel().playSound(null, player.blockPosition(), SoundEvents.GENERIC_SPLASH, SoundSource.PLAYERS, 1.0F, 0.85F);
        }
    }

    /**
     * Refills charge by one per recharge period while no channel is open; a non-water alignment
     * wipes all of the player's counters and the wave.
     */
    public static void tickCharge(ServerPlayer player, CyriVanSavedData data, CyriVanSavedData.DivineAlignment alignment) {
        if (alignment == null || alignment.godType() != GodType.WATER) {
            clear(player);
            return;
        }

        UUID playerId = player.getUUID();
        // An open channel resets both counters, so recharging always starts from zero after a
        // channel.
        if (ACTIVE_CHANNELS.containsKey(playerId)) {
            RECHARGE_PROGRESS.remove(playerId);
            FAITH_PROGRESS.remove(playerId);
            return;
        }

        int charge = getCharge(player);
        if (charge >= GodTuning.waterWaveMaxChargeTicks()) {
            RECHARGE_PROGRESS.remove(playerId);
            FAITH_PROGRESS.remove(playerId);
            return;
        }

        // Followers pay one faith per waterWaveFaithDrainTicks ticks of recharge; with no faith
        // the counter is held at the threshold and charge stops, so the first tick with faith
        // again consumes it at once.
        if (alignment.role() == DivineRole.FOLLOWER) {
            int faithProgress = FAITH_PROGRESS.getOrDefault(playerId, 0) + 1;
            if (faithProgress >= GodTuning.waterWaveFaithDrainTicks()) {
                if (data.getFaith(playerId) <= 0) {
                    FAITH_PROGRESS.put(playerId, GodTuning.waterWaveFaithDrainTicks());
                    return;
                }
                data.consumeFaith(playerId, 1);
                faithProgress = 0;
            }
            FAITH_PROGRESS.put(playerId, faithProgress);
        }

        // With rechargeTicksPerCharge of 10, ticks 1 to 9 only count and the 10th adds one charge
        // and resets the counter.
        int progress = RECHARGE_PROGRESS.getOrDefault(playerId, 0) + 1;
        if (progress < GodTuning.waterWaveRechargeTicksPerCharge()) {
            RECHARGE_PROGRESS.put(playerId, progress);
            return;
        }

        RECHARGE_PROGRESS.put(playerId, 0);
        setCharge(player, charge + 1);
    }

    /**
     * Instances whose owner is channelling advance the wave; the others retry cleanup and are
     * removed once tick returns false, when all blocks are restored or their level is gone.
     */
    public static void tickServer(MinecraftServer server) {
        Iterator<Map.Entry<UUID, WaveInstance>> iterator = INSTANCES.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, WaveInstance> entry = iterator.next();
            if (!entry.getValue().tick(server, ACTIVE_CHANNELS.containsKey(entry.getKey()))) {
                iterator.remove();
            }
        }
    }

    /**
     * Players with no entry start at full charge.
     */
    public static int getCharge(ServerPlayer player) {
        return CHARGES.getOrDefault(player.getUUID(), GodTuning.waterWaveMaxChargeTicks());
    }

    /**
     * Null when the player is not channelling.
     */
    public static Integer getActiveUntil(ServerPlayer player) {
        return ACTIVE_CHANNELS.get(player.getUUID());
    }

    /**
     * The water this player's wave currently holds, for the Blood Sea to tint. Empty without a
     * wave in the player's dimension, and never more than a Blood Sea packet carries, nearest
     * first.
     */
    public static List<BlockPos> bloodWaterBlocks(ServerPlayer player) {
        WaveInstance instance = INSTANCES.get(player.getUUID());
        if (instance == null || instance.dimension != player.level().dimension()) {
            return List.of();
        }
        // Sorted by squared distance from the player, so the packet limit drops the farthest
        // blocks first.
        return instance.activeWaveBlocks.keySet().stream()
                .sorted(java.util.Comparator.comparingDouble(pos -> pos.distToCenterSqr(player.position())))
                .limit(com.cyrivan.network.water.WaterBloodSeaPacket.MAX_ABILITY_BLOCKS)
                .map(BlockPos::immutable)
                .toList();
    }

    public static boolean isActive(ServerPlayer player) {
        return player != null && ACTIVE_CHANNELS.containsKey(player.getUUID());
    }

    /**
     * Drops the counters, then restores without loading chunks; an instance that cannot finish
     * stays for tickServer.
     */
    public static void clear(ServerPlayer player) {
        if (player == null) {
            return;
        }
        clear(player.getUUID());
        cleanupPlayerInstance(player, false);
    }

    /**
     * Touches only the counter maps, leaving any WaveInstance to be drained by tickServer.
     */
    public static void clear(UUID playerId) {
        if (playerId == null) {
            return;
        }
        ACTIVE_CHANNELS.remove(playerId);
        CHARGES.remove(playerId);
        RECHARGE_PROGRESS.remove(playerId);
        FAITH_PROGRESS.remove(playerId);
    }

    /**
     * Cleanup here may load chunks so every block gets its chance to be restored, and all maps are
     * emptied whatever the cleanup result.
     */
    public static void clearAll(MinecraftServer server) {
        if (server != null) {
            for (WaveInstance instance : new ArrayList<>(INSTANCES.values())) {
                instance.cleanup(server, true);
            }
        }
        ACTIVE_CHANNELS.clear();
        CHARGES.clear();
        RECHARGE_PROGRESS.clear();
        FAITH_PROGRESS.clear();
        INSTANCES.clear();
    }

    /**
     * Both inputs are floored at 0 before taking the smaller, e.g. charge 250 with a maximum of
     * 100 gives 100, and a negative charge gives 0.
     */
    static int channelTicks(int charge, int maximumChannelTicks) {
        return Math.min(Math.max(0, maximumChannelTicks), Math.max(0, charge));
    }

    /**
     * Water LEVEL 1 is the fullest flowing water and 7 the thinnest; the head always uses 1, and
     * tail strength 0.5 gives 1 + round(3) = 4, strength near 0 gives 7.
     */
    static int waterLevel(boolean head, double strength) {
        return head ? 1 : Math.min(7, 1 + (int) Math.round((1.0D - strength) * 6.0D));
    }

    /**
     * Builds up to seven block positions across the wave at one point: the centre and two flanks
     * 0.7 out, two wider flanks at strength 0.55 or more, and for a strong head one ahead and one
     * behind; the LinkedHashSet drops offsets that land in the same block and keeps that order.
     */
    static List<BlockPos> segmentTargets(Vec3 point, Vec3 direction, double strength, boolean head) {
        Vec3 flatDirection = horizontalDirection(direction);
        // Rotates the flat direction a quarter turn in the horizontal plane to get the crosswise
        // axis.
        Vec3 sideways = new Vec3(-flatDirection.z, 0.0D, flatDirection.x);
        LinkedHashSet<BlockPos> targets = new LinkedHashSet<>(7);
        targets.add(BlockPos.containing(point.x, point.y, point.z));
        targets.add(BlockPos.containing(point.x + sideways.x * 0.7D, point.y, point.z + sideways.z * 0.7D));
        targets.add(BlockPos.containing(point.x - sideways.x * 0.7D, point.y, point.z - sideways.z * 0.7D));
        if (strength >= 0.55D) {
            targets.add(BlockPos.containing(point.x + sideways.x * 1.35D, point.y, point.z + sideways.z * 1.35D));
            targets.add(BlockPos.containing(point.x - sideways.x * 1.35D, point.y, point.z - sideways.z * 1.35D));
        }
        if (head && strength >= 0.75D) {
            targets.add(BlockPos.containing(point.x + flatDirection.x * 0.8D, point.y, point.z + flatDirection.z * 0.8D));
            targets.add(BlockPos.containing(point.x - flatDirection.x * 0.35D, point.y, point.z - flatDirection.z * 0.35D));
        }
        return List.copyOf(targets);
    }

    /**
     * Removes only when cleanup finished, and the two-argument remove leaves alone any different
     * instance stored under the key in the meantime.
     */
    private static void cleanupPlayerInstance(ServerPlayer player, boolean allowChunkLoad) {
        WaveInstance instance = INSTANCES.get(player.getUUID());
        if (instance != null && instance.cleanup(player.server, allowChunkLoad)) {
            INSTANCES.remove(player.getUUID(), instance);
        }
    }

    /**
     * Keeps charge within 0 and the maximum charge.
     */
    private static void setCharge(ServerPlayer player, int value) {
        CHARGES.put(player.getUUID(), Math.max(0, Math.min(GodTuning.waterWaveMaxChargeTicks(), value)));
    }

    /**
     * Starts the wave about waist height, capped at 0.7 above the feet, 0.45 blocks ahead
     * horizontally, then nudges by pitch; looking straight down gives -0.15, clamped to -0.08.
     */
    private static Vec3 origin(ServerPlayer player, Vec3 look) {
        Vec3 flattened = horizontalDirection(look);
        return player.position()
                .add(0.0D, Math.min(player.getBbHeight() * 0.45D, 0.7D), 0.0D)
                .add(flattened.scale(0.45D))
                .add(0.0D, Math.max(-0.08D, look.y * 0.15D), 0.0D);
    }

    /**
     * Looking straight up or down leaves no horizontal part, so +X is used instead of normalizing
     * a near-zero vector.
     */
    private static Vec3 horizontalDirection(Vec3 direction) {
        Vec3 flat = new Vec3(direction.x, 0.0D, direction.z);
        return flat.lengthSqr() < 0.0001D ? new Vec3(1.0D, 0.0D, 0.0D) : flat.normalize();
    }

    /**
     * A near-zero vector falls back to +Z rather than being normalized.
     */
    private static Vec3 normalizeDirection(Vec3 direction) {
        return direction.lengthSqr() < 0.0001D ? new Vec3(0.0D, 0.0D, 1.0D) : direction.normalize();
    }

    /**
     * Block coordinates shift by 4 to chunk coordinates; hasChunk only checks, so this never loads
     * a chunk.
     */
    private static boolean isLoaded(ServerLevel level, BlockPos pos) {
        return level.hasChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    /**
     * One moving wave: a head that travels each active tick with segments trailing behind it, plus
     * the records needed to undo its edits, with every expiry measured in the instance's own age
     * rather than server ticks.
     */
    private static final class WaveInstance {
        private record WaveWaterState(int expireTick, int waterLevel) {
        }

        private record SpillSnapshot(int expireTick, BlockState originalState) {
        }

        private final UUID ownerId;
        private final ResourceKey<Level> dimension;
        /**
         * Entity id mapped to the age until which that entity is not pushed again.
         */
        private final Map<Integer, Integer> touchedEntities = new HashMap<>();
        /**
         * Original state of each block the wave turned into water, written once on first
         * placement.
         */
        private final Map<BlockPos, BlockState> replacedBlocks = new HashMap<>();
        private final Map<BlockPos, WaveWaterState> activeWaveBlocks = new HashMap<>();
        private final Map<BlockPos, SpillSnapshot> spillSnapshots = new HashMap<>();
        private Vec3 headPosition;
        private Vec3 currentDirection;
        private Vec3 guidanceOrigin;
        private Vec3 guidanceDirection;
        private int age;
        /**
         * Server tick before which a drained instance does not retry cleanup; it starts at 0, so
         * the first retry is immediate.
         */
        private int nextCleanupTick;

        private WaveInstance(UUID ownerId, ResourceKey<Level> dimension, Vec3 origin, Vec3 direction) {
            this.ownerId = ownerId;
            this.dimension = dimension;
            this.headPosition = origin;
            this.currentDirection = normalizeDirection(direction);
            this.guidanceOrigin = origin;
            this.guidanceDirection = this.currentDirection;
        }

        private void updateGuidance(Vec3 origin, Vec3 direction) {
            this.guidanceOrigin = origin;
            this.guidanceDirection = normalizeDirection(direction);
        }

        private ResourceKey<Level> dimension() {
            return dimension;
        }

        /**
         * Returns false to have tickServer drop the instance. While active it re-asserts wave
         * blocks, restores expired ones, forgets old touches, then moves the head and lays every
         * segment.
         */
        private boolean tick(MinecraftServer server, boolean stillActive) {
            ServerLevel level = server.getLevel(dimension);
            if (level == null) {
                return false;
            }
            // Retries at most once per 20 server ticks and keeps the instance while any wave block
            // or spill record remains.
            if (!stillActive) {
                if (server.getTickCount() < nextCleanupTick) {
                    return true;
                }
                nextCleanupTick = server.getTickCount() + 20;
                return !cleanup(level, false);
            }

            // Age advances only on active ticks, so expiry ticks freeze while the wave drains.
            age++;
            enforceActiveWaveBlocks(level);
            cleanupExpired(level);
            touchedEntities.entrySet().removeIf(entry -> entry.getValue() <= age);
            steerHead();
            headPosition = headPosition.add(currentDirection.scale(GodTuning.waterControlWaveSpeed()));

            int segments = GodTuning.waterControlWaveSegments();
            double spacing = GodTuning.waterControlWaveSegmentSpacing();
            for (int segment = 0; segment < segments; segment++) {
                // Strength falls linearly from 1 at the head; with 5 segments the last has 0.2, so
                // it never reaches 0.
                double strength = 1.0D - ((double) segment / segments);
                Vec3 point = bendPoint(segment * spacing);
                spawnSegment(level, point, strength, segment == 0);
                pushTargets(level, point, strength);
            }
            return true;
        }

        private boolean cleanup(MinecraftServer server, boolean allowChunkLoad) {
            ServerLevel level = server.getLevel(dimension);
            return level == null || cleanup(level, allowChunkLoad);
        }

        /**
         * Restores every record whatever its expiry, skipping unloaded chunks unless loading is
         * allowed, and reports success only when both maps are empty.
         */
        private boolean cleanup(ServerLevel level, boolean allowChunkLoad) {
            restoreSources(level, allowChunkLoad, true);
            restoreSpills(level, allowChunkLoad, true);
            return activeWaveBlocks.isEmpty() && spillSnapshots.isEmpty();
        }

        /**
         * Aims at a point one wave range along the player's look, blending 68% of the old heading
         * with 32% of the new so the wave turns gradually, then leashes the head to within that
         * range of the origin.
         */
        private void steerHead() {
            Vec3 targetPoint = guidanceOrigin.add(guidanceDirection.scale(GodTuning.waterWaveRange()));
            Vec3 desiredDirection = targetPoint.subtract(headPosition);
            desiredDirection = desiredDirection.lengthSqr() < 0.0001D ? guidanceDirection : desiredDirection.normalize();
            currentDirection = normalizeDirection(currentDirection.scale(0.68D).add(desiredDirection.scale(0.32D)));
            Vec3 leashOffset = headPosition.subtract(guidanceOrigin);
            if (leashOffset.length() > GodTuning.waterWaveRange()) {
                headPosition = guidanceOrigin.add(leashOffset.normalize().scale(GodTuning.waterWaveRange()));
            }
        }

        /**
         * Places a segment segmentOffset blocks behind the head with a sine wobble that grows
         * toward the tail, amplitude 0.18 at the head up to 0.73 at full range, and a lift that
         * follows the heading's pitch.
         */
        private Vec3 bendPoint(double segmentOffset) {
            Vec3 flatDirection = horizontalDirection(currentDirection);
            Vec3 sideways = new Vec3(-flatDirection.z, 0.0D, flatDirection.x);
            double progress = segmentOffset / Math.max(1.0D, GodTuning.waterWaveRange());
            double lateralBend = Math.sin(age * 0.45D + progress * 3.2D) * (0.18D + progress * 0.55D);
            double verticalLift = currentDirection.y * segmentOffset * 0.28D;
            return headPosition.subtract(currentDirection.scale(segmentOffset))
                    .add(sideways.scale(lateralBend))
                    .add(0.0D, verticalLift, 0.0D);
        }

        private void spawnSegment(ServerLevel level, Vec3 point, double strength, boolean head) {
            // Blocks laid on this tick expire three ages later, so ones the wave keeps covering
            // are refreshed each tick and the ones it leaves behind are removed shortly after.
            int expireTick = age + 3;
            int levelValue = waterLevel(head, strength);
            for (BlockPos pos : segmentTargets(point, currentDirection, strength, head)) {
                placeWaveWaterBlock(level, pos, levelValue, expireTick);
            }

            double width = 0.55D + strength;
            double height = 0.05D + strength * 0.35D;
            // Tail particle counts grow with strength, e.g. 0.6 gives 3 + 3 = 6 splashes and 2 + 2
            // = 4 bubbles, while the head uses fixed counts.
            int splashCount = head ? 13 : Math.max(3, 3 + (int) Math.round(strength * 5.0D));
            int bubbleCount = head ? 8 : Math.max(2, 2 + (int) Math.round(strength * 3.0D));
            GodEvents.broadcastServerParticles(level, ParticleTypes.SPLASH, point.x, point.y + height, point.z, splashCount, width * 0.5D, height * 0.25D, width * 0.5D, 0.03D);
            GodEvents.broadcastServerParticles(level, ParticleTypes.FALLING_WATER, point.x, point.y + 0.02D, point.z, splashCount, width * 0.35D, height * 0.2D, width * 0.35D, 0.0D);
            GodEvents.broadcastServerParticles(level, ParticleTypes.BUBBLE, point.x, point.y + height * 0.6D, point.z, bubbleCount, width * 0.28D, height * 0.18D, width * 0.28D, 0.0D);
        }

        /**
         * Pushes up to 64 living entities other than the owner inside a box that grows with
         * strength, each one at most once every four ages.
         */
        private void pushTargets(ServerLevel level, Vec3 point, double strength) {
            double width = 0.50D + strength * 0.85D;
            double height = 0.70D + strength * 0.65D;
            AABB box = new AABB(point.x - width, point.y - 0.50D, point.z - width, point.x + width, point.y + height, point.z + width);
            List<LivingEntity> candidates = new ArrayList<>();
            level.getEntities(EntityTypeTest.forClass(LivingEntity.class), box, entity -> entity.isAlive() && !entity.getUUID().equals(ownerId), candidates, 64);
            for (LivingEntity living : candidates) {
                Integer touchedUntil = touchedEntities.get(living.getId());
                if (touchedUntil != null && touchedUntil > age) {
                    continue;
                }
                touchedEntities.put(living.getId(), age + 4);
                Vec3 push = currentDirection.scale(0.18D + GodTuning.waterControlWaveHeadPush() * strength);
                living.setDeltaMovement(living.getDeltaMovement().add(push.x, 0.03D + GodTuning.waterControlWaveVerticalPush() * strength, push.z));
                // Flags the entity so its changed velocity is sent to clients.
                living.hurtMarked = true;
                if (living.isOnFire()) {
                    living.clearFire();
                }
            }
        }

        /**
         * Requires the block's chunk and those of its horizontal neighbours to be loaded. A new
         * position records its original state and nearby spill spots once; a position the wave
         * already holds only extends their expiry, so the original is never overwritten with wave
         * water.
         */
        private void placeWaveWaterBlock(ServerLevel level, BlockPos pos, int waterLevel, int expireTick) {
            if (!isLoaded(level, pos) || !hasLoadedTransactionNeighborhood(level, pos)) {
                return;
            }
            BlockState current = level.getBlockState(pos);
            boolean newlyPlaced = !activeWaveBlocks.containsKey(pos);
            if (newlyPlaced) {
                if (!canPlaceAt(level, pos, current)) {
                    return;
                }
                replacedBlocks.put(pos.immutable(), current);
                snapshotPotentialSpills(level, pos, expireTick);
            } else {
                refreshPotentialSpillExpiry(pos, expireTick);
            }
            BlockState waveWater = Blocks.WATER.defaultBlockState().setValue(LiquidBlock.LEVEL, waterLevel);
            if (!current.equals(waveWater)) {
                // Flag 3 updates neighbours and sends the change to clients.
                level.setBlock(pos, waveWater, 3);
            }
            activeWaveBlocks.put(pos.immutable(), new WaveWaterState(expireTick, waterLevel));
        }

        /**
         * Accepts only air or fire, and refuses an air block that sits on water the wave did not
         * place when no water lies above it, so the wave does not stack on top of an existing
         * water surface.
         */
        private boolean canPlaceAt(ServerLevel level, BlockPos pos, BlockState state) {
            if (activeWaveBlocks.containsKey(pos)) {
                return true;
            }
            if (state.isAir()
                    && level.getFluidState(pos.below()).is(FluidTags.WATER)
                    && !activeWaveBlocks.containsKey(pos.below())
                    && !replacedBlocks.containsKey(pos.below())
                    && !level.getFluidState(pos.above()).is(FluidTags.WATER)) {
                return false;
            }
            return state.isAir() || state.is(Blocks.FIRE);
        }

        /**
         * Scans a 3×4×3 box from two below to one above the block, recording non-water spots that
         * are air or have no collision shape, where flowing water could go; merge keeps the first
         * original state and the later expiry.
         */
        private void snapshotPotentialSpills(ServerLevel level, BlockPos source, int expireTick) {
            for (int dx = -1; dx <= 1; dx++) {
                for (int dy = -2; dy <= 1; dy++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        BlockPos candidate = source.offset(dx, dy, dz).immutable();
                        if (!isLoaded(level, candidate) || activeWaveBlocks.containsKey(candidate) || replacedBlocks.containsKey(candidate)) {
                            continue;
                        }
                        BlockState original = level.getBlockState(candidate);
                        if (!original.is(Blocks.WATER)
                                && (original.isAir() || original.getCollisionShape(level, candidate).isEmpty())) {
                            spillSnapshots.merge(
                                    candidate,
                                    new SpillSnapshot(expireTick, original),
                                    (oldValue, newValue) -> new SpillSnapshot(
                                            Math.max(oldValue.expireTick(), newValue.expireTick()),
                                            oldValue.originalState()
                                    )
                            );
                        }
                    }
                }
            }
        }

        private boolean hasLoadedTransactionNeighborhood(ServerLevel level, BlockPos source) {
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    if (!isLoaded(level, source.offset(dx, 0, dz))) {
                        return false;
                    }
                }
            }
            return true;
        }

        /**
         * Only ever lengthens expiry of spill records already taken, never adds new ones.
         */
        private void refreshPotentialSpillExpiry(BlockPos source, int expireTick) {
            for (int dx = -1; dx <= 1; dx++) {
                for (int dy = -2; dy <= 1; dy++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        BlockPos candidate = source.offset(dx, dy, dz);
                        SpillSnapshot snapshot = spillSnapshots.get(candidate);
                        if (snapshot != null && snapshot.expireTick() < expireTick) {
                            spillSnapshots.put(candidate.immutable(), new SpillSnapshot(expireTick, snapshot.originalState()));
                        }
                    }
                }
            }
        }

        /**
         * Resets any wave block changed since it was placed, for instance by water flow, to the
         * exact level it was set to.
         */
        private void enforceActiveWaveBlocks(ServerLevel level) {
            for (Map.Entry<BlockPos, WaveWaterState> entry : activeWaveBlocks.entrySet()) {
                BlockPos pos = entry.getKey();
                if (!isLoaded(level, pos)) {
                    continue;
                }
                BlockState expected = Blocks.WATER.defaultBlockState().setValue(LiquidBlock.LEVEL, entry.getValue().waterLevel());
                if (!level.getBlockState(pos).equals(expected)) {
                    level.setBlock(pos, expected, 3);
                }
            }
        }

        /**
         * Restores only entries already expired, and only in loaded chunks.
         */
        private void cleanupExpired(ServerLevel level) {
            restoreSources(level, false, false);
            restoreSpills(level, false, false);
        }

        /**
         * A position is reset only if it still holds water; otherwise the record is dropped and
         * the block left as found. A missing original becomes air.
         */
        private void restoreSources(ServerLevel level, boolean allowChunkLoad, boolean all) {
            Iterator<Map.Entry<BlockPos, WaveWaterState>> iterator = activeWaveBlocks.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<BlockPos, WaveWaterState> entry = iterator.next();
                if (!all && entry.getValue().expireTick() > age) {
                    continue;
                }
                BlockPos pos = entry.getKey();
                if (!allowChunkLoad && !isLoaded(level, pos)) {
                    continue;
                }
                BlockState previous = replacedBlocks.remove(pos);
                if (level.getBlockState(pos).is(Blocks.WATER)) {
                    level.setBlock(pos, previous != null ? previous : Blocks.AIR.defaultBlockState(), 3);
                }
                iterator.remove();
            }
        }

        /**
         * Skips spots that are now wave blocks, keeping their record for later, and puts back an
         * original state only where water has spread in.
         */
        private void restoreSpills(ServerLevel level, boolean allowChunkLoad, boolean all) {
            Iterator<Map.Entry<BlockPos, SpillSnapshot>> iterator = spillSnapshots.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<BlockPos, SpillSnapshot> entry = iterator.next();
                if (!all && entry.getValue().expireTick() > age) {
                    continue;
                }
                BlockPos pos = entry.getKey();
                if (activeWaveBlocks.containsKey(pos) || (!allowChunkLoad && !isLoaded(level, pos))) {
                    continue;
                }
                if (level.getBlockState(pos).is(Blocks.WATER)) {
                    level.setBlock(pos, entry.getValue().originalState(), 3);
                }
                iterator.remove();
            }
        }
    }
}
