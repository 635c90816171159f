// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.client.resources;

import com.mojang.authlib.GameProfile;
import java.util.UUID;
import net.minecraft.resources.ResourceLocation;

/** The built-in skins, chosen from the player's UUID. */
public class DefaultPlayerSkin {
    private static final PlayerSkin[] SKINS = {
            skin("slim/alex", PlayerSkin.Model.SLIM), skin("slim/ari", PlayerSkin.Model.SLIM), skin("slim/efe", PlayerSkin.Model.SLIM),
            skin("slim/kai", PlayerSkin.Model.SLIM), skin("slim/makena", PlayerSkin.Model.SLIM), skin("slim/noor", PlayerSkin.Model.SLIM),
            skin("slim/steve", PlayerSkin.Model.SLIM), skin("slim/sunny", PlayerSkin.Model.SLIM), skin("slim/zuri", PlayerSkin.Model.SLIM),
            skin("wide/alex", PlayerSkin.Model.WIDE), skin("wide/ari", PlayerSkin.Model.WIDE), skin("wide/efe", PlayerSkin.Model.WIDE),
            skin("wide/kai", PlayerSkin.Model.WIDE), skin("wide/makena", PlayerSkin.Model.WIDE), skin("wide/noor", PlayerSkin.Model.WIDE),
            skin("wide/steve", PlayerSkin.Model.WIDE), skin("wide/sunny", PlayerSkin.Model.WIDE), skin("wide/zuri", PlayerSkin.Model.WIDE)};

    private static PlayerSkin skin(String name, PlayerSkin.Model model) {
        return new PlayerSkin(ResourceLocation.withDefaultNamespace("textures/entity/player/" + name + ".png"), null, null, null, model, true);
    }

    public static PlayerSkin get(UUID id) { return SKINS[Math.floorMod(id.hashCode(), SKINS.length)]; }
    public static PlayerSkin get(GameProfile profile) { return get(profile.getId()); }
}
