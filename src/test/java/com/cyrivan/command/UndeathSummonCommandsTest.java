/*
 * Grants stored undeath servants to the test player through /cyrivan summons and checks the
 * dormant minion list in the world data to confirm what was stored. The stored count is taken
 * before and after each command, so entries left from earlier do not matter. The second test
 * checks that a recipient of another faith, an unknown or non-living type, a rejected level and an
 * unknown servant id each add nothing.
 */
package com.cyrivan.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.cyrivan.TestGame;
import com.cyrivan.data.CyriVanWorldData;

import launcher.Game;
import org.junit.jupiter.api.Test;

/** /cyrivan summons lists and grants a Death player's stored servants. */
class UndeathSummonCommandsTest {
    /**
     * Counts the dormant minion entries whose owner id is the test player's UUID.
     */
    private static long stored(Game game) {
        return CyriVanWorldData.get(game.overworld).dormantUndeathMinionsView().stream()
                .filter(entry -> game.player.getUUID().equals(entry.ownerId())).count();
    }

    @Test
    void giveStoresAServantAndListShowsIt() {
        Game game = TestGame.get();
        game.run("/cyrivan death Dev");
        long before = stored(game);
        // After the entity type come level 5, an XP multiplier of 2.0, and then the rest of the
        // line as the servant's name.
        String given = game.run("/cyrivan summons Dev give minecraft:skeleton 5 2.0 Bony Boy");
        // The 36-character group captures the servant's UUID so that list and inspect can be
        // checked against it.
        Matcher id = Pattern.compile("Granted stored servant ([0-9a-f-]{36}) at level 5, 2.0x XP gain.").matcher(given);
        assertTrue(id.find(), given);
        assertEquals(before + 1, stored(game));
        String list = game.run("/cyrivan summons Dev list");
        // The list header shows the count of stored servants followed by a slash.
        assertTrue(list.contains("Dev: " + (before + 1) + "/"), list);
        assertTrue(list.contains("Bony Boy [stored] Lv 5, 2.0x XP") && list.contains(id.group(1)), list);
        assertTrue(game.run("/cyrivan summons Dev").contains("Bony Boy [stored]"));
        // Giving a servant's UUID in place of a subcommand inspects that one servant.
        String inspect = game.run("/cyrivan summons Dev " + id.group(1));
        assertTrue(inspect.contains("Type minecraft:skeleton, level 5"), inspect);
        game.run("/cyrivan clear Dev");
    }

    @Test
    void summonsRefuseOtherFaithsUnknownTypesNonMobsAndBadLevels() {
        Game game = TestGame.get();
        assertTrue(game.run("/cyrivan summons").contains("/cyrivan summons <player> list | give"));
        game.run("/cyrivan fire Dev");
        long before = stored(game);
        assertTrue(game.run("/cyrivan summons Dev give minecraft:zombie").contains("The recipient must already follow Death. No faith was changed."));
        game.run("/cyrivan death Dev");
        assertTrue(game.run("/cyrivan summons Dev give minecraft:nothing_here").contains("Unknown entity type: minecraft:nothing_here"));
        assertTrue(game.run("/cyrivan summons Dev give minecraft:arrow").contains("Only living mob types can become servants."));
        // Level 1001 is refused by the level argument's parser, so nothing is granted.
        assertTrue(game.run("/cyrivan summons Dev give minecraft:zombie 1001").contains("<--[HERE]"));
        // An id that matches none of the test player's servants is reported as not found.
        assertTrue(game.run("/cyrivan summons Dev 00000000-0000-0000-0000-000000000000").contains("No matching owned servant was found."));
        assertEquals(before, stored(game));
        game.run("/cyrivan clear Dev");
    }
}
