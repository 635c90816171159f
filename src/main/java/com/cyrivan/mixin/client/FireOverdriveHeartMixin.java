/*
 * Swaps the health bar's heart sprite for a fire overdrive texture while the HUD state shows the
 * player aligned with the fire god and a positive fire_overdrive duration. The condition is
 * checked on every heart draw. A swapped heart cancels the vanilla draw for that heart only.
 */
package com.cyrivan.mixin.client;

import com.cyrivan.client.ui.CyriVanHudState;
import com.cyrivan.network.PlayerHudStatePacket;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Gui.class)
abstract class FireOverdriveHeartMixin {

	private static final ResourceLocation FIRE_OVERDRIVE_HEART = ResourceLocation.fromNamespaceAndPath("cyrivan", "textures/gui/fire_overdrive_heart.png");
	private static final int HEART_SIZE = 9;

	@Inject(method = "renderHeart", at = @At("HEAD"), cancellable = true)
	private void cyrivan$replaceFireOverdriveHeart(GuiGraphics graphics, Gui.HeartType heartType, int x, int y,
			boolean hardcore, boolean blinking, boolean halfHeart, CallbackInfo callback) {
		// Container outlines and absorption hearts keep their vanilla art, so only the remaining
		// heart kinds are swapped.
		if (!shouldRenderFireOverdriveHearts() || heartType == Gui.HeartType.CONTAINER
				|| heartType == Gui.HeartType.ABSORBING) return;
		RenderSystem.enableBlend();
		RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
		// The texture is one 9x9 sprite. A half heart draws only its left 5 columns from u=0, and
		// a full heart draws all 9.
		graphics.blit(FIRE_OVERDRIVE_HEART, x, y, 0.0F, 0.0F,
				halfHeart ? 5 : HEART_SIZE, HEART_SIZE, HEART_SIZE, HEART_SIZE);
		RenderSystem.disableBlend();
		callback.cancel();
	}

	private static boolean shouldRenderFireOverdriveHearts() {
		Minecraft minecraft = Minecraft.getInstance();
		if (minecraft.player == null || minecraft.options.hideGui) return false;
		PlayerHudStatePacket state = CyriVanHudState.current();
		// A missing fire_overdrive entry counts as 0, so the texture shows only while that
		// duration is above zero. With no player or a hidden GUI, nothing is replaced.
		return state.aligned() && "fire".equals(state.godId())
				&& state.activeDurations().getOrDefault("fire_overdrive", 0) > 0;
	}
}
