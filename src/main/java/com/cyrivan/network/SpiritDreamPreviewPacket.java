/*
 * Carries one flag that switches a spirit dream preview on or off. The return handler in
 * SpiritDreamReturnPacket sends it with false to end a preview.
 */
package com.cyrivan.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record SpiritDreamPreviewPacket(boolean enabled) implements CustomPacketPayload
{
    public static final CustomPacketPayload.Type<SpiritDreamPreviewPacket> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("cyrivan", "spirit_dream_preview"));

    /**
     * Encoded as a single boolean, with nothing else on the wire.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SpiritDreamPreviewPacket> STREAM_CODEC = StreamCodec.of(
            (buf, packet) -> buf.writeBoolean(packet.enabled()),
            buf -> new SpiritDreamPreviewPacket(buf.readBoolean())
    );

    @Override
    public CustomPacketPayload.Type<SpiritDreamPreviewPacket> type()
    {
        return TYPE;
    }
}
