// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;

/** Vanilla ENTITY_TYPE tags; their content comes from the registry's tag sets. */
public final class EntityTypeTags {
    /**
     * Only a few of the game's entity type tags are declared here; others have to be built with
     * the public create.
     */
    public static final TagKey<net.minecraft.world.entity.EntityType<?>> UNDEAD = create("undead");
    public static final TagKey<net.minecraft.world.entity.EntityType<?>> SENSITIVE_TO_SMITE = create("sensitive_to_smite");
    public static final TagKey<net.minecraft.world.entity.EntityType<?>> AXOLOTL_ALWAYS_HOSTILES = create("axolotl_always_hostiles");
    public static final TagKey<net.minecraft.world.entity.EntityType<?>> AQUATIC = create("aquatic");
    public static final TagKey<net.minecraft.world.entity.EntityType<?>> ARTHROPOD = create("arthropod");
    public static final TagKey<net.minecraft.world.entity.EntityType<?>> SKELETONS = create("skeletons");
    public static final TagKey<net.minecraft.world.entity.EntityType<?>> RAIDERS = create("raiders");
    public static final TagKey<net.minecraft.world.entity.EntityType<?>> ILLAGER = create("illager");

    private EntityTypeTags() {}
    private static TagKey<net.minecraft.world.entity.EntityType<?>> create(String name) { return TagKey.create(Registries.ENTITY_TYPE, ResourceLocation.withDefaultNamespace(name)); }
    public static TagKey<net.minecraft.world.entity.EntityType<?>> create(ResourceLocation name) { return TagKey.create(Registries.ENTITY_TYPE, name); }
}
