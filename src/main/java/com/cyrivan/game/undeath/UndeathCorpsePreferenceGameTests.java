/*
 * Drives Death-follower corpse preferences through real server kills, drop events, delayed
 * removals and servant bookkeeping, and checks that the per-player corpse flag decides whether a
 * downed mob or player becomes a corpse. Each test builds a Fixture that makes a fake player an
 * Undeath follower, puts it into the server's online map, creates mobs it tracks, and flips the
 * corpse flag between kills. Tests that check results after a tick delay cannot use
 * try-with-resources. They close the fixture in a catch if setup fails, and otherwise in the
 * delayed callback's finally. Fully synchronous tests use try-with-resources.
 */
package com.cyrivan.game.undeath;

import com.cyrivan.data.CyriVanSavedData;
import com.cyrivan.data.CyriVanWorldData;
import com.cyrivan.game.GodTuning;
import com.cyrivan.game.alignment.GodType;
import com.mojang.authlib.GameProfile;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.Items;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/** End-to-end Death corpse-preference behavior in the real Minecraft lifecycle. */
@GameTestHolder("cyrivan_undeath_rewards_test")
@PrefixGameTestTemplate(false)
public final class UndeathCorpsePreferenceGameTests {
    private UndeathCorpsePreferenceGameTests() {}

    /**
     * Shared setup and teardown for one test. Every mob made through mob() is remembered in mobs,
     * so close() can clear its corpse state and registry entry and then discard it.
     */
    private static final class Fixture implements AutoCloseable {
        final GameTestHelper h;
        final FakePlayer player;
        final List<Mob> mobs = new ArrayList<>();
        /**
         * The server's own UUID-to-player map, kept so close() can remove the fake player again.
         * An entry here makes the fake player resolvable by UUID like an online player.
         */
        final Map<UUID, ServerPlayer> online;

        Fixture(GameTestHelper helper) throws Exception {
            h = helper;
            // A fresh random UUID per fixture keeps this test's follower, preference and
            // dormant-minion records apart from those of other tests in the batch.
            player = new FakePlayer(h.getLevel(), new GameProfile(UUID.randomUUID(), "corpse-test"));
            player.moveTo(h.absolutePos(new BlockPos(3, 2, 3)).getBottomCenter());
            CyriVanSavedData.get(h.getLevel()).setFollower(player.getUUID(), GodType.UNDEATH);
            // Reflection with setAccessible reads the live map object itself rather than going
            // through a method, so the put below and the remove in close() change real server
            // state.
            Field field = PlayerList.class.getDeclaredField("playersByUUID");
            field.setAccessible(true);
            @SuppressWarnings("unchecked") Map<UUID, ServerPlayer> map =
                (Map<UUID, ServerPlayer>) field.get(h.getLevel().getServer().getPlayerList());
            online = map;
            online.put(player.getUUID(), player);
        }

        /**
         * Only the third preference component varies, and later checks read it back as
         * leaveCorpses(). The first two components are always written as false and true, so each
         * call also overwrites them.
         */
        void corpses(boolean value) {
            CyriVanSavedData.get(h.getLevel()).setUndeathPreferences(player.getUUID(),
                new UndeathPlayerPreferences(false, true, value));
        }

        /**
         * Places a mob at relative (5, 2, 5) with AI off but does not add it to the level. Callers
         * add it themselves, which lets the first test edit the victim's NBT before spawning.
         * Owned mobs receive the owner UUID and a 1.0 experience multiplier in persistent data,
         * and then have their minion stats initialized.
         */
        Mob mob(EntityType<? extends Mob> type, boolean owned) {
            Mob mob = type.create(h.getLevel());
            mob.moveTo(h.absolutePos(new BlockPos(5, 2, 5)).getBottomCenter());
            mob.setNoAi(true);
            if (owned) {
                mob.getPersistentData().putUUID(GodTuning.undeathMinionOwnerKey(), player.getUUID());
                mob.getPersistentData().putDouble(GodTuning.undeathMinionExperienceMultiplierKey(), 1.0D);
                GodUndeathLogic.initializeUndeathMinionStats(mob);
            }
            mobs.add(mob);
            return mob;
        }

