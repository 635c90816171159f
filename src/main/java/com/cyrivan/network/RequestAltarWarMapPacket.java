/*
 * Server-side handling for a client request to open the altar war map. handle drops the request
 * unless the sender is a server player in the named dimension, within 10 blocks of the altar's
 * block centre, in a loaded chunk, at a position holding a ChurchAltarBlockEntity, and aligned
 * with a god. It then rate-limits per connection and replies with an OpenAltarWarMapPacket built
 * from the altar intelligence visible to that god type.
 */
package com.cyrivan.network;

import com.cyrivan.data.CyriVanSavedData;
import com.cyrivan.world.block.entity.church.ChurchAltarBlockEntity;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record RequestAltarWarMapPacket(String dimensionId, BlockPos altarPos) implements CustomPacketPayload {
    private static final double MAX_ALTAR_DISTANCE_SQUARED = 10.0 * 10.0;
    private static final int REQUEST_INTERVAL_TICKS = 10;
    /**
     * Game time of the last answered request for each connection; weak keys let an entry go once
     * its connection is no longer referenced elsewhere.
     */
    private static final Map<ServerGamePacketListenerImpl, Long> LAST_REQUEST = new WeakHashMap<>();

    /**
     * Due when there is no earlier request, when the clock reads earlier than the stored time, or
     * when at least 10 ticks have passed. With previous 100, now 105 is refused and now 110 is
     * answered.
     */
    static boolean requestDue(Long previous, long now) {
        return previous == null || now < previous || now - previous >= REQUEST_INTERVAL_TICKS;
    }

    public static final Type<RequestAltarWarMapPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("cyrivan", "request_altar_war_map"));
    public static final StreamCodec<RegistryFriendlyByteBuf, RequestAltarWarMapPacket> STREAM_CODEC = StreamCodec.of(
        (buf, packet) -> encode(buf, packet),
        buf -> decode(buf)
    );

    public static void encode(RegistryFriendlyByteBuf buf, RequestAltarWarMapPacket packet) {
        buf.writeUtf(packet.dimensionId, 128);
        buf.writeBlockPos(packet.altarPos);
    }

    public static RequestAltarWarMapPacket decode(RegistryFriendlyByteBuf buf) {
        return new RequestAltarWarMapPacket(buf.readUtf(128), buf.readBlockPos());
    }

    public static void handle(RequestAltarWarMapPacket packet, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)) {
            return;
        }
        String currentDimension = player.level().dimension().location().toString();
        // Checks short-circuit, so the block entity is looked up only after hasChunkAt confirms
        // the chunk is loaded.
        if (!currentDimension.equals(packet.dimensionId)
            || player.distanceToSqr(packet.altarPos.getCenter()) > MAX_ALTAR_DISTANCE_SQUARED
            || !player.serverLevel().hasChunkAt(packet.altarPos)
            || !(player.level().getBlockEntity(packet.altarPos) instanceof ChurchAltarBlockEntity)) {
            return;
        }
        CyriVanSavedData data = CyriVanSavedData.get(player.serverLevel());
        data.getAlignment(player.getUUID()).ifPresent(alignment -> {
            long now = player.serverLevel().getGameTime();
            if (!requestDue(LAST_REQUEST.get(player.connection), now)) {
                return;
            }
            // The timestamp is recorded only after validation, alignment and the interval check
            // pass, so refused requests do not restart the interval.
            LAST_REQUEST.put(player.connection, now);
            // Sorted by dimension, then x, then z, so the reply order is stable. The list is
            // capped at 4096 entries after sorting.
            List<OpenAltarWarMapPacket.Entry> entries = data.altarIntelligenceView(alignment.godType()).values().stream()
                .sorted(Comparator.comparing(CyriVanSavedData.AltarIntel::dimension)
                    .thenComparingInt(intel -> intel.pos().getX())
                    .thenComparingInt(intel -> intel.pos().getZ()))
                .limit(4096L)
                .map(OpenAltarWarMapPacket.Entry::from)
                .toList();
            CyriVanNetwork.sendToPlayer(player, new OpenAltarWarMapPacket(alignment.godType().id(), player.level().getGameTime(), entries));
        });
    }

    @Override
    public Type<RequestAltarWarMapPacket> type() {
        return TYPE;
    }
}
