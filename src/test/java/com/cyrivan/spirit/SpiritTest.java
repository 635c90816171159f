/*
 * Runs one scenario per spirit feature on the shared game. The scenarios cover the prayer mat
 * lesson, a dream visit with its return, a death calling started by a soul sand valley biome or by
 * a wisp, the curse for killing a follower of a god, orb gathering near an altar, flora and plant
 * callings, and crossing into the refraction sanctuary. Each scenario starts from fresh(), and
 * most undo at the end what they placed: blocks, biomes, faiths or the dream. nearestOrb reads the
 * orbs the client holds by reflection, and middle finds an interior entry's centre, so the tests
 * can steer the soul the way a player would.
 */
package com.cyrivan.spirit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyrivan.TestGame;
import com.cyrivan.game.alignment.GodType;
import com.cyrivan.game.curse.HeathenCursePolicy;
import com.cyrivan.game.curse.HeathenCurses;
import com.cyrivan.game.spirit.DeathCalling;
import com.cyrivan.game.spirit.SpiritCultivation;
import com.cyrivan.game.spirit.SpiritDreamInvitations;

import com.cyrivan.world.entity.plant.FloraWispEntity;

import launcher.Game;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** The spirit parts, one short test each. */
class SpiritTest {
    /**
     * faith is the word after "/cyrivan", such as "water", or null to stay unaffiliated. Besides
     * resetting faith, calling, morality and cultivation, it empties the inventory, sets the
     * player at 0.5, 0, 0.5 and ticks twice.
     */
    private static Game fresh(String faith) {
        Game game = TestGame.get();
        game.run("/cyrivan spirit leave");
        game.run("/cyrivan clear Dev");
        if (faith != null) {
            game.run("/cyrivan " + faith + " Dev");
        }
        game.player.getInventory().clearContent();
        if (com.cyrivan.game.spirit.DeathCalling.phase(game.player) != 0) com.cyrivan.game.spirit.DeathCalling.abort(game.player);
        game.player.getPersistentData().remove("cyrivan_morality");
        game.player.getPersistentData().remove("cyrivan_spirit_cultivation");
        game.player.setGameMode(net.minecraft.world.level.GameType.SURVIVAL);
        game.player.setHealth(game.player.getMaxHealth());
        game.player.teleportTo(0.5D, 0.0D, 0.5D);
        game.tick(2);
        return game;
    }

    @Test
    void aMatVisitAndReturnTeachesTheMatOnce() {
        Game game = fresh("water");
        game.run("/give Dev cyrivan:prayer_mat");
        // Using the block below the origin places the mat at 0, 0, 0. The teleport to y 0.0625
        // (one sixteenth of a block) stands the player on it before using it.
        game.run("use 0 -1 0");
        game.run("/tp Dev 0.5 0.0625 0.5");
        game.run("use 0 0 0");
        game.tick(40);
        // The first return mentions the mat and teaches its recipe.
        assertTrue(game.run("/cyrivan spirit leave").contains("You return to your prayer mat."));
        assertTrue(game.player.getRecipeBook().contains(net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("cyrivan", "prayer_mat")));
        game.run("use 0 0 0");
        // A second visit no longer mentions the mat, so the lesson happens once.
        assertFalse(game.run("/cyrivan spirit leave").contains("prayer mat"));
        game.run("/setblock 0 0 0 minecraft:air");
    }

