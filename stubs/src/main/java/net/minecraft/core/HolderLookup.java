// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.core;

public interface HolderLookup {
    public interface Provider {
    }
    public interface RegistryLookup<T> {
    }
}
