/*
 * Drives an End god through the bar keys with the launcher's "press" lines and checks the result
 * on the server player, the mod's End logic and the client's HUD state. Each test starts from
 * WindAbilitiesTest.wind with the End command, and several read the "server->client" lines the
 * launcher prints to confirm a payload crossed. Together they cover the teleport with its void
 * anchor recall, the shulker form whose anchor key fires a bullet, the endermite form that refuses
 * other keys, and a spatial rift opened between two stone walls.
 */
package com.cyrivan.ability;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyrivan.client.ui.CyriVanHudState;
import com.cyrivan.game.end.GodEndLogic;
import com.cyrivan.game.end.rift.EndSpatialRiftLogic;
import com.cyrivan.registry.GodItems;

import launcher.Game;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.projectile.ShulkerBullet;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** An End god's teleport, void anchor, shapeshift, shulker bullet and essence on the bar keys. */
class EndAbilitiesTest {
    @Test
    void teleportMovesAndVoidAnchorPullsBack() {
        Game game = WindAbilitiesTest.wind("/cyrivan end @s");
        game.run("press ability_slot_2");
        // The anchor is set before the teleport, so the later press of the same key has a spot to
        // pull the player back to.
        assertTrue(GodEndLogic.hasActiveVoidAnchor(game.player));
        Vec3 anchor = game.player.position();
        game.run("press activate_ability");
        assertTrue(game.player.position().distanceTo(anchor) > 1.0, "teleported from " + anchor + " to " + game.player.position());
        // A cooldown above zero in the client HUD shows the server synced the teleport's cooldown.
        assertTrue(CyriVanHudState.current().cooldowns().getOrDefault("end_teleport", 0) > 0);
        String back = game.run("press ability_slot_2");
        // Pulling back to the anchor must also push a fresh HUD state to the client.
        assertTrue(back.contains("server->client cyrivan:player_hud_state"), back);
        assertTrue(game.player.position().distanceTo(anchor) < 1.0, "back at the anchor: " + game.player.position());
    }

    @Test
    void shapeshiftToShulkerTurnsTheAnchorKeyIntoBullets() {
        Game game = WindAbilitiesTest.wind("/cyrivan end @s");
        var zombie = FireAbilitiesTest.zombie(game, WindAbilitiesTest.at(0.5, 0, 5.5));
        String shift = game.run("press ability_slot_3");
        assertTrue(shift.contains("server->client cyrivan:end_form_sync"), shift);
        // One press of slot 3 selects the shulker form, which is what turns slot 2 into a bullet.
        assertEquals("SHULKER", GodEndLogic.getSelectedEndMorphMode(game.player).name());
        game.run("press ability_slot_2");
        long bullets = 0;
        // Every entity in the overworld is scanned, so a bullet left anywhere in the shared world
        // would also be counted.
        for (var e : game.overworld.getAllEntities()) if (e instanceof ShulkerBullet) bullets++;
        assertEquals(1, bullets);
        // The bullet steers into the zombie: its damage and levitation.
        game.tick(40);
        assertTrue(zombie.hasEffect(MobEffects.LEVITATION) && zombie.getHealth() < 20.0F, "hit: " + zombie.getActiveEffects());
        game.run("press ability_slot_4");
        assertTrue(game.player.getInventory().contains(new ItemStack(GodItems.END_ESSENCE.get())));
    }

    @Test
    void asAnEndermiteOnlyTheShapeshiftKeyWorks() {
        Game game = WindAbilitiesTest.wind("/cyrivan end @s");
        game.run("press ability_slot_3");
        // A second press moves the selection on from the shulker to the endermite form.
        game.run("press ability_slot_3");
        assertTrue(GodEndLogic.isEndermiteMorph(game.player), GodEndLogic.getSelectedEndMorphMode(game.player).name());
        Vec3 before = game.player.position();
        String refused = game.run("press activate_ability");
        assertTrue(refused.contains("As an endermite you can only shapeshift."), refused);
        // An unchanged position shows the refused key ran no teleport.
        assertEquals(before, game.player.position());
        game.run("press ability_slot_3");
        assertFalse(GodEndLogic.isEndermiteMorph(game.player));
    }
    @Test
    void spatialRiftOpensBetweenTwoMarksAndLeadsIntoThePassage() {
        Game game = WindAbilitiesTest.wind("/cyrivan end @s");
        // Builds two stone walls, 3 wide and 8 high, centred on x -40 and x -30 in the plane z
        // -34; each rift cast below stands 5.5 blocks north of one wall.
        for (int bx : new int[] {-40, -30}) for (int x = -1; x <= 1; x++) for (int y = 0; y <= 7; y++) game.run("/setblock " + (bx + x) + " " + y + " -34 minecraft:stone");
        game.run("/tp @s -39.5 0 -39.5");
        String first = game.run("/godpower spatial_rift");
        assertTrue(first.contains("First rift mouth marked."), first);
        game.run("/tp @s -29.5 0 -39.5");
        assertTrue(game.run("/godpower spatial_rift").contains("The rift is open."));
        // Standing at z -34.3 puts the player 0.3 blocks from the first wall's north face, where
        // the first mouth was marked.
        game.run("/tp @s -39.5 0 -34.3");
        game.tick(10);
        assertEquals(EndSpatialRiftLogic.PASSAGE, game.player.level().dimension());
        EndSpatialRiftLogic.close(game.player.getUUID());
        // Polls at most 40 times, 5 ticks apart (200 ticks), and stops as soon as the player has
        // left the passage, so the check below does not hang on exact timing.
        for (int i = 0; i < 40 && EndSpatialRiftLogic.isInPassage(game.player); i++) game.tick(5);
        assertEquals(net.minecraft.world.level.Level.OVERWORLD, game.player.level().dimension());
        // The walls are set back to air so later tests in the shared world do not run into them.
        for (int bx : new int[] {-40, -30}) for (int x = -1; x <= 1; x++) for (int y = 0; y <= 7; y++) game.run("/setblock " + (bx + x) + " " + y + " -34 minecraft:air");
    }
}
