/*
 * A small ground mob with float and look goals whose tongue, spit, ground-drag and four
 * vine-anchor animation states live in synced entity data for client rendering. Each aiStep counts
 * the tongue and spit timers down, then runs the fall catch. On the server, while falling faster
 * than a threshold, the catch searches nearby gripping blocks for up to four anchors, slows the
 * descent and sets the lunge phase. The tongue attack object is held here, while the tongue's
 * visual state is written through setTongueVisual. causeFallDamage never deals damage.
 */
package com.cyrivan.world.entity.plant;

import com.cyrivan.game.world.BloomlingTongueAttack;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public class TerraBloomlingEntity extends PathfinderMob {
    /**
     * Tongue state is synced as phase, remaining ticks, target entity id and aim vector so clients
     * can draw the tongue; setTongueVisual writes all four together.
     */
    private static final EntityDataAccessor<Integer> TONGUE_PHASE = SynchedEntityData.defineId(TerraBloomlingEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> TONGUE_TICKS = SynchedEntityData.defineId(TerraBloomlingEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> TONGUE_TARGET = SynchedEntityData.defineId(TerraBloomlingEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Vector3f> TONGUE_AIM = SynchedEntityData.defineId(TerraBloomlingEntity.class, EntityDataSerializers.VECTOR3);

    /**
     * A plain field, not part of the synced data, handed out through tongueAttack().
     */
    private final BloomlingTongueAttack tongueAttack = new BloomlingTongueAttack();

    /** Ground animation phase — server-synced. */
    private static final EntityDataAccessor<Integer> GROUND_DRAG_PHASE =
            SynchedEntityData.defineId(TerraBloomlingEntity.class, EntityDataSerializers.INT);

    /** Ticks remaining in the spit animation. */
    private static final EntityDataAccessor<Integer> SPIT_TICKS =
            SynchedEntityData.defineId(TerraBloomlingEntity.class, EntityDataSerializers.INT);

    /** Four vine-root anchors gripped to catch the entity while falling. */
    private static final EntityDataAccessor<Optional<BlockPos>> TENTACLE_ANCHOR_FRONT_RIGHT =
            SynchedEntityData.defineId(TerraBloomlingEntity.class, EntityDataSerializers.OPTIONAL_BLOCK_POS);
    private static final EntityDataAccessor<Optional<BlockPos>> TENTACLE_ANCHOR_FRONT_LEFT =
            SynchedEntityData.defineId(TerraBloomlingEntity.class, EntityDataSerializers.OPTIONAL_BLOCK_POS);
    private static final EntityDataAccessor<Optional<BlockPos>> TENTACLE_ANCHOR_BACK_RIGHT =
            SynchedEntityData.defineId(TerraBloomlingEntity.class, EntityDataSerializers.OPTIONAL_BLOCK_POS);
    private static final EntityDataAccessor<Optional<BlockPos>> TENTACLE_ANCHOR_BACK_LEFT =
            SynchedEntityData.defineId(TerraBloomlingEntity.class, EntityDataSerializers.OPTIONAL_BLOCK_POS);

    /**
     * Values stored in GROUND_DRAG_PHASE; the fall catch sets LUNGE while gripping and resets only
     * LUNGE to IDLE when no grip is found.
     */
    public static final int DRAG_PHASE_IDLE    = 0;
    public static final int DRAG_PHASE_PREPARE = 1;
    public static final int DRAG_PHASE_LUNGE   = 2;

    public static final int SPIT_ANIMATION_TICKS = 12;

    /**
     * The catch starts only when vertical speed is below -0.12 per tick, and with two or more
     * anchors the slowed speed may not go below -0.18. Reach is compared squared (2.25) against
     * squared distances.
     */
    private static final double FALL_CATCH_MIN_SPEED = -0.12;
    private static final double FALL_CATCH_MAX_SPEED = -0.18;
    private static final double FALL_CATCH_REACH = 1.5;
    private static final double FALL_CATCH_REACH_SQ = FALL_CATCH_REACH * FALL_CATCH_REACH;

    public TerraBloomlingEntity(EntityType<? extends TerraBloomlingEntity> entityType, Level level) {
        super(entityType, level);
        this.xpReward = 1;
    }

    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 12.0)
                .add(Attributes.MOVEMENT_SPEED, 0.24)
                .add(Attributes.FOLLOW_RANGE, 16.0)
                .add(Attributes.ATTACK_DAMAGE, 2.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.1)
                .add(Attributes.STEP_HEIGHT, 1.05);
    }

    @Override
    protected void registerGoals() {
        // FloatGoal at priority 0 runs ahead of the two looking goals; no movement or attack goals
        // are registered here.
        this.goalSelector.addGoal(0, new FloatGoal(this));
        this.goalSelector.addGoal(8, new LookAtPlayerGoal(this, Player.class, 8.0F));
        this.goalSelector.addGoal(9, new RandomLookAroundGoal(this));
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(TONGUE_PHASE, 0);
        builder.define(TONGUE_TICKS, 0);
        // -1 marks no tongue target.
        builder.define(TONGUE_TARGET, -1);
        builder.define(TONGUE_AIM, new Vector3f());
        builder.define(GROUND_DRAG_PHASE, DRAG_PHASE_IDLE);
        builder.define(SPIT_TICKS, 0);
        builder.define(TENTACLE_ANCHOR_FRONT_RIGHT, Optional.empty());
        builder.define(TENTACLE_ANCHOR_FRONT_LEFT,  Optional.empty());
        builder.define(TENTACLE_ANCHOR_BACK_RIGHT,  Optional.empty());
        builder.define(TENTACLE_ANCHOR_BACK_LEFT,   Optional.empty());
    }

    public int getGroundDragPhase() { return entityData.get(GROUND_DRAG_PHASE); }

    public void setGroundDragPhase(int phase) { entityData.set(GROUND_DRAG_PHASE, phase); }

    public int getSpitTicks() { return entityData.get(SPIT_TICKS); }

    public BloomlingTongueAttack tongueAttack() {
        return tongueAttack;
    }

    public int getTonguePhase() { return this.entityData.get(TONGUE_PHASE); }
    public int getTongueTicks() { return this.entityData.get(TONGUE_TICKS); }
    /**
     * Resolves the synced id through the level on each call, so it returns whichever entity
     * currently has that id, or null if none.
     */
    public Entity getTongueTarget() { return this.level().getEntity(this.entityData.get(TONGUE_TARGET)); }
    public Vec3 getTongueAim() {
        Vector3f aim = this.entityData.get(TONGUE_AIM);
        return new Vec3(aim.x, aim.y, aim.z);
    }

    public void setTongueVisual(int phase, int ticks, int targetId, Vec3 aim) {
        this.entityData.set(TONGUE_PHASE, phase);
        this.entityData.set(TONGUE_TICKS, ticks);
        this.entityData.set(TONGUE_TARGET, targetId);
        // The synced serializer holds floats, so the double aim loses precision when stored.
        this.entityData.set(TONGUE_AIM, new Vector3f((float)aim.x, (float)aim.y, (float)aim.z));
    }

    /** Starts the spit animation. */
    public void startSpitAnimation() {
        this.entityData.set(SPIT_TICKS, SPIT_ANIMATION_TICKS);
    }

    /**
     * Indices 0 to 3 are front right, front left, back right and back left; any other index reads
     * as empty.
     */
    public Optional<BlockPos> getTentacleAnchor(int index) {
        return switch (index) {
            case 0 -> entityData.get(TENTACLE_ANCHOR_FRONT_RIGHT);
            case 1 -> entityData.get(TENTACLE_ANCHOR_FRONT_LEFT);
            case 2 -> entityData.get(TENTACLE_ANCHOR_BACK_RIGHT);
            case 3 -> entityData.get(TENTACLE_ANCHOR_BACK_LEFT);
            default -> Optional.empty();
        };
    }

    public void setTentacleAnchor(int index, BlockPos pos) {
        // Null clears the slot; otherwise an immutable copy is stored so a reused mutable position
        // cannot change it later. Out-of-range indices are ignored.
        Optional<BlockPos> value = Optional.ofNullable(pos == null ? null : pos.immutable());
        switch (index) {
            case 0 -> entityData.set(TENTACLE_ANCHOR_FRONT_RIGHT, value);
            case 1 -> entityData.set(TENTACLE_ANCHOR_FRONT_LEFT, value);
            case 2 -> entityData.set(TENTACLE_ANCHOR_BACK_RIGHT, value);
            case 3 -> entityData.set(TENTACLE_ANCHOR_BACK_LEFT, value);
            default -> {}
        }
    }

    public void clearTentacleAnchors() {
        entityData.set(TENTACLE_ANCHOR_FRONT_RIGHT, Optional.empty());
        entityData.set(TENTACLE_ANCHOR_FRONT_LEFT, Optional.empty());
        entityData.set(TENTACLE_ANCHOR_BACK_RIGHT, Optional.empty());
        entityData.set(TENTACLE_ANCHOR_BACK_LEFT, Optional.empty());
    }

    @Override
    public void aiStep() {
        super.aiStep();

        /* Tick down tongue animation */
        if (!this.level().isClientSide && this.getTonguePhase() == 3) {
            int remaining = this.getTongueTicks() - 1;
            this.entityData.set(TONGUE_TICKS, Math.max(0, remaining));
            if (remaining <= 0) {
                this.entityData.set(TONGUE_PHASE, 0);
            }
        }

        /* Tick down spit animation */
        int spitTicks = getSpitTicks();
        if (spitTicks > 0) {
            entityData.set(SPIT_TICKS, spitTicks - 1);
        }

        this.tickVineFallCatch();
    }

    private void tickVineFallCatch() {
        // Landing clears fallDistance on both sides and ends the check; the anchor search below is
        // server-only.
        if (this.onGround()) {
            this.fallDistance = 0.0F;
            return;
        }
        if (this.level().isClientSide) {
            return;
        }
        Vec3 movement = this.getDeltaMovement();
        // Rising, hovering or falling slower than 0.12 per tick leaves anchors and drag phase as
        // they were.
        if (movement.y >= FALL_CATCH_MIN_SPEED) {
            return;
        }

        int anchorCount = plantFallCatchAnchors();
        // Falling with no grip clears all anchors and ends a lunge; prepare and idle phases are
        // left alone.
        if (anchorCount <= 0) {
            this.clearTentacleAnchors();
            if (this.getGroundDragPhase() == DRAG_PHASE_LUNGE) {
                this.setGroundDragPhase(DRAG_PHASE_IDLE);
            }
            return;
        }

        // Two or more anchors keep 42% of the speed with a -0.18 floor; one keeps 68% with a -0.32
        // floor. For y = -0.5: two give max(-0.18, -0.21) = -0.18, one gives max(-0.32, -0.34) =
        // -0.32.
        double slowFactor = anchorCount >= 2 ? 0.42 : 0.68;
        double maxFallSpeed = anchorCount >= 2 ? FALL_CATCH_MAX_SPEED : -0.32;
        double slowedY = Math.max(maxFallSpeed, movement.y * slowFactor);
        this.setGroundDragPhase(DRAG_PHASE_LUNGE);
        // Horizontal speed is also cut by 10% while gripping, and fallDistance is reset so the
        // fall does not build up.
        this.setDeltaMovement(movement.x * 0.9, slowedY, movement.z * 0.9);
        /* Flag the velocity change so it is sent to clients. */
        this.hasImpulse = true;
        this.fallDistance = 0.0F;
    }

    private int plantFallCatchAnchors() {
        BlockPos center = this.blockPosition();
        BlockPos[] anchors = new BlockPos[4];
        int count = 0;
        // Reach is measured from a point 45% up the bounding box rather than from the feet.
        Vec3 body = this.position().add(0.0, this.getBbHeight() * 0.45, 0.0);
        // Scans a 5x4x5 box from two below to one above the block position. betweenClosed reuses
        // one mutable position, hence the immutable copy before storing. The scan stops once four
        // anchors are held.
        for (BlockPos candidate : BlockPos.betweenClosed(center.offset(-2, -2, -2), center.offset(2, 1, 2))) {
            if (count >= anchors.length) {
                break;
            }
            candidate = candidate.immutable();
            if (!canVineCatchGrip(candidate)
                    || body.distanceToSqr(Vec3.atCenterOf(candidate)) > FALL_CATCH_REACH_SQ
                    || isDuplicateFallCatchAnchor(candidate, anchors)) {
                continue;
            }
            anchors[count++] = candidate;
        }
        // All four slots are written, so slots past count become empty and anchors from an earlier
        // tick are cleared.
        for (int i = 0; i < anchors.length; i++) {
            setTentacleAnchor(i, anchors[i]);
        }
        return count;
    }

    private boolean canVineCatchGrip(BlockPos pos) {
        BlockState state = this.level().getBlockState(pos);
        // A block grips if it has any collision shape or a sturdy top face.
        return !state.getCollisionShape(this.level(), pos).isEmpty()
                || state.isFaceSturdy(this.level(), pos, Direction.UP);
    }

    private static boolean isDuplicateFallCatchAnchor(BlockPos candidate, BlockPos[] anchors) {
        // Empty slots are null and skipped; only filled slots are compared.
        for (BlockPos anchor : anchors) {
            if (anchor != null && anchor.equals(candidate)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean causeFallDamage(float fallDistance, float multiplier, DamageSource source) {
        // The fall distance is reset and no damage is dealt, whether or not the vine catch ran.
        this.fallDistance = 0.0F;
        return false;
    }

    @Override
    protected SoundEvent getAmbientSound() { return SoundEvents.FROG_AMBIENT; }
    @Override
    protected SoundEvent getHurtSound(DamageSource damageSource) { return SoundEvents.FROG_HURT; }
    @Override
    protected SoundEvent getDeathSound() { return SoundEvents.FROG_DEATH; }
    @Override
    protected float getSoundVolume() { return 0.7F; }
}
