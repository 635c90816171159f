/*
 * Carries the seven End form toggles and an eye color, and applies them to the player who sent the
 * packet through GodEvents.saveEndForm. The codec writes the booleans in declaration order, then
 * the color as an int. The compact constructor sanitizes that color for both local and decoded
 * instances. The handler only acts on the server's main thread, through the payload context.
 */
package com.cyrivan.network.end;

import com.cyrivan.game.GodEvents;
import com.cyrivan.game.end.EndEyeColor;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record SaveEndFormPacket(boolean modeEnabled,
                                boolean bodyEnabled,
                                boolean skinEnabled,
                                boolean visionEnabled,
                                boolean shulkerHeadEnabled,
                                boolean endermiteHeadEnabled,
                                boolean reactiveTeleportEnabled,
                                int eyeColor) implements CustomPacketPayload {
    public static final Type<SaveEndFormPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("cyrivan", "save_end_form"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SaveEndFormPacket> STREAM_CODEC = StreamCodec.of(
            SaveEndFormPacket::encode,
            SaveEndFormPacket::decode
    );

    /**
     * Fills in the same fixed default eye color as OpenEndFormEditorPacket when the caller leaves
     * it out.
     */
    public SaveEndFormPacket(boolean modeEnabled,
                             boolean bodyEnabled,
                             boolean skinEnabled,
                             boolean visionEnabled,
                             boolean shulkerHeadEnabled,
                             boolean endermiteHeadEnabled,
                             boolean reactiveTeleportEnabled) {
        this(modeEnabled, bodyEnabled, skinEnabled, visionEnabled, shulkerHeadEnabled, endermiteHeadEnabled, reactiveTeleportEnabled, 13391359);
    }

    /**
     * Because decode also builds through this constructor, the color read from the buffer is
     * sanitized before handle passes the packet on.
     */
    public SaveEndFormPacket {
        eyeColor = EndEyeColor.sanitize(eyeColor);
    }

    /**
     * Seven booleans followed by an int; decode must mirror this order field for field.
     */
    private static void encode(RegistryFriendlyByteBuf buf, SaveEndFormPacket packet) {
        buf.writeBoolean(packet.modeEnabled());
        buf.writeBoolean(packet.bodyEnabled());
        buf.writeBoolean(packet.skinEnabled());
        buf.writeBoolean(packet.visionEnabled());
        buf.writeBoolean(packet.shulkerHeadEnabled());
        buf.writeBoolean(packet.endermiteHeadEnabled());
        buf.writeBoolean(packet.reactiveTeleportEnabled());
        buf.writeInt(packet.eyeColor());
    }

    private static SaveEndFormPacket decode(RegistryFriendlyByteBuf buf) {
        return new SaveEndFormPacket(
                buf.readBoolean(),
                buf.readBoolean(),
                buf.readBoolean(),
                buf.readBoolean(),
                buf.readBoolean(),
                buf.readBoolean(),
                buf.readBoolean(),
                buf.readInt()
        );
    }

    /**
     * enqueueWork defers the save to the main game thread instead of running it on the network
     * thread. If the context's player is not a ServerPlayer, the packet is silently ignored.
     */
    public static void handle(SaveEndFormPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player) {
                GodEvents.saveEndForm(player, packet);
            }
        });
    }

    @Override
    public Type<SaveEndFormPacket> type() {
        return TYPE;
    }
}
