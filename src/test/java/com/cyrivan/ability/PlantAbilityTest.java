/*
 * Casts plant abilities and checks what they grow by counting blocks near the origin, tests
 * regrowth timing after an outsider breaks a snare or a water bloom, and tests sneak-planting
 * seeds as a flora follower. Each test starts from UndeathAbilityTest.scene, and the later ones
 * work at x 40 and x 48 to stay clear of blocks the earlier ones leave around the origin. Waits
 * are computed from GodTuning, so they follow the tuned cooldowns, bloom interval and enemy-break
 * regrowth multiplier.
 */
package com.cyrivan.ability;

import static com.cyrivan.ability.UndeathAbilityTest.cast;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyrivan.TestGame;
import com.cyrivan.client.ui.CyriVanHudState;
import com.cyrivan.data.CyriVanSavedData;
import com.cyrivan.game.GodTuning;
import com.cyrivan.game.ability.GodAbility;
import com.cyrivan.game.plant.grapple.PlantGrappleLogic;
import com.cyrivan.game.spirit.SpiritCultivation;
import com.cyrivan.game.support.GodSupportLogic;
import com.cyrivan.registry.GodItems;
import launcher.Game;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

/** The plant abilities, picked on the ability wheel and fired with the ability key. */
class PlantAbilityTest {
    /** How many blocks of the id stand around the origin. */
    static int count(Game game, String id) {
        int found = 0;
        // The box runs x -4 to 4, y -1 to 4 and z -4 to 8, 702 positions in all, reaching further
        // toward +z than toward -z.
        for (BlockPos pos : BlockPos.betweenClosed(-4, -1, -4, 4, 4, 8)) {
            // Blocks are matched by their full registry id, such as "cyrivan:plant_snare".
            if (BuiltInRegistries.BLOCK.getKey(game.overworld.getBlockState(pos).getBlock()).toString().equals(id)) {
                found++;
            }
        }
        return found;
    }

    @Test
    void plantAbilitiesGrowIntoTheWorld() {
        Game game = TestGame.get();
        UndeathAbilityTest.scene(game);
        game.run("/cyrivan plant Dev");
        // A pitch of 60 looks steeply down, so the casts land on the ground close by.
        game.player.setXRot(60.0F);

        cast(game, "Water Bloom");
        assertTrue(count(game, "cyrivan:plant_water_bloom") > 0);
        game.run("tick 25");
        // Yaw 180 turns the caster to face north, toward -z.
        game.player.setYRot(180.0F);
        String out = cast(game, "Plant Snare");
        assertTrue(count(game, "cyrivan:plant_snare") > 0, out);
        assertTrue(out.contains("server->client cyrivan:player_hud_state"), out);
        assertTrue(CyriVanHudState.current().cooldowns().get("plant_snare") > 0);
        game.run("tick 25");
        cast(game, "Bramble Hedge");
        assertTrue(count(game, "cyrivan:plant_bramble") > 0);
        game.run("tick 25");
        cast(game, "Grow Vine");
        assertTrue(count(game, "cyrivan:plant_vine") > 0);
        game.run("tick 25");
        assertTrue(cast(game, "Fertilize").contains("Fertilize"));
        assertTrue(CyriVanHudState.current().cooldowns().get("fertilize") > 0);

        assertTrue(cast(game, "Vine Grapple").contains("Vine anchored."));
        assertTrue(PlantGrappleLogic.hasActive(game.player));

        game.player.getInventory().clearContent();
        cast(game, "Forge Flora Essence");
        assertTrue(game.player.getInventory().countItem(GodItems.PLANT_ESSENCE.get()) > 0);
        cast(game, "Heartcore");
        // Heartcore is checked by the screen it opens on the client.
        assertTrue(game.run("screen").contains("[screen] PlantHeartCoreScreen"));
        game.run("/cyrivan clear Dev");
    }

    @Test
    void aSnareBrokenByAnOutsiderWaitsOutTheLongerRegrowth() {
        Game game = TestGame.get();
        UndeathAbilityTest.scene(game);
        game.run("/cyrivan plant Dev");
        // Away from the snares that other tests leave registered around the origin.
        game.run("/tp Dev 40.5 0 0.5 0 60");
        String out = cast(game, "Plant Snare");
        BlockPos snare = null;
        // Searches the box around the new spot and keeps the last snare found.
        for (BlockPos pos : BlockPos.betweenClosed(36, -1, -4, 44, 4, 8)) {
            if (BuiltInRegistries.BLOCK.getKey(game.overworld.getBlockState(pos).getBlock()).toString().equals("cyrivan:plant_snare")) snare = pos.immutable();
        }
        assertTrue(snare != null, out);
        game.run("/cyrivan clear Dev");
        // Dev is cleared first, so the snare is broken by someone who is no longer its god, the
        // outsider of the test's name.
        assertTrue(game.run("break " + snare.getX() + " " + snare.getY() + " " + snare.getZ()).contains("cyrivan:plant_snare broken"));
        // The usual regrowth time passes, but an outsider's break multiplies it.
        game.run("tick " + (GodTuning.plantSnareCooldownTicks() + 20));
        assertTrue(game.overworld.getBlockState(snare).isAir());
        game.run("tick " + GodTuning.plantSnareCooldownTicks() * GodTuning.plantEnemyBreakRegrowthMultiplier());
        assertFalse(game.overworld.getBlockState(snare).isAir(), "the snare grew back");
    }

