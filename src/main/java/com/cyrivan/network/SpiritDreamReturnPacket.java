/*
 * Asks the server to bring the sending player back from a spirit dream. The payload has no fields,
 * so its arrival is the whole message. The handler ends an active dream invitation first.
 * Otherwise, only creative players with permission level 2 are taken out of preview viewing.
 */
package com.cyrivan.network;

import com.cyrivan.game.spirit.SpiritDreamInvitations;
import com.cyrivan.game.spirit.SpiritSoulSync;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record SpiritDreamReturnPacket() implements CustomPacketPayload
{
    public static final CustomPacketPayload.Type<SpiritDreamReturnPacket> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("cyrivan", "spirit_return"));

    /**
     * Writes no bytes and always decodes to a new empty instance.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SpiritDreamReturnPacket> STREAM_CODEC = StreamCodec.of(
            (buf, packet) ->
            {
            },
            buf -> new SpiritDreamReturnPacket()
    );

    public static void handle(SpiritDreamReturnPacket packet, IPayloadContext context)
    {
        // Does nothing unless the context player is a server player.
        if (context.player() instanceof ServerPlayer player)
            if (SpiritDreamInvitations.active(player))
            {
                SpiritDreamInvitations.end(player, true);
            }
            else if (player.isCreative() && player.hasPermissions(2))
            {
                // Turns viewing off on the server, then tells the client to switch its preview off
                // so both sides agree.
                SpiritSoulSync.setViewing(player, false);
                CyriVanNetwork.sendToPlayer(player, new SpiritDreamPreviewPacket(false));
            }
    }

    @Override
    public CustomPacketPayload.Type<SpiritDreamReturnPacket> type()
    {
        return TYPE;
    }
}
