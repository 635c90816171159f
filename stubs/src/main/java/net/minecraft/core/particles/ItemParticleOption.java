// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.core.particles;

import net.minecraft.world.item.ItemStack;

/** A particle showing an item. */
public class ItemParticleOption implements ParticleOptions {
    private final ParticleType<ItemParticleOption> type;
    private final ItemStack stack;

    public ItemParticleOption(ParticleType<ItemParticleOption> type, ItemStack stack) { this.type = type; this.stack = stack.copy(); }
    public ItemStack getItem() { return stack; }
    @Override public ParticleType<ItemParticleOption> getType() { return type; }
}
