/*
 * Carries the id of a chosen light vow. On handling, the id is resolved with LightVow.byId and
 * applied to the sending player through GodLifeLogic.selectLightVow. The encode and decode methods
 * are private and used only through STREAM_CODEC.
 */
package com.cyrivan.network.life;

import com.cyrivan.game.life.GodLifeLogic;
import com.cyrivan.game.life.LightVow;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record SelectLightVowPacket(String vowId) implements CustomPacketPayload {
    public static final Type<SelectLightVowPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("cyrivan", "select_light_vow"));
    public static final StreamCodec<RegistryFriendlyByteBuf, SelectLightVowPacket> STREAM_CODEC =
            StreamCodec.of(SelectLightVowPacket::encode, SelectLightVowPacket::decode);

    @Override
    public Type<SelectLightVowPacket> type() {
        return TYPE;
    }

    private static void encode(RegistryFriendlyByteBuf buf, SelectLightVowPacket packet) {
        // Both sides cap the id at 32 characters. Writing a longer id throws before anything is
        // sent, and reading rejects a longer string.
        buf.writeUtf(packet.vowId(), 32);
    }

    private static SelectLightVowPacket decode(RegistryFriendlyByteBuf buf) {
        return new SelectLightVowPacket(buf.readUtf(32));
    }

    public static void handle(SelectLightVowPacket packet, IPayloadContext context) {
        if (context.player() instanceof ServerPlayer serverPlayer) {
            // Players that are not a ServerPlayer are ignored. The decoded id reaches
            // LightVow.byId exactly as sent.
            GodLifeLogic.selectLightVow(serverPlayer, LightVow.byId(packet.vowId()));
        }
    }
}
