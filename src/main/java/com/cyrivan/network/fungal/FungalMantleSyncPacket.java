/*
 * Carries a player's fungal mantle state: player UUID, active flag, mass, charge ticks, a charging
 * flag and a seed. encode writes them in record order, with mass and chargeTicks as VarInts and
 * the seed as a full long. decode reads them back in that order straight into the canonical
 * constructor, which has no checks of its own.
 */
package com.cyrivan.network.fungal;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record FungalMantleSyncPacket(UUID playerId, boolean active, int mass, int chargeTicks, boolean charging,
        long seed)
        implements CustomPacketPayload {
    public static final Type<FungalMantleSyncPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("cyrivan", "fungal_mantle_sync"));

    public static final StreamCodec<RegistryFriendlyByteBuf, FungalMantleSyncPacket> STREAM_CODEC = StreamCodec.of(
            (buffer, packet) -> encode(buffer, packet), buffer -> decode(buffer));

    public static void encode(RegistryFriendlyByteBuf buf, FungalMantleSyncPacket packet) {
        buf.writeUUID(packet.playerId());
        buf.writeBoolean(packet.active());
        buf.writeVarInt(packet.mass());
        buf.writeVarInt(packet.chargeTicks());
        buf.writeBoolean(packet.charging());
        buf.writeLong(packet.seed());
    }

    /**
     * Java evaluates arguments left to right, so each read lines up with the field encode wrote in
     * that position. Reordering these arguments would assign values to the wrong fields.
     */
    public static FungalMantleSyncPacket decode(RegistryFriendlyByteBuf buf) {
        return new FungalMantleSyncPacket(buf.readUUID(), buf.readBoolean(), buf.readVarInt(), buf.readVarInt(),
                buf.readBoolean(), buf.readLong());
    }

    @Override
    public Type<FungalMantleSyncPacket> type() {
        return TYPE;
    }
}
