/*
 * Runs server-side vine lash attacks and monster attacks on vine columns. Each column has at most
 * one Lash in a static map keyed by column id. start creates the Lash, and tick moves it each
 * server tick through three stages as a chain of points: coil, strike toward a predicted target
 * point, then recoil. The chain is clipped against blocks, and the target is hurt once on contact.
 * clear sends a clear packet, removes tentacle blocks, restores the stalk and drops the entry.
 * driveMonsterAggro walks hostile monsters to the nearest enemy column and tracks per-server
 * windups in MONSTER_WINDUPS until the monster breaks a segment.
 */
package com.cyrivan.game.plant.vine;

import com.cyrivan.data.CyriVanWorldData;
import com.cyrivan.game.GodEvents;
import com.cyrivan.game.GodTuning;
import com.cyrivan.game.alignment.GodType;
import com.cyrivan.game.plant.defense.PlantDefensePolicy;
import com.cyrivan.game.plant.grapple.PlantGrappleLogic;
import com.cyrivan.game.world.GodChurchLogic;
import com.cyrivan.network.CyriVanNetwork;
import com.cyrivan.network.plant.PlantVineLashVisualPacket;
import com.cyrivan.registry.GodBlocks;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.neoforged.neoforge.event.EventHooks;

public final class PlantVineLashRuntime {
	/**
	 * Ages 0 to 4 are spent coiling. From age 5 the tip advances toward the strike aim.
	 */
	private static final int COIL_TICKS = 5;
	/**
	 * Upper bound, in blocks, on how far ahead of the target's body the strike aim may lead.
	 */
	private static final double MAX_TARGET_LEAD = 1.5D;
	private static final int VISUAL_UPDATE_INTERVAL_TICKS = 2;
	/**
	 * Visual packets go only to players within 96 blocks of the chain's first point. The distance
	 * is compared squared to avoid a square root.
	 */
	private static final double VISUAL_RANGE_SQUARED = 96.0D * 96.0D;
	/**
	 * Loops over this map iterate over an ArrayList copy, because clear removes entries while the
	 * loop runs.
	 */
	private static final Map<UUID, Lash> ACTIVE_LASHES = new ConcurrentHashMap<>();
	/**
	 * Once this many monsters have windups on one server, monsters without an entry are ignored
	 * until stale entries are pruned in tick.
	 */
	private static final int MAX_MONSTER_WINDUPS = 512;
	private static final Map<MinecraftServer, Map<UUID, PlantVineAttackWindup>> MONSTER_WINDUPS = new WeakHashMap<>();

	private PlantVineLashRuntime() {
	}

	public static boolean isActive(UUID columnId) {
		return ACTIVE_LASHES.containsKey(columnId);
	}

