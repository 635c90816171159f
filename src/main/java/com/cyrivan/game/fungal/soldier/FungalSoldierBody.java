/*
 * Grows a seeded skeleton of capsule bones for a fungal soldier and animates it. grow turns a seed
 * and a list of piece sizes into an immutable Plan. The plan holds a chain of core bones, legs
 * hung from core hosts with rest sockets and feet, and extra branch bones, all centered, scaled to
 * fit and lifted off the floor. pose takes that plan with a gait phase, a locomotion strength and
 * an age, and returns a new bone list. It bobs the body, reattaches children to their moved
 * parents through attachedPoint, lowers the body when legs cannot reach, then steps each foot and
 * solves knees with two-bone IK. Every random choice comes from unit or signed with its own salt,
 * so the same seed and sizes always give the same plan.
 */
package com.cyrivan.game.fungal.soldier;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * Pure, deterministic source of truth for a fungal soldier's logical anatomy.
 */
public final class FungalSoldierBody {
	/**
	 * Upper bound on legs per plan; grow also keeps two-bone legs within half of the pieces left
	 * after the core.
	 */
	public static final int MAX_SUPPORTS = 7;
	/**
	 * Sizes past this count are ignored by grow.
	 */
	public static final int MAX_PIECES = 28;
	private static final double TAU = Math.PI * 2.0D;

	private FungalSoldierBody() {
	}

	/** Requested raw dimensions, clamped to the supported range. */
	public record Size(double halfLength, double radius) {
		/**
		 * A non-finite value becomes the minimum, so a NaN half-length yields 0.13.
		 */
		public Size {
			halfLength = finiteClamp(halfLength, 0.13D, 0.38D);
			radius = finiteClamp(radius, 0.035D, 0.22D);
		}
	}

	/**
	 * parent indexes the same bone list, or is -1 for the root; limb is the index of the owning
	 * Limb, or -1 for core and branch bones.
	 */
	public record Bone(int parent, int limb, Vec3 start, Vec3 end, double radius, double twist) {
		public Vec3 center() {
			return start.lerp(end, 0.5D);
		}

		public Vec3 direction() {
			return end.subtract(start).normalize();
		}

		public double length() {
			return start.distanceTo(end);
		}
	}

	/**
	 * socket is relative to the host bone's center, while foot is in model space; lower is -1 for
	 * a one-bone leg, and pole is the knee bend hint.
	 */
	public record Limb(int upper, int lower, int host, Vec3 socket, Vec3 foot, Vec3 pole, double stride, double lift, double phase) {
	}

	/**
	 * List.copyOf stores unmodifiable copies, so later edits to grow's working lists cannot reach
	 * a built plan.
	 */
	public record Plan(List<Bone> bones, List<Limb> limbs, int coreCount, double breathPhase) {
		public Plan {
			bones = List.copyOf(bones);
			limbs = List.copyOf(limbs);
		}
	}

	public static long identitySeed(long high, long low) {
		// Rotating low before the XOR keeps equal halves from cancelling to zero, and a zero
		// result is replaced by 1.
		long mixed = mix(high ^ Long.rotateLeft(low, 29));
		return mixed == 0L ? 1L : mixed;
	}

