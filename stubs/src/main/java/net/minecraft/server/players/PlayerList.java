// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * The players online: placeNewPlayer logs one in (connection listener, level, login event),
 * remove logs one out (logout event, out of its level and the lists).
 */
public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();
    private final Map<UUID, ServerPlayer> playersByUUID = new ConcurrentHashMap<>();
    private final Set<UUID> ops = new HashSet<>();
    /**
     * The limit is fixed at 8 and has no setter; Minecraft's PlayerList takes it as a constructor
     * argument.
     */
    private int maxPlayers = 8;
    private int viewDistance = 10;
    private int simulationDistance = 10;
    private boolean allowCommandsForAllPlayers;

    public PlayerList(MinecraftServer server) { this.server = server; }

    public MinecraftServer getServer() { return server; }

    /** Logs the player in; runs as a server task, as the login packet's handling does. */
    public void placeNewPlayer(Connection connection, ServerPlayer player, CommonListenerCookie cookie) {
        server.runAsTask(() -> login(connection, player, cookie));
    }

    private void login(Connection connection, ServerPlayer player, CommonListenerCookie cookie) {
        server.getProfileCache().add(player.getGameProfile());
        new ServerGamePacketListenerImpl(server, connection, player, cookie);
        players.add(player);
        playersByUUID.put(player.getUUID(), player);
        ServerLevel level = player.serverLevel();
        level.addNewPlayer(player);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        // StartTracking is posted for each entity in the level at once, whatever the distance; in
        // Minecraft it is posted as entities come within tracking range.
        for (Entity entity : level.getAllEntities()) {
            if (entity == player) continue;
            NeoForge.EVENT_BUS.post(new PlayerEvent.StartTracking(player, entity));
            if (entity instanceof ServerPlayer other) NeoForge.EVENT_BUS.post(new PlayerEvent.StartTracking(other, player));
        }
    }

    public void remove(ServerPlayer player) {
        if (!players.contains(player)) return;
        // Unlike Minecraft's remove, nothing is saved here and no player-info removal packet goes
        // to the other players.
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        ServerLevel level = player.serverLevel();
        for (Entity entity : level.getAllEntities()) {
            if (entity == player) continue;
            NeoForge.EVENT_BUS.post(new PlayerEvent.StopTracking(player, entity));
            if (entity instanceof ServerPlayer other) NeoForge.EVENT_BUS.post(new PlayerEvent.StopTracking(other, player));
        }
        level.removePlayerImmediately(player, Entity.RemovalReason.UNLOADED_WITH_PLAYER);
        players.remove(player);
        if (playersByUUID.get(player.getUUID()) == player) playersByUUID.remove(player.getUUID());
    }

    /**
     * A new ServerPlayer for the same profile takes the old one's place (after death or leaving
     * the End): restoreFrom copies what is kept, the connection moves over, PlayerRespawnEvent is
     * posted.
     */
    public ServerPlayer respawn(ServerPlayer old, boolean keepEverything, Entity.RemovalReason reason) {
        ServerLevel level = old.serverLevel();
        players.remove(old);
        level.removePlayerImmediately(old, reason);
        // The new player stays in the old one's level; Minecraft's respawn places it at its
        // respawn point, possibly in another dimension.
        ServerPlayer player = new ServerPlayer(server, level, old.getGameProfile(), old.clientInformation());
        player.connection = old.connection;
        if (player.connection != null) player.connection.player = player;
        player.setId(old.getId());
        player.restoreFrom(old, keepEverything);
        players.add(player);
        playersByUUID.put(player.getUUID(), player);
        level.addNewPlayer(player);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(player, keepEverything));
        return player;
    }

    public void removeAll() {
        for (ServerPlayer player : new ArrayList<>(players)) remove(player);
    }

    public void tick() {
        for (ServerPlayer player : players) if (player.connection != null) player.connection.tick();
    }

    public List<ServerPlayer> getPlayers() { return players; }

    public ServerPlayer getPlayer(UUID id) { return playersByUUID.get(id); }

    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer player : players) if (player.getGameProfile().getName().equalsIgnoreCase(name)) return player;
        return null;
    }

    public int getPlayerCount() { return players.size(); }
    public int getMaxPlayers() { return maxPlayers; }

    public int getViewDistance() { return viewDistance; }

    public void op(GameProfile profile) { ops.add(profile.getId()); }
    /**
     * Minecraft also counts the singleplayer owner as op when commands are allowed; here only ids
     * passed to op() and the all-players flag count.
     */
    public boolean isOp(GameProfile profile) { return ops.contains(profile.getId()) || allowCommandsForAllPlayers; }

    /** Singleplayer with cheats: every player may use operator commands. */
    public void setAllowCommandsForAllPlayers(boolean allow) { this.allowCommandsForAllPlayers = allow; }
}
