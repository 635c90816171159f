/*
 * Client request for the rift directory at an altar. The server answers only a server-side player
 * that EndRiftNavigation.admit accepts with its second argument false, and it sends the built
 * EndRiftDirectoryPacket back to that player.
 */
package com.cyrivan.network.end;

import com.cyrivan.game.end.rift.EndRiftNavigation;
import com.cyrivan.network.CyriVanNetwork;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record EndRiftDirectoryRequestPacket(BlockPos altar) implements CustomPacketPayload {
    public static final Type<EndRiftDirectoryRequestPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("cyrivan", "end_rift_directory_request"));
    public static final StreamCodec<RegistryFriendlyByteBuf, EndRiftDirectoryRequestPacket> STREAM_CODEC =
            StreamCodec.of((buffer, packet) -> buffer.writeBlockPos(packet.altar()),
                    buffer -> new EndRiftDirectoryRequestPacket(buffer.readBlockPos()));

    public static void handle(EndRiftDirectoryRequestPacket packet, IPayloadContext context) {
        // Admission is checked before the directory is built, so a rejected player causes no
        // lookup.
        if (context.player() instanceof ServerPlayer player
                && EndRiftNavigation.admit(player, false)) {
            EndRiftDirectoryPacket response = EndRiftNavigation.directory(player, packet.altar());
            // directory may return null, and in that case no reply is sent.
            if (response != null) CyriVanNetwork.sendToPlayer(player, response);
        }
    }
    @Override public Type<EndRiftDirectoryRequestPacket> type() { return TYPE; }
}
