/*
 * Decides when a water-aligned player can stand on water and what collision shape the water then
 * has. A per-tick call records qualifying server players in a shared concurrent set, and
 * shouldCollide checks that set before computing a shape. Client-side players qualify through a
 * replaceable predicate instead. The shape is a thin slab whose top follows the fluid height. It
 * applies only to the top block of a water column and only while the player's feet are near that
 * top with the eyes above it. A separate scan beneath the player finds the highest open water
 * surface to judge standing, approaching and fall negation.
 */
package com.cyrivan.game.water.surface;

import com.cyrivan.data.CyriVanSavedData;
import com.cyrivan.game.alignment.GodType;

import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Calculates the walkable water surface for qualified water followers.
 * The support is derived from the actual fluid height and never creates
 * a block-shaped collider.
 */
public final class WaterSurfaceSupportLogic {
    /**
     * Sets both the scan depth below the feet and the upper edge of the approach window.
     */
    private static final double MAX_JUMP_HEIGHT_ABOVE_SURFACE = 2.25D;
    /**
     * Indexed by fluid amount 1 to 9; index 0 is never filled.
     */
    private static final VoxelShape[] SURFACES = new VoxelShape[10];
    /**
     * Defaults to false, so client-side players get no support until setClientWalker installs a
     * predicate.
     */
    private static volatile Predicate<Player> clientWalker = player -> false;

    static {
        // Each slab is 1/16 thick under the fluid top. For example, amount 8 has its top at 0.889
        // and spans 0.826 to 0.889, while amount 1 spans about 0.049 to 0.111.
        for (int amount = 1; amount <= 9; amount++) {
            double top = amount / 9.0F;
            SURFACES[amount] = Shapes.box(0, Math.max(0, top - 0.0625D), 0, 1, top, 1);
        }
    }

    /**
     * Water players who qualified for support on their last tick. Collision queries for a server
     * player read this instead of the saved data.
     */
    private static final Set<UUID> WALKERS = ConcurrentHashMap.newKeySet();

    private WaterSurfaceSupportLogic() {
    }

    /**
     * Records whether the player qualifies this tick, before the standing and approach checks run.
     */
    public static void tick(ServerPlayer player, CyriVanSavedData.DivineAlignment alignment) {
        // A player stays in WALKERS only while aligned with water and passing every
        // hasActiveSupport check, and is removed on the first tick that fails.
        if (alignment != null && alignment.godType() == GodType.WATER && hasActiveSupport(player)) {
            WALKERS.add(player.getUUID());
        } else {
            WALKERS.remove(player.getUUID());
        }
    }

    public static void clear(ServerPlayer player) {
        if (player != null) {
            WALKERS.remove(player.getUUID());
        }
    }

    public static void clear(UUID playerId) {
        WALKERS.remove(playerId);
    }

    public static void clearAll(MinecraftServer server) {
        // Empties the whole set, for every player.
        WALKERS.clear();
    }

    /**
     * True when the water at pos holds the player up: a server player must have qualified on its
     * last tick, and the surface must be within reach of its feet.
     */
    public static boolean shouldCollide(Player player, BlockPos pos) {
        // && binds tighter than ||, so only server players must be in WALKERS; other players go
        // straight to collisionShape, which applies hasActiveSupport itself.
        if (player == null || pos == null || player instanceof ServerPlayer && !WALKERS.contains(player.getUUID())) {
            return false;
        }
        return !collisionShape(player.level().getBlockState(pos), player.level(), pos, player).isEmpty();
    }

    public static void setClientWalker(Predicate<Player> walker) {
        clientWalker = Objects.requireNonNull(walker);
    }

    /**
     * Spectators, dead players, riders and sneaking players never get support. Server players also
     * need water recorded as their god in saved data and neither aquatic form.
     */
    public static boolean hasActiveSupport(Player player) {
        if (player == null || player.isSpectator() || !player.isAlive()
                || player.isPassenger() || player.isShiftKeyDown()) {
            return false;
        }
        if (player instanceof ServerPlayer serverPlayer) {
            CyriVanSavedData data = CyriVanSavedData.get(serverPlayer.serverLevel());
            return data.getGod(player.getUUID()).orElse(null) == GodType.WATER
                    && !data.isWaterDolphinSized(player.getUUID())
                    && !data.isWaterLeviathan(player.getUUID());
        }
        // Non-server players qualify only on the client side and only if the installed predicate
        // accepts them.
        return player.level().isClientSide && clientWalker.test(player);
    }

    public static VoxelShape collisionShape(BlockState state, BlockGetter level,
                                            BlockPos pos, Player player) {
        FluidState water = state.getFluidState();
        // Empty unless the block holds water, the player qualifies, and no water sits above it; a
        // submerged block is never a platform.
        if (!water.is(FluidTags.WATER) || !hasActiveSupport(player)
                || level.getFluidState(pos.above()).is(FluidTags.WATER)) {
            return Shapes.empty();
        }
        double height = water.getHeight(level, pos);
        double top = pos.getY() + height;
        if (!isWithinCollisionHeight(player.getBoundingBox().minY, player.getEyeY(), top)) {
            return Shapes.empty();
        }
        // Rounds the height to ninths to pick a slab. For example, 8/9 gives 8, and the clamp
        // keeps the index within 1 to 9.
        return SURFACES[Mth.clamp(Math.round((float)(height * 9.0D)), 1, 9)];
    }

