/*
 * Sets the auto-assign and God Games mode settings through /cyrivan and reads them back from the
 * saved data and from GodGameRules. The second test joins two players in mortal mode, one with
 * auto-assign off and one with it on, to show that a faith is given at login only while
 * auto-assign is true. Both tests restore dictator mode and auto-assign false in finally. The
 * second also clears the faiths and removes the players it added.
 */
package com.cyrivan.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyrivan.TestGame;
import com.cyrivan.data.CyriVanSavedData;
import com.cyrivan.game.ability.GodGameMode;
import com.cyrivan.game.world.GodGameRules;

import launcher.Game;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** The auto-assign and God Games mode settings. */
class SettingsCommandsTest {
    @Test
    void autoassignAndModeAreStored() {
        Game game = TestGame.get();
        CyriVanSavedData data = CyriVanSavedData.get(game.overworld);
        try {
            // The reply echoes the value that was stored.
            assertTrue(game.run("/cyrivan autoassign true").contains("Auto-assign on login: true"));
            assertTrue(data.autoAssignOnLogin());
            game.run("/cyrivan autoassign false");
            assertFalse(data.autoAssignOnLogin());
            assertTrue(game.run("/cyrivan mode pantheon").contains("God Games mode set to Pantheon"));
            assertEquals(GodGameMode.PANTHEON, GodGameRules.getMode(game.server));
            String list = game.run("/cyrivan mode");
            // With no argument, mode prints the current mode and a usage line for each mode.
            assertTrue(list.contains("Current God Games mode: Pantheon") && list.contains("/cyrivan mode assimilation - "), list);
        } finally {
            game.run("/cyrivan mode dictator");
            game.run("/cyrivan autoassign false");
        }
    }

    @Test
    void mortalModeAssignsOnLoginOnlyWithAutoassignAndBadValuesChangeNothing() {
        Game game = TestGame.get();
        CyriVanSavedData data = CyriVanSavedData.get(game.overworld);
        try {
            game.run("/cyrivan mode mortal");
            game.run("/cyrivan autoassign false");
            game.run("join SetOff");
            ServerPlayer off = game.server.getPlayerList().getPlayerByName("SetOff");
            // With auto-assign off, the player who joined in mortal mode has no alignment.
            assertTrue(data.getAlignment(off.getUUID()).isEmpty());
            game.run("/cyrivan autoassign true");
            String joined = game.run("join SetOn");
            ServerPlayer on = game.server.getPlayerList().getPlayerByName("SetOn");
            // The join output is passed as the failure message, so a failure shows what the login
            // printed.
            assertTrue(data.getAlignment(on.getUUID()).isPresent(), joined);
            assertTrue(joined.contains("[SetOn chat] Fate has made you the god of"), joined);
            // A word that is neither true nor false is refused by the boolean argument parser, and
            // the setting stays true.
            assertTrue(game.run("/cyrivan autoassign maybe").contains("Invalid boolean"));
            assertTrue(data.autoAssignOnLogin());
            // An unknown mode name fails to parse, so the mode stays mortal.
            assertTrue(game.run("/cyrivan mode bogus").contains("<--[HERE]"));
            assertEquals(GodGameMode.MORTAL, GodGameRules.getMode(game.server));
        } finally {
            game.run("/cyrivan clear @a");
            game.run("leave SetOff");
            game.run("leave SetOn");
            game.run("/cyrivan mode dictator");
            game.run("/cyrivan autoassign false");
        }
    }
}
