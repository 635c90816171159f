/*
 * A game test that checks how Water-faith mining speed compares with vanilla penalties. A fake
 * player holding a diamond pickaxe stands in a three-block column. Stone dig speed is measured
 * first while dry and grounded as the baseline. The column is then flooded, and grounded and
 * swimming speeds are compared for a Water follower and then a Fire follower, alongside Mining
 * Fatigue and different SUBMERGED_MINING_SPEED base values. The finally block clears the faith,
 * discards the player and restores the recorded blocks, whether or not an assertion fails.
 */
package com.cyrivan.game.water;

import com.cyrivan.data.CyriVanSavedData;
import com.cyrivan.game.alignment.GodType;
import com.mojang.authlib.GameProfile;

import java.util.LinkedHashMap;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("cyrivan_water_surface_test")
@PrefixGameTestTemplate(false)
public final class WaterMiningGameTests {
	private WaterMiningGameTests() {
	}

	@GameTest(template = "test/torch_breaker_empty", batch = "water_mining")
	public static void waterMiningMatchesDryGroundWithoutRemovingOtherModifiers(GameTestHelper h) {
		ServerLevel level = h.getLevel();
		CyriVanSavedData data = CyriVanSavedData.get(level);
		FakePlayer player = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "water-mining"));
		BlockPos feet = h.absolutePos(new BlockPos(5, 3, 5));
		// Insertion-ordered record of the column's original states, used both to flood the same
		// positions and to restore them.
		LinkedHashMap<BlockPos, BlockState> original = new LinkedHashMap<>();
		try {
			player.moveTo(feet.getX() + 0.5, feet.getY(), feet.getZ() + 0.5);
			player.getInventory().setItem(0, new ItemStack(Items.DIAMOND_PICKAXE));
			player.getInventory().selected = 0;
			data.setFollower(player.getUUID(), GodType.WATER);
			for (int height = 0; height < 3; height++) {
				BlockPos pos = feet.above(height);
				original.put(pos, level.getBlockState(pos));
				level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
			}
			// baseTick refreshes the player's fluid state after the blocks change.
			player.baseTick();
			float dry = speed(player, feet, true);
			// Off the ground on land, vanilla divides speed by 5, and Water followers keep that.
			equal(h, dry / 5.0F, speed(player, feet, false), "A Water player jumping on land keeps the vanilla penalty");
			player.addEffect(new MobEffectInstance(MobEffects.DIG_SLOWDOWN, 200));
			float fatigue = speed(player, feet, true);
			h.assertTrue(fatigue < dry, "Mining Fatigue must affect the fixture");
			player.removeEffect(MobEffects.DIG_SLOWDOWN);
			for (BlockPos pos : original.keySet()) level.setBlock(pos, Blocks.WATER.defaultBlockState(), Block.UPDATE_CLIENTS);
			player.baseTick();
			h.assertTrue(player.isInWaterOrBubble() && player.isEyeInFluid(FluidTags.WATER), "The fixture must be submerged");
			equal(h, dry, speed(player, feet, true), "Water players mining on the seabed should match dry ground");
			equal(h, dry, speed(player, feet, false), "Swimming Water players should not receive the floating penalty");
			player.addEffect(new MobEffectInstance(MobEffects.DIG_SLOWDOWN, 200));
			equal(h, fatigue, speed(player, feet, false), "Mining Fatigue must persist underwater");
			player.removeEffect(MobEffects.DIG_SLOWDOWN);
			// submergedMultiplier only lifts values below 1.0, so 1.0 must match dry speed and
			// 1.25 must scale it up.
			AttributeInstance submergedSpeed = player.getAttribute(Attributes.SUBMERGED_MINING_SPEED);
			submergedSpeed.setBaseValue(1.0);
			equal(h, dry, speed(player, feet, false), "Aqua Affinity's neutral multiplier must not stack into a bonus");
			submergedSpeed.setBaseValue(1.25);
			equal(h, dry * 1.25F, speed(player, feet, false), "Positive submerged tool or mod bonuses should still work");
			submergedSpeed.setBaseValue(0.2);
			data.setFollower(player.getUUID(), GodType.FIRE);
			// For a non-Water follower, the 0.2 multiplier applies when grounded. Swimming adds
			// the off-ground factor of 1/5, giving 0.2 × 0.2 = 0.04.
			equal(h, dry * 0.2F, speed(player, feet, true), "Other faiths should still mine slower underwater");
			equal(h, dry * 0.04F, speed(player, feet, false), "Other faiths should keep both vanilla penalties while swimming");
			h.succeed();
		} finally {
			data.clearGod(player.getUUID());
			player.discard();
			original.forEach((position, state) -> level.setBlock(position, state, Block.UPDATE_CLIENTS));
		}
	}

	private static float speed(FakePlayer player, BlockPos pos, boolean grounded) {
		// Sets the on-ground flag that the ground check reads, so one position yields both
		// grounded and floating speeds.
		player.setOnGround(grounded);
		return player.getDigSpeed(Blocks.STONE.defaultBlockState(), pos);
	}

	private static void equal(GameTestHelper h, float expected, float actual, String message) {
		// Compares within 0.0001 to absorb float rounding.
		h.assertTrue(Math.abs(expected - actual) < 0.0001F, message + ": expected " + expected + ", got " + actual);
	}
}
