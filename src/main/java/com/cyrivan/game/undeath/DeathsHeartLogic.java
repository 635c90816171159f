/*
 * Runs the Death's Heart cast. For 400 ticks the caster's loaded minions within 48 blocks of the
 * cast anchor are enrolled as empowered, and the damage listener adjusts what empowered entities
 * deal and take through DeathsHeartPolicy. Per-server State sits in a WeakHashMap. begin creates
 * it, and tick re-recruits every 5 ticks of cast age, plays heartbeats on a 36-tick cycle, prunes
 * expired entries and drops the state once empty. Clients learn each empowerment change through
 * DeathsHeartPulsePacket, sent to players within 96 blocks and to players who start tracking an
 * empowered mob.
 */
package com.cyrivan.game.undeath;

import com.cyrivan.data.CyriVanSavedData;
import com.cyrivan.game.alignment.GodType;
import com.cyrivan.game.player.GodCombatLogic;
import com.cyrivan.network.CyriVanNetwork;
import com.cyrivan.network.undeath.DeathsHeartPulsePacket;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class DeathsHeartLogic {
	/**
	 * serial rises on each begin, so a fresh cast re-enrolls minions still held by an older one.
	 */
	private static final class State {
		final Map<UUID, Cast> casts = new HashMap<>();
		final Map<UUID, Empowerment> army = new HashMap<>();
		long serial;
	}

	private record Cast(ResourceKey<Level> dimension, long serial, int started,
			int until) {}

	/**
	 * The stored mob reference lets valid reject a different entity that carries the same UUID.
	 */
	private record Empowerment(Mob mob, UUID owner, ResourceKey<Level> dimension,
			long castSerial, int beatStarted, int until) {}

	private static final Map<MinecraftServer, State> STATES = new WeakHashMap<>();

	private DeathsHeartLogic() {
	}

	public static void begin(ServerPlayer player) {
		State state = STATES.computeIfAbsent(player.server, ignored -> new State());
		int now = player.server.getTickCount();
		// Tick counts are server ticks; the cast ends 400 ticks after it starts.
		Cast cast = new Cast(player.level().dimension(), ++state.serial, now,
				now + 400);
		state.casts.put(player.getUUID(), cast);
		recruit(player, state, cast, now);
		// The first beat plays here because tick only beats when age > 0.
		heartbeat(player, 0);
	}

	private static boolean ownerValid(ServerPlayer player, ResourceKey<Level> dimension) {
		return player != null && player.isAlive() && !player.isSpectator()
				&& player.level().dimension() == dimension
				&& CyriVanSavedData.get(player.serverLevel())
						.getGod(player.getUUID()).orElse(null) == GodType.UNDEATH;
	}

	private static void recruit(ServerPlayer player, State state, Cast cast, int now) {
		var anchor = GodCombatLogic.getUndeathCastAnchor(player);
		for (Mob mob : UndeathMinionRegistry.loadedMinions(player.server, player.getUUID())) {
			if (mob.level() != player.level()
					|| mob.distanceToSqr(anchor) > 2304.0
					|| GodUndeathLogic.isUndeathCorpse(mob))
				continue;
			Empowerment old = state.army.get(mob.getUUID());
			// Only the same mob already enrolled by this same cast is skipped. A newer cast or a
			// replaced entity renews its 400-tick window and sends a new packet.
			if (old != null && old.mob() == mob && old.castSerial() == cast.serial())
				continue;
			Empowerment empowerment = new Empowerment(mob, player.getUUID(),
					cast.dimension(), cast.serial(), cast.started(), now + 400);
			state.army.put(mob.getUUID(), empowerment);
			sendNearby(empowerment, now, 400);
		}
	}

	private static boolean valid(MinecraftServer server, Entity entity,
			Empowerment empowerment, int now) {
		// Validity also requires the mob's stored owner to still match, and the owner to be
		// online, alive and in Undeath in the same dimension.
		return empowerment != null && empowerment.mob() == entity
				&& now < empowerment.until()
				&& entity.isAlive() && !entity.isRemoved()
				&& entity.level().dimension() == empowerment.dimension()
				&& empowerment.owner().equals(UndeathSummonAllegiance.storedOwner(entity))
				&& ownerValid(server.getPlayerList().getPlayer(empowerment.owner()),
						empowerment.dimension());
	}

	public static boolean empowered(Entity entity) {
		if (!(entity != null && entity.level() instanceof ServerLevel level))
			return false;
		State state = STATES.get(level.getServer());
		return state != null && valid(level.getServer(), entity,
				state.army.get(entity.getUUID()), level.getServer().getTickCount());
	}

	private static boolean empoweredSource(Entity entity) {
		HashSet<Entity> chain = new HashSet<>();
		// Walks up to 8 creator links, and the set stops cycles, so anything credited through the
		// chain to an empowered mob counts as an empowered source.
		for (int depth = 0; entity != null && depth < 8 && chain.add(entity); depth++) {
			if (empowered(entity))
				return true;
			entity = UndeathSummonAllegiance.creator(entity);
		}
		return false;
	}

	/**
	 * LOWEST priority lets the adjustment apply after other listeners have changed the amount.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void damage(LivingIncomingDamageEvent event) {
		if (!(event.getEntity().level() instanceof ServerLevel level)
				|| !STATES.containsKey(level.getServer()) || event.getAmount() <= 0.0f)
			return;
		DamageSource source = event.getSource();
		boolean multiply = empoweredSource(source.getEntity())
				|| empoweredSource(source.getDirectEntity());
		// Damage reduction is skipped for sources that bypass effects or resistance.
		boolean resist = !source.is(DamageTypeTags.BYPASSES_EFFECTS)
				&& !source.is(DamageTypeTags.BYPASSES_RESISTANCE) && empowered(event.getEntity());
		if (multiply || resist)
			event.setAmount(DeathsHeartPolicy.damage(
					event.getAmount(), multiply, resist));
	}

	@SubscribeEvent
	public static void tick(ServerTickEvent.Post event) {
		MinecraftServer server = event.getServer();
		State state = STATES.get(server);
		if (state == null)
			return;
		int now = server.getTickCount();
		var casts = state.casts.entrySet().iterator();
		while (casts.hasNext()) {
			var entry = casts.next();
			Cast cast = entry.getValue();
			ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
			// A cast ends at its deadline, or early once the caster is offline, dead, spectating,
			// in another dimension or no longer Undeath.
			if (now >= cast.until() || !ownerValid(player, cast.dimension())) {
				casts.remove();
				continue;
			}
			int age = now - cast.started();
			if (age % 5 == 0)
				recruit(player, state, cast, now);
			// Two beats per 36-tick cycle, at offsets 0 and 6; heartbeat raises the pitch for the
			// second one.
			if (age > 0 && (age % 36 == 0 || age % 36 == 6))
				heartbeat(player, age);
		}
		// Empowerments are swept only every 5 ticks, and each invalid one sends remaining 0 so
		// viewers end its effect.
		if (now % 5 != 0)
			return;
		var army = state.army.values().iterator();
		while (army.hasNext()) {
			Empowerment empowerment = army.next();
			if (!valid(server, empowerment.mob(), empowerment, now)) {
				sendNearby(empowerment, now, 0);
				army.remove();
			}
		}
		if (state.casts.isEmpty() && state.army.isEmpty())
			STATES.remove(server);
	}

	private static void heartbeat(ServerPlayer player, int age) {
		var origin = GodCombatLogic.getUndeathCastAnchor(player).blockPosition();
		player.serverLevel().playSound(null, origin, SoundEvents.WARDEN_HEARTBEAT,
				SoundSource.PLAYERS, 0.8f, age % 36 == 6 ? 0.95f : 0.7f);
	}

	private static DeathsHeartPulsePacket packet(Empowerment empowerment,
			int now, int remaining) {
		return new DeathsHeartPulsePacket(empowerment.mob().getUUID(),
				empowerment.dimension().location(), remaining,
				Math.floorMod(now - empowerment.beatStarted(), 36));
	}

	private static void sendNearby(Empowerment empowerment, int now, int remaining) {
		if (!(empowerment.mob().level() instanceof ServerLevel level))
			return;
		DeathsHeartPulsePacket payload = packet(empowerment, now, remaining);
		for (ServerPlayer viewer : level.players())
			if (viewer.distanceToSqr(empowerment.mob()) <= 96.0 * 96.0)
				CyriVanNetwork.sendToPlayer(viewer, payload);
	}

	@SubscribeEvent
	public static void tracking(PlayerEvent.StartTracking event) {
		if (!(event.getEntity() instanceof ServerPlayer viewer)
				|| !empowered(event.getTarget()))
			return;
		// empowered() returned true, so the state and the entry both exist here.
		Empowerment empowerment = STATES.get(viewer.server).army.get(event.getTarget().getUUID());
		int now = viewer.server.getTickCount();
		CyriVanNetwork.sendToPlayer(viewer, packet(empowerment, now,
				empowerment.until() - now));
	}

	/**
	 * Removes the owner's cast and empowerments on every tracked server, notifying viewers with
	 * remaining 0.
	 */
	public static void clearOwner(UUID owner) {
		for (var entry : STATES.entrySet()) {
			State state = entry.getValue();
			state.casts.remove(owner);
			state.army.values().removeIf(empowerment -> {
				if (!empowerment.owner().equals(owner))
					return false;
				sendNearby(empowerment, entry.getKey().getTickCount(), 0);
				return true;
			});
		}
	}

	@SubscribeEvent
	public static void stopping(ServerStoppingEvent event) {
		STATES.remove(event.getServer());
	}
}
