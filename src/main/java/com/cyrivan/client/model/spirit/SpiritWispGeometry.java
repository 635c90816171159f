/*
 * Builds every wisp mesh once, when the class initializes, and hands out the same immutable Mesh
 * instances through the accessors. A sphere, a torus and Catmull-Rom tubes are generated as point
 * grids and stitched into triangles through add, which drops degenerate faces and stores a unit
 * face normal. Some are stitched through outward instead, which first flips the winding so the
 * normal faces away from a given center. Left-hand parts are x-reflections of the right-hand ones,
 * and body vertex normals are averaged from face areas and looked up by exact vertex value.
 */
package com.cyrivan.client.model.spirit;

import com.cyrivan.game.spirit.SpiritWispForm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.phys.Vec3;

/**
 * Generated triangle meshes for the spirit wisp. The body is a latitude/longitude sphere and every
 * limb is swept along a Catmull-Rom centerline.
 */
public final class SpiritWispGeometry {
    public static final double BODY_RADIUS = 0.17;

    /**
     * normal is the unit vector along (b − a) × (c − a), so it follows the a, b, c winding.
     */
    public record Triangle(Vec3 a, Vec3 b, Vec3 c, Vec3 normal) {}
    /**
     * The compact constructor copies the list into an unmodifiable one, so the shared static
     * meshes cannot be altered through their triangle lists.
     */
    public record Mesh(List<Triangle> triangles) { public Mesh { triangles = List.copyOf(triangles); } }

    /**
     * Static fields initialize in textual order: the mirrors must follow the meshes they reflect
     * and BODY_NORMALS must follow BODY, or they would read null.
     */
    private static final Mesh BODY = sphere();
    private static final Mesh RIGHT_WING = wing();
    private static final Mesh LEFT_WING = mirror(RIGHT_WING);
    /**
     * Horn radii taper to 0.0, so tube gives the tip sample no ring and closes the horn with a fan
     * to the last control point.
     */
    private static final Mesh RIGHT_HORN = tube(List.of(
            new Vec3(0.045, 0.08, 0.0), new Vec3(0.095, 0.15, 0.0),
            new Vec3(0.122, 0.215, -0.01), new Vec3(0.107, 0.267, -0.025)),
            new double[] {0.024, 0.020, 0.011, 0.0}, 8, 1.0);
    private static final Mesh LEFT_HORN = mirror(RIGHT_HORN);
    private static final Mesh HALO = haloMesh();
    private static final Mesh IMP_TAIL = impTailMesh();
    private static final Map<Vec3, Vec3> BODY_NORMALS = smoothNormals(BODY);

    private SpiritWispGeometry() {}

    public static Mesh body(SpiritWispForm form) { return BODY; }
    public static Mesh rightWing() { return RIGHT_WING; }
    public static Mesh leftWing() { return LEFT_WING; }
    public static Mesh rightHorn() { return RIGHT_HORN; }
    public static Mesh leftHorn() { return LEFT_HORN; }
    public static Mesh halo() { return HALO; }
    public static Mesh impTail() { return IMP_TAIL; }
    /**
     * Lookup uses Vec3 value equality, so only a point exactly equal to a body vertex returns a
     * normal; any other point yields null.
     */
    public static Vec3 bodyNormal(Vec3 point) { return BODY_NORMALS.get(point); }

    /**
     * rings holds the nine interior latitudes (theta = π·i/10 for i = 1..9) of 20 points each; the
     * poles are single points added separately.
     */
    private static Mesh sphere() {
        int sides = 20, latitudes = 10;
        Vec3[][] rings = new Vec3[latitudes - 1][sides];
        for (int i = 1; i < latitudes; i++) {
            for (int j = 0; j < sides; j++) {
                double theta = Math.PI * i / latitudes, phi = Math.TAU * j / sides;
                rings[i - 1][j] = new Vec3(
                        BODY_RADIUS * Math.sin(theta) * Math.cos(phi),
                        BODY_RADIUS * Math.cos(theta),
                        BODY_RADIUS * Math.sin(theta) * Math.sin(phi));
            }
        }
        // Each longitude column gives one top-fan face, two faces for each of the 8 bands and one
        // bottom-fan face: 18 × 20 = 360 faces, whose shared corners carry identical values for
        // smoothNormals to sum.
        ArrayList<Triangle> triangles = new ArrayList<>();
        Vec3 top = new Vec3(0.0, BODY_RADIUS, 0.0), bottom = new Vec3(0.0, -BODY_RADIUS, 0.0);
        for (int j = 0; j < sides; j++) {
            int next = (j + 1) % sides;
            // outward against the origin fixes the winding so each face normal points away from
            // the sphere center.
            outward(triangles, top, rings[0][j], rings[0][next], Vec3.ZERO);
            for (int i = 0; i < rings.length - 1; i++) {
                outward(triangles, rings[i][j], rings[i + 1][j], rings[i + 1][next], Vec3.ZERO);
                outward(triangles, rings[i][j], rings[i + 1][next], rings[i][next], Vec3.ZERO);
            }
            outward(triangles, rings[rings.length - 1][j], bottom, rings[rings.length - 1][next], Vec3.ZERO);
        }
        return new Mesh(triangles);
    }

