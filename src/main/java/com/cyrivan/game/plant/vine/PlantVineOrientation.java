/*
 * Turns a vine-local offset (lateral, along the branch, vertical) into a world Vec3 for a given
 * facing, so the along-branch part follows the facing axis; for EAST, alongBranch becomes +x and
 * lateral becomes -y.
 */
package com.cyrivan.game.plant.vine;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

public final class PlantVineOrientation {
    private PlantVineOrientation() {
    }

    public static Vec3 offset(Direction direction, double lateral, double alongBranch, double vertical) {
        return switch (direction) {
            case UP -> new Vec3(lateral, alongBranch, vertical);
            case DOWN -> new Vec3(lateral, -alongBranch, -vertical);
            case EAST -> new Vec3(alongBranch, -lateral, vertical);
            case WEST -> new Vec3(-alongBranch, lateral, vertical);
            case NORTH -> new Vec3(lateral, vertical, -alongBranch);
            case SOUTH -> new Vec3(lateral, -vertical, alongBranch);
        };
    }
}
