/*
 * Exercises the mod's entities in the running test game. Summoned creatures either keep ticking or
 * remove themselves. A water god's leviathan parts switch between resting and hittable with the
 * form. Two creature types keep their rules on effects and on saved data. Entities are found by
 * searching a small box around where they were placed, and are discarded at the end.
 */
package com.cyrivan.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyrivan.TestGame;
import com.cyrivan.data.CyriVanSavedData;
import com.cyrivan.game.water.form.LeviathanMultipartPlayer;
import com.cyrivan.game.water.form.WaterFormLogic;
import com.cyrivan.registry.GodEffects;
import com.cyrivan.registry.GodEntities;
import com.cyrivan.world.entity.fungal.TorchBreakerEntity;
import com.cyrivan.world.entity.undeath.DeathSoulGuardianEntity;
import com.cyrivan.world.entity.water.LeviathanPlayerPart;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import launcher.Game;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** The mod's entities spawn, tick and act. */
class EntitiesTest {
    @Test
    void summonedEntitiesTickAndOwnerlessOnesLeave() {
        Game game = TestGame.get();
        String[] ids = {"fungal_crawler", "torch_breaker", "flora_wisp", "terra_bloomling", "death_soul_guardian", "wind_guardian", "spatial_rift"};
        Map<String, Entity> spawned = new LinkedHashMap<>();
        for (int i = 0; i < ids.length; i++) {
            // Each id is summoned 3 blocks further along x, starting at -20. The box searches one
            // block either side, so it finds only the entity just summoned. For example, i = 2
            // summons at x -14 and searches -15 to -13.
            assertTrue(game.run("/summon cyrivan:" + ids[i] + " " + (-20 + 3 * i) + " 0 20").contains("Summoned"), ids[i]);
            // A null exclusion entity and an always-true filter take every entity in the box.
            List<Entity> found = game.overworld.getEntities((Entity) null, new AABB(-21 + 3 * i, -1, 19, -19 + 3 * i, 3, 21), e -> true);
            assertEquals(1, found.size(), ids[i]);
            spawned.put(ids[i], found.get(0));
        }
        // The crawler's start is saved before ticking, so its movement can be checked afterwards.
        Vec3 crawlerStart = spawned.get("fungal_crawler").position();
        game.tick(40);
        // A wisp with no purpose and a rift the End logic does not own remove themselves.
        assertTrue(spawned.get("flora_wisp").isRemoved());
        assertTrue(spawned.get("spatial_rift").isRemoved());
        for (String id : List.of("fungal_crawler", "torch_breaker", "terra_bloomling", "death_soul_guardian", "wind_guardian")) {
            assertTrue(spawned.get(id).isAlive(), id);
        }
        // The crawler's aiStep drives it about on its own.
        assertFalse(crawlerStart.equals(spawned.get("fungal_crawler").position()));
        // Discards every summoned entity, including those that already removed themselves.
        spawned.values().forEach(Entity::discard);
    }

    @Test
    void aLeviathanGodsPartsTakeShapeCarryHitsToItAndRestWhenTheFormEnds() {
        Game game = TestGame.get();
        game.run("join Levi");
        game.run("/cyrivan water Levi");
        game.run("/tp Levi 30 0 -10");
        ServerPlayer levi = game.server.getPlayerList().getPlayerByName("Levi");
        // The player's parts are cast to the mod's part array, so a water god is expected to carry
        // leviathan parts.
        LeviathanPlayerPart[] parts = (LeviathanPlayerPart[]) levi.getParts();
        assertTrue(parts.length > 0);
        // Before the leviathan form is selected, the parts cannot be targeted.
        assertFalse(parts[0].isPickable());
        // The form is selected through the overworld's saved data, keyed by the player's UUID.
        WaterFormLogic.setLeviathanSelected(CyriVanSavedData.get(game.overworld), levi.getUUID(), true);
        game.tick(60); // past the spawn protection
        // The player is cast to LeviathanMultipartPlayer to read its pose. A non-null pose shows
        // the form is active.
        assertNotNull(((LeviathanMultipartPlayer) levi).cyrivan$leviathanPose());
        // Out of water the body is dry and small, but its parts are laid out along it and can be hit.
        assertTrue(parts[0].isPickable());
        // The first and last parts lie more than a block apart, so they are spread along the body
        // rather than stacked on the player.
        assertTrue(parts[0].position().distanceTo(parts[parts.length - 1].position()) > 1.0);
        float before = levi.getHealth();
        // Hurting the last part returns true and lowers the player's health, so damage passes from
        // part to owner.
        assertTrue(parts[parts.length - 1].hurt(game.overworld.damageSources().generic(), 2.0F));
        assertTrue(levi.getHealth() < before);
        WaterFormLogic.setLeviathanSelected(CyriVanSavedData.get(game.overworld), levi.getUUID(), false);
        // Two ticks let the end of the form reach the parts.
        game.tick(2);
        assertFalse(parts[0].isPickable());
        // Once resting, a part takes no hit at all.
        assertFalse(parts[0].hurt(game.overworld.damageSources().generic(), 2.0F));
        game.run("leave Levi");
    }

    @Test
    void torchBreakersRefuseInfectionAndSoulGuardiansKeepTheirSoul() {
        Game game = TestGame.get();
        // The entity is created but never added to the level, since the effect and save-data
        // checks need no ticks.
        TorchBreakerEntity breaker = GodEntities.TORCH_BREAKER.get().create(game.overworld);
        // The torch breaker refuses infection yet accepts immunity, so only the infection effect
        // is blocked.
        assertFalse(breaker.addEffect(new MobEffectInstance(GodEffects.FUNGAL_INFECTION, 100)));
        assertTrue(breaker.addEffect(new MobEffectInstance(GodEffects.FUNGAL_IMMUNITY, 100)));

        DeathSoulGuardianEntity guardian = GodEntities.DEATH_SOUL_GUARDIAN.get().create(game.overworld);
        CompoundTag saved = new CompoundTag();
        // The guardian is saved, loaded into a fresh guardian and saved again. Equal SoulType
        // strings show the soul survives the round trip.
        guardian.addAdditionalSaveData(saved);
        DeathSoulGuardianEntity loaded = GodEntities.DEATH_SOUL_GUARDIAN.get().create(game.overworld);
        loaded.readAdditionalSaveData(saved);
        CompoundTag again = new CompoundTag();
        loaded.addAdditionalSaveData(again);
        assertEquals(saved.getString("SoulType"), again.getString("SoulType"));
    }
}
