/*
 * Carries the End form editor's state as a network payload: seven feature toggles, the portal
 * rules, a flag saying whether to open the portal rules view, and an eye color. Every constructor
 * ends in the compact constructor, which sanitizes the eye color. This covers both local
 * construction and decoding. The shorter constructors fill in defaults step by step: no open-rules
 * flag, then OPEN rules, then a fixed default color. The codec writes the fields in declaration
 * order and hands the portal rules to SaveEndPortalRulesPacket, so that format must stay in step
 * with this one.
 */
package com.cyrivan.network.end;

import com.cyrivan.game.end.EndEyeColor;
import com.cyrivan.game.end.rift.EndPortalRules;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record OpenEndFormEditorPacket(boolean modeEnabled,
                                      boolean bodyEnabled,
                                      boolean skinEnabled,
                                      boolean visionEnabled,
                                      boolean shulkerHeadEnabled,
                                      boolean endermiteHeadEnabled,
                                      boolean reactiveTeleportEnabled,
                                      EndPortalRules portalRules,
                                      boolean openPortalRules,
                                      int eyeColor)
        implements CustomPacketPayload {
    /**
     * The namespaced id that marks this payload on the wire; the sender and the receiver must use
     * the same id.
     */
    public static final Type<OpenEndFormEditorPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("cyrivan", "open_end_form_editor"));

    public static final StreamCodec<RegistryFriendlyByteBuf, OpenEndFormEditorPacket> STREAM_CODEC = StreamCodec.of(
            OpenEndFormEditorPacket::encode,
            OpenEndFormEditorPacket::decode
    );

    /**
     * Runs for every instance, including ones built by decode and by the chained constructors. The
     * stored eyeColor is therefore always the sanitized form, even when the buffer held something
     * else.
     */
    public OpenEndFormEditorPacket {
        eyeColor = EndEyeColor.sanitize(eyeColor);
    }

    public OpenEndFormEditorPacket(boolean modeEnabled,
                                   boolean bodyEnabled,
                                   boolean skinEnabled,
                                   boolean visionEnabled,
                                   boolean shulkerHeadEnabled,
                                   boolean endermiteHeadEnabled,
                                   boolean reactiveTeleportEnabled,
                                   EndPortalRules portalRules,
                                   boolean openPortalRules) {
        // Uses a fixed default eye color when the caller gives none; that value still goes through
        // sanitize in the compact constructor.
        this(modeEnabled, bodyEnabled, skinEnabled, visionEnabled, shulkerHeadEnabled, endermiteHeadEnabled, reactiveTeleportEnabled, portalRules, openPortalRules, 13391359);
    }

    public OpenEndFormEditorPacket(boolean modeEnabled,
                                   boolean bodyEnabled,
                                   boolean skinEnabled,
                                   boolean visionEnabled,
                                   boolean shulkerHeadEnabled,
                                   boolean endermiteHeadEnabled,
                                   boolean reactiveTeleportEnabled,
                                   EndPortalRules portalRules) {
        // Without an explicit flag, the editor opens without going to the portal rules view.
        this(modeEnabled, bodyEnabled, skinEnabled, visionEnabled, shulkerHeadEnabled, endermiteHeadEnabled, reactiveTeleportEnabled, portalRules, false);
    }

    public OpenEndFormEditorPacket(boolean modeEnabled,
                                   boolean bodyEnabled,
                                   boolean skinEnabled,
                                   boolean visionEnabled,
                                   boolean shulkerHeadEnabled,
                                   boolean endermiteHeadEnabled,
                                   boolean reactiveTeleportEnabled) {
        // Callers that give no portal rules get EndPortalRules.OPEN, then the defaults of the
        // constructors above.
        this(modeEnabled, bodyEnabled, skinEnabled, visionEnabled, shulkerHeadEnabled, endermiteHeadEnabled, reactiveTeleportEnabled, EndPortalRules.OPEN);
    }

    /**
     * Returns a copy that differs only in openPortalRules being true. The already-sanitized
     * eyeColor is passed through and sanitized again on construction.
     */
    public OpenEndFormEditorPacket forPortalRules() {
        return new OpenEndFormEditorPacket(modeEnabled, bodyEnabled, skinEnabled, visionEnabled, shulkerHeadEnabled, endermiteHeadEnabled, reactiveTeleportEnabled, portalRules, true, eyeColor);
    }

    /**
     * Wire order is seven booleans, the portal rules, the open flag, then a 4-byte int. decode
     * must read in exactly this order, because a swapped or added field shifts every later read.
     */
    private static void encode(RegistryFriendlyByteBuf buf, OpenEndFormEditorPacket packet) {
        buf.writeBoolean(packet.modeEnabled());
        buf.writeBoolean(packet.bodyEnabled());
        buf.writeBoolean(packet.skinEnabled());
        buf.writeBoolean(packet.visionEnabled());
        buf.writeBoolean(packet.shulkerHeadEnabled());
        buf.writeBoolean(packet.endermiteHeadEnabled());
        buf.writeBoolean(packet.reactiveTeleportEnabled());
        // Portal rules use the same helper that SaveEndPortalRulesPacket uses, so both packets
        // share one serialized form.
        SaveEndPortalRulesPacket.write(buf, packet.portalRules());
        buf.writeBoolean(packet.openPortalRules());
        buf.writeInt(packet.eyeColor());
    }

    private static OpenEndFormEditorPacket decode(RegistryFriendlyByteBuf buf) {
        // Java evaluates constructor arguments left to right, so these reads consume the buffer in
        // the same order that encode wrote it.
        return new OpenEndFormEditorPacket(
                buf.readBoolean(),
                buf.readBoolean(),
                buf.readBoolean(),
                buf.readBoolean(),
                buf.readBoolean(),
                buf.readBoolean(),
                buf.readBoolean(),
                SaveEndPortalRulesPacket.read(buf),
                buf.readBoolean(),
                buf.readInt()
        );
    }

    @Override
    public Type<OpenEndFormEditorPacket> type() {
        return TYPE;
    }
}
