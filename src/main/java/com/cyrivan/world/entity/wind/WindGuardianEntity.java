/*
 * Extends the Breeze with a synced dormant flag, rider piloting and a one-way switch to flying
 * navigation. Each server tick tries that switch once the guardian is consecrated to Wind and
 * drops riders who are no longer Wind-aligned. When the piloted state changes, the tick also
 * toggles gravity, AI and velocity, all before the vanilla tick runs. While a player rides, the
 * server moves the guardian from rider input through getRiddenInput, tickRidden and travel;
 * clients only choose idle or flight animations. Targeting is written to brain memories and
 * refused while ridden, dormant or outside what consecration allows.
 */
package com.cyrivan.world.entity.wind;

import com.cyrivan.data.CyriVanSavedData;
import com.cyrivan.game.alignment.GodType;
import com.cyrivan.game.wind.WindGuardianFlight;
import com.cyrivan.game.wind.WindGuardianSkirmishGoal;
import com.cyrivan.game.world.GodConsecrationLogic;
import com.cyrivan.mixin.LivingEntityJumpAccessor;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.AnimationState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.FlyingMoveControl;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.navigation.FlyingPathNavigation;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.breeze.Breeze;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.CommonHooks;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;

/** A Breeze guardian that can lie dormant and that Wind-bonded players can ride and pilot. */
public final class WindGuardianEntity extends Breeze {
    /**
     * Synced so clients can pick the idle animation while the guardian rests.
     */
    private static final EntityDataAccessor<Boolean> DORMANT =
            SynchedEntityData.defineId(WindGuardianEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * NBT key under which the dormant flag is saved and restored.
     */
    private static final String DORMANT_TAG = "cyrivan_wind_guardian_dormant";
    /**
     * Both animation states are started and stopped only at the end of the client tick.
     */
    public final AnimationState idleAnimationState = new AnimationState();
    public final AnimationState flightAnimationState = new AnimationState();
    /**
     * Piloted state seen on the previous tick; tick compares against it so gravity and AI change
     * only on transitions. Loading resets it.
     */
    private boolean pilotedFlight;
    /**
     * Set once by prepareAerialNavigation and never cleared in this class, so the switch lasts for
     * the entity's lifetime.
     */
    private boolean aerialNavigation;

    public WindGuardianEntity(final EntityType<? extends Breeze> type, final Level level) {
        super(type, level);
    }

    @Override
    protected void registerGoals() {
        super.registerGoals();
        // Added at priority 0 on top of the Breeze goals.
        this.goalSelector.addGoal(0, new WindGuardianSkirmishGoal(this));
    }

    /** Whether this guardian currently uses airborne navigation. */
    public boolean hasAerialNavigation() {
        return this.aerialNavigation;
    }

    /** Switches to flying navigation once the guardian is consecrated to the Wind god. */
    private void prepareAerialNavigation() {
        if (this.aerialNavigation || !GodConsecrationLogic.hasConsecratedGod(this, GodType.WIND)) {
            return;
        }
        // The ground navigator is stopped before replacement so no half-followed path remains. The
        // walk and jump targets are erased below so the Breeze brain does not keep steering.
        this.getNavigation().stop();
        final FlyingPathNavigation navigation = new FlyingPathNavigation(this, this.level());
        navigation.setCanOpenDoors(false);
        navigation.setCanFloat(false);
        navigation.setMaxVisitedNodesMultiplier(1.0F);
        this.navigation = navigation;
        // Turns at most 20 degrees per tick and hovers in place when it has no move target.
        this.moveControl = new FlyingMoveControl(this, 20, true);
        this.aerialNavigation = true;
        this.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
        this.getBrain().eraseMemory(MemoryModuleType.BREEZE_JUMP_TARGET);
    }

    @Override
    protected void customServerAiStep() {
        // Once flying navigation is active, the vanilla Breeze brain update is skipped.
        if (!this.aerialNavigation) {
            super.customServerAiStep();
        }
    }

    @Override
    protected void defineSynchedData(final SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // New guardians start awake.
        builder.define(DORMANT, false);
    }

    public boolean isDormant() {
        return this.entityData.get(DORMANT);
    }

    @Override
    public void setTarget(final LivingEntity target) {
        // A ridden guardian refuses any new target, but null still passes so clearing works.
        if (target != null && this.isVehicle()) {
            return;
        }
        if (target != null && !GodConsecrationLogic.canConsecratedDefenderPursue(this, target)) {
            return;
        }
        // super.setTarget is not called, so the NeoForge target-change event is posted here. A
        // handler may cancel it or swap the target, and the swapped target is checked again below.
        final LivingChangeTargetEvent event =
                CommonHooks.onLivingChangeTarget(this, target,
                        LivingChangeTargetEvent.LivingTargetType.BEHAVIOR_TARGET);
        if (event.isCanceled()) {
            return;
        }
        final LivingEntity updated = event.getNewAboutToBeSetTarget();
        if (updated != null && !GodConsecrationLogic.canConsecratedDefenderPursue(this, updated)) {
            return;
        }
        // Breeze combat reads brain memory, so the result goes there: null erases both the attack
        // target and the nearest attackable memory.
        if (updated == null) {
            this.getBrain().eraseMemory(MemoryModuleType.ATTACK_TARGET);
            this.getBrain().eraseMemory(MemoryModuleType.NEAREST_ATTACKABLE);
        } else {
            this.getBrain().setMemory(MemoryModuleType.ATTACK_TARGET, updated);
        }
    }

    @Override
    public boolean canAttack(final LivingEntity target) {
        // Refused while carrying a rider or while dormant, before the consecration and vanilla
        // checks run.
        return !this.isVehicle() && !this.isDormant()
                && GodConsecrationLogic.canConsecratedDefenderPursue(this, target) && super.canAttack(target);
    }

    @Override
    public boolean canAttackType(final EntityType<?> type) {
        // Once consecrated to Wind, any type may be attacked except Breezes and this guardian's
        // own type.
        if (GodConsecrationLogic.hasConsecratedGod(this, GodType.WIND)) {
            return type != EntityType.BREEZE && type != this.getType();
        }
        return super.canAttackType(type);
    }

    /** A Wind-bonded player may pilot; other players retain ordinary Breeze interaction. */
    public static boolean isWindRider(final Player player) {
        // Alignment lives in server saved data, so on a client level this always answers false.
        if (!(player.level() instanceof ServerLevel level)) {
            return false;
        }
        return CyriVanSavedData.get(level).getAlignment(player.getUUID())
                .map(alignment -> alignment.godType() == GodType.WIND).orElse(false);
    }

    /** Mounts a Wind-bonded player and wakes the guardian from dormancy. */
    public boolean tryMount(final Player player) {
        // Dead guardians, riders already on a mount, sneaking players and players without Wind
        // alignment are turned away.
        if (!this.isAlive() || player.isPassenger() || player.isShiftKeyDown() || !isWindRider(player)) {
            return false;
        }
        // Riding can still fail, for example when canAddPassenger rejects the player or a
        // passenger is already aboard.
        if (!player.startRiding(this)) {
            return false;
        }
        this.setDormant(false);
        // Shows a hint above the hotbar naming the player's jump key.
        player.displayClientMessage(Component.translatable("cyrivan.wind_guardian.pilot_hint", Component.keybind("key.jump")), true);
        return true;
    }

    @Override
    protected InteractionResult mobInteract(final Player player, final InteractionHand hand) {
        final ItemStack held = player.getItemInHand(hand);
        // Name tags keep vanilla handling so the guardian can still be named.
        if (held.is(Items.NAME_TAG)) {
            return super.mobInteract(player, hand);
        }
        // Off-hand use and sneaking fall through to vanilla Breeze interaction.
        if (hand != InteractionHand.MAIN_HAND || player.isShiftKeyDown()) {
            return super.mobInteract(player, hand);
        }
        // The client reports success without checking alignment; the server decides whether
        // mounting happens.
        if (this.level().isClientSide()) {
            return InteractionResult.SUCCESS;
        }
        // CONSUME on a successful mount; otherwise vanilla interaction runs.
        return this.tryMount(player) ? InteractionResult.CONSUME : super.mobInteract(player, hand);
    }

    @Override
    protected boolean canAddPassenger(final Entity passenger) {
        // Holds exactly one passenger, and only a Wind-aligned player.
        return this.getPassengers().isEmpty() && passenger instanceof Player player && isWindRider(player);
    }

    @Override
    protected Vec3 getPassengerAttachmentPoint(final Entity passenger, final EntityDimensions dimensions, final float partialTick) {
        // Riders sit one block above the guardian's origin, whatever its size.
        return new Vec3(0.0, 1.0, 0.0);
    }

    public void setDormant(final boolean dormant) {
        // A ridden guardian cannot go dormant. Example: setDormant(true) with a rider stores
        // false, yet AI stays off because it is a vehicle.
        final boolean rest = dormant && !this.isVehicle();
        this.entityData.set(DORMANT, rest);
        this.setNoAi(rest || this.isVehicle());
        if (rest) {
            // Goes through the overridden setTarget, so brain attack memories are erased too.
            this.setTarget(null);
            this.getNavigation().stop();
            this.setDeltaMovement(0.0, 0.0, 0.0);
        }
    }

    @Override
    public void addAdditionalSaveData(final CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putBoolean(DORMANT_TAG, this.isDormant());
    }

    @Override
    public void readAdditionalSaveData(final CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // super has already restored the saved NoGravity flag; clearing it and pilotedFlight lets
        // the next tick reapply gravity only if a rider is present.
        this.setNoGravity(false);
        this.pilotedFlight = false;
        this.setDormant(tag.getBoolean(DORMANT_TAG));
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 30.0)
                .add(Attributes.MOVEMENT_SPEED, 0.32)
                .add(Attributes.FLYING_SPEED, 0.32)
                .add(Attributes.FOLLOW_RANGE, 32.0)
                .add(Attributes.ATTACK_DAMAGE, 4.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.25);
    }

