// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.world.level.material;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

public final class FluidState {
    private final Fluid type;
    private final int amount;
    private final boolean falling;

    public FluidState(Fluid type, int amount, boolean falling) { this.type = type; this.amount = amount; this.falling = falling; }

    public Fluid getType() { return type; }
    public boolean isSource() { return type.isSource(this); }
    public boolean isEmpty() { return type == Fluids.EMPTY; }
    public boolean isFalling() { return falling; }
    public int getAmount() { return isEmpty() ? 0 : amount; }
    public float getOwnHeight() { return getAmount() / 9.0F; }
    public float getHeight(BlockGetter level, BlockPos pos) {
        return isEmpty() ? 0.0F : level.getFluidState(pos.above()).getType().isSame(type) ? 1.0F : getOwnHeight();
    }
    public boolean is(TagKey<Fluid> tag) { return !isEmpty() && type.is(tag); }
    public boolean is(Fluid fluid) { return type == fluid; }
    public BlockState createLegacyBlock() { return type.createLegacyBlock(this); }
    /**
     * Compares by value, as this stub builds a new state on each call; the game shares one
     * instance per property set and keeps identity equality.
     */
    @Override public boolean equals(Object o) { return o instanceof FluidState f && f.type == type && f.getAmount() == getAmount() && f.falling == falling; }
    @Override public int hashCode() { return java.util.Objects.hash(type, getAmount(), falling); }
    @Override public String toString() { return type + "[amount=" + amount + ",falling=" + falling + "]"; }
}
