/*
 * Runs a toggled aura that lasts while its Water-faith owner stays alive, is not a spectator, and
 * is within RADIUS of water. While it runs, it drains enemies standing in water and heals the
 * owner from the health they lose. activate charges faith and adds an entry to ACTIVE. The server
 * tick then charges upkeep every FAITH_INTERVAL ticks, pulses drains, and rebroadcasts a state
 * packet every 10 ticks. All state lives in four static maps keyed by owner UUID; the tick
 * handler's stop path and clear remove an owner's entries from all four. DRAIN_SOURCE marks the
 * damage source of a drain in progress so the incoming-damage handler can recognise it.
 */
package com.cyrivan.game.water;

import com.cyrivan.config.GodConfig;
import com.cyrivan.data.CyriVanSavedData;
import com.cyrivan.game.alignment.GodType;
import com.cyrivan.game.player.GodPlayerStateLogic;
import com.cyrivan.game.support.GodSupportLogic;
import com.cyrivan.game.water.form.WaterLeviathanBiteLogic;
import com.cyrivan.game.water.wave.WaterWaveControlLogic;
import com.cyrivan.network.CyriVanNetwork;
import com.cyrivan.network.water.WaterBloodSeaPacket;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.joml.Vector3f;

public final class WaterBloodSeaLogic {
	public static final double RADIUS = 18.0;
	/**
	 * remaining reports this fixed value for any active sea, so the duration sent to clients stays
	 * constant instead of counting down.
	 */
	public static final int DURATION = 240;
	/**
	 * Upkeep is charged when the sea's age is a positive multiple of this, which is once a second
	 * at 20 ticks per second.
	 */
	public static final int FAITH_INTERVAL = 20;
	public static final int FAITH_PER_INTERVAL = 1;
	public static final int PULSE_INTERVAL = 50;
	/**
	 * Pulses run on multiples of 25 ticks of age and scan the area only on multiples of 50. A held
	 * target is drained at ages 25, 50, 75 and so on, while other targets are drained only at ages
	 * 50 and 100.
	 */
	public static final int HELD_PULSE_INTERVAL = 25;
	public static final float DRAIN_DAMAGE = 1.0F;
	public static final int MAX_TARGETS = 16;
	/**
	 * Caps both the entity query in pulse and the size of each owner's drain-timer map.
	 */
	public static final int MAX_CANDIDATES = 128;
	public static final int MAX_VISIBILITY_CHECKS = 64;
	private static final int MAX_ACTIVE = 32;
	/**
	 * Presence of an owner here means the sea is on; the value records the sea's dimension and the
	 * game tick it started.
	 */
	private static final Map<UUID, Sea> ACTIVE = new HashMap<>();
	/**
	 * Caches each owner's last water search: the block searched from, the water block found (or
	 * null) and the tick it ran.
	 */
	private static final Map<UUID, Contact> CONTACTS = new HashMap<>();
	/**
	 * Per owner, maps each target UUID to the earliest game tick at which it may be drained again.
	 */
	private static final Map<UUID, LinkedHashMap<UUID, Long>> DRAIN_TIMERS = new HashMap<>();
	/**
	 * Tracks healing given within one PULSE_INTERVAL-long window, so healFromDrains can cap it at
	 * 2.0 health per window.
	 */
	private record HealingWindow(long until, float given) {
	}
	private static final Map<UUID, HealingWindow> HEALING = new HashMap<>();
	private static final DustParticleOptions BLOOD_PARTICLE = new DustParticleOptions(new Vector3f(0.75F, 0.025F, 0.07F), 1.2F);
	private static final ThreadLocal<DamageSource> DRAIN_SOURCE = new ThreadLocal<>();

	private WaterBloodSeaLogic() {
	}

