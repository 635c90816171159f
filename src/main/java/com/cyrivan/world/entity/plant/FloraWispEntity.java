/*
 * Server-driven guide spirit that leads its owning player from where it appears to an anchor
 * block, then settles there as a fading reflection the player can gaze at to enter a spirit dream.
 * Its faith, kept in synced data, picks three things: the movement model set up by configure, the
 * per-tick branch in tick (a faith routine, tickDeath, or the crop-visiting default), and which
 * save keys persist it. Each branch walks toward its anchor on a planning timer and counts failed
 * plans in stuckTicks. On arrival it sets FADING to 1, after which tickReflection runs each tick,
 * except for death-calling wisps, which sink and vanish. configure must run after construction and
 * before the first server tick, because tick discards any wisp without an owner and anchors.
 */
package com.cyrivan.world.entity.plant;

import com.cyrivan.game.alignment.GodType;
import com.cyrivan.game.spirit.DeathCalling;
import com.cyrivan.game.spirit.EndWispEncounters;
import com.cyrivan.game.spirit.FireWispEncounters;
import com.cyrivan.game.spirit.FloraWispEncounters;
import com.cyrivan.game.spirit.FloraWispPolicy;
import com.cyrivan.game.spirit.FungalWispEncounters;
import com.cyrivan.game.spirit.LightWispEncounters;
import com.cyrivan.game.spirit.SpiritDreamInvitations;
import com.cyrivan.game.spirit.SpiritWispForm;
import com.cyrivan.game.spirit.SpiritWispStyle;
import com.cyrivan.game.spirit.WaterWispEncounters;
import com.cyrivan.game.spirit.WindWispEncounters;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.FlyingMoveControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.control.SmoothSwimmingLookControl;
import net.minecraft.world.entity.ai.control.SmoothSwimmingMoveControl;
import net.minecraft.world.entity.ai.navigation.FlyingPathNavigation;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.ai.navigation.WaterBoundPathNavigation;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.pathfinder.PathType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Invulnerable, gravity-free mob with no goals. All steering happens in tick, which sets velocity
 * or navigation paths that travel then applies in a faith-specific way.
 */
public final class FloraWispEntity extends PathfinderMob {

    /**
     * Ticks since the fade began; 0 means the wisp is still guiding. Synced so clients see the
     * fading state.
     */
    private static final EntityDataAccessor<Integer> FADING =
            SynchedEntityData.defineId(FloraWispEntity.class, EntityDataSerializers.INT);
    /**
     * Faith stored as a GodType ordinal and decoded by SpiritWispStyle.faith; it reads PLANT until
     * configure runs.
     */
    private static final EntityDataAccessor<Integer> FAITH =
            SynchedEntityData.defineId(FloraWispEntity.class, EntityDataSerializers.INT);
    /**
     * True only for wisps set up by configureDeath; it routes tick to tickDeath and to the sinking
     * fade.
     */
    private static final EntityDataAccessor<Boolean> DEATH =
            SynchedEntityData.defineId(FloraWispEntity.class, EntityDataSerializers.BOOLEAN);

    /**
     * Owning player's id, null until configure or a load; tick discards the wisp while it is null.
     */
    private UUID owner;
    /**
     * shore is the block the wisp travels to and water is the cell its reflection settles on.
     * Single-anchor faiths pass the same position for both, so water is set whenever shore is.
     */
    private BlockPos shore, water;
    /**
     * Current walking target of the default branch: either a crop picked by cropStop or shore.
     */
    private BlockPos stop;
    /**
     * Crop stops already visited or found unreachable, so cropStop skips them; at most three are
     * visited before heading to shore. Not saved.
     */
    private final Set<BlockPos> inspected = new HashSet<>();
    /**
     * nextPlan and pauseUntil are tick counts compared against tickCount. stuckTicks grows by the
     * planning interval on each failed plan and discards at 120. awayTicks counts ticks with the
     * owner offline or beyond 24 blocks. contemplation counts consecutive gazing ticks.
     */
    private int nextPlan, pauseUntil, stuckTicks, awayTicks, contemplation;
    /**
     * diving marks the last leg into the water; noticed latches once the owner first comes within
     * the faith's notice range.
     */
    private boolean diving, noticed;

    /**
     * Water gets a pathfinding malus of -1, which marks it impassable so ground routes avoid it;
     * configureSwimming lifts this. The move control is replaced with one whose tick does nothing,
     * so navigation never drives motion itself and ground-guided faiths move only by the velocity
     * driftTo sets.
     */
    public FloraWispEntity(EntityType<? extends FloraWispEntity> type, Level level) {
        super(type, level);
        xpReward = 0;
        setInvulnerable(true);
        setNoGravity(true);
        setPathfindingMalus(PathType.WATER, -1F);
        moveControl = new MoveControl(this) {
            @Override
            public void tick() {
            }
        };
    }

    /**
     * Health is moot since hurt refuses all damage; FOLLOW_RANGE sets the distance limit the
     * navigation passes to its path searches.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 1.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.20D)
                .add(Attributes.FLYING_SPEED, 0.30D)
                .add(Attributes.FOLLOW_RANGE, 24.0D)
                .add(Attributes.STEP_HEIGHT, 0.6D);
    }

    /**
     * Left empty: no AI goals run, so tick is the only source of behaviour.
     */
    @Override
    protected void registerGoals() {
    }

    /**
     * Default navigation, kept by ground-guided faiths; configureFlying and configureSwimming
     * replace it.
     */
    @Override
    protected PathNavigation createNavigation(Level level) {
        return new GroundPathNavigation(this, level) {
            // Returning true lets the path keep updating while the wisp hovers off the ground,
            // which the stock ground check would refuse.
            @Override
            protected boolean canUpdatePath() {
                return true;
            }

            @Override
            public Path createPath(BlockPos target, int reachRange) {
                // No path search towards unloaded chunks.
                return level.hasChunkAt(target) ? super.createPath(target, reachRange) : null;
            }

            @Override
            protected Path createPath(java.util.Set<BlockPos> targets, int range, boolean accurate,
                                      int maxVisited, float maxDistance) {
                // Every chunk inside the search square must be loaded or no search runs; >> 4
                // turns block coordinates into chunk coordinates, rounding down also for
                // negatives. With origin x 100 and radius 24 (maxDistance 24, range 0), chunks 4
                // through 7 are checked. The origin is raised one block when accurate is set.
                BlockPos origin = accurate ? blockPosition().above() : blockPosition();
                int radius = (int) (maxDistance + range);
                for (int cx = (origin.getX() - radius) >> 4; cx <= (origin.getX() + radius) >> 4; cx++)
                    for (int cz = (origin.getZ() - radius) >> 4; cz <= (origin.getZ() + radius) >> 4; cz++)
                        if (!level.hasChunk(cx, cz)) return null;
                return super.createPath(targets, range, accurate, maxVisited, maxDistance);
            }
        };
    }

