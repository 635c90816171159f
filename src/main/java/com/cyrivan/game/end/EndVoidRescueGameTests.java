/*
 * Checks that End void rescue returns a falling player to remembered ground or, when none exists,
 * to the End spawn surface. A Traveller fake player counts teleport calls and can refuse to move,
 * which lets the tests tell a real rescue from a merely reported one. Tests build stone platforms,
 * remember ground by standing on it, and drop the player below the build limit. They then call
 * rescue and assert on its result, the position, motion, effects and teleport count. Per-UUID
 * rescue state is cleared in finally blocks, and the spawn test also restores the overworld spawn
 * it overwrites.
 */
package com.cyrivan.game.end;

import com.cyrivan.CyriVan;
import com.cyrivan.data.CyriVanSavedData;
import com.cyrivan.game.alignment.GodType;
import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("cyrivan_endvoid_test")
@PrefixGameTestTemplate(false)
public final class EndVoidRescueGameTests {
    private EndVoidRescueGameTests() {
    }

    /**
     * Teleports are counted before the refuse check, so refused moves still appear in the count
     * that the rate-limit assertions read.
     */
    private static final class Traveller extends FakePlayer {
        int teleports;
        boolean refuseTeleport;

        Traveller(ServerLevel level) {
            super(level, new GameProfile(UUID.randomUUID(), "void-traveller"));
        }

        @Override
        public void teleportTo(double x, double y, double z) {
            teleports++;
            if (!refuseTeleport) {
                // Keeps the current rotation, so an accepted teleport changes only the position.
                moveTo(x, y, z, getYRot(), getXRot());
            }
        }
    }

    /**
     * Clears a 3×6×3 box of air from feet level upward and lays a 3×3 stone floor one block below.
     * It returns the absolute feet position, so a rescue has known headroom and a solid surface.
     */
    private static BlockPos ground(GameTestHelper helper, BlockPos relative) {
        BlockPos feet = helper.absolutePos(relative);
        for (BlockPos pos : BlockPos.betweenClosed(feet.offset(-1, 0, -1), feet.offset(1, 5, 1))) {
            helper.getLevel().setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
        }
        for (BlockPos pos : BlockPos.betweenClosed(feet.offset(-1, -1, -1), feet.offset(1, -1, 1))) {
            helper.getLevel().setBlockAndUpdate(pos, Blocks.STONE.defaultBlockState());
        }
        return feet;
    }

    /**
     * Puts the player at the block centre, on the ground, and has the rescue logic remember that
     * spot; without this call there is no ground to return to.
     */
    private static void stand(Traveller player, BlockPos feet) {
        player.moveTo(feet.getX() + 0.5D, feet.getY(), feet.getZ() + 0.5D, 0.0F, 0.0F);
        player.setOnGround(true);
        EndVoidRescueLogic.rememberGround(player);
    }

    /**
     * Moves 1000 blocks away on both horizontal axes and 20 below the minimum build height, with a
     * downward speed of 3. The remembered spot is therefore far from where the fall is detected.
     */
    private static void fall(Traveller player) {
        player.moveTo(player.getX() + 1000.0D, player.serverLevel().getMinBuildHeight() - 20,
                player.getZ() + 1000.0D, 0.0F, 0.0F);
        player.setOnGround(false);
        player.setDeltaMovement(0.0D, -3.0D, 0.0D);
    }

    @GameTest(template = "empty", timeoutTicks = 40, batch = "end_void")
    public static void distantVoidReturnsToGroundAndCannotRepeatInTheSameTick(GameTestHelper helper) {
        Traveller player = new Traveller(helper.getLevel());
        try {
            BlockPos feet = ground(helper, new BlockPos(3, 3, 3));
            stand(player, feet);
            fall(player);
            helper.assertTrue(EndVoidRescueLogic.rescue(player), "Distant void must return to remembered ground");
            helper.assertTrue(player.position().distanceToSqr(Vec3.atBottomCenterOf(feet)) < 0.001D,
                    "Return must use the safe surface");
            helper.assertTrue(player.getDeltaMovement().equals(Vec3.ZERO)
                    && player.fallDistance == 0.0F, "Falling motion must be cleared");
            // A second call in the same tick must return false without teleporting again, so the
            // count stays at 1.
            helper.assertTrue(!EndVoidRescueLogic.rescue(player) && player.teleports == 1,
                    "A second callback must not teleport again");
            helper.succeed();
        } finally {
            EndVoidRescueLogic.clear(player.getUUID());
            player.discard();
        }
    }

    @GameTest(template = "empty", timeoutTicks = 40, batch = "end_void")
    public static void refusedTeleportDoesNotPretendThePlayerWasRescued(GameTestHelper helper) {
        Traveller player = new Traveller(helper.getLevel());
        try {
            stand(player, ground(helper, new BlockPos(3, 3, 3)));
            fall(player);
            // With moves refused the player stays in the void, so rescue must report failure
            // rather than treat the teleport call itself as success.
            player.refuseTeleport = true;
            helper.assertTrue(!EndVoidRescueLogic.rescue(player),
                    "Failed movement must not grant permanent void immunity");
            helper.assertTrue(player.getActiveEffects().isEmpty(), "Failed rescue must not apply buffs");
            // The refused attempt still counts as one teleport, so the rate limit must cover
            // failed attempts too.
            helper.assertTrue(!EndVoidRescueLogic.rescue(player) && player.teleports == 1,
                    "Failed movement must also be rate limited");
            helper.succeed();
        } finally {
            EndVoidRescueLogic.clear(player.getUUID());
            player.discard();
        }
    }

