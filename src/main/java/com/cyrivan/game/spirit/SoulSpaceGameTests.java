/*
 * Game tests that build fake players with soul(), which records their faith in the level's saved
 * data and puts a Flora cultivation tag in their persistent data. The tests then drive
 * SoulSpaceCultivation directly, passing explicit times based on the level's game time instead of
 * waiting real ticks. A failed assertTrue throws, so succeed() is reached only when every check
 * holds. The finally blocks hand each player to finish(), which undoes the per-player state.
 */
package com.cyrivan.game.spirit;

import com.cyrivan.data.CyriVanSavedData;
import com.cyrivan.game.alignment.GodType;
import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.GameType;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * The Soul Space of Flora followers: its level rules, the reawakening that grants a level once the
 * soul is full, and a broken-off reawakening resuming. Saved faith is kept on the level, so every
 * finally clears it.
 */
@GameTestHolder("cyrivan_meditation_test")
@PrefixGameTestTemplate(false)
public final class SoulSpaceGameTests {
    private SoulSpaceGameTests() {}

    /** A fake player of the given faith (a follower, or a god) holding `points` of Flora cultivation. */
    private static FakePlayer soul(GameTestHelper test, GodType faith, boolean god, int points) {
        // A random UUID keeps each player's saved faith and in-memory playback apart from other
        // tests in the batch.
        var player = new FakePlayer(test.getLevel(), new GameProfile(UUID.randomUUID(), "soul-space"));
        player.setGameMode(GameType.SURVIVAL);
        var data = CyriVanSavedData.get(test.getLevel());
        // eligible() needs a follower, not a god, whose saved god is PLANT, so this flag and faith
        // decide eligibility.
        if (god) data.setGod(player.getUUID(), faith);
        else data.setFollower(player.getUUID(), faith);
        var root = new CompoundTag();
        // The tag's faith is PLANT for every player. The water follower therefore differs only in
        // its saved record, which eligible() also checks.
        root.putString("faith", GodType.PLANT.id());
        root.putInt("points", points);
        player.getPersistentData().put("cyrivan_spirit_cultivation", root);
        return player;
    }

    /**
     * clear() drops only the in-memory playback; a pending level written to persistent data goes
     * away with the discarded player.
     */
    private static void finish(GameTestHelper test, FakePlayer player) {
        SoulSpaceCultivation.clear(player);
        CyriVanSavedData.get(test.getLevel()).clearGod(player.getUUID());
        player.discard();
    }

    @GameTest(template = "empty", batch = "soul_space")
    public static void thresholdsMemoriesAndBreakthroughsFollowTheSoulSpaceRules(GameTestHelper test) {
        // Thresholds are 30 × level²: level 9 gives 30 × 81 = 2430, and level 25 is clamped to
        // level 20's 12000.
        test.assertTrue(SoulSpacePolicy.threshold(1) == 30 && SoulSpacePolicy.threshold(9) == 2430
                && SoulSpacePolicy.threshold(20) == 12000 && SoulSpacePolicy.threshold(25) == 12000,
            "Levels must need 30 × level² points, clamped at level 20");
        test.assertTrue(!SoulSpacePolicy.validLevel(0) && SoulSpacePolicy.validLevel(1)
                && !SoulSpacePolicy.validLevel(21),
            "Only levels 1 to 20 have a Soul Space");
        // Levels 1 and 20 set two of the 20 bits that memories() keeps. Remembering level 0 must
        // leave the set as it was.
        int memories = SoulSpacePolicy.remember(SoulSpacePolicy.remember(0, 1), 20);
        test.assertTrue(SoulSpacePolicy.remembers(memories, 1) && SoulSpacePolicy.remembers(memories, 20)
                && !SoulSpacePolicy.remembers(memories, 2) && SoulSpacePolicy.remember(memories, 0) == memories,
            "Remembered levels must be kept as bits, and invalid levels ignored");
        var before = new SpiritCultivationPolicy.State(GodType.PLANT, 29);
        var after = new SpiritCultivationPolicy.State(GodType.PLANT, 30);
        // 29 to 30 crosses threshold(1) = 30. The same move without a saved god, or with no
        // change, earns nothing.
        test.assertTrue(SoulSpacePolicy.earnedBreakthrough(before, after, GodType.PLANT, GodType.PLANT) == 1
                && SoulSpacePolicy.earnedBreakthrough(before, after, GodType.PLANT, null) == 0
                && SoulSpacePolicy.earnedBreakthrough(after, after, GodType.PLANT, GodType.PLANT) == 0,
            "Only a crossed level boundary of a faithful soul is a breakthrough");
        test.assertTrue(SoulSpacePolicy.unlockedAt(GodType.PLANT, 0).isEmpty(),
            "No power unlocks below level 1");
        test.succeed();
    }

