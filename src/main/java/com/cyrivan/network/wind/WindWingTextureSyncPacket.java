/*
 * Syncs wing appearance for any number of players in one payload. The list is sent as a VarInt
 * count followed by each entry in turn: the player UUID, a texture and a particle pixel array
 * bounded by WindWingPacketLimits, thirteen floats for resting pose, flight pose and flap speed,
 * and then visible and active flags. encode and decode must keep this order in lockstep.
 */
package com.cyrivan.network.wind;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record WindWingTextureSyncPacket(List<Entry> entries) implements CustomPacketPayload {
    public static final Type<WindWingTextureSyncPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("cyrivan", "wind_wing_texture_sync"));
    public static final StreamCodec<RegistryFriendlyByteBuf, WindWingTextureSyncPacket> STREAM_CODEC = StreamCodec.of(
            (buf, packet) -> encode(buf, packet),
            buf -> decode(buf)
    );

    public static void encode(RegistryFriendlyByteBuf buf, WindWingTextureSyncPacket packet) {
        // Only the pixel arrays are bounded on the write side; the number of entries has no upper
        // limit here.
        buf.writeVarInt(packet.entries.size());
        for (Entry entry : packet.entries) {
            buf.writeUUID(entry.playerId());
            // Each array carries its own length prefix, so entry size varies: a full 256-pixel
            // texture adds 1024 bytes plus the prefix, and an empty or null array adds only the
            // prefix.
            WindWingPacketLimits.writePixels(buf, entry.pixels(), WindWingPacketLimits.MAX_TEXTURE_PIXELS, "pixels");
            WindWingPacketLimits.writePixels(buf, entry.particlePixels(), WindWingPacketLimits.MAX_PARTICLE_PIXELS, "particlePixels");
            buf.writeFloat(entry.centerOffset());
            buf.writeFloat(entry.rotationDegrees());
            buf.writeFloat(entry.verticalOffset());
            buf.writeFloat(entry.depthOffset());
            buf.writeFloat(entry.yawOffsetDegrees());
            buf.writeFloat(entry.bendDegrees());
            buf.writeFloat(entry.flightCenterOffset());
            buf.writeFloat(entry.flightRotationDegrees());
            buf.writeFloat(entry.flightVerticalOffset());
            buf.writeFloat(entry.flightDepthOffset());
            buf.writeFloat(entry.flightYawOffsetDegrees());
            buf.writeFloat(entry.flightBendDegrees());
            buf.writeFloat(entry.flapSpeed());
            buf.writeBoolean(entry.visible());
            buf.writeBoolean(entry.active());
        }
    }

    public static WindWingTextureSyncPacket decode(RegistryFriendlyByteBuf buf) {
        int size = buf.readVarInt();
        // Only negative counts are rejected. A large count is limited in practice by the bytes in
        // the buffer, because each read throws once the buffer runs out.
        if (size < 0) {
            throw new io.netty.handler.codec.DecoderException("entries count " + size + " is negative");
        }
        List<Entry> entries = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            UUID playerId = buf.readUUID();
            // The pixel arrays are read before the floats because encode writes them first. Java
            // evaluates the Entry arguments left to right, so the thirteen readFloat calls fill
            // the record components in declaration order, matching the writes.
            int[] pixels = WindWingPacketLimits.readPixels(buf, WindWingPacketLimits.MAX_TEXTURE_PIXELS, "pixels");
            int[] particlePixels = WindWingPacketLimits.readPixels(buf, WindWingPacketLimits.MAX_PARTICLE_PIXELS, "particlePixels");
            entries.add(new Entry(
                    playerId,
                    pixels,
                    particlePixels,
                    buf.readFloat(),
                    buf.readFloat(),
                    buf.readFloat(),
                    buf.readFloat(),
                    buf.readFloat(),
                    buf.readFloat(),
                    buf.readFloat(),
                    buf.readFloat(),
                    buf.readFloat(),
                    buf.readFloat(),
                    buf.readFloat(),
                    buf.readFloat(),
                    buf.readFloat(),
                    buf.readBoolean(),
                    buf.readBoolean()
            ));
        }
        return new WindWingTextureSyncPacket(entries);
    }

    @Override
    public Type<WindWingTextureSyncPacket> type() {
        return TYPE;
    }

    /**
     * The array components are kept by reference, and a record's generated equals compares arrays
     * by identity, so two entries with identical pixel contents in separate arrays are not equal.
     */
    public record Entry(UUID playerId, int[] pixels, int[] particlePixels, float centerOffset, float rotationDegrees, float verticalOffset, float depthOffset, float yawOffsetDegrees, float bendDegrees, float flightCenterOffset, float flightRotationDegrees, float flightVerticalOffset, float flightDepthOffset, float flightYawOffsetDegrees, float flightBendDegrees, float flapSpeed, boolean visible, boolean active) {
    }
}
