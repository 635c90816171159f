// Stand-in of the host (NeoForge): a plain replacement, written from the mod's calls.
package net.neoforged.fml.config;

/** A config specification a mod registers with its container. */
public interface IConfigSpec {
    default boolean isEmpty() {
        return false;
    }
}
