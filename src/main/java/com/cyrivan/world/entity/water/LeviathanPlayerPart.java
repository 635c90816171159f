/*
 * Provides a player-owned hitbox entity that takes the size and position of a given box while
 * active and shrinks to zero size at the player's position while dormant. Callers pass a box to
 * place to activate or move it, and call deactivate to hide it. While active, clicks go to
 * WaterLeviathanRidingLogic with the parent player, and damage is passed on to that player. The
 * part keeps no synced or saved data and is never saved.
 */
package com.cyrivan.world.entity.water;

import com.cyrivan.game.water.form.WaterLeviathanRidingLogic;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.entity.PartEntity;

public final class LeviathanPlayerPart extends PartEntity<Player> {
    /**
     * Zero width and height, so a dormant part has no extent to click or hit.
     */
    private static final EntityDimensions DORMANT_SIZE = EntityDimensions.fixed(0.0F, 0.0F);
    private final String name;
    private EntityDimensions size = DORMANT_SIZE;
    private boolean active;

    public LeviathanPlayerPart(Player parent, String name) {
        super(parent);
        this.name = name;
        this.noPhysics = true;
    }

    public String partName() {
        return this.name;
    }

    public void place(AABB bounds) {
        boolean newlyActive = !this.active;
        this.active = true;
        // Keeps the previous position as the old coordinates so movement between placements can
        // interpolate; on first activation these are overwritten at the end, so the part does not
        // appear to slide from the player.
        this.xOld = this.getX();
        this.yOld = this.getY();
        this.zOld = this.getZ();
        // The footprint is square, so width takes the larger horizontal side: a box 3 wide, 1 tall
        // and 5 deep gives width 5, height 1.
        EntityDimensions nextSize = EntityDimensions.fixed((float) Math.max(bounds.getXsize(), bounds.getZsize()), (float) bounds.getYsize());
        if (!nextSize.equals(this.size)) {
            this.size = nextSize;
        }
        Vec3 center = bounds.getCenter();
        // The entity position is the bottom centre of the box; the exact box is then set directly
        // rather than rebuilt from the size.
        this.setPos(center.x, bounds.minY, center.z);
        this.setBoundingBox(bounds);
        if (newlyActive) {
            this.setOldPosAndRot();
        }
    }

    public void deactivate() {
        this.active = false;
        if (!DORMANT_SIZE.equals(this.size)) {
            this.size = DORMANT_SIZE;
            // Rebuilds the bounding box from the zero size so no old box remains.
            this.refreshDimensions();
        }
        Player parent = this.getParent();
        // Parks the dormant part on its owner with no motion.
        this.setPos(parent.getX(), parent.getY(), parent.getZ());
        this.setDeltaMovement(Vec3.ZERO);
        this.setOldPosAndRot();
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    public boolean isPickable() {
        // Only an active part with a living owner can be targeted.
        return this.active && this.getParent().isAlive();
    }

    @Override
    public InteractionResult interact(Player player, InteractionHand hand) {
        if (!this.active) {
            return InteractionResult.PASS;
        }
        return WaterLeviathanRidingLogic.interact(player, this.getParent(), hand);
    }

    @Override
    public InteractionResult interactAt(Player player, Vec3 point, InteractionHand hand) {
        return this.interact(player, hand);
    }

    @Override
    public Component getName() {
        return this.getParent().getName();
    }

    @Override
    public Component getDisplayName() {
        return this.getParent().getDisplayName();
    }

    // Forwards damage to the parent player, ignoring damage the parent caused itself.
    @Override
    public boolean hurt(DamageSource source, float amount) {
        Player parent = this.getParent();
        // A dormant part or a dead owner passes nothing on, and false tells the caller that no
        // damage landed.
        if (!this.active || !parent.isAlive() || source.getEntity() == parent || source.getDirectEntity() == parent) {
            return false;
        }
        return parent.hurt(source, amount);
    }

    @Override
    public boolean is(Entity entity) {
        // Treats the owner as the same entity, so checks made against the player also match this
        // part.
        return entity == this || entity == this.getParent();
    }

    @Override
    public ItemStack getPickResult() {
        return ItemStack.EMPTY;
    }

    @Override
    public EntityDimensions getDimensions(Pose pose) {
        return this.size;
    }

    @Override
    public boolean shouldBeSaved() {
        return false;
    }
}
