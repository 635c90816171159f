/*
 * Animates 96 motes that spiral in eight streams toward a meditating soul's position. While
 * guidance is active, it instead lines them up as ribbons along a moving guidance direction. Each
 * tick, callers pass the gaze to look, the guidance state to guide and point gains to confirm,
 * which can queue a surge; tick then rebuilds every mote. Renderers read component, response, pull
 * and surge, interpolated by partial tick. A restart anchors a new origin and timeline, while
 * reset clears the animation and cue state.
 */
package com.cyrivan.game.spirit;

import java.util.Arrays;

import net.minecraft.world.phys.Vec3;

public final class SpiritMeditationFlow {
    public static final int STREAMS = 8;
    public static final int PER_STREAM = 12;
    public static final int MOTES = STREAMS * PER_STREAM;

    /**
     * Four doubles per mote (offset x, y, z and alpha), where the mote index is stream × 12 +
     * position within the stream.
     */
    private final double[] previous = new double[MOTES * 4];
    private final double[] current = new double[MOTES * 4];
    /**
     * Last offset of each mote, compared on the next tick to spot a wrap.
     */
    private final double[] phases = new double[MOTES];
    private Vec3 origin;
    private double response;
    private double previousResponse;
    /**
     * Rises from 0 to 1 over the first 100 drawing ticks and damps the drift wobble.
     */
    private double settling;
    private long started;
    private boolean drawing;
    private Vec3 guidanceForward;
    private long guidanceStarted = -1L;
    private long lastGuidedTick;
    private double eyeHeight = 1.6;
    private double guidedTravel;
    private int focus;
    /**
     * Set by a new guidance start time; the next drawing tick then restarts the flow.
     */
    private boolean guidanceChanged;
    private Vec3 gaze;
    private double pull;
    private double previousPull;
    private double surge;
    private double previousSurge;
    private long cueSession = -1L;
    private long lastChime = Long.MIN_VALUE;
    private int cuePoints;
    private boolean cueGuiding;
    private boolean pendingSurge;

    public void look(Vec3 horizontalLook) {
        gaze = SpiritMeditationGuidance.valid(horizontalLook) ? horizontalLook : null;
    }

    public boolean guided() {
        return guidanceForward != null;
    }

    public double pull(float partialTick) {
        return previousPull + (pull - previousPull) * Math.clamp(partialTick, 0.0f, 1.0f);
    }

    public double surge(float partialTick) {
        return previousSurge + (surge - previousSurge) * Math.clamp(partialTick, 0.0f, 1.0f);
    }

    /**
     * Tracks point gains within one session. A gain while guided queues a surge; returns true
     * when guided earning starts with a gain, at most once every 60 ticks.
     */
    public boolean confirm(long session, int progress, boolean earningGuided, long gameTime) {
        // A negative session clears the cue state. The first call for a new session only records
        // the baseline and never chimes.
        if (session < 0L) {
            cueSession = -1L;
            cueGuiding = false;
            pendingSurge = false;
            return false;
        }
        if (cueSession != session) {
            cueSession = session;
            cuePoints = progress;
            cueGuiding = earningGuided;
            pendingSurge = false;
            return false;
        }
        boolean gained = progress > cuePoints;
        // Chiming needs guided earning to begin on this very call; the cooldown also lifts if time
        // ran backwards.
        boolean chime = earningGuided && gained && !cueGuiding
            && (lastChime == Long.MIN_VALUE || gameTime < lastChime || gameTime - lastChime >= 60L);
        if (earningGuided && gained) {
            pendingSurge = true;
        }
        if (!earningGuided) {
            pendingSurge = false;
        }
        cuePoints = progress;
        cueGuiding = earningGuided;
        if (chime) {
            lastChime = gameTime;
        }
        return chime;
    }

    /**
     * Calls with a negative start or a non-unit forward vector are ignored. Focus is clamped to
     * 0..REQUIRED_FOCUS, and height to 0.2..3, with 1.6 used for non-finite input. Only reset
     * clears guidance.
     */
    public void guide(long guidedStarted, Vec3 worldForward, int alignedFocus, double soulHeight) {
        if (guidedStarted < 0L || !SpiritMeditationGuidance.valid(worldForward)) {
            return;
        }
        guidanceChanged |= guidanceStarted != guidedStarted;
        guidanceStarted = guidedStarted;
        guidanceForward = worldForward;
        focus = Math.clamp(alignedFocus, 0, SpiritMeditationGuidance.REQUIRED_FOCUS);
        eyeHeight = java.lang.Double.isFinite(soulHeight) ? Math.clamp(soulHeight, 0.2, 3.0) : 1.6;
    }

