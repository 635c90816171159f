/*
 * Decides and applies radius changes for consecrated ground nodes. requestResize uses planResize
 * to cap the requested radius at the smaller of 64 and the god's support cap. It then writes the
 * result onto the node, marks the data dirty and queues cleanup when the node shrinks. canCreate
 * and canReplaceAt build a throwaway probe node at the proposed center. They reject it only when
 * neighborLimit finds that center within another node's radius in the same dimension.
 * overlapsAnother and isExpansionConstrained are read-only queries over the same geometry.
 */
package com.cyrivan.game.world;

import com.cyrivan.data.CyriVanWorldData;
import com.cyrivan.game.alignment.GodType;
import com.cyrivan.game.support.GodSupportLogic;

import java.util.Collection;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/**
 * Central mutation point for territory geometry. It turns a requested radius into an applied
 * radius bounded by the support cap; new territories are rejected inside another territory.
 */
public final class GodTerritoryExpansionPlanner {
    public enum ResizeCause { CREATION, ALTAR_LEVEL_UP, TAKEOVER, ADMIN, SUPPORT_CAP }

    public enum ResizeStatus {
        APPLIED,
        UNCHANGED,
        CAPPED_BY_MAXIMUM,
        CAPPED_BY_NEIGHBOR,
        BLOCKED_BY_NEIGHBOR,
        PRESERVED_LEGACY_OVERLAP,
        REJECTED
    }

    public record ResizeResult(
            ResizeStatus status,
            int oldRadius,
            int requestedRadius,
            int appliedRadius,
            UUID blockingNodeId
    ) {
        /**
         * True when the applied radius differs from the old one.
         */
        public boolean changed() {
            return this.oldRadius != this.appliedRadius;
        }

        /**
         * True when the applied radius is below the request, for example 80 requested and 64
         * applied.
         */
        public boolean constrained() {
            return this.appliedRadius < this.requestedRadius;
        }
    }

    record Limit(int radius, UUID blockingNodeId) {
    }

    private GodTerritoryExpansionPlanner() {
    }

    public static boolean canCreate(ServerLevel level, CyriVanWorldData data, GodType god, BlockPos center, int requestedRadius) {
        if (level == null || data == null || god == null || center == null) {
            return false;
        }
        // A node of the same god already at this exact center in this dimension allows creation
        // without any neighbor check.
        boolean reuseCenter = data.consecratedGroundView().stream().anyMatch(node ->
                node.dimension() == level.dimension() && node.godType() == god && node.center().equals(center));
        if (reuseCenter) {
            return true;
        }
        return canCreateWithIgnoredCenter(level, data, god, center, requestedRadius, null);
    }

    /** Allows replacing a node at an occupied center; nodes at that center are ignored as neighbors. */
    public static boolean canReplaceAt(ServerLevel level, CyriVanWorldData data, GodType god, BlockPos center, int requestedRadius) {
        if (level == null || data == null || god == null || center == null) {
            return false;
        }
        // Any node at this center in this dimension, of any god, permits replacement.
        boolean reuse = data.consecratedGroundView().stream().anyMatch(node ->
                node.dimension() == level.dimension() && node.center().equals(center));
        if (reuse) {
            return true;
        }
        return canCreateWithIgnoredCenter(level, data, god, center, requestedRadius, center);
    }

    private static boolean canCreateWithIgnoredCenter(
            ServerLevel level, CyriVanWorldData data, GodType god, BlockPos center, int requestedRadius, BlockPos ignoredCenter
    ) {
        // The probe gets a random id, so it never matches a stored node's id in neighborLimit and
        // is compared against every node of the dimension.
        CyriVanWorldData.ConsecratedGroundNode probe = new CyriVanWorldData.ConsecratedGroundNode(
                UUID.randomUUID(), god, level.dimension(), center, 100, 12
        );
        int maximum = Math.min(64, GodSupportLogic.getConsecratedGroundRadiusCap(level, god));
        Limit limit = neighborLimit(data.consecratedGroundView(), probe, ignoredCenter);
        return planResize(probe.radius(), requestedRadius, maximum, limit.radius(), ResizeCause.CREATION).status() != ResizeStatus.REJECTED;
    }

    public static ResizeResult requestResize(
            ServerLevel level, CyriVanWorldData data, CyriVanWorldData.ConsecratedGroundNode node,
            int requestedRadius, ResizeCause cause
    ) {
        if (level == null || data == null || node == null || cause == null) {
            // With any missing argument, nothing is written, and the node's radius (or 0 without a
            // node) is reported as both old and applied.
            int current = node == null ? 0 : node.radius();
            return new ResizeResult(ResizeStatus.REJECTED, current, requestedRadius, current, null);
        }
        int oldRadius = node.radius();
        int maximum = Math.min(64, GodSupportLogic.getConsecratedGroundRadiusCap(level, node.godType()));
        Limit neighborLimit = neighborLimit(data, node);
        ResizeResult result = planResize(oldRadius, requestedRadius, maximum, neighborLimit.radius(), cause);
        int applied = result.appliedRadius();
        // Only an actual change touches the node and the dirty flag, so repeating an identical
        // request causes no save or cleanup work.
        if (applied != oldRadius) {
            node.setRadius(applied);
            data.markConsecratedGroundDirty();
            // Shrinking queues cleanup of the retired outer shell.
            if (applied < oldRadius) {
                // The node already holds the new radius here, and the previous radius is passed
                // alongside it.
                GodTerritoryCleanupWork.enqueueShrink(level, data, node, oldRadius);
            }
        }
        // The blocking node id is reported only for neighbor-related or rejected outcomes; every
        // other status returns null.
        boolean lowerNeighborLimit = result.status() == ResizeStatus.CAPPED_BY_NEIGHBOR
                || result.status() == ResizeStatus.BLOCKED_BY_NEIGHBOR
                || result.status() == ResizeStatus.PRESERVED_LEGACY_OVERLAP
                || result.status() == ResizeStatus.REJECTED;
        return new ResizeResult(result.status(), oldRadius, requestedRadius, applied, lowerNeighborLimit ? neighborLimit.blockingNodeId() : null);
    }

