package com.cyrivan.ability;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyrivan.client.ui.CyriVanHudState;
import com.cyrivan.game.end.GodEndLogic;
import com.cyrivan.registry.GodItems;

import launcher.Game;
import net.minecraft.world.entity.projectile.ShulkerBullet;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** Job 18: an End god's teleport, void anchor, shapeshift, shulker bullet and essence on the bar keys. */
class EndAbilitiesTest {
    @Test
    void teleportMovesAndVoidAnchorPullsBack() {
        Game game = WindAbilitiesTest.wind("/cyrivan end @s");
        game.run("press ability_slot_2");
        assertTrue(GodEndLogic.hasActiveVoidAnchor(game.player));
        Vec3 anchor = game.player.position();
        game.run("press activate_ability");
        assertTrue(game.player.position().distanceTo(anchor) > 1.0, "teleported from " + anchor + " to " + game.player.position());
        assertTrue(CyriVanHudState.current().cooldowns().getOrDefault("end_teleport", 0) > 0);
        String back = game.run("press ability_slot_2");
        assertTrue(back.contains("server->client cyrivan:player_hud_state"), back);
        assertTrue(game.player.position().distanceTo(anchor) < 1.0, "back at the anchor: " + game.player.position());
    }

    @Test
    void shapeshiftToShulkerTurnsTheAnchorKeyIntoBullets() {
        Game game = WindAbilitiesTest.wind("/cyrivan end @s");
        FireAbilitiesTest.zombie(game, WindAbilitiesTest.at(0.5, 0, 5.5));
        String shift = game.run("press ability_slot_3");
        assertTrue(shift.contains("server->client cyrivan:end_form_sync"), shift);
        assertEquals("SHULKER", GodEndLogic.getSelectedEndMorphMode(game.player).name());
        game.run("press ability_slot_2");
        long bullets = 0;
        for (var e : game.overworld.getAllEntities()) if (e instanceof ShulkerBullet) bullets++;
        assertEquals(1, bullets);
        game.run("press ability_slot_4");
        assertTrue(game.player.getInventory().contains(new ItemStack(GodItems.END_ESSENCE.get())));
    }

    @Test
    void asAnEndermiteOnlyTheShapeshiftKeyWorks() {
        Game game = WindAbilitiesTest.wind("/cyrivan end @s");
        game.run("press ability_slot_3");
        game.run("press ability_slot_3");
        assertTrue(GodEndLogic.isEndermiteMorph(game.player), GodEndLogic.getSelectedEndMorphMode(game.player).name());
        Vec3 before = game.player.position();
        String refused = game.run("press activate_ability");
        assertTrue(refused.contains("As an endermite you can only shapeshift."), refused);
        assertEquals(before, game.player.position());
        game.run("press ability_slot_3");
        assertFalse(GodEndLogic.isEndermiteMorph(game.player));
    }
}
