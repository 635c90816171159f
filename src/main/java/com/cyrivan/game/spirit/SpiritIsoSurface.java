/*
 * Turns a density function sampled over the cube from -1 to 1 into triangles by marching
 * tetrahedra, treating values at or above zero as inside, and can prune such a mesh to its largest
 * connected pieces. mesh samples the field on a grid, estimates gradients as normals and splits
 * each grid cell into six tetrahedra. It emits triangles through SpiritDreamMesh.triangle, while
 * vertex places each crossing on a grid edge and caches it so neighbouring tetrahedra share it.
 * majorComponents joins triangles that share vertex points with a union-find whose root helper
 * shortens paths.
 */
package com.cyrivan.game.spirit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.ToDoubleFunction;

import net.minecraft.world.phys.Vec3;

/**
 * Deterministic Marching Tetrahedra extraction over a local density domain.
 * The caller supplies a pure density function and a bounded grid resolution.
 */
public final class SpiritIsoSurface {
    /**
     * All six tetrahedra share the diagonal from corner 0 to corner 7, so faces of neighbouring
     * cubes split the same way; corner numbers use bit 0 for x, bit 1 for y and bit 2 for z, as
     * decoded in mesh.
     */
    private static final int[][] TETRAHEDRA = new int[][] {
        { 0, 1, 3, 7 }, { 0, 3, 2, 7 }, { 0, 2, 6, 7 },
        { 0, 6, 4, 7 }, { 0, 4, 5, 7 }, { 0, 5, 1, 7 }
    };
    /**
     * The light is normalized once, because only its direction matters to the dot product in
     * vertex.
     */
    private static final Vec3 LIGHT = new Vec3(0.35, 0.85, -0.39).normalize();

    private SpiritIsoSurface() {}

    /** Keeps the largest connected component and the second largest if it has at least 15% of its area. */
    public static List<SpiritDreamMesh.Triangle> majorComponents(List<SpiritDreamMesh.Triangle> triangles) {
        // An empty input is returned as given, not copied.
        if (triangles.isEmpty()) return triangles;
        int[] parent = new int[triangles.size()];
        HashMap<Vec3, Integer> first = new HashMap<>();
        for (int i = 0; i < triangles.size(); i++) parent[i] = i;
        for (int i = 0; i < triangles.size(); i++) {
            SpiritDreamMesh.Triangle vertices = triangles.get(i);
            for (SpiritDreamMesh.Vertex vertex : List.of(vertices.a(), vertices.b(), vertices.c())) {
                // first maps each point to the first triangle that used it, and a later triangle
                // reusing the point joins that triangle's set; this relies on Vec3 value equality,
                // so vertices must coincide exactly, as the cached vertices from mesh do.
                Integer other = first.putIfAbsent(vertex.point(), i);
                if (other != null) parent[root(parent, i)] = root(parent, other);
            }
        }
        double[] area = new double[triangles.size()];
        for (int i = 0; i < triangles.size(); i++) {
            SpiritDreamMesh.Triangle t = triangles.get(i);
            Vec3 ab = t.b().point().subtract(t.a().point());
            Vec3 ac = t.c().point().subtract(t.a().point());
            // Roots are taken after every join, so each component's area gathers at a single index
            // and all other entries stay zero.
            area[root(parent, i)] += ab.cross(ac).length() * 0.5;
        }
        int primary = -1;
        int secondary = -1;
        for (int i = 0; i < area.length; i++) {
            // Non-root slots and zero-area components are skipped here.
            if (area[i] <= 0.0) {
                // Empty component.
            } else if (primary < 0 || area[i] > area[primary]) {
                secondary = primary;
                primary = i;
            } else if (secondary < 0 || area[i] > area[secondary]) {
                secondary = i;
            }
        }
        if (primary < 0) return List.of();
        // With a primary area of 10, a secondary area of 2.0 is kept because it reaches 1.5, while
        // 1.2 would be dropped.
        boolean keepSecondary = secondary >= 0 && area[secondary] >= area[primary] * 0.15;
        ArrayList<SpiritDreamMesh.Triangle> kept = new ArrayList<>();
        for (int i = 0; i < triangles.size(); i++) {
            int component = root(parent, i);
            if (component == primary || (keepSecondary && component == secondary)) kept.add(triangles.get(i));
        }
        return List.copyOf(kept);
    }
    /**
     * Uses path halving: each step points a node at its grandparent, which flattens the tree for
     * later calls.
     */
    private static int root(int[] parent, int index) {
        while (parent[index] != index) {
            parent[index] = parent[parent[index]];
            index = parent[index];
        }
        return index;
    }

