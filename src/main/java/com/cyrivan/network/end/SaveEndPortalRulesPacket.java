/*
 * Sends an edited set of End portal rules from the client to the server and stores them for the
 * sending player in EndPortalRulesSavedData. The codec writes the record as four flags followed by
 * three comma-joined name lists, and read must consume them in exactly that order. On the server,
 * the handler defers its work through enqueueWork and saves the rules only when the sender's
 * recorded god is END.
 */
package com.cyrivan.network.end;

import com.cyrivan.data.EndPortalRulesSavedData;
import com.cyrivan.data.CyriVanSavedData;
import com.cyrivan.game.alignment.GodType;
import com.cyrivan.game.end.rift.EndPortalRules;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record SaveEndPortalRulesPacket(EndPortalRules rules) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<SaveEndPortalRulesPacket> TYPE = new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("cyrivan", "save_end_portal_rules"));
    public static final StreamCodec<RegistryFriendlyByteBuf, SaveEndPortalRulesPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buffer, value) -> write(buffer, value.rules()),
                    buffer -> new SaveEndPortalRulesPacket(read(buffer))
            );

    public static void write(RegistryFriendlyByteBuf buffer, EndPortalRules rules) {
        // Field order here is the wire format: whitelist, allowPlayers, allowEntities, allowItems,
        // then players, entities, items. Reordering write or read alone shifts every later field.
        buffer.writeBoolean(rules.whitelist());
        buffer.writeBoolean(rules.allowPlayers());
        buffer.writeBoolean(rules.allowEntities());
        buffer.writeBoolean(rules.allowItems());
        // Each list is sent as one string, for example [a, b] becomes "a,b". Encoding fails if the
        // joined string exceeds 2048 characters, and read applies the same cap.
        buffer.writeUtf(String.join(",", rules.players()), 2048);
        buffer.writeUtf(String.join(",", rules.entities()), 2048);
        buffer.writeUtf(String.join(",", rules.items()), 2048);
    }

    public static EndPortalRules read(RegistryFriendlyByteBuf buffer) {
        return new EndPortalRules(
                buffer.readBoolean(),
                buffer.readBoolean(),
                buffer.readBoolean(),
                buffer.readBoolean(),
                EndPortalRules.parse(buffer.readUtf(2048)),
                EndPortalRules.parse(buffer.readUtf(2048)),
                EndPortalRules.parse(buffer.readUtf(2048))
        );
    }

    public static void handle(SaveEndPortalRulesPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            // An absent god becomes null, which never equals END, so a player with no god cannot
            // save rules.
            if (context.player() instanceof ServerPlayer player
                    && CyriVanSavedData.get(player.serverLevel()).getGod(player.getUUID()).orElse(null) == GodType.END) {
                // The rules are stored under the sender's own UUID.
                EndPortalRulesSavedData.get(player.serverLevel()).set(player.getUUID(), packet.rules());
            }
        });
    }

    @Override
    public CustomPacketPayload.Type<SaveEndPortalRulesPacket> type() {
        return TYPE;
    }
}
