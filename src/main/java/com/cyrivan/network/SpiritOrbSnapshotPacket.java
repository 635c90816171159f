/*
 * Sends a snapshot of a spirit orb field: a faith, up to ten orbs, an optionally collected orb and
 * a level-up count. The encoder writes the faith, the orb count and each orb, then a flag and the
 * collected orb, then levelUp. The decoder checks faith and count before reading any orbs and
 * finally runs the compact constructor, which enforces the remaining rules.
 */
package com.cyrivan.network;

import com.cyrivan.game.alignment.GodType;
import com.cyrivan.game.spirit.SpiritOrbField;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

public record SpiritOrbSnapshotPacket(GodType faith, List<SpiritOrbField.Orb> orbs, SpiritOrbField.Orb collected,
                                      int levelUp) implements CustomPacketPayload
{
    /**
     * A null faith with no orbs, no collected orb and levelUp 0 is the only shape the constructor
     * allows without a faith.
     */
    public static final SpiritOrbSnapshotPacket EMPTY = new SpiritOrbSnapshotPacket(null, List.of(), null, 0);

    public static final CustomPacketPayload.Type<SpiritOrbSnapshotPacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("cyrivan", "spirit_orbs"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SpiritOrbSnapshotPacket> STREAM_CODEC = StreamCodec.of(
            (buf, packet) ->
            {
                // Faith is sent as 0 for none, otherwise ordinal + 1
                buf.writeVarInt(packet.faith == null ? 0 : packet.faith.ordinal() + 1);
                buf.writeVarInt(packet.orbs.size());
                for (SpiritOrbField.Orb orb : packet.orbs)
                    writeOrb(buf, orb);
                buf.writeBoolean(packet.collected != null);
                if (packet.collected != null) writeOrb(buf, packet.collected);
                buf.writeVarInt(packet.levelUp);
            },
            buf ->
            {
                int faith = buf.readVarInt();
                int size = buf.readVarInt();
                // Checked before allocating, so a corrupt count cannot size a huge list. Faith may
                // equal values().length because of the offset by one. Example: with five GodType
                // constants, 5 decodes to values()[4].
                if (faith < 0 || faith > GodType.values().length || size < 0 || size > 10)
                    throw new IllegalArgumentException("Invalid spirit orb count or faith");
                List<SpiritOrbField.Orb> orbs = new ArrayList<>(size);
                for (int i = 0; i < size; i++)
                    orbs.add(readOrb(buf));
                SpiritOrbField.Orb collected = buf.readBoolean() ? readOrb(buf) : null;
                return new SpiritOrbSnapshotPacket(faith == 0 ? null : GodType.values()[faith - 1],
                        orbs, collected, buf.readVarInt());
            });
    public SpiritOrbSnapshotPacket
    {
        // Copies before checking, so later changes to the caller's list cannot alter the packet.
        // List.copyOf also throws on a null list or on null orbs.
        orbs = List.copyOf(orbs);
        // levelUp must lie in 0 to 20 and may be positive only when an orb was collected. Without
        // a faith there may be no orbs at all.
        if (orbs.size() > 10 || levelUp < 0
                || levelUp > 20 || levelUp > 0 && collected == null
                || faith == null && (!orbs.isEmpty() || collected != null))
            throw new IllegalArgumentException("Invalid spirit orb field");
    }

    /**
     * Each orb is a varint id followed by its three center coordinates, and readOrb reads them
     * back in the same order.
     */
    private static void writeOrb(RegistryFriendlyByteBuf buf, SpiritOrbField.Orb orb)
    {
        buf.writeVarInt(orb.id());
        buf.writeDouble(orb.center().x);
        buf.writeDouble(orb.center().y);
        buf.writeDouble(orb.center().z);
    }

    private static SpiritOrbField.Orb readOrb(RegistryFriendlyByteBuf buf)
    {
        return new SpiritOrbField.Orb(buf.readVarInt(), new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()));
    }

    @Override
    public CustomPacketPayload.Type<SpiritOrbSnapshotPacket> type()
    {
        return TYPE;
    }
}
