/*
 * Makes every player a possible leviathan host. It adds three synched values (moisture, a carrier
 * UUID and a goliath flag) and builds leviathan part entities at construction. Each tick it drives
 * moisture interpolation, goliath upkeep, multipart posing and riding logic. Riding hooks switch
 * to WaterLeviathanRidingLogic while WaterFormLogic reports a leviathan and fall back to vanilla
 * otherwise. Part ids are derived from the player's id and must follow it; EntityMixin's setId
 * hook keeps them in step through cyrivan$assignLeviathanPartIds.
 */
package com.cyrivan.mixin;

import com.cyrivan.game.water.form.LeviathanCapturedPlayer;
import com.cyrivan.game.water.form.LeviathanMultipartPlayer;
import com.cyrivan.game.water.form.WaterFormLogic;
import com.cyrivan.game.water.form.WaterGoliathLogic;
import com.cyrivan.game.water.form.WaterLeviathanMultipartLayout;
import com.cyrivan.game.water.form.WaterLeviathanMultipartState;
import com.cyrivan.game.water.form.WaterLeviathanProceduralPose;
import com.cyrivan.game.water.form.WaterLeviathanRidingLogic;
import com.cyrivan.world.entity.water.LeviathanPlayerPart;

import java.util.UUID;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForgeMod;
import net.neoforged.neoforge.entity.PartEntity;
import net.neoforged.neoforge.fluids.FluidType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Player.class)
public abstract class PlayerMixin extends LivingEntity implements LeviathanMultipartPlayer, LeviathanCapturedPlayer {
    /**
     * Registered against Player.class so the keys live in the player's synched-data table; each
     * gets its default in defineSynchedData below.
     */
    @Unique
    private static final EntityDataAccessor<Float> cyrivan$leviathanMoisture = SynchedEntityData.defineId(Player.class, EntityDataSerializers.FLOAT);
    @Unique
    private static final EntityDataAccessor<java.util.Optional<UUID>> cyrivan$leviathanCarrier = SynchedEntityData.defineId(Player.class, EntityDataSerializers.OPTIONAL_UUID);
    @Unique
    private static final EntityDataAccessor<Boolean> cyrivan$goliath = SynchedEntityData.defineId(Player.class, EntityDataSerializers.BOOLEAN);
    /**
     * Server-side value; clients only learn whether it is positive, through the goliath flag set
     * in cyrivan$setGoliathPaidUntil.
     */
    @Unique
    private long cyrivan$goliathPaidUntil;
    @Unique
    private boolean cyrivan$previousGoliath;
    /**
     * Moisture at the previous and current tick, kept locally for per-frame interpolation; both
     * start at the synched default of 1.
     */
    @Unique
    private float cyrivan$previousMoisture = 1.0F;
    @Unique
    private float cyrivan$currentMoisture = 1.0F;
    /**
     * Filled by the constructor hook and never replaced; null only before that hook runs.
     */
    @Unique
    private LeviathanPlayerPart[] cyrivan$leviathanParts;
    /**
     * Exists only while the player is a leviathan, plus the tick in which the form ends; while
     * null, pose and saddle queries return null.
     */
    @Unique
    private WaterLeviathanMultipartState cyrivan$leviathanMultipartState;

    protected PlayerMixin(EntityType<? extends LivingEntity> entityType, Level level) { super(entityType, level); }

    @Inject(method = "defineSynchedData", at = @At("TAIL"))
    private void cyrivan$defineLeviathanMoisture(SynchedEntityData.Builder builder, CallbackInfo ci) {
        // Defaults: fully moist, no carrier, not a goliath.
        builder.define(cyrivan$leviathanMoisture, 1.0F);
        builder.define(cyrivan$leviathanCarrier, java.util.Optional.empty());
        builder.define(cyrivan$goliath, false);
    }

