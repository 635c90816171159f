/*
 * Server-side handling of the fire god alignment: ability activation, fire breath channelling and
 * recharge, overdrive upkeep, fire brands and detonation, plus passive healing, empowerment checks
 * and damage hooks. Per-entity state lives in static concurrent maps keyed by UUID. The tick
 * methods (tickFireBreathCharge, tickActiveFireBreath, tickFireOverdriveVisuals, tickFireBrand)
 * advance that state, the activate methods and the breath control packet start or stop it, and the
 * clear methods drop it when a player or entity goes away. Breath, overdrive and combustion
 * deadlines are measured in the player's tickCount, while brands expire on level game time. Dash
 * and breath hits write brands, and detonation later looks for and consumes them.
 */
package com.cyrivan.game.fire;

import com.cyrivan.config.GodConfig;
import com.cyrivan.data.DivineRole;
import com.cyrivan.data.CyriVanSavedData;
import com.cyrivan.data.CyriVanWorldData;
import com.cyrivan.game.GodEvents;
import com.cyrivan.game.GodTuning;
import com.cyrivan.game.ability.GodAbility;
import com.cyrivan.game.alignment.GodType;
import com.cyrivan.game.player.GodAttributeLogic;
import com.cyrivan.game.player.GodCombatLogic;
import com.cyrivan.game.player.GodPlayerStateLogic;
import com.cyrivan.game.player.GodSharedLogic;
import com.cyrivan.game.support.GodSupportLogic;
import com.cyrivan.game.world.GodConsecrationLogic;
import com.cyrivan.network.fire.FireBreathControlPacket;
import com.cyrivan.registry.GodItems;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.ThrownTrident;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

public final class GodFireLogic {
	/**
	 * Upper bound on living entities gathered by one area query in this class, so a crowded area
	 * cannot make a single ability hit or scan an unbounded number of targets.
	 */
	public static final int MAX_AREA_TARGETS = 128;

	/**
	 * Fills a fresh list with living entities inside area that pass filter, stopping after
	 * MAX_AREA_TARGETS matches; the area effects in this class gather their targets through it.
	 */
	private static List<LivingEntity> boundedFireTargets(ServerLevel level, AABB area, Predicate<LivingEntity> filter) {
		var targets = new ArrayList<LivingEntity>();
		level.getEntities(EntityTypeTest.forClass(LivingEntity.class), area, filter, targets, MAX_AREA_TARGETS);
		return targets;
	}

/**
 * One brand per target: who applied it, the game-time tick it lapses at, its stack count, and
 * whether it was applied in soul fire mode, which picks the particle type shown while it burns.
 */
private record FireBrand(UUID ownerId, int untilTick, int stacks, boolean soulFire) {}
	/**
	 * Keyed by entity UUID. Brand end ticks come from level game time. The other tick values in
	 * these maps come from entity tickCount.
	 */
	private static final Map<UUID, FireBrand> ACTIVE_FIRE_BRANDS = new ConcurrentHashMap<>();
	/**
	 * Player UUID to the tickCount at which the current breath channel ends; the presence of a key
	 * is what marks a channel as active.
	 */
	private static final Map<UUID, Integer> ACTIVE_FIRE_BREATH = new ConcurrentHashMap<>();
	/**
	 * tickCount when the current channel began, used only to ramp the breath range outward.
	 */
	private static final Map<UUID, Integer> ACTIVE_FIRE_BREATH_STARTS = new ConcurrentHashMap<>();
	/**
	 * The block face the breath ray is resting on, and the tick the hold on it started, for timed
	 * block ignition.
	 */
	private static final Map<UUID, FireBreathBlockTarget> ACTIVE_FIRE_BREATH_BLOCKS = new ConcurrentHashMap<>();
	/**
	 * Remaining breath charge in ticks of channelling; a missing entry reads as a full charge in
	 * getFireBreathCharge.
	 */
	private static final Map<UUID, Integer> FIRE_BREATH_CHARGES = new ConcurrentHashMap<>();
	/**
	 * Ticks accumulated toward the next unit of recharge.
	 */
	private static final Map<UUID, Integer> FIRE_BREATH_RECHARGE_PROGRESS = new ConcurrentHashMap<>();
	/**
	 * Recharge ticks accumulated toward the next one-point faith drain for followers.
	 */
	private static final Map<UUID, Integer> FIRE_BREATH_FAITH_PROGRESS = new ConcurrentHashMap<>();
	/**
	 * Per target: which player's breath is building combustion on it, how many pulses have landed,
	 * and the tick until which the count is kept.
	 */
	private static final Map<UUID, FireBreathCombustion> FIRE_BREATH_COMBUSTIONS = new ConcurrentHashMap<>();
	/**
	 * Player UUID to the tickCount when the next overdrive faith payment is due; the presence of a
	 * key means overdrive is on.
	 */
	private static final Map<UUID, Integer> ACTIVE_FIRE_OVERDRIVE = new ConcurrentHashMap<>();
	/**
	 * Per-entity exposure counters written through the public fire territory accessors below.
	 */
	private static final Map<UUID, Integer> FIRE_TERRITORY_EXPOSURES = new ConcurrentHashMap<>();

	private GodFireLogic() {
	}

	/**
	 * Routes an ability id to its handler; unknown ids return 0. The handlers in this class return
	 * 0 when nothing happened, 1 on a normal activation, and 2 when breath is channelling after
	 * the call or overdrive was switched off.
	 */
	public static int activateFireAbility(ServerPlayer player, CyriVanSavedData.DivineAlignment alignment, String abilityId) {
		return switch (abilityId) {
			case "fire_dash" -> FireSprintLogic.activate(player);
			case "fire_breath" -> activateFireBreath(player, alignment);
			case "detonate" -> activateDetonate(player, alignment);
			case "fire_overdrive" -> activateFireOverdrive(player, alignment);
			case "forge_fire_essence" -> activateForgeFireEssence(player, alignment);
			default -> 0;
		};
	}

	/**
	 * Soul fire follows overdrive directly, so toggling overdrive switches the breath, dash,
	 * detonate, brand and placed-fire variants together.
	 */
	private static boolean isSoulFireMode(ServerPlayer player) {
		return isFireOverdrive(player);
	}

	/**
	 * True exactly while the player has an entry in the overdrive map; the tick value returned
	 * alongside it is not consulted.
	 */
	public static boolean isFireOverdrive(ServerPlayer player) {
		return getActiveFireOverdriveUntil(player) != null;
	}

	/**
	 * Runs after damage has been dealt. Any positive hit from a fire-aligned player on another
	 * entity sets that entity alight for 2 seconds. In overdrive, hits not carried by an arrow may
	 * also go to BaptismFireLogic or SoulfireEchoLogic.
	 */
	public static void igniteFireAttackTarget(LivingDamageEvent.Post event) {
		if (!(event.getSource().getEntity() instanceof ServerPlayer attacker)) {
			return;
		}
		if (event.getEntity() == attacker || event.getNewDamage() <= 0.0F) {
			return;
		}
		CyriVanSavedData.DivineAlignment alignment = CyriVanSavedData.get(attacker.serverLevel()).getAlignment(attacker.getUUID()).orElse(null);
		if (alignment == null || alignment.godType() != GodType.FIRE) {
			return;
		}
		event.getEntity().igniteForSeconds(2.0F);
		// The conditions short-circuit in order. There is no echo while a Baptism burst is already
		// running, and tryTrigger is only attempted when the earlier checks pass. If tryTrigger
		// fires, the echo of the same damage is skipped, so one hit produces at most one of the
		// two.
		if (isFireOverdrive(attacker)
				&& event.getEntity() != attacker
				&& !(event.getSource().getDirectEntity() instanceof AbstractArrow)
				&& !BaptismFireLogic.isBurst()
				&& !BaptismFireLogic.tryTrigger(attacker, event)) {
			SoulfireEchoLogic.hit(attacker, event.getEntity(), event.getNewDamage());
		}
	}