        /**
         * Defaults that hold before configure: not fading, PLANT faith, not death-calling.
         */
        @Override
        protected void defineSynchedData(SynchedEntityData.Builder builder) {
                super.defineSynchedData(builder);
                builder.define(FADING, 0);
                builder.define(FAITH, GodType.PLANT.ordinal());
                builder.define(DEATH, false);
        }

    /**
     * Shorthand that configures a plant wisp.
     */
    public void configure(UUID player, BlockPos stand, BlockPos reflection) {
        configure(player, stand, reflection, GodType.PLANT);
    }

    /**
     * Stores the owner and immutable copies of both anchors, since callers may pass mutable
     * positions. A null faith is stored as PLANT and matches none of the movement branches, so it
     * keeps ground navigation. readAdditionalSaveData and configureDeath reuse this method.
     */
    public void configure(UUID player, BlockPos stand, BlockPos reflection, GodType faith) {
        owner = player;
        shore = stand.immutable();
        water = reflection.immutable();
        setNoGravity(true);
        entityData.set(FAITH, (faith == null ? GodType.PLANT : faith).ordinal());
        if (faith == GodType.WATER) configureSwimming();
        if (faith == GodType.WIND || faith == GodType.LIFE || faith == GodType.FUNGAL) configureFlying();
        if (faith == GodType.END) setNoGravity(true);
    }

    /**
     * Flying navigation with the same loaded-chunk guard as the ground version; FlyingMoveControl
     * with max turn 20 and hovering enabled keeps it airborne.
     */
    private void configureFlying() {
        setNoGravity(true);
        moveControl = new FlyingMoveControl(this, 20, true);
        navigation = new FlyingPathNavigation(this, level()) {
            @Override
            protected Path createPath(java.util.Set<BlockPos> targets, int range, boolean accurate, int maxVisited, float maxDistance) {
                int radius = (int) (maxDistance + range);
                BlockPos origin = blockPosition();
                for (int cx = (origin.getX() - radius) >> 4; cx <= (origin.getX() + radius) >> 4; cx++)
                    for (int cz = (origin.getZ() - radius) >> 4; cz <= (origin.getZ() + radius) >> 4; cz++)
                        if (!level.hasChunk(cx, cz)) return null;
                return super.createPath(targets, range, accurate, maxVisited, maxDistance);
            }
        };
    }

    /**
     * A zero water malus makes water normal terrain for this pathfinder, the smooth-swimming
     * controls steer through it, and path updates run only while the wisp's block counts as a swim
     * cell for WaterWispEncounters.
     */
    private void configureSwimming() {
        setNoGravity(true);
        setPathfindingMalus(PathType.WATER, 0F);
        moveControl = new SmoothSwimmingMoveControl(this, 85, 10, 0.6F, 0.1F, false);
        lookControl = new SmoothSwimmingLookControl(this, 10);
        navigation = new WaterBoundPathNavigation(this, level()) {
            @Override
            protected boolean canUpdatePath() {
                return WaterWispEncounters.swimCell(level, blockPosition());
            }

            @Override
            protected Path createPath(java.util.Set<BlockPos> targets, int range, boolean accurate,
                                      int maxVisited, float maxDistance) {
                int radius = (int) (maxDistance + range);
                BlockPos origin = blockPosition();
                for (int cx = (origin.getX() - radius) >> 4; cx <= (origin.getX() + radius) >> 4; cx++)
                    for (int cz = (origin.getZ() - radius) >> 4; cz <= (origin.getZ() + radius) >> 4; cz++)
                        if (!level.hasChunk(cx, cz)) return null;
                return super.createPath(targets, range, accurate, maxVisited, maxDistance);
            }
        };
    }

    /**
     * Only the six listed faiths are persisted; any other, including PLANT and UNDEATH, is dropped
     * when its chunk unloads.
     */
    @Override
    public boolean shouldBeSaved() {
        return (faith() == GodType.WATER || faith() == GodType.FIRE
                || faith() == GodType.WIND || faith() == GodType.LIFE
                || faith() == GodType.END || faith() == GodType.FUNGAL)
                && super.shouldBeSaved();
    }

    /**
     * Same filter for the passenger save path, so only the listed faiths are written when riding
     * something.
     */
    @Override
    public boolean saveAsPassenger(CompoundTag output) {
        return (faith() == GodType.WATER || faith() == GodType.FIRE
                || faith() == GodType.WIND || faith() == GodType.LIFE
                || faith() == GodType.END || faith() == GodType.FUNGAL)
                && super.saveAsPassenger(output);
    }

