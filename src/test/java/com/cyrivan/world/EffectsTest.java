/*
 * Checks the mod's effects and potions inside the running test game. It covers the recipes that
 * turn fire resistance into water immunity, water immunity sparing a fire god, instant health
 * hurting a death god, and fungal immunity blocking infection from infested ground. Each test
 * joins its own players or spawns its own mobs at coordinates of its own. At the end it removes
 * them and sets back the blocks it placed.
 */
package com.cyrivan.world;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyrivan.TestGame;
import com.cyrivan.registry.GodEffects;
import com.cyrivan.registry.GodPotions;
import launcher.Game;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionBrewing;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.alchemy.Potions;
import org.junit.jupiter.api.Test;

/** The mod's effects and potions — brewing, water immunity, fungal infection and immunity. */
class EffectsTest {
    @Test
    void fermentingFireResistanceBrewsWaterImmunity() {
        Game game = TestGame.get();
        PotionBrewing brewing = game.server.potionBrewing();
        ItemStack eye = new ItemStack(Items.FERMENTED_SPIDER_EYE);
        // mix takes the ingredient first and the potion second. The result's POTION_CONTENTS
        // component names the brewed potion.
        ItemStack brewed = brewing.mix(eye, PotionContents.createItemStack(Items.POTION, Potions.FIRE_RESISTANCE));
        assertTrue(brewed.get(DataComponents.POTION_CONTENTS).is(GodPotions.WATER_IMMUNITY));
        // The long fire resistance maps to the long water immunity, so both durations have a
        // recipe.
        ItemStack longBrewed = brewing.mix(eye, PotionContents.createItemStack(Items.POTION, Potions.LONG_FIRE_RESISTANCE));
        assertTrue(longBrewed.get(DataComponents.POTION_CONTENTS).is(GodPotions.LONG_WATER_IMMUNITY));
        // hasMix takes the potion first and the ingredient second, the reverse of mix. Plain water
        // with the eye must have no recipe, so the eye does not brew water immunity from just any
        // potion.
        assertFalse(brewing.hasMix(PotionContents.createItemStack(Items.POTION, Potions.WATER), eye));
    }

    @Test
    void waterImmunityKeepsAFireGodWhole() {
        Game game = TestGame.get();
        // Two fire gods stand in water: the one without the effect is hurt, the one with it is not.
        game.run("join Ash2");
        game.run("join Ash3");
        game.run("/cyrivan fire Ash2");
        game.run("/cyrivan fire Ash3");
        ServerPlayer ash2 = game.server.getPlayerList().getPlayerByName("Ash2");
        ServerPlayer ash3 = game.server.getPlayerList().getPlayerByName("Ash3");
        // 600 ticks outlasts the 100 ticks this test runs, so the effect cannot expire mid-check.
        ash2.addEffect(new MobEffectInstance(GodEffects.WATER_IMMUNITY, 600));
        // Each god gets its own water block, two blocks apart, so the effect is the only
        // difference between them.
        game.run("/setblock 28 0 4 minecraft:water");
        game.run("/setblock 30 0 4 minecraft:water");
        game.run("/tp Ash2 28 0 4");
        game.run("/tp Ash3 30 0 4");
        // Health is read only after 60 ticks, the same wait other tests use to get past the spawn
        // protection. The 40 ticks that follow then measure water damage alone.
        game.tick(60);
        float before = ash2.getHealth();
        float unprotected = ash3.getHealth();
        game.tick(40);
        // Greater-or-equal allows for regeneration while still failing on any loss.
        assertTrue(ash2.getHealth() >= before);
        assertTrue(ash3.getHealth() < unprotected, "water hurts a fire god without the effect");
        game.run("leave Ash2");
        game.run("leave Ash3");
        game.run("/setblock 28 0 4 minecraft:air");
        game.run("/setblock 30 0 4 minecraft:air");
    }

    @Test
    void instantHealthHarmsADeathGodButHealsAMortal() {
        Game game = TestGame.get();
        game.run("join Mortal");
        game.run("join Lich");
        game.run("/cyrivan death Lich");
        game.tick(60); // past the spawn protection
        ServerPlayer mortal = game.server.getPlayerList().getPlayerByName("Mortal");
        ServerPlayer lich = game.server.getPlayerList().getPlayerByName("Lich");
        // Both start at 10, leaving room for health to rise or fall.
        mortal.setHealth(10.0F);
        lich.setHealth(10.0F);
        game.run("/effect give Mortal minecraft:instant_health");
        game.run("/effect give Lich minecraft:instant_health");
        // One tick lets the instant effect apply.
        game.tick(1);
        assertTrue(mortal.getHealth() > 10.0F);
        assertTrue(lich.getHealth() < 10.0F);
        game.run("leave Mortal");
        game.run("leave Lich");
    }

    @Test
    void fungalGroundInfectsUnlessTheCreatureIsBlessed() {
        Game game = TestGame.get();
        // The infested earth sits at y -1, so a pig placed at y 0 stands on it. The second block
        // puts each pig on infected ground of its own.
        game.run("/setblock 40 -1 -5 cyrivan:fungal_infested_earth");
        game.run("/setblock 42 -1 -5 cyrivan:fungal_infested_earth");
        Pig exposed = new Pig(EntityType.PIG, game.overworld);
        // The .5 offsets centre each pig on its block.
        exposed.setPos(40.5, 0, -4.5);
        game.overworld.addFreshEntity(exposed);
        Pig blessed = new Pig(EntityType.PIG, game.overworld);
        blessed.setPos(42.5, 0, -4.5);
        game.overworld.addFreshEntity(blessed);
        // Immunity is given before any tick runs, so it is in place before the ground first acts.
        blessed.addEffect(new MobEffectInstance(GodEffects.FUNGAL_IMMUNITY, 600));
        game.tick(30);
        assertTrue(exposed.hasEffect(GodEffects.FUNGAL_INFECTION));
        assertFalse(blessed.hasEffect(GodEffects.FUNGAL_INFECTION));
        // A blessing given later cures nothing by itself, but refuses new infection.
        assertFalse(blessed.addEffect(new MobEffectInstance(GodEffects.FUNGAL_INFECTION, 200)));
        exposed.discard();
        blessed.discard();
        // Grass restores the ground the test changed.
        game.run("/setblock 40 -1 -5 minecraft:grass_block");
        game.run("/setblock 42 -1 -5 minecraft:grass_block");
    }
}
