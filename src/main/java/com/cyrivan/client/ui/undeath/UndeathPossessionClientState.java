/*
 * Static client flag for possession and its host entity id, where -1 means no host.
 */
package com.cyrivan.client.ui.undeath;

public final class UndeathPossessionClientState {
    private static boolean active;
    private static int hostEntityId = -1;

    private UndeathPossessionClientState() {
    }

    public static void update(boolean possessionActive, int entityId) {
        active = possessionActive;
        // An inactive update discards the passed id, so hostEntityId stays -1 whenever active is
        // false.
        hostEntityId = possessionActive ? entityId : -1;
    }

    public static boolean active() {
        return active;
    }

    public static int hostEntityId() {
        return hostEntityId;
    }

    public static void reset() {
        active = false;
        hostEntityId = -1;
    }
}
