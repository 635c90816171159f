/*
 * Buckets triangles into 4-block grid cells so that `clear` only has to test the triangles near a
 * body. The constructor adds each triangle to every cell its bounding box touches, so a large
 * triangle can be tested more than once. That does no harm, since any single hit makes `clear`
 * return false. `clear` then fits a vertical capsule into the body and checks each candidate
 * triangle's distance to the capsule's axis.
 */
package com.cyrivan.game.spirit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Intersectiond;
import org.joml.Vector3d;

/// A four-block grid index over triangles that tests whether a body overlaps any of them.
public final class SpiritDreamCollision {
    /**
     * Keys are cell coordinates packed by `BlockPos.asLong`.
     */
    private final Map<Long, List<SpiritDreamMesh.Triangle>> cells = new HashMap<>();

    private static int cell(double value) {
        // `floor` sends negative values to the lower cell, so -0.5 falls in cell -1 and 3.9 in
        // cell 0.
        return (int) Math.floor(value / 4.0);
    }

    public SpiritDreamCollision(List<SpiritDreamMesh.Triangle> triangles) {
        for (var triangle : triangles) {
            var box = triangle.bounds();
            for (int x = cell(box.minX); x <= cell(box.maxX); x++)
                for (int y = cell(box.minY); y <= cell(box.maxY); y++)
                    for (int z = cell(box.minZ); z <= cell(box.maxZ); z++) {
                        cells.computeIfAbsent(BlockPos.asLong(x, y, z), ignored -> new ArrayList<>())
                                .add(triangle);
                    }
        }
    }

    /// Tests a vertical capsule fitted inside the body against nearby triangles.
    public boolean clear(AABB body) {
        // For a 0.6 by 1.8 body, the radius is 0.3 and the axis runs from `minY` + 0.3 to `maxY` -
        // 0.3, so the caps reach the top and bottom faces.
        double radius = Math.min(body.getXsize(), body.getZsize()) / 2.0;
        double cx = (body.minX + body.maxX) / 2.0;
        double cz = (body.minZ + body.maxZ) / 2.0;
        double bottom = body.minY + radius;
        // A body shorter than twice the radius collapses the axis to a point, which turns the
        // capsule into a sphere.
        double top = Math.max(bottom, body.maxY - radius);
        // Output vectors for the closest points, reused across triangles.
        var onBody = new Vector3d();
        var onSurface = new Vector3d();
        for (int x = cell(body.minX); x <= cell(body.maxX); x++)
            for (int y = cell(body.minY); y <= cell(body.maxY); y++)
                for (int z = cell(body.minZ); z <= cell(body.maxZ); z++) {
                    var nearby = cells.get(BlockPos.asLong(x, y, z));
                    if (nearby == null) continue;
                    for (var triangle : nearby) {
                        // Cheap bounds rejection before the exact test.
                        if (!triangle.bounds().intersects(body)) continue;
                        var a = triangle.a().point();
                        var b = triangle.b().point();
                        var c = triangle.c().point();
                        // Squared distance between the capsule's axis and the triangle.
                        double distance = Intersectiond.findClosestPointsLineSegmentTriangle(
                                cx, bottom, cz, cx, top, cz,
                                a.x, a.y, a.z, b.x, b.y, b.z, c.x, c.y, c.z,
                                onBody, onSurface);
                        // The small margin lets a surface that only touches the capsule count as
                        // clear.
                        if (distance < radius * radius - 1.0E-9) return false;
                    }
                }
        // This is also the result when no nearby cell holds any triangle.
        return true;
    }
}
