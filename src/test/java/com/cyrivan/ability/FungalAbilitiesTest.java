/*
 * Covers a Fungal god's spore burst, carrion mantle, biomass feast, hive hunt and essence, a
 * Fungal follower's hunger cost, a blessed pig on infested earth, and the tendril a Fire god gains
 * after surrendering to a fungal infection. The tests place blocks at coordinates built from
 * WindAbilitiesTest.X and Z, and most set them back afterwards, two in a finally block, because
 * every test shares the same game and world. Mobs come from the FireAbilitiesTest helpers, and
 * results are read from effects, a block entity, the food bar and the HUD state.
 */
package com.cyrivan.ability;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyrivan.client.ui.CyriVanHudState;
import com.cyrivan.game.fungal.FungalPlayerInfectionChoices;
import com.cyrivan.game.fungal.GodFungalLogic;
import com.cyrivan.registry.GodEffects;
import com.cyrivan.registry.GodItems;

import com.cyrivan.world.block.entity.fungal.FungalBiomassBlockEntity;

import com.cyrivan.game.spirit.SpiritCultivation;
import com.cyrivan.game.support.GodSupportLogic;

import launcher.Game;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

import static com.cyrivan.ability.WindAbilitiesTest.X;
import static com.cyrivan.ability.WindAbilitiesTest.Z;

/** A Fungal god's spore burst, carrion mantle (corpse recall), hive hunt, biomass feast and essence. */
class FungalAbilitiesTest {
    @Test
    void sporeBurstInfectsTheZombieInFront() {
        Game game = WindAbilitiesTest.wind("/cyrivan fungal @s");
        LivingEntity zombie = FireAbilitiesTest.zombie(game, WindAbilitiesTest.at(0.5, 0, 4.5));
        // Spore burst sits on the ability key, and casting it pushes a HUD state update to the
        // client.
        String out = game.run("press activate_ability");
        assertTrue(out.contains("server->client cyrivan:player_hud_state"), out);
        assertTrue(zombie.hasEffect(GodEffects.FUNGAL_INFECTION), zombie.getActiveEffects().toString());
        assertTrue(CyriVanHudState.current().cooldowns().getOrDefault("spore_burst", 0) > 0);
    }

    @Test
    void aBlessedPigOnInfestedEarthDoesNotRiseAsACrawler() {
        Game game = WindAbilitiesTest.wind("/cyrivan fungal @s");
        // A stone base with infested earth on top, three blocks ahead; the pig is summoned at y 2,
        // standing on the earth.
        game.run("/setblock " + X + " 0 " + (Z + 3) + " minecraft:stone");
        game.run("/setblock " + X + " 1 " + (Z + 3) + " cyrivan:fungal_infested_earth");
        FireAbilitiesTest.mob(game, "pig", WindAbilitiesTest.at(0.5, 2, 3.5));
        assertTrue(game.run("/godpower fungal_blessing").contains("given to Pig"));
        // Forty ticks let the blessing and the growth act; crawlers already around are killed
        // before the pig, and five ticks give a crawler time to rise from the pig.
        for (String line : new String[] {"tick 40", "/kill @e[type=cyrivan:fungal_crawler]", "/kill @e[type=minecraft:pig]", "tick 5"}) game.run(line);
        String out = game.run("/kill @e[type=cyrivan:fungal_crawler]");
        // /kill reporting that no entity was found shows no crawler rose from the blessed pig's
        // death.
        assertTrue(out.contains("No entity was found"), out);
    }

    @Test
    void mantleRisesAndFallsOnTheCorpseRecallKey() {
        Game game = WindAbilitiesTest.wind("/cyrivan fungal @s");
        String raised = game.run("press ability_slot_3");
        assertTrue(raised.contains("server->client cyrivan:fungal_mantle_sync"), raised);
        assertTrue(GodFungalLogic.hasActiveCarrionMantle(game.player));
        game.run("press ability_slot_3");
        assertFalse(GodFungalLogic.hasActiveCarrionMantle(game.player));
        game.run("press ability_slot_5");
        assertTrue(game.player.getInventory().contains(new ItemStack(GodItems.FUNGAL_ESSENCE.get())));
    }

    @Test
    void biomassFeastEatsFromTheNearbyColony() {
        Game game = WindAbilitiesTest.wind("/cyrivan fungal @s");
        // The colony core stands one block east of the player.
        game.run("/setblock " + (X + 1) + " 0 " + Z + " cyrivan:fungal_colony_core");
        var colony = (FungalBiomassBlockEntity) game.overworld.getBlockEntity(new BlockPos(X + 1, 0, Z));
        // Biomass 6 and health 10 are known starting points, so both the feast's cost and its
        // healing can be measured.
        colony.setBiomass(6);
        game.player.setHealth(10.0F);
        String out = game.run("press ability_slot_2");
        assertTrue(colony.getBiomass() < 6, out);
        assertTrue(game.player.getHealth() > 10.0F);
        game.run("/setblock " + (X + 1) + " 0 " + Z + " minecraft:air");
    }

