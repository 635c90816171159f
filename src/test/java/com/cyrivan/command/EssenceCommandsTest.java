/*
 * Runs every give essence command for the test player and compares the count of the matching item
 * in the inventory before and after each one. It then fills the inventory to check that an essence
 * given with no room is left in the world as an item entity. Item entities are killed before and
 * after the second test, so an essence dropped earlier cannot satisfy the search.
 */
package com.cyrivan.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyrivan.TestGame;
import com.cyrivan.registry.GodItems;

import launcher.Game;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

/** /cyrivan give_<faith>_essence puts that faith's essence in the player's inventory. */
class EssenceCommandsTest {
    @Test
    void eachEssenceCommandGivesItsEssence() {
        Game game = TestGame.get();
        game.player.getInventory().clearContent();
        // words and items are parallel arrays, so index i pairs a command word with the item it
        // gives. death gives the undeath essence, and light and life both give the life essence.
        String[] words = {"death", "light", "life", "plant", "water", "fire", "wind", "end", "fungal"};
        Item[] items = {GodItems.UNDEATH_ESSENCE.get(), GodItems.LIFE_ESSENCE.get(), GodItems.LIFE_ESSENCE.get(),
                GodItems.PLANT_ESSENCE.get(), GodItems.WATER_ESSENCE.get(), GodItems.FIRE_ESSENCE.get(),
                GodItems.WIND_ESSENCE.get(), GodItems.END_ESSENCE.get(), GodItems.FUNGAL_ESSENCE.get()};
        for (int i = 0; i < words.length; i++) {
            int before = game.player.getInventory().countItem(items[i]);
            String out = game.run("/cyrivan give_" + words[i] + "_essence Dev");
            // The end of the reply counts the targeted players, and naming one player gives 1.
            assertTrue(out.contains("Essence to 1 players."), out);
            assertEquals(before + 1, game.player.getInventory().countItem(items[i]), words[i]);
        }
        // The recipient also gets a chat line that names the essence.
        assertTrue(game.run("/cyrivan give_fire_essence Dev").contains("[chat] You received Fire Essence."));
        game.player.getInventory().clearContent();
    }

    @Test
    void aFullInventoryDropsTheEssenceAtThePlayer() {
        Game game = TestGame.get();
        game.run("/kill @e[type=minecraft:item]");
        // Slots 0 to 35 are the main inventory and hotbar; a full stack of 64 stone in each leaves
        // no room for the essence to go.
        for (int slot = 0; slot < 36; slot++) {
            game.player.getInventory().setItem(slot, new ItemStack(Items.STONE, 64));
        }
        game.run("/cyrivan give_end_essence Dev");
        assertEquals(0, game.player.getInventory().countItem(GodItems.END_ESSENCE.get()));
        boolean dropped = false;
        for (var entity : game.overworld.getAllEntities()) {
            if (entity instanceof ItemEntity item && item.getItem().is(GodItems.END_ESSENCE.get())) dropped = true;
        }
        assertTrue(dropped);
        game.player.getInventory().clearContent();
        game.run("/kill @e[type=minecraft:item]");
    }
}