	/**
	 * Counts the given columns whose active lash targets targetId. Columns with no lash, or a lash
	 * on another target, add nothing.
	 */
	static int activeTargetCount(List<CyriVanWorldData.PlantVineColumn> columns, UUID targetId) {
		int count = 0;
		for (CyriVanWorldData.PlantVineColumn column : columns) {
			Lash lash = ACTIVE_LASHES.get(column.id());
			if (lash != null && lash.targetId.equals(targetId)) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Steering is requested only while the key is held and the owner is alive, not spectating and
	 * plant-aligned. Failing any check passes false.
	 */
	public static void updateSteering(ServerPlayer owner, boolean held) {
		PlantGrappleLogic.updateEntitySteering(
				owner,
				held
						&& owner.isAlive()
						&& !owner.isSpectator()
						&& PlantDefensePolicy.isPlantAligned(owner));
	}

	/**
	 * Lashes whose dimension is not loaded are not cleared block-wise, but the final map clear
	 * still drops them along with this server's windups.
	 */
	public static void clearAll(MinecraftServer server) {
		for (Lash lash : new ArrayList<>(ACTIVE_LASHES.values())) {
			ServerLevel level = server.getLevel(lash.dimension);
			if (level != null) {
				clear(level, lash, null, true);
			}
		}
		ACTIVE_LASHES.clear();
		MONSTER_WINDUPS.remove(server);
	}

	static int activeCount(List<CyriVanWorldData.PlantVineColumn> columns) {
		int count = 0;
		for (CyriVanWorldData.PlantVineColumn column : columns) {
			if (isActive(column.id())) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Replaces any existing lash on the column. The old lash's tentacles are removed and its stalk
	 * restored directly, so no clear packet is sent for it. The first chain is a coil at progress
	 * 0. Its segment count is capped by the tuning value and by the column height above the start
	 * offset, with a minimum of 1. Example: height 10, offset 7, tuning 8 gives min(8, 3) = 3.
	 */
	public static void start(ServerLevel level, CyriVanWorldData.PlantVineColumn column, LivingEntity target) {
		Lash previous = ACTIVE_LASHES.remove(column.id());
		if (previous != null) {
			removeTentacles(level, previous.segmentPositions);
			restoreStalk(level, previous.retractedStalkPositions);
		}
		int startOffset = PlantVineDefenseLogic.attackStartOffset(column, target);
		Vec3 origin = Vec3.atCenterOf(column.segment(startOffset));
		Lash lash = new Lash(column.id(), level.dimension(), target.getUUID(), level.getServer().getTickCount(),
				level.random.nextFloat() * Mth.TWO_PI, startOffset, column.growthDirection());
		lash.chainPoints.addAll(PlantVineStrikeMotion.coil(origin,
				PlantVineDefenseLogic.targetPoint(target), lash.growthDirection, lash.phase,
				Math.min(GodTuning.plantVineTentacleSegments(), Math.max(1, column.height() - startOffset)), 0.0D));
		ACTIVE_LASHES.put(column.id(), lash);
		// Sends an immediate visual with zero elapsed ticks, so clients see the lash before the
		// first tick.
		sendVisual(level, lash, level.getServer().getTickCount());
	}

	/**
	 * Because && binds tighter than ||, a lash is skipped when its dimension differs or when pos
	 * is in neither of its position sets. Only the first matching lash is cleared, and its snap
	 * particles appear at pos.
	 */
	public static boolean severAt(ServerLevel level, BlockPos pos, boolean restoreGrowth) {
		for (Lash lash : new ArrayList<>(ACTIVE_LASHES.values())) {
			if (!lash.dimension.equals(level.dimension()) || !lash.segmentPositions.contains(pos)
					&& !lash.retractedStalkPositions.contains(pos)) {
				continue;
			}
			clear(level, lash, Vec3.atCenterOf(pos), restoreGrowth);
			return true;
		}
		return false;
	}

	public static void clearColumn(ServerLevel level, UUID columnId, BlockPos snapPos, boolean restoreGrowth) {
		Lash lash = ACTIVE_LASHES.get(columnId);
		if (lash != null) {
			clear(level, lash, snapPos == null ? null : Vec3.atCenterOf(snapPos), restoreGrowth);
		}
	}

	/**
	 * Drives every active lash one step and periodically prunes monster windups. This must run
	 * once per server tick for lashes to progress and finish.
	 */
	public static void tick(MinecraftServer server) {
		Map<UUID, PlantVineAttackWindup> windups = MONSTER_WINDUPS.get(server);
		// Every 20 ticks, windups that are no longer fresh are removed, and an emptied map is
		// dropped for this server.
		if (windups != null && server.getTickCount() % 20 == 0) {
			windups.values().removeIf(windup -> !windup.fresh(server.getTickCount()));
			if (windups.isEmpty()) {
				MONSTER_WINDUPS.remove(server);
			}
		}
		if (ACTIVE_LASHES.isEmpty()) {
			return;
		}
		CyriVanWorldData worldData = CyriVanWorldData.get(server.overworld());
		int currentTick = server.getTickCount();
		for (Lash lash : new ArrayList<>(ACTIVE_LASHES.values())) {
			ServerLevel level = server.getLevel(lash.dimension);
			// A lash in a dimension that is no longer loaded is dropped without touching its
			// blocks.
			if (level == null) {
				ACTIVE_LASHES.remove(lash.columnId);
				continue;
			}
			CyriVanWorldData.PlantVineColumn column = worldData.plantVineById(lash.columnId).orElse(null);
			if (column == null || !column.dimension().equals(lash.dimension)) {
				clear(level, lash, null, true);
				continue;
			}
			// If the column's base or its span up to the top segment is not loaded, the lash is
			// cleared as if it had retracted.
			if (!level.isLoaded(column.base()) || !level.hasChunksAt(column.base(), column.segment(column.height() - 1))) {
				clear(level, lash, null, true);
				continue;
			}

			int totalHeight = Math.max(1, column.height());
			Entity rawTarget = level.getEntity(lash.targetId);
			LivingEntity target = rawTarget instanceof LivingEntity liveTarget ? liveTarget : null;
			// The offset is clamped into 1..height. retractedSegments counts segments from there
			// to the top, inclusive. Example: height 10, offset 3 gives attack start height 4 and
			// 7 retracted segments, anchored at segment 3.
			int attackStartHeight = Mth.clamp(lash.attackStartOffset + 1, 1, totalHeight);
			int retractedSegments = totalHeight - attackStartHeight + 1;
			int anchorHeight = attackStartHeight;
			Vec3 start = Vec3.atCenterOf(column.segment(anchorHeight - 1));
			int age = currentTick - lash.startedTick;
			boolean available = target != null && PlantVineDefenseLogic.isEnemy(level, column.ownerId(), target);
			Vec3 end = available ? PlantVineDefenseLogic.targetPoint(target) : start;
			// Recoil starts only once. Its triggers are a lost or non-enemy target, leaving attack
			// range, blocked line of sight, or reaching the maximum duration.
			if (lash.recoilStartedTick < 0 && (!available
					|| !PlantVineDefenseLogic.isWithinAttackRange(start, end, PlantVineDefenseLogic.attackRadius(column))
					|| !PlantVineDefenseLogic.hasLineOfSight(level, start, end, target)
					|| age >= GodTuning.plantVineLashMaxDurationTicks())) {
				beginRecoil(lash, currentTick);
			}
			if (lash.recoilStartedTick >= 0) {
				// Recoil lasts 6 ticks, so 3 ticks in gives progress 0.5. At 1.0 the lash is
				// finished.
				double progress = (currentTick - lash.recoilStartedTick) / 6.0D;
				// Before a strike aim exists, the rest coil points at the tip position captured
				// when recoil began.
				Vec3 aim = lash.strikeAim == null ? lash.recoilFrom.getLast() : lash.strikeAim;
				List<Vec3> rest = PlantVineStrikeMotion.coil(start, aim, lash.growthDirection, lash.phase,
						retractedSegments, 0.0D);
				lash.chainPoints.clear();
				lash.chainPoints.addAll(PlantVineStrikeMotion.recoil(lash.recoilFrom, rest, progress));
				constrainToWorld(level, target, lash.chainPoints);
				// After the lash is cleared, the column's last attack time is stamped with game
				// time and the data is marked dirty so the stamp is saved.
				if (progress >= 1.0D) {
					clear(level, lash, null, true);
					column.setLastAttackTick(level.getGameTime());
					worldData.markPlantVinesDirty();
					continue;
				}
				if (age % VISUAL_UPDATE_INTERVAL_TICKS == 0) {
					sendVisual(level, lash, currentTick);
				}
				continue;
			}
			Vec3 tip;
			// Coil progress is age / 4, so ages 0 to 4 give 0, 0.25, 0.5, 0.75 and 1.
			if (age < COIL_TICKS) {
				tip = coil(level, lash, target, start, retractedSegments, age);
			} else {
				// Reaching this point means the target was available this tick, so target is
				// non-null. The aim is fixed on the first strike tick, so the tip flies to that
				// predicted spot rather than tracking the target.
				if (lash.strikeAim == null) {
					lash.strikeAim = predictedTargetPoint(target);
				}
				tip = advance(level, lash, target, start, lash.strikeAim, retractedSegments);
			}
			if ((currentTick - lash.startedTick) % VISUAL_UPDATE_INTERVAL_TICKS == 0) {
				sendVisual(level, lash, currentTick);
			}
			// Damage lands at most once per lash. It needs the strike stage, the tip touching the
			// target, no hurt cooldown, no block between tip and body, and hurt succeeding. A tip
			// within 0.15 blocks of the aim (0.0225 squared) without a hit counts as a miss and
			// also recoils.
			if (!lash.dealtDamage && age >= COIL_TICKS && isTouching(target, tip) && target.hurtTime <= 0
					&& clearPath(level, target, tip, PlantVineDefenseLogic.targetPoint(target))
					&& attack(level, column, target)) {
				lash.dealtDamage = true;
				beginRecoil(lash, currentTick);
			} else if (age >= COIL_TICKS && tip.distanceToSqr(lash.strikeAim) < 0.0225D) {
				beginRecoil(lash, currentTick);
			}
		}
	}

	/**
	 * Repeat calls do nothing. The chain is snapshotted as an immutable copy so recoil can blend
	 * from it while chainPoints is rebuilt.
	 */
	private static void beginRecoil(Lash lash, int tick) {
		if (lash.recoilStartedTick >= 0) {
			return;
		}
		lash.recoilStartedTick = tick;
		lash.recoilFrom = List.copyOf(lash.chainPoints);
	}

	/**
	 * Acts every 20 ticks of the mob's own age, or every 40 while plant is the dominant faith.
	 */
	public static void driveMonsterAggro(Mob mob) {
		if (!(mob.level() instanceof ServerLevel level) || !(mob instanceof Monster)
				|| mob.tickCount % 20 != 0) {
			return;
		}
		if (GodChurchLogic.isDominantFaith(level, GodType.PLANT) && mob.tickCount % 40 != 0) {
			return;
		}
		CyriVanWorldData.PlantVineColumn nearest = nearestColumn(level, mob);
		if (nearest == null || !mob.isAlive() || mob.hurtTime > 0 || !EventHooks.canEntityGrief(level, mob)) {
			forgetMonsterWindup(level, mob);
			return;
		}
		// The target block is the column segment closest to the mob.
		BlockPos attackPos = attackPos(nearest, mob.blockPosition());
		// A mob that is not touching the block (box inflated 0.35), not in loaded chunks or
		// without line of sight loses its windup and paths toward the block's center at speed 1.0.
		if (!mob.getBoundingBox().inflate(0.35D).intersects(new AABB(attackPos))
				|| !level.hasChunksAt(mob.blockPosition(), attackPos)
				|| !PlantVineDefenseLogic.hasLineOfSight(level, mob.getEyePosition(),
						Vec3.atCenterOf(attackPos), mob)) {
			forgetMonsterWindup(level, mob);
			mob.getNavigation().moveTo(attackPos.getX() + 0.5D, attackPos.getY(), attackPos.getZ() + 0.5D, 1.0D);
			return;
		}
		Map<UUID, PlantVineAttackWindup> windups = MONSTER_WINDUPS.computeIfAbsent(level.getServer(),
				ignored -> new LinkedHashMap<>());
		if (!windups.containsKey(mob.getUUID()) && windups.size() >= MAX_MONSTER_WINDUPS) {
			return;
		}
		PlantVineAttackWindup previous = windups.get(mob.getUUID());
		PlantVineAttackWindup attack = PlantVineAttackWindup.advance(
				previous, nearest.id(), attackPos, level.getServer().getTickCount());
		windups.put(mob.getUUID(), attack);
		// A swing plays whenever a windup starts or restarts, shown by a changed start tick.
		if (previous == null || attack.startedTick() != previous.startedTick()) {
			mob.swing(InteractionHand.MAIN_HAND);
		}
		// A finished windup is forgotten before the break, so the next attack starts from scratch.
		if (attack.ready()) {
			forgetMonsterWindup(level, mob);
			PlantVineLifecycle.breakAt(level, attackPos, true);
			mob.swing(InteractionHand.MAIN_HAND);
		}
	}

	private static void forgetMonsterWindup(ServerLevel level, LivingEntity mob) {
		Map<UUID, PlantVineAttackWindup> windups = MONSTER_WINDUPS.get(level.getServer());
		if (windups != null) {
			windups.remove(mob.getUUID());
		}
	}

	/**
	 * Builds segmentCount + 1 points going horizontally toward the target. The whole chain spans
	 * only 0.65 of one segment spacing. It bulges sideways by up to 0.12 × sin(phase) and lifts
	 * from 0.35 at the anchor to 0.07 at the tip. A target straight above or below falls back to a
	 * direction taken from phase.
	 */
	private static void initializeChain(List<Vec3> points, Vec3 anchor, Vec3 target, float phase, int segmentCount) {
		points.clear();
		Vec3 towardTarget = target.subtract(anchor);
		towardTarget = new Vec3(towardTarget.x, 0.0D, towardTarget.z);
		towardTarget = towardTarget.lengthSqr() < 0.0001D
				? new Vec3(Math.cos(phase), 0.0D, Math.sin(phase))
				: towardTarget.normalize();
		Vec3 lateral = new Vec3(-towardTarget.z, 0.0D, towardTarget.x);
		double curlBias = Math.sin(phase) * 0.12D;
		int activeSegments = Math.max(1, segmentCount);
		for (int i = 0; i <= activeSegments; i++) {
			double progress = i / (double) activeSegments;
			points.add(anchor
					.add(towardTarget.scale(progress * GodTuning.plantVineTentacleSegmentSpacing() * 0.65D))
					.add(lateral.scale(Math.sin(progress * Math.PI) * curlBias))
					.add(0.0D, Math.max(0.0D, 0.35D - progress * 0.28D), 0.0D));
		}
	}

	/**
	 * Rebuilds the whole chain as a coil shape for the given age and returns its last point as the
	 * tip.
	 */
	private static Vec3 coil(ServerLevel level, Lash lash, LivingEntity target, Vec3 anchor,
			int retractedSegments, int age) {
		lash.chainPoints.clear();
		lash.chainPoints.addAll(PlantVineStrikeMotion.coil(anchor,
				PlantVineDefenseLogic.targetPoint(target), lash.growthDirection, lash.phase,
				retractedSegments, age / (double) Math.max(1, COIL_TICKS - 1)));
		constrainToWorld(level, target, lash.chainPoints);
		return lash.chainPoints.getLast();
	}

	/**
	 * Leads the body point by 2.5 ticks of velocity. Example: velocity (0.8, 0, 0) gives a lead of
	 * 2.0, which is capped to 1.5.
	 */
	private static Vec3 predictedTargetPoint(LivingEntity target) {
		Vec3 lead = target.getDeltaMovement().scale(2.5D);
		if (lead.lengthSqr() > MAX_TARGET_LEAD * MAX_TARGET_LEAD) {
			lead = lead.normalize().scale(MAX_TARGET_LEAD);
		}
		return PlantVineDefenseLogic.targetPoint(target).add(lead);
	}

	/**
	 * The chain is reinitialized when its size no longer matches the segment count plus one, as
	 * after coiling with a different count. The tip moves at most the tip speed per tick and never
	 * overshoots, because the step is min(speed, distance).
	 */
	private static Vec3 advance(ServerLevel level, Lash lash, LivingEntity target, Vec3 anchor,
			Vec3 targetPoint, int retractedSegments) {
		List<Vec3> points = lash.chainPoints;
		int activeSegments = Math.max(1, Math.min(GodTuning.plantVineTentacleSegments(), retractedSegments));
		if (points.size() != activeSegments + 1) {
			initializeChain(points, anchor, targetPoint, lash.phase, activeSegments);
		}
		int tipIndex = points.size() - 1;
		Vec3 tip = points.get(tipIndex);
		Vec3 towardTarget = targetPoint.subtract(tip);
		double distance = towardTarget.length();
		if (distance > 0.0001D) {
			tip = tip.add(towardTarget.scale(
					Math.min(GodTuning.plantVineTentacleTipSpeed(), distance) / distance));
		}
		points.set(tipIndex, tip);
		dragChain(points, anchor, lash.phase);
		constrainToWorld(level, target, points);
		return points.get(points.size() - 1);
	}

	/**
	 * Three relaxation passes, each doing four things: pull followers back-to-front toward their
	 * leaders, bend toward the curve, pin point 0 to the anchor, then clamp links front-to-back to
	 * at most one spacing. The final clamp can pull the tip short of where advance put it.
	 */
	private static void dragChain(List<Vec3> points, Vec3 anchor, float phase) {
		if (points.isEmpty()) {
			return;
		}
		for (int pass = 0; pass < 3; pass++) {
			for (int i = points.size() - 2; i >= 1; i--) {
				points.set(i, placeFollower(points.get(i), points.get(i + 1)));
			}
			shapeCurve(points, anchor, phase);
			points.set(0, anchor);
			for (int i = 1; i < points.size(); i++) {
				points.set(i, constrainLink(points.get(i - 1), points.get(i)));
			}
		}
	}

	/**
	 * Moves each interior point 34% toward an arc over the straight anchor-tip line. The arc adds
	 * a phase-dependent sideways wave and a lift. Example at the midpoint: 0.32 + 0.5 × 0.12 =
	 * 0.38 up. Chains under three points have no interior and are left alone.
	 */
	private static void shapeCurve(List<Vec3> points, Vec3 anchor, float phase) {
		if (points.size() < 3) {
			return;
		}
		Vec3 tip = points.get(points.size() - 1);
		Vec3 horizontal = tip.subtract(anchor);
		horizontal = new Vec3(horizontal.x, 0.0D, horizontal.z);
		horizontal = horizontal.lengthSqr() < 0.0001D ? new Vec3(Math.cos(phase), 0.0D, Math.sin(phase))
				: horizontal.normalize();
		Vec3 lateral = new Vec3(-horizontal.z, 0.0D, horizontal.x);
		for (int i = 1; i < points.size() - 1; i++) {
			double progress = i / (double) (points.size() - 1);
			Vec3 desired = anchor.lerp(tip, progress)
					.add(lateral.scale(Math.sin(progress * Math.PI) * 0.28D * Math.sin(phase + progress * Math.PI)))
					.add(0.0D, Math.sin(progress * Math.PI) * 0.32D + (1.0D - progress) * 0.12D, 0.0D);
			points.set(i, points.get(i).lerp(desired, 0.34D));
		}
	}

	/**
	 * The ideal spot is one spacing behind the leader along their line, and the follower moves 78%
	 * of the way there. A follower on top of its leader is dropped one spacing below it.
	 */
	private static Vec3 placeFollower(Vec3 follower, Vec3 leader) {
		Vec3 offset = leader.subtract(follower);
		double distance = offset.length();
		if (distance < 0.0001D) {
			return leader.add(0.0D, -GodTuning.plantVineTentacleSegmentSpacing(), 0.0D);
		}
		return follower.lerp(leader.subtract(offset.scale(
				GodTuning.plantVineTentacleSegmentSpacing() / distance)), 0.78D);
	}

	/**
	 * Only shortens links longer than the spacing. A point on top of the previous one is pushed
	 * one spacing above it.
	 */
	private static Vec3 constrainLink(Vec3 previous, Vec3 current) {
		Vec3 offset = current.subtract(previous);
		double distance = offset.length();
		if (distance < 0.0001D) {
			return previous.add(0.0D, GodTuning.plantVineTentacleSegmentSpacing(), 0.0D);
		}
		return distance <= GodTuning.plantVineTentacleSegmentSpacing() ? current
				: previous.add(offset.scale(GodTuning.plantVineTentacleSegmentSpacing() / distance));
	}

	/**
	 * A hit counts either inside the target's box grown by 0.15 or within the break radius of its
	 * body center.
	 */
	private static boolean isTouching(LivingEntity target, Vec3 tip) {
		AABB box = target.getBoundingBox().inflate(0.15D);
		return box.contains(tip)
				|| target.position().add(0.0D, target.getBbHeight() * 0.5D, 0.0D)
						.distanceToSqr(tip) <= GodTuning.plantVineLashBreakRadius()
								* GodTuning.plantVineLashBreakRadius();
	}

	/**
	 * Walks the links from the anchor outward. At the first link crossing unloaded chunks or
	 * hitting a collider, every remaining point collapses onto the previous point or the hit spot.
	 * The hit spot is nudged 0.03 along the face normal so it sits outside the block.
	 */
	private static void constrainToWorld(ServerLevel level, LivingEntity target, List<Vec3> points) {
		for (int i = 1; i < points.size(); i++) {
			Vec3 previous = points.get(i - 1);
			Vec3 next = points.get(i);
			if (!level.hasChunksAt(BlockPos.containing(previous), BlockPos.containing(next))) {
				for (int remaining = i; remaining < points.size(); remaining++) {
					points.set(remaining, previous);
				}
				return;
			}
			BlockHitResult hit = level.clip(new ClipContext(previous, next,
					ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE,
					target == null ? CollisionContext.empty() : CollisionContext.of(target)));
			if (hit.getType() == HitResult.Type.BLOCK) {
				Vec3 stop = hit.getLocation().add(Vec3.atLowerCornerOf(
						hit.getDirection().getNormal()).scale(0.03D));
				for (int remaining = i; remaining < points.size(); remaining++) {
					points.set(remaining, stop);
				}
				return;
			}
		}
	}

	/**
	 * True only when both ends are in loaded chunks and the ray between them hits no collider.
	 */
	private static boolean clearPath(ServerLevel level, LivingEntity target, Vec3 from, Vec3 to) {
		return level.hasChunksAt(BlockPos.containing(from), BlockPos.containing(to))
				&& level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER,
						ClipContext.Fluid.NONE, target)).getType() == HitResult.Type.MISS;
	}

	/**
	 * The clear packet goes first, while chainPoints still gives the origin used for the range
	 * check. The map entry is removed last.
	 */
	private static void clear(ServerLevel level, Lash lash, Vec3 snapPoint, boolean restoreGrowth) {
		sendVisualPacket(level, lash, PlantVineLashVisualPacket.clear(lash.columnId));
		removeTentacles(level, lash.segmentPositions);
		lash.segmentPositions.clear();
		if (restoreGrowth) {
			restoreStalk(level, lash.retractedStalkPositions);
		}
		lash.retractedStalkPositions.clear();
		if (restoreGrowth) {
			CyriVanWorldData.get(level).plantVineById(lash.columnId)
					.filter(column -> level.isLoaded(column.base()))
					.ifPresent(column -> PlantVineLifecycle.restoreColumn(level, column));
		}
		if (restoreGrowth && snapPoint != null) {
			GodEvents.broadcastServerParticles(level, ParticleTypes.COMPOSTER,
					snapPoint.x, snapPoint.y, snapPoint.z,
					8, 0.14D, 0.14D, 0.14D, 0.0D);
		}
		ACTIVE_LASHES.remove(lash.columnId);
	}

	/**
	 * The age argument is the current server tick. The packet carries ticks elapsed since the lash
	 * started.
	 */
	private static void sendVisual(ServerLevel level, Lash lash, int age) {
		sendVisualPacket(level, lash, PlantVineLashVisualPacket.update(lash.columnId,
				age - lash.startedTick, lash.chainPoints));
	}

	/**
	 * Range is measured from the chain's first point, or the world origin if the chain is empty.
	 */
	private static void sendVisualPacket(ServerLevel level, Lash lash, PlantVineLashVisualPacket packet) {
		Vec3 origin = lash.chainPoints.isEmpty() ? Vec3.ZERO : lash.chainPoints.getFirst();
		for (ServerPlayer viewer : level.players()) {
			if (viewer.distanceToSqr(origin) <= VISUAL_RANGE_SQUARED) {
				CyriVanNetwork.sendToPlayer(viewer, packet);
			}
		}
	}

	private static void removeTentacles(ServerLevel level, Set<BlockPos> positions) {
		for (BlockPos pos : positions) {
			removeTentacle(level, pos);
		}
	}

	/**
	 * Only blocks that are still tentacles are removed, so anything placed there since is kept.
	 * Flag 2 sends the change to clients without neighbor updates.
	 */
	private static void removeTentacle(ServerLevel level, BlockPos pos) {
		if (!level.isLoaded(pos)) {
			return;
		}
		if (level.getBlockState(pos).is(GodBlocks.PLANT_TENTACLE.get())) {
			level.setBlock(pos, Blocks.AIR.defaultBlockState(), 2);
		}
	}

	/**
	 * Each column is restored once, even when several of the positions belong to it.
	 */
	private static void restoreStalk(ServerLevel level, Set<BlockPos> positions) {
		CyriVanWorldData data = CyriVanWorldData.get(level);
		Set<UUID> restored = new HashSet<>();
		for (BlockPos pos : positions) {
			if (!level.isLoaded(pos)) {
				continue;
			}
			CyriVanWorldData.PlantVineColumn column = data.plantVineAt(level.dimension(), pos).orElse(null);
			if (column != null && restored.add(column.id())) {
				PlantVineLifecycle.restoreColumn(level, column);
			}
		}
	}

	/**
	 * The owner may be offline, in which case null goes to the damage source. On a successful hit,
	 * any windup the target had on a vine is reset.
	 */
	private static boolean attack(ServerLevel level, CyriVanWorldData.PlantVineColumn column, LivingEntity target) {
		ServerPlayer owner = level.getServer().getPlayerList().getPlayer(column.ownerId());
		if (!target.hurt(PlantDefensePolicy.damageSource(level, owner), GodTuning.plantVineAttackDamage())) {
			return false;
		}
		forgetMonsterWindup(level, target);
		return true;
	}

	/**
	 * Considers only same-dimension columns whose closest segment is strictly inside the aggro
	 * range, is loaded, is still a vine block, and belongs to an owner the mob is an enemy of.
	 */
	private static CyriVanWorldData.PlantVineColumn nearestColumn(ServerLevel level, Mob mob) {
		BlockPos origin = mob.blockPosition();
		CyriVanWorldData.PlantVineColumn closest = null;
		double closestDistance = GodTuning.plantVineMobAggroRange()
				* GodTuning.plantVineMobAggroRange();
		for (CyriVanWorldData.PlantVineColumn column : CyriVanWorldData.get(level).plantVinesView()) {
			if (!column.dimension().equals(level.dimension())) {
				continue;
			}
			BlockPos segment = attackPos(column, origin);
			double distance = segment.distSqr(origin);
			if (distance < closestDistance && level.isLoaded(segment)
					&& level.getBlockState(segment).is(GodBlocks.PLANT_VINE.get())
					&& PlantVineDefenseLogic.isEnemy(level, column.ownerId(), mob)) {
				closestDistance = distance;
				closest = column;
			}
		}
		return closest;
	}

	private static BlockPos attackPos(CyriVanWorldData.PlantVineColumn column, BlockPos attackerPos) {
		return column.segment(column.closestOffset(Vec3.atCenterOf(attackerPos)));
	}

	/**
	 * Mutable per-column lash state, read and changed only through this class's static methods.
	 */
	private static final class Lash {
		private final UUID columnId;
		private final ResourceKey<Level> dimension;
		private final UUID targetId;
		private final int startedTick;
		private final float phase;
		private final int attackStartOffset;
		private final Direction growthDirection;
		private final Set<BlockPos> segmentPositions = new HashSet<>();
		private final Set<BlockPos> retractedStalkPositions = new HashSet<>();
		private final List<Vec3> chainPoints = new ArrayList<>();
		/**
		 * Set after the one allowed hit so later ticks cannot damage again.
		 */
		private boolean dealtDamage;
		private Vec3 strikeAim;
		/**
		 * A value of -1 means the lash is not recoiling. Otherwise it holds the server tick when
		 * recoil began.
		 */
		private int recoilStartedTick = -1;
		private List<Vec3> recoilFrom = List.of();

		private Lash(UUID columnId, ResourceKey<Level> dimension, UUID targetId, int startedTick, float phase,
				int attackStartOffset, Direction growthDirection) {
			this.columnId = columnId;
			this.dimension = dimension;
			this.targetId = targetId;
			this.startedTick = startedTick;
			this.phase = phase;
			this.attackStartOffset = attackStartOffset;
			this.growthDirection = growthDirection;
		}
	}
}
