/*
 * Sets common config values through the spec while the test game runs, and checks that water
 * damage on a fire god follows them at once. Each test puts the value it changed back in a finally
 * block, so later tests see the default again even when an assertion fails.
 */
package com.cyrivan.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyrivan.TestGame;
import com.cyrivan.config.GodConfig;
import launcher.Game;
import net.neoforged.neoforge.common.ModConfigSpec;
import org.junit.jupiter.api.Test;

/** Config values are read where they act — a common value set at run time changes the game. */
class ConfigTest {
    /**
     * Looks a value up by its dotted section.key path in the common spec. The cast is unchecked,
     * so the caller's T must match the value's declared type.
     */
    @SuppressWarnings("unchecked")
    private static <T> ModConfigSpec.ConfigValue<T> common(String path) {
        return (ModConfigSpec.ConfigValue<T>) GodConfig.COMMON_SPEC.getValue(path);
    }

    @Test
    void turningWaterWeaknessOffSparesAFireGod() {
        Game game = TestGame.get();
        ModConfigSpec.ConfigValue<Boolean> enabled = common("water.waterWeaknessEnabled");
        enabled.set(false);
        try {
            assertEquals(0.0F, Math.max(0.0F, CombatDeathTest.healthLostInWater(game, "Flint", "fire", 32)));
        } finally {
            enabled.set(true);
        }
        // A second fire god at another spot shows the damage returns once the setting is restored.
        assertTrue(CombatDeathTest.healthLostInWater(game, "Flint2", "fire", 34) > 0.0F);
    }

    @Test
    void theInWaterDamageValueSetsHowMuchWaterHurts() {
        Game game = TestGame.get();
        ModConfigSpec.ConfigValue<Double> damage = common("water.waterWeaknessInWaterDamage");
        // The default loss is measured first, so the later check compares against it rather than a
        // fixed number.
        float lostByDefault = CombatDeathTest.healthLostInWater(game, "Spark", "fire", 36);
        damage.set(4.0D);
        try {
            // 40 ticks in water: four hits, each 2.5 more than the default 1.5.
            float lost = CombatDeathTest.healthLostInWater(game, "Spark2", "fire", 38);
            assertTrue(lost >= lostByDefault + 8.0F, lostByDefault + " then " + lost);
            damage.set(200.0D); // past the range: clamped to 100
            // Reading back 100 shows the spec bounds the value instead of storing 200.
            assertEquals(100.0D, GodConfig.COMMON_SPEC.getValue("water.waterWeaknessInWaterDamage").get());
        } finally {
            // 1.5 is the default that the file test expects to find written in the config.
            damage.set(1.5D);
        }
    }
}
