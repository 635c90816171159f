// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.world.damagesource;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** Keys of the vanilla damage types, their plain definitions and the vanilla damage-type tags. */
public class DamageTypes {
    static final Map<ResourceKey<DamageType>, DamageType> TYPES = new HashMap<>();
    private static final net.minecraft.core.MappedRegistry<DamageType> REGISTRY = net.minecraft.core.MappedRegistry.getOrCreate(Registries.DAMAGE_TYPE);
    static final Map<ResourceLocation, Set<ResourceKey<DamageType>>> TAGS = new HashMap<>();

    public static final ResourceKey<DamageType> IN_FIRE = key("in_fire", "inFire");
    public static final ResourceKey<DamageType> CAMPFIRE = key("campfire", "inFire");
    public static final ResourceKey<DamageType> LIGHTNING_BOLT = key("lightning_bolt", "lightningBolt");
    public static final ResourceKey<DamageType> ON_FIRE = key("on_fire", "onFire");
    public static final ResourceKey<DamageType> LAVA = key("lava", "lava");
    public static final ResourceKey<DamageType> HOT_FLOOR = key("hot_floor", "hotFloor");
    public static final ResourceKey<DamageType> IN_WALL = key("in_wall", "inWall");
    public static final ResourceKey<DamageType> CRAMMING = key("cramming", "cramming");
    public static final ResourceKey<DamageType> DROWN = key("drown", "drown");
    public static final ResourceKey<DamageType> STARVE = key("starve", "starve");
    public static final ResourceKey<DamageType> CACTUS = key("cactus", "cactus");
    public static final ResourceKey<DamageType> FALL = key("fall", "fall");
    public static final ResourceKey<DamageType> FLY_INTO_WALL = key("fly_into_wall", "flyIntoWall");
    public static final ResourceKey<DamageType> FELL_OUT_OF_WORLD = key("out_of_world", "outOfWorld");
    public static final ResourceKey<DamageType> GENERIC = key("generic", "generic");
    public static final ResourceKey<DamageType> MAGIC = key("magic", "magic");
    public static final ResourceKey<DamageType> WITHER = key("wither", "wither");
    public static final ResourceKey<DamageType> DRAGON_BREATH = key("dragon_breath", "dragonBreath");
    public static final ResourceKey<DamageType> DRY_OUT = key("dry_out", "dryout");
    public static final ResourceKey<DamageType> SWEET_BERRY_BUSH = key("sweet_berry_bush", "sweetBerryBush");
    public static final ResourceKey<DamageType> FREEZE = key("freeze", "freeze");
    public static final ResourceKey<DamageType> STALAGMITE = key("stalagmite", "stalagmite");
    public static final ResourceKey<DamageType> FALLING_BLOCK = key("falling_block", "fallingBlock");
    public static final ResourceKey<DamageType> FALLING_ANVIL = key("falling_anvil", "anvil");
    public static final ResourceKey<DamageType> FALLING_STALACTITE = key("falling_stalactite", "fallingStalactite");
    public static final ResourceKey<DamageType> STING = key("sting", "sting");
    public static final ResourceKey<DamageType> MOB_ATTACK = key("mob_attack", "mob");
    public static final ResourceKey<DamageType> MOB_ATTACK_NO_AGGRO = key("mob_attack_no_aggro", "mob");
    public static final ResourceKey<DamageType> PLAYER_ATTACK = key("player_attack", "player");
    public static final ResourceKey<DamageType> ARROW = key("arrow", "arrow");
    public static final ResourceKey<DamageType> TRIDENT = key("trident", "trident");
    public static final ResourceKey<DamageType> MOB_PROJECTILE = key("mob_projectile", "mob");
    public static final ResourceKey<DamageType> SPIT = key("spit", "mob");
    public static final ResourceKey<DamageType> WIND_CHARGE = key("wind_charge", "mob");
    public static final ResourceKey<DamageType> FIREWORKS = key("fireworks", "fireworks");
    public static final ResourceKey<DamageType> FIREBALL = key("fireball", "fireball");
    public static final ResourceKey<DamageType> UNATTRIBUTED_FIREBALL = key("unattributed_fireball", "onFire");
    public static final ResourceKey<DamageType> WITHER_SKULL = key("wither_skull", "witherSkull");
    public static final ResourceKey<DamageType> THROWN = key("thrown", "thrown");
    public static final ResourceKey<DamageType> INDIRECT_MAGIC = key("indirect_magic", "indirectMagic");
    public static final ResourceKey<DamageType> THORNS = key("thorns", "thorns");
    public static final ResourceKey<DamageType> EXPLOSION = key("explosion", "explosion");
    public static final ResourceKey<DamageType> PLAYER_EXPLOSION = key("player_explosion", "explosion.player");
    public static final ResourceKey<DamageType> SONIC_BOOM = key("sonic_boom", "sonic_boom");
    public static final ResourceKey<DamageType> BAD_RESPAWN_POINT = key("bad_respawn_point", "badRespawnPoint");
    public static final ResourceKey<DamageType> OUTSIDE_BORDER = key("outside_border", "outsideBorder");
    public static final ResourceKey<DamageType> GENERIC_KILL = key("generic_kill", "genericKill");