    public static List<SpiritDreamMesh.Triangle> mesh(int resolution, ToDoubleFunction<Vec3> density) {
        // The identity mappings make the displayed position and normal equal the field ones.
        return mesh(resolution, density, value -> value, value -> value);
    }

    /** Preserves mesh topology while separating field normal from displayed shell. */
    public static List<SpiritDreamMesh.Triangle> mesh(int resolution, ToDoubleFunction<Vec3> density,
                                                      Function<Vec3, Vec3> displayedPosition,
                                                      Function<Vec3, Vec3> displayedNormal) {
        // This bound caps the grid at 11^3 = 1331 samples.
        if (resolution < 2 || resolution > 10) throw new IllegalArgumentException("Resolution must be between 2 and 10");
        int stride = resolution + 1;
        int samples = stride * stride * stride;
        double[] values = new double[samples];
        Vec3[] points = new Vec3[samples];
        Vec3[] normals = new Vec3[samples];
        for (int z = 0; z < stride; z++) for (int y = 0; y < stride; y++) for (int x = 0; x < stride; x++) {
            int index = (z * stride + y) * stride + x;
            // Samples are spaced 2/resolution apart, so resolution 4 gives x, y and z values of
            // -1, -0.5, 0, 0.5 and 1.
            points[index] = new Vec3(x * 2.0 / resolution - 1.0, y * 2.0 / resolution - 1.0, z * 2.0 / resolution - 1.0);
            values[index] = density.applyAsDouble(points[index]);
            // Rejecting non-finite values keeps them out of the edge interpolation in vertex.
            if (!Double.isFinite(values[index])) throw new IllegalArgumentException("Non-finite spirit density");
        }
        for (int z = 0; z < stride; z++) for (int y = 0; y < stride; y++) for (int x = 0; x < stride; x++) {
            int index = (z * stride + y) * stride + x;
            // Uses central differences inside the grid and one-sided differences on its faces;
            // dividing by the index gap of 2 or 1 gives a slope per grid step, pointing toward
            // higher density, which is inside.
            int x0 = Math.max(0, x - 1), x1 = Math.min(resolution, x + 1);
            int y0 = Math.max(0, y - 1), y1 = Math.min(resolution, y + 1);
            int z0 = Math.max(0, z - 1), z1 = Math.min(resolution, z + 1);
            normals[index] = new Vec3(
                (values[(z * stride + y) * stride + x1] - values[(z * stride + y) * stride + x0]) / (x1 - x0),
                (values[(z * stride + y1) * stride + x] - values[(z * stride + y0) * stride + x]) / (y1 - y0),
                (values[(z1 * stride + y) * stride + x] - values[(z0 * stride + y) * stride + x]) / (z1 - z0)
            );
        }

        ArrayList<SpiritDreamMesh.Triangle> out = new ArrayList<>();
        HashMap<Long, SpiritDreamMesh.Vertex> edgeVertices = new HashMap<>();
        int[] corners = new int[8];
        int[] inside = new int[4];
        int[] outside = new int[4];
        for (int z = 0; z < resolution; z++) for (int y = 0; y < resolution; y++) for (int x = 0; x < resolution; x++) {
            for (int corner = 0; corner < 8; corner++) {
                // Decodes corner bits: bit 0 steps x, bit 1 steps y and bit 2 steps z.
                int cx = x + (corner & 1), cy = y + ((corner >> 1) & 1), cz = z + (corner >> 2);
                corners[corner] = (cz * stride + cy) * stride + cx;
            }
            for (int[] tetra : TETRAHEDRA) {
                int in = 0, outn = 0;
                for (int tetraCorner : tetra) {
                    int corner = corners[tetraCorner];
                    // Zero counts as inside, and the arrays are reused, so only their first in and
                    // outn entries belong to this tetrahedron.
                    if (values[corner] >= 0.0) inside[in++] = corner; else outside[outn++] = corner;
                }
                // When all four corners are on one side, no edge crosses the surface.
                if (in == 0 || in == 4) continue;
                // When one corner differs from the other three, the surface cuts its three edges,
                // which gives one triangle.
                if (in == 1 || in == 3) {
                    int isolated = in == 1 ? inside[0] : outside[0];
                    int[] others = in == 1 ? outside : inside;
                    var a = vertex(isolated, others[0], values, points, normals, edgeVertices, displayedPosition, displayedNormal);
                    var b = vertex(isolated, others[1], values, points, normals, edgeVertices, displayedPosition, displayedNormal);
                    var c = vertex(isolated, others[2], values, points, normals, edgeVertices, displayedPosition, displayedNormal);
                    SpiritDreamMesh.triangle(out, a, b, c, 1.0F, 1.0e-26);
                } else {
                    // With two corners on each side, four edges are crossed and form a quad, which
                    // is split along the a–d diagonal.
                    var a = vertex(inside[0], outside[0], values, points, normals, edgeVertices, displayedPosition, displayedNormal);
                    var b = vertex(inside[0], outside[1], values, points, normals, edgeVertices, displayedPosition, displayedNormal);
                    var c = vertex(inside[1], outside[0], values, points, normals, edgeVertices, displayedPosition, displayedNormal);
                    var d = vertex(inside[1], outside[1], values, points, normals, edgeVertices, displayedPosition, displayedNormal);
                    SpiritDreamMesh.triangle(out, a, b, d, 1.0F, 1.0e-26);
                    SpiritDreamMesh.triangle(out, a, d, c, 1.0F, 1.0e-26);
                }
            }
        }
        return List.copyOf(out);
    }

