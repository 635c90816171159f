/*
 * Carries the state of a spirit calling as a custom network payload: an encounter id, a block
 * site, a strength from 0 to 1, and ready and accepted flags. The reader builds the record through
 * the compact constructor, so every decoded packet meets the same rules as one built locally.
 */
package com.cyrivan.network;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record SpiritCallingStatePacket(UUID encounter, BlockPos site, double strength, boolean ready, boolean accepted) implements CustomPacketPayload
{
    /**
     * Passes the constructor because the 0.2 strength minimum only applies once a calling is ready
     * or accepted.
     */
    public static final SpiritCallingStatePacket EMPTY = new SpiritCallingStatePacket(new UUID(0L, 0L), BlockPos.ZERO, 0.0D, false, false);

    public static final CustomPacketPayload.Type<SpiritCallingStatePacket> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("cyrivan", "spirit_calling"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SpiritCallingStatePacket> STREAM_CODEC = StreamCodec.of(
            (b, p) ->
            {
                b.writeUUID(p.encounter);
                b.writeBlockPos(p.site);
                b.writeDouble(p.strength);
                b.writeBoolean(p.ready);
                b.writeBoolean(p.accepted);
            },
            b -> new SpiritCallingStatePacket(b.readUUID(), b.readBlockPos(), b.readDouble(), b.readBoolean(), b.readBoolean()));

    /**
     * Coordinates are widened to long before Math.abs so that Integer.MIN_VALUE cannot stay
     * negative and slip past the bound. Example: strength 0.15 with ready set throws.
     */
    public SpiritCallingStatePacket
    {
        // A ready or accepted calling needs at least the presence strength
        if (encounter == null || site == null || !Double.isFinite(strength)
                || strength < 0D || strength > 1D
                || Math.abs((long) site.getX()) > 30_000_000L
                || Math.abs((long) site.getZ()) > 30_000_000L
                || Math.abs((long) site.getY()) > 20_000_000L
                || ready && accepted
                || (ready || accepted) && strength < 0.2D)
            throw new IllegalArgumentException("Invalid spirit calling");
        // Keeps an immutable copy, so a mutable position passed in cannot change the record later.
        site = site.immutable();
    }

    /**
     * Uses the constructor's 0.2 threshold, so any ready or accepted packet is also present.
     */
    public boolean present()
    {
        return strength >= 0.2D;
    }

    @Override
    public CustomPacketPayload.Type<SpiritCallingStatePacket> type()
    {
        return TYPE;
    }
}
