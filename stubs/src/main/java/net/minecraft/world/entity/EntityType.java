// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.world.entity;

import java.util.Optional;
import java.util.function.Function;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.Level;

/** A kind of entity: its factory, category, size and flags; vanilla kinds register themselves. */
public class EntityType<T extends Entity> {
    /**
     * Most entries here keep the builder defaults of tracking range 5 and update interval 3,
     * unlike Minecraft, which sets per-type values, for example range 32 and interval 2 for the
     * player.
     */
    public static final EntityType<net.minecraft.world.entity.player.Player> PLAYER = register("player",
            Builder.<net.minecraft.world.entity.player.Player>createNothing(MobCategory.MISC).noSave().noSummon().sized(0.6F, 1.8F).eyeHeight(1.62F));
    public static final EntityType<net.minecraft.world.entity.item.ItemEntity> ITEM = register("item",
            Builder.<net.minecraft.world.entity.item.ItemEntity>of(net.minecraft.world.entity.item.ItemEntity::new, MobCategory.MISC).sized(0.25F, 0.25F));
    public static final EntityType<ExperienceOrb> EXPERIENCE_ORB = register("experience_orb",
            Builder.<ExperienceOrb>of(ExperienceOrb::new, MobCategory.MISC).sized(0.5F, 0.5F));
    public static final EntityType<AreaEffectCloud> AREA_EFFECT_CLOUD = register("area_effect_cloud",
            Builder.<AreaEffectCloud>of(AreaEffectCloud::new, MobCategory.MISC).fireImmune().sized(6.0F, 0.5F));
    public static final EntityType<LightningBolt> LIGHTNING_BOLT = register("lightning_bolt",
            Builder.<LightningBolt>of(LightningBolt::new, MobCategory.MISC).noSave().sized(0.0F, 0.0F));
    public static final EntityType<net.minecraft.world.entity.decoration.ArmorStand> ARMOR_STAND = register("armor_stand",
            Builder.<net.minecraft.world.entity.decoration.ArmorStand>of(net.minecraft.world.entity.decoration.ArmorStand::new, MobCategory.MISC).sized(0.5F, 1.975F).eyeHeight(1.7775F));
    public static final EntityType<net.minecraft.world.entity.projectile.Arrow> ARROW = register("arrow",
            Builder.<net.minecraft.world.entity.projectile.Arrow>of(net.minecraft.world.entity.projectile.Arrow::new, MobCategory.MISC).sized(0.5F, 0.5F).eyeHeight(0.13F));
    public static final EntityType<net.minecraft.world.entity.projectile.LlamaSpit> LLAMA_SPIT = register("llama_spit",
            Builder.<net.minecraft.world.entity.projectile.LlamaSpit>of(net.minecraft.world.entity.projectile.LlamaSpit::new, MobCategory.MISC).sized(0.25F, 0.25F));
    public static final EntityType<net.minecraft.world.entity.projectile.ThrownEnderpearl> ENDER_PEARL = register("ender_pearl",
            Builder.<net.minecraft.world.entity.projectile.ThrownEnderpearl>of(net.minecraft.world.entity.projectile.ThrownEnderpearl::new, MobCategory.MISC).sized(0.25F, 0.25F));
    public static final EntityType<net.minecraft.world.entity.projectile.FishingHook> FISHING_BOBBER = register("fishing_bobber",
            Builder.<net.minecraft.world.entity.projectile.FishingHook>of(net.minecraft.world.entity.projectile.FishingHook::new, MobCategory.MISC).noSave().noSummon().sized(0.25F, 0.25F));
    public static final EntityType<net.minecraft.world.entity.projectile.windcharge.WindCharge> WIND_CHARGE = register("wind_charge",
            Builder.<net.minecraft.world.entity.projectile.windcharge.WindCharge>of(net.minecraft.world.entity.projectile.windcharge.WindCharge::new, MobCategory.MISC).sized(0.3125F, 0.3125F));
    public static final EntityType<net.minecraft.world.entity.projectile.ShulkerBullet> SHULKER_BULLET = register("shulker_bullet",
            Builder.<net.minecraft.world.entity.projectile.ShulkerBullet>of(net.minecraft.world.entity.projectile.ShulkerBullet::new, MobCategory.MISC).sized(0.3125F, 0.3125F));
    public static final EntityType<net.minecraft.world.entity.projectile.ThrownPotion> POTION = register("potion",
            Builder.<net.minecraft.world.entity.projectile.ThrownPotion>of(net.minecraft.world.entity.projectile.ThrownPotion::new, MobCategory.MISC).sized(0.25F, 0.25F));
    public static final EntityType<net.minecraft.world.entity.monster.Zombie> ZOMBIE = register("zombie",
            Builder.<net.minecraft.world.entity.monster.Zombie>of(net.minecraft.world.entity.monster.Zombie::new, MobCategory.MONSTER).sized(0.6F, 1.95F).eyeHeight(1.74F));
    /**
     * The husk type makes a plain Zombie in this stub, unlike Minecraft, where husk has its own
     * Husk class and factory.
     */
    public static final EntityType<net.minecraft.world.entity.monster.Zombie> HUSK = register("husk",
            Builder.<net.minecraft.world.entity.monster.Zombie>of(net.minecraft.world.entity.monster.Zombie::new, MobCategory.MONSTER).sized(0.6F, 1.95F).eyeHeight(1.74F));
    public static final EntityType<net.minecraft.world.entity.monster.ZombieVillager> ZOMBIE_VILLAGER = register("zombie_villager",
            Builder.<net.minecraft.world.entity.monster.ZombieVillager>of(net.minecraft.world.entity.monster.ZombieVillager::new, MobCategory.MONSTER).sized(0.6F, 1.95F).eyeHeight(1.74F));
    public static final EntityType<net.minecraft.world.entity.monster.ZombifiedPiglin> ZOMBIFIED_PIGLIN = register("zombified_piglin",
            Builder.<net.minecraft.world.entity.monster.ZombifiedPiglin>of(net.minecraft.world.entity.monster.ZombifiedPiglin::new, MobCategory.MONSTER).fireImmune().sized(0.6F, 1.95F).eyeHeight(1.79F));
    public static final EntityType<net.minecraft.world.entity.monster.Skeleton> SKELETON = register("skeleton",
            Builder.<net.minecraft.world.entity.monster.Skeleton>of(net.minecraft.world.entity.monster.Skeleton::new, MobCategory.MONSTER).sized(0.6F, 1.99F).eyeHeight(1.74F));
    public static final EntityType<net.minecraft.world.entity.monster.Creeper> CREEPER = register("creeper",
            Builder.<net.minecraft.world.entity.monster.Creeper>of(net.minecraft.world.entity.monster.Creeper::new, MobCategory.MONSTER).sized(0.6F, 1.7F));
    public static final EntityType<net.minecraft.world.entity.monster.Spider> SPIDER = register("spider",
            Builder.<net.minecraft.world.entity.monster.Spider>of(net.minecraft.world.entity.monster.Spider::new, MobCategory.MONSTER).sized(1.4F, 0.9F).eyeHeight(0.65F));
    public static final EntityType<net.minecraft.world.entity.monster.Vex> VEX = register("vex",
            Builder.<net.minecraft.world.entity.monster.Vex>of(net.minecraft.world.entity.monster.Vex::new, MobCategory.MONSTER).fireImmune().sized(0.4F, 0.8F).eyeHeight(0.51875F));
    public static final EntityType<net.minecraft.world.entity.monster.Evoker> EVOKER = register("evoker",
            Builder.<net.minecraft.world.entity.monster.Evoker>of(net.minecraft.world.entity.monster.Evoker::new, MobCategory.MONSTER).sized(0.6F, 1.95F).eyeHeight(1.6575F));
    public static final EntityType<net.minecraft.world.entity.monster.Pillager> PILLAGER = register("pillager",
            Builder.<net.minecraft.world.entity.monster.Pillager>of(net.minecraft.world.entity.monster.Pillager::new, MobCategory.MONSTER).sized(0.6F, 1.95F).eyeHeight(1.6575F));
    public static final EntityType<net.minecraft.world.entity.monster.piglin.Piglin> PIGLIN = register("piglin",
            Builder.<net.minecraft.world.entity.monster.piglin.Piglin>of(net.minecraft.world.entity.monster.piglin.Piglin::new, MobCategory.MONSTER).sized(0.6F, 1.95F).eyeHeight(1.79F));
    public static final EntityType<net.minecraft.world.entity.monster.warden.Warden> WARDEN = register("warden",
            Builder.<net.minecraft.world.entity.monster.warden.Warden>of(net.minecraft.world.entity.monster.warden.Warden::new, MobCategory.MONSTER).sized(0.9F, 2.9F).fireImmune());
    public static final EntityType<net.minecraft.world.entity.monster.breeze.Breeze> BREEZE = register("breeze",
            Builder.<net.minecraft.world.entity.monster.breeze.Breeze>of(net.minecraft.world.entity.monster.breeze.Breeze::new, MobCategory.MONSTER).sized(0.6F, 1.77F).eyeHeight(1.3452F));
    public static final EntityType<net.minecraft.world.entity.boss.wither.WitherBoss> WITHER = register("wither",
            Builder.<net.minecraft.world.entity.boss.wither.WitherBoss>of(net.minecraft.world.entity.boss.wither.WitherBoss::new, MobCategory.MONSTER).fireImmune().sized(0.9F, 3.5F));
    public static final EntityType<net.minecraft.world.entity.animal.Cow> COW = register("cow",
            Builder.<net.minecraft.world.entity.animal.Cow>of(net.minecraft.world.entity.animal.Cow::new, MobCategory.CREATURE).sized(0.9F, 1.4F).eyeHeight(1.3F));
    public static final EntityType<net.minecraft.world.entity.animal.Pig> PIG = register("pig",
            Builder.<net.minecraft.world.entity.animal.Pig>of(net.minecraft.world.entity.animal.Pig::new, MobCategory.CREATURE).sized(0.9F, 0.9F));
    public static final EntityType<net.minecraft.world.entity.animal.Chicken> CHICKEN = register("chicken",
            Builder.<net.minecraft.world.entity.animal.Chicken>of(net.minecraft.world.entity.animal.Chicken::new, MobCategory.CREATURE).sized(0.4F, 0.7F).eyeHeight(0.644F));
    public static final EntityType<net.minecraft.world.entity.animal.Wolf> WOLF = register("wolf",
            Builder.<net.minecraft.world.entity.animal.Wolf>of(net.minecraft.world.entity.animal.Wolf::new, MobCategory.CREATURE).sized(0.6F, 0.85F).eyeHeight(0.68F));
    public static final EntityType<net.minecraft.world.entity.animal.IronGolem> IRON_GOLEM = register("iron_golem",
            Builder.<net.minecraft.world.entity.animal.IronGolem>of(net.minecraft.world.entity.animal.IronGolem::new, MobCategory.MISC).sized(1.4F, 2.7F));
    public static final EntityType<net.minecraft.world.entity.animal.Dolphin> DOLPHIN = register("dolphin",
            Builder.<net.minecraft.world.entity.animal.Dolphin>of(net.minecraft.world.entity.animal.Dolphin::new, MobCategory.WATER_CREATURE).sized(0.9F, 0.6F).eyeHeight(0.3F));
    public static final EntityType<net.minecraft.world.entity.npc.Villager> VILLAGER = register("villager",
            Builder.<net.minecraft.world.entity.npc.Villager>of(net.minecraft.world.entity.npc.Villager::new, MobCategory.MISC).sized(0.6F, 1.95F).eyeHeight(1.62F));
    public static final EntityType<net.minecraft.world.entity.animal.MushroomCow> MOOSHROOM = register("mooshroom",
            Builder.<net.minecraft.world.entity.animal.MushroomCow>of(net.minecraft.world.entity.animal.MushroomCow::new, MobCategory.CREATURE).sized(0.9F, 1.4F));
    public static final EntityType<net.minecraft.world.entity.animal.goat.Goat> GOAT = register("goat",
            Builder.<net.minecraft.world.entity.animal.goat.Goat>of(net.minecraft.world.entity.animal.goat.Goat::new, MobCategory.CREATURE).sized(0.9F, 1.3F));
    public static final EntityType<net.minecraft.world.entity.monster.Witch> WITCH = register("witch",
            Builder.<net.minecraft.world.entity.monster.Witch>of(net.minecraft.world.entity.monster.Witch::new, MobCategory.MONSTER).sized(0.6F, 1.95F));
    public static final EntityType<net.minecraft.world.entity.animal.Sheep> SHEEP = register("sheep",
            Builder.<net.minecraft.world.entity.animal.Sheep>of(net.minecraft.world.entity.animal.Sheep::new, MobCategory.CREATURE).sized(0.9F, 1.3F));
    public static final EntityType<net.minecraft.world.entity.monster.Ravager> RAVAGER = register("ravager",
            Builder.<net.minecraft.world.entity.monster.Ravager>of(net.minecraft.world.entity.monster.Ravager::new, MobCategory.MONSTER).sized(1.95F, 2.2F));
    public static final EntityType<net.minecraft.world.entity.animal.Rabbit> RABBIT = register("rabbit",
            Builder.<net.minecraft.world.entity.animal.Rabbit>of(net.minecraft.world.entity.animal.Rabbit::new, MobCategory.CREATURE).sized(0.4F, 0.5F));
    public static final EntityType<net.minecraft.world.entity.monster.Drowned> DROWNED = register("drowned",
            Builder.<net.minecraft.world.entity.monster.Drowned>of(net.minecraft.world.entity.monster.Drowned::new, MobCategory.MONSTER).sized(0.6F, 1.95F));
    public static final EntityType<net.minecraft.world.entity.animal.Cod> COD = register("cod",
            Builder.<net.minecraft.world.entity.animal.Cod>of(net.minecraft.world.entity.animal.Cod::new, MobCategory.WATER_AMBIENT).sized(0.5F, 0.3F));
    public static final EntityType<net.minecraft.world.entity.animal.Turtle> TURTLE = register("turtle",
            Builder.<net.minecraft.world.entity.animal.Turtle>of(net.minecraft.world.entity.animal.Turtle::new, MobCategory.CREATURE).sized(1.2F, 0.4F));
    public static final EntityType<net.minecraft.world.entity.animal.Squid> SQUID = register("squid",
            Builder.<net.minecraft.world.entity.animal.Squid>of(net.minecraft.world.entity.animal.Squid::new, MobCategory.WATER_CREATURE).sized(0.8F, 0.8F));
    public static final EntityType<net.minecraft.world.entity.monster.Phantom> PHANTOM = register("phantom",
            Builder.<net.minecraft.world.entity.monster.Phantom>of(net.minecraft.world.entity.monster.Phantom::new, MobCategory.MONSTER).sized(0.9F, 0.5F));

