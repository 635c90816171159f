/*
 * Game tests for the two bramble hedge blocks, driven by plant-aligned fake players. The tests
 * cover three things: dropping down through a hedge while a standing pose is forced, wall torches
 * placed on every horizontal side, and movement on top of and inside the hedge. Each test sets a
 * hedge at a fixed spot in the template and moves the player to it. It then calls
 * PlantBrambleClimbLogic.update and tick and checks the hedge's collision shape for that player
 * through CollisionContext.of(player). The player's alignment lives in CyriVanSavedData under its
 * UUID, and climb state is cleared by UUID in each finally block that calls update, so later runs
 * start fresh.
 */
package com.cyrivan.gametest;

import com.cyrivan.data.CyriVanSavedData;
import com.cyrivan.game.alignment.GodType;
import com.cyrivan.game.plant.bramble.PlantBrambleClimbLogic;
import com.cyrivan.registry.GodBlocks;
import com.mojang.authlib.GameProfile;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.WallTorchBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * With prefixing off, the template path "test/torch_breaker_empty" is used as written instead of
 * being prefixed with the class name.
 */
@GameTestHolder("cyrivan")
@PrefixGameTestTemplate(false)
public final class PlantBrambleGameTests {
    /**
     * Only static test methods live here, so the class is never instantiated.
     */
    private PlantBrambleGameTests() {}

    /**
     * Every check runs synchronously inside this one call, so the 60-tick timeout is only a
     * ceiling.
     */
    @GameTest(template = "test/torch_breaker_empty", timeoutTicks = 60, batch = "bramble_descent")
    public static void standingDisguisesCanDescendWithoutPoseOrCollisionFighting(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        BlockPos pos = helper.absolutePos(new BlockPos(8, 3, 8));
        FakePlayer player =
                FakePlayerFactory.get(level, new GameProfile(UUID.randomUUID(), "bramble-descend"));
        CyriVanSavedData data = CyriVanSavedData.get(level);
        try {
            // The first pass runs as a follower and the second as a god, so one fake player covers
            // both alignments under the same UUID.
            for (boolean god : new boolean[] {false, true}) {
                if (god) {
                    data.setGod(player.getUUID(), GodType.PLANT);
                } else {
                    data.setFollower(player.getUUID(), GodType.PLANT);
                }
                for (Block block : List.of(GodBlocks.PLANT_BRAMBLE.get(), GodBlocks.PLANT_MASKED_BRAMBLE.get())) {
                    BlockState state = block.defaultBlockState();
                    // UPDATE_CLIENTS sends the change without neighbour updates, so placing the
                    // hedge does not disturb anything else in the fixture.
                    level.setBlock(pos, state, Block.UPDATE_CLIENTS);
                    // Forcing STANDING keeps the player upright even with shift held, which is
                    // what the crouching check below relies on.
                    player.setForcedPose(Pose.STANDING);
                    player.setPose(Pose.STANDING);
                    player.setShiftKeyDown(true);
                    // The feet sit on the hedge's top face, and pitch 90 points the view straight
                    // down.
                    player.moveTo(pos.getX() + 0.5D, pos.getY() + 1.0D, pos.getZ() + 0.5D, 0.0F, 90.0F);

                    // Called with true as the second argument; the collision shape for this player
                    // must then be empty.
                    PlantBrambleClimbLogic.update(player, true, false);
                    helper.assertTrue(!player.isCrouching(), "Fixture must retain the disguise's standing pose");
                    helper.assertTrue(
                            state.getCollisionShape(level, pos, CollisionContext.of(player)).isEmpty(),
                            "Shift and looking down must release top support even in a standing disguise");

                    player.setDeltaMovement(0.1D, -0.0784D, 0.05D);
                    // Over eight ticks, each tick must leave vertical speed negative before the
                    // move is applied, so the player sinks steadily and ends below the hedge's
                    // base y.
                    for (int tick = 0; tick < 8; tick++) {
                        PlantBrambleClimbLogic.tick(player);
                        helper.assertTrue(
                                player.getDeltaMovement().y < 0.0D, "Descent must not alternate with holding still");
                        player.move(MoverType.SELF, player.getDeltaMovement());
                    }
                    helper.assertTrue(
                            player.getY() < pos.getY(), "Disguised player must pass down through the hedge");
                    // Back on top with shift released, update(false, false) must bring the solid
                    // shape back, so the shape follows the most recent update.
                    player.moveTo(pos.getX() + 0.5D, pos.getY() + 1.0D, pos.getZ() + 0.5D, 0.0F, 90.0F);
                    player.setShiftKeyDown(false);
                    PlantBrambleClimbLogic.update(player, false, false);
                    helper.assertTrue(
                            !state.getCollisionShape(level, pos, CollisionContext.of(player)).isEmpty(),
                            "Releasing Shift must restore the walking surface");
                }
            }
        } finally {
            // Cleanup runs even when an assertion throws: it clears the forced pose, drops this
            // UUID's climb state and discards the fake player.
            player.setForcedPose(null);
            PlantBrambleClimbLogic.clear(player.getUUID());
            player.discard();
        }
        // Reached only when no assertion above has thrown.
        helper.succeed();
    }

