/*
 * Keeps three drifting wraith fronds, each circling a fixed home on a slow looping route. The
 * heart-and-seed constructor scatters them around a point, while inhabit re-roots them on offered
 * cave homes the terrain clearance accepts and reuses fronds that are still visible. Each game
 * tick every frond blends its route with a drift pushed by the dream currents, is steered around
 * terrain, and eases its color toward the currents' color. Renderers read position, travel and
 * animation time interpolated between the last two ticks, plus opacity and color.
 */
package com.cyrivan.game.spirit;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.world.phys.Vec3;

/// Three independent, deterministic cave fronds that fade in from their
/// terrain roots once the cave around them is clear.
public final class SpiritWraithFronds {
	public static final int COUNT = 3;
	private List<Frond> fronds = List.of();

	public SpiritWraithFronds() {}

	public SpiritWraithFronds(Vec3 heart, long seed) {
		var random = new Random(seed);
		var created = new ArrayList<Frond>(COUNT);
		// The fronds sit 120 degrees apart from a random starting angle, 13 to 17 blocks out and
		// 7.5 to 10 blocks above the heart, so one seed always gives one layout.
		double start = random.nextDouble() * Math.PI * 2D;
		for (int i = 0; i < COUNT; i++) {
			double angle = start + i * Math.PI * 2D / COUNT;
			double distance = 13D + random.nextDouble() * 4D;
			created.add(new Frond(heart.add(Math.cos(angle) * distance,
					7.5D + random.nextDouble() * 2.5D,
					Math.sin(angle) * distance),
					random.nextDouble() * Math.PI * 2D, 0.8D + random.nextDouble() * 0.28D
			));
		}
		fronds = List.copyOf(created);
	}

	/// Keeps visible fronds whose home is still offered and roots new ones at the
	/// remaining homes, shrinking a candidate up to three times until the terrain
	/// fits it. Homes closer than six blocks to an accepted frond are skipped.
	public void inhabit(List<Vec3> caveHomes, long seed, long tick,
			SpiritTerrainClearance terrain) {
		var created = new ArrayList<Frond>(COUNT);
		for (var home : caveHomes) {
			if (created.size() == COUNT) {
				break;
			}
			// Squared distance 36 is six blocks.
			if (created.stream().anyMatch(f -> f.home.distanceToSqr(home) < 36D)) {
				continue;
			}
			// A frond still visible at exactly this home is kept whole, so its age and fade carry
			// over; a hidden one is rebuilt.
			var previous = fronds.stream().filter(f -> f.home.equals(home)).findFirst()
					.orElse(null);
			if ((previous != null) && previous.terrainVisible) {
				created.add(previous);
				continue;
			}
			// Seeding from the floored home x and z gives a rebuilt frond the same phase and size
			// each time for that column and seed.
			var random = new Random(SpiritPresence.detailSeed(
					(int) Math.floor(home.x), 0, (int) Math.floor(home.z), seed));
			double phase = random.nextDouble() * Math.PI * 2D;
			double scale = 0.69D + random.nextDouble() * 0.24D;
			// Each try is 0.69 of the last: a start of 0.8 tries 0.8, 0.552 and about 0.381, and a
			// home none of them fits gets no frond.
			for (int growth = 0; growth < 3; growth++, scale *= 0.69D) {
				var frond = new Frond(home, phase, scale);
				if (terrain.place(frond.route(tick), body(scale)) != null) {
					created.add(frond);
					break;
				}
			}
		}
		fronds = List.copyOf(created);
	}

	/**
	 * Scale 1 gives 4, 8.45, 2.45 and 4; the 0.45 margins keep two dimensions from shrinking to
	 * zero.
	 */
	private static SpiritTerrainClearance.Body body(double scale) {
		return new SpiritTerrainClearance.Body(
				4D * scale,
				8D * scale + 0.45D,
				2D * scale + 0.45D,
				4D * scale);
	}

	public void tick(SpiritDreamCurrents currents, long gameTick) {
		for (var frond : fronds) {
			frond.tick(currents, gameTick);
		}
	}

	public void tick(SpiritDreamCurrents currents, long gameTick,
			SpiritTerrainClearance terrain) {
		for (var frond : fronds) {
			frond.tick(currents, gameTick, terrain);
		}
	}

	public List<Frond> fronds() {
		return fronds;
	}

	public static final class Frond {
		private final Vec3 home;
		private final double phase;
		private final double scale;
		private Vec3 previous;
		private Vec3 position;
		private Vec3 drift = Vec3.ZERO;
		private Vec3 previousTravel = Vec3.ZERO;
		private Vec3 travel = Vec3.ZERO;
		private double red = 235D;
		private double green = 235D;
		private double blue = 235D;
		private long lastTick = Long.MIN_VALUE;
		private long previousTick;
		private int age;
		private boolean terrainVisible = true;

