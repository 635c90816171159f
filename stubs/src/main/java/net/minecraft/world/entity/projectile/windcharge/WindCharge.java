// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.world.entity.projectile.windcharge;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.ExplosionDamageCalculator;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** A player's wind charge: a small explosion that only pushes. */
public class WindCharge extends AbstractWindCharge {
    private static final ExplosionDamageCalculator PUSH_ONLY = new ExplosionDamageCalculator() {
        @Override
        public boolean shouldDamageEntity(Explosion explosion, Entity entity) { return false; }
    };

    public WindCharge(EntityType<? extends WindCharge> type, Level level) {
        super(type, level);
    }

    public WindCharge(Player player, Level level, double x, double y, double z) {
        this(EntityType.WIND_CHARGE, level);
        this.setOwner(player);
        this.setPos(x, y, z);
    }

    @Override
    protected void explode(Vec3 pos) {
        this.level().explode(this, null, PUSH_ONLY, pos, 1.2F, false, Level.ExplosionInteraction.NONE);
    }
}
