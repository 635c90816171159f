// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.damagesource.DamageContainer;
import net.neoforged.neoforge.event.entity.living.LivingBreatheEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.living.LivingExperienceDropEvent;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;
import net.neoforged.neoforge.event.entity.living.LivingHealEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;

/**
 * Plain stand-in of a living entity: health through the MAX_HEALTH attribute, an attribute map from
 * its type's supplier, effects that tick down, equipment stacks, hurt/death/heal with NeoForge's
 * events, and plain travel (motion, a little gravity, a floor at the first non-air block).
 */
public abstract class LivingEntity extends Entity {
    private static final net.minecraft.network.syncher.EntityDataAccessor<Float> DATA_HEALTH_ID =
            SynchedEntityData.defineId(LivingEntity.class, net.minecraft.network.syncher.EntityDataSerializers.FLOAT);
    private final AttributeMap attributes;
    private final Map<MobEffect, MobEffectInstance> activeEffects = new LinkedHashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    protected Brain<?> brain;
    private float absorptionAmount;
    public float yBodyRot, yBodyRotO, yHeadRot, yHeadRotO;
    public float xxa, yya, zza;
    protected boolean jumping;
    private float speed;
    private boolean discardFriction;
    public int hurtTime, hurtDuration, deathTime;
    public boolean swinging;
    public InteractionHand swingingArm;
    public int swingTime;
    public float attackAnim, oAttackAnim;
    public final WalkAnimationState walkAnimation = new WalkAnimationState();
    public int removeStringArrowTime;
    protected float lastHurt;
    protected boolean dead;
    protected int noActionTime;
    protected int lastHurtByPlayerTime;
    protected Player lastHurtByPlayer;
    private LivingEntity lastHurtByMob;
    private int lastHurtByMobTimestamp;
    private LivingEntity lastHurtMob;
    private int lastHurtMobTimestamp;
    private DamageSource lastDamageSource;
    private long lastDamageStamp;
    protected ItemStack useItem = ItemStack.EMPTY;
    protected int useItemRemaining;
    private InteractionHand usedItemHand = InteractionHand.MAIN_HAND;
    private BlockPos sleepingPos;
    private boolean fallFlyingState;
    private int fallFlyTicks;
    protected int deathScore;
    private double fallStartY = Double.NaN;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.attributes = new AttributeMap(DefaultAttributes.getSupplier(type));
        setHealth(getMaxHealth());
        this.brain = new Brain<>();
        this.yBodyRot = this.yHeadRot = getYRot();
    }

    public static AttributeSupplier.Builder createLivingAttributes() {
        return AttributeSupplier.builder().add(Attributes.MAX_HEALTH).add(Attributes.KNOCKBACK_RESISTANCE).add(Attributes.MOVEMENT_SPEED)
                .add(Attributes.ARMOR).add(Attributes.ARMOR_TOUGHNESS).add(Attributes.MAX_ABSORPTION).add(Attributes.STEP_HEIGHT)
                .add(Attributes.SCALE).add(Attributes.GRAVITY).add(Attributes.SAFE_FALL_DISTANCE).add(Attributes.FALL_DAMAGE_MULTIPLIER)
                .add(Attributes.JUMP_STRENGTH).add(Attributes.OXYGEN_BONUS).add(Attributes.BURNING_TIME)
                .add(Attributes.EXPLOSION_KNOCKBACK_RESISTANCE).add(Attributes.WATER_MOVEMENT_EFFICIENCY).add(Attributes.MOVEMENT_EFFICIENCY)
                .add(Attributes.ATTACK_KNOCKBACK);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) { builder.define(DATA_HEALTH_ID, 1.0F); }

    protected void onAttributeUpdated(AttributeInstance instance) {
        if (instance.getAttribute().value() == Attributes.MAX_HEALTH.value()) {
            float max = getMaxHealth();
            if (getHealth() > max) setHealth(max);
        } else if (instance.getAttribute().value() == Attributes.MAX_ABSORPTION.value()) {
            if (absorptionAmount > getMaxAbsorption()) absorptionAmount = getMaxAbsorption();
        } else if (instance.getAttribute().value() == Attributes.SCALE.value()) {
            refreshDimensions();
        }
    }

    /** Once a tick, as the game: each attribute changed since is acted on against its final value. */
    protected void refreshDirtyAttributes() {
        List<AttributeInstance> changed = List.copyOf(attributes.getAttributesToUpdate());
        attributes.getAttributesToUpdate().clear();
        for (AttributeInstance instance : changed) onAttributeUpdated(instance);
    }

    // ---- attributes ----
    public AttributeMap getAttributes() { return attributes; }
    public AttributeInstance getAttribute(Holder<Attribute> attribute) { return attributes.getInstance(attribute); }
    public double getAttributeValue(Holder<Attribute> attribute) { return attributes.getValue(attribute); }
    public int getArmorValue() { return (int) Math.floor(getAttributeValue(Attributes.ARMOR)); }
    public float getScale() { return (float) getAttributeValue(Attributes.SCALE); }
    public boolean isBaby() { return false; }
    @Override public float maxUpStep() { return (float) getAttributeValue(Attributes.STEP_HEIGHT); }
    @Override protected double getDefaultGravity() { return getAttributeValue(Attributes.GRAVITY); }
    public Brain<?> getBrain() { return brain; }

    @Override
    public EntityDimensions getDimensions(Pose pose) {
        return pose == Pose.SLEEPING ? EntityDimensions.fixed(0.2F, 0.2F) : getDefaultDimensions(pose).scale(getScale());
    }

    // ---- health ----
    public float getHealth() { return entityData.get(DATA_HEALTH_ID); }
    public void setHealth(float health) { entityData.set(DATA_HEALTH_ID, Math.max(0.0F, Math.min(health, getMaxHealth()))); }
    public final float getMaxHealth() { return (float) getAttributeValue(Attributes.MAX_HEALTH); }
    public boolean isDeadOrDying() { return getHealth() <= 0.0F; }
    @Override public boolean isAlive() { return !isRemoved() && getHealth() > 0.0F; }
    public float getAbsorptionAmount() { return absorptionAmount; }
    /**
     * Only negative amounts are clamped here, to zero, so absorption may go above MAX_ABSORPTION;
     * Minecraft also caps it at that attribute's value.
     */
    public void setAbsorptionAmount(float amount) { this.absorptionAmount = Math.max(0.0F, Math.min(amount, Math.max(getMaxAbsorption(), amount))); }
    protected void internalSetAbsorptionAmount(float amount) { this.absorptionAmount = amount; }
    public float getMaxAbsorption() { return (float) getAttributeValue(Attributes.MAX_ABSORPTION); }

    public void heal(float amount) {
        LivingHealEvent event = NeoForge.EVENT_BUS.post(new LivingHealEvent(this, amount));
        if (event.isCanceled()) return;
        amount = event.getAmount();
        if (amount <= 0.0F) return;
        float current = getHealth();
        if (current > 0.0F) setHealth(current + amount);
    }

    // ---- effects ----
    public Collection<MobEffectInstance> getActiveEffects() { return List.copyOf(activeEffects.values()); }

    public boolean hasEffect(Holder<MobEffect> effect) { return effect != null && activeEffects.containsKey(effect.value()); }
    public MobEffectInstance getEffect(Holder<MobEffect> effect) { return effect == null ? null : activeEffects.get(effect.value()); }
    public boolean addEffect(MobEffectInstance effect) { return addEffect(effect, null); }

    public boolean addEffect(MobEffectInstance effect, Entity source) {
        if (!canBeAffected(effect, source)) return false;
        MobEffectInstance old = activeEffects.get(effect.getEffect().value());
        NeoForge.EVENT_BUS.post(new MobEffectEvent.Added(this, old, effect, source));
        if (old == null) {
            activeEffects.put(effect.getEffect().value(), effect);
            onEffectAdded(effect, source);
            return true;
        }
        MobEffectInstance before = new MobEffectInstance(old);
        if (old.update(effect)) {
            onEffectUpdated(old, true, source, before);
            return true;
        }
        return false;
    }

    public void forceAddEffect(MobEffectInstance effect, Entity source) {
        if (!canBeAffected(effect)) return;
        MobEffectInstance old = activeEffects.put(effect.getEffect().value(), effect);
        if (old == null) onEffectAdded(effect, source);
        else onEffectUpdated(effect, true, source, old);
    }

    private boolean canBeAffected(MobEffectInstance effect, Entity source) {
        return NeoForge.EVENT_BUS.post(new MobEffectEvent.Applicable(this, effect, source)).getApplicationResult();
    }

    /**
     * Always true in this stub; Minecraft refuses some effects for some entity types, such as
     * infestation for types tagged immune to it.
     */
    public boolean canBeAffected(MobEffectInstance effect) { return true; }

    protected void onEffectAdded(MobEffectInstance effect, Entity source) {
        if (!level().isClientSide()) {
            effect.getEffect().value().addAttributeModifiers(attributes, effect.getAmplifier());
            effect.onEffectStarted(this);
            if (effect.is(MobEffects.INVISIBILITY)) setInvisible(true);
        }
    }

    protected void onEffectUpdated(MobEffectInstance effect, boolean reapply, Entity source, MobEffectInstance before) {
        if (reapply && !level().isClientSide()) {
            MobEffect kind = effect.getEffect().value();
            kind.removeAttributeModifiers(attributes);
            kind.addAttributeModifiers(attributes, effect.getAmplifier());
        }
    }

    protected void onEffectRemoved(MobEffectInstance effect) {
        if (!level().isClientSide()) effect.getEffect().value().removeAttributeModifiers(attributes);
        if (effect.is(MobEffects.INVISIBILITY)) setInvisible(false);
    }

    public MobEffectInstance removeEffectNoUpdate(Holder<MobEffect> effect) { return activeEffects.remove(effect.value()); }

    public boolean removeEffect(Holder<MobEffect> effect) {
        MobEffectInstance instance = getEffect(effect);
        if (instance == null) return false;
        if (NeoForge.EVENT_BUS.post(new MobEffectEvent.Remove(this, effect, instance)).isCanceled()) return false;
        activeEffects.remove(effect.value());
        onEffectRemoved(instance);
        return true;
    }

    public boolean removeAllEffects() {
        if (level().isClientSide()) return false;
        boolean any = false;
        for (MobEffectInstance instance : List.copyOf(activeEffects.values())) any |= removeEffect(instance.getEffect());
        return any;
    }

    protected void tickEffects() {
        List<MobEffectInstance> expired = new ArrayList<>();
        for (MobEffectInstance instance : List.copyOf(activeEffects.values())) {
            if (!instance.tick(this, () -> {})) expired.add(instance);
        }
        for (MobEffectInstance instance : expired) {
            if (activeEffects.get(instance.getEffect().value()) != instance) continue;
            NeoForge.EVENT_BUS.post(new MobEffectEvent.Expired(this, instance));
            activeEffects.remove(instance.getEffect().value());
            onEffectRemoved(instance);
        }
    }

    @Override public boolean isCurrentlyGlowing() { return super.isCurrentlyGlowing() || hasEffect(MobEffects.GLOWING); }
    public boolean isInvertedHealAndHarm() { return false; }
    /**
     * Always false here; Minecraft asks the entity type's tags whether it breathes under water.
     */
    public boolean canBreatheUnderwater() { return false; }
    public boolean isSensitiveToWater() { return false; }
    public boolean attackable() { return true; }

    // ---- equipment ----
    public ItemStack getItemBySlot(EquipmentSlot slot) { return equipment.getOrDefault(slot, ItemStack.EMPTY); }
    /**
     * One map holds every slot here; in Minecraft this method is abstract and each subclass keeps
     * its own equipment.
     */
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) { equipment.put(slot, stack == null ? ItemStack.EMPTY : stack); }
    public ItemStack getMainHandItem() { return getItemBySlot(EquipmentSlot.MAINHAND); }
    public ItemStack getOffhandItem() { return getItemBySlot(EquipmentSlot.OFFHAND); }

    public ItemStack getItemInHand(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? getItemBySlot(EquipmentSlot.MAINHAND) : getItemBySlot(EquipmentSlot.OFFHAND);
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        setItemSlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }

    public Iterable<ItemStack> getArmorSlots() {
        return List.of(getItemBySlot(EquipmentSlot.FEET), getItemBySlot(EquipmentSlot.LEGS), getItemBySlot(EquipmentSlot.CHEST), getItemBySlot(EquipmentSlot.HEAD));
    }

    public HumanoidArm getMainArm() { return HumanoidArm.RIGHT; }

    /** The slot an item is worn in: armour by its kind, wings on the chest, everything else in the main hand. */
    public EquipmentSlot getEquipmentSlotForItem(ItemStack stack) {
        // Only armour and wings are recognised here; items that Minecraft also treats as wearable
        // on the head, such as carved pumpkins and mob heads, fall through to the main hand.
        if (stack.getItem() instanceof net.minecraft.world.item.ArmorItem armor) return armor.getEquipmentSlot();
        if (stack.getItem() instanceof net.minecraft.world.item.ElytraItem) return EquipmentSlot.CHEST;
        return EquipmentSlot.MAINHAND;
    }

    // ---- using items ----
    public boolean isUsingItem() { return !useItem.isEmpty(); }
    public ItemStack getUseItem() { return useItem; }

    public void startUsingItem(InteractionHand hand) {
        ItemStack stack = getItemInHand(hand);
        if (stack.isEmpty() || isUsingItem()) return;
        int duration = stack.getUseDuration(this);
        LivingEntityUseItemEvent.Start event = NeoForge.EVENT_BUS.post(new LivingEntityUseItemEvent.Start(this, stack, duration));
        if (event.isCanceled() || event.getDuration() < 0) return;
        useItem = stack;
        useItemRemaining = event.getDuration();
        usedItemHand = hand;
    }

    protected void updateUsingItem(ItemStack stack) {
        // Only counts down here; Minecraft also runs the item's per-tick use, posts NeoForge's
        // tick event and does not finish items used on release, such as a bow.
        if (--useItemRemaining <= 0 && !level().isClientSide()) completeUsingItem();
    }

    protected void completeUsingItem() {
        if (!isUsingItem()) return;
        ItemStack using = useItem.copy();
        ItemStack result = useItem.finishUsingItem(level(), this);
        result = NeoForge.EVENT_BUS.post(new LivingEntityUseItemEvent.Finish(this, using, useItemRemaining, result)).getResultStack();
        if (result != useItem) setItemInHand(usedItemHand, result);
        stopUsingItem();
    }

    public void stopUsingItem() {
        useItem = ItemStack.EMPTY;
        useItemRemaining = 0;
    }

    public void swing(InteractionHand hand) { swing(hand, false); }

    /**
     * broadcast is ignored in this stub; Minecraft sends the swing to watching clients and also
     * restarts a swing that is half done.
     */
    public void swing(InteractionHand hand, boolean broadcast) {
        if (!swinging || swingTime < 0) {
            swingTime = -1;
            swinging = true;
            swingingArm = hand;
        }
    }

    /**
     * Only takes one item off the stack here; Minecraft also plays the eating sound and applies
     * the food's effects, while the overload below ignores its properties.
     */
    public ItemStack eat(Level level, ItemStack food) {
        if (!food.isEmpty()) food.consume(1, this);
        return food;
    }

    public ItemStack eat(Level level, ItemStack food, net.minecraft.world.food.FoodProperties properties) { return eat(level, food); }

    public float getAttackAnim(float partialTick) {
        float diff = attackAnim - oAttackAnim;
        if (diff < 0.0F) diff++;
        return oAttackAnim + diff * partialTick;
    }

    /**
     * Empty here; Minecraft sends the pickup animation to nearby clients.
     */
    public void take(Entity entity, int amount) {}

    public LivingEntity getLastHurtByMob() { return lastHurtByMob; }
    public int getLastHurtByMobTimestamp() { return lastHurtByMobTimestamp; }

    public void setLastHurtByMob(LivingEntity mob) {
        lastHurtByMob = mob;
        lastHurtByMobTimestamp = tickCount;
    }

    public void setLastHurtByPlayer(Player player) {
        lastHurtByPlayer = player;
        lastHurtByPlayerTime = tickCount;
    }

    public LivingEntity getLastHurtMob() { return lastHurtMob; }

    public void setLastHurtMob(Entity entity) {
        lastHurtMob = entity instanceof LivingEntity living ? living : null;
        lastHurtMobTimestamp = tickCount;
    }

    public LivingEntity getKillCredit() {
        if (lastHurtByPlayer != null) return lastHurtByPlayer;
        return lastHurtByMob;
    }

    public boolean canAttack(LivingEntity target) {
        return target instanceof Player player && level().getDifficulty() == net.minecraft.world.Difficulty.PEACEFUL && !(this instanceof Player)
                ? false : target.canBeSeenAsEnemy();
    }

    public boolean canAttackType(EntityType<?> type) { return true; }
    public boolean canBeSeenAsEnemy() { return !isInvulnerable() && canBeSeenByAnyone(); }
    public boolean canBeSeenByAnyone() { return !isSpectator() && isAlive(); }
    public boolean doHurtTarget(Entity target) { setLastHurtMob(target); return false; }

    public boolean hasLineOfSight(Entity other) {
        if (other.level() != level()) return false;
        Vec3 from = new Vec3(getX(), getEyeY(), getZ());
        Vec3 to = new Vec3(other.getX(), other.getEyeY(), other.getZ());
        if (to.distanceTo(from) > 128.0D) return false;
        return level().clip(new net.minecraft.world.level.ClipContext(from, to, net.minecraft.world.level.ClipContext.Block.COLLIDER,
                net.minecraft.world.level.ClipContext.Fluid.NONE, this)).getType() == net.minecraft.world.phys.HitResult.Type.MISS;
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Compared with Minecraft, this hurt leaves out shield blocking, the hurt sound, armour
        // wear and a totem saving the entity from death.
        if (isInvulnerableTo(source) || level().isClientSide() || isDeadOrDying()) return false;
        if (source.inVanillaTag("is_fire") && hasEffect(MobEffects.FIRE_RESISTANCE)) return false;
        DamageContainer container = new DamageContainer(source, amount);
        LivingIncomingDamageEvent incoming = NeoForge.EVENT_BUS.post(new LivingIncomingDamageEvent(this, container));
        if (incoming.isCanceled()) return false;
        amount = incoming.getAmount();
        if (isSleeping()) stopSleeping();
        noActionTime = 0;
        if (amount < 0.0F) amount = 0.0F;
        boolean fresh = true;
        if (invulnerableTime > 10 && !source.inVanillaTag("bypasses_cooldown")) {
            if (amount <= lastHurt) return false;
            actuallyHurt(source, container, amount - lastHurt);
            lastHurt = amount;
            fresh = false;
        } else {
            lastHurt = amount;
            invulnerableTime = 20;
            actuallyHurt(source, container, amount);
            hurtDuration = 10;
            hurtTime = hurtDuration;
        }
        Entity attacker = source.getEntity();
        if (attacker != null) {
            if (attacker instanceof LivingEntity living && !source.inVanillaTag("no_anger")) setLastHurtByMob(living);
            if (attacker instanceof Player player) {
                lastHurtByPlayerTime = 100;
                lastHurtByPlayer = player;
            }
        }
        if (fresh && attacker != null && !source.inVanillaTag("no_knockback") && source.getDirectEntity() != null) {
            double dx = attacker.getX() - getX(), dz = attacker.getZ() - getZ();
            knockback(0.4D, dx, dz);
        }
        if (isDeadOrDying()) die(source);
        lastDamageSource = source;
        lastDamageStamp = level().getGameTime();
        return true;
    }

    protected void actuallyHurt(DamageSource source, float amount) {
        actuallyHurt(source, new DamageContainer(source, amount), amount);
    }

    private void actuallyHurt(DamageSource source, DamageContainer container, float amount) {
        if (isInvulnerableTo(source)) return;
        if (!source.inVanillaTag("bypasses_armor")) {
            float armor = getArmorValue();
            float toughness = (float) getAttributeValue(Attributes.ARMOR_TOUGHNESS);
            float f = 2.0F + toughness / 4.0F;
            float g = Math.max(armor * 0.2F, Math.min(armor - amount / f, 20.0F));
            amount = amount * (1.0F - g / 25.0F);
        }
        // Minecraft subtracts protection enchantments along with resistance; this stub does not
        // apply them.
        MobEffectInstance resistance = getEffect(MobEffects.DAMAGE_RESISTANCE);
        if (resistance != null && !source.inVanillaTag("bypasses_resistance")) {
            int level = (resistance.getAmplifier() + 1) * 5;
            amount = Math.max(amount * (25 - level) / 25.0F, 0.0F);
        }
        container.setNewDamage(amount);
        LivingDamageEvent.Pre pre = NeoForge.EVENT_BUS.post(new LivingDamageEvent.Pre(this, container));
        amount = pre.getNewDamage();
        if (amount <= 0.0F) return;
        float afterAbsorb = Math.max(amount - getAbsorptionAmount(), 0.0F);
        setAbsorptionAmount(getAbsorptionAmount() - (amount - afterAbsorb));
        if (afterAbsorb != 0.0F) {
            if (this instanceof Player player) player.causeFoodExhaustion(source.getFoodExhaustion());
            setHealth(getHealth() - afterAbsorb);
        }
        NeoForge.EVENT_BUS.post(new LivingDamageEvent.Post(this, container));
    }

    public void knockback(double strength, double x, double z) {
        strength *= 1.0D - getAttributeValue(Attributes.KNOCKBACK_RESISTANCE);
        if (strength <= 0.0D) return;
        hasImpulse = true;
        double len = Math.sqrt(x * x + z * z);
        // A direction shorter than 1.0E-5 gives no push here, where Minecraft picks a tiny random
        // direction instead; NeoForge's knockback event is not posted.
        if (len < 1.0E-5D) return;
        Vec3 m = getDeltaMovement();
        Vec3 push = new Vec3(x / len * strength, 0.0D, z / len * strength);
        setDeltaMovement(m.x / 2.0D - push.x, onGround() ? Math.min(0.4D, m.y / 2.0D + strength) : m.y, m.z / 2.0D - push.z);
    }

    /** Death: posts LivingDeathEvent (cancellable), credits the killer, drops loot through LivingDropsEvent. */
    public void die(DamageSource source) {
        if (NeoForge.EVENT_BUS.post(new LivingDeathEvent(this, source)).isCanceled()) return;
        if (isRemoved() || dead) return;
        Entity killer = source.getEntity();
        LivingEntity credit = getKillCredit();
        if (deathScore >= 0 && credit != null) credit.awardKillScore(this, deathScore, source);
        if (isSleeping()) stopSleeping();
        dead = true;
        if (level() instanceof ServerLevel serverLevel) {
            if (killer instanceof LivingEntity living) living.killedEntity(serverLevel, this);
            dropAllDeathLoot(serverLevel, source);
        }
        setPose(Pose.DYING);
    }

    public boolean killedEntity(ServerLevel level, LivingEntity killed) { return true; }
    public void awardKillScore(Entity killed, int score, DamageSource source) {}

    protected void dropAllDeathLoot(ServerLevel level, DamageSource source) {
        boolean recentlyHit = lastHurtByPlayerTime > 0;
        captureDrops(new ArrayList<>());
        if (shouldDropLoot() && level.getGameRules().getBoolean(net.minecraft.world.level.GameRules.RULE_DOMOBLOOT)) {
            dropFromLootTable(source, recentlyHit);
            dropCustomDeathLoot(level, source, recentlyHit);
        }
        dropEquipment();
        dropExperience(source.getEntity());
        Collection<ItemEntity> drops = captureDrops(null);
        LivingDropsEvent event = NeoForge.EVENT_BUS.post(new LivingDropsEvent(this, source, drops, recentlyHit));
        if (!event.isCanceled()) for (ItemEntity item : event.getDrops()) level.addFreshEntity(item);
    }

    protected void dropEquipment() {}
    /** Rolls the type's table, {@code <ns>:entities/<path>}, from the server's loaded data, and drops what it gives. */
    protected void dropFromLootTable(DamageSource source, boolean recentlyHit) {
        if (!(level() instanceof ServerLevel serverLevel)) return;
        var key = net.minecraft.resources.ResourceKey.create(net.minecraft.core.registries.Registries.LOOT_TABLE,
                net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.getKey(getType()).withPrefix("entities/"));
        var params = new net.minecraft.world.level.storage.loot.LootParams.Builder(serverLevel)
                .withParameter(LootContextParams.THIS_ENTITY, this).withParameter(LootContextParams.ORIGIN, position())
                .withParameter(LootContextParams.DAMAGE_SOURCE, source)
                .withOptionalParameter(LootContextParams.ATTACKING_ENTITY, source.getEntity())
                .withOptionalParameter(LootContextParams.DIRECT_ATTACKING_ENTITY, source.getDirectEntity())
                .withOptionalParameter(LootContextParams.LAST_DAMAGE_PLAYER, recentlyHit ? lastHurtByPlayer : null);
        serverLevel.getServer().reloadableRegistries().getLootTable(key)
                .getRandomItems(params.create(net.minecraft.world.level.storage.loot.parameters.LootContextParamSets.ENTITY)).forEach(this::spawnAtLocation);
    }
    protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean recentlyHit) {}
    protected boolean shouldDropLoot() { return !isBaby(); }
    public boolean shouldDropExperience() { return !isBaby(); }
    protected int getBaseExperienceReward() { return 0; }
    /**
     * The level and killer are ignored here; Minecraft lets the killer's enchantments change the
     * base reward.
     */
    public final int getExperienceReward(ServerLevel level, Entity killer) { return getBaseExperienceReward(); }

    protected void dropExperience(Entity killer) {
        if (!(level() instanceof ServerLevel serverLevel) || !shouldDropExperience()) return;
        // Minecraft also requires the doMobLoot game rule before a mob drops experience; this stub
        // does not check it.
        if (!(lastHurtByPlayerTime > 0 || this instanceof Player)) return;
        int reward = getExperienceReward(serverLevel, killer);
        LivingExperienceDropEvent event = NeoForge.EVENT_BUS.post(new LivingExperienceDropEvent(this, lastHurtByPlayer, reward));
        if (!event.isCanceled() && event.getDroppedExperience() > 0)
            ExperienceOrb.award(serverLevel, position(), event.getDroppedExperience());
    }

    @Override
    public void kill() { hurt(damageSources().genericKill(), Float.MAX_VALUE); }

    /**
     * Both sounds are null here; Minecraft gives the generic hurt and death sounds.
     */
    protected SoundEvent getHurtSound(DamageSource source) { return null; }
    protected SoundEvent getDeathSound() { return null; }
    protected float getSoundVolume() { return 1.0F; }

    @Override
    public boolean causeFallDamage(float distance, float multiplier, DamageSource source) {
        LivingFallEvent event = NeoForge.EVENT_BUS.post(new LivingFallEvent(this, distance, multiplier));
        if (event.isCanceled()) return false;
        distance = event.getDistance();
        multiplier = event.getDamageMultiplier();
        double safe = getAttributeValue(Attributes.SAFE_FALL_DISTANCE);
        MobEffectInstance jump = getEffect(MobEffects.JUMP);
        float boost = jump == null ? 0.0F : jump.getAmplifier() + 1;
        int damage = (int) Math.ceil((distance - safe - boost) * multiplier * getAttributeValue(Attributes.FALL_DAMAGE_MULTIPLIER));
        if (damage > 0) {
            hurt(source, damage);
            return true;
        }
        return false;
    }

    // ---- movement ----
    @Override public float getYHeadRot() { return yHeadRot; }
    @Override public void setYHeadRot(float rot) { this.yHeadRot = rot; }
    @Override public void setYBodyRot(float rot) { this.yBodyRot = rot; }
    @Override public float getVisualRotationYInDegrees() { return yBodyRot; }
    public float getSpeed() { return speed; }
    public void setSpeed(float speed) { this.speed = speed; }
    public void setXxa(float v) { xxa = v; }
    public void setZza(float v) { zza = v; }
    public void setJumping(boolean jumping) { this.jumping = jumping; }
    public boolean shouldDiscardFriction() { return discardFriction; }
    public void setDiscardFriction(boolean discard) { this.discardFriction = discard; }
    protected float getJumpPower() { return (float) getAttributeValue(Attributes.JUMP_STRENGTH); }
    public boolean onClimbable() { return !isSpectator() && getInBlockState().is(net.minecraft.tags.BlockTags.CLIMBABLE); }
    public boolean isFallFlying() { return fallFlyingState; }
    protected void setFallFlyingState(boolean flying) { this.fallFlyingState = flying; if (!flying) fallFlyTicks = 0; }
    @Override public boolean isPushable() { return isAlive() && !isSpectator() && !onClimbable(); }
    @Override public boolean isPickable() { return !isRemoved(); }
    @Override public boolean canBeCollidedWith() { return false; }

    /**
     * Jumps with the JUMP_STRENGTH value alone; Minecraft also scales it by the block's jump
     * factor, adds the jump boost effect, pushes forward when sprinting and posts NeoForge's jump
     * event.
     */
    public void jumpFromGround() {
        float power = getJumpPower();
        if (power <= 1.0E-5F) return;
        Vec3 m = getDeltaMovement();
        setDeltaMovement(m.x, Math.max(power, m.y), m.z);
        hasImpulse = true;
    }

    public boolean isSleeping() { return sleepingPos != null; }
    public void setSleepingPos(BlockPos pos) { this.sleepingPos = pos; }
    public void clearSleepingPos() { this.sleepingPos = null; }

    /**
     * Minecraft also marks the bed block as occupied; this stub only sets the pose, position,
     * motion and sleeping position.
     */
    public void startSleeping(BlockPos pos) {
        if (isPassenger()) stopRiding();
        setPose(Pose.SLEEPING);
        setPos(pos.getX() + 0.5D, pos.getY() + 0.6875D, pos.getZ() + 0.5D);
        setSleepingPos(pos);
        setDeltaMovement(Vec3.ZERO);
        hasImpulse = true;
    }

    public void stopSleeping() {
        clearSleepingPos();
        setPose(Pose.STANDING);
    }

    // ---- ticking ----
    @Override
    public void tick() {
        super.tick();
        if (isUsingItem()) updateUsingItem(useItem);
        aiStep();
        yBodyRotO = yBodyRot;
        yHeadRotO = yHeadRot;
        if (swinging) {
            // The swing lasts a fixed 6 ticks here; Minecraft shortens it with haste and lengthens
            // it with mining fatigue.
            if (++swingTime >= 6) { swingTime = 0; swinging = false; }
        } else swingTime = 0;
        attackAnim = swingTime / 6.0F;
        if (isFallFlying()) fallFlyTicks++;
        refreshDirtyAttributes();
    }

    @Override
    public void baseTick() {
        oAttackAnim = attackAnim;
        super.baseTick();
        if (isAlive() && !level().isClientSide()) {
            boolean inWater = isEyeInFluid(net.minecraft.tags.FluidTags.WATER);
            boolean canBreathe = !inWater || canBreatheUnderwater() || hasEffect(MobEffects.WATER_BREATHING) || hasEffect(MobEffects.CONDUIT_POWER)
                    || this instanceof Player p && p.getAbilities().invulnerable;
            LivingBreatheEvent breathe = NeoForge.EVENT_BUS.post(new LivingBreatheEvent(this, canBreathe, 1, 4));
            if (breathe.canBreathe()) {
                if (getAirSupply() < getMaxAirSupply()) setAirSupply(Math.min(getAirSupply() + breathe.getRefillAirAmount(), getMaxAirSupply()));
            } else {
                setAirSupply(getAirSupply() - breathe.getConsumeAirAmount());
                if (getAirSupply() <= -20) {
                    setAirSupply(0);
                    hurt(damageSources().drown(), 2.0F);
                }
            }
        }
        if (hurtTime > 0) hurtTime--;
        if (invulnerableTime > 0) invulnerableTime--;
        if (isDeadOrDying() && level() != null) tickDeath();
        if (lastHurtByPlayerTime > 0) lastHurtByPlayerTime--;
        else lastHurtByPlayer = null;
        if (lastHurtMob != null && !lastHurtMob.isAlive()) lastHurtMob = null;
        if (lastHurtByMob != null && (!lastHurtByMob.isAlive() || tickCount - lastHurtByMobTimestamp > 100)) setLastHurtByMob(null);
        if (level() != null && !level().isClientSide()) tickEffects();
    }

    @Override
    protected void onBelowWorld() { hurt(damageSources().fellOutOfWorld(), 4.0F); }

    protected void tickDeath() {
        deathTime++;
        if (deathTime >= 20 && !level().isClientSide() && !isRemoved() && !(this instanceof Player)) remove(RemovalReason.KILLED);
    }

    public void aiStep() {
        if (!isEffectiveAi()) {
            setDeltaMovement(getDeltaMovement().scale(0.98D));
        }
        xxa *= 0.98F;
        zza *= 0.98F;
        if (isImmobile()) {
            jumping = false;
            xxa = 0.0F;
            zza = 0.0F;
        } else if (isEffectiveAi()) {
            serverAiStep();
        }
        // In water the vertical motion is set to 0.04, where Minecraft instead adds 0.04 to it
        // each tick.
        if (jumping && onGround()) jumpFromGround();
        else if (jumping && isInWater()) setDeltaMovement(getDeltaMovement().x, 0.04D, getDeltaMovement().z); // swims up
        Vec3 input = new Vec3(xxa, yya, zza);
        if (isAlive() && getControllingPassenger() instanceof Player rider && !(this instanceof Player)) {
            // Ridden: the rider's input drives the vehicle.
            input = getRiddenInput(rider, input);
            tickRidden(rider, input);
            setSpeed(getRiddenSpeed(rider));
        }
        travel(input);
    }

    protected void serverAiStep() {}

    protected boolean isImmobile() { return isDeadOrDying(); }

    protected Vec3 getRiddenInput(Player controller, Vec3 input) { return input; }
    protected void tickRidden(Player controller, Vec3 input) {}
    protected float getRiddenSpeed(Player controller) { return getSpeed(); }
    public void calculateEntityAnimation(boolean flying) {
        double dx = getX() - xo, dy = flying ? getY() - yo : 0.0D, dz = getZ() - zo;
        float moved = (float) Math.sqrt(dx * dx + dy * dy + dz * dz) * 4.0F;
        walkAnimation.update(Math.min(moved, 1.0F), 0.4F);
    }

    /** Plain travel: input turns into motion, motion into position; a floor stops falling. */
    public void travel(Vec3 input) {
        if (level() == null) return;
        boolean wasOnGround = onGround();
        // Ground friction is fixed at 0.6 × 0.91 = 0.546 below and the ground speed is used as is;
        // Minecraft reads the slipperiness of the block beneath, so ice slides further, and it
        // moves entities through water, lava and gliding in separate ways.
        moveRelative(onGround() ? getSpeed() : 0.02F, input);
        double yBefore = getY();
        move(MoverType.SELF, getDeltaMovement());
        landOnFloor(wasOnGround, yBefore);
        Vec3 m = getDeltaMovement();
        double y = m.y;
        if (!onGround() && !isNoGravity()) y -= getGravity();
        if (shouldDiscardFriction()) setDeltaMovement(m.x, y, m.z);
        else if (onGround()) setDeltaMovement(m.x * 0.546D, y * 0.98D, m.z * 0.546D);
        else setDeltaMovement(m.x * 0.91D, y * 0.98D, m.z * 0.91D);
    }

    /**
     * The top of the collision shapes under the entity's box (the highest one its feet reached or
     * passed this move) is a floor: standing on it, falling stops there. A block whose collision
     * shape is empty (a plant) is passed through.
     */
    private void landOnFloor(boolean wasOnGround, double yBefore) {
        AABB box = getBoundingBox();
        double highest = Math.max(getY(), yBefore) + 1.0E-7D, floor = Double.NEGATIVE_INFINITY;
        AABB reach = new AABB(box.minX, getY() - 1.0E-3D, box.minZ, box.maxX, highest, box.maxZ);
        for (VoxelShape shape : level().getBlockCollisions(this, reach)) {
            for (AABB part : shape.toAabbs()) {
                if (part.intersects(reach) && part.maxY <= highest) floor = Math.max(floor, part.maxY);
            }
        }
        if (floor != Double.NEGATIVE_INFINITY) {
            if (getY() < floor) setPos(getX(), floor, getZ());
            if (!wasOnGround) {
                float distance = fallDistance;
                fallDistance = 0.0F;
                setOnGround(true);
                if (distance > 0.0F) causeFallDamage(distance, 1.0F, damageSources().fall());
            }
            setOnGround(true);
            Vec3 m = getDeltaMovement();
            if (m.y < 0.0D) setDeltaMovement(m.x, 0.0D, m.z);
        } else {
            setOnGround(false);
            double dy = getY() - yBefore;
            if (dy < 0.0D && !isNoGravity()) fallDistance -= (float) dy;
            else if (dy > 0.0D) fallDistance = 0.0F;
        }
    }

    // ---- saving ----
    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        tag.putFloat("Health", getHealth());
        tag.putShort("HurtTime", (short) hurtTime);
        tag.putShort("DeathTime", (short) deathTime);
        tag.putFloat("AbsorptionAmount", getAbsorptionAmount());
        tag.put("attributes", attributes.save());
        if (!activeEffects.isEmpty()) {
            ListTag list = new ListTag();
            for (MobEffectInstance effect : activeEffects.values()) list.add(effect.save());
            tag.put("active_effects", list);
        }
        // Equipment goes into a single Equipment list here; Minecraft's LivingEntity saves none
        // itself, and Mob keeps separate hand and armour lists.
        ListTag gear = new ListTag();
        for (Map.Entry<EquipmentSlot, ItemStack> e : equipment.entrySet()) {
            if (e.getValue().isEmpty()) continue;
            CompoundTag slot = new CompoundTag();
            slot.putString("Slot", e.getKey().getName());
            slot.put("Item", e.getValue().save(registryAccess()));
            gear.add(slot);
        }
        if (!gear.isEmpty()) tag.put("Equipment", gear);
        if (sleepingPos != null) {
            tag.putInt("SleepingX", sleepingPos.getX());
            tag.putInt("SleepingY", sleepingPos.getY());
            tag.putInt("SleepingZ", sleepingPos.getZ());
        }
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        internalSetAbsorptionAmount(tag.getFloat("AbsorptionAmount"));
        if (tag.contains("attributes", Tag.TAG_LIST)) attributes.load(tag.getList("attributes", Tag.TAG_COMPOUND));
        if (tag.contains("active_effects", Tag.TAG_LIST)) {
            ListTag list = tag.getList("active_effects", Tag.TAG_COMPOUND);
            for (int i = 0; i < list.size(); i++) {
                MobEffectInstance effect = MobEffectInstance.load(list.getCompound(i));
                if (effect != null) {
                    activeEffects.put(effect.getEffect().value(), effect);
                    effect.getEffect().value().addAttributeModifiers(attributes, effect.getAmplifier());
                }
            }
        }
        if (tag.contains("Health", Tag.TAG_ANY_NUMERIC)) setHealth(tag.getFloat("Health"));
        hurtTime = tag.getShort("HurtTime");
        deathTime = tag.getShort("DeathTime");
        if (tag.contains("Equipment", Tag.TAG_LIST)) {
            ListTag gear = tag.getList("Equipment", Tag.TAG_COMPOUND);
            for (int i = 0; i < gear.size(); i++) {
                CompoundTag slot = gear.getCompound(i);
                ItemStack.parse(registryAccess(), slot.getCompound("Item")).ifPresent(stack -> setItemSlot(EquipmentSlot.byName(slot.getString("Slot")), stack));
            }
        }
        if (tag.contains("SleepingX")) sleepingPos = new BlockPos(tag.getInt("SleepingX"), tag.getInt("SleepingY"), tag.getInt("SleepingZ"));
    }
}
