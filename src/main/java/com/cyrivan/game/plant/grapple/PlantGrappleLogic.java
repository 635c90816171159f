/*
 * Runs a vine grapple on the server for players aligned with the plant god. activate casts the
 * player's look ray and either anchors a vine to a block, which moves the player, or binds a held
 * vine to a living entity, which the player steers; tick then applies the motion each server tick.
 * Per-player state is one rig in a concurrent map keyed by player UUID, holding up to two block
 * vines plus one held-entity vine. Simple mode zips toward a single anchor and releases with a
 * boost, while advanced mode lets the player drift, climb and descend between anchors against
 * distance-based resistance. Each vine change is broadcast to nearby players as line sync packets.
 */
package com.cyrivan.game.plant.grapple;

import com.cyrivan.data.CyriVanSavedData;
import com.cyrivan.game.GodTuning;
import com.cyrivan.game.alignment.GodType;
import com.cyrivan.game.plant.vine.PlantVineGrabEscape;
import com.cyrivan.game.plant.vine.PlantVineSteeringPolicy;
import com.cyrivan.game.player.GodCombatLogic;
import com.cyrivan.game.support.GodSupportLogic;
import com.cyrivan.network.CyriVanNetwork;
import com.cyrivan.network.plant.PlantGrappleSyncPacket;
import com.cyrivan.registry.GodBlocks;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Holds only static state and helpers; everything per player goes through ACTIVE_RIGS, and
 * PlantGrappleControlLogic holds the matching control input.
 */
public final class PlantGrappleLogic {
    public static final int MAX_BLOCK_VINES = 2;
    /**
     * Block vines sync on indices 0 and 1 (below MAX_BLOCK_VINES), so the held vine uses 2 and
     * never overwrites a block line; syncClear walks 0 through this index.
     */
    public static final int HELD_VINE_INDEX = 2;
    /**
     * Lower bound for a simple vine's ropeLength, so shortening the rope never takes it below
     * this.
     */
    private static final double MIN_ROPE_LENGTH = 1.15D;
    private static final double MAX_TENSION_SPEED = 0.28D;
    private static final double VERTICAL_GRAVITY_PER_TICK = 0.08D;
    private static final double VERTICAL_DRAG = 0.98D;
    private static final double ADVANCED_UPWARD_SPEED = 0.035D;
    private static final double ADVANCED_MIN_CLIMB_SPEED = 0.04D;
    private static final double ADVANCED_DESCEND_SPEED = 0.08D;
    private static final double ADVANCED_MAX_DRIFT_FALL_SPEED = 0.11D;
    /**
     * Works out to 0.27, the rise speed that offsets one tick of gravity and drag on top of the
     * 0.11 drift fall limit.
     */
    private static final double ADVANCED_MAX_UPWARD_SPEED = calculateRiseSpeedForFallSpeed(ADVANCED_MAX_DRIFT_FALL_SPEED);
    private static final double ADVANCED_OVERHEAD_CLIMB_MULTIPLIER = 1.5D;
    private static final double ADVANCED_IDLE_PULL_ACCELERATION = 0.012D;
    private static final double ADVANCED_IDLE_MAX_PULL_SPEED = 0.07D;
    private static final double ADVANCED_DRIFT_ACCELERATION = 0.025D;
    private static final double ADVANCED_MAX_HORIZONTAL_SPEED = 0.16D;
    /**
     * Fraction of grapple range past which vine distance starts to damp movement; the return pull
     * starts later, at 0.80 of range.
     */
    private static final double ADVANCED_RESISTANCE_START_RATIO = 0.35D;
    private static final double ADVANCED_RETURN_START_RATIO = 0.80D;
    private static final double SIMPLE_RELEASE_DISTANCE = 1.25D;
    private static final double SIMPLE_RELEASE_MIN_SPEED = 0.72D;
    private static final double SIMPLE_RELEASE_UPWARD_BOOST = 0.22D;
    /**
     * Viewers farther than 96 blocks, compared as a squared distance, are not sent line packets.
     */
    private static final double VISUAL_RANGE_SQ = 96.0D * 96.0D;
    /**
     * One rig per player UUID; a new rig put under the same key replaces the old one.
     */
    private static final Map<UUID, GrappleRig> ACTIVE_RIGS = new ConcurrentHashMap<>();

    enum GrappleMode {
        SIMPLE,
        ADVANCED
    }

    /**
     * A player's grapple state: block vines, used for movement and climbing, and an optional
     * held-entity vine, which survives leaving climbing mode.
     */
    static final class GrappleRig {
        private final ResourceKey<Level> dimension;
        GrappleMode mode;
        /**
         * Oldest vine first; simple mode only ever moves toward peekFirst, and addBlockVine drops
         * from the front when full.
         */
        final Deque<GrappleVine> vines = new ArrayDeque<GrappleVine>();
        GrappleVine heldEntity;

        GrappleRig(ResourceKey<Level> dimension, GrappleMode mode) {
            this.dimension = dimension;
            this.mode = mode;
        }

        /**
         * Drops block vines but leaves heldEntity, so a held target stays bound when switching to
         * advanced climbing.
         */
        void startAdvanced() {
            vines.clear();
            mode = GrappleMode.ADVANCED;
        }

        void stopClimbing() {
            vines.clear();
            mode = GrappleMode.SIMPLE;
        }

        /**
         * True only when there are no block vines and no held entity; tick and launchAdvancedVine
         * discard a rig in that state.
         */
        boolean empty() {
            return vines.isEmpty() && heldEntity == null;
        }
    }

