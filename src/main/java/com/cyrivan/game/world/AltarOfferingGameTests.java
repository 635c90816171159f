/*
 * Game tests drive a church altar through the real server block-use path to check which held items
 * count as themed offerings, when a stack is consumed, and which message keys the player receives.
 * They also check how mining an altar depends on the miner's faith and the altar's stored faith.
 * Each Fixture places an altar and adds a Visitor follower of a chosen faith that records message
 * keys. It force-claims the altar for that faith, and close restores the previous block and clears
 * the faith. One test calls the private offering scorer by reflection across the whole item
 * registry, and the last two run tests from AltarLifecycleGameTests under this holder.
 */
package com.cyrivan.game.world;

import com.cyrivan.data.CyriVanSavedData;
import com.cyrivan.game.alignment.GodType;
import com.cyrivan.game.plant.root.PlantHeartCorePolicy;
import com.cyrivan.gametest.AltarLifecycleGameTests;
import com.cyrivan.registry.GodBlocks;
import com.cyrivan.registry.GodItems;
import com.cyrivan.world.block.entity.church.ChurchAltarBlockEntity;
import com.mojang.authlib.GameProfile;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("cyrivan_altar_offering_test")
@PrefixGameTestTemplate(false)
public final class AltarOfferingGameTests {
    private AltarOfferingGameTests() {}

    /**
     * Fake player that keeps every message it is shown: a translatable message is stored as its
     * translation key, any other as plain text, so tests can assert on keys such as
     * cyrivan.church.offering_progress regardless of language.
     */
    private static final class Visitor extends FakePlayer {
        final List<String> messages = new ArrayList<>();

        Visitor(ServerLevel level) {
            super(level, new GameProfile(UUID.randomUUID(), "altar-offerer"));
        }

        @Override
        public void displayClientMessage(Component message, boolean actionBar) {
            messages.add(message.getContents() instanceof TranslatableContents text
                    ? text.getKey() : message.getString());
        }
    }

    private static final class Fixture implements AutoCloseable {
        final ServerLevel level;
        final BlockPos pos;
        final BlockState previous;
        final Visitor player;
        final ChurchAltarBlockEntity altar;

        /**
         * The altar is placed and its block entity captured before the player exists; the follower
         * faith is set before the forced claim, so the visitor is a member of the faith that owns
         * the altar.
         */
        Fixture(GameTestHelper h, GodType faith) {
            level = h.getLevel();
            // Structure-relative (8, 3, 8); every fixture in this class uses the same spot, so
            // tests that open several fixtures in turn rely on close restoring it.
            pos = h.absolutePos(new BlockPos(8, 3, 8));
            previous = level.getBlockState(pos);
            level.setBlock(pos, GodBlocks.CHURCH_ALTAR.get().defaultBlockState(), Block.UPDATE_ALL);
            altar = (ChurchAltarBlockEntity) level.getBlockEntity(pos);
            player = new Visitor(level);
            player.setGameMode(GameType.SURVIVAL);
            // Stands the player two blocks along +z from the altar's bottom centre, close enough
            // for the use call to count as a real interaction.
            player.moveTo(pos.getBottomCenter().add(0.0D, 0.0D, 2.0D));
            CyriVanSavedData.get(level).setFollower(player.getUUID(), faith);
            altar.forceClaimForTesting(faith, player.getUUID());
        }

        /**
         * Puts the stack in the chosen hand, then sends a use on the altar's top face through the
         * server game mode, the same path a player click takes; tests then read the count of the
         * stack they passed in to see whether it was consumed.
         */
        InteractionResult use(InteractionHand hand, ItemStack stack) {
            player.setItemInHand(hand, stack);
            return player.gameMode.useItemOn(player, level, stack, hand,
                    new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
        }

        @Override
        public void close() {
            // Restoring the previous block removes the altar and its block entity; the player's
            // faith is then cleared and the entity discarded.
            level.setBlock(pos, previous, Block.UPDATE_ALL);
            CyriVanSavedData.get(level).clearGod(player.getUUID());
            player.getTextFilter().leave();
            player.discard();
        }
    }

