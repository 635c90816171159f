/*
 * Keeps the server-side record of which Leviathan player clings to which living host, and the
 * client-side copy used for rendering. Client pose hints pass through acceptPoseHint: before an
 * attachment exists they are kept as a short-lived pick, and afterwards they refine the requested
 * pose. begin turns a pick, or a fresh look raycast, into an Attachment. tick must then run every
 * server tick; it re-fits the player against blocks, teleports them, and publishes packets on a
 * throttle. release, releaseHost and clearAll end attachments, and frame reads whichever map
 * matches the calling side.
 */
package com.cyrivan.game.water.form;

import com.cyrivan.network.water.WaterLeviathanClingPacket;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Matrix4f;

/** Server authority for Leviathan's body-local host attachment. */
public final class WaterLeviathanClingLogic {
    /**
     * Keyed by the Leviathan player's UUID, and an entry's presence is what isClinging reports.
     * tick and release both depend on this map.
     */
    private static final Map<UUID, Attachment> ACTIVE = new HashMap<>();
    /**
     * Pose hints received while not yet attached. begin consumes one only if it is at most 6 ticks
     * old and names the same target.
     */
    private static final Map<UUID, Pick> PICKS = new HashMap<>();
    /**
     * Client-side poses keyed by the Leviathan's UUID. clientPose fills it and frame reads it
     * whenever the level is client side.
     */
    private static final Map<UUID, ClientPose> CLIENT_POSES = new HashMap<>();
    /**
     * Yaw offsets in degrees around the preferred horizontal direction. They are tried in order,
     * alternating sides and widening until the opposite side is reached at 180.
     */
    private static final int[] CLEARANCE_ANGLES = {0, 45, -45, 90, -90, 135, -135, 180};

    private WaterLeviathanClingLogic() {}

    public static boolean isClinging(UUID player) { return ACTIVE.containsKey(player); }

    /**
     * Does nothing for a player who is not attached. Otherwise a viewer that starts tracking gets
     * the current pose, and one that stops gets a released packet.
     */
    public static void syncTracking(ServerPlayer viewer, UUID attachedPlayer, boolean tracking) {
        WaterLeviathanClingPacket packet = trackingPacket(attachedPlayer, tracking);
        if (packet != null) PacketDistributor.sendToPlayer(viewer, packet);
    }

    static WaterLeviathanClingPacket trackingPacket(UUID attachedPlayer, boolean tracking) {
        Attachment attachment = ACTIVE.get(attachedPlayer);
        if (attachment == null) return null;
        return tracking ? attachment.packet : WaterLeviathanClingPacket.released(attachedPlayer);
    }

    /**
     * A packet with a null target is the release signal and drops the stored pose.
     */
    public static void clientPose(WaterLeviathanClingPacket packet, LivingEntity host) {
        if (packet.target() == null) CLIENT_POSES.remove(packet.leviathan());
        else CLIENT_POSES.put(packet.leviathan(), new ClientPose(packet, host));
    }

    public static void clearClientPoses() { CLIENT_POSES.clear(); }

    /**
     * Returns null when there is no pose, or when the host is dead, removed or in another level.
     * tick calls this with partial 1.0 to get the last published frame.
     */
    public static WaterLeviathanClingGeometry.Frame frame(Player player, float partial) {
        WaterLeviathanClingPacket packet;
        LivingEntity host;
        if (player.level().isClientSide) {
            ClientPose pose = CLIENT_POSES.get(player.getUUID());
            if (pose == null) return null;
            packet = pose.packet;
            host = pose.host;
        } else {
            Attachment attachment = ACTIVE.get(player.getUUID());
            if (attachment == null) return null;
            packet = attachment.packet;
            host = attachment.host;
        }
        if (host == null || !host.isAlive() || host.isRemoved() || host.level() != player.level()) return null;
        // rotLerp takes the short way around the circle, so 350 and 10 at 0.5 give 0 rather than
        // 180.
        float yaw = Mth.rotLerp(partial, host.yBodyRotO, host.yBodyRot);
        return WaterLeviathanClingGeometry.frame(host.getPosition(partial), packet.offset(), packet.normal(), yaw);
    }

