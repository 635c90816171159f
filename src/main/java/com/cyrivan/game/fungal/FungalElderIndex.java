/*
 * Indexes fungal elder mushroom positions per level, bucketed by 16-block section, with the x, y
 * and z block coordinates each shifted right by 4 and packed by SectionPos.asLong. add and remove
 * keep the buckets up to date. nearby scans only the sections that overlap the query cube, and it
 * drops stale entries whose block is unloaded or no longer an elder mushroom. Empty buckets and
 * empty level maps are removed so that no empty containers are kept.
 */
package com.cyrivan.game.fungal;

import com.cyrivan.registry.GodBlocks;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerLevel;

public final class FungalElderIndex {
    private static final Map<ServerLevel, Map<Long, Set<BlockPos>>> LEVELS = new WeakHashMap<>();

    private FungalElderIndex() {
    }

    /**
     * Y is part of the key, so elders at different heights in the same column fall into separate
     * buckets.
     */
    private static long key(BlockPos pos) {
        return SectionPos.asLong(pos.getX() >> 4, pos.getY() >> 4, pos.getZ() >> 4);
    }

    public static void add(ServerLevel level, BlockPos pos) {
        LEVELS.computeIfAbsent(level, ignored -> new HashMap<>())
                .computeIfAbsent(key(pos), ignored -> new HashSet<>())
                .add(pos.immutable());
    }

    public static void remove(ServerLevel level, BlockPos pos) {
        Map<Long, Set<BlockPos>> buckets = LEVELS.get(level);
        if (buckets == null) return;
        Set<BlockPos> bucket = buckets.get(key(pos));
        if (bucket == null) return;
        bucket.remove(pos);
        // Removes the empty bucket first and then the level's map if nothing is left in it.
        if (bucket.isEmpty()) buckets.remove(key(pos));
        if (buckets.isEmpty()) LEVELS.remove(level);
    }

    /**
     * Returns true when a live elder other than pos itself lies within radius. Excluding pos lets
     * an elder check its own surroundings without counting itself.
     */
    public static boolean nearby(ServerLevel level, BlockPos pos, int radius) {
        Map<Long, Set<BlockPos>> buckets = LEVELS.get(level);
        if (buckets == null) return false;
        // With radius 6 at y = 70, the section range runs from 64>>4 = 4 to 76>>4 = 4, so only one
        // vertical layer is scanned.
        for (int x = (pos.getX() - radius) >> 4; x <= (pos.getX() + radius) >> 4; x++)
            for (int y = (pos.getY() - radius) >> 4; y <= (pos.getY() + radius) >> 4; y++)
                for (int z = (pos.getZ() - radius) >> 4; z <= (pos.getZ() + radius) >> 4; z++) {
                    long key = SectionPos.asLong(x, y, z);
                    Set<BlockPos> bucket = buckets.get(key);
                    if (bucket == null) continue;
                    Iterator<BlockPos> iterator = bucket.iterator();
                    while (iterator.hasNext()) {
                        BlockPos elder = iterator.next();
                        if (!level.isLoaded(elder) || !level.getBlockState(elder)
                                .is(GodBlocks.FUNGAL_ELDER_MUSHROOM.get())) {
                            iterator.remove();
                            continue;
                        }
                        // Compares squared distance to the squared radius, with the boundary
                        // included. A hit returns at once, so buckets after this one are not
                        // pruned on that call.
                        if (!elder.equals(pos) && elder.distSqr(pos) <= (double) radius * radius) return true;
                    }
                    if (bucket.isEmpty()) buckets.remove(key);
                }
        return false;
    }
}
