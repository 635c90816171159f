package com.cyrivan.game.spirit;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.Vec3;

import org.joml.Intersectiond;

/**
 * The wayfarer's body mesh and the visibility test for its eye glints.
 */
public final class SpiritWayfarerBody {
    /** The body surface, also used for the eye visibility test. */
    public static final List<SpiritDreamMesh.Triangle> MESH = body();

    private SpiritWayfarerBody() {}

    /** The glint center; {@code side} is ±1 (the fins' sign convention). */
    public static Vec3 eyeCenter(int side) {
        // At z = -0.275 the eyes sit near the front end of the body, which spans z -0.3675 to
        // 0.6825.
        return new Vec3(0.04 * side, 0.04, -0.275);
    }

    /**
     * True when no body triangle blocks the segment from the camera, given in
     * body-local coordinates, to the eye on {@code side}.
     */
    public static boolean eyeVisible(double cameraX, double cameraY, double cameraZ, int side) {
        Vec3 eye = eyeCenter(side);
        for (SpiritDreamMesh.Triangle triangle : MESH) {
            Vec3 a = triangle.a().point();
            Vec3 b = triangle.b().point();
            Vec3 c = triangle.c().point();
            // Any body triangle crossing the camera-to-eye segment hides the glint. The first hit
            // ends the search.
            if (Intersectiond.testLineSegmentTriangle(
                    cameraX, cameraY, cameraZ, eye.x, eye.y, eye.z,
                    a.x, a.y, a.z, b.x, b.y, b.z, c.x, c.y, c.z, 1.0e-9)) {
                return false;
            }
        }
        return true;
    }

    /**
     * u runs along the length and v around it. The radius sin(πu)·(1 − 0.6u) is zero at both ends,
     * which closes the caps, and it tapers toward u = 1. For example, u = 0.5 gives radius 0.7, so
     * the half-width is 0.161 and the half-height 0.14.
     */
    private static List<SpiritDreamMesh.Triangle> body() {
        ArrayList<SpiritDreamMesh.Triangle> mesh = new ArrayList<>();
        SpiritDreamMesh.surface(mesh, 12, 8, 1.0F, (u, v) -> {
            double angle = v * Math.PI * 2.0;
            double radius = Math.sin(u * Math.PI) * (1.0 - u * 0.6);
            return new Vec3(Math.cos(angle) * radius * 0.23, Math.sin(angle) * radius * 0.2, (u - 0.35) * 1.05);
        });
        // Immutable, because MESH is shared by every caller.
        return List.copyOf(mesh);
    }

}
