// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;

/**
 * The client's side of the game connection: sends packets through its {@link Connection} (the
 * launcher's loopback) and keeps the tab list (player infos). Chat and commands typed by the
 * player go to the launcher's handler.
 */
public class ClientPacketListener {
    private final Minecraft minecraft;
    private final Connection connection;
    private final GameProfile localGameProfile;
    private final Map<UUID, PlayerInfo> playerInfoMap = new LinkedHashMap<>();
    private ClientLevel level;
    private java.util.function.Consumer<String> commandSender = command -> {};
    private java.util.function.Consumer<String> chatSender = message -> {};

    public ClientPacketListener(Minecraft minecraft, Connection connection, GameProfile localGameProfile) {
        this.minecraft = minecraft;
        this.connection = connection;
        this.localGameProfile = localGameProfile;
        addPlayerInfo(new PlayerInfo(localGameProfile, false));
    }

    public Connection getConnection() { return connection; }
    public GameProfile getLocalGameProfile() { return localGameProfile; }
    public RegistryAccess registryAccess() { return RegistryAccess.BUILTIN; }
    public ClientLevel getLevel() { return level; }
    public void setLevel(ClientLevel level) { this.level = level; }

    public void send(Packet<?> packet) { connection.send(packet); }

    /**
     * Shows what the server sent for the HUD: system chat (chat or action bar), action bar text,
     * titles. Returns false for packets it does not handle (the launcher handles the rest, e.g.
     * custom payloads).
     */
    public boolean handleHudPacket(Packet<?> packet) {
        if (packet instanceof net.minecraft.network.protocol.game.ClientboundSystemChatPacket chat) {
            if (chat.overlay()) minecraft.gui.setOverlayMessage(chat.content(), false);
            else minecraft.gui.getChat().addMessage(chat.content());
            return true;
        }
        if (packet instanceof net.minecraft.network.protocol.game.ClientboundSetActionBarTextPacket bar) {
            minecraft.gui.setOverlayMessage(bar.text(), false);
            return true;
        }
        if (packet instanceof net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket title) {
            minecraft.gui.setTitle(title.text());
            return true;
        }
        if (packet instanceof net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket subtitle) {
            minecraft.gui.setSubtitle(subtitle.text());
            return true;
        }
        return false;
    }

    public void addPlayerInfo(PlayerInfo info) { playerInfoMap.put(info.getProfile().getId(), info); }
    public PlayerInfo getPlayerInfo(UUID id) { return playerInfoMap.get(id); }
    public PlayerInfo getPlayerInfo(String name) {
        for (PlayerInfo info : playerInfoMap.values()) if (info.getProfile().getName().equals(name)) return info;
        return null;
    }

    /** The launcher's hooks for commands and chat the player sends. */
    public void setSenders(java.util.function.Consumer<String> commands, java.util.function.Consumer<String> chat) {
        this.commandSender = commands;
        this.chatSender = chat;
    }
}
