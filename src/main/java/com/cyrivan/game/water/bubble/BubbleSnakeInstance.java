/*
 * Runs one server-side bubble snake that moves through the world and shoves the living entities it
 * touches. Each tick, the head is steered toward a target (a living entity or a fixed point) with
 * a sinusoidal wobble added, then advanced. The trail is the capped history of head positions.
 * Every second tick the trail is sent to nearby players. Every tick it is tested against living
 * entities near the trail, with a cooldown for each entity. The caller should call tick every
 * server tick with a linked flag; once unlinked, the snake survives only until a deadline that
 * refreshGuidance and sever push later, and clearVisual tells nearby clients to drop it.
 */
package com.cyrivan.game.water.bubble;

import com.cyrivan.game.GodTuning;
import com.cyrivan.game.water.WaterBloodSeaLogic;
import com.cyrivan.network.CyriVanNetwork;
import com.cyrivan.network.water.WaterSnakeVisualPacket;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

final class BubbleSnakeInstance {
    /**
     * Compared against squared distances, so 96 blocks is tested without a square root.
     */
    private static final double VISUAL_RANGE_SQUARED = 96.0 * 96.0;

    private final UUID id;
    private final UUID ownerId;
    private final ResourceKey<Level> dimension;
    /**
     * Newest point is first: index 0 is always the head, and older positions fall off the tail
     * end.
     */
    private final Deque<Vec3> trailPoints = new ArrayDeque<>();
    /**
     * Maps an entity's numeric id to the age at which its hit cooldown ends; expired entries are
     * pruned at the start of each tick.
     */
    private final Map<Integer, Integer> touchedEntities = new HashMap<>();
    private Vec3 headPosition;
    private Vec3 currentDirection;
    private Vec3 guidanceDirection;
    private UUID targetEntityId;
    private Vec3 targetPos;
    private int lingerUntilServerTick;
    /**
     * Counts ticks this snake has run; it drives the wobble phase, the every-other-tick visual
     * cadence and the hit cooldowns.
     */
    private int age;

    private BubbleSnakeInstance(UUID id, UUID ownerId, ResourceKey<Level> dimension, Vec3 origin,
            Vec3 direction, WaterBubbleSnakeLogic.BubbleSnakeTarget target) {
        this.id = id;
        this.ownerId = ownerId;
        this.dimension = dimension;
        this.headPosition = origin;
        this.currentDirection = WaterBubbleSnakeLogic.normalizeDirection(direction);
        this.guidanceDirection = currentDirection;
        this.targetEntityId = target == null ? null : target.entityId();
        // With no target, the aim point is a full breath range straight ahead of the origin.
        this.targetPos = target == null
                ? origin.add(currentDirection.scale(GodTuning.waterBreathRange()))
                : target.targetPos();
        // Seeds the trail with the origin, so the first tick already yields a two-point segment.
        trailPoints.addFirst(origin);
    }

    static BubbleSnakeInstance create(ServerPlayer player, Vec3 origin, Vec3 look,
                                      WaterBubbleSnakeLogic.BubbleSnakeTarget target) {
        return new BubbleSnakeInstance(UUID.randomUUID(), player.getUUID(),
                player.level().dimension(), origin, look, target);
    }

    UUID id() {
        return id;
    }

    UUID ownerId() {
        return ownerId;
    }

    boolean belongsTo(UUID playerId) {
        return ownerId.equals(playerId);
    }

    /**
     * A non-null target replaces both the entity id and the aim point; a null target keeps
     * whatever target is already held.
     */
    void refreshGuidance(int serverTick, Vec3 mouthOrigin, Vec3 look,
                         WaterBubbleSnakeLogic.BubbleSnakeTarget target) {
        guidanceDirection = WaterBubbleSnakeLogic.normalizeDirection(look);
        if (target != null) {
            targetEntityId = target.entityId();
            targetPos = target.targetPos();
        } else if (targetPos == null) {
            targetPos = mouthOrigin.add(guidanceDirection.scale(GodTuning.waterBreathRange()));
        }
        // extendLinger takes the maximum, so a refresh can push the deadline later but never
        // earlier.
        lingerUntilServerTick = extendLinger(lingerUntilServerTick, serverTick,
                GodTuning.waterBreathTrainLingerTicks());
    }

