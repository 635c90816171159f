/*
 * Describes a player's light-beam effect in one of three phases: a charge start with a tick count,
 * a fire from one point to another, or a clear. The static factories fill the fields a phase does
 * not use with Vec3.ZERO or 0. Every packet therefore has the same layout, and encode writes all
 * fields whatever the action.
 */
package com.cyrivan.network.life;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

public record LightBeamVisualPacket(
        UUID playerId,
        Action action,
        Vec3 start,
        Vec3 end,
        int chargeTicks
) implements CustomPacketPayload {
    public static final Type<LightBeamVisualPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("cyrivan", "light_beam_visual"));
    public static final StreamCodec<RegistryFriendlyByteBuf, LightBeamVisualPacket> STREAM_CODEC =
            StreamCodec.of(LightBeamVisualPacket::encode, LightBeamVisualPacket::decode);

    /**
     * The constant order matters on the wire, because writeEnum sends the ordinal. Reordering or
     * inserting constants changes which action the other side decodes unless both use the same
     * enum.
     */
    public enum Action {
        START,
        FIRE,
        CLEAR
    }

    /**
     * Both vectors are set to Vec3.ZERO; only the charge length varies for this phase.
     */
    public static LightBeamVisualPacket start(UUID playerId, int chargeTicks) {
        return new LightBeamVisualPacket(playerId, Action.START, Vec3.ZERO, Vec3.ZERO, chargeTicks);
    }

    /**
     * Fire sends chargeTicks as 0, and the beam runs from start to end.
     */
    public static LightBeamVisualPacket fire(UUID playerId, Vec3 start, Vec3 end) {
        return new LightBeamVisualPacket(playerId, Action.FIRE, start, end, 0);
    }

    /**
     * Clear carries only the player id; vectors and ticks are zeroed.
     */
    public static LightBeamVisualPacket clear(UUID playerId) {
        return new LightBeamVisualPacket(playerId, Action.CLEAR, Vec3.ZERO, Vec3.ZERO, 0);
    }

    @Override
    public Type<LightBeamVisualPacket> type() {
        return TYPE;
    }

    public static void encode(RegistryFriendlyByteBuf buf, LightBeamVisualPacket packet) {
        buf.writeUUID(packet.playerId());
        buf.writeEnum(packet.action());
        writeVec3(buf, packet.start());
        writeVec3(buf, packet.end());
        // chargeTicks is a VarInt, so a small count such as 20 takes one byte.
        buf.writeVarInt(packet.chargeTicks());
    }

    public static LightBeamVisualPacket decode(RegistryFriendlyByteBuf buf) {
        return new LightBeamVisualPacket(
                buf.readUUID(),
                buf.readEnum(Action.class),
                readVec3(buf),
                readVec3(buf),
                buf.readVarInt()
        );
    }

    /**
     * Each vector costs 24 bytes as three raw doubles, so start and end add 48 bytes per packet
     * even when both are zero.
     */
    private static void writeVec3(RegistryFriendlyByteBuf buf, Vec3 vec) {
        buf.writeDouble(vec.x);
        buf.writeDouble(vec.y);
        buf.writeDouble(vec.z);
    }

    private static Vec3 readVec3(RegistryFriendlyByteBuf buf) {
        return new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble());
    }
}