	/**
	 * Returns 2 when an active sea is switched off, 0 when a start is refused and 1 when one
	 * starts. The stop check comes first, so an owner can always switch off without water or
	 * faith.
	 */
	public static int activate(ServerPlayer player) {
		if (ACTIVE.containsKey(player.getUUID())) {
			clear(player);
			GodSupportLogic.showTransientPlayerMessage(player, Component.translatable("cyrivan.ability.blood_sea.stopped"));
			return 2;
		}
		if (!canContinue(player)) {
			GodSupportLogic.showTransientPlayerMessage(player, Component.translatable("cyrivan.ability.blood_sea.needs_water"));
			return 0;
		}
		if (ACTIVE.size() >= MAX_ACTIVE) {
			GodSupportLogic.showTransientPlayerMessage(player, Component.translatable("cyrivan.ability.blood_sea.busy"));
			return 0;
		}
		// Activation pays one upkeep charge up front; the tick handler skips age 0, so this tick
		// is not charged twice.
		if (!payFaith(player)) return 0;
		long now = player.serverLevel().getGameTime();
		ACTIVE.put(player.getUUID(), new Sea(player.level().dimension(), now));
		send(player, DURATION);
		GodSupportLogic.showTransientPlayerMessage(player, Component.translatable("cyrivan.ability.blood_sea"));
		return 1;
	}

	/**
	 * Syncs the HUD even when payment fails, so the displayed faith matches the stored value
	 * either way.
	 */
	private static boolean payFaith(ServerPlayer player) {
		CyriVanSavedData data = CyriVanSavedData.get(player.serverLevel());
		int cost = upkeepFaithCost();
		boolean paid = data.consumeFaith(player.getUUID(), cost);
		if (!paid) GodSupportLogic.showTransientPlayerMessage(player, Component.translatable("cyrivan.ability.faith_low", cost));
		GodPlayerStateLogic.syncHud(player, data);
		return paid;
	}

	public static int upkeepFaithCost() {
		return GodConfig.followerFaithCost(FAITH_PER_INTERVAL);
	}

	private static boolean canContinue(ServerPlayer player) {
		return player.isAlive() && !player.isSpectator()
				&& CyriVanSavedData.get(player.serverLevel()).getGod(player.getUUID()).orElse(null) == GodType.WATER
				&& touchesWater(player);
	}

	/**
	 * Tries the cheap in-water test first, then revalidates the cached water block, and only then
	 * scans the surrounding cube.
	 */
	private static boolean touchesWater(ServerPlayer player) {
		if (player.isInWaterOrBubble()) return true;
		ServerLevel level = player.serverLevel();
		Vec3 center = player.getBoundingBox().getCenter();
		BlockPos origin = BlockPos.containing(center);
		long now = level.getGameTime();
		Contact cached = CONTACTS.get(player.getUUID());
		// A cached block found in another dimension is ignored and the search runs again.
		if (cached != null && cached.dimension() == level.dimension()) {
			if (cached.water() != null && touchesBlock(center, cached.water()) && level.hasChunkAt(cached.water())
					&& level.getFluidState(cached.water()).is(FluidTags.WATER)) return true;
			// A recent failed search from the same block is reused for a short while
			if (cached.water() == null && cached.origin().equals(origin) && now - cached.checked() < 10) return false;
		}
		// With RADIUS 18 the extent is 19, so the scan covers a 39-block cube and touchesBlock
		// trims it to the sphere.
		int extent = (int)Math.ceil(RADIUS) + 1;
		for (BlockPos cursor : BlockPos.betweenClosed(origin.offset(-extent, -extent, -extent), origin.offset(extent, extent, extent))) {
			if (touchesBlock(center, cursor) && level.hasChunkAt(cursor)
					&& level.getFluidState(cursor).is(FluidTags.WATER)) {
				CONTACTS.put(player.getUUID(), new Contact(level.dimension(), origin, cursor.immutable(), now));
				return true;
			}
		}
		// Records the failure so calls within 10 ticks from the same block skip the scan.
		CONTACTS.put(player.getUUID(), new Contact(level.dimension(), origin, null, now));
		return false;
	}

	/**
	 * Measures, per axis, the gap from the center to the nearest face of the unit block, which is
	 * zero inside it. For center.x 3.5 and block x 5, the gap is 5 − 3.5 = 1.5, and the other term
	 * is max(0, −2.5) = 0. The squared gaps are summed and compared with RADIUS squared.
	 */
	public static boolean touchesBlock(Vec3 center, BlockPos pos) {
		double x = Math.max(pos.getX() - center.x, Math.max(0.0, center.x - pos.getX() - 1.0));
		double y = Math.max(pos.getY() - center.y, Math.max(0.0, center.y - pos.getY() - 1.0));
		double z = Math.max(pos.getZ() - center.z, Math.max(0.0, center.z - pos.getZ() - 1.0));
		return x * x + y * y + z * z <= RADIUS * RADIUS;
	}