    @GameTest(template = "empty", timeoutTicks = 40, batch = "end_void")
    public static void rescuedShulkerDoesNotSnapBackToItsOldAnchor(GameTestHelper helper) {
        Traveller player = new Traveller(helper.getLevel());
        CyriVanSavedData data =
                CyriVanSavedData.get(helper.getLevel());
        try {
            data.setFollower(player.getUUID(), GodType.END);
            BlockPos old = ground(helper, new BlockPos(3, 3, 3));
            stand(player, old);
            // Shulker mode is entered on the first platform, seven blocks from the platform later
            // remembered as ground.
            helper.assertTrue(GodEndLogic.setSelectedEndMorphMode(player, EndMorphMode.SHULKER, false),
                    "Shulker mode must initialize");
            BlockPos home = ground(helper, new BlockPos(10, 3, 3));
            stand(player, home);
            fall(player);
            helper.assertTrue(EndVoidRescueLogic.rescue(player), "Shulker must be rescued");
            // One End state tick after the rescue is where an earlier Shulker position could pull
            // the player back; the player must still be on the rescued spot afterwards.
            GodEndLogic.tickEndState(player, data.getAlignment(player.getUUID())
                    .orElseThrow());
            helper.assertTrue(player.position().distanceToSqr(Vec3.atBottomCenterOf(home)) < 0.001D,
                    "Old Shulker anchors must not pull the player away after rescue");
            helper.succeed();
        } finally {
            // Clears all End transient state, not only the rescue record, because this test also
            // entered Shulker mode.
            GodEndLogic.clearTransientState(player);
            player.discard();
        }
    }

    @GameTest(template = "empty", timeoutTicks = 80, batch = "end_void")
    public static void emptyEndColumnUsesRealSpawnSurfaceInsteadOfStaleSpawnHeight(GameTestHelper helper) {
        // Runs in the test server's End rather than the test's own level, with the platform at
        // far-off coordinates.
        ServerLevel end =
                helper.getLevel().getServer().getLevel(Level.END);
        helper.assertTrue(end != null, "The isolated server must have an End level");
        ServerLevel overworld = helper.getLevel().getServer().overworld();
        BlockPos oldSpawn = overworld.getSharedSpawnPos();
        float oldAngle = overworld.getSharedSpawnAngle();
        Traveller player = new Traveller(end);
        try {
            BlockPos feet = new BlockPos(12000, 180, 12000);
            for (BlockPos pos : BlockPos.betweenClosed(feet.offset(-1, -1, -1), feet.offset(1, -1, 1))) {
                end.setBlockAndUpdate(pos, Blocks.STONE.defaultBlockState());
            }
            // The overworld spawn is set over the platform column at height 1, and the next assert
            // checks that the End reads the same shared spawn. At that stale height, the
            // safe-location search at spawn finds nothing.
            overworld.setDefaultSpawnPos(new BlockPos(feet.getX(), 1, feet.getZ()), 0.0F);
            helper.assertTrue(end.getSharedSpawnPos().getX() == feet.getX(),
                    "End fixture must read shared spawn metadata");

            // Empties a whole column from minimum to maximum build height with flag 2, which
            // updates clients without neighbour updates. The player is placed 20 below it with no
            // remembered ground, which forces the remote fallback.
            BlockPos empty = new BlockPos(13000, end.getMinBuildHeight(), 13000);
            for (int y = end.getMinBuildHeight(); y < end.getMaxBuildHeight(); y++) {
                end.setBlock(empty.atY(y), Blocks.AIR.defaultBlockState(), 2);
            }
            player.moveTo(empty.getX() + 0.5D, end.getMinBuildHeight() - 20,
                    empty.getZ() + 0.5D, 0.0F, 0.0F);
            // The heightmap reports the first free y above the top block, so the stone layer at
            // 179 gives 180, matching feet.
            helper.assertTrue(end.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                            feet.getX(), feet.getZ()) == feet.getY(),
                    "Fixture must have an actual spawn surface at " + feet);
            helper.assertTrue(GodEndLogic.canStandAt(end, player, feet),
                    "Fixture must accommodate the traveller");
            helper.assertTrue(GodEndLogic.findSafeStandLocation(end, player,
                            Vec3.atBottomCenterOf(end.getSharedSpawnPos())) == null,
                    "The old fixed-height fallback must fail in this fixture");
            // Rescue must succeed, and the next check requires the player to land in the End at
            // the platform's bottom centre rather than at the saved spawn height of 1.
            helper.assertTrue(EndVoidRescueLogic.rescue(player), "Empty End void must have a remote fallback");
            helper.assertTrue(player.serverLevel() == end
                            && player.position().distanceToSqr(Vec3.atBottomCenterOf(feet)) < 0.001D,
                    "Rescue must use the actual End spawn surface, not its incorrect saved height");
            helper.succeed();
        } catch (RuntimeException failure) {
            CyriVan.LOGGER.error("End void rescue regression failed", failure);
            throw failure;
        } finally {
            // Restores the overworld spawn position and angle captured at the start, because the
            // spawn is server-wide state and not part of the test structure.
            overworld.setDefaultSpawnPos(oldSpawn, oldAngle);
            EndVoidRescueLogic.clear(player.getUUID());
            player.discard();
        }
    }
}