    /**
     * Three flattened veins fan out from the origin, vein i raising and lengthening its points:
     * vein 0 ends at (0.24, 0.11, 0.0), vein 2 at (0.31, 0.27, 0.0). Zero radii at both ends give
     * point caps, and depth 0.60 squashes each cross-section.
     */
    private static Mesh wing() {
        ArrayList<Triangle> parts = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            parts.addAll(tube(List.of(Vec3.ZERO, new Vec3(0.07, 0.005 + i * 0.015, 0.010),
                    new Vec3(0.17 + i * 0.015, 0.03 + i * 0.065, 0.012), new Vec3(0.24 + i * 0.035, 0.11 + i * 0.080, 0.0)),
                    new double[] {0.0, 0.024, 0.018, 0.0}, 8, 0.60).triangles());
        }
        return new Mesh(parts);
    }

    /**
     * A torus of 20 segments around a 0.09 major radius and 6 around a 0.009 tube radius, tilted
     * and lifted to y = 0.30.
     */
    private static Mesh haloMesh() {
        int major = 20, minor = 6;
        Vec3[][] points = new Vec3[major][minor];
        for (int i = 0; i < major; i++) {
            for (int j = 0; j < minor; j++) {
                double u = Math.PI * 2 * i / major, v = Math.PI * 2 * j / minor;
                double radius = 0.09 + 0.009 * Math.cos(v), y = 0.009 * Math.sin(v), z = radius * Math.sin(u);
                // (y·cos − z·sin, y·sin + z·cos) rotates the flat torus 0.18 rad about the x axis.
                points[i][j] = new Vec3(radius * Math.cos(u), 0.30 + y * Math.cos(0.18) - z * Math.sin(0.18),
                        y * Math.sin(0.18) + z * Math.cos(0.18));
            }
        }
        ArrayList<Triangle> triangles = new ArrayList<>();
        // Each grid cell splits into two triangles with wrap-around indices, 240 faces in all;
        // winding comes from the fixed corner order, not from outward.
        for (int i = 0; i < major; i++) for (int j = 0; j < minor; j++) {
            Vec3 a = points[i][j], b = points[(i + 1) % major][j], c = points[(i + 1) % major][(j + 1) % minor], d = points[i][(j + 1) % minor];
            add(triangles, a, c, b); add(triangles, a, d, c);
        }
        return new Mesh(triangles);
    }

    /**
     * The tapered tube curls down and out from the origin; its last radius is 0.004, not zero, so
     * it ends with a fan to its final point.
     */
    private static Mesh impTailMesh() {
        ArrayList<Triangle> triangles = new ArrayList<>(tube(List.of(Vec3.ZERO, new Vec3(0.015, -0.07, 0.055),
                new Vec3(0.07, -0.13, 0.095), new Vec3(0.14, -0.14, 0.105), new Vec3(0.19, -0.10, 0.105),
                new Vec3(0.18, -0.04, 0.105)), new double[] {0.014, 0.014, 0.012, 0.010, 0.008, 0.004}, 6, 1.0).triangles());
        // The rim lies in z = 0.105; fanning it to apices 0.009 in front of and behind center
        // makes a thin double-sided diamond of 8 faces, each turned away from center.
        List<Vec3> rim = List.of(new Vec3(0.18, -0.055, 0.105), new Vec3(0.22, -0.03, 0.105),
                new Vec3(0.17, 0.035, 0.105), new Vec3(0.135, -0.03, 0.105));
        Vec3 center = new Vec3(0.177, -0.02, 0.105);
        for (int i = 0; i < rim.size(); i++) {
            Vec3 a = rim.get(i), b = rim.get((i + 1) % rim.size());
            outward(triangles, center.add(0, 0, 0.009), a, b, center);
            outward(triangles, center.add(0, 0, -0.009), b, a, center);
        }
        return new Mesh(triangles);
    }

    /**
     * A negative dot product between the face normal and the vector from center to the centroid
     * means the face looks inward, so b and c are swapped before add.
     */
    private static void outward(List<Triangle> triangles, Vec3 a, Vec3 b, Vec3 c, Vec3 center) {
        Vec3 normal = b.subtract(a).cross(c.subtract(a));
        if (normal.dot(a.add(b).add(c).scale(1.0 / 3.0).subtract(center)) < 0.0) add(triangles, a, c, b);
        else add(triangles, a, b, c);
    }

    /**
     * radii must be as long as centers, since radii[i + 1] is read per segment, and at least one
     * sample needs a positive radius or rings.getFirst throws.
     */
    private static Mesh tube(List<Vec3> centers, double[] radii, int sides, double depth) {
        ArrayList<Vec3> samples = new ArrayList<>(); ArrayList<Double> widths = new ArrayList<>();
        // Each segment is sampled at t = 0, 1/3 and 2/3 of the uniform Catmull-Rom polynomial,
        // with the neighbours a and d clamped at the ends, so the curve passes through every
        // control point; four points give 3 × 3 + 1 = 10 samples.
        for (int i = 0; i < centers.size() - 1; i++) {
            for (int step = 0; step < 3; step++) {
                double t = step / 3.0, t2 = t * t, t3 = t2 * t;
                Vec3 a = centers.get(Math.max(0, i - 1)), b = centers.get(i), c = centers.get(i + 1), d = centers.get(Math.min(centers.size() - 1, i + 2));
                samples.add(b.scale(2).add(c.subtract(a).scale(t)).add(a.scale(2).subtract(b.scale(5)).add(c.scale(4)).subtract(d).scale(t2))
                        .add(b.scale(3).subtract(a).subtract(c.scale(3)).add(d).scale(t3)).scale(0.5));
                // Radius interpolates linearly within each segment, not along the spline.
                widths.add(radii[i] + (radii[i + 1] - radii[i]) * t);
            }
        }
        // t never reaches 1, so the last control point and radius are appended here.
        samples.add(centers.getLast()); widths.add(radii[radii.length - 1]);
        centers = samples; radii = new double[widths.size()];
        for (int i = 0; i < widths.size(); i++) radii[i] = widths.get(i);
        ArrayList<List<Vec3>> rings = new ArrayList<>();
        for (int i = 0; i < centers.size(); i++) {
            // Zero-width samples are closed off by the end caps instead of getting a ring.
            if (radii[i] <= 0.0) continue;
            // Each ring's frame is built on its own: the axis is the central difference of
            // neighbouring samples, one-sided at the ends. The reference switches from z to y when
            // the axis lies within about 26° of z, keeping the cross product from vanishing.
            Vec3 axis = centers.get(Math.min(i + 1, centers.size() - 1)).subtract(centers.get(Math.max(0, i - 1))).normalize();
            Vec3 reference = Math.abs(axis.z) < 0.9 ? new Vec3(0, 0, 1) : new Vec3(0, 1, 0);
            Vec3 u = axis.cross(reference).normalize(), v = u.cross(axis).normalize();
            ArrayList<Vec3> ring = new ArrayList<>();
            for (int j = 0; j < sides; j++) {
                double a = Math.PI * 2 * j / sides;
                // depth scales only the v component, so 0.60 gives an ellipse with semi-axes r and
                // 0.6·r.
                ring.add(centers.get(i).add(u.scale(Math.cos(a) * radii[i])).add(v.scale(Math.sin(a) * radii[i] * depth)));
            }
            rings.add(ring);
        }
        ArrayList<Triangle> triangles = new ArrayList<>();
        // The start cap fans from the first control point to the first ring, which belongs to a
        // later sample when the leading radius is zero, as in the wing.
        for (int j = 0; j < sides; j++) add(triangles, centers.getFirst(), rings.getFirst().get(j), rings.getFirst().get((j + 1) % sides));
        for (int i = 0; i < rings.size() - 1; i++) for (int j = 0; j < sides; j++) {
            int next = (j + 1) % sides;
            add(triangles, rings.get(i).get(j), rings.get(i + 1).get(j), rings.get(i + 1).get(next));
            add(triangles, rings.get(i).get(j), rings.get(i + 1).get(next), rings.get(i).get(next));
        }
        for (int j = 0; j < sides; j++) add(triangles, rings.getLast().get(j), centers.getLast(), rings.getLast().get((j + 1) % sides));
        return new Mesh(triangles);
    }

    /**
     * The cross product's length is twice the face area; faces whose squared length is at most
     * 1e-16 are dropped, and the rest keep the normalized cross product.
     */
    private static void add(List<Triangle> triangles, Vec3 a, Vec3 b, Vec3 c) {
        Vec3 normal = b.subtract(a).cross(c.subtract(a));
        if (normal.lengthSqr() > 1.0e-16) triangles.add(new Triangle(a, b, c, normal.scale(1.0 / Math.sqrt(normal.lengthSqr()))));
    }

    /**
     * Reflecting x reverses orientation, so b and c are swapped to keep each face's front side
     * outward, and add recomputes the normal.
     */
    private static Mesh mirror(Mesh mesh) {
        ArrayList<Triangle> triangles = new ArrayList<>();
        for (Triangle face : mesh.triangles()) add(triangles, reflect(face.a()), reflect(face.c()), reflect(face.b()));
        return new Mesh(triangles);
    }

    private static Vec3 reflect(Vec3 point) { return new Vec3(-point.x, point.y, point.z); }

    /**
     * Each face adds its unnormalized cross product, twice its area in length, to all three
     * corners, so larger faces weigh more; corners are matched by value and the sums normalized at
     * the end.
     */
    static Map<Vec3, Vec3> smoothNormals(Mesh mesh) {
        HashMap<Vec3, Vec3> normals = new HashMap<>();
        for (Triangle face : mesh.triangles()) {
            Vec3 area = face.b().subtract(face.a()).cross(face.c().subtract(face.a()));
            for (Vec3 point : List.of(face.a(), face.b(), face.c())) normals.merge(point, area, Vec3::add);
        }
        normals.replaceAll((point, normal) -> normal.normalize());
        return Map.copyOf(normals);
    }
}
