// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft;

public final class SharedConstants {
    public static final int TICKS_PER_SECOND = 20;

    private SharedConstants() {
    }
}
