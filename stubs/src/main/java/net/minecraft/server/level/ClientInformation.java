// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.server.level;

import net.minecraft.world.entity.HumanoidArm;

/** What the client told the server about itself: language, view distance, skin parts, main hand. */
public record ClientInformation(String language, int viewDistance, boolean chatColors, int modelCustomisation,
                                HumanoidArm mainHand, boolean textFilteringEnabled, boolean allowsListing) {
    public static final int MAX_LANGUAGE_LENGTH = 16;

    public static ClientInformation createDefault() {
        return new ClientInformation("en_us", 2, true, 0x7F, HumanoidArm.RIGHT, false, false);
    }
}
