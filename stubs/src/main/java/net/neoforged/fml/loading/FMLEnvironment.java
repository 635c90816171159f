// Stand-in of the host (NeoForge): a plain replacement, written from the mod's calls.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public class FMLEnvironment {
    /** The side the game runs as; the launcher starts a client with an integrated server. */
    public static Dist dist = Dist.CLIENT;
    public static boolean production = false;
}
