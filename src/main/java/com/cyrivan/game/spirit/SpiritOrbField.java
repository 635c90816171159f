/*
 * Keeps a capped field of faith-tagged spirit orbs around a moving soul and advances it one pulse
 * at a time. Each pulse first expires, collects or pulls the existing seeds, then tries to spawn
 * new ones in a ring around the body. Pickups test the segment from previous to body, so previous
 * is expected to be the body position of the last pulse. The seeds list and nextId are the only
 * state; pulse and makeRoom change it, and view hands out Orb snapshots in unmodifiable lists.
 */
package com.cyrivan.game.spirit;

import com.cyrivan.game.alignment.GodType;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

public final class SpiritOrbField {
	/**
	 * Most seeds alive at once; a full field gets one spawn attempt per pulse, and that attempt
	 * only lands if makeRoom evicts.
	 */
	public static final int CAPACITY = 10;
	public static final double SOUL_HEIGHT = 1.45D;
	public static final int PULSE_TICKS = 10;
	/**
	 * Seeds whose orbit point lies between PICKUP_RADIUS and this distance drift toward the body;
	 * makeRoom uses its square, 5.76, as the minimum eviction distance.
	 */
	private static final double PULL_RADIUS = 2.4D;
	/**
	 * Used squared, 0.4096, as the reach of the swept pickup test in pulse.
	 */
	private static final double PICKUP_RADIUS = 0.64D;
	private static final long LIFETIME = 500L;
	private static final GodType[] FAITHS = GodType.values();

	public record Orb(int id, Vec3 center) {
		public Orb {
			if (id <= 0 || center == null || !Double.isFinite(center.lengthSqr())) {
				throw new IllegalArgumentException("Invalid spirit orb");
			}
		}

		public Vec3 position(double time) {
			// The angle advances 0.046 radians per tick, so one turn takes about 137 ticks; the id
			// term shifts each orb's phase. The orbit is a 0.22-radius horizontal circle with a
			// 0.13 vertical bob that cycles twice per turn.
			double angle = Math.IEEEremainder(time * 0.046D + id * 2.3999632297D, Math.PI * 2);
			return center.add(Math.cos(angle) * 0.22D, Math.sin(angle * 2) * 0.13D, Math.sin(angle) * 0.22D);
		}
	}

	public record Pickup(GodType faith, Orb orb, int value) {
	}

	/**
	 * Never mutated; pulse replaces a moved seed with a copy that keeps id, faith, created and
	 * value.
	 */
	private record Seed(int id, GodType faith, Vec3 center, long created, int value) {
	}

	private final List<Seed> seeds = new ArrayList<>();
	/**
	 * Pre-incremented before use, so the first id is 1 and passes Orb's id > 0 check.
	 */
	private int nextId;

	/**
	 * Faiths with no seeds get no key; each list is copied unmodifiable, but the EnumMap itself is
	 * new on every call.
	 */
	public Map<GodType, List<Orb>> view() {
		EnumMap<GodType, List<Orb>> groups = new EnumMap<>(GodType.class);
		for (Seed seed : seeds) {
			groups.computeIfAbsent(seed.faith(), unused -> new ArrayList<>())
					.add(new Orb(seed.id(), seed.center()));
		}
		groups.replaceAll((faith, list) -> List.copyOf(list));
		return groups;
	}