    /**
     * Writes one faith-specific key set; the first matching branch returns, and nothing extra is
     * written if the owner or a needed anchor is missing. Pause is stored as remaining ticks
     * clamped to 0..80, because tickCount is restored separately. Example: pauseUntil 130 at
     * tickCount 100 stores 30.
     */
    @Override
    public void addAdditionalSaveData(CompoundTag output) {
        super.addAdditionalSaveData(output);
        if (faith() == GodType.FUNGAL && owner != null && shore != null) {
            output.putUUID("FungalWispOwner", owner);
            output.putLong("FungalWispHollow", shore.asLong());
            output.putInt("FungalWispAge", tickCount);
            output.putInt("FungalWispFade", fadingTicks());
            output.putBoolean("FungalWispNoticed", noticed);
            output.putInt("FungalWispPause", Math.clamp(pauseUntil - tickCount, 0, 80));
            return;
        }
        if (faith() == GodType.END && owner != null && shore != null) {
            output.putUUID("EndWispOwner", owner);
            output.putLong("EndWispLanding", shore.asLong());
            output.putInt("EndWispAge", tickCount);
            output.putInt("EndWispFade", fadingTicks());
            output.putBoolean("EndWispNoticed", noticed);
            output.putInt("EndWispPause", Math.clamp(pauseUntil - tickCount, 0, 80));
            return;
        }
        if (faith() == GodType.LIFE && owner != null && shore != null) {
            output.putUUID("LightWispOwner", owner);
            output.putLong("LightWispClearing", shore.asLong());
            output.putInt("LightWispAge", tickCount);
            output.putInt("LightWispFade", fadingTicks());
            output.putBoolean("LightWispNoticed", noticed);
            output.putInt("LightWispPause", Math.clamp(pauseUntil - tickCount, 0, 80));
            return;
        }
        if (faith() == GodType.WIND && owner != null && shore != null) {
            output.putUUID("WindWispOwner", owner);
            output.putLong("WindWispOverlook", shore.asLong());
            output.putInt("WindWispAge", tickCount);
            output.putInt("WindWispFade", fadingTicks());
            output.putBoolean("WindWispNoticed", noticed);
            output.putInt("WindWispPause", Math.clamp(pauseUntil - tickCount, 0, 80));
            return;
        }
        if (faith() == GodType.FIRE && owner != null && shore != null && water != null) {
            output.putUUID("FireWispOwner", owner);
            output.putLong("FireWispStand", shore.asLong());
            output.putLong("FireWispHearth", water.asLong());
            output.putInt("FireWispAge", tickCount);
            output.putInt("FireWispFade", fadingTicks());
            output.putBoolean("FireWispNoticed", noticed);
            output.putInt("FireWispPause", Math.clamp(pauseUntil - tickCount, 0, 80));
            return;
        }
        if (faith() == GodType.WATER && owner != null && shore != null && water != null) {
            output.putUUID("WaterWispOwner", owner);
            output.putLong("WaterWispShore", shore.asLong());
            output.putLong("WaterWispSurface", water.asLong());
            output.putInt("WaterWispAge", tickCount);
            output.putInt("WaterWispFade", fadingTicks());
            output.putBoolean("WaterWispNoticed", noticed);
            output.putInt("WaterWispPause", Math.clamp(pauseUntil - tickCount, 0, 80));
            output.putBoolean("WaterWispDiving", diving);
        }
    }

    /**
     * The key that carries an owner UUID picks the faith, checked in a fixed order. A tag with
     * none leaves the wisp unconfigured, and tick then discards it. configure sets faith, anchors
     * and movement first; age, fade and pause follow. Age is clamped to 0..2400 and fade to
     * 0..2420, the limits tick and tickReflection enforce, and pause is rebuilt relative to the
     * restored age. stop, inspected and the planning counters are not stored and restart from
     * defaults.
     */
    @Override
    public void readAdditionalSaveData(CompoundTag input) {
        super.readAdditionalSaveData(input);
        setNoGravity(true);
        if (input.hasUUID("FungalWispOwner")) {
            // Single-anchor faiths store one position and reuse it as both shore and water.
            BlockPos hollow = BlockPos.of(input.getLong("FungalWispHollow"));
            configure(input.getUUID("FungalWispOwner"), hollow, hollow,
                    GodType.FUNGAL);
            tickCount = Math.clamp(input.getInt("FungalWispAge"), 0, 2400);
            entityData.set(FADING, Math.clamp(input.getInt("FungalWispFade"), 0, 2420));
            noticed = input.getBoolean("FungalWispNoticed");
            pauseUntil = tickCount + Math.clamp(input.getInt("FungalWispPause"), 0, 80);
            return;
        }
        if (input.hasUUID("EndWispOwner")) {
            BlockPos landing = BlockPos.of(input.getLong("EndWispLanding"));
            configure(input.getUUID("EndWispOwner"), landing, landing,
                    GodType.END);
            tickCount = Math.clamp(input.getInt("EndWispAge"), 0, 2400);
            entityData.set(FADING, Math.clamp(input.getInt("EndWispFade"), 0, 2420));
            noticed = input.getBoolean("EndWispNoticed");
            pauseUntil = tickCount + Math.clamp(input.getInt("EndWispPause"), 0, 80);
            return;
        }
        if (input.hasUUID("LightWispOwner")) {
            BlockPos clearing = BlockPos.of(input.getLong("LightWispClearing"));
            configure(input.getUUID("LightWispOwner"), clearing, clearing, GodType.LIFE);
            tickCount = Math.clamp(input.getInt("LightWispAge"), 0, 2400);
            entityData.set(FADING, Math.clamp(input.getInt("LightWispFade"), 0, 2420));
            noticed = input.getBoolean("LightWispNoticed");
            pauseUntil = tickCount + Math.clamp(input.getInt("LightWispPause"), 0, 80);
            return;
        }
        if (input.hasUUID("WindWispOwner")) {
            BlockPos overlook = BlockPos.of(input.getLong("WindWispOverlook"));
            configure(input.getUUID("WindWispOwner"), overlook, overlook, GodType.WIND);
            tickCount = Math.clamp(input.getInt("WindWispAge"), 0, 2400);
            entityData.set(FADING, Math.clamp(input.getInt("WindWispFade"), 0, 2420));
            noticed = input.getBoolean("WindWispNoticed");
            pauseUntil = tickCount + Math.clamp(input.getInt("WindWispPause"), 0, 80);
            return;
        }
        if (input.hasUUID("FireWispOwner")) {
            configure(input.getUUID("FireWispOwner"), BlockPos.of(input.getLong("FireWispStand")),
                    BlockPos.of(input.getLong("FireWispHearth")), GodType.FIRE);
            tickCount = Math.clamp(input.getInt("FireWispAge"), 0, 2400);
            entityData.set(FADING, Math.clamp(input.getInt("FireWispFade"), 0, 2420));
            noticed = input.getBoolean("FireWispNoticed");
            pauseUntil = tickCount + Math.clamp(input.getInt("FireWispPause"), 0, 80);
            return;
        }
        if (!input.hasUUID("WaterWispOwner")) return;
        configure(input.getUUID("WaterWispOwner"), BlockPos.of(input.getLong("WaterWispShore")),
                BlockPos.of(input.getLong("WaterWispSurface")), GodType.WATER);
        tickCount = Math.clamp(input.getInt("WaterWispAge"), 0, 2400);
        entityData.set(FADING, Math.clamp(input.getInt("WaterWispFade"), 0, 2420));
        noticed = input.getBoolean("WaterWispNoticed");
        diving = input.getBoolean("WaterWispDiving");
        pauseUntil = tickCount + Math.clamp(input.getInt("WaterWispPause"), 0, 80);
    }