	public static Plan grow(long seed, List<Size> sizes) {
		int count = Math.min(MAX_PIECES, sizes.size());
		if (count == 0) {
			return new Plan(List.of(), List.of(), 0, 0.0D);
		}

		// The core takes 16–32% of the pieces, rounded and kept within 1..7 and count; for example
		// 20 pieces with unit 0.5 give round(4.8) = 5.
		int central = Math.min(count, Math.max(1, Math.min(7, (int) Math.round(count * (0.16D + unit(seed, 1) * 0.16D)))));
		int remaining = count - central;
		// With 15 pieces left and unit 0.5 this is min(7, 3 + 2) = 5 two-bone legs; fewer than 6
		// left makes every leftover piece a one-bone leg.
		int maxSupports = Math.min(MAX_SUPPORTS, remaining >= 6 ? Math.min(remaining / 2, 3 + (int) (unit(seed, 2) * 5.0D)) : remaining);
		boolean articulate = remaining >= 6;
		int consumed = central + maxSupports * (articulate ? 2 : 1);
		// Starting at 1.0 caps the shortest leg length, so centralLift never exceeds 0.55.
		double shortestSupport = 1.0D;
		for (int i = 0; i < maxSupports; i++) {
			int first = central + i * (articulate ? 2 : 1);
			double length = sizes.get(first).halfLength() * 2.0D;
			if (articulate) {
				length += sizes.get(first + 1).halfLength() * 2.0D;
			}
			shortestSupport = Math.min(shortestSupport, length);
		}
		// The core height is kept at 55% of the shortest leg, so every rest foot can touch down.
		double centralLift = Math.min(0.28D + unit(seed, 3) * 0.10D, shortestSupport * 0.55D);
		double curve = signed(seed, 4) * 0.55D;
		double lean = signed(seed, 5) * 0.07D;

		List<Bone> bones = new ArrayList<>(count);
		Vec3 direction = new Vec3(signed(seed, 6) * 0.35D, 0.0D, 1.0D).normalize();
		Size head = sizes.getFirst();
		Vec3 coreOrigin = new Vec3(0.0D, centralLift, 0.0D);
		bones.add(new Bone(-1, -1, coreOrigin.subtract(direction.scale(head.halfLength())),
			coreOrigin.add(direction.scale(head.halfLength())), head.radius(), signed(seed, 7) * 35.0D));

		for (int i = 1; i < central; i++) {
			// From the fourth core bone on, a 38% chance attaches it to the bone two back, forking
			// the chain.
			int parentIndex = i > 2 && unit(seed, 20 + i) < 0.38D ? i - 2 : i - 1;
			Bone parent = bones.get(parentIndex);
			Size size = sizes.get(i);
			Vec3 side = lateral(parent.direction());
			Vec3 nextDirection = parent.direction()
				.add(side.scale(curve + signed(seed, 60 + i) * 0.18D))
				.add(0.0D, lean + signed(seed, 100 + i) * 0.04D, 0.0D)
				.normalize();
			// Each segment starts 70% of the smaller radius inside its parent's end, so joints
			// overlap with no visible gap.
			Vec3 overlap = parent.direction().scale(Math.min(parent.radius(), size.radius()) * 0.70D);
			Vec3 start = parent.end().subtract(overlap);
			bones.add(new Bone(parentIndex, -1, start, start.add(nextDirection.scale(size.halfLength() * 2.0D)),
				size.radius(), parent.twist() * 0.65D + signed(seed, 140 + i) * 22.0D));
		}

		Vec3 centroid = Vec3.ZERO;
		double mass = 0.0D;
		for (Bone bone : bones) {
			// Mass is taken as radius squared times length, proportional to capsule volume; only x
			// and z are then re-centered, which keeps the lift.
			double pieceMass = bone.radius() * bone.radius() * bone.length();
			centroid = centroid.add(bone.center().scale(pieceMass));
			mass += pieceMass;
		}
		centroid = centroid.scale(1.0D / mass);
		Vec3 planarCentering = new Vec3(-centroid.x, 0.0D, -centroid.z);
		for (int i = 0; i < bones.size(); i++) {
			bones.set(i, shifted(bones.get(i), planarCentering));
		}

		List<Limb> supports = new ArrayList<>(maxSupports);
		List<Double> assignedAngles = new ArrayList<>(maxSupports);
		for (int i = 0; i < maxSupports; i++) {
			// Each leg angle is chosen from the angles already used, so legs spread around the
			// body.
			double angle = nextSupportAngle(seed, i, assignedAngles);
			assignedAngles.add(angle);
			Vec3 outward = new Vec3(Math.cos(angle), 0.0D, Math.sin(angle));
			int best = 0;
			double bestScore = -Double.MAX_VALUE;
			// The host is the core bone whose center lies furthest along the leg's heading, with
			// at most 0.045 of noise to break ties.
			for (int bone = 0; bone < central; bone++) {
				double randomInfluence = unit(seed, 200 + i * 11 + bone) * 0.045D;
				double score = bones.get(bone).center().dot(outward) + randomInfluence;
				if (score > bestScore) {
					bestScore = score;
					best = bone;
				}
			}
			Bone host = bones.get(best);
			// The socket sits 65% of the host radius outward, slid up to 18% of the host length
			// along its axis.
			Vec3 socket = outward.scale(host.radius() * 0.65D)
				.add(host.direction().scale(signed(seed, 300 + i) * host.length() * 0.18D));
			Vec3 hip = host.center().add(socket);
			// Leg bones are appended in order, so upper equals central + i*2 (or + i), the same
			// size index read earlier for this leg.
			int upper = bones.size();
			Size upperSize = sizes.get(upper);
			int lower = articulate ? upper + 1 : -1;
			Size distalSize = sizes.get(articulate ? lower : upper);
			double supportLength = upperSize.halfLength() * 2.0D + (articulate ? distalSize.halfLength() * 2.0D : 0.0D);
			// The rest reach uses 80% of the leg as a hypotenuse; with a 0.5 leg, hip at 0.3 and
			// radius 0.05 the drop is 0.215, giving sqrt(0.16 − 0.0462) ≈ 0.337; the floor 0.0025
			// keeps it at least 0.05.
			double horizontalReach = Math.sqrt(Math.max(0.0025D, Math.pow(supportLength * 0.80D, 2.0D)
				- Math.pow(Math.max(0.0D, hip.y - distalSize.radius() - 0.035D), 2.0D)));
			Vec3 foot = hip.add(outward.scale(horizontalReach));
			// The foot never rests lower than its radius above 0.035.
			foot = new Vec3(foot.x, Math.max(0.035D + distalSize.radius(), hip.y - supportLength * 0.80D), foot.z);
			// The pole points outward and upward, so knees bend up and away from the body.
			Vec3 hint = outward.scale(0.48D + unit(seed, 330 + i) * 0.35D).add(0.0D, 1.0D, 0.0D).normalize();
			double supportTwist = signed(seed, 360 + i) * 28.0D;
			if (articulate) {
				Vec3 knee = jointPoint(hip, foot, upperSize.halfLength() * 2.0D, distalSize.halfLength() * 2.0D, hint);
				bones.add(new Bone(best, i, hip, knee, upperSize.radius(), supportTwist));
				bones.add(new Bone(upper, i, knee, foot, distalSize.radius(), supportTwist * 0.70D));
			} else {
				Vec3 limbDirection = foot.subtract(hip).normalize();
				Vec3 end = hip.add(limbDirection.scale(supportLength));
				bones.add(new Bone(best, i, hip, end, upperSize.radius(), supportTwist));
				// A one-bone leg keeps its full length, so its foot becomes the bone's end.
				foot = end;
			}
			// Stride and lift grow with leg length up to 0.34 and 0.13, and phases are spread
			// evenly around the cycle with ±0.08 of jitter.
			supports.add(new Limb(upper, lower, best, socket, foot, hint, Math.min(0.34D, supportLength * 0.36D),
				Math.min(0.13D, supportLength * 0.17D), i * TAU / Math.max(1, maxSupports) + signed(seed, 390 + i) * 0.08D));
		}

		for (int i = consumed; i < count; i++) {
			// unit is below 1, so the host index is always a core bone below central.
			int host = (int) (unit(seed, 430 + i) * central);
			Bone parent = bones.get(host);
			Size size = sizes.get(i);
			Vec3 side = lateral(parent.direction());
			Vec3 outward = side.scale(signed(seed, 470 + i)).add(0.0D, 0.15D + unit(seed, 510 + i) * 0.50D, 0.0D).normalize();
			Vec3 branchDirection = parent.direction().add(outward.scale(signed(seed, 530 + i) * 0.18D)).normalize();
			// Branches start on the parent's surface a quarter length behind its center and are no
			// longer than 90% of the parent.
			Vec3 start = parent.center().add(outward.scale(parent.radius() * 0.55D)).subtract(parent.direction().scale(parent.length() * 0.25D));
			double length = Math.min(size.halfLength() * 2.0D, parent.length() * (0.55D + unit(seed, 540 + i) * 0.35D));
			bones.add(new Bone(host, -1, start, start.add(branchDirection.scale(length)), size.radius() * 0.90D,
				parent.twist() + signed(seed, 550 + i) * 20.0D));
		}

		double radialExtent = 0.0D;
		double lowestSurface = Double.POSITIVE_INFINITY;
		for (Bone bone : bones) {
			for (Vec3 point : List.of(bone.start(), bone.end())) {
				// The extent is the larger of |x| and |z| plus the radius, a square bound rather
				// than a circle.
				radialExtent = Math.max(radialExtent, Math.max(Math.abs(point.x), Math.abs(point.z)) + bone.radius());
				lowestSurface = Math.min(lowestSurface, point.y - bone.radius());
			}
		}
		// Only shrinks: an extent of 1.4 gives fit 0.75 so the result stays within 1.05.
		double fit = Math.min(1.0D, 1.05D / Math.max(0.01D, radialExtent));
		// After scaling, the whole body is raised just enough that the lowest surface sits at
		// 0.025.
		Vec3 floorLift = new Vec3(0.0D, Math.max(0.0D, 0.025D - lowestSurface * fit), 0.0D);
		for (int i = 0; i < bones.size(); i++) {
			Bone bone = bones.get(i);
			bones.set(i, new Bone(bone.parent(), bone.limb(), bone.start().scale(fit).add(floorLift), bone.end().scale(fit).add(floorLift),
				bone.radius() * fit, bone.twist()));
		}
		for (int i = 0; i < supports.size(); i++) {
			Limb support = supports.get(i);
			// The socket is scaled but not lifted because it is relative to its host's center;
			// pole stays a direction.
			supports.set(i, new Limb(support.upper(), support.lower(), support.host(), support.socket().scale(fit),
				support.foot().scale(fit).add(floorLift), support.pole(), support.stride() * fit, support.lift() * fit, support.phase()));
		}
		return new Plan(bones, supports, central, unit(seed, 600) * TAU);
	}

