/*
 * Drives the faith commands (/cyrivan <word>, /bestow, /cyrivan bestow and /cyrivan clear) and
 * reads the result from the saved per-player alignment in the overworld. The first test walks
 * every faith word and alias. The second bans faiths to narrow the random draw. The third checks
 * that an unknown id changes nothing and that /bestow clears the mortal choice. The last checks
 * selectors and the permission gate. Tests end with /cyrivan clear so the test player carries no
 * faith into the next test.
 */
package com.cyrivan.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.LinkedHashMap;
import java.util.Map;

import com.cyrivan.TestGame;
import com.cyrivan.data.CyriVanSavedData;
import com.cyrivan.data.CyriVanWorldData;
import com.cyrivan.data.DivineRole;
import com.cyrivan.game.alignment.GodType;

import launcher.Game;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** Giving and clearing a faith by command, and the rules of those commands. */
class FaithCommandsTest {
    /**
     * Looks up the saved alignment by the player's UUID and returns null when there is none, which
     * is how a cleared faith shows up.
     */
    private static CyriVanSavedData.DivineAlignment alignment(Game game, ServerPlayer player) {
        return CyriVanSavedData.get(game.overworld).getAlignment(player.getUUID()).orElse(null);
    }

    @Test
    void faithWordsBestowRandomAndClearSetTheSavedAlignment() {
        Game game = TestGame.get();
        game.run("/cyrivan clear Dev");
        // LinkedHashMap keeps insertion order, so the words run in a fixed sequence and each one
        // overwrites the faith set by the one before.
        Map<String, GodType> words = new LinkedHashMap<>();
        words.put("death", GodType.UNDEATH);
        words.put("light", GodType.LIFE);
        words.put("life", GodType.LIFE);
        words.put("flora", GodType.PLANT);
        words.put("plant", GodType.PLANT);
        words.put("water", GodType.WATER);
        words.put("wind", GodType.WIND);
        words.put("fire", GodType.FIRE);
        words.put("end", GodType.END);
        words.put("fungal", GodType.FUNGAL);
        for (Map.Entry<String, GodType> word : words.entrySet()) {
            String out = game.run("/cyrivan " + word.getKey() + " Dev");
            // Every bare faith word makes its targets gods, not followers.
            assertTrue(out.contains("Made 1 players the god of"), out);
            assertEquals(word.getValue(), alignment(game, game.player).godType(), word.getKey());
            assertEquals(DivineRole.GOD, alignment(game, game.player).role());
        }
        // /bestow with no role word makes the target a follower.
        assertTrue(game.run("/bestow Dev water").contains("You are now a follower of Water."));
        assertEquals(DivineRole.FOLLOWER, alignment(game, game.player).role());
        // A trailing god word makes the target a god of the named faith.
        game.run("/bestow Dev end god");
        assertEquals(GodType.END, alignment(game, game.player).godType());
        assertEquals(DivineRole.GOD, alignment(game, game.player).role());
        // The /cyrivan bestow form also accepts aliases: flora resolves to PLANT.
        game.run("/cyrivan bestow Dev flora");
        assertEquals(GodType.PLANT, alignment(game, game.player).godType());
        assertTrue(game.run("/bestow Dev random").contains("Gave a random divinity to 1 players."));
        // A random bestow gives the follower role, as /bestow does with no role word.
        assertEquals(DivineRole.FOLLOWER, alignment(game, game.player).role());
        assertTrue(game.run("/cyrivan clear Dev").contains("Your divinity has been cleared."));
        assertEquals(null, alignment(game, game.player));
    }

    @Test
    void bestowRandomDrawsOnlyUnbannedFaiths() {
        Game game = TestGame.get();
        CyriVanWorldData world = CyriVanWorldData.get(game.overworld);
        try {
            // Every faith except fire is banned, which leaves the random draw one choice, so the
            // reply must name Fire.
            for (GodType type : GodType.values()) if (type != GodType.FIRE) world.banDivinity(type.id());
            assertTrue(game.run("/bestow Dev random").contains("follower of Fire"));
            world.banDivinity("fire");
            // Once fire is banned too, no faith is left, and the random bestow reports that
            // instead of assigning anything.
            assertTrue(game.run("/bestow Dev random").contains("No faith is open to join."));
        } finally {
            // Unbanning every type in finally restores the bans whether or not an assertion
            // failed.
            for (GodType type : GodType.values()) world.unbanDivinity(type.id());
            game.run("/cyrivan clear Dev");
        }
    }

    @Test
    void unknownDivinityChangesNobodyAndBestowClearsTheMortalChoice() {
        Game game = TestGame.get();
        game.run("/cyrivan fire Dev");
        String out = game.run("/bestow Dev nonsense");
        assertTrue(out.contains("Unknown divinity: nonsense"), out);
        assertEquals(GodType.FIRE, alignment(game, game.player).godType());
        // An unknown id with a role word still leaves the god role that /cyrivan fire set.
        assertTrue(game.run("/cyrivan bestow Dev nonsense god").contains("Unknown divinity: nonsense"));
        assertEquals(DivineRole.GOD, alignment(game, game.player).role());
        // A /cyrivan <faith> word leaves the mortal choice alone; /bestow clears it.
        CyriVanWorldData world = CyriVanWorldData.get(game.overworld);
        world.setPantheonMortal(game.player.getUUID(), true);
        game.run("/cyrivan water Dev");
        assertTrue(world.choseMortal(game.player.getUUID()));
        game.run("/bestow Dev water");
        assertFalse(world.choseMortal(game.player.getUUID()));
        game.run("/cyrivan clear Dev");
    }

    @Test
    void selectorsReachEveryTargetAndOnlyOperatorsMayAssign() {
        Game game = TestGame.get();
        game.run("join FaithAnn");
        // The joined player is looked up by name so its alignment can be read by UUID.
        ServerPlayer ann = game.server.getPlayerList().getPlayerByName("FaithAnn");
        // The @a selector reaches both the test player and the joined player, each getting their
        // own chat line.
        String out = game.run("/cyrivan fungal @a");
        assertTrue(out.contains("[FaithAnn chat] You are now the god of Fungal."), out);
        assertEquals(GodType.FUNGAL, alignment(game, ann).godType());
        assertEquals(GodType.FUNGAL, alignment(game, game.player).godType());
        game.run("/cyrivan clear @a");
        assertEquals(null, alignment(game, ann));
        // Without permission level 2 the /cyrivan and /bestow roots are not there at all.
        game.takePrinted();
        // Both commands run from the joined player's own source lowered to level 0.
        game.server.getCommands().performPrefixedCommand(ann.createCommandSourceStack().withPermission(0), "/cyrivan fire FaithAnn");
        game.server.getCommands().performPrefixedCommand(ann.createCommandSourceStack().withPermission(0), "/bestow FaithAnn fire");
        String refused = game.takePrinted();
        // Brigadier reports a root the source cannot see as an unknown command, and the joined
        // player's alignment stays empty.
        assertTrue(refused.contains("Unknown or incomplete command"), refused);
        assertEquals(null, alignment(game, ann));
        game.run("leave FaithAnn");
    }
}
