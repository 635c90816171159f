/*
 * Lets other code call Minecraft's private first-person hand renderer on a game renderer.
 */
package com.cyrivan.mixin.client;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.GameRenderer;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Re-enters Minecraft's hand renderer. */
@Mixin(GameRenderer.class)
public interface SpiritBodyHandsAccess {

	/**
	 * The caller supplies the camera, partial tick and model-view matrix that the hand pass draws
	 * with.
	 */
	@Invoker("renderItemInHand")
	void cyrivan$renderBodyHands(Camera camera, float deltaPartialTick, Matrix4f modelViewMatrix);
}