    @GameTest(template = "test/torch_breaker_empty", batch = "altar_offerings")
    public static void floraAcceptsKelpThroughTheRealBlockInteraction(GameTestHelper h) {
        try (Fixture f = new Fixture(h, GodType.PLANT)) {
            ItemStack kelp = new ItemStack(Items.KELP, 4);
            // consumesAction shows the interaction was handled here; the count dropping from 4 to
            // 3 shows exactly one item was taken.
            h.assertTrue(f.use(InteractionHand.MAIN_HAND, kelp).consumesAction(),
                    "Kelp must consume the altar interaction");
            h.assertTrue(kelp.getCount() == 3, "Exactly one kelp must be offered");
            h.assertTrue(f.altar.offeringQuestProgress() > 0.0D,
                    "Kelp must advance the offering instead of opening the menu");
            h.assertTrue(f.player.messages.contains("cyrivan.church.offering_progress"),
                    "Player must receive offering feedback");
        }
        h.succeed();
    }

    @GameTest(template = "test/torch_breaker_empty", batch = "altar_offerings")
    public static void otherAquaticPlantsAndExistingLandPlantsRemainAccepted(GameTestHelper h) {
        try (Fixture f = new Fixture(h, GodType.PLANT)) {
            // All three items go to the same altar, so progress accumulates; each must take one
            // item (3 to 2) and raise progress above the value before its own use.
            for (Item item : List.of(Items.SEAGRASS, Items.SEA_PICKLE, Items.WHEAT_SEEDS)) {
                double previous = f.altar.offeringQuestProgress();
                ItemStack stack = new ItemStack(item, 3);
                f.use(InteractionHand.MAIN_HAND, stack);
                h.assertTrue(stack.getCount() == 2
                                && f.altar.offeringQuestProgress() > previous,
                        "Aquatic and existing land plants must both advance Flora offerings: " + item);
            }
        }
        h.succeed();
    }

    @GameTest(template = "test/torch_breaker_empty", batch = "altar_offerings")
    public static void everyRegisteredShapeshiftItemHasPositiveFloraOfferingValue(GameTestHelper h) throws Exception {
        // scoreThemedOffering is private and static, so it is looked up by reflection and invoked
        // with a null receiver; the boxed Double result is unboxed for the range check.
        Method score = GodChurchLogic.class.getDeclaredMethod(
                "scoreThemedOffering", ItemStack.class, GodType.class);
        score.setAccessible(true);
        int checked = 0;
        for (Item item : BuiltInRegistries.ITEM) {
            ItemStack stack = new ItemStack(item);
            // Only items that PlantHeartCorePolicy accepts as shapeshift items are scored; each
            // must score between 2.0 and 6.0 for PLANT, and more than 20 must be checked so the
            // filter is not trivially small.
            if (!PlantHeartCorePolicy.isValid(stack)) continue;
            double value = (Double) score.invoke(null, stack, GodType.PLANT);
            h.assertTrue(value >= 2.0D && value <= 6.0D,
                    "Every valid shapeshift item must be a usable offering: " + item);
            checked++;
        }
        h.assertTrue(checked > 20,
                "The registry check must exercise the full plant selection, not a small allowlist");
        h.succeed();
    }

    @GameTest(template = "test/torch_breaker_empty", batch = "altar_offerings")
    public static void columnFormsAndBloomlingBulbsAreConsumedAsOfferings(GameTestHelper h) {
        for (Item item : List.of(Items.CACTUS, Items.SUGAR_CANE, Items.BAMBOO,
                Items.BROWN_MUSHROOM, GodItems.TERRA_BLOOMLING_SEED.get())) {
            // A new fixture per item gives each one a fresh altar at zero progress, so the
            // progress check counts only that single item.
            try (Fixture f = new Fixture(h, GodType.PLANT)) {
                ItemStack stack = new ItemStack(item, 3);
                h.assertTrue(PlantHeartCorePolicy.isValid(stack),
                        "Test item must be a real form option: " + item);
                f.use(InteractionHand.MAIN_HAND, stack);
                h.assertTrue(stack.getCount() == 2 && f.altar.offeringQuestProgress() > 0.0D,
                        "Form items must be consumed once and advance the altar offering: " + item);
            }
        }
        h.succeed();
    }

    @GameTest(template = "test/torch_breaker_empty", batch = "altar_offerings")
    public static void offhandKelpAndCreativeOfferingsUseTheExistingConsumptionRules(GameTestHelper h) {
        try (Fixture f = new Fixture(h, GodType.PLANT)) {
            ItemStack stack = new ItemStack(Items.KELP, 4);
            f.use(InteractionHand.OFF_HAND, stack);
            h.assertTrue(stack.getCount() == 3 && f.altar.offeringQuestProgress() > 0.0D,
                    "Offhand kelp must be consumed once");

            double previous = f.altar.offeringQuestProgress();
            // Switching to creative keeps the same offhand stack: its count must stay 3 while
            // progress still rises above the value reached by the survival offering.
            f.player.setGameMode(GameType.CREATIVE);
            f.use(InteractionHand.OFF_HAND, stack);
            h.assertTrue(stack.getCount() == 3 && f.altar.offeringQuestProgress() > previous,
                    "Creative offerings must progress without consuming the stack");
        }
        h.succeed();
    }