    /**
     * One vine: a fixed block anchor, or a pulled entity named by targetEntityId; the steering
     * fields are used only by held-entity vines.
     */
    static final class GrappleVine {
        private final Vec3 anchorPoint;
        private final UUID targetEntityId;
        private final boolean pullingEntity;
        private double ropeLength;
        /**
         * Set only when the captive is a server player; tracks sneak presses toward breaking free.
         */
        private PlantVineGrabEscape escape;
        /**
         * Null until steering first runs; afterwards it is carried along with the owner each tick
         * even once steering stops.
         */
        private Vec3 controlledGoal;
        /**
         * -1000 marks steering as not held; updateEntitySteering stamps the owner's tickCount
         * while the steer input is held.
         */
        private int steeringTick = -1000;
        /**
         * Zero means the steering distance has not been measured yet; the first steered tick fills
         * it in.
         */
        private double controlDistance;
        /**
         * Owner body point from the previous tick, used to shift controlledGoal by the owner's
         * movement.
         */
        private Vec3 previousOwnerPoint;

        GrappleVine(Vec3 anchorPoint, UUID targetEntityId, boolean pullingEntity, double ropeLength) {
            this.anchorPoint = anchorPoint;
            this.targetEntityId = targetEntityId;
            this.pullingEntity = pullingEntity;
            this.ropeLength = ropeLength;
        }
    }

    private PlantGrappleLogic() {
    }

    /**
     * Returns 0 when nothing happened, 1 when a vine was attached and 2 when an existing grapple
     * was cancelled. The branch taken depends on the existing rig's mode, whether the advanced
     * input was used, and what the ray hits first.
     */
    public static int activate(ServerPlayer player, CyriVanSavedData.DivineAlignment alignment, boolean advanced) {
        if (player == null) {
            return 0;
        }
        if (alignment == null || alignment.godType() != GodType.PLANT) {
            GodSupportLogic.showTransientPlayerMessage(player, Component.translatable("cyrivan.ability.wrong_god", GodType.PLANT.displayName()));
            return 0;
        }
        if (!(player.level() instanceof ServerLevel level)) {
            return 0;
        }
        GrappleRig existing = ACTIVE_RIGS.get(player.getUUID());
        // A rig from another dimension is dropped, so its anchors are never used against this
        // level.
        if (existing != null && !level.dimension().equals(existing.dimension)) {
            clearRig(level, player, false);
            existing = null;
        }
        // A second simple press while a simple block vine is attached cancels climbing; any held
        // entity stays.
        if (existing != null && existing.mode == GrappleMode.SIMPLE && !advanced && !existing.vines.isEmpty()) {
            clearClimbing(level, player, existing, true);
            return 2;
        }
        // In advanced mode the simple press shoots another anchor instead of cancelling.
        if (existing != null && existing.mode == GrappleMode.ADVANCED && !advanced) {
            return launchAdvancedVine(player, level, existing);
        }
        // Pressing the advanced input again while advanced ends climbing.
        if (existing != null && existing.mode == GrappleMode.ADVANCED) {
            clearClimbing(level, player, existing, true);
            return 2;
        }

        Vec3 start = player.getEyePosition();
        Vec3 end = start.add(player.getLookAngle().scale(GodTuning.plantGrappleRange()));
        BlockHitResult blockHit = findBlockHit(level, player, start, end);
        // Advanced climbing needs a block anchor; entities are ignored for it.
        if (advanced && blockHit.getType() != HitResult.Type.BLOCK) {
            return 0;
        }
        if (advanced) {
            // Reuses a simple rig so its held entity carries over; startAdvanced empties the block
            // vines first.
            GrappleRig rig = existing == null ? new GrappleRig(level.dimension(), GrappleMode.ADVANCED) : existing;
            rig.startAdvanced();
            ACTIVE_RIGS.put(player.getUUID(), rig);
            return addBlockVine(player, level, rig, blockHit.getLocation());
        }

        // Entity trace inside a box around the ray, inflated by 1. Accepted targets are alive, not
        // the caster, and when they are players they must not be creative or spectator and must be
        // harmable by the caster.
        EntityHitResult entityHit = ProjectileUtil.getEntityHitResult(
                player,
                start,
                end,
                new AABB(start, end).inflate(1.0D),
                entity -> {
                    LivingEntity target = GodCombatLogic.livingTarget(entity);
                    return target != null
                            && target != player
                            && target.isAlive()
                            && (!(target instanceof Player captive) || (!captive.isCreative()
                            && !captive.isSpectator()
                            && player.canHarmPlayer(captive)));
                },
                GodTuning.plantGrappleRange() * GodTuning.plantGrappleRange());
        // Both distances are squared and measured from the same eye point, so comparing them finds
        // the nearer hit.
        double blockDistance = blockHit.getType() == HitResult.Type.BLOCK
                ? blockHit.getLocation().distanceToSqr(start)
                : Double.MAX_VALUE;
        double entityDistance = entityHit == null
                ? Double.MAX_VALUE
                : entityHit.getLocation().distanceToSqr(start);
        LivingEntity target = entityHit == null ? null : GodCombatLogic.livingTarget(entityHit.getEntity());
        // An entity is grabbed only when it is strictly nearer than any block hit.
        if (target != null && entityDistance < blockDistance) {
            // Already holding an entity: the press releases everything rather than grabbing a
            // second one.
            if (existing != null && existing.heldEntity != null) {
                clearRig(level, player, true);
                return 2;
            }
            // Aim point at 45% of the target's height; tickPulledEntity uses the same height.
            Vec3 targetPoint = target.position().add(0.0D, target.getBbHeight() * 0.45D, 0.0D);
            // At this point any existing rig is simple with no block vines and no held entity, so
            // replacing it loses nothing.
            GrappleRig rig = new GrappleRig(level.dimension(), GrappleMode.SIMPLE);
            GrappleVine vine = new GrappleVine(targetPoint, target.getUUID(), true, start.distanceTo(targetPoint));
            vine.previousOwnerPoint = bodyPoint(player);
            if (target instanceof ServerPlayer captive) {
                // The escape tracker starts from the captive's current sneak state, so a sneak
                // already held is not counted as a press.
                vine.escape = new PlantVineGrabEscape(captive.isShiftKeyDown());
                // Shows the captive their struggle progress, starting at 0 of 3 presses.
                captive.displayClientMessage(Component.translatable("cyrivan.plant.vine_grab.struggle", 0, 3), true);
            }
            rig.heldEntity = vine;
            ACTIVE_RIGS.put(player.getUUID(), rig);
            syncLine(level, player, HELD_VINE_INDEX, chestPoint(player), targetPoint);
            GodSupportLogic.showTransientPlayerMessage(player, Component.translatable("cyrivan.ability.vine_grapple_entity"));
            return 1;
        }

        // No entity and no block: a press made while holding an entity releases it; otherwise
        // nothing happens.
        if (blockHit.getType() != HitResult.Type.BLOCK) {
            if (existing != null && existing.heldEntity != null) {
                clearRig(level, player, true);
                return 2;
            }
            return 0;
        }
        Vec3 bodyPoint = bodyPoint(player);
        // Any existing rig here is simple with no block vines, so the new vine syncs on index 0
        // and may sit beside a held entity.
        GrappleRig rig = existing == null ? new GrappleRig(level.dimension(), GrappleMode.SIMPLE) : existing;
        rig.vines.addLast(new GrappleVine(
                blockHit.getLocation(),
                null,
                false,
                bodyPoint.distanceTo(blockHit.getLocation())));
        ACTIVE_RIGS.put(player.getUUID(), rig);
        syncLine(level, player, 0, chestPoint(player), blockHit.getLocation());
        GodSupportLogic.showTransientPlayerMessage(player, Component.translatable("cyrivan.ability.vine_grapple_block"));
        return 1;
    }

