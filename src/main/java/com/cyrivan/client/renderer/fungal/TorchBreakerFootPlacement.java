/*
 * Drives two feet that are planted on ground points found by a Probe and stepped forward in turn
 * as the body moves. update is meant to run once per tick: it resets after a large body jump, ends
 * finished swings, and every few ticks plants unplanted feet and starts at most one step. contact
 * then turns that state into a per-frame position that arcs upward mid-swing, while
 * approachContact and acceptContact keep a separate rate-limited contact per side.
 */
package com.cyrivan.client.renderer.fungal;

import com.cyrivan.game.fungal.TorchBreakerPolicy;

import net.minecraft.world.phys.Vec3;

/** Walk-cycle ground contacts with reach hysteresis, capped swings and detected-surface feet. */
public final class TorchBreakerFootPlacement {
    public static final int STEP_TICKS = 12;
    private static final int PROBE_INTERVAL = 6;

    @FunctionalInterface
    public interface Probe { Vec3 ankle(int side, Vec3 rest); }

    private static final class Foot {
        Vec3 anchor;
        Vec3 start;
        Vec3 plantedBody;
        Vec3 plantedRest;
        int started;
        boolean swinging;
    }

    private final Foot[] feet = {new Foot(), new Foot()};
    private Vec3 lastBody;
    private float posture;
    private int nextProbe;
    /**
     * Side tried first for the next step; it is set to the opposite side after each step so the
     * feet alternate.
     */
    private int active;
    private final Vec3[] accepted = new Vec3[2];
    private final float[] acceptedAge = new float[2];

    Vec3 retainedContact(int side) { return accepted[side]; }

    /**
     * Moves the accepted contact, or the rest point if none, toward desired by at most 0.20 per
     * tick since acceptance, capped at one tick: a distance of 0.5 with 0.5 ticks elapsed gives an
     * allowance of 0.10 and a progress of 0.2.
     */
    Vec3 approachContact(int side, Vec3 desired, Vec3 rest, float age) {
        Vec3 current = accepted[side] == null ? rest : accepted[side];
        double distance = current.distanceTo(desired);
        double allowance = 0.20D * Math.clamp(age - acceptedAge[side], 0F, 1F);
        double progress = distance < 1.0E-8D ? 1D : Math.min(1D, allowance / distance);
        return current.lerp(desired, progress);
    }

    void acceptContact(int side, Vec3 contact, float age) {
        accepted[side] = contact;
        acceptedAge[side] = age;
    }

    public void update(int tick, Vec3 body, Vec3 forward, float crouch, Vec3[] rest, Probe probe) {
        // A body jump of more than 3 blocks (9 squared) drops every foot so they replant at the
        // new spot.
        if (lastBody != null && body.distanceToSqr(lastBody) > 9D) reset();
        posture = crouch;
        lastBody = body;
        for (Foot foot : feet) {
            if (foot.swinging && tick - foot.started >= STEP_TICKS) foot.swinging = false;
        }
        if (tick < nextProbe) return;
        nextProbe = tick + PROBE_INTERVAL;
        for (int side = 0; side < 2; side++) {
            Foot foot = feet[side];
            if (foot.anchor == null) {
                Vec3 surface = probe.ankle(side, rest[side]);
                if (surface != null) {
                    foot.start = surface;
                    foot.anchor = surface;
                    foot.plantedBody = body;
                    foot.plantedRest = rest[side];
                    foot.started = tick;
                }
            }
        }
        // Only one foot swings at a time.
        if (feet[0].swinging || feet[1].swinging) return;
        // Stride shrinks with crouch: 0.45 standing, 0.25 fully crouched.
        double stride = 0.45D - 0.20D * Math.clamp(crouch, 0F, 1F);
        for (int attempt = 0; attempt < 2; attempt++) {
            int side = (active + attempt) % 2;
            Foot foot = feet[side];
            Foot other = feet[1 - side];
            if (foot.anchor == null || other.anchor == null) continue;
            // A foot steps only after the body or its rest point has moved a full stride since it
            // was planted.
            if (foot.plantedBody.distanceToSqr(body) < stride * stride
                    && foot.plantedRest.distanceToSqr(rest[side]) < stride * stride) continue;
            // Aim the step 65% of a stride ahead of the rest point.
            Vec3 surface = probe.ankle(side, rest[side].add(forward.scale(stride * 0.65D)));
            if (surface != null) {
                foot.start = foot.anchor;
                foot.anchor = surface;
                foot.started = tick;
                foot.swinging = true;
                foot.plantedBody = body;
                foot.plantedRest = rest[side];
                active = 1 - side;
                return;
            }
        }
    }

    public Vec3 contact(int side, float ageTicks) {
        Foot foot = feet[side];
        if (foot.anchor == null) return null;
        if (!foot.swinging) return foot.anchor;
        // Lift follows a sine arc that peaks mid-swing, with a height of 0.24 standing and 0.08
        // fully crouched, so at progress 0.5 a standing foot sits 0.24 above the smoothed lerp.
        float progress = Math.clamp((ageTicks - foot.started) / STEP_TICKS, 0F, 1F);
        double maxHeight = 0.24D - 0.16D * Math.clamp(posture, 0F, 1F);
        double lift = Math.sin(progress * Math.PI) * maxHeight;
        return foot.start.lerp(foot.anchor, TorchBreakerPolicy.smooth(progress)).add(0D, lift, 0D);
    }

    public void reset() {
        for (Foot foot : feet) { foot.plantedRest = null; foot.plantedBody = null; foot.start = null; foot.anchor = null; foot.swinging = false; }
        accepted[0] = null; accepted[1] = null; lastBody = null; nextProbe = 0; active = 0;
    }
}
