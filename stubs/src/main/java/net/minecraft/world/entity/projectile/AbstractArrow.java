// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;

/** An arrow-like projectile: it hurts what it hits by twice its speed, and stops in blocks. */
public abstract class AbstractArrow extends Projectile {
    protected AbstractArrow(EntityType<? extends AbstractArrow> type, Level level) {
        super(type, level);
    }

    @Override
    protected double getDefaultGravity() {
        return 0.05D;
    }

    @Override
    protected void onHitEntity(EntityHitResult hit) {
        Entity target = hit.getEntity();
        float damage = (float) Math.ceil(this.getDeltaMovement().length() * 2.0D);
        Entity owner = this.getOwner();
        if (target.hurt(this.damageSources().arrow(this, owner == null ? this : owner), damage)) this.discard();
        else this.setDeltaMovement(this.getDeltaMovement().scale(-0.1D));
    }

    @Override
    protected void onHitBlock(BlockHitResult hit) {
        this.setDeltaMovement(0.0D, 0.0D, 0.0D);
        this.setNoGravity(true);
    }
}
