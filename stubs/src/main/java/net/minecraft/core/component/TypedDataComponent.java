// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.core.component;

/** One component: its type and value. */
public record TypedDataComponent<T>(DataComponentType<T> type, T value) {
    @Override public String toString() { return type + "=>" + value; }
}
