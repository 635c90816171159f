/*
 * Exercises the pantheon screen that a faithless player sees on respawn in pantheon mode. Each
 * test joins a separate god player, makes it the Fire god, switches to pantheon mode and kills and
 * respawns Dev, which makes the server send the selection screen. The tests then cover following
 * Fire, choosing to stay mortal, and replying after the mode has been switched back. The
 * @AfterEach hook undoes the mode, both faiths and the join, using the god name stored by the
 * helper.
 */
package com.cyrivan.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyrivan.TestGame;
import com.cyrivan.data.CyriVanSavedData;
import com.cyrivan.data.DivineRole;
import com.cyrivan.game.alignment.GodType;

import launcher.Game;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** In pantheon mode a player without a faith is shown the pantheon and picks a god to follow. */
class PantheonSelectionTest {
    private final Game game = TestGame.get();
    /**
     * Set by respawnIntoPantheon so that restore knows which joined player to clear and remove;
     * every test calls the helper before anything else.
     */
    private String godPlayer;

    /**
     * Returns the respawn output, which is where the server's open_pantheon_selection packet shows
     * up.
     */
    private String respawnIntoPantheon(String godPlayer) {
        this.godPlayer = godPlayer;
        game.run("join " + godPlayer);
        game.run("/cyrivan clear Dev");
        // The test expects a Fire button on the screen once this player has been made the Fire
        // god.
        game.run("/cyrivan fire " + godPlayer);
        game.run("/cyrivan mode pantheon");
        game.run("/kill Dev");
        return game.run("respawn");
    }

    @AfterEach
    void restore() {
        // Dictator mode is put back and the screen is closed even when an assertion fails, so the
        // next test starts outside pantheon mode.
        game.run("/cyrivan mode dictator");
        game.run("/cyrivan clear Dev");
        game.run("/cyrivan clear " + godPlayer);
        game.run("leave " + godPlayer);
        net.minecraft.client.Minecraft.getInstance().setScreen(null);
    }

    @Test
    void newPlayerPicksAGodToFollow() {
        String respawn = respawnIntoPantheon("PanGod");
        assertTrue(respawn.contains("server->client cyrivan:open_pantheon_selection"), respawn);
        String screen = game.run("screen");
        assertTrue(screen.contains("PantheonSelectionScreen \"Choose a God to Follow\""), screen);
        assertTrue(screen.contains("[Button] Fire") && screen.contains("[Button] Stay Mortal"), screen);

        String click = game.run("click Fire");
        assertTrue(click.contains("client->server cyrivan:select_pantheon_divinity"), click);
        assertTrue(click.contains("You are now a follower of Fire."), click);
        // orElseThrow fails the test outright if picking Fire stored no alignment for Dev.
        CyriVanSavedData.DivineAlignment alignment = CyriVanSavedData.get(game.overworld).getAlignment(game.player.getUUID()).orElseThrow();
        assertEquals(GodType.FIRE, alignment.godType());
        assertEquals(DivineRole.FOLLOWER, alignment.role());
        assertTrue(game.run("screen").contains("[screen] none"));
    }

    @Test
    void stayingMortalIsRememberedAndNotAskedAgain() {
        respawnIntoPantheon("PanGod2");
        String click = game.run("click Stay Mortal");
        assertTrue(click.contains("client->server cyrivan:select_pantheon_divinity"), click);
        assertFalse(CyriVanSavedData.get(game.overworld).getAlignment(game.player.getUUID()).isPresent());
        // A chosen mortal is not prompted at the next respawn.
        game.run("/kill Dev");
        String again = game.run("respawn");
        assertFalse(again.contains("open_pantheon_selection"), again);
        // The remembered mortal choice is cleared so that later tests can prompt Dev again.
        com.cyrivan.data.CyriVanWorldData.get(game.overworld).setPantheonMortal(game.player.getUUID(), false);
    }

    @Test
    void outsidePantheonModeAReplyOnlyResyncs() {
        assertTrue(respawnIntoPantheon("PanGod3").contains("open_pantheon_selection"));
        // The screen is still open from the respawn, so this click answers it after the mode has
        // changed.
        game.run("/cyrivan mode dictator");
        String click = game.run("click Fire");
        assertTrue(click.contains("client->server cyrivan:select_pantheon_divinity"), click);
        // The reply still reaches the server, but no follower message and no alignment may follow
        // outside pantheon mode.
        assertFalse(click.contains("follower of Fire"), click);
        assertFalse(CyriVanSavedData.get(game.overworld).getAlignment(game.player.getUUID()).isPresent());
    }
}
