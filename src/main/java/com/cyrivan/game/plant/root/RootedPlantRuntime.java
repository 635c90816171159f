/*
 * Holds each player's in-memory rooted-plant state in a concurrent map keyed by UUID and
 * broadcasts it to clients. get, put, remove and isActive tolerate null, and remove and clearAll
 * also clear pot state. syncTo sends a viewer only the plants in the viewer's dimension, each with
 * its block ids, visual growth percent and pot flag.
 */
package com.cyrivan.game.plant.root;

import com.cyrivan.network.CyriVanNetwork;
import com.cyrivan.network.plant.RootedPlantSyncPacket;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public final class RootedPlantRuntime {
    public record State(
            ResourceKey<Level> dimension,
            BlockState blockState,
            Vec3 anchorPos,
            int rootedTick,
            int harvestProgressTicks,
            List<RootedPlantBodyCodec.Part> bodyParts,
            boolean mushroomDisguise) {
        public State(
                ResourceKey<Level> dimension,
                BlockState blockState,
                Vec3 anchorPos,
                int rootedTick,
                int harvestProgressTicks,
                List<RootedPlantBodyCodec.Part> bodyParts) {
            this(dimension, blockState, anchorPos, rootedTick, harvestProgressTicks, bodyParts, false);
        }

        public State(
                ResourceKey<Level> dimension,
                BlockState blockState,
                Vec3 anchorPos,
                int rootedTick,
                List<RootedPlantBodyCodec.Part> bodyParts) {
            this(dimension, blockState, anchorPos, rootedTick, 0, bodyParts);
        }

        /**
         * Negative progress becomes 0. A null or empty body becomes one part at the origin holding
         * blockState, and any other body becomes an immutable copy.
         */
        public State {
            harvestProgressTicks = Math.max(0, harvestProgressTicks);
            bodyParts = bodyParts == null || bodyParts.isEmpty()
                    ? List.of(new RootedPlantBodyCodec.Part(0, 0, 0, blockState))
                    : List.copyOf(bodyParts);
        }

        /**
         * Parts at y 0, 1 and 2 give a height of 3. If every y is negative, the height is 1.
         */
        public int height() {
            int maxY = 0;
            for (RootedPlantBodyCodec.Part part : bodyParts) {
                maxY = Math.max(maxY, part.y());
            }
            return Math.max(1, maxY + 1);
        }
    }

    /**
     * ConcurrentHashMap rejects null keys and values, which put guards against.
     */
    private static final Map<UUID, State> ACTIVE = new ConcurrentHashMap<>();

    private RootedPlantRuntime() {
    }

    public static State get(UUID playerId) {
        return playerId == null ? null : ACTIVE.get(playerId);
    }

    public static boolean isActive(UUID playerId) {
        return playerId != null && ACTIVE.containsKey(playerId);
    }

    public static void put(UUID playerId, State state) {
        if (playerId == null || state == null) {
            return;
        }
        ACTIVE.put(playerId, state);
    }

    public static State remove(UUID playerId) {
        if (playerId == null) {
            return null;
        }
        RootedPlantPotLogic.clear(playerId);
        return ACTIVE.remove(playerId);
    }

    public static void clearAll() {
        ACTIVE.clear();
        RootedPlantPotLogic.clearAll();
    }

    public static void syncTo(ServerPlayer viewer) {
        if (viewer == null) {
            return;
        }
        List<RootedPlantSyncPacket.Entry> entries = new ArrayList<>();
        for (Map.Entry<UUID, State> entry : ACTIVE.entrySet()) {
            State state = entry.getValue();
            if (!state.dimension().equals(viewer.level().dimension())) {
                continue;
            }
            List<RootedPlantSyncPacket.Part> parts = new ArrayList<>(state.bodyParts().size());
            for (RootedPlantBodyCodec.Part part : state.bodyParts()) {
                // Null and air parts are skipped, so an entry can be sent with no parts.
                if (part.state() == null || part.state().isAir()) {
                    continue;
                }
                parts.add(new RootedPlantSyncPacket.Part(
                        part.x(),
                        part.y(),
                        part.z(),
                        Block.getId(part.state())));
            }
            entries.add(new RootedPlantSyncPacket.Entry(
                    entry.getKey(),
                    RootedPlantHarvestLogic.visualGrowthPercent(state),
                    RootedPlantPotLogic.isPotted(entry.getKey()),
                    parts));
        }
        // The dimension is sent as its location string.
        CyriVanNetwork.sendToPlayer(viewer, new RootedPlantSyncPacket(
                viewer.level().dimension().location().toString(), entries));
    }

    /**
     * Each online player gets a separate packet filtered to their own dimension.
     */
    public static void syncAll(MinecraftServer server) {
        if (server == null) {
            return;
        }
        for (ServerPlayer viewer : server.getPlayerList().getPlayers()) {
            syncTo(viewer);
        }
    }
}