    @GameTest(template = "test/torch_breaker_empty", timeoutTicks = 60, batch = "bramble_attachments")
    public static void torchesAttachToAllHedgeSidesAndFallWhenSupportIsRemoved(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // The player is made only a follower here; PlantBrambleClimbLogic is never updated, so
        // there is no climb state to clear afterwards.
        BlockPos pos = helper.absolutePos(new BlockPos(8, 4, 8));
        FakePlayer player = FakePlayerFactory.get(level, new GameProfile(UUID.randomUUID(), "bramble-torch"));
        CyriVanSavedData.get(level).setFollower(player.getUUID(), GodType.PLANT);
        try {
            // Two blocks, dry or waterlogged, four horizontal sides and three torch items give 48
            // placements, each from a fresh hedge.
            for (Block block : List.of(GodBlocks.PLANT_BRAMBLE.get(), GodBlocks.PLANT_MASKED_BRAMBLE.get())) {
                for (boolean wet : new boolean[] {false, true}) {
                    for (Direction direction : Direction.Plane.HORIZONTAL) {
                        for (Item item : List.of(Items.TORCH, Items.SOUL_TORCH, Items.REDSTONE_TORCH)) {
                            BlockState state =
                                    block.defaultBlockState().setValue(BlockStateProperties.WATERLOGGED, wet);
                            level.setBlock(pos, state, Block.UPDATE_ALL);
                            BlockPos attached = pos.relative(direction);
                            // The torch cell is cleared to air first, so each placement starts
                            // from an empty cell.
                            level.setBlock(attached, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                            player.moveTo(
                                    attached.getX() + 0.5D, attached.getY(), attached.getZ() + 0.5D, 0.0F, 0.0F);
                            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(item));
                            // The hit point is the centre of the hedge's face on that side, and
                            // the clicked face is that direction. For NORTH the hit lies 0.5 north
                            // of the centre and the torch lands in pos.north().
                            BlockHitResult hit = new BlockHitResult(
                                    Vec3.atCenterOf(pos).relative(direction, 0.5D), direction, pos, false);

                            // useOn runs the item's own placement path, as if the player had
                            // right-clicked that face.
                            InteractionResult result = player.getMainHandItem()
                                    .useOn(new UseOnContext(player, InteractionHand.MAIN_HAND, hit));
                            BlockState torch = level.getBlockState(attached);
                            // Each standing torch item must produce its wall variant when placed
                            // on a side.
                            Block expected =
                                    item == Items.TORCH
                                            ? Blocks.WALL_TORCH
                                            : item == Items.SOUL_TORCH
                                                    ? Blocks.SOUL_WALL_TORCH
                                                    : Blocks.REDSTONE_WALL_TORCH;
                            helper.assertTrue(
                                    result.consumesAction() && torch.is(expected),
                                    item + " must place on " + direction + " side of " + state + ", got " + torch);
                            // FACING must equal the clicked direction, meaning the torch points
                            // away from the hedge, and the torch must still pass canSurvive there.
                            helper.assertTrue(
                                    torch.getValue(WallTorchBlock.FACING) == direction
                                            && torch.canSurvive(level, attached),
                                    "Placed torch must face outward and retain its support");
                            // An attached torch must not change the follower's empty collision
                            // shape through the hedge.
                            helper.assertTrue(
                                    state.getCollisionShape(level, pos, CollisionContext.of(player)).isEmpty(),
                                    "Torch support must not prevent Flora passing through hedge sides");

                            // UPDATE_ALL notifies neighbours, so the wall torch re-checks its
                            // support; its cell must become air once the hedge is gone.
                            level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                            helper.assertTrue(
                                    level.getBlockState(attached).isAir(),
                                    "Removing the hedge must detach its torch");
                        }
                    }
                }
            }
        } finally {
            player.discard();
        }
        helper.succeed();
    }

