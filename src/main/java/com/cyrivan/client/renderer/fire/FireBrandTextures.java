/*
 * Builds and caches one 64x64 brand texture for each of three stack levels, creating each one on
 * its first request and reusing it afterwards.
 */
package com.cyrivan.client.renderer.fire;

import com.cyrivan.game.fire.FireBrandPattern;
import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;

final class FireBrandTextures {

    private static final ResourceLocation[] TEXTURES = new ResourceLocation[3];

    private FireBrandTextures() {
    }

    static ResourceLocation get(int stacks) {
        // Any stack count maps to slot 0 to 2; for example, 0 or 1 gives slot 0, and 5 gives slot
        // 2.
        int index = Math.clamp(stacks - 1, 0, 2);
        if (TEXTURES[index] == null) {
            NativeImage image = new NativeImage(64, 64, true);
            for (int y = 0; y < 64; y++) {
                for (int x = 0; x < 64; x++) {
                    // Pixels are white with alpha taken from the pattern, so the visible colour
                    // comes only from the tint used when drawing.
                    image.setPixelRGBA(x, y, FireBrandPattern.alpha(x, y, index + 1) << 24 | 0xFFFFFF);
                }
            }
            TEXTURES[index] = Minecraft.getInstance().getTextureManager()
                    .register("cyrivan_fire_brand_" + index, new DynamicTexture(image));
        }
        return TEXTURES[index];
    }
}
