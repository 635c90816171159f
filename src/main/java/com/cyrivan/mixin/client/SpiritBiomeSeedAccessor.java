package com.cyrivan.mixin.client;

import net.minecraft.world.level.biome.BiomeManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes the biome-zoom seed of a {@link BiomeManager}. */
@Mixin(BiomeManager.class)
public interface SpiritBiomeSeedAccessor {

    /**
     * Reads BiomeManager's private biomeZoomSeed field; the string must match that field name.
     */
    @Accessor("biomeZoomSeed")
    long cyrivan$spiritVisualSeed();
}
