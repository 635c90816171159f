/*
 * Decides which mobs count as Undeath kin, heals kin standing on Undeath consecrated ground after
 * a quiet spell, and runs the soul-guardian garrison that defends each Undeath altar node.
 * recordCombat stamps a combat time into persistent data, and recover later reads it through
 * DeathTerritoryPolicy.canRecover. spawnGarrison places one guardian and records its post.
 * driveGarrison then holds the guardian at that post, and alertGarrison hands out targets.
 * allowsTarget, allied and threat together decide who may be attacked, and sharedThreat passes a
 * defender's valid target on to other minions on the same node.
 */
package com.cyrivan.game.undeath;

import com.cyrivan.data.DeathSoulPoolSavedData;
import com.cyrivan.data.CyriVanSavedData;
import com.cyrivan.data.CyriVanWorldData;
import com.cyrivan.game.alignment.GodType;
import com.cyrivan.game.support.GodSupportLogic;
import com.cyrivan.game.world.GodConsecrationLogic;
import com.cyrivan.game.world.GodTerritoryMilitaryManager;
import com.cyrivan.mixin.FungalMobGoalsAccessor;
import com.cyrivan.registry.GodEntities;
import com.cyrivan.world.block.entity.church.ChurchAltarBlockEntity;
import com.cyrivan.world.entity.undeath.DeathSoulGuardianEntity;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;

public final class DeathTerritoryLogic {
	/**
	 * Persistent-data key holding the overworld game time of this kin mob's last damage exchange.
	 */
	private static final String LAST_COMBAT = "cyrivan_death_ground_combat";
	/**
	 * Persistent-data key holding the guardian's post as a packed BlockPos long.
	 */
	private static final String POST = "cyrivan_death_garrison_post";

	private DeathTerritoryLogic() {
	}

	/**
	 * The corpse check comes first, so a corpse is never kin even if it is undead or
	 * Undeath-owned. After that, garrison membership and undead status each qualify, and so does a
	 * stored owner whose god is UNDEATH.
	 */
	public static boolean isKin(Mob mob) {
		if (GodUndeathLogic.isUndeathCorpse(mob))
			return false;
		if (isGarrison(mob))
			return true;
		if (GodSupportLogic.isUndead(mob))
			return true;
		return mob.level() instanceof ServerLevel level && deathOwned(level, mob);
	}

	/**
	 * A mob with no stored owner is never Death-owned.
	 */
	private static boolean deathOwned(ServerLevel level, Entity entity) {
		UUID owner = UndeathSummonAllegiance.storedOwner(entity);
		return owner != null
				&& CyriVanSavedData.get(level).getGod(owner).orElse(null) == GodType.UNDEATH;
	}

	public static void recordCombat(LivingDamageEvent.Post event) {
		// Only damage that actually landed on a server level is recorded. The victim and any
		// living attacker are both offered the stamp, but markCombat writes it only for kin.
		if (event.getNewDamage() <= 0.0f || !(event.getEntity().level() instanceof ServerLevel level))
			return;
		// Overworld time gives stamps from every dimension one shared clock.
		long now = level.getServer().overworld().getGameTime();
		markCombat(event.getEntity(), now);
		if (event.getSource().getEntity() instanceof LivingEntity attacker)
			markCombat(attacker, now);
	}

	private static void markCombat(LivingEntity entity, long now) {
		if (entity instanceof Mob mob && isKin(mob))
			mob.getPersistentData().putLong(LAST_COMBAT, now);
	}

	public static void recover(Mob mob) {
		// The cheap checks run first. shouldScan, keyed by UUID and tick count with
		// RECOVERY_INTERVAL, decides whether this tick does any work, and mobs already at full
		// health are skipped.
		if (!(mob.level() instanceof ServerLevel level) || !mob.isAlive()
				|| !isKin(mob) || !UndeathMinionTargetPolicy.shouldScan(
						mob.getUUID(), mob.tickCount, DeathTerritoryPolicy.RECOVERY_INTERVAL)
				|| mob.getHealth() >= mob.getMaxHealth())
			return;
		var node = GodConsecrationLogic.getConsecratedGroundNode(level, mob.blockPosition());
		if (node == null || node.godType() != GodType.UNDEATH || !level.hasChunkAt(node.center()))
			return;
		// -1 means "never fought", which canRecover treats as recoverable at once.
		long last = mob.getPersistentData().contains(LAST_COMBAT)
				? mob.getPersistentData().getLong(LAST_COMBAT)
				: -1L;
		// A live target blocks healing. Example: last combat at 1000, now 1150 gives 150 < 200, so
		// no heal; from 1200 on, healing is allowed.
		if (!DeathTerritoryPolicy.canRecover(level.getServer().overworld().getGameTime(), last,
				mob.getTarget() != null && mob.getTarget().isAlive()))
			return;
		// The altar at the node centre must still be an Undeath claim and not contested; a missing
		// or foreign altar blocks healing.
		if (!(level.getBlockEntity(node.center()) instanceof ChurchAltarBlockEntity altar)
				|| !altar.isClaimed() || altar.godType() != GodType.UNDEATH || altar.isContested())
			return;
		// Example: max health 40 with altar level 11 gives tier 2, so the heal is 1 + 40 × 0.015 =
		// 1.6.
		mob.heal(DeathTerritoryPolicy.recoveryHealth(mob.getMaxHealth(), altar.level()));
	}

