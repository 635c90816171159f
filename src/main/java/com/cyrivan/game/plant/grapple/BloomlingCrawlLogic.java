/*
 * Keeps up to four automatic foot anchors for each player in Bloomling form, finds them by ray
 * casts around the body, and uses them to drag the player over terrain. tick runs each server
 * tick. It drops feet that are out of reach, unloaded or no longer solid, then re-aims one foot
 * every third tick in rotation. Anchors above the body are handed to
 * PlantGrappleLogic.applyAutomaticCrawl. Anchor state is broadcast to nearby players as grapple
 * sync packets, so clients can draw the feet.
 */
package com.cyrivan.game.plant.grapple;

import com.cyrivan.game.plant.BloomlingFormLogic;
import com.cyrivan.network.CyriVanNetwork;
import com.cyrivan.network.plant.PlantGrappleSyncPacket;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Automatic foot anchors that let a Bloomling crawl over terrain. */
public final class BloomlingCrawlLogic {
    /**
     * Feet are sent as limb ids 10 through 13, that is, this value plus foot index 0 to 3.
     */
    public static final int FIRST_FOOT_INDEX = 10;
    /**
     * Compared squared everywhere, so the limit is 6.25.
     */
    static final double REACH = 2.5D;

    /**
     * The three arrays are parallel by foot index: hit point, block that was hit, and player
     * position when the foot was planted. The dimension is kept so that a dimension change
     * rebuilds all feet.
     */
    private static final class Feet {
        private final ResourceKey<Level> dimension;
        private final Vec3[] anchors = new Vec3[4];
        private final BlockPos[] blocks = new BlockPos[4];
        private final Vec3[] plantedFrom = new Vec3[4];

        private Feet(ServerPlayer player) {
            this.dimension = player.level().dimension();
        }
    }

    /**
     * Weak keys let the entry of a discarded ServerPlayer vanish even if clear is never called.
     */
    private static final Map<ServerPlayer, Feet> FEET = new WeakHashMap<>();

    private BloomlingCrawlLogic() {}

    public static void clear(ServerPlayer player) {
        // The four empty-limb packets go out only when feet existed, so repeated clears send
        // nothing.
        if (FEET.remove(player) == null) return;
        for (int i = 0; i < 4; i++) sync(player, i, null);
    }

    public static void tick(ServerPlayer player, boolean manualGrappling) {
        // Any of these, including manual grappling, drops every foot.
        if (!BloomlingFormLogic.isActive(player) || !player.isAlive()
                || player.isPassenger() || player.isSpectator() || player.getAbilities().flying
                || player.isInWaterOrBubble() || manualGrappling) {
            clear(player);
            return;
        }

        Feet feet = FEET.get(player);
        // Feet are rebuilt on first use or after a dimension change; clear first broadcasts
        // removal of any old anchors.
        boolean initializing = feet == null || feet.dimension != player.level().dimension();
        if (initializing) {
            clear(player);
            feet = new Feet(player);
            FEET.put(player, feet);
        }
        PlantGrappleControlLogic.Control control = PlantGrappleControlLogic.get(player);
        // The reference point sits at 40% of the bounding box height, not at the real eye height;
        // all reach checks and ray origins use it.
        Vec3 eye = player.position().add(0.0D, player.getBbHeight() * 0.4D, 0.0D);
        for (int i = 0; i < 4; i++) {
            Vec3 anchor = feet.anchors[i];
            // A foot is dropped when it is past reach, when its chunk is unloaded, or when its
            // block has lost its collision shape.
            if (anchor != null && (!validReach(eye.distanceToSqr(anchor))
                    || !player.serverLevel().hasChunkAt(feet.blocks[i])
                    || player.serverLevel().getBlockState(feet.blocks[i])
                    .getCollisionShape(player.level(), feet.blocks[i]).isEmpty())) {
                feet.anchors[i] = null;
                sync(player, i, null);
            }
            // Holding reel-in without extend turns on a ceiling search: a foot below eye + 0.15
            // gets replaced, and rays aim upward first.
            boolean ceilingSearch = control != null && control.reelIn() && !control.extend();
            if (initializing || scheduledFoot(player.tickCount, i)) {
                // A scheduled foot is re-aimed when it is missing, when the player has moved 0.5
                // blocks or more since planting it (0.25 squared), or when a ceiling search wants
                // a higher hold.
                if (feet.anchors[i] == null
                        || !(feet.plantedFrom[i].distanceToSqr(player.position()) < 0.25D)
                        || (ceilingSearch && feet.anchors[i].y < eye.y + 0.15D)) {
                    findFoot(player, feet, i, eye, ceilingSearch);
                }
            }
        }
        List<Vec3> anchors = Arrays.stream(feet.anchors).filter(Objects::nonNull).toList();
        // Crawl only while at least one foot is planted above the body.
        boolean verticallyStuck = anchors.stream()
                .anyMatch(anchor -> anchor.y > eye.y + 0.15D);
        // The crawl applies only while airborne or reeling in, so a high foot does nothing to a
        // player standing on the ground.
        if (verticallyStuck && (!player.onGround() || (control != null && control.reelIn()))) {
            PlantGrappleLogic.applyAutomaticCrawl(player, anchors, control);
        }

        // All four limbs are resent on setup and every fourth tick, so viewers that come into
        // range catch up.
        if (initializing || player.tickCount % 4 == 0) {
            for (int i = 0; i < 4; i++) sync(player, i, feet.anchors[i]);
        }
    }