	/** Returns a pose copy; the immutable plan never changes. */
	public static List<Bone> pose(Plan plan, double phase, double locomotion, double ageTicks) {
		// Non-finite inputs fall back to 0, so a bad sample freezes motion rather than corrupting
		// the pose.
		double locomotionStrength = finiteClamp(locomotion, 0.0D, 1.0D);
		phase = Double.isFinite(phase) ? phase : 0.0D;
		ageTicks = Double.isFinite(ageTicks) ? ageTicks : 0.0D;
		// Breathing bobs the body slowly; walking adds a bob at twice the gait rate and a forward
		// sway.
		Vec3 body = new Vec3(0.0D,
			Math.sin(ageTicks * 0.080D + plan.breathPhase()) * 0.006D + Math.sin(phase * 2.0D) * locomotionStrength * 0.012D,
			Math.sin(phase) * locomotionStrength * 0.012D);
		List<Bone> posed = new ArrayList<>(plan.bones().size());
		for (Bone bone : plan.bones()) {
			posed.add(shifted(bone, body));
		}

		// Bones are handled in index order, and every parent index is lower, so a posed parent is
		// always final before its children read it.
		for (int i = 0; i < plan.bones().size(); i++) {
			Bone original = plan.bones().get(i);
			if (original.limb() >= 0) {
				continue;
			}
			Vec3 start = original.start().add(body);
			Vec3 direction = original.direction();
			if (original.parent() >= 0) {
				Bone parent = plan.bones().get(original.parent());
				Bone posedParent = posed.get(original.parent());
				// Children follow the parent's moved rest attachment, not just the shared offset.
				start = attachedPoint(parent, posedParent, original.start());
				Vec3 end = attachedPoint(parent, posedParent, original.end());
				direction = end.subtract(start).normalize();
			}
			// Core bones also get a wave whose phase falls by index, so it travels down the chain.
			if (i < plan.coreCount()) {
				double lateralWave = Math.sin(ageTicks * 0.085D + plan.breathPhase() - i * 0.70D) * 0.020D
					+ Math.sin(phase - i * 0.80D) * locomotionStrength * 0.065D;
				double vertical = Math.sin(ageTicks * 0.060D + i * 0.60D + plan.breathPhase()) * 0.012D
					+ Math.sin(phase * 2.0D - i * 0.50D) * locomotionStrength * 0.035D;
				direction = direction.add(lateral(direction).scale(lateralWave)).add(0.0D, vertical, 0.0D).normalize();
			}
			posed.set(i, new Bone(original.parent(), original.limb(), start, start.add(direction.scale(original.length())),
				original.radius(), original.twist()));
		}

		double requiredPull = 0.0D;
		for (Limb support : plan.limbs()) {
			if (support.lower() < 0) {
				continue;
			}
			Bone host = plan.bones().get(support.host());
			Vec3 posedSocket = attachedPoint(host, posed.get(support.host()), host.center().add(support.socket()));
			double supportLength = plan.bones().get(support.upper()).length() + plan.bones().get(support.lower()).length();
			// If a socket sits higher above its rest foot than 98% of the leg, the whole body is
			// lowered by the largest excess.
			requiredPull = Math.max(requiredPull, posedSocket.y - support.foot().y - supportLength * 0.98D);
		}
		if (requiredPull > 0.0D) {
			Vec3 compression = new Vec3(0.0D, -requiredPull, 0.0D);
			for (int i = 0; i < posed.size(); i++) {
				posed.set(i, shifted(posed.get(i), compression));
			}
		}

		for (Limb support : plan.limbs()) {
			Bone upper = plan.bones().get(support.upper());
			Bone host = plan.bones().get(support.host());
			// The hip is recomputed after compression, so legs attach to the lowered host.
			Vec3 hip = attachedPoint(host, posed.get(support.host()), host.center().add(support.socket()));
			Vec3 offset = footOffset(phase + support.phase(), locomotionStrength, support.stride(), support.lift());
			double gentleMicroMotion = (1.0D - locomotionStrength) * 0.004D * Math.sin(ageTicks * 0.10D + support.phase());
			// When idle the foot drifts by at most 0.004, fading out as strength rises.
			Vec3 foot = support.foot().add(offset).add(gentleMicroMotion, 0.0D, gentleMicroMotion * 0.60D);
			if (support.lower() < 0) {
				// A one-bone leg just aims at the foot and keeps its length, so the foot may not
				// touch the target.
				foot = hip.add(foot.subtract(hip).normalize().scale(upper.length()));
				posed.set(support.upper(), new Bone(upper.parent(), upper.limb(), hip, foot, upper.radius(), upper.twist()));
				continue;
			}
			Bone lower = plan.bones().get(support.lower());
			// The target is clamped into the leg's reachable shell before solving the knee.
			foot = reachableFoot(hip, foot, upper.length(), lower.length());
			Vec3 knee = jointPoint(hip, foot, upper.length(), lower.length(), support.pole());
			posed.set(support.upper(), new Bone(upper.parent(), upper.limb(), hip, knee, upper.radius(), upper.twist()));
			posed.set(support.lower(), new Bone(lower.parent(), lower.limb(), knee, foot, lower.radius(), lower.twist()));
		}
		return posed;
	}

