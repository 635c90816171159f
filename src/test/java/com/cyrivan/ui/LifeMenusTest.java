/*
 * Drives the Light altar's vow screen: Dev becomes a Light player, an altar is placed and claimed
 * for Light, and the vow list is opened from the altar's screen. Taking a vow is checked on the
 * server, both when Dev is near the altar and after Dev has moved away.
 */
package com.cyrivan.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyrivan.TestGame;
import com.cyrivan.game.life.GodLifeLogic;
import com.cyrivan.game.life.LightVow;

import launcher.Game;
import net.minecraft.client.Minecraft;
import org.junit.jupiter.api.Test;

/** The light vow screen, opened from a Light altar's screen by a Light player. */
class LifeMenusTest {
    private final Game game = TestGame.get();

    /**
     * Returns the screen dump taken after Vows is clicked, so callers can assert on it or simply
     * leave the vow screen open for their next click.
     */
    private String openVows() {
        game.run("/cyrivan clear Dev");
        game.run("/cyrivan life Dev");
        game.player.getInventory().clearContent();
        // The altar is placed at -42 0 0 and claimed for life, so the tests' teleports to -41.5 0
        // 2.5 put Dev right beside it.
        game.run("/setblock -42 0 0 cyrivan:church_altar");
        game.run("/cyrivan altar claim -42 0 0 life");
        game.tick(2);
        Minecraft.getInstance().setScreen(null);
        String use = game.run("use -42 0 0");
        assertTrue(use.contains("server->client cyrivan:open_church_altar"), use);
        String altar = game.run("screen");
        assertTrue(altar.contains("ChurchAltarScreen") && altar.contains("[Button] Vows"), altar);
        game.run("click Vows");
        return game.run("screen");
    }

    @Test
    void lightAltarVowIsTakenOnTheServer() {
        game.run("/tp Dev -41.5 0 2.5");
        String vows = openVows();
        assertTrue(vows.contains("LightVowScreen \"Light Vows\""), vows);
        assertTrue(vows.contains("[VowButton] Mercy") && vows.contains("[VowButton] Purification"), vows);
        String pick = game.run("click Protection");
        assertTrue(pick.contains("client->server cyrivan:select_light_vow"), pick);
        // The vow is read from the server-side player, which shows that the packet was applied
        // there and not only on the client.
        assertEquals(LightVow.byId("protection"), GodLifeLogic.getLightVow(game.player));
        assertTrue(game.run("screen").contains("ChurchAltarScreen"));
        Minecraft.getInstance().setScreen(null);
        // Dev is put back near the origin so that later tests start from the same spot.
        game.run("/tp Dev 0.5 0 0.5");
    }

    @Test
    void aVowAwayFromTheAltarIsRefused() {
        game.run("/tp Dev -41.5 0 2.5");
        openVows();
        LightVow before = GodLifeLogic.getLightVow(game.player);
        // The vow screen stays open while Dev is moved far off, so the next click is judged
        // against the new position.
        game.run("/tp Dev 30 0 30");
        String pick = game.run("click Mercy");
        assertTrue(pick.contains("[action bar]"), pick);
        // A refused vow shows an action-bar message and leaves whatever vow was held before
        // untouched.
        assertEquals(before, GodLifeLogic.getLightVow(game.player));
        Minecraft.getInstance().setScreen(null);
        game.run("/tp Dev 0.5 0 0.5");
    }
}
