/*
 * Advances a gaze-based tending session by one step. The caller passes the current tick, the aim
 * vector and a strength to advance. advance starts, keeps or ends a session: it returns a null
 * session when aim or strength is invalid. An update at least 20 ticks after the last one adds
 * focus and reward when the horizontal aim falls within 10° of the current stage's target. Three
 * focuses finish a stage, and finishing the fourth stage pays out the reward and starts over. The
 * plant uses target and following to place its motes and to measure attraction.
 */
package com.cyrivan.game.spirit;

import net.minecraft.world.phys.Vec3;

/** Gaze-driven Flora tending: staged focus targets that grow the plant and award a reward on bloom. */
public final class FloraTendingPolicy {
    public static final int STAGES = 4, FOCUS_PER_STAGE = 3, MAX_REWARD = 36;
    public static final double DISTANCE = 2.6, LEAF_REACH = 1.0;
    private static final double CONE = Math.cos(Math.toRadians(10));

    public record Session(long started, Vec3 forward, long lastTick, int stage, int focus,
            int cycles, int reward, long bloomTick, double strength) {
        /**
         * bloomTick of -1 means no bloom yet.
         */
        public Session {
            if (started < 0 || lastTick < started || !SpiritMeditationGuidance.valid(forward)
                    || Math.abs(forward.y) > 1.0E-6 || stage < 0 || stage >= STAGES
                    || focus < 0 || focus >= FOCUS_PER_STAGE || cycles < 0 || reward < 0
                    || reward > MAX_REWARD || bloomTick < -1 || bloomTick > lastTick
                    || (bloomTick >= 0 && bloomTick < started) || !Double.isFinite(strength)
                    || strength < 0 || strength > 1) {
                throw new IllegalArgumentException("Invalid Flora tending session");
            }
        }

        /**
         * Stage 2 with focus 1 gives (2 + 1/3) / 4 ≈ 0.583. The value never reaches 1 here.
         */
        public double growth() { return (stage + focus / (double) FOCUS_PER_STAGE) / STAGES; }
    }

    public record Result(Session session, int awarded) {}
    private FloraTendingPolicy() {}

    public static Vec3 target(Vec3 forward, int stage) {
        // Stage 1 is to the left (-1) and stage 2 to the right (+1), both 0.65 high. Stage 0 is
        // low and centred, and stage 3 is high and centred.
        double side = stage == 1 ? -1 : stage == 2 ? 1 : 0;
        return forward.scale(DISTANCE).add(forward.z * side, stage == 0 ? 0.2
                : stage == 3 ? 1.15 : 0.65, -forward.x * side);
    }

    public static boolean following(Vec3 forward, int stage, Vec3 aim) {
        if (!SpiritMeditationGuidance.valid(aim)) return false;
        Vec3 expected = target(forward, stage);
        double length = Math.hypot(aim.x, aim.z);
        // Only the horizontal direction counts, and a horizontal aim shorter than 0.15 never
        // matches.
        return length > 0.15 && (aim.x * expected.x + aim.z * expected.z)
                / (length * Math.hypot(expected.x, expected.z)) >= CONE;
    }

    public static Result advance(Session previous, long now, Vec3 aim, double strength) {
        if (now < 0 || !SpiritMeditationGuidance.valid(aim)) return new Result(null, 0);
        strength = Double.isFinite(strength) ? Math.clamp(strength, 0, 1) : 0;
        if (strength < 0.2) return new Result(null, 0);
        // A new session starts when there is none, when time runs backward, or after a gap of more
        // than 60 ticks. Its forward is the flattened aim, or +z if that is nearly vertical.
        if (previous == null || now < previous.lastTick() || now - previous.lastTick() > 60) {
            Vec3 flat = new Vec3(aim.x, 0, aim.z);
            Vec3 base = flat.lengthSqr() > 0.02 ? flat.normalize() : new Vec3(0, 0, 1);
            return new Result(new Session(now, base, now, 0, 0, 0, 0, -1, strength), 0);
        }
        // Updates are limited to one per 20 ticks, and lastTick stays the same, so the next call
        // after 20 ticks counts.
        if (now - previous.lastTick() < 20) return new Result(previous, 0);
        int stage = previous.stage(), focus = previous.focus(), reward = previous.reward();
        int cycles = previous.cycles(), awarded = 0;
        long bloom = previous.bloomTick();
        if (following(previous.forward(), stage, aim)) {
            focus++;
            // Twelve focuses at strength 0.75 or more give 12×3 = 36, which is MAX_REWARD.
            reward += strength >= 0.75 ? 3 : 2;
            if (focus == FOCUS_PER_STAGE) { focus = 0; stage++; }
            if (stage == STAGES) {
                awarded = reward; reward = 0; stage = 0;
                // Saturates instead of overflowing.
                cycles = Math.min(Integer.MAX_VALUE - 1, cycles) + 1;
                bloom = now;
            }
        }
        return new Result(new Session(previous.started(), previous.forward(), now, stage,
                focus, cycles, reward, bloom, strength), awarded);
    }
}