	@SubscribeEvent
	public static void tick(ServerTickEvent.Post event) {
		// Iterates over a copy because clear and remove change ACTIVE during the loop.
		for (Map.Entry<UUID, Sea> entry : List.copyOf(ACTIVE.entrySet())) {
			ServerPlayer player = event.getServer().getPlayerList().getPlayer(entry.getKey());
			Sea sea = entry.getValue();
			if (player == null || !canContinue(player) || player.level().dimension() != sea.dimension()) {
				// Clears the sea on clients in its own dimension, even when the owner has already
				// moved elsewhere.
				if (player != null) sendClear(event.getServer().getLevel(sea.dimension()), player.getUUID());
				// The two-argument remove only drops this exact entry.
				ACTIVE.remove(entry.getKey(), sea);
				CONTACTS.remove(entry.getKey());
				DRAIN_TIMERS.remove(entry.getKey());
				HEALING.remove(entry.getKey());
				continue;
			}
			long age = player.serverLevel().getGameTime() - sea.started();
			// For a sea started at tick 1000, upkeep falls due at 1020, 1040 and so on. A failed
			// payment ends the sea before it pulses.
			if (age > 0 && age % FAITH_INTERVAL == 0) {
				if (!payFaith(player)) {
					clear(player);
					GodPlayerStateLogic.syncHud(player, CyriVanSavedData.get(player.serverLevel()));
					continue;
				}
			}
			if (age > 0 && age % HELD_PULSE_INTERVAL == 0) pulse(player, age % PULSE_INTERVAL == 0);
			// Re-checks ACTIVE because the owner's entry can be gone after the pulse, for example
			// if the death handler cleared it.
			if (ACTIVE.containsKey(player.getUUID()) && age % 10L == 0L) send(player, DURATION);
		}
	}

	/**
	 * On every pulse, drains the bitten target if it is still a valid drain target. On a normal
	 * pulse, it also drains other candidates, nearest first and then by entity id for a stable
	 * order. When the held target counts, the area limit drops to 15, so at most 16 targets are
	 * drained. checks counts failed visibility tests too, which bounds the raycasts per pulse.
	 */
	private static void pulse(ServerPlayer player, boolean normalPulse) {
		ServerLevel level = player.serverLevel();
		Vec3 center = player.getBoundingBox().getCenter();
		CyriVanSavedData data = CyriVanSavedData.get(level);
		LivingEntity held = WaterLeviathanBiteLogic.getHeldTarget(player);
		boolean drainHeld = held != null && isDrainTarget(player, held, data, center);
		float healthDamage = 0.0F;
		if (normalPulse) {
			List<LivingEntity> targets = new ArrayList<>();
			level.getEntities(EntityTypeTest.forClass(LivingEntity.class), new AABB(center, center).inflate(RADIUS),
					target -> target != held && isDrainCandidate(player, target, data, center), targets, MAX_CANDIDATES);
			targets.sort(Comparator.<LivingEntity>comparingDouble(player::distanceToSqr).thenComparingInt(Entity::getId));
			int checks = 0;
			int drained = 0;
			int limit = MAX_TARGETS - (drainHeld ? 1 : 0);
			for (LivingEntity target : targets) {
				if (!player.isAlive() || drained >= limit || checks++ >= MAX_VISIBILITY_CHECKS) break;
				if (!visible(player, target)) continue;
				healthDamage += timedDrain(player, target);
				drained++;
			}
		}
		// Re-reads the held target because the area drains may have released it.
		float heldDamage = player.isAlive() && drainHeld && WaterLeviathanBiteLogic.getHeldTarget(player) == held ? timedDrain(player, held) : 0.0F;
		// Each source is converted to healing separately, and healFromDrains then applies the
		// per-window cap.
		if (player.isAlive()) healFromDrains(player, healingFor(healthDamage) + healingFor(heldDamage));
	}

	private static boolean isDrainTarget(ServerPlayer player, LivingEntity target, CyriVanSavedData data, Vec3 center) {
		return isDrainCandidate(player, target, data, center) && visible(player, target);
	}

	private static boolean isDrainCandidate(ServerPlayer player, LivingEntity target, CyriVanSavedData data, Vec3 center) {
		return isEnemy(player, target, data) && target.isInWaterOrBubble() && contains(center, target.getBoundingBox().getCenter());
	}

