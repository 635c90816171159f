/*
 * Tells clients to show or clear the Undertow effect on one entity, identified by both UUID and
 * network entity id, along with an age and an owner. The update factories build active packets,
 * and clear builds an inactive one with age 0. Forms without an owner fill in NO_OWNER, so the
 * compact constructor's null check still passes. encode writes the fields in declaration order and
 * decode reads them back in that same order.
 */
package com.cyrivan.network.water;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record WaterUndertowVisualPacket(UUID targetUuid, int targetEntityId, boolean active, int age,
        UUID ownerId) implements CustomPacketPayload {
    /**
     * Owner used by the constructor and factories that are given no owner.
     */
    public static final UUID NO_OWNER = new UUID(0L, 0L);

    /**
     * Runs for every construction path, decode included, so a received packet with a negative
     * entity id throws.
     */
    public WaterUndertowVisualPacket {
        if (targetUuid == null || ownerId == null || targetEntityId < 0) {
            throw new IllegalArgumentException("Invalid Undertow visual");
        }
    }

    public WaterUndertowVisualPacket(UUID targetUuid, int targetEntityId, boolean active, int age) {
        this(targetUuid, targetEntityId, active, age, NO_OWNER);
    }

    public static final Type<WaterUndertowVisualPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("cyrivan", "water_undertow_visual"));
    public static final StreamCodec<RegistryFriendlyByteBuf, WaterUndertowVisualPacket> STREAM_CODEC = StreamCodec.of(
            WaterUndertowVisualPacket::encode,
            WaterUndertowVisualPacket::decode);

    public static WaterUndertowVisualPacket update(UUID targetUuid, int targetEntityId, int age) {
        return new WaterUndertowVisualPacket(targetUuid, targetEntityId, true, age);
    }

    /**
     * Owner comes first in this factory's parameters but last in the record.
     */
    public static WaterUndertowVisualPacket update(UUID ownerId, UUID targetUuid, int targetEntityId, int age) {
        return new WaterUndertowVisualPacket(targetUuid, targetEntityId, true, age, ownerId);
    }

    public static WaterUndertowVisualPacket clear(UUID targetUuid, int targetEntityId) {
        return new WaterUndertowVisualPacket(targetUuid, targetEntityId, false, 0);
    }

    public static void encode(RegistryFriendlyByteBuf buffer, WaterUndertowVisualPacket packet) {
        buffer.writeUUID(packet.targetUuid());
        buffer.writeVarInt(packet.targetEntityId());
        buffer.writeBoolean(packet.active());
        buffer.writeVarInt(packet.age());
        buffer.writeUUID(packet.ownerId());
    }

    /**
     * Arguments evaluate left to right, matching the write order in encode.
     */
    public static WaterUndertowVisualPacket decode(RegistryFriendlyByteBuf buffer) {
        return new WaterUndertowVisualPacket(
                buffer.readUUID(),
                buffer.readVarInt(),
                buffer.readBoolean(),
                buffer.readVarInt(),
                buffer.readUUID());
    }

    @Override
    public Type<WaterUndertowVisualPacket> type() {
        return TYPE;
    }
}