    public void reset() {
        origin = null;
        response = previousResponse = settling = 0.0;
        drawing = false;
        Arrays.fill(previous, 0.0);
        Arrays.fill(current, 0.0);
        guidanceForward = null;
        guidanceStarted = -1L;
        focus = 0;
        guidedTravel = 0.0;
        guidanceChanged = false;
        gaze = null;
        previousPull = pull = previousSurge = surge = 0.0;
        cueSession = -1L;
        cuePoints = 0;
        pendingSurge = cueGuiding = false;
        lastChime = Long.MIN_VALUE;
    }

    public Vec3 origin() {
        return origin;
    }

    public double response(float partialTick) {
        return previousResponse
            + (response - previousResponse) * Math.clamp(partialTick, 0.0f, 1.0f);
    }

    public double settling() {
        return settling;
    }

    /** Strength of the flow at a point, fading with distance from the origin and pulsing over time. */
    public double resonance(Vec3 point, float partialTick, double pace) {
        if (origin == null || point == null) {
            return 0.0;
        }
        // The falloff reaches zero at 12 blocks, so a point 6 blocks away gets half. The remainder
        // keeps the sine argument small for large pace values.
        double distance = point.distanceTo(origin);
        return response(partialTick) * settling
            * Math.clamp(1.0 - distance / 12.0, 0.0, 1.0)
            * (0.5 + 0.5 * Math.sin(Math.IEEEremainder(pace * 0.025, Math.PI * 2.0)));
    }

    /** Axes 0-2 are the mote's offset from the origin, axis 3 its opacity. */
    public double component(int index, int cursor, float partialTick) {
        int base = index * 4 + cursor;
        return previous[base]
            + (current[base] - previous[base]) * Math.clamp(partialTick, 0.0f, 1.0f);
    }