    @GameTest(template = "test/torch_breaker_empty", timeoutTicks = 60, batch = "bramble_movement")
    public static void floraMovesNormallyOnHedgesButCanStillClimbInside(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // The hedge sits lower here, at relative y 2.
        BlockPos pos = helper.absolutePos(new BlockPos(8, 2, 8));
        FakePlayer player = FakePlayerFactory.get(level, new GameProfile(UUID.randomUUID(), "bramble-move"));
        CyriVanSavedData data = CyriVanSavedData.get(level);
        try {
            for (boolean god : new boolean[] {false, true}) {
                if (god) {
                    data.setGod(player.getUUID(), GodType.PLANT);
                } else {
                    data.setFollower(player.getUUID(), GodType.PLANT);
                }
                for (Block block : List.of(GodBlocks.PLANT_BRAMBLE.get(), GodBlocks.PLANT_MASKED_BRAMBLE.get())) {
                    BlockState state = block.defaultBlockState();
                    level.setBlock(pos, state, Block.UPDATE_CLIENTS);
                    player.setShiftKeyDown(false);
                    player.moveTo(pos.getX() + 0.5D, pos.getY() + 1.0D, pos.getZ() + 0.5D, 0.0F, 0.0F);

                    // Ordinary top-surface walking and jumps should never be
                    // treated as hedge-climbing.
                    for (double y : new double[] {0.0D, -0.0784D, 0.42D}) {
                        Vec3 movement = new Vec3(0.25D, y, 0.15D);
                        player.setDeltaMovement(movement);
                        // hurtMarked is reset before each step, so any velocity correction raised
                        // by update or tick shows up in the check below.
                        player.hurtMarked = false;
                        PlantBrambleClimbLogic.update(player, false, y > 0.0D);
                        PlantBrambleClimbLogic.tick(player);
                        helper.assertTrue(
                                player.getDeltaMovement().equals(movement),
                                "Walking and jumping on hedge tops must retain normal movement");
                        helper.assertTrue(
                                !player.hurtMarked,
                                "Walking on top must not force movement corrections");
                    }
                    // After the top-walking steps, the hedge must still be solid for this player.
                    helper.assertTrue(
                            !state.getCollisionShape(level, pos, CollisionContext.of(player)).isEmpty(),
                            "Flora must retain the hedge's walking surface");

                    // The feet are now at the hedge's base, inside the block, instead of on top.
                    player.moveTo(pos.getX() + 0.5D, pos.getY(), pos.getZ() + 0.5D, 0.0F, 0.0F);
                    player.setDeltaMovement(0.25D, -0.2D, 0.15D);
                    // Both flags are cleared so the next assertions only see what this climb step
                    // and the contact hook set.
                    player.hasImpulse = false;
                    player.hurtMarked = false;
                    PlantBrambleClimbLogic.update(player, false, true);
                    PlantBrambleClimbLogic.tick(player);
                    // Traced: a fall speed of -0.2 must come out of tick as exactly 0.3 upward,
                    // with x 0.25 and z 0.15 untouched.
                    helper.assertTrue(
                            player.getDeltaMovement().equals(new Vec3(0.25D, 0.3D, 0.15D)),
                            "Climbing inside must preserve horizontal speed");
                    helper.assertTrue(
                            state.getCollisionShape(level, pos, CollisionContext.of(player)).isEmpty(),
                            "Flora must still pass through the hedge body");

                    // entityInside is the block's contact hook; it must leave horizontal speed as
                    // it was and must not raise hasImpulse or hurtMarked.
                    state.entityInside(level, pos, player);
                    helper.assertTrue(
                            player.getDeltaMovement().x == 0.25D
                                    && player.getDeltaMovement().z == 0.15D,
                            "Hedge contact must not slow Flora horizontally");
                    helper.assertTrue(!player.hasImpulse && !player.hurtMarked,
                            "Normal climbing must not repeatedly send knockback-style velocity corrections");

                    // A rising velocity of 0.42 passed into the contact hook must come back
                    // exactly equal.
                    player.setDeltaMovement(0.25D, 0.42D, 0.15D);
                    state.entityInside(level, pos, player);
                    helper.assertTrue(
                            player.getDeltaMovement().equals(new Vec3(0.25D, 0.42D, 0.15D)),
                            "Entering brambles mid-jump must preserve the initial jump rather than cancel it");
                }
            }
        } finally {
            // The climb state keyed by this UUID is dropped so no other test sees it.
            PlantBrambleClimbLogic.clear(player.getUUID());
            player.discard();
        }
        helper.succeed();
    }
}
