// Stand-in of the host (NeoForge): a plain replacement, written from the mod's calls.
package net.neoforged.neoforge.common.util;

/** Yes, no, or "leave it to the default". */
public enum TriState {
    TRUE,
    DEFAULT,
    FALSE;

    public boolean isDefault() {
        return this == DEFAULT;
    }

}