		private Frond(Vec3 home, double phase, double scale) {
			this.home = home;
			this.phase = phase;
			this.scale = scale;
			previous = position = route(0D);
		}

		public void tick(SpiritDreamCurrents currents, long gameTick) {
			tick(currents, gameTick, SpiritTerrainClearance.EMPTY);
		}

		public void tick(SpiritDreamCurrents currents, long gameTick,
				SpiritTerrainClearance terrain) {
			// A repeat call for the same game tick does nothing, so motion advances once per tick.
			if (gameTick == lastTick) {
				return;
			}
			// A first tick, time running backwards or a gap over 20 ticks snaps the frond onto its
			// route instead of moving from a stale position.
			boolean reset = (lastTick == Long.MIN_VALUE) || (gameTick < lastTick)
					|| (gameTick - lastTick > 20L);
			if (reset) {
				drift = Vec3.ZERO;
			}
			var previousRoute = reset
					? route(gameTick).add(0D, SpiritWraithFrondStroke.lift(gameTick, phase), 0D)
					: position(1F);
			// Drift keeps 94% of itself and gains 45% of the current's velocity where the frond
			// was last drawn, capped at length one.
			drift = drift.scale(0.94D).add(
					currents.sample(previousRoute, gameTick).velocity().scale(0.45D));
			if (drift.lengthSqr() > 1D) {
				drift = drift.normalize();
			}
			var wanted = route(gameTick).add(drift);
			var body = SpiritWraithFronds.body(scale);
			var freshAnchor = terrain.place(wanted, body);
			// A frond hidden by terrain that now has a clear anchor snaps there with age zero, so
			// it fades in again.
			if (!terrainVisible && (freshAnchor != null)) {
				reset = true;
				age = 0;
			}
			// Without a reset the terrain's move carries it from its current position toward the
			// anchor, or the wanted point if none was found, instead of jumping.
			wanted = reset ? (freshAnchor == null ? wanted : freshAnchor)
					: terrain.move(position, freshAnchor == null ? wanted : freshAnchor, body, 0.06D);
			terrainVisible = terrain.clear(wanted, body);
			previousTravel = reset ? Vec3.ZERO : travel;
			if (reset) {
				travel = Vec3.ZERO;
			} else {
				// Per-tick speed includes the change in lift; it is smoothed by 18% per tick and
				// rescaled to 0.1 when longer.
				var observed = wanted.subtract(position)
						.add(0D, SpiritWraithFrondStroke.lift(gameTick, phase)
								- SpiritWraithFrondStroke.lift(lastTick, phase), 0D)
						.scale(1D / (gameTick - lastTick));
				travel = travel.lerp(observed, 0.18D);
				if (travel.lengthSqr() > 0.01D) {
					travel = travel.normalize().scale(0.10D);
				}
			}
			previousTick = reset ? gameTick : lastTick;
			previous = reset ? wanted : position;
			position = wanted;
			lastTick = gameTick;
			// Opacity is age over 100, so a fade-in takes 100 ticks.
			age = Math.min(100, age + 1);
			int color = currents.sample(position(1F), gameTick).color();
			// Each channel closes 1.2% of its gap to the sampled color per tick.
			red += (((color >> 16) & 0xFF) - red) * 0.012D;
			green += (((color >> 8) & 0xFF) - green) * 0.012D;
			blue += ((color & 0xFF) - blue) * 0.012D;
		}

		private Vec3 route(double tick) {
			// Swings up to 3.2 blocks in x, 0.65 in y and 2.7 in z, with different frequencies per
			// axis.
			double t = tick * 0.0017D + phase;
			return home.add(3.2D * Math.sin(t), 0.65D * Math.sin(t * 0.73D),
					2.7D * Math.cos(t * 0.87D));
		}

		public double animationTicks(float partialTick) {
			// After a reset previousTick equals lastTick, so the clock holds at that tick.
			return (lastTick == Long.MIN_VALUE) ? 0D : previousTick
					+ (double) (lastTick - previousTick) * Math.clamp(partialTick, 0F, 1F);
		}

		public Vec3 position(float partialTick) {
			return previous.lerp(position, Math.clamp(partialTick, 0F, 1F))
					.add(0D, SpiritWraithFrondStroke.lift(animationTicks(partialTick), phase), 0D);
		}

		/// Displacement per game tick, including the vertical motion of the lift
		/// wave, capped at a length of 0.1.
		public Vec3 travel(float partialTick) {
			return previousTravel.lerp(travel, Math.clamp(partialTick, 0F, 1F));
		}

		public Vec3 home() {
			return home;
		}

		public double phase() {
			return phase;
		}

		public double scale() {
			return scale;
		}

		public float opacity() {
			return terrainVisible ? age / 100F : 0F;
		}

		public int color() {
			return ((int) red << 16) | ((int) green << 8) | (int) blue;
		}

		public double turn(double tick) {
			return phase + 0.12D * Math.sin(tick * 0.002D + phase);
		}
	}
}
