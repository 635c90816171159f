/*
 * Runs in-game tests of whether a consecrated mob stops a player from sleeping, depending on the
 * player's faith. exercise records a fake survival player's god in the saved data, then creates a
 * wind guardian or a plain zombie. It tags the mob with a consecrated god and a random node UUID.
 * It then compares isPreventingPlayerRest with the enemy flag and confirms that an untagged zombie
 * still blocks rest. The finally block removes the player's god entry and discards the mob, even
 * when an assertion fails.
 */
package com.cyrivan.gametest;

import com.cyrivan.data.CyriVanSavedData;
import com.cyrivan.game.alignment.GodType;
import com.cyrivan.registry.GodEntities;
import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.GameType;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("cyrivan")
@PrefixGameTestTemplate(false)
public final class GuardianRestGameTests {
    private GuardianRestGameTests() {
    }

    @GameTest(template = "test/torch_breaker_empty", timeoutTicks = 20, batch = "guardian_rest")
    public static void friendlyWindGuardianDoesNotPreventSleeping(GameTestHelper helper) {
        exercise(helper, GodType.WIND, false);
    }

    @GameTest(template = "test/torch_breaker_empty", timeoutTicks = 20, batch = "guardian_rest")
    public static void friendlyUndeadGuardianDoesNotPreventSleeping(GameTestHelper helper) {
        exercise(helper, GodType.UNDEATH, false);
    }

    @GameTest(template = "test/torch_breaker_empty", timeoutTicks = 20, batch = "guardian_rest")
    public static void enemyGuardianStillPreventsSleeping(GameTestHelper helper) {
        exercise(helper, GodType.WIND, true);
    }

    private static void exercise(GameTestHelper helper, GodType guardianFaith, boolean enemy) {
        ServerLevel level = helper.getLevel();
        FakePlayer player = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "guardian-sleeper"));
        player.setGameMode(GameType.SURVIVAL);
        CyriVanSavedData data = CyriVanSavedData.get(level);
        // In the enemy case the player follows WATER while the guardian keeps its own faith (WIND
        // in the enemy test), so the two differ.
        data.setFollower(player.getUUID(), enemy ? GodType.WATER : guardianFaith);
        // Only WIND uses the registered guardian type; any other faith, such as UNDEATH, is tested
        // on a vanilla Zombie.
        Mob mob = guardianFaith == GodType.WIND
                ? (Monster) GodEntities.WIND_GUARDIAN.get().create(level)
                : new Zombie(level);
        try {
            helper.assertTrue(mob != null, "The guardian must be created");
            mob.getPersistentData().putString("cyrivan_consecrated_god", guardianFaith.id());
            mob.getPersistentData().putUUID("cyrivan_consecrated_node", UUID.randomUUID());
            helper.assertTrue(((Monster) mob).isPreventingPlayerRest(player) == enemy,
                    enemy
                            ? "Enemy guardians must remain a threat to sleeping players"
                            : "Friendly guardians must not block their own faith's beds");
            // A fresh zombie without consecration tags serves as the control case.
            helper.assertTrue(new Zombie(level).isPreventingPlayerRest(player),
                    "Ordinary monsters must still block sleeping");
            helper.succeed();
        } finally {
            data.clearGod(player.getUUID());
            if (mob != null) {
                mob.discard();
            }
        }
    }
}
