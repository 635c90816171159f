package com.cyrivan.game.spirit;

import java.util.List;

import net.minecraft.world.phys.Vec3;

/**
 * The energy field for refraction sanctuary cultivation.
 *
 * <p>Meditation is evaluated against several energy poles in the sanctuary's
 * folded coordinates; strength rises towards the nearest pole.</p>
 */
public final class SpiritRefractionEnergy {
	public static final int COLOR = 0xFFF0B8;
	/**
	 * Pole positions in folded, scaled coordinates, not world blocks.
	 */
	private static final List<Vec3> SOURCES = List.of(
			new Vec3(0.65, 0.25, 0.15),
			new Vec3(-0.45, -0.55, 0.20),
			new Vec3(-0.10, 0.35, -0.70));

	private SpiritRefractionEnergy() {
	}

	public static List<Vec3> sources() {
		return SOURCES;
	}

	/**
	 * The result lies in (0.38, 1.0]: 1.0 on a pole. At squared distance 1 from the nearest pole
	 * it is 0.38 + 0.62 / 19 ≈ 0.413.
	 */
	public static double strength(Vec3 point) {
		double strongest = 0.0;
		for (Vec3 source : SOURCES) {
			strongest = Math.max(strongest, 1.0 / (1.0 + 18.0 * source.distanceToSqr(point)));
		}
		return 0.38 + 0.62 * strongest;
	}

	/**
	 * Seed for the refraction site: the dimension's dream-field seed mixed with
	 * a fixed detail salt.
	 */
	public static long siteSeed(long obfuscatedSeed, String dimension) {
		return SpiritDreamField.seed(obfuscatedSeed, dimension)
				^ SpiritPresence.detailSeed(0, 0, 0, 604L);
	}

	/**
	 * Maps an eye position into the form's rotated, scaled frame and reflects it
	 * across the faces of the balanced octahedron until it lies inside.
	 */
	public static Vec3 coordinates(SpiritHyperform form, Vec3 eye, double ticks) {
		// Relative to the centre in units of the form's scale, then turned about the vertical
		// axis.
		Vec3 relative = eye.subtract(form.center()).scale(1.0 / form.scale());
		double turn = form.sanctuary().motion(ticks).turn();
		double cos = Math.cos(turn);
		double sin = Math.sin(turn);
		double x = relative.x * cos + relative.z * sin;
		double y = relative.y;
		double z = -relative.x * sin + relative.z * cos;
		double k = form.sanctuary().balance(ticks);
		double inverse = 1.0 / k;
		// Each step reflects across the face k|x| + |y|/k + |z| = 1.55 on the point's side. After
		// 64 steps the point is returned even if still outside. k must be non-zero.
		for (int fold = 0; fold < 64; fold++) {
			double violation = Math.abs(x) * k + Math.abs(y) * inverse
					+ Math.abs(z) - 1.55;
			if (violation <= 0.00001) {
				break;
			}
			double nx = x < 0.0 ? -k : k;
			double ny = y < 0.0 ? -inverse : inverse;
			double nz = z < 0.0 ? -1.0 : 1.0;
			double distance = 2.0 * violation / (nx * nx + ny * ny + nz * nz);
			x -= nx * distance;
			y -= ny * distance;
			z -= nz * distance;
		}
		return new Vec3(x, y, z);
	}
}