    @GameTest(template = "test/torch_breaker_empty", batch = "altar_offerings")
    public static void waterStillAcceptsKelpWithoutReceivingTheFloraBonus(GameTestHelper h) {
        // Kelp offered to a WATER altar by a WATER follower must still take one item and add
        // progress.
        try (Fixture f = new Fixture(h, GodType.WATER)) {
            ItemStack stack = new ItemStack(Items.KELP, 4);
            f.use(InteractionHand.MAIN_HAND, stack);
            h.assertTrue(stack.getCount() == 3 && f.altar.offeringQuestProgress() > 0.0D,
                    "Water's kelp offering must remain valid");
        }
        h.succeed();
    }

    @GameTest(template = "test/torch_breaker_empty", batch = "altar_offerings")
    public static void foreignFaithAndUnrelatedItemsAreNotConsumed(GameTestHelper h) {
        try (Fixture f = new Fixture(h, GodType.PLANT)) {
            ItemStack stone = new ItemStack(Items.STONE, 4);
            f.use(InteractionHand.MAIN_HAND, stone);
            // Stone leaves the count at 4 and progress at exactly 0.0, and the player gets the
            // offering_rejected key.
            h.assertTrue(stone.getCount() == 4 && f.altar.offeringQuestProgress() == 0.0D,
                    "Unrelated items must be rejected without consumption");
            h.assertTrue(f.player.messages.contains("cyrivan.church.offering_rejected"),
                    "Rejected items need feedback");

            // The altar stays claimed by PLANT while the player becomes a WATER follower, so kelp
            // must be refused with the wrong_faith key and nothing taken.
            CyriVanSavedData.get(f.level).setFollower(f.player.getUUID(), GodType.WATER);
            ItemStack kelp = new ItemStack(Items.KELP, 4);
            f.use(InteractionHand.MAIN_HAND, kelp);
            h.assertTrue(kelp.getCount() == 4 && f.altar.offeringQuestProgress() == 0.0D,
                    "Kelp must not bypass matching-faith rules");
            h.assertTrue(f.player.messages.contains("cyrivan.church.wrong_faith"),
                    "Foreign followers need existing feedback");
        }
        h.succeed();
    }

    @GameTest(template = "test/torch_breaker_empty", batch = "altar_offerings")
    public static void drainedAltarsExplainWhyTheyCannotAcceptTheItem(GameTestHelper h) {
        try (Fixture f = new Fixture(h, GodType.PLANT)) {
            // Draining by Double.MAX_VALUE empties the altar whatever it held at creation.
            f.altar.drainStoredFaith(Double.MAX_VALUE);
            h.assertTrue(f.altar.isDrained(), "Test altar must be drained like the reported altar");
            ItemStack kelp = new ItemStack(Items.KELP, 4);
            // The drained altar still returns a consuming result for a held offering but keeps the
            // whole stack and reports offering_drained.
            h.assertTrue(f.use(InteractionHand.MAIN_HAND, kelp).consumesAction(),
                    "Drained rejection must stop menu fallback");
            h.assertTrue(kelp.getCount() == 4 && f.altar.offeringQuestProgress() == 0.0D,
                    "A drained altar must preserve the offering");
            h.assertTrue(f.player.messages.contains("cyrivan.church.offering_drained"),
                    "Drained rejection must explain the cause");
        }
        h.succeed();
    }

    @GameTest(template = "test/torch_breaker_empty", batch = "altar_offerings")
    public static void emptyHandStillOpensADrainedAltarsMenu(GameTestHelper h) {
        try (Fixture f = new Fixture(h, GodType.PLANT)) {
            f.altar.drainStoredFaith(Double.MAX_VALUE);
            // With an empty hand the drained altar still handles the interaction, and the
            // offering_drained message must not be sent.
            h.assertTrue(f.use(InteractionHand.MAIN_HAND, ItemStack.EMPTY).consumesAction(),
                    "Empty-hand access to the menu must remain available");
            h.assertFalse(f.player.messages.contains("cyrivan.church.offering_drained"),
                    "An empty hand is not a rejected offering");
        }
        h.succeed();
    }

