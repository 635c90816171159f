/*
 * Game tests that drive the summon admin operations (give, adopt, number, rename, equip, heal and
 * the registered commands) for a fake Undeath follower and check the stored and active minion
 * rosters afterwards. Every test body runs inside exercise, which makes a fresh fake player with a
 * random UUID, marks it as an UNDEATH follower, runs the body and then clears whatever roster
 * entries and loaded minions it left. The helpers grant, stored and load read the saved entry's
 * entity tag and rebuild a Mob from it without adding it to the level. Roster data lives in world
 * saved data shared by all tests, so that cleanup is what stops one test's servants from reaching
 * the next.
 */
package com.cyrivan.game.undeath;

import com.cyrivan.data.CyriVanSavedData;
import com.cyrivan.data.CyriVanWorldData;
import com.cyrivan.game.GodTuning;
import com.cyrivan.game.alignment.GodType;
import com.cyrivan.network.undeath.UndeathMinionRosterPacket;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Tests are collected under this namespace, and with template prefixing turned off the "empty"
 * template is looked up by that plain name.
 */
@GameTestHolder("cyrivan_summonadmin_test")
@PrefixGameTestTemplate(false)
public final class UndeathSummonAdminGameTests {
    /**
     * Lets test bodies throw checked exceptions such as IOException and CommandSyntaxException,
     * which exercise then wraps.
     */
    @FunctionalInterface
    private interface Exercise { void run(FakePlayer player) throws Exception; }

    private UndeathSummonAdminGameTests() {
    }

    /**
     * Runs one test body with a throwaway owner and always tears down its roster, even when an
     * assertion fails part way.
     */
    private static void exercise(GameTestHelper helper, Exercise exercise) {
        // A random UUID gives each test its own roster key and its own backup folder, so earlier
        // runs never show up in counts.
        FakePlayer player = new FakePlayer(helper.getLevel(), new GameProfile(UUID.randomUUID(),
                "summon-repair"));
        // The admin operations refuse owners of other faiths, as the last test shows, so the owner
        // must follow UNDEATH before the body runs.
        CyriVanSavedData.get(helper.getLevel()).setFollower(player.getUUID(), GodType.UNDEATH);
        try {
            exercise.run(player);
            // Success is only reported once the body returns; a failed assertTrue throws first and
            // skips this call.
            helper.succeed();
        } catch (Exception e) {
            // Any exception, failed assertions included, is rethrown unchecked so the framework
            // records the test as failed.
            throw new RuntimeException(e);
        } finally {
            CyriVanWorldData world = CyriVanWorldData.get(helper.getLevel());
            // Replacing the dormant list with an empty one drops every stored servant this test
            // granted or adopted.
            world.replaceDormantUndeathMinions(player.getUUID(), List.of());
            // Active servants, like the one spawned in the active-edit test, are not in the
            // dormant list and need to be removed separately.
            for (Mob mob : UndeathMinionRegistry.loadedMinions(helper.getLevel().getServer(),
                    player.getUUID())) {
                // The registry forgets each mob before it is discarded, so no stale entry points
                // at a removed entity.
                UndeathMinionRegistry.forget(mob); mob.discard();
            }
            player.discard();
        }
    }

    /**
     * Stores a zombie at level 8 with multiplier 16.0 and returns its entity UUID; the first test
     * relies on 16 making it Ascended.
     */
    private static UUID grant(FakePlayer player) throws Exception {
        return UndeathSummonAdmin.give(player, ResourceLocation.withDefaultNamespace("zombie"), 8, 16.0,
                "Restored servant", "test");
    }

    /**
     * Finds the dormant entry by entity UUID; orElseThrow fails the test with
     * NoSuchElementException when the entry is missing.
     */
    private static CyriVanWorldData.DormantUndeathMinion stored(FakePlayer player, UUID id) {
        return CyriVanWorldData.get(player.serverLevel()).dormantUndeathMinionsFor(player.getUUID()).stream()
                .filter(value -> id.equals(value.entityId())).findFirst().orElseThrow();
    }

    /**
     * The identity callback only builds the entity and never adds it to the level, so each call
     * returns a fresh instance that reflects the saved tag as it is right now.
     */
    private static Mob load(FakePlayer player, UUID id) {
        return (Mob) EntityType.loadEntityRecursive(stored(player, id).entityTag(), player.serverLevel(),
                entity -> entity);
    }

