/*
 * Exercises the faith death-loot path in a live test level. A helper spawns fake players inside
 * the test structure and can assign them a faith in the saved data. The tests then call
 * FaithDeathLootLogic.roll or capture directly, post LivingDropsEvent on the NeoForge bus, and
 * inspect the drop list. Each test wraps its work in try/finally so finish runs even after a
 * failed assertion, clearing the faith, any pending snapshot and the fake entity. The game-rule
 * test also saves and restores two level-wide rules.
 */
package com.cyrivan.game.alignment;

import com.cyrivan.data.CyriVanSavedData;
import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameRules;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/** In-world death-resource tests using the runtime data-pack loot tables. */
@GameTestHolder("cyrivan_faith_loot_test")
@PrefixGameTestTemplate(false)
public final class FaithDeathLootGameTests {

    private FaithDeathLootGameTests() {
    }

    /**
     * Each call creates a fresh random UUID, so two players in one test keep separate saved-data
     * and pending entries; a null faith leaves the player unassigned.
     */
    private static FakePlayer player(GameTestHelper h, GodType faith) {
        FakePlayer player = new FakePlayer(h.getLevel(),
                new GameProfile(UUID.randomUUID(), "faith-loot-test"));
        // The relative position (2, 2, 2) is converted to world coordinates, so the player stands
        // inside this test's own structure rather than at a fixed world spot.
        player.moveTo(h.absolutePos(new BlockPos(2, 2, 2)).getBottomCenter());
        if (faith != null) CyriVanSavedData.get(h.getLevel()).setFollower(player.getUUID(), faith);
        return player;
    }

    /**
     * capture always removes the player's pending entry first, so calling it here discards any
     * snapshot a test left unconsumed; clearing the faith beforehand keeps capture from storing it
     * again from the saved data.
     */
    private static void finish(FakePlayer player) {
        CyriVanSavedData.get(player.serverLevel()).clearGod(player.getUUID());
        FaithDeathLootLogic.capture(player);
        player.discard();
    }

    @GameTest(template = "empty", batch = "faith_loot")
    public static void allEightRuntimeTablesLoadAndProduceTheirThemedResources(GameTestHelper h) {
        FakePlayer killer = player(h, null);
        FakePlayer victim = player(h, null);
        try {
            // A player-attack source makes source.getEntity() the killer, so roll passes the
            // killer as LAST_DAMAGE_PLAYER and applies its luck, which covers the player-kill
            // branch of the tables.
            DamageSource source = h.getLevel().damageSources().playerAttack(killer);
            // The switch below is a switch expression with no default, so Java requires it to
            // cover every GodType; adding a constant stops this file compiling until that faith's
            // expected items are listed.
            for (GodType faith : GodType.values()) {
                int total = 0;
                // The 128 rolls per faith give random tables many chances, and total only has to
                // be above zero across all of them; a table with low-chance entries still passes,
                // while one that yields nothing on every roll fails the check after the loop.
                for (int roll = 0; roll < 128; roll++) {
                    // recentlyHit is true, but with a player-attack source the killer is already
                    // found through source.getEntity(), so the kill-credit fallback is not
                    // reached.
                    List<ItemStack> loot = FaithDeathLootLogic.roll(victim, source,
                            faith, true);
                    total += loot.stream().mapToInt(ItemStack::getCount).sum();
                    for (ItemStack stack : loot) {
                        // Empty stacks are skipped just as the drops handler skips them, so they
                        // can neither fail the themed-item check nor raise the total.
                        if (stack.isEmpty()) continue;
                        boolean expected = switch (faith) {
                            case LIFE -> stack.is(Items.GLOWSTONE_DUST);
                            case UNDEATH -> stack.is(Items.ROTTEN_FLESH)
                                    || stack.is(Items.BONE) || stack.is(Items.ARROW)
                                    || stack.is(Items.IRON_INGOT)
                                    || stack.is(Items.CARROT) || stack.is(Items.POTATO);
                            case PLANT -> stack.is(Items.WHEAT_SEEDS)
                                    || stack.is(Items.OAK_SAPLING);
                            case WATER -> stack.is(Items.PRISMARINE_SHARD)
                                    || stack.is(Items.PRISMARINE_CRYSTALS)
                                    || stack.is(Items.COD) || stack.is(Items.SALMON)
                                    || stack.is(Items.PUFFERFISH)
                                    || stack.is(Items.TROPICAL_FISH);
                            case WIND -> stack.is(Items.BREEZE_ROD);
                            case FIRE -> stack.is(Items.BLAZE_ROD);
                            case END -> stack.is(Items.ENDER_PEARL)
                                    || stack.is(Items.SHULKER_SHELL);
                            case FUNGAL -> stack.is(Items.BROWN_MUSHROOM)
                                    || stack.is(Items.RED_MUSHROOM);
                        };
                        h.assertTrue(expected,
                                "Unexpected faith loot for " + faith + ": " + stack);
                    }
                }
                h.assertTrue(total > 0, "Runtime table must not be missing or empty for " + faith);
            }
            h.succeed();
        } finally {
            finish(killer);
            finish(victim);
        }
    }

