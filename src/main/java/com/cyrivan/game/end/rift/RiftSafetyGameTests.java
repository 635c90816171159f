/*
 * Game tests for the passage dimension's safety rules and for the uncapped stats of undeath
 * servants. passage uses reflection to swap the test level's dimension field to
 * EndSpatialRiftLogic.PASSAGE, runs an exercise, then restores the field, so passage rules can be
 * checked in the ordinary test level. The fluid tests confirm that water, lava, buckets and
 * waterlogging are refused only while the level reports the passage, and that clearRoomFluids
 * dries old floods. The servant test checks that a high-kill minion's stats pass vanilla caps and
 * survive attribute save, client copy and entity reload, while a wild mob keeps its caps.
 */
package com.cyrivan.game.end.rift;

import com.cyrivan.game.GodTuning;
import com.cyrivan.game.undeath.GodUndeathLogic;
import com.cyrivan.game.undeath.UndeathAttributeLimits;

import java.lang.reflect.Field;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("cyrivan_rift_safety_test")
@PrefixGameTestTemplate(false)
public final class RiftSafetyGameTests {
	private RiftSafetyGameTests() {}

	/**
	 * Lets test bodies throw checked exceptions, such as the reflection ones, which Runnable would
	 * not allow.
	 */
	@FunctionalInterface
	private interface Exercise { void run() throws Exception; }

	/** Runs the exercise with the test level temporarily reporting the passage dimension. */
	private static void passage(GameTestHelper h, Exercise exercise) throws Exception {
		// Reflection is used because the level's dimension key is a private field of Level with no
		// setter.
		Field field = Level.class.getDeclaredField("dimension");
		field.setAccessible(true);
		Object previous = field.get(h.getLevel());
		try {
			field.set(h.getLevel(), EndSpatialRiftLogic.PASSAGE);
			exercise.run();
		} finally {
			// Restored in finally so a failing assertion cannot leave the shared test level posing
			// as the passage for later tests.
			field.set(h.getLevel(), previous);
		}
	}

	@GameTest(template="empty", timeoutTicks=40, batch="rift_safety")
	public static void fluidsAndWaterloggingAreRejectedOnlyInPassage(GameTestHelper h) throws Exception {
		ServerLevel level = h.getLevel();
		BlockPos pos = h.absolutePos(new BlockPos(3, 3, 3));
		BlockState slab = Blocks.OAK_SLAB.defaultBlockState();
		passage(h, () -> {
			// Starts from air so each placement is judged on its own; flag 3 both updates
			// neighbours and sends the change to clients.
			level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
			// setBlock returns false when a placement is refused, which is what these assertions
			// check.
			h.assertTrue(!level.setBlock(pos, Blocks.WATER.defaultBlockState(), 3), "Water must be rejected");
			h.assertTrue(!level.setBlock(pos, Blocks.LAVA.defaultBlockState(), 3), "Lava must be rejected");
			h.assertTrue(!level.setBlock(pos, slab.setValue(BlockStateProperties.WATERLOGGED, true), 3), "Waterlogging must be rejected");
			// The same slab without water must still place, showing that only fluid content is
			// blocked.
			h.assertTrue(level.setBlock(pos, slab, 3), "Dry room blocks must still work");
		});
		// Once passage has restored the real dimension, the same water placement must succeed; the
		// cell is then reset to air.
		h.assertTrue(level.setBlock(pos, Blocks.WATER.defaultBlockState(), 3), "Normal dimensions must retain water");
		level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
		h.succeed();
	}

	@GameTest(template="empty", timeoutTicks=40, batch="rift_safety")
	public static void bucketsDoNotEmptyOrReleaseAnimals(GameTestHelper h) throws Exception {
		BlockPos pos = h.absolutePos(new BlockPos(4, 3, 3));
		passage(h, () -> {
			for (Item item : List.of(Items.WATER_BUCKET, Items.LAVA_BUCKET, Items.COD_BUCKET)) {
				ItemStack stack = new ItemStack(item);
				// Player and hit result are null; emptyContents must report failure and leave the
				// one-item stack still holding the filled bucket.
				h.assertTrue(!((BucketItem)item).emptyContents(null, h.getLevel(), pos, null, stack), "Bucket placement must fail");
				h.assertTrue(stack.is(item) && stack.getCount() == 1, "Bucket contents must remain");
			}
			// One dryness check after all three attempts covers every bucket.
			h.assertTrue(h.getLevel().getFluidState(pos).isEmpty(), "Tunnel must stay dry");
		});
		h.succeed();
	}

