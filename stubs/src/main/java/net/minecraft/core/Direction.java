// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.core;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;
import java.util.stream.Stream;
import net.minecraft.util.RandomSource;
import net.minecraft.util.StringRepresentable;

/** The six block faces. */
public enum Direction implements StringRepresentable {
    DOWN(0, 1, -1, "down", AxisDirection.NEGATIVE, Axis.Y, new Vec3i(0, -1, 0)),
    UP(1, 0, -1, "up", AxisDirection.POSITIVE, Axis.Y, new Vec3i(0, 1, 0)),
    NORTH(2, 3, 2, "north", AxisDirection.NEGATIVE, Axis.Z, new Vec3i(0, 0, -1)),
    SOUTH(3, 2, 0, "south", AxisDirection.POSITIVE, Axis.Z, new Vec3i(0, 0, 1)),
    WEST(4, 5, 1, "west", AxisDirection.NEGATIVE, Axis.X, new Vec3i(-1, 0, 0)),
    EAST(5, 4, 3, "east", AxisDirection.POSITIVE, Axis.X, new Vec3i(1, 0, 0));

    private static final Direction[] BY_2D = {SOUTH, WEST, NORTH, EAST};
    /**
     * data3d and data2d are stored, but unlike the game there is no get3DDataValue, get2DDataValue
     * or from3DDataValue here; only from2DDataValue exists, through BY_2D.
     */
    private final int data3d;
    private final int oppositeIndex;
    private final int data2d;
    private final String name;
    private final AxisDirection axisDirection;
    private final Axis axis;
    private final Vec3i normal;

    Direction(int data3d, int oppositeIndex, int data2d, String name, AxisDirection axisDirection, Axis axis, Vec3i normal) {
        this.data3d = data3d; this.oppositeIndex = oppositeIndex; this.data2d = data2d; this.name = name;
        this.axisDirection = axisDirection; this.axis = axis; this.normal = normal;
    }

    public AxisDirection getAxisDirection() { return axisDirection; }
    public Axis getAxis() { return axis; }
    public Direction getOpposite() { return values()[oppositeIndex]; }
    public Vec3i getNormal() { return normal; }
    public int getStepX() { return normal.getX(); }
    public int getStepY() { return normal.getY(); }
    public int getStepZ() { return normal.getZ(); }
    public org.joml.Vector3f step() { return new org.joml.Vector3f(getStepX(), getStepY(), getStepZ()); }
    /** The rotation that turns "up" onto this direction. */
    public org.joml.Quaternionf getRotation() {
        switch (this) {
            case DOWN: return new org.joml.Quaternionf().rotationX((float) Math.PI);
            case UP: return new org.joml.Quaternionf();
            case NORTH: return new org.joml.Quaternionf().rotationXYZ((float) (Math.PI / 2), 0.0F, (float) Math.PI);
            case SOUTH: return new org.joml.Quaternionf().rotationX((float) (Math.PI / 2));
            case WEST: return new org.joml.Quaternionf().rotationXYZ((float) (Math.PI / 2), 0.0F, (float) (Math.PI / 2));
            default: return new org.joml.Quaternionf().rotationXYZ((float) (Math.PI / 2), 0.0F, (float) (-Math.PI / 2));
        }
    }
    public String getName() { return name; }
    @Override public String getSerializedName() { return name; }
    @Override public String toString() { return name; }
    public boolean isHorizontal() { return axis.isHorizontal(); }
    public boolean isVertical() { return axis.isVertical(); }

    public Direction getClockWise() {
        switch (this) { case NORTH: return EAST; case EAST: return SOUTH; case SOUTH: return WEST; case WEST: return NORTH; default: throw new IllegalStateException("Unable to get Y-rotated facing of " + this); }
    }
    public Direction getCounterClockWise() {
        switch (this) { case NORTH: return WEST; case WEST: return SOUTH; case SOUTH: return EAST; case EAST: return NORTH; default: throw new IllegalStateException("Unable to get CCW facing of " + this); }
    }
    public Direction getClockWise(Axis around) {
        switch (around) {
            case X: switch (this) { case UP: return NORTH; case NORTH: return DOWN; case DOWN: return SOUTH; case SOUTH: return UP; default: return this; }
            case Z: switch (this) { case UP: return EAST; case EAST: return DOWN; case DOWN: return WEST; case WEST: return UP; default: return this; }
            default: return isHorizontal() ? getClockWise() : this;
        }
    }
    public Direction getCounterClockWise(Axis around) { Direction d = this; for (int i = 0; i < 3; i++) d = d.getClockWise(around); return d; }

