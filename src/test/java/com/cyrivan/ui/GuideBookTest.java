/*
 * Checks that a new faith hands Dev a guide book that opens the guide on use, can turn a page with
 * the arrow button and closes with Done.
 */
package com.cyrivan.ui;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyrivan.TestGame;

import launcher.Game;
import net.minecraft.client.Minecraft;
import org.junit.jupiter.api.Test;

/** A new faith hands out the guide book; using it opens the guide. */
class GuideBookTest {
    private final Game game = TestGame.get();

    @Test
    void usingTheGuideBookOpensTheGuide() {
        // Emptying the inventory first leaves hotbar slot 0 free for the guide book that the new
        // faith hands out.
        game.player.getInventory().clearContent();
        game.run("/cyrivan clear Dev");
        game.run("/cyrivan life Dev");
        game.tick(2);
        Minecraft.getInstance().setScreen(null);
        // The slot is selected on both the server player and the client player, so both agree that
        // the book is the held item when use is pressed.
        game.player.getInventory().selected = 0;
        Minecraft.getInstance().player.getInventory().selected = 0;
        game.run("press use");
        String screen = game.run("screen");
        assertTrue(screen.contains("GodGuideScreen \"Contents\""), screen);
        assertTrue(screen.contains("[BookButton] Done"), screen);
        game.run("click >");
        String next = game.run("screen");
        assertTrue(next.contains("GodGuideScreen"), next);
        game.run("click Done");
        assertTrue(game.run("screen").contains("[screen] none"));
    }
}
