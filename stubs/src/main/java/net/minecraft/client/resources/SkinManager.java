// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.client.resources;

import com.mojang.authlib.GameProfile;
import java.util.function.Supplier;

/** Looks up skins; the stand-in has no skin server, so the default skin for the profile is used. */
public class SkinManager {
    public Supplier<PlayerSkin> lookupInsecure(GameProfile profile) {
        PlayerSkin skin = DefaultPlayerSkin.get(profile);
        return () -> skin;
    }
}
