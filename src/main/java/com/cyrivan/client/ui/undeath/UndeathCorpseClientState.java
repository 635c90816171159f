/*
 * Client-side set of entity UUIDs marked as corpses, stored with the dimension they were sent for.
 * update clears the set and refills it with the given entries, reset empties both, and isCorpse
 * answers false for null or unlisted ids.
 */
package com.cyrivan.client.ui.undeath;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;

public final class UndeathCorpseClientState {

    private static final Set<UUID> corpseIds = new HashSet<>();
    private static ResourceLocation dimensionId;

    private UndeathCorpseClientState() {
    }

    public static void update(ResourceLocation newDimensionId, Set<UUID> entries) {
        dimensionId = newDimensionId;
        corpseIds.clear();
        corpseIds.addAll(entries);
    }

    public static void reset() {
        dimensionId = null;
        corpseIds.clear();
    }

    public static boolean isCorpse(UUID entityId) {
        return entityId != null && corpseIds.contains(entityId);
    }

    public static ResourceLocation dimensionId() {
        return dimensionId;
    }
}
