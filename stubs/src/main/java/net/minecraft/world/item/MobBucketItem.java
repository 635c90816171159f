// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.world.item;

import net.minecraft.world.level.material.Fluid;

/** A bucket of water holding a mob (fish buckets). */
public class MobBucketItem extends BucketItem {
    private final net.minecraft.resources.ResourceLocation entityTypeId;
    public MobBucketItem(net.minecraft.resources.ResourceLocation entityTypeId, Fluid content, Properties properties) { super(content, properties); this.entityTypeId = entityTypeId; }
    public net.minecraft.resources.ResourceLocation entityTypeId() { return entityTypeId; }
}
