/*
 * Snapshot of a player's minions: four counters (active and its limit, total and its limit), one
 * Entry per minion slot, and the party layouts. Encode writes the counters, the entry count, each
 * entry's fields followed by its stats, and finally the layouts as NBT. Decode reads in exactly
 * that order, so a new field must go at the same position in both.
 */
package com.cyrivan.network.undeath;

import com.cyrivan.game.undeath.UndeathMinionStats;
import com.cyrivan.game.undeath.UndeathPartyLayouts;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record UndeathMinionRosterPacket(int activeCount, int activeLimit, int totalCount, int totalLimit,
                                        List<Entry> entries,
                                        UndeathPartyLayouts parties) implements CustomPacketPayload {
    /**
     * The shorter constructor fills parties with UndeathPartyLayouts.DEFAULT for callers that have
     * no layout data.
     */
    public UndeathMinionRosterPacket(int activeCount, int activeLimit, int totalCount, int totalLimit,
                                     List<Entry> entries) {
        this(activeCount, activeLimit, totalCount, totalLimit, entries, UndeathPartyLayouts.DEFAULT);
    }

    public static final Type<UndeathMinionRosterPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("cyrivan", "undeath_minion_roster"));
    public static final StreamCodec<RegistryFriendlyByteBuf, UndeathMinionRosterPacket> STREAM_CODEC = StreamCodec.of(
            (buf, packet) -> encode(buf, packet), buf -> decode(buf));

    /**
     * One roster row. The ten-argument constructor fills stats with UNKNOWN, and the compact
     * constructor also replaces a null stats with UNKNOWN. This lets encode call stats().encode
     * without a null check.
     */
    public record Entry(UUID slotId, String name, String status, int level, double xpMultiplier,
                        double health, double maxHealth, double attack, long reviveSeconds,
                        boolean favorite, UndeathMinionStats stats) {
        public Entry(UUID slotId, String name, String status, int level, double xpMultiplier,
                     double health, double maxHealth, double attack, long reviveSeconds,
                     boolean favorite) {
            this(slotId, name, status, level, xpMultiplier, health, maxHealth, attack, reviveSeconds, favorite, UndeathMinionStats.UNKNOWN);
        }

        public Entry {
            if (stats == null) stats = UndeathMinionStats.UNKNOWN;
        }
    }

    public static void encode(RegistryFriendlyByteBuf buf, UndeathMinionRosterPacket packet) {
        buf.writeInt(packet.activeCount());
        buf.writeInt(packet.activeLimit());
        buf.writeInt(packet.totalCount());
        buf.writeInt(packet.totalLimit());
        // The entry count goes out as a plain int ahead of the entries, and decode uses it to
        // bound its read loop.
        buf.writeInt(packet.entries().size());
        for (Entry entry : packet.entries()) {
            buf.writeUUID(entry.slotId());
            buf.writeUtf(entry.name());
            buf.writeUtf(entry.status());
            buf.writeInt(entry.level());
            buf.writeDouble(entry.xpMultiplier());
            buf.writeDouble(entry.health());
            buf.writeDouble(entry.maxHealth());
            buf.writeDouble(entry.attack());
            buf.writeLong(entry.reviveSeconds());
            buf.writeBoolean(entry.favorite());
            entry.stats().encode(buf);
        }
        // The layouts are always written last, paired with UndeathPartyLayouts.load(buf.readNbt())
        // at the end of decode.
        buf.writeNbt(packet.parties().save());
    }

    public static UndeathMinionRosterPacket decode(RegistryFriendlyByteBuf buf) {
        int active = buf.readInt();
        int activeLimit = buf.readInt();
        int total = buf.readInt();
        int totalLimit = buf.readInt();
        int size = buf.readInt();
        // The size is checked before the list is allocated, so a negative or oversized count fails
        // with an exception instead of building a huge list. For example, 1024 entries are
        // accepted and 1025 are rejected.
        if (size < 0 || size > 1024) throw new IllegalArgumentException("Invalid undead roster size: " + size);
        List<Entry> entries = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            // Java evaluates arguments left to right, so these reads follow encode's order: UUID,
            // name, status, level, four doubles, revive seconds, favorite, then stats.
            entries.add(new Entry(buf.readUUID(), buf.readUtf(), buf.readUtf(), buf.readInt(),
                    buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readDouble(),
                    buf.readLong(), buf.readBoolean(), UndeathMinionStats.decode(buf)));
        }
        return new UndeathMinionRosterPacket(active, activeLimit, total, totalLimit, entries,
                UndeathPartyLayouts.load(buf.readNbt()));
    }

    public Type<UndeathMinionRosterPacket> type() {
        return TYPE;
    }
}
