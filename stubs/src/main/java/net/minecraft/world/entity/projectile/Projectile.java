// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.world.entity.projectile;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.TraceableEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * A projectile: it has an owner and is shot along a direction. Each server tick it flies plainly
 * along its motion (gravity pulls it down), and the first block or entity on the segment is hit.
 */
public abstract class Projectile extends Entity implements TraceableEntity {
    private Entity owner;

    protected Projectile(EntityType<? extends Projectile> type, Level level) {
        super(type, level);
    }

    public void setOwner(Entity owner) { this.owner = owner; }

    @Override
    public Entity getOwner() { return this.owner; }

    /** Sets the motion along (x, y, z) at the given speed, spread by a little randomness. */
    public void shoot(double x, double y, double z, float velocity, float inaccuracy) {
        Vec3 direction = new Vec3(x, y, z).normalize().add(
                this.getRandom().nextGaussian() * 0.0075D * inaccuracy,
                this.getRandom().nextGaussian() * 0.0075D * inaccuracy,
                this.getRandom().nextGaussian() * 0.0075D * inaccuracy).scale(velocity);
        this.setDeltaMovement(direction);
        double horizontal = direction.horizontalDistance();
        this.setYRot((float) (Math.atan2(direction.x, direction.z) * (180.0D / Math.PI)));
        this.setXRot((float) (Math.atan2(direction.y, horizontal) * (180.0D / Math.PI)));
    }

    @Override
    public void tick() {
        super.tick();
        Vec3 motion = this.getDeltaMovement();
        if (motion.lengthSqr() == 0.0D) return;
        Vec3 start = this.position();
        Vec3 end = start.add(motion);
        if (!this.level().isClientSide()) {
            HitResult hit = this.level().clip(new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
            if (hit.getType() != HitResult.Type.MISS) end = hit.getLocation();
            EntityHitResult entityHit = ProjectileUtil.getEntityHitResult(this, start, end,
                    this.getBoundingBox().expandTowards(motion).inflate(1.0D), this::canHitEntity, Double.MAX_VALUE);
            if (entityHit != null) hit = entityHit;
            if (hit.getType() != HitResult.Type.MISS) {
                this.setPos(hit.getLocation());
                this.onHit(hit);
                if (this.isRemoved()) return;
            }
        }
        this.setPos(end);
        if (!this.isNoGravity()) this.setDeltaMovement(this.getDeltaMovement().add(0.0D, -this.getDefaultGravity(), 0.0D));
    }

    protected boolean canHitEntity(Entity target) {
        return target != this && target != this.owner && target.isAlive() && !target.isSpectator();
    }

    protected void onHit(HitResult hit) {
        if (hit instanceof EntityHitResult entityHit) this.onHitEntity(entityHit);
        else if (hit instanceof BlockHitResult blockHit) this.onHitBlock(blockHit);
    }

    protected void onHitEntity(EntityHitResult hit) {
    }

    protected void onHitBlock(BlockHitResult hit) {
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    /**
     * This stub reads and saves nothing, so the owner is lost on reload, whereas the game stores
     * the owner's UUID in the saved data.
     */
    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }
}
