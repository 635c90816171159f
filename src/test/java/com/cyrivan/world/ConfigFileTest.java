package com.cyrivan.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import launcher.Game;
import org.junit.jupiter.api.Test;

/** Job 37: the config files in the game folder are written and read at start, as the host does. */
class ConfigFileTest {
    @Test
    void waterWeaknessTurnedOffInTheCommonFileSparesAFireGod() throws Exception {
        Path folder = Files.createTempDirectory("game");
        Path common = Files.createDirectories(folder.resolve("config")).resolve("cyrivan-common.toml");
        Files.writeString(common, "[water]\nwaterWeaknessEnabled = false\n");
        Game game = Game.start(new PrintStream(OutputStream.nullOutputStream()), folder.toFile());
        assertEquals(0.0F, Math.max(0.0F, CombatDeathTest.healthLostInWater(game, "Flint", "fire", 32)));
        assertTrue(Files.readString(common).contains("waterWeaknessInWaterDamage = 1.5"));
    }
}
