/*
 * This game test drives water size selection for a fake water follower through one sequence.
 * Selection first fails without spirit data. After spirit points are granted, tapping or
 * sneak-tapping size_shift must leave the stop unchanged, stop 5 is refused, Dolphin at stop 0 is
 * chosen, and an immediate reselect hits the cooldown. Steps delayed by 30 and 60 ticks switch to
 * Leviathan and back, then expect the stored stop to read 0. Each way the test ends, passing or
 * failing, clears the player's god data and discards the fake player.
 */
package com.cyrivan.game.water.form;

import com.cyrivan.data.CyriVanSavedData;
import com.cyrivan.game.ability.GodAbilityLogic;
import com.cyrivan.game.alignment.GodType;
import com.cyrivan.game.spirit.SoulSpacePolicy;
import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/// Server-authoritative coverage for the separate Crank selector.
@GameTestHolder("cyrivan_leviathan_cling_test")
@PrefixGameTestTemplate(false)
public final class WaterSizeShiftGameTests {
    private WaterSizeShiftGameTests() {
    }

    @GameTest(
            template = "empty",
            templateNamespace = "cyrivan_rift_safety_test",
            timeoutTicks = 100,
            batch = "water_size_crank"
    )
    public static void aFollowerCanJumpDirectlyBetweenBothEnds(GameTestHelper helper) {
        // A random UUID keeps this player's saved-data entries apart from other runs.
        FakePlayer player = new FakePlayer(
                helper.getLevel(),
                new GameProfile(UUID.randomUUID(), "water-size-crank"));
        var data = CyriVanSavedData.get(helper.getLevel());
        try {
            data.setFollower(player.getUUID(), GodType.WATER);
            var alignment = data.getAlignment(player.getUUID()).orElseThrow();

            // No spirit-cultivation tag exists yet, so selection must return 0.
            helper.assertTrue(
                    GodAbilityLogic.selectWaterSize(player, 3) == 0,
                    "The crank must respect spirit level");
            CompoundTag spirit = new CompoundTag();
            spirit.putString("faith", GodType.WATER.id());
            // Points are set to the value SoulSpacePolicy.threshold returns for 20, under the
            // water faith id.
            spirit.putInt("points", SoulSpacePolicy.threshold(20));
            player.getPersistentData().put("cyrivan_spirit_cultivation", spirit);
            // The stop is recorded so the tap checks can prove it did not move.
            int startingStop = WaterFormLogic.getSizeStop(data, player, alignment);
            helper.assertTrue(
                    GodAbilityLogic.activateAbility(player, "size_shift", false) == 0
                            && GodAbilityLogic.activateAbility(player, "size_shift", true) == 0
                            && WaterFormLogic.getSizeStop(data, player, alignment) == startingStop,
                    "Water must not shift on tap or sneak-tap");
            helper.assertTrue(
                    GodAbilityLogic.selectWaterSize(player, 5) == 0,
                    "A follower cannot use the god-only stops");

            helper.assertTrue(
                    GodAbilityLogic.selectWaterSize(player, 0) == 1
                            && WaterFormLogic.isDolphin(player),
                    "A follower must be able to choose Dolphin directly");
            // Stop 3 is leviathan(false); it fails here only because the Dolphin switch just
            // started the cooldown.
            helper.assertTrue(
                    GodAbilityLogic.selectWaterSize(player, 3) == 0,
                    "Direct selection shares the normal cooldown");

            // By 30 ticks the cooldown is expected to have run out.
            helper.runAfterDelay(30L, () -> {
                try {
                    helper.assertTrue(
                            GodAbilityLogic.selectWaterSize(player, 3) == 1
                                    && WaterFormLogic.isLeviathan(player),
                            "Dolphin must be able to switch directly to Leviathan");
                } catch (RuntimeException | Error error) {
                    cleanup(data, player);
                    throw error;
                }
            });
            helper.runAfterDelay(60L, () -> {
                try {
                    helper.assertTrue(
                            GodAbilityLogic.selectWaterSize(player, 0) == 1
                                    && WaterFormLogic.isDolphin(player),
                            "Leviathan must be able to switch directly to Dolphin");
                    helper.assertTrue(
                            WaterFormLogic.getSizeStop(data, player, alignment) == 0,
                            "The next crank must open at the applied form");
                    helper.succeed();
                } finally {
                    // Cleanup sits in finally because this is the last step, whether it passes or
                    // fails.
                    cleanup(data, player);
                }
            });
        } catch (RuntimeException | Error error) {
            // Catches failures in the synchronous part, before any delayed step is scheduled.
            cleanup(data, player);
            throw error;
        }
    }

    private static void cleanup(com.cyrivan.data.CyriVanSavedData data, FakePlayer player) {
        data.clearGod(player.getUUID());
        player.discard();
    }
}
