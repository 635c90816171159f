/*
 * Remembers, per player UUID, the last block each player stood on safely, and uses it to lift
 * players who fall more than eight blocks below the minimum build height back onto solid ground.
 * rememberGround fills the shared STATES map while a player is on the ground. rescue reads that
 * map and allows at most one attempt per RETRY_TICKS of overworld game time. It then tries, in
 * order, the remembered spot, the surface above the player, the End's origin, the level spawn and
 * finally the overworld spawn. A player inside a rift passage is handed to EndSpatialRiftLogic
 * instead.
 */
package com.cyrivan.game.end;

import com.cyrivan.game.end.rift.EndSpatialRiftLogic;
import com.cyrivan.game.support.GodSupportLogic;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.portal.DimensionTransition;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

final class EndVoidRescueLogic {
    /**
     * Game ticks that must pass after one rescue attempt before another may start, so a failing
     * rescue is not retried every tick.
     */
    static final int RETRY_TICKS = 40;
    /**
     * Columns tried around a centre, origin first, then rings at distance 4, 8 and 16 along the
     * four axes.
     */
    static final List<BlockPos> SURFACE_OFFSETS = List.of(BlockPos.ZERO,
            new BlockPos(4, 0, 0), new BlockPos(-4, 0, 0), new BlockPos(0, 0, 4), new BlockPos(0, 0, -4),
            new BlockPos(8, 0, 0), new BlockPos(-8, 0, 0), new BlockPos(0, 0, 8), new BlockPos(0, 0, -8),
            new BlockPos(16, 0, 0), new BlockPos(-16, 0, 0), new BlockPos(0, 0, 16), new BlockPos(0, 0, -16));
    /**
     * Entries persist until clear removes them.
     */
    private static final Map<UUID, State> STATES = new HashMap<>();

    private EndVoidRescueLogic() {
    }

    static void clear(UUID player) {
        STATES.remove(player);
    }

    static boolean belowVoid(ServerPlayer player) {
        // In a level whose minimum build height is 0, this is true once y drops below -8.
        return player.getY() < player.serverLevel().getMinBuildHeight() - 8;
    }

    static void rememberGround(ServerPlayer player) {
        // Mid-air, mounted or in-passage positions are never recorded, so they cannot become
        // rescue targets.
        if (!player.isAlive() || !player.onGround() || player.isPassenger() || EndSpatialRiftLogic.isInPassage(player)) {
            return;
        }
        State state = STATES.computeIfAbsent(player.getUUID(), ignored -> new State());
        BlockPos feet = player.blockPosition();
        // An unchanged feet block in the same dimension skips the collision scan, so standing
        // still costs nothing per tick.
        if (state.ground != null && state.ground.dimension().equals(player.level().dimension()) && state.ground.feet().equals(feet)) {
            return;
        }
        // A failed check keeps the earlier ground instead of clearing it.
        if (safe(player.serverLevel(), player, Vec3.atBottomCenterOf(feet))) {
            state.ground = new SafeGround(player.level().dimension(), feet.immutable());
        }
    }

