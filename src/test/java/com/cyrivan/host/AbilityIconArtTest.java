package com.cyrivan.host;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import com.cyrivan.TestGame;
import com.cyrivan.client.hud.GodHudRenderer;
import com.cyrivan.game.ability.GodAbility;
import com.cyrivan.game.undeath.NecromancyMode;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import org.junit.jupiter.api.Test;

/** The start-up HUD: every ability icon the HUD and the necromancy menu draw is shipped (missing art is a blank placeholder). */
class AbilityIconArtTest {
    @Test
    void everyDrawnAbilityIconExists() throws Exception {
        TestGame.get();
        Method resolve = GodHudRenderer.class.getDeclaredMethod("resolveAbilityIconTexture", GodAbility.class);
        resolve.setAccessible(true);
        List<ResourceLocation> drawn = new ArrayList<>();
        for (GodAbility ability : GodAbility.allAbilities()) {
            if (resolve.invoke(null, ability) instanceof ResourceLocation texture) {
                drawn.add(texture);
            }
        }
        for (NecromancyMode mode : NecromancyMode.values()) {
            drawn.add(ResourceLocation.fromNamespaceAndPath("cyrivan", "textures/gui/abilities/" + mode.ability().id() + ".png"));
        }
        List<ResourceLocation> missing = drawn.stream()
                .filter(texture -> Minecraft.getInstance().getResourceManager().getResource(texture).isEmpty()).toList();
        assertEquals(List.of(), missing);
    }
}
