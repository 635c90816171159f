/*
 * Game test checking that a plant god's step height is forced to zero while shift is held, both in
 * a rooted dandelion disguise and with the bloomling seed chosen as heart core. Outside those
 * cases, the attribute-based step height, including an outside transient modifier, must come back
 * unchanged. The test sets the alignment and attribute, enters the disguise and shifts, then moves
 * the player toward a slab. Next it calls PlantBrambleClimbLogic.update twice and switches from
 * the disguise to the bloomling core. Each check reads player.maxUpStep(), never the attribute
 * itself. The finally block releases the disguise, clears climb state and discards the player.
 */
package com.cyrivan.gametest;

import com.cyrivan.data.CyriVanSavedData;
import com.cyrivan.game.alignment.GodType;
import com.cyrivan.game.plant.bramble.PlantBrambleClimbLogic;
import com.cyrivan.game.plant.root.RootedPlantLifecycle;
import com.cyrivan.registry.GodItems;
import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("cyrivan")
@PrefixGameTestTemplate(false)
public final class PlantDisguiseStepGameTests {
    private PlantDisguiseStepGameTests() {}

    @GameTest(template = "test/torch_breaker_empty", timeoutTicks = 60, batch = "plant_disguise_step")
    public static void shiftPreventsDisguisedPlantsSteppingOntoSlabs(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // The fake player is built directly with a random UUID, so no other test shares its
        // profile.
        FakePlayer player = new FakePlayer(
                level, new GameProfile(UUID.randomUUID(), "plant-step"));
        CyriVanSavedData data = CyriVanSavedData.get(level);
        BlockPos pos = helper.absolutePos(new BlockPos(8, 3, 8));
        AttributeInstance step = player.getAttribute(Attributes.STEP_HEIGHT);
        // The modifier id uses a namespace outside the mod. The check after Shift is released
        // confirms it is still attached, not removed or replaced.
        ResourceLocation foreign =
                ResourceLocation.fromNamespaceAndPath("step_test", "equipment_bonus");
        try {
            data.setGod(player.getUUID(), GodType.PLANT);
            // A base of 0.6 plus a 0.5 ADD_VALUE modifier gives an attribute value of 1.1. That is
            // why the checks for normal stepping expect more than 1.0F.
            step.setBaseValue(0.6D);
            step.addTransientModifier(
                    new AttributeModifier(foreign, 0.5D, AttributeModifier.Operation.ADD_VALUE));
            player.moveTo(pos.getX() + 0.5D, pos.getY(), pos.getZ() + 0.5D, 0.0F, 0.0F);
            // The player enters a dandelion disguise at its current position, with null as the
            // third argument.
            RootedPlantLifecycle.enter(player, Blocks.DANDELION.defaultBlockState(), null);
            player.setPose(Pose.STANDING);
            player.setShiftKeyDown(true);
            helper.assertTrue(
                    !player.isCrouching(),
                    "Plant disguise must retain its forced standing pose");
            // maxUpStep must be 0 even though the attribute reads 1.1.
            helper.assertTrue(
                    player.maxUpStep() == 0.0F,
                    "Shift must disable all stepping even with no divine bonus");

            // A stone floor under the player and a slab one block south set up a step the player
            // could normally climb.
            level.setBlock(pos.below(), Blocks.STONE.defaultBlockState(), Block.UPDATE_CLIENTS);
            level.setBlock(
                    pos.south(), Blocks.STONE_SLAB.defaultBlockState(), Block.UPDATE_CLIENTS);
            // Vanilla movement tries stepping up only for an entity on the ground, so onGround is
            // set before moving 0.8 south.
            player.setOnGround(true);
            player.move(MoverType.SELF, new Vec3(0.0D, -0.08D, 0.8D));
            // The y position must stay within 0.001 of the start, meaning the slab was not
            // climbed.
            helper.assertTrue(
                    Math.abs(player.getY() - pos.getY()) < 0.001D,
                    "A shifting disguise must stay at its chosen height instead of climbing a slab");

            player.setShiftKeyDown(false);
            // Right after Shift is released, update(true, false) must still hold the step height
            // at 0.
            PlantBrambleClimbLogic.update(player, true, false);
            helper.assertTrue(
                    player.maxUpStep() == 0.0F,
                    "Fresh movement input must suppress stepping before pose synchronization");
            // update(false, false) must restore the full 1.1 and leave the outside modifier in
            // place.
            PlantBrambleClimbLogic.update(player, false, false);
            helper.assertTrue(
                    player.maxUpStep() > 1.0F && step.getModifier(foreign) != null,
                    "Releasing Shift must retain native and equipment step values without mutating them");

            // With the disguise released, the selected heart core is set to the bloomling seed's
            // registry id string. Shift alone must then zero stepping again.
            RootedPlantLifecycle.release(player, null);
            data.setSelectedPlantHeartCore(
                    player.getUUID(),
                    BuiltInRegistries.ITEM
                            .getKey(GodItems.TERRA_BLOOMLING_SEED.get())
                            .toString());
            player.setShiftKeyDown(true);
            helper.assertTrue(
                    player.maxUpStep() == 0.0F,
                    "Bloomling form must also respect Shift");
            data.setSelectedPlantHeartCore(player.getUUID(), "");
            // Shift is still held here. With the selected core changed away from the bloomling
            // seed, step height must go back above 1.0.
            helper.assertTrue(
                    player.maxUpStep() > 1.0F,
                    "Ordinary players must retain normal crouched stepping");
        } finally {
            // The disguise release is repeated here so it runs even if an assertion failed before
            // the earlier release.
            RootedPlantLifecycle.release(player, null);
            PlantBrambleClimbLogic.clear(player.getUUID());
            player.discard();
        }
        helper.succeed();
    }
}
