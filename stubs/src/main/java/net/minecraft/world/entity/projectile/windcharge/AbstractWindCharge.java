// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.world.entity.projectile.windcharge;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.AbstractHurtingProjectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** A wind charge: bursts where it hits an entity, or a quarter block out from the face of a block it hits, then is gone. */
public abstract class AbstractWindCharge extends AbstractHurtingProjectile {
    protected AbstractWindCharge(EntityType<? extends AbstractWindCharge> type, Level level) {
        super(type, level);
    }

    protected abstract void explode(Vec3 pos);

    @Override
    protected void onHit(HitResult hit) {
        this.explode(hit instanceof BlockHitResult block ? hit.getLocation().relative(block.getDirection(), 0.25D) : hit.getLocation());
        this.discard();
    }
}
