// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.client.resources;

import net.minecraft.resources.ResourceLocation;

/** A player's skin: texture, cape, elytra and arm model. */
public record PlayerSkin(ResourceLocation texture, String textureUrl, ResourceLocation capeTexture, ResourceLocation elytraTexture,
        Model model, boolean secure) {
    public enum Model {
        SLIM("slim"), WIDE("default");

        private final String id;
        Model(String id) { this.id = id; }
        public String id() { return id; }
        public static Model byName(String name) { return "slim".equals(name) ? SLIM : WIDE; }
    }
}
