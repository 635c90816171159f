package com.cyrivan.game.fungal;

import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class TorchBreakerLightContact {

    private TorchBreakerLightContact() {
    }

    /**
     * The collision shape is preferred; a light without one, such as a torch, is touched on its
     * outline instead.
     */
    public static Vec3 point(VoxelShape collision, VoxelShape outline, Vec3 shoulder) {
        return point(collision.isEmpty() ? outline : collision, shoulder);
    }

    public static Vec3 point(VoxelShape shape, Vec3 shoulder) {
        // Falls back to (0.5, 0.5, 0.5) when the shape gives no closest point.
        return shape.closestPointTo(shoulder).orElse(new Vec3(0.5, 0.5, 0.5));
    }
}
