/*
 * Tests a Fire god's abilities, and one Fire follower's faith cost, by sending held and pressed
 * keys through the launcher and reading mob health, the mod's state and the client HUD. The zombie
 * and mob helpers here are also used by the other ability tests to summon a target and get hold of
 * the entity just spawned. Each test starts from WindAbilitiesTest.wind and checks the payload
 * lines the launcher prints next to the changes in the world.
 */
package com.cyrivan.ability;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyrivan.client.ui.CyriVanHudState;
import com.cyrivan.game.fire.GodFireLogic;
import com.cyrivan.registry.GodItems;

import com.cyrivan.data.CyriVanSavedData;
import com.cyrivan.game.spirit.SpiritCultivation;

import launcher.Game;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/** A Fire god's dash (a held sprint), breath, detonate, overdrive and essence on the bar keys. */
class FireAbilitiesTest {
    /** A zombie to aim at: it hunts no one. */
    static Zombie zombie(Game game, String at) {
        Zombie zombie = (Zombie) mob(game, "zombie", at);
        // Removing every target goal keeps the zombie from hunting the player, so health checks
        // see only what an ability did.
        zombie.targetSelector.removeAllGoals(goal -> true);
        return zombie;
    }

    /**
     * Summons the mob and returns the living entity, other than the player, with the highest
     * entity id, or null if no such entity is alive.
     */
    static LivingEntity mob(Game game, String type, String at) {
        // A bare type such as "zombie" gets the minecraft namespace; a type with a colon, such as
        // cyrivan:fungal_crawler, is used as given.
        game.run("/summon " + (type.contains(":") ? type : "minecraft:" + type) + " " + at);
        game.tick(1);
        LivingEntity newest = null;
        for (var e : game.overworld.getAllEntities()) {
            // Entity ids grow as entities are made, so the highest living id is taken as the
            // summon; anything else spawned in that tick could be picked instead.
            if (e instanceof LivingEntity l && l != game.player && l.isAlive() && (newest == null || l.getId() > newest.getId())) newest = l;
        }
        return newest;
    }

    @Test
    void dashBrandsTheMobItRunsIntoAndDetonateBlowsTheBrand() {
        Game game = WindAbilitiesTest.wind("/cyrivan fire @s");
        LivingEntity ravager = mob(game, "ravager", WindAbilitiesTest.at(0.5, 0, 3.5));
        // Holding the ability key starts the dash as a held sprint, sent to the server as a sprint
        // control payload.
        String held = game.run("hold activate_ability");
        assertTrue(held.contains("client->server cyrivan:fire_sprint_control"), held);
        game.run("look 0 0"); // south, at the ravager
        // Twelve ticks of forward movement carry the sprinting player into the ravager three
        // blocks to the south.
        game.run("hold key.forward"); game.tick(12); game.run("release key.forward");
        game.run("release activate_ability");
        float afterDash = ravager.getHealth();
        // The dash's hit is what brands the ravager, which the detonate key on slot 3 later blows.
        assertTrue(afterDash < ravager.getMaxHealth(), "the dash's burst hurt the ravager");
        String out = game.run("press ability_slot_3");
        assertTrue(out.contains("server->client cyrivan:fire_detonation"), out);
        // Forty ticks leave time for the detonation to land before health is read again.
        game.tick(40);
        assertTrue(ravager.getHealth() < afterDash, "detonation hurt the branded ravager");
        assertTrue(CyriVanHudState.current().cooldowns().getOrDefault("detonate", 0) > 0);
    }

    @Test
    void breathBurnsWhatItIsHeldOn() {
        Game game = WindAbilitiesTest.wind("/cyrivan fire @s");
        Zombie zombie = zombie(game, WindAbilitiesTest.at(0.5, 0, 3.5));
        String out = game.run("press ability_slot_2 20");
        assertTrue(out.contains("client->server cyrivan:fire_breath_control"), out);
        // Either a wound or fire counts, so the check passes whichever the breath brings first.
        assertTrue(zombie.getHealth() < zombie.getMaxHealth() || zombie.isOnFire(), "breath hurt or lit the zombie");
        // The default of 200 makes a missing charge entry fail; any value below it shows the
        // breath spent charge.
        assertTrue(CyriVanHudState.current().activeDurations().getOrDefault("fire_breath_charge", 200) < 200, "the HUD shows the breath's charge spent");
    }

    @Test
    void aSecondDashAtOnceIsOnCooldown() {
        Game game = WindAbilitiesTest.wind("/cyrivan fire @s");
        // The first dash: hold, five ticks, release, then one more tick so its cooldown is in
        // place before the second hold.
        for (String line : new String[] {"hold activate_ability", "tick 5", "release activate_ability", "tick 1"}) game.run(line);
        String again = game.run("hold activate_ability");
        game.run("release activate_ability");
        assertTrue(again.contains("On cooldown"), again);
    }

    @Test
    void detonateFindsWhatBreathBranded() {
        Game game = WindAbilitiesTest.wind("/cyrivan fire @s");
        mob(game, "ravager", WindAbilitiesTest.at(0.5, 0, 3.5));
        zombie(game, WindAbilitiesTest.at(1.5, 0, 3.5));
        game.run("press ability_slot_2 30");
        String out = game.run("press ability_slot_3");
        // With the ravager and the zombie side by side in front, the breath alone must have
        // branded something for detonate to find.
        assertFalse(out.contains("No branded target"), out);
    }

    @Test
    void overdriveTogglesAndEssenceIsForged() {
        Game game = WindAbilitiesTest.wind("/cyrivan fire @s");
        // Slot 4 toggles overdrive: the first press turns it on and the HUD shows its duration,
        // the second turns it off.
        game.run("press ability_slot_4");
        assertTrue(GodFireLogic.isFireOverdrive(game.player));
        assertTrue(CyriVanHudState.current().activeDurations().containsKey("fire_overdrive"), CyriVanHudState.current().activeDurations().toString());
        game.run("press ability_slot_4");
        assertFalse(GodFireLogic.isFireOverdrive(game.player));
        game.run("press ability_slot_5");
        assertTrue(game.player.getInventory().contains(new ItemStack(GodItems.FIRE_ESSENCE.get())));
    }

    @Test
    void aFollowersSprintDrainsFaithEverySecond() {
        // Bestowing makes the player a Fire follower, not a god; the spirit level is then set to 9
        // for that faith.
        Game game = WindAbilitiesTest.wind("/bestow @s fire");
        SpiritCultivation.setLevelForCurrentFaith(game.player, 9);
        CyriVanSavedData data = CyriVanSavedData.get(game.overworld);
        // Faith starts at a known 50 so the drain can be measured.
        data.setFaith(game.player.getUUID(), 50);
        game.run("hold activate_ability");
        game.run("look -90 0"); // east
        // Forty-five ticks of sprint are more than two seconds at 20 ticks a second, so a charge
        // taken each second has run at least twice.
        game.run("hold key.forward"); game.tick(45); game.run("release key.forward");
        game.run("release activate_ability");
        int left = data.getFaith(game.player.getUUID());
        assertTrue(left < 50, "the sprint drained faith: " + left);
        // The HUD must show the same faith as the saved data, so the drain also reached the
        // client.
        assertEquals(left, CyriVanHudState.current().faith());
    }
}
