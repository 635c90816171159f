/*
 * Generates vein dots for one 8-by-8 patch from a network of jittered nodes on a 6.2-block grid.
 * Each node may link to its +x, +z and diagonal neighbours by a curved, dotted edge, and adds a
 * tuft of nine bright dots. Nodes and edges are seeded only by node coordinates, so neighbouring
 * patches compute the same curves and each keeps the dots inside its own bounds, letting veins run
 * across borders.
 */
package com.cyrivan.game.spirit;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public final class SpiritTerrainVeins {
    private static final double NODE_SPACING = 6.2;

    public record Dot(double x, double z, double phase, double brightness) {}

    private record Node(double x, double z) {
    }

    private SpiritTerrainVeins() {
    }

    public static List<Dot> points(int patchX, int patchZ) {
        var minX = patchX * 8.0;
        var minZ = patchZ * 8.0;
        var points = new ArrayList<Dot>();
        // The node range reaches 10 blocks before and 18 after the patch origin, so edges from
        // nodes outside the patch that cross into it are still traced.
        var firstX = (int) Math.floor((minX - 10.0) / NODE_SPACING);
        var lastX = (int) Math.ceil((minX + 18.0) / NODE_SPACING);
        var firstZ = (int) Math.floor((minZ - 10.0) / NODE_SPACING);
        var lastZ = (int) Math.ceil((minZ + 18.0) / NODE_SPACING);
        for (var nodeX = firstX; nodeX <= lastX; nodeX++)
            for (var nodeZ = firstZ; nodeZ <= lastZ; nodeZ++) {
                var node = node(nodeX, nodeZ);
                edge(points, node, node(nodeX + 1, nodeZ), SpiritPresence.detailSeed(nodeX, 0, nodeZ, 921L), minX, minZ);
                edge(points, node, node(nodeX, nodeZ + 1), SpiritPresence.detailSeed(nodeX, 1, nodeZ, 921L), minX, minZ);
                // Diagonal edges are left out when the seed is a multiple of three.
                if (Math.floorMod(SpiritPresence.detailSeed(nodeX, 2, nodeZ, 921L), 3) != 0)
                    edge(points, node, node(nodeX + 1, nodeZ + 1), SpiritPresence.detailSeed(nodeX, 2, nodeZ, 921L), minX, minZ);
                var random = new Random(SpiritPresence.detailSeed(nodeX, 3, nodeZ, 921L));
                var phase = random.nextDouble() * Math.PI * 2.0;
                for (var fiber = 0; fiber < 9; fiber++)
                    add(points, node.x + (random.nextDouble() - 0.5) * 0.35,
                            node.z + (random.nextDouble() - 0.5) * 0.35,
                            phase,
                            0.7 + random.nextDouble() * 0.3,
                            minX,
                            minZ);
            }
        // Thinning keeps indices (index + 0.5) × size / 320: with 640 dots it keeps 1, 3, 5 and so
        // on.
        if (points.size() <= SpiritTerrainTrace.SURFACE_MOTES) return List.copyOf(points);
        var selected = new ArrayList<Dot>();
        for (var index = 0; index < SpiritTerrainTrace.SURFACE_MOTES; index++)
            selected.add(points.get((int) ((index + 0.5) * points.size() / SpiritTerrainTrace.SURFACE_MOTES)));
        return List.copyOf(selected);
    }

    private static Node node(int x, int z) {
        var random = new Random(SpiritPresence.detailSeed(x, 4, z, 921L));
        return new Node(
                (x + 0.5) * NODE_SPACING + (random.nextDouble() - 0.5) * 3.6,
                (z + 0.5) * NODE_SPACING + (random.nextDouble() - 0.5) * 3.6);
    }

    /**
     * Draws a quadratic Bezier bent sideways by up to 1.7 blocks through a control point on the
     * perpendicular at the midpoint; a first draw under 0.1 drops the edge.
     */
    private static void edge(List<Dot> points, Node first, Node second, long seed, double minX, double minZ) {
        var random = new Random(seed);
        if (random.nextDouble() < 0.1) return;
        var deltaX = second.x - first.x;
        var deltaZ = second.z - first.z;
        var length = Math.hypot(deltaX, deltaZ);
        var curve = (random.nextDouble() - 0.5) * 3.4;
        var controlX = (first.x + second.x) * 0.5 - deltaZ / length * curve;
        var controlZ = (first.z + second.z) * 0.5 + deltaX / length * curve;
        var phase = random.nextDouble() * Math.PI * 2.0;
        // At least 16 dots, otherwise one per 0.16 blocks: a 6.2-block edge gets 39, each t
        // jittered within its own slice.
        var count = Math.max(16, (int) Math.ceil(length / 0.16));
        for (var step = 0; step < count; step++) {
            var t = (step + random.nextDouble()) / count;
            var inverse = 1.0 - t;
            var x = inverse * inverse * first.x + 2.0 * inverse * t * controlX + t * t * second.x + (random.nextDouble() - 0.5) * 0.08;
            var z = inverse * inverse * first.z + 2.0 * inverse * t * controlZ + t * t * second.z + (random.nextDouble() - 0.5) * 0.08;
            // Brightness runs from 0.2 to 0.85; the fourth power keeps dots dim except near the
            // sine's peaks, forming bright clusters.
            var gather = 0.5 + 0.5 * Math.sin(t * 9.0 + phase);
            add(points, x, z, phase + t * 1.4, 0.20 + 0.65 * Math.pow(gather, 4.0), minX, minZ);
        }
    }

    private static void add(List<Dot> points, double x, double z, double phase, double brightness, double minX, double minZ) {
        // Half-open bounds give a dot on a shared border to exactly one patch.
        if (!(x >= minX && x < minX + 8.0 && z >= minZ && z < minZ + 8.0)) return;
        points.add(new Dot(x, z, phase, brightness));
    }
}
