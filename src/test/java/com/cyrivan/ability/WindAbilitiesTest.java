/*
 * Tests the wind abilities in a scene offset to X and Z, apart from the scenes of the other test
 * classes. Each test starts with wind, which resets the player's position, motion, inventory,
 * gliding, gravity, cooldowns and realm and then grants the faith under test. Bar keys fire an
 * ability directly, while activate_ability uses the wheel selection; assertions count WindCharge
 * entities, read HUD cooldowns and check the player's motion. The final tests check the common
 * rules: refusal on cooldown, the follower's realm lock and faith cost, and silence without a
 * faith.
 */
package com.cyrivan.ability;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyrivan.TestGame;
import com.cyrivan.client.ui.CyriVanHudState;
import com.cyrivan.data.CyriVanSavedData;
import com.cyrivan.game.spirit.SpiritCultivation;
import com.cyrivan.game.support.GodSupportLogic;
import com.cyrivan.registry.GodItems;

import com.cyrivan.data.CyriVanWorldData;
import com.cyrivan.game.alignment.GodType;

import launcher.Game;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.projectile.windcharge.WindCharge;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** A Wind god's and a Wind follower's abilities, on the bar keys, the wheel and the jump key. */
class WindAbilitiesTest {
    /** Where these tests play, away from the other jobs' scenes. */
    static final int X = 24, Z = -24;

    /** A position relative to the scene's origin, as a command writes it. */
    static String at(double x, double y, double z) {
        // For example, at(0.5, 0, 4.5) gives "24.5 0.0 -19.5".
        return (X + x) + " " + y + " " + (Z + z);
    }

    /** A fresh player of the given faith (no cooldowns, realm 0) standing at the scene, facing south, with nothing in front. */
    static Game wind(String faithCommand) {
        Game game = TestGame.get();
        // A screen left open (the user presses Escape) would swallow the keys.
        net.minecraft.client.Minecraft.getInstance().setScreen(null);
        // Commands run as the player, so @s names the player under test.
        game.run("/cyrivan clear @s");
        game.run("/kill @e[type=!minecraft:player]");
        // Clears three blocks at z + 3 so nothing stands in front, such as the dirt the carry test
        // places at eye height.
        for (int y = 0; y < 3; y++) game.run("/setblock " + X + " " + y + " " + (Z + 3) + " minecraft:air");
        game.run("/tp @s " + at(0.5, 0, 0.5));
        // Zero motion keeps a jump or lunge from an earlier test from carrying over.
        game.player.setDeltaMovement(Vec3.ZERO);
        game.player.setYRot(0.0F); // facing south (the host's /tp takes no rotation)
        game.player.setXRot(0.0F);
        // The faith command runs only after the player is in place, so abilities are granted at
        // the scene.
        game.run(faithCommand);
        game.player.getInventory().clearContent();
        // Stops gliding and restores gravity, which the elytra and holy-swim tests may leave
        // changed.
        game.player.stopFallFlying();
        game.player.setNoGravity(false);
        GodSupportLogic.clearAbilityCooldowns(game.player.getUUID());
        // Realm 0 keeps a follower locked until a test raises the realm.
        SpiritCultivation.setLevelForCurrentFaith(game.player, 0);
        // Three ticks let the reset settle before the client input handler's state is cleared.
        game.tick(3);
        com.cyrivan.client.GodClientInputHandler.reset();
        return game;
    }

    private static long windCharges(Game game) {
        long n = 0;
        // Counts every WindCharge in the overworld; the kill in wind leaves none from earlier
        // tests.
        for (var e : game.overworld.getAllEntities()) if (e instanceof WindCharge) n++;
        return n;
    }

    private static int cooldown(String ability) {
        // An ability with no cooldown entry reads as 0.
        return CyriVanHudState.current().cooldowns().getOrDefault(ability, 0);
    }

