/*
 * Starts a game on a fresh folder whose common TOML file turns the water weakness off and caps the
 * territory radius, then checks that the started game acts on both values. The file is written
 * before Game.start, so the values must be read when the game starts.
 */
package com.cyrivan.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import launcher.Game;
import org.junit.jupiter.api.Test;

/** The config files in the game folder are written and read at start, as the host does. */
class ConfigFileTest {
    @Test
    void theCommonFileSparesAFireGodInWaterAndCapsAnAltarsRadius() throws Exception {
        Path folder = Files.createTempDirectory("game");
        Path common = Files.createDirectories(folder.resolve("config")).resolve("cyrivan-common.toml");
        Files.writeString(common, "[water]\nwaterWeaknessEnabled = false\n[territory]\nbaseRadiusCap = 16\n");
        Game game = Game.start(new PrintStream(OutputStream.nullOutputStream()), folder.toFile());
        assertEquals(0.0F, Math.max(0.0F, CombatDeathTest.healthLostInWater(game, "Flint", "fire", 32)));
        // The file named only two keys, so finding the in-water damage key with 1.5 shows the game
        // wrote the missing keys back into the file.
        assertTrue(Files.readString(common).contains("waterWeaknessInWaterDamage = 1.5"));
        game.run("/cyrivan spawn_church 0 1 10");
        game.run("/cyrivan altar claim 0 2 12 fire");
        // Level 30 asks for a radius of 64, and the reply shows the cap of 16 applied instead.
        assertTrue(game.run("/cyrivan altar level 0 2 12 30").contains("Radius 16 (requested 64"));
    }
}
