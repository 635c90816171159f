// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.client.gui.narration;

/** A screen element that can be narrated. */
public interface NarratableEntry {
    default NarrationPriority narrationPriority() { return NarrationPriority.NONE; }
    default void updateNarration(NarrationElementOutput output) {}
    default boolean isActive() { return true; }

    enum NarrationPriority { NONE, HOVERED, FOCUSED }
}
