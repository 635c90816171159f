// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.Difficulty;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.JumpControl;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.pathfinder.PathType;
import net.minecraft.world.phys.shapes.Shapes;
import net.neoforged.neoforge.common.CommonHooks;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;

/** A living entity with goals, a target, navigation and move/look/jump controls, all plain. */
public abstract class Mob extends LivingEntity implements Leashable {
    public final GoalSelector goalSelector;
    public final GoalSelector targetSelector;
    protected MoveControl moveControl;
    protected LookControl lookControl;
    protected JumpControl jumpControl;
    protected PathNavigation navigation;
    protected int xpReward;
    private LivingEntity target;
    private boolean noAi;
    private boolean persistenceRequired;
    private boolean canPickUpLoot;
    private boolean aggressive;
    private Leashable.LeashData leashData;
    private final Map<EquipmentSlot, Float> dropChances = new EnumMap<>(EquipmentSlot.class);
    private final Map<PathType, Float> pathfindingMalus = new HashMap<>();

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        this.goalSelector = new GoalSelector();
        this.targetSelector = new GoalSelector();
        this.moveControl = new MoveControl(this);
        this.lookControl = new LookControl(this);
        this.jumpControl = new JumpControl(this);
        this.navigation = this.createNavigation(level);
        if (level != null && !level.isClientSide) {
            this.registerGoals();
        }
    }

    public static AttributeSupplier.Builder createMobAttributes() {
        return LivingEntity.createLivingAttributes().add(Attributes.FOLLOW_RANGE, 16.0D);
    }

    protected void registerGoals() {
    }

    protected PathNavigation createNavigation(Level level) {
        return new GroundPathNavigation(this, level);
    }

    public PathNavigation getNavigation() { return this.navigation; }
    public MoveControl getMoveControl() { return this.moveControl; }
    public LookControl getLookControl() { return this.lookControl; }
    public JumpControl getJumpControl() { return this.jumpControl; }

    public LivingEntity getTarget() { return this.target; }
    /** Posts LivingChangeTargetEvent; a cancelled event keeps the old target, else the event's new target is set. */
    public void setTarget(LivingEntity target) {
        LivingChangeTargetEvent event = CommonHooks.onLivingChangeTarget(this, target, LivingChangeTargetEvent.LivingTargetType.MOB_TARGET);
        if (!event.isCanceled()) this.target = event.getNewAboutToBeSetTarget();
    }

    public boolean canAttackType(EntityType<?> type) { return true; }

    public boolean isNoAi() { return this.noAi; }
    public void setNoAi(boolean noAi) { this.noAi = noAi; }

    public void setPersistenceRequired() { this.persistenceRequired = true; }
    public boolean removeWhenFarAway(double distanceSquared) { return true; }
    protected boolean shouldDespawnInPeaceful() { return false; }

    /** Despawns (discards) in peaceful when it should, or when no player is within 128 blocks and it may be removed. */
    @Override
    public void checkDespawn() {
        if (this.level().getDifficulty() == Difficulty.PEACEFUL && this.shouldDespawnInPeaceful()) {
            this.discard();
            return;
        }
        if (this.persistenceRequired || this.isPassenger() || this.isLeashed()) return;
        Player nearest = this.level().getNearestPlayer(this, -1.0D);
        if (nearest == null) return;
        double distance = nearest.distanceToSqr(this);
        // This stub removes the mob only past 128 blocks, unlike Minecraft, which also despawns it
        // at random beyond 32 blocks.
        if (distance > 128.0D * 128.0D && this.removeWhenFarAway(distance)) this.discard();
    }

    public void setCanPickUpLoot(boolean canPickUpLoot) { this.canPickUpLoot = canPickUpLoot; }

    public void setDropChance(EquipmentSlot slot, float chance) { this.dropChances.put(slot, chance); }

    public boolean isAggressive() { return this.aggressive; }
    public void setAggressive(boolean aggressive) { this.aggressive = aggressive; }


    public float getPathfindingMalus(PathType type) {
        Float malus = this.pathfindingMalus.get(type);
        return malus != null ? malus : type.getMalus();
    }

    public void setPathfindingMalus(PathType type, float malus) { this.pathfindingMalus.put(type, malus); }


    protected SoundEvent getAmbientSound() { return null; }

    public boolean checkSpawnRules(LevelAccessor level, MobSpawnType reason) { return true; }
    /** No liquid in the box, and no other entity in the way. */
    public boolean checkSpawnObstruction(LevelReader level) {
        return !level.containsAnyLiquid(this.getBoundingBox()) && level.isUnobstructed(this, Shapes.create(this.getBoundingBox()));
    }

    /** Hits the target for the ATTACK_DAMAGE attribute value. */
    public boolean doHurtTarget(Entity target) {
        float damage = (float) this.getAttributeValue(Attributes.ATTACK_DAMAGE);
        // Unlike Minecraft, which also adds enchantment damage and knockback from ATTACK_KNOCKBACK
        // on a hit, this stub deals only the ATTACK_DAMAGE attribute value.
        boolean hurt = target.hurt(this.damageSources().mobAttack(this), damage);
        if (hurt) this.setLastHurtMob(target);
        return hurt;
    }

    @Override
    public InteractionResult interact(Player player, InteractionHand hand) {
        if (!this.isAlive()) return InteractionResult.PASS;
        return this.mobInteract(player, hand);
    }

    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    /** Server side each tick: target and goal selectors, navigation, the mob's own step, controls. */
    @Override
    protected void serverAiStep() {
        if (this.noAi) return;
        // Unlike Minecraft, this stub has no sensing step and runs a full selector tick every
        // tick, where Minecraft only updates running goals on alternate ticks.
        this.targetSelector.tick();
        this.goalSelector.tick();
        this.navigation.tick();
        this.customServerAiStep();
        this.moveControl.tick();
        if (this.getDeltaMovement().horizontalDistanceSqr() > 1.0E-6D) this.setYBodyRot(this.getYRot());
        this.lookControl.tick();
        this.jumpControl.tick();
    }

    protected void customServerAiStep() {
    }

    // Leashable
    @Override public Leashable.LeashData getLeashData() { return this.leashData; }
    @Override public void setLeashData(Leashable.LeashData leashData) { this.leashData = leashData; }
    public boolean canBeLeashed() { return !this.isLeashed(); }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Unlike Minecraft, which also saves drop chances, equipment and the leash, this stub
        // saves only the persistence, loot and NoAI flags.
        tag.putBoolean("PersistenceRequired", this.persistenceRequired);
        tag.putBoolean("CanPickUpLoot", this.canPickUpLoot);
        if (this.noAi) tag.putBoolean("NoAI", true);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        this.persistenceRequired = tag.getBoolean("PersistenceRequired");
        this.canPickUpLoot = tag.getBoolean("CanPickUpLoot");
        this.noAi = tag.getBoolean("NoAI");
    }
}