	/** Maps a rest-space point through the rotation and translation of its animated bone. */
	public static Vec3 attachedPoint(Bone rest, Bone animated, Vec3 point) {
		Vec3 restDirection = rest.direction();
		Vec3 animatedDirection = animated.direction();
		Vec3 relative = point.subtract(rest.center());
		// rotationTo gives the shortest arc between the axes, so any roll about the bone axis is
		// not carried over.
		Quaterniond rotation = new Quaterniond().rotationTo(
			restDirection.x, restDirection.y, restDirection.z,
			animatedDirection.x, animatedDirection.y, animatedDirection.z);
		Vector3d rotated = rotation.transform(new Vector3d(relative.x, relative.y, relative.z));
		return animated.center().add(rotated.x, rotated.y, rotated.z);
	}

	private static Vec3 reachableFoot(Vec3 hip, Vec3 requestedFoot, double upperLength, double lowerLength) {
		// The tiny margins keep the foot strictly inside the reach range, so the knee height in
		// jointPoint stays real.
		double maxReach = upperLength + lowerLength - 0.00001D;
		double minReach = Math.abs(upperLength - lowerLength) + 0.00001D;
		// The drop is clamped first, and the horizontal range is then derived from it; for legs
		// 0.3 and 0.25 a requested drop of −0.6 becomes −0.55, leaving almost no horizontal reach.
		double upperLegDrop = clamp(requestedFoot.y - hip.y, -maxReach, maxReach);
		Vec3 horizontal = new Vec3(requestedFoot.x - hip.x, 0.0D, requestedFoot.z - hip.z);
		double maxHorizontal = Math.sqrt(Math.max(0.0D, maxReach * maxReach - upperLegDrop * upperLegDrop));
		double minHorizontal = Math.sqrt(Math.max(0.0D, minReach * minReach - upperLegDrop * upperLegDrop));
		double reach = clamp(horizontal.length(), minHorizontal, maxHorizontal);
		// A foot right under the hip has no horizontal direction, so +x is used.
		Vec3 direction = horizontal.lengthSqr() < 1.0e-12D ? new Vec3(1.0D, 0.0D, 0.0D) : horizontal.normalize();
		return hip.add(direction.scale(reach)).add(0.0D, upperLegDrop, 0.0D);
	}

