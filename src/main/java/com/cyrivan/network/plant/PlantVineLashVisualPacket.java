/*
 * Carries the drawn shape of one lash: a vine UUID, an active flag, an age, and up to MAX_POINTS
 * points. update builds an active packet with a copy of the given points, and clear builds an
 * inactive one with age 0 and no points. Both encode and decode enforce the point limit, so a
 * receiver never sizes a list for more than sixteen points.
 */
package com.cyrivan.network.plant;

import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

public record PlantVineLashVisualPacket(UUID vineId, boolean active, int age, List<Vec3> points)
        implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<PlantVineLashVisualPacket> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("cyrivan", "plant_vine_lash_visual"));

    /**
     * The limit is checked on both sides: encode throws IllegalArgumentException above it, and
     * decode throws DecoderException for any count outside 0..16.
     */
    private static final int MAX_POINTS = 16;

    public static final StreamCodec<RegistryFriendlyByteBuf, PlantVineLashVisualPacket> STREAM_CODEC =
            StreamCodec.of((buf, packet) -> encode(buf, packet), buf -> decode(buf));

    public static PlantVineLashVisualPacket update(UUID vineId, int age, List<Vec3> points) {
        // List.copyOf takes an unmodifiable snapshot, so later changes to the caller's list do not
        // alter the packet. It also throws if the list or any point in it is null.
        return new PlantVineLashVisualPacket(vineId, true, age, List.copyOf(points));
    }

    public static PlantVineLashVisualPacket clear(UUID vineId) {
        return new PlantVineLashVisualPacket(vineId, false, 0, List.of());
    }

    private static void encode(RegistryFriendlyByteBuf buf, PlantVineLashVisualPacket packet) {
        // The check runs before any byte is written, so an oversized packet leaves the buffer
        // untouched; for example, seventeen points throws here.
        if (packet.points().size() > MAX_POINTS) {
            throw new IllegalArgumentException("Too many Viper Vine lash points: " + packet.points().size());
        }
        buf.writeUUID(packet.vineId());
        buf.writeBoolean(packet.active());
        // age is written as a VarInt, so any value from 0 to 127 takes a single byte.
        buf.writeVarInt(packet.age());
        buf.writeVarInt(packet.points().size());
        for (Vec3 point : packet.points()) {
            buf.writeDouble(point.x);
            buf.writeDouble(point.y);
            buf.writeDouble(point.z);
        }
    }

    private static PlantVineLashVisualPacket decode(RegistryFriendlyByteBuf buf) {
        UUID vineId = buf.readUUID();
        boolean active = buf.readBoolean();
        int age = buf.readVarInt();
        int pointCount = buf.readVarInt();
        // A negative or oversized count is rejected before the ArrayList is sized, so the capacity
        // passed on below is always within 0..16.
        if (pointCount < 0 || pointCount > MAX_POINTS) {
            throw new DecoderException("Invalid Viper Vine lash point count: " + pointCount);
        }
        List<Vec3> points = new ArrayList<>(pointCount);
        for (int i = 0; i < pointCount; i++) {
            points.add(new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()));
        }
        // copyOf makes the decoded list unmodifiable, matching the list that update produces.
        return new PlantVineLashVisualPacket(vineId, active, age, List.copyOf(points));
    }

    @Override
    public CustomPacketPayload.Type<PlantVineLashVisualPacket> type() {
        return TYPE;
    }
}