    static boolean validReach(double distanceSquared) {
        // Rejects NaN and infinite values as well as far ones: 2.4 blocks (5.76 squared) passes,
        // 2.6 blocks (6.76) fails.
        return Double.isFinite(distanceSquared) && distanceSquared >= 0.0D
                && distanceSquared <= REACH * REACH;
    }

    static boolean scheduledFoot(int tick, int foot) {
        // Feet take turns every third tick: tick 0 picks foot 0, tick 3 foot 1, tick 6 foot 2,
        // tick 9 foot 3, and tick 12 foot 0 again, so each foot is reconsidered every 12 ticks.
        return tick % 3 == 0 && Math.floorMod(tick / 3, 4) == foot;
    }

    private static void findFoot(ServerPlayer player, Feet feet, int index, Vec3 eye, boolean ceilingSearch) {
        Vec3 forward = Vec3.directionFromRotation(0.0F, player.getYRot());
        // side is the horizontal perpendicular to facing. Even indices go to one side and odd to
        // the other, and indices 0 and 1 sit forward while 2 and 3 sit behind, giving four spread
        // probe points.
        Vec3 side = new Vec3(forward.z, 0.0D, -forward.x).scale((index & 1) == 0 ? 0.5D : -0.5D);
        Vec3 longitudinal = forward.scale(index < 2 ? 0.5D : -0.5D);
        Vec3 spread = side.add(longitudinal);
        Vec3 down = eye.add(spread).add(0.0D, -1.5D, 0.0D);
        Vec3 front = eye.add(forward.scale(1.7D)).add(side)
                .add(0.0D, 0.8D, 0.0D);
        Vec3 up = eye.add(spread).add(0.0D, 2.0D, 0.0D);
        Vec3 wideSide = eye.add(side.scale(3.0D))
                .add(0.0D, 0.8D, 0.0D);
        Vec3 back = eye.add(forward.scale(-1.7D)).add(side)
                .add(0.0D, 0.8D, 0.0D);
        // Grounded without a ceiling search, the down probe comes first. Pitch below -40 means
        // looking steeply up, so the up probe comes first. Otherwise front comes first. The first
        // ray that hits a block within reach wins.
        Vec3[] targets = !ceilingSearch && player.onGround()
                ? new Vec3[] {down, front, wideSide, back, up}
                : player.getXRot() < -40.0F
                ? new Vec3[] {up, front, wideSide, back, down}
                : new Vec3[] {front, wideSide, back, up, down};
        for (Vec3 target : targets) {
            if (!loadedRay(player, eye, target)) continue;
            BlockHitResult hit = player.level().clip(new ClipContext(eye, target, ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, player));
            // Probes can end beyond REACH, so a hit counts only if it lands within 2.5 blocks.
            if (hit.getType() != HitResult.Type.BLOCK || !validReach(eye.distanceToSqr(hit.getLocation()))) continue;
            feet.anchors[index] = hit.getLocation();
            feet.blocks[index] = hit.getBlockPos();
            feet.plantedFrom[index] = player.position();
            return;
        }
    }

    private static boolean loadedRay(ServerPlayer player, Vec3 from, Vec3 to) {
        // Shifting by 4 turns block coordinates into chunk coordinates. Every chunk in the ray's
        // bounding rectangle must be loaded, or the probe is skipped.
        int minX = (int) Math.floor(Math.min(from.x, to.x)) >> 4;
        int maxX = (int) Math.floor(Math.max(from.x, to.x)) >> 4;
        int minZ = (int) Math.floor(Math.min(from.z, to.z)) >> 4;
        int maxZ = (int) Math.floor(Math.max(from.z, to.z)) >> 4;
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                if (!player.serverLevel().getChunkSource().hasChunk(x, z)) return false;
            }
        }
        return true;
    }

    private static void sync(ServerPlayer player, int limb, Vec3 anchor) {
        PlantGrappleSyncPacket packet = new PlantGrappleSyncPacket(player.getUUID(), FIRST_FOOT_INDEX + limb,
                anchor != null, player.position(), anchor == null ? Vec3.ZERO : anchor);
        for (ServerPlayer viewer : player.serverLevel().players()) {
            // Only viewers within 64 blocks receive the packet, the player included.
            if (viewer.distanceToSqr(player) <= 64D * 64D) CyriVanNetwork.sendToPlayer(viewer, packet);
        }
    }
}
