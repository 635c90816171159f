// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.client.gui.narration;

import net.minecraft.network.chat.Component;

/** Receives the narration of a widget. */
public interface NarrationElementOutput {
    void add(NarratedElementType type, Component contents);
    default void add(NarratedElementType type, String contents) { add(type, Component.literal(contents)); }
    default NarrationElementOutput nest() { return this; }
}
