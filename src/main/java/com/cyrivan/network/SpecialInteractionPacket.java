/*
 * Forwards a client's special-interaction action id to GodEvents.updateSpecialInteraction on the
 * server, unless the sender is in an active spirit dream invitation. The payload is the id string
 * alone; ACTION_TRIGGER and ACTION_USE name the two ids declared here.
 */
package com.cyrivan.network;

import com.cyrivan.game.GodEvents;
import com.cyrivan.game.spirit.SpiritDreamInvitations;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record SpecialInteractionPacket(String actionId) implements CustomPacketPayload {
    public static final String ACTION_TRIGGER = "trigger";
    public static final String ACTION_USE = "use";
    public static final Type<SpecialInteractionPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("cyrivan", "special_interaction"));
    public static final StreamCodec<RegistryFriendlyByteBuf, SpecialInteractionPacket> STREAM_CODEC = StreamCodec.of(
            (buf, packet) -> encode(buf, packet),
            buf -> decode(buf)
    );

    /**
     * Writes without a length cap, but decode accepts at most 64 characters, so ids must stay
     * within that limit.
     */
    public static void encode(RegistryFriendlyByteBuf buf, SpecialInteractionPacket packet) {
        buf.writeUtf(packet.actionId());
    }

    public static SpecialInteractionPacket decode(RegistryFriendlyByteBuf buf) {
        return new SpecialInteractionPacket(buf.readUtf(64));
    }

    public static void handle(SpecialInteractionPacket packet, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer sender)) {
            return;
        }
        // While a dream invitation is active the packet is dropped entirely, so no interaction
        // update reaches GodEvents.
        if (SpiritDreamInvitations.active(sender)) {
            return;
        }
        GodEvents.updateSpecialInteraction(sender, packet);
    }

    @Override
    public Type<SpecialInteractionPacket> type() {
        return TYPE;
    }
}
