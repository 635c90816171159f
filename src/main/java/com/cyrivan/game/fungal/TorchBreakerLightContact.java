package com.cyrivan.game.fungal;

import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class TorchBreakerLightContact {

    private TorchBreakerLightContact() {
    }

    public static Vec3 point(VoxelShape shape, Vec3 shoulder) {
        // Falls back to (0.5, 0.5, 0.5) when the shape gives no closest point.
        return shape.closestPointTo(shoulder).orElse(new Vec3(0.5, 0.5, 0.5));
    }
}
