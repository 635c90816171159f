/*
 * Carries a leviathan's cling state in both directions. A cling names a target id, a body-part
 * string, and point, normal and offset vectors; the released form holds only the leviathan id. A
 * boolean presence flag written after the leviathan UUID tells the reader which layout follows.
 * The handler queues its work and routes by side: packets with a server player go to
 * WaterLeviathanClingLogic.acceptPoseHint, and all others go to the client bridge.
 */
package com.cyrivan.network.water;

import com.cyrivan.game.water.form.WaterLeviathanClingLogic;
import com.cyrivan.network.CyriVanClientPacketBridge;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record WaterLeviathanClingPacket(UUID leviathan, UUID target, String part,
                                        Vec3 point, Vec3 normal, Vec3 offset) implements CustomPacketPayload {
    public static final Type<WaterLeviathanClingPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("cyrivan", "water_leviathan_cling"));
    public static final StreamCodec<RegistryFriendlyByteBuf, WaterLeviathanClingPacket> STREAM_CODEC =
            StreamCodec.of(WaterLeviathanClingPacket::encode, WaterLeviathanClingPacket::decode);

    private static void encode(RegistryFriendlyByteBuf buf, WaterLeviathanClingPacket packet) {
        buf.writeUUID(packet.leviathan());
        // A released cling carries only the leviathan id
        buf.writeBoolean(packet.target() != null);
        if (packet.target() == null) {
            return;
        }
        buf.writeUUID(packet.target());
        // The part name is capped at 256 characters, matching readUtf(256) in decode.
        buf.writeUtf(packet.part(), 256);
        // Each vector is three doubles (24 bytes), written in the order point, normal, offset. The
        // constructor call in decode rebuilds that order because Java evaluates arguments left to
        // right.
        writeVector(buf, packet.point());
        writeVector(buf, packet.normal());
        writeVector(buf, packet.offset());
    }

    private static WaterLeviathanClingPacket decode(RegistryFriendlyByteBuf buf) {
        UUID leviathan = buf.readUUID();
        if (!buf.readBoolean()) {
            // A released packet decodes with a null target, an empty part and zero vectors,
            // whatever the sender's record held besides the id.
            return released(leviathan);
        }
        return new WaterLeviathanClingPacket(leviathan, buf.readUUID(), buf.readUtf(256),
                readVector(buf), readVector(buf), readVector(buf));
    }

    private static void writeVector(RegistryFriendlyByteBuf buf, Vec3 vector) {
        buf.writeDouble(vector.x);
        buf.writeDouble(vector.y);
        buf.writeDouble(vector.z);
    }

    private static Vec3 readVector(RegistryFriendlyByteBuf buf) {
        return new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble());
    }

    /**
     * Builds the released form. The null target is what makes encode stop right after the presence
     * flag.
     */
    public static WaterLeviathanClingPacket released(UUID leviathan) {
        return new WaterLeviathanClingPacket(leviathan, null, "", Vec3.ZERO, Vec3.ZERO, Vec3.ZERO);
    }

    public static void handle(WaterLeviathanClingPacket packet, IPayloadContext context) {
        // enqueueWork defers the body to the receiving side's main thread, so cling logic and
        // client state are touched there instead of on the network thread.
        context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player) {
                WaterLeviathanClingLogic.acceptPoseHint(player, packet);
            } else {
                CyriVanClientPacketBridge.handleWaterLeviathanCling(packet);
            }
        });
    }

    @Override
    public Type<WaterLeviathanClingPacket> type() {
        return TYPE;
    }
}