    @Test
    void dreamVisitTracksTheSoulAndReturnsOnSneakAndUse() {
        Game game = fresh("life");
        String entered = game.run("/cyrivan spirit enter");
        // The entry output holds the packet log, so the visit packet's presence is checked there.
        assertTrue(entered.contains("server->client cyrivan:spirit_visit"), entered);
        assertTrue(SpiritDreamInvitations.active(game.player));

        // The client reports its soul every 10 ticks; the server keeps the last sample.
        String pulses = game.run("tick 20");
        assertTrue(pulses.contains("client->server cyrivan:spirit_meditate"), pulses);
        // After 20 ticks, two 10-tick reports have reached the server, which now holds a position.
        assertNotNull(SpiritCultivation.lastPosition(game.player));

        game.run("hold sneak");
        game.run("hold use");
        // Sneak and use are held together for 35 ticks, long enough for the client to send the
        // return. Both are released before the asserts.
        String back = game.run("tick 35");
        game.run("release use");
        game.run("release sneak");
        assertTrue(back.contains("client->server cyrivan:spirit_return"), back);
        assertFalse(SpiritDreamInvitations.active(game.player));
    }

    @Test
    void anEvilPlayerInASoulSandValleyIsCalledByDeathOnItsOwn() {
        Game game = fresh(null);
        game.run("/summon minecraft:villager 2 0 2");
        game.overworld.getEntitiesOfClass(net.minecraft.world.entity.npc.Villager.class, game.player.getBoundingBox().inflate(4))
                .forEach(villager -> villager.setHealth(1.0F));
        game.run("tick 20"); // the arm's swing charged
        game.run("attack villager");
        // Turns a 33 x 6 x 33 box around the origin into soul sand valley, covering where the
        // player stands.
        String filled = game.run("/fillbiome -16 -1 -16 16 4 16 minecraft:soul_sand_valley");
        assertTrue(filled.contains("biome entries set"), filled);
        // Checked every 200 ticks, then a 30% roll once each 1200 ticks.
        for (int i = 0; i < 60 && DeathCalling.phase(game.player) == 0; i++) game.tick(400);
        assertEquals(1, DeathCalling.phase(game.player));
        DeathCalling.abort(game.player);
        // Aborts the calling and puts the biome back to plains for later tests.
        game.run("/fillbiome -16 -1 -16 16 4 16 minecraft:plains");
    }

    @Test
    void killingAGodCursesAnUnalignedPlayer() {
        Game game = fresh(null);
        game.run("join Vic");
        // "join Vic" adds a second server player, looked up by name so the test can set his faith
        // and health.
        ServerPlayer vic = game.server.getPlayerList().getPlayerByName("Vic");
        game.run("/cyrivan fire Vic");
        vic.teleportTo(1.5D, 0.0D, 1.5D);
        game.tick(61); // past the joined player's spawn protection
        // One health point, so a single hit kills.
        vic.setHealth(1.0F);
        // The attack's output and one further tick are joined, so the asserts see packets and
        // messages from either.
        String out = game.run("attack Vic") + game.run("tick");
        // Vic leaves before the asserts, so a failure does not leave him in the game.
        game.run("leave Vic");
        assertTrue(vic.isDeadOrDying(), out);
        assertTrue(out.contains("server->client cyrivan:heathen_curse"), out);
        assertTrue(out.contains("The Fire curse awakens"), out);
        // activeMask is a bitmask, and bit(FIRE) selects fire's bit. A non-zero result means the
        // fire curse is active.
        assertNotEquals(0, HeathenCurses.activeMask(game.player) & HeathenCursePolicy.bit(GodType.FIRE));
        // Removes the curse data directly from persistent data.
        game.player.getPersistentData().remove("cyrivan_heathen_curses");
    }

