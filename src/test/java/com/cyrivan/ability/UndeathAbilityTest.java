/*
 * Drives a running game client through the undeath abilities the way a player would. It sends key,
 * scroll and click commands through Game.run and checks the text each call returns, such as
 * network packets, action-bar messages and the open screen, as well as server-side state. Each
 * test first resets the world with scene, or with a helper built on it, so its result doesn't
 * depend on what ran before. The static helpers pick, cast, scene and find are shared with
 * WaterAbilityTest, which imports them.
 */
package com.cyrivan.ability;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyrivan.TestGame;
import com.cyrivan.client.ui.CyriVanHudState;
import com.cyrivan.data.CyriVanSavedData;
import com.cyrivan.game.GodTuning;
import com.cyrivan.game.ability.GodAbility;
import com.cyrivan.game.spirit.SpiritCultivation;
import com.cyrivan.game.support.GodSupportLogic;
import com.cyrivan.game.undeath.GodUndeathLogic;
import com.cyrivan.registry.GodItems;
import com.cyrivan.game.undeath.UndeathCommandMode;
import com.cyrivan.game.undeath.UndeathSenseLogic;
import com.cyrivan.client.ui.undeath.UndeathPossessionClientState;
import com.cyrivan.client.ui.undeath.UndeathSenseClientState;
import com.mojang.blaze3d.platform.NativeImage;
import launcher.Game;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.entity.monster.Zombie;
import org.junit.jupiter.api.Test;

/** The undeath abilities, picked on the ability wheel and fired with the ability key. */
class UndeathAbilityTest {
    /** Holds the wheel key, scrolls to the named ability and lets go: the ability key now fires it. */
    static void pick(Game game, String name) {
        // Holding the wheel key opens the wheel; while it is held, the loop below reads the screen
        // dump to see which entry is shown.
        game.run("hold open_ability_wheel");
        // Stops once the dump has a line ending in "| " plus the name, and gives up after 20
        // scrolls so an unknown name can't hang the test; the release then keeps whatever entry is
        // current.
        for (int i = 0; i < 20 && !game.run("screen").contains("| " + name + "\n"); i++) {
            game.run("scroll -1");
        }
        game.run("release open_ability_wheel");
    }

    /** Picks the ability on the wheel and presses the ability key. */
    static String cast(Game game, String name) {
        pick(game, name);
        // Returns the transcript of the press, so callers can assert on the packets and action-bar
        // text the cast caused.
        return game.run("press activate_ability");
    }

    /** A clean scene: no faith, no cooldowns, no other entities, flat ground around the origin. */
    static void scene(Game game) {
        // An open screen would take the key presses that later helpers send, so any screen is
        // closed first.
        net.minecraft.client.Minecraft.getInstance().setScreen(null);
        // Removes the player's faith; each test then grants the faith it needs.
        game.run("/cyrivan clear Dev");
        // Cooldowns are cleared directly in server logic by the player's UUID, so the first cast
        // of a test is never refused as on cooldown.
        GodSupportLogic.clearAbilityCooldowns(game.player.getUUID());
        // Kills everything but players, so find returns only entities this test spawns.
        game.run("/kill @e[type=!player]");
        // An empty inventory lets the essence tests count forged items from zero.
        game.player.getInventory().clearContent();
        // The box is x -4 to 4, y -5 to 4 and z -4 to 8, which is 9 × 10 × 13 = 1170 positions.
        // The layer at y -1 becomes grass and the rest becomes air, giving a floor for a player at
        // y 0 and open space ahead along +z.
        for (BlockPos pos : BlockPos.betweenClosed(-4, -5, -4, 4, 4, 8)) {
            String block = pos.getY() == -1 ? "minecraft:grass_block" : "minecraft:air";
            // Only blocks that differ are set, so rebuilding a scene that is already in place
            // sends few commands.
            if (!game.overworld.getBlockState(pos).is(BuiltInRegistries.BLOCK.get(ResourceLocation.parse(block)))) {
                game.run("/setblock " + pos.getX() + " " + pos.getY() + " " + pos.getZ() + " " + block);
            }
        }
        // Stands the player on the centre of the origin block, in line with targets placed at x
        // 0.5.
        game.run("/tp Dev 0.5 0 0.5");
        // Yaw 0 faces south (+z), toward the targets at z 4.5, and pitch 0 looks level.
        game.player.setYRot(0.0F);
        game.player.setXRot(0.0F);
    }

