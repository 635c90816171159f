/*
 * Drives the ability HUD through the shared test game. It grants a faith by command, then holds,
 * scrolls and releases the wheel key, presses the bar key and clicks settings buttons. Each step
 * is checked against rendered text, screen dumps, logged packets, and client or server state.
 * Faith, the open screen and the wheel selection carry over between tests, so each test resets
 * what it relies on.
 */
package com.cyrivan.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyrivan.TestGame;
import com.cyrivan.client.hud.GodAbilitySelection;
import com.cyrivan.client.hud.GodAbilityUiPreferences;
import com.cyrivan.client.hud.GodHudAbilityResolver;
import com.cyrivan.client.ui.CyriVanHudState;
import com.cyrivan.data.CyriVanSavedData;
import com.cyrivan.game.alignment.GodType;

import launcher.Game;
import net.minecraft.client.Minecraft;
import org.junit.jupiter.api.Test;

/** The ability bar keys, the wheel, the ability settings, bar layout and combat settings screens. */
class AbilityHudTest {
    /**
     * Taken from TestGame.get(), like the other test classes, so the world and player persist
     * between tests.
     */
    private final Game game = TestGame.get();

    @Test
    void wheelPicksTheQuickSlotAbility() {
        game.run("/cyrivan clear Dev");
        game.run("/cyrivan wind Dev");
        game.tick(3);
        // Closing any screen and resetting the selection start the bar and wheel from no prior
        // choice. The selection is reset again at the end so later tests do not inherit wind_jump.
        Minecraft.getInstance().setScreen(null);
        GodAbilitySelection.reset();
        // The HUD draws the bar with each slot's key.
        assertTrue(Minecraft.getInstance().renderFrame(0.0F).drawnText().containsAll(java.util.List.of("Z", "X", "C", "V", "B")));
        game.run("hold open_ability_wheel");
        String wheel = game.run("screen");
        assertTrue(wheel.contains("GodAbilityWheelScreen \"Ability Wheel\""), wheel);
        assertTrue(wheel.contains("Release to choose"), wheel);
        // One scroll step before release is expected to leave wind_jump selected.
        game.run("scroll -1");
        game.run("release open_ability_wheel");
        assertTrue(game.run("screen").contains("[screen] none"));
        // The expected list comes from the HUD's own resolver, filtered by the UI preferences. The
        // check therefore follows whatever abilities the client currently holds.
        var abilities = GodAbilityUiPreferences.available(GodType.WIND,
                GodHudAbilityResolver.abilities(GodType.WIND, CyriVanHudState.current()));
        assertEquals("wind_jump", GodAbilitySelection.selectedAbility(GodType.WIND, abilities).id());

        // The bar key fires the quick slot: its packet reaches the server, which answers on the action bar.
        game.tick(100);
        // The press output must show both the outbound packet and the server's action bar reply.
        String press = game.run("press activate_ability");
        assertTrue(press.contains("client->server cyrivan:activate_ability"), press);
        assertTrue(press.contains("[action bar] Wind Jump"), press);
        GodAbilitySelection.reset();
    }

    @Test
    void settingsOpenLayoutAndCombatSettings() {
        String settings = UiSteps.openSettings(game, "fire");
        assertTrue(settings.contains("GodAbilitySettingsScreen \"Ability Settings\""), settings);
        assertTrue(settings.contains("[Button] Bar Layout") && settings.contains("[Button] Combat Settings"), settings);

        game.run("click Bar Layout");
        String layout = game.run("screen");
        assertTrue(layout.contains("GodAbilityBarPositionScreen \"Bar Layout\""), layout);
        assertTrue(layout.contains("[Button] Layout: Horizontal"), layout);
        game.run("click Done");

        String combat = game.run("click Combat Settings");
        assertTrue(combat.contains("client->server cyrivan:god_combat_settings_request")
                && combat.contains("server->client cyrivan:god_combat_settings"), combat);
        String screen = game.run("screen");
        assertTrue(screen.contains("GodCombatSettingsScreen \"Combat Settings\""), screen);
        // The server-side flag is read first so the button label matches its current state. For
        // example, with true it clicks "...: ON", then expects the flag to be false and the label
        // to read OFF.
        boolean before = CyriVanSavedData.get(game.overworld).allowsFollowerAttacks(game.player.getUUID());
        String toggle = game.run("click Followers may attack me: " + (before ? "ON" : "OFF"));
        assertTrue(toggle.contains("server->client cyrivan:god_combat_settings"), toggle);
        assertEquals(!before, CyriVanSavedData.get(game.overworld).allowsFollowerAttacks(game.player.getUUID()));
        assertTrue(game.run("screen").contains("Followers may attack me: " + (before ? "OFF" : "ON")));
        // Back returns to the ability settings rather than closing everything.
        game.run("click Back");
        assertTrue(game.run("screen").contains("GodAbilitySettingsScreen"));
        Minecraft.getInstance().setScreen(null);
    }

    @Test
    void wheelSettingsShowTheBarsSlots() {
        game.run("/cyrivan clear Dev");
        game.run("/bestow Dev wind");
        game.tick(3);
        Minecraft.getInstance().setScreen(null);
        game.run("hold open_ability_wheel");
        // Releasing with the pointer at this spot leaves the ability settings screen open, as the
        // following screen dump expects.
        game.run("mouse 213 40");
        game.run("release open_ability_wheel");
        // A Wind follower's bar has four tiles; Wind Carry is only on the wheel.
        String settings = game.run("screen");
        // Slot 5 is empty and Wind Carry appears nowhere in the settings.
        assertTrue(settings.contains("Slot 5: Empty") && !settings.contains("Wind Carry"), settings);
        Minecraft.getInstance().setScreen(null);
    }

    @Test
    void withoutAFaithTheKeysOnlyTellSo() {
        game.run("/cyrivan clear Dev");
        game.tick(2);
        Minecraft.getInstance().setScreen(null);
        String press = game.run("press activate_ability");
        assertTrue(press.contains("[action bar] You have no faith, so no abilities."), press);
        String wheel = game.run("press open_ability_wheel");
        assertTrue(wheel.contains("You have no faith"), wheel);
        assertTrue(game.run("screen").contains("[screen] none"));
    }
}