    @Inject(method = "<init>", at = @At("RETURN"))
    private void cyrivan$createLeviathanParts(Level level, net.minecraft.core.BlockPos pos, float yRot,
                                               com.mojang.authlib.GameProfile gameProfile, CallbackInfo ci) {
        Player self = (Player) (Object) this;
        // One part per layout spec, numbered right after the player: with player id 40 and three
        // specs the parts take 41, 42 and 43; each starts deactivated.
        var specs = WaterLeviathanMultipartLayout.parts();
        cyrivan$leviathanParts = new LeviathanPlayerPart[specs.size()];
        for (int i = 0; i < specs.size(); i++) {
            LeviathanPlayerPart part = new LeviathanPlayerPart(self, specs.get(i).name());
            part.setId(getId() + i + 1);
            part.deactivate();
            cyrivan$leviathanParts[i] = part;
        }
    }

    @Inject(method = "tick", at = @At("TAIL"))
    private void cyrivan$positionLeviathanParts(CallbackInfo ci) {
        // Moisture is shifted first so the interpolation window covers exactly this tick's change.
        cyrivan$previousMoisture = cyrivan$currentMoisture;
        cyrivan$currentMoisture = cyrivan$leviathanMoisture();
        Player self = (Player) (Object) this;
        boolean leviathan = WaterFormLogic.isLeviathan(self);
        // Goliath upkeep runs only on the server and may change the flag, so the flag is read
        // again below.
        if (cyrivan$isGoliath() && self instanceof ServerPlayer goliath) WaterGoliathLogic.tick(goliath, leviathan);
        boolean goliath = cyrivan$isGoliath();
        // Leviathans recompute their dimensions when moisture changed since last tick, or on the
        // client when the goliath flag flipped.
        if (leviathan && (cyrivan$currentMoisture != cyrivan$previousMoisture
                || level().isClientSide && goliath != cyrivan$previousGoliath)) refreshDimensions();
        cyrivan$previousGoliath = goliath;
        // The state is created lazily on entering leviathan form, still ticked on the tick the
        // form ends, then discarded.
        if (leviathan && cyrivan$leviathanMultipartState == null) {
            cyrivan$leviathanMultipartState = new WaterLeviathanMultipartState();
        }
        if (cyrivan$leviathanMultipartState != null) {
            cyrivan$leviathanMultipartState.tick(self, cyrivan$leviathanParts);
            if (!leviathan) cyrivan$leviathanMultipartState = null;
        }
        // Riding upkeep runs for every server player, whether or not they are a leviathan.
        if ((Object) this instanceof ServerPlayer riderSelf) {
            com.cyrivan.game.water.form.WaterLeviathanRidingLogic.tick(riderSelf);
        }
    }

    @Override
    public Vec3 cyrivan$leviathanSaddleOffset() { return cyrivan$leviathanMultipartState == null ? null : cyrivan$leviathanMultipartState.saddleOffset(); }

    @Override
    public WaterLeviathanProceduralPose cyrivan$leviathanPose() { return cyrivan$leviathanMultipartState == null ? null : cyrivan$leviathanMultipartState.pose(); }

    @Override
    public float cyrivan$leviathanMoisture() { return entityData.get(cyrivan$leviathanMoisture); }

    @Override
    public float cyrivan$leviathanMoisture(float partialTick) {
        // Partial tick is clamped to 0..1 before lerping; e.g. previous 0.4, current 0.8 and
        // partial 0.5 give 0.6.
        return net.minecraft.util.Mth.lerp(net.minecraft.util.Mth.clamp(partialTick, 0.0F, 1.0F), cyrivan$previousMoisture, cyrivan$currentMoisture);
    }

    @Override
    public void cyrivan$setLeviathanMoisture(float moisture) { entityData.set(cyrivan$leviathanMoisture, moisture); }

    @Override
    public boolean cyrivan$isGoliath() { return entityData.get(cyrivan$goliath); }

    @Override
    public long cyrivan$goliathPaidUntil() { return cyrivan$goliathPaidUntil; }