    @GameTest(template = "empty", batch = "faith_loot")
    public static void snapshotSurvivesAlignmentRemovalAndAddsOnlyOneSetToNormalDrops(
            GameTestHelper h) {
        // PLANT is captured and then cleared before the drop event, which shows that payout comes
        // from the snapshot and not from the saved data at death time.
        FakePlayer victim = player(h, GodType.PLANT);
        try {
            FaithDeathLootLogic.capture(victim);
            CyriVanSavedData.get(h.getLevel()).clearGod(victim.getUUID());
            // Health 0 makes isDeadOrDying true; without it the handler would consume the snapshot
            // and return without paying anything.
            victim.setHealth(0.0F);
            ArrayList<ItemEntity> drops = new ArrayList<>();
            // An ordinary diamond drop is placed in the list first, so the test can check that the
            // handler only appends items and leaves existing entries alone.
            drops.add(new ItemEntity(h.getLevel(), 0, 0, 0,
                    new ItemStack(Items.DIAMOND, 2)));
            DamageSource source = h.getLevel().damageSources().generic();
            NeoForge.EVENT_BUS.post(new LivingDropsEvent(victim, source,
                    drops, false));
            // Summing the diamond counts, rather than counting entities, catches a stack that was
            // altered, duplicated (sum 4) or removed (sum 0).
            h.assertTrue(drops.stream().filter(drop ->
                            drop.getItem().is(Items.DIAMOND))
                            .mapToInt(drop -> drop.getItem().getCount()).sum() == 2,
                    "Inventory drops must be untouched");
            h.assertTrue(drops.stream().anyMatch(drop ->
                            drop.getItem().is(Items.WHEAT_SEEDS)),
                    "The death faith must survive alignment clearing");
            ArrayList<ItemEntity> repeated = new ArrayList<>();
            // A second event for the same death finds no pending entry, because the first event's
            // handler removed it, so this fresh list must stay empty.
            NeoForge.EVENT_BUS.post(new LivingDropsEvent(victim, source,
                    repeated, false));
            h.assertTrue(repeated.isEmpty(), "A consumed snapshot must not pay again");
            h.succeed();
        } finally {
            finish(victim);
        }
    }