    void sever(int serverTick) {
        lingerUntilServerTick = extendLinger(lingerUntilServerTick, serverTick,
                GodTuning.waterBreathTrainLingerTicks());
    }

    /**
     * Returns false when the dimension is not loaded, or when the snake is unlinked and the server
     * tick count has passed the linger deadline; a linked snake ignores the deadline. The deadline
     * starts at 0, so an unlinked snake that was never refreshed or severed stops on its first
     * tick once the server tick count is above 0.
     */
    boolean tick(MinecraftServer server, boolean linked) {
        ServerLevel level = server.getLevel(dimension);
        if (level == null || !linked && server.getTickCount() > lingerUntilServerTick) {
            return false;
        }

        age++;
        // Expired cooldowns are dropped before contacts are tested, so an entity whose cooldown
        // ends on this tick can be hit again.
        touchedEntities.entrySet().removeIf(entry -> entry.getValue() <= age);
        steerHead(level, linked);
        headPosition = headPosition.add(currentDirection.scale(GodTuning.waterBreathTrainSpeed()));
        trailPoints.addFirst(headPosition);
        // Caps the trail at the segment setting; with 12 segments the deque holds at most 12
        // points, the head plus the 11 most recent positions.
        while (trailPoints.size() > GodTuning.waterBreathTrainSegments()) {
            trailPoints.removeLast();
        }

        List<Vec3> points = new ArrayList<>(trailPoints);
        // If the segment setting is below 2, only the head remains; without a second point there
        // is no segment to draw or test, so visuals and contacts are skipped.
        if (points.size() < 2) {
            return true;
        }
        // Even ages only, which halves the packet rate.
        if ((age & 1) == 0) {
            sendVisual(level, points);
        }
        pushTrailTargets(level, points);
        return true;
    }

    void clearVisual(MinecraftServer server) {
        ServerLevel level = server.getLevel(dimension);
        if (level != null) {
            sendVisualPacket(level, WaterSnakeVisualPacket.clear(id, ownerId));
        }
    }

    private void steerHead(ServerLevel level, boolean linked) {
        Vec3 toTarget = resolveTarget(level).subtract(headPosition);
        // When the head is within 0.01 of the aim point, the guidance direction is used instead of
        // normalizing a near-zero vector.
        toTarget = toTarget.lengthSqr() < 1.0E-4 ? guidanceDirection : toTarget.normalize();
        // The wobble swings sideways by 0.16 × sin(age × 0.42) and vertically by 0.04 × cos(age ×
        // 0.32); at age 4, sin(1.68) ≈ 0.994, giving about 0.159 sideways.
        Vec3 slitherOffset = sideways(currentDirection).scale(Math.sin(age * 0.42) * 0.16)
                .add(0.0, Math.cos(age * 0.32) * 0.04, 0.0);
        Vec3 desiredDirection = WaterBubbleSnakeLogic
                .normalizeDirection(toTarget.add(slitherOffset));
        // An unlinked snake turns harder: 0.18 is added to the steer strength and the result is
        // capped at 0.75, so 0.3 becomes 0.48 and 0.6 becomes 0.75.
        double steerStrength = linked ? GodTuning.waterBreathTrainSteerStrength()
                : Math.min(0.75, GodTuning.waterBreathTrainSteerStrength() + 0.18);
        // Linear blend of the old and desired headings, renormalized. A strength of 1 would snap
        // straight to the desired heading.
        currentDirection = WaterBubbleSnakeLogic.normalizeDirection(
                currentDirection.scale(1.0 - steerStrength)
                        .add(desiredDirection.scale(steerStrength)));
    }

