/*
 * Exercises the /cyrivan spirit commands and setlevel from a known starting state. The test player
 * starts unaffiliated, in Survival, standing at 0.5 0 0.5. The tests check the dream invitation
 * state, the packets sent to the client, the Flora wisp search and the Death calling phase. They
 * also check the refusals for the wrong game mode, an aligned or dreaming player, and an End wisp
 * asked for outside the End.
 */
package com.cyrivan.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyrivan.TestGame;
import com.cyrivan.game.alignment.GodType;
import com.cyrivan.game.spirit.DeathCalling;
import com.cyrivan.game.spirit.SpiritDreamInvitations;
import com.cyrivan.world.entity.plant.FloraWispEntity;

import launcher.Game;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/** The /cyrivan spirit commands. */
class SpiritCommandsTest {
    /**
     * Each step undoes something an earlier test may have left behind: a dream visit, a left body
     * or calling, a faith, another game mode and the position.
     */
    private static Game unaffiliated() {
        Game game = TestGame.get();
        game.run("/cyrivan spirit leave");
        game.run("/cyrivan spirit restore_body Dev");
        game.run("/cyrivan clear Dev");
        game.player.setGameMode(GameType.SURVIVAL);
        // 0.5 centres the player on block column 0 0, five blocks from where the wisp test later
        // places water.
        game.run("/tp Dev 0.5 0 0.5");
        return game;
    }

    @Test
    void setLevelLeavesTheUnalignedAloneAndUnlocksAtOnce() {
        Game game = unaffiliated();
        // setlevel changes only players with a faith, so the faithless test player is not counted.
        assertTrue(game.run("/cyrivan setlevel Dev 9").contains("of 0 players"));
        assertTrue(game.run("/cyrivan info").contains("Dev: No faith"));
        game.run("/bestow Dev water");
        // As a Water follower, the player needs spirit realm 5 for undertow.
        assertTrue(game.run("/godpower undertow").contains("Locked until spirit realm 5."));
        // Now that the player has a faith, setlevel counts them and raises them to 9, which is
        // past 5 and unlocks undertow at once.
        assertTrue(game.run("/cyrivan setlevel Dev 9").contains("of 1 players to 9"));
        assertFalse(game.run("/godpower undertow").contains("Locked"));
        // Resetting to 0 returns the test player to realm 0 for later tests.
        game.run("/cyrivan setlevel Dev 0");
    }

    @Test
    void enterLeavePreviewWispAndRestoreBody() {
        Game game = unaffiliated();
        assertTrue(game.run("/cyrivan spirit enter").contains("The dream opens."));
        assertTrue(SpiritDreamInvitations.active(game.player));
        // The tick after leave adds that tick's output, which is where the spirit_visit packet to
        // the client appears.
        String left = game.run("/cyrivan spirit leave") + game.run("tick");
        assertTrue(left.contains("server->client cyrivan:spirit_visit"), left);
        assertFalse(SpiritDreamInvitations.active(game.player));

        // The preview is only allowed in Creative mode.
        game.player.setGameMode(GameType.CREATIVE);
        String preview = game.run("/cyrivan spirit preview") + game.run("tick");
        assertTrue(preview.contains("The dream opens. Hold Sneak + Use") && preview.contains("cyrivan:spirit_dream_preview"), preview);
        assertTrue(game.run("/cyrivan spirit leave").contains("Returned from the spirit-world preview."));
        game.player.setGameMode(GameType.SURVIVAL);

        // The water block is placed before the search and turned back into grass once the wisp has
        // appeared.
        game.overworld.setBlock(new BlockPos(5, -1, 0), Blocks.WATER.defaultBlockState(), 3);
        assertTrue(game.run("/cyrivan spirit wisp").contains("Searching for a Flora wisp route for Dev."));
        // The search finishes within these 100 ticks, when the test message is printed.
        String found = game.run("tick 100");
        assertTrue(found.contains("Test Flora wisp appeared."), found);
        long wisps = 0;
        for (var entity : game.overworld.getAllEntities()) {
            // Only living wisps bound to the test player's UUID are counted.
            if (entity instanceof FloraWispEntity wisp && wisp.isAlive() && wisp.belongsTo(game.player.getUUID())) wisps++;
        }
        assertTrue(wisps > 0);
        game.overworld.setBlock(new BlockPos(5, -1, 0), Blocks.GRASS_BLOCK.defaultBlockState(), 3);

        String calling = game.run("/cyrivan spirit wisp undeath");
        assertTrue(calling.contains("Searching for a loaded Death calling route."), calling);
        game.tick(40);
        // A Death calling phase above 0 shows that the calling has begun.
        assertTrue(DeathCalling.phase(game.player) > 0);
        // restore_body ends the calling and sets its phase back to 0.
        game.run("/cyrivan spirit restore_body Dev");
        assertEquals(0, DeathCalling.phase(game.player));
        game.run("/kill @e[type=cyrivan:flora_wisp]");
    }

    @Test
    void spiritRefusalsAlignedWispSurvivalPreviewAndBusyDream() {
        Game game = unaffiliated();
        // In Survival, the preview is refused with a pointer to Creative mode.
        assertTrue(game.run("/cyrivan spirit preview").contains("Use Creative mode for the spirit-world visual preview."));
        game.run("/cyrivan fire Dev");
        assertTrue(game.run("/cyrivan spirit wisp").contains("Wisp testing needs an unaffiliated Survival player"));
        game.run("/cyrivan clear Dev");
        // In a dream the player no longer qualifies for a wisp test.
        game.run("/cyrivan spirit enter");
        String dreaming = game.run("/cyrivan spirit wisp flora");
        assertTrue(dreaming.contains("Wisp testing needs an unaffiliated Survival player"), dreaming);
        game.run("/cyrivan spirit leave");
        // A word that is no faith is read as the target player.
        assertTrue(game.run("/cyrivan spirit wisp bogus").contains("No player was found"));
        // flora still resolves as a faith, which shows the refusal above came from bogus not being
        // a faith.
        assertEquals(GodType.PLANT, GodType.byId("flora").orElseThrow());
    }

    @Test
    void aFaithsOwnRefusalIsNotBlamedOnTheQueue() {
        Game game = unaffiliated();
        // The player stands in the overworld, so the End faith gives its own refusal and not the
        // message about a request already pending.
        String end = game.run("/cyrivan spirit wisp end Dev");
        assertTrue(end.contains("An End wisp needs an unaffiliated Survival player in the End."), end);
        assertFalse(end.contains("already pending"), end);
    }
}
