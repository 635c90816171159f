/*
 * Reads a texture shard's optional texture location and its blur and mipmap flags.
 */
package com.cyrivan.mixin.client;

import java.util.Optional;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(RenderStateShard.TextureStateShard.class)
public interface UndeathTextureStateAccessor {
	/**
	 * Empty when the shard has no texture.
	 */
	@Accessor("texture")
	Optional<ResourceLocation> cyrivan$texture();

	@Accessor("blur")
	boolean cyrivan$blur();

	@Accessor("mipmap")
	boolean cyrivan$mipmap();
}
