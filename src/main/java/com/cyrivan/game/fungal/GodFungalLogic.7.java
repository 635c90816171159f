package com.cyrivan.game.fungal;
import com.cyrivan.data.CyriVanSavedData;
import com.cyrivan.game.GodEvents;
import com.cyrivan.game.alignment.GodType;
import com.cyrivan.game.fungal.colony.FungalHabitatPolicy;
import com.cyrivan.game.fungal.soldier.FungalSoldierAnatomy;
import com.cyrivan.registry.GodEffects;
import com.cyrivan.world.block.entity.fungal.FungalBiomassBlockEntity;
import com.cyrivan.world.entity.fungal.FungalCrawlerEntity;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class GodFungalLogic {

	/**
	 * Runs every tick for a carrion mass. Merging and the staggered repair happen before role
	 * dispatch, so guardians and colony hunters get them too, but they return early and never
	 * follow the owner.
	 */
	private static void tickCarrionMass(ServerLevel level, FungalCrawlerEntity crawler, CompoundTag data) {
		if (crawler.tickCount % 20 == 0) {
			mergeNearbyCarrionMasses(level, crawler, data);
		}
		trySeverDamagedAnatomy(level, crawler, data);
		// floorMod with the entity id spreads repair checks across different ticks, so a swarm
		// does not all repair on the same tick.
		if (Math.floorMod(crawler.tickCount + crawler.getId(), 100) == 0) {
			tryRepairColonySoldier(level, crawler, data);
		}
		if (crawler.isBiomassGuardian()) {
			tickBiomassGuardian(level, crawler, data);
			return;
		}
		if (data.getBoolean("cyrivan_fungal_colony_hunter")) {
			tickColonyHunter(level, crawler, data);
			return;
		}
		// A stored target is kept while it is alive, with no range check. A dead or unloaded
		// target clears both the tag and the AI target.
		if (data.hasUUID("cyrivan_fungal_crawler_target")) {
			Entity candidate = level.getEntity(data.getUUID("cyrivan_fungal_crawler_target"));
			if (candidate instanceof LivingEntity living && living.isAlive()) {
				crawler.clearCrawlDestination();
				crawler.setTarget(living);
				tryCrawlerContactAttack(crawler, living);
				return;
			}
			data.remove("cyrivan_fungal_crawler_target");
			crawler.setTarget(null);
		}
		// New prey is searched only once per second (20 ticks) to limit entity scans.
		if (crawler.tickCount % 20 == 0) {
			LivingEntity target = findCarrionMassTarget(level, crawler, data);
			if (target != null) {
				data.putUUID("cyrivan_fungal_crawler_target", target.getUUID());
				crawler.setTarget(target);
				crawler.clearCrawlDestination();
				return;
			}
		}
		// No prey: follow in front of the owner, offset sideways per crawler so
		// a swarm does not stack on one spot.
		ServerPlayer owner = data.hasUUID("cyrivan_fungal_crawler_owner")
				? level.getServer().getPlayerList().getPlayer(data.getUUID("cyrivan_fungal_crawler_owner"))
				: null;
		if (owner != null) {
			// The sideways offset runs from -3 to 3 times 0.55, so -1.65 to 1.65 blocks. For
			// example, id 10 gives 10 % 7 - 3 = 0, which is straight ahead.
			double angle = (crawler.getId() % 7 - 3) * 0.55D;
			Vec3 look = owner.getLookAngle().multiply(1.0D, 0.0D, 1.0D);
			// When the owner looks straight up or down, the flattened look vector is near zero, so
			// yaw alone gives the heading.
			if (look.lengthSqr() < 0.001D) {
				look = Vec3.directionFromRotation(0.0F, owner.getYRot()).multiply(1.0D, 0.0D, 1.0D);
			}
			look = look.normalize();
			Vec3 side = new Vec3(-look.z, 0.0D, look.x);
			Vec3 spot = owner.position().add(look.scale(3.0D)).add(side.scale(angle));
			crawler.setCrawlDestination(spot);
		}
	}

	/**
	 * A hunter without a colony core stops moving. A stored target is checked against the full
	 * prey rules every tick, not only on pickup.
	 */
	private static void tickColonyHunter(ServerLevel level, FungalCrawlerEntity crawler, CompoundTag data) {
		BlockPos core = getCachedColonyCore(level, crawler, data);
		if (core == null) {
			crawler.clearCrawlDestination();
			return;
		}
		LivingEntity target = null;
		if (data.hasUUID("cyrivan_fungal_crawler_target")) {
			Entity candidate = level.getEntity(data.getUUID("cyrivan_fungal_crawler_target"));
			if (candidate instanceof LivingEntity living && isColonyHunterPrey(level, living, core)) {
				target = living;
			} else {
				data.remove("cyrivan_fungal_crawler_target");
				crawler.setTarget(null);
			}
		}
		// Only a freshly found target is shared with allies. A kept target is not re-broadcast.
		if (target == null && crawler.tickCount % 20 == 0) {
			target = findColonyHunterTarget(level, crawler, core);
			if (target != null) {
				data.putUUID("cyrivan_fungal_crawler_target", target.getUUID());
				shareColonyHunterTarget(level, crawler, core, target);
			}
		}
		if (target != null) {
			setSoldierDormant(level, crawler, false);
			crawler.setTarget(target);
			crawler.setCrawlDestination(target.position());
			applyColonyHunterArchetypeBehavior(level, crawler, target, core);
			tryColonyHunterBreath(level, crawler, target);
			tryCrawlerContactAttack(crawler, target);
			return;
		}
		crawler.setTarget(null);
		Vec3 center = Vec3.atCenterOf(core);
		// Idle hunters sleep only within sqrt(10), about 3.2 blocks, of the core centre and while
		// touching fungal terrain. Otherwise they walk back.
		if (crawler.position().distanceToSqr(center) <= 10.0D && isTouchingFungalTerrain(crawler)) {
			setSoldierDormant(level, crawler, true);
		} else {
			setSoldierDormant(level, crawler, false);
			crawler.setCrawlDestination(center);
		}
	}

	private static LivingEntity findColonyHunterTarget(ServerLevel level, FungalCrawlerEntity crawler, BlockPos core) {
		double range = FungalSoldierAnatomy.directSensingRange(
				crawler.getCarrionAnatomy(), crawler.getAnatomyWounds());
		AABB search = crawler.getBoundingBox().inflate(
				range, Math.min(6.0D, range), range);
		LivingEntity nearest = null;
		double nearestDistance = Double.MAX_VALUE;
		List<LivingEntity> candidates = new ArrayList<>();
		// At most 24 candidates are collected, so the result is the nearest of those 24, not
		// always the nearest in the box.
		level.getEntities(EntityTypeTest.forClass(LivingEntity.class), search,
				living -> isColonyHunterPrey(level, living, core), candidates, 24);
		for (LivingEntity candidate : candidates) {
			double distance = candidate.distanceToSqr(crawler);
			if (distance < nearestDistance) {
				nearestDistance = distance;
				nearest = candidate;
			}
		}
		return nearest;
	}

	private static void applyColonyHunterArchetypeBehavior(ServerLevel level, FungalCrawlerEntity crawler,
			LivingEntity target, BlockPos core) {
		FungalSoldierAnatomy.Profile anatomy = crawler.getCarrionAnatomy();
		int wounds = crawler.getAnatomyWounds();
		switch (anatomy.archetype()) {
			case SKITTERER -> trySkittererLunge(level, crawler, target, anatomy, wounds);
			case STALKER -> guideStalkerFlank(crawler, target, anatomy, wounds);
			case BULWARK -> dragPreyTowardColony(crawler, target, core, anatomy, wounds);
			default -> {
			}
		}
	}

	private static void trySkittererLunge(ServerLevel level, FungalCrawlerEntity crawler,
			LivingEntity target, FungalSoldierAnatomy.Profile anatomy, int wounds) {
		// Lunges at most once every 34 ticks. The id * 11 phase keeps crawlers from lunging
		// together.
		if (Math.floorMod(crawler.tickCount + crawler.getId() * 11, 34) != 0) {
			return;
		}
		Vec3 toTarget = target.position().subtract(crawler.position());
		Vec3 horizontal = new Vec3(toTarget.x, 0.0D, toTarget.z);
		double distanceSq = horizontal.lengthSqr();
		// Horizontal distance must be between sqrt(5), about 2.2, and sqrt(72), about 8.5 blocks.
		if (distanceSq < 5.0D || distanceSq > 72.0D || !crawler.hasLineOfSight(target)) {
			return;
		}
		double lunge = FungalSoldierAnatomy.lungeStrength(anatomy, wounds);
		Vec3 impulse = horizontal.normalize().scale(lunge);
		crawler.setDeltaMovement(crawler.getDeltaMovement().add(impulse.x, 0.16D, impulse.z));
		// Marks the velocity change so it is sent to clients.
		crawler.hurtMarked = true;
		level.playSound(null, crawler.blockPosition(), SoundEvents.SPIDER_STEP,
				SoundSource.HOSTILE, 0.72F, 0.48F);
		GodEvents.broadcastServerParticles(level, ParticleTypes.MYCELIUM,
				crawler.getX(), crawler.getY() + 0.12D, crawler.getZ(),
				6, 0.28D, 0.06D, 0.28D, 0.0D);
	}

	private static void guideStalkerFlank(FungalCrawlerEntity crawler, LivingEntity target,
			FungalSoldierAnatomy.Profile anatomy, int wounds) {
		CompoundTag data = crawler.getPersistentData();
		long gameTime = crawler.level().getGameTime();
		// While the attack window is open or the crawler is within 1.5 blocks, steering stops so
		// the chase can close in.
		if (gameTime < data.getLong("cyrivan_stalker_attack_until") || crawler.distanceToSqr(target) <= 2.25D) {
			crawler.clearCrawlDestination();
			return;
		}
		Vec3 forward = target.getLookAngle().multiply(1.0D, 0.0D, 1.0D);
		// A target looking straight up or down has no usable facing, so the flank point is left
		// unchanged.
		if (forward.lengthSqr() < 1.0E-4D) {
			return;
		}
		forward = forward.normalize();
		Vec3 right = new Vec3(-forward.z, 0.0D, forward.x);
		// The low seed bit fixes which side a stalker always flanks from.
		double side = (crawler.getCarrionAssemblySeed() & 1L) == 0L ? -1.0D : 1.0D;
		double offset = FungalSoldierAnatomy.flankDistance(anatomy, wounds);
		// The point lies behind the target by 0.55 times the offset and to the side by the full
		// offset. An offset of 4 gives 2.2 blocks back and 4 across.
		Vec3 flank = target.position()
				.subtract(forward.scale(offset * 0.55D))
				.add(right.scale(offset * side));
		if (crawler.position().distanceToSqr(flank) <= 2.25D) {
			// Reaching the flank opens a 60-tick attack window.
			data.putLong("cyrivan_stalker_attack_until", gameTime + 60L);
			crawler.clearCrawlDestination();
			return;
		}
		crawler.setCrawlDestination(flank);
	}

	// Bulwarks within reach pull their prey horizontally toward the colony core every fourth tick.
	private static void dragPreyTowardColony(FungalCrawlerEntity crawler, LivingEntity target,
			BlockPos core, FungalSoldierAnatomy.Profile anatomy, int wounds) {
		// Reach is 2.2 blocks plus both half widths. Two mobs 0.6 wide give 2.8.
		double threshold = 2.2D + crawler.getBbWidth() * 0.5D + target.getBbWidth() * 0.5D;
		if (crawler.distanceToSqr(target) > threshold * threshold || crawler.tickCount % 4 != 0) {
			return;
		}
		Vec3 pullDirection = Vec3.atCenterOf(core).subtract(target.position()).multiply(1.0D, 0.0D, 1.0D);
		// Prey within 0.2 blocks of the core centre horizontally is not pulled, which avoids
		// normalizing a near-zero vector.
		if (pullDirection.lengthSqr() < 0.04D) {
			return;
		}
		Vec3 pull = pullDirection.normalize()
				.scale(FungalSoldierAnatomy.dragStrength(anatomy, wounds));
		target.setDeltaMovement(target.getDeltaMovement().add(pull.x, 0.015D, pull.z));
		target.hasImpulse = true;
	}

	// Wakes nearby idle colony hunters on fungal terrain and sends them after the same target.
	private static void shareColonyHunterTarget(ServerLevel level, FungalCrawlerEntity source,
			BlockPos core, LivingEntity target) {
		// Only a source on fungal terrain can signal. Allies that already chase a live target keep
		// it.
		if (!isTouchingFungalTerrain(source)) {
			return;
		}
		double range = source.getCarrionAnatomy().colonySignalRange();
		AABB area = source.getBoundingBox().inflate(range, 7.0D, range);
		boolean woke = false;
		for (FungalCrawlerEntity ally : level.getEntitiesOfClass(FungalCrawlerEntity.class, area,
				candidate -> candidate != source && candidate.isAlive()
						&& candidate.isAssembledCarrionMass()
						&& !FungalAlarmLogic.active(candidate)
						&& candidate.getPersistentData().getBoolean("cyrivan_fungal_colony_hunter")
						&& GodFungalLogic.belongsToColony(candidate, core)
						&& GodFungalLogic.isTouchingFungalTerrain(candidate))) {
			CompoundTag allyData = ally.getPersistentData();
			if (allyData.hasUUID("cyrivan_fungal_crawler_target")) {
				Entity current = level.getEntity(allyData.getUUID("cyrivan_fungal_crawler_target"));
				if (current instanceof LivingEntity living && living.isAlive()) {
					continue;
				}
			}
			allyData.putUUID("cyrivan_fungal_crawler_target", target.getUUID());
			setSoldierDormant(level, ally, false);
			ally.setTarget(target);
			ally.setCrawlDestination(target.position());
			woke = true;
		}
		// The particles play once per call, and only when at least one ally woke.
		if (woke) {
			GodEvents.broadcastServerParticles(level, ParticleTypes.MYCELIUM,
					source.getX(), source.getY() + 0.16D, source.getZ(),
					7, 0.48D, 0.08D, 0.48D, 0.0D);
		}
	}

	private static boolean isColonyHunterPrey(ServerLevel level, LivingEntity living, BlockPos core) {
		if (!living.isAlive() || isFungalCrawler(living) || GodFungalLogic.isFungalAlly(level, living)) {
			return false;
		}
		// Only monsters and players of a hostile faith count as prey. Players without an alignment
		// never do.
		if (!(living instanceof Monster) && !isOpposingFaithPlayer(level, living, GodType.FUNGAL)) {
			return false;
		}
		if (!FungalHabitatPolicy.mayHuntTarget(isInFungalDarkness(level, living.blockPosition()))) {
			return false;
		}
		int searchRange = FungalHabitatPolicy.hunterSearchRange(
				FungalBiomassBlockEntity.colonyExpansionRadius(),
				isInFungalDarkness(level, core));
		// Long arithmetic keeps the squared horizontal distance from overflowing int.
		long dx = living.blockPosition().getX() - core.getX();
		long dz = living.blockPosition().getZ() - core.getZ();
		return dx * dx + dz * dz <= (long) searchRange * searchRange;
	}

	private static boolean isOpposingFaithPlayer(ServerLevel level, LivingEntity living, GodType godType) {
		if (!(living instanceof ServerPlayer player) || player.isCreative() || player.isSpectator()) {
			return false;
		}
		CyriVanSavedData.DivineAlignment alignment = CyriVanSavedData.get(level)
				.getAlignment(player.getUUID())
				.orElse(null);
		return alignment != null && godType.isHostileTo(alignment.godType());
	}

	// Short-range spore breath that infects the target when no block is in the way.
	private static void tryColonyHunterBreath(ServerLevel level, FungalCrawlerEntity crawler,
			LivingEntity target) {
		// Breathes at most every 40 ticks, phased by id, and only between 1.1 and 6.5 blocks.
		if (Math.floorMod(crawler.tickCount + crawler.getId() * 7, 40) != 0) {
			return;
		}
		Vec3 origin = crawler.position().add(0.0D, crawler.getBbHeight() * 0.58D, 0.0D);
		Vec3 end = target.position().add(0.0D, target.getBbHeight() * 0.50D, 0.0D);
		Vec3 offset = end.subtract(origin);
		double distance = offset.length();
		if (distance < 1.1D || distance > 6.5D) {
			return;
		}
		HitResult herb = level.clip(new ClipContext(origin, end, ClipContext.Block.COLLIDER,
				ClipContext.Fluid.NONE, crawler));
		// A block hit counts as cover only if it is clearly closer than the target point. The 0.2
		// margin ignores hits at the target itself.
		if (herb.getType() == HitResult.Type.BLOCK && herb.getLocation().distanceToSqr(origin) + 0.2D
				< end.distanceToSqr(origin)) {
			return;
		}
		Vec3 direction = offset.normalize();
		emitColonyHunterSporeBreath(level, origin, direction, distance);
		infectFromColonyHunterBreath(level, target);
		level.playSound(null, crawler.blockPosition(), SoundEvents.FUNGUS_PLACE,
				SoundSource.HOSTILE, 0.62F, 0.42F);
	}

	/**
	 * The extra 600 exposure applies even when breath infection is skipped for a protected or
	 * allied target.
	 */
	public static void infectFromSporePod(ServerLevel level, LivingEntity target) {
		infectFromColonyHunterBreath(level, target);
		FungalInfectionGrowthLogic.expose(target, 600);
	}

	public static void recycleDespawnedInfected(Mob mob) {
		// Runs only on the server and never recycles crawlers.
		if (!(mob.level() instanceof ServerLevel level) || mob instanceof FungalCrawlerEntity || isFungalCrawler(mob)) {
			return;
		}
		int biomass = calculateDominanceBiomass(level, mob);
		placeBiomassStore(level, mob.blockPosition(), biomass, mob);
	}

	private static void infectFromColonyHunterBreath(ServerLevel level, LivingEntity target) {
		if (FungalInfectionGrowthLogic.protectedFromExposure(target)) {
			return;
		}
		if (isFungalAlly(level, target) || target.isDeadOrDying()) {
			return;
		}
		CompoundTag targetData = target.getPersistentData();
		// The expiry tag and the effect use the same duration.
		targetData.putBoolean("cyrivan_fungal_infection_environment", true);
		targetData.putLong("cyrivan_fungal_infection_expires_at", level.getGameTime() + infectionDurationTicks());
		target.addEffect(new MobEffectInstance(GodEffects.FUNGAL_INFECTION,
				infectionDurationTicks(), 0, true, true, true));
		FungalInfectionPenalties.apply(target, infectionDurationTicks());
		FungalInfectionGrowthLogic.expose(target, 150);
	}

	private static void emitColonyHunterSporeBreath(ServerLevel level, Vec3 origin, Vec3 direction,
			double distance) {
		// Four puffs sit at 1/4, 2/4, 3/4 and the full distance. Spread grows from 0.14 to 0.32.
		for (int index = 1; index <= 4; index++) {
			Vec3 point = origin.add(direction.scale(distance * index / 4.0D));
			double spread = 0.08D + index * 0.06D;
			GodEvents.broadcastServerParticles(level, ParticleTypes.SPORE_BLOSSOM_AIR,
					point.x, point.y, point.z, 3,
					spread, spread * 0.55D, spread, 0.0D);
		}
	}

	// Guardians stay by their colony core, chase only targets within guardian range of it,
	// and go dormant once back at their post on fungal terrain.
	private static void tickBiomassGuardian(ServerLevel level, FungalCrawlerEntity crawler, CompoundTag data) {
		BlockPos core = getCachedColonyCore(level, crawler, data);
		if (core == null) {
			crawler.clearCrawlDestination();
			return;
		}
		// Guardians never search for new targets here. They only keep a stored target while it
		// stays within guardian range of the core.
		LivingEntity target = null;
		if (data.hasUUID("cyrivan_fungal_crawler_target")) {
			Entity candidate = level.getEntity(data.getUUID("cyrivan_fungal_crawler_target"));
			if (candidate instanceof LivingEntity living && living.isAlive()
					&& living.position().distanceToSqr(Vec3.atCenterOf(core))
					<= biomassGuardianRange() * biomassGuardianRange()) {
				target = living;
			} else {
				data.remove("cyrivan_fungal_crawler_target");
				crawler.setTarget(null);
			}
		}
		if (target != null) {
			setSoldierDormant(level, crawler, false);
			crawler.setTarget(target);
			crawler.setCrawlDestination(target.position());
			tryCrawlerContactAttack(crawler, target);
			return;
		}
		crawler.setTarget(null);
		// id % 3 and id / 3 % 3 place guardians on a 3x3 grid around the core, 0.7 blocks apart.
		Vec3 perimeter = Vec3.atCenterOf(core).add((crawler.getId() % 3 - 1) * 0.7D, 0.0D,
				(crawler.getId() / 3 % 3 - 1) * 0.7D);
		// Sleeps within 2 blocks of its grid spot on fungal terrain.
		if (crawler.position().distanceToSqr(perimeter) <= 4.0D && isTouchingFungalTerrain(crawler)) {
			setSoldierDormant(level, crawler, true);
		} else {
			setSoldierDormant(level, crawler, false);
			crawler.setCrawlDestination(perimeter);
		}
	}

	private static void setSoldierDormant(ServerLevel level, FungalCrawlerEntity crawler, boolean dormant) {
		// Does nothing when the state is unchanged, so the wake effects play only on the
		// transition.
		if (crawler.isDormant() == dormant) {
			return;
		}
		crawler.setDormant(dormant);
		if (!dormant) {
			// Waking up is announced with a quiet shriek and mycelium particles.
			level.playSound(null, crawler.blockPosition(), SoundEvents.SCULK_SHRIEKER_SHRIEK,
					SoundSource.HOSTILE, 0.34F, 0.52F);
			GodEvents.broadcastServerParticles(level, ParticleTypes.MYCELIUM,
					crawler.getX(), crawler.getY() + 0.18D, crawler.getZ(),
					10, 0.42D, 0.12D, 0.42D, 0.0D);
		}
	}

	private static void tryRepairColonySoldier(ServerLevel level, FungalCrawlerEntity crawler, CompoundTag data) {
		// Repair needs missing health, a wound, fungal terrain, and 60 ticks since the last wound.
		if (!crawler.isAssembledCarrionMass() || crawler.getHealth() >= crawler.getMaxHealth() - 0.5F
				|| crawler.getAnatomyWounds() <= 0
				|| !isTouchingFungalTerrain(crawler)
				|| level.getGameTime() - data.getLong("cyrivan_fungal_last_anatomy_wound_tick") < 60L) {
			return;
		}
		BlockPos core = getCachedColonyCore(level, crawler, data);
		if (core == null || !(level.getBlockEntity(core) instanceof FungalBiomassBlockEntity reserve)) {
			return;
		}
		// One mass per 5 missing health, rounded up and clamped to 1 to 4. For example, 12 missing
		// gives ceil(2.4) = 3.
		int maximumRepairMass = Mth.clamp(Mth.ceil((crawler.getMaxHealth() - crawler.getHealth()) / 5.0F), 1, 4);
		CyriVanSavedData.FungalCarrionBundle bundle = reserve.consumeCarrionBundle(maximumRepairMass);
		if (bundle.empty()) {
			return;
		}
		int mass = bundle.mass();
		if (!reserve.consumeMilitaryBiomass(mass)) {
			// If military biomass cannot pay, the bundle goes back to stock, so the reserve loses
			// nothing.
			reserve.addCarrionStock(bundle);
			return;
		}
		// Health is captured before the attribute update, since max health may change with mass.
		float previousHealth = crawler.getHealth();
		CyriVanSavedData.FungalCarrionParts reserveBodyParts = bundle.parts();
		crawler.setCarrionMass(Mth.clamp(crawler.getCarrionMass() + mass, 8, 256));
		crawler.setCarrionAssembly(crawler.getCarrionTiny() + reserveBodyParts.tiny(),
				crawler.getCarrionSmall() + reserveBodyParts.small(),
				crawler.getCarrionMedium() + reserveBodyParts.medium(),
				crawler.getCarrionLarge() + reserveBodyParts.large(),
				crawler.getCarrionHeavy() + reserveBodyParts.heavy());
		crawler.setCarrionFragments(mergeCarrionAssemblyFragments(crawler.getCarrionFragments(), bundle.fragments()));
		crawler.reshapeCarrionAssemblyWith(core.asLong() ^ level.getGameTime());
		data.putInt("cyrivan_fungal_crawler_biomass", crawler.getCarrionMass());
		updateCarrionMassAttributes(crawler, crawler.getCarrionMass(), false);
		// Heals 2.25 per mass, capped at the new max. Three mass heal 6.75.
		crawler.setHealth(Math.min(crawler.getMaxHealth(), previousHealth + mass * 2.25F));
		crawler.repairAnatomyWound();
		level.playSound(null, crawler.blockPosition(), SoundEvents.SCULK_BLOCK_SPREAD,
				SoundSource.HOSTILE, 0.46F, 0.62F);
		GodEvents.broadcastServerParticles(level, ParticleTypes.SPORE_BLOSSOM_AIR,
				crawler.getX(), crawler.getY() + crawler.getBbHeight() * 0.45D, crawler.getZ(),
				7, 0.28D, 0.22D, 0.28D, 0.0D);
	}
}
