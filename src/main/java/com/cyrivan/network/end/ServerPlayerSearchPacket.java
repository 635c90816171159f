/*
 * Lets a client page through server visitor records with a name query and returns at most eight
 * matches per reply. A request number, the query and an offset cross the wire. The compact
 * constructor rejects queries over 36 characters and negative offsets, so bad values fail both on
 * creation and on decode. On the server, only END players get through, then a per-player rate
 * check based on game time, then the data is prepared and searched. The reply carries the same
 * request number.
 */
package com.cyrivan.network.end;

import com.cyrivan.data.CyriVanSavedData;
import com.cyrivan.data.ServerVisitorSavedData;
import com.cyrivan.game.alignment.GodType;
import com.cyrivan.network.CyriVanNetwork;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record ServerPlayerSearchPacket(int request, String query, int offset) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<ServerPlayerSearchPacket> TYPE = new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("cyrivan", "server_player_search"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ServerPlayerSearchPacket> STREAM_CODEC = StreamCodec.of(
            (buf, packet) -> {
                buf.writeInt(packet.request());
                buf.writeUtf(packet.query(), 36);
                buf.writeVarInt(packet.offset());
            },
            buf -> new ServerPlayerSearchPacket(buf.readInt(), buf.readUtf(36), buf.readVarInt())
    );

    /**
     * This runs on every construction, including inside the decoder lambda. For example, an offset
     * of -1 throws IllegalArgumentException.
     */
    public ServerPlayerSearchPacket {
        if (query.length() > 36 || offset < 0) {
            throw new IllegalArgumentException("Invalid search");
        }
    }

    public static void handle(ServerPlayerSearchPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player) || CyriVanSavedData.get(player.serverLevel()).getGod(player.getUUID()).orElse(null) != GodType.END) {
                return;
            }
            ServerVisitorSavedData data = ServerVisitorSavedData.get(player.serverLevel());
            // allowSearch receives the current game time, so throttling is measured in ticks. A
            // refused search sends no reply at all.
            if (!data.allowSearch(player.getUUID(), player.serverLevel().getGameTime())) {
                return;
            }
            data.prepare(player.serverLevel());
            List<ServerVisitorSavedData.Visitor> results = data.search(packet.query(), player.getUUID(), packet.offset());
            // A ninth result signals another page. Nine results send eight entries with more=true,
            // while exactly eight send eight entries with more=false.
            boolean more = results.size() > 8;
            CyriVanNetwork.sendToPlayer(player, new ServerPlayerSearchResultsPacket(packet.request(), results.stream().limit(8).toList(), more));
        });
    }

    @Override
    public CustomPacketPayload.Type<ServerPlayerSearchPacket> type() {
        return TYPE;
    }
}
