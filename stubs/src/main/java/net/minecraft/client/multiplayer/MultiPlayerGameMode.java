// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.world.level.GameType;

/** The local player's game mode on the client. */
public class MultiPlayerGameMode {
    private final Minecraft minecraft;
    private final ClientPacketListener connection;
    private GameType localPlayerMode = GameType.DEFAULT_MODE;

    public MultiPlayerGameMode(Minecraft minecraft, ClientPacketListener connection) {
        this.minecraft = minecraft;
        this.connection = connection;
    }

    public GameType getPlayerMode() { return localPlayerMode; }
    public void setLocalMode(GameType mode) { this.localPlayerMode = mode; }
    public boolean canHurtPlayer() { return localPlayerMode.isSurvival(); }
    public boolean hasExperience() { return localPlayerMode.isSurvival(); }
    public boolean hasMissTime() { return !localPlayerMode.isCreative(); }
    public boolean isAlwaysFlying() { return localPlayerMode == GameType.SPECTATOR; }
    public float getPickRange() { return localPlayerMode.isCreative() ? 5.0F : 4.5F; }
}
