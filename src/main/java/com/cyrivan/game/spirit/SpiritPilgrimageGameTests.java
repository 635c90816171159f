/*
 * Game tests for the return lesson that follows a spirit visit, checked through teachReturn and
 * the prayer mat recipe. One test takes a single player through entering from a wisp, an early
 * teachReturn, a normal end and a repeated teachReturn, and checks that no faith or points come of
 * it. The other ends a visit as a logout, copies the saved invitation tag to a second player to
 * act as the reconnect, then checks that an operator test visit neither saves nor consumes the
 * lesson. Both end any open visit and discard the players in finally.
 */
package com.cyrivan.game.spirit;

import com.cyrivan.data.CyriVanSavedData;
import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("cyrivan_pilgrimage_test")
@PrefixGameTestTemplate(false)
public final class SpiritPilgrimageGameTests {
	/**
	 * Recipe id looked up in the player's recipe book.
	 */
	private static final ResourceLocation MAT = ResourceLocation
			.fromNamespaceAndPath("cyrivan", "prayer_mat");

	private SpiritPilgrimageGameTests() {
	}

	/**
	 * Places stone at relative (5,2,5) with water east of it and stands a sneaking, grounded
	 * survival player on the stone; a second call places the same blocks again.
	 */
	private static FakePlayer player(GameTestHelper helper) {
		FakePlayer player = new FakePlayer(helper.getLevel(), new GameProfile(UUID.randomUUID(), "pilgrim")) {
			@Override
			public boolean hasPermissions(int level) {
				return true;
			}
		};
		player.setGameMode(GameType.SURVIVAL);
		BlockPos floor = helper.absolutePos(new BlockPos(5, 2, 5));
		helper.getLevel().setBlock(floor, Blocks.STONE.defaultBlockState(), 3);
		helper.getLevel().setBlock(floor.east(), Blocks.WATER.defaultBlockState(), 3);
		player.moveTo(floor.above().getBottomCenter());
		player.setOnGround(true);
		player.setShiftKeyDown(true);
		return player;
	}

	@GameTest(template = "empty", timeoutTicks = 60, batch = "pilgrimage")
	public static void firstRealGlimpseTeachesReturnWithoutGrantingAFaith(GameTestHelper helper) {
		FakePlayer player = player(helper);
		try {
			helper.assertTrue(!SpiritDreamInvitations.teachReturn(player),
					"Unvisited players cannot unlock return knowledge");
			helper.assertTrue(SpiritDreamInvitations.enterFromWisp(
					player, player.blockPosition().below().east()), "A real wisp visit must begin");
			helper.assertTrue(!SpiritDreamInvitations.teachReturn(player),
					"The return hint must wait until the player is home");
			// Ending with true counts as returning home; the recipe must then appear without a
			// separate teachReturn call.
			SpiritDreamInvitations.end(player, true);
			helper.assertTrue(player.getRecipeBook().contains(MAT),
					"Returning must reveal the prayer mat recipe");
			helper.assertTrue(!SpiritDreamInvitations.teachReturn(player),
					"Repeated exits must not repeat the lesson");
			helper.assertTrue(CyriVanSavedData.get(helper.getLevel())
					.getAlignment(player.getUUID()).isEmpty(),
					"A glimpse must not force a faith");
			helper.assertTrue(SpiritCultivation.state(player).points() == 0,
					"Return knowledge must not grant cultivation");
			helper.succeed();
		} finally {
			// A second end with false closes any visit left open by a failed assertion.
			SpiritDreamInvitations.end(player, false);
			player.discard();
		}
	}

	@GameTest(template = "empty", timeoutTicks = 60, batch = "pilgrimage")
	public static void disconnectedGlimpseRetainsItsReturnLessonAndTestVisitsDoNotEarnIt(GameTestHelper helper) {
		FakePlayer player = player(helper);
		FakePlayer replacement = player(helper);
		try {
			helper.assertTrue(SpiritDreamInvitations.enterFromWisp(
					player, player.blockPosition().below().east()), "A natural visit must begin");
			// Ending with false stands for logout cleanup.
			SpiritDreamInvitations.end(player, false);
			helper.assertTrue(!player.getRecipeBook().contains(MAT),
					"Logout cleanup must not show a lesson to a disconnected player");
			// Copying the persistent invitation tag carries the pending lesson over as it would be
			// after a login.
			replacement.getPersistentData().put("cyrivan_spirit_invitation",
					player.getPersistentData().getCompound("cyrivan_spirit_invitation").copy());
			helper.assertTrue(SpiritDreamInvitations.teachReturn(replacement),
					"The saved pending lesson must be available on login");
			helper.assertTrue(replacement.getRecipeBook().contains(MAT),
					"Reconnect must still reveal the recipe");

			// Clearing the tag first means the flags checked below can only come from the operator
			// visit.
			replacement.getPersistentData().remove("cyrivan_spirit_invitation");
			replacement.setGameMode(GameType.CREATIVE);
			helper.assertTrue(SpiritDreamInvitations.enterForTesting(replacement),
					"Operator test visit must begin");
			SpiritDreamInvitations.end(replacement, true);
			// A missing compound reads as empty, so both getBoolean calls give false unless the
			// visit wrote the flags.
			helper.assertTrue(!replacement.getPersistentData().getCompound("cyrivan_spirit_invitation")
					.getBoolean("returnLearned") && !replacement.getPersistentData()
					.getCompound("cyrivan_spirit_invitation").getBoolean("returnPending"),
					"Operator visits must not save or consume a return lesson");
			helper.assertTrue(!SpiritDreamInvitations.teachReturn(replacement),
					"Test visits must not earn return knowledge");
			helper.succeed();
		} finally {
			SpiritDreamInvitations.end(player, false);
			SpiritDreamInvitations.end(replacement, false);
			player.discard();
			replacement.discard();
		}
	}
}
