// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.network.codec;

@FunctionalInterface
public interface StreamEncoder<O, T> {
    void encode(O buffer, T value);
}
