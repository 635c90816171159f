/*
 * Static combat helpers for the god game: blocking followers from hitting their own god, checking
 * targets for undeath minions and giving some minions a fallback melee, picking targets along a
 * look ray, and thin pass-throughs to the consecration and particle code. The ServerPlayer
 * overload of shouldBlockFollowerAttack reads both alignments, the game mode and the target's
 * follower-attack setting from the level's saved data. It then narrows the pure alignment check
 * with the target's form and that setting, which saveFollowerAttackSetting writes for gods. Minion
 * ownership is read from the minion's persistent data under GodTuning's owner key, and the
 * ownership and target checks both depend on it.
 */
package com.cyrivan.game.player;

import com.cyrivan.data.DivineRole;
import com.cyrivan.data.CyriVanSavedData;
import com.cyrivan.game.GodTuning;
import com.cyrivan.game.ability.GodGameMode;
import com.cyrivan.game.alignment.GodType;
import com.cyrivan.game.support.GodSupportLogic;
import com.cyrivan.game.undeath.GodUndeathLogic;
import com.cyrivan.game.undeath.UndeathAscensionPolicy;
import com.cyrivan.game.world.GodConsecrationLogic;
import com.cyrivan.game.world.GodGameRules;

import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.AbstractSkeleton;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.entity.PartEntity;

public final class GodCombatLogic {
	private GodCombatLogic() {
	}

	/**
	 * Blocks only when a follower hits a god of the same god type outside MORTAL mode; a missing
	 * alignment on either side never blocks.
	 */
	public static boolean shouldBlockFollowerAttack(CyriVanSavedData.DivineAlignment attacker, CyriVanSavedData.DivineAlignment target, GodGameMode mode) {
		if (attacker == null || target == null) {
			return false;
		}

		return attacker.role() == DivineRole.FOLLOWER
				&& target.role() == DivineRole.GOD
				&& attacker.godType() == target.godType()
				&& mode != GodGameMode.MORTAL;
	}

	/**
	 * Delegates with followerAttacksAllowed set to false, so only the follower-form flag can lift
	 * the block.
	 */
	public static boolean shouldBlockFollowerAttack(CyriVanSavedData.DivineAlignment attacker, CyriVanSavedData.DivineAlignment target, GodGameMode mode, boolean targetFollowerForm) {
		return shouldBlockFollowerAttack(attacker, target, mode, targetFollowerForm, false);
	}

	public static boolean shouldBlockFollowerAttack(
			CyriVanSavedData.DivineAlignment attacker,
			CyriVanSavedData.DivineAlignment target,
			GodGameMode mode,
			boolean targetFollowerForm,
			boolean followerAttacksAllowed) {
		// Either flag lifts the block: a god who allows follower attacks, or a target forced into
		// follower form, can still be hit.
		return !followerAttacksAllowed && !targetFollowerForm && shouldBlockFollowerAttack(attacker, target, mode);
	}

	public static boolean shouldBlockFollowerAttack(ServerPlayer attacker, ServerPlayer target) {
		CyriVanSavedData data = CyriVanSavedData.get(target.serverLevel());
		CyriVanSavedData.DivineAlignment attackerAlignment = data.getAlignment(attacker.getUUID()).orElse(null);
		CyriVanSavedData.DivineAlignment targetAlignment = data.getAlignment(target.getUUID()).orElse(null);
		GodGameMode mode = GodGameRules.getMode(target.serverLevel().getServer());
		// The cheap alignment check runs first, so the form context and the stored setting are
		// looked up only when a block is possible.
		if (!shouldBlockFollowerAttack(attackerAlignment, targetAlignment, mode)) {
			return false;
		}
		return shouldBlockFollowerAttack(attackerAlignment, targetAlignment, mode,
				GodSharedLogic.getFormContext(target, targetAlignment).forcedFollowerForm(),
				data.allowsFollowerAttacks(target.getUUID()));
	}

	/**
	 * Returns false and stores nothing when the player is not a god; returns true once the setting
	 * is written.
	 */
	public static boolean saveFollowerAttackSetting(ServerPlayer player, boolean allowed) {
		CyriVanSavedData data = CyriVanSavedData.get(player.serverLevel());
		if (!data.isGod(player.getUUID())) {
			return false;
		}
		data.setFollowerAttacksAllowed(player.getUUID(), allowed);
		return true;
	}

