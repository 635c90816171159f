/*
 * Game tests for the church altar territory lifecycle. Each test places real altars or bare
 * consecrated-ground nodes in the world data. It then breaks an altar or runs the scheduled
 * consecrated-ground tick, and after a delay asserts which nodes, altars and guardians remain.
 * Tests with a player register a FakePlayer with the level and give it a faith in saved data. They
 * remove it from the player list and discard it in cleanup code. Reconciliation tests call
 * scheduleConsecratedGroundTick first and wait 40 or 60 ticks before asserting. Afterwards they
 * delete any block or node that is expected to survive.
 */
package com.cyrivan.gametest;

import com.cyrivan.data.CyriVanSavedData;
import com.cyrivan.data.CyriVanWorldData;
import com.cyrivan.game.alignment.GodType;
import com.cyrivan.game.world.GodChurchLogic;
import com.cyrivan.game.world.GodConsecrationLogic;
import com.cyrivan.game.world.GodTerritoryDefenderRegistry;
import com.cyrivan.game.world.GodTerritoryLifecycle;
import com.cyrivan.registry.GodBlocks;
import com.cyrivan.registry.GodEntities;
import com.cyrivan.registry.GodItems;
import com.cyrivan.world.block.entity.church.ChurchAltarBlockEntity;
import com.cyrivan.world.entity.wind.WindGuardianEntity;
import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("cyrivan")
@PrefixGameTestTemplate(false)
public final class AltarLifecycleGameTests {
    /**
     * Only static test methods live here, so the class is never instantiated.
     */
    private AltarLifecycleGameTests() {}

