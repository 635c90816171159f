/*
 * Suppresses the debug hitbox that EntityRenderDispatcher draws for any entity FloraConcealment
 * reports as hidden, so those entities show no box when hitboxes are turned on.
 */
package com.cyrivan.mixin.client;

import com.cyrivan.client.compat.FloraConcealment;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(EntityRenderDispatcher.class)
public abstract class FloraHitboxDebugMixin {

	@Inject(method = "renderHitbox", at = @At("HEAD"), cancellable = true)
	private static void cyrivan$hideRootedPlantDebugBox(PoseStack poseStack, VertexConsumer vertexConsumer,
			Entity entity, float partialTick, float red, float green, float blue, CallbackInfo callback) {
		// Cancelling at the head skips everything renderHitbox would draw for this entity, while
		// other entities are untouched.
		if (FloraConcealment.hidden(entity)) callback.cancel();
	}
}