	public static void spawnGarrison(ServerLevel level,
			CyriVanWorldData.ConsecratedGroundNode node) {
		if (!GodTerritoryMilitaryManager.canSpawn(level, node, 0))
			return;
		UndeathKillCredit.seedOnline(level);
		var pool = DeathSoulPoolSavedData.get(level);
		ResourceLocation type = pool.choose(level.random);
		// A null or ineligible soul type means nothing spawns this call.
		if (type == null || !DeathSoulPoolSavedData.eligible(type))
			return;
		DeathSoulGuardianEntity mob = GodEntities.DEATH_SOUL_GUARDIAN.get().create(level);
		if (mob == null)
			return;
		mob.setSoulType(type);
		// Guardian strength follows the altar level, or 1 when no altar is found.
		mob.altarStrength(level.getBlockEntity(node.center())
				instanceof ChurchAltarBlockEntity altar ? altar.level() : 1);
		for (int i = 0; i < 48; i++) {
			double angle = level.random.nextDouble() * Math.PI * 2.0;
			// Distance is 2 plus a random share of min(radius − 2, 6), floored at 0, so spots lie
			// 2 to 8 blocks out. For example, radius 5 gives 2 to 5, and radius 2 or less always
			// gives 2.
			double distance = 2.0 + level.random.nextDouble() * Math.max(0,
					Math.min(node.radius() - 2, 6));
			BlockPos pos = node.center().offset((int) Math.round(Math.cos(angle) * distance),
					(i % 5) - 2, (int) Math.round(Math.sin(angle) * distance));
			// Feet and head chunks must be loaded and the block below must have a sturdy top face;
			// otherwise the next attempt runs.
			if (!level.hasChunkAt(pos) || !level.hasChunkAt(pos.above())
					|| !level.getBlockState(pos.below()).isFaceSturdy(level, pos.below(), Direction.UP))
				continue;
			// The mob is moved first so its bounding box reflects the candidate spot before the
			// collision and liquid tests.
			mob.moveTo(Vec3.atBottomCenterOf(pos), level.random.nextFloat() * 360.0f, 0.0f);
			AABB box = mob.getBoundingBox();
			if (level.hasChunksAt(BlockPos.containing(box.minX, box.minY, box.minZ),
					BlockPos.containing(box.maxX, box.maxY, box.maxZ))
					&& level.noCollision(mob, mob.getBoundingBox())
					&& !level.containsAnyLiquid(mob.getBoundingBox())) {
				mob.setCanPickUpLoot(false);
				// driveGarrison reapplies this same flag on every call.
				mob.getPersistentData().putBoolean(
						"cyrivan_undeath_summon_no_rewards", true);
				// The accepted spot becomes the post that driveGarrison and RestGoal measure
				// against.
				mob.getPersistentData().putLong(POST, pos.asLong());
				GodConsecrationLogic.addConsecratedDefender(
						level, node, mob, defender -> {},
						DeathTerritoryLogic::installRestGoal);
				// Returning here keeps it to one guardian per call. If all 48 attempts fail, the
				// created entity is simply never added.
				return;
			}
		}
	}

	/**
	 * Garrison membership needs both an UNDEATH consecration and a stored node UUID.
	 */
	public static boolean isGarrison(Mob mob) {
		return GodConsecrationLogic.hasConsecratedGod(mob, GodType.UNDEATH)
				&& mob.getPersistentData().hasUUID("cyrivan_consecrated_node");
	}