    /**
     * The hint is rejected unless it comes from a live Leviathan about itself and names another
     * live entity. Its point must lie within 64 of the origin, its normal must be roughly unit
     * length (squared length 0.5 to 1.5), and its offset must pass validOffset for the host's
     * size.
     */
    public static void acceptPoseHint(ServerPlayer player, WaterLeviathanClingPacket packet) {
        if (!player.isAlive() || !WaterFormLogic.isLeviathan(player)
                || !player.getUUID().equals(packet.leviathan()) || packet.target() == null) return;
        Entity target = player.serverLevel().getEntity(packet.target());
        if (!(target instanceof LivingEntity living) || living == player || !living.isAlive()
                || !WaterLeviathanClingGeometry.finite(packet.point()) || packet.point().lengthSqr() > 64.0 * 64.0
                || !WaterLeviathanClingGeometry.finite(packet.normal()) || packet.normal().lengthSqr() < 0.5
                || packet.normal().lengthSqr() > 1.5 || !WaterLeviathanClingGeometry.validOffset(packet.offset(),
                living.getBbWidth(), living.getBbHeight())) return;
        Attachment attachment = ACTIVE.get(player.getUUID());
        // Without an attachment, a hint is stored as a pick only when the target is within 8
        // blocks.
        if (attachment == null) {
            if (player.distanceToSqr(living) <= 8.0 * 8.0)
                PICKS.put(player.getUUID(), new Pick(packet, player.tickCount));
        } else if (packet.target().equals(attachment.packet.target())
                && attachment.requested.part().isEmpty() && !packet.part().isEmpty()) {
            // The hint names a body part while the current request has none, so it replaces the
            // request at once with no rate limit.
            attachment.requested = packet;
            attachment.poseTick = player.tickCount;
        } else if (packet.target().equals(attachment.packet.target())
                && packet.part().equals(attachment.requested.part())
                && packet.point().distanceToSqr(attachment.requested.point()) < 0.0001
                && player.tickCount - attachment.poseTick >= 2) {
            // Same part and a point within 0.01 blocks, at most once every 2 ticks: the part and
            // point are kept and only the normal and offset are taken from the hint.
            attachment.requested = new WaterLeviathanClingPacket(player.getUUID(), packet.target(),
                    attachment.requested.part(), attachment.requested.point(), packet.normal(), packet.offset());
            attachment.poseTick = player.tickCount;
        }
    }

    /**
     * Without a usable pick, the look vector is clipped 7 blocks against the host box. When that
     * misses, the box centre is used.
     */
    static void begin(ServerPlayer player, LivingEntity target) {
        Pick pick = PICKS.remove(player.getUUID());
        WaterLeviathanClingPacket packet;
        if (pick != null && player.tickCount - pick.tick <= 6 && target.getUUID().equals(pick.packet.target()))
            packet = pick.packet;
        else {
            Vec3 hit = target.getBoundingBox().clip(player.getEyePosition(),
                    player.getEyePosition().add(player.getLookAngle().scale(7.0)))
                    .orElse(target.getBoundingBox().getCenter());
            // Offsets are kept in host-local space, rotated by body yaw, so the attachment turns
            // with the host.
            Vec3 offset = WaterLeviathanClingGeometry.toLocal(hit.subtract(target.position()), target.yBodyRot);
            // The normal points from the host's mid-height axis to the hit. For a host of height 2
            // and local hit (0.3, 1, 0) that is (0.3, 0, 0), which normalizes to (1, 0, 0). A hit
            // on the axis itself falls back to (0, 0, -1).
            packet = new WaterLeviathanClingPacket(player.getUUID(), target.getUUID(), "", Vec3.ZERO,
                    offset.subtract(0.0, target.getBbHeight() * 0.5, 0.0).lengthSqr() < 0.0001
                            ? new Vec3(0.0, 0.0, -1.0)
                            : offset.subtract(0.0, target.getBbHeight() * 0.5, 0.0).normalize(), offset);
        }
        Attachment attachment = new Attachment(player, target, packet, player.tickCount);
        ACTIVE.put(player.getUUID(), attachment);
        WaterLeviathanClingCollision.update(player.getUUID(), target.getUUID(), false);
        publish(attachment);
    }

