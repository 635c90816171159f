/*
 * Game tests for collecting a dormant Terra Bloomling flower as a seed bulb by sneaking and
 * right-clicking it. Each test builds a RightClickBlock event by hand and passes it straight to
 * GodInteractionLogic.onRightClickBlock. It then inspects the event's cancellation, the block left
 * at the position, the player's inventory or nearby dropped items. The tests cover Plant followers
 * and gods on all six faces, the clicks that must be rejected, and a full inventory with block
 * drops disabled. The fake player is discarded in a finally block, and the last test also restores
 * the block-drop game rule there.
 */
package com.cyrivan.gametest;

import com.cyrivan.data.CyriVanSavedData;
import com.cyrivan.game.alignment.GodType;
import com.cyrivan.game.player.GodInteractionLogic;
import com.cyrivan.registry.GodBlocks;
import com.cyrivan.registry.GodItems;
import com.cyrivan.world.block.plant.TerraBloomlingFlowerBlock;
import com.cyrivan.world.entity.plant.TerraBloomlingEntity;
import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("cyrivan")
@PrefixGameTestTemplate(false)
public final class BloomlingSeedGameTests {
    private BloomlingSeedGameTests() {}

    /**
     * Two roles times six directions gives twelve separate collections, each on a freshly placed
     * flower and support.
     */
    @GameTest(template = "test/torch_breaker_empty", timeoutTicks = 60, batch = "bloomling_seed")
    public static void floraCollectsOneDormantBulbOnEverySurfaceWithoutWakingIt(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        var pos = helper.absolutePos(new BlockPos(8, 5, 8));
        var player = FakePlayerFactory.get(level, new GameProfile(UUID.randomUUID(), "bulb-collect"));
        var data = CyriVanSavedData.get(level);
        try {
            // The same UUID is first a Plant follower and then a Plant god, so both roles go
            // through the identical per-face sequence.
            for (boolean god : new boolean[] {false, true}) {
                if (god) {
                    data.setGod(player.getUUID(), GodType.PLANT);
                } else {
                    data.setFollower(player.getUUID(), GodType.PLANT);
                }
                for (var facing : Direction.values()) {
                    // The stone support sits on the neighbour in the direction given by the
                    // flower's FACING value. It is removed at the end of each iteration so the
                    // next orientation starts without it.
                    var support = pos.relative(facing);
                    level.setBlock(support, Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
                    level.setBlock(pos, GodBlocks.TERRA_BLOOMLING_FLOWER.get().defaultBlockState()
                            .setValue(TerraBloomlingFlowerBlock.FACING, facing), Block.UPDATE_ALL);
                    // Clearing the inventory every iteration makes the check for exactly one bulb
                    // refer to this collection only.
                    player.getInventory().clearContent();
                    player.setShiftKeyDown(true);
                    // Four wheat seeds in the main hand let the test confirm that the collection
                    // neither uses nor consumes the held stack.
                    player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.WHEAT_SEEDS, 4));
                    // The hit is at the block centre on the face opposite the flower's FACING.
                    var hit = new BlockHitResult(Vec3.atCenterOf(pos), facing.getOpposite(), pos, false);
                    var event = new PlayerInteractEvent.RightClickBlock(
                            player, InteractionHand.MAIN_HAND, pos, hit);
                    GodInteractionLogic.onRightClickBlock(event);
                    // The event must be cancelled and its cancellation result must consume the
                    // action.
                    helper.assertTrue(event.isCanceled()
                            && event.getCancellationResult().consumesAction(),
                            "Collection must consume the click");
                    helper.assertTrue(level.getBlockState(pos).isAir(),
                            "The collected dormant Bloomling must be removed");
                    helper.assertTrue(player.getInventory()
                            .countItem(GodItems.TERRA_BLOOMLING_SEED.get()) == 1,
                            "Exactly one bulb must be collected");
                    helper.assertTrue(player.getMainHandItem().is(Items.WHEAT_SEEDS)
                            && player.getMainHandItem().getCount() == 4,
                            "Collection must not consume seeds held for planting");
                    // A second event for the same position, from the off hand, follows the
                    // main-hand click. The bulb count must still be 1 afterwards.
                    GodInteractionLogic.onRightClickBlock(new PlayerInteractEvent.RightClickBlock(
                            player, InteractionHand.OFF_HAND, pos, hit));
                    helper.assertTrue(player.getInventory()
                            .countItem(GodItems.TERRA_BLOOMLING_SEED.get()) == 1,
                            "Offhand must not duplicate collection");
                    // The search box reaches two blocks around the flower, so a bloomling entity
                    // spawned anywhere nearby would fail the test.
                    helper.assertTrue(level.getEntitiesOfClass(
                            TerraBloomlingEntity.class, new AABB(pos).inflate(2.0)).isEmpty(),
                            "Collection must not wake a guardian");
                    level.setBlock(support, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                }
            }
        } finally {
            player.discard();
        }
        helper.succeed();
    }

