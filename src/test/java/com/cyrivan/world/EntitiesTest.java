package com.cyrivan.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyrivan.TestGame;
import com.cyrivan.registry.GodEffects;
import com.cyrivan.registry.GodEntities;
import com.cyrivan.world.entity.fungal.TorchBreakerEntity;
import com.cyrivan.world.entity.undeath.DeathSoulGuardianEntity;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import launcher.Game;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** Job 34: the mod's entities spawn, tick and act. */
class EntitiesTest {
    @Test
    void summonedEntitiesTickAndOwnerlessOnesLeave() {
        Game game = TestGame.get();
        String[] ids = {"fungal_crawler", "torch_breaker", "flora_wisp", "terra_bloomling", "death_soul_guardian", "wind_guardian", "spatial_rift"};
        Map<String, Entity> spawned = new LinkedHashMap<>();
        for (int i = 0; i < ids.length; i++) {
            assertTrue(game.run("/summon cyrivan:" + ids[i] + " " + (-20 + 3 * i) + " 0 20").contains("Summoned"), ids[i]);
            List<Entity> found = game.overworld.getEntities((Entity) null, new AABB(-21 + 3 * i, -1, 19, -19 + 3 * i, 3, 21), e -> true);
            assertEquals(1, found.size(), ids[i]);
            spawned.put(ids[i], found.get(0));
        }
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
        spawned.values().forEach(Entity::discard);
    }

    @Test
    void torchBreakersRefuseInfectionAndSoulGuardiansKeepTheirSoul() {
        Game game = TestGame.get();
        TorchBreakerEntity breaker = GodEntities.TORCH_BREAKER.get().create(game.overworld);
        assertFalse(breaker.addEffect(new MobEffectInstance(GodEffects.FUNGAL_INFECTION, 100)));
        assertTrue(breaker.addEffect(new MobEffectInstance(GodEffects.FUNGAL_IMMUNITY, 100)));

        DeathSoulGuardianEntity guardian = GodEntities.DEATH_SOUL_GUARDIAN.get().create(game.overworld);
        CompoundTag saved = new CompoundTag();
        guardian.addAdditionalSaveData(saved);
        DeathSoulGuardianEntity loaded = GodEntities.DEATH_SOUL_GUARDIAN.get().create(game.overworld);
        loaded.readAdditionalSaveData(saved);
        CompoundTag again = new CompoundTag();
        loaded.addAdditionalSaveData(again);
        assertEquals(saved.getString("SoulType"), again.getString("SoulType"));
    }
}
