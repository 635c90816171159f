/*
 * Picks bite-sweep targets in a capsule along the player's aim. visibleTargets sizes reach and
 * width from Leviathan moisture, collects eligible living entities that score finitely, sorts them
 * by score, and keeps only those in line of sight. score rejects boxes behind the eye, past reach
 * or too far off the aim line, and otherwise ranks mainly by lateral offset, then by distance from
 * the eye. Caps on candidates and sight checks bound the work per call.
 */
package com.cyrivan.game.water.form;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

final class WaterGoliathSweep {
    /**
     * At most 48 entities are gathered, and only the 16 best-scoring ones get a line-of-sight
     * check.
     */
    private static final int MAX_CANDIDATES = 48;
    private static final int MAX_SIGHT_CHECKS = 16;
    static final int MAX_HITS = 5;
    static final float SIDE_DAMAGE = 0.5F;

    private WaterGoliathSweep() {
    }

    static List<LivingEntity> visibleTargets(ServerPlayer player, double regularReach,
            Predicate<LivingEntity> eligible) {
        float moisture = WaterFormLogic.getLeviathanMoisture(player);
        // Example: regular reach 3.0 and moisture 1.0 give reach 5.5 and width 2.25, or 2.75 for a
        // Leviathan god.
        double reach = regularReach + 1.0D + 1.5D * moisture;
        double width = 1.0D + 1.25D * moisture
                + (WaterFormLogic.isLeviathanGod(player) ? 0.5D : 0.0D);
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle();
        // An axis-aligned box around the aim segment, inflated by width, prefilters the entity
        // query before exact scoring.
        AABB search = new AABB(eye, eye.add(look.scale(reach))).inflate(width);
        ArrayList<LivingEntity> nearby = new ArrayList<>();
        player.serverLevel().getEntities(EntityTypeTest.forClass(LivingEntity.class), search,
                target -> eligible.test(target)
                        && Double.isFinite(score(
                        eye, look, reach, width, target.getBoundingBox()
                )), nearby, MAX_CANDIDATES);
        ArrayList<ScoredTarget> candidates = new ArrayList<>(nearby.size());
        for (LivingEntity target : nearby) {
            candidates.add(new ScoredTarget(target, score(
                    eye, look, reach, width, target.getBoundingBox()
            )));
        }
        // Ties on score fall back to entity id, so the order is the same on every call.
        candidates.sort(Comparator
                .comparingDouble(ScoredTarget::score)
                .thenComparingInt(hit -> hit.target().getId()));

        ArrayList<LivingEntity> visible = new ArrayList<>();
        for (int i = 0; i < Math.min(candidates.size(), MAX_SIGHT_CHECKS); i++) {
            LivingEntity target = candidates.get(i).target();
            if (player.hasLineOfSight(target)) {
                visible.add(target);
            }
        }
        return visible;
    }

    static double score(Vec3 eye, Vec3 look, double reach, double width, AABB box) {
        // Projection of the box center onto the unit look vector, giving the distance along the
        // aim.
        double along = box.getCenter().subtract(eye).dot(look);
        // Half the box's extent along the aim, so a box straddling the eye or the reach end still
        // counts.
        double depth = 0.5D * (Math.abs(look.x) * box.getXsize()
                + Math.abs(look.y) * box.getYsize()
                + Math.abs(look.z) * box.getZsize());
        if (along + depth < 0.0D || along - depth > reach) {
            return Double.POSITIVE_INFINITY;
        }

        // Squared distance from the box to the nearest aim point, with that point clamped to [0,
        // reach].
        double lateral = box.distanceToSqr(eye.add(look.scale(Math.clamp(along, 0.0D, reach))));
        if (lateral > width * width) {
            return Double.POSITIVE_INFINITY;
        }
        // Weighting lateral by reach² makes it dominate; for a target on the aim line (lateral 0),
        // the score is just its squared distance from the eye, so nearer on-axis targets come
        // first.
        return lateral * reach * reach + box.distanceToSqr(eye);
    }

    private record ScoredTarget(LivingEntity target, double score) {
    }
}
