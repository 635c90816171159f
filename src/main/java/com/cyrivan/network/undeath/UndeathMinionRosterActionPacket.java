/*
 * Sends a roster action name and an optional slot UUID from a player, and the server-side handler
 * forwards both unchanged to GodEvents.handleUndeathMinionRosterAction.
 */
package com.cyrivan.network.undeath;

import com.cyrivan.game.GodEvents;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record UndeathMinionRosterActionPacket(String action, UUID slotId) implements CustomPacketPayload {
    public static final Type<UndeathMinionRosterActionPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("cyrivan", "undeath_minion_roster_action"));

    public static final StreamCodec<RegistryFriendlyByteBuf, UndeathMinionRosterActionPacket> STREAM_CODEC = StreamCodec.of(
            (buf, packet) -> UndeathMinionRosterActionPacket.encode(buf, packet),
            buf -> UndeathMinionRosterActionPacket.decode(buf)
    );

    public static void encode(RegistryFriendlyByteBuf buf, UndeathMinionRosterActionPacket packet) {
        buf.writeUtf(packet.action());
        // A presence flag comes before the UUID so a null slotId can be sent: null writes only
        // false, and a value writes true followed by its 16 bytes.
        buf.writeBoolean(packet.slotId() != null);
        if (packet.slotId() != null) {
            buf.writeUUID(packet.slotId());
        }
    }

    public static UndeathMinionRosterActionPacket decode(RegistryFriendlyByteBuf buf) {
        // The action string is limited to 64 characters on read, and it must be read before the
        // flag to match the write order.
        String action = buf.readUtf(64);
        // When the flag is false no UUID bytes follow, so slotId comes back as null.
        UUID slotId = buf.readBoolean() ? buf.readUUID() : null;
        return new UndeathMinionRosterActionPacket(action, slotId);
    }

    public static void handle(UndeathMinionRosterActionPacket packet, IPayloadContext ctx) {
        if (ctx.player() instanceof ServerPlayer sp) {
            GodEvents.handleUndeathMinionRosterAction(sp, packet.action(), packet.slotId());
        }
    }

    @Override
    public Type<UndeathMinionRosterActionPacket> type() {
        return TYPE;
    }
}
