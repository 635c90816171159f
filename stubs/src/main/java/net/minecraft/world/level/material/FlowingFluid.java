// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.world.level.material;

/** A fluid with a source and a flowing form. */
public class FlowingFluid extends Fluid {
    protected FlowingFluid(String kind, boolean source) { super(kind, source); }
}
