/*
 * Tracks whether a moving point has passed through the entry surfaces of one form in a list, and
 * keeps a cache of each entry's vertices in world space, after deforming, turning and scaling
 * them, with per-entry bounding boxes. move tests the segment from-to against entry triangles
 * through crossing, which reads points, offsets and bounds, so cache must first have run for the
 * form being tested. On entering, it records the form, the entry, the triangle and the barycentric
 * u and v of the nearest hit. While inside, crossing any entry of that form exits. entrancePoint
 * rebuilds the hit point from the current cache, and tetherLength, withinReach and canMove measure
 * a body-to-spirit distance bent through it.
 */
package com.cyrivan.game.spirit;

import java.util.List;

import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/** Deforming refraction of the exact authored interior providing and measuring one fair body path. */
public final class SpiritMirrorPassage {
    /**
     * The occupied form, null when outside; cached can name a different form while move searches
     * the list.
     */
    private SpiritHyperform inside;
    private SpiritHyperform cached;
    /**
     * Index of the entry crossed on the way in, or -1 when outside.
     */
    private int entrance = -1;
    /**
     * hitTriangle, hitU and hitV pin the entering hit to the mesh, so entrancePoint follows the
     * surface as it deforms from tick to tick.
     */
    private int hitTriangle;
    private double hitU;
    private double hitV;
    /**
     * NaN equals no value, so storing it forces the next cache call to recompute even for the same
     * form and tick.
     */
    private double cachedTicks = Double.NaN;
    /**
     * Coordinates are stored as points[axis][offsets[entry] + vertex]; bounds rows 0-2 hold each
     * entry's x, y and z minima and rows 3-5 the maxima.
     */
    private double[][] points;
    private int[] offsets;
    private double[][] bounds;

    public boolean inside() {
        return inside != null;
    }

    public SpiritHyperform form() {
        return inside;
    }

    public int entrance() {
        return entrance;
    }

    /**
     * Also clearing cached, unlike the exit path in move, makes the next cache call reallocate the
     * arrays.
     */
    public void reset() {
        cached = null;
        inside = null;
        entrance = -1;
        points = null;
        offsets = null;
        bounds = null;
        cachedTicks = Double.NaN;
    }

    public void update(double ticks) {
        if (inside != null) {
            cache(inside, ticks);
        }
    }

    public boolean move(Vec3 from, Vec3 to, List<SpiritHyperform> forms, double ticks) {
        // A squared length under 1e-16 (length under 1e-8) returns false, so zero-length moves
        // never count as crossings.
        if (from.distanceToSqr(to) < 1.0e-16) {
            return false;
        }
        if (inside != null) {
            // If the occupied form has left the list, the passage is reset and true reports the
            // change of state.
            if (!forms.contains(inside)) {
                reset();
                return true;
            }
            cache(inside, ticks);
            // Any entry of the occupied form exits, not only the entrance; cached stays set, so
            // the arrays are reused.
            for (int entry = 0; entry < inside.sanctuary().interior().entries(); entry++) {
                if (crossing(entry, from, to) != null) {
                    inside = null;
                    entrance = -1;
                    cachedTicks = Double.NaN;
                    return true;
                }
            }
            return false;
        }
        SpiritHyperform chosen = null;
        Hit nearest = null;
        // Forms with no sanctuary, or whose center is farther than twice the scale plus the
        // segment length from the start, are skipped; with scale 3 and a 1-block move, centers
        // beyond 7 blocks are ignored. Each form tested overwrites the cache, and the hit with the
        // smallest t across all forms and entries wins.
        for (SpiritHyperform form : forms) {
            if (form.sanctuary() == null
                    || form.center().distanceTo(from) > form.scale() * 2.0 + from.distanceTo(to)) {
                continue;
            }
            cache(form, ticks);
            for (int entry = 0; entry < form.sanctuary().interior().entries(); entry++) {
                Hit hit = crossing(entry, from, to);
                if (hit != null && (nearest == null || hit.t < nearest.t)) {
                    nearest = hit;
                    chosen = form;
                }
            }
        }
        if (nearest == null) {
            return false;
        }
        // After the loop the arrays may hold a later form than the chosen one, so the cache is
        // rebuilt for the chosen form before point and entrancePoint read it.
        inside = chosen;
        entrance = nearest.entry;
        hitTriangle = nearest.triangle;
        hitU = nearest.u;
        hitV = nearest.v;
        cachedTicks = Double.NaN;
        cache(inside, ticks);
        return true;
    }

