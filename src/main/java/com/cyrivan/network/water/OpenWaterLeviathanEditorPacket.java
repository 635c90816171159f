/*
 * Carries a leviathan appearance as a network payload and defines the appearance wire format. The
 * save and form-sync payloads in this package reuse that format through the package-private
 * writeAppearance and readAppearance. This payload's own encode and decode only delegate to those
 * two helpers, so the order of fields in them must stay matched.
 */
package com.cyrivan.network.water;

import com.cyrivan.game.water.form.WaterLeviathanAppearance;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record OpenWaterLeviathanEditorPacket(WaterLeviathanAppearance appearance) implements CustomPacketPayload {
    public static final Type<OpenWaterLeviathanEditorPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("cyrivan", "open_water_leviathan_editor"));
    public static final StreamCodec<RegistryFriendlyByteBuf, OpenWaterLeviathanEditorPacket> STREAM_CODEC =
            StreamCodec.of(OpenWaterLeviathanEditorPacket::encode, OpenWaterLeviathanEditorPacket::decode);

    private static void encode(RegistryFriendlyByteBuf buf, OpenWaterLeviathanEditorPacket packet) {
        writeAppearance(buf, packet.appearance());
    }

    private static OpenWaterLeviathanEditorPacket decode(RegistryFriendlyByteBuf buf) {
        return new OpenWaterLeviathanEditorPacket(readAppearance(buf));
    }

    static void writeAppearance(RegistryFriendlyByteBuf buf, WaterLeviathanAppearance appearance) {
        // A null appearance is replaced by the "blue" preset, so a complete record is still
        // written and the reader always finds every field.
        WaterLeviathanAppearance safe = appearance == null ? WaterLeviathanAppearance.preset("blue") : appearance;
        // The string caps here (16, 16, 32) match the readUtf limits in readAppearance. writeUtf
        // throws when a value is longer than its cap, so an over-long variant, pattern or name
        // fails the encode.
        buf.writeUtf(safe.variant(), 16);
        buf.writeUtf(safe.basePattern(), 16);
        buf.writeInt(safe.hideColor());
        buf.writeInt(safe.scaleColor());
        buf.writeInt(safe.glowColor());
        buf.writeUtf(safe.name(), 32);
        // The edit list is a VarInt count followed by 8 bytes per edit: a short for x, a short for
        // y and an int for color. Only the low 16 bits of each coordinate are kept.
        buf.writeVarInt(safe.pixelEdits().size());
        for (WaterLeviathanAppearance.PixelEdit edit : safe.pixelEdits()) {
            buf.writeShort(edit.x());
            buf.writeShort(edit.y());
            buf.writeInt(edit.color());
        }
    }

    static WaterLeviathanAppearance readAppearance(RegistryFriendlyByteBuf buf) {
        String variant = buf.readUtf(16);
        String basePattern = buf.readUtf(16);
        int hideColor = buf.readInt();
        int scaleColor = buf.readInt();
        int glowColor = buf.readInt();
        String name = buf.readUtf(32);
        int editCount = buf.readVarInt();
        // The count is checked before the list is allocated, so a corrupt count cannot size it. At
        // 8 bytes per edit, 4096 edits limit this section to about 32 KiB.
        if (editCount < 0 || editCount > 4096) {
            throw new IllegalArgumentException("Invalid leviathan pixel edit count: " + editCount);
        }
        List<WaterLeviathanAppearance.PixelEdit> edits = new ArrayList<>(editCount);
        for (int i = 0; i < editCount; i++) {
            // Coordinates are read unsigned. An x of -1 goes out as 0xFFFF and comes back as
            // 65535, so only values from 0 to 65535 round-trip unchanged.
            edits.add(new WaterLeviathanAppearance.PixelEdit(buf.readUnsignedShort(), buf.readUnsignedShort(), buf.readInt()));
        }
        // The constructor takes the edits before the name, while on the wire the name comes before
        // the edit list.
        return new WaterLeviathanAppearance(variant, basePattern, hideColor, scaleColor, glowColor, edits, name);
    }

    @Override
    public Type<OpenWaterLeviathanEditorPacket> type() {
        return TYPE;
    }
}
