/*
 * Keeps track of which players have soul sight on and, every SYNC_INTERVAL ticks, sends each a
 * snapshot of the nearest living visible players in range with their saved god. VIEWERS maps a
 * player UUID to the dimension where sight began and the last packet sent. setViewing adds an
 * entry and sends at once, while tick, logout, respawn and server stop remove entries. A viewer
 * who loses rights, dies or changes dimension is dropped, and if still online is sent a
 * preview-off packet. Each send goes through SpiritSoulSyncPolicy, so an unchanged snapshot goes
 * out again only when the heartbeat falls due.
 */
package com.cyrivan.game.spirit;

import com.cyrivan.data.CyriVanSavedData;
import com.cyrivan.network.CyriVanNetwork;
import com.cyrivan.network.SpiritDreamPreviewPacket;
import com.cyrivan.network.SpiritSoulSnapshotPacket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** Sends snapshots of nearby souls to players allowed to view them. */
public final class SpiritSoulSync {
	private static final class Viewer {
		final ResourceKey<Level> dimension;
		/**
		 * Null until the first send; shouldSend treats null as must-send.
		 */
		SpiritSoulSyncPolicy.Sent sent;

		Viewer(ResourceKey<Level> dimension) {
			this.dimension = dimension;
		}
	}

	private static final Map<UUID, Viewer> VIEWERS = new HashMap<>();

	private SpiritSoulSync() {
	}

	/** Starting soul sight requires creative operator rights or an active dream invitation. */
	public static void setViewing(ServerPlayer viewer, boolean viewing) {
		// Turning sight off or lacking rights just removes the entry, without sending any packet.
		if (!viewing || !canView(viewer)) VIEWERS.remove(viewer.getUUID());
		else {
			// A fresh Viewer replaces any old one, so its null sent forces an immediate snapshot.
			Viewer state = new Viewer(viewer.level().dimension());
			VIEWERS.put(viewer.getUUID(), state);
			send(viewer, state);
		}
	}

	private static boolean canView(ServerPlayer viewer) {
		return (viewer.isCreative() && viewer.hasPermissions(2))
				|| SpiritDreamInvitations.active(viewer);
	}

	@SubscribeEvent
	public static void tick(ServerTickEvent.Post event) {
		// With an interval of 10, viewers update on ticks 0, 10, 20 and so on.
		if (VIEWERS.isEmpty() || event.getServer().getTickCount() % SpiritSoulPolicy.SYNC_INTERVAL != 0) return;
		// An explicit iterator lets entries be removed during the loop.
		for (Iterator<Map.Entry<UUID, Viewer>> it = VIEWERS.entrySet().iterator(); it.hasNext();) {
			Map.Entry<UUID, Viewer> entry = it.next();
			ServerPlayer viewer = event.getServer().getPlayerList().getPlayer(entry.getKey());
			if (viewer == null || !viewer.isAlive() || !canView(viewer)
					|| viewer.level().dimension() != entry.getValue().dimension) {
				it.remove();
				// An offline viewer (null) gets no packet.
				if (viewer != null) CyriVanNetwork.sendToPlayer(viewer, new SpiritDreamPreviewPacket(false));
				continue;
			}
			send(viewer, entry.getValue());
		}
	}

	private static void send(ServerPlayer viewer, Viewer state) {
		SpiritSoulSnapshotPacket packet = snapshot(viewer);
		// The snapshot is always built, but only sent when the policy allows.
		long now = viewer.serverLevel().getGameTime();
		if (!SpiritSoulSyncPolicy.shouldSend(state.sent, packet, now)) return;
		CyriVanNetwork.sendToPlayer(viewer, packet);
		// Recorded only after an actual send, so the heartbeat counts from the last packet that
		// went out.
		state.sent = new SpiritSoulSyncPolicy.Sent(packet, now);
	}

	/** The range is decided on the server: base view range plus the viewer's cultivation. */
	static SpiritSoulSnapshotPacket snapshot(ServerPlayer viewer) {
		CyriVanSavedData data = CyriVanSavedData.get(viewer.serverLevel());
		double range = SpiritSoulPolicy.VIEW_RANGE + SpiritCultivation.range(viewer);
		List<SpiritSoulSnapshotPacket.Soul> souls = closestPlayers(viewer, viewer.serverLevel().players(), range).stream()
				.map(player -> new SpiritSoulSnapshotPacket.Soul(player.getUUID(),
						data.getGod(player.getUUID()).orElse(null)))
				.toList();
		return new SpiritSoulSnapshotPacket(viewer.level().dimension().location(), souls);
	}

	/** Returns up to MAX_SOULS nearest visible players in range, ordered by distance. */
	static List<ServerPlayer> closestPlayers(ServerPlayer viewer, List<? extends ServerPlayer> players, double range) {
		// NaN, infinite or negative ranges yield no souls.
		if (!Double.isFinite(range) || range < 0D) return List.of();
		// Kept sorted by ascending squared distance, with a parallel distance array.
		ServerPlayer[] best = new ServerPlayer[SpiritSoulPolicy.MAX_SOULS];
		double[] distances = new double[best.length];
		int count = 0;
		for (ServerPlayer subject : players) {
			if (subject.level() != viewer.level() || !subject.isAlive()
					|| subject.isSpectator()) continue;
			double distance = subject.distanceToSqr(viewer);
			// Compares squared distances, e.g. range 20 admits up to 400.
			if (!Double.isFinite(distance) || distance > range * range || subject.isInvisibleTo(viewer)) continue;
			// When full, anything not strictly nearer than the farthest kept is dropped, so ties
			// with it lose.
			if (count == best.length && distance >= distances[count - 1]) continue;
			// Binary search for the insertion slot; equal distances keep arrival order.
			int index = 0, high = count;
			while (index < high) {
				int middle = (index + high) >>> 1;
				if (distances[middle] <= distance) index = middle + 1;
				else high = middle;
			}
			// When full, the last entry falls off: with count 32 and index 30 one element shifts
			// from slot 30 to 31 and the old slot-31 player is gone.
			int moving = Math.min(count, best.length - 1) - index;
			if (moving > 0) {
				System.arraycopy(best, index, best, index + 1, moving);
				System.arraycopy(distances, index, distances, index + 1, moving);
			}
			best[index] = subject;
			distances[index] = distance;
			count = Math.min(count + 1, best.length);
		}
		ArrayList<ServerPlayer> result = new ArrayList<>(count);
		for (int index = 0; index < count; index++) result.add(best[index]);
		return result;
	}

	@SubscribeEvent
	public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
		VIEWERS.remove(event.getEntity().getUUID());
	}

	@SubscribeEvent
	public static void respawn(PlayerEvent.PlayerRespawnEvent event) {
		// Respawning drops sight, so it has to be turned on again afterwards.
		VIEWERS.remove(event.getEntity().getUUID());
	}

	/** Forget all viewers when the server stops. */
	@SubscribeEvent
	public static void stop(ServerStoppingEvent event) {
		VIEWERS.clear();
	}
}
