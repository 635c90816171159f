// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.stats.Stat;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;

/** Plain stand-in of a player: profile, inventory, abilities, food, experience, forced pose, attack. */
public abstract class Player extends LivingEntity {
    public static final EntityDimensions STANDING_DIMENSIONS = EntityDimensions.scalable(0.6F, 1.8F).withEyeHeight(1.62F);
    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    public final net.minecraft.world.inventory.InventoryMenu inventoryMenu = new net.minecraft.world.inventory.InventoryMenu(inventory, true, this);
    public net.minecraft.world.inventory.AbstractContainerMenu containerMenu = inventoryMenu;
    protected FoodData foodData = new FoodData();
    public int experienceLevel;
    public int totalExperience;
    public float experienceProgress;
    /** The hook this player has cast, until it is reeled in. */
    public net.minecraft.world.entity.projectile.FishingHook fishing;
    protected int enchantmentSeed;
    private int sleepCounter;
    private Pose forcedPose;
    protected int attackStrengthTicker;
    private boolean reducedDebugInfo;

    public Player(Level level, BlockPos pos, float yRot, GameProfile gameProfile) {
        super(EntityType.PLAYER, level);
        this.gameProfile = gameProfile;
        setUUID(gameProfile.getId());
        moveTo(pos.getX() + 0.5D, pos.getY(), pos.getZ() + 0.5D, yRot, 0.0F);
    }

    public Player(Level level, GameProfile gameProfile) { this(level, BlockPos.ZERO, 0.0F, gameProfile); }

    public static AttributeSupplier.Builder createAttributes() {
        return LivingEntity.createLivingAttributes().add(Attributes.ATTACK_DAMAGE, 1.0D).add(Attributes.MOVEMENT_SPEED, 0.1F)
                .add(Attributes.ATTACK_SPEED).add(Attributes.LUCK).add(Attributes.BLOCK_INTERACTION_RANGE, 4.5D)
                .add(Attributes.ENTITY_INTERACTION_RANGE, 3.0D).add(Attributes.BLOCK_BREAK_SPEED).add(Attributes.SUBMERGED_MINING_SPEED)
                .add(Attributes.SNEAKING_SPEED).add(Attributes.MINING_EFFICIENCY).add(Attributes.SWEEPING_DAMAGE_RATIO)
                .add(net.neoforged.neoforge.common.NeoForgeMod.SWIM_SPEED).add(net.neoforged.neoforge.common.NeoForgeMod.NAMETAG_DISTANCE);
    }

    @Override
    protected void defineSynchedData(net.minecraft.network.syncher.SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
    }

    @Override
    public boolean killedEntity(net.minecraft.server.level.ServerLevel level, LivingEntity victim) {
        awardStat(net.minecraft.stats.Stats.ENTITY_KILLED.get(victim.getType()));
        return super.killedEntity(level, victim);
    }

    public GameProfile getGameProfile() { return gameProfile; }
    public Inventory getInventory() { return inventory; }
    public Abilities getAbilities() { return abilities; }
    public FoodData getFoodData() { return foodData; }
    @Override public Component getName() { return Component.literal(gameProfile.getName()); }
    @Override public String getScoreboardName() { return gameProfile.getName(); }
    /**
     * Always false in this stub, whereas the game derives a player's spectator state from their
     * game mode. The spectator branches in tick, updatePlayerPose, travel and
     * getBaseExperienceReward therefore never run here.
     */
    @Override public boolean isSpectator() { return false; }
    /**
     * Always false in this stub, whereas the game reports true for a player in creative mode.
     */
    public boolean isCreative() { return false; }
    public boolean isLocalPlayer() { return false; }
    public boolean hasInfiniteMaterials() { return abilities.instabuild; }
    public boolean isHurt() { return getHealth() > 0.0F && getHealth() < getMaxHealth(); }
    public boolean isSecondaryUseActive() { return isShiftKeyDown(); }
    public boolean mayBuild() { return abilities.mayBuild; }
    /**
     * Every part counts as shown in this stub, whereas the game reads the player's skin
     * customisation from synced data.
     */
    public boolean isModelPartShown(PlayerModelPart part) { return true; }
    /**
     * Fixed to the right arm in this stub, whereas the game takes the main arm from the player's
     * synced setting.
     */
    @Override public HumanoidArm getMainArm() { return HumanoidArm.RIGHT; }
    @Override protected EntityDimensions getDefaultDimensions(Pose pose) {
        return switch (pose) {
            case SLEEPING -> EntityDimensions.fixed(0.2F, 0.2F);
            case CROUCHING -> EntityDimensions.scalable(0.6F, 1.5F).withEyeHeight(1.27F);
            case SWIMMING, FALL_FLYING, SPIN_ATTACK -> EntityDimensions.scalable(0.6F, 0.6F).withEyeHeight(0.4F);
            case DYING -> EntityDimensions.fixed(0.2F, 0.2F);
            default -> STANDING_DIMENSIONS;
        };
    }

