/*
 * Sends the held and starting flags from a client to the server, where the handler passes them to
 * UndeadMendLogic.control for the sending player. Both booleans are written and read in
 * declaration order.
 */
package com.cyrivan.network.undeath;

import com.cyrivan.game.undeath.UndeadMendLogic;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record UndeadMendControlPacket(boolean held, boolean starting) implements CustomPacketPayload {
    public static final Type<UndeadMendControlPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("cyrivan", "undead_mend_control"));
    public static final StreamCodec<RegistryFriendlyByteBuf, UndeadMendControlPacket> STREAM_CODEC = StreamCodec.of(
            (buf, packet) -> encode(buf, packet), buf -> decode(buf)
    );

    /**
     * The control call is queued through enqueueWork rather than run in the receive callback. It
     * is skipped when the context player is not a ServerPlayer, so receiving the packet
     * client-side changes nothing.
     */
    public static void handle(UndeadMendControlPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player) {
                UndeadMendLogic.control(player, packet.held(), packet.starting());
            }
        });
    }

    @Override
    public Type<UndeadMendControlPacket> type() {
        return TYPE;
    }

    /**
     * Reads held and then starting, the same order encode writes them.
     */
    private static UndeadMendControlPacket decode(RegistryFriendlyByteBuf buf) {
        return new UndeadMendControlPacket(buf.readBoolean(), buf.readBoolean());
    }

    private static void encode(RegistryFriendlyByteBuf buf, UndeadMendControlPacket packet) {
        buf.writeBoolean(packet.held());
        buf.writeBoolean(packet.starting());
    }
}
