// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.network;

import io.netty.channel.Channel;
import java.net.SocketAddress;
import java.util.function.Consumer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;

/**
 * One end of a client/server link. There is no socket: the launcher installs a packet sink (its
 * loopback to the other side). Without a sink, packets go to the Netty channel if one is set.
 */
public class Connection {
    private final PacketFlow receiving;
    private Channel channel;
    private Consumer<Packet<?>> packetSink;
    private PacketListener packetListener;
    private boolean disconnected;
    private Component disconnectReason;

    public Connection(PacketFlow receiving) { this.receiving = receiving; }

    public Channel channel() { return channel; }

    /** Where sent packets go (the launcher's loopback). */
    public void setPacketSink(Consumer<Packet<?>> sink) { this.packetSink = sink; }

    public void setListener(PacketListener listener) { this.packetListener = listener; }

    public void send(Packet<?> packet) {
        if (disconnected) return;
        if (packetSink != null) {
            packetSink.accept(packet);
        } else if (channel != null && channel.isOpen()) {
            channel.writeAndFlush(packet);
        }
    }

    public void disconnect(Component reason) {
        disconnected = true;
        disconnectReason = reason;
        if (channel != null && channel.isOpen()) channel.close();
    }

}
