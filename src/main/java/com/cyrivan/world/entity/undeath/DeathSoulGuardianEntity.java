/*
 * Implements a summoned melee mob that borrows the look and hitbox size of another entity type,
 * stored as a synced registry-id string. setSoulType accepts only ids the soul pool deems
 * eligible. Each change resizes the hitbox right away on the server, and on clients when the
 * synced value arrives, through getDefaultDimensions and modelScale. Targeting passes through
 * death territory rules in both canAttack and setTarget, altarStrength raises base stats, and the
 * soul type round-trips through saved NBT.
 */
package com.cyrivan.world.entity.undeath;

import com.cyrivan.data.DeathSoulPoolSavedData;
import com.cyrivan.game.undeath.DeathTerritoryLogic;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.fluids.FluidType;

/** A summoned soul that takes the shape of another entity type and only targets what death territory allows. */
public final class DeathSoulGuardianEntity extends PathfinderMob {
    /**
     * Holds the registry id as text so it syncs to clients; soulType parses it back on every call.
     */
    private static final EntityDataAccessor<String> SOUL_TYPE =
            SynchedEntityData.defineId(DeathSoulGuardianEntity.class, EntityDataSerializers.STRING);

    public DeathSoulGuardianEntity(final EntityType<? extends DeathSoulGuardianEntity> type, final Level level) {
        super(type, level);
        this.xpReward = 0;
        this.setCanPickUpLoot(false);
        // The summon gives no experience, picks up no loot, and is tagged in persistent data with
        // this key.
        this.getPersistentData().putBoolean("cyrivan_undeath_summon_no_rewards", true);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return createMobAttributes()
                .add(Attributes.MAX_HEALTH, 20.0)
                .add(Attributes.ATTACK_DAMAGE, 3.0)
                .add(Attributes.MOVEMENT_SPEED, 0.25)
                .add(Attributes.FOLLOW_RANGE, 32.0);
    }

    @Override
    protected void registerGoals() {
        this.goalSelector.addGoal(0, new FloatGoal(this));
        this.goalSelector.addGoal(2, new MeleeAttackGoal(this, 1.0, true));
        this.goalSelector.addGoal(8, new LookAtPlayerGoal(this, Player.class, 8.0F));
        this.goalSelector.addGoal(9, new RandomLookAroundGoal(this));
    }

    @Override
    protected void defineSynchedData(final SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // Until setSoulType succeeds, the guardian looks and sizes like a zombie.
        builder.define(SOUL_TYPE, "minecraft:zombie");
    }

    public EntityType<?> soulType() {
        final ResourceLocation id = ResourceLocation.tryParse(this.entityData.get(SOUL_TYPE));
        // An unparseable id, or this guardian's own type id, falls back to zombie, so it never
        // takes its own shape.
        if (id == null || id.toString().equals("cyrivan:death_soul_guardian")) {
            return EntityType.ZOMBIE;
        }
        // Ids that parse but are not registered also fall back to zombie.
        final EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getOptional(id).orElse(EntityType.ZOMBIE);
        return type;
    }

    public void setSoulType(final ResourceLocation id) {
        // Ineligible ids leave the current soul type unchanged rather than resetting it.
        if (!DeathSoulPoolSavedData.eligible(id)) {
            return;
        }
        this.entityData.set(SOUL_TYPE, id.toString());
        this.refreshDimensions();
    }

    /**
     * Scales a soul's model down so it fits within 1.4 blocks of width and 2.4 blocks of height; never scales up.
     */
    public static float modelScale(final EntityType<?> type) {
        final EntityDimensions source = type.getDimensions();
        // Each axis uses a floor of 0.1 so a zero size cannot divide by zero. Example: width 0.6
        // and height 2.9 give min(2.4/2.9≈0.83, 1.4/0.6≈2.33) ≈ 0.83, while a 0.5 by 0.5 type
        // gives 4.8 and 2.8, capped to 1.0.
        return Math.min(1.0F, Math.min(2.4F / Math.max(0.1F, source.height()), 1.4F / Math.max(0.1F, source.width())));
    }

    @Override
    protected EntityDimensions getDefaultDimensions(final Pose pose) {
        final EntityType<?> source = this.soulType();
        final EntityDimensions dimensions = source.getDimensions();
        final float scale = modelScale(source);
        // The hitbox uses the same scale as the model; the pose argument plays no part.
        return EntityDimensions.scalable(dimensions.width() * scale, dimensions.height() * scale);
    }

    @Override
    public void onSyncedDataUpdated(final EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        // Clients resize here when the synced soul type changes; setSoulType covers the server
        // side.
        if (key.equals(SOUL_TYPE)) {
            this.refreshDimensions();
        }
    }

    public void altarStrength(final int energy) {
        // Each energy point above one adds 2 health and 0.25 damage. Energy 5 gives 28 max health
        // and 4.0 attack, while 0 or 1 keeps 20 and 3.0. The guardian is then healed to the new
        // maximum.
        final int bonus = Math.max(0, energy - 1);
        this.getAttribute(Attributes.MAX_HEALTH).setBaseValue(20.0 + bonus * 2.0);
        this.getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(3.0 + bonus * 0.25);
        this.setHealth(this.getMaxHealth());
    }

    @Override
    public boolean canAttack(final LivingEntity target) {
        return super.canAttack(target) && DeathTerritoryLogic.allowsTarget(this, target);
    }

    @Override
    public void setTarget(final LivingEntity target) {
        // A disallowed target becomes null, which clears the current target instead of keeping it;
        // null always passes through.
        super.setTarget(target == null || DeathTerritoryLogic.allowsTarget(this, target) ? target : null);
    }

    @Override
    public boolean causeFallDamage(final float distance, final float damageMultiplier, final DamageSource source) {
        return false;
    }

    @Override
    public boolean canDrownInFluidType(final FluidType type) {
        return false;
    }

    @Override
    public void tick() {
        super.tick();
        // Particles spawn only on clients, once every 12 ticks, offset by entity id so nearby
        // guardians do not all emit on the same tick.
        if (this.level().isClientSide()
                && this.tickCount % 12 == this.getId() % 12) {
            this.level().addParticle(ParticleTypes.SOUL, this.getRandomX(0.5), this.getY()
                    + this.random.nextDouble() * this.getBbHeight(), this.getRandomZ(0.5), 0.0, 0.01, 0.0);
        }
    }

    @Override
    public void addAdditionalSaveData(final CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putString("SoulType", this.entityData.get(SOUL_TYPE));
    }

    @Override
    public void readAdditionalSaveData(final CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Loading goes through setSoulType, so eligibility is rechecked and the hitbox refreshed.
        this.setSoulType(ResourceLocation.tryParse(tag.getString("SoulType")));
    }
}
