// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.core.registries;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** The built-in registries. Vanilla constants register themselves when their holder classes load; bootStrap() loads them all. */
public class BuiltInRegistries {
    public static final Registry<Registry<?>> REGISTRY = new MappedRegistry<>(ResourceKey.createRegistryKey(ResourceLocation.withDefaultNamespace("root")));
    public static final Registry<net.minecraft.world.level.block.Block> BLOCK = make(Registries.BLOCK, "air");
    public static final Registry<net.minecraft.world.item.Item> ITEM = make(Registries.ITEM, "air");
    public static final Registry<net.minecraft.world.level.material.Fluid> FLUID = make(Registries.FLUID, "empty");
    public static final Registry<net.minecraft.world.entity.EntityType<?>> ENTITY_TYPE = make(Registries.ENTITY_TYPE, "pig");
    public static final Registry<net.minecraft.world.effect.MobEffect> MOB_EFFECT = make(Registries.MOB_EFFECT, null);
    public static final Registry<net.minecraft.world.item.alchemy.Potion> POTION = make(Registries.POTION, null);
    public static final Registry<net.minecraft.sounds.SoundEvent> SOUND_EVENT = make(Registries.SOUND_EVENT, null);
    public static final Registry<net.minecraft.core.particles.ParticleType<?>> PARTICLE_TYPE = make(Registries.PARTICLE_TYPE, null);
    public static final Registry<net.minecraft.world.entity.ai.attributes.Attribute> ATTRIBUTE = make(Registries.ATTRIBUTE, null);
    public static final Registry<net.minecraft.world.level.block.entity.BlockEntityType<?>> BLOCK_ENTITY_TYPE = make(Registries.BLOCK_ENTITY_TYPE, null);
    public static final Registry<net.minecraft.world.item.CreativeModeTab> CREATIVE_MODE_TAB = make(Registries.CREATIVE_MODE_TAB, null);
    public static final Registry<net.minecraft.core.component.DataComponentType<?>> DATA_COMPONENT_TYPE = make(Registries.DATA_COMPONENT_TYPE, null);
    public static final Registry<net.minecraft.stats.StatType<?>> STAT_TYPE = make(Registries.STAT_TYPE, null);
    public static final Registry<ResourceLocation> CUSTOM_STAT = make(Registries.CUSTOM_STAT, null);
    /**
     * This registry is made without a default id, whereas Minecraft's villager profession registry
     * defaults to "none".
     */
    public static final Registry<net.minecraft.world.entity.npc.VillagerProfession> VILLAGER_PROFESSION = make(Registries.VILLAGER_PROFESSION, null);
    public static final Registry<net.minecraft.world.entity.ai.memory.MemoryModuleType<?>> MEMORY_MODULE_TYPE = make(Registries.MEMORY_MODULE_TYPE, null);
    public static final Registry<net.minecraft.world.entity.schedule.Activity> ACTIVITY = make(Registries.ACTIVITY, null);

    private static <T> Registry<T> make(ResourceKey<? extends Registry<T>> key, String defaultId) {
        MappedRegistry<T> r = new MappedRegistry<>(key, defaultId == null ? null : ResourceLocation.withDefaultNamespace(defaultId));
        Registry.register(REGISTRY, key.location(), r);
        return r;
    }

    private static boolean booted;

    /** Loads the classes whose constants fill the built-in registries (the launcher calls this once at start). */
    public static synchronized void bootStrap() {
        if (booted) return;
        booted = true;
        String[] holders = {
            "net.minecraft.core.component.DataComponents", "net.minecraft.sounds.SoundEvents", "net.minecraft.core.particles.ParticleTypes",
            "net.minecraft.world.level.material.Fluids", "net.minecraft.world.level.block.Blocks", "net.minecraft.world.item.Items", "net.minecraft.world.entity.EntityType",
            "net.minecraft.world.level.block.entity.BlockEntityType", "net.minecraft.world.effect.MobEffects",
            "net.minecraft.world.entity.ai.attributes.Attributes", "net.minecraft.world.item.alchemy.Potions",
            "net.minecraft.world.item.CreativeModeTabs", "net.minecraft.stats.Stats", "net.minecraft.world.item.enchantment.Enchantments"
        };
        // Each holder class is loaded by name, and one that cannot be found is skipped without
        // error. Minecraft fills its registries directly and then freezes and validates them,
        // which this method does not do.
        for (String name : holders) {
            try { Class.forName(name, true, BuiltInRegistries.class.getClassLoader()); } catch (ClassNotFoundException ignored) { }
        }
        // Vanilla block items find their blocks by id; resolve them now so Block.asItem() knows them.
        net.minecraft.world.item.BlockItem.bindVanillaBlockItems();
        // Vanilla tag content the game's data pack would give (kept if the launcher already filled a tag).
        net.minecraft.tags.VanillaTagDefaults.bindAll();
    }
}
