/*
 * Keeps one guidance route per player, from an End altar to a chosen rift entrance, and streams
 * its target to the client. Incoming requests pass admit, which throttles directory and selection
 * packets per connection. directory and select then revalidate the altar through a shared check
 * before building a directory packet or storing a Route. A server tick rechecks stored routes
 * every 20 ticks, resending or clearing them, and lifecycle events drop the state. All three maps
 * are static and weakly keyed, so entries also vanish once their player or connection is
 * collected.
 */
package com.cyrivan.game.end.rift;

import com.cyrivan.data.CyriVanSavedData;
import com.cyrivan.data.CyriVanWorldData;
import com.cyrivan.game.alignment.GodType;
import com.cyrivan.game.support.GodSupportLogic;
import com.cyrivan.game.world.GodConsecrationLogic;
import com.cyrivan.network.CyriVanNetwork;
import com.cyrivan.network.end.EndRiftDirectoryPacket;
import com.cyrivan.network.end.EndRiftRoutePacket;
import com.cyrivan.world.block.entity.church.ChurchAltarBlockEntity;

import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class EndRiftNavigation {
	/**
	 * A chosen route holds the level it was picked in, the altar's consecrated node, and the pair
	 * and second values that are passed back to EndSpatialRiftLogic.directoryEntry on each
	 * recheck.
	 */
	private record Route(ResourceKey<Level> dimension, UUID node, UUID pair, boolean second) {}

	private static final Map<ServerPlayer, Route> ROUTES = new WeakHashMap<>();
	/**
	 * Game time of the last admitted directory request per connection; SELECTIONS holds the same
	 * for selection requests, so each kind has its own cooldown.
	 */
	private static final Map<ServerGamePacketListenerImpl, Long> REQUESTS = new WeakHashMap<>();
	private static final Map<ServerGamePacketListenerImpl, Long> SELECTIONS = new WeakHashMap<>();

	private EndRiftNavigation() {}

	/**
	 * Admits the first request, any request whose clock reads below the stored time, or one at
	 * least 10 ticks later: with previous 100, now 109 is refused and now 110 admitted.
	 */
	public static boolean requestDue(Long previous, long now) {
		return previous == null || now < previous || now - previous >= 10L;
	}

	public static boolean admit(ServerPlayer player, boolean selection) {
		Map<ServerGamePacketListenerImpl, Long> requests = selection ? SELECTIONS : REQUESTS;
		long now = player.serverLevel().getGameTime();
		// A refused request leaves the stored time unchanged, so repeated sends do not push the
		// next allowed moment further out.
		if (!requestDue(requests.get(player.connection), now)) return false;
		requests.put(player.connection, now);
		return true;
	}

	/**
	 * Only a living, present, non-spectating player whose saved god is END qualifies; a player
	 * with no god fails.
	 */
	private static boolean follower(ServerPlayer player) {
		return player.isAlive() && !player.isRemoved() && !player.isSpectator()
				&& CyriVanSavedData.get(player.serverLevel()).getGod(player.getUUID()).orElse(null) == GodType.END;
	}

	private static CyriVanWorldData.ConsecratedGroundNode altar(ServerPlayer player, BlockPos pos) {
		ServerLevel level = player.serverLevel();
		// 64.0 is a squared distance, so the altar centre must lie within 8 blocks, and its chunk
		// must already be loaded before the block entity is read.
		if (!follower(player) || player.distanceToSqr(pos.getCenter()) > 64.0 || !level.hasChunkAt(pos)
				|| !(level.getBlockEntity(pos) instanceof ChurchAltarBlockEntity altar) || altar.godType() != GodType.END) return null;
		CyriVanWorldData.ConsecratedGroundNode node = CyriVanWorldData.get(level).consecratedGroundById(altar.nodeId()).orElse(null);
		CyriVanWorldData.ConsecratedGroundNode current = GodConsecrationLogic.getConsecratedGroundNode(level, player.blockPosition());
		// The result must be the END node registered at exactly this altar position, and the
		// player must stand inside that same node's ground; any mismatch yields null.
		return node != null && node.godType() == GodType.END && node.center().equals(pos)
				&& current != null && current.id().equals(node.id()) ? node : null;
	}

	/**
	 * Null when the altar check fails; otherwise the dimension as a resource-location string, the
	 * altar position and the node's listed entries.
	 */
	public static EndRiftDirectoryPacket directory(ServerPlayer player, BlockPos pos) {
		CyriVanWorldData.ConsecratedGroundNode node = altar(player, pos);
		return node == null ? null : new EndRiftDirectoryPacket(player.level().dimension().location().toString(), pos,
				EndSpatialRiftLogic.directoryEntries(player, node.id()));
	}

	public static boolean select(ServerPlayer player, BlockPos altar, UUID pair, boolean second) {
		CyriVanWorldData.ConsecratedGroundNode node = altar(player, altar);
		EndSpatialRiftLogic.DirectoryEntry entry = node == null ? null
				: EndSpatialRiftLogic.directoryEntry(player, node.id(), pair, second);
		// A bad altar or entry also drops any earlier route, so the client does not keep showing a
		// stale target.
		if (entry == null) {
			clear(player);
			GodSupportLogic.showTransientPlayerMessage(player, Component.translatable("cyrivan.end_directory.unavailable"));
			return false;
		}
		// This replaces any previous route; the periodic tick re-resolves the entrance from these
		// keys instead of storing it.
		ROUTES.put(player, new Route(player.level().dimension(), node.id(), pair, second));
		CyriVanNetwork.sendToPlayer(player, new EndRiftRoutePacket(true,
				player.level().dimension().location().toString(), entry.entrance(), entry.ownerName()));
		return true;
	}

	public static boolean hasRoute(ServerPlayer player) { return ROUTES.containsKey(player); }

	public static void clear(ServerPlayer player) {
		// CLEAR is sent only when a route was actually removed, so repeated clears send nothing.
		if (ROUTES.remove(player) != null) CyriVanNetwork.sendToPlayer(player, EndRiftRoutePacket.CLEAR);
	}

	public static void tick(ServerPlayer player) {
		Route route = ROUTES.get(player);
		if (route == null) return;
		ServerLevel level = player.serverLevel();
		CyriVanWorldData.ConsecratedGroundNode node = CyriVanWorldData.get(level).consecratedGroundById(route.node()).orElse(null);
		CyriVanWorldData.ConsecratedGroundNode current = GodConsecrationLogic.getConsecratedGroundNode(level, player.blockPosition());
		// The route ends when the player stops qualifying, changes dimension or leaves the node's
		// ground, or when that node is gone or no longer END.
		if (!follower(player) || !route.dimension().equals(level.dimension()) || node == null
				|| node.godType() != GodType.END || current == null || !current.id().equals(route.node())) {
			clear(player);
			return;
		}
		// The altar is inspected only while its chunk is loaded: an unloaded chunk keeps the
		// route, while a loaded one must still hold an END altar bound to this node.
		if (level.hasChunkAt(node.center())
				&& (!(level.getBlockEntity(node.center()) instanceof ChurchAltarBlockEntity altar)
				|| altar.godType() != GodType.END || !route.node().equals(altar.nodeId()))) {
			clear(player);
			return;
		}
		EndSpatialRiftLogic.DirectoryEntry entry = EndSpatialRiftLogic.directoryEntry(player, route.node(), route.pair(), route.second());
		// 6.25 is 2.5 squared, so coming within 2.5 blocks of the entrance counts as arrival and
		// ends guidance, as does the entry disappearing.
		if (entry == null || player.distanceToSqr(entry.entrance()) <= 6.25) {
			clear(player);
			return;
		}
		// Resending on every check keeps the client in step if the entrance or owner name changes.
		CyriVanNetwork.sendToPlayer(player, new EndRiftRoutePacket(true,
				route.dimension().location().toString(), entry.entrance(), entry.ownerName()));
	}

	@SubscribeEvent
	public static void tick(ServerTickEvent.Post event) {
		if (event.getServer().getTickCount() % 20 != 0) return;
		// The key set is copied because tick(player) may remove entries mid-loop; the server check
		// skips players from another server instance held in the shared static map.
		for (ServerPlayer player : new ArrayList<>(ROUTES.keySet()))
			if (player.server == event.getServer()) tick(player);
	}

	/**
	 * On logout all three entries go without a CLEAR packet, since the connection is closing.
	 */
	@SubscribeEvent
	public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) {
			ROUTES.remove(player);
			REQUESTS.remove(player.connection);
			SELECTIONS.remove(player.connection);
		}
	}
	/**
	 * Death, cloning of the old entity and dimension changes end the route through clear, which
	 * also notifies the client.
	 */
	@SubscribeEvent public static void died(LivingDeathEvent event) { if (event.getEntity() instanceof ServerPlayer player) clear(player); }
	@SubscribeEvent public static void cloned(PlayerEvent.Clone event) { if (event.getOriginal() instanceof ServerPlayer player) clear(player); }
	@SubscribeEvent public static void changedDimension(PlayerEvent.PlayerChangedDimensionEvent event) { if (event.getEntity() instanceof ServerPlayer player) clear(player); }
	/**
	 * Drops entries tied to the stopped server so they cannot carry over to a later server in the
	 * same process.
	 */
	@SubscribeEvent
	public static void stop(ServerStoppedEvent event) {
		ROUTES.keySet().removeIf(player -> player.server == event.getServer());
		REQUESTS.keySet().removeIf(connection -> connection.player.server == event.getServer());
		SELECTIONS.keySet().removeIf(connection -> connection.player.server == event.getServer());
	}
}
