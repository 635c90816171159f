/*
 * A game test that drives a standalone PersistentEntitySectionManager backed by an in-memory chunk
 * storage. It checks that unloading a chunk moves a living owned servant into dormant storage
 * instead of the chunk, while a wild mob beside it is written to the chunk as usual. ChunkStorage
 * records what the manager writes; the manager is set to ticking, entities are added, an autosave
 * runs, and the chunk is then hidden and ticked to force the unload. Recall must then bring back
 * the same UUID with its health, helmet and XP multiplier. The finally block removes every record
 * and entity the test created.
 */
package com.cyrivan.game.undeath;

import com.cyrivan.data.CyriVanSavedData;
import com.cyrivan.data.CyriVanWorldData;
import com.cyrivan.game.GodTuning;
import com.cyrivan.game.alignment.GodType;
import com.mojang.authlib.GameProfile;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.entity.ChunkEntities;
import net.minecraft.world.level.entity.EntityPersistentStorage;
import net.minecraft.world.level.entity.LevelCallback;
import net.minecraft.world.level.entity.PersistentEntitySectionManager;
import net.minecraft.world.level.entity.Visibility;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("cyrivan_undeath_rewards_test")
@PrefixGameTestTemplate(false)
public final class UndeathChunkStorageGameTests {
    private UndeathChunkStorageGameTests() {}

    /** Keeps the last chunk handed over by the manager instead of writing it anywhere. */
    private static final class ChunkStorage implements EntityPersistentStorage<Entity> {
        /**
         * Each storeEntities call overwrites this field, so assertions only see the latest write;
         * it stays null until the first one.
         */
        ChunkEntities<Entity> saved;

        @Override
        public CompletableFuture<ChunkEntities<Entity>> loadEntities(final ChunkPos pos) {
            // An already completed empty chunk means the manager's load finishes without waiting
            // and starts with no entities from storage.
            return CompletableFuture.completedFuture(new ChunkEntities<>(pos, List.of()));
        }

        @Override
        public void storeEntities(final ChunkEntities<Entity> chunk) {
            saved = chunk;
        }

        @Override
        public void flush(final boolean sync) {}
    }

