// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.util;

/** Receives styled code points, one at a time; false stops. */
@FunctionalInterface
public interface FormattedCharSink {
    boolean accept(int index, net.minecraft.network.chat.Style style, int codePoint);
}
