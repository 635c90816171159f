// Stand-in of the host (NeoForge): a plain replacement, written from the mod's calls.
package net.neoforged.api.distmarker;

public enum Dist {
    CLIENT,
    DEDICATED_SERVER;

}
