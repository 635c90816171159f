/*
 * Tests the fungal infection choice screen. The player is infected by standing on a fungal veins
 * block for 20 ticks. A Fungal Infection button then appears in the ability settings. Resisting is
 * checked through packets, a message and the stored resistance, including a refusal while the
 * cooldown runs. Holding surrender for 70 ticks marks the player as surrendered, and an uninfected
 * player sees no button.
 */
package com.cyrivan.ui;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyrivan.TestGame;
import com.cyrivan.game.fungal.FungalPlayerInfectionChoices;
import com.cyrivan.registry.GodEffects;

import launcher.Game;
import net.minecraft.client.Minecraft;
import org.junit.jupiter.api.Test;

/** An infected player opens the fungal infection screen from the ability settings and resists. */
class FungalInfectionTest {
    private final Game game = TestGame.get();

    /**
     * Clears faith, effects, and the stored resist cooldown and resistance so each test starts
     * fresh. It places veins at the player's block for 20 ticks and asserts the infection took
     * hold. It returns the settings screen text opened as a Fire follower.
     */
    private String infectAndOpenSettings() {
        game.run("/cyrivan clear Dev");
        game.run("/tp Dev 0.5 0 0.5");
        game.player.removeAllEffects();
        game.player.getPersistentData().remove("cyrivan_infection_resist_cooldown");
        game.player.getPersistentData().remove("cyrivan_infection_resistance");
        game.run("/setblock 0 0 0 cyrivan:fungal_veins");
        game.tick(20);
        game.run("/setblock 0 0 0 minecraft:air");
        assertTrue(game.player.hasEffect(GodEffects.FUNGAL_INFECTION));
        return UiSteps.openSettings(game, "fire");
    }

    @Test
    void infectedPlayerResistsFromTheChoiceScreen() {
        String settings = infectAndOpenSettings();
        assertTrue(settings.contains("[Button] Fungal Infection"), settings);
        game.run("click Fungal Infection");
        String screen = game.run("screen");
        assertTrue(screen.contains("FungalInfectionScreen \"Fungal Infection\""), screen);
        assertTrue(screen.contains("[Button] Resist") && screen.contains("[Button] Hold to surrender"), screen);
        String resist = game.run("click Resist");
        assertTrue(resist.contains("client->server cyrivan:fungal_infection_choice")
                && resist.contains("server->client cyrivan:fungal_infection_growth"), resist);
        assertTrue(resist.contains("You fight the infection back."), resist);
        // Resisting must leave a positive resistance value.
        assertTrue(FungalPlayerInfectionChoices.resistance(game.player) > 0);
        assertTrue(game.run("screen").contains("[screen] none"));

        // Resisting again while the cooldown runs is refused.
        UiSteps.openSettings(game, "fire");
        game.run("click Fungal Infection");
        String again = game.run("click Resist");
        // The second resist comes while the cooldown set by the first is still active, so its
        // message must be absent.
        assertFalse(again.contains("You fight the infection back."), again);
        Minecraft.getInstance().setScreen(null);
        game.player.removeAllEffects();
        game.run("/cyrivan clear Dev");
    }

    @Test
    void holdingSurrenderJoinsTheInfection() {
        infectAndOpenSettings();
        game.run("click Fungal Infection");
        game.run("/setblock 0 0 0 cyrivan:fungal_veins");
        // The pointer is set here, then the mouse is held for 70 ticks before release. Afterwards
        // the player must count as surrendered.
        game.run("mouse 213 198");
        game.run("hold mouse");
        game.run("tick 70");
        game.run("release mouse");
        assertTrue(FungalPlayerInfectionChoices.surrendered(game.player));
        game.run("/setblock 0 0 0 minecraft:air");
        Minecraft.getInstance().setScreen(null);
        game.player.removeAllEffects();
        game.run("/cyrivan clear Dev");
    }

    @Test
    void anUninfectedPlayerHasNoChoiceButton() {
        game.run("/cyrivan clear Dev");
        game.player.removeAllEffects();
        String settings = UiSteps.openSettings(game, "fire");
        // The button label must be missing entirely for a player without the infection.
        assertFalse(settings.contains("Fungal Infection"), settings);
        Minecraft.getInstance().setScreen(null);
    }
}
