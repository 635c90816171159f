/*
 * A client request to change the awareness view: one of five actions plus an optional viewed UUID.
 * On the server it is passed to UndeathSenseLogic.control for the sending player.
 */
package com.cyrivan.network.undeath;

import com.cyrivan.game.undeath.UndeathSenseLogic;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record UndeathSenseViewPacket(Action action, UUID viewed) implements CustomPacketPayload {
    public static final Type<UndeathSenseViewPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("cyrivan", "undeath_sense_view"));
    public static final StreamCodec<RegistryFriendlyByteBuf, UndeathSenseViewPacket> STREAM_CODEC = StreamCodec.of(
            (buf, packet) -> encode(buf, packet), buf -> decode(buf));

    public static void handle(UndeathSenseViewPacket packet, IPayloadContext context) {
        // The control call runs through enqueueWork and only when the context player is a
        // ServerPlayer.
        context.enqueueWork(() -> { if (context.player() instanceof ServerPlayer player) UndeathSenseLogic.control(player, packet); });
    }
    public Type<UndeathSenseViewPacket> type() { return TYPE; }

    private static UndeathSenseViewPacket decode(RegistryFriendlyByteBuf buf) {
        // The action is read first, matching encode. A leading boolean then marks whether a UUID
        // follows, so a null viewed comes back as null.
        return new UndeathSenseViewPacket(buf.readEnum(Action.class), buf.readBoolean() ? buf.readUUID() : null);
    }
    private static void encode(RegistryFriendlyByteBuf buf, UndeathSenseViewPacket packet) {
        buf.writeEnum(packet.action());
        buf.writeBoolean(packet.viewed() != null);
        if (packet.viewed() != null) buf.writeUUID(packet.viewed());
    }

    /**
     * The action is sent by ordinal through writeEnum. Adding a constant anywhere but the end
     * shifts the numbers both sides rely on.
     */
    public enum Action { NEXT, PREVIOUS, RETURN, HEARTBEAT, POSSESS }
}
