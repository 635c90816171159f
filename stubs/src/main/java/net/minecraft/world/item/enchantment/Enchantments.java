// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.world.item.enchantment;

import java.util.List;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.enchantment.effects.Ignite;

/** Keys of vanilla enchantments; the entries are put in the enchantment registry when this class loads. */
public class Enchantments {
    /**
     * The real class only creates these keys and leaves the entries to the data-driven enchantment
     * registry; here each call builds an Enchantment from just a name, a max level and ignite
     * effects, and a key already present is kept as it is.
     */
    public static final ResourceKey<Enchantment> PROTECTION = register("protection", 4);
    public static final ResourceKey<Enchantment> FIRE_PROTECTION = register("fire_protection", 4);
    public static final ResourceKey<Enchantment> FEATHER_FALLING = register("feather_falling", 4);
    public static final ResourceKey<Enchantment> THORNS = register("thorns", 3);
    public static final ResourceKey<Enchantment> SHARPNESS = register("sharpness", 5);
    public static final ResourceKey<Enchantment> SMITE = register("smite", 5);
    public static final ResourceKey<Enchantment> BANE_OF_ARTHROPODS = register("bane_of_arthropods", 5);
    public static final ResourceKey<Enchantment> KNOCKBACK = register("knockback", 2);
    public static final ResourceKey<Enchantment> FIRE_ASPECT = register("fire_aspect", 2, List.of(new Ignite(4.0F)));
    public static final ResourceKey<Enchantment> LOOTING = register("looting", 3);
    public static final ResourceKey<Enchantment> EFFICIENCY = register("efficiency", 5);
    public static final ResourceKey<Enchantment> SILK_TOUCH = register("silk_touch", 1);
    public static final ResourceKey<Enchantment> UNBREAKING = register("unbreaking", 3);
    public static final ResourceKey<Enchantment> FORTUNE = register("fortune", 3);
    public static final ResourceKey<Enchantment> POWER = register("power", 5);
    public static final ResourceKey<Enchantment> FLAME = register("flame", 1);
    public static final ResourceKey<Enchantment> INFINITY = register("infinity", 1);
    public static final ResourceKey<Enchantment> MENDING = register("mending", 1);

    private static ResourceKey<Enchantment> register(String name, int maxLevel) { return register(name, maxLevel, List.of()); }
    private static ResourceKey<Enchantment> register(String name, int maxLevel, List<Ignite> ignite) {
        ResourceKey<Enchantment> key = ResourceKey.create(Registries.ENCHANTMENT, ResourceLocation.withDefaultNamespace(name));
        MappedRegistry<Enchantment> registry = MappedRegistry.getOrCreate(Registries.ENCHANTMENT);
        if (!registry.containsKey(key)) registry.registerEntry(key, new Enchantment(Component.translatable("enchantment.minecraft." + name), maxLevel, ignite));
        return key;
    }
}