    private Vec3 resolveTarget(ServerLevel level) {
        if (targetEntityId != null) {
            Entity entity = level.getEntity(targetEntityId);
            // Aims at 45% of the entity's height above its feet and stores that point, so the last
            // known position stays the aim point after the entity dies or leaves.
            if (entity instanceof LivingEntity living && living.isAlive()) {
                targetPos = entity.position().add(0.0, entity.getBbHeight() * 0.45, 0.0);
                return targetPos;
            }
            targetEntityId = null;
        }
        return targetPos != null ? targetPos
                : headPosition.add(guidanceDirection.scale(GodTuning.waterBreathRange() * 0.7));
    }

    private void pushTrailTargets(ServerLevel level, List<Vec3> points) {
        // The owner may be offline and null here; it is still passed to abilityContact.
        ServerPlayer owner = level.getServer().getPlayerList().getPlayer(ownerId);
        // The inflated trail bounds are the broad phase; findContact then tests each segment
        // exactly.
        AABB search = trailBounds(points).inflate(0.4, 0.5, 0.4);
        ArrayList<LivingEntity> candidates = new ArrayList<>();
        // The owner is excluded, and at most 128 candidates are gathered.
        level.getEntities(EntityTypeTest.forClass(LivingEntity.class), search,
                entity -> entity.isAlive() && !entity.getUUID().equals(ownerId), candidates, 128);
        for (LivingEntity living : candidates) {
            Integer touchedUntil = touchedEntities.get(living.getId());
            if (touchedUntil != null && touchedUntil > age) {
                continue;
            }
            TrailContact contact = findContact(points, living.getBoundingBox());
            if (contact == null) {
                continue;
            }
            // The cooldown is stored as an absolute age, for example age 40 with a cooldown of 10
            // stores 50.
            touchedEntities.put(living.getId(), age + GodTuning.waterBreathTrainHitCooldownTicks());
            pushTarget(living, contact.direction(), contact.nearHead());
            WaterBloodSeaLogic.abilityContact(owner, living);
        }
    }

    /**
     * Tests segments from head to tail and returns the first one that hits. Thickness tapers from
     * 0.32 at the head segment toward 0.16 at the tail; with 10 segments, index 5 gets 0.24. The
     * vertical margin is a fixed 0.4. nearHead is true only for segment 0.
     */
    private TrailContact findContact(List<Vec3> points, AABB targetBounds) {
        int maxIndex = points.size() - 1;
        for (int index = 0; index < maxIndex; index++) {
            double thickness = 0.16 + (1.0 - (double) index / Math.max(1, maxIndex)) * 0.16;
            AABB contactBounds = targetBounds.inflate(thickness, 0.4, thickness);
            Vec3 from = points.get(index);
            Vec3 to = points.get(index + 1);
            if (contactBounds.contains(from) || contactBounds.contains(to)
                    || contactBounds.clip(from, to).isPresent()) {
                return new TrailContact(WaterBubbleSnakeLogic.normalizeDirection(to.subtract(from)),
                        index == 0);
            }
        }
        return null;
    }