    static ResizeResult planResize(int oldRadius, int requestedRadius, int maximumRadius, int neighborLimit, ResizeCause cause) {
        // The cap is at least 1, and the request is clamped into 1..cap. With cap 64, a request of
        // 80 becomes 64 and reports CAPPED_BY_MAXIMUM. A request of 0 becomes 1 and reports
        // APPLIED or UNCHANGED, since it was not clamped down.
        int effectiveMaximum = Math.max(1, maximumRadius);
        int requested = Math.max(1, Math.min(requestedRadius, effectiveMaximum));
        // A new node is rejected when its center lies inside another territory.
        if (cause == ResizeCause.CREATION && neighborLimit < 1) {
            // A rejected creation keeps the old radius as the applied one.
            return new ResizeResult(ResizeStatus.REJECTED, oldRadius, requestedRadius, oldRadius, null);
        }
        // Existing nodes are not limited by neighbors.
        int applied = requested;
        ResizeStatus status = requested < requestedRadius
                ? ResizeStatus.CAPPED_BY_MAXIMUM
                : applied == oldRadius ? ResizeStatus.UNCHANGED : ResizeStatus.APPLIED;
        return new ResizeResult(status, oldRadius, requestedRadius, applied, null);
    }

    /** Read-only check; never alters saved geometry. */
    public static boolean overlapsAnother(CyriVanWorldData data, CyriVanWorldData.ConsecratedGroundNode node) {
        for (CyriVanWorldData.ConsecratedGroundNode other : data.consecratedGroundView()) {
            // The node itself is skipped both by reference and by id, and nodes of other
            // dimensions never count.
            if (other == node || other.id().equals(node.id()) || other.dimension() != node.dimension()) {
                continue;
            }
            if (TerritoryRadiusGeometry.overlaps(horizontalDistance(node, other), node.radius(), other.radius())) {
                return true;
            }
        }
        return false;
    }

    /** True when requested growth exceeds the support cap. */
    public static boolean isExpansionConstrained(
            ServerLevel level, CyriVanWorldData data, CyriVanWorldData.ConsecratedGroundNode node, int requestedRadius
    ) {
        int cap = Math.min(64, GodSupportLogic.getConsecratedGroundRadiusCap(level, node.godType()));
        int applied = cap;
        // True only when the request grows the node past the cap. For radius 20 and cap 64, a
        // request of 70 is true and a request of 50 is false.
        return requestedRadius > node.radius() && applied < requestedRadius;
    }

    private static Limit neighborLimit(CyriVanWorldData data, CyriVanWorldData.ConsecratedGroundNode node) {
        return neighborLimit(data.consecratedGroundView(), node, null);
    }

    static Limit neighborLimit(
            java.util.Collection<CyriVanWorldData.ConsecratedGroundNode> nodes,
            CyriVanWorldData.ConsecratedGroundNode node,
            BlockPos replacingCenter
    ) {
        // Starts unlimited; a neighbor that contains this node's center drops the limit to 0. Only
        // the first such neighbor is recorded as blocker, because later ones are not strictly
        // smaller.
        int limit = Integer.MAX_VALUE;
        UUID blocker = null;
        for (CyriVanWorldData.ConsecratedGroundNode other : nodes) {
            if (other == node || other.id().equals(node.id()) || other.dimension() != node.dimension()) {
                continue;
            }
            // When replacing, nodes sitting at the replaced center are ignored.
            if (replacingCenter != null && other.center().equals(replacingCenter)) {
                continue;
            }
            // The center counts as inside when its distance is at most the other's radius. A node
            // at (6, 8) against a neighbor at (0, 0) with radius 10 is at distance 10, so it is
            // blocked.
            int candidate = horizontalDistance(node, other) <= other.radius()
                    ? 0
                    : Integer.MAX_VALUE;
            if (candidate < limit) {
                limit = candidate;
                blocker = other.id();
            }
        }
        return new Limit(limit, blocker);
    }

    private static double horizontalDistance(CyriVanWorldData.ConsecratedGroundNode first, CyriVanWorldData.ConsecratedGroundNode second) {
        // Only X and Z are used, so height differences never separate territories; centers (0, 0)
        // and (3, 4) are 5 apart.
        double dx = first.center().getX() - second.center().getX();
        double dz = first.center().getZ() - second.center().getZ();
        return Math.sqrt(dx * dx + dz * dz);
    }

}