        /**
         * Decoded from the synced ordinal, so it reads the same on client and server.
         */
        public GodType faith() {
                return SpiritWispStyle.faith(entityData.get(FAITH));
        }

        public boolean deathCalling() {
                return entityData.get(DEATH);
        }

        /**
         * UNDEATH faith with the grave fire as both anchors; the flag is set after configure and
         * routes tick to tickDeath.
         */
        public void configureDeath(UUID player, BlockPos graveFire) {
                configure(player, graveFire, graveFire, GodType.UNDEATH);
                entityData.set(DEATH, true);
        }

        public SpiritWispForm form() {
                return SpiritWispForm.fromFaith(faith());
        }

        /**
         * One translation key filled with the faith's display name serves every faith.
         */
        @Override
        protected Component getTypeName() {
                return Component.translatable("entity.cyrivan.spirit_wisp", faith().displayName());
        }

        public int fadingTicks() {
        return entityData.get(FADING);
    }

    /**
     * Calls equals on the argument, so player must not be null; an unconfigured wisp belongs to no
     * one.
     */
    public boolean belongsTo(UUID player) {
        return player.equals(owner);
    }

    /**
     * Refuses all damage, on top of setInvulnerable in the constructor.
     */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        return false;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    /**
     * Currents don't push it, so swimming and diving stay on course.
     */
    @Override
    public boolean isPushedByFluid() {
        return false;
    }

    /**
     * END wisps move by teleport hops in tickEnd. Zero lerp steps plus resetting the old position
     * and rotation make each hop appear at once instead of gliding; other faiths interpolate
     * normally.
     */
    @Override
    public void lerpTo(double x, double y, double z, float yaw, float pitch, int steps) {
        if (faith() == GodType.END) {
            super.lerpTo(x, y, z, yaw, pitch, 0);
            setPos(x, y, z);
            setRot(yaw, pitch);
            setOldPosAndRot();
            return;
        }
        super.lerpTo(x, y, z, yaw, pitch, steps);
    }

    /**
     * The faith's movement model runs only where isEffectiveAi holds; elsewhere vanilla travel
     * applies. END motion is zeroed because tickEnd teleports. Ground guides apply the velocity
     * driftTo chose, ignoring input since the move control is inert, with 0.85 damping per tick.
     */
    @Override
    public void travel(Vec3 input) {
        if (faith() == GodType.END && isEffectiveAi()) {
            setDeltaMovement(Vec3.ZERO);
            return;
        }
        if (groundGuide() && isEffectiveAi()) {
            move(MoverType.SELF, getDeltaMovement());
            setDeltaMovement(getDeltaMovement().scale(0.85));
            return;
        }
        // Flying faiths accelerate along the navigation input at their own rate (fungal 0.04,
        // light 0.045, wind 0.06) and damp by 0.82 each tick. Wind adds a small circular sway
        // while it has a path and is not fading.
        if ((faith() == GodType.WIND || faith() == GodType.LIFE || faith() == GodType.FUNGAL) && isEffectiveAi()) {
            moveRelative(faith() == GodType.FUNGAL ? 0.04F
                    : faith() == GodType.LIFE ? 0.045F : 0.06F, input);
            if (faith() == GodType.WIND && !getNavigation().isDone() && fadingTicks() == 0) {
                setDeltaMovement(getDeltaMovement().add(Math.sin(tickCount * 0.09) * 0.0008,
                        Math.sin(tickCount * 0.07) * 0.0003, Math.cos(tickCount * 0.09) * 0.0008));
            }
            move(MoverType.SELF, getDeltaMovement());
            setDeltaMovement(getDeltaMovement().scale(0.82));
            return;
        }
        // Water wisps use swim speed only while in water; out of water they fall back to vanilla
        // travel.
        if (faith() == GodType.WATER && isEffectiveAi() && isInWater()) {
            moveRelative(getSpeed(), input);
            move(MoverType.SELF, getDeltaMovement());
            setDeltaMovement(getDeltaMovement().scale(0.85));
            return;
        }
        super.travel(input);
    }

    /**
     * Faiths steered by driftTo instead of a move control.
     */
    private boolean groundGuide() {
        return faith() == GodType.PLANT || faith() == GodType.FIRE || faith() == GodType.UNDEATH;
    }

    @Override
    protected boolean shouldDropLoot() {
        return false;
    }

    @Override
    public boolean shouldDropExperience() {
        return false;
    }

    /**
     * Immune to every effect.
     */
    @Override
    public boolean canBeAffected(MobEffectInstance instance) {
        return false;
    }

    @Override
    public boolean canBeLeashed() {
        return false;
    }

    /**
     * pos must be in a loaded chunk, and both pos and the block above must lie inside build height
     * and be collision-free. pos must also be free of fluid, fire and sweet berry bushes. The
     * floor below must be solid, dry, and neither magma nor cactus. Crops pass because they have
     * no collision shape, which cropStop relies on.
     */
    public static boolean safeStand(ServerLevel level, BlockPos pos) {
        if (!level.hasChunkAt(pos) || level.isOutsideBuildHeight(pos) || level.isOutsideBuildHeight(pos.above())) return false;
        BlockState feet = level.getBlockState(pos);
        BlockState floor = level.getBlockState(pos.below());
        return feet.getCollisionShape(level, pos).isEmpty() && feet.getFluidState().isEmpty()
                && level.getBlockState(pos.above()).getCollisionShape(level, pos.above()).isEmpty()
                && !feet.is(BlockTags.FIRE) && !feet.is(Blocks.SWEET_BERRY_BUSH)
                && !floor.getCollisionShape(level, pos.below()).isEmpty() && floor.getFluidState().isEmpty()
                && !floor.is(Blocks.MAGMA_BLOCK) && !floor.is(Blocks.CACTUS);
    }