    /** Moves a player who fell below the world to safe ground; returns whether the rescue succeeded. */
    static boolean rescue(ServerPlayer player) {
        if (!player.isAlive() || player.isRemoved()) {
            return false;
        }
        // Rift recovery replaces the rescue, and false is returned even if recovery moves the
        // player.
        if (EndSpatialRiftLogic.isInPassage(player)) {
            EndSpatialRiftLogic.recover(player);
            return false;
        }
        State state = STATES.computeIfAbsent(player.getUUID(), ignored -> new State());
        // The cooldown starts before the search, so a failed search also waits: an attempt at tick
        // 100 blocks new ones until tick 140.
        if (!state.beginAttempt(player.server.overworld().getGameTime())) {
            return false;
        }
        Destination destination = findDestination(player, state.ground);
        if (destination == null) {
            return false;
        }
        player.stopRiding();
        if (destination.level() == player.serverLevel()) {
            if (!GodEndLogic.teleportPlayer(player, destination.position())) {
                return false;
            }
        } else if (!player.canChangeDimensions(player.serverLevel(), destination.level())
                || player.changeDimension(new DimensionTransition(destination.level(), destination.position(), Vec3.ZERO,
                player.getYRot(), player.getXRot(), DimensionTransition.DO_NOTHING)) == null) {
            return false;
        }
        // The player must now be in the target level within 0.1 blocks of the target (squared
        // distance 0.01). Otherwise the rescue fails and the remembered ground stays as it was.
        if (player.serverLevel() != destination.level() || player.position().distanceToSqr(destination.position()) > 1.0E-2) {
            return false;
        }
        // Clearing velocity and fall distance stops further falling and fall damage; hurtMarked
        // flags the velocity change for the client.
        player.setDeltaMovement(Vec3.ZERO);
        player.fallDistance = 0.0F;
        player.hurtMarked = true;
        GodEndLogic.reanchorAfterVoidRescue(player);
        // The landing spot becomes the new remembered ground.
        state.ground = new SafeGround(player.level().dimension(), player.blockPosition().immutable());
        STATES.put(player.getUUID(), state);
        // Slow falling for 80 ticks and regeneration level II for 60 ticks soften the arrival.
        player.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 80, 0, false, true, true), player);
        player.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 60, 1, false, true, true), player);
        GodSupportLogic.showTransientPlayerMessage(player, Component.literal("Space tears open and folds you elsewhere."));
        return true;
    }

    private static Destination findDestination(ServerPlayer player, SafeGround ground) {
        ServerLevel level = player.serverLevel();
        if (ground != null && ground.dimension().equals(level.dimension())) {
            // Loads the chunk so the safety check sees real blocks rather than failing on an
            // unloaded area.
            level.getChunk(ground.feet());
            Vec3 remembered = Vec3.atBottomCenterOf(ground.feet());
            if (safe(level, player, remembered)) {
                return new Destination(level, remembered);
            }
        }
        // Tries the surface straight above the column the player fell from.
        Destination result = surface(level, player, player.blockPosition());
        if (result != null) {
            return result;
        }
        if (level.dimension().equals(Level.END)) {
            result = nearSurface(level, player, BlockPos.ZERO);
            if (result != null) {
                return result;
            }
        }
        result = nearSurface(level, player, level.getSharedSpawnPos());
        if (result != null) {
            return result;
        }
        ServerLevel overworld = player.server.overworld();
        // The overworld spawn is tried only when the player is in another level; in the overworld
        // the search ends with null.
        return level == overworld ? null : nearSurface(overworld, player, overworld.getSharedSpawnPos());
    }

    private static Destination nearSurface(ServerLevel level, ServerPlayer player, BlockPos center) {
        for (BlockPos offset : SURFACE_OFFSETS) {
            Destination destination = surface(level, player, center.offset(offset));
            if (destination != null) {
                return destination;
            }
        }
        return null;
    }

    private static Destination surface(ServerLevel level, ServerPlayer player, BlockPos column) {
        if (!level.getWorldBorder().isWithinBounds(column)) {
            return null;
        }
        int height = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, column.getX(), column.getZ());
        // Rejects columns with no motion-blocking block and columns filled up to the build limit.
        if (height <= level.getMinBuildHeight() || height >= level.getMaxBuildHeight()) {
            return null;
        }
        Vec3 candidate = GodEndLogic.findSafeStandLocation(level, player,
                new Vec3(column.getX() + 0.5, height, column.getZ() + 0.5));
        return candidate != null && safe(level, player, candidate) ? new Destination(level, candidate) : null;
    }

    private static boolean safe(ServerLevel level, ServerPlayer player, Vec3 position) {
        // Moves the player's current box to the candidate and widens it 0.03 horizontally as a
        // margin.
        AABB body = player.getBoundingBox().move(position.subtract(player.position())).inflate(0.03, 0.0, 0.03);
        // Fails within one block of the bottom, at or above the top, outside the border, or where
        // any chunk under the box, including the block below the feet, is not loaded.
        if (body.minY < level.getMinBuildHeight() + 1 || body.maxY >= level.getMaxBuildHeight()
                || !level.getWorldBorder().isWithinBounds(body)
                || !level.hasChunksAt(BlockPos.containing(body.minX, body.minY - 1, body.minZ),
                BlockPos.containing(body.maxX, body.maxY, body.maxZ))) {
            return false;
        }
        // Checks like these count only as preconditions; GodEndLogic makes the final standing
        // decision.
        return GodEndLogic.canStandAt(level, player, BlockPos.containing(position));
    }

    private record Destination(ServerLevel level, Vec3 position) {
    }

    record SafeGround(ResourceKey<Level> dimension, BlockPos feet) {
    }

    static final class State {
        SafeGround ground;
        /**
         * Long.MIN_VALUE lets the first attempt through at any game time.
         */
        private long retryAt = Long.MIN_VALUE;

        boolean beginAttempt(long now) {
            if (now < retryAt) {
                return false;
            }
            retryAt = now + RETRY_TICKS;
            return true;
        }
    }
}