    public double blockInteractionRange() { return getAttributeValue(Attributes.BLOCK_INTERACTION_RANGE); }
    public double entityInteractionRange() { return getAttributeValue(Attributes.ENTITY_INTERACTION_RANGE); }
    /**
     * Always true in this stub, so every block drops. The game requires the held item to be a
     * correct tool for blocks that need one, and NeoForge lets a harvest-check event change the
     * answer.
     */
    public boolean hasCorrectToolForDrops(net.minecraft.world.level.block.state.BlockState state) { return true; }
    public float getLuck() { return (float) getAttributeValue(Attributes.LUCK); }

    public void displayClientMessage(Component message, boolean actionBar) {}
    public void closeContainer() {
        if (containerMenu != inventoryMenu) containerMenu.removed(this);
        containerMenu = inventoryMenu;
    }

    /** Mining speed on the state (tool, attributes, effects, water, air), through PlayerEvent.BreakSpeed. */
    public float getDigSpeed(net.minecraft.world.level.block.state.BlockState state, BlockPos pos) {
        float speed = getMainHandItem().getDestroySpeed(state);
        if (speed > 1.0F) speed += (float) getAttributeValue(Attributes.MINING_EFFICIENCY);
        net.minecraft.world.effect.MobEffectInstance haste = getEffect(net.minecraft.world.effect.MobEffects.DIG_SPEED);
        if (haste != null) speed *= 1.0F + (haste.getAmplifier() + 1) * 0.2F;
        net.minecraft.world.effect.MobEffectInstance fatigue = getEffect(net.minecraft.world.effect.MobEffects.DIG_SLOWDOWN);
        if (fatigue != null) speed *= switch (fatigue.getAmplifier()) { case 0 -> 0.3F; case 1 -> 0.09F; case 2 -> 0.0027F; default -> 8.1E-4F; };
        speed *= (float) getAttributeValue(Attributes.BLOCK_BREAK_SPEED);
        if (isEyeInFluid(net.minecraft.tags.FluidTags.WATER)) speed *= (float) getAttributeValue(Attributes.SUBMERGED_MINING_SPEED);
        if (!onGround()) speed /= 5.0F;
        net.neoforged.neoforge.event.entity.player.PlayerEvent.BreakSpeed event = NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.event.entity.player.PlayerEvent.BreakSpeed(this, state, speed, pos));
        return event.isCanceled() ? -1.0F : event.getNewSpeed();
    }
    public void onUpdateAbilities() {}
    public boolean canHarmPlayer(Player other) {
        net.minecraft.world.scores.PlayerTeam team = getTeam();
        net.minecraft.world.scores.PlayerTeam otherTeam = other.getTeam();
        return team == null || !team.isAlliedTo(otherTeam) || team.isAllowFriendlyFire();
    }

    // ---- pose ----
    public Pose getForcedPose() { return forcedPose; }
    public void setForcedPose(Pose pose) { this.forcedPose = pose; if (pose != null) setPose(pose); }

    protected void updatePlayerPose() {
        Pose wanted = forcedPose != null ? forcedPose
                : isSleeping() ? Pose.SLEEPING : isSwimming() ? Pose.SWIMMING : isFallFlying() ? Pose.FALL_FLYING
                : isShiftKeyDown() && !abilities.flying ? Pose.CROUCHING : Pose.STANDING;
        // Unlike the game, this stub sets the wanted pose without checking that the player fits
        // the space. So it never falls back to crouching or swimming.
        if (isSpectator() || isPassenger()) wanted = Pose.STANDING;
        setPose(wanted);
    }

    // ---- sleep ----
    public int getSleepTimer() { return sleepCounter; }

    public void stopSleepInBed(boolean wakeImmediately, boolean updateLevel) {
        stopSleeping();
        sleepCounter = wakeImmediately ? 0 : 100;
    }

    // ---- food and experience ----
    public void causeFoodExhaustion(float exhaustion) {
        if (!abilities.invulnerable && !level().isClientSide()) foodData.addExhaustion(exhaustion);
    }

    public boolean canEat(boolean canAlwaysEat) { return abilities.invulnerable || canAlwaysEat || foodData.needsFood(); }

    /**
     * The game also gives nothing when the keep-inventory rule is on, while this stub only checks
     * spectator.
     */
    @Override protected int getBaseExperienceReward() { return !isSpectator() ? Math.min(experienceLevel * 7, 100) : 0; }

    public void awardStat(Stat<?> stat, int amount) {}
    public void awardStat(Stat<?> stat) { awardStat(stat, 1); }
    public void awardStat(ResourceLocation stat) { awardStat(net.minecraft.stats.Stats.CUSTOM.get(stat)); }
    public void awardStat(ResourceLocation stat, int amount) { awardStat(net.minecraft.stats.Stats.CUSTOM.get(stat), amount); }
    public void resetStat(Stat<?> stat) {}

    // ---- items ----
    public boolean addItem(ItemStack stack) { return inventory.add(stack); }

    public ItemEntity drop(ItemStack stack, boolean includeThrowerName) { return drop(stack, false, includeThrowerName); }

    public ItemEntity drop(ItemStack stack, boolean randomly, boolean includeThrowerName) {
        if (stack.isEmpty()) return null;
        ItemEntity item = new ItemEntity(level(), getX(), getEyeY() - 0.3D, getZ(), stack);
        item.setPickUpDelay(40);
        if (includeThrowerName) item.setThrower(this);
        Vec3 look = getLookAngle();
        item.setDeltaMovement(randomly ? new Vec3(getRandom().nextFloat() * 0.5D - 0.25D, 0.2D, getRandom().nextFloat() * 0.5D - 0.25D) : look.scale(0.3D).add(0.0D, 0.1D, 0.0D));
        if (!level().isClientSide()) level().addFreshEntity(item);
        return item;
    }

    @Override public ItemStack getItemBySlot(EquipmentSlot slot) { return inventory.getBySlot(slot); }
    @Override public void setItemSlot(EquipmentSlot slot, ItemStack stack) { inventory.setBySlot(slot, stack == null ? ItemStack.EMPTY : stack); }
    @Override public Iterable<ItemStack> getArmorSlots() { return inventory.armor; }

    @Override
    protected void dropEquipment() {
        if (!level().getGameRules().getBoolean(net.minecraft.world.level.GameRules.RULE_KEEPINVENTORY)) inventory.dropAll();
    }

    public void startFallFlying() { setFallFlying(true); }
    public void stopFallFlying() { setFallFlying(false); }
    private void setFallFlying(boolean flying) {
        setSharedFlagFallFlying(flying);
        setFallFlyingState(flying);
    }

    // ---- combat ----
    public float getAttackStrengthScale(float adjustTicks) {
        float delay = getCurrentItemAttackStrengthDelay();
        return Math.max(0.0F, Math.min(1.0F, (attackStrengthTicker + adjustTicks) / delay));
    }

    public float getCurrentItemAttackStrengthDelay() { return (float) (1.0D / getAttributeValue(Attributes.ATTACK_SPEED) * 20.0D); }
    public void resetAttackStrengthTicker() { attackStrengthTicker = 0; }

    /** A melee hit: AttackEntityEvent (cancellable), then the attack-damage attribute as player damage. */
    public void attack(Entity target) {
        // Unlike the game, this hit has no critical multiplier, sweep or enchantment damage bonus.
        // Only the attack-damage attribute, scaled by charge, is dealt.
        if (!net.neoforged.neoforge.common.CommonHooks.onPlayerAttackTarget(this, target)) return;
        if (!target.isAttackable() || target.skipAttackInteraction(this)) return;
        float damage = (float) getAttributeValue(Attributes.ATTACK_DAMAGE);
        float scale = getAttackStrengthScale(0.5F);
        damage *= 0.2F + scale * scale * 0.8F;
        resetAttackStrengthTicker();
        if (damage <= 0.0F) return;
        Vec3 motion = target.getDeltaMovement();
        net.minecraft.world.damagesource.DamageSource source = damageSources().playerAttack(this);
        if (target.hurt(source, damage)) {
            double knock = getAttributeValue(Attributes.ATTACK_KNOCKBACK) + (isSprinting() && scale > 0.9F ? 1.0D : 0.0D);
            if (knock > 0.0D && target instanceof LivingEntity living) {
                living.knockback(knock * 0.5D, Math.sin(getYRot() * (Math.PI / 180.0D)), -Math.cos(getYRot() * (Math.PI / 180.0D)));
                setDeltaMovement(getDeltaMovement().multiply(0.6D, 1.0D, 0.6D));
                setSprinting(false);
            }
            setLastHurtMob(target);
            if (level() instanceof net.minecraft.server.level.ServerLevel serverLevel) {
                net.minecraft.world.item.enchantment.EnchantmentHelper.doPostAttackEffects(serverLevel, target, source);
            }
            causeFoodExhaustion(0.1F);
        } else {
            target.setDeltaMovement(motion);
        }
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (isInvulnerableTo(source)) return false;
        if (abilities.invulnerable && !source.inVanillaTag("bypasses_invulnerability")) return false;
        noActionTime = 0;
        if (isDeadOrDying()) return false;
        // The game first scales damage from difficulty-scaled sources by world difficulty, giving
        // none on peaceful and more on hard. This stub passes the amount on unchanged.
        return amount == 0.0F ? false : super.hurt(source, amount);
    }

    @Override
    public boolean isInvulnerableTo(DamageSource source) {
        if (super.isInvulnerableTo(source)) return true;
        return source.inVanillaTag("is_fall") && !level().getGameRules().getBoolean(net.minecraft.world.level.GameRules.RULE_FALL_DAMAGE);
    }

    // ---- ticking ----
    @Override
    public void tick() {
        if (isSpectator()) setOnGround(false);
        super.tick();
        attackStrengthTicker++;
        if (isSleeping()) { if (sleepCounter < 100) sleepCounter++; }
        else if (sleepCounter > 0 && ++sleepCounter >= 110) sleepCounter = 0;
        if (!level().isClientSide()) foodData.tick(this);
        updatePlayerPose();
    }

    @Override
    public void travel(Vec3 input) {
        if (isSpectator() || abilities.flying) {
            move(net.minecraft.world.entity.MoverType.SELF, getDeltaMovement());
            setDeltaMovement(getDeltaMovement().scale(0.6D));
            fallDistance = 0.0F;
            return;
        }
        super.travel(input);
    }

    // ---- saving ----
    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.put("Inventory", inventory.save(new net.minecraft.nbt.ListTag()));
        tag.putInt("SelectedItemSlot", inventory.selected);
        tag.putShort("SleepTimer", (short) sleepCounter);
        tag.putFloat("XpP", experienceProgress);
        tag.putInt("XpLevel", experienceLevel);
        tag.putInt("XpTotal", totalExperience);
        foodData.addAdditionalSaveData(tag);
        abilities.addSaveData(tag);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        inventory.load(tag.getList("Inventory", Tag.TAG_COMPOUND));
        inventory.selected = tag.getInt("SelectedItemSlot");
        sleepCounter = tag.getShort("SleepTimer");
        experienceProgress = tag.getFloat("XpP");
        experienceLevel = tag.getInt("XpLevel");
        totalExperience = tag.getInt("XpTotal");
        foodData.readAdditionalSaveData(tag);
        abilities.loadSaveData(tag);
    }
}
