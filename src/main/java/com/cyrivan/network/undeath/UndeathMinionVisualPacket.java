/*
 * Tells the receiver whether a minion, identified by UUID, is active and whether it is ascended.
 * Both flags are packed into a single byte after the UUID.
 */
package com.cyrivan.network.undeath;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record UndeathMinionVisualPacket(UUID minionId, boolean active,
                                        boolean ascended) implements CustomPacketPayload {
    /**
     * The two-argument form sets ascended to false.
     */
    public UndeathMinionVisualPacket(UUID minionId, boolean active) {
        this(minionId, active, false);
    }

    /**
     * Ascended is kept only when active is true, so an inactive minion never carries ascended. For
     * example, (false, true) becomes (false, false), and decoded packets pass through the same
     * rule.
     */
    public UndeathMinionVisualPacket {
        ascended = active && ascended;
    }

    public static final Type<UndeathMinionVisualPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("cyrivan", "undeath_minion_visual"));
    public static final StreamCodec<RegistryFriendlyByteBuf, UndeathMinionVisualPacket> STREAM_CODEC = StreamCodec.of(
            (buf, packet) -> encode(buf, packet), buf -> decode(buf)
    );

    private static void encode(RegistryFriendlyByteBuf buf, UndeathMinionVisualPacket packet) {
        buf.writeUUID(packet.minionId());
        // Bit 0: active, bit 1: ascended
        buf.writeByte((packet.active() ? 1 : 0) | (packet.ascended() ? 2 : 0));
    }

    private static UndeathMinionVisualPacket decode(RegistryFriendlyByteBuf buf) {
        UUID id = buf.readUUID();
        // Only bits 0 and 1 are tested, so any higher bits in the byte are ignored.
        int flags = buf.readUnsignedByte();
        return new UndeathMinionVisualPacket(id, (flags & 1) != 0, (flags & 2) != 0);
    }

    @Override
    public Type<UndeathMinionVisualPacket> type() {
        return TYPE;
    }
}
