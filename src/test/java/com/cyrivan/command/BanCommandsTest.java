/*
 * Checks that both ban commands mark a faith as banned in the overworld's world data. It also
 * checks that an alias is stored under its faith's id, that a repeated or unknown id changes
 * nothing, and that /ban needs the word religion. Each test unbans the faiths it touches before it
 * starts and again in finally, so a ban set here is not left in the world data.
 */
package com.cyrivan.command;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyrivan.TestGame;
import com.cyrivan.data.CyriVanWorldData;
import com.cyrivan.game.alignment.GodType;

import launcher.Game;
import org.junit.jupiter.api.Test;

/** Banning a religion, by /ban religion and /cyrivan ban. */
class BanCommandsTest {
    @Test
    void banReligionAndCyrivanBanMarkTheFaithBanned() {
        Game game = TestGame.get();
        CyriVanWorldData world = CyriVanWorldData.get(game.overworld);
        // Unbanning first makes the replies predictable, since a ban left from earlier would give
        // the already banned reply instead.
        world.unbanDivinity("fire");
        world.unbanDivinity("water");
        try {
            assertTrue(game.run("/ban religion fire").contains("The Fire faith is now banned."));
            assertTrue(world.isBanned(GodType.FIRE));
            assertTrue(game.run("/cyrivan ban water").contains("The Water faith is now banned."));
            assertTrue(world.isBanned(GodType.WATER));
            // A banned faith also drops out of the list of faiths players may choose from.
            assertFalse(world.choosableDivinities().contains(GodType.FIRE));
        } finally {
            world.unbanDivinity("fire");
            world.unbanDivinity("water");
        }
    }

    @Test
    void banRulesAliasesRepeatsUnknownIdsAndTheReligionWord() {
        Game game = TestGame.get();
        CyriVanWorldData world = CyriVanWorldData.get(game.overworld);
        world.unbanDivinity("plant");
        try {
            // "flora" is an alias of the plant faith, stored under its id.
            assertTrue(game.run("/cyrivan ban flora").contains("The Flora faith is now banned."));
            assertTrue(world.isBanned(GodType.PLANT));
            // The plant id finds the ban that was stored through the alias, so the reply uses the
            // Flora display name and says the faith is already banned.
            assertTrue(game.run("/ban religion plant").contains("The Flora faith is already banned."));
            assertTrue(game.run("/cyrivan ban bogus").contains("Unknown divinity: bogus"));
            // The unknown id is refused without being added to the ban set.
            assertFalse(world.bannedDivinitiesView().contains("bogus"));
            // The root takes the word "religion" first; "/ban end" is not a command.
            String bare = game.run("/ban end");
            // The <--[HERE] marker is Brigadier's parse-error pointer, so the command never ran
            // and the end faith stays unbanned.
            assertTrue(bare.contains("<--[HERE]"), bare);
            assertFalse(world.isBanned(GodType.END));
        } finally {
            world.unbanDivinity("plant");
        }
    }
}
