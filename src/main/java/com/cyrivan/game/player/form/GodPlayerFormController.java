/*
 * Records the most recent form change for each player on each server, so later code can see what a
 * transition did. A caller takes a snapshot with capture before changing a player's form, then
 * calls completeTransition afterwards. That call re-snapshots the player, reapplies max health and
 * hitbox, runs an optional sync callback and stores a TransitionRecord. The outer map holds its
 * server keys weakly, so a server that is no longer referenced drops out, and clear removes a
 * server's records directly. A warning is logged whenever more than one form was active after a
 * change.
 */
package com.cyrivan.game.player.form;

import com.cyrivan.CyriVan;
import com.cyrivan.game.player.GodAttributeLogic;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class GodPlayerFormController {
    public record TransitionRecord(String reason,
                                   PlayerFormSnapshot before,
                                   PlayerFormSnapshot after,
                                   List<PlayerFormKind> activeForms,
                                   long gameTime) {
        /**
         * True when two or more forms were active at once; the snapshot still holds only the
         * single form that PlayerFormKind.resolveActive picked.
         */
        public boolean hasConflict() {
            return activeForms.size() > 1;
        }
    }

    /**
     * Outer map is keyed by server and synchronized; the inner ConcurrentHashMap keeps one record
     * per player UUID, overwritten on every completed transition.
     */
    private static final Map<MinecraftServer, Map<UUID, TransitionRecord>> LAST_TRANSITIONS =
            Collections.synchronizedMap(new WeakHashMap<>());

    private GodPlayerFormController() {
    }

    public static PlayerFormSnapshot capture(ServerPlayer player) {
        return GodPlayerFormResolver.snapshot(player);
    }

    public static void completeTransition(ServerPlayer player,
                                          PlayerFormSnapshot before,
                                          String reason,
                                          Runnable audienceSync) {
        if (player == null) {
            return;
        }

        // A null before-snapshot becomes NONE, so a stored record never carries a null before
        // value.
        PlayerFormSnapshot safeBefore = before == null ? PlayerFormSnapshot.NONE : before;
        // The after-snapshot is read first; health sync and refreshDimensions then apply the new
        // form to the player, and only after that does the audience callback run.
        PlayerFormSnapshot after = GodPlayerFormResolver.snapshot(player);
        GodAttributeLogic.syncDivineMaxHealth(player);
        player.refreshDimensions();
        if (audienceSync != null) {
            audienceSync.run();
        }

        // A null or blank reason is stored as "unspecified" so the warning log always has a label.
        TransitionRecord transition = new TransitionRecord(
                reason == null || reason.isBlank() ? "unspecified" : reason,
                safeBefore,
                after,
                GodPlayerFormResolver.activeForms(player),
                player.serverLevel().getGameTime());
        LAST_TRANSITIONS.computeIfAbsent(player.serverLevel().getServer(), ignored -> new ConcurrentHashMap<>())
                .put(player.getUUID(), transition);
        if (transition.hasConflict()) {
            CyriVan.LOGGER.warn("Player {} has conflicting forms after {}: {} (resolved as {})",
                    player.getGameProfile().getName(), transition.reason(), transition.activeForms(), after.kind());
        }
    }

    public static TransitionRecord lastTransition(ServerPlayer player) {
        if (player == null) {
            return null;
        }
        // Returns null when this server has no records yet or this player never completed a
        // transition on it.
        Map<UUID, TransitionRecord> transitions = LAST_TRANSITIONS.get(player.serverLevel().getServer());
        return transitions == null ? null : transitions.get(player.getUUID());
    }

    public static void clear(MinecraftServer server) {
        if (server == null) {
            return;
        }
        LAST_TRANSITIONS.remove(server);
    }
}
