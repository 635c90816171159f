// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;

/** Vanilla FLUID tags; their content comes from the registry's tag sets. */
public final class FluidTags {
    public static final TagKey<net.minecraft.world.level.material.Fluid> WATER = create("water");
    public static final TagKey<net.minecraft.world.level.material.Fluid> LAVA = create("lava");

    private FluidTags() {}
    private static TagKey<net.minecraft.world.level.material.Fluid> create(String name) { return TagKey.create(Registries.FLUID, ResourceLocation.withDefaultNamespace(name)); }
    public static TagKey<net.minecraft.world.level.material.Fluid> create(ResourceLocation name) { return TagKey.create(Registries.FLUID, name); }
}
