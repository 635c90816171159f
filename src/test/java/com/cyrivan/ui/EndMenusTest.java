/*
 * Exercises the End faith screens on the shared test game. Sneak plus the bar key opens the morph
 * menu, and picking Shulker is checked on the client and through a server command. The form
 * editor's request and save round trips are traced through logged packets. Portal rules pick a
 * second joined player found by a server search, and rules saved by a player without the End faith
 * are left unchanged. An End altar opens the rift directory, whose refresh is throttled, and then
 * lists a opened rift and requests its route. Tests share the player, so each one clears the
 * screen and faith it changed.
 */
package com.cyrivan.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyrivan.TestGame;
import com.cyrivan.client.hud.GodAbilitySelection;
import com.cyrivan.client.ui.end.EndFormClientState;
import com.cyrivan.game.alignment.GodType;
import com.cyrivan.data.EndPortalRulesSavedData;

import launcher.Game;
import net.minecraft.client.Minecraft;
import org.junit.jupiter.api.Test;

/** The morph menu, the form editor, the portal rules and their player search. */
class EndMenusTest {
    private final Game game = TestGame.get();

    @Test
    void sneakShapeshiftOpensTheMorphMenu() {
        game.run("/cyrivan clear Dev");
        game.run("/cyrivan end Dev");
        game.tick(3);
        Minecraft.getInstance().setScreen(null);
        // The quick slot is set to end_shapeshift before the sneak-and-press, the key sequence
        // that should open the morph menu.
        UiSteps.quickSlot(GodType.END, "end_shapeshift");
        game.run("hold sneak");
        game.run("press activate_ability");
        game.run("release sneak");
        // Sneak is released and the selection reset before reading the screen, so later tests
        // start without this choice.
        GodAbilitySelection.reset();
        String screen = game.run("screen");
        assertTrue(screen.contains("EndMorphMenuScreen \"Shapeshift\""), screen);
        assertTrue(screen.contains("[Button] Enderman") && screen.contains("[Button] Shulker"), screen);
        String pick = game.run("click Shulker");
        assertTrue(pick.contains("client->server cyrivan:select_end_morph_mode")
                && pick.contains("server->client cyrivan:end_form_sync"), pick);
        // The client's morph id is checked first, then the server's own report through the inspect
        // command, so both sides are verified.
        assertEquals("shulker", EndFormClientState.morphId(game.player.getUUID()));
        assertTrue(game.run("/cyrivan form inspect").contains("resolved=end_morph"));
        game.run("/cyrivan clear Dev");
    }

    @Test
    void formEditorSavesAndItsAnswerComesBack() {
        UiSteps.openSettings(game, "end");
        String open = game.run("click Look");
        assertTrue(open.contains("client->server cyrivan:request_faith_editor")
                && open.contains("server->client cyrivan:open_end_form_editor"), open);
        String screen = game.run("screen");
        assertTrue(screen.contains("EndFormEditorScreen \"End Form\"") && screen.contains("[Button] Save & Apply"), screen);
        String save = game.run("click Save & Apply");
        assertTrue(save.contains("client->server cyrivan:save_end_form")
                && save.contains("server->client cyrivan:end_form_sync"), save);
        // After saving, no screen is left open.
        assertTrue(game.run("screen").contains("[screen] none"));
    }

    @Test
    void portalRulesPickAPlayerFoundByTheServer() throws InterruptedException {
        // A second player joins so the server search has someone to find; it leaves at the end.
        game.run("join Abe");
        UiSteps.openSettings(game, "end");
        game.run("click Portal Rules");
        assertTrue(game.run("screen").contains("EndPortalRulesScreen \"Portal Rules\""));
        game.run("click Choose");
        // The picker asks the server once typing has paused for 300 ms.
        Thread.sleep(350);
        String search = game.run("tick 2");
        assertTrue(search.contains("client->server cyrivan:server_player_search")
                && search.contains("server->client cyrivan:server_player_search_results"), search);
        String picker = game.run("screen");
        assertTrue(picker.contains("EndPortalRulePickerScreen \"Choose Players\"") && picker.contains("[ ] Abe"), picker);
        game.run("click [ ] Abe");
        game.run("click Back to Rules");
        String save = game.run("click Save Rules");
        assertTrue(save.contains("client->server cyrivan:save_end_portal_rules"), save);
        String abe = game.server.getPlayerList().getPlayerByName("Abe").getUUID().toString();
        // The stored list must equal exactly the one UUID string, so any entry left from earlier
        // would also fail.
        assertEquals(java.util.List.of(abe), EndPortalRulesSavedData.get(game.overworld).rules(game.player.getUUID()).players());
        Minecraft.getInstance().setScreen(null);
        game.run("leave Abe");
    }

    @Test
    void portalRulesOfANonEndPlayerAreNotStored() {
        UiSteps.openSettings(game, "end");
        game.run("click Portal Rules");
        var before = EndPortalRulesSavedData.get(game.overworld).rules(game.player.getUUID());
        // The faith is cleared after the screen opened, so the save arrives from a player who no
        // longer has the End faith.
        game.run("/cyrivan clear Dev");
        // The label is built from the stored allowPlayers value, so the click toggles it.
        game.run("click Players: " + (before.allowPlayers() ? "Allow" : "Block"));
        String save = game.run("click Save Rules");
        assertTrue(save.contains("client->server cyrivan:save_end_portal_rules"), save);
        // The stored rules must equal the snapshot taken before, showing the toggled value was not
        // kept.
        assertEquals(before, EndPortalRulesSavedData.get(game.overworld).rules(game.player.getUUID()));
        Minecraft.getInstance().setScreen(null);
    }