    private void pushTarget(LivingEntity living, Vec3 segmentDirection, boolean nearHead) {
        boolean playerTarget = living instanceof Player;
        // The push leans mostly on where the owner is aiming: 0.7 guidance plus 0.3 current
        // heading, and that blend then weighs 0.75 against 0.25 for the touching segment.
        Vec3 controlDirection = WaterBubbleSnakeLogic.normalizeDirection(
                guidanceDirection.scale(0.7).add(currentDirection.scale(0.3)));
        Vec3 pushDirection = WaterBubbleSnakeLogic.normalizeDirection(
                segmentDirection.scale(0.25).add(controlDirection.scale(0.75)));
        Vec3 horizontal = new Vec3(pushDirection.x, 0.0, pushDirection.z);
        // A nearly vertical push has no usable horizontal part, so the segment's horizontal part
        // is used instead.
        if (horizontal.lengthSqr() < 1.0E-4) {
            horizontal = new Vec3(segmentDirection.x, 0.0, segmentDirection.z);
        }
        horizontal = WaterBubbleSnakeLogic.normalizeDirection(horizontal);
        // The head segment hits harder than the body (0.38 vs 0.24), and players take 0.72 of
        // that; a head hit on a player gets 0.2736 of the wave push strength.
        double strength = GodTuning.waterWavePushStrength() * (nearHead ? 0.38 : 0.24)
                * (playerTarget ? 0.72 : 1.0);
        // Vertical lift is the wave's vertical push scaled by 1.05 at the head or 0.65 on the
        // body, plus any upward part of the push direction scaled by 0.18 or 0.10.
        double vertical = GodTuning.waterWaveVerticalPush() * (nearHead ? 1.05 : 0.65)
                + Math.max(0.0, pushDirection.y) * (nearHead ? 0.18 : 0.10);
        if (playerTarget) {
            vertical *= 0.78;
        }
        Vec3 motion = living.getDeltaMovement();
        Vec3 push = horizontal.scale(strength);
        // The cap applies to the summed vertical speed, so existing upward motion uses up the 0.42
        // (head) or 0.28 (body) allowance.
        living.setDeltaMovement(motion.x + push.x,
                Math.min(nearHead ? 0.42 : 0.28, motion.y + vertical), motion.z + push.z);
        // Flags the changed velocity to be synced to the client.
        living.hurtMarked = true;
        WaterBubbleSnakeLogic.applySoak(living);
        if (living.isOnFire()) {
            living.clearFire();
        }
    }

    private void sendVisual(ServerLevel level, List<Vec3> points) {
        sendVisualPacket(level, WaterSnakeVisualPacket.update(id, ownerId, age, points));
    }

    private void sendVisualPacket(ServerLevel level, WaterSnakeVisualPacket packet) {
        for (ServerPlayer viewer : level.players()) {
            // Range is measured from the head only, for both updates and the clear packet.
            if (viewer.distanceToSqr(headPosition) <= VISUAL_RANGE_SQUARED) {
                CyriVanNetwork.sendToPlayer(viewer, packet);
            }
        }
    }

    /**
     * Requires a non-empty list, because the first point seeds the min and max values.
     */
    private static AABB trailBounds(List<Vec3> points) {
        Vec3 first = points.getFirst();
        double minX = first.x;
        double minY = first.y;
        double minZ = first.z;
        double maxX = first.x;
        double maxY = first.y;
        double maxZ = first.z;
        for (Vec3 point : points) {
            minX = Math.min(minX, point.x);
            minY = Math.min(minY, point.y);
            minZ = Math.min(minZ, point.z);
            maxX = Math.max(maxX, point.x);
            maxY = Math.max(maxY, point.y);
            maxZ = Math.max(maxZ, point.z);
        }
        return new AABB(minX, minY, minZ, maxX, maxY, maxZ);
    }

    private static Vec3 sideways(Vec3 direction) {
        Vec3 flat = new Vec3(direction.x, 0.0, direction.z);
        flat = flat.lengthSqr() < 1.0E-4 ? new Vec3(1.0, 0.0, 0.0) : flat.normalize();
        // Rotates the flat heading 90° in the horizontal plane: (x, z) becomes (−z, x). A vertical
        // heading falls back to +X, which gives +Z.
        return new Vec3(-flat.z, 0.0, flat.x);
    }

    static int extendLinger(int currentDeadline, int serverTick, int lingerTicks) {
        // A negative linger counts as 0. Example: current deadline 100, tick 90, linger 20 gives
        // 110; with linger 5 it stays 100.
        return Math.max(currentDeadline, serverTick + Math.max(0, lingerTicks));
    }

    private record TrailContact(Vec3 direction, boolean nearHead) {
    }
}
