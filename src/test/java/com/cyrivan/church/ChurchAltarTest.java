/*
 * Tests the church altar from placement through claiming, offerings, its screen, the war map and
 * completion into experience. Each test places a fresh altar at its own position with placeAltar,
 * claims it by using it while holding its faith's essence, then uses it with other items in hand.
 * Checks cover the returned text, the altar block entity's progress, level and multiplier, and how
 * many items stay in the main hand, which shows whether an offering was taken or kept.
 */
package com.cyrivan.church;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyrivan.TestGame;
import com.cyrivan.game.alignment.GodType;
import com.cyrivan.world.block.entity.church.ChurchAltarBlockEntity;

import launcher.Game;
import net.minecraft.core.BlockPos;
import org.junit.jupiter.api.Test;

/** The church altar placed from its item, claimed, given offerings, its screen and war map. */
class ChurchAltarTest {
    /**
     * Returns the altar's block entity at y 0, or null if placement left none there.
     */
    private static ChurchAltarBlockEntity placeAltar(Game game, String faith, int x, int z) {
        game.run("/cyrivan clear Dev");
        game.run("/cyrivan " + faith + " Dev");
        game.player.getInventory().clearContent();
        // For x and z of -36 this stands the player at -35.5, 0, -33.5, two blocks south of the
        // altar spot.
        game.player.setPos(x + 0.5D, 0.0D, z + 2.5D);
        game.run("/give Dev cyrivan:church_altar");
        // Using the top face of the floor block at y -1 places the altar at y 0.
        game.run("use " + x + " -1 " + z);
        return (ChurchAltarBlockEntity) game.overworld.getBlockEntity(new BlockPos(x, 0, z));
    }

    @Test
    void placedAltarIsClaimedTakesOfferingsAndShowsItsScreenAndWarMap() {
        Game game = TestGame.get();
        ChurchAltarBlockEntity altar = placeAltar(game, "life", -36, -36);
        // A newly placed altar is unclaimed.
        assertFalse(altar.isClaimed());

        game.run("/cyrivan give_life_essence Dev");
        String claimed = game.run("use -36 0 -36");
        // Life faith is shown to the player as Light.
        assertTrue(claimed.contains("You claimed this altar for Light."), claimed);
        assertTrue(altar.isClaimed());
        assertEquals(GodType.LIFE, altar.godType());

        game.run("/give Dev minecraft:lantern 2");
        // One lantern adds 1.5 toward a target of 18, and one of the two stays in the hand.
        assertTrue(game.run("use -36 0 -36").contains("Offering to Light: 1.5 / 18"));
        assertEquals(1.5D, altar.offeringQuestProgress(), 1e-9);
        assertEquals(1, game.player.getMainHandItem().getCount());

        String screen = game.run("screen");
        assertTrue(screen.contains("ChurchAltarScreen"), screen);
        assertTrue(screen.contains("Faith: Light"), screen);
        // Clicking War Map asks the server for the map, and the screen dump afterwards shows the
        // map screen.
        String map = game.run("click War Map") + game.run("screen");
        assertTrue(map.contains("client->server cyrivan:request_altar_war_map"), map);
        assertTrue(map.contains("AltarWarMapScreen"), map);
        // The map must list at least one entry.
        assertFalse(map.contains("Showing 0 of"), map);
        // Done closes the map screen, leaving no screen to take later input.
        game.run("click Done");
    }

    @Test
    void aFloraAltarsScreenShowsItsNaturalGrowth() {
        Game game = TestGame.get();
        placeAltar(game, "flora", -36, 36);
        game.run("/cyrivan give_plant_essence Dev");
        // Plant essence claims the flora altar, whose screen then shows its natural growth.
        game.run("use -36 0 36");
        String screen = game.run("screen");
        assertTrue(screen.contains("Natural growth"), screen);
        game.run("click Done");
        game.run("/cyrivan clear Dev");
    }

    @Test
    void essenceOfAnotherFaithAndUnwantedOfferingsAreRefusedAndKept() {
        Game game = TestGame.get();
        ChurchAltarBlockEntity altar = placeAltar(game, "life", 36, -36);

        game.run("/cyrivan give_fire_essence Dev");
        // Fire essence doesn't claim a Life player's altar, and the essence stays in the hand.
        assertTrue(game.run("use 36 0 -36").contains("This belongs to Fire."));
        assertFalse(altar.isClaimed());
        assertEquals(1, game.player.getMainHandItem().getCount());

        // An unclaimed altar takes no offering: the click falls through to its screen.
        game.player.getInventory().clearContent();
        game.run("/give Dev minecraft:lantern 1");
        assertTrue(game.run("use 36 0 -36").contains("server->client cyrivan:open_church_altar"));
        assertEquals(0.0D, altar.offeringQuestProgress());
        assertEquals(1, game.player.getMainHandItem().getCount());

        game.player.getInventory().clearContent();
        // Claiming with the right essence comes first, so the dirt below is judged by a claimed
        // altar.
        game.run("/cyrivan give_life_essence Dev");
        game.run("use 36 0 -36");
        game.run("/give Dev minecraft:dirt 1");
        // Dirt is not a wanted offering: no progress, and the item is kept.
        assertTrue(game.run("use 36 0 -36").contains("Light does not want this offering."));
        assertEquals(0.0D, altar.offeringQuestProgress());
        assertEquals(1, game.player.getMainHandItem().getCount());
        game.run("/cyrivan clear Dev");
    }

    @Test
    void aCompletedOfferingBecomesExperienceAndADrainedAltarTakesNone() {
        Game game = TestGame.get();
        ChurchAltarBlockEntity altar = placeAltar(game, "life", 40, 10);
        game.run("/cyrivan give_life_essence Dev");
        game.run("use 40 0 10");
        game.run("/give Dev minecraft:lantern 12");
        String out = "";
        // Each use offers one lantern; out keeps only the last transcript, the one that finishes
        // the quest.
        for (int i = 0; i < 12; i++) out = game.run("use 40 0 10");
        // 12 lanterns of 1.5 reach the level-0 target of 18: 80 base experience, times the altar's multiplier.
        assertTrue(out.contains("Offering to Light complete: +80 experience"), out);
        assertTrue(out.contains("The Light altar reached level"), out);
        assertEquals(1, altar.completedOfferingQuests());
        // Finishing resets progress for the next quest.
        assertEquals(0.0D, altar.offeringQuestProgress());
        assertTrue(altar.level() >= 1);
        assertTrue(altar.experienceMultiplier() >= 1.05D);

        // Drains the altar at its position through the altar command.
        game.run("/cyrivan altar drain 40 0 10");
        game.run("/give Dev minecraft:lantern 1");
        // A drained altar refuses even a wanted lantern and leaves it in the hand.
        assertTrue(game.run("use 40 0 10").contains("A drained altar takes no offerings."));
        assertEquals(1, game.player.getMainHandItem().getCount());
        game.run("/cyrivan clear Dev");
    }
}
