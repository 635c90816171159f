/*
 * Carries three client-facing flight values (an active flag, a float pressure and a stalled flag)
 * as a custom network payload. STREAM_CODEC hands writing to encode and reading to decode, and
 * those two share one fixed field order.
 */
package com.cyrivan.network.wind;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record WindElytraStatePacket(boolean active, float pressure, boolean stalled) implements CustomPacketPayload {
    public static final Type<WindElytraStatePacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("cyrivan", "wind_elytra_state"));
    public static final StreamCodec<RegistryFriendlyByteBuf, WindElytraStatePacket> STREAM_CODEC = StreamCodec.of(
            (buf, packet) -> encode(buf, packet),
            buf -> decode(buf)
    );

    /**
     * Writes boolean, float, boolean with no length prefixes, so decode must read the same types
     * in this order; otherwise the float would be assembled from the wrong bytes.
     */
    public static void encode(RegistryFriendlyByteBuf buf, WindElytraStatePacket packet) {
        buf.writeBoolean(packet.active());
        buf.writeFloat(packet.pressure());
        buf.writeBoolean(packet.stalled());
    }

    public static WindElytraStatePacket decode(RegistryFriendlyByteBuf buf) {
        return new WindElytraStatePacket(
                buf.readBoolean(),
                buf.readFloat(),
                buf.readBoolean()
        );
    }

    @Override
    public Type<WindElytraStatePacket> type() {
        return TYPE;
    }
}
