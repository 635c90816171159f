package com.cyrivan;

import java.io.OutputStream;
import java.io.PrintStream;

import launcher.Game;
import net.minecraft.world.level.GameRules;

/** The one game the tests share: the launcher's start, loaded once per test run. */
public final class TestGame {
    private static Game game;

    private TestGame() {
    }

    public static synchronized Game get() {
        if (game == null) {
            try {
                game = Game.start(new PrintStream(OutputStream.nullOutputStream()));
                // Monsters spawn only where a test asks for them (the natural spawning test turns it on).
                game.overworld.getGameRules().getRule(GameRules.RULE_DOMOBSPAWNING).set(false, game.server);
            } catch (Exception e) {
                throw new IllegalStateException("The game did not start", e);
            }
        }
        return game;
    }
}
