/*
 * Casts each life ability through UndeathAbilityTest.cast and checks its effect on a cow, the
 * caster and the HUD state, then tests two cases of Guardian Blessing aimed at a second joined
 * player named Grim. Each test starts with UndeathAbilityTest.scene and makes Dev a life god, and
 * the two Grim tests make Grim leave and call scene again in a finally block so the shared game
 * goes on without him.
 */
package com.cyrivan.ability;

import static com.cyrivan.ability.UndeathAbilityTest.cast;
import static com.cyrivan.ability.UndeathAbilityTest.find;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyrivan.TestGame;
import com.cyrivan.client.ui.CyriVanHudState;
import com.cyrivan.game.GodTuning;
import com.cyrivan.registry.GodItems;
import launcher.Game;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.animal.Cow;
import org.junit.jupiter.api.Test;

/** The life abilities, picked on the ability wheel and fired with the ability key. */
class LifeAbilityTest {
    @Test
    void lifeAbilitiesBlessHealAndPurify() {
        Game game = TestGame.get();
        UndeathAbilityTest.scene(game);
        game.run("/cyrivan life Dev");
        game.run("/summon minecraft:cow 3.5 0 0.5");
        Cow cow = find(game, Cow.class);
        // The cow is left at 2 health so the heal blessing's effect shows.
        cow.setHealth(2.0F);

        String out = cast(game, "Heal Blessing");
        assertTrue(cow.getHealth() > 2.0F && cow.hasEffect(MobEffects.REGENERATION), out);
        assertTrue(out.contains("server->client cyrivan:player_hud_state"), out);
        // get, not getOrDefault: the cooldown entry must exist, or unboxing the missing value
        // throws.
        assertTrue(CyriVanHudState.current().cooldowns().get("heal_blessing") > 0);

        cast(game, "Light Weapon");
        assertTrue(CyriVanHudState.current().activeDurations().getOrDefault("light_weapon", 0) > 0);
        cast(game, "Guardian Blessing");
        assertTrue(CyriVanHudState.current().activeDurations().getOrDefault("guardian_blessing", 0) > 0);
        cast(game, "Light Aura");
        assertTrue(CyriVanHudState.current().activeDurations().getOrDefault("life_aura", 0) > 0);

        // Two hundred ticks of poison give Purify something to remove.
        game.player.addEffect(new MobEffectInstance(MobEffects.POISON, 200));
        cast(game, "Purify");
        assertFalse(game.player.hasEffect(MobEffects.POISON));

        // The inventory is emptied so any essence counted below came from the forge.
        game.player.getInventory().clearContent();
        cast(game, "Forge Light Essence");
        assertTrue(game.player.getInventory().countItem(GodItems.LIFE_ESSENCE.get()) > 0);

        assertTrue(cast(game, "Light Beam").contains("Light Beam charging"));
        // After 60 ticks of charging the beam must have fired, shown by its visual payload.
        assertTrue(game.run("tick 60").contains("server->client cyrivan:light_beam_visual"));
        game.run("/cyrivan clear Dev");
    }

    @Test
    void guardianBlessingIsRejectedByAFollowerOfDeath() {
        Game game = TestGame.get();
        UndeathAbilityTest.scene(game);
        game.run("/cyrivan life Dev");
        game.run("join Grim");
        // Grim becomes a follower of Death and stands at 0.5 0 4.5; the pitch of 10 tilts the
        // caster's view slightly down toward him.
        game.run("/bestow Grim death");
        game.run("/tp Grim 0.5 0 4.5");
        game.player.setXRot(10.0F);
        try {
            String out = cast(game, "Guardian Blessing");
            assertTrue(out.contains("[action bar] A follower of Death cannot take this blessing."), out);
            assertFalse(CyriVanHudState.current().activeDurations().getOrDefault("guardian_blessing", 0) > 0);
            // The refused blessing sets no cooldown: the entry must be there and read 0.
            assertEquals(0, CyriVanHudState.current().cooldowns().get("guardian_blessing"));
        } finally {
            game.run("leave Grim");
            UndeathAbilityTest.scene(game);
        }
    }

    @Test
    void guardianBlessingOnAnOlderPlayerHoldsForARespawnedCaster() {
        Game game = TestGame.get();
        UndeathAbilityTest.scene(game);
        game.run("/cyrivan life Dev");
        game.run("join Grim");
        game.run("/cyrivan clear Grim");
        try {
            // Grim runs on, while the respawned caster's own tick count starts again.
            game.tick(GodTuning.lifeGuardianBlessingDurationTicks() + 80);
            game.run("/kill Dev");
            game.run("respawn");
            // The caster's spawn protection, which would turn its share away, wears off first.
            game.tick(70);
            // Yaw 0 and pitch 10 face the caster south and slightly down at Grim, four blocks
            // away.
            game.run("/tp Dev 0.5 0 0.5 0 10");
            game.run("/tp Grim 0.5 0 4.5");
            String out = cast(game, "Guardian Blessing");
            assertTrue(out.contains("[action bar] Guardian Blessing"), out);
            float health = game.player.getHealth();
            game.run("/effect give Grim minecraft:instant_damage");
            game.tick(1);
            // Instant damage on Grim must lower the caster's health, the share the blessing passes
            // on.
            assertTrue(game.player.getHealth() < health, "the caster took its share of the hurt");
        } finally {
            game.run("leave Grim");
            UndeathAbilityTest.scene(game);
        }
    }
}