    public Vec3 point(int vertex) {
        return point(entrance, vertex);
    }

    /**
     * There are no checks: entry must be valid and the cache filled, so point(int) only works
     * while inside, when entrance is not -1.
     */
    public Vec3 point(int entry, int vertex) {
        int index = offsets[entry] + vertex;
        return new Vec3(points[0][index], points[1][index], points[2][index]);
    }

    /**
     * Weights the hit triangle's three corners by 1-u-v, u and v from the current cache; null when
     * outside.
     */
    public Vec3 entrancePoint() {
        if (inside == null) {
            return null;
        }
        SpiritRecursiveInterior mesh = inside.sanctuary().interior();
        int base = hitTriangle * 3;
        return point(mesh.corner(entrance, base)).scale(1.0 - hitU - hitV)
                .add(point(mesh.corner(entrance, base + 1)).scale(hitU))
                .add(point(mesh.corner(entrance, base + 2)).scale(hitV));
    }

    public double tetherLength(Vec3 body, Vec3 spirit) {
        Vec3 gate = entrancePoint();
        // Inside, the length runs body to gate to spirit: body at the origin, gate at (3,0,0) and
        // spirit at (3,4,0) give 3+4 = 7, not 5.
        return gate == null ? body.distanceTo(spirit) : body.distanceTo(gate) + gate.distanceTo(spirit);
    }

    public boolean withinReach(Vec3 body, Vec3 spirit) {
        return withinReach(body, spirit, 24.0);
    }

    public boolean withinReach(Vec3 body, Vec3 spirit, double radius) {
        double length = tetherLength(body, spirit);
        return SpiritInvitationPolicy.withinReach(length * length, radius);
    }

    public boolean canMove(Vec3 body, Vec3 current, Vec3 next) {
        return canMove(body, current, next, 24.0);
    }

    public boolean canMove(Vec3 body, Vec3 current, Vec3 next, double radius) {
        // Besides staying in reach, a move is allowed if it shortens the tether by more than 1e-8,
        // so a spirit already past the radius can still come back.
        return withinReach(body, next, radius) || tetherLength(body, next) < tetherLength(body, current) - 1.0e-8;
    }

    /**
     * Computes one vertex directly, with no caching, using the same deform, Y turn and scale as
     * cache; the two must match to agree.
     */
    public static Vec3 worldPoint(SpiritHyperform form, int entry, int vertex, double ticks) {
        SpiritRecursiveInterior mesh = form.sanctuary().interior();
        SpiritSanctuary.Motion motion = form.sanctuary().motion(ticks);
        Vector3f p = new Vector3f(mesh.component(entry, vertex, 0), mesh.component(entry, vertex, 1),
                mesh.component(entry, vertex, 2));
        SpiritSanctuary.deform(p, new Vector3f(0.0F, 1.0F, 0.0F), motion);
        double cos = Math.cos(motion.turn());
        double sin = Math.sin(motion.turn());
        return form.center().add((p.x * cos - p.z * sin) * form.scale(), p.y * form.scale(),
                (p.x * sin + p.z * cos) * form.scale());
    }

    /**
     * Returns early when form and tick are unchanged. Arrays are reallocated only on a change of
     * form; offsets are prefix sums of vertex counts, so counts 4, 6 and 5 give offsets 0, 4 and
     * 10 and 15 points.
     */
    private void cache(SpiritHyperform form, double ticks) {
        if (cached == form && cachedTicks == ticks) {
            return;
        }
        SpiritRecursiveInterior mesh = form.sanctuary().interior();
        if (cached != form) {
            offsets = new int[mesh.entries()];
            int total = 0;
            for (int i = 0; i < offsets.length; i++) {
                offsets[i] = total;
                total += mesh.vertices(i);
            }
            points = new double[3][total];
            bounds = new double[6][mesh.entries()];
            cached = form;
        }
        SpiritSanctuary.Motion motion = form.sanctuary().motion(ticks);
        Vector3f p = new Vector3f();
        Vector3f n = new Vector3f();
        double cos = Math.cos(motion.turn());
        double sin = Math.sin(motion.turn());
        for (int entry = 0; entry < mesh.entries(); entry++) {
            for (int axis = 0; axis < 3; axis++) {
                // Starting at plus and minus infinity lets the first vertex set both the minimum
                // and the maximum.
                bounds[axis][entry] = Double.POSITIVE_INFINITY;
                bounds[axis + 3][entry] = Double.NEGATIVE_INFINITY;
            }
            for (int i = 0; i < mesh.vertices(entry); i++) {
                p.set(mesh.component(entry, i, 0), mesh.component(entry, i, 1), mesh.component(entry, i, 2));
                // n is set to the up vector before every vertex, because each deform call receives
                // it again.
                SpiritSanctuary.deform(p, n.set(0.0F, 1.0F, 0.0F), motion);
                int index = offsets[entry] + i;
                // Rotates about Y by turn (x cos - z sin, x sin + z cos), then scales and offsets
                // by center; y is only scaled and offset.
                points[0][index] = form.center().x + (p.x * cos - p.z * sin) * form.scale();
                points[1][index] = form.center().y + p.y * form.scale();
                points[2][index] = form.center().z + (p.x * sin + p.z * cos) * form.scale();
                for (int axis = 0; axis < 3; axis++) {
                    bounds[axis][entry] = Math.min(bounds[axis][entry], points[axis][index]);
                    bounds[axis + 3][entry] = Math.max(bounds[axis + 3][entry], points[axis][index]);
                }
            }
        }
        cachedTicks = ticks;
    }

