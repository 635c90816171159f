/*
 * Describes the rendered state of one water snake: its own id, its owner's id, an active flag, an
 * age and a list of points. update and clear are the two factories. update copies the given points
 * into an immutable list, and clear produces an inactive packet with age 0 and no points. No
 * handler is defined here, and the codec methods are public.
 */
package com.cyrivan.network.water;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

public record WaterSnakeVisualPacket(
        UUID snakeId,
        UUID ownerId,
        boolean active,
        int age,
        List<Vec3> points
) implements CustomPacketPayload {
    public static final Type<WaterSnakeVisualPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("cyrivan", "water_snake_visual"));
    public static final StreamCodec<RegistryFriendlyByteBuf, WaterSnakeVisualPacket> STREAM_CODEC =
            StreamCodec.of(WaterSnakeVisualPacket::encode, WaterSnakeVisualPacket::decode);

    public static WaterSnakeVisualPacket update(UUID snakeId, UUID ownerId, int age, List<Vec3> points) {
        // List.copyOf rejects null elements and cuts the packet off from later changes to the
        // caller's list.
        return new WaterSnakeVisualPacket(snakeId, ownerId, true, age, List.copyOf(points));
    }

    public static WaterSnakeVisualPacket clear(UUID snakeId, UUID ownerId) {
        return new WaterSnakeVisualPacket(snakeId, ownerId, false, 0, List.of());
    }

    public static void encode(RegistryFriendlyByteBuf buf, WaterSnakeVisualPacket packet) {
        buf.writeUUID(packet.snakeId());
        buf.writeUUID(packet.ownerId());
        buf.writeBoolean(packet.active());
        // The age is a VarInt, so ages below 128 take one byte; negative ages still round-trip but
        // take five bytes.
        buf.writeVarInt(packet.age());
        // After the count, each point costs 24 bytes; for example, 10 points add 240 bytes of
        // coordinates.
        buf.writeVarInt(packet.points().size());
        for (Vec3 point : packet.points()) {
            buf.writeDouble(point.x);
            buf.writeDouble(point.y);
            buf.writeDouble(point.z);
        }
    }

    public static WaterSnakeVisualPacket decode(RegistryFriendlyByteBuf buf) {
        UUID snakeId = buf.readUUID();
        UUID ownerId = buf.readUUID();
        boolean active = buf.readBoolean();
        int age = buf.readVarInt();
        int pointCount = buf.readVarInt();
        // The capacity is clamped to the readable bytes, so a huge count cannot preallocate a
        // large list. A negative count makes the ArrayList constructor throw.
        List<Vec3> points = new ArrayList<>(Math.min(pointCount, buf.readableBytes()));
        for (int index = 0; index < pointCount; index++) {
            points.add(new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()));
        }
        // The points are copied into an immutable list, so decoded packets behave like those built
        // by update and clear.
        return new WaterSnakeVisualPacket(snakeId, ownerId, active, age, List.copyOf(points));
    }

    @Override
    public Type<WaterSnakeVisualPacket> type() {
        return TYPE;
    }
}
