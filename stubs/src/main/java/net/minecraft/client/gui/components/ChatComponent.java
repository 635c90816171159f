// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;

/** The chat box: keeps every message added (the launcher prints them). */
public class ChatComponent {
    private final List<Component> messages = new ArrayList<>();
    private final List<String> sentHistory = new ArrayList<>();
    private java.util.function.Consumer<Component> listener = message -> {};

    public void addMessage(Component message) {
        messages.add(message);
        listener.accept(message);
    }
    /** The launcher's hook: called with each message as it arrives. */
    public void setListener(java.util.function.Consumer<Component> listener) { this.listener = listener; }
}
