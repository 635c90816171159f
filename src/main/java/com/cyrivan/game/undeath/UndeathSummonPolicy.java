/*
 * Finds an owner by checking an entity and then following creator links, stopping on an owner, a
 * null, a repeated entity, or after MAX_OWNER_DEPTH (8) checks.
 */
package com.cyrivan.game.undeath;

import java.util.HashSet;
import java.util.UUID;
import java.util.function.Function;

/** Cycle-safe creator walk used to resolve an owner. */
public final class UndeathSummonPolicy {
    public static final int MAX_OWNER_DEPTH = 8;

    private UndeathSummonPolicy() {}

    public static <T> UUID resolve(T entity, Function<T, UUID> allegiance, Function<T, T> creator) {
        HashSet<T> seen = new HashSet<>();
        // seen.add fails on a repeat, so a chain where A creates B and B creates A stops after two
        // checks.
        for (int depth = 0; entity != null && depth < MAX_OWNER_DEPTH && seen.add(entity);
                entity = creator.apply(entity), depth++) {
            UUID owner = allegiance.apply(entity);
            if (owner != null) return owner;
        }
        return null;
    }
}