	/**
	 * FireTraitPolicy decides from tick count, life, burning or lava contact, spectator state and
	 * health; when it agrees, the player regains 1 health point, which is half a heart.
	 */
	public static void tickFireHealing(ServerPlayer player) {
		if (FireTraitPolicy.shouldHeal(
				player.tickCount,
				player.isAlive(),
				player.isOnFire() || player.isInLava(),
				player.isSpectator(),
				player.getHealth(),
				player.getMaxHealth()
		)) {
			player.heal(1.0F);
		}
	}

	/**
	 * Before damage is applied, FireOverdriveDamagePolicy may rescale outgoing damage from a
	 * fire-aligned player in overdrive. It is told whether the hit is self-inflicted or carried by
	 * an arrow, and the amount is only written back when the policy changed it.
	 */
	public static void applyOverdriveOutgoingDamage(LivingIncomingDamageEvent event) {
		if (!(event.getSource().getEntity() instanceof ServerPlayer attacker) || event.getAmount() <= 0.0F) {
			return;
		}
		CyriVanSavedData.DivineAlignment alignment = CyriVanSavedData.get(attacker.serverLevel()).getAlignment(attacker.getUUID()).orElse(null);
		boolean active = alignment != null && alignment.godType() == GodType.FIRE && isFireOverdrive(attacker);
		float damage = FireOverdriveDamagePolicy.outgoingDamage(
				event.getAmount(),
				active,
				event.getEntity() == attacker,
				event.getSource().getDirectEntity() instanceof AbstractArrow
		);
		if (damage != event.getAmount()) {
			event.setAmount(damage);
		}
	}

	/**
	 * Overdrive sets arrows, but not tridents, burning for at least 100 ticks, about 5 seconds at
	 * the normal 20 ticks per second; Math.max keeps any longer burn the arrow already had.
	 */
	public static void igniteOverdriveArrow(ServerPlayer player, AbstractArrow arrow) {
		if (arrow instanceof ThrownTrident || !isFireOverdrive(player)) {
			return;
		}
		arrow.setRemainingFireTicks(Math.max(arrow.getRemainingFireTicks(), 100));
	}

	/**
	 * Baptism and faith upkeep run on every call before the visibility checks, so overdrive keeps
	 * costing faith even while the player is invisible. The flame aura itself is drawn every 8th
	 * tick around the middle of the hitbox.
	 */
	public static void tickFireOverdriveVisuals(ServerPlayer player) {
		BaptismFireLogic.tick(player);
		tickFireOverdriveFaith(player);
		if (!player.isAlive() || player.isSpectator() || player.isInvisible() || !isFireOverdrive(player)) {
			return;
		}
		if (player.tickCount % 8 != 0) {
			return;
		}
		double width = player.getBbWidth();
		double height = player.getBbHeight();
		GodEvents.broadcastServerParticles(
			player.serverLevel(),
			ParticleTypes.SOUL_FIRE_FLAME,
			player.getX(),
			player.getY() + height * 0.5,
			player.getZ(),
			4,
			width * 0.45,
			height * 0.30,
			width * 0.45,
			0.008
		);
	}

	/**
	 * Overdrive is paid per second. When the stored due tick is reached, one follower faith cost
	 * is charged and the next due tick is set 20 ticks later. If the player is dead, a spectator,
	 * or cannot pay, overdrive ends, the speed attribute is resynced with the current alignment,
	 * and the HUD is refreshed.
	 */
	private static void tickFireOverdriveFaith(ServerPlayer player) {
		Integer paidUntil = ACTIVE_FIRE_OVERDRIVE.get(player.getUUID());
		// Before the due tick nothing is charged, so a freshly activated overdrive, already paid
		// up front, waits a full 20 ticks.
		if (paidUntil == null || player.tickCount < paidUntil) {
			return;
		}

		// The checks short-circuit, so a dead or spectating player is dropped without being
		// charged or shown the low-faith message.
		if (!player.isAlive() || player.isSpectator() || !payOverdriveFaith(player)) {
			ACTIVE_FIRE_OVERDRIVE.remove(player.getUUID());
			GodAttributeLogic.syncFireOverdriveSpeed(
					player,
					CyriVanSavedData.get(player.serverLevel()).getAlignment(player.getUUID()).orElse(null)
			);
			GodPlayerStateLogic.syncHud(player, CyriVanSavedData.get(player.serverLevel()));
			return;
		}

		ACTIVE_FIRE_OVERDRIVE.put(player.getUUID(), player.tickCount + 20);
		GodPlayerStateLogic.syncHud(player, CyriVanSavedData.get(player.serverLevel()));
	}

	/**
	 * Takes the follower cost for one unit from GodConfig and consumes it from saved data; on
	 * failure the player sees that cost in a transient faith-low message and nothing else changes
	 * here.
	 */
	private static boolean payOverdriveFaith(ServerPlayer player) {
		int cost = GodConfig.followerFaithCost(1);
		boolean paid = CyriVanSavedData.get(player.serverLevel()).consumeFaith(player.getUUID(), cost);
		if (!paid) {
			GodSupportLogic.showTransientPlayerMessage(player,
					Component.translatable("cyrivan.ability.faith_low", cost));
		}
		return paid;
	}

	/**
	 * Returns the ability's configured follower cost unchanged.
	 */
	public static int getFollowerFaithCost(ServerPlayer player, GodAbility ability) {
		return ability.configuredFollowerFaithCost();
	}

	/**
	 * Client control packet. An active packet tries to start a channel with the player's current
	 * alignment, and beginFireBreath ignores it while one already runs; an inactive packet ends
	 * the channel.
	 */
	public static void updateFireBreathControl(ServerPlayer player, FireBreathControlPacket packet) {
		if (packet.active()) {
			CyriVanSavedData data = CyriVanSavedData.get(player.serverLevel());
			CyriVanSavedData.DivineAlignment alignment = data.getAlignment(player.getUUID()).orElse(null);
			beginFireBreath(player, data, alignment);
			return;
		}
		endFireBreath(player);
	}