	/**
	 * A multipart entity resolves to its living parent only when the part is pickable; anything
	 * else yields null, which the ray filters treat as no target.
	 */
	public static LivingEntity livingTarget(Entity entity) {
		if (entity instanceof LivingEntity livingEntity) {
			return livingEntity;
		}
		if (entity instanceof PartEntity<?> part && part.isPickable() && part.getParent() instanceof LivingEntity parent) {
			return parent;
		}
		return null;
	}

	/**
	 * Rejects dead targets, corpses, the owner, the minion itself, other dimensions, targets out
	 * of range, spectator or creative players, undeath allies and the owner's own minions. Range
	 * is compared squared, so a searchRange of 16 allows distanceToSqr up to 256.
	 */
	public static boolean isValidUndeathMinionTarget(ServerPlayer owner, LivingEntity origin, Mob minion, LivingEntity target, double searchRange) {
		if (target == null || !target.isAlive() || target.isDeadOrDying() || GodUndeathLogic.isUndeathCorpse(target) || target == owner || target == minion || target.level() != origin.level()) {
			return false;
		}
		// Also compares UUIDs, which catches the owner when it is held as a different entity
		// instance than owner.
		if (target.getUUID().equals(owner.getUUID())) {
			return false;
		}
		if (origin.distanceToSqr(target) > searchRange * searchRange) {
			return false;
		}
		if (target instanceof Player player && (player.isSpectator() || player.isCreative())) {
			return false;
		}
		if (GodSupportLogic.isAlliedWithUndeath(owner, target)) {
			return false;
		}
		// A zombie minion attacks another zombie only when that zombie is already in combat with
		// the owner or the minion.
		if (minion instanceof Zombie && target instanceof Zombie && !isAllowedZombieOnZombieTarget(owner, minion, target)) {
			return false;
		}
		return !(target instanceof Mob targetMob && isOwnedUndeathMinion(owner, targetMob));
	}

	/**
	 * True when the target recently hurt, or was hurt by, the owner or the minion, or when it is a
	 * mob currently targeting either of them.
	 */
	private static boolean isAllowedZombieOnZombieTarget(ServerPlayer owner, Mob minion, LivingEntity target) {
		if (target == owner.getLastHurtByMob() || target == owner.getLastHurtMob()) {
			return true;
		}
		if ((target == minion.getLastHurtByMob() || target == minion.getLastHurtMob())) {
			return true;
		}
		if (target instanceof Mob hostileZombie) {
			LivingEntity zombieTarget = hostileZombie.getTarget();
			return zombieTarget == owner || zombieTarget == minion;
		}
		return false;
	}

	public static void tryFallbackUndeathMinionAttack(Mob minion, LivingEntity target) {
		// Runs at most once every 20 ticks of the minion's tickCount, which gives the fallback
		// melee a fixed rate.
		if (target == null || !target.isAlive() || target.isDeadOrDying() || GodUndeathLogic.isUndeathCorpse(target) || minion.tickCount % 20 != 0) {
			return;
		}
		// Zombies and skeletons are excluded here and get no fallback hit.
		if (!shouldUseFallbackUndeathMinionAttack(minion)) {
			return;
		}
		if (!minion.hasLineOfSight(target) || minion.distanceToSqr(target) > getUndeathFallbackAttackReachSqr(minion, target)) {
			return;
		}

		minion.swing(InteractionHand.MAIN_HAND);
		target.hurt(minion.damageSources().mobAttack(minion), (float) getUndeathMinionAttackDamage(minion));
	}

	/**
	 * Uses the ATTACK_DAMAGE attribute when it is positive. Otherwise it takes the stored base
	 * attack, floored at the tuning minimum, and multiplies it by the ascension multiplier.
	 */
	public static double getUndeathMinionAttackDamage(Mob minion) {
		AttributeInstance attack = minion.getAttribute(Attributes.ATTACK_DAMAGE);
		if (attack != null && attack.getValue() > 0.0D) {
			return attack.getValue();
		}
		CompoundTag persistentData = minion.getPersistentData();
		double base = persistentData.contains(GodTuning.undeathMinionBaseAttackKey())
				? Math.max(GodTuning.undeathMinionMinAttackDamage(), persistentData.getDouble(GodTuning.undeathMinionBaseAttackKey()))
				: GodTuning.undeathMinionMinAttackDamage();
		// A missing experience key reads as 0.0 through getDouble, and that value is what
		// statMultiplier receives.
		return base * UndeathAscensionPolicy.statMultiplier(persistentData.getDouble(GodTuning.undeathMinionExperienceMultiplierKey()));
	}