    @Test
    void deathCallingLeadsToTheFireBurnsTheBodyAndTheChosenFaithIsAccepted() {
        Game game = fresh(null);
        String search = game.run("/cyrivan spirit wisp undeath");
        assertTrue(search.contains("Searching for a loaded Death calling route"), search);
        // Waits at most 20 steps of 5 ticks for the calling to reach phase 1.
        for (int i = 0; i < 20 && DeathCalling.phase(game.player) == 0; i++) game.tick(5);
        assertEquals(1, DeathCalling.phase(game.player));
        // The player follows the wisp to its fire.
        for (int i = 0; i < 200 && DeathCalling.phase(game.player) == 1; i++) {
            game.overworld.getEntitiesOfClass(FloraWispEntity.class, game.player.getBoundingBox().inflate(32.0D))
                    .forEach(wisp -> game.player.teleportTo(wisp.getX(), 0.0D, wisp.getZ() + 2.0D));
            game.tick(5);
        }
        assertEquals(2, DeathCalling.phase(game.player));
        net.minecraft.world.phys.Vec3 fire = DeathCalling.origin(game.player);
        // origin() is where the fire is. Standing on it moves phase 2 to 3 within two ticks.
        game.player.teleportTo(fire.x, fire.y, fire.z);
        game.tick(2);
        assertEquals(3, DeathCalling.phase(game.player));
        game.tick(250);
        // 250 ticks after phase 3 the body has burned.
        assertTrue(DeathCalling.bodyless(game.player));
        // The spirit_settings key opens the choice screen, and the screen command shows which
        // screen is open.
        String screen = game.run("press spirit_settings") + game.run("screen");
        assertTrue(screen.contains("DeathCallingChoiceScreen"), screen);
        String chosen = game.run("click Death");
        assertTrue(chosen.contains("client->server cyrivan:accept_death_calling"), chosen);
        // Clicking "Death" sends the acceptance, ends the calling with phase 0 and aligns the
        // player with Undeath.
        assertEquals(0, DeathCalling.phase(game.player));
        assertEquals(GodType.UNDEATH, com.cyrivan.data.CyriVanSavedData.get(game.overworld).getAlignment(game.player.getUUID()).orElseThrow().godType());
        game.run("/cyrivan clear Dev");
    }

    @Test
    void orbsRiseNearAnAltarAndGatheringOneRaisesCultivation() throws Exception {
        Game game = fresh("life");
        game.player.teleportTo(-19.5D, 0.0D, 22.5D);
        game.run("/give Dev cyrivan:church_altar");
        // The altar goes on top of block -20, -1, 20. It is then used at -20, 0, 20 after the
        // essence is given, and its screen is confirmed with Done.
        game.run("use -20 -1 20");
        game.run("/cyrivan give_life_essence Dev");
        game.run("use -20 0 20");
        game.run("click Done");
        game.run("/cyrivan spirit enter");
        assertTrue(game.run("tick 40").contains("server->client cyrivan:spirit_orbs"));
        // Points are read once the orb packet has arrived, and the loop below runs until they
        // rise.
        int before = SpiritCultivation.state(game.player).points();

        // The soul flies to the nearest orb the client shows, at most 2.5 blocks a pulse.
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        // At most 30 pulses of 10 ticks each, one per client report, stopping once points rise.
        for (int pulse = 0; pulse < 30 && SpiritCultivation.state(game.player).points() == before; pulse++) {
            net.minecraft.world.phys.Vec3 soul = mc.getCameraEntity().position();
            net.minecraft.world.phys.Vec3 orb = nearestOrb(soul);
            if (orb != null) {
                // Aims 1.45 blocks below the orb's centre. Past 2.5 blocks the soul moves 2.5
                // blocks along the normalized direction; within 2.5 it lands on the target. For
                // example, a target 6 blocks away takes three pulses: 2.5, 2.5, then 1.
                net.minecraft.world.phys.Vec3 toward = orb.subtract(0.0D, 1.45D, 0.0D).subtract(soul);
                mc.getCameraEntity().setPos(soul.add(toward.length() <= 2.5D ? toward : toward.normalize().scale(2.5D)));
            }
            game.tick(10);
        }
        assertTrue(SpiritCultivation.state(game.player).points() > before);
        assertEquals(GodType.LIFE, SpiritCultivation.state(game.player).faith());
        game.run("/cyrivan spirit leave");
    }

