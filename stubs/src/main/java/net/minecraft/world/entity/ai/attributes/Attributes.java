// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/** The vanilla attributes, registered into BuiltInRegistries.ATTRIBUTE. */
public class Attributes {
    public static final Holder<Attribute> ARMOR = register("generic.armor", 0.0D, 0.0D, 30.0D, true);
    public static final Holder<Attribute> ARMOR_TOUGHNESS = register("generic.armor_toughness", 0.0D, 0.0D, 20.0D, true);
    public static final Holder<Attribute> ATTACK_DAMAGE = register("generic.attack_damage", 2.0D, 0.0D, 2048.0D, false);
    public static final Holder<Attribute> ATTACK_KNOCKBACK = register("generic.attack_knockback", 0.0D, 0.0D, 5.0D, false);
    public static final Holder<Attribute> ATTACK_SPEED = register("generic.attack_speed", 4.0D, 0.0D, 1024.0D, true);
    public static final Holder<Attribute> BLOCK_BREAK_SPEED = register("player.block_break_speed", 1.0D, 0.0D, 1024.0D, true);
    public static final Holder<Attribute> BLOCK_INTERACTION_RANGE = register("player.block_interaction_range", 4.5D, 0.0D, 64.0D, true);
    public static final Holder<Attribute> BURNING_TIME = register("generic.burning_time", 1.0D, 0.0D, 1024.0D, true);
    public static final Holder<Attribute> ENTITY_INTERACTION_RANGE = register("player.entity_interaction_range", 3.0D, 0.0D, 64.0D, true);
    public static final Holder<Attribute> EXPLOSION_KNOCKBACK_RESISTANCE = register("generic.explosion_knockback_resistance", 0.0D, 0.0D, 1.0D, true);
    public static final Holder<Attribute> FALL_DAMAGE_MULTIPLIER = register("generic.fall_damage_multiplier", 1.0D, 0.0D, 100.0D, true);
    public static final Holder<Attribute> FLYING_SPEED = register("generic.flying_speed", 0.4D, 0.0D, 1024.0D, true);
    public static final Holder<Attribute> FOLLOW_RANGE = register("generic.follow_range", 32.0D, 0.0D, 2048.0D, false);
    public static final Holder<Attribute> GRAVITY = register("generic.gravity", 0.08D, -1.0D, 1.0D, true);
    public static final Holder<Attribute> JUMP_STRENGTH = register("generic.jump_strength", 0.42D, 0.0D, 32.0D, true);
    public static final Holder<Attribute> KNOCKBACK_RESISTANCE = register("generic.knockback_resistance", 0.0D, 0.0D, 1.0D, false);
    public static final Holder<Attribute> LUCK = register("generic.luck", 0.0D, -1024.0D, 1024.0D, true);
    public static final Holder<Attribute> MAX_ABSORPTION = register("generic.max_absorption", 0.0D, 0.0D, 2048.0D, true);
    public static final Holder<Attribute> MAX_HEALTH = register("generic.max_health", 20.0D, 1.0D, 1024.0D, true);
    public static final Holder<Attribute> MINING_EFFICIENCY = register("player.mining_efficiency", 0.0D, 0.0D, 1024.0D, true);
    public static final Holder<Attribute> MOVEMENT_EFFICIENCY = register("generic.movement_efficiency", 0.0D, 0.0D, 1.0D, true);
    public static final Holder<Attribute> MOVEMENT_SPEED = register("generic.movement_speed", 0.7D, 0.0D, 1024.0D, true);
    public static final Holder<Attribute> OXYGEN_BONUS = register("generic.oxygen_bonus", 0.0D, 0.0D, 1024.0D, true);
    public static final Holder<Attribute> SAFE_FALL_DISTANCE = register("generic.safe_fall_distance", 3.0D, -1024.0D, 1024.0D, true);
    public static final Holder<Attribute> SCALE = register("generic.scale", 1.0D, 0.0625D, 16.0D, true);
    public static final Holder<Attribute> SNEAKING_SPEED = register("player.sneaking_speed", 0.3D, 0.0D, 1.0D, true);
    public static final Holder<Attribute> SPAWN_REINFORCEMENTS_CHANCE = register("zombie.spawn_reinforcements", 0.0D, 0.0D, 1.0D, false);
    public static final Holder<Attribute> STEP_HEIGHT = register("generic.step_height", 0.6D, 0.0D, 10.0D, true);
    public static final Holder<Attribute> SUBMERGED_MINING_SPEED = register("player.submerged_mining_speed", 0.2D, 0.0D, 20.0D, true);
    public static final Holder<Attribute> SWEEPING_DAMAGE_RATIO = register("player.sweeping_damage_ratio", 0.0D, 0.0D, 1.0D, true);
    public static final Holder<Attribute> WATER_MOVEMENT_EFFICIENCY = register("generic.water_movement_efficiency", 0.0D, 0.0D, 1.0D, true);

    /**
     * Each attribute is a RangedAttribute clamped to [min, max]. Its constructor in this stub
     * rejects only min > max, unlike Minecraft's RangedAttribute, which also throws when the
     * default lies outside the range.
     */
    private static Holder<Attribute> register(String name, double def, double min, double max, boolean syncable) {
        Attribute attribute = new RangedAttribute("attribute.name." + name, def, min, max).setSyncable(syncable);
        return Registry.registerForHolder(BuiltInRegistries.ATTRIBUTE, ResourceLocation.withDefaultNamespace(name), attribute);
    }

    public static Holder<Attribute> bootstrap(Registry<Attribute> registry) { return MAX_HEALTH; }
}
