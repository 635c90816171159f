/*
 * Client request to read or change the follower-attack setting, handled on the server's work
 * queue. handle ignores senders that are not server players or not gods, and stores the flag only
 * when save is set. It then replies to the sender with the stored flag and a marker that is true
 * for a plain read and false after a save.
 */
package com.cyrivan.network;

import com.cyrivan.data.CyriVanSavedData;
import com.cyrivan.game.player.GodCombatLogic;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record GodCombatSettingsRequestPacket(boolean save,
                                             boolean allowFollowerAttacks) implements CustomPacketPayload {

    public static final Type<GodCombatSettingsRequestPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("cyrivan", "god_combat_settings_request"));

    /**
     * Fields go out and come back in the same order, save first. Changing the order on only one
     * side would silently swap the two flags.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, GodCombatSettingsRequestPacket> STREAM_CODEC =
            StreamCodec.of((buf, packet) -> {
                buf.writeBoolean(packet.save());
                buf.writeBoolean(packet.allowFollowerAttacks());
            }, buf -> new GodCombatSettingsRequestPacket(buf.readBoolean(), buf.readBoolean()));

    @Override
    public Type<GodCombatSettingsRequestPacket> type() {
        return TYPE;
    }

    public static void handle(GodCombatSettingsRequestPacket packet, IPayloadContext context) {
        // Deferred through enqueueWork, so the saved data is read and written from the queued task
        // instead of inside the network callback.
        context.enqueueWork(() -> {
            Player contextPlayer = context.player();
            if (!(contextPlayer instanceof ServerPlayer player)) {
                return;
            }

            CyriVanSavedData data = CyriVanSavedData.get(player.serverLevel());
            // Non-gods get neither a save nor a reply.
            if (!data.isGod(player.getUUID())) {
                return;
            }
            if (packet.save()) {
                GodCombatLogic.saveFollowerAttackSetting(player, packet.allowFollowerAttacks());
            }
            // The flag is read back after any save, so the reply carries whatever the saved data
            // holds at that moment. With save false the request only reads the setting.
            CyriVanNetwork.sendToPlayer(player,
                    new GodCombatSettingsPacket(data.allowsFollowerAttacks(player.getUUID()), !packet.save()));
        });
    }
}
