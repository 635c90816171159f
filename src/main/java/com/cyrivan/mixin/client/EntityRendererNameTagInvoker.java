/*
 * Exposes EntityRenderer's shouldShowName and renderNameTag through Mixin invokers. Other code can
 * cast a renderer to this interface to ask whether an entity's name shows and to draw its tag
 * directly.
 */
package com.cyrivan.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(EntityRenderer.class)
public interface EntityRendererNameTagInvoker {
	
	@Invoker("shouldShowName")
	boolean cyrivan$shouldShowName(Entity entity);
	
	/**
	 * Arguments go straight to renderNameTag, and the final float is the partial tick for the
	 * frame.
	 */
	@Invoker("renderNameTag")
	void cyrivan$renderNameTag(Entity entity, Component component, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, float deltaTickFloat);
	
}
