/*
 * Runs the read-only /cyrivan reports (info, form inspect, roster, religion_score, performance and
 * territory inspect) after setting a known faith, and checks their text. The first test makes the
 * test player a Fire god. The second covers the other branches: no faith at all, an unknown player
 * name, a faith with no altars on the scoreboard, and performance data that appears only after
 * some ticks.
 */
package com.cyrivan.command;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyrivan.TestGame;

import launcher.Game;
import org.junit.jupiter.api.Test;

/** The read-only reports of /cyrivan, and the branches they take. */
class ReportCommandsTest {
    @Test
    void reportsShowFaithFormRosterScoresPerformanceAndTerritory() {
        Game game = TestGame.get();
        // Clearing everyone online leaves the test player as the only holder of a faith, so the
        // roster and scoreboard lines can be predicted.
        game.run("/cyrivan clear @a");
        game.run("/cyrivan fire Dev");
        assertTrue(game.run("/cyrivan info").contains("[chat] Dev: God of Fire"));
        assertTrue(game.run("/cyrivan info Dev").contains("[chat] Dev: God of Fire"));
        String form = game.run("/cyrivan form inspect Dev");
        assertTrue(form.contains("Form for Dev: resolved=none"), form);
        String roster = game.run("/cyrivan roster");
        assertTrue(roster.contains("Faiths of online players:") && roster.contains("Dev: God of Fire"), roster);
        String scores = game.run("/cyrivan religion_score");
        // With one god and nothing else, Fire ranks first with 20 points.
        assertTrue(scores.contains("Religion scoreboard") && scores.contains("1. Fire: 20") && scores.contains("1 gods)"), scores);
        assertTrue(game.run("/cyrivan performance").contains("God Games work queue: "));
        String territory = game.run("/cyrivan territory inspect");
        assertTrue(territory.contains("Territories: ") && territory.contains("Military: "), territory);
    }

    @Test
    void reportBranchesEmptyRosterLeaderMarkerSampledTicksAndUnknownTarget() {
        Game game = TestGame.get();
        game.run("/cyrivan clear @a");
        assertTrue(game.run("/cyrivan roster").contains("No online player has a faith."));
        assertTrue(game.run("/cyrivan info").contains("Dev: No faith"));
        assertTrue(game.run("/cyrivan info Nobody").contains("No player was found"));
        game.run("/cyrivan wind Dev");
        // A faith with no altar never leads, whatever its members score.
        String scores = game.run("/cyrivan religion_score");
        // The breakdown shows all 20 points coming from members and none from altars. The newline
        // right after the bracket checks that no leader marker follows the line.
        assertTrue(scores.contains("Wind: 20 (altars 0 from 0, followers 20 from 0 followers/1 gods)\n"), scores);
        // Religion player ticks are sampled once every 20 ticks, so a second of play records them.
        game.tick(40);
        String performance = game.run("/cyrivan performance");
        // Once sampling has run, the performance report names the wind faith among the religion
        // player ticks.
        assertTrue(performance.contains("Religion player ticks: wind "), performance);
        game.run("/cyrivan clear Dev");
    }
}