	public static Vec3 footOffset(double wrappedPhase, double locomotionStrength, double stride, double lift) {
		// cycle is the phase wrapped into [0, 1), also for negative phases.
		double cycle = wrappedPhase / TAU - Math.floor(wrappedPhase / TAU);
		double swing = Math.max(0.0D, (cycle - 0.78D) / 0.22D);
		// For 78% of the cycle the foot slides in stance from −stride/2 to +stride/2 in z, then
		// returns during the last 22%.
		double planted = cycle < 0.78D ? 0.5D - smooth(cycle / 0.78D) : smooth(swing) - 0.5D;
		// Height is zero in stance and peaks at the swing midpoint: at cycle 0.89, swing is 0.5
		// and the height is the full lift times strength.
		double h = Math.pow(Math.sin(swing * Math.PI), 2.0D) * lift * locomotionStrength;
		return new Vec3(0.0D, h, -planted * stride * locomotionStrength);
	}

	private static Vec3 jointPoint(Vec3 hip, Vec3 foot, double upperLength, double lowerLength, Vec3 bendHint) {
		Vec3 offset = foot.subtract(hip);
		double targetDistance = clamp(offset.length(), Math.abs(upperLength - lowerLength) + 0.00001D, upperLength + lowerLength - 0.00001D);
		Vec3 direction = offset.lengthSqr() < 1.0e-12D ? new Vec3(0.0D, -1.0D, 0.0D) : offset.normalize();
		// Law of cosines: the knee's distance along the hip–foot axis; for two 0.3 bones and d 0.4
		// it is 0.2, with a knee height of sqrt(0.09 − 0.04) ≈ 0.224.
		double alongDirection = (upperLength * upperLength - lowerLength * lowerLength + targetDistance * targetDistance) / (2.0D * targetDistance);
		// Only the part of the hint across the axis sets the bend; a parallel hint falls back to
		// lateral.
		Vec3 bend = bendHint.subtract(direction.scale(bendHint.dot(direction)));
		if (bend.lengthSqr() < 1.0e-8D) {
			bend = lateral(direction);
		}
		return hip.add(direction.scale(alongDirection)).add(bend.normalize().scale(Math.sqrt(Math.max(0.0D,
			upperLength * upperLength - alongDirection * alongDirection))));
	}