    @Override
    public LivingEntity getControllingPassenger() {
        // Only a player in the first seat steers.
        return this.getFirstPassenger() instanceof Player player ? player : null;
    }

    @Override
    public boolean isControlledByLocalInstance() {
        // While a player rides, the server simulates movement and clients do not.
        if (this.getControllingPassenger() instanceof Player) {
            return !this.level().isClientSide();
        }
        return super.isControlledByLocalInstance();
    }

    @Override
    protected Vec3 getRiddenInput(final Player controller, final Vec3 passengerInput) {
        // The rider's jump key, read through a mixin accessor, asks for upward flight.
        final boolean upward = ((LivingEntityJumpAccessor) controller).cyrivan$isJumping();
        // Strafe, forward, pitch and the jump flag go to the flight helper, which builds the
        // movement vector.
        return WindGuardianFlight.input(controller.xxa, controller.zza, controller.getXRot(), upward);
    }

    @Override
    protected void tickRidden(final Player controller, final Vec3 input) {
        // The body follows the rider's yaw, and pitch is held level.
        this.setYRot(controller.getYRot());
        this.setXRot(0.0f);
        this.yHeadRot = this.yBodyRot = this.getYRot();
        // Neither the guardian nor its rider builds up fall distance while piloting.
        this.resetFallDistance();
        controller.resetFallDistance();
    }