    @Test
    void barKeysFireBlastJumpDashAndForgeEssence() {
        Game game = wind("/cyrivan wind @s");
        String blast = game.run("press activate_ability");
        assertTrue(blast.contains("server->client cyrivan:player_hud_state"), blast);
        // The blast launches exactly one charge.
        assertEquals(1, windCharges(game));
        assertTrue(cooldown("wind_blast") > 0);
        game.run("press ability_slot_2");
        // The jump's charge bursts on the ground under the player and throws it several blocks up.
        assertEquals(1, windCharges(game));
        assertTrue(game.player.getDeltaMovement().y > 0.0, "thrown: " + game.player.getDeltaMovement());
        game.tick(8);
        // Eight ticks after the burst, the player must be more than three blocks above the ground
        // at y 0.
        assertTrue(game.player.getY() > 3.0, "lifted to " + game.player.getY());
        assertTrue(cooldown("wind_jump") > 0);
        game.run("press ability_slot_3");
        assertTrue(cooldown("wind_dash") > 0);
        // Slot 5 forges essence, so an empty inventory must now hold wind essence.
        game.run("press ability_slot_5");
        assertTrue(game.player.getInventory().contains(new net.minecraft.world.item.ItemStack(GodItems.WIND_ESSENCE.get())));
    }

    @Test
    void blastBurstsOnTheZombieItHits() {
        Game game = wind("/cyrivan wind @s");
        // Uses the fire tests' helper to get a zombie four blocks ahead of the player.
        var zombie = FireAbilitiesTest.zombie(game, at(0.5, 0, 4.5));
        game.run("press activate_ability");
        game.tick(10);
        // After 10 ticks the charge has burst, so none is left.
        assertEquals(0, windCharges(game));
        // The zombie must end south of its start at Z + 4.5, away from the player.
        assertTrue(zombie.getZ() > Z + 4.5, "pushed away: " + zombie.position());
    }

    @Test
    void swirlCatchesTheZombieInSight() {
        Game game = wind("/cyrivan wind @s");
        game.run("/summon minecraft:zombie " + at(0.5, 0, 4.5));
        // One tick lets the new zombie exist for the swirl's sight check.
        game.tick(1);
        String out = game.run("press ability_slot_4");
        assertTrue(out.contains("server->client cyrivan:wind_swirl_visual"), out);
        assertTrue(cooldown("wind_swirl") > 0);
    }

    @Test
    void carryPickedOnTheWheelLiftsTheBlockInSight() {
        Game game = wind("/cyrivan wind @s");
        // At eye height, whatever size the god's form has.
        BlockPos block = BlockPos.containing(X + 0.5, game.player.getEyeY(), Z + 3.5);
        game.run("/setblock " + block.getX() + " " + block.getY() + " " + block.getZ() + " minecraft:dirt");
        game.run("hold open_ability_wheel");
        // One scroll step from the current selection lands on the carry ability.
        game.run("scroll 1");
        game.run("release open_ability_wheel");
        String out = game.run("press activate_ability");
        assertTrue(out.contains("server->client cyrivan:wind_carry_sync"), out);
        // The lifted block leaves air where it stood.
        assertTrue(game.overworld.getBlockState(block).isAir(), "lifted " + block);
    }

    @Test
    void jumpInTheAirLungesAndHeldJumpFluttersAFollower() {
        Game game = wind("/bestow @s wind");
        CyriVanSavedData data = CyriVanSavedData.get(game.overworld);
        // As a follower at realm 0 the player has 50 faith to pay for the lunge.
        data.setFaith(game.player.getUUID(), 50);
        // Twenty blocks up, the next jump press happens in the air.
        game.run("/tp @s " + at(0.5, 20, 0.5));
        game.tick(2);
        String out = game.run("press jump");
        assertTrue(out.contains("client->server cyrivan:wind_double_jump"), out);
        assertTrue(game.player.getDeltaMovement().y > 0.3, "lunged: " + game.player.getDeltaMovement());
        assertTrue(data.getFaith(game.player.getUUID()) < 50, "the lunge cost faith");
        // Thirty ticks of falling come before jump is held for the flutter.
        game.tick(30);
        out = game.run("hold jump");
        game.tick(5);
        assertTrue(game.run("release jump").contains("client->server cyrivan:wind_flutter_control"));
        // While fluttering, downward speed must be no faster than 0.081 blocks per tick.
        assertTrue(game.player.getDeltaMovement().y >= -0.081, "the flutter caps the fall: " + game.player.getDeltaMovement());
    }