    /**
     * For each GodType, a Wind follower in survival with an iron pickaxe must be able to mine a
     * claimed altar whose stored faith is drained, and the break must remove that altar's
     * territory node.
     */
    @GameTest(template = "test/torch_breaker_empty", timeoutTicks = 100, batch = "drained_altar_break")
    public static void windPlayerMinesDrainedAltarsOfEveryFaith(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        FakePlayer player = FakePlayerFactory.get(level, new GameProfile(UUID.randomUUID(), "altar-miner"));
        player.setGameMode(GameType.SURVIVAL);
        // The player joins the level here and is taken off the server's player list in the finally
        // block below, even when an assertion in the loop throws.
        level.addNewPlayer(player);
        CyriVanSavedData.get(level).setFollower(player.getUUID(), GodType.WIND);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_PICKAXE));
        // All placement and mining run inside this 5-tick callback. A failed assertion skips
        // succeed but still reaches the finally cleanup.
        helper.runAfterDelay(5L, () -> {
            try {
                int index = 0;
                for (GodType faith : GodType.values()) {
                    // Each faith gets its own column, starting at relative x 2 and rising by one.
                    // With four faiths, the altars sit at x 2, 3, 4 and 5 on row z 8, so they
                    // never overlap.
                    var pos = helper.absolutePos(new BlockPos(2 + index++, 2, 8));
                    level.setBlockAndUpdate(pos, GodBlocks.CHURCH_ALTAR.get().defaultBlockState());
                    var altar = (ChurchAltarBlockEntity) level.getBlockEntity(pos);
                    altar.claim(faith, UUID.randomUUID());
                    // Draining Double.MAX_VALUE empties whatever amount was stored, whatever the
                    // altar held after the claim.
                    altar.drainStoredFaith(Double.MAX_VALUE);
                    var node = GodTerritoryLifecycle.ensureChurchTerritory(level, altar);
                    // The player stands two blocks south of the altar (z + 2.5) and faces yaw 180,
                    // which is north and toward the block about to be broken.
                    player.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 2.5, 180.0F, 0.0F);
                    helper.assertTrue(altar.canBeBrokenBy(player),
                            "Drained " + faith + " altar must allow normal mining");
                    helper.assertTrue(player.gameMode.destroyBlock(pos),
                            "Normal mining of " + faith + " altar must not crash");
                    // The node id is taken before the break, so the lookup checks that this exact
                    // node was released.
                    helper.assertTrue(CyriVanWorldData.get(level).consecratedGroundById(node.id()).isEmpty(),
                            "Broken " + faith + " altar must release territory");
                }
            } finally {
                level.getServer().getPlayerList().remove(player);
                player.discard();
            }
            helper.succeed();
        });
    }

    /**
     * The owning Wind follower, holding wind essence, breaks a Wind altar while a guardian bound
     * to the altar's node is loaded. The altar block, the territory node and the guardian must all
     * be gone afterwards.
     */
    @GameTest(template = "test/torch_breaker_empty", timeoutTicks = 100, batch = "wind_altar_break")
    public static void windPlayerDismantlesAnAltarWithALoadedGuardian(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        BlockPos pos = helper.absolutePos(new BlockPos(8, 2, 8));
        // Stone goes under the altar position so the altar stands on a solid block.
        level.setBlockAndUpdate(pos.below(), Blocks.STONE.defaultBlockState());
        level.setBlockAndUpdate(pos, GodBlocks.CHURCH_ALTAR.get().defaultBlockState());
        FakePlayer player = FakePlayerFactory.get(level, new GameProfile(UUID.randomUUID(), "altar-test"));
        player.setGameMode(GameType.SURVIVAL);
        // The player stands two blocks east (x + 2.5) facing yaw 90, which is west and toward the
        // altar.
        player.moveTo(pos.getX() + 2.5, pos.getY(), pos.getZ() + 0.5, 90.0F, 0.0F);
        level.addNewPlayer(player);
        CyriVanSavedData.get(level).setFollower(player.getUUID(), GodType.WIND);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(GodItems.WIND_ESSENCE.get()));
        var altar = (ChurchAltarBlockEntity) level.getBlockEntity(pos);
        altar.claim(GodType.WIND, player.getUUID());
        var node = GodTerritoryLifecycle.ensureChurchTerritory(level, altar);
        GodChurchLogic.recordChurchAltarScore(level, altar);
        WindGuardianEntity guardian = GodEntities.WIND_GUARDIAN.get().create(level);
        guardian.moveTo(pos.getX() + 3.5, pos.getY() + 1, pos.getZ() + 0.5, 0.0F, 0.0F);
        // With AI off, the guardian stays where it is placed, three blocks east of the altar, for
        // the whole test.
        guardian.setNoAi(true);
        // The node id and god id in the guardian's persistent data, together with the registry
        // call below, tie this guardian to the same node that breaking the altar should clear.
        guardian.getPersistentData().putUUID("cyrivan_consecrated_node", node.id());
        guardian.getPersistentData().putString("cyrivan_consecrated_god", GodType.WIND.id());
        level.addFreshEntity(guardian);
        GodTerritoryDefenderRegistry.register(guardian, node.id());
        // This check runs before the delayed callback exists. If it fails, the catch must clean up
        // the player and guardian itself, because the callback's finally will never run.
        try {
            helper.assertTrue(altar.canBeBrokenBy(player), "Owning Wind player must be allowed to dismantle with essence");
        } catch (RuntimeException e) {
            level.getServer().getPlayerList().remove(player);
            player.discard();
            guardian.discard();
            throw e;
        }
        helper.runAfterDelay(5L, () -> {
            try {
                helper.assertTrue(player.gameMode.destroyBlock(pos), "Ordinary player breaking must complete without a crash");
                helper.assertTrue(level.getBlockState(pos).isAir(), "Altar must be removed");
                helper.assertTrue(CyriVanWorldData.get(level).consecratedGroundById(node.id()).isEmpty(), "Holy territory must be unregistered");
                helper.assertTrue(guardian.isRemoved(), "Loaded altar guardian must be removed");
            } finally {
                level.getServer().getPlayerList().remove(player);
                player.discard();
                // The guardian is discarded only if breaking the altar did not already remove it.
                if (!guardian.isRemoved()) {
                    guardian.discard();
                }
            }
            helper.succeed();
        });
    }

    /**
     * One consecrated-ground node per faith is added at a loaded position with no altar block
     * there. Within 60 ticks, the scheduled tick must retire every one of them.
     */
    @GameTest(template = "test/torch_breaker_empty", timeoutTicks = 120, batch = "orphan_altar")
    public static void loadedTerritoryWhoseAltarIsMissingIsReclaimed(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        BlockPos pos = helper.absolutePos(new BlockPos(8, 2, 8));
        // The returned node handles are kept so that their ids can be looked up after the delay.
        var nodes = new ArrayList<CyriVanWorldData.ConsecratedGroundNode>();
        for (GodType faith : GodType.values()) {
            nodes.add(CyriVanWorldData.get(level)
                    .addConsecratedGround(faith, level.dimension(), pos));
        }
        GodConsecrationLogic.scheduleConsecratedGroundTick(level.getServer());
        helper.runAfterDelay(60L, () -> {
            for (var node : nodes) {
                helper.assertTrue(CyriVanWorldData.get(level).consecratedGroundById(node.id()).isEmpty(),
                        "Loaded missing altar must not leave permanent " + node.godType()
                                + " holy territory after interrupted removal");
            }
            helper.succeed();
        });
    }

    /**
     * This is the counterpart to the orphan test: a claimed Wind altar's node must still be
     * present after 60 ticks of the scheduled reconciliation.
     */
    @GameTest(template = "test/torch_breaker_empty", timeoutTicks = 120, batch = "healthy_altar")
    public static void healthyClaimedAltarKeepsItsTerritoryDuringReconciliation(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        BlockPos pos = helper.absolutePos(new BlockPos(8, 2, 8));
        level.setBlockAndUpdate(pos, GodBlocks.CHURCH_ALTAR.get().defaultBlockState());
        var altar = (ChurchAltarBlockEntity) level.getBlockEntity(pos);
        altar.claim(GodType.WIND, UUID.randomUUID());
        var node = GodTerritoryLifecycle.ensureChurchTerritory(level, altar);
        GodConsecrationLogic.scheduleConsecratedGroundTick(level.getServer());
        helper.runAfterDelay(60L, () -> {
            helper.assertTrue(CyriVanWorldData.get(level).consecratedGroundById(node.id()).isPresent(),
                    "Healthy altar must retain its holy ground");
            // The altar is cleared after the check so it does not stay in the test area.
            level.removeBlock(pos, false);
            helper.succeed();
        });
    }

    /**
     * A node placed far from any loaded chunk must survive the tick, and the tick must not load
     * that chunk to inspect it.
     */
    @GameTest(template = "test/torch_breaker_empty", timeoutTicks = 100, batch = "unloaded_altar")
    public static void reconciliationDoesNotLoadOrRemoveDormantTerritory(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // An offset of one million blocks on x and z puts the position far outside the test
        // structure. The next assertion confirms that the chunk starts unloaded.
        BlockPos pos = helper.absolutePos(new BlockPos(1_000_000, 2, 1_000_000));
        helper.assertTrue(!level.hasChunkAt(pos), "Distant test territory must begin unloaded");
        CyriVanWorldData data = CyriVanWorldData.get(level);
        var node = data.addConsecratedGround(GodType.WIND, level.dimension(), pos);
        GodConsecrationLogic.scheduleConsecratedGroundTick(level.getServer());
        helper.runAfterDelay(40L, () -> {
            helper.assertTrue(!level.hasChunkAt(pos), "Recovery must not force-load the altar chunk");
            helper.assertTrue(data.consecratedGroundById(node.id()).isPresent(),
                    "Unloaded territory cannot be judged missing");
            // Reconciliation is expected to keep this node, so the test deletes it itself.
            data.removeConsecratedGround(node.id());
            helper.succeed();
        });
    }

    /**
     * A stale Wind node and a newly claimed Plant altar share one position. The tick must retire
     * only the stale node and leave the Plant altar and its node in place.
     */
    @GameTest(template = "test/torch_breaker_empty", timeoutTicks = 120, batch = "replacement_altar")
    public static void staleFaithTerritoryDoesNotDeleteAHealthyReplacementAltar(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        BlockPos pos = helper.absolutePos(new BlockPos(8, 2, 8));
        CyriVanWorldData data = CyriVanWorldData.get(level);
        // The stale node is registered before the altar block exists, so at this position it
        // points at a faith the altar will not have.
        var stale = data.addConsecratedGround(GodType.WIND, level.dimension(), pos);
        level.setBlockAndUpdate(pos, GodBlocks.CHURCH_ALTAR.get().defaultBlockState());
        var altar = (ChurchAltarBlockEntity) level.getBlockEntity(pos);
        altar.claim(GodType.PLANT, UUID.randomUUID());
        var replacement = GodTerritoryLifecycle.ensureChurchTerritory(level, altar);
        GodConsecrationLogic.scheduleConsecratedGroundTick(level.getServer());
        helper.runAfterDelay(60L, () -> {
            helper.assertTrue(data.consecratedGroundById(stale.id()).isEmpty(), "Stale faith territory must be retired");
            helper.assertTrue(data.consecratedGroundById(replacement.id()).isPresent(), "Replacement territory must remain");
            // Comparing with == checks that the very same block-entity instance is still in place
            // and still claimed for Plant, not merely some altar at that spot.
            helper.assertTrue(level.getBlockEntity(pos) == altar && altar.godType() == GodType.PLANT,
                    "Recovery must not delete the replacement altar");
            level.removeBlock(pos, false);
            helper.succeed();
        });
    }
}
