/*
 * Keeps a per-level spatial index of fungal colony core positions, grouped into buckets by chunk
 * column. Each bucket key packs the x and z block coordinates, each shifted right by 4, into one
 * long, so a radius query only reads the columns the radius can reach. markLoaded adds cores and
 * remove drops them. Every query also prunes entries whose block is unloaded or is no longer a
 * colony core, and it deletes empty buckets and empty level maps as it goes. All public methods
 * are synchronized on the class because they share the one map, and its weak level keys let a
 * level drop out once nothing else holds it.
 */
package com.cyrivan.game.fungal;

import com.cyrivan.registry.GodBlocks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

public final class FungalColonyCoreIndex {
    /**
     * Maps each level to chunk-column keys and then to core positions. Height plays no part in the
     * key, so one bucket holds cores at every Y in that column.
     */
    private static final Map<ServerLevel, Map<Long, Set<BlockPos>>> LOADED_CORES = new WeakHashMap<>();

    private FungalColonyCoreIndex() {
    }

    /**
     * Stores an immutable copy so that a mutable position held by the caller cannot later change
     * inside the set. The shift floors toward negative infinity, so block x = -1 lands in chunk
     * column -1, not 0.
     */
    public static synchronized void markLoaded(ServerLevel level, BlockPos corePos) {
        LOADED_CORES
                .computeIfAbsent(level, ignored -> new HashMap<>())
                .computeIfAbsent(bucket(corePos.getX() >> 4, corePos.getZ() >> 4), ignored -> new HashSet<>())
                .add(corePos.immutable());
    }

    /**
     * Uses the spherical check and stops at the first live core found within radius.
     */
    public static synchronized boolean isClaimed(ServerLevel level, BlockPos pos, int radius) {
        return !nearby(level, pos, radius, true).isEmpty();
    }

    public static synchronized List<BlockPos> nearby(ServerLevel level, BlockPos pos, int radius) {
        return nearby(level, pos, radius, false);
    }

    private static List<BlockPos> nearby(ServerLevel level, BlockPos pos, int radius, boolean firstOnly) {
        return nearby(level, pos, radius, firstOnly, false);
    }

    public static synchronized List<BlockPos> nearbyColumns(ServerLevel level, BlockPos pos, int radius) {
        return nearby(level, pos, radius, false, true);
    }

    private static List<BlockPos> nearby(
            ServerLevel level, BlockPos pos, int radius, boolean firstOnly, boolean columns) {
        Map<Long, Set<BlockPos>> buckets = LOADED_CORES.get(level);
        if (buckets == null || buckets.isEmpty()) return List.of();
        List<BlockPos> result = new ArrayList<>();
        // The bounds cover every chunk column the square around pos touches. For example, x = 20
        // with radius 10 gives columns 10>>4 = 0 through 30>>4 = 1.
        for (int x = (pos.getX() - radius) >> 4; x <= (pos.getX() + radius) >> 4; x++) {
            for (int z = (pos.getZ() - radius) >> 4; z <= (pos.getZ() + radius) >> 4; z++) {
                long key = bucket(x, z);
                Set<BlockPos> cores = buckets.get(key);
                if (cores == null) continue;
                Iterator<BlockPos> iterator = cores.iterator();
                while (iterator.hasNext()) {
                    BlockPos corePos = iterator.next();
                    // A core whose block is unloaded or replaced is removed here. It is only found
                    // again after markLoaded is called for it again.
                    if (!level.isLoaded(corePos)
                            || !level.getBlockState(corePos).is(GodBlocks.FUNGAL_COLONY_CORE.get())) {
                        iterator.remove();
                        continue;
                    }
                    if (columns ? isWithinColumnRadius(corePos, pos, radius) : isWithinClaimRadius(corePos, pos, radius)) {
                        // Returning early skips the empty-bucket cleanup for every bucket after
                        // this one.
                        if (firstOnly) return List.of(corePos);
                        result.add(corePos);
                    }
                }
                // Dropping empty buckets keeps later scans and the level-map check at the end of
                // the method accurate.
                if (cores.isEmpty()) buckets.remove(key);
            }
        }
        if (buckets.isEmpty()) LOADED_CORES.remove(level);
        // Returns an unmodifiable copy, so callers cannot change the index through the returned
        // list.
        return List.copyOf(result);
    }

    private static long bucket(int x, int z) {
        // The column x goes in the upper 32 bits. The column z is masked so that a negative z does
        // not sign-extend over x; x = 1 and z = -1 give 0x00000001FFFFFFFF.
        return ((long) x << 32) | (z & 0xffffffffL);
    }

    /**
     * Lookup uses BlockPos equality, so any position with the same coordinates removes the stored
     * entry.
     */
    public static synchronized void remove(ServerLevel level, BlockPos pos) {
        Map<Long, Set<BlockPos>> buckets = LOADED_CORES.get(level);
        if (buckets == null) return;
        long key = bucket(pos.getX() >> 4, pos.getZ() >> 4);
        Set<BlockPos> cores = buckets.get(key);
        if (cores == null) return;
        cores.remove(pos);
        if (cores.isEmpty()) buckets.remove(key);
        if (buckets.isEmpty()) LOADED_CORES.remove(level);
    }

    /**
     * Compares squared 3D distance to the squared radius, with the boundary included. An offset of
     * (3, 4, 0) with radius 5 gives 25 <= 25, which is true.
     */
    static boolean isWithinClaimRadius(BlockPos corePos, BlockPos pos, int radius) {
        long x = pos.getX() - corePos.getX();
        long y = pos.getY() - corePos.getY();
        long z = pos.getZ() - corePos.getZ();
        return x * x + y * y + z * z <= (long) radius * radius;
    }

    /**
     * Same comparison with Y ignored. An offset of (3, 4) with radius 5 passes whatever the height
     * difference.
     */
    static boolean isWithinColumnRadius(BlockPos corePos, BlockPos pos, int radius) {
        long x = (long) pos.getX() - corePos.getX();
        long z = (long) pos.getZ() - corePos.getZ();
        return x * x + z * z <= (long) radius * radius;
    }
}
