/*
 * Simulates a fixed set of wisps, split into small groups, that drift around a fixed origin and
 * react to an observer. The constructor lays out starting positions; the first call to the full
 * tick overload moves them onto clear ground, and each later tick runs every wisp through terrain
 * recovery, flow sampling, mode changes, target choice, steering, collision detours, facing and
 * appearance, in that order. Observer speed, the quiet-tick counter and an encounter flag are
 * shared by all wisps. Group followers steer off their leader's state, which has already been
 * updated in the same tick.
 */
package com.cyrivan.game.spirit;

import com.cyrivan.game.alignment.GodType;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.world.phys.Vec3;

/** Small groups of wandering wisps that drift around an origin and react to the observer. */
public final class SpiritWayfarers {
    /**
     * Leaders wander between waypoints in TRAVEL, approach a still observer in CURIOUS, then lead
     * to a landmark in GUIDE; any wisp can FLEE a fast-moving observer, and the second member of a
     * group can ESCORT a nearby giant.
     */
    public enum Mode {
        TRAVEL, CURIOUS, GUIDE, FLEE, ESCORT
    }

    /**
     * Nine wisps in groups of three, so the leaders sit at indices 0, 3 and 6.
     */
    public static final int COUNT = 9;
    public static final int GROUP_SIZE = 3;

    public static final double RANGE = 30D;

    /**
     * Per-tick cap on a wisp's velocity length, applied by limit after steering.
     */
    public static final double MAX_SPEED = 0.10D;
    /**
     * Passed to every terrain place, clear and move call, so all collision checks use the same
     * body.
     */
    public static final SpiritTerrainClearance.Body TERRAIN_BODY =
            new SpiritTerrainClearance.Body(0.9D, 0.65D, 0.65D, 0.9D);

    private final Vec3 origin;
    private final long seed;
    private final List<Spirit> spirits;
    /**
     * Observer position from the last tick; it stays null until the first tick, so that tick
     * counts the observer speed as zero.
     */
    private Vec3 previousObserver;
    /**
     * Consecutive ticks with the observer nearly still, capped at 100; a leader only becomes
     * curious once this reaches 40.
     */
    private int quietTicks;
    /**
     * Ground placement waits for the first tick because the terrain and clear-space checks are
     * only passed to tick.
     */
    private boolean initialized;

    /**
     * Per-wisp state that only tick changes; callers get read-only accessors.
     */
    public static final class Spirit {
        private Vec3 previous;
        private Vec3 position;
        private Vec3 velocity = Vec3.ZERO;
        private Vec3 target;
        private Vec3 previousFacing = new Vec3(0D, 0D, -1D);
        private Vec3 facing = previousFacing;
        private Mode mode = Mode.TRAVEL;
        private int modeTicks;
        private int cooldown;
        /**
         * Counter fed into waypoint and raised before each new waypoint, so every new pick asks
         * for a different seeded point.
         */
        private int journey;
        private int age;
        /**
         * Colour channels are doubles so the per-tick 4% easing toward the flow colour does not
         * stall on integer rounding.
         */
        private double red = 220D;
        private double green = 220D;
        private double blue = 220D;
        private double width = 1D;
        private double height = 1D;
        private double length = 1D;
        private boolean terrainVisible = true;
        private SpiritDreamCurrents.Flow flow = new SpiritDreamCurrents.Flow(Vec3.ZERO, 0xDCDCDC, null);

        private Spirit(Vec3 position) {
            this.position = position;
            this.previous = position;
            this.target = position;
        }

        /**
         * Blends last tick's position with the current one, so frames drawn between ticks move
         * smoothly.
         */
        public Vec3 position(float partial) {
            return previous.lerp(position, partial);
        }

        public Vec3 facing(float partial) {
            Vec3 direction = previousFacing.lerp(facing, partial);
            // Never return NaN to the renderer: normalising a near-zero vector
            // is undefined, fall back to a canonical forward direction.
            return direction.lengthSqr() < 1.0E-8D
                    ? new Vec3(0D, 0D, -1D) : direction.normalize();
        }

        public Mode mode() {
            return mode;
        }

        public Vec3 destination() {
            return target;
        }

        /**
         * Channels are truncated and packed as 0xRRGGBB; they stay within 0–255 because they start
         * at 220 and only ease toward 8-bit flow channels.
         */
        public int color() {
            return ((int) red << 16) | ((int) green << 8) | (int) blue;
        }