	public static boolean allowsTarget(Mob defender, LivingEntity target) {
		if (!(defender.level() instanceof ServerLevel level))
			return false;
		var node = GodConsecrationLogic.getConsecratedNodeForDefender(level, defender);
		// Any missing node, dead, corpse, cross-dimension, invulnerable, self, allied or
		// non-threat target is refused before the range test.
		if (node == null || target == null || !target.isAlive() || GodUndeathLogic.isUndeathCorpse(target)
				|| target.level() != level || target.isInvulnerable() || target == defender
				|| defender.isAlliedTo(target) || allied(level, target) || !threat(target, java.util.List.of(defender)))
			return false;
		double dx = target.getX() - node.center().getX();
		double dz = target.getZ() - node.center().getZ();
		// withinPursuit allows the radius plus 6 horizontally and 24 vertically. Example: radius
		// 10 with dx 12 and dz 9 gives 225 ≤ 256, so it passes.
		return DeathTerritoryPolicy.withinPursuit(node.radius(), dx * dx + dz * dz,
				target.getY() - node.center().getY())
				&& (!(target instanceof ServerPlayer player) || !player.isCreative() && !player.isSpectator())
				&& defender.canAttackType(target.getType());
	}

	/**
	 * Allies are kin mobs, players whose god is UNDEATH, and any entity consecrated to UNDEATH.
	 */
	private static boolean allied(ServerLevel level, LivingEntity target) {
		if (target instanceof Mob mob && isKin(mob))
			return true;
		if (target instanceof ServerPlayer player)
			return CyriVanSavedData.get(level).getGod(player.getUUID()).orElse(null)
					== GodType.UNDEATH;
		return GodConsecrationLogic.hasConsecratedGod(target, GodType.UNDEATH);
	}

	public static boolean protectsFromGarrison(Mob defender, LivingEntity target) {
		// True only for garrison defenders facing a same-level target that is allied by team or by
		// allied().
		return isGarrison(defender) && defender.level() instanceof ServerLevel level
				&& target.level() == level && (defender.isAlliedTo(target) || allied(level, target));
	}

	public static void alertGarrison(ServerLevel level,
			CyriVanWorldData.ConsecratedGroundNode node) {
		List<Mob> defenders = GodTerritoryMilitaryManager.loadedDefenders(level, node);
		if (defenders.isEmpty())
			return;
		// The box spans min(radius, 32) horizontally and 16 vertically. Candidates must also sit
		// in the node column, be non-allied threats, and are capped at MAX_CANDIDATES.
		double search = Math.min(node.radius(), DeathTerritoryPolicy.SEARCH_RADIUS);
		List<LivingEntity> candidates = new ArrayList<>();
		level.getEntities(EntityTypeTest.forClass(LivingEntity.class),
				new AABB(node.center()).inflate(search, 16.0, search),
				entity -> entity.isAlive() && GodConsecrationLogic
						.isInsideConsecratedNodeColumn(node, entity.blockPosition())
						&& !allied(level, entity) && threat(entity, defenders),
				candidates, DeathTerritoryPolicy.MAX_CANDIDATES);
		for (Mob defender : defenders) {
			// Defenders with AI disabled, or riding something, are left as they are.
			if (defender.isNoAi() || defender.isPassenger())
				continue;
			LivingEntity current = defender.getTarget();
			// A defender whose current target is still allowed keeps it.
			if (current != null && allowsTarget(defender, current))
				continue;
			LivingEntity best = null;
			double distance = Double.MAX_VALUE;
			// Picks the nearest candidate that is both allowed and in line of sight.
			for (LivingEntity candidate : candidates) {
				double next = defender.distanceToSqr(candidate);
				if (next < distance && allowsTarget(defender, candidate)
						&& defender.hasLineOfSight(candidate)) {
					best = candidate;
					distance = next;
				}
			}
			// best may be null, which clears the target when nothing qualifies.
			defender.setTarget(best);
		}
	}

	private static boolean threat(LivingEntity entity, List<Mob> defenders) {
		// Players count unless creative or spectator. Enemy mobs and other consecrated defenders
		// always count. So does anything that hurt a listed defender within the last 200 ticks,
		// and any mob targeting an ally.
		if (entity instanceof ServerPlayer player)
			return !player.isCreative() && !player.isSpectator();
		if (entity instanceof Enemy || GodConsecrationLogic.isConsecratedDefender(entity))
			return true;
		for (Mob defender : defenders)
			if (defender.getLastHurtByMob() == entity
					&& defender.tickCount - defender.getLastHurtByMobTimestamp() <= 200)
				return true;
		return entity instanceof Mob mob && mob.getTarget() != null
				&& mob.level() instanceof ServerLevel level
				&& allied(level, mob.getTarget());
	}

