// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SyncedDataHolder;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.portal.DimensionTransition;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Team;

/**
 * Plain stand-in of an entity: keeps id, UUID, type, level, position (and old position), motion,
 * rotation, ground/collision flags, tags, persistent data, fire, air, passengers/vehicle, pose and
 * flags, removal, and its synched data. No physics: move() adds the movement to the position.
 */
public abstract class Entity implements SyncedDataHolder, net.minecraft.world.level.entity.EntityAccess {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();
    public static final int BASE_TICKS_REQUIRED_TO_FREEZE = 140;
    private static final DamageSources DAMAGE_SOURCES = new DamageSources();

    private final EntityType<?> type;
    private int id = ENTITY_COUNTER.incrementAndGet();
    protected UUID uuid;
    protected String stringUUID;
    private Level level;
    private Vec3 position = Vec3.ZERO;
    private BlockPos blockPosition = BlockPos.ZERO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private float yRot;
    private float xRot;
    public float yRotO;
    public float xRotO;
    public double xo, yo, zo;
    public double xOld, yOld, zOld;
    private AABB bb;
    private EntityDimensions dimensions;
    private float eyeHeight;
    private boolean onGround;
    public boolean horizontalCollision;
    public boolean verticalCollision;
    public boolean verticalCollisionBelow;
    public boolean minorHorizontalCollision;
    public boolean hurtMarked;
    public boolean hasImpulse;
    public boolean noPhysics;
    public boolean noCulling;
    public float fallDistance;
    public int tickCount;
    public int invulnerableTime;
    public float walkDist, walkDistO, moveDist, flyDist;
    protected boolean wasTouchingWater;
    protected boolean wasEyeInWater;
    protected boolean firstTick = true;
    protected final RandomSource random = RandomSource.create();
    protected final SynchedEntityData entityData;
    private int remainingFireTicks = -1;
    private int airSupply = 300;
    private int ticksFrozen;
    private boolean invulnerable;
    private boolean silent;
    private boolean noGravity;
    private boolean glowingTag;
    private boolean invisible;
    private boolean shiftKeyDown;
    private boolean sprinting;
    private boolean swimming;
    private boolean fallFlying;
    private boolean customNameVisible;
    private Component customName;
    private Pose pose = Pose.STANDING;
    private final Set<String> tags = new HashSet<>();
    private CompoundTag persistentData;
    private final List<Entity> passengers = new ArrayList<>();
    private Entity vehicle;
    private int boardingCooldown;
    private RemovalReason removalReason;
    public boolean isInPowderSnow;
    public boolean wasInPowderSnow;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.uuid = net.minecraft.util.Mth.createInsecureUUID(this.random);
        this.stringUUID = this.uuid.toString();
        this.dimensions = type.getDimensions();
        this.eyeHeight = this.dimensions.eyeHeight();
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder(this);
        this.defineSynchedData(builder);
        this.entityData = builder.build();
        this.setPos(0.0D, 0.0D, 0.0D);
    }

    protected abstract void defineSynchedData(SynchedEntityData.Builder builder);
    protected abstract void readAdditionalSaveData(CompoundTag tag);
    protected abstract void addAdditionalSaveData(CompoundTag tag);

    // ---- identity ----
    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public UUID getUUID() { return uuid; }
    public String getStringUUID() { return stringUUID; }
    public void setUUID(UUID uuid) { this.uuid = uuid; this.stringUUID = uuid.toString(); }
    public EntityType<?> getType() { return type; }
    public SynchedEntityData getEntityData() { return entityData; }
    public boolean is(Entity other) { return this == other; }
    public RandomSource getRandom() { return random; }
    public Level level() { return level; }
    public void setLevel(Level level) { this.level = level; }
    public MinecraftServer getServer() { return level == null ? null : level.getServer(); }
    public RegistryAccess registryAccess() { return level == null ? RegistryAccess.BUILTIN : level.registryAccess(); }
    /**
     * With no level this stub hands out one shared DamageSources; Minecraft always takes them from
     * the level.
     */
    public DamageSources damageSources() { return level == null ? DAMAGE_SOURCES : level.damageSources(); }
    public String getScoreboardName() { return stringUUID; }
    public boolean isSpectator() { return false; }
    public boolean isAttackable() { return true; }
    public boolean isPickable() { return false; }
    public boolean isPushable() { return false; }
    public boolean canBeCollidedWith() { return false; }
    public boolean isPushedByFluid() { return true; }
    /**
     * Minecraft also refuses to save a passenger here, and a vehicle whose only passenger is a
     * player; this stub looks at the removal reason alone.
     */
    public boolean shouldBeSaved() { return removalReason == null || removalReason.shouldSave(); }
    public boolean isAlwaysTicking() { return false; }
    public boolean isControlledByLocalInstance() {
        LivingEntity controller = getControllingPassenger();
        return controller instanceof Player player ? player.isLocalPlayer() : !level.isClientSide();
    }
    public boolean isEffectiveAi() { return !level.isClientSide(); }
    public boolean fireImmune() { return type.fireImmune(); }
    public boolean canChangeDimensions(Level from, Level to) { return isAlive() && true; }
    public boolean isMultipartEntity() { return false; }
    public net.neoforged.neoforge.entity.PartEntity<?>[] getParts() { return null; }
    public boolean shouldRenderAtSqrDistance(double distance) {
        double size = getBoundingBox().getSize();
        if (Double.isNaN(size)) size = 1.0D;
        size *= 64.0D;
        return distance < size * size;
    }
    public AABB getBoundingBoxForCulling() { return getBoundingBox(); }
    public boolean shouldRender(double camX, double camY, double camZ) {
        double dx = getX() - camX, dy = getY() - camY, dz = getZ() - camZ;
        return shouldRenderAtSqrDistance(dx * dx + dy * dy + dz * dz);
    }
    public ItemStack getPickResult() { return null; }
    /** Brightness at the eyes, 0..1 (sun-sensitive mobs burn by it). */
    public float getLightLevelDependentMagicValue() {
        if (level == null) return 0.0F;
        // A straight brightness/15 here; Minecraft maps the raw brightness through the dimension's
        // ambient light curve and gives 0 where the chunk is not loaded.
        return level.getMaxLocalRawBrightness(BlockPos.containing(getX(), getEyeY(), getZ())) / 15.0F;
    }

    public boolean ignoreExplosion(net.minecraft.world.level.Explosion explosion) { return false; }

    // ---- names ----
    public Component getName() { Component custom = getCustomName(); return custom != null ? custom : getTypeName(); }
    protected Component getTypeName() { return type.getDescription(); }
    public Component getDisplayName() {
        // Minecraft decorates the name with the team's formatting, a hover event and insertion
        // text; this stub returns the bare name.
        return getName();
    }
    public Component getCustomName() { return customName; }
    public void setCustomName(Component name) { this.customName = name; }
    public boolean hasCustomName() { return customName != null; }
    public boolean isCustomNameVisible() { return customNameVisible; }
    public void setCustomNameVisible(boolean visible) { this.customNameVisible = visible; }
    public void sendSystemMessage(Component message) {}
    public boolean hasPermissions(int level) { return false; }

    // ---- team ----
    public PlayerTeam getTeam() { return level == null ? null : level.getScoreboard().getPlayersTeam(getScoreboardName()); }
    /** The team's colour if the entity's team has one, else white. */
    public int getTeamColor() {
        PlayerTeam team = getTeam();
        Integer color = team == null || team.getColor() == null ? null : team.getColor().getColor();
        return color == null ? 0xFFFFFF : color;
    }
    public boolean isAlliedTo(Entity other) { return other != null && isAlliedTo((Team) other.getTeam()); }
    public boolean isAlliedTo(Team team) { return getTeam() != null && getTeam().isAlliedTo(team); }

    // ---- position ----
    public Vec3 position() { return position; }
    public double getX() { return position.x; }
    public double getY() { return position.y; }
    public double getZ() { return position.z; }
    public double getX(double scale) { return position.x + getBbWidth() * scale; }
    public double getY(double scale) { return position.y + getBbHeight() * scale; }
    public double getZ(double scale) { return position.z + getBbWidth() * scale; }
    public double getRandomX(double scale) { return getX((2.0D * random.nextDouble() - 1.0D) * scale); }
    public double getRandomZ(double scale) { return getZ((2.0D * random.nextDouble() - 1.0D) * scale); }
    public int getBlockX() { return blockPosition.getX(); }
    public int getBlockZ() { return blockPosition.getZ(); }
    public BlockPos blockPosition() { return blockPosition; }
    public ChunkPos chunkPosition() { return new ChunkPos(blockPosition); }
    /**
     * This stub always looks straight down by the offset; Minecraft first uses the block it found
     * the entity resting on, and its no-argument form offsets by 1.0E-5.
     */
    public BlockPos getOnPos() { return BlockPos.containing(position.x, position.y - 0.2D, position.z); }
    public BlockPos getOnPos(float offset) { return BlockPos.containing(position.x, position.y - offset, position.z); }
    public net.minecraft.world.level.block.state.BlockState getInBlockState() { return level.getBlockState(blockPosition); }

    public final void setPosRaw(double x, double y, double z) {
        // Minecraft also tells the level's entity tracking about the move here; this stub only
        // updates the two fields.
        if (position.x != x || position.y != y || position.z != z) {
            position = new Vec3(x, y, z);
            blockPosition = BlockPos.containing(x, y, z);
        }
    }

    public void setPos(double x, double y, double z) {
        setPosRaw(x, y, z);
        setBoundingBox(makeBoundingBox());
    }

    public void setPos(Vec3 pos) { setPos(pos.x, pos.y, pos.z); }

    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        setPosRaw(x, y, z);
        xo = xOld = x; yo = yOld = y; zo = zOld = z;
        setYRot(yRot); setXRot(xRot);
        yRotO = yRot; xRotO = xRot;
        setBoundingBox(makeBoundingBox());
    }

    public void moveTo(double x, double y, double z) { moveTo(x, y, z, getYRot(), getXRot()); }
    public void moveTo(Vec3 pos) { moveTo(pos.x, pos.y, pos.z); }
    public void moveTo(Vec3 pos, float yRot, float xRot) { moveTo(pos.x, pos.y, pos.z, yRot, xRot); }
    public void moveTo(BlockPos pos, float yRot, float xRot) { moveTo(pos.getX() + 0.5D, pos.getY(), pos.getZ() + 0.5D, yRot, xRot); }
    public void absMoveTo(double x, double y, double z, float yRot, float xRot) { moveTo(x, y, z, yRot, xRot); }
    public void absMoveTo(double x, double y, double z) { moveTo(x, y, z); }

    public void teleportTo(double x, double y, double z) {
        if (level instanceof ServerLevel) {
            moveTo(x, y, z, getYRot(), getXRot());
            for (Entity passenger : getPassengers()) positionRider(passenger);
        }
    }

    public boolean teleportTo(ServerLevel target, double x, double y, double z, Set<RelativeMovement> relative, float yRot, float xRot) {
        if (target == level) {
            moveTo(x, y, z, yRot, xRot);
            setYHeadRot(yRot);
            return true;
        }
        Entity moved = changeDimension(new DimensionTransition(target, new Vec3(x, y, z), Vec3.ZERO, yRot, xRot, DimensionTransition.DO_NOTHING));
        return moved != null;
    }

    /** Moves the entity into another level (a copy for plain entities, as the game does). */
    public Entity changeDimension(DimensionTransition transition) {
        if (!(level instanceof ServerLevel) || isRemoved()) return null;
        ServerLevel newLevel = transition.newLevel();
        if (newLevel == level) {
            moveTo(transition.pos().x, transition.pos().y, transition.pos().z, transition.yRot(), transition.xRot());
            setDeltaMovement(transition.speed());
            return this;
        }
        unRide();
        Entity copy = getType().create(newLevel);
        if (copy == null) return null;
        copy.restoreFrom(this);
        copy.moveTo(transition.pos().x, transition.pos().y, transition.pos().z, transition.yRot(), transition.xRot());
        copy.setDeltaMovement(transition.speed());
        newLevel.addDuringTeleport(copy);
        setRemoved(RemovalReason.CHANGED_DIMENSION);
        transition.postDimensionTransition().onTransition(copy);
        return copy;
    }

    public void restoreFrom(Entity other) {
        CompoundTag tag = other.saveWithoutId(new CompoundTag());
        tag.remove("Dimension");
        load(tag);
    }

    public void setOldPosAndRot() {
        xo = xOld = position.x; yo = yOld = position.y; zo = zOld = position.z;
        yRotO = yRot; xRotO = xRot;
    }

    public Vec3 getPosition(float partialTick) {
        return new Vec3(xo + (position.x - xo) * partialTick, yo + (position.y - yo) * partialTick, zo + (position.z - zo) * partialTick);
    }

    public void lerpTo(double x, double y, double z, float yRot, float xRot, int steps) {
        setPos(x, y, z);
        setRot(yRot, xRot);
    }

    public double distanceTo(Entity other) { return Math.sqrt(distanceToSqr(other)); }
    public double distanceToSqr(Entity other) { return distanceToSqr(other.position()); }
    public double distanceToSqr(Vec3 pos) { return position.distanceToSqr(pos); }
    public double distanceToSqr(double x, double y, double z) { return position.distanceToSqr(x, y, z); }
    public boolean closerThan(Entity other, double distance) { return distanceToSqr(other) < distance * distance; }

    // ---- size ----
    public AABB getBoundingBox() { return bb; }
    public void setBoundingBox(AABB box) { this.bb = box; }
    protected AABB makeBoundingBox() { return dimensions.makeBoundingBox(position); }
    public float getBbWidth() { return dimensions.width(); }
    public float getBbHeight() { return dimensions.height(); }
    public EntityDimensions getDimensions(Pose pose) { return getDefaultDimensions(pose); }
    protected EntityDimensions getDefaultDimensions(Pose pose) { return type.getDimensions(); }
    public final float getEyeHeight() { return eyeHeight; }
    public float getEyeHeight(Pose pose) { return getDimensions(pose).eyeHeight(); }
    public double getEyeY() { return position.y + eyeHeight; }
    public final Vec3 getEyePosition() { return new Vec3(getX(), getEyeY(), getZ()); }
    public final Vec3 getEyePosition(float partialTick) {
        Vec3 p = getPosition(partialTick);
        return new Vec3(p.x, p.y + eyeHeight, p.z);
    }

    public void refreshDimensions() {
        EntityDimensions old = dimensions;
        EntityDimensions now = getDimensions(getPose());
        net.neoforged.neoforge.event.entity.EntityEvent.Size event = new net.neoforged.neoforge.event.entity.EntityEvent.Size(this, getPose(), old, now);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(event);
        now = event.getNewSize();
        dimensions = now;
        eyeHeight = now.eyeHeight();
        setBoundingBox(makeBoundingBox());
        // Here any width change after the first tick triggers the call; Minecraft only does so on
        // the server when the box grows.
        if (!firstTick && now.width() != old.width()) fudgePositionAfterSizeChange(old);
    }

    /**
     * Returns true without moving; Minecraft looks for free space for an entity that grew.
     */
    public boolean fudgePositionAfterSizeChange(EntityDimensions previous) { return true; }

    // ---- rotation ----
    public float getYRot() { return yRot; }
    public float getXRot() { return xRot; }
    public void setYRot(float yRot) { if (Float.isFinite(yRot)) this.yRot = yRot; }
    public void setXRot(float xRot) { if (Float.isFinite(xRot)) this.xRot = Math.max(-90.0F, Math.min(90.0F, xRot % 360.0F)); }
    protected void setRot(float yRot, float xRot) { setYRot(yRot % 360.0F); setXRot(xRot % 360.0F); }
    public float getYHeadRot() { return 0.0F; }
    public void setYHeadRot(float yHeadRot) {}
    public void setYBodyRot(float yBodyRot) {}
    public float getVisualRotationYInDegrees() { return getYRot(); }
    public float getViewYRot(float partialTick) { return partialTick == 1.0F ? getYRot() : yRotO + (getYRot() - yRotO) * partialTick; }
    public float getViewXRot(float partialTick) { return partialTick == 1.0F ? getXRot() : xRotO + (getXRot() - xRotO) * partialTick; }
    public Direction getDirection() { return Direction.fromYRot(getYRot()); }
    public Vec3 getLookAngle() { return calculateViewVector(getXRot(), getYRot()); }
    public Vec3 getViewVector(float partialTick) { return calculateViewVector(getViewXRot(partialTick), getViewYRot(partialTick)); }

    protected final Vec3 calculateViewVector(float xRot, float yRot) {
        float pitch = xRot * (float) (Math.PI / 180.0D);
        float yaw = -yRot * (float) (Math.PI / 180.0D);
        float cy = (float) Math.cos(yaw), sy = (float) Math.sin(yaw);
        float cp = (float) Math.cos(pitch), sp = (float) Math.sin(pitch);
        return new Vec3(sy * cp, -sp, cy * cp);
    }

    public void lookAt(EntityAnchorArgument.Anchor anchor, Vec3 target) {
        Vec3 from = anchor == EntityAnchorArgument.Anchor.EYES ? getEyePosition() : position();
        double dx = target.x - from.x, dy = target.y - from.y, dz = target.z - from.z;
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        setXRot(wrap((float) (-(Math.atan2(dy, horizontal) * 180.0F / (float) Math.PI))));
        setYRot(wrap((float) (Math.atan2(dz, dx) * 180.0F / (float) Math.PI) - 90.0F));
        setYHeadRot(getYRot());
        xRotO = getXRot();
        yRotO = getYRot();
    }

    private static float wrap(float degrees) {
        float f = degrees % 360.0F;
        if (f >= 180.0F) f -= 360.0F;
        if (f < -180.0F) f += 360.0F;
        return f;
    }

    public HitResult pick(double distance, float partialTick, boolean fluids) {
        Vec3 from = getEyePosition(partialTick);
        Vec3 to = from.add(getViewVector(partialTick).scale(distance));
        return level.clip(new ClipContext(from, to, ClipContext.Block.OUTLINE,
                fluids ? ClipContext.Fluid.ANY : ClipContext.Fluid.NONE, this));
    }

    // ---- motion ----
    public Vec3 getDeltaMovement() { return deltaMovement; }
    public void setDeltaMovement(Vec3 motion) { this.deltaMovement = motion; }
    public void setDeltaMovement(double x, double y, double z) { setDeltaMovement(new Vec3(x, y, z)); }
    public void push(double x, double y, double z) { setDeltaMovement(getDeltaMovement().add(x, y, z)); hasImpulse = true; }
    public void push(Vec3 v) { push(v.x, v.y, v.z); }

    public void push(Entity other) {
        if (isPassengerOfSameVehicle(other) || other.noPhysics || noPhysics) return;
        double dx = other.getX() - getX(), dz = other.getZ() - getZ();
        double max = Math.max(Math.abs(dx), Math.abs(dz));
        if (max >= 0.01D) {
            max = Math.sqrt(max);
            dx /= max; dz /= max;
            double f = Math.min(1.0D, 1.0D / max);
            dx *= f * 0.05D; dz *= f * 0.05D;
            if (!isVehicle() && isPushable()) push(-dx, 0.0D, -dz);
            if (!other.isVehicle() && other.isPushable()) other.push(dx, 0.0D, dz);
        }
    }

    /** Plain movement: the offset is added to the position (no collision). */
    protected Vec3 stuckSpeedMultiplier = Vec3.ZERO;

    /** Slows the next move by the multiplier (cobwebs, berry bushes, thorns), as a block the entity is inside asks. */
    public void makeStuckInBlock(net.minecraft.world.level.block.state.BlockState state, Vec3 motionMultiplier) {
        resetFallDistance();
        stuckSpeedMultiplier = motionMultiplier;
    }

    /**
     * Minecraft clips the offset against blocks and entities, steps up, applies friction and fall
     * damage and sets the collision flags from the result; this stub clears those flags on every
     * call.
     */
    public void move(MoverType type, Vec3 movement) {
        if (type != MoverType.PISTON && stuckSpeedMultiplier.lengthSqr() > 1.0E-7D) {
            movement = movement.multiply(stuckSpeedMultiplier);
            stuckSpeedMultiplier = Vec3.ZERO;
            setDeltaMovement(Vec3.ZERO);
        }
        if (noPhysics || movement.lengthSqr() > 0.0D) setPos(getX() + movement.x, getY() + movement.y, getZ() + movement.z);
        horizontalCollision = false;
        verticalCollision = false;
        if (onGround && movement.y < 0.0D) setDeltaMovement(getDeltaMovement().x, 0.0D, getDeltaMovement().z);
        checkInsideBlocks();
    }

    /** Tells every block the entity's box is inside (fire, cactus, thorns...) that it is there. */
    protected void checkInsideBlocks() {
        if (level == null || isRemoved()) return;
        net.minecraft.world.phys.AABB box = getBoundingBox().deflate(1.0E-5D);
        for (net.minecraft.core.BlockPos pos : net.minecraft.core.BlockPos.betweenClosed(box)) {
            if (isRemoved()) return;
            net.minecraft.core.BlockPos at = pos.immutable();
            level.getBlockState(at).entityInside(level, at, this);
        }
    }

    public void moveRelative(float amount, Vec3 input) {
        double len = input.lengthSqr();
        if (len < 1.0E-7D) return;
        Vec3 v = (len > 1.0D ? input.normalize() : input).scale(amount);
        float sin = (float) Math.sin(getYRot() * (Math.PI / 180.0D));
        float cos = (float) Math.cos(getYRot() * (Math.PI / 180.0D));
        setDeltaMovement(getDeltaMovement().add(v.x * cos - v.z * sin, v.y, v.z * cos + v.x * sin));
    }

    public boolean onGround() { return onGround; }
    public void setOnGround(boolean onGround) { this.onGround = onGround; }
    public boolean isNoGravity() { return noGravity; }
    public void setNoGravity(boolean noGravity) { this.noGravity = noGravity; }
    protected double getDefaultGravity() { return 0.0D; }
    public final double getGravity() { return isNoGravity() ? 0.0D : getDefaultGravity(); }
    protected void applyGravity() {
        double g = getGravity();
        if (g != 0.0D) setDeltaMovement(getDeltaMovement().add(0.0D, -g, 0.0D));
    }
    public void resetFallDistance() { fallDistance = 0.0F; }
    public boolean causeFallDamage(float distance, float multiplier, DamageSource source) { return false; }
    public float maxUpStep() { return 0.0F; }


    /** Keeps the chunk loaded a while after a portal trip (the stand-in keeps every chunk). */
    public void placePortalTicket(BlockPos pos) {}

    /**
     * Clips the movement of the box against the blocks' collision shapes (as the entity meets them),
     * Y first, then X and Z. The entity-shape list is not looked at.
     */
    public static Vec3 collideBoundingBox(Entity entity, Vec3 movement, AABB box, Level level, List<net.minecraft.world.phys.shapes.VoxelShape> shapes) {
        // The world border is left out here; Minecraft adds its shape when the entity is near it.
        if (level == null || movement.lengthSqr() == 0.0D) return movement;
        net.minecraft.world.phys.shapes.CollisionContext context = entity == null
                ? net.minecraft.world.phys.shapes.CollisionContext.empty() : net.minecraft.world.phys.shapes.CollisionContext.of(entity);
        double dy = clipAxis(level, context, box, 1, movement.y);
        box = box.move(0.0D, dy, 0.0D);
        boolean xFirst = Math.abs(movement.x) >= Math.abs(movement.z);
        double dx, dz;
        if (xFirst) {
            dx = clipAxis(level, context, box, 0, movement.x); box = box.move(dx, 0.0D, 0.0D);
            dz = clipAxis(level, context, box, 2, movement.z);
        } else {
            dz = clipAxis(level, context, box, 2, movement.z); box = box.move(0.0D, 0.0D, dz);
            dx = clipAxis(level, context, box, 0, movement.x);
        }
        return new Vec3(dx, dy, dz);
    }

    private static double clipAxis(Level level, net.minecraft.world.phys.shapes.CollisionContext context, AABB box, int axis, double delta) {
        if (delta == 0.0D) return 0.0D;
        double[] min = {box.minX, box.minY, box.minZ};
        double[] max = {box.maxX, box.maxY, box.maxZ};
        double[] lo = min.clone(), hi = max.clone();
        if (delta > 0) hi[axis] += delta; else lo[axis] += delta;
        int x0 = (int) Math.floor(lo[0]), y0 = (int) Math.floor(lo[1]), z0 = (int) Math.floor(lo[2]);
        int x1 = (int) Math.floor(hi[0] - 1.0E-7D), y1 = (int) Math.floor(hi[1] - 1.0E-7D), z1 = (int) Math.floor(hi[2] - 1.0E-7D);
        // Minecraft has no such cutoff: here a sweep over more than 32768 block cells is returned
        // unclipped.
        if ((long) (x1 - x0 + 1) * (y1 - y0 + 1) * (z1 - z0 + 1) > 32768L) return delta;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int x = x0; x <= x1; x++) for (int y = y0; y <= y1; y++) for (int z = z0; z <= z1; z++) {
            pos.set(x, y, z);
            net.minecraft.world.level.block.state.BlockState state = level.getBlockState(pos);
            if (state.isAir()) continue;
            for (AABB part : state.getCollisionShape(level, pos, context).toAabbs()) {
                double[] cmin = {x + part.minX, y + part.minY, z + part.minZ}, cmax = {x + part.maxX, y + part.maxY, z + part.maxZ};
                boolean overlaps = true;
                for (int a = 0; a < 3; a++) if (a != axis && (cmax[a] <= min[a] + 1.0E-7D || cmin[a] >= max[a] - 1.0E-7D)) overlaps = false;
                if (!overlaps) continue;
                if (delta > 0 && cmin[axis] >= max[axis] - 1.0E-7D) delta = Math.min(delta, cmin[axis] - max[axis]);
                else if (delta < 0 && cmax[axis] <= min[axis] + 1.0E-7D) delta = Math.max(delta, cmax[axis] - min[axis]);
            }
        }
        return delta;
    }

    // ---- state and flags ----
    public boolean isAlive() { return !isRemoved(); }
    public boolean isRemoved() { return removalReason != null; }
    public RemovalReason getRemovalReason() { return removalReason; }
    public void remove(RemovalReason reason) { setRemoved(reason); }
    public final void discard() { remove(RemovalReason.DISCARDED); }
    public void kill() { remove(RemovalReason.KILLED); }
    public void onRemovedFromLevel() {}
    public void onAddedToLevel() {}
    public final void unsetRemoved() { removalReason = null; }

    /** Marks the entity removed; the level drops removed entities from its store. */
    public void setRemoved(RemovalReason reason) {
        if (removalReason == null) removalReason = reason;
        if (reason.shouldDestroy()) stopRiding();
        getPassengers().forEach(Entity::stopRiding);
    }

    public boolean isInvulnerable() { return invulnerable; }
    public void setInvulnerable(boolean invulnerable) { this.invulnerable = invulnerable; }
    public boolean isInvulnerableTo(DamageSource source) {
        return isRemoved() || invulnerable && !source.inVanillaTag("bypasses_invulnerability") && !source.isCreativePlayer()
                || source.inVanillaTag("is_fire") && fireImmune();
    }
    /**
     * Minecraft calls markHurt, setting hurtMarked, when the source is not blocked; this stub
     * never touches hurtMarked and, like Minecraft's base entity, returns false.
     */
    public boolean hurt(DamageSource source, float amount) { return !isInvulnerableTo(source) && false; }
    public boolean isSilent() { return silent; }
    public void setSilent(boolean silent) { this.silent = silent; }
    public boolean isInvisible() { return invisible; }
    public void setInvisible(boolean invisible) { this.invisible = invisible; }
    public boolean isInvisibleTo(Player player) {
        if (player.isSpectator()) return false;
        // Minecraft lets a player see invisible teammates when the team allows seeing friendly
        // invisibles; this stub skips that rule.
        return isInvisible();
    }
    public boolean isCurrentlyGlowing() { return glowingTag; }
    public boolean isShiftKeyDown() { return shiftKeyDown; }
    public void setShiftKeyDown(boolean down) { this.shiftKeyDown = down; }
    public boolean isDescending() { return isShiftKeyDown(); }
    public boolean isCrouching() { return hasPose(Pose.CROUCHING); }
    public boolean isSprinting() { return sprinting; }
    public void setSprinting(boolean sprinting) { this.sprinting = sprinting; }
    public boolean isSwimming() { return swimming; }
    public void setSwimming(boolean swimming) { this.swimming = swimming; }
    protected void setSharedFlagFallFlying(boolean flying) { this.fallFlying = flying; }
    public Pose getPose() { return pose; }
    public void setPose(Pose pose) {
        if (this.pose == pose) return;
        this.pose = pose;
        refreshDimensions();
    }
    public boolean hasPose(Pose pose) { return this.pose == pose; }

    // ---- fluids ----
    public boolean isInWater() { return wasTouchingWater; }
    /**
     * Rain and bubble columns are not looked at here, unlike Minecraft; all three answer only for
     * water.
     */
    public boolean isInWaterOrBubble() { return isInWater(); }
    public boolean isInWaterOrRain() { return isInWater(); }
    public boolean isInWaterRainOrBubble() { return isInWater(); }
    public boolean isUnderWater() { return wasEyeInWater; }
    /** Sprinting with the eyes under water starts a swim; it lasts while sprinting in water. */
    public void updateSwimming() {
        if (isSwimming()) setSwimming(isSprinting() && isInWater() && !isPassenger());
        else setSwimming(isSprinting() && isUnderWater() && !isPassenger() && level().getFluidState(blockPosition()).is(net.minecraft.tags.FluidTags.WATER));
    }
    public boolean isInLava() {
        // Only the block at the feet counts here; Minecraft measures lava over the whole box and
        // reports false on the first tick.
        return level != null && level.getFluidState(blockPosition).is(net.minecraft.tags.FluidTags.LAVA);
    }
    public boolean isEyeInFluid(TagKey<Fluid> fluid) {
        BlockPos eye = BlockPos.containing(getX(), getEyeY(), getZ());
        return level != null && level.getFluidState(eye).is(fluid);
    }
    public boolean canBeRiddenUnderFluidType(net.neoforged.neoforge.fluids.FluidType type, Entity rider) { return true; }
    public boolean canDrownInFluidType(net.neoforged.neoforge.fluids.FluidType type) { return true; }

    /** Looks at the blocks at the feet and eyes for water. */
    protected void updateInWaterState() {
        if (level == null) return;
        // Minecraft measures water over the whole box, pushes the entity along the current and
        // plays a splash; here only the block at the feet is read.
        wasTouchingWater = level.getFluidState(blockPosition).is(net.minecraft.tags.FluidTags.WATER);
        wasEyeInWater = isEyeInFluid(net.minecraft.tags.FluidTags.WATER);
        if (wasTouchingWater) { fallDistance = 0.0F; clearFire(); }
    }

    public int getAirSupply() { return airSupply; }
    public void setAirSupply(int air) { this.airSupply = air; }
    public int getMaxAirSupply() { return 300; }

    // ---- fire ----
    public int getRemainingFireTicks() { return remainingFireTicks; }
    public void setRemainingFireTicks(int ticks) { this.remainingFireTicks = ticks; }
    public void igniteForSeconds(float seconds) { igniteForTicks(Math.round(seconds * 20.0F)); }
    public void igniteForTicks(int ticks) { if (remainingFireTicks < ticks) setRemainingFireTicks(ticks); }
    public void clearFire() { setRemainingFireTicks(0); }
    public boolean isOnFire() { return !fireImmune() && remainingFireTicks > 0; }
    public void lavaHurt() {
        if (!fireImmune()) {
            igniteForSeconds(15.0F);
            hurt(damageSources().lava(), 4.0F);
        }
    }

    // ---- tick ----
    public void tick() { baseTick(); }

    /**
     * No portal, powder-snow or frozen-tick handling is done here, unlike Minecraft's base tick.
     */
    public void baseTick() {
        walkDistO = walkDist;
        xRotO = getXRot();
        yRotO = getYRot();
        if (boardingCooldown > 0) boardingCooldown--;
        if (firstTick) refreshDimensions();
        updateInWaterState();
        updateSwimming();
        // Minecraft clears fire every tick on the client and halves fallDistance after lava
        // damage; this stub leaves both alone.
        if (level != null && !level.isClientSide()) {
            if (remainingFireTicks > 0) {
                if (fireImmune()) setRemainingFireTicks(Math.max(0, remainingFireTicks - 4));
                else {
                    if (remainingFireTicks % 20 == 0 && !isInLava()) hurt(damageSources().onFire(), 1.0F);
                    setRemainingFireTicks(remainingFireTicks - 1);
                }
            }
            if (isInLava()) lavaHurt();
            if (getY() < level.getMinBuildHeight() - 64) onBelowWorld();
        }
        firstTick = false;
    }

    protected void onBelowWorld() { discard(); }

    public void rideTick() {
        setDeltaMovement(Vec3.ZERO);
        tick();
        if (isPassenger()) getVehicle().positionRider(this);
    }

    public void checkDespawn() {}

    // ---- tags, persistent data ----
    public Set<String> getTags() { return tags; }
    public boolean addTag(String tag) { return tags.size() < 1024 && tags.add(tag); }
    public boolean removeTag(String tag) { return tags.remove(tag); }

    /** NeoForge: data that mods keep on the entity and that is saved with it. */
    public CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new CompoundTag();
        return persistentData;
    }

    // ---- passengers ----
    public List<Entity> getPassengers() { return List.copyOf(passengers); }
    public Entity getFirstPassenger() { return passengers.isEmpty() ? null : passengers.get(0); }
    public boolean hasPassenger(Entity entity) { return passengers.contains(entity); }
    public boolean hasPassenger(java.util.function.Predicate<Entity> test) { for (Entity e : passengers) if (test.test(e)) return true; return false; }
    public boolean isPassenger() { return vehicle != null; }
    public boolean isVehicle() { return !passengers.isEmpty(); }
    public Entity getVehicle() { return vehicle; }
    public LivingEntity getControllingPassenger() { return null; }
    public Entity getRootVehicle() { Entity e = this; while (e.isPassenger()) e = e.getVehicle(); return e; }
    public boolean isPassengerOfSameVehicle(Entity other) { return getRootVehicle() == other.getRootVehicle(); }
    public boolean hasIndirectPassenger(Entity entity) { for (Entity p : passengers) if (p == entity || p.hasIndirectPassenger(entity)) return true; return false; }

    public Iterable<Entity> getIndirectPassengers() {
        List<Entity> all = new ArrayList<>();
        for (Entity p : passengers) { all.add(p); for (Entity q : p.getIndirectPassengers()) all.add(q); }
        return all;
    }

    public Stream<Entity> getPassengersAndSelf() {
        List<Entity> all = new ArrayList<>();
        for (Entity e : getIndirectPassengers()) all.add(e);
        all.add(this);
        return all.stream();
    }

    public boolean startRiding(Entity vehicle) { return startRiding(vehicle, false); }

    public boolean startRiding(Entity vehicle, boolean force) {
        if (vehicle == this.vehicle || vehicle == this) return false;
        for (Entity e = vehicle; e.vehicle != null; e = e.vehicle) if (e.vehicle == this) return false;
        if (!force && (!canRide(vehicle) || !vehicle.canAddPassenger(this))) return false;
        if (net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.EntityMountEvent(this, vehicle, level, true)).isCanceled()) return false;
        if (isPassenger()) stopRiding();
        setPose(Pose.STANDING);
        this.vehicle = vehicle;
        vehicle.addPassenger(this);
        vehicle.positionRider(this);
        return true;
    }

    protected boolean canRide(Entity vehicle) { return !isShiftKeyDown() && boardingCooldown <= 0; }

    public void ejectPassengers() { for (Entity p : getPassengers()) p.stopRiding(); }

    public void removeVehicle() {
        if (vehicle != null) {
            Entity old = vehicle;
            vehicle = null;
            old.removePassenger(this);
        }
    }

    public void stopRiding() {
        if (vehicle != null && net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.EntityMountEvent(this, vehicle, level, false)).isCanceled()) return;
        removeVehicle();
    }
    protected void unRide() { ejectPassengers(); stopRiding(); }

    protected void addPassenger(Entity passenger) {
        if (passenger.getVehicle() != this) throw new IllegalStateException("Use x.startRiding(y), not y.addPassenger(x)");
        // Appended in order; on the server Minecraft puts a joining player first when the current
        // first passenger is not a player.
        passengers.add(passenger);
    }

    protected void removePassenger(Entity passenger) {
        if (passenger.getVehicle() == this) throw new IllegalStateException("Use x.stopRiding(y), not y.removePassenger(x)");
        passengers.remove(passenger);
        passenger.boardingCooldown = 60;
    }

    protected boolean canAddPassenger(Entity passenger) { return passengers.isEmpty(); }

    public void positionRider(Entity passenger) { positionRider(passenger, Entity::setPos); }

    protected void positionRider(Entity passenger, MoveFunction move) {
        if (!hasPassenger(passenger)) return;
        Vec3 at = getPassengerRidingPosition(passenger).subtract(passenger.getVehicleAttachmentPoint(this));
        move.accept(passenger, at.x, at.y, at.z);
    }

    public Vec3 getPassengerRidingPosition(Entity passenger) {
        return position().add(getPassengerAttachmentPoint(passenger, dimensions, 1.0F));
    }

    protected Vec3 getPassengerAttachmentPoint(Entity passenger, EntityDimensions dimensions, float partialTick) {
        // Always the top centre of the box; Minecraft reads the passenger attachment points of the
        // type, one per passenger index, turned by the yaw.
        return new Vec3(0.0D, dimensions.height(), 0.0D);
    }

    /**
     * Minecraft reads the type's vehicle attachment point; this stub uses zero.
     */
    public Vec3 getVehicleAttachmentPoint(Entity vehicle) { return Vec3.ZERO; }

    public Vec3 getDismountLocationForPassenger(LivingEntity passenger) { return new Vec3(getX(), getBoundingBox().maxY, getZ()); }

    @FunctionalInterface
    public interface MoveFunction {
        void accept(Entity entity, double x, double y, double z);
    }

    // ---- interaction ----
    public InteractionResult interact(Player player, InteractionHand hand) { return InteractionResult.PASS; }
    public InteractionResult interactAt(Player player, Vec3 point, InteractionHand hand) { return InteractionResult.PASS; }
    public boolean skipAttackInteraction(Entity attacker) { return false; }
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        // Does nothing; Minecraft refreshes the dimensions when the pose entry changes, and this
        // stub keeps the pose in a field instead.
        if (key == null) return;
    }
    public void onSyncedDataUpdated(List<SynchedEntityData.DataValue<?>> values) {}

    public void playSound(SoundEvent sound, float volume, float pitch) {
        if (!isSilent() && level != null) level.playSound(null, getX(), getY(), getZ(), sound, getSoundSource(), volume, pitch);
    }

    public void playSound(SoundEvent sound) { playSound(sound, 1.0F, 1.0F); }
    public SoundSource getSoundSource() { return SoundSource.NEUTRAL; }

    public ItemEntity spawnAtLocation(ItemLike item) { return spawnAtLocation(new ItemStack(item), 0.0F); }
    public ItemEntity spawnAtLocation(ItemLike item, int offsetY) { return spawnAtLocation(new ItemStack(item), offsetY); }
    public ItemEntity spawnAtLocation(ItemStack stack) { return spawnAtLocation(stack, 0.0F); }

    public ItemEntity spawnAtLocation(ItemStack stack, float offsetY) {
        if (stack.isEmpty() || level == null || level.isClientSide()) return null;
        ItemEntity item = new ItemEntity(level, getX(), getY() + offsetY, getZ(), stack);
        item.setDefaultPickUpDelay();
        if (captureDrops != null) captureDrops.add(item);
        else level.addFreshEntity(item);
        return item;
    }

    private java.util.Collection<ItemEntity> captureDrops;

    /** NeoForge: while set, spawnAtLocation collects drops here instead of adding them to the level. */
    public java.util.Collection<ItemEntity> captureDrops() { return captureDrops; }
    public java.util.Collection<ItemEntity> captureDrops(java.util.Collection<ItemEntity> value) {
        java.util.Collection<ItemEntity> old = captureDrops;
        captureDrops = value;
        return old;
    }


    // ---- saving ----
    public final String getEncodeId() {
        ResourceLocation key = EntityType.getKey(type);
        return type.canSerialize() && key != null ? key.toString() : null;
    }

    public boolean saveAsPassenger(CompoundTag tag) {
        if (removalReason != null && !removalReason.shouldSave()) return false;
        String id = getEncodeId();
        if (id == null) return false;
        tag.putString("id", id);
        saveWithoutId(tag);
        return true;
    }

    public boolean save(CompoundTag tag) { return isPassenger() ? false : saveAsPassenger(tag); }

    public CompoundTag saveWithoutId(CompoundTag tag) {
        tag.put("Pos", doubles(getX(), getY(), getZ()));
        Vec3 m = getDeltaMovement();
        tag.put("Motion", doubles(m.x, m.y, m.z));
        ListTag rot = new ListTag();
        rot.add(FloatTag.valueOf(getYRot()));
        rot.add(FloatTag.valueOf(getXRot()));
        tag.put("Rotation", rot);
        tag.putFloat("FallDistance", fallDistance);
        tag.putShort("Fire", (short) remainingFireTicks);
        tag.putShort("Air", (short) getAirSupply());
        tag.putBoolean("OnGround", onGround());
        tag.putBoolean("Invulnerable", invulnerable);
        tag.putUUID("UUID", getUUID());
        // Saved as plain text, and load rebuilds a literal, so styling and translation keys are
        // lost; Minecraft stores the component as JSON.
        if (customName != null) tag.putString("CustomName", customName.getString());
        if (customNameVisible) tag.putBoolean("CustomNameVisible", true);
        if (silent) tag.putBoolean("Silent", true);
        if (noGravity) tag.putBoolean("NoGravity", true);
        if (glowingTag) tag.putBoolean("Glowing", true);
        if (ticksFrozen > 0) tag.putInt("TicksFrozen", ticksFrozen);
        if (!tags.isEmpty()) {
            ListTag list = new ListTag();
            for (String t : tags) list.add(StringTag.valueOf(t));
            tag.put("Tags", list);
        }
        if (persistentData != null) tag.put("NeoForgeData", persistentData.copy());
        addAdditionalSaveData(tag);
        if (isVehicle()) {
            ListTag list = new ListTag();
            for (Entity p : passengers) {
                CompoundTag pt = new CompoundTag();
                if (p.saveAsPassenger(pt)) list.add(pt);
            }
            if (!list.isEmpty()) tag.put("Passengers", list);
        }
        return tag;
    }


    public void load(CompoundTag tag) {
        ListTag pos = tag.getList("Pos", Tag.TAG_DOUBLE);
        ListTag motion = tag.getList("Motion", Tag.TAG_DOUBLE);
        ListTag rot = tag.getList("Rotation", Tag.TAG_FLOAT);
        // Minecraft zeroes any motion component above 10 in size and throws on a non-finite
        // position or rotation; this stub takes the values as they are.
        if (motion.size() == 3) setDeltaMovement(motion.getDouble(0), motion.getDouble(1), motion.getDouble(2));
        if (pos.size() == 3) {
            setPosRaw(pos.getDouble(0), pos.getDouble(1), pos.getDouble(2));
            xo = xOld = getX(); yo = yOld = getY(); zo = zOld = getZ();
        }
        if (rot.size() == 2) {
            setYRot(rot.getFloat(0)); setXRot(rot.getFloat(1));
            yRotO = getYRot(); xRotO = getXRot();
            setYHeadRot(getYRot()); setYBodyRot(getYRot());
        }
        fallDistance = tag.getFloat("FallDistance");
        remainingFireTicks = tag.getShort("Fire");
        if (tag.contains("Air")) setAirSupply(tag.getShort("Air"));
        onGround = tag.getBoolean("OnGround");
        invulnerable = tag.getBoolean("Invulnerable");
        if (tag.hasUUID("UUID")) setUUID(tag.getUUID("UUID"));
        if (tag.contains("CustomName", Tag.TAG_STRING)) {
            customName = Component.literal(tag.getString("CustomName"));
        }
        customNameVisible = tag.getBoolean("CustomNameVisible");
        silent = tag.getBoolean("Silent");
        noGravity = tag.getBoolean("NoGravity");
        glowingTag = tag.getBoolean("Glowing");
        ticksFrozen = tag.getInt("TicksFrozen");
        if (tag.contains("Tags", Tag.TAG_LIST)) {
            tags.clear();
            ListTag list = tag.getList("Tags", Tag.TAG_STRING);
            for (int i = 0; i < list.size(); i++) tags.add(list.getString(i));
        }
        if (tag.contains("NeoForgeData", Tag.TAG_COMPOUND)) persistentData = tag.getCompound("NeoForgeData").copy();
        readAdditionalSaveData(tag);
        setBoundingBox(makeBoundingBox());
    }

    protected static ListTag doubles(double... values) {
        ListTag list = new ListTag();
        for (double v : values) list.add(DoubleTag.valueOf(v));
        return list;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "['" + getName().getString() + "'/" + id + ", x=" + String.format(java.util.Locale.ROOT, "%.2f", getX())
                + ", y=" + String.format(java.util.Locale.ROOT, "%.2f", getY()) + ", z=" + String.format(java.util.Locale.ROOT, "%.2f", getZ()) + "]";
    }

    public enum RemovalReason {
        KILLED(true, false),
        DISCARDED(true, false),
        UNLOADED_TO_CHUNK(false, true),
        UNLOADED_WITH_PLAYER(false, false),
        CHANGED_DIMENSION(false, false);

        private final boolean destroy;
        private final boolean save;

        RemovalReason(boolean destroy, boolean save) { this.destroy = destroy; this.save = save; }

        public boolean shouldDestroy() { return destroy; }
        public boolean shouldSave() { return save; }
    }
}