    /**
     * One flower, held by a Plant follower, faces three rejected clicks in turn: not sneaking with
     * the main hand, sneaking with only the off hand, and sneaking with the main hand after
     * switching to Wind. None of them may change the block or grant a bulb.
     */
    @GameTest(template = "test/torch_breaker_empty", timeoutTicks = 60, batch = "bloomling_seed_restrictions")
    public static void ordinaryClicksAndForeignFaithsDoNotCollectDormantBulbs(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        var pos = helper.absolutePos(new BlockPos(8, 5, 8));
        level.setBlock(pos.below(), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        var flower = GodBlocks.TERRA_BLOOMLING_FLOWER.get().defaultBlockState();
        level.setBlock(pos, flower, Block.UPDATE_ALL);
        var player = FakePlayerFactory.get(level, new GameProfile(UUID.randomUUID(), "bulb-denied"));
        var data = CyriVanSavedData.get(level);
        try {
            data.setFollower(player.getUUID(), GodType.PLANT);
            var hit = new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false);
            GodInteractionLogic.onRightClickBlock(new PlayerInteractEvent.RightClickBlock(
                    player, InteractionHand.MAIN_HAND, pos, hit));
            // Comparing the whole state, not just the block type, also catches any change to its
            // properties.
            helper.assertTrue(level.getBlockState(pos).equals(flower),
                    "Ordinary click must leave the flower dormant");
            // Sneaking is switched on only from here, so the first click above was an ordinary,
            // non-sneaking one.
            player.setShiftKeyDown(true);
            GodInteractionLogic.onRightClickBlock(new PlayerInteractEvent.RightClickBlock(
                    player, InteractionHand.OFF_HAND, pos, hit));
            helper.assertTrue(level.getBlockState(pos).equals(flower),
                    "Offhand-only click must not collect");
            // The player is still sneaking and uses the main hand, so the changed faith is the
            // only reason this click may be rejected.
            data.setFollower(player.getUUID(), GodType.WIND);
            GodInteractionLogic.onRightClickBlock(new PlayerInteractEvent.RightClickBlock(
                    player, InteractionHand.MAIN_HAND, pos, hit));
            helper.assertTrue(level.getBlockState(pos).equals(flower),
                    "Other faiths must not collect Flora's dormant guardian");
            helper.assertTrue(player.getInventory()
                    .countItem(GodItems.TERRA_BLOOMLING_SEED.get()) == 0,
                    "Rejected clicks must not grant a bulb");
        } finally {
            player.discard();
        }
        helper.succeed();
    }

    /**
     * With every main inventory slot full and the doBlockDrops rule off, collection must still
     * succeed and leave exactly one bulb as a dropped item.
     */
    @GameTest(template = "test/torch_breaker_empty", timeoutTicks = 60, batch = "bloomling_seed_full_inventory")
    public static void fullInventoryDropsOneBulbEvenWhenBlockDropsAreDisabled(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        var pos = helper.absolutePos(new BlockPos(8, 5, 8));
        // The rule's previous value is saved so the finally block can restore it for later tests.
        var drops = level.getGameRules().getRule(GameRules.RULE_DOBLOCKDROPS);
        boolean previous = drops.get();
        var player = FakePlayerFactory.get(level, new GameProfile(UUID.randomUUID(), "bulb-full"));
        try {
            drops.set(false, level.getServer());
            CyriVanSavedData.get(level).setFollower(player.getUUID(), GodType.PLANT);
            // The player stands one block east of the flower, well inside the 4-block box searched
            // below for dropped bulbs.
            player.moveTo(pos.getX() + 1.5, pos.getY(), pos.getZ() + 0.5, 0.0F, 0.0F);
            player.setShiftKeyDown(true);
            // Slots 0 to 35 are the hotbar and main inventory, and a full stack of 64 stone in
            // each leaves no room for a bulb.
            for (int slot = 0; slot < 36; slot++) {
                player.getInventory().setItem(slot, new ItemStack(Items.STONE, 64));
            }
            level.setBlock(pos.below(), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
            level.setBlock(pos, GodBlocks.TERRA_BLOOMLING_FLOWER.get().defaultBlockState(), Block.UPDATE_ALL);
            var hit = new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false);
            var event = new PlayerInteractEvent.RightClickBlock(
                    player, InteractionHand.MAIN_HAND, pos, hit);
            GodInteractionLogic.onRightClickBlock(event);
            helper.assertTrue(event.isCanceled() && level.getBlockState(pos).isAir(),
                    "Full inventory must still allow collection");
            // Summing stack counts instead of counting entities means one entity holding two bulbs
            // also fails the exactly-one check.
            int count = level.getEntitiesOfClass(ItemEntity.class, new AABB(pos).inflate(4.0),
                            item -> item.getItem().is(GodItems.TERRA_BLOOMLING_SEED.get())).stream()
                    .mapToInt(item -> item.getItem().getCount()).sum();
            helper.assertTrue(count == 1, "Full inventory must produce exactly one dropped seed bulb");
        } finally {
            // The drop rule is restored before the player is discarded, even when an assertion has
            // already thrown.
            drops.set(previous, level.getServer());
            player.discard();
        }
        helper.succeed();
    }
}