    @GameTest(template = "test/torch_breaker_empty", batch = "altar_dismantling")
    public static void matchingEssenceNoLongerDrainsStoredFaith(GameTestHelper h) {
        try (Fixture f = new Fixture(h, GodType.PLANT)) {
            // Using the altar's own faith essence must leave stored faith unchanged, keep the
            // altar undrained and keep both essence items.
            double previous = f.altar.storedFaith();
            ItemStack essence = new ItemStack((ItemLike) GodItems.PLANT_ESSENCE.get(), 2);
            f.use(InteractionHand.MAIN_HAND, essence);
            h.assertTrue(f.altar.storedFaith() == previous && !f.altar.isDrained(),
                    "Matching essence must not drain the altar");
            h.assertTrue(essence.getCount() == 2,
                    "Inspecting an owned altar must not consume essence");
        }
        h.succeed();
    }

    @GameTest(template = "test/torch_breaker_empty", batch = "altar_dismantling")
    public static void ordinaryToolsWorkForEveryOwningFaithAndFaithStorageSlowsProgress(GameTestHelper h) {
        // Runs once per GodType, each with its own fixture at the same position; close puts the
        // original block back before the next faith.
        for (GodType faith : GodType.values()) {
            try (Fixture f = new Fixture(h, faith)) {
                f.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_PICKAXE));
                BlockState state = f.level.getBlockState(f.pos);
                h.assertTrue(f.altar.canBeBrokenBy(f.player),
                        "Members must be allowed to use a normal tool: " + faith);
                float low = state.getDestroyProgress(f.player, f.level, f.pos);
                h.assertTrue(low > 0.0F,
                        "Ordinary mining must make progress: " + faith);
                // Adding 2500 stored faith must lower per-tick destroy progress while keeping it
                // above zero; reading stored faith afterwards shows that measuring progress takes
                // none of it.
                f.altar.addStoredFaith(2500.0D);
                float high = state.getDestroyProgress(f.player, f.level, f.pos);
                h.assertTrue(high > 0.0F && high < low,
                        "More stored faith must mean slower but possible mining: " + faith);
                double stored = f.altar.storedFaith();
                h.assertTrue(stored >= 2500.0D, "Mining progress must not drain stored faith");

                // Picks a faith that always differs from the owner: WATER, or WIND when the owner
                // is WATER. A foreign miner then gets zero progress, destroyBlock returns false
                // and the same block entity instance is still in place.
                CyriVanSavedData.get(f.level).setFollower(f.player.getUUID(),
                        faith == GodType.WATER ? GodType.WIND : GodType.WATER);
                h.assertFalse(f.altar.canBeBrokenBy(f.player), "Other faiths must remain blocked");
                h.assertTrue(state.getDestroyProgress(f.player, f.level, f.pos) == 0.0F,
                        "Foreign mining must have zero progress");
                h.assertFalse(f.player.gameMode.destroyBlock(f.pos),
                        "Server must also reject a foreign direct break");
                h.assertTrue(f.level.getBlockEntity(f.pos) == f.altar,
                        "Rejected mining must leave the altar intact");

                // Restoring the owning faith lets destroyBlock succeed and leaves air at the
                // altar's position.
                CyriVanSavedData.get(f.level).setFollower(f.player.getUUID(), faith);
                h.assertTrue(f.player.gameMode.destroyBlock(f.pos),
                        "The owning faith must complete normal tool mining: " + faith);
                h.assertTrue(f.level.getBlockState(f.pos).isAir(),
                        "Completed mining must actually remove the altar");
            }
        }
        h.succeed();
    }

    @GameTest(template = "test/torch_breaker_empty", timeoutTicks = 100, batch = "altar_guardian_cleanup")
    public static void existingGuardianAndTerritoryRemovalRegression(GameTestHelper h) {
        // Runs the shared lifecycle test with this helper, so it counts under this holder's batch
        // and timeout.
        AltarLifecycleGameTests.windPlayerDismantlesAnAltarWithALoadedGuardian(h);
    }

    @GameTest(template = "test/torch_breaker_empty", timeoutTicks = 100, batch = "altar_drained_cleanup")
    public static void existingDrainedAltarMiningRegression(GameTestHelper h) {
        AltarLifecycleGameTests.windPlayerMinesDrainedAltarsOfEveryFaith(h);
    }
}
