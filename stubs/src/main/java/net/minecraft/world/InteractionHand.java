// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.world;

public enum InteractionHand {
    MAIN_HAND, OFF_HAND;
}