    /**
     * Removes state only and sends no clear packets; the ServerPlayer overload also updates
     * clients.
     */
    public static void clear(UUID playerId) {
        if (playerId == null) {
            return;
        }
        ACTIVE_RIGS.remove(playerId);
        PlantGrappleControlLogic.clear(playerId);
    }

    /**
     * Also stops the bloomling crawl; without a server level it falls back to the state-only
     * clear.
     */
    public static void clear(ServerPlayer player, boolean showMessage) {
        if (player == null) {
            return;
        }
        BloomlingCrawlLogic.clear(player);
        if (player.level() instanceof ServerLevel level) {
            clearRig(level, player, showMessage);
        } else {
            clear(player.getUUID());
        }
    }

    public static boolean hasActive(ServerPlayer player) {
        return player != null && ACTIVE_RIGS.containsKey(player.getUUID());
    }

    /**
     * The cancel flag clears the whole grapple, with a message; otherwise the raw input is stored
     * for the next tick.
     */
    public static void updateControl(ServerPlayer player, boolean reelIn, boolean extend, boolean zip, float forward, float strafe, boolean cancel) {
        if (player == null) {
            return;
        }
        if (cancel) {
            clear(player, true);
            return;
        }
        PlantGrappleControlLogic.update(player, reelIn, extend, zip, forward, strafe);
    }

    /**
     * Returns false when there is no held vine to steer, which leaves the input to other handlers.
     */
    public static boolean updateEntitySteering(ServerPlayer player, boolean held) {
        GrappleRig rig = ACTIVE_RIGS.get(player.getUUID());
        GrappleVine vine = rig == null ? null : rig.heldEntity;
        if (vine == null || !vine.pullingEntity) {
            return false;
        }
        // Releasing the input resets the distance, so the next steer measures the target's
        // distance again.
        vine.steeringTick = held ? player.tickCount : -1000;
        if (!held) {
            vine.controlDistance = 0.0D;
        }
        return true;
    }

    /**
     * Runs once per server tick for each player: crawl update, stale-rig cleanup, held-entity
     * pull, then movement for the current mode.
     */
    public static void tick(ServerPlayer player) {
        if (player == null) {
            return;
        }
        GrappleRig rig = ACTIVE_RIGS.get(player.getUUID());
        // The crawl logic is told whether block vines exist, even when there is no rig at all.
        BloomlingCrawlLogic.tick(player, rig != null && !rig.vines.isEmpty());
        if (rig == null) {
            return;
        }
        // A rig is discarded when the player left the server level or the rig's dimension, or when
        // nothing is attached.
        if (!(player.level() instanceof ServerLevel level) || !level.dimension().equals(rig.dimension) || rig.empty()) {
            ACTIVE_RIGS.remove(player.getUUID());
            PlantGrappleControlLogic.clear(player.getUUID());
            if (player.level() instanceof ServerLevel serverLevel) {
                syncClear(serverLevel, player);
            }
            return;
        }

        PlantGrappleControlLogic.Control control = PlantGrappleControlLogic.get(player);
        // A failed pull (target gone, out of range, escaped) drops only the held vine and its
        // line.
        if (rig.heldEntity != null && !tickPulledEntity(level, player, rig.heldEntity)) {
            rig.heldEntity = null;
            syncVineClear(level, player, HELD_VINE_INDEX);
        }

        // With no block vines the player is not moved; the rig is removed once the held entity is
        // gone too.
        GrappleVine firstVine = rig.vines.peekFirst();
        if (firstVine == null) {
            if (rig.empty()) {
                clearRig(level, player, false);
            }
            return;
        }
        // Any attached block vine cancels fall damage build-up every tick.
        player.fallDistance = 0.0F;
        if (rig.mode == GrappleMode.SIMPLE) {
            // Within 1.25 blocks of the anchor the dash ends with a launch and the block vines are
            // cleared.
            if (bodyPoint(player).distanceTo(firstVine.anchorPoint) <= SIMPLE_RELEASE_DISTANCE) {
                releaseSimple(player, firstVine);
                clearClimbing(level, player, rig, false);
                return;
            }
            applySimpleDash(player, firstVine);
            syncLine(level, player, 0, chestPoint(player), firstVine.anchorPoint);
            return;
        }
        // Advanced mode moves the player between every anchor and resyncs all lines each tick.
        applyAdvancedMovement(player, rig, control);
        syncRigLines(level, player, rig);
    }

