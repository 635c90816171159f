/*
 * Reads a composite render state's list of shards and its outline property.
 */
package com.cyrivan.mixin.client;

import com.google.common.collect.ImmutableList;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(RenderType.CompositeState.class)
public interface UndeathRenderStateAccessor {
	/**
	 * The shard list that makes up this composite state.
	 */
	@Accessor("states")
	ImmutableList<RenderStateShard> cyrivan$states();

	/**
	 * The outline setting that this composite state carries.
	 */
	@Accessor("outlineProperty")
	RenderType.OutlineProperty cyrivan$outline();
}
