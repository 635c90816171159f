package com.cyrivan.game.fungal;
import com.cyrivan.data.DivineRole;
import com.cyrivan.data.CyriVanSavedData;
import com.cyrivan.game.GodEvents;
import com.cyrivan.game.alignment.GodType;
import com.cyrivan.game.player.form.GodPlayerFormController;
import com.cyrivan.game.player.form.PlayerFormSnapshot;
import com.cyrivan.game.support.GodSupportLogic;
import com.cyrivan.game.world.GodChurchLogic;
import com.cyrivan.network.CyriVanNetwork;
import com.cyrivan.network.fungal.FungalMantleSyncPacket;
import com.cyrivan.registry.GodBlocks;
import com.cyrivan.registry.GodEffects;
import com.cyrivan.registry.GodItems;
import com.cyrivan.world.block.entity.fungal.FungalBiomassBlockEntity;
import com.cyrivan.world.entity.fungal.TorchBreakerEntity;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class GodFungalLogic {
	private static final BlockPos[] FUNGAL_TREE_TOUCHING_OFFSETS = createTouchingOffsets();

	private static void clearCarrionMantle(ServerPlayer player) {
		CompoundTag persistentData = player.getPersistentData();
		boolean active = persistentData.getBoolean("cyrivan_fungal_mantle_active");
		// Captured before any key is removed, so the form transition sees the mantle as it was.
		// The forced sync then reads the cleared keys and sends an inactive packet with zeroed
		// fields.
		PlayerFormSnapshot formSnapshot = GodPlayerFormController.capture(player);
		persistentData.remove("cyrivan_fungal_mantle_active");
		persistentData.remove("cyrivan_fungal_mantle_mass");
		persistentData.remove("cyrivan_fungal_mantle_charging");
		persistentData.remove("cyrivan_fungal_mantle_charge_ticks");
		persistentData.remove("cyrivan_fungal_mantle_seed");
		persistentData.remove("cyrivan_fungal_mantle_last_sync_tick");
		// Only a previously active mantle triggers the exit transition, so clearing an inactive
		// player sends nothing.
		if (active) {
			GodPlayerFormController.completeTransition(player, formSnapshot, "fungal-scourge-exit",
					() -> syncCarrionMantle(player, true));
		}
	}

	public static void syncCarrionMantleForViewer(ServerPlayer viewer) {
		// Only active mantles are sent, so a joining viewer learns about every carrier in its
		// level.
		for (ServerPlayer player : viewer.serverLevel().players()) {
			CompoundTag persistentData = player.getPersistentData();
			if (persistentData.getBoolean("cyrivan_fungal_mantle_active")) {
				CyriVanNetwork.sendToPlayer(viewer, new FungalMantleSyncPacket(player.getUUID(), true,
						persistentData.getInt("cyrivan_fungal_mantle_mass"),
						persistentData.getInt("cyrivan_fungal_mantle_charge_ticks"),
						persistentData.getBoolean("cyrivan_fungal_mantle_charging"),
						persistentData.getLong("cyrivan_fungal_mantle_seed")));
			}
		}
	}

	private static void syncCarrionMantle(ServerPlayer player, boolean forced) {
		CompoundTag persistentData = player.getPersistentData();
		long gameTime = player.serverLevel().getGameTime();
		// Unforced syncs are throttled to at most one every 4 game ticks per player.
		if (!forced && gameTime - persistentData.getLong("cyrivan_fungal_mantle_last_sync_tick") < 4L) {
			return;
		}
		persistentData.putLong("cyrivan_fungal_mantle_last_sync_tick", gameTime);
		boolean active = persistentData.getBoolean("cyrivan_fungal_mantle_active");
		FungalMantleSyncPacket packet = new FungalMantleSyncPacket(player.getUUID(), active,
				active ? persistentData.getInt("cyrivan_fungal_mantle_mass") : 0,
				active ? persistentData.getInt("cyrivan_fungal_mantle_charge_ticks") : 0,
				active && persistentData.getBoolean("cyrivan_fungal_mantle_charging"),
				active ? persistentData.getLong("cyrivan_fungal_mantle_seed") : 0L);
		for (ServerPlayer viewer : player.serverLevel().players()) {
			// 9216 is 96 squared, so only viewers within 96 blocks receive the update.
			if (viewer.distanceToSqr(player) <= 9216.0D) {
				CyriVanNetwork.sendToPlayer(viewer, packet);
			}
		}
	}

	private static int activateForgeFungalEssence(ServerPlayer player,
			CyriVanSavedData.DivineAlignment alignment) {
		// Only a fungal god can forge the essence. Anyone else gets a message and a result of 0.
		if (alignment.godType() == GodType.FUNGAL
				&& alignment.role() == DivineRole.GOD) {
			GodSupportLogic.giveEssenceToPlayer(player, new ItemStack((ItemLike) GodItems.FUNGAL_ESSENCE.get()),
					"cyrivan.ability.forge_fungal_essence");
			return 1;
		} else {
			GodSupportLogic.showTransientPlayerMessage(player,
					Component.translatable("cyrivan.ability.wrong_god", GodType.FUNGAL.displayName()));
			return 0;
		}
	}

	private static int infectBreathCone(ServerPlayer owner) {
		ServerLevel level = owner.serverLevel();
		int infected = 0;
		Vec3 direction = owner.getLookAngle().normalize();
		// The mouth sits slightly ahead of and below the eyes.
		Vec3 origin = owner.getEyePosition().add(direction.scale(0.35D)).add(0.0D, -0.18D, 0.0D);
		Vec3 end = origin.add(direction.scale(9.0D));
		emitSporeBreath(level, origin, direction);
		// Accelerated pots are added to the same total as infected entities.
		infected += accelerateCheeseFermentationInBreath(level, origin, direction);
		List<LivingEntity> targets = level.getEntitiesOfClass(LivingEntity.class,
				new AABB(origin, end).inflate(2.35D),
				living -> living != owner && living.isAlive() && !isFungalAlly(level, living));
		// One expiry is shared by every target hit by this breath.
		long expiresAt = level.getGameTime() + (long) infectionDurationTicks();
		for (LivingEntity target : targets) {
			Vec3 targetCenter = target.position().add(0.0D, target.getBbHeight() * 0.5D, 0.0D);
			Vec3 toTarget = targetCenter.subtract(origin);
			double distanceAlongLook = toTarget.dot(direction);
			// Targets behind the mouth or past the 9-block reach are rejected, because the AABB
			// also holds entities outside the cone.
			if (distanceAlongLook < 0.2D || distanceAlongLook > 9.0D) {
				continue;
			}
			Vec3 closestPoint = origin.add(direction.scale(distanceAlongLook));
			double farProgress = distanceAlongLook / 9.0D;
			// The cone widens linearly from 0.45 at the mouth to 2.35 at 9 blocks, matching the
			// 2.35 inflate of the entity search box.
			double coneRadius = 0.45D + 1.9000000000000001D * farProgress;
			if (targetCenter.distanceToSqr(closestPoint) > coneRadius * coneRadius) {
				continue;
			}
			HitResult path = level.clip(new ClipContext(origin, targetCenter,
					ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, owner));
			// A block hit only blocks the spore if it lies more than 0.35 (squared-distance units)
			// nearer than the target centre, so a hit on the target's own footing or a surface
			// flush with it does not block the infection.
			if (path.getType() == HitResult.Type.BLOCK && path.getLocation().distanceToSqr(origin) + 0.35D < targetCenter.distanceToSqr(origin)) {
				continue;
			}
			if (infectTarget(owner, target, expiresAt)) {
				infected++;
			}
		}
		return infected;
	}

	public static void clearCarrionMantleState(ServerPlayer player) {
		if (player != null) {
			clearCarrionMantle(player);
		}
	}

	private static int accelerateCheeseFermentationInBreath(ServerLevel level, Vec3 origin, Vec3 direction) {
		// The per-step spheres overlap, and this set keeps one block entity from being accelerated
		// more than once per breath.
		Set<BlockPos> visited = new HashSet<>();
		int accelerated = 0;
		for (int step = 1; step <= 8; step++) {
			double progress = step / 8.0D;
			Vec3 point = origin.add(direction.scale(9.0D * progress));
			double radius = 0.45D + 1.9000000000000001D * progress;
			// The search cube is ceil(radius) on each side. At the last step the radius is 2.35,
			// so search is 3 and the cube is 7x7x7 before the sphere check.
			int search = Mth.ceil(radius);
			BlockPos center = BlockPos.containing(point);
			for (int dx = -search; dx <= search; dx++) {
				for (int dy = -search; dy <= search; dy++) {
					for (int dz = -search; dz <= search; dz++) {
						BlockPos checkPos = center.offset(dx, dy, dz);
						if (!visited.add(checkPos) || checkPos.getCenter().distanceToSqr(point) > radius * radius) {
							continue;
						}
						BlockEntity blockEntity = level.getBlockEntity(checkPos);
						if (blockEntity != null && accelerateExternalCheeseFermentation(blockEntity)) {
							accelerated++;
						}
					}
				}
			}
		}
		return accelerated;
	}

	// The soup pot block entity belongs to another mod and is reached by reflection.
	private static boolean accelerateExternalCheeseFermentation(BlockEntity blockEntity) {
		// The class name must match exactly, so subclasses of the pot are not accelerated.
		if (!"com.souppot.world.block.entity.SoupPotBlockEntity"
				.equals(blockEntity.getClass().getName())) {
			return false;
		}
		try {
			Method accelerate = blockEntity.getClass().getMethod("accelerateCheeseFermentation", int.class);
			accelerate.invoke(blockEntity, 240);
			return true;
		} catch (ReflectiveOperationException | RuntimeException ignored) {
			return false;
		}
	}

	private static boolean infectTarget(ServerPlayer owner, LivingEntity target, long expiresAt) {
		if (FungalInfectionGrowthLogic.protectedFromExposure(target)
				|| isFungalAlly(owner.serverLevel(), target)) {
			return false;
		}
		CompoundTag persistentData = target.getPersistentData();
		// Read before the owner is overwritten, so a repeat breath by the same owner refreshes
		// expiry and effects but is not counted again.
		boolean wasSameOwner = persistentData.hasUUID("cyrivan_fungal_infection_owner")
				&& persistentData.getUUID("cyrivan_fungal_infection_owner").equals(owner.getUUID());
		persistentData.putUUID("cyrivan_fungal_infection_owner", owner.getUUID());
		persistentData.putLong("cyrivan_fungal_infection_expires_at", expiresAt);
		target.addEffect(new MobEffectInstance(GodEffects.FUNGAL_INFECTION, infectionDurationTicks(), 0, true, true, true),
				owner);
		FungalInfectionGrowthLogic.expose(target, 150);
		FungalInfectionPenalties.apply(target, infectionDurationTicks());
		return !wasSameOwner;
	}

	private static void emitSporeBreath(ServerLevel level, Vec3 origin, Vec3 direction) {
		for (int step = 1; step <= 7; step++) {
			double progress = step / 7.0D;
			Vec3 point = origin.add(direction.scale(9.0D * progress));
			double spread = 0.45D + 1.9000000000000001D * progress;
			GodEvents.broadcastServerParticles(level, ParticleTypes.SPORE_BLOSSOM_AIR,
					point.x, point.y, point.z, 5, spread * 0.35D, spread * 0.18D, spread * 0.35D, 0.0D);
		}
	}

	private static void clearInfection(LivingEntity target) {
		CompoundTag persistentData = target.getPersistentData();
		persistentData.remove("cyrivan_fungal_infection_owner");
		persistentData.remove("cyrivan_fungal_infection_expires_at");
		persistentData.remove("cyrivan_fungal_infection_environment");
		target.removeEffect(GodEffects.FUNGAL_INFECTION);
	}

	private static boolean hasFungalInfection(LivingEntity target) {
		return target.hasEffect(GodEffects.FUNGAL_INFECTION) || hasFungalInfection(target.getPersistentData());
	}

	private static boolean hasFungalInfection(CompoundTag persistentData) {
		return persistentData.hasUUID("cyrivan_fungal_infection_owner")
				|| persistentData.getBoolean("cyrivan_fungal_infection_environment");
	}

	private static int calculateDominanceBiomass(ServerLevel level, LivingEntity victim) {
		int base = calculateBiomass(victim);
		// Dominance doubles the base; since the base is capped at 500, the 1000 cap is the largest
		// possible result.
		return GodChurchLogic.isDominantFaith(level, GodType.FUNGAL) ? Math.min(1000, base * 2) : base;
	}

	private static int calculateBiomass(LivingEntity victim) {
		// Example: width 0.6, height 1.8, max health 20, scale 1 gives 0.648 * 1 * 1 * 12 = 7.776,
		// rounded to 8. With the wildlife bonus it is 10.4976, rounded to 10. The result is always
		// in 1..500.
		double volume = Math.max(0.15D, victim.getBbWidth() * victim.getBbWidth() * victim.getBbHeight());
		double healthFactor = Math.sqrt(Math.max(1.0D, victim.getMaxHealth()) / 20.0D);
		double scale = Math.max(0.25D, victim.getScale());
		double wildlifeBonus = victim.getPersistentData().getBoolean("cyrivan_fungal_wildlife_infected") ? 1.35D : 1.0D;
		return Math.max(1, Math.min(500,
				(int) Math.round(volume * healthFactor * scale * scale * 12.0D * wildlifeBonus)));
	}

	private static void markWildlifeExposure(LivingEntity living, ServerLevel level, CompoundTag persistentData) {
		if (!(living instanceof Animal) || persistentData.getBoolean("cyrivan_fungal_wildlife_infected")) {
			return;
		}
		// Exposure rises once per 20 ticks, so infection takes 180 counted checks (3600 ticks)
		// near fungal ground.
		if (living.tickCount % 20 != 0) {
			return;
		}
		int exposure = persistentData.getInt("cyrivan_fungal_wildlife_exposure") + 1;
		persistentData.putInt("cyrivan_fungal_wildlife_exposure", exposure);
		if (exposure < 180) {
			return;
		}
		persistentData.putBoolean("cyrivan_fungal_wildlife_infected", true);
		GodEvents.broadcastServerParticles(level, ParticleTypes.SPORE_BLOSSOM_AIR, living.getX(),
				living.getY() + living.getBbHeight() * 0.55D, living.getZ(), 12,
				living.getBbWidth() * 0.4D, living.getBbHeight() * 0.25D, living.getBbWidth() * 0.4D, 0.0D);
	}

	private static void tickClaimedFungalWildlife(LivingEntity living, ServerLevel level) {
		if (living.tickCount % 20 != 0) {
			return;
		}
		if (!hasNearbyActivePlayer(level, living.position())) {
			return;
		}
		// These run on every second pass of the 20-tick gate.
		if (living.tickCount % 40 == 0) {
			GodEvents.broadcastServerParticles(level, ParticleTypes.MYCELIUM, living.getX(),
					living.getY() + living.getBbHeight() * 0.62D, living.getZ(), 2,
					living.getBbWidth() * 0.28D, living.getBbHeight() * 0.18D, living.getBbWidth() * 0.28D, 0.0D);
		}
		// An 80-tick regeneration reapplied every 20 ticks does not lapse while the mob stays near
		// an active player.
		living.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 80, 0, true, false, true));
		if (living.tickCount % 40 == 0) {
			feedWildlifeHealthToLand(living, level);
		}
		tetherWildlifeToFungalLand(living, level);
		if (living.tickCount % 20 == 0 && living instanceof Mob mob) {
			makeWildlifeHostile(mob, level);
		}
	}

	private static void feedWildlifeHealthToLand(LivingEntity living, ServerLevel level) {
		BlockPos core = findNearestColonyCore(level, living.blockPosition(), 24);
		if (core == null || !(level.getBlockEntity(core) instanceof FungalBiomassBlockEntity biomassCore)) {
			return;
		}
		if (!biomassCore.canAcceptBiomass()) {
			return;
		}
		// Health is never drained below the larger of 2 or a quarter of max. For example, max
		// health 40 stops at 10.
		float minimumHealth = Math.max(2.0F, living.getMaxHealth() * 0.25F);
		if (living.getHealth() <= minimumHealth) {
			return;
		}
		float before = living.getHealth();
		// Biomass is granted only if the damage landed and actually lowered health, so immune or
		// fully armoured mobs feed nothing.
		if (!living.hurt(level.damageSources().magic(), 1.0F) || living.getHealth() >= before) {
			return;
		}
		int added = biomassCore.addBiomass(1);
		if (added > 0) {
			sendBiomassCarrierVisual(level, living.position().add(0.0D, living.getBbHeight() * 0.35D, 0.0D),
					Vec3.atCenterOf(core), added);
		}
	}

	private static void tetherWildlifeToFungalLand(LivingEntity living, ServerLevel level) {
		if (isTouchingFungalTerrain(living)) {
			return;
		}
		BlockPos target = findNearestFungalTerrain(level, living.blockPosition(), 10);
		if (target == null) {
			return;
		}
		Vec3 pull = Vec3.atCenterOf(target).subtract(living.position());
		if (pull.lengthSqr() < 0.04D) {
			return;
		}
		Vec3 horizontalPull = new Vec3(pull.x, 0.0D, pull.z);
		// This skips normalizing a near-zero vector when the target is almost straight above or
		// below.
		if (horizontalPull.lengthSqr() > 0.001D) {
			horizontalPull = horizontalPull.normalize().scale(0.075D);
		}
		// The mob gets an upward nudge only when blocked sideways and the target is not well below
		// it, letting it climb a step.
		double verticalPull = living.horizontalCollision && pull.y > -0.3D ? 0.08D : 0.0D;
		living.setDeltaMovement(living.getDeltaMovement().add(horizontalPull.x, verticalPull, horizontalPull.z));
		// This marks the velocity change so it is sent to clients.
		living.hurtMarked = true;
	}

	private static void makeWildlifeHostile(Mob mob, ServerLevel level) {
		LivingEntity target = findFungalWildlifeTarget(mob, level);
		if (target == null) {
			return;
		}
		mob.setTarget(target);
		Vec3 chase = target.position().subtract(mob.position());
		Vec3 horizontalChase = new Vec3(chase.x, 0.0D, chase.z);
		if (horizontalChase.lengthSqr() > 0.001D) {
			Vec3 push = horizontalChase.normalize().scale(0.055D);
			mob.setDeltaMovement(
					mob.getDeltaMovement().add(push.x, mob.horizontalCollision ? 0.06D : 0.0D, push.z));
			mob.hurtMarked = true;
		}
		// Reach grows with both widths. Two mobs 0.9 wide give 1.1 + 0.45 + 0.45 = 2.0 blocks.
		double attackReach = 1.1D + mob.getBbWidth() * 0.5D + target.getBbWidth() * 0.5D;
		if (mob.distanceToSqr(target) <= attackReach * attackReach) {
			target.hurt(mob.damageSources().mobAttack(mob), 2.0F);
		}
	}

	private static LivingEntity findFungalWildlifeTarget(Mob mob, ServerLevel level) {
		AABB searchBox = mob.getBoundingBox().inflate(8.0D);
		LivingEntity nearest = null;
		double nearestDistance = Double.MAX_VALUE;
		for (LivingEntity candidate : level.getEntitiesOfClass(LivingEntity.class, searchBox,
				living -> living != mob && living.isAlive() && !isFungalAlly(level, living)
						&& !isUnprovokedNeutralMob(living))) {
			double distance = mob.distanceToSqr(candidate);
			if (distance < nearestDistance) {
				nearest = candidate;
				nearestDistance = distance;
			}
		}
		return nearest;
	}

	public static boolean isFungalAlly(ServerLevel level, LivingEntity candidate) {
		if (candidate instanceof TorchBreakerEntity) {
			return true;
		}
		if (FungalAssimilationLogic.colonized(candidate)) {
			return true;
		}
		if (isFungalCrawler(candidate)
				|| candidate.getPersistentData().getBoolean("cyrivan_fungal_wildlife_infected")) {
			return true;
		}
		if (candidate instanceof ServerPlayer player) {
			CyriVanSavedData.DivineAlignment alignment = CyriVanSavedData.get(level)
					.getAlignment(player.getUUID()).orElse(null);
			// Any fungal alignment counts, whatever the role. Players with no alignment are not
			// allies.
			return alignment != null && alignment.godType() == GodType.FUNGAL;
		}
		return false;
	}

	private static boolean isUnprovokedNeutralMob(LivingEntity candidate) {
		return candidate instanceof NeutralMob neutralMob
				&& candidate instanceof Mob mob
				&& mob.getTarget() == null
				&& neutralMob.getPersistentAngerTarget() == null;
	}

	private static BlockState infectedTerrainState(ServerLevel level, BlockState sourceState, BlockPos pos) {
		// Null means leave the block unchanged. Air, fluids, block entities and already infected
		// blocks are never converted.
		if (sourceState.isAir() || !sourceState.getFluidState().isEmpty() || sourceState.hasBlockEntity()
				|| isFungalInfectionBlock(sourceState)) {
			return null;
		}
		// This is checked before the dirt tag, which would otherwise match mycelium and replace it
		// with itself.
		if (sourceState.is(Blocks.MYCELIUM)) {
			return null;
		}
		if (sourceState.is(BlockTags.DIRT)) {
			return Blocks.MYCELIUM.defaultBlockState();
		}
		if (sourceState.is(BlockTags.SAND) || sourceState.is(Blocks.GRAVEL) || sourceState.is(Blocks.CLAY)) {
			return ((Block) GodBlocks.FUNGAL_INFESTED_EARTH.get()).defaultBlockState();
		}
		if (sourceState.is(BlockTags.BASE_STONE_OVERWORLD) || sourceState.is(BlockTags.BASE_STONE_NETHER)
				|| sourceState.is(BlockTags.STONE_BRICKS)) {
			return ((Block) GodBlocks.FUNGAL_INFESTED_STONE.get()).defaultBlockState();
		}
		if (sourceState.is(BlockTags.LOGS) || sourceState.is(BlockTags.PLANKS)) {
			return ((Block) GodBlocks.FUNGAL_INFESTED_WOOD.get()).defaultBlockState();
		}
		return null;
	}

	public static void tickInfestedWoodConversion(ServerLevel level, BlockPos woodPos,
			RandomSource random) {
		if (!level.getBlockState(woodPos).is((Block) GodBlocks.FUNGAL_INFESTED_WOOD.get())) {
			return;
		}
		// The spread runs on one random tick in treeSpreadInterval().
		if (random.nextInt(treeSpreadInterval()) != 0) {
			return;
		}
		BlockPos core = findTreeConversionCore(level, woodPos);
		if (core == null) {
			return;
		}
		// A random start offset keeps a limited quota from always converting logs on the same side
		// first.
		int firstOffset = random.nextInt(FUNGAL_TREE_TOUCHING_OFFSETS.length);
		int logQuota = treeLogConversionsPerTick();
		int logsConverted = 0;
		// The loop stops at the quota or after each offset has been tried once.
		for (int scanned = 0; scanned < FUNGAL_TREE_TOUCHING_OFFSETS.length && logsConverted < logQuota;
				scanned++) {
			BlockPos searchPos = woodPos.offset(
					FUNGAL_TREE_TOUCHING_OFFSETS[(firstOffset + scanned) % FUNGAL_TREE_TOUCHING_OFFSETS.length]);
			if (!isInsideTreeConversionReach(searchPos, core)) {
				continue;
			}
			BlockState searchState = level.getBlockState(searchPos);
			if (searchState.is(BlockTags.LOGS)) {
				// Flag 3 notifies neighbours and sends the change to clients.
				level.setBlock(searchPos, ((Block) GodBlocks.FUNGAL_INFESTED_WOOD.get()).defaultBlockState(), 3);
				logsConverted++;
			}
		}
		int capQuota = treeCapConversionsPerTick();
		if (capQuota <= 0) {
			return;
		}
		spreadTreeCapsFromStem(level, woodPos, core, capQuota, random);
	}
}