    @Override
    public void travel(final Vec3 input) {
        if (this.getControllingPassenger() instanceof Player) {
            if (this.isControlledByLocalInstance()) {
                // Rotates input by the guardian's yaw into world space, then scales by 0.32.
                // Example: forward (0, 0, 1) at yaw 90 becomes (-1, 0, 0), then (-0.32, 0, 0).
                final Vec3 localInput = input.yRot(-this.getYRot() * Mth.DEG_TO_RAD).scale(0.32);
                // Blends the current velocity toward the target instead of setting it outright.
                this.setDeltaMovement(WindGuardianFlight.approach(this.getDeltaMovement(), localInput));
                this.move(MoverType.SELF, this.getDeltaMovement());
                this.calculateEntityAnimation(true);
            }
            // Returns even when this side is not simulating, so vanilla travel never runs while
            // piloted.
            return;
        }
        super.travel(input);
    }

    @Override
    public void tick() {
        if (!this.level().isClientSide()) {
            // Checked every server tick; it returns at once after the first successful switch.
            this.prepareAerialNavigation();
        }
        // A rider who has lost Wind alignment is thrown off.
        if (!this.level().isClientSide() && this.getFirstPassenger() instanceof Player player && !isWindRider(player)) {
            player.stopRiding();
        }
        final boolean piloted = this.getControllingPassenger() != null;
        // Runs only when the piloted state flips, not on every tick.
        if (piloted != this.pilotedFlight) {
            this.pilotedFlight = piloted;
            // Gravity is off while piloted and restored once the rider leaves.
            this.setNoGravity(piloted);
            // AI stays off while piloted or dormant.
            this.setNoAi(piloted || this.isDormant());
            // Velocity is zeroed on both mounting and dismounting so no drift carries over.
            this.setDeltaMovement(Vec3.ZERO);
            if (piloted) {
                this.setTarget(null);
                this.getNavigation().stop();
                this.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
                this.getBrain().eraseMemory(MemoryModuleType.BREEZE_JUMP_TARGET);
                this.setJumping(false);
            }
        }
        // Vanilla tick runs after the rider state is settled, so it sees the updated gravity and
        // AI flags.
        super.tick();
        if (!this.level().isClientSide()) {
            // With flying navigation, gravity is otherwise left to navigation and goals.
            if (this.aerialNavigation && !piloted
                    && (this.isDormant() || (this.getTarget() == null && this.getNavigation().isDone()))) {
                // Resume gravity once the guardian is dormant or has nothing left to pursue.
                this.setNoGravity(false);
            }
            if (this.isDormant()) {
                // Dormant guardians are pinned in place every tick, whatever vanilla tick
                // computed.
                this.setDeltaMovement(0.0, 0.0, 0.0);
            }
            // The server stops here; animation selection below runs only on clients.
            return;
        }
        // Dormant or grounded guardians play idle; airborne ones play flight. Starting either
        // state stops the other.
        if (this.isDormant() || this.onGround()) {
            this.flightAnimationState.stop();
            this.idleAnimationState.startIfStopped(this.tickCount);
        } else {
            this.idleAnimationState.stop();
            this.flightAnimationState.startIfStopped(this.tickCount);
        }
    }
}