	/**
	 * Brands expire against level game time, matching how applyFireBrand stamps them; the
	 * two-argument remove only deletes the entry if it is still the brand read here. While a
	 * branded entity is burning, flame and smoke particles are emitted every 6th tick, more of
	 * them as stacks grow.
	 */
	public static void tickFireBrand(LivingEntity entity) {
		FireBrand brand = ACTIVE_FIRE_BRANDS.get(entity.getUUID());
		if (brand == null) {
			return;
		}
		if (brand.untilTick() <= (int) entity.level().getGameTime()) {
			ACTIVE_FIRE_BRANDS.remove(entity.getUUID(), brand);
			return;
		}
		if (!entity.isOnFire()) {
			return;
		}
		if (!(entity.level() instanceof ServerLevel level) || entity.tickCount % 6 != 0) {
			return;
		}
		GodEvents.broadcastServerParticles(
			level,
			brand.soulFire() ? ParticleTypes.SOUL_FIRE_FLAME : ParticleTypes.FLAME,
			entity.getX(),
			entity.getY() + entity.getBbHeight() * 0.6,
			entity.getZ(),
			2 + brand.stacks(),
			0.18,
			0.28,
			0.18,
			0.01
		);
		GodEvents.broadcastServerParticles(
			level,
			ParticleTypes.SMOKE,
			entity.getX(),
			entity.getY() + entity.getBbHeight() * 0.7,
			entity.getZ(),
			1 + brand.stacks(),
			0.16,
			0.24,
			0.16,
			0.0
		);
	}

	/**
	 * Per-tick recharge for one player. Non-fire players lose their breath channel, block target,
	 * charge and progress entries. While channelling, or at full charge, both progress counters
	 * reset, so recharge only advances between channels; otherwise one charge tick is gained every
	 * fireBreathRechargeTicksPerCharge ticks.
	 */
	public static void tickFireBreathCharge(ServerPlayer player, CyriVanSavedData data, CyriVanSavedData.DivineAlignment alignment) {
		if (alignment == null || alignment.godType() != GodType.FIRE) {
			ACTIVE_FIRE_BREATH.remove(player.getUUID());
			ACTIVE_FIRE_BREATH_BLOCKS.remove(player.getUUID());
			FIRE_BREATH_CHARGES.remove(player.getUUID());
			FIRE_BREATH_RECHARGE_PROGRESS.remove(player.getUUID());
			FIRE_BREATH_FAITH_PROGRESS.remove(player.getUUID());
			return;
		}
		if (ACTIVE_FIRE_BREATH.containsKey(player.getUUID())) {
			FIRE_BREATH_RECHARGE_PROGRESS.remove(player.getUUID());
			FIRE_BREATH_FAITH_PROGRESS.remove(player.getUUID());
			return;
		}
		int charge = getFireBreathCharge(player);
		if (charge >= GodTuning.fireBreathMaxChargeTicks()) {
			FIRE_BREATH_RECHARGE_PROGRESS.remove(player.getUUID());
			FIRE_BREATH_FAITH_PROGRESS.remove(player.getUUID());
			return;
		}

		// Followers pay faith to recharge: one point every getFireBreathFaithDrainTicks ticks.
		// With no faith left, progress is held at the threshold and the method returns before
		// recharge progress. Recharge therefore stalls, and the point is paid on the next tick
		// that finds some faith.
		if (alignment.role() == DivineRole.FOLLOWER) {
			int faithProgress = FIRE_BREATH_FAITH_PROGRESS.getOrDefault(player.getUUID(), 0) + 1;
			if (faithProgress >= getFireBreathFaithDrainTicks(player)) {
				if (data.getFaith(player.getUUID()) <= 0) {
					FIRE_BREATH_FAITH_PROGRESS.put(player.getUUID(), getFireBreathFaithDrainTicks(player));
					return;
				}
				data.consumeFaith(player.getUUID(), 1);
				faithProgress = 0;
			}
			FIRE_BREATH_FAITH_PROGRESS.put(player.getUUID(), faithProgress);
		}

		// Example with 3 ticks per charge: progress is stored as 1, then 2, and on the third tick
		// it resets to 0 and the charge rises by one, clamped to the maximum in
		// setFireBreathCharge.
		int progress = FIRE_BREATH_RECHARGE_PROGRESS.getOrDefault(player.getUUID(), 0) + 1;
		if (progress < GodTuning.fireBreathRechargeTicksPerCharge()) {
			FIRE_BREATH_RECHARGE_PROGRESS.put(player.getUUID(), progress);
			return;
		}

		FIRE_BREATH_RECHARGE_PROGRESS.put(player.getUUID(), 0);
		setFireBreathCharge(player, charge + 1);
	}

	/**
	 * Runs each tick while a channel exists. The channel ends on losing fire alignment, leaving a
	 * server level, dying, reaching the deadline, or running out of charge.
	 */
	public static void tickActiveFireBreath(ServerPlayer player, CyriVanSavedData.DivineAlignment alignment) {
		Integer untilTick = ACTIVE_FIRE_BREATH.get(player.getUUID());
		if (untilTick == null) {
			return;
		}
		if (alignment == null || alignment.godType() != GodType.FIRE || !(player.level() instanceof ServerLevel level)) {
			endFireBreath(player);
			return;
		}
		int charge = getFireBreathCharge(player);
		if (!player.isAlive() || untilTick <= player.tickCount || charge <= 0) {
			endFireBreath(player);
			return;
		}
		// Each tick spends one charge and moves the deadline to now plus the smaller of the
		// channel duration and what is left. Trace: with charge 3 at tick t, it drops to 2 and the
		// deadline becomes t+2; at t+1 it drops to 1 and the deadline stays t+2; at t+2 the
		// deadline is reached and the channel ends with one charge left.
		setFireBreathCharge(player, charge - 1);
		ACTIVE_FIRE_BREATH.put(player.getUUID(), player.tickCount + Math.min(GodTuning.fireBreathChannelDurationTicks(), getFireBreathCharge(player)));
		// A hidden fire resistance effect lasting two ticks past one damage interval, renewed
		// every channelled tick, so it lapses soon after the breath stops.
		player.addEffect(new MobEffectInstance(
			MobEffects.FIRE_RESISTANCE,
			GodTuning.fireBreathTickInterval() + 2,
			0,
			true,
			false,
			false
		), player);
		// Visuals are drawn every tick, but damage, combustion and block ignition only run on
		// ticks divisible by fireBreathTickInterval.
		emitFireBreathVisuals(player, level);
		if (player.tickCount % GodTuning.fireBreathTickInterval() == 0) {
			emitFireBreathChannel(player, level);
		}
	}

	/**
	 * Drops state keyed by a non-player entity: its brand, breath combustion and territory
	 * exposure.
	 */
	public static void clearEntityFireState(UUID entityId) {
		ACTIVE_FIRE_BRANDS.remove(entityId);
		FIRE_BREATH_COMBUSTIONS.remove(entityId);
		FIRE_TERRITORY_EXPOSURES.remove(entityId);
	}

	/**
	 * Keeps fire resistance maintained on the player through the shared passive-effect helper.
	 */
	public static void applyFirePassive(ServerPlayer player) {
		GodSharedLogic.maintainPassiveEffect(player, MobEffects.FIRE_RESISTANCE, 0, true);
	}

