// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.client.gui.screens;

/** The chat screen shown while the player sleeps. */
public class InBedChatScreen extends ChatScreen {
    public InBedChatScreen() { super(""); }
}