    private final EntityFactory<T> factory;
    private final MobCategory category;
    private final EntityDimensions dimensions;
    private final boolean serialize;
    private final boolean summon;
    private final boolean fireImmune;
    private final int clientTrackingRange;
    private final int updateInterval;
    private String descriptionId;
    private Component description;

    public EntityType(EntityFactory<T> factory, MobCategory category, boolean serialize, boolean summon, boolean fireImmune,
                      EntityDimensions dimensions, int clientTrackingRange, int updateInterval) {
        this.factory = factory;
        this.category = category;
        this.serialize = serialize;
        this.summon = summon;
        this.fireImmune = fireImmune;
        this.dimensions = dimensions;
        this.clientTrackingRange = clientTrackingRange;
        this.updateInterval = updateInterval;
    }

    private static <T extends Entity> EntityType<T> register(String name, Builder<T> builder) {
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, ResourceLocation.withDefaultNamespace(name), builder.build(name));
    }

    public static ResourceLocation getKey(EntityType<?> type) { return BuiltInRegistries.ENTITY_TYPE.getKey(type); }

    public static Optional<EntityType<?>> byString(String id) {
        ResourceLocation key = ResourceLocation.tryParse(id);
        if (key == null || !BuiltInRegistries.ENTITY_TYPE.containsKey(key)) return Optional.empty();
        return Optional.ofNullable(BuiltInRegistries.ENTITY_TYPE.get(key));
    }

    public static Optional<EntityType<?>> by(CompoundTag tag) { return byString(tag.getString("id")); }

    public static Optional<Entity> create(CompoundTag tag, Level level) {
        // An id that names no registered type gives an empty result silently here, unlike
        // Minecraft, which also logs a warning that the entity was skipped.
        return by(tag).map(type -> type.create(level)).map(entity -> { entity.load(tag); return entity; });
    }

    /** Makes the entity saved in the tag (and its passengers), passing each through the function. */
    public static Entity loadEntityRecursive(CompoundTag tag, Level level, Function<Entity, Entity> onLoad) {
        // An exception thrown while making or loading an entity propagates out of this stub,
        // unlike Minecraft, which logs it and treats that entity as absent.
        return create(tag, level).map(onLoad).map(entity -> {
            if (tag.contains("Passengers", Tag.TAG_LIST)) {
                ListTag list = tag.getList("Passengers", Tag.TAG_COMPOUND);
                for (int i = 0; i < list.size(); i++) {
                    Entity passenger = loadEntityRecursive(list.getCompound(i), level, onLoad);
                    if (passenger != null) passenger.startRiding(entity, true);
                }
            }
            return entity;
        }).orElse(null);
    }

    public T create(Level level) {
        // No feature-flag check is made here, unlike Minecraft, which returns null when the type
        // is not enabled in the level's features.
        if (factory == null) return null;
        return factory.create(this, level);
    }

    /**
     * This stub applies only the block-centred position, a random yaw in 0 to 360 and the
     * consumer, ignoring spawnType, alignPosition and invertY, unlike Minecraft, which uses the
     * flags to offset the height from nearby collision shapes and, for a mob, sets head and body
     * rotation, runs its spawn setup and plays its ambient sound.
     */
    public T create(ServerLevel level, java.util.function.Consumer<T> config, BlockPos pos, MobSpawnType spawnType, boolean alignPosition, boolean invertY) {
        T entity = create(level);
        if (entity == null) return null;
        entity.moveTo(pos.getX() + 0.5D, pos.getY(), pos.getZ() + 0.5D, level.getRandom().nextFloat() * 360.0F, 0.0F);
        if (config != null) config.accept(entity);
        return entity;
    }

    public T spawn(ServerLevel level, BlockPos pos, MobSpawnType spawnType) {
        T entity = create(level, null, pos, spawnType, false, false);
        if (entity != null) level.addFreshEntity(entity);
        return entity;
    }

    public boolean is(TagKey<EntityType<?>> tag) { return BuiltInRegistries.ENTITY_TYPE.wrapAsHolder(this).is(tag); }
    public boolean is(Holder<EntityType<?>> holder) { return holder.value() == this; }
    public MobCategory getCategory() { return category; }
    public EntityDimensions getDimensions() { return dimensions; }
    public float getWidth() { return dimensions.width(); }
    public float getHeight() { return dimensions.height(); }
    public boolean canSerialize() { return serialize; }
    public boolean fireImmune() { return fireImmune; }
    public int clientTrackingRange() { return clientTrackingRange; }
    public int updateInterval() { return updateInterval; }

    public String getDescriptionId() {
        if (descriptionId == null) {
            ResourceLocation key = getKey(this);
            descriptionId = key == null ? "entity.unregistered" : "entity." + key.getNamespace() + "." + key.getPath().replace('/', '.');
        }
        return descriptionId;
    }

    public Component getDescription() {
        if (description == null) description = Component.translatable(getDescriptionId());
        return description;
    }

    public String toShortString() { ResourceLocation key = getKey(this); return key == null ? "?" : key.getPath(); }

    @Override public String toString() { return getDescriptionId(); }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }

    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private final MobCategory category;
        private boolean serialize = true;
        private boolean summon = true;
        private boolean fireImmune;
        private EntityDimensions dimensions = EntityDimensions.scalable(0.6F, 1.8F);
        private int clientTrackingRange = 5;
        private int updateInterval = 3;

        private Builder(EntityFactory<T> factory, MobCategory category) {
            this.factory = factory;
            this.category = category;
        }

        public static <T extends Entity> Builder<T> of(EntityFactory<T> factory, MobCategory category) { return new Builder<>(factory, category); }

        public static <T extends Entity> Builder<T> createNothing(MobCategory category) { return new Builder<>(null, category); }

        public Builder<T> sized(float width, float height) { dimensions = EntityDimensions.scalable(width, height); return this; }
        public Builder<T> eyeHeight(float eyeHeight) { dimensions = dimensions.withEyeHeight(eyeHeight); return this; }
        public Builder<T> noSummon() { summon = false; return this; }
        public Builder<T> noSave() { serialize = false; return this; }
        public Builder<T> fireImmune() { fireImmune = true; return this; }
        public Builder<T> clientTrackingRange(int range) { clientTrackingRange = range; return this; }
        public Builder<T> updateInterval(int interval) { updateInterval = interval; return this; }

        public EntityType<T> build(String id) {
            return new EntityType<>(factory, category, serialize, summon, fireImmune, dimensions, clientTrackingRange, updateInterval);
        }
    }
}
