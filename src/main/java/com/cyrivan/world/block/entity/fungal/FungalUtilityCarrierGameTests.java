/*
 * GameTests in the fungal_safety batch, each built in the empty template. Two check that utility
 * blocks and a filled chest reject infection, forerunner coating and attached mushrooms, and that
 * the colony core still hosts growth. The other two share the delivery helper, which lays a dirt
 * floor from a biomass body to a colony core six blocks east and runs the bounded corpse-route
 * search. They then reach private methods and a private field by reflection to check a single
 * payout and that flooding the cached route blocks delivery.
 */
package com.cyrivan.world.block.entity.fungal;

import com.cyrivan.game.fungal.FungalSurfaceGrowth;
import com.cyrivan.game.fungal.FungalTerrainPolicy;
import com.cyrivan.game.fungal.GodFungalLogic;
import com.cyrivan.registry.GodBlocks;
import com.cyrivan.world.block.fungal.FungalMushroomBlock;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * With the prefix turned off, the template is looked up by the bare name "empty".
 */
@GameTestHolder("cyrivan_fungal_safety_test")
@PrefixGameTestTemplate(false)
public final class FungalUtilityCarrierGameTests {
	private FungalUtilityCarrierGameTests() {}

	@GameTest(template = "empty", timeoutTicks = 60, batch = "fungal_safety")
	public static void workstationsCannotBeConvertedOrCovered(GameTestHelper helper) {
		var level = helper.getLevel();
		BlockPos relative = new BlockPos(4, 3, 4);
		BlockPos target = helper.absolutePos(relative);
		List<Block> blocks = List.of(
				Blocks.CRAFTING_TABLE, Blocks.FLETCHING_TABLE, Blocks.SMITHING_TABLE,
				Blocks.CARTOGRAPHY_TABLE, Blocks.LOOM, Blocks.GRINDSTONE, Blocks.STONECUTTER,
				Blocks.ANVIL, Blocks.FURNACE, Blocks.BARREL, Blocks.HOPPER, Blocks.LECTERN,
				Blocks.ENCHANTING_TABLE, Blocks.CHISELED_BOOKSHELF, Blocks.DECORATED_POT);
		for (Block block : blocks) {
			for (Direction direction : Direction.values()) {
				// Clears all six neighbours before each block so that nothing left from the
				// previous case can affect the checks.
				level.setBlock(target.relative(direction), Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
			}
			level.setBlock(target, block.defaultBlockState(), Block.UPDATE_CLIENTS);
			var state = level.getBlockState(target);
			helper.assertTrue(FungalTerrainPolicy.isProtected(level, target, state),
					block + " must be protected");
			helper.assertTrue(!GodFungalLogic.canInfectTerrain(level, target)
					&& !GodFungalLogic.tryInfectTerrain(level, target),
					"Utility conversion must be rejected");
			for (Direction face : Direction.values()) {
				helper.assertTrue(!FungalSurfaceGrowth.canPlaceForerunner(level, target, face)
						&& !FungalSurfaceGrowth.tryPlaceForerunner(level, target, face),
						"Utility faces must not be coated");
				// A fungal mushroom with FACE set to this face, in the neighbouring cell on that
				// side, must not be able to survive there.
				var attached = GodBlocks.FUNGAL_MUSHROOM.get().defaultBlockState()
						.setValue(FungalMushroomBlock.FACE, face);
				helper.assertTrue(!attached.canSurvive(level, target.relative(face)),
						"Mushrooms must not obstruct utility blocks");
			}
			// Equal states show that none of the attempts altered the block.
			helper.assertTrue(level.getBlockState(target).equals(state), "The original block must remain unchanged");
		}
		// Run after the loop so the core is checked in the same cleared spot.
		level.setBlock(target, GodBlocks.FUNGAL_COLONY_CORE.get().defaultBlockState(), Block.UPDATE_CLIENTS);
		helper.assertTrue(FungalTerrainPolicy.canHostGrowth(level, target, level.getBlockState(target)),
				"The colony's own core must retain its native growth-host exception");
		helper.succeed();
	}

	@GameTest(template = "empty", timeoutTicks = 60, batch = "fungal_safety")
	public static void chestInventoryIsUntouchedByInfectionAndCoverAttempts(GameTestHelper helper) {
		var level = helper.getLevel();
		BlockPos target = helper.absolutePos(new BlockPos(4, 3, 4));
		level.setBlockAndUpdate(target, Blocks.CHEST.defaultBlockState());
		var chest = (ChestBlockEntity) level.getBlockEntity(target);
		// Twenty-three diamonds in slot 0 give an exact count to compare afterwards.
		chest.setItem(0, new ItemStack(Items.DIAMOND, 23));
		helper.assertTrue(!GodFungalLogic.tryInfectTerrain(level, target), "A chest must not convert");
		for (Direction face : Direction.values()) {
			helper.assertTrue(!FungalSurfaceGrowth.tryPlaceForerunner(level, target, face),
					"A chest must not be covered");
		}
		// The identity test shows the block entity was not replaced, not just refilled.
		helper.assertTrue(level.getBlockEntity(target) == chest
				&& chest.getItem(0).is(Items.DIAMOND) && chest.getItem(0).getCount() == 23,
				"The same inventory and exact contents must survive");
		helper.succeed();
	}

	private record Delivery(FungalBiomassBlockEntity body, FungalBiomassBlockEntity core, BlockPos source) {}

	private static Delivery delivery(GameTestHelper helper) {
		var level = helper.getLevel();
		BlockPos source = helper.absolutePos(new BlockPos(3, 3, 3));
		// Clears a box from one block west, below and north of the body to seven east, four up and
		// one south, which covers the body, the core and the floor.
		for (BlockPos pos : BlockPos.betweenClosed(source.offset(-1, -1, -1), source.offset(7, 4, 1))) {
			level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
		}
		// A bare dirt floor from the body to the core.
		for (int i = 0; i <= 6; i++) {
			// i from 0 to 6 lays dirt under the body, under the core and under each block between
			// them.
			level.setBlock(source.east(i).below(), Blocks.DIRT.defaultBlockState(), Block.UPDATE_CLIENTS);
		}
		level.setBlock(source, GodBlocks.FUNGAL_BIOMASS.get().defaultBlockState(), Block.UPDATE_CLIENTS);
		level.setBlock(source.east(6), GodBlocks.FUNGAL_COLONY_CORE.get().defaultBlockState(), Block.UPDATE_CLIENTS);
		var body = (FungalBiomassBlockEntity) level.getBlockEntity(source);
		var core = (FungalBiomassBlockEntity) level.getBlockEntity(source.east(6));
		// These 20 biomass are the amount the core is later expected to gain.
		body.setBodyBiomass(20);
		body.setBodySource("minecraft:zombie", false, 0.6F, 1.95F);
		boolean complete = false;
		// Each call is one search slice; 500 slices bound the loop so a search that never ends
		// fails the assertion instead of hanging.
		for (int slice = 0; slice < 500 && !complete; slice++) {
			complete = body.advanceCorpseRoute(level, source);
		}
		helper.assertTrue(complete, "The bounded carrier search must finish");
		return new Delivery(body, core, source);
	}

	private static Object receiver(GameTestHelper helper, Delivery delivery) throws Exception {
		// findConnectedColonyCore is private, so it is called through reflection; a null result
		// means no core was found.
		var method = FungalBiomassBlockEntity.class.getDeclaredMethod("findConnectedColonyCore",
				ServerLevel.class, BlockPos.class);
		method.setAccessible(true);
		return method.invoke(delivery.body(), helper.getLevel(), delivery.source());
	}

	@GameTest(template = "empty", timeoutTicks = 60, batch = "fungal_safety")
	public static void corpsesPayTheirCoreAcrossDryPatchesExactlyOnce(GameTestHelper helper) throws Exception {
		var delivery = delivery(helper);
		helper.assertTrue(receiver(helper, delivery) != null, "The core must be reachable across bare dirt");
		// Both biomass kinds are summed because the test does not fix which kind the body's
		// biomass lands in.
		int before = delivery.core().getBiomass() + delivery.core().getMilitaryBiomass();
		var disperse = FungalBiomassBlockEntity.class.getDeclaredMethod("disperseBodyResourcesToTouchingCore",
				ServerLevel.class, BlockPos.class, boolean.class);
		disperse.setAccessible(true);
		disperse.invoke(delivery.body(), helper.getLevel(), delivery.source(), true);
		helper.assertTrue(delivery.core().getBiomass() + delivery.core().getMilitaryBiomass() == before + 20,
				"The core must receive the body biomass across uninfected ground");
		// A remaining yield of 0 shows the body counted all 20 as delivered.
		helper.assertTrue(delivery.body().getRemainingColonyBiomassYield() == 0,
				"Only accepted biomass may be marked delivered");
		// A second call must add nothing, so a delivery cannot be paid twice.
		disperse.invoke(delivery.body(), helper.getLevel(), delivery.source(), true);
		helper.assertTrue(delivery.core().getBiomass() + delivery.core().getMilitaryBiomass() == before + 20,
				"Repeated delivery must not duplicate biomass");
		helper.succeed();
	}

	@GameTest(template = "empty", timeoutTicks = 60, batch = "fungal_safety")
	public static void changingTheWalkingRouteInvalidatesCachedDelivery(GameTestHelper helper) throws Exception {
		var delivery = delivery(helper);
		helper.assertTrue(receiver(helper, delivery) != null, "The initial route must exist");
		// deliveryPath is the route cached by the earlier receiver lookup; reading it needs
		// reflection.
		var path = FungalBiomassBlockEntity.class.getDeclaredField("deliveryPath");
		path.setAccessible(true);
		@SuppressWarnings("unchecked")
		List<BlockPos> route = (List<BlockPos>) path.get(delivery.body());
		// Takes the first dirt position on the cached route, and orElseThrow fails the test if the
		// route holds no dirt.
		BlockPos flooded = route.stream()
				.filter(pos -> helper.getLevel().getBlockState(pos).is(Blocks.DIRT))
				.findFirst().orElseThrow();
		// Water at that position stops the cached route from passing the recheck.
		helper.getLevel().setBlock(flooded, Blocks.WATER.defaultBlockState(), Block.UPDATE_CLIENTS);
		helper.assertTrue(receiver(helper, delivery) == null,
				"Flooded cached routes must not deliver through water");
		// The yield is still 20, so nothing was paid while the route was blocked.
		helper.assertTrue(delivery.body().getRemainingColonyBiomassYield() == 20,
				"Blocked routes must retain unpaid biomass");
		helper.succeed();
	}
}