    @Override
    public void tick() {
        super.tick();
        // All logic is server-side; the client only runs super.tick and reads the synced state.
        if (!(level() instanceof ServerLevel level)) return;
        // A wisp that has not started fading lives at most 2400 ticks; fading wisps are bounded by
        // tickReflection instead.
        if (fadingTicks() == 0 && tickCount > 2400) {
            discard();
            return;
        }
        // Unconfigured wisps, such as those loaded from a tag without owner keys, are removed at
        // once.
        if (owner == null || shore == null || water == null) {
            discard();
            return;
        }
        // The owner is looked up by id each tick and is null while offline.
        ServerPlayer player = level.getServer().getPlayerList().getPlayer(owner);
        // Persisted faiths freeze and wait for the owner to reconnect, sharing awayTicks with the
        // distance timeout; 200 offline ticks discard them. Other faiths fall through and are
        // removed by the next check.
        if (player == null && (faith() == GodType.WATER || faith() == GodType.FIRE
                || faith() == GodType.WIND || faith() == GodType.LIFE || faith() == GodType.END || faith() == GodType.FUNGAL)) {
            getNavigation().stop();
            setDeltaMovement(Vec3.ZERO);
            if (++awayTicks > 200) discard();
            return;
        }
        // An absent owner, one in another dimension, or one no longer eligible ends the wisp;
        // death-calling wisps skip the eligibility test.
        if (player == null || player.level() != level || !(deathCalling() || FloraWispEncounters.eligible(player))) {
            discard();
            return;
        }
        // Faith-specific eligibility is rechecked only every 20 ticks.
        if (faith() == GodType.LIFE && tickCount % 20 == 0
                && !LightWispEncounters.eligible(player)) {
            discard();
            return;
        }
        if (faith() == GodType.FUNGAL && tickCount % 20 == 0
                && !FungalWispEncounters.eligible(player)) {
            discard();
            return;
        }
        // Squared distance, where 576 is 24 blocks. More than 100 consecutive ticks beyond that
        // discard the wisp, and returning within range resets the count.
        double distance = distanceToSqr(player);
        awayTicks = distance > 576.0 ? awayTicks + 1 : 0;
        if (awayTicks > 100) {
            discard();
            return;
        }

        // Once FADING is nonzero, guiding stops: death wisps sink for 25 ticks and vanish, and all
        // others hand every tick to tickReflection.
        if (fadingTicks() > 0) {
            if (deathCalling()) {
                entityData.set(FADING, fadingTicks() + 1);
                setDeltaMovement(0, -0.015, 0);
                if (fadingTicks() > 25) discard();
                return;
            }
            tickReflection(level, player);
            return;
        }
        // Each of these faiths has its own routine; faiths without one continue below.
        if (faith() == GodType.WATER) {
            tickWater(level, player, distance);
            return;
        }
        if (faith() == GodType.FIRE) {
            tickFire(level, player, distance);
            return;
        }
        if (faith() == GodType.WIND) {
            tickWind(level, player, distance);
            return;
        }
        if (faith() == GodType.LIFE) {
            tickLight(level, player, distance);
            return;
        }
        if (faith() == GodType.END) {
            tickEnd(level, player, distance);
            return;
        }
        if (faith() == GodType.FUNGAL) {
            tickFungal(level, player, distance);
            return;
        }
        // Waits until the owner is within 3.5 blocks (12.25 squared) before leading.
        if (!noticed) {
            if (distance > 12.25) return;
            noticed = true;
        }
        if (deathCalling()) {
            tickDeath(level, player, distance);
            return;
        }

        if (isInWater()) {
            // Entering water starts the fade.
            entityData.set(FADING, 1);
            getNavigation().stop();
            level.sendParticles(ParticleTypes.GLOW, getX(), getY() + 0.15, getZ(), 8, 0.15, 0.02, 0.15, 0.005);
            return;
        }
        // Last leg: heads for the water cell's center until submerged, which triggers the fade
        // above on a later tick. A water cell that is unloaded or no longer water ends the wisp.
        if (diving) {
            if (!level.hasChunkAt(water) || !level.getFluidState(water).is(FluidTags.WATER)) {
                discard();
                return;
            }
            driftTo(Vec3.atCenterOf(water));
            return;
        }
        // Holds and bleeds speed while the owner is more than 8 blocks off or during the pause
        // after a crop stop.
        if (distance > 64.0 || tickCount < pauseUntil) {
            setDeltaMovement(getDeltaMovement().scale(0.55));
            return;
        }

        // Arrival within about 1.1 blocks (1.2 squared) of the stop's floor center.
        if (stop != null && position().distanceToSqr(Vec3.atBottomCenterOf(stop)) < 1.2) {
            getNavigation().stop();
            // At shore the wisp waits until the owner is within 6 blocks, then starts the dive. A
            // crop is marked inspected and followed by a 25-tick pause.
            if (stop.equals(shore)) {
                if (distance < 36.0) {
                    diving = true;
                    driftTo(Vec3.atCenterOf(water));
                }
                return;
            }
            inspected.add(stop);
            stop = null;
            pauseUntil = tickCount + 25;
            return;
        }
        // Replans at most every 30 ticks, and only when there is no stop, the path has ended, or
        // the wisp bumped into a wall.
        if (tickCount >= nextPlan && (stop == null || getNavigation().isDone() || horizontalCollision)) {
            nextPlan = tickCount + 30;
            // Plant wisps visit up to three crops before going to shore; any other faith reaching
            // here goes straight to shore.
            if (stop == null) stop = faith() == GodType.PLANT && inspected.size() < 3 ? cropStop(level) : null;
            if (stop == null) stop = shore;
            if (!level.hasChunkAt(stop)) {
                discard();
                return;
            }
            // An unreachable crop goes into inspected so the next plan picks another, while an
            // unreachable shore is retried. Four failed plans in a row (stuckTicks reaching 120)
            // discard the wisp.
            Path path = getNavigation().createPath(stop, 0);
            if (path == null || !path.canReach()) {
                stuckTicks += 30;
                if (!stop.equals(shore)) {
                    inspected.add(stop);
                    stop = null;
                }
            } else {
                getNavigation().moveTo(path, 1.0);
                stuckTicks = 0;
            }
            if (stuckTicks >= 120) {
                discard();
                return;
            }
        }
        // Runs every tick so the wisp keeps drifting between replans.
        driftAlongPath();
    }