        public GodType faith() {
            return flow.faith();
        }

        /**
         * Fades in linearly over 30 ticks of age, so an age of 15 gives 0.5; it is 0 whenever the
         * body overlaps terrain.
         */
        public float opacity() {
            return terrainVisible ? Math.min(1F, age / 30F) : 0F;
        }

        public double width() {
            return width;
        }

        public double height() {
            return height;
        }

        public double length() {
            return length;
        }
    }

    public SpiritWayfarers(Vec3 origin, Vec3 forward, long seed) {
        this.origin = origin;
        this.seed = seed;
        List<Spirit> created = new ArrayList<>(COUNT);
        Vec3 front = forward.lengthSqr() > 1.0E-8D
                ? forward.normalize() : new Vec3(0D, 0D, 1D);
        for (int i = 0; i < COUNT; i++) {
            int cluster = i / GROUP_SIZE;
            int member = i % GROUP_SIZE;
            // Groups are 2.4 radians apart, turned by a seed offset of 0 to 6.27; a seed of 150
            // gives group 2 an angle of 4.8 + 1.5 = 6.3.
            double angle = cluster * 2.4D + Math.floorMod(seed, 628) / 100D;

            // The first group appears ahead along the forward direction. Other
            // groups are spread around the origin instead of stacking on it.
            Vec3 center = cluster == 0 ? origin.add(front.scale(6D))
                    : origin.add(Math.cos(angle) * (10D + cluster * 3D),
                    cluster - 1D, Math.sin(angle) * (10D + cluster * 3D));

            // Members spread around their group centre: member 0 at (-0.7, 0, 0), member 1 at (0,
            // 0.3, 0.5), member 2 at (0.7, 0.6, 1.0).
            created.add(new Spirit(center.add((member - 1) * 0.7D, member * 0.3D, member * 0.5D)));
        }
        // Expose an immutable snapshot so callers cannot alter the wisp list.
        this.spirits = List.copyOf(created);
    }

    /** Immutable view of all wisps. */
    public List<Spirit> spirits() {
        return spirits;
    }

    /**
     * Runs without a giant and with the empty terrain clearance.
     */
    public void tick(SpiritDreamCurrents currents, Vec3 observer, Vec3 look, long ticks,
                     List<Vec3> landmarks, Predicate<Vec3> clear) {
        tick(currents, observer, look, ticks, landmarks, clear, null);
    }

    public void tick(SpiritDreamCurrents currents, Vec3 observer, Vec3 look, long ticks,
                     List<Vec3> landmarks, Predicate<Vec3> clear, SpiritGreatSpirit giant) {
        tick(currents, observer, look, ticks, landmarks, clear, giant,
                SpiritTerrainClearance.EMPTY);
    }