	// Only checks line of sight when every chunk between the two eyes is loaded
	private static boolean visible(ServerPlayer player, LivingEntity target) {
		// Chunk coordinates come from floored block coordinates shifted right by 4. An x span from
		// 15.2 to 33.0 gives chunks 0 to 2.
		Vec3 start = player.getEyePosition();
		Vec3 end = target.getEyePosition();
		for (int x = (int)Math.floor(Math.min(start.x, end.x)) >> 4; x <= (int)Math.floor(Math.max(start.x, end.x)) >> 4; x++)
			for (int z = (int)Math.floor(Math.min(start.z, end.z)) >> 4; z <= (int)Math.floor(Math.max(start.z, end.z)) >> 4; z++)
				if (!player.serverLevel().getChunkSource().hasChunk(x, z)) return false;
		return player.hasLineOfSight(target);
	}

	/**
	 * Returns the health actually lost, not DRAIN_DAMAGE. A target with 0.6 health yields 0.6, and
	 * a rejected hit yields 0. The previous thread-local value is restored afterwards, so a drain
	 * started inside another drain leaves the outer marker in place.
	 */
	private static float drain(ServerPlayer player, LivingEntity target) {
		if (target == player || target.getUUID().equals(player.getUUID())) return 0.0F;
		float before = target.getHealth();
		DamageSource source = player.damageSources().indirectMagic(null, player);
		DamageSource previous = DRAIN_SOURCE.get();
		DRAIN_SOURCE.set(source);
		try {
			return target.hurt(source, DRAIN_DAMAGE) ? Math.max(0.0F, before - target.getHealth()) : 0.0F;
		} finally {
			if (previous == null) DRAIN_SOURCE.remove();
			else DRAIN_SOURCE.set(previous);
		}
	}

	// Cancels a drain hit that gets redirected back onto the caster
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void preventForwardedSelfDamage(LivingIncomingDamageEvent event) {
		DamageSource source = DRAIN_SOURCE.get();
		// Matches by reference, so only the source object created for the current drain is
		// cancelled.
		if (source != null && event.getSource() == source && event.getEntity() == source.getEntity()) event.setCanceled(true);
	}

	/**
	 * Excludes tamed pets and horses. Only Mobs the owner can attack, or players under PvP rules
	 * who do not follow the Water god, count as enemies.
	 */
	private static boolean isEnemy(ServerPlayer player, LivingEntity target, CyriVanSavedData data) {
		if (target == player || !target.isAlive() || target.isRemoved() || target.isInvulnerable() || player.isAlliedTo(target)) return false;
		if (target instanceof TamableAnimal pet && pet.isTame()) return false;
		if (target instanceof AbstractHorse horse && horse.isTamed()) return false;
		if (target instanceof Player other) return player.server.isPvpAllowed() && !other.isCreative() && !other.isSpectator()
				&& player.canHarmPlayer(other) && data.getGod(other.getUUID()).orElse(null) != GodType.WATER;
		return target instanceof Mob && player.canAttack(target);
	}

	/**
	 * Rate-limits each target per owner. An unknown target defaults to Long.MIN_VALUE, so it
	 * passes the first time.
	 */
	private static float timedDrain(ServerPlayer player, LivingEntity target) {
		long now = player.serverLevel().getGameTime();
		// Access-ordered so the least recently drained target comes first
		LinkedHashMap<UUID, Long> timers = DRAIN_TIMERS.computeIfAbsent(player.getUUID(), ignored -> new LinkedHashMap<>(16, 0.75F, true));
		if (now < timers.getOrDefault(target.getUUID(), Long.MIN_VALUE)) return 0.0F;
		// When the map already holds MAX_CANDIDATES entries, a new target evicts the least
		// recently accessed one only if that entry's cooldown has passed. Otherwise the new target
		// is skipped for now.
		if (!timers.containsKey(target.getUUID()) && timers.size() >= MAX_CANDIDATES) {
			Iterator<Map.Entry<UUID, Long>> oldest = timers.entrySet().iterator();
			if (oldest.next().getValue() > now) return 0.0F;
			oldest.remove();
		}
		int interval = WaterLeviathanBiteLogic.getHeldTarget(player) == target ? HELD_PULSE_INTERVAL : PULSE_INTERVAL;
		// The cooldown is stored before damage is dealt: 25 ticks for the held target and 50 for
		// any other.
		timers.put(target.getUUID(), now + interval);
		return drain(player, target);
	}

