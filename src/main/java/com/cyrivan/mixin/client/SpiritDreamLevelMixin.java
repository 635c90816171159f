package com.cyrivan.mixin.client;

import com.cyrivan.client.spirit.SpiritDreamClient;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Suppresses physical world rendering after the isolated Spirit Dream pass. */
@Mixin(LevelRenderer.class)
abstract class SpiritDreamLevelMixin {
	/**
	 * The isolated Spirit Dream renderer is handed the frame's timing, camera and pose. Its
	 * boolean result decides whether vanilla world rendering is skipped.
	 */
	@Inject(method = "renderLevel", at = @At("HEAD"), cancellable = true)
	private void cyrivan$replacePhysicalWorld(DeltaTracker deltaTracker, boolean renderBlockOutline,
			Camera camera, GameRenderer gameRenderer, LightTexture lightTexture, Matrix4f pose,
			Matrix4f projection, CallbackInfo information) {
		// When renderIsolated returns false, the normal world render goes ahead.
		if (SpiritDreamClient.renderIsolated(deltaTracker, camera, pose)) information.cancel();
	}

	/**
	 * One handler serves five methods with different parameters, because it takes only the
	 * callback. Each method is skipped whenever the dream is active, even when renderLevel itself
	 * was not cancelled.
	 */
	@Inject(method = {"renderSectionLayer", "renderSky", "renderClouds", "renderSnowAndRain", "renderHitOutline"}, at = @At("HEAD"), cancellable = true)
	private void cyrivan$hidePhysicalScenery(CallbackInfo information) {
		if (SpiritDreamClient.active()) information.cancel();
	}
}
