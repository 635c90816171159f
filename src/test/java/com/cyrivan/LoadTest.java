/*
 * Checks in one pass that the mod is wired into a running game: it takes the shared test game,
 * then asserts the config types the mod registers, that each listed registry holds an entry under
 * the mod's namespace, entity attributes, a network payload, a command and a login handler on the
 * game bus, and the client's key mapping and HUD layer. Every assertion reads global game state,
 * so the game has to be started before the first check runs.
 */
package com.cyrivan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import com.cyrivan.registry.GodEntities;

import net.minecraft.client.Minecraft;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.neoforged.fml.ModList;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import org.junit.jupiter.api.Test;

/** The mod constructs, and its config, registries, payloads, game-bus handlers and client side are joined. */
class LoadTest {
    @Test
    void modLoadsItsContent() {
        // Getting the shared game first starts the server and client, whose registries, player
        // list and options the checks below read.
        launcher.Game game = TestGame.get();
        List<ModConfig.Type> configs = ModList.get().getModContainerById(CyriVan.MOD_ID).orElseThrow()
                .getConfigs().stream().map(ModConfig::getType).toList();
        // List.of compares in order, so the common config must be registered before the client
        // config, and any extra config type also fails.
        assertEquals(List.of(ModConfig.Type.COMMON, ModConfig.Type.CLIENT), configs);
        for (Registry<?> registry : List.of(BuiltInRegistries.BLOCK, BuiltInRegistries.ITEM, BuiltInRegistries.ENTITY_TYPE,
                BuiltInRegistries.BLOCK_ENTITY_TYPE, BuiltInRegistries.MOB_EFFECT, BuiltInRegistries.POTION,
                BuiltInRegistries.SOUND_EVENT, BuiltInRegistries.CREATIVE_MODE_TAB)) {
            // One key in the mod's namespace is enough for a registry to pass; the message names
            // the registry that had none.
            assertTrue(registry.keySet().stream().anyMatch(key -> key.getNamespace().equals(CyriVan.MOD_ID)),
                    "no cyrivan entry in " + registry.key());
        }
        assertTrue(BuiltInRegistries.BLOCK.containsKey(ResourceLocation.fromNamespaceAndPath(CyriVan.MOD_ID, "church_altar")));
        // hasSupplier is true only once the entity type has default attributes, so this catches an
        // attribute hook that never ran.
        assertTrue(DefaultAttributes.hasSupplier(GodEntities.FUNGAL_CRAWLER.get()), "entity attributes not created");
        assertNotNull(PayloadRegistrar.registration(ResourceLocation.fromNamespaceAndPath(CyriVan.MOD_ID, "player_hud_state")));
        // Game bus: the command handler answers, and a god who logs in again gets the divine health back.
        String info = game.run("/cyrivan info");
        // A reply that starts with "[chat] " and has no "Unknown" shows the command was parsed and
        // answered, not rejected.
        assertTrue(info.startsWith("[chat] ") && !info.contains("Unknown"), info);
        game.run("join LoadProbe");
        // The probe player is made a Fire god, leaves and joins again; only the login handler can
        // raise the fresh player's max health back above the vanilla 20 checked below.
        game.run("/cyrivan fire LoadProbe");
        game.run("leave LoadProbe");
        game.run("join LoadProbe");
        assertTrue(game.server.getPlayerList().getPlayerByName("LoadProbe").getMaxHealth() > 20.0F, "login handler not joined");
        // Client side: the key mappings and the HUD layer.
        assertTrue(Arrays.stream(Minecraft.getInstance().options.keyMappings)
                .anyMatch(key -> key.getName().equals("key.cyrivan.activate_ability")));
        assertTrue(Minecraft.getInstance().gui.layerIds().stream().anyMatch(id -> id.getNamespace().equals(CyriVan.MOD_ID)));
    }
}
