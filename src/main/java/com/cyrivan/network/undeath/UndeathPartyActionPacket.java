/*
 * A client request to act on a party: a party index, one of five actions, an optional member UUID
 * and a name. On the server it is handed to GodUndeathLogic.handlePartyAction for the sending
 * player.
 */
package com.cyrivan.network.undeath;

import com.cyrivan.game.undeath.GodUndeathLogic;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record UndeathPartyActionPacket(int party, Action action, UUID member,
                                       String name) implements CustomPacketPayload {
    /**
     * The action travels as its ordinal through writeEnum and readEnum. Reordering or inserting
     * constants therefore changes what a given number means on the wire.
     */
    public enum Action {SELECT, RENAME, UP, DOWN, TOGGLE}

    public static final Type<UndeathPartyActionPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("cyrivan", "undeath_party_action"));
    public static final StreamCodec<RegistryFriendlyByteBuf, UndeathPartyActionPacket> STREAM_CODEC = StreamCodec.of(
            UndeathPartyActionPacket::encode, UndeathPartyActionPacket::decode);

    public static void encode(RegistryFriendlyByteBuf buf, UndeathPartyActionPacket packet) {
        buf.writeVarInt(packet.party()); buf.writeEnum(packet.action());
        // A presence flag comes before the UUID so that a null member survives the round trip.
        // Decode reads the flag and then reads the UUID only when the flag is set.
        buf.writeBoolean(packet.member() != null);
        if (packet.member() != null) buf.writeUUID(packet.member());
        // Encode and decode share the same 48-character limit for the name, so the two must change
        // together.
        buf.writeUtf(packet.name(), 48);
    }
    public static UndeathPartyActionPacket decode(RegistryFriendlyByteBuf buf) {
        int party = buf.readVarInt(); Action action = buf.readEnum(Action.class);
        UUID member = buf.readBoolean() ? buf.readUUID() : null;
        return new UndeathPartyActionPacket(party, action, member, buf.readUtf(48));
    }

    public static void handle(UndeathPartyActionPacket packet, IPayloadContext context) {
        // The action is queued through enqueueWork and is applied only when the context player is
        // a ServerPlayer.
        context.enqueueWork(() -> { if (context.player() instanceof ServerPlayer sender) GodUndeathLogic.handlePartyAction(sender, packet); });
    }
    @Override public Type<UndeathPartyActionPacket> type() { return TYPE; }
}
