package com.cyrivan.ui;

import launcher.Game;

/** What a user does to reach the ability settings: hold the wheel key, point at its top slot, let go. */
final class UiSteps {
    private UiSteps() {
    }

    /** Gives Dev a fresh faith, closes any screen, and opens the ability settings through the wheel. */
    static String openSettings(Game game, String faith) {
        game.run("/cyrivan clear Dev");
        game.run("/cyrivan " + faith + " Dev");
        game.tick(3);
        net.minecraft.client.Minecraft.getInstance().setScreen(null);
        game.run("hold open_ability_wheel");
        game.run("mouse 213 40");
        game.run("release open_ability_wheel");
        return game.run("screen");
    }

    /** Puts an ability on the quick slot (bar key Z), as picking it on the wheel does; reset after use. */
    static void quickSlot(com.cyrivan.game.alignment.GodType faith, String abilityId) {
        var abilities = com.cyrivan.client.hud.GodAbilityUiPreferences.available(faith,
                com.cyrivan.client.hud.GodHudAbilityResolver.abilities(faith, com.cyrivan.client.ui.CyriVanHudState.current()));
        for (int i = 0; i < abilities.size(); i++) {
            if (abilities.get(i).id().equals(abilityId)) {
                com.cyrivan.client.hud.GodAbilitySelection.select(faith, abilities, i);
                return;
            }
        }
        throw new IllegalStateException(abilityId + " is not on the wheel of " + faith);
    }
}
