/*
 * Seats crouching players in an empty flower pot that has a potted variant for their plant,
 * storing each seat by player UUID in static concurrent collections. tick is meant to run every
 * tick for each player. A fresh crouch, made on the ground and not while riding, snaps the player
 * to the centre of a qualifying pot at their feet or below, if they stand within two sixteenths of
 * its top and the spot is free, and then records the seat. The seat is dropped once the pot stops
 * qualifying or the player drifts away. isPotted reads this state, while clear and clearAll
 * discard it.
 */
package com.cyrivan.game.plant.root;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FlowerPotBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Tracks rooted players seated in a compatible empty flower pot. */
public final class RootedPlantPotLogic {
    /**
     * Compared against squared distance, so this releases the seat past 0.01 blocks of movement.
     */
    private static final double RELEASE_DISTANCE_SQUARED = 1.0E-4D;
    private static final Map<UUID, PotSeat> SEATS = new ConcurrentHashMap<>();
    /**
     * Players whose crouch was held on the previous tick; used to detect when a crouch begins.
     */
    private static final Set<UUID> CROUCHING = ConcurrentHashMap.newKeySet();

    private record PotSeat(BlockPos potPos, Vec3 playerPos) {
    }

    private RootedPlantPotLogic() {
    }

    /** Returns whether this player's potted state changed this tick. */
    public static boolean tick(ServerPlayer player, BlockState plantState) {
        if (player == null) {
            return false;
        }
        UUID playerId = player.getUUID();
        boolean crouching = player.isShiftKeyDown();
        // Set.add returns true only when the id was absent, so crouchStarted is true only on the
        // first tick of a hold, and holding crouch never retries seating.
        boolean crouchStarted = crouching && CROUCHING.add(playerId);
        if (!crouching) {
            CROUCHING.remove(playerId);
        }

        PotSeat seat = SEATS.get(playerId);
        // An existing seat is only checked for release, and true is returned when it is removed;
        // crouch tracking above still updates first.
        if (seat != null) {
            if (!isCompatibleEmptyPot(player, seat.potPos(), plantState) || moved(player.position(), seat.playerPos())) {
                SEATS.remove(playerId);
                return true;
            }
            return false;
        }
        if (!crouchStarted || !player.onGround() || player.isPassenger()) {
            return false;
        }
        BlockPos potPos = findSupportingPot(player, plantState);
        if (potPos == null) {
            return false;
        }
        VoxelShape support = player.level().getBlockState(potPos).getCollisionShape(
                player.level(), potPos, CollisionContext.of(player));
        if (support.isEmpty()) {
            return false;
        }
        // Top of the pot's collision shape: a pot at y=64 with maxY 0.375 gives 64.375, so a
        // player at y=64.5 (0.125 off, exactly 2/16) is accepted, while one at y=64.52 is
        // rejected.
        double surfaceY = potPos.getY() + support.bounds().maxY;
        if (Math.abs(player.getY() - surfaceY) > 2.0D / 16.0D) {
            return false;
        }
        Vec3 seatPosition = new Vec3(potPos.getX() + 0.5D, surfaceY, potPos.getZ() + 0.5D);
        // Tests the player's box moved to the seat before teleporting, so the player is never
        // placed inside blocks.
        if (!player.level().noCollision(player, player.getBoundingBox().move(seatPosition.subtract(player.position())))) {
            return false;
        }
        player.teleportTo(seatPosition.x, seatPosition.y, seatPosition.z);
        // Zeroing velocity keeps the next tick's position within the release threshold.
        player.setDeltaMovement(Vec3.ZERO);
        SEATS.put(playerId, new PotSeat(potPos.immutable(), seatPosition));
        return true;
    }

    public static boolean isPotted(UUID playerId) {
        return playerId != null && SEATS.containsKey(playerId);
    }

    public static void clear(UUID playerId) {
        if (playerId == null) {
            return;
        }
        SEATS.remove(playerId);
        CROUCHING.remove(playerId);
    }

    public static void clearAll() {
        SEATS.clear();
        CROUCHING.clear();
    }

    /**
     * A null position on either side counts as moved, so the seat is released.
     */
    static boolean moved(Vec3 playerPosition, Vec3 seatedPosition) {
        return playerPosition == null || seatedPosition == null
                || playerPosition.distanceToSqr(seatedPosition) > RELEASE_DISTANCE_SQUARED;
    }

    private static BlockPos findSupportingPot(ServerPlayer player, BlockState plantState) {
        // The feet block is tried first, then the block directly below.
        BlockPos feet = player.blockPosition();
        if (isCompatibleEmptyPot(player, feet, plantState)) {
            return feet;
        }
        BlockPos below = feet.below();
        return isCompatibleEmptyPot(player, below, plantState) ? below : null;
    }

    private static boolean isCompatibleEmptyPot(ServerPlayer player, BlockPos pos, BlockState plantState) {
        if (plantState == null || plantState.isAir()) {
            return false;
        }
        BlockState potState = player.level().getBlockState(pos);
        // Only an empty pot that has a full variant for this plant qualifies.
        if (
                potState.getBlock() instanceof FlowerPotBlock pot
                        && pot.getPotted() == Blocks.AIR
        ) {
            // Uses the plant block's registry key, looked up in the full-pot map of the pot's
            // empty form.
            return pot.getEmptyPot().getFullPotsView().containsKey(BuiltInRegistries.BLOCK.getKey(plantState.getBlock()));
        }
        return false;
    }
}