    public void tick(Vec3 soul, boolean drawing, long gameTime, SpiritTerrainClearance clearance) {
        if (soul == null || !java.lang.Double.isFinite(soul.lengthSqr())) {
            reset();
            return;
        }
        // Drawing restarts when it begins, when the soul is more than 0.5 blocks from the origin,
        // or when guidance restarted.
        boolean restart = drawing
            && (!this.drawing || origin == null || origin.distanceToSqr(soul) > 0.25
            || guidanceChanged);
        if (restart) {
            origin = soul;
            started = gameTime;
            settling = 0.0;
            guidedTravel = 0.0;
            lastGuidedTick = gameTime;
            guidanceChanged = false;
        }

        previousResponse = response;
        // From zero, the first drawing tick gives 0.06; when not drawing, response decays twice as
        // fast.
        response += ((drawing ? 1 : 0) - response) * (drawing ? 0.06 : 0.12);
        this.drawing = drawing;
        if (origin == null || response < 0.001) {
            if (!drawing) {
                reset();
            }
            return;
        }
        settling = drawing ? Math.clamp((gameTime - started) / 100.0, 0.0, 1.0) : settling;
        // The copy happens before rebuilding, so previous holds last tick's motes.
        System.arraycopy(current, 0, previous, 0, current.length);

        // Unguided motes complete one full cycle every 250 ticks.
        double phaseBase = (gameTime - started) * 0.004;
        Vec3 lead = guidanceForward == null ? null : SpiritMeditationGuidance.direction(
            guidanceForward, guidanceStarted, gameTime);
        previousPull = pull;
        previousSurge = surge;
        double targetPull = drawing && lead != null
            ? SpiritMeditationGuidance.attraction(gaze, lead) : 0.0;
        pull += (targetPull - pull) * 0.22;
        // A surge jumps to 1 and then decays by 18% per tick; a queued surge is dropped when not
        // drawing.
        surge = drawing && pendingSurge ? 1.0 : surge * 0.82;
        pendingSurge = false;
        if (lead != null) {
            // Advance guided travel by at most four ticks per update.
            int elapsed = (int) Math.clamp(gameTime - lastGuidedTick, 0L, 4L);
            // With full focus, pull 1 and no surge, travel advances 0.004 × 1.55 = 0.0062 per
            // tick.
            guidedTravel += elapsed * 0.004
                * (1.0 + (focus >= SpiritMeditationGuidance.REQUIRED_FOCUS ? 0.15 : 0.0)
                + pull * 0.4 + surge * 0.9);
            lastGuidedTick = gameTime;
            phaseBase = guidedTravel;
        }
        for (int stream = 0; stream < STREAMS; ++stream) {
            for (int index = 0; index < PER_STREAM; ++index) {
                int cursor = (stream * PER_STREAM + index) * 4;
                // Motes sit 1/12 apart within a stream, and streams are staggered by 0.173. As
                // travel grows, outward falls from 1 to 0, so the motes move inward.
                double travel = phaseBase + index / (double) PER_STREAM + stream * 0.173;
                double offset = travel - Math.floor(travel);
                double outward = 1.0 - offset;
                // The golden angle π(3 − √5), about 2.4 radians, spreads the streams around the
                // origin, and the radius shrinks from 4.12 to 0.32.
                double spin = stream * Math.PI * (3.0 - Math.sqrt(5.0)) + outward * 0.85;
                double horizontal = 0.32 + 3.8 * Math.pow(outward, 1.2);
                double drift = (1.0 - settling) * 0.07 * Math.sin(phaseBase * 3.0 + stream * 1.7
                    + offset * 6.0);
                double x = Math.cos(spin) * horizontal, y = 0.65 + outward
                    * (0.35 + 0.65 * Math.sin(stream * 2.1)) + drift;
                double z = Math.sin(spin) * horizontal;
                if (lead != null) {
                    // In guided mode, each stream's first mote is held near the outer end as its
                    // lead, drawn slightly inward by pull and surge.
                    if (index == 0) {
                        outward = 0.93 + 0.025 * Math.sin(phaseBase * 2.0 + stream)
                            - 0.18 * pull - 0.035 * surge;
                        offset = 1.0 - outward;
                    }
                    // The other motes line up along the lead for up to 4.3 blocks, rising from
                    // 0.65 to eye height plus the lead's tilt. Their ribbon offset runs
                    // perpendicular to the lead and narrows as pull grows.
                    double ribbon = 0.25 * outward * outward * (1.0 - 0.45 * pull);
                    double coil = stream * Math.PI * (3.0 - Math.sqrt(5.0)) + offset * 0.6;
                    double spreadX = Math.sin(coil) * ribbon;
                    double spreadY = Math.cos(coil) * ribbon * 0.6;
                    x = lead.x * 4.3 * outward - lead.z * spreadX;
                    z = lead.z * 4.3 * outward + lead.x * spreadX;
                    y = 0.65 + (eyeHeight + lead.y * 4.3 - 0.65) * outward + spreadY;
                }
                // Heights are clamped to stay 0.2 blocks inside the floor and ceiling of the
                // column under each mote, relative to the origin.
                var slice = clearance.at(origin.x + x, origin.z + z);
                double minimum = slice.floor() + 0.2 - origin.y;
                double maximum = slice.ceiling() - 0.2 - origin.y;
                // Alpha fades over the outer and inner eighth of the trip; an offset of 0.05 gives
                // 0.4.
                double alpha = Math.min(1.0, offset * 8.0) * Math.min(1.0, outward * 8.0);
                if (lead != null && index == 0) {
                    // Lead motes skip that fade and pulse between 0.52 and 0.74 instead.
                    alpha = 0.52 + 0.22 * (0.5 + 0.5 * Math.sin(
                        phaseBase * 1.2 + stream * Math.PI * (3.0 - Math.sqrt(5.0))));
                }
                if (lead != null) {
                    // A surge brightens the motes as they near the origin.
                    alpha = Math.min(1.0, alpha * (1.0 + surge * 0.8 * (1.0 - outward)));
                }
                // A column with no room, or a non-finite height, hides the mote.
                if (minimum > maximum || !java.lang.Double.isFinite(y)) {
                    alpha = 0.0;
                } else {
                    y = Math.clamp(y, minimum, maximum);
                }
                current[cursor] = x;
                current[cursor + 1] = y;
                current[cursor + 2] = z;
                current[cursor + 3] = alpha;
                // A mote that wrapped around starts fresh instead of sweeping across the flow.
                if (!restart && (lead == null || index != 0)
                    && offset < phases[stream * PER_STREAM + index]) {
                    // Lead motes are excluded here because their offset is set directly rather
                    // than from travel.
                    System.arraycopy(current, cursor, previous, cursor, 3);
                    previous[cursor + 3] = 0.0;
                }
                phases[stream * PER_STREAM + index] = offset;
            }
        }
        if (restart) {
            // After a restart both buffers match, so the first frame does not interpolate from the
            // old layout.
            System.arraycopy(current, 0, previous, 0, current.length);
        }
    }
}