    /**
     * Both anchors must stay valid: water a swim cell with air above and shore a safe stand;
     * otherwise the wisp is removed.
     */
    private void tickWater(ServerLevel level, ServerPlayer player, double distance) {
        if (!WaterWispEncounters.swimCell(level, water) || !safeStand(level, shore)
                || !level.getBlockState(water.above()).isAir()) {
            discard();
            return;
        }
        // Notice range is 6 blocks; noticing starts a 40-tick pause facing the owner.
        if (!noticed && distance < 36.0) {
            noticed = true;
            pauseUntil = tickCount + 40;
            getNavigation().stop();
        }
        if (noticed && (distance > 64.0 || tickCount < pauseUntil)) {
            getLookControl().setLookAt(player, 20.0F, 20.0F);
            getNavigation().stop();
            setDeltaMovement(getDeltaMovement().scale(0.65));
            return;
        }

        // Arrival box: within about 0.9 blocks horizontally of the surface cell's bottom center
        // and from 1.2 below to 0.2 above it. The first arrival sets diving and pauses 30 ticks;
        // the next arrival after the pause begins the fade.
        Vec3 fromSurface = position().subtract(Vec3.atBottomCenterOf(water));
        if (noticed && fromSurface.horizontalDistanceSqr() < 0.8
                && fromSurface.y >= -1.2 && fromSurface.y <= 0.2) {
            getNavigation().stop();
            setDeltaMovement(getDeltaMovement().scale(0.60));
            if (!diving) {
                diving = true;
                pauseUntil = tickCount + 30;
            } else {
                entityData.set(FADING, 1);
            }
            return;
        }

        if (tickCount < nextPlan) return;
        nextPlan = tickCount + 20;
        // Before noticing, it swims toward an owner who is in water; otherwise it heads for the
        // cell under the surface. Targets are forced at least one block below the water's level so
        // it stays submerged. Example: water at y 62 and owner at y 63 give target y 61.
        BlockPos target = !noticed && player.isInWaterOrBubble()
                ? player.blockPosition() : water.below();
        if (target.getY() >= water.getY()) {
            target = new BlockPos(target.getX(), water.getY() - 1, target.getZ());
        }
        Path path = getNavigation().createPath(target, 0);
        // Six failed 20-tick plans in a row discard it.
        if (path == null || !path.canReach()) {
            getNavigation().stop();
            stuckTicks += 20;
            if (stuckTicks >= 120) discard();
        } else {
            getNavigation().moveTo(path, 0.8);
            stuckTicks = 0;
        }
    }

    private void tickFungal(ServerLevel level, ServerPlayer player, double distance) {
        // && binds tighter than ||, so the chunk check runs every tick while the hollow check runs
        // only every tenth tick.
        if (!level.hasChunkAt(shore)
                || tickCount % 10 == 0 && !FungalWispEncounters.hollow(level, shore)) {
            discard();
            return;
        }
        // Notice range 6 blocks, followed by a 45-tick pause.
        if (!noticed) {
            if (distance > 36.0D) return;
            noticed = true;
            pauseUntil = tickCount + 45;
        }
        if (distance > 64.0D || tickCount < pauseUntil) {
            getNavigation().stop();
            getLookControl().setLookAt(player, 15.0F, 15.0F);
            setDeltaMovement(getDeltaMovement().scale(0.55));
            return;
        }
        // Arrival within about 0.77 blocks (0.6 squared) of the hollow's floor center; the hollow
        // is rechecked before fading begins.
        if (position().distanceToSqr(Vec3.atBottomCenterOf(shore)) < 0.6D) {
            if (!FungalWispEncounters.hollow(level, shore)) discard();
            else { getNavigation().stop(); setDeltaMovement(Vec3.ZERO); entityData.set(FADING, 1); }
            return;
        }
        if (tickCount < nextPlan) return;
        nextPlan = tickCount + 30;
        // The route comes from FungalWispEncounters rather than the navigation's own search, and
        // any non-null route is followed without a reach check.
        Path path = FungalWispEncounters.walkingPath(level, blockPosition(), shore);
        if (path != null) {
            getNavigation().moveTo(path, 1.0D);
            stuckTicks = 0;
        } else if ((stuckTicks += 30) >= 120) discard();
    }

    private void tickEnd(ServerLevel level, ServerPlayer player, double distance) {
        // Same split as the fungal check: chunk every tick, landing validity every tenth tick.
        if (!level.hasChunkAt(shore) || tickCount % 10 == 0 && !EndWispEncounters.landing(level, shore)) {
            discard();
            return;
        }
        if (!noticed) {
            if (distance > 36.0D) return;
            noticed = true;
            pauseUntil = tickCount + 35;
        }
        // Navigation and velocity are left alone during the wait because END wisps move only by
        // the teleports below.
        if (distance > 64.0D || tickCount < pauseUntil) {
            getLookControl().setLookAt(player, 20.0F, 20.0F);
            return;
        }
        // Arrival is measured against the block above the landing, where the wisp stands.
        if (position().distanceToSqr(Vec3.atBottomCenterOf(shore.above())) < 0.6D) {
            if (!EndWispEncounters.landing(level, shore)) discard();
            else entityData.set(FADING, 1);
            return;
        }
        if (tickCount < nextPlan) return;
        nextPlan = tickCount + 20;
        // The route starts from the block under the wisp, so node positions are raised one block
        // back to standing height.
        Path route = EndWispEncounters.walkingPath(level, blockPosition().below(), shore);
        // Tries the node two ahead first, then one, then the current one, and takes the first that
        // is between 0.5 and 4 blocks away, passes safeStand and fits without collision. A route
        // with no nodes gives a start index of -1, so the loop is skipped and counts as a failure.
        if (route != null) for (int delay = Math.min(2, route.getNodeCount() - 1); delay >= 0; delay--) {
            Vec3 step = route.getEntityPosAtNode(this, delay).add(0, 1, 0);
            double stepDistance = position().distanceToSqr(step);
            if (stepDistance < 0.25D || stepDistance > 16.0D
                    || !safeStand(level, BlockPos.containing(step).below())
                    || !level.noCollision(this, getBoundingBox().move(step.subtract(position())))) continue;
            Vec3 turn = step.subtract(position());
            // Yaw faces the hop direction using the atan2(-x, z) heading convention.
            setYRot((float) Math.toDegrees(Math.atan2(-turn.x, turn.z)));
            teleportTo(step.x, step.y, step.z);
            setDeltaMovement(Vec3.ZERO);
            stuckTicks = 0;
            return;
        }
        // Six failed hop rounds in a row discard it.
        if ((stuckTicks += 20) >= 120) discard();
    }

