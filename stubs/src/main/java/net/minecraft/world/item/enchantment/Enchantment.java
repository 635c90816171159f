// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.world.item.enchantment;

import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.enchantment.effects.Ignite;

/** An enchantment: its name, maximum level and (for the ones the stand-in acts out) what it does after an attack. */
public class Enchantment {
    private final Component description;
    private final int maxLevel;
    private final List<Ignite> postAttackIgnite;

    public Enchantment(Component description, int maxLevel, List<Ignite> postAttackIgnite) {
        this.description = description;
        this.maxLevel = maxLevel;
        this.postAttackIgnite = postAttackIgnite;
    }

    public Component description() { return description; }
    public int getMaxLevel() { return maxLevel; }
    public List<Ignite> postAttackIgnite() { return postAttackIgnite; }
    @Override public String toString() { return "Enchantment " + description.getString(); }
}
