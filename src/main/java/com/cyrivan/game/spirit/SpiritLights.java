/*
 * Simulates a fixed ring of floating lights around an anchor. Each light either wanders near its
 * own home point or, when a supplied gathering site is close enough, rides one of three spiral
 * lanes inward toward that site. The owner calls tick each game tick with current, clearance and
 * site data. Each light then steers toward a target, is kept out of blocks through the clearance
 * helper, and fades and tints over time. Renderers read position, colour and brightness,
 * interpolated by partial tick between the last two updates.
 */
package com.cyrivan.game.spirit;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Random;

import net.minecraft.world.phys.Vec3;

public final class SpiritLights {
    /**
     * Number of lights the constructor builds; each light's lane is its loop index modulo
     * STREAM_LANES, so the 36 lights split into 12 per lane.
     */
    public static final int COUNT = 36;
    public static final double SPEED = 0.045;
    public static final SpiritTerrainClearance.Body BODY = new SpiritTerrainClearance.Body(0.08, 0.12, 0.12, 0.08);
    /**
     * Length in game ticks of one full inward trip; all lights share this clock and differ only by
     * their start offset.
     */
    public static final int STREAM_TICKS = 1_800;
    public static final int STREAM_LANES = 3;

    private final List<Light> lights;

    /**
     * The same seed always yields the same layout. Radii run from 3 to 27 blocks, and the square
     * root pushes lights outward: a draw of 0.25 gives 3 + 0.5 × 24 = 15. Pulse rates fall between
     * 0.025 and 0.06.
     */
    public SpiritLights(Vec3 anchor, long seed) {
        Random random = new Random(seed);
        var created = new ArrayList<Light>(COUNT);
        for (int i = 0; i < COUNT; ++i) {
            double angle = random.nextDouble() * Math.PI * 2.0;
            double radius = 3.0 + Math.sqrt(random.nextDouble()) * 24.0;
            created.add(new Light(
                new Vec3(anchor.x + Math.cos(angle) * radius, anchor.y + 1.5,
                    anchor.z + Math.sin(angle) * radius),
                random.nextDouble() * Math.PI * 2.0, 0.025 + random.nextDouble() * 0.035, i));
        }
        // The list is fixed, but the Light objects inside it change on every tick.
        lights = List.copyOf(created);
    }

    public List<Light> lights() {
        return lights;
    }

    public void tick(SpiritDreamCurrents currents, SpiritTerrainClearance clearance, long gameTime) {
        tick(currents, clearance, gameTime, List.of());
    }

    public void tick(
        SpiritDreamCurrents currents, SpiritTerrainClearance clearance, long gameTime,
        List<SpiritFloraGatherings.Site> streamSites
    ) {
        // Only the first two sites are checked, and a site counts only if it is supplied and less
        // than 48 blocks from the light's home. The nearest such site wins, a tie keeps the
        // earlier one, and null means wander.
        for (var light : lights) {
            Vec3 stream = null;
            double nearest = 48.0 * 48.0;
            for (int i = 0; i < Math.min(2, streamSites.size()); ++i) {
                var site = streamSites.get(i);
                double distance = site.center().distanceToSqr(light.home);
                if (site.supplied() && distance < nearest) {
                    stream = site.center();
                    nearest = distance;
                }
            }
            light.tick(currents, clearance, gameTime, stream);
        }
    }

    /**
     * The radius shrinks linearly from 22 to 0 while the angle turns about 0.65 radians plus a
     * small wobble, and the three lanes start 120 degrees apart. For example, progress 0 on lane 0
     * gives the flower plus (22, 1.05, 0), and progress 1 gives (0, 0.35, 0) on any lane.
     */
    public static Vec3 stream(Vec3 flower, int lane, double progress) {
        double u = Math.clamp(progress, 0.0, 1.0);
        double inverse = 1.0 - u;
        double angle = lane * Math.PI * 2.0 / STREAM_LANES + 0.65 * u
            + 0.14 * Math.sin(u * Math.PI * 2.0);
        double radius = 22.0 * inverse;
        return flower.add(
            Math.cos(angle) * radius, 0.35 + inverse * (0.7 + 0.35 * Math.sin(u * Math.PI * 2.0 + lane)),
            Math.sin(angle) * radius);
    }

    public static final class Light {
        private final Vec3 home;
        private final double phase;
        private final double rate;
        private final int lane;
        private final double streamOffset;
        /**
         * previous/position and previousTick/tick hold the last two updates, which the public
         * getters interpolate between.
         */
        private Vec3 previous;
        private Vec3 position;
        private Vec3 destination;
        /**
         * Trip fraction reached at the last stream update; a drop means the trip wrapped.
         */
        private double streamProgress;
        private float previousStreamFade = 1.0f;
        private float streamFade = 1.0f;
        private double red = 230.0;
        private double green = 230.0;
        private double blue = 230.0;
        private float visibility;
        private long previousTick;
        /**
         * Long.MIN_VALUE marks a light that has never ticked, which forces a reset on its first
         * update.
         */
        private long tick = Long.MIN_VALUE;

        private Light(Vec3 home, double phase, double rate, int lane) {
            this.home = home;
            this.phase = phase;
            this.rate = rate;
            this.lane = lane % STREAM_LANES;
            // This uses the raw constructor index, not the lane field. Integer division i / 3
            // gives 0..11, spacing lights 1/12 of a cycle apart, plus up to 0.02 from the phase.
            // For example, index 7 gets lane 1 and an offset of about 0.167.
            this.streamOffset = lane / STREAM_LANES / 12.0 + phase / (Math.PI * 2.0) * 0.02;
            position = home;
            previous = home;
        }

