// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.world.level.material;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class Fluids {
    /**
     * Built as a source, so its state's isSource() is true; the game's empty fluid gives false.
     */
    public static final Fluid EMPTY = register("empty", new Fluid("", true));
    public static final FlowingFluid FLOWING_WATER = register("flowing_water", new FlowingFluid("water", false));
    public static final FlowingFluid WATER = register("water", new FlowingFluid("water", true));
    public static final FlowingFluid FLOWING_LAVA = register("flowing_lava", new FlowingFluid("lava", false));
    public static final FlowingFluid LAVA = register("lava", new FlowingFluid("lava", true));

    static {
        WATER.sourceFluid = WATER; WATER.flowingFluid = FLOWING_WATER; FLOWING_WATER.sourceFluid = WATER; FLOWING_WATER.flowingFluid = FLOWING_WATER;
        LAVA.sourceFluid = LAVA; LAVA.flowingFluid = FLOWING_LAVA; FLOWING_LAVA.sourceFluid = LAVA; FLOWING_LAVA.flowingFluid = FLOWING_LAVA;
    }

    private Fluids() {}
    private static <T extends Fluid> T register(String name, T fluid) {
        Registry.register(BuiltInRegistries.FLUID, ResourceLocation.withDefaultNamespace(name), fluid);
        return fluid;
    }
}
