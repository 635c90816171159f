/*
 * Client request to pick or cancel a rift route at an altar, naming a pair UUID and a second flag.
 * On the server, a cancel clears the player's route. Otherwise the selection goes to
 * EndRiftNavigation.select, but only after admit accepts the player with its second argument true.
 */
package com.cyrivan.network.end;

import com.cyrivan.game.end.rift.EndRiftNavigation;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record EndRiftRouteRequestPacket(
        BlockPos altar, UUID pair, boolean second, boolean cancel) implements CustomPacketPayload {
    public static final Type<EndRiftRouteRequestPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("cyrivan", "end_rift_route_request"));
    public static final StreamCodec<RegistryFriendlyByteBuf, EndRiftRouteRequestPacket> STREAM_CODEC =
            StreamCodec.of((buffer, packet) -> {
                buffer.writeBlockPos(packet.altar());
                buffer.writeUUID(packet.pair());
                buffer.writeBoolean(packet.second());
                buffer.writeBoolean(packet.cancel());
            }, buffer -> new EndRiftRouteRequestPacket(buffer.readBlockPos(), buffer.readUUID(),
                    buffer.readBoolean(), buffer.readBoolean()));

    public static void handle(EndRiftRouteRequestPacket packet, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)) return;
        // Cancel is checked first and skips admit, so a server-side player's cancel always reaches
        // clear even when a new selection would be refused. The altar, pair and second fields are
        // ignored in that case.
        if (packet.cancel()) {
            EndRiftNavigation.clear(player);
        } else if (EndRiftNavigation.admit(player, true)) {
            EndRiftNavigation.select(player, packet.altar(), packet.pair(), packet.second());
        }
    }
    @Override public Type<EndRiftRouteRequestPacket> type() { return TYPE; }
}
