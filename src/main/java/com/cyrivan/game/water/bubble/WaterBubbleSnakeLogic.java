/*
 * Runs a water-aligned player's channeled bubble-snake ability. It tracks a per-player charge
 * pool, a channel deadline and a creation cooldown, plus snake instances that fly toward a locked
 * target. activate and begin spend a start cost and open a channel. tickPlayer drains charge on
 * each call and steers the current snake. tickCharge refills charge only while no channel is open.
 * tickServer advances every snake, telling each one whether it is still linked to its owner's open
 * channel, and drops the ones that report themselves finished. All state sits in static concurrent
 * maps shared by every player, and the clear methods wipe it per player or all at once.
 */
package com.cyrivan.game.water.bubble;

import com.cyrivan.data.DivineRole;
import com.cyrivan.data.CyriVanSavedData;
import com.cyrivan.game.GodTuning;
import com.cyrivan.game.alignment.GodType;
import com.cyrivan.game.player.GodPlayerStateLogic;
import com.cyrivan.game.player.GodSharedLogic;
import com.cyrivan.game.support.GodSupportLogic;
import com.cyrivan.game.water.WaterPowerAccessLogic;
import com.cyrivan.game.water.wave.WaterWaveControlLogic;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class WaterBubbleSnakeLogic {
	/**
	 * Soak length, compared against the soaked entity's own tickCount, not the server tick.
	 */
	private static final int SOAK_TICKS = 40;
	private static final int PLAYER_SLOW_TICKS = 10;
	private static final int PLAYER_SLOW_AMPLIFIER = 2;
	/**
	 * Player UUID to the player tickCount at which the channel expires; the mere presence of a key
	 * is what isActive reports.
	 */
	private static final Map<UUID, Integer> ACTIVE_CHANNELS = new ConcurrentHashMap<>();
	/**
	 * A missing entry reads as full charge through getCharge, so a player with no entry starts at
	 * the maximum.
	 */
	private static final Map<UUID, Integer> CHARGES = new ConcurrentHashMap<>();
	private static final Map<UUID, Integer> RECHARGE_PROGRESS = new ConcurrentHashMap<>();
	private static final Map<UUID, Integer> FAITH_PROGRESS = new ConcurrentHashMap<>();
	private static final Map<UUID, BubbleSnakeInstance> SNAKES = new ConcurrentHashMap<>();
	/**
	 * Owner UUID to the snake it is still steering; end and tickServer unlink snakes from here
	 * while they may stay in SNAKES as severed snakes.
	 */
	private static final Map<UUID, UUID> CURRENT_SNAKES = new ConcurrentHashMap<>();
	private static final Map<UUID, Integer> CREATION_COOLDOWNS = new ConcurrentHashMap<>();
	private static final Map<UUID, Integer> SOAKED_UNTIL = new ConcurrentHashMap<>();
	private static final Map<UUID, Integer> WATER_DAMAGE_COOLDOWNS = new ConcurrentHashMap<>();

	private WaterBubbleSnakeLogic() {
	}

	/**
	 * Returns 2 only when begin actually opened a channel; a refusal for water access, cooldown or
	 * low charge still returns 0.
	 */
	public static int activate(ServerPlayer player, CyriVanSavedData.DivineAlignment alignment) {
		if(alignment == null || alignment.godType() != GodType.WATER) {
			GodSupportLogic.showTransientPlayerMessage(player,
					Component.translatable("cyrivan.ability.wrong_god", GodType.WATER.displayName()));
			return 0;
		}
		begin(player, CyriVanSavedData.get(player.serverLevel()), alignment);
		return isActive(player) ? 2 : 0;
	}

	/**
	 * Ends any wave control before the water-access check, so the wave stops even when the bubble
	 * snake is refused.
	 */
	public static void begin(ServerPlayer player, CyriVanSavedData data, CyriVanSavedData.DivineAlignment alignment) {
		if (alignment == null || alignment.godType() != GodType.WATER || isActive(player)) {
			return;
		}
		WaterWaveControlLogic.end(player);
		if (!WaterPowerAccessLogic.canUsePowers(player)) {
			GodSupportLogic.showTransientPlayerMessage(player, Component.translatable("cyrivan.ability.tidal_wave.needs_water"));
			GodPlayerStateLogic.syncHud(player, data);
			return;
		}
		Integer cooldownUntil = CREATION_COOLDOWNS.get(player.getUUID());
		if (cooldownUntil != null && cooldownUntil > player.tickCount) {
			GodPlayerStateLogic.syncHud(player, data);
			return;
		}
		int charge = getCharge(player);
		int startCost = GodTuning.waterBreathStartChargeCost();
		// The gate uses the larger of the minimum start and the cost, but only the cost is
		// deducted: with minimum 20 and cost 10, a charge of 15 is refused and a charge of 25
		// leaves 15.
		if (charge < Math.max(GodTuning.waterWaveMinStartTicks(), startCost)) {
			GodPlayerStateLogic.syncHud(player, data);
			return;
		}
		setCharge(player, charge - startCost);
		CREATION_COOLDOWNS.put(player.getUUID(), player.tickCount + GodTuning.waterBreathCreationCooldownTicks());
		// The deadline is computed from the charge left after the start cost, capped at the
		// maximum channel duration.
		ACTIVE_CHANNELS.put(player.getUUID(), player.tickCount + channelTicks(getCharge(player), GodTuning.waterWaveChannelDurationTicks()));
		spawnOrRefresh(player);
		GodSupportLogic.showTransientPlayerMessage(player, Component.translatable("cyrivan.ability.tidal_wave"));
		GodPlayerStateLogic.syncHud(player, data);
	}

	/**
	 * Does nothing unless a channel was open; removing the current-snake link first means
	 * tickServer will pass linked=false to the severed snake.
	 */
	public static void end(ServerPlayer player) {
		if (player == null || ACTIVE_CHANNELS.remove(player.getUUID()) == null) {
			return;
		}
		UUID snakeId = CURRENT_SNAKES.remove(player.getUUID());
		BubbleSnakeInstance snake = snakeId == null ? null : SNAKES.get(snakeId);
		if (snake != null) {
			// The snake keeps living on its own until its tick reports it finished.
			snake.sever(player.server.getTickCount());
		}
		GodPlayerStateLogic.syncHud(player, CyriVanSavedData.get(player.serverLevel()));
	}

	/**
	 * Each call deducts the per-tick cost and pushes the deadline forward from the remaining
	 * charge, so the channel ends when charge runs short, the deadline passes, access to water is
	 * lost, the alignment changes or the player dies.
	 */
	public static void tickPlayer(ServerPlayer player, CyriVanSavedData.DivineAlignment alignment) {
		Integer untilTick = ACTIVE_CHANNELS.get(player.getUUID());
		if (untilTick == null) {
			return;
		}
		int charge = getCharge(player);
		int cost = GodTuning.waterBreathChargeCostPerTick();
		if (alignment == null || alignment.godType() != GodType.WATER || !player.isAlive()
				|| untilTick <= player.tickCount || charge < cost || !WaterPowerAccessLogic.canUsePowers(player)) {
			end(player);
			return;
		}
		setCharge(player, charge - cost);
		ACTIVE_CHANNELS.put(player.getUUID(), player.tickCount + channelTicks(getCharge(player), GodTuning.waterWaveChannelDurationTicks()));
		// The effect is ambient, with its particles and icon hidden, and it lasts four ticks past
		// the wave tick interval.
		player.addEffect(new MobEffectInstance(MobEffects.WATER_BREATHING, GodTuning.waterWaveTickInterval() + 4, 0, true, false, false), player);
		spawnOrRefresh(player);
	}

	/**
	 * A non-water alignment wipes all of this player's state, including snakes and charge.
	 */
	public static void tickCharge(ServerPlayer player, CyriVanSavedData data, CyriVanSavedData.DivineAlignment alignment) {
		if (alignment == null || alignment.godType() != GodType.WATER) {
			clear(player);
			return;
		}
		UUID playerId = player.getUUID();
		// While channeling or at full charge, both progress counters reset, so the next recharge
		// starts counting from zero.
		if (ACTIVE_CHANNELS.containsKey(playerId)) {
			RECHARGE_PROGRESS.remove(playerId);
			FAITH_PROGRESS.remove(playerId);
			return;
		}

		int charge = getCharge(player);
		if (charge >= GodTuning.waterWaveMaxChargeTicks()) {
			RECHARGE_PROGRESS.remove(playerId);
			FAITH_PROGRESS.remove(playerId);
			return;
		}

		// Followers pay one faith point per drain interval; without faith the recharge stalls.
		if (alignment.role() == DivineRole.FOLLOWER) {
			int faithProgress = FAITH_PROGRESS.getOrDefault(playerId, 0) + 1;
			// With no faith, progress is pinned at the drain threshold and the method returns
			// before the recharge counter advances, so recharge stalls and retries the payment on
			// every later call.
			if (faithProgress >= GodTuning.waterWaveFaithDrainTicks()) {
				if (data.getFaith(playerId) <= 0) {
					FAITH_PROGRESS.put(playerId, GodTuning.waterWaveFaithDrainTicks());
					return;
				}
				data.consumeFaith(playerId, 1);
				faithProgress = 0;
			}
			FAITH_PROGRESS.put(playerId, faithProgress);
		}

		// One charge is gained per rechargeTicksPerCharge calls: with a value of 4, calls one to
		// three only count and the fourth adds 1 and resets the counter.
		int progress = RECHARGE_PROGRESS.getOrDefault(playerId, 0) + 1;
		if (progress < GodTuning.waterWaveRechargeTicksPerCharge()) {
			RECHARGE_PROGRESS.put(playerId, progress);
			return;
		}
		RECHARGE_PROGRESS.put(playerId, 0);
		setCharge(player, charge + 1);
	}

	public static void tickServer(MinecraftServer server) {
		Iterator<Map.Entry<UUID, BubbleSnakeInstance>> iterator = SNAKES.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<UUID, BubbleSnakeInstance> entry = iterator.next();
			BubbleSnakeInstance snake = entry.getValue();
			UUID currentSnakeId = CURRENT_SNAKES.get(snake.ownerId());
			// A snake is linked only if it is its owner's current snake and the owner still has an
			// open channel.
			boolean linked = entry.getKey().equals(currentSnakeId) && ACTIVE_CHANNELS.containsKey(snake.ownerId());
			if (!snake.tick(server, linked)) {
				// The two-argument remove unlinks the owner only if the link still points at this
				// snake, leaving a newer snake's link in place.
				CURRENT_SNAKES.remove(snake.ownerId(), entry.getKey());
				snake.clearVisual(server);
				iterator.remove();
			}
		}
	}

	/**
	 * An entity counts as soaked through its until tick inclusive; expired entries are removed
	 * lazily here, and the two-argument remove keeps a newer soak written in the meantime.
	 */
	public static boolean isSoaked(Entity entity) {
		if (entity == null) {
			return false;
		}
		Integer untilTick = SOAKED_UNTIL.get(entity.getUUID());
		if (untilTick == null) {
			return false;
		}
		if (entity.tickCount > untilTick) {
			SOAKED_UNTIL.remove(entity.getUUID(), untilTick);
			return false;
		}
		return true;
	}

	public static void tickWaterSensitivity(LivingEntity living, boolean sensitiveToWater) {
		if (living == null || !sensitiveToWater || !isSoaked(living)) {
			return;
		}
		Integer cooldownUntil = WATER_DAMAGE_COOLDOWNS.get(living.getUUID());
		if (cooldownUntil != null && cooldownUntil > living.tickCount) {
			return;
		}
		// One point of drowning damage; the five-tick cooldown is set only when hurt succeeded, so
		// blocked damage is retried on the next call.
		if (living.hurt(living.damageSources().drown(), 1.0F)) {
			WATER_DAMAGE_COOLDOWNS.put(living.getUUID(), living.tickCount + 5);
		}
	}

	public static int getCharge(ServerPlayer player) {
		return CHARGES.getOrDefault(player.getUUID(), GodTuning.waterWaveMaxChargeTicks());
	}

	public static Integer getActiveUntil(ServerPlayer player) {
		return ACTIVE_CHANNELS.get(player.getUUID());
	}

	public static boolean isActive(ServerPlayer player) {
		return player != null && ACTIVE_CHANNELS.containsKey(player.getUUID());
	}

	/**
	 * Removes this player's snakes and clears their visuals, then delegates to clear(UUID) for
	 * everything else, which also removes snakes but without touching visuals.
	 */
	public static void clear(ServerPlayer player) {
		if (player == null) {
			return;
		}
		UUID playerId = player.getUUID();
		CURRENT_SNAKES.remove(playerId);
		// Iterates a snapshot, and the two-argument remove ensures a visual is cleared only by the
		// call that actually removed that snake.
		for (Map.Entry<UUID, BubbleSnakeInstance> entry : new ArrayList<>(SNAKES.entrySet())) {
			BubbleSnakeInstance snake = entry.getValue();
			if (snake.belongsTo(playerId) && SNAKES.remove(entry.getKey(), snake)) {
				snake.clearVisual(player.server);
			}
		}
		clear(playerId);
	}

	public static void clear(UUID playerId) {
		if (playerId == null) {
			return;
		}
		ACTIVE_CHANNELS.remove(playerId);
		UUID snakeId = CURRENT_SNAKES.remove(playerId);
		if (snakeId != null) {
			SNAKES.remove(snakeId);
		}
		// Catches severed snakes that are still alive but no longer recorded in CURRENT_SNAKES.
		SNAKES.entrySet().removeIf(entry -> entry.getValue().belongsTo(playerId));
		CREATION_COOLDOWNS.remove(playerId);
		CHARGES.remove(playerId);
		RECHARGE_PROGRESS.remove(playerId);
		FAITH_PROGRESS.remove(playerId);
		// Soak and damage maps are keyed by entity UUID, so these only drop the player's own
		// entries.
		SOAKED_UNTIL.remove(playerId);
		WATER_DAMAGE_COOLDOWNS.remove(playerId);
	}

	/**
	 * Visuals are cleared only when a server is given; the maps are emptied either way.
	 */
	public static void clearAll(MinecraftServer server) {
		if (server != null) {
			for (BubbleSnakeInstance snake : new ArrayList<>(SNAKES.values())) {
				snake.clearVisual(server);
			}
		}
		ACTIVE_CHANNELS.clear();
		CHARGES.clear();
		RECHARGE_PROGRESS.clear();
		FAITH_PROGRESS.clear();
		SNAKES.clear();
		CURRENT_SNAKES.clear();
		CREATION_COOLDOWNS.clear();
		SOAKED_UNTIL.clear();
		WATER_DAMAGE_COOLDOWNS.clear();
	}

	/**
	 * Clamps charge to between 0 and the maximum: with a maximum of 100, a charge of 150 gives 100
	 * and a charge of -5 gives 0.
	 */
	static int channelTicks(int charge, int maximumChannelTicks) {
		return Math.min(Math.max(0, charge), Math.max(0, maximumChannelTicks));
	}

	/**
	 * Projects the point onto the segment with t = (p-s)·d/|d|² clamped to [0,1]; for start
	 * (0,0,0), end (10,0,0) and point (4,3,0), t is 0.4 and the result is (4,0,0), while (-2,1,0)
	 * clamps to start. A near-zero segment returns start.
	 */
	static Vec3 closestPointOnSegment(Vec3 start, Vec3 end, Vec3 point) {
		Vec3 segment = end.subtract(start);
		double lengthSquared = segment.lengthSqr();
		if (lengthSquared <= 0.0001) {
			return start;
		}
		double progress = point.subtract(start).dot(segment) / lengthSquared;
		progress = Math.max(0.0, Math.min(1.0, progress));
		return start.add(segment.scale(progress));
	}

	/**
	 * A near-zero look vector falls back to unit +Z, so later scaling never divides by zero.
	 */
	static Vec3 normalizeDirection(Vec3 direction) {
		return direction.lengthSqr() < 0.0001 ? new Vec3(0.0, 0.0, 1.0) : direction.normalize();
	}

	/**
	 * Players additionally get a hidden slowness for 10 ticks at amplifier 2.
	 */
	static void applySoak(LivingEntity living) {
		SOAKED_UNTIL.put(living.getUUID(), living.tickCount + SOAK_TICKS);
		if (living instanceof Player) {
			living.addEffect(GodSharedLogic.hiddenSelfEffect(MobEffects.MOVEMENT_SLOWDOWN, PLAYER_SLOW_TICKS, PLAYER_SLOW_AMPLIFIER));
		}
	}

	private static void spawnOrRefresh(ServerPlayer player) {
		ServerLevel level = player.serverLevel();
		Vec3 look = normalizeDirection(player.getLookAngle());
		// The mouth sits 0.22 blocks ahead of the eyes and 0.14 below them.
		Vec3 mouthOrigin = player.getEyePosition().add(look.scale(0.22)).add(0.0, -0.14, 0.0);
		BubbleSnakeTarget target = lockTarget(level, player, mouthOrigin, look);
		UUID snakeId = CURRENT_SNAKES.get(player.getUUID());
		BubbleSnakeInstance snake = snakeId == null ? null : SNAKES.get(snakeId);
		// Reuses the current snake if it exists and belongs to this player; otherwise creates and
		// registers a new one. Either way, its guidance is refreshed with the server tick count.
		if (snake == null || !snake.belongsTo(player.getUUID())) {
			snake = BubbleSnakeInstance.create(player, mouthOrigin, look, target);
			SNAKES.put(snake.id(), snake);
			CURRENT_SNAKES.put(player.getUUID(), snake.id());
		}
		snake.refreshGuidance(player.server.getTickCount(), mouthOrigin, look, target);
	}

	/**
	 * Casts the aim ray out to range against block colliders, ignoring fluids, and tries an exact
	 * entity hit within that range before falling back to the soft lock.
	 */
	private static BubbleSnakeTarget lockTarget(ServerLevel level, ServerPlayer player, Vec3 start, Vec3 look) {
		Vec3 end = start.add(look.scale(GodTuning.waterBreathRange()));
		BlockHitResult blockHit = level.clip(new ClipContext(start, end, ClipContext.Block.COLLIDER,
				ClipContext.Fluid.NONE, player));
		EntityHitResult entityHit = ProjectileUtil.getEntityHitResult(player, start, end,
				new AABB(start, end).inflate(1.15),
				candidate -> isTargetable(player, candidate),
				GodTuning.waterBreathRange() * GodTuning.waterBreathRange());
		if (entityHit == null) {
			entityHit = findSoftLockTarget(level, player, start, end, look);
		}
		double blockDistance = blockHit.getType() == HitResult.Type.BLOCK
				? blockHit.getLocation().distanceToSqr(start) : Double.MAX_VALUE;
		double entityDistance = entityHit == null ? Double.MAX_VALUE : entityHit.getLocation().distanceToSqr(start);
		// An entity wins only if it is strictly closer than the block hit, comparing squared
		// distances; it is aimed at 45% of its bounding-box height above its feet.
		if (entityHit != null && entityDistance < blockDistance) {
			Entity entity = entityHit.getEntity();
			return new BubbleSnakeTarget(entity.getUUID(), entity.position().add(0.0, entity.getBbHeight() * 0.45, 0.0));
		}
		// With no entity chosen, the target is the block hit point or, if nothing was hit, the end
		// of the ray.
		return new BubbleSnakeTarget(null, blockHit.getType() == HitResult.Type.BLOCK
				? blockHit.getLocation() : end);
	}

	// Picks the entity nearest to the aim ray within the lock radius and cone, preferring close ones.
	private static EntityHitResult findSoftLockTarget(ServerLevel level, ServerPlayer player, Vec3 start, Vec3 end,
			Vec3 look) {
		Entity bestEntity = null;
		Vec3 bestPoint = null;
		double bestScore = Double.MAX_VALUE;
		double lockRadius = GodTuning.waterBreathLockRadius();
		AABB searchBox = new AABB(start, end).inflate(lockRadius);
		for (Entity entity : level.getEntities(player, searchBox, candidate -> isTargetable(player, candidate))) {
			// Bounds are inflated by 0.35, and candidates whose direction has a cosine below the
			// minimum dot, or whose center coincides with the start, are skipped.
			AABB bounds = entity.getBoundingBox().inflate(0.35);
			Vec3 center = bounds.getCenter();
			Vec3 toTarget = center.subtract(start);
			if (toTarget.lengthSqr() <= 1.0E-8
					|| look.dot(toTarget.normalize()) < GodTuning.waterBreathLockMinDot()) {
				continue;
			}
			Optional<Vec3> clip = bounds.clip(start, end);
			// The hit point is where the ray enters the inflated bounds, or the bounds' center if
			// the ray misses them.
			Vec3 hitPoint = clip.orElse(center);
			double offRay = hitPoint.distanceTo(closestPointOnSegment(start, end, hitPoint));
			if (offRay > lockRadius) {
				continue;
			}
			// Squared distance dominates the score: an entity 0.5 off the ray at distance 6 scores
			// 2+36=38 and loses to one 1.5 off the ray at distance 3, which scores 6+9=15.
			double score = offRay * 4.0 + hitPoint.distanceToSqr(start);
			if (score < bestScore) {
				bestScore = score;
				bestEntity = entity;
				bestPoint = hitPoint;
			}
		}
		return bestEntity == null ? null : new EntityHitResult(bestEntity, bestPoint);
	}

	private static boolean isTargetable(ServerPlayer player, Entity entity) {
		// Only pickable entities are targetable, and the caster is excluded.
		return entity != null && entity.isPickable() && entity != player;
	}

	private static void setCharge(ServerPlayer player, int value) {
		// Every write clamps charge to between 0 and the maximum charge.
		CHARGES.put(player.getUUID(), Math.max(0, Math.min(GodTuning.waterWaveMaxChargeTicks(), value)));
	}

	/**
	 * A null entityId means the snake aims at a fixed point, either a block hit or the end of the
	 * ray.
	 */
	record BubbleSnakeTarget(UUID entityId, Vec3 targetPos) {
	}
}
