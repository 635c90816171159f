// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.client.player;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;

/**
 * The player at this client. Messages for it go to the HUD (chat, or the action bar); its input is
 * read from the key mappings each tick and NeoForge's MovementInputUpdateEvent is posted.
 */
public class LocalPlayer extends AbstractClientPlayer {
    public final ClientPacketListener connection;
    protected final Minecraft minecraft;
    public Input input;
    public float yBob;
    public float xBob;
    public float yBobO;
    public float xBobO;
    public float spinningEffectIntensity;
    public float oSpinningEffectIntensity;

    public LocalPlayer(Minecraft minecraft, ClientLevel level, ClientPacketListener connection) {
        super(level, connection.getLocalGameProfile());
        this.minecraft = minecraft;
        this.connection = connection;
        this.input = new KeyboardInput(minecraft.options);
    }

    @Override public boolean isLocalPlayer() { return true; }

    @Override public void displayClientMessage(Component message, boolean actionBar) {
        if (actionBar) minecraft.gui.setOverlayMessage(message, false);
        else minecraft.gui.getChat().addMessage(message);
    }

    @Override public void sendSystemMessage(Component message) { minecraft.gui.getChat().addMessage(message); }

    /** Reads the movement input (posting MovementInputUpdateEvent) and ticks as an entity. */
    public void tickInput() {
        input.tick(isShiftKeyDown(), 0.3F);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.client.event.MovementInputUpdateEvent(this, input));
        setShiftKeyDown(input.shiftKeyDown);
    }

    public void closeContainer() { minecraft.setScreen(null); }
    public ClientLevel clientLevel() { return clientLevel; }
}