	public static boolean driveGarrison(Mob mob,
			CyriVanWorldData.ConsecratedGroundNode node) {
		mob.getPersistentData().putBoolean(
				"cyrivan_undeath_summon_no_rewards", true);
		// Only soul guardians may serve. Any other defender is detached and discarded, and the
		// method returns true either way.
		if (!(mob instanceof DeathSoulGuardianEntity)) {
			GodConsecrationLogic.detachConsecratedDefender(mob.level().getServer(), mob);
			mob.discard();
			return true;
		}
		// The rest goal is installed on the first ticks and rechecked every 40 ticks;
		// installRestGoal skips it if one is already present.
		if (mob.tickCount <= 1 || mob.tickCount % DeathTerritoryPolicy.RECOVERY_INTERVAL == 0)
			installRestGoal(mob);
		// A target that is no longer allowed is dropped before the idle checks.
		if (mob.getTarget() != null && !allowsTarget(mob, mob.getTarget()))
			mob.setTarget(null);
		// A busy or immobile mob skips post keeping.
		if (mob.isNoAi() || mob.isPassenger() || mob.isVehicle() || mob.getTarget() != null)
			return true;
		CompoundTag data = mob.getPersistentData();
		if (!data.contains(POST))
			data.putLong(POST, mob.blockPosition().asLong());
		BlockPos anchor = BlockPos.of(data.getLong(POST));
		if (!GodConsecrationLogic.isInsideConsecratedNodeColumn(node, anchor))
			data.putLong(POST, (anchor = node.center().above()).asLong());
		Vec3 post = Vec3.atBottomCenterOf(anchor);
		// Within 2 blocks (distance squared 4) the mob halts. Otherwise it paths back, but only on
		// staggered scan ticks and only when the post's chunk is loaded.
		if (mob.distanceToSqr(post) <= 4.0)
			mob.getNavigation().stop();
		else if (UndeathMinionTargetPolicy.shouldScan(mob.getUUID(), mob.tickCount,
				DeathTerritoryPolicy.RECOVERY_INTERVAL) && mob.level().hasChunkAt(anchor))
			mob.getNavigation().moveTo(post.x, post.y, post.z, 1.0);
		return true;
	}

	/**
	 * Returns the first still-allowed target held by a loaded defender of the Undeath node under
	 * the minion, or null.
	 */
	public static LivingEntity sharedThreat(Mob minion) {
		if (!(minion.level() instanceof ServerLevel level))
			return null;
		var node = GodConsecrationLogic.getConsecratedGroundNode(level, minion.blockPosition());
		if (node == null || node.godType() != GodType.UNDEATH)
			return null;
		for (Mob defender : GodTerritoryMilitaryManager.loadedDefenders(level, node))
			if (defender.getTarget() != null && allowsTarget(defender, defender.getTarget()))
				return defender.getTarget();
		return null;
	}

	private static void installRestGoal(Mob mob) {
		// The goal selector is reached through FungalMobGoalsAccessor, so mobs without it get no
		// rest goal.
		if (!(mob instanceof FungalMobGoalsAccessor access))
			return;
		if (access.cyrivan$goals().getAvailableGoals().stream()
				.noneMatch(goal -> goal.getGoal() instanceof RestGoal))
			access.cyrivan$goals().addGoal(0, new RestGoal(mob));
	}

	/**
	 * At priority 0 it claims the MOVE flag while a target-less garrison mob stands within 2
	 * blocks of its post, which keeps lower-priority movement goals from running; start halts any
	 * current path.
	 */
	private static final class RestGoal extends Goal {
		private final Mob mob;

		private RestGoal(Mob mob) {
			this.mob = mob;
			setFlags(EnumSet.of(Goal.Flag.MOVE));
		}

		@Override
		public boolean canUse() {
			return isGarrison(mob) && mob.getTarget() == null && !mob.isInWaterOrBubble()
					&& !mob.isPassenger()
					&& mob.getPersistentData().contains(POST)
					&& mob.distanceToSqr(Vec3.atBottomCenterOf(BlockPos.of(
							mob.getPersistentData().getLong(POST)))) <= 4.0;
		}

		@Override
		public void start() {
			mob.getNavigation().stop();
		}
	}
}
