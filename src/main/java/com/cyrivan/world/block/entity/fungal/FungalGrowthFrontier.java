/*
 * Holds a bounded queue of growth positions, each usable once the game time reaches its ready
 * time. The known set mirrors the queue, so a position cannot be queued twice. poll removes a
 * position from both, after which it can be offered again.
 */
package com.cyrivan.world.block.entity.fungal;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;

final class FungalGrowthFrontier {
    private final int capacity;

    private record Site(BlockPos pos, long readyAt) {
    }

    private final ArrayDeque<Site> sites = new ArrayDeque<>();
    private final Set<BlockPos> known = new HashSet<>();

    FungalGrowthFrontier(int capacity) {
        this.capacity = Math.max(1, capacity);
    }

    boolean offer(BlockPos pos, long readyAt) {
        if (sites.size() >= capacity || !known.add(pos.immutable())) {
            return false;
        }
        sites.addLast(new Site(pos.immutable(), readyAt));
        return true;
    }

    // Checks at most 16 sites, rotating those not yet ready to the back.
    BlockPos poll(long now) {
        // Suppose 20 sites are waiting and none is ready. One call checks the first 16 and moves
        // them behind the other 4, so the next call checks those 4 first.
        int allowance = Math.min(16, sites.size());
        for (int i = 0; i < allowance; i++) {
            Site site = sites.removeFirst();
            if (now >= site.readyAt()) {
                known.remove(site.pos());
                return site.pos();
            }
            sites.addLast(site);
        }
        return null;
    }

    int size() {
        return sites.size();
    }

    void clear() {
        sites.clear();
        known.clear();
    }
}