    @Test
    void endAltarOpensTheRiftDirectoryAndRefreshesAreThrottled() {
        // Away from the other tests' altars: the player must stand in this altar's own ground.
        game.run("/tp Dev 0.5 0 41.5");
        game.player.setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
        game.run("/cyrivan clear Dev");
        game.run("/cyrivan end Dev");
        game.player.getInventory().clearContent();
        game.run("/setblock 0 0 44 cyrivan:church_altar");
        // Claims the altar for the End faith, so its ground is End ground.
        game.run("/cyrivan altar claim 0 0 44 end");
        game.tick(2);
        Minecraft.getInstance().setScreen(null);
        game.tick(10);
        game.run("use 0 0 44");
        String altar = game.run("screen");
        assertTrue(altar.contains("ChurchAltarScreen") && altar.contains("[Button] Rifts"), altar);
        String open = game.run("click Rifts");
        assertTrue(open.contains("client->server cyrivan:end_rift_directory_request")
                && open.contains("server->client cyrivan:end_rift_directory"), open + " at " + game.player.position()
                + " ground " + describe(com.cyrivan.game.world.GodConsecrationLogic.getConsecratedGroundNode(game.overworld, game.player.blockPosition()))
                + " altar " + (game.overworld.getBlockEntity(new net.minecraft.core.BlockPos(0, 0, 44)) instanceof com.cyrivan.world.block.entity.church.ChurchAltarBlockEntity a
                ? a.godType() + " " + a.nodeId() : "none"));
        String screen = game.run("screen");
        assertTrue(screen.contains("EndRiftDirectoryScreen \"Rift Directory\"") && screen.contains("No rifts are open."), screen);
        // A second request within 10 ticks gets no answer; after them it does.
        String early = game.run("click Refresh");
        assertTrue(early.contains("client->server cyrivan:end_rift_directory_request")
                && !early.contains("server->client cyrivan:end_rift_directory"), early);
        // The game time is kept only for the failure message.
        long time = game.overworld.getGameTime();
        // Ten ticks pass, matching the window in the comment above, before the second refresh is
        // expected to get an answer.
        game.tick(10);
        String later = game.run("click Refresh");
        assertTrue(later.contains("server->client cyrivan:end_rift_directory"), later + " time " + time + " -> " + game.overworld.getGameTime()
                + " screen " + Minecraft.getInstance().screen + " pos " + game.player.blockPosition());
        String stop = game.run("click Stop");
        assertTrue(stop.contains("client->server cyrivan:end_rift_route_request"), stop);
        game.run("click Back");
        assertTrue(game.run("screen").contains("ChurchAltarScreen"));
        Minecraft.getInstance().setScreen(null);

        // A rift whose first mouth lies in this altar's ground is listed, and Guide asks for its route.
        for (int bx : new int[] {0, 12}) for (int x = -1; x <= 1; x++) for (int y = 0; y <= 7; y++) game.run("/setblock " + (bx + x) + " " + y + " 48 minecraft:stone");
        try {
            // Yaw 0 faces south, toward the walls at z 48, and pitch 0 looks level. The rift is
            // cast from there.
            game.player.setYRot(0.0F);
            game.player.setXRot(0.0F);
            game.run("/tp Dev 0.5 0 41.5");
            // The rift is cast from x 0.5 and again from x 12.5. Only the second cast is asserted
            // to open the rift.
            game.run("/godpower spatial_rift");
            game.run("/tp Dev 12.5 0 41.5");
            assertTrue(game.run("/godpower spatial_rift").contains("The rift is open."));
            game.run("/tp Dev 0.5 0 41.5");
            // Twelve ticks pass, more than the 10-tick throttle, so the directory request after
            // the use is answered.
            game.tick(12);
            game.run("use 0 0 44");
            game.run("click Rifts");
            String listed = game.run("screen");
            assertTrue(listed.contains("[Button] Guide"), listed);
            String guide = game.run("click Guide");
            assertTrue(guide.contains("client->server cyrivan:end_rift_route_request")
                    && guide.contains("server->client cyrivan:end_rift_route"), guide);
            assertTrue(com.cyrivan.game.end.rift.EndRiftNavigation.hasRoute(game.player));
        } finally {
            com.cyrivan.game.end.rift.EndRiftNavigation.clear(game.player);
            com.cyrivan.game.end.rift.EndSpatialRiftLogic.close(game.player.getUUID());
            for (int bx : new int[] {0, 12}) for (int x = -1; x <= 1; x++) for (int y = 0; y <= 7; y++) game.run("/setblock " + (bx + x) + " " + y + " 48 minecraft:air");
            Minecraft.getInstance().setScreen(null);
        }
        game.run("/cyrivan clear Dev");
        game.run("/tp Dev 0.5 0 0.5");
    }

    /**
     * Formats a ground node for failure messages, giving "none" for null.
     */
    private static String describe(com.cyrivan.data.CyriVanWorldData.ConsecratedGroundNode node) {
        return node == null ? "none" : node.id() + " " + node.godType() + " " + node.center();
    }
}