        /**
         * Teardown order: first any corpse in the test bounds, including bodies not created
         * through mob(), then every tracked mob. Then the player's preferences are reset to
         * DEFAULT, its god is cleared and its dormant-minion list is emptied. Finally the player
         * leaves the online map and is discarded.
         */
        @Override public void close() {
            for (Mob body : h.getLevel().getEntitiesOfClass(Mob.class, h.getBounds(),
                GodUndeathLogic::isUndeathCorpse)) {
                GodUndeathLogic.clearUndeathCorpse(body.getUUID());
                body.discard();
            }
            for (Mob mob : mobs) {
                GodUndeathLogic.clearUndeathCorpse(mob.getUUID());
                UndeathMinionRegistry.forget(mob);
                mob.discard();
            }
            CyriVanSavedData data = CyriVanSavedData.get(h.getLevel());
            data.setUndeathPreferences(player.getUUID(), UndeathPlayerPreferences.DEFAULT);
            data.clearGod(player.getUUID());
            CyriVanWorldData.get(h.getLevel()).replaceDormantUndeathMinions(player.getUUID(), List.of());
            online.remove(player.getUUID());
            player.discard();
        }
    }

    @GameTest(template = "empty", timeoutTicks = 80, batch = "corpse_preferences")
    public static void disabledDirectKillsPayNormalLootAndLeaveExistingCorpsesAlone(GameTestHelper h) throws Exception {
        // The fixture is outside try-with-resources because the final checks run 25 ticks later.
        // The catch closes it only when this synchronous first phase fails, and the delayed
        // finally closes it otherwise.
        Fixture f = new Fixture(h);
        Mob old = f.mob(EntityType.ZOMBIE, false);
        try {
            h.getLevel().addFreshEntity(old);
            // Under default preferences this direct player kill must leave a corpse. The corpse
            // stays in the level so the delayed checks can confirm that turning the flag off
            // leaves existing corpses untouched.
            old.hurt(f.player.damageSources().playerAttack(f.player), Float.MAX_VALUE);
            h.assertTrue(GodUndeathLogic.isUndeathCorpse(old), "Default must leave corpses");
        } catch (RuntimeException | Error e) {
            f.close();
            throw e;
        }

        f.corpses(false);
        Mob victim = f.mob(EntityType.ZOMBIE, false);
        CompoundTag tag = new CompoundTag();
        victim.save(tag); // Round-trip through NBT to install a foreign death loot table.
        // Setting DeathLootTable on the saved tag and loading it back makes the victim drop from
        // that table. The delayed assertion expects exactly 2 diamonds from it.
        tag.putString("DeathLootTable", "cyrivan_undeath_rewards_test:entities/foreign");
        victim.load(tag);
        h.getLevel().addFreshEntity(victim);
        AtomicInteger paid = new AtomicInteger();
        // Counts diamonds only from this victim's uncanceled drop events. Registering at LOWEST
        // priority lets every other listener, including any that cancel or alter drops, run first,
        // so both a missing payout and a doubled one change the total in paid.
        Consumer<LivingDropsEvent> loot = event -> {
            if (event.getEntity() == victim && !event.isCanceled()) {
                paid.addAndGet(event.getDrops().stream().filter(item -> item.getItem().is(Items.DIAMOND))
                    .mapToInt(item -> item.getItem().getCount()).sum());
            }
        };
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, loot);
        victim.hurt(f.player.damageSources().playerAttack(f.player), Float.MAX_VALUE);
        // Waiting 25 ticks of the 80-tick timeout gives the off-mode death time to finish removal
        // and drops before anything is asserted.
        h.runAfterDelay(25L, () -> {
            try {
                h.assertTrue(victim.isRemoved() && !GodUndeathLogic.isUndeathCorpse(victim),
                    "Off must allow normal death");
                h.assertTrue(GodUndeathLogic.isUndeathCorpse(old) && !old.isRemoved(),
                    "Existing corpse must remain");
                h.assertTrue(paid.get() == 2, "Normal loot table must still pay exactly once, got " + paid.get());

                // Switching the flag back on inside the same callback shows that the preference is
                // read at each kill rather than fixed at the first one.
                f.corpses(true);
                Mob next = f.mob(EntityType.ZOMBIE, false);
                h.getLevel().addFreshEntity(next);
                next.hurt(f.player.damageSources().playerAttack(f.player), Float.MAX_VALUE);
                h.assertTrue(GodUndeathLogic.isUndeathCorpse(next), "Turning on must restore new corpses");
                h.succeed();
            } finally {
                // Unregistering in finally keeps the counting listener off the bus even when an
                // assertion above throws.
                NeoForge.EVENT_BUS.unregister(loot);
                f.close();
            }
        });
    }

    @GameTest(template = "empty", timeoutTicks = 60, batch = "corpse_preferences")
    public static void servantKillsHonorOwnerSettingAndEarnExperienceExactlyOnce(GameTestHelper h) throws Exception {
        // Every step here is synchronous, so try-with-resources closes the fixture.
        try (Fixture f = new Fixture(h)) {
            Mob attacker = f.mob(EntityType.ZOMBIE, true);
            // A second owned zombie that never fights. Feeding each victim to growUndeathMinion on
            // it gives the kill count and experience the attacker should reach if each kill is
            // credited once.
            Mob expected = f.mob(EntityType.ZOMBIE, true);
            // Runs off first, then on. The comparison is cumulative across both passes, so a
            // double or missing credit in either pass leaves attacker and expected unequal.
            for (boolean enabled : new boolean[] { false, true }) {
                f.corpses(enabled);
                Mob victim = f.mob(EntityType.ZOMBIE, false);
                h.getLevel().addFreshEntity(victim);
                // The source names the owned attacker as killer, so the corpse decision must
                // follow its owner's flag, not the attacker's own data.
                victim.hurt(h.getLevel().damageSources().mobAttack(attacker), Float.MAX_VALUE);
                GodUndeathLogic.growUndeathMinion(expected, victim); // Independent expected-growth oracle.
                h.assertTrue(GodUndeathLogic.isUndeathCorpse(victim) == enabled, "Owner setting must control servant kills");
                h.assertTrue(GodUndeathLogic.getUndeathMinionKills(attacker) ==
                    GodUndeathLogic.getUndeathMinionKills(expected)
                    && attacker.getPersistentData().getDouble(GodTuning.undeathMinionExperienceKey()) ==
                        expected.getPersistentData().getDouble(GodTuning.undeathMinionExperienceKey()),
                    "Army XP must be awarded once in either mode");
            }
            h.succeed();
        }
    }

    @GameTest(template = "empty", timeoutTicks = 60, batch = "corpse_preferences")
    public static void pendingNativeBossBodyIsCanceledIfPreferenceChanges(GameTestHelper h) throws Exception {
        // Uses the same split cleanup as the first test: the catch covers a failed setup, and the
        // delayed finally covers the rest.
        Fixture f = new Fixture(h);
        Mob boss = f.mob(EntityType.WITHER, false);
        try {
            h.getLevel().addFreshEntity(boss);
            // While the flag is still at its default, remember records a pending native body on
            // the boss, marked by the persistent tag checked next.
            UndeathNativeDeath.remember(boss, f.player);
            h.assertTrue(boss.getPersistentData().contains("cyrivan_undeath_native_corpse"), "Fixture must have pending native body");
        } catch (RuntimeException | Error e) {
            f.close();
            throw e;
        }
        // The flag goes off after the pending body is recorded and before the boss dies, which is
        // the preference change the test name refers to.
        f.corpses(false);
        // The test zeroes health and removes the boss as KILLED directly instead of damaging it.
        // After 3 ticks, no mob in the test bounds may carry the detached-corpse tag.
        boss.setHealth(0.0F);
        boss.remove(Entity.RemovalReason.KILLED);
        h.runAfterDelay(3L, () -> {
            try {
                h.assertTrue(h.getLevel().getEntitiesOfClass(Mob.class, h.getBounds(),
                    mob -> mob.getPersistentData().getBoolean("cyrivan_undeath_detached_corpse")).isEmpty(),
                    "Delayed boss defeat must not recreate a body while off");
                h.succeed();
            } finally {
                f.close();
            }
        });
    }

    @GameTest(template = "empty", timeoutTicks = 60, batch = "corpse_preferences")
    public static void corpseOptOutDoesNotPreventOwnedServantRecovery(GameTestHelper h) throws Exception {
        Fixture f = new Fixture(h);
        // The flag is off before the servant exists. observe registers the servant so its death
        // can be recorded as dormant.
        f.corpses(false);
        Mob servant = f.mob(EntityType.ZOMBIE, true);
        h.getLevel().addFreshEntity(servant);
        UndeathMinionRegistry.observe(servant);
        servant.hurt(f.player.damageSources().playerAttack(f.player), Float.MAX_VALUE);
        // After 4 ticks the owner must hold exactly one dormant record, and its id must equal the
        // servant's UUID.
        h.runAfterDelay(4L, () -> {
            try {
                java.util.List<com.cyrivan.data.CyriVanWorldData.DormantUndeathMinion> records =
                    com.cyrivan.data.CyriVanWorldData.get(h.getLevel())
                    .dormantUndeathMinionsFor(f.player.getUUID());
                h.assertTrue(records.size() == 1 && records.getFirst().entityId().equals(servant.getUUID()),
                    "Servant recovery must remain independent");
                h.succeed();
            } finally {
                f.close();
            }
        });
    }

    @GameTest(template = "empty", timeoutTicks = 60, batch = "corpse_preferences")
    public static void playerBodiesAndOtherPlayersPreferencesRemainIndependent(GameTestHelper h) throws Exception {
        try (Fixture f = new Fixture(h)) {
            // The victim is never made a follower, which is why saveUndeathPreferences must refuse
            // it further down.
            FakePlayer victim = new FakePlayer(h.getLevel(), new GameProfile(UUID.randomUUID(), "corpse-victim"));
            victim.moveTo(f.player.position());
            java.util.ArrayList<Mob> bodies = new java.util.ArrayList<>();
            // Player bodies appear as new mob entities carrying the player-corpse tag. This join
            // listener collects them and also adds them to the fixture's mobs, so close() clears
            // and discards them.
            Consumer<EntityJoinLevelEvent> spawned = joined -> {
                var entity = joined.getEntity();
                if (entity instanceof Mob mob && mob.getPersistentData().getBoolean("cyrivan_undeath_player_corpse")) {
                    bodies.add(mob);
                    f.mobs.add(mob);
                }
            };
            NeoForge.EVENT_BUS.addListener(spawned);
            try {
                // One event object is built directly and passed twice, first with the flag off and
                // then on, so the killer's flag is the only thing that differs between the calls.
                LivingDeathEvent event = new LivingDeathEvent(victim, f.player.damageSources().playerAttack(f.player));
                f.corpses(false);
                GodUndeathLogic.tryCreatePlayerUndeathCorpse(event);
                h.assertTrue(bodies.isEmpty(), "Off must cover player bodies");
                f.corpses(true);
                GodUndeathLogic.tryCreatePlayerUndeathCorpse(event);
                h.assertTrue(bodies.size() == 1 && GodUndeathLogic.isUndeathCorpse(bodies.getFirst()),
                    "On must register a player body, got " + bodies.size());
                h.assertTrue(!GodUndeathLogic.saveUndeathPreferences(victim,
                    new UndeathPlayerPreferences(true, false, false)), "Non-Death players cannot change Death settings");
                // After the refused save, the killer's leaveCorpses must still be true from the
                // earlier corpses(true).
                h.assertTrue(CyriVanSavedData.get(h.getLevel()).getUndeathPreferences(f.player.getUUID()).leaveCorpses(),
                    "Another player must not affect the owner setting");
                h.succeed();
            } finally {
                // The listener is unregistered and the untracked victim discarded before
                // try-with-resources closes the fixture.
                NeoForge.EVENT_BUS.unregister(spawned);
                victim.discard();
            }
        }
    }
}
