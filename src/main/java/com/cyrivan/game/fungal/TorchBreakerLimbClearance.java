/*
 * Models a limb piece as a rotated box and tests it against axis-aligned obstacles. An enclosing
 * axis-aligned box built once in the constructor serves as a cheap rejection before the exact
 * oriented test.
 */
package com.cyrivan.game.fungal;

import net.minecraft.world.phys.AABB;

import org.joml.Intersectionf;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class TorchBreakerLimbClearance {

    private TorchBreakerLimbClearance() {
    }

    public static final class Box {
        private final Vector3f center;
        private final Vector3f half;
        private final Vector3f x;
        private final Vector3f y;
        private final Vector3f z;
        private final AABB bounds;

        public Box(Vector3f center, Vector3f half, Quaternionf rotation) {
            this.center = new Vector3f(center);
            // Each half extent is at least 0.0001, so a flat piece still has volume.
            this.half = new Vector3f(half).max(new Vector3f(0.0001F));
            // Rotated unit axes of the box, reused by the exact test.
            x = rotation.transform(new Vector3f(1.0F, 0.0F, 0.0F));
            y = rotation.transform(new Vector3f(0.0F, 1.0F, 0.0F));
            z = rotation.transform(new Vector3f(0.0F, 0.0F, 1.0F));
            // The enclosing box's half size sums each axis's absolute components times its half
            // length. With half (1,1,1) rotated 45 degrees about Y, the extent is about (1.414, 1,
            // 1.414).
            Vector3f extent = new Vector3f(x).absolute().mul(this.half.x)
                    .add(new Vector3f(y).absolute().mul(this.half.y))
                    .add(new Vector3f(z).absolute().mul(this.half.z));
            bounds = new AABB(center.x - extent.x, center.y - extent.y,
                    center.z - extent.z, center.x + extent.x, center.y + extent.y,
                    center.z + extent.z);
        }

        public AABB bounds() {
            return bounds;
        }

        /**
         * The obstacle is shrunk by 0.0005 on each side, so a box that only touches its face is
         * not reported. A negative result from the bounds check skips JOML's oriented box test
         * entirely.
         */
        public boolean intersects(AABB obstacle) {
            if (!bounds.intersects(obstacle))
                return false;
            Vector3f c = new Vector3f(
                    (float) ((obstacle.minX + obstacle.maxX) * 0.5),
                    (float) ((obstacle.minY + obstacle.maxY) * 0.5),
                    (float) ((obstacle.minZ + obstacle.maxZ) * 0.5));
            Vector3f h = new Vector3f(
                    Math.max(0.0F, (float) (obstacle.getXsize() * 0.5) - 0.0005F),
                    Math.max(0.0F, (float) (obstacle.getYsize() * 0.5) - 0.0005F),
                    Math.max(0.0F, (float) (obstacle.getZsize() * 0.5) - 0.0005F));
            return Intersectionf.testObOb(center, x, y, z, half, c,
                    new Vector3f(1.0F, 0.0F, 0.0F),
                    new Vector3f(0.0F, 1.0F, 0.0F),
                    new Vector3f(0.0F, 0.0F, 1.0F), h);
        }
    }
}
