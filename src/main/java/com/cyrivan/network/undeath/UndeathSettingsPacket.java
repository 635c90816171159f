/*
 * Carries four on/off settings (hostile mobs, night vision, leave corpses and an open flag) as a
 * custom payload, each written as one boolean in declaration order.
 */
package com.cyrivan.network.undeath;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record UndeathSettingsPacket(boolean hostileMobs, boolean nightVision, boolean leaveCorpses,
        boolean open) implements CustomPacketPayload {
    public static final Type<UndeathSettingsPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("cyrivan", "undeath_settings"));
    /**
     * The decoder builds the record from four reads passed as constructor arguments, which Java
     * evaluates left to right, so they line up with the four writes here; reordering one side
     * without the other would swap settings without any error.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, UndeathSettingsPacket> STREAM_CODEC = StreamCodec.of(
            (b, p) -> {
                b.writeBoolean(p.hostileMobs());
                b.writeBoolean(p.nightVision());
                b.writeBoolean(p.leaveCorpses());
                b.writeBoolean(p.open());
            },
            b -> new UndeathSettingsPacket(b.readBoolean(), b.readBoolean(), b.readBoolean(), b.readBoolean()));

    @Override
    public Type<UndeathSettingsPacket> type() {
        return TYPE;
    }
}