        public Vec3 position(float partialTick) {
            return previous.lerp(position, Math.clamp(partialTick, 0.0f, 1.0f));
        }

        /**
         * Packs the truncated channels as 0xRRGGBB; each channel only moves part of the way toward
         * a colour byte, so it stays within 0..255.
         */
        public int color() {
            return ((int) red << 16) | ((int) green << 8) | (int) blue;
        }

        /**
         * The sine is clipped at zero and raised to the fourth power, so pulses peak briefly and
         * rest near the 0.08 floor most of the time.
         */
        public double brightness(float partialTick) {
            double time = previousTick
                + (double) (tick - previousTick) * Math.clamp(partialTick, 0.0f, 1.0f);
            double pulse = Math.max(0.0, Math.sin(time * rate + phase));
            double activity = previousStreamFade
                + (streamFade - previousStreamFade) * Math.clamp(partialTick, 0.0f, 1.0f);
            return visibility * activity * (0.08 + 0.92 * pulse * pulse * pulse * pulse);
        }

        private void tick(
            SpiritDreamCurrents currents, SpiritTerrainClearance clearance, long gameTime,
            Vec3 stream
        ) {
            // Repeated calls for the same game tick return at once, so a light advances at most
            // once per tick.
            if (tick == gameTime) {
                return;
            }
            // A first tick, time running backwards, or a gap of more than 20 ticks makes the light
            // jump to its target instead of gliding there.
            boolean reset = tick == Long.MIN_VALUE || gameTime < tick || gameTime - tick > 20;
            if (!Objects.equals(stream, destination)) {
                // Fade a visible light out first, then accept the new route once it is hidden.
                if (reset || visibility <= 0.0f) {
                    destination = stream;
                    reset = true;
                } else {
                    previous = position;
                    previousTick = tick;
                    tick = gameTime;
                    // From full visibility this fade takes 25 ticks, and interpolation stays
                    // frozen meanwhile.
                    visibility = Math.max(0.0f, visibility - 0.04f);
                    return;
                }
            }
            double t = gameTime * 0.006 + phase;
            previousStreamFade = streamFade;
            Vec3 preferred;
            if (stream != null) {
                double travel = Math.floorMod(gameTime, STREAM_TICKS) / (double) STREAM_TICKS
                    + streamOffset;
                travel -= Math.floor(travel);
                // A wrap from near 1 back to near 0 forces a reset, so the light reappears at the
                // outer end instead of sliding across.
                reset |= travel < streamProgress;
                streamProgress = travel;
                Vec3 center = stream(stream, lane, travel);
                double spread = Math.sin(travel * Math.PI) * 0.18;
                preferred = center.add(Math.sin(phase) * spread, Math.cos(phase) * spread,
                    Math.cos(phase * 1.7) * spread);
                // Fades in over the first 6% of the trip and out over the last 8%; travel values
                // of 0.03 and 0.96 both give 0.5.
                streamFade = (float) Math.clamp(
                    Math.min(travel / 0.06, (1.0 - travel) / 0.08), 0.0, 1.0);
            } else {
                preferred = new Vec3(home.x + Math.sin(t) * 1.8, home.y,
                    home.z + Math.cos(t * 0.83) * 1.6);
                streamFade = 1.0f;
            }
            double targetX = preferred.x, targetZ = preferred.z;
            // Keep the light above the column floor where that floor is known.
            var column = clearance.at(targetX, targetZ);
            boolean validColumn = Double.isFinite(column.floor());
            // Idle lights bob 1.1 ± 0.55 blocks above a known floor, or stay at home height when
            // the floor is unknown. Stream lights keep their lane height but stay at least 0.6
            // above a known floor.
            double hover = stream == null
                ? validColumn ? column.floor() + 1.1 + Math.sin(t * 1.3) * 0.55 : home.y
                : validColumn ? Math.max(preferred.y, column.floor() + 0.6) : preferred.y;
            // The current's push is tripled for idle lights; for stream lights it falls from 0.7
            // toward 0 as the trip ends.
            Vec3 desired = new Vec3(targetX, hover, targetZ)
                .add(currents.sample(position, gameTime).velocity().scale(
                    stream == null ? 3.0 : 0.7 * (1.0 - streamProgress)));
            Vec3 fitted = clearance.place(desired, BODY);
            // A light found inside blocks is reset onto the fitted spot.
            reset |= fitted != null && !clearance.clear(position, BODY);
            previous = position;
            if (!reset) {
                position = clearance.move(position, desired, BODY, SPEED);
                previousTick = tick;
            } else {
                // A reset snaps both interpolation pairs to the new state, so the jump draws no
                // streak.
                position = fitted == null ? desired : fitted;
                previous = position;
                previousTick = gameTime;
                previousStreamFade = streamFade;
            }
            // Hide a light that sits inside blocks or over a column without a known floor.
            boolean visible = validColumn && fitted != null && clearance.clear(position, BODY);
            // Fading in from zero takes 40 ticks, while any failed check hides the light at once.
            visibility = visible ? Math.min(1.0f, visibility + 0.025f) : 0.0f;

            // The sampled current tints each light gradually.
            var river = currents.sample(position, gameTime);
            int target = river.color();
            // Each channel closes 2.5% of its gap to the current's colour per tick, starting from
            // 230 grey.
            red += (((target >> 16) & 255) - red) * 0.025;
            green += (((target >> 8) & 255) - green) * 0.025;
            blue += ((target & 255) - blue) * 0.025;
            tick = gameTime;
        }
    }
}
