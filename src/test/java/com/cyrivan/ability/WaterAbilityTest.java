/*
 * Tests the water abilities inside a pool built around the origin, reusing the undeath tests'
 * helpers to reset the scene, pick abilities and find entities. The first test takes a water god
 * through each ability in turn and checks its packet, HUD duration or cooldown. The second checks
 * that a water follower is refused on dry ground without paying, then pays its configured faith
 * once in water.
 */
package com.cyrivan.ability;

import static com.cyrivan.ability.UndeathAbilityTest.cast;
import static com.cyrivan.ability.UndeathAbilityTest.find;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyrivan.TestGame;
import com.cyrivan.client.ui.CyriVanHudState;
import com.cyrivan.data.CyriVanSavedData;
import com.cyrivan.game.ability.GodAbility;
import com.cyrivan.game.spirit.SpiritCultivation;
import com.cyrivan.game.water.form.WaterFormLogic;
import com.cyrivan.registry.GodItems;
import launcher.Game;
import net.minecraft.world.entity.monster.Zombie;
import org.junit.jupiter.api.Test;

/** The water abilities, picked on the ability wheel and fired with the ability key. */
class WaterAbilityTest {
    /** A pool four blocks deep around the origin, the floor under it taken away. */
    static void pool(Game game) {
        // Covers x -3 to 3 and z -3 to 6, inside the box that scene clears.
        for (int x = -3; x <= 3; x++) {
            for (int z = -3; z <= 6; z++) {
                // Fills y -4 to 1 with water, replacing the scene's grass layer at y -1, so a
                // player at y 0 stands in water.
                for (int y = -4; y <= 1; y++) {
                    game.run("/setblock " + x + " " + y + " " + z + " minecraft:water");
                }
                // A stone layer at y -5 gives the pool a bottom.
                game.run("/setblock " + x + " -5 " + z + " minecraft:stone");
            }
        }
    }

    /** Picks Size Shift on the wheel, holds its key and cranks the wheel by the given stops. */
    static String crank(Game game, int stops) {
        // Size Shift is picked and pressed once, then its key is held while scrolling changes the
        // size.
        cast(game, "Size Shift");
        game.run("hold activate_ability");
        for (int i = 0; i < Math.abs(stops); i++) {
            // signum gives the direction: -4 sends four "scroll -1", and 5 sends five "scroll 1".
            game.run("scroll " + Integer.signum(stops));
        }
        // Joins the release transcript with one tick so the size change is applied before callers
        // check the form.
        return game.run("release activate_ability") + game.run("tick");
    }

    @Test
    void waterAbilitiesWorkInTheSea() {
        Game game = TestGame.get();
        UndeathAbilityTest.scene(game);
        pool(game);
        game.run("/cyrivan water Dev");
        // The zombie starts at y -1, under water, four blocks ahead.
        game.run("/summon minecraft:zombie 0.5 -1 4.5");
        Zombie zombie = find(game, Zombie.class);

        String out = cast(game, "Undertow");
        assertTrue(out.contains("server->client cyrivan:water_undertow_visual"), out);
        game.run("tick 5");
        // Undertow must drag the zombie more than half a block below its start at y -1.
        assertTrue(zombie.getY() < -1.5D, "pulled down: " + zombie.getY());
        assertTrue(CyriVanHudState.current().cooldowns().get("undertow") > 0);

        UndeathAbilityTest.pick(game, "Water Beast");
        game.run("hold activate_ability");
        // Water Beast acts while its key is held, so one tick passes before its HUD duration is
        // read.
        game.run("tick");
        // getOrDefault with 0 makes a missing key fail the assertion instead of throwing on
        // unboxing.
        assertTrue(CyriVanHudState.current().activeDurations().getOrDefault("tidal_wave_active", 0) > 0);
        // Five more ticks held must bring the water snake visual packet.
        assertTrue(game.run("tick 5").contains("server->client cyrivan:water_snake_visual"));
        game.run("release activate_ability");
        UndeathAbilityTest.pick(game, "Wave Control");
        game.run("hold activate_ability");
        game.run("tick");
        assertTrue(CyriVanHudState.current().activeDurations().getOrDefault("wave_control_active", 0) > 0);
        game.run("release activate_ability");

        cast(game, "Blood Sea");
        assertTrue(CyriVanHudState.current().activeDurations().getOrDefault("blood_sea", 0) > 0);
        cast(game, "Blood Sea");

        // Four stops down from the normal size turn the god into a dolphin.
        crank(game, -4);
        assertTrue(WaterFormLogic.isDolphin(game.player));
        assertEquals(1, CyriVanHudState.current().activeDurations().get("water_dolphin_form"));
        game.run("tick 25");
        // Five stops up from the dolphin reach the leviathan form.
        crank(game, 5);
        assertTrue(WaterFormLogic.isLeviathan(game.player));
        assertEquals(1, CyriVanHudState.current().activeDurations().get("water_leviathan_form"));
        game.run("tick 25");
        crank(game, -1);

        // The inventory is emptied so that any water essence counted must come from the forge.
        game.player.getInventory().clearContent();
        cast(game, "Forge Water Essence");
        assertTrue(game.player.getInventory().countItem(GodItems.WATER_ESSENCE.get()) > 0);
        UndeathAbilityTest.scene(game);
    }

    @Test
    void followerOutOfWaterIsRefusedAndPaysNothing() {
        Game game = TestGame.get();
        UndeathAbilityTest.scene(game);
        game.run("/bestow Dev water");
        SpiritCultivation.setLevelForCurrentFaith(game.player, 10);
        CyriVanSavedData data = CyriVanSavedData.get(game.overworld);
        data.setFaith(game.player.getUUID(), 100);
        // The zombie stands on dry ground, so Undertow has no water to act through.
        game.run("/summon minecraft:zombie 0.5 0 4.5");

        String out = cast(game, "Undertow");
        assertTrue(out.contains("[action bar] Undertow needs water."), out);
        // A refusal for lack of water costs no faith and starts no cooldown.
        assertTrue(data.getFaith(game.player.getUUID()) >= 100);
        assertEquals(0, CyriVanHudState.current().cooldowns().get("undertow"));

        // The pool is built after the refusal, and the player is moved back into it.
        pool(game);
        game.run("/summon minecraft:zombie 0.5 -1 4.5");
        game.run("/tp Dev 0.5 0 0.5");
        // Presses without picking, because the wheel still has Undertow selected.
        out = game.run("press activate_ability");
        assertTrue(out.contains("server->client cyrivan:water_undertow_visual"), out);
        int paid = data.getFaith(game.player.getUUID());
        int cost = GodAbility.UNDERTOW.configuredFollowerFaithCost();
        // Faith may regrow a little after paying, so up to four points above 100 minus the cost
        // are allowed.
        assertTrue(paid >= 100 - cost && paid < 100 - cost + 5, "faith " + paid);
        UndeathAbilityTest.scene(game);
    }
}