    private void tickLight(ServerLevel level, ServerPlayer player, double distance) {
        if (!level.hasChunkAt(shore) || tickCount % 10 == 0 && !LightWispEncounters.clearing(level, shore)) {
            discard();
            return;
        }
        // Notice range 6 blocks, followed by a 50-tick pause.
        if (!noticed) {
            if (distance > 36.0D) return;
            noticed = true;
            pauseUntil = tickCount + 50;
        }
        if (distance > 64.0D || tickCount < pauseUntil) {
            getNavigation().stop();
            getLookControl().setLookAt(player, 15.0F, 15.0F);
            setDeltaMovement(getDeltaMovement().scale(0.55));
            return;
        }
        if (position().distanceToSqr(Vec3.atBottomCenterOf(shore.above())) < 0.6D) {
            if (!LightWispEncounters.clearing(level, shore)) discard();
            else { getNavigation().stop(); setDeltaMovement(Vec3.ZERO); entityData.set(FADING, 1); }
            return;
        }
        if (tickCount < nextPlan) return;
        nextPlan = tickCount + 20;
        // Target is the block above the clearing anchor, reached by the flying navigation; six
        // failed plans discard the wisp.
        Path path = getNavigation().createPath(shore.above(), 0);
        if (path != null && path.canReach()) {
            getNavigation().moveTo(path, 1.0D);
            stuckTicks = 0;
        } else if ((stuckTicks += 20) >= 120) discard();
    }

    /**
     * Same flow as tickLight with an overlook check and a 35-tick pause; travel adds the wind sway
     * on the way.
     */
    private void tickWind(ServerLevel level, ServerPlayer player, double distance) {
        if (!level.hasChunkAt(shore)
                || tickCount % 10 == 0 && !WindWispEncounters.overlook(level, shore)) {
            discard();
            return;
        }
        if (!noticed) {
            if (distance > 36.0D) return;
            noticed = true;
            pauseUntil = tickCount + 35;
        }
        if (distance > 64.0D || tickCount < pauseUntil) {
            getNavigation().stop();
            getLookControl().setLookAt(player, 20.0F, 20.0F);
            setDeltaMovement(getDeltaMovement().scale(0.55));
            return;
        }
        if (position().distanceToSqr(Vec3.atBottomCenterOf(shore.above())) < 0.6D) {
            if (!WindWispEncounters.overlook(level, shore)) discard();
            else { getNavigation().stop(); setDeltaMovement(Vec3.ZERO); entityData.set(FADING, 1); }
            return;
        }
        if (tickCount < nextPlan) return;
        nextPlan = tickCount + 20;
        Path path = getNavigation().createPath(shore.above(), 0);
        if (path != null && path.canReach()) {
            getNavigation().moveTo(path, 1.0D);
            stuckTicks = 0;
        } else if ((stuckTicks += 20) >= 120) discard();
    }

    private void tickFire(ServerLevel level, ServerPlayer player, double distance) {
        // The hearth must still pass FireWispEncounters.hearth and the stand must stay safe,
        // checked every tick.
        if (!FireWispEncounters.hearth(level, water) || !safeStand(level, shore)) {
            discard();
            return;
        }
        if (!noticed) {
            if (distance > 36.0) return;
            noticed = true;
            pauseUntil = tickCount + 30;
        }
        if (distance > 64.0 || tickCount < pauseUntil) {
            getNavigation().stop();
            getLookControl().setLookAt(player, 20.0F, 20.0F);
            setDeltaMovement(getDeltaMovement().scale(0.55));
            return;
        }
        // Arrival within about 0.9 blocks of the stand's floor center; both anchors were already
        // validated this tick, so fading starts directly.
        if (position().distanceToSqr(Vec3.atBottomCenterOf(shore)) < 0.8) {
            getNavigation().stop();
            setDeltaMovement(Vec3.ZERO);
            entityData.set(FADING, 1);
            return;
        }
        // 30-tick planning with four failures allowed, as in the plant branch.
        if (tickCount >= nextPlan) {
            nextPlan = tickCount + 30;
            Path path = getNavigation().createPath(shore, 0);
            if (path == null || !path.canReach()) stuckTicks += 30;
            else { getNavigation().moveTo(path, 1.0); stuckTicks = 0; }
            if (stuckTicks >= 120) {
                discard();
                return;
            }
        }
        driftAlongPath();
    }

    private void tickDeath(ServerLevel level, ServerPlayer player, double distance) {
        // The wisp goes away once the player no longer owns it.
        if (!DeathCalling.ownsWisp(player, this)) { discard(); return; }
        // Holds and slows while the owner is beyond 8 blocks.
        if (distance > 64.0) {
            setDeltaMovement(getDeltaMovement().scale(0.55));
        } else if (position().distanceToSqr(Vec3.atBottomCenterOf(shore)) < 0.8) {
            entityData.set(FADING, 1);
            getNavigation().stop();
            setDeltaMovement(0, -0.015, 0);
            DeathCalling.ignite(player, this);
        } else {
            if (tickCount >= nextPlan) {
                nextPlan = tickCount + 30;
                Path path = getNavigation().createPath(shore, 0);
                if (path == null || !path.canReach()) stuckTicks += 30;
                else { getNavigation().moveTo(path, 1.0); stuckTicks = 0; }
                if (stuckTicks >= 120) { discard(); return; }
            }
            driftAlongPath();
        }
    }