    private static int launchAdvancedVine(ServerPlayer player, ServerLevel level, GrappleRig rig) {
        Vec3 start = player.getEyePosition();
        Vec3 end = start.add(player.getLookAngle().scale(GodTuning.plantGrappleRange()));
        BlockHitResult blockHit = findBlockHit(level, player, start, end);
        if (blockHit.getType() != HitResult.Type.BLOCK) {
            // A miss leaves existing vines alone, but an advanced rig with nothing attached is
            // discarded.
            if (rig.empty()) {
                clearRig(level, player, false);
            }
            return 0;
        }
        return addBlockVine(player, level, rig, blockHit.getLocation());
    }

    private static int addBlockVine(ServerPlayer player, ServerLevel level, GrappleRig rig, Vec3 anchorPoint) {
        // Oldest anchor is dropped once the vine limit is reached
        if (rig.vines.size() >= MAX_BLOCK_VINES) {
            rig.vines.removeFirst();
        }
        rig.vines.addLast(new GrappleVine(anchorPoint, null, false, bodyPoint(player).distanceTo(anchorPoint)));
        syncRigLines(level, player, rig);
        GodSupportLogic.showTransientPlayerMessage(player, Component.translatable("cyrivan.ability.vine_grapple_block"));
        return 1;
    }

