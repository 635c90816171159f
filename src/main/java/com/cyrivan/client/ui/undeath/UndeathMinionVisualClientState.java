/*
 * Tracks, on the client, which entity UUIDs are minions and which of those are ascended, in two
 * static sets. An id is marked ascended only together with `valid`: an update with `valid` false
 * removes it from both sets. The two-argument `update` always clears the ascended mark, and
 * `reset` empties both sets.
 */
package com.cyrivan.client.ui.undeath;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public final class UndeathMinionVisualClientState {
    private static final Set<UUID> MINIONS = new HashSet<>();
    private static final Set<UUID> ASCENDED = new HashSet<>();

    private UndeathMinionVisualClientState() { }

    public static void update(UUID id, boolean valid) {
        update(id, valid, false);
    }

    public static void update(UUID id, boolean valid, boolean ascended) {
        if (valid) MINIONS.add(id);
        else MINIONS.remove(id);
        if (valid && ascended) ASCENDED.add(id);
        else ASCENDED.remove(id);
    }

    public static boolean isAscended(UUID id) {
        return ASCENDED.contains(id);
    }

    public static boolean isMinion(UUID id) {
        return MINIONS.contains(id);
    }

    public static void reset() {
        MINIONS.clear();
        ASCENDED.clear();
    }
}