    /**
     * Each tick it validates the focus cell and ages the fade. It floats for 20 ticks, then pins
     * the wisp to the reflection point and counts how long the owner contemplates it.
     */
    private void tickReflection(ServerLevel level, ServerPlayer player) {
        boolean firePool = faith() == GodType.FIRE;
        boolean windAltar = faith() == GodType.WIND;
        boolean lightGap = faith() == GodType.LIFE;
        boolean endLanding = faith() == GodType.END;
        boolean fungalHollow = faith() == GodType.FUNGAL;
        // Anchored faiths recheck their focus only when the fade age is a multiple of 10 and
        // otherwise just need a loaded chunk. Fire checks its hearth every tick. The remaining
        // faiths need water at the cell with nothing solid above it.
        boolean visible = fungalHollow
                ? level.hasChunkAt(water) && (fadingTicks() % 10 != 0
                        || FungalWispEncounters.hollow(level, water))
                : endLanding
                ? level.hasChunkAt(water) && (fadingTicks() % 10 != 0
                        || EndWispEncounters.landing(level, water))
                : lightGap
                ? level.hasChunkAt(water) && (fadingTicks() % 10 != 0
                        || LightWispEncounters.clearing(level, water))
                : windAltar
                ? level.hasChunkAt(water) && (fadingTicks() % 10 != 0
                        || WindWispEncounters.overlook(level, water))
                : firePool ? FireWispEncounters.hearth(level, water)
                : level.hasChunkAt(water) && level.getFluidState(water).is(FluidTags.WATER)
                        && level.getBlockState(water.above()).getCollisionShape(level, water.above()).isEmpty();
        if (!visible) {
            discard();
            return;
        }
        // The fade ends after 2420 ticks, the same bound readAdditionalSaveData clamps to.
        int fadeAge = fadingTicks() + 1;
        if (fadeAge > 2420) {
            discard();
            return;
        }
        entityData.set(FADING, fadeAge);
        setNoGravity(true);
        setDeltaMovement(Vec3.ZERO);
        getNavigation().stop();
        // Height of the reflection point: encounter helpers supply it for anchored faiths, and for
        // water it sits just above the fluid surface.
        double surface = fungalHollow ? FungalWispEncounters.reflection(water).y
                : endLanding ? EndWispEncounters.reflection(water).y
                : lightGap ? LightWispEncounters.reflection(water).y
                : windAltar ? WindWispEncounters.reflection(water).y
                : firePool ? FireWispEncounters.reflection(water).y
                : water.getY() + level.getFluidState(water).getHeight(level, water) + 0.012;
        Vec3 attentionPoint = new Vec3(water.getX() + 0.5, surface, water.getZ() + 0.5);
        // First 20 fade ticks are a slow vertical drift: rising for fire, sinking fast for wind
        // and light, slowly for the rest. END stays put since travel zeroes its motion.
        if (fadeAge <= 20) {
            setDeltaMovement(0, firePool ? 0.008 : windAltar || lightGap ? -0.025 : -0.008, 0);
            return;
        }
        // From fade tick 21 the position is pinned to the reflection point each tick; on tick 21
        // alone the owner gets the faith's message and a chime.
        setPos(attentionPoint);
        if (fadeAge == 21) {
            if (fungalHollow) {
                player.sendSystemMessage(Component.translatable("cyrivan.spirit.wisp.fungal"));
            } else if (endLanding) {
                player.sendSystemMessage(Component.translatable("cyrivan.spirit.wisp.end"));
            } else if (lightGap) {
                player.sendSystemMessage(Component.translatable("cyrivan.spirit.wisp.light"));
            } else if (windAltar) {
                player.sendSystemMessage(Component.translatable("cyrivan.spirit.wisp.wind"));
            } else if (firePool) {
                player.sendSystemMessage(Component.translatable("cyrivan.spirit.wisp.embers"));
            } else {
                player.sendSystemMessage(Component.translatable("cyrivan.spirit.wisp.reflection"));
            }
            level.playSound(null, water, SoundEvents.AMETHYST_BLOCK_RESONATE,
                    SoundSource.NEUTRAL, 0.4F, 1.2F);
        }

        // Cosine between the owner's look direction and the direction to the point; 1 means
        // looking straight at it.
        double gaze = player.getLookAngle().dot(attentionPoint.subtract(player.getEyePosition()).normalize());
        // The policy receives sneaking, grounded, dryness (not in water, bubbles or lava), squared
        // distance to the focus cell, gaze, and squared movement since the previous tick.
        boolean ready = FloraWispPolicy.canContemplate(player.isShiftKeyDown(), player.onGround(),
                !player.isInWaterOrBubble() && !player.isInLava(), player.position()
                        .distanceToSqr(Vec3.atCenterOf(water)), gaze, player.position()
                        .distanceToSqr(new Vec3(player.xo, player.yo, player.zo)));
        if (!ready) { contemplation = 0; return; }
        // Line of sight is tested against block collision shapes only, so fluids between eye and
        // point don't block it.
        BlockHitResult obstacle = level.clip(new ClipContext(player.getEyePosition(), attentionPoint,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        if (obstacle.getType() != HitResult.Type.MISS) { contemplation = 0; return; }
        // 60 consecutive qualifying ticks try to open the dream. The wisp is removed only if that
        // succeeds; otherwise the count starts over, as it does after any failed tick.
        if (++contemplation >= 60) {
            contemplation = 0;
            if (SpiritDreamInvitations.enterFromWisp(player, water, faith())) discard();
        }
    }

    /**
     * Scans the 11 by 3 by 11 box around the wisp for uninspected crop blocks that are safe
     * stands. Each scores squared distance from the wisp plus 0.15 times squared distance to
     * shore, so nearer crops win and ties lean shoreward. Cells within squared distance 2 are
     * skipped. Example: a crop 2 blocks away and 12 from shore scores 4 + 21.6 = 25.6. Returns
     * null when none qualify.
     */
    private BlockPos cropStop(ServerLevel level) {
        BlockPos bestPos = null;
        double bestScore = Double.POSITIVE_INFINITY;
        BlockPos origin = blockPosition();
        for (BlockPos pos : BlockPos.betweenClosed(origin.offset(-5, -1, -5), origin.offset(5, 1, 5))) {
            if (!level.hasChunkAt(pos) || inspected.contains(pos) || !safeStand(level, pos)
                    || !(level.getBlockState(pos).getBlock() instanceof CropBlock)) continue;
            double score = pos.distSqr(origin) + 0.15 * pos.distSqr(shore);
            if (score < bestScore && pos.distSqr(origin) > 2.0) {
                bestScore = score;
                // betweenClosed reuses one mutable position, so the winner is copied.
                bestPos = pos.immutable();
            }
        }
        return bestPos;
    }

    /**
     * Steers toward the next path node, 0.12 above it so the wisp hovers; with no active path it
     * slows to 55% per tick.
     */
    private void driftAlongPath() {
        Path path = getNavigation().getPath();
        if (path == null || path.isDone()) {
            setDeltaMovement(getDeltaMovement().scale(0.55));
            return;
        }
        Vec3 next = path.getNextEntityPos(this).add(0.0, 0.12, 0.0);
        driftTo(next);
    }

    /**
     * Velocity comes from FloraWispPolicy.driftVelocity, given the current velocity and the offset
     * to the destination. Yaw turns 18% of the way toward the heading per call, and only when the
     * target is more than 0.1 block away horizontally, which avoids spinning when nearly on top of
     * it.
     */
    private void driftTo(Vec3 destination) {
        Vec3 current = getDeltaMovement();
        Vec3 delta = destination.subtract(position());
        setDeltaMovement(FloraWispPolicy.driftVelocity(current, delta));
        if (delta.horizontalDistanceSqr() > 0.01) {
            float desired = (float) Math.toDegrees(Math.atan2(-delta.x, delta.z));
            setYRot(Mth.rotLerp(0.18F, getYRot(), desired));
        }
    }

}
