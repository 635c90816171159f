// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.commands;

import net.minecraft.network.chat.Component;

/** Where a command's output goes (a player's chat, the server console). */
public interface CommandSource {
    CommandSource NULL = new CommandSource() {
        @Override public void sendSystemMessage(Component message) { }
        @Override public boolean acceptsSuccess() { return false; }
        @Override public boolean acceptsFailure() { return false; }
        @Override public boolean shouldInformAdmins() { return false; }
    };

    void sendSystemMessage(Component message);

    default boolean acceptsSuccess() { return true; }
    default boolean acceptsFailure() { return true; }
    default boolean shouldInformAdmins() { return true; }
    default boolean alwaysAccepts() { return false; }
}
