/*
 * Carries a single held flag in a custom network payload and, when the receiving context's player
 * is a ServerPlayer, hands it to GodEvents as that player's wind follower flutter state. The
 * stream codec delegates to encode and decode.
 */
package com.cyrivan.network.wind;

import com.cyrivan.game.GodEvents;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record WindFlutterControlPacket(boolean held) implements CustomPacketPayload {
    /**
     * The cyrivan:wind_flutter_control id identifies this payload kind; type() returns this same
     * instance.
     */
    public static final Type<WindFlutterControlPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("cyrivan", "wind_flutter_control"));
    public static final StreamCodec<RegistryFriendlyByteBuf, WindFlutterControlPacket> STREAM_CODEC = StreamCodec.of(
            (buf, packet) -> encode(buf, packet),
            buf -> decode(buf)
    );

    public static void encode(RegistryFriendlyByteBuf buf, WindFlutterControlPacket packet) {
        // The wire form is exactly one boolean, so decode must read exactly one boolean.
        buf.writeBoolean(packet.held);
    }

    public static WindFlutterControlPacket decode(RegistryFriendlyByteBuf buf) {
        return new WindFlutterControlPacket(buf.readBoolean());
    }

    public static void handle(WindFlutterControlPacket packet, IPayloadContext context) {
        // Any other player type makes the packet a silent no-op.
        if (!(context.player() instanceof ServerPlayer sender)) {
            return;
        }
        GodEvents.setWindFollowerFlutterHeld(sender, packet.held);
    }

    @Override
    public Type<WindFlutterControlPacket> type() {
        return TYPE;
    }
}
