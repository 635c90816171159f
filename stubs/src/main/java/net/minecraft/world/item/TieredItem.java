// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.world.item;

/** An item made of a tool material. */
public class TieredItem extends Item {
    private final Tier tier;

    public TieredItem(Tier tier, Properties properties) { super(properties.durability(tier.getUses())); this.tier = tier; }
    public Tier getTier() { return tier; }
    @Override public int getEnchantmentValue() { return tier.getEnchantmentValue(); }
}