    @Test
    void hiveHuntSendsTheRaisedCrawlerAfterPreyFeltOnTheGrowth() {
        Game game = WindAbilitiesTest.wind("/cyrivan fungal @s");
        // Lays infested earth one block below ground from Z+6 to Z+12 in the player's line, the
        // growth through which prey is felt.
        for (int z = 6; z <= 12; z++) game.run("/setblock " + X + " -1 " + (Z + z) + " cyrivan:fungal_infested_earth");
        try {
            FireAbilitiesTest.zombie(game, WindAbilitiesTest.at(0.5, 0, 4.5));
            game.run("press activate_ability"); // spore burst: the infected body rises as the player's crawler
            // Killing the infected zombie leaves the crawler that rose from it; the fresh zombie
            // at 7.5 stands on the growth.
            game.run("/kill @e[type=minecraft:zombie]");
            LivingEntity zombie = FireAbilitiesTest.zombie(game, WindAbilitiesTest.at(0.5, 0, 7.5));
            // Each tick the zombie is pushed 0.12 blocks along +z, about 2.9 blocks in 24 ticks,
            // from 7.5 to near 10.4, still on the growth from 6 to 12.
            for (int i = 0; i < 24; i++) { zombie.setDeltaMovement(0, 0, 0.12); game.tick(1); }
            String out = game.run("press ability_slot_4");
            assertTrue(out.contains("crawlers on the hunt"), out);
            assertTrue(CyriVanHudState.current().cooldowns().getOrDefault("hive_hunt", 0) > 0);
        } finally {
            // Runs even when an assertion fails, so the infested strip never stays in the shared
            // world.
            for (int z = 6; z <= 12; z++) game.run("/setblock " + X + " -1 " + (Z + z) + " minecraft:grass_block");
        }
    }

    @Test
    void aFungalFollowerPaysInHungerAndIsRefusedWhenStarved() {
        Game game = WindAbilitiesTest.wind("/bestow @s fungal");
        SpiritCultivation.setLevelForCurrentFaith(game.player, 9);
        // Food starts full at 20; the burst below must take it to 16, a cost of 4.
        game.player.getFoodData().setFoodLevel(20);
        LivingEntity zombie = FireAbilitiesTest.zombie(game, WindAbilitiesTest.at(0.5, 0, 4.5));
        game.run("press activate_ability");
        assertTrue(zombie.hasEffect(GodEffects.FUNGAL_INFECTION));
        assertEquals(16, game.player.getFoodData().getFoodLevel());
        // Clearing cooldowns means the second press can be refused only by hunger.
        GodSupportLogic.clearAbilityCooldowns(game.player.getUUID());
        game.player.getFoodData().setFoodLevel(2);
        String refused = game.run("press activate_ability");
        assertTrue(refused.contains("Too hungry"), refused);
        // A refused cast takes no food.
        assertEquals(2, game.player.getFoodData().getFoodLevel());
    }
    @Test
    void aSurrenderedHostsTendrilPullsTheZombieInFront() {
        // A Fire god here, with all effects removed, so the infection must come from the veins
        // below.
        Game game = WindAbilitiesTest.wind("/cyrivan fire @s");
        game.player.removeAllEffects();
        game.run("/setblock " + X + " 0 " + Z + " cyrivan:fungal_veins");
        // Twenty ticks standing on the veins give them time to infect the player.
        game.tick(20);
        assertTrue(game.player.hasEffect(GodEffects.FUNGAL_INFECTION));
        // The choice screen's "Hold to surrender" sends a start and a heartbeat every 10 ticks while
        // the mouse stays down (FungalInfectionTest holds it on the screen); here the same server actions.
        FungalPlayerInfectionChoices.action(game.player, 1);
        // Sends up to 12 heartbeats, 10 ticks apart (120 ticks), and stops as soon as the
        // surrender has taken hold.
        for (int i = 0; i < 12 && !FungalPlayerInfectionChoices.surrendered(game.player); i++) { game.tick(10); FungalPlayerInfectionChoices.action(game.player, 2); }
        // The veins go before the assertion, so a failed surrender does not leave them in the
        // world.
        game.run("/setblock " + X + " 0 " + Z + " minecraft:air");
        assertTrue(FungalPlayerInfectionChoices.surrendered(game.player));
        LivingEntity zombie = FireAbilitiesTest.zombie(game, WindAbilitiesTest.at(0.5, 0, 5.5));
        double before = zombie.distanceTo(game.player);
        game.player.setXRot(15.0F); // the god stands tall: look down at the zombie
        game.tick(10); // the surrender reaches the client
        // Holding use as a surrendered host must send the tendril control payload.
        assertTrue(game.run("hold use").contains("client->server cyrivan:fungal_tendril_control"));
        game.tick(15);
        game.run("release use");
        // The zombie must have been pulled more than a block closer.
        assertTrue(zombie.distanceTo(game.player) < before - 1.0, before + " -> " + zombie.distanceTo(game.player));
        // Effects are cleared and a tick passes so the infection does not carry on into later
        // tests.
        game.player.removeAllEffects();
        game.tick(1);
    }
}