    /** A Death god in a clean scene, facing a zombie that stands still on a block four blocks ahead. */
    static Zombie deathGodFacingAZombie(Game game) {
        scene(game);
        // /cyrivan death makes the player the Death god; the follower helper below uses /bestow
        // instead.
        game.run("/cyrivan death Dev");
        // Gives the zombie a block to stand on, so it is raised into the level gaze of the player.
        game.run("/setblock 0 0 4 minecraft:stone");
        game.run("/summon minecraft:zombie 0.5 1 4.5");
        Zombie zombie = find(game, Zombie.class);
        // Without AI the zombie stays in the aim line until the cast lands.
        zombie.setNoAi(true);
        return zombie;
    }

    /**
     * Returns the first live entity of the given type in the overworld, or null if there is none.
     * Dead entities are skipped so one killed earlier never matches, and with several matches the
     * iteration order of getAllEntities decides which is returned.
     */
    static <T extends Entity> T find(Game game, Class<T> type) {
        for (Entity entity : game.overworld.getAllEntities()) {
            if (type.isInstance(entity) && entity.isAlive()) {
                return type.cast(entity);
            }
        }
        return null;
    }

    /** The colour the last frame gave the glowing outlines. */
    static int outlineColor() {
        try {
            // The outline buffer source holds the team colour that the last frame used for glowing
            // outlines.
            Object outline = Minecraft.getInstance().renderBuffers().outlineBufferSource();
            int color = 0;
            for (String channel : new String[] {"teamR", "teamG", "teamB"}) {
                java.lang.reflect.Field field = outline.getClass().getDeclaredField(channel);
                field.setAccessible(true);
                // Packs the three private channel fields as 0xRRGGBB; for example, 255, 128 and 0
                // shift into 0xFF8000.
                color = color << 8 | field.getInt(outline);
            }
            return color;
        } catch (ReflectiveOperationException e) {
            // A missing field becomes a test failure instead of a checked exception.
            throw new AssertionError(e);
        }
    }

    @Test
    void undeathAbilitiesActOnTheWorld() {
        Game game = TestGame.get();
        Zombie zombie = deathGodFacingAZombie(game);

        // Raise Undead is cast at the zombie ahead; it must leave the zombie slowed and glowing,
        // and the packets show a round trip from the key to the HUD.
        String out = cast(game, "Raise Undead");
        assertTrue(zombie.hasEffect(MobEffects.MOVEMENT_SLOWDOWN) && zombie.hasEffect(MobEffects.GLOWING), out);
        assertTrue(out.contains("client->server cyrivan:activate_ability") && out.contains("server->client cyrivan:player_hud_state"), out);
        // The HUD keys this ability's cooldown as deaths_grip, not by its wheel name.
        assertTrue(CyriVanHudState.current().cooldowns().get("deaths_grip") > 0);

        cast(game, "Death's Heart");
        assertTrue(CyriVanHudState.current().hasUndeathsHeart());

        // Gives the player one stored skeleton, which Recall Minions then brings into the world.
        game.run("/cyrivan summons Dev give minecraft:skeleton");
        assertTrue(cast(game, "Recall Minions").contains("Recalled 1 minions."));
        Skeleton minion = find(game, Skeleton.class);
        assertNotNull(minion);
        // Sets SIEGE directly, so that choosing Assault on the command screen is a real change of
        // mode.
        GodUndeathLogic.setUndeathCommandMode(minion, UndeathCommandMode.SIEGE);
        cast(game, "Undead Command");
        assertTrue(game.run("click Assault").contains("[action bar] Command: Assault"));
        // One tick lets the command reach the minion before its mode is read.
        game.tick(1);
        assertEquals(UndeathCommandMode.ASSAULT, GodUndeathLogic.getUndeathCommandMode(minion));
        assertTrue(cast(game, "Store Minions").contains("Stored 1 minions."));
        // Storing takes the minion out of the world, so the entity found earlier must now be
        // removed.
        assertTrue(minion.isRemoved());

        assertTrue(cast(game, "Minion Storage").contains("server->client cyrivan:undeath_minion_roster"));
        assertTrue(game.run("screen").contains("[screen] UndeathMinionRosterScreen"));
        // The roster screen stays open after the cast and would take the next wheel keys, so it is
        // closed.
        net.minecraft.client.Minecraft.getInstance().setScreen(null);
        cast(game, "Forge Death Essence");
        assertTrue(game.player.getInventory().countItem(GodItems.UNDEATH_ESSENCE.get()) > 0);
        // Leaves the player without faith for the next test.
        game.run("/cyrivan clear Dev");
    }

