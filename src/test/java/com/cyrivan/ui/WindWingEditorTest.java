/*
 * Checks the Wind wing editor: it opens from the settings as the appearance editor, exports the
 * texture to a chosen file, and on Save & Apply stores the texture on the server and syncs it back
 * before the screen closes.
 */
package com.cyrivan.ui;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyrivan.TestGame;
import com.cyrivan.data.CyriVanSavedData;

import launcher.Game;
import net.minecraft.client.Minecraft;
import org.junit.jupiter.api.Test;

/** The wing editor, opened as Wind's appearance editor, saves the wing texture. */
class WindWingEditorTest {
    private final Game game = TestGame.get();

    @Test
    void wingEditorSavesAndTheTextureIsSyncedBack() {
        UiSteps.openSettings(game, "wind");
        String open = game.run("click Appearance");
        assertTrue(open.contains("client->server cyrivan:request_faith_editor")
                && open.contains("server->client cyrivan:open_wind_wing_editor"), open);
        String screen = game.run("screen");
        assertTrue(screen.contains("WindWingEditorScreen \"Wind Wings\""), screen);
        assertTrue(screen.contains("[Button] Save & Apply") && screen.contains("[Button] Eraser"), screen);
        java.nio.file.Path file = Minecraft.getInstance().gameDirectory.toPath().resolve("wing.ggwing");
        // Sets the path that the export dialog returns, so Export writes to a known file inside
        // the game directory.
        game.run("file " + file);
        game.run("click Export");
        // Only the file's existence is checked, not what it contains.
        assertTrue(java.nio.file.Files.exists(file), "the export dialog's file was not written");
        String save = game.run("click Save & Apply");
        assertTrue(save.contains("client->server cyrivan:save_wind_wing_texture")
                && save.contains("server->client cyrivan:wind_wing_texture_sync"), save);
        // A non-null stored texture is taken as proof that the save reached the server.
        assertNotNull(CyriVanSavedData.get(game.overworld).getWindWingTexture(game.player.getUUID()));
        assertTrue(game.run("screen").contains("[screen] none"));
        Minecraft.getInstance().setScreen(null);
    }
}