	private static double nextSupportAngle(long seed, int support, List<Double> assigned) {
		if (assigned.isEmpty()) {
			// The first leg's angle is purely random.
			return unit(seed, 620) * TAU;
		}
		List<Double> sorted = new ArrayList<>(assigned);
		sorted.sort(Double::compare);
		double bestGap = -1.0D;
		double bestStart = 0.0D;
		// The last gap wraps past TAU back to the first angle; a tie keeps the earlier gap.
		for (int i = 0; i < sorted.size(); i++) {
			double next = i + 1 < sorted.size() ? sorted.get(i + 1) : sorted.getFirst() + TAU;
			double gap = next - sorted.get(i);
			if (gap > bestGap) {
				bestGap = gap;
				bestStart = sorted.get(i);
			}
		}
		// The new angle lands at 46–54% of the widest gap, so with one leg at angle a the next
		// sits about opposite.
		double portion = 0.46D + unit(seed, 650 + support) * 0.08D;
		return (bestStart + bestGap * portion) % TAU;
	}

	private static Bone shifted(Bone bone, Vec3 delta) {
		return new Bone(bone.parent(), bone.limb(), bone.start().add(delta), bone.end().add(delta), bone.radius(), bone.twist());
	}

	private static Vec3 lateral(Vec3 direction) {
		// A 90° turn about y of the horizontal part; a vertical direction has none, so +x is used.
		Vec3 side = new Vec3(direction.z, 0.0D, -direction.x);
		return side.lengthSqr() < 1.0e-8D ? new Vec3(1.0D, 0.0D, 0.0D) : side.normalize();
	}

	private static double smooth(double value) {
		// Smoothstep: 0, 0.5 and 1 map to themselves, with zero slope at both ends.
		return value * value * (3.0D - 2.0D * value);
	}

	private static double finiteClamp(double value, double minimum, double maximum) {
		return Double.isFinite(value) ? clamp(value, minimum, maximum) : minimum;
	}

	private static double clamp(double value, double minimum, double maximum) {
		return Math.max(minimum, Math.min(maximum, value));
	}

	private static double signed(long seed, int salt) {
		return unit(seed, salt) * 2.0D - 1.0D;
	}

	private static double unit(long seed, int salt) {
		// The top 53 bits scaled by 2^-53 give a double in [0, 1), a fixed value for each seed and
		// salt.
		return (mix(seed + salt * 0x9E3779B97F4A7C15L) >>> 11) * 0x1.0p-53D;
	}

	private static long mix(long value) {
		// Shift-xor and multiply rounds spread every input bit over the whole output.
		value = (value ^ (value >>> 30)) * 0xBF58476D1CE4E5B9L;
		value = (value ^ (value >>> 27)) * 0x94D049BB133111EBL;
		return value ^ (value >>> 31);
	}
}