    @Test
    void aGripCastAfterTheGodRespawnsKeepsItsMark() {
        Game game = TestGame.get();
        Zombie zombie = deathGodFacingAZombie(game);
        // The server and the zombie run on, while the respawned god's own tick count starts again.
        game.tick(GodTuning.undeathsGripDurationTicks() + 40);
        // Killing and respawning gives a new player entity, while the zombie and the server clock
        // keep running.
        game.run("/kill Dev");
        game.run("respawn");
        // The teleport's rotation of 0 0 aims the respawned player at the zombie again.
        game.run("/tp Dev 0.5 0 0.5 0 0");
        assertTrue(cast(game, "Raise Undead").contains("server->client cyrivan:player_hud_state"));
        game.tick(20);
        // The mark must still be owned 20 ticks after the cast, on a server clock already past a
        // full grip duration plus 40 ticks.
        assertTrue(GodUndeathLogic.hasOwnedGripMark(game.player, zombie.getUUID()), "the grip mark outlives its first ticks");
    }

    @Test
    void backInTheBodyTheSensedMinionIsOutlinedInItsSenseColour() {
        Game game = TestGame.get();
        scene(game);
        game.run("/cyrivan death Dev");
        game.run("/cyrivan summons Dev give minecraft:skeleton");
        cast(game, "Recall Minions");
        Skeleton minion = find(game, Skeleton.class);
        minion.setNoAi(true);
        // Places the frozen minion four blocks ahead, in the player's view.
        minion.setPos(0.5D, 0.0D, 4.5D);
        cast(game, "Sense Minions");
        // Pressing sneak here is what leaves the sense view for the player's own body before the
        // outline is read.
        game.run("press key.sneak");
        // The minion is looked up by id in the client level, because the sense outline colour is
        // read from the client-side entity.
        Integer sense = UndeathSenseClientState.outline(Minecraft.getInstance().level.getEntity(minion.getId()));
        assertNotNull(sense);
        // The colour the renderer last used for outlines must equal the sense colour of this
        // minion.
        assertEquals(sense, outlineColor());
        scene(game);
    }

    @Test
    void zombieAndSkeletonMinionsOnAssaultStrikeTheirTarget() {
        Game game = TestGame.get();
        // Runs the same check for each minion type; the type is passed as the message so a failure
        // shows which one missed.
        for (String type : new String[] {"zombie", "skeleton"}) {
            scene(game);
            game.run("/cyrivan death Dev");
            game.run("/cyrivan summons Dev give minecraft:" + type);
            cast(game, "Recall Minions");
            // Mob finds the one minion, because scene killed every other non-player entity.
            Mob minion = find(game, Mob.class);
            cast(game, "Undead Command");
            game.run("click Assault");
            // The pig stands just beyond the zombie spot used elsewhere, in the direction the
            // player faces.
            game.run("/summon minecraft:pig 0.5 0 5.5");
            Pig pig = find(game, Pig.class);
            // 60 ticks, three seconds at 20 ticks per second, give the minion time to reach and
            // strike the pig.
            game.tick(60);
            // The pig's last attacker must be this minion and not the player.
            assertEquals(minion, pig.getLastHurtByMob(), type);
        }
        scene(game);
    }

    /** A follower of death with the given faith and spirit realm, standing at the origin. */
    static CyriVanSavedData follower(Game game, int faith, int realm) {
        // scene also clears cooldowns and any earlier faith before the follower is made.
        scene(game);
        game.run("/bestow Dev death");
        // Realm is set for the faith just bestowed, so /bestow has to run first.
        SpiritCultivation.setLevelForCurrentFaith(game.player, realm);
        CyriVanSavedData data = CyriVanSavedData.get(game.overworld);
        // Faith is written straight into the world's saved data rather than earned.
        data.setFaith(game.player.getUUID(), faith);
        // One tick lets the new faith and realm take effect before any cast.
        game.run("tick 1");
        return data;
    }

    @Test
    void followersLightMapShowsTheDarkAsLight() {
        Game game = TestGame.get();
        follower(game, 100, 10);
        // The light map is 16 × 16, indexed by block light and sky light levels from 0 to 15.
        NativeImage light = Minecraft.getInstance().gameRenderer.lightTexture().pixels();
        // Death's vision inverts the light map: no light reads bright, full light dark.
        assertTrue((light.getPixelRGBA(0, 0) & 0xFF) > 200 && (light.getPixelRGBA(15, 15) & 0xFF) < 50,
                Integer.toHexString(light.getPixelRGBA(0, 0)) + " " + Integer.toHexString(light.getPixelRGBA(15, 15)));
        game.run("/cyrivan clear Dev");
    }