    /** The orbs the client was sent (SpiritOrbClient keeps them as lights). */
    private static net.minecraft.world.phys.Vec3 nearestOrb(net.minecraft.world.phys.Vec3 soul) throws Exception {
        // Reads the private static LIGHTS map of the client class by reflection. Each value's
        // private orb() returns a SpiritOrbField.Orb, and its centre is compared by squared
        // distance to the soul. Returns null when the client holds no lights.
        Class<?> client = Class.forName("com.cyrivan.client.spirit.SpiritOrbClient");
        java.lang.reflect.Field field = client.getDeclaredField("LIGHTS");
        field.setAccessible(true);
        net.minecraft.world.phys.Vec3 best = null;
        for (Object light : ((java.util.Map<?, ?>) field.get(null)).values()) {
            java.lang.reflect.Method orbOf = light.getClass().getDeclaredMethod("orb");
            orbOf.setAccessible(true);
            net.minecraft.world.phys.Vec3 center = ((com.cyrivan.game.spirit.SpiritOrbField.Orb) orbOf.invoke(light)).center();
            if (best == null || center.distanceToSqr(soul) < best.distanceToSqr(soul)) best = center;
        }
        return best;
    }

    @Test
    void anUnaffiliatedDreamerIsCalledTowardAFloraSource() {
        Game game = fresh(null);
        game.run("/cyrivan spirit enter");
        // 200 ticks of dreaming without a faith bring a calling packet. The dream is left before
        // the asserts, so a failure does not leave it active.
        String calling = game.run("tick 200");
        game.run("/cyrivan spirit leave");
        assertTrue(calling.contains("server->client cyrivan:spirit_calling"), calling);
        assertFalse(SpiritDreamInvitations.active(game.player));
    }

    @Test
    void aReadyPlantCallingIsAcceptedWithTheCultivateKey() {
        Game game = fresh(null);
        // Plant realm 1 (30 points, all an unaffiliated soul may hold) is kept when the faith is cleared.
        game.run("/cyrivan plant Dev");
        game.run("/cyrivan setlevel Dev 1");
        game.run("/cyrivan clear Dev");
        // Plant surroundings: a canopy of leaves over the meditating soul.
        for (int x = -4; x <= 4; x += 2) for (int z = -4; z <= 4; z += 2) if (x != 0 || z != 0) game.run("/setblock " + x + " 2 " + z + " minecraft:oak_leaves");
        game.run("/cyrivan spirit enter");
        String meditation = game.run("tick 200");
        assertTrue(meditation.contains("server->client cyrivan:spirit_calling"), meditation);
        // The failure message drops lines starting with "[packet]", so only the chat text shows.
        assertTrue(meditation.contains("The calling recognizes you. Press K to accept it."), meditation.replaceAll("\\[packet\\][^\n]*\n", ""));
        // "press spirit_settings" is the key the message names as K. It is followed by 20 ticks
        // for the acceptance to reach the server.
        String accepted = game.run("press spirit_settings") + game.run("tick 20");
        game.run("/cyrivan spirit leave");
        assertTrue(accepted.contains("client->server cyrivan:accept_spirit_calling"), accepted);
        assertEquals(GodType.PLANT, com.cyrivan.data.CyriVanSavedData.get(game.overworld).getAlignment(game.player.getUUID()).orElseThrow().godType());
        // Clears the Plant faith that the acceptance just set.
        game.run("/cyrivan clear Dev");
    }