    @GameTest(template = "empty", batch = "soul_space")
    public static void aFullSoulReawakensAndRemembersItsLevel(GameTestHelper test) {
        // Level 0 with 20 points: the next level is 1, and the soul is full at threshold(1) - 1 =
        // 29.
        var player = soul(test, GodType.PLANT, false, 20);
        try {
            long now = test.getLevel().getGameTime();
            var state = SpiritCultivation.state(player);
            test.assertTrue(SoulSpaceCultivation.eligible(player, state), "A Flora follower must have a Soul Space");
            // gained = min(10, 4, 29 - 20) = 4, so points reach 24.
            test.assertTrue(SoulSpaceCultivation.gather(player, state, SpiritCultivation.cultivationData(player), 10, now) == 4
                    && SpiritCultivation.state(player).points() == 24,
                "One gathering must add at most four points");
            var full = SpiritCultivation.cultivationData(player);
            // The points are written straight to 29, and the state is read again afterwards
            // because the old record still holds 24.
            full.putInt("points", 29);
            SpiritCultivation.saveData(player, full);
            state = SpiritCultivation.state(player);
            // gained = min(2, 4, 29 - 29) = 0, so gather() starts the level 1 playback and returns
            // 0.
            test.assertTrue(SoulSpaceCultivation.gather(player, state, SpiritCultivation.cultivationData(player), 2, now) == 0
                    && SoulSpaceCultivation.playing(player) == 1,
                "Gathering into a full soul must start the reawakening of level 1");
            // 83 ticks after the start is still below PLAYBACK_TICKS, so tick() returns before
            // granting anything.
            SoulSpaceCultivation.tick(player, now + SoulSpaceCultivation.PLAYBACK_TICKS - 1);
            test.assertTrue(SpiritCultivation.state(player).level() == 0,
                "The level must not be granted before the reawakening ends");
            // At exactly 84 ticks, points become threshold(1) = 30 (level 1), and bit 1 is
            // remembered.
            SoulSpaceCultivation.tick(player, now + SoulSpaceCultivation.PLAYBACK_TICKS);
            test.assertTrue(SpiritCultivation.state(player).level() == 1 && SoulSpaceCultivation.playing(player) == 0
                    && SoulSpacePolicy.remembers(SoulSpaceCultivation.memories(SpiritCultivation.cultivationData(player)), 1),
                "The finished reawakening must grant and remember level 1");
            test.succeed();
        } finally {
            finish(test, player);
        }
    }

    @GameTest(template = "empty", batch = "soul_space")
    public static void aBrokenOffReawakeningResumesWithoutGranting(GameTestHelper test) {
        var player = soul(test, GodType.PLANT, false, 29);
        try {
            long now = test.getLevel().getGameTime();
            var state = SpiritCultivation.state(player);
            // Points of 29 start the playback. Level 1 is stored as pending in both the saved
            // cultivation data and the passed tag.
            SoulSpaceCultivation.gather(player, state, SpiritCultivation.cultivationData(player), 2, now);
            // clear() removes only the in-memory playback, so the pending level survives.
            SoulSpaceCultivation.clear(player);
            test.assertTrue(SoulSpaceCultivation.playing(player) == 0 && SpiritCultivation.state(player).points() == 29,
                "Clearing must stop the reawakening without granting it");
            // This is the old state: level 0 and 29 points. That matches pending level 1, so
            // pulse() restarts the playback at now + 5.
            test.assertTrue(SoulSpaceCultivation.pulse(player, state, SpiritCultivation.cultivationData(player), now + 5)
                    && SoulSpaceCultivation.playing(player) == 1,
                "The pending level must resume at the next pulse");
            // The resumed playback started at now + 5, so it ends exactly PLAYBACK_TICKS later.
            SoulSpaceCultivation.tick(player, now + 5 + SoulSpaceCultivation.PLAYBACK_TICKS);
            test.assertTrue(SpiritCultivation.state(player).level() == 1, "The resumed reawakening must grant its level");
            test.succeed();
        } finally {
            finish(test, player);
        }
    }

    @GameTest(template = "empty", batch = "soul_space")
    public static void onlyFloraFollowersHaveASoulSpace(GameTestHelper test) {
        // Both players hold 29 points, one below level 1, so any accepted gathering would start a
        // playback.
        var god = soul(test, GodType.PLANT, true, 29);
        var water = soul(test, GodType.WATER, false, 29);
        try {
            for (var player : new FakePlayer[] {god, water}) {
                var state = SpiritCultivation.state(player);
                // gather() returns at once for an ineligible player, before the time is used, so
                // passing 0L does no harm and the points stay at 29.
                test.assertTrue(!SoulSpaceCultivation.eligible(player, state)
                        && SoulSpaceCultivation.gather(player, state, SpiritCultivation.cultivationData(player), 2, 0L) == 0
                        && SoulSpaceCultivation.playing(player) == 0
                        && SpiritCultivation.state(player).points() == 29,
                    "Gods and followers of other faiths must not gather into a Soul Space");
            }
            test.succeed();
        } finally {
            finish(test, god);
            finish(test, water);
        }
    }
}
