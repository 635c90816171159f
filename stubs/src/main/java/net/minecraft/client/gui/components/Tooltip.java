// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

/** A widget's tooltip: its message (and optional narration). */
public class Tooltip {
    private final Component message;
    private final Component narration;

    private Tooltip(Component message, Component narration) {
        this.message = message;
        this.narration = narration;
    }

    public static Tooltip create(Component message) { return new Tooltip(message, message); }
    public static Tooltip create(Component message, Component narration) { return new Tooltip(message, narration == null ? message : narration); }

    public Component getMessage() { return message; }
    public Component narration() { return narration; }
    @Override public String toString() { return message.getString(); }
}