    @Test
    void theSoulCrossesIntoTheRefractionSanctuaryAndTheServerConfirmsIt() {
        Game game = fresh("life");
        game.player.teleportTo(0.5D, 0.0D, 17.5D); // the sanctuary of this seed floats some 20 blocks to the west
        game.run("/cyrivan spirit enter");
        game.tick(40);
        // Where the sanctuary lies, as the mod places it from the world's seed around the visit's anchor.
        long seed = com.cyrivan.game.spirit.SpiritRefractionEnergy.siteSeed(net.minecraft.world.level.biome.BiomeManager.obfuscateSeed(game.overworld.getSeed()), "minecraft:overworld");
        // Takes the first sanctuary among the sites around the player's position and rebuilds it
        // as a hyperform list for the passage layout.
        var site = com.cyrivan.game.spirit.SpiritHyperforms.sites(game.player.position(), seed).stream()
                .filter(form -> form.family() == com.cyrivan.game.spirit.SpiritHyperform.Family.SANCTUARY).findFirst().orElseThrow();
        var forms = java.util.List.of(new com.cyrivan.game.spirit.SpiritHyperform(site.center(), site.scale(), site.seed(), site.family()));
        com.cyrivan.game.spirit.SpiritRecursiveInterior interior = forms.get(0).sanctuary().interior();
        // The soul flies at the middle of the interior's nearest entry, looking where it goes.
        com.cyrivan.game.spirit.SpiritMirrorPassage layout = new com.cyrivan.game.spirit.SpiritMirrorPassage();
        net.minecraft.world.entity.Entity soul = net.minecraft.client.Minecraft.getInstance().getCameraEntity();
        int nearest = 0;
        // Lays out the passage at the current game time, viewed from 0.1 blocks east of the
        // centre. The loop below resets and repeats this every tick because the game time changes.
        layout.move(site.center().add(0.1D, 0.0D, 0.0D), site.center(), forms, game.overworld.getGameTime());
        // Keeps the entry whose middle is closest to the soul's eyes, comparing squared distances.
        for (int e = 0; e < interior.entries(); e++) if (middle(layout, interior, e).distanceToSqr(soul.getEyePosition()) < middle(layout, interior, nearest).distanceToSqr(soul.getEyePosition())) nearest = e;
        game.run("hold key.forward");
        StringBuilder crossing = new StringBuilder();
        // At most 300 ticks, stopping once the server reports the player inside.
        for (int i = 0; i < 300 && !com.cyrivan.game.spirit.SpiritRefractionDomain.inside(game.player); i++) {
            layout.reset();
            layout.move(site.center().add(0.1D, 0.0D, 0.0D), site.center(), forms, game.overworld.getGameTime());
            net.minecraft.world.phys.Vec3 toward = middle(layout, interior, nearest).subtract(soul.getEyePosition());
            // yaw = atan2(-x, z), so +Z gives 0 and -X gives 90, and pitch is negative when the
            // target is above. Within 2 blocks the last heading is kept.
            if (toward.length() > 2.0D) game.run("look " + (float) Math.toDegrees(Math.atan2(-toward.x, toward.z)) + " " + (float) -Math.toDegrees(Math.atan2(toward.y, toward.horizontalDistance())));
            crossing.append(game.run("tick 1"));
        }
        game.run("release key.forward");
        assertTrue(crossing.toString().contains("client->server cyrivan:spirit_refraction_cross"), crossing.toString());
        assertTrue(com.cyrivan.game.spirit.SpiritRefractionDomain.inside(game.player));
        game.run("/cyrivan spirit leave");
        // Leaving the dream also takes the player out of the domain.
        assertFalse(com.cyrivan.game.spirit.SpiritRefractionDomain.inside(game.player));
    }

    /**
     * Returns the centroid of the three layout points at grid positions (u, u), (u + 1, u) and (u,
     * u + 1), with u = steps / 3. For example, 9 steps gives u = 3 and vertices (3, 3), (4, 3) and
     * (3, 4); the three points are summed and scaled by one third.
     */
    private static net.minecraft.world.phys.Vec3 middle(com.cyrivan.game.spirit.SpiritMirrorPassage layout, com.cyrivan.game.spirit.SpiritRecursiveInterior interior, int entry) {
        int steps = interior.steps(entry);
        int u = steps / 3;
        return layout.point(entry, com.cyrivan.game.spirit.SpiritRecursiveInterior.vertex(steps, u, u))
                .add(layout.point(entry, com.cyrivan.game.spirit.SpiritRecursiveInterior.vertex(steps, u + 1, u)))
                .add(layout.point(entry, com.cyrivan.game.spirit.SpiritRecursiveInterior.vertex(steps, u, u + 1))).scale(1.0D / 3.0D);
    }
}
