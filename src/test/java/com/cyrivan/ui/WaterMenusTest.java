/*
 * Covers two Water faith controls. The leviathan appearance editor is opened from the settings,
 * and its chosen variant is saved on the server. The size crank is placed on the quick slot and
 * works from a held activate key: scrolling while held sends nothing, releasing after a turn sends
 * the chosen size, and releasing without a turn sends nothing. The quick slot is reset afterwards
 * so that other tests are not affected.
 */
package com.cyrivan.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyrivan.TestGame;
import com.cyrivan.client.hud.GodAbilitySelection;
import com.cyrivan.client.ui.CyriVanHudState;
import com.cyrivan.data.CyriVanSavedData;
import com.cyrivan.game.alignment.GodType;

import launcher.Game;
import net.minecraft.client.Minecraft;
import org.junit.jupiter.api.Test;

/** The leviathan editor (Water's appearance editor) and the size crank. */
class WaterMenusTest {
    private final Game game = TestGame.get();

    @Test
    void leviathanEditorSavesTheChosenVariant() {
        String settings = UiSteps.openSettings(game, "water");
        assertTrue(settings.contains("[Button] Appearance"), settings);
        String open = game.run("click Appearance");
        assertTrue(open.contains("client->server cyrivan:request_faith_editor")
                && open.contains("server->client cyrivan:open_water_leviathan_editor"), open);
        String screen = game.run("screen");
        assertTrue(screen.contains("WaterLeviathanEditorScreen \"Leviathan Appearance\""), screen);
        assertTrue(screen.contains("[Button] Abyss") && screen.contains("[Button] Save"), screen);
        game.run("click Abyss");
        String save = game.run("click Save");
        // Saving sends the appearance and receives a form sync back, and the editor then closes
        // itself.
        assertTrue(save.contains("client->server cyrivan:save_water_leviathan_appearance")
                && save.contains("server->client cyrivan:water_dolphin_form_sync"), save);
        assertEquals("abyss", CyriVanSavedData.get(game.overworld).getWaterLeviathanAppearance(game.player.getUUID()).variant());
        assertTrue(game.run("screen").contains("[screen] none"));
        Minecraft.getInstance().setScreen(null);
    }

    @Test
    void sizeCrankTurnsWhileHeldAndSendsTheStopOnRelease() {
        game.run("/cyrivan clear Dev");
        game.run("/cyrivan water Dev");
        game.tick(3);
        Minecraft.getInstance().setScreen(null);
        // Puts size_shift on the quick slot, so the activate key drives the crank rather than some
        // other ability.
        UiSteps.quickSlot(GodType.WATER, "size_shift");
        // The HUD's water_size_stop duration is the value the release should change; 0 stands in
        // when the key is absent.
        int before = CyriVanHudState.current().activeDurations().getOrDefault("water_size_stop", 0);
        game.run("hold activate_ability");
        String scroll = game.run("scroll -1");
        // While the key is held, a scroll only turns the crank locally and nothing reaches the
        // server.
        assertTrue(!scroll.contains("client->server"), scroll);
        // A tick's output is appended so that the server's HUD state reply is captured along with
        // the client's packet.
        String release = game.run("release activate_ability") + game.run("tick");
        assertTrue(release.contains("client->server cyrivan:select_water_size")
                && release.contains("server->client cyrivan:player_hud_state"), release);
        // A changed duration shows that the HUD state received after the release carries the new
        // size.
        assertNotEquals(before, CyriVanHudState.current().activeDurations().getOrDefault("water_size_stop", 0));

        // Released without a turn, the crank sends nothing.
        game.run("hold activate_ability");
        String idle = game.run("release activate_ability");
        assertTrue(!idle.contains("select_water_size"), idle);
        // Clears the quick slot that quickSlot set, as its own comment asks.
        GodAbilitySelection.reset();
        game.run("/cyrivan clear Dev");
    }
}
