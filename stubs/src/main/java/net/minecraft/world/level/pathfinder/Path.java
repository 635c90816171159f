// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.world.level.pathfinder;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** A list of nodes towards a target, with the index of the next node to walk to. */
public class Path {
    private final List<Node> nodes;
    private final BlockPos target;
    private final boolean reached;
    private int nextNodeIndex;

    public Path(List<Node> nodes, BlockPos target, boolean reached) {
        this.nodes = nodes;
        this.target = target;
        this.reached = reached;
    }

    public void advance() { this.nextNodeIndex++; }

    public boolean isDone() { return this.nextNodeIndex >= this.nodes.size(); }

    public Node getNode(int index) { return this.nodes.get(index); }

    public int getNodeCount() { return this.nodes.size(); }

    public int getNextNodeIndex() { return this.nextNodeIndex; }

    /** The position an entity stands at on a node: the cell centre for a one-block-wide body. */
    public Vec3 getEntityPosAtNode(Entity entity, int index) {
        Node node = this.nodes.get(index);
        double offset = (int) (entity.getBbWidth() + 1.0F) * 0.5D;
        return new Vec3(node.x + offset, node.y, node.z + offset);
    }

    public BlockPos getNodePos(int index) { return this.nodes.get(index).asBlockPos(); }

    public Vec3 getNextEntityPos(Entity entity) { return this.getEntityPosAtNode(entity, this.nextNodeIndex); }

    public BlockPos getTarget() { return this.target; }

    public boolean canReach() { return this.reached; }

    @Override
    public String toString() {
        return "Path(length=" + this.nodes.size() + ", next=" + this.nextNodeIndex + ", target=" + this.target + ", reached=" + this.reached + ")";
    }
}
