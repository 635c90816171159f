// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.world.entity.projectile;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityTeleportEvent;

/**
 * A thrown ender pearl: where it hits, its player owner is teleported (after
 * EntityTeleportEvent.EnderPearl, which may cancel it) and takes the event's fall damage.
 */
public class ThrownEnderpearl extends ThrowableItemProjectile {
    public ThrownEnderpearl(EntityType<? extends ThrownEnderpearl> type, Level level) {
        super(type, level);
    }

    public ThrownEnderpearl(Level level, LivingEntity owner) {
        super(EntityType.ENDER_PEARL, owner, level);
    }

    @Override
    protected void onHit(HitResult hit) {
        super.onHit(hit);
        if (this.level().isClientSide() || this.isRemoved()) return;
        if (this.getOwner() instanceof ServerPlayer player && player.isAlive() && player.level() == this.level()) {
            EntityTeleportEvent.EnderPearl event = NeoForge.EVENT_BUS.post(
                    new EntityTeleportEvent.EnderPearl(player, this.getX(), this.getY(), this.getZ(), this, 5.0F, hit));
            if (!event.isCanceled()) {
                if (player.isPassenger()) player.stopRiding();
                player.teleportTo(event.getTargetX(), event.getTargetY(), event.getTargetZ());
                player.resetFallDistance();
                if (event.getAttackDamage() > 0.0F) player.hurt(this.damageSources().fall(), event.getAttackDamage());
            }
        }
        this.discard();
    }
}
