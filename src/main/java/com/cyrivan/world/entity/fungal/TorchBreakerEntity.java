/*
 * Runs a server-driven fungal mob that folds and unfolds through crouch steps 0 to 8, stares at
 * eligible players and then digs away, and clears lights that a colony core assigns to it.
 * customServerAiStep is the state machine: EMERGE leads to STAND and then ROAM, while STARE leads
 * to DIG and DIG ends in discard; light cleanup runs inside ROAM through the
 * TorchBreakerCleanupRoutine stages. Synced entity data carries state, crouch, body yaw, the
 * pinned stop position and reach parameters to the client, where tick eases visual crouch and
 * reach amount for rendering. travel and move filter all motion against infected ground, the light
 * limit and a part-by-part body clearance test. Save and load keep pose, behavior age, the cleanup
 * job and biomass funding, and a discard refunds unspent funding to its core.
 */
package com.cyrivan.world.entity.fungal;

import com.cyrivan.data.CyriVanSavedData;
import com.cyrivan.game.fungal.GodFungalLogic;
import com.cyrivan.game.fungal.TorchBreakerAnimation;
import com.cyrivan.game.fungal.TorchBreakerBiomassReturns;
import com.cyrivan.game.fungal.TorchBreakerBodyClearance;
import com.cyrivan.game.fungal.TorchBreakerCleanupPolicy;
import com.cyrivan.game.fungal.TorchBreakerCleanupRoutine;
import com.cyrivan.game.fungal.TorchBreakerClearance;
import com.cyrivan.game.fungal.TorchBreakerColonyLogic;
import com.cyrivan.game.fungal.TorchBreakerGeometry;
import com.cyrivan.game.fungal.TorchBreakerGroundSupport;
import com.cyrivan.game.fungal.TorchBreakerLightContact;
import com.cyrivan.game.fungal.TorchBreakerPolicy;
import com.cyrivan.game.fungal.TorchBreakerReachPose;
import com.cyrivan.game.fungal.TorchBreakerSavedPose;
import com.cyrivan.registry.GodBlocks;
import com.cyrivan.registry.GodEffects;
import com.cyrivan.world.block.entity.fungal.FungalBiomassBlockEntity;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.event.EventHooks;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class TorchBreakerEntity extends PathfinderMob {
    /**
     * Behavior ids, stored in the STATE synced value and saved as TorchState.
     */
    public static final int ROAM = 0;
    public static final int STARE = 1;
    public static final int DIG = 2;
    public static final int EMERGE = 3;
    public static final int STAND = 4;
    /**
     * After a load, restoreSavedCleanup waits at least this many ticks before it reassigns a saved
     * cleanup job.
     */
    private static final int RESTORE_SETTLE_TICKS = 20;
    /**
     * If the saved core's chunk is still unloaded, the restore keeps waiting up to this many ticks
     * and then drops the job.
     */
    private static final int RESTORE_CORE_GRACE_TICKS = 60;

    /**
     * Authoritative crouch step; every change refreshes the hitbox through onSyncedDataUpdated.
     */
    private static final EntityDataAccessor<Integer> CROUCH =
            SynchedEntityData.defineId(TorchBreakerEntity.class, EntityDataSerializers.INT);
    /**
     * Yaw of the articulated body used by all clearance tests, kept separate from the vanilla head
     * and body rotations.
     */
    private static final EntityDataAccessor<Float> BODY_YAW =
            SynchedEntityData.defineId(TorchBreakerEntity.class, EntityDataSerializers.FLOAT);
    /**
     * Block part of the position pinned in STARE, DIG and EMERGE; STOP_OFFSET holds the fraction
     * within that block, so the float offset stays small and keeps its precision far from the
     * origin.
     */
    private static final EntityDataAccessor<BlockPos> STOP_POS =
            SynchedEntityData.defineId(TorchBreakerEntity.class, EntityDataSerializers.BLOCK_POS);
    private static final EntityDataAccessor<Vector3f> STOP_OFFSET =
            SynchedEntityData.defineId(TorchBreakerEntity.class, EntityDataSerializers.VECTOR3);
    /**
     * Current behavior id; it starts as EMERGE.
     */
    private static final EntityDataAccessor<Integer> STATE =
            SynchedEntityData.defineId(TorchBreakerEntity.class, EntityDataSerializers.INT);
    /**
     * Entity id of the player being stared at, or -1 for none.
     */
    private static final EntityDataAccessor<Integer> WATCHED =
            SynchedEntityData.defineId(TorchBreakerEntity.class, EntityDataSerializers.INT);
    /**
     * Game time the behavior began; Long.MAX_VALUE means not yet begun, which makes behaviorAge
     * read 0 and stops tick from pinning the position.
     */
    private static final EntityDataAccessor<Long> STATE_STARTED =
            SynchedEntityData.defineId(TorchBreakerEntity.class, EntityDataSerializers.LONG);
    /**
     * Block being reached for; BlockPos.ZERO means no reach is shown.
     */
    private static final EntityDataAccessor<BlockPos> REACH =
            SynchedEntityData.defineId(TorchBreakerEntity.class, EntityDataSerializers.BLOCK_POS);
    /**
     * Contact point relative to the lower corner of REACH, so clients can rebuild the exact hand
     * target.
     */
    private static final EntityDataAccessor<Vector3f> REACH_OFFSET =
            SynchedEntityData.defineId(TorchBreakerEntity.class, EntityDataSerializers.VECTOR3);
    /**
     * Game time the reach began; reachProgress eases over 30 ticks from it.
     */
    private static final EntityDataAccessor<Long> REACH_STARTED =
            SynchedEntityData.defineId(TorchBreakerEntity.class, EntityDataSerializers.LONG);
    /**
     * Game time the hand began withdrawing, or -1 while not withdrawing.
     */
    private static final EntityDataAccessor<Long> WITHDRAW_STARTED =
            SynchedEntityData.defineId(TorchBreakerEntity.class, EntityDataSerializers.LONG);
    /**
     * Reach progress at the moment the withdrawal began, so the hand retracts from where it
     * actually was.
     */
    private static final EntityDataAccessor<Float> WITHDRAW_FROM =
            SynchedEntityData.defineId(TorchBreakerEntity.class, EntityDataSerializers.FLOAT);
    /**
     * Arm in use, 0 or 1, or -1 for none.
     */
    private static final EntityDataAccessor<Integer> REACH_SIDE =
            SynchedEntityData.defineId(TorchBreakerEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> REACH_ARC =
            SynchedEntityData.defineId(TorchBreakerEntity.class, EntityDataSerializers.FLOAT);
    /**
     * Arc options tried in order by reachableHand, which encodes a choice as side + arc index * 2;
     * choice 3, for example, means side 1 with arc 0.35.
     */
    private static final float[] REACH_ARCS = {0f, 0.35f, 0.9f};
    /**
     * Body height captured when digging or emerging starts, used by the burrow animation.
     */
    private static final EntityDataAccessor<Float> DIG_HEIGHT =
            SynchedEntityData.defineId(TorchBreakerEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DIG_START_CROUCH =
            SynchedEntityData.defineId(TorchBreakerEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> EMERGE_END_CROUCH =
            SynchedEntityData.defineId(TorchBreakerEntity.class, EntityDataSerializers.FLOAT);
    /**
     * On the client, the first synced crouch and yaw values snap the visual pose instead of easing
     * toward it from defaults.
     */
    private boolean clientPoseReady;
    private boolean clientYawReady;
    // Crouch steps run from 0 (upright) to 8 (fully folded); visual crouch is the matching fraction.
    private int wantedCrouch = 8;
    /**
     * Rendered crouch fraction, eased toward the synced step; the previous value feeds
     * partial-tick interpolation.
     */
    private float visualCrouch = 1.0f;
    private float previousVisualCrouch = 1.0f;
    /**
     * Eases toward 1 while REACH is set and toward 0 otherwise, 15% of the gap per tick.
     */
    private float reachAmount;
    private float previousReachAmount;
    /**
     * When move blocks all horizontal motion during navigation, the attempted look-ahead is kept
     * for 10 ticks so postureRouteStep can keep choosing a posture for that direction.
     */
    private Vec3 blockedPostureStep = Vec3.ZERO;
    private long blockedPostureUntil;
    /**
     * Light block being cleared; together with blockedGrowth, cleanupCore and cleanupColony it
     * forms the job that assignColonyCleanup sets.
     */
    private BlockPos lightTarget;
    private BlockPos blockedGrowth;
    /**
     * Core that issued the job; abandonLight keeps it and its colony, so the idle queue reads
     * still poll that core.
     */
    private BlockPos cleanupCore;
    private UUID cleanupColony;
    /**
     * Set when a saved job is read from disk; the AI does nothing else until restoreSavedCleanup
     * settles it.
     */
    private boolean restoreCleanupPending;
    private long restoreCleanupSince;
    /**
     * Game time the REACH stage began, or -1; while it is -1, reachForLight abandons the light
     * once 600 ticks pass after targetChosenAt.
     */
    private long reachStarted;
    private long targetChosenAt;
    /**
     * Next game time the light report is claimed again on the core, every 60 ticks while the job
     * is still needed.
     */
    private long nextAssignmentKeepalive;
    /**
     * Core and colony that paid paidBiomass for this mob; remove refunds the amount on discard.
     */
    private BlockPos fundingCore;
    private UUID fundingColony;
    private int paidBiomass;
    /**
     * Yaw held while pinned in STARE, DIG or EMERGE.
     */
    private float stoppedBodyYaw;
    /**
     * Tick before which planApproach does not route again, spacing attempts 20 ticks apart.
     */
    private int nextRouteAttempt;
    /**
     * Tick of the next light validity check in reachForLight, every 5 ticks.
     */
    private int nextReachCheck;
    /**
     * Lights this mob has given up on; rejectsCleanup consults it with the current game time.
     */
    private final TorchBreakerCleanupPolicy.Rejections rejectedLights = new TorchBreakerCleanupPolicy.Rejections();
    /**
     * Pose at the last recorded route progress; moving 0.2 blocks (squared 0.04) or turning 4
     * degrees from it counts as progress for stall detection.
     */
    private Vec3 routeProgress;
    private float routeProgressYaw;
    private final TorchBreakerCleanupRoutine cleanupRoutine = new TorchBreakerCleanupRoutine();
    /**
     * Candidate standing blocks around the light; planApproach walks through them 16 at a time
     * using nextLightApproach as the cursor.
     */
    private List<BlockPos> lightApproaches = List.of();
    /**
     * An approach block paired with the crouch step that reaches the light from it; lower steps
     * sort first.
     */
    private record UprightApproach(BlockPos position, int posture) {}
    private final ArrayDeque<UprightApproach> rankedApproaches = new ArrayDeque<>();
    private int nextLightApproach;
    /**
     * Polls the core's pending light reports while idle; fewer than three empty reads still count
     * as awaiting cleanup.
     */
    private final TorchBreakerCleanupPolicy.IdleReads cleanupReads =
            new TorchBreakerCleanupPolicy.IdleReads();
    /**
     * Whether the spawn posture has been chosen; until then the first AI step picks one or
     * discards the mob.
     */
    private boolean initialPostureChecked;
    /**
     * Set while the mob idles or looks around, so tick does not also turn the body after its path
     * or target.
     */
    private boolean idleLooking;
    private float previousCollisionYaw;
    /**
     * Crouch step planned for reaching the light, or -1 for none; plannedReachPoint is the contact
     * point computed for it.
     */
    private int plannedReachCrouch = -1;
    private int nextReachPostureCheck;
    private Vec3 plannedReachPoint;
    /**
     * Set in TURN when the body cannot rotate clear; TURN then folds toward turningCrouch to make
     * room.
     */
    private boolean turnBlocked;
    private int turningCrouch;
    /**
     * Index into the 32 ring positions standAfterEmergence tries (8 directions at radii 1 to 4).
     */
    private int nextStandCandidate;
    /**
     * Tick before which standAfterEmergence does not search again, 40 ticks apart.
     */
    private int nextStandRoute;
    /**
     * Same-level point the mob walks straight to without a path, at up to 0.06 blocks per tick.
     */
    private Vec3 standGoal;

    public TorchBreakerEntity(EntityType<? extends TorchBreakerEntity> type, Level level) {
        super(type, level);
        // Keeps the mob from despawning like ordinary mobs.
        setPersistenceRequired();
    }

    public static AttributeSupplier.Builder createAttributes() {
        // Step height 0 keeps vanilla movement from lifting it onto ledges, so height changes come
        // only from paths and the vertical handling in move.
        return createMobAttributes()
                .add(Attributes.MAX_HEALTH, 30)
                .add(Attributes.MOVEMENT_SPEED, 0.16)
                .add(Attributes.FOLLOW_RANGE, 16)
                .add(Attributes.STEP_HEIGHT, 0.0);
    }

    /**
     * All behavior is driven from customServerAiStep, so no goals are registered.
     */
    @Override
    protected void registerGoals() {}

    @Override
    public boolean canBeAffected(MobEffectInstance effect) {
        // The mob cannot receive the fungal infection effect.
        return !effect.is(GodEffects.FUNGAL_INFECTION) && super.canBeAffected(effect);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // A fresh entity starts fully folded at step 8, in EMERGE with no start time; the first AI
        // step then picks the real spawn posture and begins emerging.
        builder.define(CROUCH, 8);
        builder.define(BODY_YAW, 0f);
        builder.define(STOP_POS, BlockPos.ZERO);
        builder.define(STOP_OFFSET, new Vector3f());
        builder.define(STATE, EMERGE);
        builder.define(WATCHED, -1);
        builder.define(STATE_STARTED, Long.MAX_VALUE);
        builder.define(REACH, BlockPos.ZERO);
        builder.define(REACH_OFFSET, new Vector3f(.5f, .5f, .5f));
        builder.define(REACH_STARTED, 0L);
        builder.define(WITHDRAW_STARTED, -1L);
        builder.define(WITHDRAW_FROM, 0f);
        builder.define(REACH_SIDE, -1);
        builder.define(REACH_ARC, 0.9f);
        builder.define(DIG_HEIGHT, 0f);
        builder.define(DIG_START_CROUCH, 0f);
        builder.define(EMERGE_END_CROUCH, 0f);
    }

    public int crouchStep() { return entityData.get(CROUCH); }
    public float collisionYaw() { return entityData.get(BODY_YAW); }
    /**
     * Interpolates between last tick's and this tick's collision yaw for rendering.
     */
    public float bodyYaw(float partial) { return Mth.rotLerp(partial, previousCollisionYaw, collisionYaw()); }

    /**
     * Sets synced, previous and vanilla body yaws together so the first rendered frame does not
     * spin from a default.
     */
    public void prepareSpawn(float yaw) {
        entityData.set(BODY_YAW, yaw);
        previousCollisionYaw = yaw;
        yBodyRotO = yaw;
        yBodyRot = yaw;
    }

    public boolean prepareSpawn(ServerLevel level, float yaw) {
        return prepareSpawn(level, yaw, false);
    }

    /**
     * Accepts only the fully upright step 0, requiring both the articulated body and the plain box
     * to fit here.
     */
    public boolean prepareStandingSpawn(ServerLevel level, float yaw) {
        prepareSpawn(yaw);
        if (!clear(level, position(), 0)
                || !level.noCollision(this, boxAt(position(), 0).deflate(.001))) return false;
        applySpawnPosture(0);
        return true;
    }

    public void beginEmergence() {
        // The current visual crouch is the pose emergence ends in; it is captured before
        // applySpawnPosture(8) overwrites it so the animation starts fully folded.
        float end = visualCrouch;
        begin(EMERGE);
        entityData.set(EMERGE_END_CROUCH, end);
        entityData.set(DIG_HEIGHT, TorchBreakerGeometry.frame(end).height());
        applySpawnPosture(8);
        stopHorizontalMotion();
    }

    /**
     * Picks a spawn step through TorchBreakerPolicy.spawnCrouch; with the flag set the stricter
     * commandSpawnClear test is used, otherwise the articulated body and plain box must both fit;
     * a negative result means no step fits.
     */
    private boolean prepareSpawn(ServerLevel level, float yaw, boolean command) {
        prepareSpawn(yaw);
        int posture = TorchBreakerPolicy.spawnCrouch(step -> command
                ? commandSpawnClear(level, step)
                : clear(level, position(), step)
                && level.noCollision(this, boxAt(position(), step).deflate(.001)));
        if (posture < 0) return false;
        applySpawnPosture(posture);
        return true;
    }

    private void applySpawnPosture(int posture) {
        entityData.set(CROUCH, posture);
        wantedCrouch = posture;
        // Snaps both current and previous visual crouch so no interpolation plays from the old
        // pose.
        visualCrouch = previousVisualCrouch = TorchBreakerPolicy.fraction(posture);
        initialPostureChecked = true;
    }

    private void explainRejectedSpawn(ServerLevel level, String reason) {
        // Funded spawns stay silent; the message goes only to creative or permission-level-2
        // players within 16 blocks (squared 256).
        if (paidBiomass > 0) return;
        for (ServerPlayer player : level.players()) {
            if (player.distanceToSqr(this) <= 256 && (player.isCreative() || player.hasPermissions(2))) {
                player.sendSystemMessage(Component.translatable(reason));
            }
        }
    }

    public boolean hasBodyClearance(ServerLevel level) {
        return clear(level, position(), crouchStep());
    }

    public int behavior() { return entityData.get(STATE); }
    public int watchedId() { return entityData.get(WATCHED); }

    public float behaviorAge(float partial) {
        // Clamped at 0, so an unset start of Long.MAX_VALUE gives age 0 rather than a negative
        // value.
        return Math.max(0, level().getGameTime() - entityData.get(STATE_STARTED) + partial);
    }

    public float crouchAmount(float partial) {
        // Emerging and digging follow their animation curves by age; other behaviors interpolate
        // the eased visual crouch.
        if (behavior() == EMERGE)
            return TorchBreakerAnimation.emergeCrouch(
                    behaviorAge(partial), entityData.get(EMERGE_END_CROUCH));
        return behavior() == DIG
                ? TorchBreakerAnimation.digCrouch(
                        behaviorAge(partial), entityData.get(DIG_START_CROUCH))
                : Mth.lerp(partial, previousVisualCrouch, visualCrouch);
    }
    public BlockPos reachTarget() { return entityData.get(REACH); }
    public Vec3 reachPoint() {
        Vector3f local = entityData.get(REACH_OFFSET);
        return Vec3.atLowerCornerOf(reachTarget()).add(local.x, local.y, local.z);
    }
    public int reachSide() { return entityData.get(REACH_SIDE); }
    public float reachArc() { return entityData.get(REACH_ARC); }
    public float digHeight() {
        float height = entityData.get(DIG_HEIGHT);
        // Falls back to the current frame height when the captured value is unset (0) or not
        // finite.
        return height > 0f && Float.isFinite(height)
                ? height : TorchBreakerGeometry.frame(crouchAmount(0f)).height();
    }
    public float reachAmount(float partial) {
        return Mth.lerp(partial, previousReachAmount, reachAmount);
    }
    public float reachProgress(float partial) {
        // 0 without a reach target; during withdrawal the curve starts from WITHDRAW_FROM;
        // otherwise the input reaches 1 after 30 ticks, e.g. 0.5 at 15 ticks.
        if (reachTarget().equals(BlockPos.ZERO)) return 0f;
        long withdrawing = entityData.get(WITHDRAW_STARTED);
        if (withdrawing >= 0) return TorchBreakerAnimation.withdrawReach(
                level().getGameTime() - withdrawing + partial, entityData.get(WITHDRAW_FROM));
        return TorchBreakerPolicy.smooth((level().getGameTime()
                - entityData.get(REACH_STARTED) + partial) / 30f);
    }

    public Vec3 stoppedPosition() {
        BlockPos pos = entityData.get(STOP_POS);
        Vector3f offset = entityData.get(STOP_OFFSET);
        return new Vec3((double) pos.getX() + offset.x, (double) pos.getY() + offset.y,
                (double) pos.getZ() + offset.z);
    }

    public void setColonyFunding(BlockPos pos, UUID colony, int paid) {
        fundingCore = pos.immutable();
        fundingColony = colony;
        // Negative payments are stored as 0, which later disables the refund.
        paidBiomass = Math.max(0, paid);
    }

    @Override
    public void remove(Entity.RemovalReason reason) {
        // Refunds only on DISCARDED removals with funding recorded; paidBiomass is zeroed first so
        // a second remove call cannot pay twice.
        if (reason == Entity.RemovalReason.DISCARDED
                && paidBiomass > 0
                && fundingCore != null
                && fundingColony != null
                && level() instanceof ServerLevel level
        ) {
            int refund = paidBiomass;
            paidBiomass = 0;
            TorchBreakerBiomassReturns returns = TorchBreakerBiomassReturns.get(level);
            // If the core's chunk is unloaded the refund is deposited for later; if it is loaded
            // and still the same colony's core it is deposited and claimed at once; a loaded core
            // that changed or vanished gets nothing.
            if (!level.isLoaded(fundingCore))
                returns.deposit(fundingCore, fundingColony, refund);
            else if (level.getBlockEntity(fundingCore)
                    instanceof FungalBiomassBlockEntity core
                    && core.getColonyId().equals(fundingColony)) {
                returns.deposit(fundingCore, fundingColony, refund);
                returns.claim(level, fundingCore, core);
            }
        }
        super.remove(reason);
    }

    @Override
    public EntityDimensions getDefaultDimensions(Pose pose) {
        // Width and height follow the crouch step; eye height comes from the geometry frame at the
        // matching fraction.
        int step = crouchStep();
        return EntityDimensions.scalable(
                TorchBreakerPolicy.collisionWidth(step), TorchBreakerPolicy.height(step))
                .withEyeHeight(TorchBreakerGeometry.frame(
                        TorchBreakerPolicy.fraction(step)).eyeHeight());
    }

    @Override
    public boolean fudgePositionAfterSizeChange(EntityDimensions previous) {
        // Resizing from posture changes never shifts the entity; adjustPosture only moves to steps
        // that fit where it stands.
        return false;
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        // A crouch change resizes the hitbox; on the first tick, or the first value a client
        // receives, the visual crouch snaps instead of easing.
        if (CROUCH.equals(key)) {
            refreshDimensions();
            if (tickCount <= 1 || (level().isClientSide && !clientPoseReady))
                visualCrouch = previousVisualCrouch =
                        TorchBreakerPolicy.fraction(crouchStep());
            if (level().isClientSide) clientPoseReady = true;
        }
        if (BODY_YAW.equals(key) && level().isClientSide && !clientYawReady) {
            previousCollisionYaw = collisionYaw();
            yBodyRot = yBodyRotO = collisionYaw();
            clientYawReady = true;
        }
        // Entering a pinned behavior records the held yaw on the client as well.
        if (STATE.equals(key) && (behavior() == STARE || behavior() == DIG || behavior() == EMERGE))
            stoppedBodyYaw = collisionYaw();
    }

    @Override
    public void tick() {
        // Previous values are stored before super.tick so rendering interpolates from last tick's
        // state.
        float oldBodyYaw = collisionYaw();
        previousCollisionYaw = oldBodyYaw;
        previousVisualCrouch = visualCrouch;
        // Emergence follows its curve, staring freezes the visual crouch, and other behaviors ease
        // toward the synced step.
        if (behavior() == EMERGE)
            visualCrouch = crouchAmount(0f);
        else if (behavior() != STARE)
            visualCrouch = TorchBreakerAnimation.approachPosture(
                    visualCrouch, TorchBreakerPolicy.fraction(crouchStep()));
        previousReachAmount = reachAmount;
        if (behavior() != STARE)
            reachAmount += ((reachTarget().equals(BlockPos.ZERO) ? 0f : 1f)
                    - reachAmount) * .15f;
        super.tick();
        // The server turns the body only while standing without a direct goal or while roaming
        // through INSPECT, APPROACH or TURN, and not while idle-looking.
        if (level() instanceof ServerLevel level
                && !idleLooking && ((behavior() == STAND && standGoal == null) || (behavior() == ROAM
                && (cleanupRoutine.stage() == TorchBreakerCleanupRoutine.Stage.INSPECT
                || cleanupRoutine.stage() == TorchBreakerCleanupRoutine.Stage.APPROACH
                || cleanupRoutine.stage() == TorchBreakerCleanupRoutine.Stage.TURN)))) {
            // The turn direction comes from the next path point, else the light, else the current
            // horizontal velocity.
            Vec3 direction = getDeltaMovement().multiply(1, 0, 1);
            Path path = getNavigation().getPath();
            if (path != null && !path.isDone())
                direction = path.getNextEntityPos(this).subtract(position())
                        .multiply(1, 0, 1);
            else if (lightTarget != null)
                direction = Vec3.atCenterOf(lightTarget).subtract(position())
                        .multiply(1, 0, 1);
            float desiredYaw = direction.lengthSqr() > .0001
                    ? (float) Math.toDegrees(
                            Math.atan2(-direction.x, direction.z)) : oldBodyYaw;
            // At most 2 degrees per tick; a wish of 90 from 0 proposes 2.
            float proposed = oldBodyYaw + Mth.clamp(Mth.wrapDegrees(
                    desiredYaw - oldBodyYaw), -2f, 2f);
            if (Math.abs(proposed - oldBodyYaw) > .001f) {
                // The turn is applied only if the articulated body can sweep to the new yaw
                // without hitting blocks.
                boolean clear = TorchBreakerBodyClearance.turns(
                        TorchBreakerPolicy.fraction(crouchStep()),
                        oldBodyYaw,
                        proposed,
                        query -> bodyObstacles(level, position(), query));
                if (clear) entityData.set(BODY_YAW,
                        Mth.wrapDegrees(proposed));
                // In TURN a refused turn sets turnBlocked, which makes TURN fold toward
                // turningCrouch.
                if (cleanupRoutine.stage()
                        == TorchBreakerCleanupRoutine.Stage.TURN)
                    turnBlocked = !clear;
            }
        }
        yBodyRotO = oldBodyYaw;
        yBodyRot = collisionYaw();
        // Pinned behaviors snap position and previous position to the stop point every tick, so
        // neither motion nor interpolation drift is visible.
        if ((behavior() == STARE || behavior() == DIG || behavior() == EMERGE)
                && entityData.get(STATE_STARTED) != Long.MAX_VALUE) {
            Vec3 stop = stoppedPosition();
            setPos(stop.x, stop.y, stop.z);
            xo = stop.x;
            yo = stop.y;
            zo = stop.z;
            setDeltaMovement(Vec3.ZERO);
            yBodyRot = yBodyRotO = stoppedBodyYaw;
        }
    }

    @Override
    protected void customServerAiStep() {
        super.customServerAiStep();
        // Cleared every step; only the branches that idle set it again.
        idleLooking = false;
        if (!(level() instanceof ServerLevel level)) return;
        // While a saved job is still being restored, the mob holds still and skips all other
        // behavior.
        if (restoreCleanupPending && !restoreSavedCleanup(level)) {
            stopHorizontalMotion();
            return;
        }
        // Supported means infected ground within 0.125 below; infectedLanding means airborne with
        // infection within 1.125 below, which lets a falling mob land instead of digging.
        boolean supportedByInfection = infectedSupport(level, position(), .125);
        boolean infectedLanding = !supportedByInfection && !onGround()
                && infectedSupport(level, position(), 1.125);
        // A named mob that has lost infected ground idles in ROAM, dropping any job and only
        // adjusting posture, rather than digging away.
        if (hasCustomName() && behavior() != EMERGE
                && !supportedByInfection && !infectedLanding) {
            initialPostureChecked = true;
            if (behavior() != ROAM || lightTarget != null) begin(ROAM);
            stopHorizontalMotion();
            if (tickCount % 5 == getId() % 5) choosePosture(level);
            adjustPosture(level);
            idleLooking = true;
            return;
        }
        // First check after spawning or loading without a crouch: choose a fitting posture or
        // discard with an explanation.
        if (!initialPostureChecked && (behavior() == ROAM || behavior() == EMERGE)) {
            initialPostureChecked = true;
            if (!prepareSpawn(level, getYRot(), paidBiomass == 0)) {
                explainRejectedSpawn(level,
                        "cyrivan.fungal.torch_breaker.spawn_no_room");
                discard();
                return;
            }
            beginEmergence();
        }
        if (behavior() == EMERGE) {
            stopHorizontalMotion();
            // Rounds toward the more folded step, e.g. 0.3 of the way gives ceil(2.4) = 3.
            wantedCrouch = Mth.ceil(crouchAmount(0f) * 8.0f);
            entityData.set(CROUCH, wantedCrouch);
            long age = (long) behaviorAge(0f);
            // Dirt-breaking sounds mark three points of the animation, and after 80 ticks the mob
            // stands with the end crouch clamped to 0..8.
            if (age == 8 || age == 28 || age == 48)
                playSound(SoundEvents.ROOTED_DIRT_BREAK, .65f, .65f);
            if (age >= 80L) {
                applySpawnPosture(Math.clamp(Mth.ceil(
                        entityData.get(EMERGE_END_CROUCH) * 8.0f),
                        0, 8));
                entityData.set(STATE, STAND);
                entityData.set(STATE_STARTED, level.getGameTime());
                nextStandRoute = nextStandCandidate = 0;
            }
            return;
        }
        if (behavior() == DIG) {
            getNavigation().stop();
            setSpeed(0f);
            // The collision step follows the dig curve; at 64 ticks the mob is discarded, which
            // triggers any refund in remove.
            wantedCrouch = Mth.floor(crouchAmount(0f) * 8.0f);
            entityData.set(CROUCH, wantedCrouch);
            if (behaviorAge(0f) >= 64.0f) discard();
            return;
        }
        if (behavior() == STARE) {
            getNavigation().stop();
            setSpeed(0f);
            Entity watched = level.getEntity(watchedId());
            // A player who became a fungal ally ends the stare and the mob goes back to roaming.
            if (watched instanceof ServerPlayer player
                    && GodFungalLogic.isFungalAlly(level, player)) {
                entityData.set(WATCHED, -1);
                begin(ROAM);
                return;
            }
            if (watched instanceof ServerPlayer player
                    && eligible(level, player)
                    && distanceToSqr(player) < 256 && hasLineOfSight(player))
                getLookControl().setLookAt(player, 12f, 12f);
            // After 60 ticks of staring the mob digs away, whether or not the player is still
            // watched.
            if (behaviorAge(0f) >= 60.0f) begin(DIG);
            return;
        }
        // The nearest visible eligible player within 16 blocks interrupts everything below.
        ServerPlayer spotted = visibleIntruder(level);
        if (spotted != null) {
            entityData.set(WATCHED, spotted.getId());
            begin(STARE);
            getLookControl().setLookAt(spotted, 12f, 12f);
            return;
        }
        // Off infected ground the mob waits out a landing but otherwise digs away.
        if (!supportedByInfection) {
            if (infectedLanding) {
                setSpeed(0f);
                setDeltaMovement(0.0, getDeltaMovement().y, 0.0);
                return;
            }
            explainRejectedSpawn(level,
                    "cyrivan.fungal.torch_breaker.spawn_no_infection");
            begin(DIG);
            return;
        }
        // Light is sampled every 5 ticks, staggered by id; the allowed brightness depends on
        // whether cleanup is pending, and only the first 10 ticks explain the rejection.
        if (tickCount % 5 == getId() % 5
                && level.getMaxLocalRawBrightness(blockPosition().above())
                > TorchBreakerPolicy.movementLightLimit(awaitingCleanup())) {
            if (tickCount <= 10)
                explainRejectedSpawn(level,
                        "cyrivan.fungal.torch_breaker.spawn_too_bright");
            begin(DIG);
            return;
        }
        if (behavior() == STAND) {
            standAfterEmergence(level);
            return;
        }
        // WITHDRAW is handled before the light check because abandonLight clears lightTarget while
        // the hand is still retracting.
        if (cleanupRoutine.stage()
                == TorchBreakerCleanupRoutine.Stage.WITHDRAW) {
            withdrawHand(level);
            return;
        }
        if (lightTarget != null) {
            reachForLight(level);
            return;
        }
        // Idle roaming: hold still, refit posture, and poll the core queue; when the idle read
        // policy answers true the mob digs away.
        stopHorizontalMotion();
        if (tickCount % 5 == getId() % 5) choosePosture(level);
        adjustPosture(level);
        if (lightTarget == null && cleanupReads.due(tickCount)
                && cleanupReads.read(tickCount, hasQueuedCleanup(level)))
            begin(DIG);
        if (behavior() == ROAM
                && lightTarget == null
                && getNavigation().isDone()
                && getDeltaMovement().horizontalDistanceSqr() < .0001)
            lookAroundWhileWaiting();
    }

    private void standAfterEmergence(ServerLevel level) {
        // While a route is in flight and the reroute delay has not passed, the current posture is
        // kept.
        if (!getNavigation().isDone()
                && tickCount < nextStandRoute) {
            wantedCrouch = crouchStep();
            return;
        }
        // Steps straight toward a same-level goal at up to 0.06 per tick, e.g. a goal 0.04 away is
        // covered in one step.
        if (standGoal != null && tickCount < nextStandRoute) {
            Vec3 delta = standGoal.subtract(position())
                    .multiply(1.0, 0.0, 1.0);
            if (delta.lengthSqr() > .0001) {
                wantedCrouch = crouchStep();
                setDeltaMovement(delta.normalize().scale(
                                Math.min(0.06, delta.length()))
                        .add(0, getDeltaMovement().y, 0));
                return;
            }
            standGoal = null;
            stopHorizontalMotion();
        }
        // Every 5 ticks the wanted posture becomes the least crouched step that fits here.
        if (tickCount % 5 == getId() % 5)
            wantedCrouch = TorchBreakerPolicy.leastCrouch(
                    step -> clear(level, position(), step));
        adjustPosture(level);
        // Standing ends once fully upright and visually settled, or after 180 ticks, and roaming
        // starts with fresh progress and reads.
        if ((crouchStep() == 0 && visualCrouch < .02f)
                || behaviorAge(0f) >= 180.0f) {
            standGoal = null;
            stopHorizontalMotion();
            entityData.set(STATE, ROAM);
            entityData.set(STATE_STARTED, level.getGameTime());
            targetChosenAt = level.getGameTime();
            recordRouteProgress();
            cleanupRoutine.progress(level.getGameTime());
            cleanupReads.reset(tickCount);
            return;
        }
        if (tickCount < nextStandRoute) return;
        stopHorizontalMotion();
        standGoal = null;
        nextStandRoute = tickCount + 40;
        // If unfolding one more step fits here, the mob stays and lets adjustPosture unfold it
        // instead of moving.
        if (wantedCrouch == 0 && crouchStep() < 8) {
            int next = crouchStep() - 1;
            if (next >= 0 && clear(level, position(), next)
                    && TorchBreakerBodyClearance.folds(
                    TorchBreakerPolicy.fraction(crouchStep()),
                    TorchBreakerPolicy.fraction(next), collisionYaw(),
                    query -> bodyObstacles(level, position(), query))) return;
        }
        int paths = 0;
        // Candidate n lies at angle (n % 8) * 45 degrees and radius 1 + n / 8; candidate 10 gives
        // angle 90 and radius 2, offset (0, 0, 2). Sixteen are checked per call, so the
        // 32-position ring takes two calls.
        for (int checked = 0; checked < 16
                && nextStandCandidate < 32; checked++) {
            int candidate = nextStandCandidate++;
            double angle = candidate % 8 * Math.PI / 4.0;
            int radius = 1 + candidate / 8;
            BlockPos column = blockPosition().offset(
                    (int) Math.round(Math.cos(angle) * radius), 0,
                    (int) Math.round(Math.sin(angle) * radius));
            // Each column is tried at the same level, one block up, then one block down.
            for (int dy : new int[]{0, 1, -1}) {
                BlockPos feet = column.offset(0, dy, 0);
                if (!level.isLoaded(feet) || !infected(level, feet.below())
                        || level.getMaxLocalRawBrightness(feet)
                        > TorchBreakerPolicy.movementLightLimit(awaitingCleanup()))
                    continue;
                // Keeps the mob's fractional x and z offset inside the target block.
                Vec3 point = new Vec3(feet.getX() + getX() - Math.floor(getX()),
                        feet.getY(), feet.getZ() + getZ() - Math.floor(getZ()));
                if (!clear(level, point, 0)
                        || !TorchBreakerBodyClearance.folds(
                        TorchBreakerPolicy.fraction(crouchStep()), 0f, collisionYaw(),
                        query -> bodyObstacles(level, point, query))) continue;
                // A same-level spot is walked to directly if the first 0.06 step fits or escapes;
                // otherwise a path is tried, at most three per call.
                if (point.y == getY()) {
                    Vec3 delta = point.subtract(position()).normalize()
                            .scale(0.06);
                    if (TorchBreakerBodyClearance.fits(
                            TorchBreakerPolicy.fraction(crouchStep()), collisionYaw(),
                            delta, 0f,
                            query -> bodyObstacles(level, position(), query))
                            || TorchBreakerBodyClearance.escapes(
                            TorchBreakerPolicy.fraction(crouchStep()), collisionYaw(),
                            delta, query -> bodyObstacles(level, position(), query))) {
                        standGoal = point;
                        return;
                    }
                }
                if (walkTo(feet)) return;
                if (++paths >= 3) return;
            }
        }
    }

    private void lookAroundWhileWaiting() {
        idleLooking = true;
        // Looks at a point 8 blocks ahead along the body yaw shifted by the idle offsets.
        float yaw = collisionYaw()
                + TorchBreakerAnimation.idleLookYaw(tickCount, getId());
        float pitch = TorchBreakerAnimation.idleLookPitch(tickCount, getId());
        Vec3 point = getEyePosition().add(
                Vec3.directionFromRotation(pitch, yaw).scale(8.0));
        getLookControl().setLookAt(
                point.x, point.y, point.z, 1f, .5f);
    }

    private boolean awaitingCleanup() {
        // True while holding a job or light, or until three empty queue reads in a row.
        return lightTarget != null || cleanupCore != null
                || cleanupReads.emptyReads() < 3;
    }

    private boolean hasQueuedCleanup(ServerLevel level) {
        return cleanupCore != null
                && level.isLoaded(cleanupCore)
                && level.getBlockEntity(cleanupCore)
                instanceof FungalBiomassBlockEntity core
                && core.getColonyId().equals(cleanupColony)
                && core.hasPendingLightReports();
    }

    private ServerPlayer visibleIntruder(ServerLevel level) {
        ServerPlayer closest = null;
        double range = 256.0;
        for (ServerPlayer player : level.players()) {
            double distance = distanceToSqr(player);
            // Keeps the closest player that passes the checks, shrinking the range as it goes.
            if (distance < range && eligible(level, player) && hasLineOfSight(player)) {
                closest = player;
                range = distance;
            }
        }
        return closest;
    }

    private boolean eligible(ServerLevel level, ServerPlayer player) {
        // Creative, spectator, invisible and dead players are never stared at; the rest depend on
        // ally status and faith alignment.
        if (!player.isAlive() || player.isCreative() || player.isSpectator()
                || player.isInvisible()) return false;
        CyriVanSavedData.DivineAlignment alignment =
                CyriVanSavedData.get(level).getAlignment(player.getUUID()).orElse(null);
        return TorchBreakerPolicy.shouldStareAtPlayer(
                GodFungalLogic.isFungalAlly(level, player),
                alignment == null ? null : alignment.godType().faithAlignment());
    }

    private void begin(int state) {
        // Only entering EMERGE with a complete job keeps it: the job is saved here, cleared with
        // everything else, and reassigned at the end.
        boolean keepCleanup = state == EMERGE
                && lightTarget != null && blockedGrowth != null
                && cleanupCore != null && cleanupColony != null;
        BlockPos pendingCore = cleanupCore;
        BlockPos pendingLight = lightTarget;
        BlockPos pendingGrowth = blockedGrowth;
        UUID pendingColony = cleanupColony;
        // Digging snapshots the current height and crouch so the burrow animation starts from the
        // real pose.
        if (state == DIG) {
            entityData.set(DIG_HEIGHT,
                    TorchBreakerGeometry.frame(visualCrouch).height());
            entityData.set(DIG_START_CROUCH, visualCrouch);
        }
        if (state == STARE || state == DIG || state == EMERGE) {
            BlockPos pos = blockPosition();
            entityData.set(STOP_POS, pos);
            entityData.set(STOP_OFFSET, new Vector3f(
                    (float) (getX() - pos.getX()),
                    (float) (getY() - pos.getY()),
                    (float) (getZ() - pos.getZ())));
            stoppedBodyYaw = collisionYaw();
        }
        entityData.set(STATE, state);
        entityData.set(STATE_STARTED, level().getGameTime());
        // Entering STARE leaves the shown reach and withdrawal as they were; every other behavior
        // clears them.
        if (state != STARE) entityData.set(REACH, BlockPos.ZERO);
        if (state != STARE) entityData.set(WITHDRAW_STARTED, -1L);
        getNavigation().stop();
        setSpeed(0f);
        setDeltaMovement(0, getDeltaMovement().y, 0);
        lightTarget = blockedGrowth = cleanupCore = null;
        cleanupColony = null;
        lightApproaches = List.of();
        rankedApproaches.clear();
        // STARE and DIG enter RETREAT, which makes any later reach step abandon; other behaviors
        // enter WAIT, ready for new jobs.
        cleanupRoutine.enter(state == STARE || state == DIG
                ? TorchBreakerCleanupRoutine.Stage.RETREAT
                : TorchBreakerCleanupRoutine.Stage.WAIT, level().getGameTime());
        cleanupReads.reset(tickCount);
        if (keepCleanup)
            assignColonyCleanup(pendingCore, pendingColony,
                    pendingLight, pendingGrowth);
    }

    private AABB boxAt(Vec3 point, int step) {
        // A square box centred on the point, with width and height taken from the crouch step.
        double half = TorchBreakerPolicy.collisionWidth(step) / 2.0;
        return new AABB(point.x - half, point.y, point.z - half,
                point.x + half, point.y + TorchBreakerPolicy.height(step), point.z + half);
    }

    private boolean clear(ServerLevel level, Vec3 point, int step) {
        return clear(level, point, step, collisionYaw());
    }

    /**
     * Tests the whole articulated body at the given step and yaw, standing still at the point.
     */
    private boolean clear(ServerLevel level, Vec3 point, int step, float yaw) {
        return TorchBreakerBodyClearance.fits(
                TorchBreakerPolicy.fraction(step), yaw, Vec3.ZERO, 0f,
                query -> bodyObstacles(level, point, query));
    }

    private List<AABB> bodyObstacles(ServerLevel level, Vec3 point, AABB query) {
        // Returns null rather than a list when any chunk the query touches is unloaded; otherwise
        // block boxes are shifted back into the body's local frame.
        AABB world = query.move(point);
        if (!level.hasChunksAt(BlockPos.containing(
                world.minX, world.minY, world.minZ),
                BlockPos.containing(world.maxX, world.maxY, world.maxZ))) return null;
        List<AABB> blocks = new ArrayList<>();
        for (var shape : level.getBlockCollisions(this, world.deflate(.0001)))
            for (AABB block : shape.toAabbs()) blocks.add(block.move(point.scale(-1.0)));
        return blocks;
    }

    /**
     * Stricter than clear: unloaded chunks or any collision inside the plain box fail, then each
     * rotated part must also be free of terrain.
     */
    private boolean commandSpawnClear(ServerLevel level, int step) {
        AABB box = boxAt(position(), step);
        if (!level.hasChunksAt(BlockPos.containing(box.minX, box.minY, box.minZ),
                BlockPos.containing(box.maxX, box.maxY, box.maxZ)))
            return false;
        for (var shape : level.getBlockCollisions(this, box.deflate(.001)))
            if (!shape.isEmpty()) return false;
        return TorchBreakerClearance.fits(TorchBreakerGeometry.frame(
                TorchBreakerPolicy.fraction(step)), collisionYaw(), getX(), getY(), getZ(),
                part -> terrainClear(level, part));
    }

    private boolean terrainClear(ServerLevel level, TorchBreakerGeometry.Bounds part) {
        AABB box = new AABB(part.minX(), part.minY(), part.minZ(),
                part.maxX(), part.maxY(), part.maxZ());
        if (!level.hasChunksAt(BlockPos.containing(box.minX, box.minY, box.minZ),
                BlockPos.containing(box.maxX, box.maxY, box.maxZ))) return false;
        for (var shape : level.getBlockCollisions(this, box.deflate(.0001)))
            if (!shape.isEmpty()) return false;
        return true;
    }

    private void choosePosture(ServerLevel level) {
        // Chooses a travel posture from two tests, fitting in place and fitting along the
        // look-ahead step, telling the policy whether the mob is moving.
        Vec3 ahead = postureRouteStep(level);
        Vec3 feet = position();
        wantedCrouch = TorchBreakerPolicy.travelCrouch(
                step -> travelBoxClear(level, feet, step, Vec3.ZERO)
                        && clear(level, feet, step), step -> travelBoxClear(level, feet, step, ahead)
                        && TorchBreakerBodyClearance.fits(
                        TorchBreakerPolicy.fraction(step), collisionYaw(), ahead, 0f,
                        query -> bodyObstacles(level, feet, query)),
                ahead.lengthSqr() > 0);
    }

    private boolean travelBoxClear(ServerLevel level, Vec3 feet, int step, Vec3 movement) {
        // The step's box is swept along the movement and must meet no block collisions in loaded
        // chunks.
        AABB box = boxAt(feet, step).deflate(.0001).expandTowards(movement);
        return level.hasChunksAt(BlockPos.containing(box.minX, box.minY, box.minZ),
                BlockPos.containing(box.maxX, box.maxY, box.maxZ))
                && !level.getBlockCollisions(this, box).iterator().hasNext();
    }

    private Vec3 postureRouteStep(ServerLevel level) {
        Path path = getNavigation().getPath();
        // A node nearer than 0.5 blocks (squared 0.25) is skipped in favour of the next one so the
        // look-ahead does not collapse.
        if (path != null && !path.isDone()) {
            int next = path.getNextNodeIndex();
            Vec3 delta = path.getEntityPosAtNode(this, next).subtract(position());
            if (delta.horizontalDistanceSqr() < .25
                    && next + 1 < path.getNodeCount()) {
                ++next;
                delta = path.getEntityPosAtNode(this, next).subtract(position());
            }
            Vec3 direction = delta.multiply(1, 0, 1).normalize();
            // With no horizontal direction, a recently blocked step is reused until its 10-tick
            // window ends.
            if (direction.lengthSqr() == 0)
                return level.getGameTime() < blockedPostureUntil
                        ? blockedPostureStep : Vec3.ZERO;
            // Look ahead along straight, level path segments.
            double preview = 2.75;
            double distance = delta.horizontalDistance();
            BlockPos previous = path.getNodePos(next);
            for (int i = next + 1; i < path.getNodeCount()
                    && i <= next + 3 && distance < preview; i++) {
                BlockPos node = path.getNodePos(i);
                Vec3 segment = Vec3.atLowerCornerOf(node.subtract(previous));
                // Stops at height changes or bends beyond a dot of 0.94; with three level 1-block
                // segments east, distance grows 1, 2, 3 and is capped at 2.75.
                if (segment.y != 0 || segment.normalize().dot(direction) < .94) break;
                distance += segment.dot(direction);
                previous = node;
            }
            return direction.scale(Math.min(preview, distance));
        }
        return Vec3.ZERO;
    }

    private void adjustPosture(ServerLevel level) {
        // Changes posture at most every 3 ticks and one step at a time, only to steps that fit and
        // that the body can fold into from the current pose.
        if (tickCount % 3 != 0 || wantedCrouch == crouchStep()) return;
        int next = TorchBreakerPolicy.nextCrouch(crouchStep(), wantedCrouch,
                step -> clear(level, position(), step)
                        && TorchBreakerBodyClearance.folds(
                        TorchBreakerPolicy.fraction(crouchStep()),
                        TorchBreakerPolicy.fraction(step), collisionYaw(),
                        query -> bodyObstacles(level, position(), query)));
        if (next != crouchStep()) entityData.set(CROUCH, next);
    }

    public static boolean infected(ServerLevel level, BlockPos support) {
        // A support block counts as infected if it or the block above it holds active fungal
        // growth.
        return level.isLoaded(support)
                && (GodFungalLogic.isActiveFungalGrowthAt(level, support)
                || GodFungalLogic.isActiveFungalGrowthAt(level, support.above()));
    }

    private boolean infectedSupport(ServerLevel level, Vec3 feet, double depth) {
        // Fast path checks the block just under the feet; otherwise the footprint and each rotated
        // body part within 0.125 of the ground are probed down to the given depth.
        if (infected(level, BlockPos.containing(feet.add(0, -.1, 0)))) return true;
        double half = getBbWidth() * .5 - .001;
        AABB probe = new AABB(feet.x - half, feet.y - depth - .001,
                feet.z - half, feet.x + half, feet.y + .001, feet.z + half);
        if (infectedSupport(level, probe, feet.y, depth)) return true;
        for (TorchBreakerGeometry.Bounds part : TorchBreakerGeometry.frame(
                TorchBreakerPolicy.fraction(crouchStep())).parts()) {
            if (part.minY() > .125) continue;
            TorchBreakerGeometry.Bounds bounds = TorchBreakerClearance.rotate(
                    part, collisionYaw()).move(feet.x, feet.y, feet.z);
            AABB sole = new AABB(bounds.minX() + .001, bounds.minY() - depth - .001,
                    bounds.minZ() + .001, bounds.maxX() - .001,
                    bounds.minY() + .001, bounds.maxZ() - .001);
            if (infectedSupport(level, sole, bounds.minY(), depth)) return true;
        }
        return false;
    }

    private boolean infectedSupport(ServerLevel level, AABB probe, double feetY, double depth) {
        // Every block surface touching the probe is reported to TorchBreakerGroundSupport with its
        // top height and whether it is infected, which decides the result.
        TorchBreakerGroundSupport support = new TorchBreakerGroundSupport(feetY, depth);
        for (BlockPos pos : BlockPos.betweenClosed(
                BlockPos.containing(probe.minX, probe.minY, probe.minZ),
                BlockPos.containing(probe.maxX, probe.maxY, probe.maxZ))) {
            if (!level.isLoaded(pos)) continue;
            VoxelShape shape =
                    level.getBlockState(pos).getCollisionShape(level, pos);
            if (shape.isEmpty()) continue;
            boolean fungal = infected(level, pos);
            for (AABB part : shape.toAabbs()) {
                AABB world = part.move(pos);
                if (world.intersects(probe)) support.include(world.maxY, fungal);
            }
        }
        return support.infected();
    }

    @Override
    public void travel(Vec3 input) {
        // Pinned behaviors never travel.
        if (behavior() == EMERGE) {
            setDeltaMovement(Vec3.ZERO);
            return;
        }
        if (behavior() == STARE) {
            setDeltaMovement(Vec3.ZERO);
            return;
        }
        if (behavior() == DIG) {
            setDeltaMovement(Vec3.ZERO);
            return;
        }
        if (level() instanceof ServerLevel level && behavior() != STAND) {
            Vec3 motion = getDeltaMovement();
            // Looks 0.24 blocks ahead along the facing plus the current velocity.
            Vec3 forward = Vec3.directionFromRotation(0, getYRot()).scale(.24);
            Vec3 ahead = position().add(motion.x + forward.x, 0, motion.z + forward.z);
            // During APPROACH with a route running, the mob halts until it has folded to the
            // posture the route needs.
            boolean foldingForRoute = cleanupRoutine.stage()
                    == TorchBreakerCleanupRoutine.Stage.APPROACH
                    && !getNavigation().isDone() && crouchStep() < wantedCrouch;
            // Input is dropped when the ground ahead is not infected, too bright, or the behavior
            // is anything but ROAM.
            if (foldingForRoute || !infectedSupport(level, ahead, 1.125)
                    || level.getMaxLocalRawBrightness(BlockPos.containing(ahead))
                    > TorchBreakerPolicy.movementLightLimit(awaitingCleanup())
                    || behavior() != ROAM && behavior() != STAND) {
                input = Vec3.ZERO;
                setDeltaMovement(0, motion.y, 0);
            }
        }
        super.travel(input);
    }

    @Override
    public void move(MoverType type, Vec3 movement) {
        if (behavior() == EMERGE) {
            setDeltaMovement(Vec3.ZERO);
            return;
        }
        if (behavior() == STARE) {
            setDeltaMovement(Vec3.ZERO);
            return;
        }
        if (behavior() == DIG) {
            setDeltaMovement(Vec3.ZERO);
            return;
        }
        // A standing mob with no route on infected ground gets no vertical motion, so it neither
        // sinks nor bobs.
        if (behavior() == STAND && getNavigation().isDone()
                && level() instanceof ServerLevel supportLevel
                && infectedSupport(supportLevel, position(), 0.125)) {
            movement = new Vec3(movement.x, 0, movement.z);
            setDeltaMovement(getDeltaMovement().x, 0, getDeltaMovement().z);
        }
        double requestedY = movement.y;
        if (level() instanceof ServerLevel level && (behavior() == ROAM || behavior() == STAND)
                && Math.abs(requestedY) > 1.0e-6) {
            // Each rotated part is swept vertically and the most restrictive result wins; falling
            // -0.5 with parts clipped to -0.3 and -0.1 allows -0.1. Unloaded chunks or a result
            // near zero stop vertical motion.
            double allowed = requestedY;
            TorchBreakerGeometry.Frame frame = TorchBreakerGeometry.frame(
                    TorchBreakerPolicy.fraction(crouchStep()));
            for (TorchBreakerGeometry.Bounds part : frame.parts()) {
                TorchBreakerGeometry.Bounds bounds = TorchBreakerClearance.rotate(part, collisionYaw())
                        .move(getX(), getY(), getZ());
                AABB box = new AABB(bounds.minX(), bounds.minY(), bounds.minZ(),
                        bounds.maxX(), bounds.maxY(), bounds.maxZ()).deflate(.0001);
                AABB sweep = box.expandTowards(0, requestedY, 0);
                if (!level.hasChunksAt(BlockPos.containing(sweep.minX, sweep.minY, sweep.minZ),
                        BlockPos.containing(sweep.maxX, sweep.maxY, sweep.maxZ))) {
                    allowed = 0;
                    break;
                }
                double clipped = Entity.collideBoundingBox(
                        this, new Vec3(0, requestedY, 0), box, level, List.of()).y;
                allowed = requestedY < 0 ? Math.max(allowed, clipped) : Math.min(allowed, clipped);
                if (Math.abs(allowed) < .0002) {
                    allowed = 0;
                    break;
                }
            }
            // If the detailed body test says the full vertical move fits, it overrides the
            // part-box clipping.
            if (allowed != requestedY
                    && TorchBreakerBodyClearance.fits(TorchBreakerPolicy.fraction(crouchStep()),
                    collisionYaw(), new Vec3(0, requestedY, 0), 0f,
                    query -> bodyObstacles(level, position(), query))) allowed = requestedY;
            movement = new Vec3(movement.x, allowed, movement.z);
        }
        if (level() instanceof ServerLevel level && (behavior() == ROAM || behavior() == STAND)
                && movement.horizontalDistanceSqr() > 1.0e-6) {
            // Horizontal motion slides along terrain part by part; if the slide cut the step but
            // the detailed body test fits it, or STAND can escape with it, the full step is kept.
            TorchBreakerClearance.Slide slide = TorchBreakerClearance.slide(TorchBreakerGeometry.frame(
                    TorchBreakerPolicy.fraction(crouchStep())), collisionYaw(), getX(), getY(), getZ(),
                    movement.x, movement.z, part -> terrainClear(level, part));
            if (slide.x() != movement.x || slide.z() != movement.z) {
                Vec3 step = new Vec3(movement.x, 0, movement.z);
                if (TorchBreakerBodyClearance.fits(
                        TorchBreakerPolicy.fraction(crouchStep()), collisionYaw(), step, 0f,
                        query -> bodyObstacles(level, position(), query))
                        || (behavior() == STAND
                        && TorchBreakerBodyClearance.escapes(
                        TorchBreakerPolicy.fraction(crouchStep()), collisionYaw(), step,
                        query -> bodyObstacles(level, position(), query))))
                    slide = new TorchBreakerClearance.Slide(step.x, step.z);
            }
            if (slide.x() != movement.x || slide.z() != movement.z) {
                // A route completely stopped by terrain records the attempted look-ahead so
                // posture choice can react for 10 ticks.
                if (slide.x() == 0 && slide.z() == 0 && !getNavigation().isDone()) {
                    blockedPostureStep = TorchBreakerPolicy.postureLookAhead(movement);
                    blockedPostureUntil = level.getGameTime() + 10L;
                }
                movement = new Vec3(slide.x(), movement.y, slide.z());
                // Zeroes velocity only on the axes the slide cut.
                setDeltaMovement(slide.x() == 0 ? 0 : getDeltaMovement().x,
                        getDeltaMovement().y, slide.z() == 0 ? 0 : getDeltaMovement().z);
            }
        }
        if (level() instanceof ServerLevel level && movement.horizontalDistanceSqr() > 1.0e-5) {
            Vec3 next = position().add(movement.x, 0, movement.z);
            // Final guard: no horizontal step may end off infected ground or above the light
            // limit.
            if (!infectedSupport(level, next, 1.125)
                    || level.getMaxLocalRawBrightness(BlockPos.containing(next))
                    > TorchBreakerPolicy.movementLightLimit(awaitingCleanup())) {
                movement = new Vec3(0, movement.y, 0);
                setDeltaMovement(0, getDeltaMovement().y, 0);
            }
        }
        super.move(type, movement);
        // A fall cut short by terrain counts as landing, which clears fall distance and vertical
        // speed.
        if (requestedY < movement.y && requestedY < 0
                && (behavior() == ROAM || behavior() == STAND)) {
            setOnGround(true);
            fallDistance = 0;
            setDeltaMovement(getDeltaMovement().x, 0, getDeltaMovement().z);
        }
    }

    @Override
    public boolean isPushable() {
        // Pinned behaviors cannot be pushed off their stop point.
        return behavior() != STARE && behavior() != DIG && behavior() != EMERGE && super.isPushable();
    }

    private boolean walkTo(BlockPos destination) {
        // Routing needs every chunk within 24 blocks loaded.
        if (level() instanceof ServerLevel level
                && !level.hasChunksAt(blockPosition().offset(-24, -24, -24),
                blockPosition().offset(24, 24, 24)))
            return false;
        int original = crouchStep();
        // Paths are computed with the step-8 dimensions, then the real crouch is restored even if
        // pathfinding throws.
        entityData.set(CROUCH, 8);
        Path path;
        try {
            path = getNavigation().createPath(destination, 0, 16);
        } finally {
            entityData.set(CROUCH, original);
        }
        if (path == null || !path.canReach()) return false;
        if (level() instanceof ServerLevel level)
            for (int i = 0; i < path.getNodeCount(); i++) {
                BlockPos pos = path.getNodePos(i);
                if (!infected(level, pos.below())
                        || level.getMaxLocalRawBrightness(pos)
                        > TorchBreakerPolicy.movementLightLimit(
                        lightTarget != null)) return false;
            }
        List<Node> nodes = new ArrayList<>();
        for (int i = 0; i < path.getNodeCount(); i++) nodes.add(path.getNode(i));
        // Follow the centres of the path's blocks.
        path = new Path(nodes, path.getTarget(), true) {
            @Override
            public Vec3 getEntityPosAtNode(Entity entity, int index) {
                return Vec3.atBottomCenterOf(getNodePos(index));
            }
        };
        return getNavigation().moveTo(path, 0.65);
    }

    public boolean canAcceptColonyCleanup(UUID colony, Set<UUID> connected, BlockPos source) {
        return canServeColony(colony, connected) && !rejectsCleanup(source);
    }

    public boolean rejectsCleanup(BlockPos source) {
        return rejectedLights.contains(source, level().getGameTime());
    }

    public boolean canServeColony(UUID colony, Set<UUID> connected) {
        // Only an idle roamer in WAIT qualifies; a funded mob serves its own colony or one
        // connected to it, an unfunded one serves any.
        return isAlive() && !isNoAi() && behavior() == ROAM && lightTarget == null
                && cleanupRoutine.stage() == TorchBreakerCleanupRoutine.Stage.WAIT
                && (fundingColony == null || fundingColony.equals(colony)
                || connected.contains(fundingColony));
    }

    public void assignColonyCleanup(BlockPos core, UUID colony, BlockPos source, BlockPos growth) {
        // Ignored outside ROAM, EMERGE or STAND, while another stage runs, or while a saved job is
        // still being restored.
        if (behavior() != ROAM && behavior() != EMERGE
                && behavior() != STAND) return;
        if (cleanupRoutine.stage() != TorchBreakerCleanupRoutine.Stage.WAIT
                || restoreCleanupPending) return;
        cleanupRoutine.enter(TorchBreakerCleanupRoutine.Stage.INSPECT, level().getGameTime());
        cleanupCore = core.immutable();
        cleanupColony = colony;
        lightTarget = source.immutable();
        blockedGrowth = growth.immutable();
        targetChosenAt = level().getGameTime();
        reachStarted = -1;
        nextAssignmentKeepalive = 0;
        cleanupReads.reset(tickCount);
        plannedReachCrouch = -1;
        nextReachPostureCheck = 0;
        plannedReachPoint = null;
        // The core's report for this growth is restored and claimed so other mobs do not take the
        // same job.
        if (level() instanceof ServerLevel server && server.isLoaded(core)
                && server.getBlockEntity(core) instanceof FungalBiomassBlockEntity data
                && data.getColonyId().equals(colony)) {
            data.restoreClaimedLightReport(growth, source, server.getGameTime());
            data.claimLightReport(growth, server.getGameTime());
        }
        lightApproaches = TorchBreakerCleanupPolicy.approaches(source, blockPosition());
        rankedApproaches.clear();
        nextLightApproach = 0;
        entityData.set(REACH, BlockPos.ZERO);
        getNavigation().stop();
        nextReachCheck = nextRouteAttempt = 0;
        // Resets stall tracking so the new job starts with fresh progress.
        recordRouteProgress();
    }

    private void recordRouteProgress() {
        routeProgress = position();
        routeProgressYaw = collisionYaw();
    }

    private boolean restoreSavedCleanup(ServerLevel level) {
        // Positions outside the world drop the job at once; otherwise it waits 20 ticks, or up to
        // 60 if the core stays unloaded.
        boolean outside = !level.isInWorldBounds(cleanupCore)
                || !level.isInWorldBounds(lightTarget)
                || !level.isInWorldBounds(blockedGrowth);
        boolean loaded = !outside && level.isLoaded(cleanupCore);
        long waited = level.getGameTime() - restoreCleanupSince;
        if (!outside && (waited < RESTORE_SETTLE_TICKS
                || (!loaded && waited < RESTORE_CORE_GRACE_TICKS)))
            return false;
        // Cleared before reassigning, since assignColonyCleanup refuses while a restore is
        // pending.
        restoreCleanupPending = false;
        // The job resumes only if the core block and entity are still there, same colony, in
        // expansion mode; otherwise it is dropped.
        if (loaded
                && level.getBlockEntity(cleanupCore)
                instanceof FungalBiomassBlockEntity core
                && level.getBlockState(cleanupCore).is(
                GodBlocks.FUNGAL_COLONY_CORE.get())
                && core.getColonyId()
                .equals(cleanupColony)
                && core.isExpansionMode()) {
            assignColonyCleanup(cleanupCore, cleanupColony,
                    lightTarget, blockedGrowth);
            return true;
        }
        lightTarget = null;
        blockedGrowth = cleanupCore = null;
        cleanupColony = null;
        cleanupReads.reset(tickCount);
        return true;
    }

    private boolean validLight(ServerLevel level, BlockPos pos) {
        // The colony must allow the light's removal and the block must permit this entity to
        // destroy it.
        if (!TorchBreakerColonyLogic.removableLight(level, pos)) return false;
        BlockState state = level.getBlockState(pos);
        return state.canEntityDestroy(level, pos, this);
    }

    private boolean cleanupStillNeeded(ServerLevel level) {
        // The job stays valid while the core is loaded, the same colony, in expansion mode, and
        // artificial light still blocks the growth.
        if (cleanupCore == null
                || cleanupColony == null
                || blockedGrowth == null
                || !level.isLoaded(cleanupCore)) return false;
        if (!(level.getBlockEntity(cleanupCore)
                instanceof FungalBiomassBlockEntity core)
                || !level.getBlockState(cleanupCore).is(
                GodBlocks.FUNGAL_COLONY_CORE.get())
                || !core.getColonyId()
                .equals(cleanupColony)
                || !core.isExpansionMode()
                || !TorchBreakerColonyLogic.artificialLightBlocksGrowth(
                level, blockedGrowth)) return false;
        // Re-adds a missing report and re-claims it every 60 ticks so the core keeps the job
        // assigned to this mob.
        if (!core.hasLightReport(blockedGrowth))
            core.restoreClaimedLightReport(
                    blockedGrowth,
                    lightTarget, level.getGameTime());
        if (level.getGameTime() >= nextAssignmentKeepalive) {
            core.claimLightReport(
                    blockedGrowth,
                    level.getGameTime());
            nextAssignmentKeepalive =
                    level.getGameTime() + 60L;
        }
        return true;
    }

    private boolean clearReach(ServerLevel level, Vec3 from, Vec3 point, BlockPos target) {
        if (!level.hasChunksAt(BlockPos.containing(Math.min(from.x, point.x), Math.min(from.y, point.y),
                        Math.min(from.z, point.z)),
                BlockPos.containing(Math.max(from.x, point.x), Math.max(from.y, point.y),
                        Math.max(from.z, point.z)))) return false;
        BlockHitResult ray = level.clip(new ClipContext(
                from, point,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, this));
        // The ray counts as clear if it hits nothing or only the light block itself.
        return ray.getType() == HitResult.Type.MISS || ray.getBlockPos().equals(target);
    }

    private void abandonLight(ServerLevel level, boolean rejected) {
        // Withdrawal plays only if a hand is actually out; progress is read before the state
        // changes so the retraction starts from the true extension.
        boolean withdraw = cleanupRoutine.stage()
                == TorchBreakerCleanupRoutine.Stage.REACH
                && !reachTarget().equals(BlockPos.ZERO)
                && reachSide() >= 0;
        float progress = reachProgress(0f);
        if (rejected && lightTarget != null)
            rejectedLights.reject(lightTarget, level.getGameTime());
        // Tells the core the inspection is over, with a flag computed from whether the light
        // position is loaded and no longer tracked as a light.
        if (cleanupCore != null && level.isLoaded(cleanupCore)
                && level.getBlockEntity(cleanupCore)
                instanceof FungalBiomassBlockEntity core
                && core.getColonyId().equals(cleanupColony))
            core.finishLightInspection(blockedGrowth, lightTarget,
                    level.isLoaded(lightTarget)
                            && !TorchBreakerColonyLogic.hasTrackedLight(
                            level, lightTarget),
                    level.getGameTime());
        lightTarget = blockedGrowth = null;
        reachStarted = -1;
        lightApproaches = List.of();
        nextLightApproach = 0;
        rankedApproaches.clear();
        plannedReachCrouch = -1;
        plannedReachPoint = null;
        cleanupReads.reset(tickCount);
        if (withdraw) {
            entityData.set(WITHDRAW_FROM, progress);
            entityData.set(WITHDRAW_STARTED, level.getGameTime());
            cleanupRoutine.enter(TorchBreakerCleanupRoutine.Stage.WITHDRAW, level.getGameTime());
        } else finishWithdrawal(level);
        getNavigation().stop();
        setSpeed(0f);
    }

    private void withdrawHand(ServerLevel level) {
        stopHorizontalMotion();
        wantedCrouch = crouchStep();
        Vec3 point = reachPoint();
        getLookControl().setLookAt(point.x, point.y, point.z);
        // The hand retracts for 18 ticks before the routine returns to WAIT.
        if (level.getGameTime()
                - entityData.get(WITHDRAW_STARTED)
                >= 18L)
            finishWithdrawal(level);
    }

    private void finishWithdrawal(ServerLevel level) {
        entityData.set(REACH, BlockPos.ZERO);
        entityData.set(REACH_SIDE, -1);
        entityData.set(WITHDRAW_STARTED, -1L);
        cleanupRoutine.enter(TorchBreakerCleanupRoutine.Stage.WAIT, level.getGameTime());
        cleanupReads.reset(tickCount);
    }

    private Vec3 nearestShoulder(Vec3 feet, int step, Vec3 target) {
        return nearestShoulder(feet, step, target, collisionYaw());
    }

    private Vec3 nearestShoulder(Vec3 feet, int step, Vec3 target, float yaw) {
        // Rotates each shoulder by (180 - yaw) degrees about the vertical axis into world space
        // and keeps the one nearest the target; with no shoulders the feet are returned.
        double angle = (180f - yaw) * 0.017453292f;
        double sin = Math.sin(angle);
        double cos = Math.cos(angle);
        Vec3 closest = null;
        for (TorchBreakerGeometry.Point joint : TorchBreakerGeometry.frame(
                TorchBreakerPolicy.fraction(step)).shoulders()) {
            Vec3 point = feet.add(
                    joint.x() * cos + joint.z() * sin,
                    joint.y(),
                    joint.z() * cos - joint.x() * sin);
            if (closest == null || point.distanceToSqr(target)
                    < closest.distanceToSqr(target)) closest = point;
        }
        return closest == null ? feet : closest;
    }

    private void updateReachPosture(ServerLevel level, Vec3 point) {
        // No plan is kept outside the planning distance; inside it, replanning happens at most
        // every 10 ticks.
        if (!TorchBreakerCleanupPolicy.mayPlanReach(
                point.subtract(position()).horizontalDistanceSqr())) {
            plannedReachCrouch = -1;
            plannedReachPoint = null;
            return;
        }
        if (tickCount < nextReachPostureCheck) return;
        nextReachPostureCheck = tickCount + 10;
        double reach = TorchBreakerCleanupPolicy.reach();
        // An existing plan is kept while its contact is within reach, the line to it is clear, the
        // posture fits and an arm can make the motion.
        if (plannedReachCrouch >= 0) {
            Vec3 contact = lightContact(level, plannedReachCrouch);
            Vec3 shoulder = nearestShoulder(position(), plannedReachCrouch, contact);
            if (contact.distanceToSqr(shoulder) <= reach * reach
                    && clearReach(level, shoulder, contact, lightTarget)
                    && canAdoptReachPosture(level, plannedReachCrouch)
                    && reachableHand(level, contact, plannedReachCrouch) >= 0) {
                plannedReachPoint = contact;
                return;
            }
        }
        // Otherwise spawnCrouch searches the steps with the same four tests.
        plannedReachCrouch = TorchBreakerPolicy.spawnCrouch(step -> {
            Vec3 contact = lightContact(level, step);
            Vec3 shoulder = nearestShoulder(position(), step, contact);
            return contact.distanceToSqr(shoulder) <= reach * reach
                    && clearReach(level, shoulder, contact, lightTarget)
                    && canAdoptReachPosture(level, step)
                    && reachableHand(level, contact, step) >= 0;
        });
        plannedReachPoint = plannedReachCrouch < 0 ? null
                : lightContact(level, plannedReachCrouch);
    }

    private boolean canAdoptReachPosture(ServerLevel level, int posture) {
        return clear(level, position(), posture)
                && TorchBreakerBodyClearance.folds(
                TorchBreakerPolicy.fraction(crouchStep()),
                TorchBreakerPolicy.fraction(posture), collisionYaw(),
                query -> bodyObstacles(level, position(), query));
    }

    private Vec3 lightContact(ServerLevel level) {
        return lightContact(level, crouchStep());
    }

    private Vec3 lightContact(ServerLevel level, int posture) {
        // The contact is the point on the light's shapes nearest the shoulder, computed in
        // block-local coordinates and moved back to world space.
        Vec3 corner = Vec3.atLowerCornerOf(lightTarget);
        Vec3 shoulder = nearestShoulder(
                position(), posture, Vec3.atCenterOf(lightTarget));
        BlockState state = level.getBlockState(lightTarget);
        return TorchBreakerLightContact.point(state.getCollisionShape(level, lightTarget),
                state.getShape(level, lightTarget), shoulder.subtract(corner)).add(corner);
    }

    private void reachForLight(ServerLevel level) {
        // An unloaded light is dropped without rejecting it.
        if (!level.isLoaded(lightTarget)) {
            abandonLight(level, false);
            return;
        }
        if (cleanupRoutine.stage()
                == TorchBreakerCleanupRoutine.Stage.INSPECT) {
            inspectLight(level);
            return;
        }
        // Every 5 ticks the light and job are revalidated, along with the mob griefing rule;
        // during REACH the arm's current pose is rechecked too.
        if (tickCount >= nextReachCheck) {
            nextReachCheck = tickCount + 5;
            if (!validLight(level, lightTarget)
                    || !cleanupStillNeeded(level)
                    || !EventHooks.canEntityGrief(level, this)) {
                abandonLight(level, false);
                return;
            }
            if (cleanupRoutine.stage()
                    == TorchBreakerCleanupRoutine.Stage.REACH
                    && !physicalReachClear(level,
                    reachPoint(), reachSide(), reachProgress(0f))) {
                retryApproach();
                return;
            }
        }
        // Giving up after 600 ticks without starting a reach marks the light rejected.
        if (reachStarted < 0 && level.getGameTime()
                - targetChosenAt > 600L) {
            abandonLight(level, true);
            return;
        }
        // REACH looks at the published contact, other stages at the planned contact or a fresh
        // one.
        Vec3 point = cleanupRoutine.stage()
                == TorchBreakerCleanupRoutine.Stage.REACH
                ? reachPoint()
                : plannedReachCrouch >= 0 && plannedReachPoint != null
                ? plannedReachPoint : lightContact(level);
        getLookControl().setLookAt(point.x, point.y, point.z);
        long now = level.getGameTime();
        switch (cleanupRoutine.stage()) {
            case APPROACH -> {
                if (tickCount % 5 == getId() % 5) choosePosture(level);
                adjustPosture(level);
                // If not facing but close enough, a posture that reaches after turning in place
                // sends the mob to TURN.
                if (tickCount >= nextReachPostureCheck
                        && !TorchBreakerCleanupPolicy.facing(
                        getX(), getZ(), collisionYaw(), point.x, point.z)
                        && TorchBreakerCleanupPolicy.mayPlanReach(
                        point.subtract(position()).horizontalDistanceSqr())) {
                    int turnPosture = TorchBreakerPolicy.spawnCrouch(step ->
                            canReachFrom(level, position(), step, point)
                                    && canAdoptReachPosture(level, step));
                    if (turnPosture >= 0) {
                        plannedReachCrouch = turnPosture;
                        plannedReachPoint = lightContact(level, plannedReachCrouch);
                        enterCleanupStage(TorchBreakerCleanupRoutine.Stage.TURN);
                        return;
                    }
                }
                updateReachPosture(level, point);
                if (plannedReachCrouch >= 0) {
                    enterCleanupStage(TorchBreakerCleanupPolicy.facing(
                            getX(), getZ(), collisionYaw(), point.x, point.z)
                            ? TorchBreakerCleanupRoutine.Stage.ADJUST
                            : TorchBreakerCleanupRoutine.Stage.TURN);
                    return;
                }
                // Once the route is finished a new approach is planned; planning may abandon the
                // light, which ends this step.
                if (getNavigation().isDone()) {
                    planApproach(level, point);
                    if (lightTarget == null) return;
                }
                // Real movement or turning refreshes progress; a stalled routine restarts the
                // approach.
                if (routeProgress == null
                        || position().distanceToSqr(routeProgress) >= .04
                        || Math.abs(Mth.wrapDegrees(
                        collisionYaw() - routeProgressYaw)) >= 4f) {
                    cleanupRoutine.progress(now);
                    recordRouteProgress();
                }
                if (cleanupRoutine.stalled(now)) retryApproach();
            }
            case TURN -> {
                stopHorizontalMotion();
                // Folds toward the saved plan only when the turn was refused, otherwise holding
                // posture.
                wantedCrouch = turnBlocked ? turningCrouch : crouchStep();
                adjustPosture(level);
                updateReachPosture(level, point);
                if (plannedReachCrouch >= 0
                        && TorchBreakerCleanupPolicy.facing(
                        getX(), getZ(), collisionYaw(), point.x, point.z)) {
                    enterCleanupStage(TorchBreakerCleanupRoutine.Stage.ADJUST);
                    return;
                }
                double angle = Math.toDegrees(Math.atan2(
                        -(point.x - getX()), point.z - getZ()));
                cleanupRoutine.observeRemaining(
                        Math.abs(Mth.wrapDegrees(
                                (float) angle - collisionYaw())), now);
                // Once aligned the reach is replanned immediately, and the mob adjusts if it
                // succeeds or approaches again if not.
                if (TorchBreakerCleanupPolicy.aligned(
                        getX(), getZ(), collisionYaw(), point.x, point.z)) {
                    plannedReachCrouch = -1;
                    plannedReachPoint = null;
                    nextReachPostureCheck = 0;
                    updateReachPosture(level, point);
                    enterCleanupStage(plannedReachCrouch >= 0
                            ? TorchBreakerCleanupRoutine.Stage.ADJUST
                            : TorchBreakerCleanupRoutine.Stage.APPROACH);
                    nextRouteAttempt = tickCount;
                } else if (cleanupRoutine.stalled(now)) retryApproach();
            }
            case ADJUST -> {
                stopHorizontalMotion();
                // Folds to the planned step and reports the remaining steps to the routine for
                // stall detection.
                wantedCrouch = plannedReachCrouch;
                adjustPosture(level);
                cleanupRoutine.observeRemaining(
                        Math.abs(crouchStep() - plannedReachCrouch), now);
                // Reaching starts only once the visual pose has settled within 0.02 of the step
                // and reach, facing and a free arm all still hold.
                if (crouchStep() == plannedReachCrouch
                        && Math.abs(visualCrouch
                        - TorchBreakerPolicy.fraction(crouchStep())) < .02f) {
                    if (canReachFrom(level, position(), crouchStep(), point)
                            && TorchBreakerCleanupPolicy.facing(
                            getX(), getZ(), collisionYaw(), point.x, point.z)
                            && chooseReachSide(level, point))
                        enterCleanupStage(TorchBreakerCleanupRoutine.Stage.REACH);
                    else retryApproach();
                } else if (cleanupRoutine.stalled(now)) retryApproach();
            }
            case REACH -> {
                stopHorizontalMotion();
                wantedCrouch = crouchStep();
                if (!canReachFrom(level, position(), crouchStep(), point)
                        || !TorchBreakerCleanupPolicy.facing(
                        getX(), getZ(), collisionYaw(), point.x, point.z)) {
                    retryApproach();
                    return;
                }
                // The light breaks 80 ticks into the reach; failure marks it rejected.
                if (now - reachStarted >= 80L) {
                    boolean removed = breakReachedLight(level, point);
                    abandonLight(level, !removed);
                }
            }
            case WAIT -> enterCleanupStage(TorchBreakerCleanupRoutine.Stage.APPROACH);
            case RETREAT -> abandonLight(level, false);
            case INSPECT -> throw new IllegalStateException(
                    "Inspection must finish before reaching");
            default -> {
            }
        }
    }

    private void inspectLight(ServerLevel level) {
        stopHorizontalMotion();
        Vec3 point = Vec3.atCenterOf(lightTarget);
        getLookControl().setLookAt(point.x, point.y, point.z, 12f, 12f);
        long now = level.getGameTime();
        // Looks at the light for 16 ticks before deciding, then restarts the 600-tick clock for
        // the approach.
        if (now - targetChosenAt < 16L) return;
        if (validLight(level, lightTarget)
                && cleanupStillNeeded(level)
                && EventHooks.canEntityGrief(level, this)) {
            targetChosenAt = now;
            enterCleanupStage(TorchBreakerCleanupRoutine.Stage.APPROACH);
            return;
        }
        abandonLight(level, false);
    }

    private boolean breakReachedLight(ServerLevel level, Vec3 point) {
        if (!validLight(level, lightTarget)
                || !cleanupStillNeeded(level)
                || !finalReachClear(level, point, reachSide()))
            return false;
        BlockPos target = lightTarget;
        BlockState original = level.getBlockState(target);
        // Mob griefing and the destroy event must both allow it; afterwards the mob must be alive,
        // still on this target, with the block unchanged, before it is destroyed with drops.
        if (!EventHooks.canEntityGrief(level, this)
                || !EventHooks.onEntityDestroyBlock(this, target, original))
            return false;
        return isAlive() && target.equals(lightTarget)
                && level.isLoaded(target)
                && level.getBlockState(target) == original
                && level.destroyBlock(target, true, this);
    }

    private boolean canReachFrom(ServerLevel level, Vec3 feet, int posture, Vec3 point) {
        return canReachFrom(level, feet, posture, point, collisionYaw());
    }
    /**
     * The contact must be within reach of the nearest shoulder at that posture and yaw, with a
     * clear line to it.
     */
    private boolean canReachFrom(ServerLevel level, Vec3 feet, int posture, Vec3 point, float yaw) {
        Vec3 shoulder = nearestShoulder(feet, posture, point, yaw);
        double reach = TorchBreakerCleanupPolicy.reach();
        return point.distanceToSqr(shoulder) <= reach * reach
                && clearReach(level, shoulder, point, lightTarget);
    }

    private boolean chooseReachSide(ServerLevel level, Vec3 point) {
        int choice = reachableHand(level, point, crouchStep());
        // Splits the encoded choice into arm (choice % 2) and arc (choice / 2).
        entityData.set(REACH_SIDE, choice < 0 ? -1 : choice % 2);
        if (choice >= 0) entityData.set(REACH_ARC, REACH_ARCS[choice / 2]);
        return choice >= 0;
    }
    private int reachableHand(ServerLevel level, Vec3 point, int posture) {
        var arms = TorchBreakerGeometry.reachArms(TorchBreakerPolicy.fraction(posture));
        Vec3 local = reachLocalPoint(point);
        // Tries first the arm whose shoulder is nearer the target in body-local space.
        int first = local.distanceToSqr(arms.get(0).shoulder().x(),
                arms.get(0).shoulder().y(), arms.get(0).shoulder().z())
                <= local.distanceToSqr(arms.get(1).shoulder().x(),
                arms.get(1).shoulder().y(), arms.get(1).shoulder().z()) ? 0 : 1;
        // Each arc is tried with both arms; a pair counts only if all 17 samples from 0 to 1 in
        // steps of 1/16 are clear, and the result is side + arc * 2, e.g. 3 for the second arm at
        // arc index 1.
        for (int arc = 0; arc < REACH_ARCS.length; arc++)
            for (int side : new int[]{first, 1 - first}) {
                boolean clear = true;
                for (int sample = 0; sample <= 16; sample++)
                    if (!physicalReachClear(level, point, side,
                            sample / 16f, posture, REACH_ARCS[arc])) {
                        clear = false;
                        break;
                    }
                if (clear) return side + arc * 2;
            }
        return -1;
    }
    private Vec3 reachLocalPoint(Vec3 point) {
        Vector3f local = new Vector3f((float) (point.x - getX()),
                (float) (point.y - getY()), (float) (point.z - getZ()));
        // Undoes the (180 - yaw) body rotation used by nearestShoulder, giving the point in the
        // body's frame.
        new Quaternionf().rotateY((float) Math.toRadians(180f - collisionYaw()))
                .conjugate().transform(local);
        return new Vec3(local.x, local.y, local.z);
    }

    private boolean finalReachClear(ServerLevel level, Vec3 point, int side) {
        return physicalReachClear(level, point, side, 1f);
    }

    private boolean physicalReachClear(ServerLevel level, Vec3 point, int side, float progress) {
        return physicalReachClear(level, point, side, progress, crouchStep());
    }
    private boolean physicalReachClear(ServerLevel level, Vec3 point, int side,
                                       float progress, int posture) {
        return physicalReachClear(level, point, side, progress, posture, reachArc());
    }
    private boolean physicalReachClear(ServerLevel level, Vec3 point, int side,
                                       float progress, int posture, float arc) {
        // Only arms 0 and 1 exist; an unreachable pose also fails.
        if (side < 0 || side > 1) return false;
        TorchBreakerGeometry.ReachArm arm = TorchBreakerGeometry.reachArms(
                TorchBreakerPolicy.fraction(posture)).get(side);
        TorchBreakerReachPose.Pose pose = TorchBreakerReachPose.pose(arm,
                reachLocalPoint(point), collisionYaw(), progress, arc);
        if (pose == null) return false;
        final List<TorchBreakerReachPose.Piece> pieces = pose.pieces();
        AABB[] bounds = new AABB[3];
        // Pieces are merged into one box per arm part to query the world once, then each obstacle
        // is tested against that part's individual pieces.
        for (TorchBreakerReachPose.Piece piece : pieces)
            bounds[piece.part()] = bounds[piece.part()] == null
                    ? piece.box().bounds() : bounds[piece.part()].minmax(piece.box().bounds());
        for (int part = 0; part < bounds.length; part++) {
            if (bounds[part] == null) continue;
            AABB box = bounds[part].move(position());
            if (!level.hasChunksAt(BlockPos.containing(box.minX, box.minY, box.minZ),
                    BlockPos.containing(box.maxX, box.maxY, box.maxZ))) return false;
            for (var shape : level.getBlockCollisions(this, box.deflate(.001)))
                for (AABB obstacle : shape.toAabbs()) {
                    AABB local = obstacle.move(-getX(), -getY(), -getZ());
                    for (TorchBreakerReachPose.Piece piece : pieces)
                        if (piece.part() == part && piece.box().intersects(local))
                            return false;
                }
        }
        return true;
    }
    private void stopHorizontalMotion() {
        getNavigation().stop();
        setSpeed(0f);
        setDeltaMovement(0, getDeltaMovement().y, 0);
        // Stopping also forgets any remembered blocked step.
        blockedPostureStep = Vec3.ZERO;
        blockedPostureUntil = 0;
    }

    private void enterCleanupStage(TorchBreakerCleanupRoutine.Stage stage) {
        cleanupRoutine.enter(stage, level().getGameTime());
        turnBlocked = false;
        // Entering TURN moves the planned posture into turningCrouch and clears the plan so it is
        // recomputed after turning.
        if (stage == TorchBreakerCleanupRoutine.Stage.TURN) {
            turningCrouch = plannedReachCrouch;
            plannedReachCrouch = -1;
            plannedReachPoint = null;
            nextReachPostureCheck = 0;
        }
        if (stage != TorchBreakerCleanupRoutine.Stage.APPROACH) stopHorizontalMotion();
        // Entering REACH expects plannedReachPoint and lightTarget to be set; it publishes the
        // contact offset, start time and target so clients draw the reach.
        if (stage == TorchBreakerCleanupRoutine.Stage.REACH) {
            entityData.set(WITHDRAW_STARTED, -1L);
            Vec3 point = plannedReachPoint.subtract(Vec3.atLowerCornerOf(lightTarget));
            entityData.set(REACH_OFFSET, new Vector3f(
                    (float) point.x, (float) point.y, (float) point.z));
            entityData.set(REACH_STARTED,
                    reachStarted = level().getGameTime());
            entityData.set(REACH, lightTarget);
        } else {
            reachStarted = -1L;
            entityData.set(REACH, BlockPos.ZERO);
            entityData.set(REACH_SIDE, -1);
        }
        recordRouteProgress();
    }

    private void retryApproach() {
        stopHorizontalMotion();
        plannedReachCrouch = -1;
        // Posture replanning waits 40 ticks while a new route may be tried at once.
        nextReachPostureCheck = tickCount + 40;
        plannedReachPoint = null;
        nextRouteAttempt = tickCount;
        enterCleanupStage(TorchBreakerCleanupRoutine.Stage.APPROACH);
        cleanupRoutine.progress(level().getGameTime());
    }

    private void planApproach(ServerLevel level, Vec3 point) {
        // Runs at most every 20 ticks.
        if (tickCount < nextRouteAttempt) return;
        nextRouteAttempt = tickCount + 20;
        int paths = 0;
        boolean routed = false;
        // Candidates are ranked only when the previous batch is used up: up to 16 new approach
        // blocks per call, each needing loaded infected ground, light within the cleanup limit and
        // a solid floor.
        if (rankedApproaches.isEmpty()) {
            List<UprightApproach> candidates = new ArrayList<>();
            for (int checked = 0; checked < 16
                    && nextLightApproach < lightApproaches.size(); checked++) {
                BlockPos approach = lightApproaches.get(nextLightApproach++);
                if (approach.equals(blockPosition())
                        || !level.isLoaded(approach) || !infected(level, approach.below())
                        || level.getMaxLocalRawBrightness(approach)
                        > TorchBreakerPolicy.movementLightLimit(true)) continue;
                BlockPos floor = approach.below();
                if (level.getBlockState(floor).getCollisionShape(level, floor).isEmpty())
                    continue;
                Vec3 feet = Vec3.atBottomCenterOf(approach);
                Vec3 toward = point.subtract(feet);
                // Yaw that faces the light from that spot, used to test reach and fit there.
                float yaw = (float) Math.toDegrees(Math.atan2(-toward.x, toward.z));
                int posture = TorchBreakerPolicy.spawnCrouch(step ->
                        canReachFrom(level, feet, step, point, yaw)
                                && clear(level, feet, step, yaw));
                if (posture >= 0) candidates.add(new UprightApproach(approach, posture));
            }
            // More upright postures are tried first.
            candidates.sort(Comparator.comparingInt(UprightApproach::posture));
            rankedApproaches.addAll(candidates);
        }
        // At most three paths are tried per call; unused candidates stay queued.
        while (!rankedApproaches.isEmpty()) {
            BlockPos approach = rankedApproaches.removeFirst().position();
            if (walkTo(approach)) {
                routed = true;
                recordRouteProgress();
                cleanupRoutine.progress(level.getGameTime());
                break;
            }
            if (++paths >= 3) break;
        }
        // With every approach tried and none routed, the light is abandoned and rejected.
        if (!routed && nextLightApproach >= lightApproaches.size()
                && rankedApproaches.isEmpty())
            abandonLight(level, true);
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("TorchCrouch", crouchStep());
        tag.putFloat("TorchBodyYaw", collisionYaw());
        tag.putInt("TorchState", behavior());
        tag.putLong("TorchStarted", entityData.get(STATE_STARTED));
        // Saves elapsed behavior time besides the start time, so loading can rebuild the age
        // against a different clock.
        tag.putLong("TorchBehaviorAge", TorchBreakerSavedPose.elapsed(
                level().getGameTime(), entityData.get(STATE_STARTED)));
        tag.putFloat("TorchDigHeight", digHeight());
        tag.putFloat("TorchDigStartCrouch",
                entityData.get(DIG_START_CROUCH));
        tag.putFloat("TorchEmergeEndCrouch",
                entityData.get(EMERGE_END_CROUCH));
        // A job is saved only when complete and not staring or digging; any stale entry is removed
        // first.
        tag.remove("TorchCleanupJob");
        if (lightTarget != null && blockedGrowth != null
                && cleanupCore != null && cleanupColony != null
                && behavior() != STARE && behavior() != DIG) {
            CompoundTag job = new CompoundTag();
            job.putLong("Core", cleanupCore.asLong());
            job.putUUID("Colony", cleanupColony);
            job.putLong("Source", lightTarget.asLong());
            job.putLong("Growth", blockedGrowth.asLong());
            tag.put("TorchCleanupJob", job);
        }
        // Funding is saved only while an unrefunded payment remains.
        if (fundingCore != null && fundingColony != null
                && paidBiomass > 0) {
            tag.putLong("TorchFundingCore", fundingCore.asLong());
            tag.putUUID("TorchFundingColony", fundingColony);
            tag.putInt("TorchPaid", paidBiomass);
        }
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Funding is cleared first so a tag without funding leaves none behind.
        fundingCore = null;
        fundingColony = null;
        paidBiomass = 0;
        if (tag.hasUUID("TorchFundingColony"))
            setColonyFunding(BlockPos.of(tag.getLong("TorchFundingCore")),
                    tag.getUUID("TorchFundingColony"), tag.getInt("TorchPaid"));
        TorchBreakerSavedPose saved = TorchBreakerSavedPose.read(tag,
                level().getGameTime(), getYRot());
        // Missing end crouch falls back to the saved step's fraction; non-finite values become 0
        // and others are clamped to 0..1.
        float emergenceEnd = tag.contains("TorchEmergeEndCrouch")
                ? tag.getFloat("TorchEmergeEndCrouch")
                : TorchBreakerPolicy.fraction(saved.crouch());
        entityData.set(EMERGE_END_CROUCH,
                Float.isFinite(emergenceEnd)
                        ? Math.clamp(emergenceEnd, 0f, 1f) : 0f);
        entityData.set(CROUCH, saved.crouch());
        wantedCrouch = saved.crouch();
        visualCrouch = previousVisualCrouch =
                TorchBreakerPolicy.fraction(saved.crouch());
        prepareSpawn(saved.yaw());
        // Everything is reset to roaming in WAIT before the saved behavior is reapplied.
        lightTarget = blockedGrowth = cleanupCore = null;
        cleanupColony = null;
        restoreCleanupPending = false;
        reachStarted = -1L;
        previousReachAmount = reachAmount = 0f;
        plannedReachCrouch = -1;
        plannedReachPoint = null;
        nextReachPostureCheck = 0;
        turnBlocked = false;
        lightApproaches = List.of();
        rankedApproaches.clear();
        entityData.set(REACH, BlockPos.ZERO);
        entityData.set(REACH_SIDE, -1);
        entityData.set(REACH_STARTED, 0L);
        entityData.set(WATCHED, -1);
        entityData.set(WITHDRAW_STARTED, -1L);
        entityData.set(WITHDRAW_FROM, 0f);
        entityData.set(REACH_OFFSET, new Vector3f(.5f, .5f, .5f));
        entityData.set(STATE, ROAM);
        entityData.set(STATE_STARTED, level().getGameTime());
        cleanupRoutine.enter(TorchBreakerCleanupRoutine.Stage.WAIT, level().getGameTime());
        cleanupReads.reset(tickCount);
        stopHorizontalMotion();
        // Digging and emerging resume mid-animation by backdating the start time by the saved age.
        if (saved.behavior() == DIG || saved.behavior() == EMERGE) {
            begin(saved.behavior());
            entityData.set(STATE_STARTED, level().getGameTime() - saved.age());
            entityData.set(DIG_HEIGHT, saved.digHeight());
            entityData.set(DIG_START_CROUCH, saved.digStartCrouch());
            if (saved.behavior() == EMERGE) {
                visualCrouch = previousVisualCrouch = crouchAmount(0f);
                wantedCrouch = Mth.ceil(visualCrouch * 8.0f);
                entityData.set(CROUCH, wantedCrouch);
            }
        }
        // Without a saved crouch the first AI step chooses the spawn posture again.
        initialPostureChecked = tag.contains("TorchCrouch");
        nextStandRoute = nextStandCandidate = 0;
        standGoal = null;
        // A saved STAND, or a ROAM that was still crouched, resumes standing up; only STAND keeps
        // its age.
        if (saved.behavior() == STAND
                || (saved.behavior() == ROAM
                && saved.crouch() > 0)) {
            entityData.set(STATE, STAND);
            entityData.set(STATE_STARTED, level().getGameTime()
                    - (saved.behavior() == STAND ? saved.age() : 0));
        }
        // Without a saved state the mob behaves as freshly spawned and emerges again.
        if (!tag.contains("TorchState")) {
            initialPostureChecked = false;
            entityData.set(STATE, EMERGE);
            entityData.set(STATE_STARTED, Long.MAX_VALUE);
        }
        // A saved job is not assigned now; it waits for restoreSavedCleanup once the world has
        // settled.
        if (saved.behavior() != DIG && saved.behavior() != STARE
                && tag.contains("TorchCleanupJob", Tag.TAG_COMPOUND)) {
            CompoundTag job = tag.getCompound("TorchCleanupJob");
            if (job.hasUUID("Colony") && job.contains("Core", Tag.TAG_LONG)
                    && job.contains("Source", Tag.TAG_LONG)
                    && job.contains("Growth", Tag.TAG_LONG)) {
                cleanupCore = BlockPos.of(job.getLong("Core"));
                cleanupColony = job.getUUID("Colony");
                lightTarget = BlockPos.of(job.getLong("Source"));
                blockedGrowth = BlockPos.of(job.getLong("Growth"));
                restoreCleanupPending = true;
                restoreCleanupSince = level().getGameTime();
            }
        }
    }
}