	/**
	 * The player is empowered in the Nether, on allied fire consecrated ground, in a desert biome
	 * by day, or when any of the 27 blocks in the 3×3×3 cube around the player's block holds lava,
	 * magma, any fire block or a lit campfire. The checks return on the first match.
	 */
	public static boolean hasFireEmpowerment(ServerPlayer player) {
		if (player.level().dimension() == Level.NETHER) {
			return true;
		}
		if (GodSharedLogic.isOnAlliedConsecratedGround(player, GodType.FIRE)) {
			return true;
		}
		if (player.level().isDay() && player.level().getBiome(player.blockPosition()).is(Biomes.DESERT)) {
			return true;
		}

		BlockPos center = player.blockPosition();
		for (BlockPos checkPos : BlockPos.betweenClosed(center.offset(-1, -1, -1), center.offset(1, 1, 1))) {
			BlockState state = player.level().getBlockState(checkPos);
			// LIT is read only after confirming the block is a campfire, since getValue throws on
			// a state without that property.
			if (state.getFluidState().is(Fluids.LAVA)
					|| state.is(Blocks.MAGMA_BLOCK)
					|| state.getBlock() instanceof BaseFireBlock
					|| (state.getBlock() instanceof CampfireBlock && state.getValue(CampfireBlock.LIT))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Drops everything keyed by the player as owner, including the state held by BaptismFireLogic,
	 * FireSprintLogic and FireTerritoryLogic. Because a missing charge entry reads as full, the
	 * player's breath charge resets to maximum.
	 */
	public static void clearPlayerFireState(UUID playerId) {
		BaptismFireLogic.clear(playerId);
		FireSprintLogic.clearOwner(playerId);
		FireTerritoryLogic.clear(playerId);
		ACTIVE_FIRE_BREATH.remove(playerId);
		ACTIVE_FIRE_BREATH_STARTS.remove(playerId);
		ACTIVE_FIRE_BREATH_BLOCKS.remove(playerId);
		ACTIVE_FIRE_OVERDRIVE.remove(playerId);
		FIRE_BREATH_CHARGES.remove(playerId);
		FIRE_BREATH_RECHARGE_PROGRESS.remove(playerId);
		FIRE_BREATH_FAITH_PROGRESS.remove(playerId);
		FIRE_TERRITORY_EXPOSURES.remove(playerId);
	}

	/**
	 * A missing entry means full charge, which is how new or cleared players start.
	 */
	public static int getFireBreathCharge(ServerPlayer player) {
		return FIRE_BREATH_CHARGES.getOrDefault(player.getUUID(), GodTuning.fireBreathMaxChargeTicks());
	}

	public static Integer getActiveFireBreathUntil(ServerPlayer player) {
		return ACTIVE_FIRE_BREATH.get(player.getUUID());
	}

	/**
	 * Returns null when overdrive is off; otherwise it returns a rolling value 40 ticks past the
	 * current tickCount rather than the stored payment tick, so the result moves with every call.
	 */
	public static Integer getActiveFireOverdriveUntil(ServerPlayer player) {
		Integer untilTick = ACTIVE_FIRE_OVERDRIVE.get(player.getUUID());
		if (untilTick == null) {
			return null;
		}
		return player.tickCount + 40;
	}

	public static boolean hasActiveFireBreath(ServerPlayer player) {
		return ACTIVE_FIRE_BREATH.containsKey(player.getUUID());
	}

	public static void clearPlayerFireTerritoryExposure(UUID playerId) {
		FIRE_TERRITORY_EXPOSURES.remove(playerId);
	}

	/**
	 * Adds amount to the entity's counter, starting from 0, and returns the new total.
	 */
	public static int increaseFireTerritoryExposure(UUID entityId, int amount) {
		int exposure = FIRE_TERRITORY_EXPOSURES.getOrDefault(entityId, 0) + amount;
		FIRE_TERRITORY_EXPOSURES.put(entityId, exposure);
		return exposure;
	}

	/**
	 * Overwrites the counter outright.
	 */
	public static void setFireTerritoryExposure(UUID entityId, int amount) {
		FIRE_TERRITORY_EXPOSURES.put(entityId, amount);
	}

	/**
	 * Hands the expiry check of the player's breath deadline against currentTick to
	 * GodSupportLogic.removeIfExpired.
	 */
	public static void removeExpiredFireBreath(UUID playerId, int currentTick) {
		GodSupportLogic.removeIfExpired(ACTIVE_FIRE_BREATH, currentTick, playerId);
	}

	public static void scorchEnemiesOnFireGround(ServerLevel level, CyriVanWorldData.ConsecratedGroundNode node) {
		FireTerritoryLogic.scorch(level, node);
	}

	public static void emitFireConsecratedJets(ServerLevel level, CyriVanWorldData.ConsecratedGroundNode node) {
		FireTerritoryLogic.jets(level, node);
	}

	/**
	 * Friendly jets use fewer particles of each kind and a quieter, higher-pitched fire charge
	 * sound; hostile jets use more particles and play a blaze shot.
	 */
	public static void emitFireJet(ServerLevel level, double x, double y, double z, boolean hostile) {
		GodEvents.broadcastServerParticles(level, ParticleTypes.FLAME, x, y + 0.15, z, hostile ? 24 : 14, 0.2, 1.4, 0.2, 0.02);
		GodEvents.broadcastServerParticles(level, ParticleTypes.LAVA, x, y + 0.2, z, hostile ? 10 : 5, 0.15, 1.1, 0.15, 0.0);
		GodEvents.broadcastServerParticles(level, ParticleTypes.SMALL_FLAME, x, y + 0.15, z, hostile ? 16 : 8, 0.16, 1.0, 0.16, 0.01);
		GodEvents.broadcastServerParticles(level, ParticleTypes.CAMPFIRE_SIGNAL_SMOKE, x, y + 0.5, z, hostile ? 5 : 2, 0.08, 0.55, 0.08, 0.0);
		level.playSound(
				null,
				BlockPos.containing(x, y, z),
				hostile ? SoundEvents.BLAZE_SHOOT : SoundEvents.FIRECHARGE_USE,
				SoundSource.HOSTILE,
				hostile ? 1.0F : 0.65F,
				hostile ? 0.9F : 1.15F
		);
	}

/**
 * Dashes along the horizontal look direction. It adds a push plus a vertical boost to velocity,
 * gives 3 seconds of hidden fire resistance, and draws a trail. Each living entity in a swept box
 * is then damaged, knocked back and branded with one stack. Returns 1 on success, and 0 for a
 * wrong alignment or a non-server level.
 */
private static int activateFireDash(ServerPlayer player, CyriVanSavedData.DivineAlignment alignment) {
		if (alignment.godType() != GodType.FIRE) {
			GodSupportLogic.showTransientPlayerMessage(player, Component.translatable("cyrivan.ability.wrong_god", GodType.FIRE.displayName()));
			return 0;
		}
		if (!(player.level() instanceof ServerLevel level)) {
			return 0;
		}

		Vec3 look = player.getLookAngle();
		Vec3 horizontal = new Vec3(look.x, 0.0, look.z);
		// Looking straight up or down leaves no horizontal component, so the dash falls back to +Z
		// instead of normalizing a zero vector.
		if (horizontal.lengthSqr() < 1.0E-6) {
			horizontal = new Vec3(0.0, 0.0, 1.0);
		} else {
			horizontal = horizontal.normalize();
		}

		player.setDeltaMovement(player.getDeltaMovement().add(horizontal.scale(GodTuning.fireDashPush())).add(0.0, GodTuning.fireDashVerticalBoost(), 0.0));
		// hurtMarked makes the server send the changed velocity to the client, which would
		// otherwise not see the push.
		player.hurtMarked = true;
		player.hasImpulse = true;
		player.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, 60, 0, true, false, false), player);

		boolean soulFire = isSoulFireMode(player);
		// Six trail points at i/5 of the sweep range, running from the start position to the full
		// range inclusive.
		for (int i = 0; i < 6; i++) {
			Vec3 trailPoint = player.position().add(horizontal.scale(i * GodTuning.fireDashSweepRange() / 5.0));
			GodEvents.broadcastServerParticles(level, soulFire ? ParticleTypes.SOUL_FIRE_FLAME : ParticleTypes.FLAME, trailPoint.x, trailPoint.y + 0.5, trailPoint.z, 6, 0.18, 0.16, 0.18, 0.02);
			GodEvents.broadcastServerParticles(level, soulFire ? ParticleTypes.SOUL : ParticleTypes.LAVA, trailPoint.x, trailPoint.y + 0.2, trailPoint.z, 2, 0.12, 0.08, 0.12, 0.0);
		}

		// The player's box is stretched along the dash to the sweep range, then widened 1.1
		// horizontally and 0.6 vertically.
		AABB sweep = player.getBoundingBox().expandTowards(horizontal.scale(GodTuning.fireDashSweepRange())).inflate(1.1, 0.6, 1.1);
for (LivingEntity target : boundedFireTargets(level, sweep, entity -> entity.isAlive() && entity != player)) {
		Vec3 push = target.position().subtract(player.position());
		// Targets standing on the player's position are knocked along the dash direction instead
		// of along a zero vector.
		Vec3 knockback = push.lengthSqr() < 1.0E-6 ? horizontal : push.normalize();
		target.hurt(player.damageSources().playerAttack(player), GodTuning.fireDashDamage());
		target.push(knockback.x * 0.5, 0.18, knockback.z * 0.5);
		applyFireBrand(player, target, 1);
	}

		GodSupportLogic.showTransientPlayerMessage(player, Component.translatable("cyrivan.ability.fire_dash"));
		return 1;
	}

	/**
	 * Returns 2 whenever a channel exists after the attempt, including one that was already
	 * running, and 0 otherwise.
	 */
	private static int activateFireBreath(ServerPlayer player, CyriVanSavedData.DivineAlignment alignment) {
		CyriVanSavedData data = CyriVanSavedData.get(player.serverLevel());
		beginFireBreath(player, data, alignment);
		return ACTIVE_FIRE_BREATH.containsKey(player.getUUID()) ? 2 : 0;
	}

	/**
	 * Starts a channel only for a fire-aligned player on a server level with no channel running
	 * and at least fireBreathMinStartTicks of charge; too little charge just refreshes the HUD.
	 * The deadline is capped at the remaining charge, and the start tick is recorded for the range
	 * ramp.
	 */
	private static void beginFireBreath(ServerPlayer player, CyriVanSavedData data, CyriVanSavedData.DivineAlignment alignment) {
		if (alignment == null || alignment.godType() != GodType.FIRE) {
			return;
		}
		if (!(player.level() instanceof ServerLevel)) {
			return;
		}
		if (ACTIVE_FIRE_BREATH.containsKey(player.getUUID())) {
			return;
		}
		int charge = getFireBreathCharge(player);
		if (charge < GodTuning.fireBreathMinStartTicks()) {
			GodPlayerStateLogic.syncHud(player, data);
			return;
		}

		ACTIVE_FIRE_BREATH.put(player.getUUID(), player.tickCount + Math.min(GodTuning.fireBreathChannelDurationTicks(), charge));
		ACTIVE_FIRE_BREATH_STARTS.put(player.getUUID(), player.tickCount);
		GodSupportLogic.showTransientPlayerMessage(player, Component.translatable("cyrivan.ability.fire_breath"));
		GodPlayerStateLogic.syncHud(player, data);
	}

	/**
	 * Removes the channel, start and block-aim entries; the HUD is only resynced when a channel
	 * was actually running.
	 */
	private static void endFireBreath(ServerPlayer player) {
		Integer untilTick = ACTIVE_FIRE_BREATH.remove(player.getUUID());
		ACTIVE_FIRE_BREATH_STARTS.remove(player.getUUID());
		ACTIVE_FIRE_BREATH_BLOCKS.remove(player.getUUID());
		if (untilTick == null) {
			return;
		}
		GodPlayerStateLogic.syncHud(player, CyriVanSavedData.get(player.serverLevel()));
	}

	/**
	 * One damage pulse. Candidates come from a box around the player's block. Each must be within
	 * the current range and at least 0.2 away, measured from eye to eye, and inside the cone where
	 * look·direction reaches fireBreathMinDot.
	 */
	private static void emitFireBreathChannel(ServerPlayer player, ServerLevel level) {
		Vec3 eye = player.getEyePosition();
		Vec3 look = player.getLookAngle().normalize();
		boolean soulFire = isSoulFireMode(player);
		double currentRange = getCurrentFireBreathRange(player);

		AABB area = new AABB(player.blockPosition()).inflate(currentRange, 3.0, currentRange);
		Set<UUID> touched = new HashSet<>();
for (LivingEntity living : boundedFireTargets(level, area, entity -> entity.isAlive() && entity != player)) {
		Vec3 toTarget = living.getEyePosition().subtract(eye);
		double distance = toTarget.length();
		if (distance > currentRange || distance < 0.2) {
			continue;
		}
		Vec3 direction = toTarget.normalize();
		if (look.dot(direction) < GodTuning.fireBreathMinDot()) {
			continue;
		}

		touched.add(living.getUUID());
		FireBreathCombustion previous = FIRE_BREATH_COMBUSTIONS.get(living.getUUID());
		// Hits keep counting only while the same player hit the target and its keep-until tick has
		// not passed; another player's record, or an expired one, restarts the count at 1.
		int hits = previous != null
				&& player.getUUID().equals(previous.ownerId())
				&& previous.freezeUntilTick() >= player.tickCount
				? previous.hits() + 1
				: 1;
		int freezeUntilTick = player.tickCount + GodTuning.fireBreathCombustionFreezeTicks();

		// At the combustion threshold the target burns, takes damage, is pushed along the breath,
		// gets Wither in soul mode, and is branded, with 2 stacks inside 4 blocks. The count then
		// drops to threshold minus one, at least 1, so after the first build-up each further pulse
		// inside the window triggers again. With a threshold of 3, pulses count 1, 2, 3 (trigger,
		// stored as 2), then 3 again.
		if (hits >= GodTuning.fireBreathCombustionHits()) {
			living.igniteForSeconds(1.0F);
			living.hurt(player.damageSources().indirectMagic(player, player), GodTuning.fireBreathDamage());
			living.push(direction.x * GodTuning.fireBreathKnockback(), 0.02, direction.z * GodTuning.fireBreathKnockback());
			if (soulFire) {
				living.addEffect(new MobEffectInstance(MobEffects.WITHER, 40, 0, true, true, true));
			}
			applyFireBrand(player, living, distance < 4.0 ? 2 : 1);
			hits = Math.max(1, GodTuning.fireBreathCombustionHits() - 1);
		}

		// Stored on every pulse, which renews the keep-until window.
		FIRE_BREATH_COMBUSTIONS.put(living.getUUID(), new FireBreathCombustion(player.getUUID(), hits, freezeUntilTick));
	}

		// Runs after the entity loop so the set of touched targets is complete.
		clearUntouchedBreathTargets(player, touched);
		trackFireBreathBlockIgnition(player, level, eye, look, currentRange);
	}

	/**
	 * Draws a particle line from 0.7 blocks in front of the eye out to the current range, about
	 * one step per 0.45 blocks with at least 6 steps; a range of 5 gives ceil(11.1) = 12 steps,
	 * while a range of 2 gives 5, raised to 6. The spread widens from 0.08 at the mouth to 0.20 at
	 * the tip, smoke appears on even steps, and a denser burst sits at most 1.1 blocks out.
	 */
	private static void emitFireBreathVisuals(ServerPlayer player, ServerLevel level) {
		Vec3 eye = player.getEyePosition();
		Vec3 look = player.getLookAngle().normalize();
		double currentRange = getCurrentFireBreathRange(player);
		Vec3 start = eye.add(look.scale(0.7));
		var primaryParticle = isSoulFireMode(player) ? ParticleTypes.SOUL_FIRE_FLAME : ParticleTypes.FLAME;
		var accentParticle = isSoulFireMode(player) ? ParticleTypes.SOUL : ParticleTypes.SMALL_FLAME;
		int particleSteps = Math.max(6, (int) Math.ceil(currentRange / 0.45));
		for (int i = 0; i < particleSteps; i++) {
			double progress = i / (double) Math.max(1, particleSteps - 1);
			Vec3 point = start.add(look.scale(currentRange * progress));
			double spread = 0.08 + progress * 0.12;
			double visualY = point.y - 0.18;
			GodEvents.broadcastServerParticles(level, primaryParticle, point.x, visualY, point.z, 2, spread, spread, spread, 0.015);
			GodEvents.broadcastServerParticles(level, accentParticle, point.x, visualY, point.z, 1, spread * 0.7, spread * 0.7, spread * 0.7, 0.01);
			if ((i & 1) == 0) {
				GodEvents.broadcastServerParticles(level, ParticleTypes.SMOKE, point.x, visualY, point.z, 1, spread * 0.75, spread * 0.75, spread * 0.75, 0.0);
			}
		}
		Vec3 burst = start.add(look.scale(Math.min(currentRange, 1.1)));
		GodEvents.broadcastServerParticles(level, primaryParticle, burst.x, burst.y - 0.10, burst.z, 3, 0.16, 0.16, 0.16, 0.025);
		GodEvents.broadcastServerParticles(level, isSoulFireMode(player) ? ParticleTypes.SOUL : ParticleTypes.LAVA, burst.x, burst.y - 0.10, burst.z, 1, 0.08, 0.08, 0.08, 0.0);
	}

	/**
	 * Ramps linearly from fireBreathMinRange to fireBreathRange over fireBreathRangeRampTicks
	 * after the start tick; with no start tick the full range is used. Example with a 3-to-9 ramp
	 * over 20 ticks: 10 ticks in gives 3 + 6 × 0.5 = 6.
	 */
	private static double getCurrentFireBreathRange(ServerPlayer player) {
		Integer startedTick = ACTIVE_FIRE_BREATH_STARTS.get(player.getUUID());
		if (startedTick == null) {
			return GodTuning.fireBreathRange();
		}
		double progress = Math.min(1.0, Math.max(0.0, (player.tickCount - startedTick) / (double) GodTuning.fireBreathRangeRampTicks()));
		return GodTuning.fireBreathMinRange() + (GodTuning.fireBreathRange() - GodTuning.fireBreathMinRange()) * progress;
	}

	/**
	 * Iterates a copy of the entries and drops this player's combustion records for targets this
	 * pulse missed, once their window has passed. The two-argument remove leaves a record alone if
	 * it was replaced after the copy was made.
	 */
	private static void clearUntouchedBreathTargets(ServerPlayer player, Set<UUID> touched) {
		for (Map.Entry<UUID, FireBreathCombustion> entry : List.copyOf(FIRE_BREATH_COMBUSTIONS.entrySet())) {
			if (player.getUUID().equals(entry.getValue().ownerId())
					&& !touched.contains(entry.getKey())
					&& entry.getValue().freezeUntilTick() <= player.tickCount) {
				FIRE_BREATH_COMBUSTIONS.remove(entry.getKey(), entry.getValue());
			}
		}
	}

	/**
	 * Casts the eye ray against block colliders, ignoring fluids. Holding the same block face for
	 * fireBreathBlockIgniteTicks lights fire on it. Success restarts the timer, so each extra fire
	 * needs another full hold, while a failed placement keeps the old start tick and retries on
	 * the next pulse. Aiming at a new face restarts the timer, and missing all blocks clears it.
	 */
	private static void trackFireBreathBlockIgnition(ServerPlayer player, ServerLevel level, Vec3 eye, Vec3 look, double currentRange) {
		Vec3 end = eye.add(look.scale(currentRange));
		BlockHitResult hit = level.clip(new ClipContext(eye, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
		if (hit.getType() != HitResult.Type.BLOCK) {
			ACTIVE_FIRE_BREATH_BLOCKS.remove(player.getUUID());
			return;
		}

		BlockPos sourcePos = hit.getBlockPos();
		Direction face = hit.getDirection();
		FireBreathBlockTarget current = ACTIVE_FIRE_BREATH_BLOCKS.get(player.getUUID());
		if (current != null && current.sourcePos().equals(sourcePos) && current.face() == face) {
			if (player.tickCount - current.startedTick() < GodTuning.fireBreathBlockIgniteTicks()) {
				return;
			}
			if (igniteBreathBlock(player, level, sourcePos, face)) {
				ACTIVE_FIRE_BREATH_BLOCKS.put(player.getUUID(), new FireBreathBlockTarget(sourcePos, face, player.tickCount));
			}
			return;
		}

		ACTIVE_FIRE_BREATH_BLOCKS.put(player.getUUID(), new FireBreathBlockTarget(sourcePos, face, player.tickCount));
	}

	/**
	 * Places fire in the space next to the struck face, only if that space is replaceable and the
	 * chosen fire can survive there; flag 3 both notifies neighbours and sends the change to
	 * clients. Returns whether fire was placed.
	 */
	private static boolean igniteBreathBlock(ServerPlayer player, ServerLevel level, BlockPos sourcePos, Direction face) {
		BlockPos placePos = sourcePos.relative(face);
		BlockState existingState = level.getBlockState(placePos);
		if (!existingState.canBeReplaced()) {
			return false;
		}
		BlockState fireState = getPlacedFireState(player, level, placePos);
		if (!fireState.canSurvive(level, placePos)) {
			return false;
		}
		level.setBlock(placePos, fireState, 3);
		level.playSound(null, placePos, SoundEvents.FLINTANDSTEEL_USE, SoundSource.BLOCKS, 0.8F, 1.0F);
		GodEvents.broadcastServerParticles(level, ParticleTypes.FLAME, placePos.getX() + 0.5, placePos.getY() + 0.2, placePos.getZ() + 0.5, 10, 0.18, 0.18, 0.18, 0.01);
		return true;
	}

/**
 * Detonation prefers a target carrying this player's brand. With one, the brand is consumed, the
 * target takes stack-scaled damage and burns for 10 seconds, and the blast moves to it; otherwise
 * the blast and ground fire centre on the player. The explosion places no fire and breaks no
 * blocks. Bystanders in the radius, other than the primary target, take single-stack damage, burn
 * for 6 seconds plus the stack count (7 with no brand), and get Wither in soul mode.
 */
private static int activateDetonate(ServerPlayer player, CyriVanSavedData.DivineAlignment alignment) {
		if (alignment.godType() != GodType.FIRE) {
			GodSupportLogic.showTransientPlayerMessage(player, Component.translatable("cyrivan.ability.wrong_god", GodType.FIRE.displayName()));
			return 0;
		}
		if (!(player.level() instanceof ServerLevel level)) {
			return 0;
		}

	boolean soulFire = isSoulFireMode(player);
	LivingEntity target = findDetonateTarget(player, level);
	FireBrand brand = target == null ? null : getActiveFireBrand(target, (int) level.getGameTime());
	LivingEntity primaryTarget = target;
	int stacks = 1;
	Vec3 blastCenter = player.position().add(0.0, player.getBbHeight() * 0.45, 0.0);
	BlockPos ignitionCenter = player.blockPosition();
	if (target != null && brand != null) {
		ACTIVE_FIRE_BRANDS.remove(target.getUUID());
		stacks = brand.stacks();
		float damage = getDetonateDamage(target, stacks);
		target.hurt(player.damageSources().indirectMagic(player, player), damage);
		target.igniteForSeconds(10.0F);
		blastCenter = target.position().add(0.0, target.getBbHeight() * 0.45, 0.0);
		ignitionCenter = target.blockPosition();
	} else {
		primaryTarget = null;
	}

	level.explode(player, player.damageSources().indirectMagic(player, player), null, blastCenter, GodTuning.fireDetonateExplosionPower(), false, Level.ExplosionInteraction.NONE);
	// Copied into an effectively final local so the filter lambda can capture it.
	LivingEntity excludedPrimaryTarget = primaryTarget;
	AABB burst = new AABB(blastCenter, blastCenter).inflate(GodTuning.fireDetonateRadius());
	for (LivingEntity nearby : boundedFireTargets(level, burst, entity -> entity.isAlive() && entity != player && entity != excludedPrimaryTarget)) {
		nearby.hurt(player.damageSources().indirectMagic(player, player), getDetonateDamage(nearby, 1));
		nearby.igniteForSeconds(6.0F + stacks);
		if (soulFire) {
			nearby.addEffect(new MobEffectInstance(MobEffects.WITHER, 60, 0, true, true, true));
		}
	}
	igniteDetonateGround(player, level, ignitionCenter, GodTuning.fireDetonateRadius());

		GodEvents.broadcastServerParticles(level, soulFire ? ParticleTypes.SOUL_FIRE_FLAME : ParticleTypes.FLAME, blastCenter.x(), blastCenter.y() + 0.55, blastCenter.z(), 28 + stacks * 8, 0.35, 0.45, 0.35, 0.03);
		GodEvents.broadcastServerParticles(level, soulFire ? ParticleTypes.SOUL : ParticleTypes.LAVA, blastCenter.x(), blastCenter.y() + 0.35, blastCenter.z(), 8 + stacks * 3, 0.30, 0.25, 0.30, 0.0);
		GodEvents.broadcastServerParticles(level, ParticleTypes.EXPLOSION, blastCenter.x(), blastCenter.y() + 0.55, blastCenter.z(), 3 + stacks, 0.25, 0.30, 0.25, 0.0);
		level.playSound(null, ignitionCenter, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 1.0F, 0.9F + stacks * 0.08F);
		// The player's self-damage comes last, after the blast, particles and sound.
		applyDetonateSelfDamage(player);
		GodSupportLogic.showTransientPlayerMessage(player, Component.translatable("cyrivan.ability.detonate"));
		return 1;
	}

	/**
	 * Players and other entities use separate tuning, and stacks below 1 count as 1. Example: 3
	 * stacks give the base damage plus twice the per-stack damage.
	 */
	private static float getDetonateDamage(LivingEntity target, int brandStacks) {
		int stacks = Math.max(1, brandStacks);
		if (target instanceof Player) {
			return GodTuning.fireDetonatePlayerBaseDamage() + (stacks - 1) * GodTuning.fireDetonatePlayerStackDamage();
		}
		return GodTuning.fireDetonateDamage() + (stacks - 1) * GodTuning.fireDetonateStackDamage();
	}

	/**
	 * Only the GOD role of the fire alignment can forge; anyone else gets the wrong-god message.
	 * On success, a fire essence item is given to the player.
	 */
	private static int activateForgeFireEssence(ServerPlayer player, CyriVanSavedData.DivineAlignment alignment) {
		if (alignment.godType() != GodType.FIRE || alignment.role() != DivineRole.GOD) {
			GodSupportLogic.showTransientPlayerMessage(player, Component.translatable("cyrivan.ability.wrong_god", GodType.FIRE.displayName()));
			return 0;
		}
		GodSupportLogic.giveEssenceToPlayer(player, new ItemStack(GodItems.FIRE_ESSENCE.get()), "cyrivan.ability.forge_fire_essence");
		return 1;
	}

/**
 * Toggles overdrive. An active overdrive is stopped with no refund and the call returns 2.
 * Starting needs a living non-spectator who can pay the first second of faith up front; the next
 * payment is then due 20 ticks later, the speed attribute is resynced, and an activation burst and
 * sound play.
 */
private static int activateFireOverdrive(ServerPlayer player, CyriVanSavedData.DivineAlignment alignment) {
		if (alignment.godType() != GodType.FIRE) {
			GodSupportLogic.showTransientPlayerMessage(player, Component.translatable("cyrivan.ability.wrong_god", GodType.FIRE.displayName()));
			return 0;
		}

		CyriVanSavedData data = CyriVanSavedData.get(player.serverLevel());
		Integer activeUntil = getActiveFireOverdriveUntil(player);
		if (activeUntil != null) {
			ACTIVE_FIRE_OVERDRIVE.remove(player.getUUID());
			GodAttributeLogic.syncFireOverdriveSpeed(player, alignment);
			GodSupportLogic.showTransientPlayerMessage(player, Component.translatable("cyrivan.ability.fire_overdrive.stopped"));
			return 2;
		}

		if (!player.isAlive() || player.isSpectator() || !payOverdriveFaith(player)) {
			return 0;
		}

		ACTIVE_FIRE_OVERDRIVE.put(player.getUUID(), player.tickCount + 20);
		GodAttributeLogic.syncFireOverdriveSpeed(player, alignment);
		GodEvents.broadcastServerParticles(player.serverLevel(), ParticleTypes.SOUL_FIRE_FLAME,
			player.getX(), player.getY() + player.getBbHeight() * 0.5, player.getZ(),
			28, player.getBbWidth() * 0.6, player.getBbHeight() * 0.35, player.getBbWidth() * 0.6, 0.04);
		player.serverLevel().playSound(null, player.blockPosition(), SoundEvents.FIRECHARGE_USE, SoundSource.PLAYERS, 0.8F, 0.65F);
		GodSupportLogic.showTransientPlayerMessage(player, Component.translatable("cyrivan.ability.fire_overdrive.activate"));
		GodPlayerStateLogic.syncHud(player, data);
		return 1;
	}

/**
 * Reads a brand and drops it on the spot if it lapsed by currentTick, so expired brands are not
 * returned even between tickFireBrand calls.
 */
private static FireBrand getActiveFireBrand(LivingEntity entity, int currentTick) {
		FireBrand brand = ACTIVE_FIRE_BRANDS.get(entity.getUUID());
		if (brand == null) {
			return null;
		}
		if (brand.untilTick() <= currentTick) {
			ACTIVE_FIRE_BRANDS.remove(entity.getUUID(), brand);
			return null;
		}
		return brand;
	}

	/**
	 * FireBrandLogic.apply runs first, then the local brand record is rebuilt. Stacks add to an
	 * existing brand only if this owner applied it; another owner's brand is replaced. The total
	 * is capped at fireBrandMaxStacks and the duration restarts from the current game time.
	 * Example with a cap of 5: an own brand of 4 hit for 2 gives 5, while someone else's brand of
	 * 4 hit for 2 gives 2.
	 */
	private static int applyFireBrand(ServerPlayer owner, LivingEntity target, int addedStacks) {
		FireBrandLogic.apply(owner, target, addedStacks);
		FireBrand existing = getActiveFireBrand(target, (int) owner.serverLevel().getGameTime());
		boolean soulFire = isSoulFireMode(owner);
		int stacks = Math.min(
			GodTuning.fireBrandMaxStacks(),
			Math.max(1, addedStacks) + (existing != null && owner.getUUID().equals(existing.ownerId()) ? existing.stacks() : 0)
		);
		ACTIVE_FIRE_BRANDS.put(target.getUUID(), new FireBrand(owner.getUUID(), (int) owner.serverLevel().getGameTime() + GodTuning.fireBrandDurationTicks(), stacks, soulFire));
		if (target.level() instanceof ServerLevel level) {
			GodEvents.broadcastServerParticles(level, soulFire ? ParticleTypes.SOUL_FIRE_FLAME : ParticleTypes.FLAME, target.getX(), target.getY() + target.getBbHeight() * 0.6, target.getZ(), 2 + stacks, 0.15, 0.22, 0.15, 0.01);
		}
		return stacks;
	}

	private static int getFireBreathFaithDrainTicks(ServerPlayer player) {
		return GodTuning.fireBreathFaithDrainTicks();
	}

	/**
	 * In soul mode, soul fire is used where it can survive; otherwise, and as a fallback,
	 * BaseFireBlock.getState picks the fire type for the position.
	 */
	private static BlockState getPlacedFireState(ServerPlayer player, ServerLevel level, BlockPos placePos) {
		if (isSoulFireMode(player)) {
			BlockState soulFire = Blocks.SOUL_FIRE.defaultBlockState();
			if (soulFire.canSurvive(level, placePos)) {
				return soulFire;
			}
		}
		return BaseFireBlock.getState(level, placePos);
	}

	/**
	 * Only entities carrying this player's unexpired brand within fireDetonateRange of the eye
	 * count. Within the lock cone, where dot is at least fireDetonateLockDot, the highest stacks ×
	 * 10 + dot × 6 − distance wins. If none is in the cone, the nearest branded target is used
	 * whatever the aim. Example: 3 stacks at dot 0.9 and 8 blocks score 27.4, beating 1 stack at
	 * dot 1.0 and 2 blocks, which scores 14.
	 */
	private static LivingEntity findDetonateTarget(ServerPlayer player, ServerLevel level) {
		Vec3 eye = player.getEyePosition();
		Vec3 look = player.getLookAngle().normalize();
		AABB searchArea = player.getBoundingBox().inflate(GodTuning.fireDetonateRange(), 4.0, GodTuning.fireDetonateRange());
		LivingEntity bestTarget = null;
		double bestScore = Double.NEGATIVE_INFINITY;
		LivingEntity fallbackTarget = null;
		double fallbackDistance = Double.MAX_VALUE;

// The filter already demands this player's brand; the loop re-reads the brand to get its stack
// count.
for (LivingEntity living : boundedFireTargets(level, searchArea,
	entity -> {
		FireBrand brand = getActiveFireBrand(entity, (int) level.getGameTime());
		return entity.isAlive()
				&& entity != player
				&& brand != null
				&& player.getUUID().equals(brand.ownerId());
	})) {
			if (living == player) {
				continue;
			}
			FireBrand brand = getActiveFireBrand(living, (int) level.getGameTime());
			if (brand == null || !player.getUUID().equals(brand.ownerId())) {
				continue;
			}
			Vec3 toTarget = living.getEyePosition().subtract(eye);
			double distance = toTarget.length();
			if (distance > GodTuning.fireDetonateRange() || distance < 0.2) {
				continue;
			}
			Vec3 direction = toTarget.normalize();
			double dot = look.dot(direction);
			// The fallback is updated before the cone test, so targets outside the cone, even
			// behind the player, can still be chosen.
			if (distance < fallbackDistance) {
				fallbackDistance = distance;
				fallbackTarget = living;
			}
			if (dot < GodTuning.fireDetonateLockDot()) {
				continue;
			}
			double score = brand.stacks() * 10.0 + dot * 6.0 - distance;
			if (score > bestScore) {
				bestScore = score;
				bestTarget = living;
			}
		}

		return bestTarget != null ? bestTarget : fallbackTarget;
	}

	/**
	 * Makes fireDetonateFireSpots random tries on a square of half-width ceil(radius), rejects
	 * offsets outside the circle, and lights fire one block above the centre's height where the
	 * space is replaceable and fire survives. The same offset can come up twice, so fewer fires
	 * than tries can appear. Example: a radius of 2.5 gives offsets from −3 to 3, and (3, 0) is
	 * rejected because 9 exceeds 6.25.
	 */
	private static void igniteDetonateGround(ServerPlayer player, ServerLevel level, BlockPos center, double radius) {
		RandomSource random = level.random;
		int radiusCeil = Math.max(1, Mth.ceil(radius));
		for (int attempt = 0; attempt < GodTuning.fireDetonateFireSpots(); attempt++) {
			int dx = random.nextInt(radiusCeil * 2 + 1) - radiusCeil;
			int dz = random.nextInt(radiusCeil * 2 + 1) - radiusCeil;
			if (dx * dx + dz * dz > radius * radius) {
				continue;
			}
			BlockPos basePos = center.offset(dx, 0, dz);
			BlockPos placePos = basePos.above();
			if (!level.getBlockState(placePos).canBeReplaced()) {
				continue;
			}
			BlockState fireState = getPlacedFireState(player, level, placePos);
			if (fireState.canSurvive(level, placePos)) {
				level.setBlock(placePos, fireState, 3);
			}
		}
	}

	/**
	 * Requests at most the health above fireDetonateMinHealth, and nothing if the player is
	 * already at or below that floor. Example: 6 health, a floor of 4 and a self-damage of 5
	 * request 2.
	 */
	private static void applyDetonateSelfDamage(ServerPlayer player) {
		float allowedDamage = Math.max(0.0F, player.getHealth() - GodTuning.fireDetonateMinHealth());
		if (allowedDamage <= 0.0F) {
			return;
		}
		player.hurt(player.damageSources().magic(), Math.min(GodTuning.fireDetonateSelfDamage(), allowedDamage));
	}

	/**
	 * Clamps the value into the range 0 to fireBreathMaxChargeTicks.
	 */
	private static void setFireBreathCharge(ServerPlayer player, int value) {
		FIRE_BREATH_CHARGES.put(player.getUUID(), Math.max(0, Math.min(GodTuning.fireBreathMaxChargeTicks(), value)));
	}

	/**
	 * startedTick is when aim on this face began, or when fire was last lit from it.
	 */
	private record FireBreathBlockTarget(BlockPos sourcePos, Direction face, int startedTick) {}

	/**
	 * Combustion progress on one target from one owner, kept until freezeUntilTick.
	 */
	private record FireBreathCombustion(UUID ownerId, int hits, int freezeUntilTick) {}
}