    /**
     * With a surface at 3.889, this needs feet at or above 3.769 and eyes above 3.889; NaN or
     * infinite inputs always fail.
     */
    static boolean isWithinCollisionHeight(double feetY, double eyeY, double surfaceY) {
        return Double.isFinite(feetY) && Double.isFinite(eyeY) && Double.isFinite(surfaceY)
                && feetY >= surfaceY - 0.12D && eyeY > surfaceY;
    }

    public static boolean isStandingOnSurface(LivingEntity entity) {
        if (!(entity instanceof Player player) || !hasActiveSupport(player)) {
            return false;
        }
        double surfaceY = findNaturalSurfaceY(player);
        // Standing means the feet are within 0.12 below to 0.18 above the highest open surface
        // beneath the player.
        return !Double.isNaN(surfaceY)
                && player.getBoundingBox().minY >= surfaceY - 0.12D
                && player.getBoundingBox().minY <= surfaceY + 0.18D;
    }

    /**
     * Whether a player is near enough to an open natural water surface to reach it,
     * from slightly below up to a jump's height above. Does not check whether the
     * player qualifies for support.
     */
    public static boolean canApproachSurface(LivingEntity entity) {
        if (!(entity instanceof Player player)) {
            return false;
        }
        BlockPos pos = findWaterSurfacePos(player);
        if (pos == null) {
            return false;
        }
        BlockState state = player.level().getBlockState(pos);
        // A block with its own collision shape, such as a waterlogged slab, does not count as an
        // open surface.
        if (!state.getCollisionShape(player.level(), pos).isEmpty()) {
            return false;
        }
        double surfaceY = (double) pos.getY() + state.getFluidState().getHeight(player.level(), pos);
        // Accepts feet from 0.55 below the surface to 2.25 above it, with the eyes no lower than
        // 0.25 under the surface.
        return isWithinSurfaceSupportHeight(player.getBoundingBox().minY, surfaceY)
                && player.getEyeY() > surfaceY - 0.25D;
    }

    static boolean isWithinSurfaceSupportHeight(double feetY, double surfaceY) {
        return feetY >= surfaceY - 0.55D && feetY <= surfaceY + MAX_JUMP_HEIGHT_ABOVE_SURFACE;
    }

    public static double findNaturalSurfaceY(LivingEntity entity) {
        BlockPos pos = findWaterSurfacePos(entity);
        // NaN signals that no open water surface lies in the scanned range.
        return pos == null ? Double.NaN
                : (double) pos.getY() + entity.level().getFluidState(pos).getHeight(entity.level(), pos);
    }

    public static boolean shouldNegateFall(ServerPlayer player) {
        // Falls are negated only for a qualifying player with an open water surface somewhere
        // below.
        return hasActiveSupport(player) && !Double.isNaN(findNaturalSurfaceY(player));
    }

    private static BlockPos findWaterSurfacePos(LivingEntity entity) {
        AABB box = entity.getBoundingBox();
        // Samples nine columns: the box centre and points 0.05 inside each edge, on both x and z.
        double[] sampleX = {(box.minX + box.maxX) * 0.5D, box.minX + 0.05D, box.maxX - 0.05D};
        double[] sampleZ = {(box.minZ + box.maxZ) * 0.5D, box.minZ + 0.05D, box.maxZ - 0.05D};
        BlockPos best = null;
        double highest = Double.NEGATIVE_INFINITY;
        int top = Mth.floor(box.minY);
        // Scans from the feet's block down. For example, feet at 4.0 scan blocks 4 to floor(0.75)
        // = 0, five blocks per column.
        int bottom = Mth.floor(box.minY - MAX_JUMP_HEIGHT_ABOVE_SURFACE - 1.0D);
        for (double x : sampleX) {
            for (double z : sampleZ) {
                for (int y = top; y >= bottom; y--) {
                    BlockPos pos = BlockPos.containing(x, y, z);
                    // Columns in unloaded chunks are skipped instead of being loaded.
                    if (!entity.level().hasChunkAt(pos)) continue;
                    FluidState fluid = entity.level().getFluidState(pos);
                    if (fluid.is(FluidTags.WATER)
                            && !entity.level().getFluidState(pos.above()).is(FluidTags.WATER)) {
                        double surfaceY = (double) y + fluid.getHeight(entity.level(), pos);
                        // Strict > keeps the first column found on a tie, and the centre column is
                        // checked first.
                        if (surfaceY > highest) {
                            highest = surfaceY;
                            best = pos;
                        }
                    }
                }
            }
        }
        return best;
    }
}
