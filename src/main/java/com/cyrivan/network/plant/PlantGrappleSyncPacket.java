/*
 * Describes one vine of a player's grapple: the player, a vine index, whether the vine is active,
 * and its start and end points. encode writes the UUID, a VarInt index, the active flag, then each
 * point as three doubles. decode reads them back in that same order.
 */
package com.cyrivan.network.plant;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

public record PlantGrappleSyncPacket(
        UUID playerId,
        int vineIndex,
        boolean active,
        Vec3 start,
        Vec3 end
) implements CustomPacketPayload {
    public static final Type<PlantGrappleSyncPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("cyrivan", "plant_grapple_sync"));

    public static final StreamCodec<RegistryFriendlyByteBuf, PlantGrappleSyncPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, packet) -> encode(buf, packet),
                    buf -> decode(buf)
            );

    public static void encode(RegistryFriendlyByteBuf buf, PlantGrappleSyncPacket packet) {
        buf.writeUUID(packet.playerId());
        // A VarInt uses fewer bytes for small indices: index 3 takes one byte, while any negative
        // index takes five.
        buf.writeVarInt(packet.vineIndex());
        buf.writeBoolean(packet.active());
        writeVec3(buf, packet.start());
        writeVec3(buf, packet.end());
    }

    public static PlantGrappleSyncPacket decode(RegistryFriendlyByteBuf buf) {
        UUID playerId = buf.readUUID();
        int vineIndex = buf.readVarInt();
        boolean active = buf.readBoolean();
        Vec3 start = readVec3(buf);
        Vec3 end = readVec3(buf);
        return new PlantGrappleSyncPacket(playerId, vineIndex, active, start, end);
    }

    // A missing vector is sent as the origin.
    private static void writeVec3(RegistryFriendlyByteBuf buf, Vec3 vector) {
        // Because null becomes Vec3.ZERO, decode never returns a null start or end. An absent
        // point and a real point at 0, 0, 0 look the same once received.
        Vec3 safe = vector == null ? Vec3.ZERO : vector;
        buf.writeDouble(safe.x);
        buf.writeDouble(safe.y);
        buf.writeDouble(safe.z);
    }

    /**
     * Reads x, y and z in the order writeVec3 wrote them, which is 24 bytes per point.
     */
    private static Vec3 readVec3(RegistryFriendlyByteBuf buf) {
        return new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble());
    }

    @Override
    public Type<PlantGrappleSyncPacket> type() { return TYPE; }
}