    @GameTest(template = "empty", timeoutTicks = 40, batch = "summon_admin")
    public static void grantsStayStoredAndAscensionDoesNotStack(GameTestHelper helper) {
        exercise(helper, player -> {
            UUID id = grant(player);
            // A granted servant has to be flagged as manually stored rather than waiting to spawn
            // on its own.
            helper.assertTrue(stored(player, id).manuallyStored(), "Replacement must not automatically spawn");
            helper.assertTrue(helper.getLevel().getEntity(id) == null, "Granting must never spawn an entity");
            Mob mob = load(player, id);
            // The level passed to give is read back as the minion's kill count.
            helper.assertTrue(GodUndeathLogic.getUndeathMinionKills(mob) == 8, "Level must match");
            // The baseline is the Ascended maximum health, because the grant used multiplier 16.
            double maximum = mob.getMaxHealth();
            // Applying the same multiplier three times would show any buff that is added again on
            // every edit.
            for (int i = 0; i < 3; i++) {
                UndeathSummonAdmin.number(player, id, "xp_multiplier", 16, "test");
            }
            helper.assertTrue(Math.abs(load(player, id).getMaxHealth() - maximum) < 0.01,
                    "Repeated edits must not stack Ascended buffs");
            UndeathSummonAdmin.number(player, id, "xp_multiplier", 0.75, "test");
            Mob normal = load(player, id);
            helper.assertTrue(!GodUndeathLogic.isAscendedUndeathMinion(normal),
                    "Lowering multiplier must remove Ascension");
            // Worked check: if the normal maximum were 20, the Ascended maximum recorded earlier
            // must be 30.
            helper.assertTrue(Math.abs(normal.getMaxHealth() * 1.5 - maximum) < 0.01,
                    "Ascended health bonus must be removed");
            UndeathMinionRosterPacket roster = GodUndeathLogic.minionRoster(player,
                    UndeathSummonAdmin.requireDeath(player));
            // Exact equality works here because 0.75 is stored unchanged, and the only stored
            // servant is the first entry.
            helper.assertTrue(roster.entries().getFirst().xpMultiplier() == 0.75,
                    "Roster must show multipliers below one accurately");
        });
    }

