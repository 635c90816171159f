package com.cyrivan.game.spirit;

import com.cyrivan.data.CyriVanSavedData;
import com.cyrivan.game.alignment.GodType;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;

/**
 * Flora followers earn their levels through the Soul Space. Gathered Flora fills the points up to
 * one below the next level; the next gathering then starts a reawakening, a playback of the level
 * that lasts {@link #PLAYBACK_TICKS}. When it ends, the level is granted and remembered in the
 * memory bit set of the cultivation data.
 *
 * The level being played is also kept in the cultivation data as pending, so a playback broken off
 * by a cleared session resumes at the next pulse. Any other change of points or faith voids it.
 */
final class SoulSpaceCultivation {
    /** Matches the client's reveal, which finishes a pickup breakthrough after 84 ticks. */
    static final int PLAYBACK_TICKS = 84;
    private static final String MEMORIES = "soul_memories";
    private static final String PENDING = "soul_pending";

    private record Playback(int level, long started) {}

    /**
     * In-memory only. Entries are removed by clear(), reset() and a finished playback.
     */
    private static final Map<UUID, Playback> PLAYING = new HashMap<>();

    private SoulSpaceCultivation() {}

    /**
     * Only non-god Flora followers whose cultivation is in Flora have a Soul Space. Gods tend flora
     * instead, and godless souls take the calling.
     */
    static boolean eligible(ServerPlayer player, SpiritCultivationPolicy.State state) {
        if (player == null || state == null || state.faith() != GodType.PLANT) return false;
        CyriVanSavedData data = CyriVanSavedData.get(player.serverLevel());
        return !data.isGod(player.getUUID())
                && data.getGod(player.getUUID()).orElse(null) == GodType.PLANT;
    }

    static int memories(CompoundTag data) {
        return data.getInt(MEMORIES) & 0xFFFFF;
    }

    static void invalidatePending(CompoundTag data) {
        data.remove(PENDING);
    }

    /**
     * The level now playing, or 0. A playback whose points no longer sit one below its level, or
     * whose player lost the Soul Space, reads as 0.
     */
    static int playing(ServerPlayer player) {
        Playback playback = PLAYING.get(player.getUUID());
        if (playback == null) return 0;
        var state = SpiritCultivation.state(player);
        return eligible(player, state) && state.points() == SoulSpacePolicy.threshold(playback.level()) - 1
                ? playback.level() : 0;
    }

    /**
     * True while a reawakening plays, which takes the whole pulse. A pending level left in the data
     * resumes here, from the start.
     */
    static boolean pulse(ServerPlayer player, SpiritCultivationPolicy.State state, CompoundTag data, long now) {
        if (!eligible(player, state)) return false;
        if (playing(player) > 0) return true;
        int pending = data.getInt(PENDING);
        if (SoulSpacePolicy.validLevel(pending) && state.level() == pending - 1
                && state.points() == SoulSpacePolicy.threshold(pending) - 1) {
            PLAYING.put(player.getUUID(), new Playback(pending, now));
            SpiritCultivation.sync(player, false);
            return true;
        }
        return false;
    }

    /**
     * Adds gathered Flora, at most 4 points a pulse, up to one below the next level, and returns the
     * points added. Gathering with the soul already full starts the reawakening of the next level.
     */
    static int gather(ServerPlayer player, SpiritCultivationPolicy.State state, CompoundTag data, int amount, long now) {
        if (amount <= 0 || !eligible(player, state) || playing(player) > 0) return 0;
        int next = state.level() + 1;
        if (!SoulSpacePolicy.validLevel(next)) return 0;
        int full = SoulSpacePolicy.threshold(next) - 1;
        int gained = Math.max(0, Math.min(Math.min(amount, 4), full - state.points()));
        if (gained > 0) {
            CyriVanSavedData saved = CyriVanSavedData.get(player.serverLevel());
            SpiritCultivation.commitProgress(player, saved, saved.getGod(player.getUUID()).orElse(null), state,
                    new SpiritCultivationPolicy.State(state.faith(), state.points() + gained));
            return gained;
        }
        // The points already sit one below the level, so this gathering begins the playback.
        CompoundTag current = SpiritCultivation.cultivationData(player);
        current.putInt(PENDING, next);
        SpiritCultivation.saveData(player, current);
        data.putInt(PENDING, next);
        PLAYING.put(player.getUUID(), new Playback(next, now));
        SpiritCultivation.sync(player, false);
        return 0;
    }

    /**
     * Finishes a playback once it has run its course: the level is remembered and granted. A
     * playback that became invalid, or whose clock went backwards, is dropped.
     */
    static void tick(ServerPlayer player, long now) {
        Playback playback = PLAYING.get(player.getUUID());
        if (playback == null) return;
        if (playing(player) == 0 || now < playback.started()) {
            PLAYING.remove(player.getUUID());
            SpiritCultivation.sync(player, false);
            return;
        }
        if (now - playback.started() < PLAYBACK_TICKS) return;
        PLAYING.remove(player.getUUID());
        var old = SpiritCultivation.state(player);
        CompoundTag data = SpiritCultivation.cultivationData(player);
        data.putInt(MEMORIES, SoulSpacePolicy.remember(memories(data), playback.level()));
        SpiritCultivation.saveData(player, data);
        CyriVanSavedData saved = CyriVanSavedData.get(player.serverLevel());
        SpiritCultivation.commitProgress(player, saved, saved.getGod(player.getUUID()).orElse(null), old,
                new SpiritCultivationPolicy.State(old.faith(), SoulSpacePolicy.threshold(playback.level())));
        SpiritCultivation.sync(player, false);
    }

    /**
     * Stops a playback without granting it. Its pending level stays in the data and resumes later.
     */
    static void clear(ServerPlayer player) {
        PLAYING.remove(player.getUUID());
    }

    static void reset() {
        PLAYING.clear();
    }
}
