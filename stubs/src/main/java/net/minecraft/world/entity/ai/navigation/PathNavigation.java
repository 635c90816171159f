// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.world.entity.ai.navigation;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

/**
 * Plain navigation: a path is the straight line of block cells from the mob to the nearest target
 * (no search); each tick the move control is aimed at the next node, and a node is passed once the
 * mob stands near it.
 */
public abstract class PathNavigation {
    protected final Mob mob;
    protected final Level level;
    protected Path path;
    protected double speedModifier;
    private boolean canFloat;
    private float maxVisitedNodesMultiplier = 1.0F;
    private BlockPos targetPos;

    public PathNavigation(Mob mob, Level level) {
        this.mob = mob;
        this.level = level;
    }

    /**
     * The multiplier is stored but never read in this stub; in Minecraft it scales how many nodes
     * the path search may visit.
     */
    public void setMaxVisitedNodesMultiplier(float multiplier) { this.maxVisitedNodesMultiplier = multiplier; }

    public boolean canFloat() { return this.canFloat; }

    public void setCanFloat(boolean canFloat) { this.canFloat = canFloat; }

    public BlockPos getTargetPos() { return this.targetPos; }

    public Path createPath(BlockPos target, int accuracy) {
        return this.createPath(Set.of(target), 8, false, accuracy);
    }

    public Path createPath(BlockPos target, int regionOffset, int accuracy) {
        return this.createPath(Set.of(target), regionOffset, false, accuracy);
    }

    public Path createPath(Set<BlockPos> targets, int accuracy) {
        return this.createPath(targets, 8, false, accuracy);
    }

    public Path createPath(Entity entity, int accuracy) {
        return this.createPath(Set.of(entity.blockPosition()), 16, true, accuracy);
    }

    protected Path createPath(Set<BlockPos> targets, int regionOffset, boolean offsetUpward, int accuracy) {
        return this.createPath(targets, regionOffset, offsetUpward, accuracy, this.followRange());
    }

    /** The straight line of cells from the mob's cell to the nearest target; null with no target. */
    protected Path createPath(Set<BlockPos> targets, int regionOffset, boolean offsetUpward, int accuracy, float followRange) {
        // This stub runs no search and ignores regionOffset, offsetUpward, accuracy and
        // followRange, so the straight line may pass through solid blocks. Minecraft's pathfinder
        // searches within the follow range and gives null when it finds no path or cannot update
        // the path.
        if (targets.isEmpty()) return null;
        BlockPos start = this.mob.blockPosition();
        BlockPos target = null;
        double best = Double.MAX_VALUE;
        for (BlockPos candidate : targets) {
            double d = candidate.distSqr(start);
            if (d < best) {
                best = d;
                target = candidate;
            }
        }
        List<Node> nodes = new ArrayList<>();
        int dx = target.getX() - start.getX(), dy = target.getY() - start.getY(), dz = target.getZ() - start.getZ();
        int steps = Math.max(Math.abs(dx), Math.max(Math.abs(dy), Math.abs(dz)));
        for (int i = 0; i <= steps; i++) {
            double t = steps == 0 ? 1.0D : (double) i / steps;
            Node node = new Node(start.getX() + (int) Math.round(dx * t), start.getY() + (int) Math.round(dy * t),
                    start.getZ() + (int) Math.round(dz * t));
            if (nodes.isEmpty() || !nodes.get(nodes.size() - 1).equals(node)) nodes.add(node);
        }
        return new Path(nodes, target, true);
    }

    private float followRange() {
        AttributeInstance range = this.mob.getAttribute(Attributes.FOLLOW_RANGE);
        return range == null ? 16.0F : (float) range.getValue();
    }

    public boolean moveTo(double x, double y, double z, double speed) {
        return this.moveTo(this.createPath(BlockPos.containing(x, y, z), 1), speed);
    }

    public boolean moveTo(Entity entity, double speed) {
        Path path = this.createPath(entity, 1);
        return path != null && this.moveTo(path, speed);
    }

    public boolean moveTo(Path path, double speed) {
        if (path == null) {
            this.path = null;
            return false;
        }
        if (path.getNodeCount() <= 0) {
            this.path = null;
            return false;
        }
        this.path = path;
        this.speedModifier = speed;
        this.targetPos = path.getTarget();
        return true;
    }

    public Path getPath() { return this.path; }

    public boolean isDone() { return this.path == null || this.path.isDone(); }

    public void stop() { this.path = null; }

    /** Whether the mob may pass nodes now (ground mobs: on the ground, in liquid or riding). */
    protected boolean canUpdatePath() { return true; }

    /**
     * This stub passes nodes only by horizontal and vertical distance, with no stuck detection or
     * repathing, unlike Minecraft's navigation, which recomputes a path the mob is stuck on.
     */
    public void tick() {
        if (this.isDone()) return;
        if (this.canUpdatePath()) {
            Vec3 position = this.mob.position();
            double reach = Math.max(0.5D, this.mob.getBbWidth() * 0.75D);
            while (!this.path.isDone()) {
                Vec3 next = this.path.getNextEntityPos(this.mob);
                double hx = next.x - position.x, hz = next.z - position.z;
                if (hx * hx + hz * hz > reach * reach || Math.abs(next.y - position.y) > 1.0D) break;
                this.path.advance();
            }
        }
        if (this.isDone()) return;
        Vec3 next = this.path.getNextEntityPos(this.mob);
        this.mob.getMoveControl().setWantedPosition(next.x, next.y, next.z, this.speedModifier);
    }
}
