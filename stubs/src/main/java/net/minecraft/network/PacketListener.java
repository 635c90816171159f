// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.network;

public interface PacketListener {
    default boolean isAcceptingMessages() { return true; }
}