    private static BlockHitResult findBlockHit(ServerLevel level, ServerPlayer player, Vec3 start, Vec3 end) {
        // Two traces are cast because a collider trace passes through blocks without collision.
        BlockHitResult colliderHit = level.clip(new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        BlockHitResult outlineHit = level.clip(new ClipContext(start, end, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player));
        // Brambles have no collision shape, so they are only found by the outline trace
        if (outlineHit.getType() != HitResult.Type.BLOCK || !isBramble(level, outlineHit.getBlockPos())) {
            return colliderHit;
        }
        if (colliderHit.getType() != HitResult.Type.BLOCK) {
            return outlineHit;
        }
        // When both traces hit, the nearer point wins; a tie goes to the bramble.
        return outlineHit.getLocation().distanceToSqr(start) <= colliderHit.getLocation().distanceToSqr(start)
                ? outlineHit
                : colliderHit;
    }

    private static boolean isBramble(ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        return state.is(GodBlocks.PLANT_BRAMBLE.get()) || state.is(GodBlocks.PLANT_MASKED_BRAMBLE.get());
    }

    /**
     * Returns false to release the target. When it keeps the target it sets the target's velocity
     * toward a goal point and resyncs the held line.
     */
    private static boolean tickPulledEntity(ServerLevel level, ServerPlayer player, GrappleVine vine) {
        Entity rawTarget = level.getEntity(vine.targetEntityId);
        if (!(rawTarget instanceof LivingEntity target) || !target.isAlive() || !player.isAlive()) {
            return false;
        }
        if ((target instanceof Player captive && (captive.isCreative() || captive.isSpectator()))) {
            return false;
        }
        // One block of slack beyond grapple range; with range 16 the limit is 17 squared, which is
        // 289.
        double rangeSq = Math.pow(GodTuning.plantGrappleRange() + 1.0D, 2.0D);
        if (player.distanceToSqr(target) > rangeSq) {
            return false;
        }
        // Each new press from a server-player captive updates the progress message; update
        // returning true means the captive broke free.
        if (target instanceof ServerPlayer captive && vine.escape != null) {
            int previous = vine.escape.presses();
            if (vine.escape.update(captive.isShiftKeyDown())) {
                captive.displayClientMessage(Component.translatable("cyrivan.plant.vine_grab.escaped"), true);
                return false;
            }
            if (previous != vine.escape.presses()) {
                captive.displayClientMessage(Component.translatable("cyrivan.plant.vine_grab.struggle",
                        vine.escape.presses(), 3), true);
            }
        }
        Vec3 targetPoint = target.position().add(0.0D, target.getBbHeight() * 0.45D, 0.0D);
        Vec3 ownerPoint = bodyPoint(player);
        // Move the steering goal along with the owner so the target follows the player
        if (vine.controlledGoal != null && vine.previousOwnerPoint != null) {
            // For example, if the owner moved by (1, 0, 0) since last tick, a goal at (5, 64, 5)
            // becomes (6, 64, 5). It is kept only if the target's swept box can reach it,
            // otherwise the goal snaps to the target's own point.
            Vec3 next = carryGoal(vine.controlledGoal, vine.previousOwnerPoint, ownerPoint);
            vine.controlledGoal = clearEntityPath(level, target, targetPoint, next) ? next : targetPoint;
        }
        vine.previousOwnerPoint = ownerPoint;
        // Default goal when never steered: ahead of the player along the look direction at the
        // tuned release distance, and flattened to half a block above the player's feet.
        Vec3 releasePoint = player.position().add(player.getLookAngle().scale(GodTuning.plantGrappleEntityReleaseDistance()));
        releasePoint = new Vec3(releasePoint.x, player.getY() + 0.5D, releasePoint.z);
        double mass = PlantVineSteeringPolicy.mass(target.getBbWidth(), target.getBbHeight());
        // Steering applies only while PlantVineSteeringPolicy.fresh accepts the stamp and the
        // player is not using an item; otherwise the distance is reset.
        if (PlantVineSteeringPolicy.fresh(player.tickCount, vine.steeringTick) && !player.isUsingItem()) {
            if (vine.controlDistance <= 0.0D) {
                vine.controlledGoal = targetPoint;
                // First steered tick: the goal starts at the target and the distance is locked,
                // clamped from 0.5 to grapple range.
                vine.controlDistance = Mth.clamp(player.getEyePosition().distanceTo(targetPoint), 0.5D, GodTuning.plantGrappleRange());
            }
            Vec3 eye = player.getEyePosition();
            Vec3 desired = eye.add(player.getLookAngle().scale(vine.controlDistance));
            // Skipped when the chunks between eye and goal are not loaded, leaving the old goal.
            if (level.hasChunksAt(BlockPos.containing(eye), BlockPos.containing(desired))) {
                BlockHitResult hit = level.clip(new ClipContext(eye, desired, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
                if (hit.getType() != HitResult.Type.MISS) {
                    // Pushes the goal off the struck face so the target fits. On top or bottom
                    // faces the push is 55% of height plus 0.05; on side faces it is half the
                    // width plus 0.05, which is 0.35 for a 0.6-wide mob.
                    double clearance = hit.getDirection().getAxis().isVertical() ? target.getBbHeight() * 0.55D + 0.05D : target.getBbWidth() * 0.5D + 0.05D;
                    desired = hit.getLocation().add(Vec3.atLowerCornerOf(hit.getDirection().getNormal()).scale(clearance));
                }
                desired = PlantVineSteeringPolicy.withinReach(eye, desired, GodTuning.plantGrappleRange());
                // The goal advances toward the desired point through the steering policy using the
                // target's size-based mass, and is accepted only when the swept path is free.
                Vec3 next = PlantVineSteeringPolicy.advanceGoal(vine.controlledGoal, desired, mass);
                if (clearEntityPath(level, target, targetPoint, next)) {
                    vine.controlledGoal = next;
                } else {
                    vine.controlledGoal = targetPoint;
                }
            }
        } else {
            vine.controlDistance = 0.0D;
        }
        Vec3 goal = vine.controlledGoal == null ? releasePoint : vine.controlledGoal;
        // hurtMarked makes the server send the new velocity to clients; fall distance is reset so
        // the pulled target takes no fall damage.
        target.setDeltaMovement(PlantVineSteeringPolicy.velocity(target, targetPoint, goal, mass));
        target.hasImpulse = true;
        target.hurtMarked = true;
        target.fallDistance = 0.0F;
        syncLine(level, player, HELD_VINE_INDEX, chestPoint(player), targetPoint);
        return true;
    }

    /**
     * Shifts goal by the owner's displacement between ticks; this is also used without a world, so
     * it stays static.
     */
    static Vec3 carryGoal(Vec3 goal, Vec3 previousOwner, Vec3 owner) { return goal.add(owner.subtract(previousOwner)); }

    private static boolean clearEntityPath(ServerLevel level, LivingEntity target, Vec3 from, Vec3 to) {
        // The target's current box stretched along the move, so the whole path is checked for
        // blocks, not only the end position.
        AABB swept = target.getBoundingBox().expandTowards(to.subtract(from));
        return level.hasChunksAt(BlockPos.containing(swept.minX, swept.minY, swept.minZ), BlockPos.containing(swept.maxX, swept.maxY, swept.maxZ)) && level.noCollision(target, swept);
    }

    private static void applySimpleDash(ServerPlayer player, GrappleVine vine) {
        Vec3 pull = vine.anchorPoint.subtract(bodyPoint(player));
        double distance = pull.length();
        if (distance <= 1.0E-3D) {
            return;
        }
        // ropeLength only shrinks toward the current distance, never below MIN_ROPE_LENGTH.
        vine.ropeLength = Math.max(MIN_ROPE_LENGTH, Math.min(vine.ropeLength, distance));
        // Sets velocity straight at the anchor at zipSpeed(distance), replacing any previous
        // motion.
        player.setDeltaMovement(pull.scale(1.0D / distance).scale(zipSpeed(distance)));
        player.hurtMarked = true;
    }

    private static void releaseSimple(ServerPlayer player, GrappleVine vine) {
        Vec3 velocity = player.getDeltaMovement();
        Vec3 launch = vine.anchorPoint.subtract(bodyPoint(player));
        double launchLength = launch.length();
        if (launchLength > 1.0E-3D) {
            Vec3 direction = launch.scale(1.0D / launchLength);
            // The velocity part already aimed at the anchor; only the shortfall up to 0.72 is
            // added. With 0.5 toward the anchor, 0.22 more is added; with 0.9 nothing is added.
            double projected = velocity.dot(direction);
            double launchSpeed = Math.max(SIMPLE_RELEASE_MIN_SPEED, projected);
            velocity = velocity.add(direction.scale(Math.max(0.0D, launchSpeed - projected)));
        }
        // Vertical speed is raised to at least 0.22 so the release always ends with an upward hop.
        if (velocity.y < SIMPLE_RELEASE_UPWARD_BOOST) {
            velocity = new Vec3(velocity.x, SIMPLE_RELEASE_UPWARD_BOOST, velocity.z);
        }
        player.setDeltaMovement(velocity);
        player.hurtMarked = true;
        player.fallDistance = 0.0F;
    }

    /**
     * Steps: horizontal drift or damping, then vertical control (climb, descend or idle pull),
     * then the fall limit, resistance from each vine, and finally the horizontal cap.
     */
    private static void applyAdvancedMovement(ServerPlayer player, GrappleRig rig, PlantGrappleControlLogic.Control control) {
        Vec3 velocity = player.getDeltaMovement();
        Vec3 input = moveInput(player, control);
        double resistanceFactor = resistanceFactor(player, rig);
        double climbFactor = climbFactor(player, rig);
        double climbMultiplier = anchorsAbovePlayer(player, rig) ? ADVANCED_OVERHEAD_CLIMB_MULTIPLIER : 1.0D;
        // Climbing needs reel-in alone; pressing reel-in and extend together counts as neither.
        boolean climbing = control != null && control.reelIn() && !control.extend();
        // Input only adds acceleration scaled by resistance; with no input, horizontal speed
        // decays to 82% each tick.
        if (input.lengthSqr() > 1.0E-4D) {
            Vec3 horizontalInput = new Vec3(input.x, 0.0D, input.z).normalize();
            velocity = velocity.add(horizontalInput.scale(ADVANCED_DRIFT_ACCELERATION * resistanceFactor));
        } else {
            velocity = new Vec3(velocity.x * 0.82D, velocity.y, velocity.z * 0.82D);
        }
        if (climbing) {
            double climbSpeed = velocity.y;
            if (climbSpeed > 0.0D) {
                // Existing upward speed is kept fully when unstrained and cut to 18% at zero climb
                // factor.
                climbSpeed *= Mth.lerp(climbFactor, 0.18D, 1.0D);
            }
            double climbScale = climbFactor * climbMultiplier;
            climbSpeed += compensateClimbVelocity(ADVANCED_UPWARD_SPEED * climbScale, climbFactor);
            if (climbFactor > 0.0D) {
                // The minimum climb floor applies only while the vines still allow climbing.
                climbSpeed = Math.max(compensateClimbVelocity(ADVANCED_MIN_CLIMB_SPEED * climbScale, climbFactor), climbSpeed);
            }
            // Climb speed is capped at 0.27 times climbScale; when climbFactor is 0 the cap is 0,
            // so a fully stretched climber cannot rise.
            velocity = new Vec3(velocity.x, Math.min(ADVANCED_MAX_UPWARD_SPEED * climbScale, climbSpeed), velocity.z);
        } else if (control != null && control.extend() && !control.reelIn()) {
            // Descending adds one extra tick of gravity, floored at -0.27 per tick.
            velocity = new Vec3(velocity.x, Math.max(-ADVANCED_MAX_UPWARD_SPEED, velocity.y - VERTICAL_GRAVITY_PER_TICK), velocity.z);
        } else {
            velocity = applyIdleAnchorPull(player, rig, velocity, resistanceFactor);
        }
        // The fall limit is skipped only while descending, so extend alone can fall faster than
        // 0.11.
        if (control == null || !control.extend() || control.reelIn()) {
            velocity = limitFall(velocity);
        }
        // Applied per vine, so several stretched vines compound their damping.
        for (GrappleVine vine : rig.vines) {
            velocity = applyDistanceResistance(player, vine, velocity, climbing);
        }
        player.setDeltaMovement(clampHorizontalSpeed(velocity));
        player.hurtMarked = true;
    }

    /**
     * Uses a throwaway rig built from the given anchors and never stored in ACTIVE_RIGS, so this
     * moves the player without touching grapple state.
     */
    static void applyAutomaticCrawl(ServerPlayer player, List<Vec3> anchors, PlantGrappleControlLogic.Control control) {
        GrappleRig rig = new GrappleRig(player.level().dimension(), GrappleMode.ADVANCED);
        for (Vec3 anchor : anchors) {
            rig.vines.addLast(new GrappleVine(anchor, null, false, bodyPoint(player).distanceTo(anchor)));
        }
        applyAdvancedMovement(player, rig, control);
        // With no reel or extend input, vertical velocity is replaced by +0.08, the per-tick
        // gravity amount.
        if (control == null || (!control.extend() && !control.reelIn())) {
            Vec3 velocity = player.getDeltaMovement();
            player.setDeltaMovement(velocity.x, VERTICAL_GRAVITY_PER_TICK, velocity.z);
        }
        player.fallDistance = 0.0F;
    }

    /**
     * Floors downward speed at -0.11 and leaves the horizontal part unchanged.
     */
    static Vec3 limitFall(Vec3 velocity) {
        return velocity.y >= -ADVANCED_MAX_DRIFT_FALL_SPEED ? velocity : new Vec3(velocity.x, -ADVANCED_MAX_DRIFT_FALL_SPEED, velocity.z);
    }

    // Upward speed needed to offset one tick of gravity and drag
    static double calculateRiseSpeedForFallSpeed(double fallSpeed) {
        // Drag is multiplied in and then divided back out, so the result equals fallSpeed + 0.16;
        // for 0.11 it is 0.27.
        double nextTickFallSpeed = (fallSpeed + VERTICAL_GRAVITY_PER_TICK) * VERTICAL_DRAG;
        return nextTickFallSpeed / VERTICAL_DRAG + VERTICAL_GRAVITY_PER_TICK;
    }

    private static double compensateClimbVelocity(double desiredPostGravitySpeed, double climbFactor) {
        if (desiredPostGravitySpeed <= 0.0D || climbFactor <= 0.0D) {
            return 0.0D;
        }
        // Blends from the raw speed to the gravity-compensated speed as climbFactor goes from 0 to
        // 1. For 0.035 at factor 1 this gives 0.195; at 0.5 it gives 0.115.
        return Mth.lerp(Mth.clamp(climbFactor, 0.0D, 1.0D), desiredPostGravitySpeed, calculateRiseSpeedForFallSpeed(desiredPostGravitySpeed));
    }

    /**
     * With no climb or descend input, nudges the player toward the mean of the anchors, scaled by
     * resistance.
     */
    private static Vec3 applyIdleAnchorPull(ServerPlayer player, GrappleRig rig, Vec3 velocity, double resistanceFactor) {
        Vec3 pull = anchorCenter(rig).subtract(bodyPoint(player));
        double distance = pull.length();
        if (distance <= 1.0E-3D) {
            return velocity;
        }
        Vec3 direction = pull.scale(1.0D / distance);
        double pullSpeed = velocity.dot(direction);
        double maxPullSpeed = ADVANCED_IDLE_MAX_PULL_SPEED * resistanceFactor;
        if (pullSpeed >= maxPullSpeed) {
            return velocity;
        }
        // Adds at most 0.012 and never pushes past the cap. At full resistance factor with 0.065
        // already toward the center, only 0.005 is added.
        return velocity.add(direction.scale(Math.min(ADVANCED_IDLE_PULL_ACCELERATION * resistanceFactor, maxPullSpeed - pullSpeed)));
    }

    private static Vec3 anchorCenter(GrappleRig rig) {
        Vec3 total = Vec3.ZERO;
        for (GrappleVine vine : rig.vines) {
            total = total.add(vine.anchorPoint);
        }
        // Averages all anchors; with no vines this returns the world origin.
        return rig.vines.isEmpty() ? Vec3.ZERO : total.scale(1.0D / rig.vines.size());
    }

    /**
     * True only when every anchor is strictly above the body point; false when there are no vines.
     */
    private static boolean anchorsAbovePlayer(ServerPlayer player, GrappleRig rig) {
        double bodyY = bodyPoint(player).y;
        for (GrappleVine vine : rig.vines) {
            if (vine.anchorPoint.y <= bodyY) {
                return false;
            }
        }
        return !rig.vines.isEmpty();
    }

    static Vec3 clampHorizontalSpeed(Vec3 velocity) {
        double horizontalSpeed = Math.sqrt(velocity.x * velocity.x + velocity.z * velocity.z);
        if (horizontalSpeed <= ADVANCED_MAX_HORIZONTAL_SPEED || horizontalSpeed <= 1.0E-3D) {
            return velocity;
        }
        // For example, (0.3, y, 0.4) has horizontal speed 0.5, so it is scaled by 0.32 to (0.096,
        // y, 0.128).
        double scale = ADVANCED_MAX_HORIZONTAL_SPEED / horizontalSpeed;
        return new Vec3(velocity.x * scale, velocity.y, velocity.z * scale);
    }

    private static double resistanceFactor(ServerPlayer player, GrappleRig rig) {
        // Maps resistance R to 1/(1+R), floored at 0.18, so drift acceleration never drops below
        // 18%.
        return Mth.clamp(1.0D / (1.0D + accumulatedResistance(player, rig)), 0.18D, 1.0D);
    }

    private static double climbFactor(ServerPlayer player, GrappleRig rig) {
        double factor = 1.0D / (1.0D + accumulatedResistance(player, rig));
        // Rescales 1/(1+R) so that 0.08 maps to 0 and 1 maps to 1. With R = 0.768 the factor is
        // 0.566 and the climb factor is about 0.528.
        return Mth.clamp((factor - 0.08D) / 0.92D, 0.0D, 1.0D);
    }

    private static double accumulatedResistance(ServerPlayer player, GrappleRig rig) {
        Vec3 bodyPoint = bodyPoint(player);
        double resistance = 0.0D;
        for (GrappleVine vine : rig.vines) {
            // Distance as a fraction of range, with range floored at 1. For example, range 20 at
            // distance 15 gives ratio 0.75, stretch 0.4, and adds 0.768 resistance.
            double ratio = bodyPoint.distanceTo(vine.anchorPoint) / Math.max(1.0D, GodTuning.plantGrappleRange());
            double stretch = Math.max(0.0D, ratio - ADVANCED_RESISTANCE_START_RATIO);
            resistance += stretch * stretch * 4.8D;
        }
        return resistance;
    }

    /**
     * Damps motion away from one anchor once past 35% of range, and beyond 80% also pulls back
     * toward it.
     */
    private static Vec3 applyDistanceResistance(ServerPlayer player, GrappleVine vine, Vec3 velocity, boolean climbing) {
        Vec3 away = bodyPoint(player).subtract(vine.anchorPoint);
        double distance = away.length();
        if (distance <= 1.0E-3D) {
            return velocity;
        }
        away = away.scale(1.0D / distance);
        double ratio = distance / Math.max(1.0D, GodTuning.plantGrappleRange());
        double stretch = Math.max(0.0D, ratio - ADVANCED_RESISTANCE_START_RATIO);
        double outwardSpeed = velocity.dot(away);
        if (outwardSpeed > 0.0D) {
            // Removes up to 85% of the outward part, growing as 1.5 times stretch squared.
            Vec3 drag = away.scale(outwardSpeed * Mth.clamp(stretch * stretch * 1.5D, 0.0D, 0.85D));
            // While climbing, drag is never allowed to reduce upward velocity.
            if (climbing && drag.y > 0.0D) {
                drag = new Vec3(drag.x, 0.0D, drag.z);
            }
            velocity = velocity.subtract(drag);
        }
        double returnStretch = Math.max(0.0D, ratio - ADVANCED_RETURN_START_RATIO);
        // Return speed grows with stretch past 0.80, capped at 0.28. At a ratio of 1.0 it is 0.32
        // times 0.04, which is 0.0128.
        double returnSpeed = Math.min(MAX_TENSION_SPEED, returnStretch * returnStretch * 0.32D);
        Vec3 returning = away.scale(returnSpeed);
        // While climbing, the return pull is not allowed to push the player downward.
        if (climbing && returning.y > 0.0D) {
            returning = new Vec3(returning.x, 0.0D, returning.z);
        }
        return velocity.subtract(returning);
    }

    private static Vec3 moveInput(ServerPlayer player, PlantGrappleControlLogic.Control control) {
        if (control == null) {
            return Vec3.ZERO;
        }
        Vec3 look = player.getLookAngle();
        Vec3 forward = new Vec3(look.x, 0.0D, look.z);
        // Looking nearly straight up or down gives no horizontal look direction, so yaw alone sets
        // forward.
        if (forward.lengthSqr() < 1.0E-4D) {
            forward = Vec3.directionFromRotation(0.0F, player.getYRot());
            forward = new Vec3(forward.x, 0.0D, forward.z);
        }
        forward = forward.normalize();
        // Horizontal vector perpendicular to forward, used for the strafe input.
        Vec3 right = new Vec3(-forward.z, 0.0D, forward.x);
        return forward.scale(control.forward()).add(right.scale(control.strafe()));
    }

    /**
     * Point at 40% of player height, used for all distances and pull directions.
     */
    private static Vec3 bodyPoint(ServerPlayer player) {
        return player.position().add(0.0D, player.getBbHeight() * 0.40D, 0.0D);
    }

    /**
     * Visual start of the lines: 62% of height, shifted 0.22 forward along yaw.
     */
    private static Vec3 chestPoint(ServerPlayer player) {
        Vec3 facing = Vec3.directionFromRotation(0.0F, player.getYRot());
        return player.position().add(0.0D, player.getBbHeight() * 0.62D, 0.0D).add(facing.x * 0.22D, 0.0D, facing.z * 0.22D);
    }

    static double zipSpeed(double distance) {
        // Speed grows with the square of the distance, capped by the tuned pull speed. At 2 blocks
        // it is 0.18 + 0.32, which is 0.50.
        return Math.min(GodTuning.plantGrapplePullSpeed(), 0.18D + distance * distance * 0.08D);
    }

    private static void clearRig(ServerLevel level, ServerPlayer player, boolean showMessage) {
        boolean removedRig = ACTIVE_RIGS.remove(player.getUUID()) != null;
        boolean removedInput = PlantGrappleControlLogic.clear(player.getUUID());
        // When no rig or input was present, no packets or message are sent.
        if (!removedRig && !removedInput) {
            return;
        }
        syncClear(level, player);
        if (showMessage) {
            GodSupportLogic.showTransientPlayerMessage(player, Component.translatable("cyrivan.ability.vine_grapple_cancel"));
        }
    }

    /**
     * Without a held entity this is a full clear; otherwise only the block vines and their input
     * are dropped.
     */
    private static void clearClimbing(ServerLevel level, ServerPlayer player, GrappleRig rig, boolean showMessage) {
        if (rig.heldEntity == null) {
            clearRig(level, player, showMessage);
            return;
        }
        rig.stopClimbing();
        PlantGrappleControlLogic.clear(player.getUUID());
        // Clears only block-vine indices, so the held line on index 2 stays visible.
        for (int index = 0; index < MAX_BLOCK_VINES; index++) {
            syncVineClear(level, player, index);
        }
        if (showMessage) {
            GodSupportLogic.showTransientPlayerMessage(player, Component.translatable("cyrivan.ability.vine_grapple_climbing_cancel"));
        }
    }

    private static void syncVineClear(ServerLevel level, ServerPlayer owner, int index) {
        PlantGrappleSyncPacket packet = new PlantGrappleSyncPacket(owner.getUUID(), index, false, Vec3.ZERO, Vec3.ZERO);
        for (ServerPlayer viewer : level.players()) {
            // Clear packets reach only players near the owner; unlike syncLine, it does not also
            // check distance to the line's end.
            if (viewer.distanceToSqr(owner) <= VISUAL_RANGE_SQ) {
                CyriVanNetwork.sendToPlayer(viewer, packet);
            }
        }
    }

    /**
     * Index follows deque order, so after the oldest vine is dropped the remaining lines are
     * renumbered from 0.
     */
    private static void syncRigLines(ServerLevel level, ServerPlayer owner, GrappleRig rig) {
        Vec3 start = chestPoint(owner);
        int index = 0;
        for (GrappleVine vine : rig.vines) {
            syncLine(level, owner, index++, start, vine.anchorPoint);
        }
    }

    private static void syncLine(ServerLevel level, ServerPlayer owner, int vineIndex, Vec3 start, Vec3 end) {
        PlantGrappleSyncPacket packet = new PlantGrappleSyncPacket(owner.getUUID(), vineIndex, true, start, end);
        for (ServerPlayer viewer : level.players()) {
            // A viewer receives the line if they are near either the owner or the far end, so long
            // vines still show near their anchor.
            if (viewer.distanceToSqr(owner) <= VISUAL_RANGE_SQ || viewer.position().distanceToSqr(end) <= VISUAL_RANGE_SQ) {
                CyriVanNetwork.sendToPlayer(viewer, packet);
            }
        }
    }

    /**
     * Clears every index from 0 through HELD_VINE_INDEX, covering both block vines and the held
     * vine.
     */
    private static void syncClear(ServerLevel level, ServerPlayer owner) {
        for (int index = 0; index <= HELD_VINE_INDEX; index++) {
            syncVineClear(level, owner, index);
        }
    }

}
