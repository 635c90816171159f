// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.components.Renderable;

/** Something drawn over everything (the loading overlay); none in the stand-in. */
public abstract class Overlay implements Renderable {
    public boolean isPauseScreen() { return true; }
}