    @Override
    public void cyrivan$setGoliathPaidUntil(long until) {
        cyrivan$goliathPaidUntil = until;
        // Any positive time sets the goliath flag; zero or a negative value clears it.
        entityData.set(cyrivan$goliath, until > 0L);
    }

    @Override
    public UUID cyrivan$leviathanCarrier() { return entityData.get(cyrivan$leviathanCarrier).orElse(null); }

    /**
     * A null carrier is stored as an empty Optional and read back as null.
     */
    @Override
    public void cyrivan$setLeviathanCarrier(UUID carrier) { entityData.set(cyrivan$leviathanCarrier, java.util.Optional.ofNullable(carrier)); }

    @Override
    protected void addPassenger(Entity passenger) {
        // The riding helper is told after vanilla has updated the passenger list, both on boarding
        // and on leaving.
        super.addPassenger(passenger);
        com.cyrivan.game.water.form.WaterLeviathanRidingLogic.syncHostPassengers((Player) (Object) this, passenger);
    }

    @Override
    protected void removePassenger(Entity passenger) {
        super.removePassenger(passenger);
        com.cyrivan.game.water.form.WaterLeviathanRidingLogic.syncHostPassengers((Player) (Object) this, passenger);
    }

    @Override
    public boolean isMultipartEntity() {
        // Returned for every player, not only leviathans, so the engine always consults getParts.
        return true;
    }

    @Override
    protected boolean canAddPassenger(Entity passenger) {
        Player self = (Player) (Object) this;
        // Boarding rules come from the leviathan riding logic only while in leviathan form.
        return WaterFormLogic.isLeviathan(self)
                ? WaterLeviathanRidingLogic.canBoard(self, passenger)
                : super.canAddPassenger(passenger);
    }

    @Override
    public Vec3 getPassengerRidingPosition(Entity passenger) {
        Player self = (Player) (Object) this;
        return WaterFormLogic.isLeviathan(self)
                ? WaterLeviathanRidingLogic.seat(self)
                : super.getPassengerRidingPosition(passenger);
    }

    @Override
    public Vec3 getDismountLocationForPassenger(LivingEntity passenger) {
        Player self = (Player) (Object) this;
        // Vanilla placement is used only when the host is not a leviathan and the passenger's
        // persistent mount tag is missing or names another entity; a passenger tagged to this
        // player still gets the leviathan dismount after the form ends.
        return !WaterFormLogic.isLeviathan(self) && (!passenger.getPersistentData().hasUUID("cyrivan_leviathan_mount")
                || !passenger.getPersistentData().getUUID("cyrivan_leviathan_mount").equals(getUUID()))
                ? super.getDismountLocationForPassenger(passenger)
                : WaterLeviathanRidingLogic.dismount(self, passenger);
    }

    @Override
    public boolean canBeRiddenUnderFluidType(FluidType type, Entity rider) {
        // A leviathan can be ridden under water whatever the fluid's own rule says; every other
        // case defers to the fluid type.
        return WaterFormLogic.isLeviathan((Player) (Object) this) && type == NeoForgeMod.WATER_TYPE.value() || type.canRideVehicleUnder((Player) (Object) this, rider);
    }

    @Override
    public PartEntity<?>[] getParts() {
        // Returns an empty array before the parts exist, so callers never receive null.
        return cyrivan$leviathanParts == null ? new PartEntity<?>[0] : cyrivan$leviathanParts;
    }

    @Override
    public void cyrivan$assignLeviathanPartIds(int carrierId) {
        // Does nothing before the parts are built; otherwise it reapplies the carrierId + i + 1
        // numbering used at construction.
        if (cyrivan$leviathanParts == null) return;
        for (int i = 0; i < cyrivan$leviathanParts.length; i++) {
            cyrivan$leviathanParts[i].setId(carrierId + i + 1);
        }
    }
}
