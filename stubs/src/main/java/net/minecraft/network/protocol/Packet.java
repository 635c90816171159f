// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.network.protocol;

import net.minecraft.network.PacketListener;

/** A message between client and server; handle() gives it to the listener on the other side. */
public interface Packet<T extends PacketListener> {
    default void handle(T listener) { }
}
