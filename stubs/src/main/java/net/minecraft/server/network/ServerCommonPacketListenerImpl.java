// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.server.network;

import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;

/** The server's end of one player's connection. */
public abstract class ServerCommonPacketListenerImpl {
    protected final MinecraftServer server;
    protected final Connection connection;
    private final int latency;

    protected ServerCommonPacketListenerImpl(MinecraftServer server, Connection connection, CommonListenerCookie cookie) {
        this.server = server;
        // A listener without a link (fake players) gets a Connection of its own that sends nowhere.
        this.connection = connection != null ? connection : new Connection(net.minecraft.network.protocol.PacketFlow.SERVERBOUND);
        this.latency = cookie == null ? 0 : cookie.latency();
    }

    public void send(Packet<?> packet) { connection.send(packet); }

    public void send(CustomPacketPayload payload) { send(new ClientboundCustomPayloadPacket(payload)); }

    public Connection getConnection() { return connection; }

    public int latency() { return latency; }

    public void disconnect(Component reason) { connection.disconnect(reason); }

}
