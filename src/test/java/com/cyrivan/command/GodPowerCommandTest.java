/*
 * Runs /godpower as the test player and uses GodSupportLogic's cooldown check to tell whether the
 * ability fired or was refused. The second test walks the refusals: no faith, a faith other than
 * the ability's, an unknown ability id, and a follower below the needed spirit realm. It then
 * shows that the command works from a permission level 0 source.
 */
package com.cyrivan.command;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyrivan.TestGame;
import com.cyrivan.game.ability.GodAbility;
import com.cyrivan.game.support.GodSupportLogic;

import launcher.Game;
import org.junit.jupiter.api.Test;

/** /godpower <ability> runs the ability through the ability pipeline. */
class GodPowerCommandTest {
    @Test
    void godpowerActivatesTheAbilityAndStartsItsCooldown() {
        Game game = TestGame.get();
        game.run("/cyrivan wind Dev");
        game.tick(100);
        String out = game.run("/godpower wind_blast");
        // The ability's name on the action bar marks a successful activation.
        assertTrue(out.contains("[action bar] Wind Blast"), out);
        assertTrue(GodSupportLogic.isOnCooldown(game.player, GodAbility.WIND_BLAST));
        // Using the ability again at once is refused while its cooldown runs.
        assertTrue(game.run("/godpower wind_blast").contains("On cooldown"));
        game.run("/cyrivan clear Dev");
    }

    @Test
    void godpowerGatesFaithlessWrongFaithLockedFollowersAndUnknownIds() {
        Game game = TestGame.get();
        game.run("/cyrivan clear Dev");
        assertTrue(game.run("/godpower wind_blast").contains("You have no faith, so no abilities."));
        game.run("/cyrivan fire Dev");
        game.tick(100);
        assertTrue(game.run("/godpower wind_blast").contains("Only the Wind faith can use this."));
        // A refused use does not start the cooldown.
        assertFalse(GodSupportLogic.isOnCooldown(game.player, GodAbility.WIND_BLAST));
        // An unknown ability id is refused by the argument parser, so nothing runs.
        assertTrue(game.run("/godpower bogus").contains("<--[HERE]"));
        // Followers need the spirit realm that the ability asks; gods do not.
        game.run("/bestow Dev fire");
        assertTrue(game.run("/godpower detonate").contains("Locked until spirit realm"));
        assertFalse(GodSupportLogic.isOnCooldown(game.player, GodAbility.DETONATE));
        // /godpower asks no permission level.
        game.run("/cyrivan wind Dev");
        game.tick(100);
        game.takePrinted();
        // As a Wind god again, the test player may use wind_blast, so a started cooldown shows the
        // level 0 source was accepted.
        game.server.getCommands().performPrefixedCommand(game.player.createCommandSourceStack().withPermission(0), "/godpower wind_blast");
        assertTrue(GodSupportLogic.isOnCooldown(game.player, GodAbility.WIND_BLAST));
        game.run("/cyrivan clear Dev");
    }
}
