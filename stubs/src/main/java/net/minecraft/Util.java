// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft;

import java.util.UUID;

/** Small general helpers. */
public class Util {
    public static final UUID NIL_UUID = new UUID(0L, 0L);
    public static long getMillis() { return System.nanoTime() / 1_000_000L; }
    public static <T> T make(T value, java.util.function.Consumer<? super T> init) { init.accept(value); return value; }
    public static <T> T make(java.util.function.Supplier<T> factory) { return factory.get(); }
}
