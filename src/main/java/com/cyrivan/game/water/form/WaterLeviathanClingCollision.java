/*
 * Keeps separate client and server maps from a leviathan's UUID to the entity it clings to, and
 * combines them with a captive's carrier to decide whether two entities skip pushing each other.
 * update and clear write the map chosen by a flag; suppressPush reads the map matching the level's
 * side.
 */
package com.cyrivan.game.water.form;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.entity.Entity;

/** Tracks cling hosts and carriers so attached entities do not push each other apart. */
public final class WaterLeviathanClingCollision {
    /**
     * Each leviathan maps to at most one host.
     */
    private static final Map<UUID, UUID> SERVER_HOSTS = new HashMap<>();
    private static final Map<UUID, UUID> CLIENT_HOSTS = new HashMap<>();

    private WaterLeviathanClingCollision() {
    }

    public static void update(UUID leviathan, UUID host, boolean clientSide) {
        Map<UUID, UUID> hosts = clientSide ? CLIENT_HOSTS : SERVER_HOSTS;
        // A null host removes the entry, so that pair stops suppressing pushes.
        if (host == null) {
            hosts.remove(leviathan);
        } else {
            hosts.put(leviathan, host);
        }
    }

    public static void clear(boolean clientSide) {
        (clientSide ? CLIENT_HOSTS : SERVER_HOSTS).clear();
    }

    public static boolean suppressPush(Entity first, Entity second) {
        if (first.level() != second.level()) {
            return false;
        }
        UUID firstCarrier = first instanceof LeviathanCapturedPlayer captive
                ? captive.cyrivan$leviathanCarrier() : null;
        UUID secondCarrier = second instanceof LeviathanCapturedPlayer secondCaptive
                ? secondCaptive.cyrivan$leviathanCarrier() : null;
        // The carrier check runs first and needs no map entry.
        if (second.getUUID().equals(firstCarrier) || first.getUUID().equals(secondCarrier)) {
            return true;
        }
        Map<UUID, UUID> hosts = first.level().isClientSide ? CLIENT_HOSTS : SERVER_HOSTS;
        return suppressPush(first.getUUID(), second.getUUID(),
                hosts.get(first.getUUID()), hosts.get(second.getUUID()));
    }

    /**
     * Two leviathans both clinging to host A give true; two with no host give false because of the
     * null check.
     */
    static boolean suppressPush(UUID first, UUID second, UUID firstHost, UUID secondHost) {
        return second.equals(firstHost) || first.equals(secondHost)
                || firstHost != null && firstHost.equals(secondHost);
    }
}
