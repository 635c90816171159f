/*
 * Carries one church altar's full state, plus its dimension id, in a single payload, and defines
 * the wire format for an altar entry. encode writes the dimension string and then delegates to
 * writeEntry. decode mirrors it through readEntry, which reads fields in exactly the order
 * writeEntry wrote them, so any field added, removed or reordered must change both methods
 * together. Optional parts travel as a presence flag followed by their fields, and nullable god
 * ids travel as empty strings. empty builds a blank entry for a position.
 */
package com.cyrivan.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record OpenChurchAltarScreenPacket(String dimensionId, ChurchAltarSyncPacket.Entry altar) implements CustomPacketPayload {
    public static final Type<OpenChurchAltarScreenPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("cyrivan", "open_church_altar"));
    public static final StreamCodec<RegistryFriendlyByteBuf, OpenChurchAltarScreenPacket> STREAM_CODEC = StreamCodec.of(
            (buf, packet) -> encode(buf, packet),
            buf -> decode(buf)
    );

    public static void encode(RegistryFriendlyByteBuf buf, OpenChurchAltarScreenPacket packet) {
        buf.writeUtf(packet.dimensionId);
        writeEntry(buf, packet.altar);
    }

    public static OpenChurchAltarScreenPacket decode(RegistryFriendlyByteBuf buf) {
        return new OpenChurchAltarScreenPacket(buf.readUtf(), readEntry(buf));
    }

    /**
     * Fixed-width writeInt and writeDouble pair with readInt and readDouble, and writeVarInt pairs
     * with readVarInt; swapping one kind for the other on either side shifts every later read.
     */
    public static void writeEntry(RegistryFriendlyByteBuf buf, ChurchAltarSyncPacket.Entry entry) {
        buf.writeBlockPos(entry.pos());
        buf.writeBoolean(entry.active());
        // A null god id is sent as an empty string so the reader always finds a string here;
        // readEntry turns blank text back into null.
        buf.writeUtf(entry.godId() == null ? "" : entry.godId());
        buf.writeUtf(entry.invasionGodId() == null ? "" : entry.invasionGodId());
        buf.writeInt(entry.level());
        buf.writeInt(entry.radius());
        buf.writeDouble(entry.experience());
        buf.writeDouble(entry.nextLevelExperience());
        buf.writeDouble(entry.experienceMultiplier());
        buf.writeDouble(entry.territoryThemePower());
        buf.writeDouble(entry.offeringQuestProgress());
        buf.writeDouble(entry.offeringQuestTarget());
        buf.writeInt(entry.completedOfferingQuests());
        buf.writeDouble(entry.storedFaith());
        buf.writeDouble(entry.invasionFaith());
        buf.writeDouble(entry.requiredFaith());
        buf.writeUtf(entry.siegeState());
        buf.writeVarInt(entry.remainingHoldSeconds());
        buf.writeVarInt(entry.recoveryTargetLevel());
        buf.writeDouble(entry.recoveryMultiplier());
        buf.writeBoolean(entry.drained());
        // Each optional part (age, community, natural growth) is preceded by a boolean: false
        // means nothing else follows and the reader yields null, true means its fields follow in
        // the order below.
        buf.writeBoolean(entry.age() != null);
        if (entry.age() != null) {
            ChurchAltarSyncPacket.AgeProgress age = entry.age();
            buf.writeBoolean(age.supported());
            buf.writeBoolean(age.leading());
            buf.writeDouble(age.score());
            buf.writeDouble(age.minimumScore());
            buf.writeVarInt(age.anchors());
            buf.writeVarInt(age.requiredAnchors());
            buf.writeVarInt(age.highestLevel());
            buf.writeVarInt(age.anchorLevel());
            buf.writeVarInt(age.capitalLevel());
        }
        buf.writeBoolean(entry.community() != null);
        if (entry.community() != null) {
            buf.writeDouble(entry.community().devotion());
            buf.writeDouble(entry.community().community());
            buf.writeDouble(entry.community().presence());
        }
        buf.writeBoolean(entry.naturalGrowth() != null);
        if (entry.naturalGrowth() != null) {
            buf.writeDouble(entry.naturalGrowth().baseXpPerMinute());
            buf.writeVarInt(entry.naturalGrowth().sharedColumns());
        }
    }

    /**
     * Relies on Java evaluating constructor arguments left to right, so each read consumes the
     * buffer in write order. readAge fills the age slot and reads its own presence flag, while the
     * two conditional expressions read the community and natural-growth flags inline.
     */
    public static ChurchAltarSyncPacket.Entry readEntry(RegistryFriendlyByteBuf buf) {
        return new ChurchAltarSyncPacket.Entry(
                buf.readBlockPos(), buf.readBoolean(), blankToNull(buf.readUtf()), blankToNull(buf.readUtf()), buf.readInt(), buf.readInt(), buf.readDouble(), buf.readDouble(),
                buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readInt(), buf.readDouble(), buf.readDouble(), buf.readDouble(),
                buf.readUtf(), buf.readVarInt(), buf.readVarInt(), buf.readDouble(), buf.readBoolean(), readAge(buf), buf.readBoolean()
                        ? new ChurchAltarSyncPacket.CommunityProgress(buf.readDouble(), buf.readDouble(), buf.readDouble())
                        : null,
                buf.readBoolean() ? new ChurchAltarSyncPacket.NaturalGrowth(buf.readDouble(), buf.readVarInt()) : null);
    }

    private static ChurchAltarSyncPacket.AgeProgress readAge(RegistryFriendlyByteBuf buf) {
        if (!buf.readBoolean()) return null;
        return new ChurchAltarSyncPacket.AgeProgress(
                buf.readBoolean(), buf.readBoolean(), buf.readDouble(), buf.readDouble(), buf.readVarInt(),
                buf.readVarInt(), buf.readVarInt(), buf.readVarInt(), buf.readVarInt());
    }

    /**
     * Uses the shorter Entry constructor with an inactive state, null god ids and zero numbers,
     * except for 1.0 in the slot that matches experienceMultiplier in write order.
     */
    public static ChurchAltarSyncPacket.Entry empty(BlockPos pos) {
        return new ChurchAltarSyncPacket.Entry(pos, false, null, null, 0, 0, 0.0, 0.0, 1.0, 0.0, 0.0, 0.0, 0, 0.0, 0.0, 0.0);
    }

    /**
     * Whitespace-only text also maps to null, so a god id of "  " does not survive a round trip.
     */
    private static String blankToNull(String value) {
        return value == null || value.isBlank() ? null : value;
    }

    @Override
    public Type<OpenChurchAltarScreenPacket> type() {
        return TYPE;
    }
}
