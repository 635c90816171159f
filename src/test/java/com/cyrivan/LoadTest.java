package com.cyrivan;

import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import org.junit.jupiter.api.Test;

/** Job 1: the mod constructs and its registries, payloads and commands are joined. */
class LoadTest {
    @Test
    void modLoadsItsContent() {
        launcher.Game game = TestGame.get();
        assertTrue(BuiltInRegistries.BLOCK.containsKey(ResourceLocation.fromNamespaceAndPath(CyriVan.MOD_ID, "church_altar")));
        assertTrue(game.server.getCommands().getDispatcher().getRoot().getChild("cyrivan") != null);
    }
}
