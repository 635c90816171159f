/*
 * Game test simulating a respawn: two FakePlayers share one profile and entity id, with the
 * original aged 24000 ticks and the replacement 0. Each spit attempt is judged by counting
 * LlamaSpit entities in a box around the players, so the count rises by one only when a spit
 * launches. The finally block clears both players' transient state and discards the spits and
 * players even when an assertion throws.
 */
package com.cyrivan.gametest;

import com.cyrivan.data.CyriVanSavedData;
import com.cyrivan.game.alignment.GodType;
import com.cyrivan.game.plant.BloomlingFormLogic;
import com.cyrivan.registry.GodItems;
import com.mojang.authlib.GameProfile;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.LlamaSpit;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/** Checks that a respawned Bloomling can spit at once while keeping its cooldown and empty-hand rule. */
@GameTestHolder("cyrivan")
@PrefixGameTestTemplate(false)
public final class BloomlingSpitGameTests {
    private BloomlingSpitGameTests() {
    }

    @GameTest(template = "test/torch_breaker_empty", timeoutTicks = 60, batch = "bloomling_spit_respawn")
    public static void respawnedBloomlingSpitsWithoutWaitingForItsPreviousAge(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // A fresh UUID per run keeps this player's saved follower data apart from other runs.
        UUID playerId = UUID.randomUUID();
        GameProfile profile = new GameProfile(playerId, "bulb-spit");
        FakePlayer original = new FakePlayer(level, profile);
        FakePlayer respawned = new FakePlayer(level, profile);
        // Reusing the numeric id sets up the case where state matched by entity id would still
        // point at the replacement.
        respawned.setId(original.getId());

        CyriVanSavedData data = CyriVanSavedData.get(level);
        BlockPos pos = helper.absolutePos(new BlockPos(8, 5, 8));
        // One block grown by four on every side gives a 9x9x9 counting box.
        AABB spawnArea = new AABB(pos).inflate(4.0D);
        try {
            data.setFollower(playerId, GodType.PLANT);
            data.setSelectedPlantHeartCore(playerId,
                    BuiltInRegistries.ITEM.getKey(GodItems.TERRA_BLOOMLING_SEED.get()).toString());
            original.moveTo(pos.getX() + 0.5D, pos.getY(), pos.getZ() + 0.5D, 0.0F, 0.0F);
            respawned.moveTo(original.position());
            // The replacement is far younger than the original, so a cooldown measured from the
            // old age would delay its first spit.
            original.tickCount = 24_000;
            respawned.tickCount = 0;
            original.refreshDimensions();
            respawned.refreshDimensions();

            BloomlingFormLogic.spit(original);
            helper.assertTrue(level.getEntitiesOfClass(LlamaSpit.class, spawnArea).size() == 1,
                    "Live Bloomling must spit before death");
            // Called again at once, so the count must stay at one.
            BloomlingFormLogic.spit(original);
            helper.assertTrue(level.getEntitiesOfClass(LlamaSpit.class, spawnArea).size() == 1,
                    "Repeated input must respect the normal spit cooldown");

            original.setHealth(0.0F);
            // Mirrors a respawn by resetting the replacement's transient state before it spits.
            BloomlingFormLogic.clearTransientState(respawned);
            BloomlingFormLogic.spit(respawned);

            List<LlamaSpit> spits = level.getEntitiesOfClass(LlamaSpit.class, spawnArea);
            // Two is the pre-death spit plus the replacement's first.
            helper.assertTrue(spits.size() == 2, "Replacement player must spit immediately despite reset age and reused ID");
            // The 0.36 tolerance ties the projectile to the new player's eye position, not the
            // dead player's.
            helper.assertTrue(spits.stream().anyMatch(spit -> spit.getOwner() == respawned
                            && spit.position().distanceTo(respawned.getEyePosition()) < 0.36D),
                    "Post-respawn projectile must belong to the new player and launch at its eye position");
            BloomlingFormLogic.spit(respawned);
            helper.assertTrue(level.getEntitiesOfClass(LlamaSpit.class, spawnArea).size() == 2,
                    "Respawning must not disable the normal cooldown");

            // Clearing state again removes the cooldown as a cause, so only the stick in the main
            // hand can stop this spit.
            BloomlingFormLogic.clearTransientState(respawned);
            respawned.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.STICK));
            BloomlingFormLogic.spit(respawned);
            helper.assertTrue(level.getEntitiesOfClass(LlamaSpit.class, spawnArea).size() == 2,
                    "Respawning must not bypass the empty-hand requirement");
        } finally {
            BloomlingFormLogic.clearTransientState(original);
            BloomlingFormLogic.clearTransientState(respawned);
            level.getEntitiesOfClass(LlamaSpit.class, spawnArea).forEach(Entity::discard);
            original.discard();
            respawned.discard();
        }
        helper.succeed();
    }
}