    @Test
    void followerPaysFaithAndWaitsOutTheCooldown() {
        Game game = TestGame.get();
        CyriVanSavedData data = follower(game, 100, 10);
        // The cost is read from the configuration, so the test follows any retuning.
        int cost = GodAbility.UNDEATHS_HEART.configuredFollowerFaithCost();
        cast(game, "Death's Heart");
        int paid = data.getFaith(game.player.getUUID());
        // Faith may regrow a little after paying, so up to four points above 100 minus the cost
        // are allowed; with a cost of 30, any value from 70 to 74 passes.
        assertTrue(paid >= 100 - cost && paid < 100 - cost + 5, "faith " + paid);
        assertEquals(paid, CyriVanHudState.current().faith());
        assertTrue(CyriVanHudState.current().hasUndeathsHeart());

        // Presses again without picking, because the wheel keeps Death's Heart selected.
        String again = game.run("press activate_ability");
        assertTrue(again.contains("[action bar] On cooldown: "), again);
        // No second payment: faith may only have grown since the first cast.
        assertTrue(data.getFaith(game.player.getUUID()) >= paid);
        game.run("/cyrivan clear Dev");
    }

    @Test
    void refusedWithoutFaithOrRealm() {
        Game game = TestGame.get();
        CyriVanSavedData data = follower(game, 5, 10);
        String low = cast(game, "Death's Heart");
        // The refusal names the configured cost; a faith of 5 is below it.
        assertTrue(low.contains("[action bar] Not enough faith: this needs " + GodAbility.UNDEATHS_HEART.configuredFollowerFaithCost()), low);
        assertFalse(CyriVanHudState.current().hasUndeathsHeart());
        assertTrue(data.getFaith(game.player.getUUID()) >= 5);
        // A refused cast starts no cooldown.
        assertEquals(0, CyriVanHudState.current().cooldowns().get("deaths_heart"));

        // follower reruns scene, so this part starts from full faith with realm 0 and no
        // cooldowns.
        follower(game, 100, 0);
        String locked = cast(game, "Death's Heart");
        assertTrue(locked.contains("Locked until spirit realm"), locked);
        assertTrue(data.getFaith(game.player.getUUID()) >= 100);

        game.run("/cyrivan clear Dev");
        // With no faith, the client refuses on its own and sends no activate_ability packet.
        String none = game.run("press activate_ability");
        assertTrue(none.contains("[action bar] You have no faith, so no abilities."), none);
        assertFalse(none.contains("client->server cyrivan:activate_ability"), none);
    }

    @Test
    void minionInSightIsMendedPossessedAndSensed() {
        Game game = TestGame.get();
        scene(game);
        game.run("/cyrivan death Dev");
        game.run("/cyrivan summons Dev give minecraft:skeleton");
        cast(game, "Recall Minions");
        Skeleton minion = find(game, Skeleton.class);
        game.run("/setblock 0 0 4 minecraft:stone");
        // Moves the minion onto the stone ahead and hurts it down to 5 health, so a heal is
        // measurable.
        minion.setPos(0.5D, 1.0D, 4.5D);
        minion.setHealth(5.0F);
        game.run("tick 1");

        pick(game, "Undead Mend");
        // Mend is fired with a longer press (the 30 given with it); the beam packet and health
        // above 5 show it healed the minion.
        String held = game.run("press activate_ability 30");
        assertTrue(held.contains("server->client cyrivan:undead_mend_beam"), held);
        assertTrue(minion.getHealth() > 5.0F, held);

        pick(game, "Undead Possession");
        // Freezes the minion and puts it back in sight, since after the mend it may have moved.
        minion.setNoAi(true);
        minion.setDeltaMovement(0.0D, 0.0D, 0.0D);
        minion.setPos(0.5D, 1.0D, 4.5D);
        String possessed = game.run("press activate_ability");
        assertTrue(GodUndeathLogic.hasActivePossession(game.player), possessed);
        assertTrue(UndeathPossessionClientState.active());
        // A second press ends the possession.
        game.run("press activate_ability");
        assertFalse(GodUndeathLogic.hasActivePossession(game.player));

        String sensed = cast(game, "Sense Minions");
        assertTrue(sensed.contains("[action bar] You sense 1 minions."), sensed);
        // The sense lasts a while; remaining must be above zero for the next press to act from the
        // sense view.
        assertTrue(UndeathSenseLogic.remaining(game.player) > 0);
        // From the sense view the camera is on the minion; possessing it from there.
        game.run("press activate_ability");
        assertEquals(minion.getId(), net.minecraft.client.Minecraft.getInstance().getCameraEntity().getId());
        pick(game, "Undead Possession");
        // Waits 20 ticks before the possession is fired from the sense view.
        game.run("tick 20");
        String fromSense = game.run("press activate_ability");
        assertTrue(GodUndeathLogic.hasActivePossession(game.player), fromSense);
        // Ends this possession before scene resets the world.
        game.run("press activate_ability");
        scene(game);
    }
}
