// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.GameType;

/** A player on the tab list: profile, game mode, latency, skin. */
public class PlayerInfo {
    private final GameProfile profile;
    private final boolean secure;
    private GameType gameMode = GameType.DEFAULT_MODE;
    private int latency;
    private Component tabListDisplayName;

    public PlayerInfo(GameProfile profile, boolean secure) {
        this.profile = profile;
        this.secure = secure;
    }

    public GameProfile getProfile() { return profile; }
    public GameType getGameMode() { return gameMode; }
    public void setGameMode(GameType gameMode) { this.gameMode = gameMode; }
    public PlayerSkin getSkin() { return DefaultPlayerSkin.get(profile); }
}
