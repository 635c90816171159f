// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.world.item;

/** How detailed tooltips are. */
public interface TooltipFlag {
    TooltipFlag NORMAL = new Default(false, false);
    TooltipFlag ADVANCED = new Default(true, false);

    boolean isAdvanced();
    boolean isCreative();

    record Default(boolean advanced, boolean creative) implements TooltipFlag {
        @Override public boolean isAdvanced() { return advanced; }
        @Override public boolean isCreative() { return creative; }
    }
}
