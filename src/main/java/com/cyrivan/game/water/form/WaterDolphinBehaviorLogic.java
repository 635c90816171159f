/*
 * Server-side water behaviour for aquatic player forms. An upward swimming burst near the surface
 * becomes a leap, and nearby dolphins are sometimes drawn to the player. A land penalty is decided
 * from the player's form, whether they are in water and whether they can reach the surface.
 */
package com.cyrivan.game.water.form;

import com.cyrivan.game.water.surface.WaterSurfaceSupportLogic;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Dolphin;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class WaterDolphinBehaviorLogic {

    private WaterDolphinBehaviorLogic() {
    }

    public static void tickInWater(ServerPlayer player) {
        if (player == null) {
            return;
        }
        applySurfaceLeap(player);
        // At 20 ticks per second, dolphins are checked once a second.
        if (player.tickCount % 20 == 0) {
            attractNearbyDolphins(player);
        }
    }

    public static boolean shouldApplyLandPenalty(Player player) {
        return player != null && shouldApplyLandPenalty(
                WaterFormLogic.isDolphin(player) || WaterFormLogic.isLeviathan(player),
                player.isInWaterOrBubble(),
                WaterSurfaceSupportLogic.canApproachSurface(player)
        );
    }

    /**
     * Pure form of the check: true only for an aquatic form that is out of water and has no
     * surface reach, e.g. (true, false, false) gives true.
     */
    static boolean shouldApplyLandPenalty(boolean aquaticMorph, boolean submerged, boolean nearWaterSurface) {
        return aquaticMorph && !submerged && !nearWaterSurface;
    }

    private static void applySurfaceLeap(ServerPlayer player) {
        boolean canLeap = player.isInWaterOrBubble()
                && !player.isShiftKeyDown()
                && WaterSurfaceSupportLogic.canApproachSurface(player);
        Vec3 velocity = calculateLeapVelocity(player.getDeltaMovement(), player.getLookAngle(), canLeap);
        // An unchanged vector means no leap, so the player's motion is left alone.
        if (velocity.equals(player.getDeltaMovement())) {
            return;
        }
        player.setDeltaMovement(velocity);
        player.hasImpulse = true;
    }

    private static void attractNearbyDolphins(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        // Searches 18 blocks out horizontally and 8 blocks vertically around the player's box.
        AABB area = player.getBoundingBox().inflate(18.0D, 8.0D, 18.0D);
        for (Dolphin dolphin : level.getEntitiesOfClass(Dolphin.class, area, LivingEntity::isAlive)) {
            // Skips dolphins that are out of water or already within 2 blocks (squared distance
            // 4).
            if (!dolphin.isInWaterOrBubble() || dolphin.distanceToSqr(player) < 4.0D) {
                continue;
            }
            // Gives each remaining dolphin about a 30% chance per check.
            if (level.random.nextFloat() > 0.3F) {
                continue;
            }
            dolphin.getNavigation().moveTo(player, 1.35D);
            dolphin.getLookControl().setLookAt(player, 20.0F, 20.0F);
        }
    }

    /**
     * Only a player already rising faster than 0.08 leaps. Vertical speed is raised to at least
     * 0.95, and a 0.28 push is added along the flat look direction; e.g. current (0.1, 0.2, 0)
     * with look (0, 0.5, 1) gives (0.1, 0.95, 0.28).
     */
    static Vec3 calculateLeapVelocity(Vec3 current, Vec3 look, boolean canLeap) {
        if (!canLeap || current.y <= 0.08D) {
            return current;
        }
        Vec3 horizontalBoost = new Vec3(look.x, 0.0D, look.z);
        // A look nearly straight up or down has almost no flat length, so it is added unscaled
        // rather than normalised.
        if (horizontalBoost.lengthSqr() > 0.0001D) {
            horizontalBoost = horizontalBoost.normalize().scale(0.28D);
        }
        return new Vec3(
                current.x + horizontalBoost.x,
                Math.max(current.y, 0.95D),
                current.z + horizontalBoost.z
        );
    }
}
