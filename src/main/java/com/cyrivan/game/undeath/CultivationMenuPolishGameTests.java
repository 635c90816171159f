/*
 * GameTests in the empty template check two behaviours. A prayer mat on stone must not hide the
 * stone's top face and must keep its support and collision. Opening the Undeath minion-storage
 * ability must leave one live servant and one dormant servant exactly as they were. The second
 * test builds its own fake player, saved alignment and dormant record. Its finally block undoes
 * each of these so nothing leaks into the shared world data used by later tests.
 */
package com.cyrivan.game.undeath;

import com.cyrivan.data.CyriVanSavedData;
import com.cyrivan.data.CyriVanWorldData;
import com.cyrivan.game.GodTuning;
import com.cyrivan.game.ability.GodAbility;
import com.cyrivan.game.alignment.GodType;
import com.cyrivan.registry.GodBlocks;
import com.mojang.authlib.GameProfile;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * PrefixGameTestTemplate(false) makes the "empty" template name resolve as written instead of
 * being prefixed with the class name.
 */
@GameTestHolder("cyrivan_menu_polish_test")
@PrefixGameTestTemplate(false)
public final class CultivationMenuPolishGameTests {
    private CultivationMenuPolishGameTests() {}

    @GameTest(template = "empty", timeoutTicks = 40)
    public static void prayerMatDoesNotCullTheSupportingBlockFace(GameTestHelper h) {
        BlockPos matPos = h.absolutePos(new BlockPos(4, 3, 4));
        BlockPos floor = matPos.below();
        ServerLevel level = h.getLevel();
        // Flag 3 on setBlock updates neighbours and sends the change to clients, so the face and
        // survival checks below see a normally placed stone and mat.
        level.setBlock(floor, Blocks.STONE.defaultBlockState(), 3);
        level.setBlock(matPos, GodBlocks.PRAYER_MAT.get().defaultBlockState(), 3);

        BlockState mat = level.getBlockState(matPos);
        h.assertTrue(!mat.canOcclude(), "Narrow prayer mat must not mask the entire floor face");
        // Asks whether the stone's UP face would still be drawn with the mat above it. A mat whose
        // shape occluded the full face would make this false.
        h.assertTrue(Block.shouldRenderFace(level.getBlockState(floor), level, floor, Direction.UP, matPos),
                "The supporting block's top must remain rendered");
        h.assertTrue(mat.canSurvive(level, matPos), "The floor must still support the mat");
        h.assertTrue(!mat.getCollisionShape(level, matPos).isEmpty(), "Carpet collision must remain");
        h.succeed();
    }

    @GameTest(template = "empty", timeoutTicks = 40)
    public static void storageAbilityOpensWithoutChangingActiveOrStoredServants(GameTestHelper h) {
        // A random UUID keeps this fake player apart from any other saved alignment. It is then
        // made an Undeath follower so the storage ability has an alignment to act on.
        FakePlayer player = new FakePlayer(h.getLevel(), new GameProfile(UUID.randomUUID(), "storage-menu"));
        CyriVanSavedData data = CyriVanSavedData.get(h.getLevel());
        data.setFollower(player.getUUID(), GodType.UNDEATH);
        CyriVanWorldData world = CyriVanWorldData.get(h.getLevel());
        Zombie active = EntityType.ZOMBIE.create(h.getLevel());
        Zombie stored = EntityType.ZOMBIE.create(h.getLevel());
        try {
            player.moveTo(h.absolutePos(new BlockPos(3, 3, 3)).getBottomCenter());
            // Both zombies are tagged as owned by the player, given minion stats, frozen with no
            // AI and placed three blocks along z, so neither moves during the test.
            for (Zombie mob : List.of(active, stored)) {
                mob.getPersistentData().putUUID(GodTuning.undeathMinionOwnerKey(), player.getUUID());
                GodUndeathLogic.initializeUndeathMinionStats(mob);
                mob.setNoAi(true);
                mob.moveTo(player.position().add(0, 0, 3));
            }
            // Only the active zombie is spawned and registered. The stored one exists only as the
            // dormant record built from its tag, and the assertion below expects that record's
            // entityId to equal the zombie's UUID.
            h.getLevel().addFreshEntity(active);
            UndeathMinionRegistry.observe(active);
            world.addDormantUndeathMinion(new CyriVanWorldData.DormantUndeathMinion(
                    player.getUUID(), h.getLevel().dimension(), GodUndeathLogic.createDormantUndeathMinionTag(stored), 0L, true));

            CyriVanSavedData.DivineAlignment alignment = data.getAlignment(player.getUUID()).orElseThrow();
            h.assertTrue(GodAbility.byId("release_minion") == GodAbility.MINION_STORAGE,
                    "Existing loadouts must resolve to Minion Storage with the old icon ID");
            // Opening three times in a row checks that repeated opens each return 1 and still
            // change nothing.
            for (int i = 0; i < 3; i++) {
                h.assertTrue(GodUndeathLogic.activateMinionStorageAbility(player, alignment) == 1, "Storage must open");
            }

            h.assertTrue(active.isAlive() && !active.isRemoved(), "Opening storage must not remove an active servant");
            List<CyriVanWorldData.DormantUndeathMinion> records = world.dormantUndeathMinionsFor(player.getUUID());
            h.assertTrue(records.size() == 1 && records.getFirst().entityId().equals(stored.getUUID()),
                    "Opening storage must not remove or summon stored servants");
            // A null from getEntity shows that the stored zombie's body was never spawned into the
            // level.
            h.assertTrue(h.getLevel().getEntity(stored.getUUID()) == null,
                    "Opening the menu must not instantiate stored bodies");
            h.succeed();
        } finally {
            UndeathMinionRegistry.forget(active);
            active.discard();
            stored.discard();
            world.replaceDormantUndeathMinions(player.getUUID(), List.of());
            data.clearGod(player.getUUID());
            player.discard();
        }
    }
}