    /**
     * Every public tick path ends here; the first call also places the wisps, so nothing should
     * depend on spawn positions before it.
     */
    public void tick(SpiritDreamCurrents currents, Vec3 observer, Vec3 look, long ticks,
                     List<Vec3> landmarks, Predicate<Vec3> clear, SpiritGreatSpirit giant,
                     SpiritTerrainClearance terrain) {
        // A fully faded giant counts as absent, so it neither draws an escort nor pushes wisps
        // aside.
        if (giant != null && giant.opacity() <= 0F) {
            giant = null;
        }
        if (!initialized) {
            for (int i = 0; i < COUNT; i++) {
                Spirit spirit = spirits.get(i);
                Vec3 placed = terrain.place(spirit.position, TERRAIN_BODY);
                if (placed != null) {
                    spirit.position = placed;
                }
                // Tries up to 16 of the group's waypoints, raising each member 0.4 higher; if none
                // is clear, the wisp falls back to the origin without a further check.
                for (int attempt = 0; attempt < 16 && !clear.test(spirit.position); attempt++) {
                    spirit.position = waypoint(i / GROUP_SIZE, attempt).add(0D, (i % GROUP_SIZE) * 0.4D, 0D);
                }
                if (!clear.test(spirit.position)) {
                    spirit.position = origin;
                }
                // Matching previous to the placed position stops the first interpolated frame from
                // sliding out of the spawn spot.
                spirit.previous = spirit.position;
            }
            initialized = true;
        }

        double observerSpeed = previousObserver == null ? 0D : observer.distanceTo(previousObserver);
        previousObserver = observer;
        quietTicks = observerSpeed < 0.045D ? Math.min(100, quietTicks + 1) : 0;
        // Computed once per tick and set when a leader turns curious, so at most one new encounter
        // starts while another is running.
        boolean encounter = spirits.stream().anyMatch(spirit -> spirit.mode == Mode.CURIOUS || spirit.mode == Mode.GUIDE);
        for (int i = 0; i < COUNT; i++) {
            Spirit spirit = spirits.get(i);
            // If terrain now overlaps the body, move it to a clear spot and
            // let it fade back in.
            if (!terrain.clear(spirit.position, TERRAIN_BODY)) {
                Vec3 placed = terrain.place(spirit.position, TERRAIN_BODY);
                if (placed != null) {
                    spirit.position = placed;
                    spirit.velocity = Vec3.ZERO;
                    spirit.age = 0;
                }
            }
            // Previous is captured after any terrain relocation, so a relocated wisp appears at
            // its new spot instead of sliding to it.
            spirit.previous = spirit.position;
            spirit.previousFacing = spirit.facing;
            spirit.age++;
            spirit.modeTicks++;
            if (spirit.cooldown > 0) {
                spirit.cooldown--;
            }
            // Staggers sampling so each wisp reads the currents every fourth tick; at tick 10,
            // only wisps 2 and 6 sample.
            if (Math.floorMod(ticks + i, 4L) == 0L) {
                spirit.flow = currents.sample(spirit.position, ticks);
            }

            double distance = spirit.position.distanceTo(observer);
            // A wisp within 4.5 blocks of an observer moving over 0.11 blocks per tick flees, and
            // its cooldown of 600 ticks keeps a leader from turning curious soon after.
            if (distance < 4.5D && observerSpeed > 0.11D && spirit.mode != Mode.FLEE) {
                spirit.mode = Mode.FLEE;
                spirit.modeTicks = 0;
                spirit.cooldown = 600;
            }

            boolean leader = i % GROUP_SIZE == 0;
            // Only the second member of each group escorts; it joins within 24 blocks of the giant
            // (576 squared) and leaves beyond 29 (841), so the gap keeps it from flipping at the
            // edge.
            if (giant != null && i % GROUP_SIZE == 1 && spirit.mode == Mode.TRAVEL
                    && spirit.position.distanceToSqr(giant.position(1F)) < 576D) {
                spirit.mode = Mode.ESCORT;
            }
            if (spirit.mode == Mode.ESCORT) {
                if (giant == null || spirit.position.distanceToSqr(giant.position(1F)) > 841D) {
                    spirit.mode = Mode.TRAVEL;
                } else {
                    spirit.target = giant.escort(i);
                }
            }
            // Curiosity needs a leader, no running encounter, no cooldown, an observer still for
            // 40 ticks and a distance between 2 and 9 blocks; the target sits 2.8 blocks along the
            // look direction with a small side and upward offset.
            if (leader && !encounter && spirit.cooldown == 0 && quietTicks >= 40
                    && distance > 2D && distance < 9D) {
                spirit.mode = Mode.CURIOUS;
                spirit.modeTicks = 0;
                spirit.target = observer.add(look.normalize().scale(2.8D)).add(1.0D, 0.3D, 0D);
                encounter = true;
            }
            // Ends after 100 ticks or once the observer is over 10 blocks away; a landmark turns
            // it into GUIDE, otherwise it goes back to travelling, and either way curiosity is
            // blocked for 800 ticks.
            if (spirit.mode == Mode.CURIOUS && (spirit.modeTicks >= 100 || distance > 10D)) {
                Vec3 destination = destination(observer, landmarks, clear);
                spirit.mode = destination == null ? Mode.TRAVEL : Mode.GUIDE;
                spirit.target = destination == null ? waypoint(i / GROUP_SIZE, ++spirit.journey) : destination;
                spirit.modeTicks = 0;
                spirit.cooldown = 800;
            }
            // A guide gives up after 500 ticks, or ends on arrival within 1 block once 180 ticks
            // have passed.
            if (spirit.mode == Mode.GUIDE && (spirit.modeTicks > 500
                    || (spirit.position.distanceToSqr(spirit.target) < 1D && spirit.modeTicks > 180))) {
                spirit.mode = Mode.TRAVEL;
                spirit.modeTicks = 0;
            }
            // ModeTicks restarts at 0 on entry, so fleeing ends when it passes 60.
            if (spirit.mode == Mode.FLEE && spirit.modeTicks > 60) {
                spirit.mode = Mode.TRAVEL;
                spirit.modeTicks = 0;
            }

            if (spirit.mode == Mode.TRAVEL) {
                if (leader) {
                    // Leaders pick a new waypoint on their first travel tick after a reset, every
                    // 180 ticks, or on arrival within 1 block; leaving ESCORT does not reset
                    // modeTicks.
                    if (spirit.modeTicks == 1 || spirit.modeTicks % 180 == 0
                            || spirit.position.distanceToSqr(spirit.target) < 1D) {
                        spirit.target = waypoint(i / GROUP_SIZE, ++spirit.journey);
                    }
                } else {
                    // Followers trail their leader's facing, member 1 by 1.5 blocks and 0.8 to one
                    // side, member 2 by 2.0 blocks and 0.8 to the other; the side vector is the
                    // facing crossed with up.
                    Spirit guide = spirits.get(i - (i % GROUP_SIZE));
                    Vec3 side = guide.facing.cross(new Vec3(0D, 1D, 0D));
                    spirit.target = guide.position.subtract(guide.facing.scale(1D + (i % GROUP_SIZE) * 0.5D))
                            .add(side.scale(i % GROUP_SIZE == 1 ? -0.8D : 0.8D));
                }
            }

            // A fleeing wisp steers straight away from the observer; every other mode steers
            // toward its target.
            Vec3 delta = spirit.mode == Mode.FLEE
                    ? spirit.position.subtract(observer) : spirit.target.subtract(spirit.position);
            // Fleeing from a wisp exactly on top of the player is degenerate:
            // give it the opposite of its current heading instead of NaN.
            if (spirit.mode == Mode.FLEE && delta.lengthSqr() < 1.0E-8D) {
                delta = spirit.facing.scale(-1D);
            }
            // Past 30 blocks from the origin (900 squared), any mode is pulled straight back
            // toward it.
            if (spirit.position.distanceToSqr(origin) > 900D) {
                delta = origin.subtract(spirit.position);
            }
            double speed = spirit.mode == Mode.FLEE ? 0.10D : spirit.mode == Mode.GUIDE ? 0.055D : 0.035D;
            if (spirit.mode == Mode.ESCORT) {
                speed = 0.065D;
            }
            if (spirit.mode == Mode.CURIOUS) {
                speed = 0.025D;
            }
            // A guide waits for the player when they fall behind instead of
            // drifting away.
            if (spirit.mode == Mode.GUIDE && distance > 7D) {
                speed = 0D;
            }
            // Speed is capped at 6% of the remaining distance, so wisps slow as they arrive; a
            // 0.5-block gap in TRAVEL gives min(0.035, 0.03) = 0.03, and gaps under 0.1 block give
            // no push.
            Vec3 desired = delta.lengthSqr() < 0.01D ? Vec3.ZERO
                    : delta.normalize().scale(Math.min(speed, delta.length() * 0.06D));
            if (spirit.mode == Mode.TRAVEL) {
                // Only travelling wisps take drift from the currents, so encounters and escapes
                // stay on course.
                desired = desired.add(spirit.flow.velocity().scale(0.35D));
            }
            if (giant != null) {
                desired = desired.add(giant.avoidance(spirit.position));
            }
            // Velocity eases 10% toward the desired value each tick, which gives motion inertia,
            // and is then capped at MAX_SPEED.
            spirit.velocity = limit(spirit.velocity.lerp(desired, 0.10D));
            Vec3 next = spirit.position.add(spirit.velocity);

            // A wisp's volume can cross a solid boundary even when its centre
            // remains in air. Resolve that collision before the centre-only
            // detour fallback uses it.
            next = terrain.move(spirit.position, next, TERRAIN_BODY, 0.1D);

            // 930.25 is 30.5 squared, slightly looser than the 30-block limit the detours must
            // meet.
            if (!clear.test(next) || !(next.distanceToSqr(origin) < 930.25D)) {
                // Tries a left sidestep, then a right sidestep, each at the velocity's horizontal
                // speed, then a small rise; with velocity zeroed first, a wisp with no clear
                // detour stays put.
                Vec3[] detours = new Vec3[]{
                        new Vec3(-spirit.velocity.z, 0D, spirit.velocity.x),
                        new Vec3(spirit.velocity.z, 0D, -spirit.velocity.x),
                        new Vec3(0D, 0.035D, 0D)
                };
                spirit.velocity = Vec3.ZERO;
                for (Vec3 detour : detours) {
                    next = spirit.position.add(detour);
                    if (next.distanceToSqr(origin) < 900D && clear.test(next)) {
                        spirit.position = next;
                        spirit.velocity = detour;
                        break;
                    }
                }
                // A blocked leader picks a fresh waypoint instead of pressing against the same
                // obstacle.
                if (spirit.mode == Mode.TRAVEL && leader) {
                    spirit.target = waypoint(i / GROUP_SIZE, ++spirit.journey);
                }
            } else {
                spirit.position = next;
            }
            // Curious wisps and waiting guides turn toward the observer; others face along their
            // motion.
            Vec3 facing = spirit.mode == Mode.CURIOUS || (spirit.mode == Mode.GUIDE && distance > 7D)
                    ? observer.subtract(spirit.position) : spirit.velocity;
            if (facing.lengthSqr() > 1.0E-8D) {
                // Facing eases 12% per tick and is renormalised; near-zero motion leaves it
                // unchanged.
                spirit.facing = spirit.facing.lerp(facing.normalize(), 0.12D).normalize();
            }
            appearance(spirit);
            spirit.terrainVisible = terrain.clear(spirit.position, TERRAIN_BODY);
        }
    }