    @GameTest(template = "empty", batch = "servant_chunk_storage")
    public static void nativeChunkUnloadStoresTheLivingServantExactlyOnce(final GameTestHelper helper) {
        final ServerLevel level = helper.getLevel();
        final FakePlayer player = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "chunk-storage"));
        player.moveTo(helper.absolutePos(new BlockPos(5, 4, 5)).getBottomCenter());
        final CyriVanSavedData data = CyriVanSavedData.get(level);
        final CyriVanWorldData world = CyriVanWorldData.get(level);
        data.setFollower(player.getUUID(), GodType.UNDEATH);

        final Zombie servant = EntityType.ZOMBIE.create(level);
        // Both zombies stand at the player's position, so they fall in the same chunk; only the
        // servant gets the owner key.
        final Zombie wild = EntityType.ZOMBIE.create(level);
        final UUID id = servant.getUUID();
        servant.moveTo(player.position());
        wild.moveTo(player.position());
        servant.getPersistentData().putUUID(GodTuning.undeathMinionOwnerKey(), player.getUUID());
        servant.getPersistentData().putDouble(GodTuning.undeathMinionExperienceMultiplierKey(), 2.5D);
        GodUndeathLogic.initializeUndeathMinionStats(servant);
        // The helmet and the health of 7 differ from a fresh zombie's, so the recall assertions
        // can tell whether state was preserved.
        servant.setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.DIAMOND_HELMET));
        servant.setHealth(7.0F);

        final ChunkPos chunk = new ChunkPos(servant.blockPosition());
        final ChunkStorage storage = new ChunkStorage();
        // The callbacks ignore every notification, and this manager is separate from the level's
        // own, so neither zombie is found by level.getEntity until recall spawns the servant.
        final PersistentEntitySectionManager<Entity> manager = new PersistentEntitySectionManager<>(
                Entity.class,
                new LevelCallback<>() {
                    @Override public void onCreated(final Entity entity) {}
                    @Override public void onDestroyed(final Entity entity) {}
                    @Override public void onTickingStart(final Entity entity) {}
                    @Override public void onTickingEnd(final Entity entity) {}
                    @Override public void onTrackingStart(final Entity entity) {}
                    @Override public void onTrackingEnd(final Entity entity) {}
                    @Override public void onSectionChange(final Entity entity) {}
                },
                storage);
        try {
            // Marking the chunk ticking and ticking once lets the manager finish the pending load
            // before entities are added.
            manager.updateChunkStatus(chunk, Visibility.TICKING);
            manager.tick();
            helper.assertTrue(manager.addNewEntity(servant) && manager.addNewEntity(wild),
                    "Both bodies must join the native manager");

            // An autosave must write both bodies (a count of 2) and leave the dormant list empty,
            // showing that storage happens on unload and not on every save.
            manager.autoSave();
            helper.assertTrue(storage.saved.getEntities().count() == 2L
                            && world.dormantUndeathMinionsFor(player.getUUID()).isEmpty(),
                    "Ordinary autosave must save both bodies without storing the servant");

            // Hiding the chunk and ticking unloads its entities through the manager.
            manager.updateChunkStatus(chunk, Visibility.HIDDEN);
            manager.tick();

            final List<CyriVanWorldData.DormantUndeathMinion> records =
                    world.dormantUndeathMinionsFor(player.getUUID());
            // A reviveAtTick of 0 and manuallyStored true distinguish an unloaded living servant
            // from a dead one waiting on a timer; the record keeps the original UUID.
            helper.assertTrue(servant.getRemovalReason() == Entity.RemovalReason.UNLOADED_TO_CHUNK
                            && records.size() == 1 && id.equals(records.getFirst().entityId())
                            && records.getFirst().reviveAtTick() == 0L && records.getFirst().manuallyStored(),
                    "A living servant must move into storage without a death timer or a new UUID");
            // The chunk write must hold the wild zombie only, so the servant is never saved twice.
            helper.assertTrue(storage.saved.getEntities().toList().equals(List.of(wild)),
                    "Only the wild mob should be written to the chunk");
            final CyriVanSavedData.DivineAlignment alignment = data.getAlignment(player.getUUID()).orElseThrow();
            helper.assertTrue(GodUndeathLogic.minionRoster(player, alignment).entries().getFirst()
                            .status().equals("stored"),
                    "The same servant must stay visible in the roster");

            // Unlike records made by an explicit store, these stay dormant through a reconnect
            // restore and come back only on request.
            GodUndeathLogic.restoreDormantUndeathMinions(player, data, world);
            helper.assertTrue(level.getEntity(id) == null,
                    "Reconnect must leave unloaded servants stored until requested");
            // Recall by UUID spawns the stored servant into the real level, where level.getEntity
            // can now find it.
            GodUndeathLogic.handleUndeathMinionRosterAction(player, "recall", id);
            helper.assertTrue(
                    level.getEntity(id) instanceof Mob restored
                            && restored.isAlive() && restored.getHealth() == 7.0F
                            && restored.getItemBySlot(EquipmentSlot.HEAD).is(Items.DIAMOND_HELMET)
                            && restored.getPersistentData()
                            .getDouble(GodTuning.undeathMinionExperienceMultiplierKey()) == 2.5D,
                    "Recall must preserve the living servant's health, equipment and XP multiplier");
            helper.assertTrue(world.dormantUndeathMinionsFor(player.getUUID()).isEmpty(),
                    "Successful recall must consume the storage record");
            helper.succeed();
        } finally {
            if (level.getEntity(id) instanceof Mob restored) {
                restored.discard();
            }
            // forget runs on the original object even if recall failed, so registry entries do not
            // outlive the test.
            UndeathMinionRegistry.forget(servant);
            world.clearDormantUndeathMinions(player.getUUID());
            data.clearGod(player.getUUID());
            player.discard();
        }
    }
}
