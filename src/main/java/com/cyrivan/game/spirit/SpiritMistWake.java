/*
 * Remembers at most three timestamped positions of recent motion, each fading linearly to zero
 * over 60 ticks, for update calls made with increasing ticks.
 */
package com.cyrivan.game.spirit;

import java.util.ArrayDeque;
import java.util.List;

import net.minecraft.world.phys.Vec3;

/** Short, sparse memory of recent spirit motion. */
public final class SpiritMistWake {
    public static final int MAX_MARKS = 3;
    public static final int LIFETIME = 60;

    public record Mark(Vec3 position, long tick) {
        public float strength(double now) {
            // A mark 15 ticks old has strength 1 - 15/60 = 0.75.
            return (float) Math.clamp(1.0 - (now - tick) / LIFETIME, 0.0, 1.0);
        }
    }

    private final ArrayDeque<Mark> marks = new ArrayDeque<>(MAX_MARKS);
    private Vec3 previous;
    private long updated = Long.MIN_VALUE;

    public void clear() {
        marks.clear();
        previous = null;
        updated = Long.MIN_VALUE;
    }

    public void update(Vec3 position, long tick) {
        if (tick == updated) {
            return;
        }
        // A tick earlier than the last update, or a jump over 16 blocks (squared 256), discards
        // all history.
        if (tick < updated || previous != null && previous.distanceToSqr(position) > 256.0) {
            clear();
        }
        marks.removeIf(mark -> tick - mark.tick >= LIFETIME);
        // Only steps over 0.05 blocks leave a mark; within one 8-tick bucket the newest mark is
        // replaced, so the marks fall in different buckets.
        if (previous != null && previous.distanceToSqr(position) > 0.0025) {
            if (!marks.isEmpty() && tick / 8 == marks.getLast().tick / 8) {
                marks.removeLast();
            } else if (marks.size() == MAX_MARKS) {
                marks.removeFirst();
            }
            marks.addLast(new Mark(position, tick));
        }
        previous = position;
        updated = tick;
    }

    public List<Mark> marks() {
        return List.copyOf(marks);
    }
}
