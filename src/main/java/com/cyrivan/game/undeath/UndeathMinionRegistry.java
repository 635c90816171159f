/*
 * Keeps, per server, an index from owner UUID to that owner's loaded Undead minions keyed by
 * minion UUID. observe files a live minion under the owner UUID in its persistent data and forget
 * takes it out. loadedMinions prunes stale entries before copying the rest into a list, and clear
 * drops a server's whole index.
 */
package com.cyrivan.game.undeath;

import com.cyrivan.game.GodTuning;
import com.cyrivan.game.player.GodCombatLogic;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;

/**
 * Server-wide index of loaded Undead minions, grouped by owner.
 */
public final class UndeathMinionRegistry {
	/**
	 * WeakHashMap lets a stopped server's index be collected once nothing else refers to the
	 * server. The inner LinkedHashMaps keep minions in the order they were first observed.
	 */
	private static final Map<MinecraftServer, Map<UUID, Map<UUID, Mob>>> MINIONS_BY_SERVER = new WeakHashMap<>();

	private UndeathMinionRegistry() {
	}

	/** Adds a loaded, live Undead minion. Non-minions and invalid objects are ignored. */
	public static void observe(Mob mob) {
		// Only server-side, living minions are indexed. A minion without an owner UUID is skipped
		// below because it has no bucket to go in.
		if (!(mob.level() instanceof ServerLevel level) || !mob.isAlive() || !GodCombatLogic.isUndeathMinion(mob))
			return;
		var data = mob.getPersistentData();
		if (!data.hasUUID(GodTuning.undeathMinionOwnerKey()))
			return;
		var ownerId = data.getUUID(GodTuning.undeathMinionOwnerKey());
		MINIONS_BY_SERVER
				.computeIfAbsent(level.getServer(), ignored -> new LinkedHashMap<>())
				.computeIfAbsent(ownerId, ignored -> new LinkedHashMap<>())
				.put(mob.getUUID(), mob);
	}

	/** Removes a minion from the index; without a stored owner every owner's entry is searched. */
	public static void forget(Mob mob) {
		if (!(mob.level() instanceof ServerLevel level))
			return;
		var minionsByOwner = MINIONS_BY_SERVER.get(level.getServer());
		if (minionsByOwner == null)
			return;
		var data = mob.getPersistentData();
		if (data.hasUUID(GodTuning.undeathMinionOwnerKey()))
			removeFromOwner(minionsByOwner, data.getUUID(GodTuning.undeathMinionOwnerKey()), mob);
		else
			minionsByOwner.entrySet().removeIf(entry -> {
				// Two-argument remove deletes only when the stored Mob is this same instance, so a
				// newer instance with the same UUID stays indexed.
				entry.getValue().remove(mob.getUUID(), mob);
				return entry.getValue().isEmpty();
			});
	}

	/** Returns a stable O(army) snapshot, filtering any entity that is no longer current. */
	public static List<Mob> loadedMinions(MinecraftServer server, UUID ownerId) {
		var minionsByOwner = MINIONS_BY_SERVER.get(server);
		if (minionsByOwner == null)
			return List.of();
		var ownedMinions = minionsByOwner.get(ownerId);
		if (ownedMinions == null)
			return List.of();
		// Pruning happens here, on read, so entries for dead, unloaded or re-owned minions stay
		// until their owner is next queried or the minion is forgotten.
		ownedMinions.entrySet().removeIf(entry -> !isCurrent(server, ownerId, entry.getValue()));
		if (ownedMinions.isEmpty()) {
			minionsByOwner.remove(ownerId);
			return List.of();
		}
		return new ArrayList<>(ownedMinions.values());
	}

	/** Drops the entire index for a server. */
	public static void clear(MinecraftServer server) {
		MINIONS_BY_SERVER.remove(server);
	}

	private static boolean isCurrent(MinecraftServer server, UUID ownerId, Mob mob) {
		if (mob == null || !mob.isAlive() || mob.isRemoved() || !(mob.level() instanceof ServerLevel level))
			return false;
		// getEntity must return this very instance; a reloaded copy of the entity with the same
		// UUID makes the old reference stale.
		if (level.getServer() != server || level.getEntity(mob.getUUID()) != mob || !GodCombatLogic.isUndeathMinion(mob))
			return false;
		var data = mob.getPersistentData();
		return data.hasUUID(GodTuning.undeathMinionOwnerKey())
				&& ownerId.equals(data.getUUID(GodTuning.undeathMinionOwnerKey()));
	}

	private static void removeFromOwner(Map<UUID, Map<UUID, Mob>> minionsByOwner, UUID ownerId, Mob mob) {
		var ownedMinions = minionsByOwner.get(ownerId);
		if (ownedMinions == null)
			return;
		ownedMinions.remove(mob.getUUID(), mob);
		if (ownedMinions.isEmpty())
			minionsByOwner.remove(ownerId);
	}
}