	@GameTest(template="empty", timeoutTicks=40, batch="rift_safety")
	public static void oldFloodingIsClearedWithoutDestroyingWaterloggedBlocks(GameTestHelper h) throws Exception {
		ServerLevel level = h.getLevel();
		// These are absolute world coordinates, not test-relative ones, so the previous states are
		// captured here and written back in finally.
		BlockPos water = new BlockPos(8, 64, 8);
		BlockPos slab = water.east();
		BlockState waterBefore = level.getBlockState(water);
		BlockState slabBefore = level.getBlockState(slab);
		try {
			level.setBlock(water, Blocks.WATER.defaultBlockState(), 3);
			level.setBlock(slab, Blocks.OAK_SLAB.defaultBlockState().setValue(BlockStateProperties.WATERLOGGED, true), 3);
			// clearRoomFluids runs while the level reports the passage; afterwards the water must
			// be air and the slab must survive with WATERLOGGED false.
			passage(h, () -> EndSpatialRiftLogic.clearRoomFluids(level, 8));
			h.assertTrue(level.getBlockState(water).isAir(), "Old water must clear");
			h.assertTrue(level.getBlockState(slab).is(Blocks.OAK_SLAB)
					&& !level.getBlockState(slab).getValue(BlockStateProperties.WATERLOGGED), "Waterlogged blocks must dry, not disappear");
		} finally {
			level.setBlock(water, waterBefore, 3);
			level.setBlock(slab, slabBefore, 3);
		}
		h.succeed();
	}

	@GameTest(template="empty", timeoutTicks=40, batch="rift_safety")
	public static void highLevelServantsExceedCapsAndKeepTheirStatsOnReloadAndSync(GameTestHelper h) {
		// An owner UUID, 10_000 kills and a multiplier of 1.0 are set in persistent data before
		// the stats are initialized from those tags.
		Warden mob = EntityType.WARDEN.create(h.getLevel());
		mob.getPersistentData().putUUID(GodTuning.undeathMinionOwnerKey(), UUID.randomUUID());
		mob.getPersistentData().putInt(GodTuning.undeathMinionKillsKey(), 10_000);
		mob.getPersistentData().putDouble(GodTuning.undeathMinionExperienceMultiplierKey(), 1.0D);
		GodUndeathLogic.initializeUndeathMinionStats(mob);
		double health = mob.getMaxHealth();
		double attack = mob.getAttributeValue(Attributes.ATTACK_DAMAGE);
		// 1024 and 2048 are the vanilla maximums for max health and attack damage, so both must be
		// exceeded.
		h.assertTrue(health > 1024.0D && attack > 2048.0D, "Level growth must exceed vanilla HP and attack caps");
		for (Holder<Attribute> type : List.of(
				Attributes.MAX_HEALTH, Attributes.ATTACK_DAMAGE, Attributes.MOVEMENT_SPEED, Attributes.ARMOR)) {
			AttributeInstance attribute = mob.getAttribute(type);
			attribute.setBaseValue(10_000.0D);
			h.assertTrue(attribute.getValue() >= 10_000.0D, "Combat stat must not be capped");
			// A fresh instance with a no-op change callback loads the saved tag and must compute
			// the same value.
			AttributeInstance saved = new AttributeInstance(type, ignored -> {});
			saved.load(attribute.save());
			h.assertTrue(saved.getValue() == attribute.getValue(), "Save/load must retain uncapped policy");
			// Rebuilds the value as a client copy would, from the base value plus each modifier
			// added as transient, then compares it with the server's.
			AttributeInstance client = new AttributeInstance(type, ignored -> {});
			client.setBaseValue(attribute.getBaseValue());
			for (AttributeModifier modifier : attribute.getModifiers())
				client.addTransientModifier(modifier);
			h.assertTrue(client.getValue() == attribute.getValue(), "Client attribute snapshot must agree with server");
		}
		CompoundTag tag = new CompoundTag();
		mob.save(tag);
		// A full entity save and reload must keep the raised max health.
		Mob restored = (Mob)EntityType.loadEntityRecursive(tag, h.getLevel(), entity -> entity);
		h.assertTrue(restored.getMaxHealth() == mob.getMaxHealth(), "Entity reload must preserve high health");
		Warden wild = EntityType.WARDEN.create(h.getLevel());
		wild.getAttribute(Attributes.MAX_HEALTH).setBaseValue(10_000.0D);
		// A wild warden with limits enabled must have its max health equal to whatever the vanilla
		// attribute clamps 10_000 to.
		UndeathAttributeLimits.enable(wild);
		h.assertTrue(wild.getMaxHealth() == Attributes.MAX_HEALTH.value().sanitizeValue(10_000.0D), "Wild caps must remain");
		h.succeed();
	}
}
