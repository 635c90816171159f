/*
 * Carries two flags, whether follower attacks are allowed and an open flag, as two booleans. Both
 * codec directions keep the same order, so the fields cannot swap.
 */
package com.cyrivan.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record GodCombatSettingsPacket(boolean allowFollowerAttacks, boolean open) implements CustomPacketPayload {
    public static final Type<GodCombatSettingsPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("cyrivan", "god_combat_settings"));
    public static final StreamCodec<RegistryFriendlyByteBuf, GodCombatSettingsPacket> STREAM_CODEC = StreamCodec.of(
            (buf, packet) -> {
                // This write order must match the order of the constructor arguments read below:
                // allowFollowerAttacks first, then open.
                buf.writeBoolean(packet.allowFollowerAttacks());
                buf.writeBoolean(packet.open());
            },
            buf -> new GodCombatSettingsPacket(buf.readBoolean(), buf.readBoolean())
    );

    @Override public Type<GodCombatSettingsPacket> type() { return TYPE; }
}