    @GameTest(template = "empty", batch = "faith_loot")
    public static void cancelledDropsLivingPlayersAndMortalsCannotProduceFaithLoot(
            GameTestHelper h) {
        FakePlayer victim = player(h, GodType.PLANT);
        try {
            DamageSource source = h.getLevel().damageSources().generic();
            // First case: the player is still alive, so the handler removes the snapshot and
            // returns before rolling.
            FaithDeathLootLogic.capture(victim);
            ArrayList<ItemEntity> drops = new ArrayList<>();
            NeoForge.EVENT_BUS.post(new LivingDropsEvent(victim, source,
                    drops, false));
            h.assertTrue(drops.isEmpty(), "A living player must not produce death resources");

            FaithDeathLootLogic.capture(victim);
            victim.setHealth(0.0F);
            // The handler subscribes with receiveCanceled, so it still runs on this cancelled
            // event; it removes the snapshot and then returns on isCanceled.
            LivingDropsEvent cancelled = new LivingDropsEvent(victim, source, drops, false);
            cancelled.setCanceled(true);
            NeoForge.EVENT_BUS.post(cancelled);
            h.assertTrue(drops.isEmpty(), "Cancelled drops must not emit faith resources");
            // The same list is reused throughout, so each isEmpty check also confirms that none of
            // the earlier steps added anything.
            NeoForge.EVENT_BUS.post(new LivingDropsEvent(victim, source,
                    drops, false));
            h.assertTrue(drops.isEmpty(), "Cancellation must consume the pending snapshot");

            // Last case: the faith is cleared before capture, so no entry is stored and even a
            // dead player yields nothing.
            CyriVanSavedData.get(h.getLevel()).clearGod(victim.getUUID());
            FaithDeathLootLogic.capture(victim);
            NeoForge.EVENT_BUS.post(new LivingDropsEvent(victim, source,
                    drops, false));
            h.assertTrue(drops.isEmpty(), "Unassigned players must not produce resources");
            h.succeed();
        } finally {
            finish(victim);
        }
    }

    /**
     * This test has its own batch because game rules belong to the whole level and tests in one
     * batch run together.
     */
    @GameTest(template = "empty", batch = "faith_loot_rules")
    public static void mobLootRuleControlsResourcesButKeptInventoryDoesNot(GameTestHelper h) {
        FakePlayer victim = player(h, GodType.PLANT);
        var rules = h.getLevel().getGameRules();
        // The original values are read before anything changes, so the finally block can restore
        // them even when an assertion throws.
        boolean oldLoot = rules.getBoolean(GameRules.RULE_DOMOBLOOT);
        boolean oldKeep = rules.getBoolean(GameRules.RULE_KEEPINVENTORY);
        try {
            victim.setHealth(0.0F);
            rules.getRule(GameRules.RULE_DOMOBLOOT).set(false, h.getLevel().getServer());
            DamageSource source = h.getLevel().damageSources().generic();
            ArrayList<ItemEntity> drops = new ArrayList<>();
            // The handler removes the snapshot before it checks doMobLoot, so this capture is
            // consumed without payment; that is why a second capture follows below.
            FaithDeathLootLogic.capture(victim);
            NeoForge.EVENT_BUS.post(new LivingDropsEvent(victim, source,
                    drops, false));
            h.assertTrue(drops.isEmpty(), "Disabled mob loot must suppress faith resources");

            rules.getRule(GameRules.RULE_DOMOBLOOT).set(true, h.getLevel().getServer());
            // keepInventory is turned on to show the handler ignores it; only a pending faith,
            // cancellation, death state, spectator mode and doMobLoot decide payment.
            rules.getRule(GameRules.RULE_KEEPINVENTORY).set(true, h.getLevel().getServer());
            FaithDeathLootLogic.capture(victim);
            NeoForge.EVENT_BUS.post(new LivingDropsEvent(victim, source,
                    drops, false));
            h.assertTrue(drops.stream().anyMatch(drop ->
                            drop.getItem().is(Items.WHEAT_SEEDS)),
                    "Keeping equipment must not erase themed resources");
            h.succeed();
        } finally {
            rules.getRule(GameRules.RULE_DOMOBLOOT).set(oldLoot, h.getLevel().getServer());
            rules.getRule(GameRules.RULE_KEEPINVENTORY).set(oldKeep, h.getLevel().getServer());
            finish(victim);
        }
    }
}
