/*
 * Caps how many ids may hold a scan slot at once. Acquiring again with an id that already holds a
 * slot succeeds without taking a second slot. Releasing an id that holds no slot does nothing.
 */
package com.cyrivan.world.block.entity.fungal;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

final class FungalTerritoryScanSlots {
    private final int limit;
    private final Set<UUID> active = new HashSet<>();

    FungalTerritoryScanSlots(int limit) {
        this.limit = Math.max(1, limit);
    }

    boolean acquire(UUID id) {
        return active.contains(id)
                || (active.size() < limit && active.add(id));
    }

    void release(UUID id) {
        active.remove(id);
    }
}
