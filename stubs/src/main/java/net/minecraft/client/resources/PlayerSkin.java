// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.client.resources;

public class PlayerSkin {
    public enum Model {
        ;
    }
}