    @Test
    void aWaterBloomCastAtAWallStandsOnlyOnGroundAndGrowsBackThere() {
        Game game = TestGame.get();
        UndeathAbilityTest.scene(game);
        game.run("/cyrivan plant Dev");
        // Two dirt blocks stacked at 48 0 3 and 48 1 3; Dev then faces south at them from z 0.5
        // with a pitch of 10.
        game.run("/setblock 48 0 3 minecraft:dirt");
        game.run("/setblock 48 1 3 minecraft:dirt");
        // Clear of the snare test's ground (x 36 to 44), whose regrown snare would stand in the
        // line of sight. Facing the upper block's side: the spot in front of it has only air below.
        game.run("/tp Dev 48.5 0 0.5 0 10");
        cast(game, "Water Bloom");
        // The bloom would have stood at 48 1 2, in front of the upper dirt, with only air beneath
        // it at 48 0 2.
        assertTrue(game.overworld.getBlockState(new BlockPos(48, 1, 2)).isAir(), "a bloom was placed over open air");
        // With dirt now under that spot and the cooldown cleared, a fresh cast must succeed there.
        game.run("/setblock 48 0 2 minecraft:dirt");
        GodSupportLogic.clearAbilityCooldowns(game.player.getUUID());
        assertTrue(game.run("press activate_ability").contains("[action bar] Water Bloom"));
        game.run("/cyrivan clear Dev");
        assertTrue(game.run("break 48 1 2").contains("cyrivan:plant_water_bloom broken"));
        // An outsider's break waits the bloom interval times the multiplier, plus two ticks of
        // slack.
        game.run("tick " + (GodTuning.plantWaterBloomIntervalTicks() * GodTuning.plantEnemyBreakRegrowthMultiplier() + 2));
        assertFalse(game.overworld.getBlockState(new BlockPos(48, 1, 2)).isAir(), "the bloom grew back");
        // Both dirt columns are cleared to leave the shared world as it was.
        for (int y = 0; y <= 1; y++) {
            game.run("/setblock 48 " + y + " 2 minecraft:air");
            game.run("/setblock 48 " + y + " 3 minecraft:air");
        }
    }

    @Test
    void sneakPlantingWithSeedsPlacesTheSelectedModeAndChargesItsCost() {
        Game game = TestGame.get();
        UndeathAbilityTest.scene(game);
        // Dev becomes a flora follower at spirit level 10 with a known 100 faith to pay from.
        game.run("/bestow Dev flora");
        SpiritCultivation.setLevelForCurrentFaith(game.player, 10);
        CyriVanSavedData data = CyriVanSavedData.get(game.overworld);
        data.setFaith(game.player.getUUID(), 100);
        game.player.setXRot(60.0F);
        String selected = cast(game, "Bramble Hedge");
        // For a follower the cast only selects the hedge mode, which the seeds then plant.
        assertTrue(selected.contains("[action bar] Bramble Hedge selected."), selected);
        int before = data.getFaith(game.player.getUUID());
        int hedges = count(game, "cyrivan:plant_bramble");
        GodSupportLogic.clearAbilityCooldowns(game.player.getUUID());

        game.player.getInventory().clearContent();
        game.run("/give Dev minecraft:wheat_seeds 4");
        game.player.setShiftKeyDown(true);
        // Sneak-using the ground at 0 -1 6 plants the selected hedge and spends one of the four
        // seeds.
        String out = game.run("use 0 -1 6");
        game.player.setShiftKeyDown(false);
        assertTrue(count(game, "cyrivan:plant_bramble") > hedges, out);
        assertEquals(3, game.player.getInventory().countItem(Items.WHEAT_SEEDS));
        int paid = data.getFaith(game.player.getUUID());
        int cost = GodAbility.BRAMBLE_HEDGE.configuredFollowerFaithCost();
        // Faith must fall by the cost, with up to 2 back: with 100 before and a cost of 10,
        // anything from 90 to 92 passes.
        assertTrue(paid <= before - cost + 2 && paid >= before - cost, "faith " + before + " -> " + paid);

        int placed = count(game, "cyrivan:plant_bramble");
        game.player.setShiftKeyDown(true);
        // A second planting right away is refused on cooldown and adds no hedge.
        String again = game.run("use 0 -1 7");
        game.player.setShiftKeyDown(false);
        assertTrue(again.contains("[action bar] On cooldown: "), again);
        assertEquals(placed, count(game, "cyrivan:plant_bramble"));
        UndeathAbilityTest.scene(game);
    }
}