	/**
	 * Reach is 1.6 minion widths plus the target's width, squared, with a floor of 2.25 (1.5
	 * blocks). For example, widths of 0.6 and 0.6 give 1.56, which squares to about 2.43.
	 */
	public static double getUndeathFallbackAttackReachSqr(Mob minion, LivingEntity target) {
		double reach = minion.getBbWidth() * 1.6D + target.getBbWidth();
		return Math.max(2.25D, reach * reach);
	}

	public static boolean shouldUseFallbackUndeathMinionAttack(Mob minion) {
		return !(minion instanceof Zombie) && !(minion instanceof AbstractSkeleton);
	}

	/**
	 * Pass-through to GodConsecrationLogic.
	 */
	public static BlockPos findNearestEnemyConsecratedCore(ServerLevel level, BlockPos from) {
		return GodConsecrationLogic.findNearestEnemyConsecratedCore(level, from);
	}

	public static BlockPos findNearestConsecratedCore(ServerLevel level, BlockPos from, GodType godType, double maxRange) {
		return GodConsecrationLogic.findNearestConsecratedCore(level, from, godType, maxRange);
	}

	/**
	 * A player with no recorded god compares null against WIND and gets false.
	 */
	public static boolean isWindAligned(ServerPlayer player) {
		CyriVanSavedData data = CyriVanSavedData.get(player.serverLevel());
		return data.getGod(player.getUUID()).orElse(null) == GodType.WIND;
	}

	public static boolean isFireAligned(ServerPlayer player) {
		CyriVanSavedData data = CyriVanSavedData.get(player.serverLevel());
		return data.getGod(player.getUUID()).orElse(null) == GodType.FIRE;
	}

	public static boolean isUndeathMinion(Mob mob) {
		return mob.getPersistentData().hasUUID(GodTuning.undeathMinionOwnerKey());
	}

	/**
	 * The stored owner UUID must equal the player's UUID; unowned minions, or minions owned by
	 * someone else, give false.
	 */
	public static boolean isOwnedUndeathMinion(ServerPlayer player, Mob mob) {
		return isUndeathMinion(mob)
				&& mob.getPersistentData().hasUUID(GodTuning.undeathMinionOwnerKey())
				&& player.getUUID().equals(mob.getPersistentData().getUUID(GodTuning.undeathMinionOwnerKey()));
	}

	/**
	 * Casts a ray of length range from the eyes along the look direction. It searches a box around
	 * the ray, inflated by one block, for the nearest entity whose living target passes the
	 * predicate and is not the player.
	 */
	public static LivingEntity findTargetedLivingEntity(ServerPlayer player, double range, Predicate<LivingEntity> predicate) {
		Vec3 start = player.getEyePosition();
		Vec3 end = start.add(player.getLookAngle().scale(range));
		EntityHitResult hitResult = ProjectileUtil.getEntityHitResult(
				player,
				start,
				end,
				new AABB(start, end).inflate(1.0D),
				entity -> livingTarget(entity) != null && livingTarget(entity) != player && predicate.test(livingTarget(entity)),
				range * range
		);
		return hitResult == null ? null : livingTarget(hitResult.getEntity());
	}

	/**
	 * Same search, but the ray starts at source and projectileOwner is the entity handed to
	 * ProjectileUtil; the filter excludes source itself.
	 */
	public static LivingEntity findTargetedLivingEntity(LivingEntity source, Entity projectileOwner, double range, Predicate<LivingEntity> predicate) {
		Vec3 start = source.getEyePosition();
		Vec3 end = start.add(source.getLookAngle().scale(range));
		EntityHitResult hitResult = ProjectileUtil.getEntityHitResult(
				projectileOwner,
				start,
				end,
				new AABB(start, end).inflate(1.0D),
				entity -> livingTarget(entity) != null && livingTarget(entity) != source && predicate.test(livingTarget(entity)),
				range * range
		);
		return hitResult == null ? null : livingTarget(hitResult.getEntity());
	}

	/**
	 * Casts originate from the possessed host while it is found and alive; otherwise they
	 * originate from the player.
	 */
	public static LivingEntity getUndeathCastAnchor(ServerPlayer player) {
		UUID hostId = GodUndeathLogic.getPossessedHostId(player);
		if (hostId == null) {
			return player;
		}
		Mob host = GodUndeathLogic.findOwnedUndeathMinion(player, hostId);
		return host != null && host.isAlive() ? host : player;
	}

	/**
	 * Thin wrapper over ServerLevel.sendParticles, which sends the particles to clients in range.
	 */
	public static void broadcastServerParticles(ServerLevel level, ParticleOptions particle, double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
		level.sendParticles(particle, x, y, z, count, dx, dy, dz, speed);
	}
}
