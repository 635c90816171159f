/*
 * Synchronises the church altar snapshots of one dimension. Each Entry holds an altar's position,
 * gods, level, experience, offering quest, faith, siege and recovery state, plus nested age,
 * community and natural-growth progress. Encoding writes the dimension id and an int count, then
 * hands each entry to OpenChurchAltarScreenPacket.writeEntry and readEntry, so an entry's wire
 * layout is shared with that packet. The nested records copy values out of FaithAgePolicy and
 * AltarCommunityLedger results and derive qualification flags and a multiplier from them.
 */
package com.cyrivan.network;

import com.cyrivan.game.world.AltarCommunityLedger;
import com.cyrivan.game.world.FaithAgePolicy;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record ChurchAltarSyncPacket(String dimensionId, List<Entry> entries) implements CustomPacketPayload {
    public static final Type<ChurchAltarSyncPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("cyrivan", "church_altar_sync"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ChurchAltarSyncPacket> STREAM_CODEC = StreamCodec.of(ChurchAltarSyncPacket::encode, ChurchAltarSyncPacket::decode);

    /**
     * Natural-growth snapshot. The shorter Entry constructors pass null for it, so code reading an
     * Entry must allow it to be missing.
     */
    public record NaturalGrowth(double baseXpPerMinute, int sharedColumns) {}
    public record AgeProgress(boolean supported, boolean leading, double score, double minimumScore, int anchors, int requiredAnchors, int highestLevel, int anchorLevel, int capitalLevel) {
        /**
         * Flattens the status and its requirements into plain numbers, so the packet carries no
         * FaithAgePolicy types.
         */
        public static AgeProgress from(FaithAgePolicy.Status status) {
            FaithAgePolicy.Requirements required = status.requirements();
            return new AgeProgress(status.supported(), status.leading(), status.religionScore(), required.minimumReligionScore(), status.anchorAltars(), required.minimumAnchorAltars(), status.highestAltarLevel(), required.minimumAnchorLevel(), required.capitalAltarLevel());
        }

        /**
         * All four tests must pass. Example: score 120 against a minimum of 100 and 3 anchors
         * against 2 required still fail if the highest level is 4 and the capital level is 5.
         */
        public boolean qualified() {
            return supported && score >= minimumScore && anchors >= requiredAnchors && highestLevel >= capitalLevel;
        }

        /**
         * Being active also needs the leading flag on top of qualification.
         */
        public boolean active() { return qualified() && leading; }
    }
    public record CommunityProgress(double devotion, double community, double presence) {
        public static CommunityProgress from(AltarCommunityLedger.Progress progress) {
            return new CommunityProgress(progress.devotion(), progress.community(), progress.presence());
        }

        public double multiplier() {
            // Devotion and community each weigh 0.10 and presence 0.05. Example: devotion 2,
            // community 1 and presence 4 give 1 + 0.2 + 0.1 + 0.2 = 1.5. All zeros give exactly
            // 1.0.
            return 1.0D + (devotion * 0.10D + community * 0.10D + presence * 0.05D);
        }
    }
    /**
     * Canonical record with 24 components. The four shorter constructors below chain down to it,
     * filling the trailing components with defaults or null.
     */
    public record Entry(BlockPos pos, boolean active, String godId, String invasionGodId, int level, int radius, double experience, double nextLevelExperience, double experienceMultiplier, double territoryThemePower, double offeringQuestProgress, double offeringQuestTarget, int completedOfferingQuests, double storedFaith, double invasionFaith, double requiredFaith, String siegeState, int remainingHoldSeconds, int recoveryTargetLevel, double recoveryMultiplier, boolean drained, AgeProgress age, CommunityProgress community, NaturalGrowth naturalGrowth) {
        /**
         * Without natural-growth data, so naturalGrowth is null.
         */
        public Entry(BlockPos pos, boolean active, String godId, String invasionGodId, int level, int radius, double experience, double nextLevelExperience, double experienceMultiplier, double territoryThemePower, double offeringQuestProgress, double offeringQuestTarget, int completedOfferingQuests, double storedFaith, double invasionFaith, double requiredFaith, String siegeState, int remainingHoldSeconds, int recoveryTargetLevel, double recoveryMultiplier, boolean drained, AgeProgress age, CommunityProgress community) { this(pos, active, godId, invasionGodId, level, radius, experience, nextLevelExperience, experienceMultiplier, territoryThemePower, offeringQuestProgress, offeringQuestTarget, completedOfferingQuests, storedFaith, invasionFaith, requiredFaith, siegeState, remainingHoldSeconds, recoveryTargetLevel, recoveryMultiplier, drained, age, community, null); }
        /**
         * Without community progress, so community and naturalGrowth end up null.
         */
        public Entry(BlockPos pos, boolean active, String godId, String invasionGodId, int level, int radius, double experience, double nextLevelExperience, double experienceMultiplier, double territoryThemePower, double offeringQuestProgress, double offeringQuestTarget, int completedOfferingQuests, double storedFaith, double invasionFaith, double requiredFaith, String siegeState, int remainingHoldSeconds, int recoveryTargetLevel, double recoveryMultiplier, boolean drained, AgeProgress age) { this(pos, active, godId, invasionGodId, level, radius, experience, nextLevelExperience, experienceMultiplier, territoryThemePower, offeringQuestProgress, offeringQuestTarget, completedOfferingQuests, storedFaith, invasionFaith, requiredFaith, siegeState, remainingHoldSeconds, recoveryTargetLevel, recoveryMultiplier, drained, age, null); }
        /**
         * Without age progress, so age, community and naturalGrowth all end up null.
         */
        public Entry(BlockPos pos, boolean active, String godId, String invasionGodId, int level, int radius, double experience, double nextLevelExperience, double experienceMultiplier, double territoryThemePower, double offeringQuestProgress, double offeringQuestTarget, int completedOfferingQuests, double storedFaith, double invasionFaith, double requiredFaith, String siegeState, int remainingHoldSeconds, int recoveryTargetLevel, double recoveryMultiplier, boolean drained) { this(pos, active, godId, invasionGodId, level, radius, experience, nextLevelExperience, experienceMultiplier, territoryThemePower, offeringQuestProgress, offeringQuestTarget, completedOfferingQuests, storedFaith, invasionFaith, requiredFaith, siegeState, remainingHoldSeconds, recoveryTargetLevel, recoveryMultiplier, drained, null); }
        /**
         * Without siege and recovery data: siege state "NONE", zero hold seconds, recovery target
         * level 0, recovery multiplier 1.0 and not drained, then nulls through the chain above.
         */
        public Entry(BlockPos pos, boolean active, String godId, String invasionGodId, int level, int radius, double experience, double nextLevelExperience, double experienceMultiplier, double territoryThemePower, double offeringQuestProgress, double offeringQuestTarget, int completedOfferingQuests, double storedFaith, double invasionFaith, double requiredFaith) { this(pos, active, godId, invasionGodId, level, radius, experience, nextLevelExperience, experienceMultiplier, territoryThemePower, offeringQuestProgress, offeringQuestTarget, completedOfferingQuests, storedFaith, invasionFaith, requiredFaith, "NONE", 0, 0, 1.0D, false); }
    }

    public static void encode(RegistryFriendlyByteBuf buffer, ChurchAltarSyncPacket packet) {
        buffer.writeUtf(packet.dimensionId);
        // A plain int count comes before the entries, and decode reads it back before its loop.
        buffer.writeInt(packet.entries.size());
        for (Entry entry : packet.entries) OpenChurchAltarScreenPacket.writeEntry(buffer, entry);
    }

    public static ChurchAltarSyncPacket decode(RegistryFriendlyByteBuf buffer) {
        String dimension = buffer.readUtf();
        int size = buffer.readInt();
        // A negative count from a corrupt buffer throws before any list is allocated.
        if (size < 0) throw new IllegalArgumentException("Invalid altar count");
        // The initial capacity is capped by the readable bytes, so a large claimed count cannot
        // pre-size a large list. The loop still tries to read size entries, and reading past the
        // buffer's end throws.
        List<Entry> entries = new ArrayList<>(Math.min(size, buffer.readableBytes()));
        for (int i = 0; i < size; i++) entries.add(OpenChurchAltarScreenPacket.readEntry(buffer));
        return new ChurchAltarSyncPacket(dimension, entries);
    }

    @Override public Type<ChurchAltarSyncPacket> type() { return TYPE; }
}