	/**
	 * Drains one enemy on a direct ability hit while the sea is active. It shares the same
	 * per-target cooldown and healing cap as pulses, and returns the health lost.
	 */
	public static float abilityContact(ServerPlayer player, LivingEntity target) {
		if (player == null || target == null || target.level() != player.level() || !player.isAlive() || remaining(player) <= 0) return 0.0F;
		if (CyriVanSavedData.get(player.serverLevel()).getGod(player.getUUID()).orElse(null) != GodType.WATER
				|| !isEnemy(player, target, CyriVanSavedData.get(player.serverLevel()))) return 0.0F;
		float lost = timedDrain(player, target);
		if (player.isAlive()) healFromDrains(player, healingFor(lost));
		return lost;
	}

	private static void healFromDrains(ServerPlayer player, float requested) {
		long now = player.serverLevel().getGameTime();
		HealingWindow window = HEALING.get(player.getUUID());
		// A new window starts at the first heal after the previous window ends. If 1.5 health was
		// already given, a request of 1.0 grants 0.5.
		if (window == null || now >= window.until()) window = new HealingWindow(now + PULSE_INTERVAL, 0.0F);
		float given = Math.min(Math.max(0.0F, 2.0F - window.given()), requested);
		if (given <= 0.0F) return;
		HEALING.put(player.getUUID(), new HealingWindow(window.until(), window.given() + given));
		player.heal(given);
	}

	public static ParticleOptions abilityParticle(ServerPlayer player, ParticleOptions normal) {
		return player != null && remaining(player) > 0 ? BLOOD_PARTICLE : normal;
	}

	public static boolean contains(Vec3 center, Vec3 position) {
		return center.distanceToSqr(position) <= RADIUS * RADIUS;
	}

	public static float healingFor(float healthDamage) {
		// Converts 25% of the health lost, capped at 2.0. For example, 4.0 gives 1.0 and 10.0
		// gives 2.0; negative input gives 0, and NaN or infinite input gives 0.
		return Float.isFinite(healthDamage) ? Math.min(2.0F, Math.max(0.0F, healthDamage) * 0.25F) : 0.0F;
	}

	public static int remaining(ServerPlayer player) {
		Sea sea = ACTIVE.get(player.getUUID());
		return sea != null && sea.dimension() == player.level().dimension() ? DURATION : 0;
	}

	private static void send(ServerPlayer player, int remaining) {
		// Only players in the same level within 96 blocks receive updates.
		WaterBloodSeaPacket packet = new WaterBloodSeaPacket(player.getUUID(), player.level().dimension().location(),
				player.getBoundingBox().getCenter(), remaining, WaterWaveControlLogic.bloodWaterBlocks(player));
		for (ServerPlayer viewer : player.serverLevel().players())
			if (viewer.distanceToSqr(player) <= 96.0 * 96.0) CyriVanNetwork.sendToPlayer(viewer, packet);
	}

	private static void sendClear(ServerLevel level, UUID owner) {
		if (level == null) return;
		// A zero center and zero remaining form the clear signal. It goes to every player in that
		// level, without the distance limit.
		WaterBloodSeaPacket packet = new WaterBloodSeaPacket(owner, level.dimension().location(), Vec3.ZERO, 0);
		for (ServerPlayer viewer : level.players()) CyriVanNetwork.sendToPlayer(viewer, packet);
	}

	@SubscribeEvent
	public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) clear(player);
	}

	@SubscribeEvent
	public static void death(LivingDeathEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) clear(player);
	}

	@SubscribeEvent
	public static void changedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) clear(player);
	}

	private static void clear(ServerPlayer player) {
		CONTACTS.remove(player.getUUID());
		DRAIN_TIMERS.remove(player.getUUID());
		HEALING.remove(player.getUUID());
		Sea sea = ACTIVE.remove(player.getUUID());
		if (sea != null) sendClear(player.getServer().getLevel(sea.dimension()), player.getUUID());
	}

	@SubscribeEvent
	public static void stop(ServerStoppingEvent event) {
		ACTIVE.clear();
		CONTACTS.clear();
		DRAIN_TIMERS.clear();
		HEALING.clear();
	}

	/**
	 * A null water field marks a failed search.
	 */
	private record Contact(ResourceKey<Level> dimension, BlockPos origin, BlockPos water, long checked) {
	}

	private record Sea(ResourceKey<Level> dimension, long started) {
	}
}
