package com.cyrivan.game.fungal;
import com.cyrivan.data.CyriVanSavedData;
import com.cyrivan.game.GodEvents;
import com.cyrivan.game.fungal.soldier.FungalCrawlerLifecyclePolicy;
import com.cyrivan.game.fungal.soldier.FungalMeleePolicy;
import com.cyrivan.game.player.GodPlayerStateLogic;
import com.cyrivan.world.block.entity.fungal.FungalBiomassBlockEntity;
import com.cyrivan.world.entity.fungal.FungalCrawlerEntity;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class GodFungalLogic {

	private static void trySeverDamagedAnatomy(ServerLevel level, FungalCrawlerEntity crawler, CompoundTag tag) {
		// No wound is taken while the recorded wounds already meet the count the current health
		// requires.
		if (crawler.woundsRequiredByHealth() <= crawler.getAnatomyWounds()) {
			return;
		}
		float healthBeforeWound = crawler.getHealth();
		CyriVanSavedData.FungalCarrionBundle severed = crawler.severCarrionPart();
		// When nothing could be severed, no wound is recorded and nothing else changes.
		if (severed.empty()) {
			return;
		}
		crawler.recordAnatomyWound();
		tag.putLong("cyrivan_fungal_last_anatomy_wound_tick", level.getGameTime());
		tag.putInt("cyrivan_fungal_crawler_biomass", crawler.getCarrionMass());
		updateCarrionMassAttributes(crawler, crawler.getCarrionMass(), false);
		// Health is read before severing. If the attribute update changes max health, the crawler
		// keeps its earlier health, capped at the new maximum.
		crawler.setHealth(Math.min(healthBeforeWound, crawler.getMaxHealth()));
		BlockPos corePos = getCachedColonyCore(level, crawler, tag);
		if (corePos != null && level.getBlockEntity(corePos) instanceof FungalBiomassBlockEntity core) {
			// The severed part goes back into the colony core's carrion stock.
			core.addCarrionStock(severed);
			sendBiomassCarrierVisual(level, crawler.position().add(0.0, 0.2, 0.0),
					Vec3.atCenterOf(corePos), severed.mass());
		}
		level.playSound(null, crawler.blockPosition(), SoundEvents.FUNGUS_BREAK,
				SoundSource.HOSTILE, 0.72F, 0.48F);
		GodEvents.broadcastServerParticles(level, ParticleTypes.MYCELIUM,
				crawler.getX(), crawler.getY() + crawler.getBbHeight() * 0.45D, crawler.getZ(),
				9, 0.34D, 0.25D, 0.34D, 0.02D);
	}

	private static LivingEntity findCarrionMassTarget(ServerLevel level, FungalCrawlerEntity crawler,
			CompoundTag tag) {
		// Only the owning player is excluded. Other players, or all players for an unowned
		// crawler, stay valid targets.
		UUID ownerId = tag.hasUUID("cyrivan_fungal_crawler_owner") ? tag.getUUID("cyrivan_fungal_crawler_owner") : null;
		AABB area = crawler.getBoundingBox().inflate(12.0D, 5.0D, 12.0D);
		LivingEntity best = null;
		double bestDistance = Double.MAX_VALUE;
		for (LivingEntity candidate : level.getEntitiesOfClass(LivingEntity.class, area,
				living -> living.isAlive()
						&& living != crawler
						&& !isFungalAlly(level, living)
						&& (ownerId == null || !(living instanceof ServerPlayer player)
								|| !player.getUUID().equals(ownerId)))) {
			double distance = candidate.distanceToSqr(crawler);
			if (distance < bestDistance) {
				bestDistance = distance;
				best = candidate;
			}
		}
		return best;
	}

	private static void mergeNearbyCarrionMasses(ServerLevel level, FungalCrawlerEntity crawler, CompoundTag tag) {
		UUID ownerId = tag.hasUUID("cyrivan_fungal_crawler_owner") ? tag.getUUID("cyrivan_fungal_crawler_owner") : null;
		// The 1.35-block inflation limits merging to near-touching masses. Guardian status must
		// match.
		for (FungalCrawlerEntity other : level.getEntitiesOfClass(FungalCrawlerEntity.class,
				crawler.getBoundingBox().inflate(1.35D),
				sibling -> sibling != crawler
						&& sibling.isAlive()
						&& sibling.isAssembledCarrionMass()
						&& !FungalHunterHaulingLogic.busy(sibling)
						&& sibling.isBiomassGuardian() == crawler.isBiomassGuardian())) {
			CompoundTag otherTag = other.getPersistentData();
			// Soldiers merge only with the same saved home. Two crawlers with no saved home
			// compare equal, since both give Optional.empty().
			if (isRetiringSoldier(other)
					|| tag.getBoolean("cyrivan_fungal_colony_hunter") != otherTag.getBoolean("cyrivan_fungal_colony_hunter")
					|| (isColonySoldier(crawler, tag) && !getSavedSoldierHome(tag).equals(getSavedSoldierHome(otherTag)))) {
				continue;
			}
			UUID otherOwner = otherTag.hasUUID("cyrivan_fungal_crawler_owner")
					? otherTag.getUUID("cyrivan_fungal_crawler_owner") : null;
			// Owners must match: either the same UUID or both unowned. An owned mass never absorbs
			// an unowned one, or the reverse.
			if (!(ownerId != null && ownerId.equals(otherOwner))
					&& !(ownerId == null && otherOwner == null)) {
				continue;
			}
			// Only the crawler with the lower entity id absorbs the other. When both members of a
			// pair run this in the same tick, they merge once, not twice.
			if (crawler.getId() > other.getId()) {
				continue;
			}
			// The merged mass is clamped to 8..256, and any excess is lost. For example, 200 + 100
			// gives 256.
			int combined = Mth.clamp(crawler.getCarrionMass() + other.getCarrionMass(),
					8, 256);
			// The costs are summed as a long and capped at Integer.MAX_VALUE so the sum cannot
			// wrap. A zero total leaves the key unset, so soldierMilitaryCost falls back to the
			// role default.
			int militaryCost = (int) Math.min(Integer.MAX_VALUE,
					(long) soldierMilitaryCost(crawler, tag) + soldierMilitaryCost(other, otherTag));
			if (militaryCost > 0) {
				tag.putInt("cyrivan_fungal_soldier_military_cost", militaryCost);
			}
			crawler.setCarrionMass(combined);
			crawler.setCarrionAssembly(crawler.getCarrionTiny() + other.getCarrionTiny(),
					crawler.getCarrionSmall() + other.getCarrionSmall(),
					crawler.getCarrionMedium() + other.getCarrionMedium(),
					crawler.getCarrionLarge() + other.getCarrionLarge(),
					crawler.getCarrionHeavy() + other.getCarrionHeavy());
			List<CyriVanSavedData.FungalCarrionFragment> mergedFragments =
					mergeCarrionAssemblyFragments(crawler.getCarrionFragments(), other.getCarrionFragments());
			crawler.setCarrionFragments(mergedFragments);
			crawler.reshapeCarrionAssemblyWith(other.getCarrionAssemblySeed());
			tag.putInt("cyrivan_fungal_crawler_biomass", combined);
			// The merged mass keeps the later of the two collapse times.
			tag.putLong("cyrivan_fungal_crawler_collapse_at",
					Math.max(tag.getLong("cyrivan_fungal_crawler_collapse_at"),
							otherTag.getLong("cyrivan_fungal_crawler_collapse_at")));
			updateCarrionMassAttributes(crawler, combined, false);
			other.discard();
			level.playSound(null, crawler.blockPosition(), SoundEvents.SCULK_BLOCK_SPREAD,
					SoundSource.HOSTILE, 0.55F, 0.35F);
			// At most one merge happens per call.
			break;
		}
	}

	// Interleaves both fragment lists, taking the existing fragment before the
	// absorbed one at each index.
	private static List<CyriVanSavedData.FungalCarrionFragment> mergeCarrionAssemblyFragments(
			List<CyriVanSavedData.FungalCarrionFragment> existing,
			List<CyriVanSavedData.FungalCarrionFragment> absorbed) {
		List<CyriVanSavedData.FungalCarrionFragment> merged = new ArrayList<>();
		// For example, existing [a, b, c] and absorbed [x] give a, x, b, c.
		int size = Math.max(existing.size(), absorbed.size());
		for (int index = 0; index < size; index++) {
			if (index < existing.size()) {
				CyriVanSavedData.addCarrionFragments(merged, List.of(existing.get(index)));
			}
			if (index < absorbed.size()) {
				CyriVanSavedData.addCarrionFragments(merged, List.of(absorbed.get(index)));
			}
		}
		return merged;
	}

	private static void guideCrawlerToColony(ServerLevel level, Mob crawler, CompoundTag tag) {
		BlockPos colonyPos = getCachedColonyCore(level, crawler, tag);
		// On a cache miss, the search runs only every 20th tick to spread the cost.
		if (colonyPos == null && crawler.tickCount % 20 == 0) {
			colonyPos = findNearestColonyCore(level, crawler.blockPosition(), 24);
			cacheColonyCore(tag, colonyPos);
		}
		BlockPos settlePos = getCachedCrawlerSettleTarget(level, crawler, tag, colonyPos);
		if (settlePos == null && crawler.tickCount % 20 == 0) {
			settlePos = findCrawlerSettleTarget(level, crawler.blockPosition(), colonyPos);
			cacheCrawlerSettleTarget(tag, settlePos);
		}
		if (settlePos == null) {
			settlePos = colonyPos;
		}
		// With neither a settle target nor a colony, roam toward fungal terrain.
		if (settlePos == null) {
			guideOrphanCrawlerAlongFungalTerrain(level, crawler);
			return;
		}
		Vec3 destination = Vec3.atCenterOf(settlePos);
		// Reaching the core needs 1.8 blocks and other settle targets need 2.15. Both are compared
		// squared.
		double settleDistance = settlePos.equals(colonyPos) ? 1.8D : 2.15D;
		if (crawler.position().distanceToSqr(destination) <= settleDistance * settleDistance) {
			// The crawler is removed only after feeding succeeds. Otherwise, feeding is retried
			// once the retry time passes.
			if (feedCrawlerToTerritory(level, crawler, colonyPos, settlePos)) {
				crawler.discard();
			}
			return;
		}
		if (crawler instanceof FungalCrawlerEntity fungalCrawler) {
			fungalCrawler.setCrawlDestination(destination);
		}
	}

	private static void guideOrphanCrawlerAlongFungalTerrain(ServerLevel level, Mob crawler) {
		if (crawler instanceof FungalCrawlerEntity fungalCrawler) {
			BlockPos nearest = findNearestFungalTerrain(level, crawler.blockPosition(), 24);
			// Terrain within 2 blocks counts as reached, so the crawler wanders instead.
			if (nearest != null && crawler.blockPosition().distSqr(nearest) > 4.0D) {
				fungalCrawler.setCrawlDestination(Vec3.atCenterOf(nearest));
				return;
			}
			// No terrain further away: wander a few blocks roughly ahead.
			float yaw = crawler.getYRot() + (crawler.getRandom().nextFloat() - 0.5F) * 70.0F;
			Vec3 wander = Vec3.directionFromRotation(0.0F, yaw).scale(5.0D);
			fungalCrawler.setCrawlDestination(crawler.position().add(wander));
		}
	}

	private static boolean settleUnobservedCrawler(ServerLevel level, Mob crawler, CompoundTag tag) {
		// Unlike guideCrawlerToColony, searches here are not limited to every 20th tick; only the
		// retry time gates them.
		if (level.getGameTime() < tag.getLong("cyrivan_fungal_crawler_settle_retry_at")) {
			return false;
		}
		BlockPos colonyPos = getCachedColonyCore(level, crawler, tag);
		if (colonyPos == null) {
			colonyPos = findNearestColonyCore(level, crawler.blockPosition(), 24);
			cacheColonyCore(tag, colonyPos);
		}
		BlockPos settlePos = getCachedCrawlerSettleTarget(level, crawler, tag, colonyPos);
		if (settlePos == null) {
			settlePos = findCrawlerSettleTarget(level, crawler.blockPosition(), colonyPos);
		}
		return feedCrawlerToTerritory(level, crawler, colonyPos,
				settlePos != null ? settlePos : crawler.blockPosition());
	}

	private static boolean reabsorbUnobservedColonyAgent(ServerLevel level, FungalCrawlerEntity crawler,
			CompoundTag tag) {
		boolean guardian = crawler.isBiomassGuardian() || tag.getBoolean("cyrivan_fungal_biomass_guardian");
		boolean hunter = tag.getBoolean("cyrivan_fungal_colony_hunter");
		// This reads as (neither guardian nor hunter) or a player nearby.
		if (!guardian && !hunter || hasNearbyActivePlayer(level, crawler.position())) {
			return false;
		}
		// Hunters that are still working are not reabsorbed.
		if (hunter && hunterActivelyWorking(level, crawler, tag)) {
			return false;
		}
		retireColonySoldier(level, crawler, tag);
		return true;
	}

	private static boolean isColonySoldier(FungalCrawlerEntity crawler, CompoundTag tag) {
		return crawler.isBiomassGuardian()
				|| tag.getBoolean("cyrivan_fungal_biomass_guardian")
				|| tag.getBoolean("cyrivan_fungal_colony_hunter");
	}

	private static int soldierMilitaryCost(FungalCrawlerEntity crawler, CompoundTag tag) {
		// An explicit cost is clamped to at least 0. Otherwise guardians use
		// biomassGuardianCost(), hunters 8, and all others 0.
		return tag.contains("cyrivan_fungal_soldier_military_cost")
				? Math.max(0, tag.getInt("cyrivan_fungal_soldier_military_cost"))
				: crawler.isBiomassGuardian() || tag.getBoolean("cyrivan_fungal_biomass_guardian")
				? biomassGuardianCost()
				: tag.getBoolean("cyrivan_fungal_colony_hunter") ? 8 : 0;
	}

	public static boolean isRetiringSoldier(FungalCrawlerEntity crawler) {
		return crawler.getPersistentData().getBoolean("cyrivan_fungal_soldier_retiring");
	}

	/**
	 * All three coordinates must be present, or there is no home.
	 */
	private static Optional<BlockPos> getSavedSoldierHome(CompoundTag tag) {
		return tag.contains("cyrivan_fungal_crawler_colony_x")
				&& tag.contains("cyrivan_fungal_crawler_colony_y")
				&& tag.contains("cyrivan_fungal_crawler_colony_z")
				? Optional.of(new BlockPos(
						tag.getInt("cyrivan_fungal_crawler_colony_x"),
						tag.getInt("cyrivan_fungal_crawler_colony_y"),
						tag.getInt("cyrivan_fungal_crawler_colony_z")))
				: Optional.empty();
	}

	private static void retireColonySoldier(ServerLevel level, FungalCrawlerEntity crawler, CompoundTag tag) {
		// This also runs again when a retiring soldier is no longer dormant, so the freeze is
		// reapplied.
		if (!isRetiringSoldier(crawler) || !crawler.isDormant()) {
			// Freeze the soldier and drop every task it still holds.
			tag.putBoolean("cyrivan_fungal_soldier_retiring", true);
			FungalHunterHaulingLogic.releaseForRetirement(level, crawler);
			crawler.setDormant(true);
			crawler.getNavigation().stop();
			tag.remove("cyrivan_fungal_crawler_target");
			FungalAlarmLogic.cancel(crawler);
			FungalHiveHuntLogic.cancel(crawler);
		}
		if (level.getGameTime() < tag.getLong("cyrivan_fungal_soldier_return_at")) {
			return;
		}
		// Return attempts are spaced 100 ticks apart, whether or not they succeed.
		tag.putLong("cyrivan_fungal_soldier_return_at", level.getGameTime() + 100L);
		BlockPos corePos = getCachedColonyCore(level, crawler, tag);
		// The saved home coordinates exist but the core cannot be resolved now. The soldier waits
		// and retries instead of attaching to another core.
		if (corePos == null && tag.contains("cyrivan_fungal_crawler_colony_x")) {
			// The saved home is not available right now; wait for it.
			return;
		}
		if (corePos == null) {
			// Without a saved home, attach to the nearest indexed colony core.
			corePos = FungalColonyCoreIndex.nearby(level, crawler.blockPosition(), 24).stream()
					.min(Comparator.comparingDouble(pos -> pos.distSqr(crawler.blockPosition())))
					.orElse(null);
			cacheColonyCore(tag, corePos);
		}
		// The core is read only when its chunk is loaded. Otherwise the soldier retries after 100
		// ticks.
		if (corePos != null
				&& level.isLoaded(corePos)
				&& level.getBlockEntity(corePos) instanceof FungalBiomassBlockEntity core) {
			CyriVanSavedData.FungalCarrionBundle body = new CyriVanSavedData.FungalCarrionBundle(
					new CyriVanSavedData.FungalCarrionParts(
							crawler.getCarrionTiny(), crawler.getCarrionSmall(),
							crawler.getCarrionMedium(), crawler.getCarrionLarge(),
							crawler.getCarrionHeavy()),
					crawler.getCarrionFragments());
			if (!core.tryReabsorbSoldier(soldierMilitaryCost(crawler, tag), body)) {
				// The core refused the soldier, so it stays alive.
				return;
			}
			// The collapsed flag is set before discard. If collapseCrawler later runs for this
			// entity, it returns early and deposits nothing more.
			tag.putBoolean("cyrivan_fungal_crawler_collapsed", true);
			crawler.discard();
			return;
		}
	}

	private static boolean hasNearbyActivePlayer(ServerLevel level, Vec3 position) {
		double distanceSqr = fungalActivePlayerRange() * fungalActivePlayerRange();
		for (ServerPlayer player : level.players()) {
			if (player.isAlive() && !player.isSpectator() && player.position().distanceToSqr(position) <= distanceSqr) {
				return true;
			}
		}
		return false;
	}

	private static boolean shouldCheckAgentVisibility(Entity entity) {
		// The entity id offsets the phase, so agents check once every 20 ticks but not all in the
		// same tick.
		return Math.floorMod(entity.tickCount + entity.getId(), 20) == 0;
	}

	private static void tryCrawlerContactAttack(Mob crawler, LivingEntity target) {
		// Contact strikes happen at most once every 18 ticks.
		if (crawler.tickCount % 18 != 0) {
			return;
		}
		if (target.isAlive() && FungalMeleePolicy.inReach(
				crawler.getBoundingBox(), target.getBoundingBox())) {
			// No strikes through solid blocks.
			if (!crawler.hasLineOfSight(target) && !hasClearCrawlerContact(crawler, target)) {
				return;
			}
			if (crawler.doHurtTarget(target)) {
				// Pull the target slightly toward the crawler.
				Vec3 drag = crawler.position().subtract(target.position())
						.multiply(0.12D, 0.0D, 0.12D);
				target.setDeltaMovement(target.getDeltaMovement().add(drag.x, 0.03D, drag.z));
				target.hasImpulse = true;
			}
		}
	}

	private static boolean hasClearCrawlerContact(Mob crawler, LivingEntity target) {
		Vec3 from = FungalMeleePolicy.contactPoint(crawler.getBoundingBox().deflate(0.01D),
				target.getBoundingBox().getCenter());
		Vec3 to = FungalMeleePolicy.contactPoint(target.getBoundingBox().deflate(0.01D),
				crawler.getBoundingBox().getCenter());
		// If any chunk along the ray is not loaded, contact counts as blocked and no clip is run.
		if (!crawler.level().hasChunksAt(BlockPos.containing(Math.min(from.x, to.x), Math.min(from.y, to.y),
				Math.min(from.z, to.z)),
				BlockPos.containing(Math.max(from.x, to.x), Math.max(from.y, to.y), Math.max(from.z, to.z)))) {
			return false;
		}
		// Only block colliders stop the ray; fluids are ignored. MISS means nothing solid lies
		// between the two bodies.
		return crawler.level().clip(new ClipContext(from, to,
				ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, crawler)).getType() == HitResult.Type.MISS;
	}

	private static void collapseCrawler(ServerLevel level, LivingEntity crawler) {
		CompoundTag tag = crawler.getPersistentData();
		// The flag makes collapse run only once per entity.
		if (tag.getBoolean("cyrivan_fungal_crawler_collapsed")) {
			return;
		}
		tag.putBoolean("cyrivan_fungal_crawler_collapsed", true);
		UUID ownerId = tag.hasUUID("cyrivan_fungal_crawler_owner")
				? tag.getUUID("cyrivan_fungal_crawler_owner") : null;
		// Stored biomass is treated as at least 1, even when the key is missing.
		int biomass = Math.max(1, tag.getInt("cyrivan_fungal_crawler_biomass"));
		// Guardians return half their biomass, at least 1, to the core's military stock. They pay
		// no owner and place no colony. For example, 9 gives 4 and 1 gives 1.
		if (tag.getBoolean("cyrivan_fungal_biomass_guardian")) {
			BlockPos corePos = crawler instanceof Mob mob
					? getCachedColonyCore(level, mob, tag) : null;
			if (corePos != null
					&& level.getBlockEntity(corePos) instanceof FungalBiomassBlockEntity core) {
				int transferred = core.addMilitaryBiomass(Math.max(1, biomass / 2));
				sendBiomassCarrierVisual(level, crawler.position(), Vec3.atCenterOf(corePos), transferred);
			}
			GodEvents.broadcastServerParticles(level, ParticleTypes.MYCELIUM,
					crawler.getX(), crawler.getY() + 0.2D, crawler.getZ(), 10, 0.35D, 0.16D, 0.35D, 0.0D);
			return;
		}
		if (ownerId != null) {
			CyriVanSavedData data = CyriVanSavedData.get(level);
			ServerPlayer owner = level.getServer().getPlayerList().getPlayer(ownerId);
			if (owner != null) {
				// An owner who is offline receives no share.
				addPlayerBiomass(owner, Math.max(1, biomass / 2));
				GodPlayerStateLogic.syncHud(owner, data);
			}
		}
		placeOrFeedColony(level, crawler.blockPosition(), biomass, crawler);
		GodEvents.broadcastServerParticles(level, ParticleTypes.MYCELIUM,
				crawler.getX(), crawler.getY() + 0.2D, crawler.getZ(), 16, 0.5D, 0.2D, 0.5D, 0.0D);
	}

	/**
	 * Deposits the crawler's biomass as a store near the settle position, first founding
	 * a colony core when none is known nearby. Returns true once the crawler has collapsed.
	 */
	private static boolean feedCrawlerToTerritory(ServerLevel level, Mob crawler, BlockPos colonyPos,
			BlockPos settlePos) {
		CompoundTag tag = crawler.getPersistentData();
		if (tag.getBoolean("cyrivan_fungal_crawler_collapsed")) {
			return true;
		}
		if (level.getGameTime() < tag.getLong("cyrivan_fungal_crawler_settle_retry_at")) {
			return false;
		}
		// The retry time is set before the attempt, so a failed placement waits 100 ticks before
		// trying again.
		tag.putLong("cyrivan_fungal_crawler_settle_retry_at", level.getGameTime() + 100L);
		// A missing or distant settle target falls back to the crawler's own position.
		if (settlePos == null || crawler.blockPosition().distSqr(settlePos) > 9.0D) {
			settlePos = crawler.blockPosition();
		}
		int biomass = Math.max(1, tag.getInt("cyrivan_fungal_crawler_biomass"));
		if (colonyPos == null) {
			// The colony is already claimed but not available, so no store is placed and no new
			// core is founded.
			if (tag.contains("cyrivan_fungal_crawler_colony_x")) {
				// A colony is already claimed but not available; do not settle or found.
				return false;
			}
			colonyPos = findNearestColonyCore(level, crawler.blockPosition(), 24);
			if (colonyPos == null) {
				int cost = FungalCrawlerLifecyclePolicy.foundingCost(biomass);
				if (cost > 0) {
					colonyPos = placeColonyCore(level, settlePos, cost, crawler);
				}
				// The founding cost is deducted only when a core was actually placed.
				if (colonyPos != null) {
					biomass -= cost;
					tag.putInt("cyrivan_fungal_crawler_biomass", biomass);
				}
			}
			cacheColonyCore(tag, colonyPos);
		}
		// A settle target not connected to the colony is replaced by the crawler's own position.
		if (colonyPos != null && !isConnectedCrawlerSettleTarget(level, settlePos, colonyPos, false)) {
			settlePos = crawler.blockPosition();
		}
		boolean placed = settlePos != null && placeBiomassStore(level, settlePos, biomass, crawler);
		// The second attempt runs only when the first used a different position.
		if (!placed && (settlePos == null || !settlePos.equals(crawler.blockPosition()))) {
			placed = placeBiomassStore(level, crawler.blockPosition(), biomass, crawler);
		}
		if (!placed) {
			return false;
		}
		tag.putBoolean("cyrivan_fungal_crawler_collapsed", true);
		GodEvents.broadcastServerParticles(level, ParticleTypes.MYCELIUM,
				crawler.getX(), crawler.getY() + 0.2D, crawler.getZ(), 12, 0.4D, 0.18D, 0.4D, 0.0D);
		return true;
	}
}