    @GameTest(template = "empty", timeoutTicks = 40, batch = "summon_admin")
    public static void storedEditsKeepEquipmentVariantExperienceAndRecovery(GameTestHelper helper) {
        exercise(helper, player -> {
            // The zombie gets a baby flag, a name, a helmet and a foreign persistent key before
            // adoption, so each can be checked for survival afterwards.
            Zombie zombie = EntityType.ZOMBIE.create(helper.getLevel());
            zombie.setBaby(true); zombie.setCustomName(Component.literal("Baby veteran"));
            zombie.setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.NETHERITE_HELMET));
            zombie.getPersistentData().putString("other_mod_variant", "preserve-me");
            helper.getLevel().addFreshEntity(zombie);
            // Adoption returns the stored entry's id, and the live zombie has to be removed rather
            // than copied.
            UUID id = UndeathSummonAdmin.adopt(player, zombie, "test");
            helper.assertTrue(zombie.isRemoved(), "Adoption must move, not duplicate, the original");
            UndeathSummonAdmin.number(player, id, "level", 6, "test");
            UndeathSummonAdmin.number(player, id, "xp", 12, "test");
            UndeathSummonAdmin.rename(player, id, "New name", "test");
            UndeathSummonAdmin.equip(player, id, EquipmentSlot.MAINHAND,
                    new ItemStack(Items.DIAMOND_SWORD), "test");
            Zombie loaded = (Zombie) load(player, id);
            helper.assertTrue(loaded.isBaby() && loaded.getItemBySlot(EquipmentSlot.HEAD)
                    .is(Items.NETHERITE_HELMET), "Variant and equipment must survive");
            helper.assertTrue(loaded.getMainHandItem().is(Items.DIAMOND_SWORD), "Equipment must be copied");
            // XP set before the rename and the equip must still read 12 after both edits.
            helper.assertTrue(loaded.getPersistentData().getDouble(GodTuning.undeathMinionExperienceKey()) == 12,
                    "XP must survive rename and equipment changes");
            helper.assertTrue(loaded.getPersistentData().getString("other_mod_variant").equals("preserve-me"),
                    "Foreign persistent data must survive");
            // The next steps turn the stored servant into a fallen one: roster health 0, fresh
            // storage-recovery markers, and a revive tick 600 ticks ahead.
            CyriVanWorldData.DormantUndeathMinion entry = stored(player, id);
            // Recovery timing is measured in overworld game time, matching the reviveAtTick set
            // below.
            long now = player.serverLevel().getServer().overworld().getGameTime();
            CompoundTag tag = entry.entityTag();
            tag.putDouble("cyrivan_undeath_minion_roster_health", 0);
            tag.remove("cyrivan_undeath_storage_started_at");
            tag.remove("cyrivan_undeath_storage_initial_fraction");
            UndeathStorageRecovery.initialize(tag, now);
            // This swaps the whole list for one rebuilt entry, which is fine because it is the
            // owner's only servant.
            CyriVanWorldData.get(helper.getLevel()).replaceDormantUndeathMinions(player.getUUID(), List.of(
                    new CyriVanWorldData.DormantUndeathMinion(player.getUUID(), entry.dimension(), tag,
                            now + 600, true)));
            // A stat edit on a fallen servant must leave both the revive tick and the zero health
            // alone.
            UndeathSummonAdmin.number(player, id, "xp_multiplier", 16, "test");
            helper.assertTrue(stored(player, id).reviveAtTick() == now + 600,
                    "Stat edits must not bypass death recovery");
            helper.assertTrue(stored(player, id).entityTag()
                    .getDouble("cyrivan_undeath_minion_roster_health") == 0, "Stat edits must not heal fallen servants");
            UndeathSummonAdmin.heal(player, id, "test");
            // Heal is the one call that clears the revive tick to 0 and restores full health.
            helper.assertTrue(stored(player, id).reviveAtTick() == 0L
                            && load(player, id).getHealth() == load(player, id).getMaxHealth(),
                    "Explicit heal must complete recovery");
        });
    }

    @GameTest(template = "empty", timeoutTicks = 40, batch = "summon_admin")
    public static void invalidValuesAndForeignOwnersLeaveRosterUntouched(GameTestHelper helper) {
        exercise(helper, player -> {
            UUID id = grant(player);
            // Snapshot of the tag, compared after the rejected calls to prove nothing was written.
            CompoundTag before = stored(player, id).entityTag();
            // NaN, infinity, a negative value and 1001 must all be rejected with
            // IllegalArgumentException.
            for (double invalid : new double[] { Double.NaN, Double.POSITIVE_INFINITY, -0.1, 1001 }) {
                try {
                    UndeathSummonAdmin.number(player, id, "xp_multiplier", invalid, "test");
                    // The AssertionError is not an IllegalArgumentException, so it escapes the
                    // catch and fails the test if the value is accepted.
                    throw new AssertionError("Invalid value accepted");
                } catch (IllegalArgumentException ignored) {
                }
            }
            try {
                // A random UUID belongs to no servant of this owner, so the edit has to be
                // refused.
                UndeathSummonAdmin.number(player, UUID.randomUUID(), "level", 20, "test");
                throw new AssertionError("Foreign UUID accepted");
            } catch (IllegalArgumentException ignored) {
            }
            helper.assertTrue(before.equals(stored(player, id).entityTag()),
                    "Rejected commands must not alter saved data");
            try {
                // The "item" entity type is registered but is not a mob, so give must refuse it.
                UndeathSummonAdmin.give(player, ResourceLocation.withDefaultNamespace("item"),
                        1, 1, null, "test");
                throw new AssertionError("Non-mob accepted");
            } catch (IllegalArgumentException ignored) {
            }
            // Only the first grant should remain; the refused give must not have added an entry.
            helper.assertTrue(CyriVanWorldData.get(helper.getLevel())
                    .dormantUndeathMinionsFor(player.getUUID()).size() == 1,
                    "Rejected grant must not consume a slot");
        });
    }

    @GameTest(template = "empty", timeoutTicks = 40, batch = "summon_admin")
    public static void activeEditsPreserveIdentityAndHealthFraction(GameTestHelper helper) {
        exercise(helper, player -> {
            Zombie zombie = EntityType.ZOMBIE.create(helper.getLevel());
            // The owner key, multiplier 1 and initialized stats make the zombie an active servant
            // of this player without going through storage.
            zombie.getPersistentData().putUUID(GodTuning.undeathMinionOwnerKey(), player.getUUID());
            zombie.getPersistentData().putDouble(GodTuning.undeathMinionExperienceMultiplierKey(), 1);
            GodUndeathLogic.initializeUndeathMinionStats(zombie);
            zombie.moveTo(helper.absolutePos(new BlockPos(5, 3, 5)).getCenter());
            helper.getLevel().addFreshEntity(zombie);
            // Registering the spawned zombie lets the admin operations find it as a loaded minion
            // and lets cleanup discard it.
            UndeathMinionRegistry.observe(zombie);
            // At half health, later stat changes can be checked for keeping the ratio: a maximum
            // raised from 20 to 30 should leave 15 health.
            zombie.setHealth(zombie.getMaxHealth() / 2);
            UUID id = zombie.getUUID();
            UndeathSummonAdmin.number(player, id, "level", 10, "test");
            UndeathSummonAdmin.number(player, id, "xp_multiplier", 16, "test");
            // The edit has to change the live entity in place, not respawn it under the same UUID.
            helper.assertTrue(helper.getLevel().getEntity(id) == zombie,
                    "Active edits must retain the same entity instance");
            helper.assertTrue(Math.abs(zombie.getHealth() / zombie.getMaxHealth() - 0.5) < 0.001,
                    "Stat changes must preserve health fraction");
            helper.assertTrue(storedCount(player) == 0, "Editing an active servant must not duplicate it into storage");
            // Backups go to cyrivan/admin-summon-backups/<owner UUID>. The UUID is random, so
            // only this test's two edits appear here.
            Path directory = helper.getLevel().getServer().getWorldPath(LevelResource.ROOT)
                    .resolve("cyrivan/admin-summon-backups").resolve(player.getUUID().toString());
            // Files.list keeps the directory open, so the stream is closed by try-with-resources.
            try (Stream<Path> paths = Files.list(directory)) {
                List<Path> backups = paths.toList();
                helper.assertTrue(backups.size() == 2, "Every successful edit needs a backup");
                // Backups are gzip NBT; the file order does not matter, since each one must hold
                // the owner and an "active" entry.
                CompoundTag backup = NbtIo.readCompressed(backups.getFirst(), NbtAccounter.unlimitedHeap());
                helper.assertTrue(backup.getUUID("owner").equals(player.getUUID())
                        && backup.contains("active"), "Backup must preserve owner and live data");
            }
        });
    }

    /**
     * Counts only dormant entries, so active servants are not included.
     */
    private static int storedCount(FakePlayer player) {
        return CyriVanWorldData.get(player.serverLevel()).dormantUndeathMinionsFor(player.getUUID()).size();
    }

    @GameTest(template = "empty", timeoutTicks = 40, batch = "summon_admin")
    public static void registeredCommandsSupportRepairAndRejectNonOperators(GameTestHelper helper) {
        exercise(helper, player -> {
            var dispatcher = helper.getLevel().getServer().getCommands().getDispatcher();
            // Permission level 2 is operator level, which the summons commands need.
            var source = player.createCommandSourceStack().withPermission(2);
            // The dispatcher returns the command's result, and 1 is expected; the arguments are
            // type, level, multiplier and then the name.
            helper.assertTrue(dispatcher.execute(
                    "cyrivan summons @s give minecraft:zombie 8 16 Restored veteran", source)
                    == 1, "The public grant command must execute");
            // The roster was empty before this grant, so its first entry is the servant just
            // created.
            var entry = CyriVanWorldData.get(helper.getLevel()).dormantUndeathMinionsFor(player.getUUID()).getFirst();
            // Later commands select the servant by its entity UUID under the same player selector.
            String prefix = "cyrivan summons @s " + entry.entityId();
            helper.assertTrue(dispatcher.execute(prefix + " set level 12", source) == 1,
                    "Level edit must parse");
            helper.assertTrue(dispatcher.execute(prefix + " set xp 124", source) == 1,
                    "XP edit must parse");
            helper.assertTrue(dispatcher.execute(prefix + " set xp_multiplier 1.43", source) == 1,
                    "XP multiplier edit must parse");
            helper.assertTrue(dispatcher.execute(prefix + " rename Returned friend", source) == 1,
                    "Rename must parse");
            helper.assertTrue(dispatcher.execute(prefix + " heal", source) == 1,
                    "Heal must parse");
            // The equip command names only a slot, so the helmet is placed in the player's main
            // hand as the item to use.
            player.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.NETHERITE_HELMET));
            helper.assertTrue(dispatcher.execute(prefix + " equip head", source) == 1,
                    "Equipment command must parse");
            helper.assertTrue(dispatcher.execute("cyrivan summons @s list", source) == 1,
                    "List command must parse");
            Mob mob = load(player, entry.entityId());
            // After all the commands, the stored servant must show level 12 and XP 124.
            helper.assertTrue(GodUndeathLogic.getUndeathMinionKills(mob) == 12
                            && mob.getPersistentData().getDouble(
                            GodTuning.undeathMinionExperienceKey()) == 124.0,
                    "Public commands must update the selected servant");
            try {
                // At permission 0 the dispatcher rejects the command with CommandSyntaxException
                // instead of running it.
                dispatcher.execute(prefix + " heal", player.createCommandSourceStack()
                        .withPermission(0));
                throw new AssertionError("Non-operator command accepted");
            } catch (CommandSyntaxException ignored) {
            }
            // The stranger also follows UNDEATH, so any refusal comes from ownership and not from
            // faith.
            FakePlayer stranger = new FakePlayer(helper.getLevel(),
                    new GameProfile(UUID.randomUUID(), "other-owner"));
            CyriVanSavedData.get(helper.getLevel()).setFollower(stranger.getUUID(), GodType.UNDEATH);
            try {
                UndeathSummonAdmin.heal(stranger, entry.entityId(), "test");
                throw new AssertionError("Another player's servant was editable");
            } catch (IllegalArgumentException ignored) {
            } finally {
                stranger.discard();
            }
        });
    }

    @GameTest(template = "empty", timeoutTicks = 40, batch = "summon_admin")
    public static void grantsUseRegisteredBossAndModdedTypesAndRespectCapacity(GameTestHelper helper) {
        exercise(helper, player -> {
            for (String type : List.of("minecraft:warden", "minecraft:wither",
                    "cyrivan:terra_bloomling")) {
                // Boss and modded types are granted with multiplier 2.41 and no name, then checked
                // to reload as the same registered type.
                UUID id = UndeathSummonAdmin.give(player, ResourceLocation.parse(type), 20, 2.41, null, "test");
                helper.assertTrue(EntityType.getKey(load(player, id).getType()).equals(ResourceLocation.parse(type)),
                        "Registered type must round-trip");
                helper.assertTrue(helper.getLevel().getEntity(id) == null,
                        "Even bosses must remain unspawned");
            }
            // The cap is the total servant limit for the owner's Death state, not the active
            // limit.
            int limit = GodUndeathLogic.getUndeathTotalMinionLimit(
                    UndeathSummonAdmin.requireDeath(player));
            while (storedCount(player) < limit) grant(player);
            try {
                // One grant past the limit has to be refused without adding an entry.
                grant(player);
                throw new AssertionError("Overfilled roster accepted");
            } catch (IllegalArgumentException ignored) {
            }
            helper.assertTrue(storedCount(player) == limit,
                    "Stored grants must honor total rather than active capacity");
        });
    }

    @GameTest(template = "empty", timeoutTicks = 40, batch = "summon_admin")
    public static void backupFailureAndWrongFaithCannotApplyRepairs(GameTestHelper helper) {
        exercise(helper, player -> {
            UUID id = grant(player);
            CompoundTag before = stored(player, id).entityTag();
            // Switching the owner to PLANT must make a heal on its own servant fail.
            CyriVanSavedData.get(helper.getLevel()).setFollower(player.getUUID(), GodType.PLANT);
            try {
                UndeathSummonAdmin.heal(player, id, "test");
                throw new AssertionError("Foreign faith accepted");
            } catch (IllegalArgumentException ignored) {
            }
            // Faith goes back to UNDEATH so that the next refusal can only come from the backup
            // step.
            CyriVanSavedData.get(helper.getLevel()).setFollower(player.getUUID(), GodType.UNDEATH);

            // Replace the backup directory with a plain file so the next backup write fails.
            Path base = helper.getLevel().getServer().getWorldPath(LevelResource.ROOT)
                    .resolve("cyrivan/admin-summon-backups");
            Path directory = base.resolve(player.getUUID().toString());
            Path moved = base.resolve("previous-" + player.getUUID());
            // Files.move throws when the owner folder is absent, so this relies on the earlier
            // grant having written a backup there.
            Files.move(directory, moved);
            Files.createFile(directory);
            try {
                UndeathSummonAdmin.number(player, id, "level", 20, "test");
                throw new AssertionError("Edit applied without a backup");
            } catch (IOException ignored) {
                helper.assertTrue(before.equals(stored(player, id).entityTag()),
                        "Failed backup must leave roster unchanged");
            } finally {
                // The real backup folder is put back even on failure, so the cleanup and later
                // runs find a directory again.
                Files.delete(directory);
                Files.move(moved, directory);
            }
        });
    }
}