    /**
     * Seeded by group and journey, so a group returns the same sequence of points; the angle runs
     * 0 to 6.282 radians, the radius 7 to 18 blocks and the height offset -4 to +4.
     */
    private Vec3 waypoint(int cluster, int journey) {
        long key = SpiritPresence.detailSeed(cluster, 17, journey, seed);
        double angle = Math.floorMod(key, 6283L) / 1000D;
        double radius = 7D + Math.floorMod(key >>> 12, 12L);
        return origin.add(Math.cos(angle) * radius, Math.floorMod(key >>> 24, 9L) - 4D,
                Math.sin(angle) * radius);
    }

    /**
     * Checks at most the first 8 landmarks and returns the clear one nearest the observer that
     * lies 4 to 18 blocks from them and within 21 of the origin, or null if none does; ties keep
     * the earlier landmark.
     */
    private Vec3 destination(Vec3 observer, List<Vec3> landmarks, Predicate<Vec3> clear) {
        Vec3 best = null;
        double score = Double.MAX_VALUE;
        for (int i = 0; i < Math.min(8, landmarks.size()); i++) {
            Vec3 point = landmarks.get(i);
            double distance = point.distanceToSqr(observer);
            // A Spirit leads the Seeker toward a nearby, clear landmark, not
            // on a long escort; the target must also stay near the origin.
            if (distance < 16D || distance > 324D
                    || point.distanceToSqr(origin) > 441D || !clear.test(point)) {
                continue;
            }
            if (distance < score) {
                best = point;
                score = distance;
            }
        }
        return best;
    }

