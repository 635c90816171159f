// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.world.level.material;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** A fluid kind; Fluids holds the game's ones. */
public class Fluid {
    private final String kind;
    private final boolean source;
    private final FluidState defaultState;
    Fluid sourceFluid;
    Fluid flowingFluid;

    protected Fluid(String kind, boolean source) {
        this.kind = kind; this.source = source;
        this.defaultState = new FluidState(this, isEmptyKind() ? 0 : 8, false);
    }
    private boolean isEmptyKind() { return kind.isEmpty(); }

    public final FluidState defaultFluidState() { return defaultState; }
    public boolean isSource(FluidState state) { return source; }
    public boolean isSame(Fluid other) { return other == this || (other != null && other.kind.equals(kind)); }
    public boolean is(TagKey<Fluid> tag) { return BuiltInRegistries.FLUID.wrapAsHolder(this).is(tag); }
    public Fluid getSource() { return sourceFluid == null ? this : sourceFluid; }
    public Fluid getFlowing() { return flowingFluid == null ? this : flowingFluid; }
    public FluidState getSource(boolean falling) { return new FluidState(getSource(), 8, falling); }
    /**
     * Takes any amount; the game throws IllegalArgumentException for a flowing level outside 1 to
     * 8.
     */
    public FluidState getFlowing(int amount, boolean falling) { return new FluidState(getFlowing(), amount, falling); }
    protected BlockState createLegacyBlock(FluidState state) {
        if (kind.isEmpty()) return Blocks.AIR.defaultBlockState();
        BlockState block = kind.equals("lava") ? Blocks.LAVA.defaultBlockState() : Blocks.WATER.defaultBlockState();
        // A falling fluid always gives level 8 here; the game gives 16 minus the amount, so amount
        // 6 falling gives 10.
        int level = state.isSource() ? 0 : state.isFalling() ? 8 : 8 - state.getAmount();
        return block.setValue(net.minecraft.world.level.block.LiquidBlock.LEVEL, Math.max(0, Math.min(15, level)));
    }
    /**
     * Ignores the level; the game's lava uses a delay of 10 in ultra-warm dimensions.
     */
    public int getTickDelay(net.minecraft.world.level.LevelReader level) { return kind.equals("lava") ? 30 : 5; }
    @Override public String toString() { return "Fluid{" + (kind.isEmpty() ? "empty" : (source ? "" : "flowing_") + kind) + "}"; }
}
