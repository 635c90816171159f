// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.world.entity.projectile;

import net.minecraft.core.Direction;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * A shulker bullet homing on its target: each tick it steers toward the target's middle (falling once
 * the target is gone); a hit deals 4 damage and levitation, and any hit ends it.
 */
public class ShulkerBullet extends Projectile {
    public ShulkerBullet(EntityType<? extends ShulkerBullet> type, Level level) {
        super(type, level);
    }

    private Entity finalTarget;

    public ShulkerBullet(Level level, LivingEntity shooter, Entity target, Direction.Axis axis) {
        this(EntityType.SHULKER_BULLET, level);
        this.setOwner(shooter);
        this.finalTarget = target;
        this.setPos(shooter.getX(), shooter.getY() + shooter.getBbHeight() * 0.5D, shooter.getZ());
    }

    public Entity getTarget() { return this.finalTarget; }

    private boolean hasTarget() { return this.finalTarget != null && this.finalTarget.isAlive(); }

    @Override
    public void tick() {
        if (this.hasTarget()) {
            Vec3 aim = this.finalTarget.getBoundingBox().getCenter().subtract(this.position()).normalize().scale(0.15D);
            this.setDeltaMovement(this.getDeltaMovement().add(aim.subtract(this.getDeltaMovement()).scale(0.2D)));
        }
        super.tick();
    }

    @Override
    protected double getDefaultGravity() { return this.hasTarget() ? 0.0D : 0.04D; }

    @Override
    protected void onHitEntity(EntityHitResult hit) {
        Entity owner = this.getOwner();
        if (hit.getEntity().hurt(this.damageSources().mobProjectile(this, owner instanceof LivingEntity living ? living : null), 4.0F)
                && hit.getEntity() instanceof LivingEntity target) {
            target.addEffect(new MobEffectInstance(MobEffects.LEVITATION, 200), owner != null ? owner : this);
        }
    }

    @Override
    protected void onHit(HitResult hit) {
        super.onHit(hit);
        this.discard();
    }
}
