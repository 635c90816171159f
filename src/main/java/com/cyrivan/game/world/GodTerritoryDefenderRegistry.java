package com.cyrivan.game.world;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

/**
 * Per-server index from consecrated territory node ids to the UUIDs of the defenders they
 * spawned, so a territory's defenders can be resolved without scanning the level's entities.
 */
public final class GodTerritoryDefenderRegistry {
    /**
     * Keyed weakly per server so each server has its own index, released with the server.
     */
    private static final Map<net.minecraft.server.MinecraftServer, Map<UUID, Set<UUID>>> DEFENDERS
            = new WeakHashMap<>();

    private GodTerritoryDefenderRegistry() {
    }

    public static void register(Mob defender, UUID nodeId) {
        if (!(defender.level() instanceof ServerLevel level) || nodeId == null) {
            return;
        }
        // A defender on a client-side level or with a null node id is ignored. Each node's set
        // keeps insertion order and holds a UUID once.
        DEFENDERS.computeIfAbsent(level.getServer(), server -> new HashMap<>())
                .computeIfAbsent(nodeId, id -> new LinkedHashSet<>())
                .add(defender.getUUID());
    }

    public static void unregister(net.minecraft.server.MinecraftServer server, Mob defender) {
        if (server == null || defender == null) {
            return;
        }
        Map<UUID, Set<UUID>> byServer = DEFENDERS.get(server);
        if (byServer == null) {
            return;
        }
        UUID defenderId = defender.getUUID();
        // The node marker in the defender's persistent data names the node it belongs to.
        if (defender.getPersistentData().hasUUID("cyrivan_consecrated_node")) {
            // If the marker names a node with no set, the code falls through to the scan of every
            // set.
            Set<UUID> own = byServer.get(defender.getPersistentData().getUUID("cyrivan_consecrated_node"));
            if (own != null) {
                own.remove(defenderId);
                if (own.isEmpty()) {
                    byServer.remove(defender.getPersistentData().getUUID("cyrivan_consecrated_node"));
                }
                // Once the marked node's set is found, other nodes' sets are not searched.
                return;
            }
        }
        // Without a usable marker the defender is removed from every node's set; emptied sets are pruned.
        byServer.values().removeIf(ids -> {
            ids.remove(defenderId);
            return ids.isEmpty();
        });
    }

    /**
     * Resolves a node's recorded defenders against their entities in the given level. UUIDs whose
     * entity is present but is no longer a live mob are pruned; unloaded ones are kept.
     */
    public static List<Mob> loadedDefenders(net.minecraft.server.MinecraftServer server, UUID nodeId, ServerLevel level) {
        // An unknown server or node gives an empty list without creating index entries.
        Set<UUID> ids = DEFENDERS.getOrDefault(server, Map.of()).get(nodeId);
        if (ids == null || ids.isEmpty()) {
            return List.of();
        }
        List<Mob> loaded = new ArrayList<>();
        // This call changes the index. The returned mobs follow the set's insertion order.
        ids.removeIf(defenderId -> {
            Entity entity = level.getEntity(defenderId);
            if (!(entity instanceof Mob mob) || mob.isRemoved()) {
                return entity != null;
            }
            loaded.add(mob);
            return false;
        });
        return loaded;
    }

    /**
     * Number of indexed defenders of a territory, loaded or not.
     */
    public static int registeredCount(net.minecraft.server.MinecraftServer server, UUID nodeId) {
        Set<UUID> ids = DEFENDERS.getOrDefault(server, Map.of()).get(nodeId);
        return ids == null ? 0 : ids.size();
    }

    /** Drops a node's index entry. */
    public static void forgetNode(net.minecraft.server.MinecraftServer server, UUID nodeId) {
        Map<UUID, Set<UUID>> byServer = DEFENDERS.get(server);
        if (byServer != null) {
            byServer.remove(nodeId);
        }
    }

    /** Drops the whole index of a server. */
    public static void clear(net.minecraft.server.MinecraftServer server) {
        DEFENDERS.remove(server);
    }
}
