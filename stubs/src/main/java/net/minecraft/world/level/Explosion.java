// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** An explosion: finds the blocks and entities in reach, then breaks and hurts them plainly. */
public class Explosion {
    private final Level level;
    private final Entity source;
    private final DamageSource damageSource;
    private final double x;
    private final double y;
    private final double z;
    private final float radius;
    private final boolean fire;
    private final BlockInteraction blockInteraction;
    private final ExplosionDamageCalculator calculator;
    private final List<BlockPos> toBlow = new ArrayList<>();
    private final Map<Player, Vec3> hitPlayers = new HashMap<>();

    public Explosion(Level level, Entity source, DamageSource damageSource, ExplosionDamageCalculator calculator, double x, double y, double z, float radius, boolean fire, BlockInteraction interaction) {
        this.calculator = calculator != null ? calculator : new ExplosionDamageCalculator();
        this.level = level; this.source = source; this.x = x; this.y = y; this.z = z; this.radius = radius; this.fire = fire;
        this.blockInteraction = interaction;
        this.damageSource = damageSource != null ? damageSource : level.damageSources().explosion(source, source instanceof net.minecraft.world.entity.projectile.Projectile p ? p.getOwner() : source);
    }
    public Explosion(Level level, Entity source, double x, double y, double z, float radius, boolean fire, BlockInteraction interaction) {
        this(level, source, null, null, x, y, z, radius, fire, interaction);
    }

    /** The share of rays from the explosion centre to the entity box that are not blocked. */
    public static float getSeenPercent(Vec3 center, Entity entity) {
        AABB box = entity.getBoundingBox();
        double sx = 1.0D / ((box.maxX - box.minX) * 2.0D + 1.0D), sy = 1.0D / ((box.maxY - box.minY) * 2.0D + 1.0D), sz = 1.0D / ((box.maxZ - box.minZ) * 2.0D + 1.0D);
        if (sx < 0 || sy < 0 || sz < 0) return 0.0F;
        int seen = 0, total = 0;
        // Samples start at the box's min corner; the real method centres its sample grid inside
        // the box.
        for (double a = 0; a <= 1; a += sx) for (double b = 0; b <= 1; b += sy) for (double c = 0; c <= 1; c += sz) {
            Vec3 point = new Vec3(box.minX + (box.maxX - box.minX) * a, box.minY + (box.maxY - box.minY) * b, box.minZ + (box.maxZ - box.minZ) * c);
            if (entity.level().clip(new ClipContext(point, center, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, entity)).getType() == HitResult.Type.MISS) seen++;
            total++;
        }
        return total == 0 ? 0.0F : (float) seen / total;
    }

    /** Collects the blocks within the radius that the blast would break. */
    public void explode() {
        if (blockInteraction == BlockInteraction.KEEP) return;
        int r = (int) Math.ceil(radius);
        BlockPos center = BlockPos.containing(x, y, z);
        for (BlockPos p : BlockPos.betweenClosed(center.offset(-r, -r, -r), center.offset(r, r, r))) {
            // The real explosion casts rays whose strength fades with distance, block resistance
            // and chance; here every non-air block in the sphere with resistance below twice the
            // radius is taken.
            if (p.distToCenterSqr(x, y, z) > (double) radius * radius) continue;
            BlockState state = level.getBlockState(p);
            if (state.isAir()) continue;
            float resistance = state.getExplosionResistance(level, p, this);
            if (resistance >= 0 && resistance < radius * 2.0F) toBlow.add(p.immutable());
        }
    }
    /** Hurts (as the calculator allows) and pushes the entities in reach, away from the centre toward a living one's eyes, then breaks the collected blocks. */
    public void finalizeExplosion(boolean spawnParticles) {
        // The real class hurts and pushes entities in explode, not here.
        double reach = radius * 2.0D;
        for (Entity e : level.getEntities(source, new AABB(x - reach, y - reach, z - reach, x + reach, y + reach, z + reach))) {
            if (e.ignoreExplosion(this)) continue;
            double dist = Math.sqrt(e.distanceToSqr(x, y, z)) / reach;
            if (dist > 1.0D) continue;
            double exposure = getSeenPercent(new Vec3(x, y, z), e);
            double impact = (1.0D - dist) * exposure;
            if (calculator.shouldDamageEntity(this, e)) e.hurt(damageSource, (float) ((impact * impact + impact) / 2.0D * 7.0D * reach + 1.0D));
            Vec3 push = new Vec3(e.getX(), e instanceof LivingEntity ? e.getEyeY() : e.getY(), e.getZ()).subtract(x, y, z).normalize().scale(impact * calculator.getKnockbackMultiplier(e));
            e.setDeltaMovement(e.getDeltaMovement().add(push));
            if (e instanceof Player p && !p.isSpectator()) hitPlayers.put(p, push);
        }
        for (BlockPos p : toBlow) {
            BlockState state = level.getBlockState(p);
            if (state.isAir()) continue;
            // DESTROY_WITH_DECAY drops nothing here, while the real one drops with a chance set by
            // the radius; TRIGGER_BLOCK breaks blocks here instead of only triggering them.
            if (blockInteraction != BlockInteraction.DESTROY_WITH_DECAY && level instanceof net.minecraft.server.level.ServerLevel) {
                net.minecraft.world.level.block.Block.dropResources(state, level, p);
            }
            level.setBlock(p, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), 3);
        }
        if (fire) {
            for (BlockPos p : toBlow) {
                if (level.random.nextInt(3) == 0 && level.getBlockState(p).isAir() && level.getBlockState(p.below()).isSolidRender(level, p.below())) {
                    level.setBlockAndUpdate(p, net.minecraft.world.level.block.BaseFireBlock.getState(level, p));
                }
            }
        }
    }
    public List<BlockPos> getToBlow() { return toBlow; }
    public Entity getDirectSourceEntity() { return source; }
    public Vec3 center() { return new Vec3(x, y, z); }
    public float radius() { return radius; }

    public enum BlockInteraction { KEEP, DESTROY, DESTROY_WITH_DECAY, TRIGGER_BLOCK }
}