	public Pickup pulse(Vec3 previous, Vec3 body, long tick, RandomSource random,
			GodType entering, Predicate<Vec3> free, Function<Vec3, SpiritPresence> presenceAt) {
		Pickup pickup = null;
		Vec3 step = body.subtract(previous);
		double stepSquared = step.lengthSqr();
		// Walking backwards lets remove(i) run without shifting entries not yet visited.
		for (int i = seeds.size() - 1; i >= 0; i--) {
			Seed seed = seeds.get(i);
			// Drops a seed when the tick is before its creation, when it is 500 ticks old, when it
			// is over 15 blocks away (225 squared), or when its center is no longer free.
			if (tick < seed.created() || tick - seed.created() >= LIFETIME
					|| seed.center().distanceToSqr(body) > 225.0D || !free.test(seed.center())) {
				seeds.remove(i);
				continue;
			}
			// Seeds of other faiths still expire but are never collected or pulled.
			if (seed.faith() != entering) {
				continue;
			}
			Orb orb = new Orb(seed.id(), seed.center());
			Vec3 anchor = orb.position(tick);
			Vec3 toBody = body.subtract(anchor);
			double distance = toBody.length();
			// Closest point on the path the soul travelled since the last pulse
			double passed = stepSquared < 1.0E-8D ? 1.0D
					: Math.clamp(anchor.subtract(previous).dot(step) / stepSquared, 0.0D, 1.0D);
			// Example: previous (0,0,0), body (2,0,0), anchor (1,0.5,0) gives passed 0.5, closest
			// point (1,0,0) and distance squared 0.25, so it is collected. Once pickup is set,
			// later seeds can still be pulled but not collected.
			if (pickup == null
					&& anchor.distanceToSqr(previous.add(step.scale(passed))) <= 0.4096D
					&& free.test(anchor)) {
				seeds.remove(i);
				pickup = new Pickup(seed.faith(), orb, seed.value());
			} else if (distance > PICKUP_RADIUS && distance < PULL_RADIUS) {
				// Speed runs from 0.1 at the pull edge up to 0.23 at the body; at distance 1.2 it
				// is 0.165. Direction comes from the orbit point, the move is applied to the
				// center, and min(speed, distance) keeps the step from passing the body.
				double speed = 0.1D + 0.13D * (1.0D - distance / PULL_RADIUS);
				Vec3 next = seed.center().add(toBody.scale(Math.min(speed, distance) / distance));
				if (free.test(next)) {
					seeds.set(i, new Seed(seed.id(), seed.faith(), next, seed.created(), seed.value()));
				}
			}
		}

		int[] counts = new int[FAITHS.length];
		for (Seed seed : seeds) {
			counts[seed.faith().ordinal()]++;
		}
		// The bound is re-read each pass: with 9 seeds, a first attempt that succeeds reaches 10
		// and ends the loop.
		for (int attempt = 0; attempt < (seeds.size() < CAPACITY ? 2 : 1); attempt++) {
			double angle = random.nextDouble() * Math.PI * 2;
			// Candidates fall 3.35 to 7.45 blocks out horizontally and within 1.2 vertically, so
			// new seeds start beyond PULL_RADIUS.
			double distance = 3.35D + random.nextDouble() * 4.1D;
			Vec3 potential = body.add(
					Math.cos(angle) * distance,
					(random.nextDouble() - 0.5D) * 2.4D,
					Math.sin(angle) * distance);
			// A blocked spot or one within about 1.12 blocks (1.25 squared) of another seed uses
			// up the attempt.
			if (!free.test(potential) || seeds.stream()
					.anyMatch(seed -> seed.center().distanceToSqr(potential) < 1.25D)) {
				continue;
			}
			SpiritPresence presence = presenceAt.apply(potential);
			GodType faith = choose(presence, counts, entering);
			if (faith == null || seeds.size() == CAPACITY && !makeRoom(faith, counts, body)) {
				continue;
			}
			double strength = presence.strength(faith);
			int value = strength >= 0.75D ? 4 : 2;
			seeds.add(new Seed(++nextId, faith, potential, tick, value));
			counts[faith.ordinal()]++;
		}
		return pickup;
	}

	/**
	 * Example: no entering seeds needed; with FIRE at 2 seeds and strength 0.9 and WIND at 1 seed
	 * and strength 0.3, WIND wins. Full ties keep the earlier enum constant.
	 */
	private static GodType choose(SpiritPresence presence, int[] counts, GodType entering) {
		if (entering != null && counts[entering.ordinal()] == 0
				&& presence.strength(entering) >= 0.2D) {
			return entering;
		}
		GodType best = null;
		for (GodType faith : FAITHS) {
			if (presence.strength(faith) < 0.2D) {
				continue;
			}
			if (best == null || counts[faith.ordinal()] < counts[best.ordinal()]
					|| counts[faith.ordinal()] == counts[best.ordinal()]
							&& presence.strength(faith) > presence.strength(best)) {
				best = faith;
			}
		}
		return best;
	}

	/**
	 * Only faiths holding at least two more seeds than faith qualify; adding to a faith with 3
	 * seeds needs a donor with 5. It returns false, removing nothing, when no qualifying seed lies
	 * beyond PULL_RADIUS.
	 */
	private boolean makeRoom(GodType faith, int[] counts, Vec3 body) {
		int remove = -1;
		double farthest = 0.0D;
		for (int i = 0; i < seeds.size(); i++) {
			Seed seed = seeds.get(i);
			if (counts[seed.faith().ordinal()] <= counts[faith.ordinal()] + 1) {
				continue;
			}
			double distance = seed.center().distanceToSqr(body);
			if (distance > Math.max(farthest, 5.76D)) {
				farthest = distance;
				remove = i;
			}
		}
		if (remove < 0) {
			return false;
		}
		// Keeping counts in step lets pulse's later increment and its next choose call see true
		// totals.
		counts[seeds.remove(remove).faith().ordinal()]--;
		return true;
	}
}