    private static Vec3 limit(Vec3 velocity) {
        return velocity.lengthSqr() > MAX_SPEED * MAX_SPEED
                ? velocity.normalize().scale(MAX_SPEED) : velocity;
    }

    /**
     * Colour moves 4% of the remaining gap per tick, so red at 220 heading for 0 becomes 211.2;
     * the body shape moves only 2.5% per tick.
     */
    private static void appearance(Spirit spirit) {
        int color = spirit.flow.color();
        spirit.red += (((color >> 16) & 255) - spirit.red) * 0.04D;
        spirit.green += (((color >> 8) & 255) - spirit.green) * 0.04D;
        spirit.blue += ((color & 255) - spirit.blue) * 0.04D;
        GodType faith = spirit.flow.faith();
        // Faith gradually stretches or squashes the body toward a target shape.
        double width = faith == GodType.PLANT || faith == GodType.FUNGAL ? 1.5D
                : faith == GodType.END ? 0.7D : 1D;
        double height = faith == GodType.FIRE || faith == GodType.LIFE ? 1.5D
                : faith == GodType.WATER ? 0.7D : 1D;
        double length = faith == GodType.WATER || faith == GodType.WIND ? 1.6D
                : faith == GodType.UNDEATH ? 1.3D : 1D;
        spirit.width += (width - spirit.width) * 0.025D;
        spirit.height += (height - spirit.height) * 0.025D;
        spirit.length += (length - spirit.length) * 0.025D;
    }
}
