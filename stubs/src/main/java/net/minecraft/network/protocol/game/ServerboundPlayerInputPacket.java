// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

/** A riding player's movement keys. */
public class ServerboundPlayerInputPacket implements Packet<ServerGamePacketListener> {
    private final float xxa;
    private final float zza;
    private final boolean isJumping;
    private final boolean isShiftKeyDown;

    public ServerboundPlayerInputPacket(float xxa, float zza, boolean isJumping, boolean isShiftKeyDown) {
        this.xxa = xxa;
        this.zza = zza;
        this.isJumping = isJumping;
        this.isShiftKeyDown = isShiftKeyDown;
    }

    @Override public void handle(ServerGamePacketListener listener) { listener.handlePlayerInput(this); }

    public float getXxa() { return xxa; }
    public float getZza() { return zza; }
    public boolean isJumping() { return isJumping; }
    public boolean isShiftKeyDown() { return isShiftKeyDown; }
}
