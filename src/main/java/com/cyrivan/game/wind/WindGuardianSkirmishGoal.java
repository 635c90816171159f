/*
 * Combat goal for a bound, unridden, awake guardian with aerial navigation. On each tick it keeps
 * gravity off and faces the target. Once routeAt is reached it picks a standoff point from
 * WindGuardianSkirmishPolicy, paths to it, and schedules the next re-route. attempt counts failed
 * or unreachable routes and rotates which candidates are tried next.
 */
package com.cyrivan.game.wind;

import com.cyrivan.data.CyriVanWorldData;
import com.cyrivan.game.GodTuning;
import com.cyrivan.game.world.GodConsecrationLogic;
import com.cyrivan.world.entity.wind.WindGuardianEntity;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Flies a guardian between standoff points around its target, preferring
 * collision-free points inside its leash that have a clear line of sight.
 */
public final class WindGuardianSkirmishGoal extends Goal {
    private final WindGuardianEntity guardian;
    private int routeAt;
    private int attempt;
    private Path route;

    public WindGuardianSkirmishGoal(WindGuardianEntity guardian) {
        this.guardian = guardian;
        setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        // canContinueToUse repeats these checks every tick, so mounting, dormancy or losing the
        // target ends the goal at once.
        return !guardian.isVehicle() && !guardian.isDormant()
            && guardian.hasAerialNavigation() && guardian.getTarget() != null
            && guardian.canAttack(guardian.getTarget());
    }

    @Override public boolean canContinueToUse() { return canUse(); }
    @Override public boolean requiresUpdateEveryTick() { return true; }

    @Override
    public void stop() {
        // Stops navigation only if it still follows this goal's path, so a route set elsewhere,
        // such as the route home, survives when the goal stops.
        if (guardian.getNavigation().getPath() == route)
            guardian.getNavigation().stop();
        route = null;
    }

    @Override
    public void tick() {
        LivingEntity target = guardian.getTarget();
        if (target == null || !(guardian.level() instanceof ServerLevel level))
            return;
        // Gravity is switched off on every tick while the goal runs, not only once when it starts.
        guardian.setNoGravity(true);
        guardian.resetFallDistance();
        guardian.getLookControl().setLookAt(target, 60.0F, 40.0F);
        if (guardian.tickCount < routeAt) return;
        Vec3 goal = position(level, target);
        Path path = goal == null ? null
            : guardian.getNavigation().createPath(BlockPos.containing(goal), 1);
        boolean moved = path != null
            && guardian.getNavigation().moveTo(path, 1.0);
        if (moved) route = guardian.getNavigation().getPath();
        // The delay is 20 ticks after a successful route and 40 after a failure, plus id mod 5.
        // For example, id 7 waits 22 or 42 ticks.
        routeAt = guardian.tickCount + (moved ? WindGuardianSkirmishPolicy.ROUTE_TICKS
            : WindGuardianSkirmishPolicy.FAILED_ROUTE_TICKS)
            + Math.floorMod(guardian.getId(), 5);
        // attempt returns to 0 only when the route both started and reaches its goal. Any other
        // outcome increments it and shifts the candidate quadrants.
        attempt = moved && path.canReach() ? 0 : attempt + 1;
    }

    private Vec3 position(ServerLevel level, LivingEntity target) {
        CyriVanWorldData.ConsecratedGroundNode node = GodConsecrationLogic.getConsecratedNodeForDefender(level,
            guardian);
        if (node == null) return null;
        // Candidates must lie within the node radius plus the defender range, measured from the
        // node's centre.
        double leash = node.radius() + GodTuning.consecratedGroundDefenderRange();
        Vec3 fallback = null;
        for (int index = 0; index < WindGuardianSkirmishPolicy.CANDIDATES; index++) {
            Vec3 point = WindGuardianSkirmishPolicy.candidate(guardian.position(),
                target.position(), guardian.getId(), attempt, index);
            if (point.distanceToSqr(Vec3.atCenterOf(node.center())) > leash * leash)
                continue;
            AABB bounds = guardian.getBoundingBox()
                .move(point.subtract(guardian.position()));
            // The chunk check covers the moved box together with the target up to its eye, so the
            // later sight clip only reads loaded chunks.
            BlockPos min = BlockPos.containing(Math.min(bounds.minX, target.getX()),
                Math.min(bounds.minY, target.getY()), Math.min(bounds.minZ, target.getZ()));
            BlockPos max = BlockPos.containing(Math.max(bounds.maxX, target.getX()),
                Math.max(bounds.maxY, target.getEyeY()), Math.max(bounds.maxZ, target.getZ()));
            if (level.isOutsideBuildHeight(BlockPos.containing(
                    bounds.minX, bounds.minY, bounds.minZ))
                || level.isOutsideBuildHeight(BlockPos.containing(
                    bounds.maxX, bounds.maxY, bounds.maxZ))
                || !level.hasChunksAt(min, max)
                || !level.noCollision(guardian, bounds)) continue;
            // The first collision-free point is kept as a fallback in case none of the candidates
            // can see the target.
            if (fallback == null) fallback = point;
            Vec3 eye = point.add(0.0, guardian.getEyeHeight(), 0.0);
            if (level.clip(new ClipContext(eye, target.getEyePosition(),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, guardian))
                    .getType() == HitResult.Type.MISS) return point;
        }
        return fallback;
    }
}