    public static Direction from2DDataValue(int v) { return BY_2D[Math.floorMod(v, 4)]; }
    public static Direction fromYRot(double yRot) { return from2DDataValue((int) Math.floor(yRot / 90.0 + 0.5) & 3); }
    public static Direction fromAxisAndDirection(Axis axis, AxisDirection dir) {
        switch (axis) { case X: return dir == AxisDirection.POSITIVE ? EAST : WEST; case Y: return dir == AxisDirection.POSITIVE ? UP : DOWN; default: return dir == AxisDirection.POSITIVE ? SOUTH : NORTH; }
    }
    public static Direction get(AxisDirection dir, Axis axis) { return fromAxisAndDirection(axis, dir); }
    public static Direction byName(String name) {
        if (name == null) return null;
        for (Direction d : values()) if (d.name.equals(name)) return d;
        return null;
    }
    public static Direction getNearest(double x, double y, double z) {
        // For a zero vector every dot is 0, which beats the starting negative infinity first on
        // DOWN, so (0, 0, 0) gives DOWN here; the game starts its best dot at the smallest
        // positive float and returns NORTH.
        Direction best = NORTH; double bestDot = Double.NEGATIVE_INFINITY;
        for (Direction d : values()) {
            double dot = x * d.getStepX() + y * d.getStepY() + z * d.getStepZ();
            if (dot > bestDot) { bestDot = dot; best = d; }
        }
        return best;
    }
    public static Direction getNearest(net.minecraft.world.phys.Vec3 v) { return getNearest(v.x, v.y, v.z); }
    public static Direction getRandom(RandomSource random) { return values()[random.nextInt(6)]; }
    public static Stream<Direction> stream() { return Arrays.stream(values()); }

    public enum Axis implements StringRepresentable, Predicate<Direction> {
        X("x"), Y("y"), Z("z");
        private final String name;
        Axis(String name) { this.name = name; }
        public String getName() { return name; }
        @Override public String getSerializedName() { return name; }
        public boolean isVertical() { return this == Y; }
        public boolean isHorizontal() { return this != Y; }
        public Plane getPlane() { return this == Y ? Plane.VERTICAL : Plane.HORIZONTAL; }
        public int choose(int x, int y, int z) { return this == X ? x : this == Y ? y : z; }
        public double choose(double x, double y, double z) { return this == X ? x : this == Y ? y : z; }
        @Override public boolean test(Direction d) { return d != null && d.getAxis() == this; }
        public static Axis byName(String name) { for (Axis a : values()) if (a.name.equals(name)) return a; return null; }
        public static Axis getRandom(RandomSource random) { return values()[random.nextInt(3)]; }
        @Override public String toString() { return name; }
    }

    public enum AxisDirection {
        POSITIVE(1, "Towards positive"), NEGATIVE(-1, "Towards negative");
        /**
         * The step of +1 or -1 is stored, but unlike the game no getStep() exposes it.
         */
        private final int step;
        private final String name;
        AxisDirection(int step, String name) { this.step = step; this.name = name; }
        public String getName() { return name; }
        public AxisDirection opposite() { return this == POSITIVE ? NEGATIVE : POSITIVE; }
        @Override public String toString() { return name; }
    }

    public enum Plane implements Iterable<Direction>, Predicate<Direction> {
        HORIZONTAL(new Direction[]{NORTH, EAST, SOUTH, WEST}, new Axis[]{Axis.X, Axis.Z}),
        VERTICAL(new Direction[]{UP, DOWN}, new Axis[]{Axis.Y});
        private final Direction[] faces;
        private final Axis[] axes;
        Plane(Direction[] faces, Axis[] axes) { this.faces = faces; this.axes = axes; }
        @Override public boolean test(Direction d) { return d != null && d.getAxis().getPlane() == this; }
        @Override public Iterator<Direction> iterator() { return List.of(faces).iterator(); }
        public Stream<Direction> stream() { return Arrays.stream(faces); }
        public int length() { return faces.length; }
    }
}
