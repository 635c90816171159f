/*
 * Walks the Death faith's screens through real clicks: the settings editor that toggles night
 * vision, the minion roster with its stats view, summoning, and the parties list. Each step checks
 * the packets that were exchanged and the screen that results, and the night-vision toggle is also
 * confirmed in server saved data.
 */
package com.cyrivan.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyrivan.TestGame;
import com.cyrivan.data.CyriVanSavedData;

import launcher.Game;
import net.minecraft.client.Minecraft;
import org.junit.jupiter.api.Test;

/** The Death settings (its faith editor), the minion roster, minion stats and parties. */
class UndeathMenusTest {
    private final Game game = TestGame.get();

    @Test
    void deathSettingsSaveOnTheServer() {
        UiSteps.openSettings(game, "death");
        String open = game.run("click Death Settings");
        assertTrue(open.contains("client->server cyrivan:request_faith_editor")
                && open.contains("server->client cyrivan:undeath_settings"), open);
        String screen = game.run("screen");
        assertTrue(screen.contains("UndeathSettingsScreen \"Death Settings\""), screen);
        // The current setting is read from saved data first, so the button label to click ("ON" or
        // "OFF") matches whatever state earlier runs left behind.
        boolean vision = CyriVanSavedData.get(game.overworld).getUndeathPreferences(game.player.getUUID()).nightVision();
        String toggle = game.run("click Night vision: " + (vision ? "ON" : "OFF"));
        assertTrue(toggle.contains("client->server cyrivan:save_undeath_settings")
                && toggle.contains("server->client cyrivan:undeath_settings"), toggle);
        // The click must flip the saved flag, and the re-sent settings must redraw the button with
        // the opposite label.
        assertEquals(!vision, CyriVanSavedData.get(game.overworld).getUndeathPreferences(game.player.getUUID()).nightVision());
        assertTrue(game.run("screen").contains("Night vision: " + (vision ? "OFF" : "ON")));
        Minecraft.getInstance().setScreen(null);
    }

    @Test
    void rosterShowsAMinionItsStatsAndSummonsIt() {
        UiSteps.openSettings(game, "death");
        // The servant is granted after the settings screen is already open, so the roster request
        // that the next click sends sees it; the 3 is what the "Lv 3" and "Level 3" checks expect.
        game.run("/cyrivan summons Dev give minecraft:zombie 3");
        String open = game.run("click Roster");
        assertTrue(open.contains("client->server cyrivan:undeath_minion_roster_action")
                && open.contains("server->client cyrivan:undeath_minion_roster"), open);
        game.run("click All");
        String roster = game.run("screen");
        assertTrue(roster.contains("UndeathMinionRosterScreen \"Undead Roster\""), roster);
        assertTrue(roster.contains("Lv 3") && roster.contains("[RosterButton] Summon"), roster);

        game.run("click Stats");
        String stats = game.run("screen");
        assertTrue(stats.contains("UndeathMinionStatsScreen \"Minion Stats\""), stats);
        assertTrue(stats.contains("Level 3, Stored"), stats);
        // Back returns to the roster, where the Summon button is still present.
        game.run("click Back");

        String summon = game.run("click Summon");
        assertTrue(summon.contains("server->client cyrivan:undeath_minion_roster"), summon);
        // After a summon, the re-sent roster offers Store in place of Summon for the same minion.
        assertTrue(game.run("screen").contains("[RosterButton] Store"));

        game.run("click Parties");
        String parties = game.run("screen");
        assertTrue(parties.contains("UndeathPartyScreen \"Parties\"") && parties.contains("[RosterButton] Party 1"), parties);
        Minecraft.getInstance().setScreen(null);
        // The faith is cleared, which also drops the granted servant state before the next test.
        game.run("/cyrivan clear Dev");
    }
}