    @Test
    void jumpInTheAirOverWindGroundStartsTheHolySwim() {
        Game game = wind("/cyrivan wind @s");
        // Moves far from the scene so other faiths' consecrated ground can't wear this ground
        // away.
        game.run("/tp @s 44.5 6 44.5");
        game.tick(1);
        // Wind ground under the player (far from the other faiths' ground, whose pressure wears it away).
        var ground = CyriVanWorldData.get(game.overworld).addConsecratedGround(GodType.WIND, Level.OVERWORLD, new BlockPos(44, 0, 44));
        try {
            String out = game.run("press jump");
            assertTrue(out.contains("client->server cyrivan:wind_double_jump"), out);
            assertTrue(game.player.isNoGravity(), "a holy swimmer floats " + out);
        } finally {
            CyriVanWorldData.get(game.overworld).removeConsecratedGround(ground.id());
        }
    }

    @Test
    void jumpInTheAirWithAnElytraSpreadsTheWings() {
        Game game = wind("/cyrivan wind @s");
        game.run("/give @s minecraft:elytra");
        // Using the elytra from the hand puts it on.
        game.run("use");
        game.run("/tp @s -30.5 10 -30.5");
        game.tick(1);
        assertFalse(game.player.isFallFlying());
        String out = game.run("press jump");
        assertTrue(out.contains("client->server cyrivan:wind_double_jump"), out);
        game.tick(5);
        assertTrue(game.player.isFallFlying(), "gliding at " + game.player.position());
        // Takes the elytra off so later tests start without it.
        game.player.setItemSlot(EquipmentSlot.CHEST, ItemStack.EMPTY);
    }

    // ---- the rules the abilities rest on (GodAbilityLogic.activateAbility) ----

    @Test
    void aSecondPressDuringTheCooldownIsRefused() {
        Game game = wind("/cyrivan wind @s");
        game.run("press activate_ability");
        String again = game.run("press activate_ability");
        assertTrue(again.contains("On cooldown"), again);
        // The refused press launches no second charge.
        assertEquals(1, windCharges(game));
    }

    @Test
    void aFollowerNeedsTheRealmThenPaysFaithAndIsRefusedWithoutEnough() {
        Game game = wind("/bestow @s wind");
        CyriVanSavedData data = CyriVanSavedData.get(game.overworld);
        data.setFaith(game.player.getUUID(), 50);
        // wind leaves the realm at 0, so a follower's blast is locked.
        String locked = game.run("press activate_ability");
        assertTrue(locked.contains("Locked until spirit realm"), locked);
        assertEquals(0, windCharges(game));
        // Realm 3 unlocks the blast.
        SpiritCultivation.setLevelForCurrentFaith(game.player, 3);
        game.run("press activate_ability");
        assertEquals(1, windCharges(game));
        int paid = data.getFaith(game.player.getUUID());
        // The blast costs 10, so 50 drops to 40; up to 41 is allowed in case a point regrows.
        assertTrue(paid <= 41, "the blast cost 10 faith: " + paid);
        assertEquals(paid, CyriVanHudState.current().faith());
        data.setFaith(game.player.getUUID(), 3);
        // With 3 faith the jump is refused, but the server still answers with a HUD state.
        String refused = game.run("press ability_slot_2");
        assertTrue(refused.contains("server->client cyrivan:player_hud_state"), refused);
        assertEquals(1, windCharges(game));
        // A refused cast leaves faith at exactly 3.
        assertEquals(3, data.getFaith(game.player.getUUID()));
    }

    @Test
    void withoutAFaithTheKeysSendNothing() {
        // Clearing the faith is passed as the faith command, so the player ends with none.
        Game game = wind("/cyrivan clear @s");
        String out = game.run("press activate_ability");
        assertFalse(out.contains("cyrivan:activate_ability"), out);
        assertEquals(0, windCharges(game));
    }
}
