// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.world.entity.projectile;

import java.util.Optional;
import java.util.function.Predicate;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

/** Projectile helpers. */
public final class ProjectileUtil {
    private ProjectileUtil() {
    }

    /** The nearest entity in the box (passing the filter) whose bounding box the segment start→end crosses, within maxDistanceSqr of start. */
    public static EntityHitResult getEntityHitResult(Entity shooter, Vec3 start, Vec3 end, AABB box, Predicate<Entity> filter, double maxDistanceSqr) {
        double best = maxDistanceSqr;
        Entity hit = null;
        Vec3 hitPos = null;
        for (Entity entity : shooter.level().getEntities(shooter, box, filter)) {
            AABB bounds = entity.getBoundingBox();
            Optional<Vec3> clip = bounds.clip(start, end);
            if (bounds.contains(start)) {
                if (best >= 0.0D) {
                    hit = entity;
                    hitPos = clip.orElse(start);
                    best = 0.0D;
                }
            } else if (clip.isPresent()) {
                double d = start.distanceToSqr(clip.get());
                if (d < best || best == 0.0D && hit == null) {
                    hit = entity;
                    hitPos = clip.get();
                    best = d;
                }
            }
        }
        return hit == null ? null : new EntityHitResult(hit, hitPos);
    }
}
