/*
 * Hurts FIRE- and END-aligned players who touch water or stand in rain, and shows smoke and plays
 * a hiss. It does nothing when the config turns it off, the player has the water-immunity effect,
 * or FaithAgeLogic reports that god as active. tickWaterWeakness uses isTouchingWater for water
 * contact and paces itself by player.tickCount, so its rates hold only if it is called once per
 * tick.
 */
package com.cyrivan.game.player;

import com.cyrivan.config.GodConfig;
import com.cyrivan.data.CyriVanSavedData.DivineAlignment;
import com.cyrivan.game.GodEvents;
import com.cyrivan.game.alignment.GodType;
import com.cyrivan.game.end.GodEndLogic;
import com.cyrivan.game.world.FaithAgeLogic;
import com.cyrivan.registry.GodEffects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.phys.AABB;

public final class GodWaterWeaknessLogic {
    private GodWaterWeaknessLogic() {}

    public static void tickWaterWeakness(ServerPlayer player, DivineAlignment alignment) {
        if (player == null || alignment == null || !GodConfig.waterWeaknessEnabled() || !hasWaterWeakness(alignment.godType())) {
            return;
        }
        if (player.hasEffect(GodEffects.WATER_IMMUNITY)) {
            return;
        }
        if (player.level() instanceof ServerLevel level && FaithAgeLogic.isActive(level, alignment.godType())) {
            return;
        }

        boolean inWater = isTouchingWater(player);
        // Rain is tested only out of water, at the block above the player's feet, so being in
        // water and rain counts as water only.
        boolean inRain = !inWater && player.level().isRainingAt(player.blockPosition().above());
        if (!inWater && !inRain) {
            return;
        }
        // An END player in water may be teleported away instead; if that works, no damage or
        // effects happen this tick.
        if (alignment.godType() == GodType.END && inWater && GodEndLogic.tryWaterEscapeTeleport(player)) {
            return;
        }
        // Effects run only on ticks divisible by 10.
        if (player.tickCount % 10 != 0) {
            return;
        }

        // Water hurts every 10 ticks and rain every 20, so at tick 30 water hurts but rain does
        // not, while smoke still shows. A damage of zero or less is skipped.
        if (player.tickCount % (inWater ? 10 : 20) == 0) {
            float damage = inWater ? GodConfig.waterWeaknessInWaterDamage() : GodConfig.waterWeaknessRainDamage();
            if (damage > 0.0F) {
                player.hurt(player.damageSources().magic(), damage);
            }
        }

        if (player.level() instanceof ServerLevel level) {
            GodEvents.broadcastServerParticles(level, ParticleTypes.LARGE_SMOKE,
                    player.getX(), player.getY() + 1.0D, player.getZ(),
                    inWater ? 8 : 4, 0.2D, 0.25D, 0.2D, 0.01D);
            if (player.tickCount % 20 == 0) {
                level.playSound(null, player.blockPosition(), SoundEvents.FIRE_EXTINGUISH,
                        SoundSource.PLAYERS, 0.6F, inWater ? 0.7F : 1.1F);
            }
        }
    }

    public static boolean hasWaterWeakness(GodType godType) {
        return godType == GodType.FIRE || godType == GodType.END;
    }

    /**
     * A riding player never counts as touching water.
     */
    private static boolean isTouchingWater(ServerPlayer player) {
        if (player.isPassenger()) {
            return false;
        }
        if (player.isInWaterOrBubble()) {
            return true;
        }
        // Shrinking the box by 0.001 keeps blocks that only touch the box's faces out of the scan.
        AABB box = player.getBoundingBox().deflate(0.001D);
        BlockPos min = BlockPos.containing(box.minX, box.minY, box.minZ);
        BlockPos max = BlockPos.containing(box.maxX, box.maxY, box.maxZ);
        for (BlockPos pos : BlockPos.betweenClosed(min, max)) {
            if (player.level().getFluidState(pos).is(FluidTags.WATER)) {
                return true;
            }
        }
        return false;
    }
}
