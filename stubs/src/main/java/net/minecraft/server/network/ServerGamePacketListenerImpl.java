// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.server.network;

import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundPlayerPositionPacket;
import net.minecraft.network.protocol.game.ServerGamePacketListener;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.network.protocol.game.ServerboundPlayerInputPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * The server's end of a playing player's connection: it sends packets to the client and applies
 * the client's movement packets to the player. Constructing it attaches it as player.connection.
 */
public class ServerGamePacketListenerImpl extends ServerCommonPacketListenerImpl implements ServerGamePacketListener {
    public ServerPlayer player;
    private int awaitingTeleport;
    private double lastGoodX;
    private double lastGoodY;
    private double lastGoodZ;

    public ServerGamePacketListenerImpl(MinecraftServer server, Connection connection, ServerPlayer player, CommonListenerCookie cookie) {
        super(server, connection, cookie);
        this.player = player;
        player.connection = this;
        this.connection.setListener(this);
        resetPosition();
    }

    public ServerPlayer getPlayer() { return player; }

    public void tick() { }

    /** Takes the player's current position as the last accepted one. */
    public void resetPosition() {
        lastGoodX = player.getX();
        lastGoodY = player.getY();
        lastGoodZ = player.getZ();
    }

    /** Moves the player and tells the client where it now is. */
    public void teleport(double x, double y, double z, float yRot, float xRot) {
        player.absMoveTo(x, y, z, yRot, xRot);
        resetPosition();
        if (++awaitingTeleport == Integer.MAX_VALUE) awaitingTeleport = 0;
        send(new ClientboundPlayerPositionPacket(x, y, z, yRot, xRot, awaitingTeleport));
    }

    @Override
    public void handleMovePlayer(ServerboundMovePlayerPacket packet) {
        double x = packet.getX(player.getX());
        double y = packet.getY(player.getY());
        double z = packet.getZ(player.getZ());
        float yRot = packet.getYRot(player.getYRot());
        float xRot = packet.getXRot(player.getXRot());
        player.absMoveTo(x, y, z, yRot, xRot);
        player.setOnGround(packet.isOnGround());
        resetPosition();
    }

    @Override
    public void handlePlayerInput(ServerboundPlayerInputPacket packet) {
        player.setPlayerInput(packet.getXxa(), packet.getZza(), packet.isJumping(), packet.isShiftKeyDown());
    }

    public double lastGoodX() { return lastGoodX; }
    public double lastGoodY() { return lastGoodY; }
    public double lastGoodZ() { return lastGoodZ; }

    @Override
    public void disconnect(Component reason) {
        super.disconnect(reason);
        if (server != null && server.getPlayerList().getPlayer(player.getUUID()) == player) server.getPlayerList().remove(player);
    }
}
