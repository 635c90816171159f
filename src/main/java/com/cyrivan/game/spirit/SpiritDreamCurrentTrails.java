package com.cyrivan.game.spirit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

/// Simulates airborne filaments carried by the dream currents.
public final class SpiritDreamCurrentTrails {
    public static final int COUNT = 96;
    public static final int POINTS = 16;
    public static final int DRAW_POINTS = 31;
    /**
     * 33 slots hold the 16 points, each two steps apart, plus the extra earlier sample that the
     * oldest point interpolates from.
     */
    private static final int HISTORY = 33;
    private static final int LIFE = 480;

    public static final class Trail {
        private final Vec3[] positions = new Vec3[HISTORY];
        private final int[] colors = new int[HISTORY];
        private int head;
        private int age;
        private int generation;

        // Each trail point lies two history steps behind the previous one.
        public Vec3 point(int index, float partial) {
            int at = Math.floorMod(head - index * 2, HISTORY);
            // Interpolates from the sample one tick older to this one.
            return positions[Math.floorMod(at - 1, HISTORY)].lerp(positions[at], partial);
        }

        public int color(int index) {
            return colors[Math.floorMod(head - index * 2, HISTORY)];
        }

        public double opacity(double index) {
            // Fades in over the first 40 ticks of life and out over the last 40.
            double lifetime = Math.min(1.0, Math.min(age / 40.0, (LIFE - age) / 40.0));
            double t = Math.clamp(index / (POINTS - 1.0), 0.0, 1.0);
            // The head eases in over the first sixth of the trail while (1 - t)² fades the tail,
            // so both ends are transparent.
            double head = Math.min(1.0, t * 6.0);
            return Math.max(0.0, lifetime) * head * head * (3.0 - 2.0 * head) * (1.0 - t) * (1.0 - t);
        }
    }

    private final Vec3 origin;
    private final List<Trail> trails;

    public SpiritDreamCurrentTrails(Vec3 origin) {
        this.origin = origin;
        var list = new ArrayList<Trail>();
        for (int i = 0; i < COUNT; i++) {
            var trail = new Trail();
            spawn(trail, i);
            // Staggered starting ages spread the respawns over a whole lifetime.
            trail.age = i * LIFE / COUNT;
            list.add(trail);
        }
        trails = List.copyOf(list);
    }

    public List<Trail> trails() {
        return trails;
    }

    /// Even steps are the samples themselves; odd steps are Catmull-Rom midpoints between neighbouring samples.
    public static void curve(Vec3[] points, int step, Vector3d target) {
        // Odd step 2k + 1 lies between samples k and k + 1, so step must not exceed 2 * POINTS -
        // 2, which is DRAW_POINTS - 1.
        int index = step / 2;
        if (step % 2 == 0) {
            var p = points[index];
            target.set(p.x, p.y, p.z);
            return;
        }
        var a = points[Math.max(0, index - 1)];
        var b = points[index];
        var c = points[index + 1];
        var d = points[Math.min(POINTS - 1, index + 2)];
        target.set(midpoint(a.x, b.x, c.x, d.x), midpoint(a.y, b.y, c.y, d.y), midpoint(a.z, b.z, c.z, d.z));
    }

    private static double midpoint(double a, double b, double c, double d) {
        // These -1, 9, 9, -1 weights over 16 give the midpoint of a uniform Catmull-Rom segment.
        return (-a + 9.0 * b + 9.0 * c - d) / 16.0;
    }

    /// Maps a curve parameter to a swelling, tapering ribbon width.
    public static double width(double index) {
        double t = Math.clamp(index / (POINTS - 1.0), 0.0, 1.0);
        // Both ends are pinned to zero width.
        if (t == 0.0 || t == 1.0) return 0.0;
        return 0.105 * Math.pow(Math.sin(Math.PI * t), 0.65) * (1.0 - 0.35 * t);
    }

    /// Moves each trail head along the current and respawns trails at the end of their life.
    public void tick(SpiritDreamCurrents field, double ticks) {
        for (int i = 0; i < trails.size(); i++) {
            var trail = trails.get(i);
            // A respawned trail still advances in the same tick, starting from its new spawn
            // point.
            if (++trail.age >= LIFE) {
                trail.generation++;
                spawn(trail, i);
            }
            var position = trail.positions[trail.head];
            var flow = field.sample(position, ticks);
            var next = position.add(flow.velocity().scale(1.8));
            trail.head = (trail.head + 1) % HISTORY;
            trail.positions[trail.head] = next;
            trail.colors[trail.head] = flow.color();
        }
    }

    private void spawn(Trail trail, int index) {
        // Mixing in the generation moves every respawn to a new place; the angle also turns by 0.7
        // per generation.
        long seed = SpiritPresence.detailSeed(index, 13, 7, trail.generation + 0x61);
        double angle = index * 2.399963229728653 + trail.generation * 0.7;
        double radius = 3 + Math.floorMod(seed, 31);
        var p = origin.add(Math.cos(angle) * radius, Math.floorMod(seed >>> 8, 41) - 20.0, Math.sin(angle) * radius);
        // Filling the whole history with the spawn point starts the trail collapsed, with no
        // streak back to its previous life.
        Arrays.fill(trail.positions, p);
        Arrays.fill(trail.colors, 0xd0d0d0);
        trail.head = 0;
        trail.age = 0;
    }
}