    private static SpiritDreamMesh.Vertex vertex(int a, int b, double[] values, Vec3[] points, Vec3[] normals,
                                                Map<Long, SpiritDreamMesh.Vertex> cache,
                                                Function<Vec3, Vec3> displayedPosition,
                                                Function<Vec3, Vec3> displayedNormal) {
        // Ordering the smaller index first makes edges (a, b) and (b, a) share one key, so
        // neighbouring tetrahedra reuse a single Vertex; & binds tighter than |, so the mask
        // applies only to the larger index.
        long key = ((long) Math.min(a, b) << 32) | Math.max(a, b) & 0xffff_ffffL;
        SpiritDreamMesh.Vertex cached = cache.get(key);
        if (cached != null) return cached;
        // One endpoint is at least 0 and the other is below 0, so the denominator is never zero;
        // values 0.3 and -0.1 give t = 0.75, three quarters of the way toward b.
        double t = values[a] / (values[a] - values[b]);
        // The normal is blended in field space before displayedNormal maps it.
        Vec3 realNormal = normals[a].lerp(normals[b], t);
        Vec3 field = displayedNormal.apply(realNormal);
        // A near-zero normal is replaced by straight up, so normalize never sees a zero vector.
        if (field.lengthSqr() < 1.0e-12) field = new Vec3(0.0, 1.0, 0.0);
        // Taking the absolute value lights both faces alike, which keeps brightness between 0.38
        // and 1.0.
        float lighting = (float) (0.38 + 0.62 * Math.abs(field.normalize().dot(LIGHT)));
        SpiritDreamMesh.Vertex vertex = new SpiritDreamMesh.Vertex(
            displayedPosition.apply(points[a].lerp(points[b], t)), lighting, 1.0F
        );
        cache.put(key, vertex);
        return vertex;
    }
}