    /**
     * t is the fraction along from-to; u and v are the barycentric weights of the second and third
     * corners.
     */
    private record Hit(int entry, int triangle, double t, double u, double v) {}

    private Hit crossing(int entry, Vec3 from, Vec3 to) {
        // If the segment's box misses the entry's bounds on any axis, no triangle can be hit.
        if (Math.max(from.x, to.x) < bounds[0][entry]
                || Math.min(from.x, to.x) > bounds[3][entry]
                || Math.max(from.y, to.y) < bounds[1][entry]
                || Math.min(from.y, to.y) > bounds[4][entry]
                || Math.max(from.z, to.z) < bounds[2][entry]
                || Math.min(from.z, to.z) > bounds[5][entry]) {
            return null;
        }
        // Reads the mesh of cached, so the entry must belong to the form most recently cached.
        SpiritRecursiveInterior mesh = cached.sanctuary().interior();
        Vec3 d = to.subtract(from);
        Hit nearest = null;
        // Möller–Trumbore test per triangle: p is d crossed with the second edge, and the
        // determinant is the first edge dotted with p. u and v must lie inside the triangle, and t
        // gives the fraction along the segment.
        for (int triangle = 0; triangle < mesh.triangles(entry); triangle++) {
            int a = offsets[entry] + mesh.corner(entry, triangle * 3);
            int b = offsets[entry] + mesh.corner(entry, triangle * 3 + 1);
            int c = offsets[entry] + mesh.corner(entry, triangle * 3 + 2);
            double ax = points[0][a];
            double ay = points[1][a];
            double az = points[2][a];
            double ux = points[0][b] - ax;
            double uy = points[1][b] - ay;
            double uz = points[2][b] - az;
            double vx = points[0][c] - ax;
            double vy = points[1][c] - ay;
            double vz = points[2][c] - az;
            double px = d.y * vz - d.z * vy;
            double py = d.z * vx - d.x * vz;
            double pz = d.x * vy - d.y * vx;
            double determinant = ux * px + uy * py + uz * pz;
            // A determinant near zero means the segment runs parallel to the triangle's plane.
            if (Math.abs(determinant) < 1.0e-12) {
                continue;
            }
            double tx = from.x - ax;
            double ty = from.y - ay;
            double tz = from.z - az;
            double u = (tx * px + ty * py + tz * pz) / determinant;
            if (u < 0.0 || u > 1.0) {
                continue;
            }
            double qx = ty * uz - tz * uy;
            double qy = tz * ux - tx * uz;
            double qz = tx * uy - ty * ux;
            double v = (d.x * qx + d.y * qy + d.z * qz) / determinant;
            if (v < 0.0 || u + v > 1.0) {
                continue;
            }
            double t = (vx * qx + vy * qy + vz * qz) / determinant;
            // t must lie in (1e-7, 1.0000001], so a segment that starts exactly on a surface does
            // not hit it again, while a hit at to that is off only by rounding still counts; t is
            // clamped to 1.
            if (t > 1.0e-7 && t <= 1.0000001 && (nearest == null || t < nearest.t)) {
                nearest = new Hit(entry, triangle, Math.min(1.0, t), u, v);
            }
        }
        return nearest;
    }
}