    /**
     * Returns false when there is no attachment or it was released this tick. The host and player
     * must be the very instances stored at begin.
     */
    static boolean tick(ServerPlayer player, LivingEntity target) {
        Attachment attachment = ACTIVE.get(player.getUUID());
        if (attachment == null) return false;
        if (player != attachment.player || target != attachment.host || !player.isAlive()
                || !WaterFormLogic.isLeviathan(player) || !target.isAlive() || target.isRemoved()
                || target.level() != player.level()) {
            release(player.getUUID());
            return false;
        }
        WaterLeviathanClingPacket requested = attachment.requested;
        WaterLeviathanClingGeometry.Frame preferred = WaterLeviathanClingGeometry.frame(
                target.position(), requested.offset(), requested.normal(), target.yBodyRot);
        // Fallback order: the requested frame, then the last published frame, then a ring search
        // at the host's edge. If none fits, the attachment is released.
        Placement placement = fit(player, preferred);
        if (placement == null) placement = fit(player, frame(player, 1.0F));
        if (placement == null) {
            // If the preferred normal is nearly vertical, its horizontal part vanishes and +Z is
            // used instead.
            Vec3 direction = preferred.normal().multiply(1.0, 0.0, 1.0).normalize();
            if (direction.lengthSqr() < 0.001) direction = new Vec3(0.0, 0.0, 1.0);
            // Candidates sit 0.02 outside the host's half width. Height is clamped to [margin,
            // height - margin], so a 0.3-tall host gives margin 0.075 and y between 0.075 and
            // 0.225.
            double radius = target.getBbWidth() * 0.5 + 0.02;
            double margin = Math.min(0.1, target.getBbHeight() * 0.25);
            double y = Math.clamp(preferred.point().y - target.getY(), margin, target.getBbHeight() - margin);
            for (int angle : CLEARANCE_ANGLES) {
                Vec3 normal = direction.yRot((float) Math.toRadians(angle));
                WaterLeviathanClingGeometry.Frame candidate = new WaterLeviathanClingGeometry.Frame(
                        target.position().add(normal.scale(radius)).add(0.0, y, 0.0), normal);
                placement = fit(player, candidate);
                if (placement != null) break;
            }
        }
        if (placement == null) { release(player.getUUID()); return false; }
        Vec3 offset = WaterLeviathanClingGeometry.toLocal(placement.frame.point().subtract(target.position()), target.yBodyRot);
        Vec3 normal = WaterLeviathanClingGeometry.toLocal(placement.frame.normal(), target.yBodyRot);
        // A publish is forced when the offset moves more than 0.05 blocks, the normal turns more
        // than about 11.5 degrees (cos 0.98), or the part changes.
        boolean adjusted = attachment.packet.offset().distanceToSqr(offset) > 0.0025
                || attachment.packet.normal().dot(normal) < 0.98
                || !attachment.packet.part().equals(requested.part());
        boolean changed = attachment.packet.offset().distanceToSqr(offset) > 1.0e-10
                || attachment.packet.normal().dot(normal) < 0.999999
                || !attachment.packet.part().equals(requested.part());
        // The published packet keeps the requested part and point but carries the fitted normal
        // and offset.
        attachment.packet = new WaterLeviathanClingPacket(player.getUUID(), target.getUUID(),
                requested.part(), requested.point(), normal, offset);
        player.setPos(placement.position);
        // Velocity is zeroed and marked for sync, and fall distance is cleared, so clinging never
        // builds up fall damage.
        player.connection.resetPosition();
        player.setDeltaMovement(Vec3.ZERO);
        player.hasImpulse = true;
        player.hurtMarked = true;
        player.fallDistance = 0.0F;
        if (adjusted || (changed && player.tickCount - attachment.syncTick >= 4)
                || player.tickCount - attachment.syncTick >= 20) publish(attachment);
        return true;
    }

    private record Placement(WaterLeviathanClingGeometry.Frame frame, Vec3 position) {}

