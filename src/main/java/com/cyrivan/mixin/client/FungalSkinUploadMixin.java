/*
 * Passes skin images to FungalInfectedSkinTextures just before HttpTexture uploads them, so the
 * infected-skin code has the downloaded pixels together with their texture.
 */
package com.cyrivan.mixin.client;

import com.cyrivan.client.renderer.fungal.FungalInfectedSkinTextures;
import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.client.renderer.texture.HttpTexture;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(HttpTexture.class)
abstract class FungalSkinUploadMixin {

	@Shadow @Final private boolean processLegacySkin;

	@Inject(method = "upload", at = @At("HEAD"))
	private void cyrivan$rememberSkinPixels(NativeImage image, CallbackInfo ci) {
		// Only textures flagged for legacy-skin processing are captured, and the upload itself
		// continues unchanged.
		if (processLegacySkin) FungalInfectedSkinTextures.capture((HttpTexture)(Object)this, image);
	}
}
