package com.cyrivan.client.ui.church;

import com.cyrivan.game.alignment.GodType;
import com.cyrivan.network.ChurchAltarSyncPacket;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;

/** Client mirror of every altar loaded in the current dimension. */
public final class ChurchAltarClientState {
    /**
     * Immutable snapshot of one claimed, active altar. firstSeenMillis carries over from the first
     * update at this position in the current dimension.
     */
    public record ChurchAltarView(
            BlockPos pos,
            GodType godType,
            GodType invasionGodType,
            int level,
            int radius,
            double experience,
            double nextLevelExperience,
            double experienceMultiplier,
            double territoryThemePower,
            double offeringQuestProgress,
            double offeringQuestTarget,
            int completedOfferingQuests,
            double storedFaith,
            double invasionFaith,
            double requiredFaith,
            long firstSeenMillis) {
        /** Returns invasion progress as a bounded unit interval. */
        public double progress() {
            return ratio(this.invasionFaith, this.requiredFaith);
        }

        /** Returns altar experience progress as a bounded unit interval. */
        public double experienceProgress() {
            return ratio(this.experience, this.nextLevelExperience);
        }

        /** Returns offering quest progress as a bounded unit interval. */
        public double offeringProgress() {
            return ratio(this.offeringQuestProgress, this.offeringQuestTarget);
        }

        /**
         * Non-finite, zero or negative inputs give 0. Otherwise the ratio is clamped, so 3 of 4
         * gives 0.75 and 5 of 4 gives 1.0.
         */
        private static double ratio(double amount, double target) {
            if (!Double.isFinite(amount) || !Double.isFinite(target) || amount <= 0.0 || target <= 0.0) {
                return 0.0;
            }
            return Math.max(0.0, Math.min(1.0, amount / target));
        }
    }

    /**
     * The three collections are keyed by immutable positions. They are emptied together on reset
     * and whenever the dimension changes.
     */
    private static ResourceLocation dimensionId;
    private static final Map<BlockPos, ChurchAltarView> ALTARS = new HashMap<>();
    private static final Set<BlockPos> REMOVED_ALTARS = new HashSet<>();
    private static final Map<BlockPos, ChurchAltarSyncPacket.Entry> LIVE_ENTRIES = new HashMap<>();

    private ChurchAltarClientState() {
    }

    /** Clears every altar mirrored for the current client dimension. */
    public static void reset() {
        dimensionId = null;
        ALTARS.clear();
        REMOVED_ALTARS.clear();
        LIVE_ENTRIES.clear();
    }

    /** Returns the dimension currently represented by the client-side altar map. */
    public static ResourceLocation dimensionId() {
        return dimensionId;
    }

    /** Returns an immutable snapshot of all visible altar views. */
    public static Collection<ChurchAltarView> altars() {
        return List.copyOf(ALTARS.values());
    }

    /** Returns the most recently received altar view at the requested position. */
    public static ChurchAltarView altarAt(BlockPos pos) {
        return pos == null ? null : ALTARS.get(pos);
    }

    /** Returns the most recent live altar payload received for the requested position. */
    public static ChurchAltarSyncPacket.Entry entryAt(BlockPos pos) {
        return LIVE_ENTRIES.get(pos);
    }

    /** Applies a live altar synchronization payload from the server. */
    public static void updateEntry(ResourceLocation dimension,
                                   ChurchAltarSyncPacket.Entry entry) {
        // A null argument drops all mirrored state rather than applying a partial update.
        if (dimension == null || entry == null) {
            reset();
            return;
        }
        // Null ids never reach byId. An id with no matching god becomes null, which update treats
        // as an altar without an owner.
        GodType god = GodType.byId(entry.godId() == null ? "" : entry.godId()).orElse(null);
        GodType invasion = GodType.byId(
                entry.invasionGodId() == null ? "" : entry.invasionGodId()).orElse(null);
        update(dimension, entry.pos(), entry.active(), god, invasion, entry.level(),
                entry.radius(), entry.experience(), entry.nextLevelExperience(),
                entry.experienceMultiplier(), entry.territoryThemePower(),
                entry.offeringQuestProgress(), entry.offeringQuestTarget(),
                entry.completedOfferingQuests(),
                entry.storedFaith(), entry.invasionFaith(), entry.requiredFaith());
        // This is stored after update so that the clear on a dimension change cannot discard it.
        // Inactive payloads are kept as well, so the screen can still show the altar as removed.
        if (dimension != null) {
            LIVE_ENTRIES.put(entry.pos().immutable(), entry);
        }
    }

    /** Returns whether a live payload previously reported this altar position as removed. */
    public static boolean wasRemoved(BlockPos pos) {
        return pos != null && REMOVED_ALTARS.contains(pos);
    }

    /** Clears a stale removal marker and drops an inactive live payload for this position. */
    public static void markPresent(BlockPos pos) {
        if (pos == null) {
            return;
        }
        REMOVED_ALTARS.remove(pos);
        ChurchAltarSyncPacket.Entry entry = LIVE_ENTRIES.get(pos);
        // Only inactive payloads are dropped; an active one still describes the altar.
        if (entry != null && !entry.active()) {
            LIVE_ENTRIES.remove(pos);
        }
    }

    /** Applies one altar update, clearing previous state when the dimension changes. */
    public static void update(ResourceLocation dimension, BlockPos pos, boolean active,
                              GodType godType,
                              GodType invasionGodType,
                              int level,
                              int radius, double experience, double nextLevelExperience,
                              double experienceMultiplier, double territoryThemePower,
                              double offeringQuestProgress, double offeringQuestTarget,
                              int completedOfferingQuests,
                              double storedFaith, double invasionFaith,
                              double requiredFaith) {
        if (dimension == null || pos == null) {
            reset();
            return;
        }
        // Positions only mean something within one dimension, so switching dimensions drops every
        // view, marker and payload first.
        if (!dimension.equals(dimensionId)) {
            dimensionId = dimension;
            ALTARS.clear();
            REMOVED_ALTARS.clear();
            LIVE_ENTRIES.clear();
        }
        // An inactive altar loses its view and stays marked as removed until markPresent runs or
        // an active update arrives.
        if (!active) {
            ALTARS.remove(pos);
            REMOVED_ALTARS.add(pos.immutable());
            return;
        }
        // An active altar with no known god gets no view and is not marked removed.
        if (godType == null) {
            ALTARS.remove(pos);
            REMOVED_ALTARS.remove(pos);
            return;
        }
        REMOVED_ALTARS.remove(pos);
        // The original first-seen time survives repeated updates. A new position, or one re-added
        // after removal, takes the current clock.
        long firstSeen = ALTARS.containsKey(pos)
                ? ALTARS.get(pos).firstSeenMillis()
                : System.currentTimeMillis();
        ALTARS.put(pos.immutable(), new ChurchAltarView(
                pos.immutable(), godType, invasionGodType, level, radius,
                experience, nextLevelExperience, experienceMultiplier,
                territoryThemePower, offeringQuestProgress, offeringQuestTarget,
                completedOfferingQuests, storedFaith, invasionFaith, requiredFaith,
                firstSeen));
    }
}
