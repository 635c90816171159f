/*
 * Makes Plant-aligned players climb Bramble blocks by rewriting their vertical velocity each
 * server tick. The server and the client each keep the latest crouch and jump input per player
 * UUID, stamped with the player's tick count, and the readers ignore an input once it is older
 * than the grace window. tick() runs only for players who are not riding, are Plant-aligned and
 * are touching a Bramble, and then hands off to applyClimbMovement, which picks descend, jump or
 * hold.
 */
package com.cyrivan.game.plant.bramble;

import com.cyrivan.data.CyriVanSavedData;
import com.cyrivan.game.alignment.GodType;
import com.cyrivan.registry.GodBlocks;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class PlantBrambleClimbLogic {
    // Number of ticks a recorded climb input stays valid after its last update.
    private static final int INPUT_GRACE_TICKS = 5;
    /**
     * Server-side inputs, written by update and removed only by clear; CLIENT_INPUTS is written
     * only for players on a client-side level and is emptied all at once by clearClientInput.
     */
    private static final Map<UUID, ClimbControl> INPUTS = new ConcurrentHashMap<>();
    private static final Map<UUID, ClimbControl> CLIENT_INPUTS = new ConcurrentHashMap<>();

    private PlantBrambleClimbLogic() {
    }

    public static void update(ServerPlayer player, boolean crouching, boolean jumping) {
        if (player != null) {
            INPUTS.put(player.getUUID(), new ClimbControl(crouching, jumping, player.tickCount));
        }
    }

    public static void clear(UUID playerId) {
        if (playerId != null) {
            INPUTS.remove(playerId);
        }
    }

    public static void updateClientInput(Player player, boolean crouching, boolean jumping) {
        if (player != null && player.level().isClientSide) {
            CLIENT_INPUTS.put(player.getUUID(), new ClimbControl(crouching, jumping, player.tickCount));
        }
    }

    public static void clearClientInput() {
        CLIENT_INPUTS.clear();
    }

    private static ClimbControl input(Player player) {
        if (player == null) {
            return null;
        }
        // The map follows the side of the player's level, so a client-side lookup never sees
        // server input and the reverse.
        return (player.level().isClientSide ? CLIENT_INPUTS : INPUTS).get(player.getUUID());
    }

    public static boolean isJumping(Player player) {
        ClimbControl control = input(player);
        // An input recorded at tick 100 counts from tick 100 through 105 and is ignored from tick
        // 106 on.
        return control != null && isInputFresh(player.tickCount, control.updatedTick()) && control.jumping();
    }

    public static boolean isCrouching(Player player) {
        ClimbControl control = input(player);
        return control != null && isInputFresh(player.tickCount, control.updatedTick()) && control.crouching();
    }

    public static boolean isDescending(Player player) {
        // Descending needs a crouch, either the live shift state or a fresh recorded crouch, and a
        // pitch of at least 80 degrees, which means looking nearly straight down.
        return player != null && (player.isShiftKeyDown() || isCrouching(player)) && player.getXRot() >= 80.0F;
    }

    public static void tick(ServerPlayer player) {
        if (player == null
                || player.level().isClientSide
                || player.isPassenger()
                || !isPlantAligned(player)
                || !isTouchingBramble(player)) {
            return;
        }

        applyClimbMovement(player);
    }

    public static void applyClimbMovement(Player player) {
        // Fall distance is reset on every climbing tick, so no fall damage builds up while the
        // player clings to the bramble.
        player.fallDistance = 0.0F;
        Vec3 current = player.getDeltaMovement();
        boolean descending = isDescending(player);
        double vertical = calculateVerticalVelocity(current.y, descending, isJumping(player));
        player.setDeltaMovement(current.x, vertical, current.z);
    }

    static boolean isInputFresh(int currentTick, int updatedTick) {
        // A negative age, where the stored tick is ahead of the current tick count, is treated as
        // stale.
        int age = currentTick - updatedTick;
        return age >= 0 && age <= INPUT_GRACE_TICKS;
    }

    static double calculateVerticalVelocity(double currentY, boolean descending, boolean jumping) {
        // Descending takes priority over jumping; starting at 0, the speed goes to -0.08 and then
        // -0.16, and is capped at -0.18 from then on.
        if (descending) {
            return Math.max(currentY - 0.08D, -0.18D);
        }
        if (jumping) {
            // Jumping climbs at no less than 0.30 per tick, and a faster upward speed is kept.
            return Math.max(currentY, 0.30D);
        }
        // With no input, upward motion stops and falling is slowed to at most 0.03 per tick: -0.5
        // becomes -0.03, while -0.01 is kept.
        return currentY < 0.0D ? Math.max(currentY, -0.03D) : 0.0D;
    }

    private static boolean isPlantAligned(ServerPlayer player) {
        // A player with no recorded god maps to null and is not treated as Plant-aligned.
        return CyriVanSavedData.get(player.serverLevel()).getGod(player.getUUID()).orElse(null) == GodType.PLANT;
    }

    private static boolean isTouchingBramble(ServerPlayer player) {
        AABB body = player.getBoundingBox();
        // The scan box is widened by 0.08 horizontally and 0.05 vertically, so blocks just beside
        // or above or below the body are checked too.
        AABB box = body.inflate(0.08D, 0.05D, 0.08D);
        int minX = Mth.floor(box.minX);
        int minY = Mth.floor(box.minY);
        int minZ = Mth.floor(box.minZ);
        int maxX = Mth.floor(box.maxX);
        int maxY = Mth.floor(box.maxY);
        int maxZ = Mth.floor(box.maxZ);
        ServerLevel level = player.serverLevel();
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    cursor.set(x, y, z);
                    BlockState state = level.getBlockState(cursor);
                    // A bramble counts only if the unexpanded body overlaps its full cube, and,
                    // unless the player is descending, only if the player's feet are below 0.8125
                    // of the block's height, so a player resting on the upper part of the block is
                    // not held as climbing.
                    if ((state.is(GodBlocks.PLANT_BRAMBLE.get()) || state.is(GodBlocks.PLANT_MASKED_BRAMBLE.get()))
                            && (!(body.minY >= y + 0.8125D) || isDescending(player))
                            && body.intersects(new AABB(cursor))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * One input snapshot together with the tick on which it was recorded.
     */
    private record ClimbControl(boolean crouching, boolean jumping, int updatedTick) {
    }
}
