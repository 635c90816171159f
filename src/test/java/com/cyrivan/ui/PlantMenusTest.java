/*
 * Checks the plant faith's Heartcore and Bramble Disguise screens, which are reached through the
 * ability settings. Each pick clicks the hotbar slot described in the class comment and is then
 * verified in saved data. The second test covers a rejected bramble block and clearing the heart
 * core. giveOnly resets the inventory and faith before each pick, so the block under test is the
 * only item besides the guide book.
 */
package com.cyrivan.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyrivan.TestGame;
import com.cyrivan.data.CyriVanSavedData;

import launcher.Game;
import net.minecraft.client.Minecraft;
import org.junit.jupiter.api.Test;

/**
 * The heart core and bramble mask screens, opened from the ability settings, pick a block
 * from the inventory. The inventory grid starts at (132, 108) on a 427x240 screen, hotbar last; the
 * faith's guide book takes hotbar slot 0, so the given block lies in slot 1 at (159, 165).
 */
class PlantMenusTest {
    private final Game game = TestGame.get();

    /**
     * Two of the item are given, so slot 1 holds a stack that the click at (159, 165) lands on.
     */
    private void giveOnly(String item) {
        // The inventory is cleared before the faith is granted so the guide book goes back into
        // slot 0 and the given item follows it in slot 1.
        game.player.getInventory().clearContent();
        game.run("/cyrivan clear Dev");
        game.run("/cyrivan plant Dev");
        game.run("/give Dev " + item + " 2");
    }

    @Test
    void heartCoreAndBrambleMaskAreChosenFromTheInventory() {
        giveOnly("minecraft:cactus");
        String settings = UiSteps.openSettings(game, "plant");
        assertTrue(settings.contains("[Button] Heartcore") && settings.contains("[Button] Bramble Disguise"), settings);
        game.run("click Heartcore");
        String screen = game.run("screen");
        assertTrue(screen.contains("PlantHeartCoreScreen \"Heartcore\""), screen);
        assertTrue(screen.contains("Pick the block your plant body grows around."), screen);
        String pick = game.run("click 159 165");
        assertTrue(pick.contains("client->server cyrivan:select_plant_heart_core"), pick);
        assertTrue(pick.contains("Heartcore set to"), pick);
        // An empty default is passed, so a missing selection reads as "" and would fail against
        // the cactus id.
        assertEquals("minecraft:cactus", CyriVanSavedData.get(game.overworld).getSelectedPlantHeartCore(game.player.getUUID(), ""));

        // Switching to leaves needs a fresh inventory, because the cactus would otherwise still
        // sit in slot 1.
        giveOnly("minecraft:oak_leaves");
        UiSteps.openSettings(game, "plant");
        game.run("click Bramble Disguise");
        assertTrue(game.run("screen").contains("PlantBrambleMaskScreen \"Bramble Disguise\""));
        String mask = game.run("click 159 165");
        assertTrue(mask.contains("client->server cyrivan:select_plant_bramble_mask"), mask);
        assertEquals("minecraft:oak_leaves", CyriVanSavedData.get(game.overworld).getSelectedPlantBrambleMask(game.player.getUUID(), ""));
        Minecraft.getInstance().setScreen(null);
    }

    @Test
    void onlyLeavesDisguiseBramblesAndTheTopSlotClearsTheHeartCore() {
        giveOnly("minecraft:cactus");
        UiSteps.openSettings(game, "plant");
        game.run("click Bramble Disguise");
        // A cactus is no leaves block: the click is taken, nothing is sent.
        String refused = game.run("click 159 165");
        // The screen takes the click but sends no mask packet for a block that is not leaves.
        assertTrue(!refused.contains("select_plant_bramble_mask"), refused);
        Minecraft.getInstance().setScreen(null);

        UiSteps.openSettings(game, "plant");
        game.run("click Heartcore");
        // A heart core is picked first, so the clearing click that follows has something to
        // remove.
        game.run("click 159 165");
        // The test name marks (213, 83) as the screen's top slot, which clears the choice instead
        // of picking an item.
        String cleared = game.run("click 213 83");
        assertTrue(cleared.contains("Heartcore cleared."), cleared);
        // After clearing, the stored heart core reads as the empty default.
        assertEquals("", CyriVanSavedData.get(game.overworld).getSelectedPlantHeartCore(game.player.getUUID(), ""));
        Minecraft.getInstance().setScreen(null);
    }
}
