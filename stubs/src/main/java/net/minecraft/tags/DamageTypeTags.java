// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;

/** Vanilla DAMAGE_TYPE tags; their content comes from the registry's tag sets. */
public final class DamageTypeTags {
    /**
     * Only a subset of the game's damage type tags is declared here; any other one has to be built
     * with the public create.
     */
    public static final TagKey<net.minecraft.world.damagesource.DamageType> BYPASSES_RESISTANCE = create("bypasses_resistance");
    public static final TagKey<net.minecraft.world.damagesource.DamageType> BYPASSES_EFFECTS = create("bypasses_effects");
    public static final TagKey<net.minecraft.world.damagesource.DamageType> IS_FIRE = create("is_fire");
    public static final TagKey<net.minecraft.world.damagesource.DamageType> BYPASSES_ARMOR = create("bypasses_armor");
    public static final TagKey<net.minecraft.world.damagesource.DamageType> BYPASSES_INVULNERABILITY = create("bypasses_invulnerability");
    public static final TagKey<net.minecraft.world.damagesource.DamageType> IS_PROJECTILE = create("is_projectile");
    public static final TagKey<net.minecraft.world.damagesource.DamageType> IS_EXPLOSION = create("is_explosion");
    public static final TagKey<net.minecraft.world.damagesource.DamageType> IS_FALL = create("is_fall");
    public static final TagKey<net.minecraft.world.damagesource.DamageType> IS_DROWNING = create("is_drowning");
    public static final TagKey<net.minecraft.world.damagesource.DamageType> IS_FREEZING = create("is_freezing");
    public static final TagKey<net.minecraft.world.damagesource.DamageType> IS_LIGHTNING = create("is_lightning");
    public static final TagKey<net.minecraft.world.damagesource.DamageType> NO_KNOCKBACK = create("no_knockback");
    public static final TagKey<net.minecraft.world.damagesource.DamageType> BYPASSES_COOLDOWN = create("bypasses_cooldown");

    private DamageTypeTags() {}
    private static TagKey<net.minecraft.world.damagesource.DamageType> create(String name) { return TagKey.create(Registries.DAMAGE_TYPE, ResourceLocation.withDefaultNamespace(name)); }
    public static TagKey<net.minecraft.world.damagesource.DamageType> create(ResourceLocation name) { return TagKey.create(Registries.DAMAGE_TYPE, name); }
}