    /**
     * Rejects a frame that would move the player more than 8 blocks, whose occupied box touches
     * unloaded chunks or overlaps block collision, or whose swept move is clipped by more than
     * 0.001 blocks. The 1.0e-5 deflation keeps exactly touching faces from counting.
     */
    private static Placement fit(ServerPlayer player, WaterLeviathanClingGeometry.Frame frame) {
        if (frame == null) return null;
        Vec3 position = WaterLeviathanClingGeometry.bodyPosition(frame, player.getBbWidth(), player.getEyeHeight());
        Vec3 movement = position.subtract(player.position());
        if (movement.lengthSqr() > 64.0) return null;
        AABB occupied = occupiedBounds(player, frame, position);
        if (!player.serverLevel().hasChunksAt(BlockPos.containing(occupied.minX, occupied.minY, occupied.minZ),
                BlockPos.containing(occupied.maxX, occupied.maxY, occupied.maxZ))
                || player.level().getBlockCollisions(player, occupied.deflate(1.0e-5)).iterator().hasNext()) return null;
        Vec3 allowed = Entity.collideBoundingBox(player, movement, player.getBoundingBox().deflate(1.0e-5),
                player.level(), List.of());
        return allowed.distanceToSqr(movement) < 1.0e-6 ? new Placement(frame, position) : null;
    }

    /**
     * Unions the player's moved hitbox with every part's box, posed in the attached pose one tick
     * ahead and placed at the frame point.
     */
    static AABB occupiedBounds(Player player, WaterLeviathanClingGeometry.Frame frame, Vec3 position) {
        AABB result = player.getBoundingBox().move(position.subtract(player.position()));
        float length = WaterLeviathanMultipartLayout.bodyLength(WaterFormLogic.isLeviathanGod(player))
                * WaterFormLogic.getLeviathanScale(player);
        Matrix4f[] matrices = WaterLeviathanCombatGeometry.attachedTransforms(
                frame.normal(), length, player.tickCount + 1);
        for (WaterLeviathanMultipartLayout.PartSpec spec : WaterLeviathanMultipartLayout.parts()) {
            result = result.minmax(WaterLeviathanCombatGeometry.bounds(spec, matrices).move(frame.point()));
        }
        return result;
    }

    /**
     * Can be called for a player without an attachment. In that case it only clears collision and
     * any pick, and sends no packet.
     */
    static void release(UUID player) {
        WaterLeviathanClingCollision.update(player, null, false);
        PICKS.remove(player);
        Attachment removed = ACTIVE.remove(player);
        if (removed != null) PacketDistributor.sendToPlayersTrackingEntityAndSelf(removed.player,
                WaterLeviathanClingPacket.released(player));
    }

    static void releaseHost(UUID host) {
        // The values are copied because release removes from ACTIVE during the loop.
        for (Attachment attachment : List.copyOf(ACTIVE.values()))
            if (host.equals(attachment.packet.target())) release(attachment.player.getUUID());
        PICKS.values().removeIf(pick -> host.equals(pick.packet.target()));
    }

    static void clearAll() {
        for (UUID player : List.copyOf(ACTIVE.keySet())) release(player);
        PICKS.clear();
        WaterLeviathanClingCollision.clear(false);
    }

    /**
     * Records syncTick, which drives the 4- and 20-tick throttles in tick.
     */
    private static void publish(Attachment attachment) {
        attachment.syncTick = attachment.player.tickCount;
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(attachment.player, attachment.packet);
    }

    private record Pick(WaterLeviathanClingPacket packet, int tick) {}
    private record ClientPose(WaterLeviathanClingPacket packet, LivingEntity host) {}
    /**
     * packet is the pose last applied and sent. requested is the latest accepted client hint, and
     * poseTick rate-limits changes to it.
     */
    private static final class Attachment {
        final ServerPlayer player;
        final LivingEntity host;
        WaterLeviathanClingPacket packet;
        WaterLeviathanClingPacket requested;
        int poseTick;
        int syncTick;

        Attachment(ServerPlayer player, LivingEntity host,
                WaterLeviathanClingPacket packet, int tick) {
            this.player = player;
            this.host = host;
            this.packet = packet;
            requested = packet;
            poseTick = tick;
        }
    }
}
