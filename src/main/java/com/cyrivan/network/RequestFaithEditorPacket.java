/*
 * Answers a client request to open the faith editor that fits the sender's god. The portalRules
 * flag chooses between the portal-rules form, which only End followers receive, and the regular
 * editor chosen by god type. Players with no alignment, or with a god type not listed, get no
 * reply.
 */
package com.cyrivan.network;

import com.cyrivan.data.CyriVanSavedData;
import com.cyrivan.game.alignment.GodType;
import com.cyrivan.game.end.GodEndLogic;
import com.cyrivan.game.undeath.GodUndeathLogic;
import com.cyrivan.game.water.GodWaterLogic;
import com.cyrivan.game.wind.GodWindLogic;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record RequestFaithEditorPacket(boolean portalRules) implements CustomPacketPayload {
    public static final Type<RequestFaithEditorPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("cyrivan", "request_faith_editor"));
    /**
     * The flag is the whole payload: one boolean on the wire.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, RequestFaithEditorPacket> STREAM_CODEC = StreamCodec.of(
            (buf, packet) -> buf.writeBoolean(packet.portalRules()),
            buf -> new RequestFaithEditorPacket(buf.readBoolean())
    );

    /**
     * The no-argument form requests the regular editor.
     */
    public RequestFaithEditorPacket() {
        this(false);
    }

    public static void handle(RequestFaithEditorPacket packet, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)) return;
        CyriVanSavedData.get(player.serverLevel()).getAlignment(player.getUUID()).ifPresent(alignment -> {
            GodType godType = alignment.godType();
            // In portal-rules mode any god other than END gets nothing, without falling through to
            // the regular editors.
            if (packet.portalRules()) {
                if (godType == GodType.END) {
                    CyriVanNetwork.sendToPlayer(player, GodEndLogic.createOpenEndFormEditorPacket(player).forPortalRules());
                }
            } else if (godType == GodType.WIND) {
                CyriVanNetwork.sendToPlayer(player, GodWindLogic.createOpenWindWingEditorPacket(player));
            } else if (godType == GodType.END) {
                CyriVanNetwork.sendToPlayer(player, GodEndLogic.createOpenEndFormEditorPacket(player));
            } else if (godType == GodType.WATER) {
                CyriVanNetwork.sendToPlayer(player, GodWaterLogic.createOpenLeviathanEditorPacket(player));
            } else if (godType == GodType.UNDEATH) {
                // Undeath has no editor packet here; it goes through
                // GodUndeathLogic.sendUndeathPreferences with true instead.
                GodUndeathLogic.sendUndeathPreferences(player, true);
            }
        });
    }

    @Override
    public Type<RequestFaithEditorPacket> type() {
        return TYPE;
    }
}
