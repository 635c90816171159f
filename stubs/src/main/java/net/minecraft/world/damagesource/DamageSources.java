// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.world.damagesource;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/** Makes damage sources of each vanilla damage type. */
public class DamageSources {
    private static final DamageSources SHARED = new DamageSources();
    /**
     * Only these three sources are built once and reused. Every other entity-free getter makes a
     * new DamageSource on each call, while Minecraft keeps one instance for each of them, so
     * fall() == fall() is false here but true in Minecraft.
     */
    private final DamageSource inFire = source(DamageTypes.IN_FIRE);
    private final DamageSource onFire = source(DamageTypes.ON_FIRE);
    private final DamageSource generic = source(DamageTypes.GENERIC);

    public DamageSources() {}

    /**
     * The registry argument is ignored. Every type comes from the static table in DamageTypes
     * rather than from the given registries.
     */
    public DamageSources(Object registryAccess) {}

    public static DamageSources shared() { return SHARED; }

    public DamageSource source(ResourceKey<DamageType> key) { return new DamageSource(key); }
    public DamageSource source(ResourceKey<DamageType> key, Entity entity) { return new DamageSource(key, entity); }
    public DamageSource source(ResourceKey<DamageType> key, Entity direct, Entity causing) { return new DamageSource(key, direct, causing); }

    public DamageSource inFire() { return inFire; }
    public DamageSource campfire() { return source(DamageTypes.CAMPFIRE); }
    public DamageSource lightningBolt() { return source(DamageTypes.LIGHTNING_BOLT); }
    public DamageSource onFire() { return onFire; }
    public DamageSource lava() { return source(DamageTypes.LAVA); }
    public DamageSource hotFloor() { return source(DamageTypes.HOT_FLOOR); }
    public DamageSource inWall() { return source(DamageTypes.IN_WALL); }
    public DamageSource cramming() { return source(DamageTypes.CRAMMING); }
    public DamageSource drown() { return source(DamageTypes.DROWN); }
    public DamageSource starve() { return source(DamageTypes.STARVE); }
    public DamageSource cactus() { return source(DamageTypes.CACTUS); }
    public DamageSource fall() { return source(DamageTypes.FALL); }
    public DamageSource flyIntoWall() { return source(DamageTypes.FLY_INTO_WALL); }
    public DamageSource fellOutOfWorld() { return source(DamageTypes.FELL_OUT_OF_WORLD); }
    public DamageSource generic() { return generic; }
    public DamageSource magic() { return source(DamageTypes.MAGIC); }
    public DamageSource wither() { return source(DamageTypes.WITHER); }
    public DamageSource dragonBreath() { return source(DamageTypes.DRAGON_BREATH); }
    public DamageSource sweetBerryBush() { return source(DamageTypes.SWEET_BERRY_BUSH); }
    public DamageSource freeze() { return source(DamageTypes.FREEZE); }
    public DamageSource stalagmite() { return source(DamageTypes.STALAGMITE); }
    public DamageSource fallingBlock(Entity entity) { return source(DamageTypes.FALLING_BLOCK, entity); }
    public DamageSource anvil(Entity entity) { return source(DamageTypes.FALLING_ANVIL, entity); }
    public DamageSource fallingStalactite(Entity entity) { return source(DamageTypes.FALLING_STALACTITE, entity); }
    public DamageSource sting(LivingEntity entity) { return source(DamageTypes.STING, entity); }
    public DamageSource mobAttack(LivingEntity entity) { return source(DamageTypes.MOB_ATTACK, entity); }
    public DamageSource playerAttack(Player player) { return source(DamageTypes.PLAYER_ATTACK, player); }
    public DamageSource arrow(Entity arrow, Entity owner) { return source(DamageTypes.ARROW, arrow, owner); }
    public DamageSource trident(Entity trident, Entity owner) { return source(DamageTypes.TRIDENT, trident, owner); }
    public DamageSource mobProjectile(Entity projectile, LivingEntity owner) { return source(DamageTypes.MOB_PROJECTILE, projectile, owner); }
    public DamageSource spit(Entity spit, LivingEntity owner) { return source(DamageTypes.SPIT, spit, owner); }
    public DamageSource fireworks(Entity firework, Entity owner) { return source(DamageTypes.FIREWORKS, firework, owner); }
    public DamageSource fireball(Entity fireball, Entity owner) {
        return owner == null ? source(DamageTypes.UNATTRIBUTED_FIREBALL, fireball) : source(DamageTypes.FIREBALL, fireball, owner);
    }
    public DamageSource witherSkull(Entity skull, Entity owner) { return source(DamageTypes.WITHER_SKULL, skull, owner); }
    public DamageSource thrown(Entity thrown, Entity owner) { return source(DamageTypes.THROWN, thrown, owner); }
    public DamageSource indirectMagic(Entity direct, Entity causing) { return source(DamageTypes.INDIRECT_MAGIC, direct, causing); }
    public DamageSource thorns(Entity entity) { return source(DamageTypes.THORNS, entity); }
    public DamageSource explosion(Entity direct, Entity causing) {
        return source(causing != null && direct != null ? DamageTypes.PLAYER_EXPLOSION : DamageTypes.EXPLOSION, direct, causing);
    }
    public DamageSource genericKill() { return source(DamageTypes.GENERIC_KILL); }
}