    static {
        // Tags are filled from these fixed lists when the class loads. Minecraft loads damage-type
        // tags from data packs, so additions from data appear here only through addToTag.
        tag("is_fire", IN_FIRE, CAMPFIRE, ON_FIRE, LAVA, HOT_FLOOR, FIREBALL, UNATTRIBUTED_FIREBALL);
        tag("is_projectile", ARROW, TRIDENT, MOB_PROJECTILE, SPIT, WIND_CHARGE, FIREBALL, UNATTRIBUTED_FIREBALL, WITHER_SKULL, THROWN);
        tag("is_explosion", EXPLOSION, PLAYER_EXPLOSION, FIREWORKS, BAD_RESPAWN_POINT);
        tag("is_fall", FALL, STALAGMITE);
        tag("is_drowning", DROWN);
        tag("is_freezing", FREEZE);
        tag("is_lightning", LIGHTNING_BOLT);
        tag("witch_resistant_to", MAGIC, INDIRECT_MAGIC, SONIC_BOOM, THORNS);
        tag("bypasses_armor", ON_FIRE, IN_WALL, CRAMMING, DROWN, FLY_INTO_WALL, GENERIC, WITHER, DRAGON_BREATH, STARVE, FALL,
                STALAGMITE, FREEZE, MAGIC, INDIRECT_MAGIC, FELL_OUT_OF_WORLD, GENERIC_KILL, SONIC_BOOM, OUTSIDE_BORDER);
        tag("bypasses_invulnerability", FELL_OUT_OF_WORLD, GENERIC_KILL);
        tag("bypasses_effects", STARVE);
        tag("bypasses_resistance", FELL_OUT_OF_WORLD, GENERIC_KILL);
        tag("bypasses_enchantments", SONIC_BOOM);
        tag("bypasses_cooldown");
        tag("no_impact", DROWN);
        tag("no_knockback", EXPLOSION, PLAYER_EXPLOSION, BAD_RESPAWN_POINT, IN_FIRE, LIGHTNING_BOLT, ON_FIRE, LAVA, HOT_FLOOR, IN_WALL,
                CRAMMING, DROWN, STARVE, CACTUS, FALL, FLY_INTO_WALL, FELL_OUT_OF_WORLD, GENERIC, MAGIC, WITHER, DRAGON_BREATH, DRY_OUT,
                SWEET_BERRY_BUSH, FREEZE, STALAGMITE, OUTSIDE_BORDER, GENERIC_KILL);
        tag("always_most_significant_fall", FELL_OUT_OF_WORLD);
        tag("is_player_attack", PLAYER_ATTACK);
    }

    private static ResourceKey<DamageType> key(String name, String msgId) {
        ResourceKey<DamageType> key = ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.withDefaultNamespace(name));
        // Every vanilla type gets exhaustion 0.1 here. Minecraft's data gives several kinds, such
        // as starve and generic, an exhaustion of 0.0, so getFoodExhaustion can differ.
        DamageType type = new DamageType(msgId, 0.1F);
        TYPES.put(key, type);
        REGISTRY.registerEntry(key, type);
        return key;
    }

    @SafeVarargs
    private static void tag(String name, ResourceKey<DamageType>... keys) {
        ResourceLocation id = ResourceLocation.withDefaultNamespace(name);
        TAGS.put(id, Set.of(keys));
        net.minecraft.tags.TagKey<DamageType> tag = net.minecraft.tags.TagKey.create(Registries.DAMAGE_TYPE, id);
        for (ResourceKey<DamageType> key : keys) REGISTRY.addToTag(tag, TYPES.get(key));
    }

    /** Puts a damage type into a tag (e.g. from a mod's data). */
    public static void addToTag(ResourceLocation tag, ResourceKey<DamageType> key) {
        Set<ResourceKey<DamageType>> old = TAGS.getOrDefault(tag, Set.of());
        java.util.Set<ResourceKey<DamageType>> now = new java.util.HashSet<>(old);
        now.add(key);
        TAGS.put(tag, Set.copyOf(now));
        REGISTRY.addToTag(net.minecraft.tags.TagKey.create(Registries.DAMAGE_TYPE, tag), get(key));
    }

    /** The registry of damage types (vanilla tags bound in it). */
    public static net.minecraft.core.MappedRegistry<DamageType> registry() { return REGISTRY; }

    public static DamageType get(ResourceKey<DamageType> key) {
        DamageType type = TYPES.get(key);
        // A key that is not in the table is registered on first use, with its path as message id
        // and zero exhaustion. Minecraft fails when it looks up a damage type missing from its
        // registry.
        if (type == null) {
            type = REGISTRY.get(key.location());
            if (type == null) {
                type = new DamageType(key.location().getPath(), 0.0F);
                REGISTRY.registerEntry(key, type);
            }
            TYPES.put(key, type);
        }
        return type;
    }
}
