/*
 * Reads the composite state held by the private composite render-type class.
 */
package com.cyrivan.mixin.client;

import net.minecraft.client.renderer.RenderType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Targeted by name, because the nested class is not accessible from here.
 */
@Mixin(targets = "net.minecraft.client.renderer.RenderType$CompositeRenderType")
public interface UndeathRenderTypeAccessor {
	@Accessor("state")
	RenderType.CompositeState cyrivan$state();
}
