// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

public final class Shapes {
    private static final VoxelShape EMPTY = new VoxelShape(List.of());
    private static final VoxelShape BLOCK = new VoxelShape(List.of(new AABB(0, 0, 0, 1, 1, 1)));
    public static final VoxelShape INFINITY = new VoxelShape(List.of(new AABB(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY)));

    private Shapes() {}
    public static VoxelShape empty() { return EMPTY; }
    public static VoxelShape block() { return BLOCK; }
    /**
     * Min at or above max on any axis gives the empty shape here, while Minecraft's box throws
     * when a min exceeds its max.
     */
    public static VoxelShape box(double x1, double y1, double z1, double x2, double y2, double z2) {
        if (x1 >= x2 || y1 >= y2 || z1 >= z2) return EMPTY;
        return create(x1, y1, z1, x2, y2, z2);
    }
    public static VoxelShape create(double x1, double y1, double z1, double x2, double y2, double z2) {
        return new VoxelShape(List.of(new AABB(x1, y1, z1, x2, y2, z2)));
    }
    public static VoxelShape create(AABB box) { return new VoxelShape(List.of(box)); }
    public static VoxelShape or(VoxelShape a, VoxelShape b) {
        List<AABB> all = new ArrayList<>(a.boxes); all.addAll(b.boxes); return new VoxelShape(all);
    }
    public static VoxelShape or(VoxelShape first, VoxelShape... rest) {
        VoxelShape r = first;
        for (VoxelShape s : rest) r = or(r, s);
        return r;
    }
    /** Plain join: OR unions; AND keeps pairwise intersections; ONLY_FIRST keeps the first. */
    public static VoxelShape join(VoxelShape a, VoxelShape b, BooleanOp op) {
        // Ops other than OR and AND return a unchanged here, unlike Minecraft, which computes each
        // op.
        if (op == BooleanOp.OR) return or(a, b);
        if (op == BooleanOp.AND) {
            List<AABB> r = new ArrayList<>();
            for (AABB x : a.boxes) for (AABB y : b.boxes) if (x.intersects(y)) r.add(x.intersect(y));
            return new VoxelShape(r);
        }
        return a;
    }
    /** True when the two touching faces together cover the whole face (plainly: either face is full). */
    public static boolean faceShapeOccludes(VoxelShape a, VoxelShape b) {
        // Only one box filling the whole cube counts here, unlike Minecraft, where faces that
        // jointly cover the square also occlude.
        return isFull(a) || isFull(b);
    }
    private static boolean isFull(VoxelShape s) {
        for (AABB box : s.boxes) if (box.getXsize() >= 1 - 1.0E-7 && box.getYsize() >= 1 - 1.0E-7 && box.getZsize() >= 1 - 1.0E-7) return true;
        return false;
    }

    public interface DoubleLineConsumer {
        void consume(double x1, double y1, double z1, double x2, double y2, double z2);
    }
}
