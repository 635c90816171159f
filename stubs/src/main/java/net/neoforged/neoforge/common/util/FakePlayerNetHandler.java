// Stand-in of the host (NeoForge): a plain replacement, written from the mod's calls.
package net.neoforged.neoforge.common.util;

import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

/** The connection of a fake player: nothing is sent anywhere and it cannot be disconnected. */
public class FakePlayerNetHandler extends ServerGamePacketListenerImpl {
    public FakePlayerNetHandler(MinecraftServer server, ServerPlayer player) {
        super(server, new Connection(PacketFlow.SERVERBOUND), player, null);
    }

    @Override
    public void send(Packet<?> packet) {
    }

    @Override
    public void disconnect(Component reason) {
    }
}
