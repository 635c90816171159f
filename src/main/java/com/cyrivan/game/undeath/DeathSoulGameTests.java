/*
 * Game tests check that Undeath kill credit, the offline death-soul queue and altar soul guardians
 * behave as intended on a live server level. Each test builds a Fixture that registers a
 * stat-counting fake player as an online Undeath follower, then spawns owned attackers and victims
 * and reads the player's kill statistics back. Tests that check after a delay close the Fixture
 * inside the delayed task, because the mobs, preferences and online-map entry must outlive the
 * method that scheduled the check. Synchronous tests use try-with-resources instead, and every
 * path tears down the world data, entities and player that the Fixture added.
 */
package com.cyrivan.game.undeath;

import com.cyrivan.data.DeathSoulPoolSavedData;
import com.cyrivan.data.CyriVanSavedData;
import com.cyrivan.data.CyriVanWorldData;
import com.cyrivan.game.GodTuning;
import com.cyrivan.game.alignment.GodType;
import com.cyrivan.game.world.GodConsecrationLogic;
import com.cyrivan.game.world.GodTerritoryMilitaryManager;
import com.cyrivan.registry.GodBlocks;
import com.cyrivan.registry.GodEntities;
import com.cyrivan.world.block.entity.church.ChurchAltarBlockEntity;
import com.cyrivan.world.entity.undeath.DeathSoulGuardianEntity;
import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.stats.Stat;
import net.minecraft.stats.Stats;
import net.minecraft.tags.EntityTypeTags;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Template prefixing is off, so each test's template name "empty" is looked up unchanged rather
 * than prefixed with the class name; the holder value sets the namespace these tests run under.
 */
@PrefixGameTestTemplate(false)
@GameTestHolder("cyrivan_undeath_rewards_test")
public final class DeathSoulGameTests {
    private DeathSoulGameTests() {
    }

    /**
     * Damage of Float.MAX_VALUE kills each cow in one hit, and both cows die in the same tick from
     * the same owned zombie, so the expected count is 2 COW kills and a MOB_KILLS total of 2. A
     * count of 1 would mean same-type, same-tick kills were merged.
     */
    @GameTest(template = "empty", timeoutTicks = 80, batch = "death_souls")
    public static void twoServantKillsInOneTickGiveExactlyTwoStats(GameTestHelper h) throws Exception {
        Fixture f = new Fixture(h);
        Mob attacker = f.mob(EntityType.ZOMBIE, true);
        for (int i = 0; i < 2; i++) {
            f.victim(EntityType.COW).hurt(h.getLevel().damageSources().mobAttack(attacker), Float.MAX_VALUE);
        }
        // The check waits 4 ticks so that any credit applied after the death event has landed
        // before the stats are read.
        h.runAfterDelay(4, () -> {
            try {
                h.assertTrue(f.kills(EntityType.COW) == 2 && f.total() == 2,
                        "Every servant defeat must count once, including same-type kills in one tick");
                h.succeed();
            } finally {
                f.close();
            }
        });
    }

    /**
     * Here the player deals the blow directly, so only the game's own kill handling should credit
     * it; the expected result of 1 and 1 shows the mod's credit path did not add a second award on
     * top.
     */
    @GameTest(template = "empty", timeoutTicks = 80, batch = "death_souls")
    public static void nativePlayerCreditIsNotDoubled(GameTestHelper h) throws Exception {
        Fixture f = new Fixture(h);
        Mob victim = f.victim(EntityType.SHEEP);
        victim.hurt(f.player.damageSources().playerAttack(f.player), Float.MAX_VALUE);
        h.runAfterDelay(4, () -> {
            try {
                h.assertTrue(f.kills(EntityType.SHEEP) == 1 && f.total() == 1,
                        "Native player kill and score must not be replayed");
                h.succeed();
            } finally {
                f.close();
            }
        });
    }

    /**
     * Corpses are enabled before the kill, so the lethal hit leaves a downed body instead of a
     * removed entity. The test expects the defeat to be counted at that point, and releasing the
     * loot later must leave both stats at 1.
     */
    @GameTest(template = "empty", timeoutTicks = 80, batch = "death_souls")
    public static void downedKillCountsBeforeLootAndLootReleaseDoesNotCountAgain(GameTestHelper h) throws Exception {
        Fixture f = new Fixture(h);
        f.corpses(true);
        Mob attacker = f.mob(EntityType.ZOMBIE, true);
        Mob victim = f.victim(EntityType.PIG);
        victim.hurt(h.getLevel().damageSources().mobAttack(attacker), Float.MAX_VALUE);
        h.runAfterDelay(4, () -> {
            try {
                h.assertTrue(
                        GodUndeathLogic.isUndeathCorpse(victim) && f.kills(EntityType.PIG) == 1 && f.total() == 1,
                        "A downed victim must already count as defeated");
                h.assertTrue(GodUndeathLogic.tryReleaseCorpseLoot(f.player, victim),
                        "Fixture must release its corpse");
                h.assertTrue(f.kills(EntityType.PIG) == 1 && f.total() == 1,
                        "Finishing a corpse must not award the defeat again");
                h.succeed();
            } finally {
                f.close();
            }
        });
    }

    /**
     * The vex is created without an owner and only gains the zombie's allegiance through inherit,
     * so any credit it earns can only come through that inheritance. The arrow is owned by the vex
     * and is never added to the level, so it serves only as the direct entity in the damage
     * source.
     */
    @GameTest(template = "empty", timeoutTicks = 80, batch = "death_souls")
    public static void inheritedSummonProjectilesCreditTheSameOwner(GameTestHelper h) throws Exception {
        Fixture f = new Fixture(h);
        Mob root = f.mob(EntityType.ZOMBIE, true);
        Mob child = f.mob(EntityType.VEX, false);
        // A failed setup assertion throws before runAfterDelay is scheduled, so the Fixture is
        // closed here; otherwise the delayed finally would never run.
        try {
            h.assertTrue(UndeathSummonAllegiance.inherit(child, root), "Fixture must inherit summon allegiance");
        } catch (RuntimeException e) {
            f.close();
            throw e;
        }
        Arrow arrow = new Arrow(h.getLevel(), child, new ItemStack(Items.ARROW), null);
        f.victim(EntityType.CHICKEN).hurt(h.getLevel().damageSources().arrow(arrow, child), Float.MAX_VALUE);
        // The arrow has done its job once the damage source is built, so it is discarded
        // immediately.
        arrow.discard();
        h.runAfterDelay(4, () -> {
            try {
                h.assertTrue(f.kills(EntityType.CHICKEN) == 1 && f.total() == 1,
                        "A subordinate summon and its projectile must credit their root owner");
                h.succeed();
            } finally {
                f.close();
            }
        });
    }

    /**
     * The rescue listener runs at LOWEST priority, after the other death handlers have seen the
     * event, then cancels the death and restores 1 health. The test expects no kill to be recorded
     * for a death that never completed.
     */
    @GameTest(template = "empty", timeoutTicks = 80, batch = "death_souls")
    public static void canceledDeathsDoNotInventKills(GameTestHelper h) throws Exception {
        Fixture f = new Fixture(h);
        Mob victim = f.victim(EntityType.RABBIT);
        Mob attacker = f.mob(EntityType.ZOMBIE, true);
        Consumer<LivingDeathEvent> rescue = event -> {
            if (event.getEntity() == victim) {
                event.setCanceled(true);
                victim.setHealth(1.0F);
            }
        };
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, rescue);
        victim.hurt(h.getLevel().damageSources().mobAttack(attacker), Float.MAX_VALUE);
        h.runAfterDelay(4, () -> {
            try {
                h.assertTrue(
                        victim.isAlive() && f.kills(EntityType.RABBIT) == 0 && f.total() == 0,
                        "A canceled non-corpse death is not a defeat");
                h.succeed();
            } finally {
                // The listener is removed in finally so that it cannot affect later tests that
                // share the event bus.
                NeoForge.EVENT_BUS.unregister(rescue);
                f.close();
            }
        });
    }

    /**
     * Taking the player out of the online map before the kill simulates an owner who has logged
     * out. Credit must then be queued rather than written to the player, so the immediate count is
     * 0.
     */
    @GameTest(template = "empty", timeoutTicks = 80, batch = "death_souls")
    public static void offlineServantDefeatsAreAppliedOnceOnReturn(GameTestHelper h) throws Exception {
        Fixture f = new Fixture(h);
        Mob attacker = f.mob(EntityType.ZOMBIE, true);
        f.online.remove(f.player.getUUID());
        f.victim(EntityType.MOOSHROOM).hurt(h.getLevel().damageSources().mobAttack(attacker), Float.MAX_VALUE);
        h.runAfterDelay(4, () -> {
            try {
                h.assertTrue(f.kills(EntityType.MOOSHROOM) == 0,
                        "Offline owner must not be accessed as online");
                DeathSoulPoolSavedData pool = DeathSoulPoolSavedData.get(h.getLevel());
                // applyPending is called twice on purpose; the expected single kill shows the
                // second call finds nothing left to apply.
                pool.applyPending(f.player);
                pool.applyPending(f.player);
                h.assertTrue(
                        f.kills(EntityType.MOOSHROOM) == 1 && f.total() == 1,
                        "Offline credit must be applied exactly once");
                h.succeed();
            } finally {
                f.close();
            }
        });
    }

    /**
     * A fresh pool is used instead of the level's pool, so only the entries created here matter.
     * The 12 pre-existing COW kills are seeded, saved and reloaded, and seeded again. The count
     * must stay at 12, which shows the seed is remembered across the save.
     */
    @GameTest(template = "empty", timeoutTicks = 80, batch = "death_souls")
    public static void savedQueueAndHistoryImportRemainIdempotent(GameTestHelper h) throws Exception {
        try (Fixture f = new Fixture(h)) {
            ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(EntityType.COW);
            DeathSoulPoolSavedData pool = new DeathSoulPoolSavedData();
            f.player.awardStat(Stats.ENTITY_KILLED.get(EntityType.COW), 12);
            pool.seed(f.player, false);
            pool = DeathSoulPoolSavedData.load(pool.save(new CompoundTag(), h.getLevel().registryAccess()),
                    h.getLevel().registryAccess());
            pool.seed(f.player, false);
            h.assertTrue(pool.count(id, false) == 12,
                    "Reconnect must not repeatedly import old kill stats");
            // The two queued entries carry opposite flag pairs. After a save/load round trip and
            // two applyPending calls, the expected result is one more COW kill (12 to 13) and a
            // MOB_KILLS total of 1. The total starts from 0 because awarding ENTITY_KILLED earlier
            // did not touch MOB_KILLS.
            pool.queue(f.player.getUUID(), id, true, false);
            pool.queue(f.player.getUUID(), id, false, true);
            pool = DeathSoulPoolSavedData.load(pool.save(new CompoundTag(), h.getLevel().registryAccess()),
                    h.getLevel().registryAccess());
            pool.applyPending(f.player);
            pool.applyPending(f.player);
            h.assertTrue(f.kills(EntityType.COW) == 13 && f.total() == 1,
                    "Queue must survive restart with independent exact-once credit");
            h.succeed();
        }
    }

    /**
     * The kill count is asserted in the same tick as the lethal hit, before any delay. This
     * requires the downing to award credit right away, so that releasing the corpse loot in that
     * same tick cannot see an uncredited body.
     */
    @GameTest(template = "empty", timeoutTicks = 80, batch = "death_souls")
    public static void immediateCorpseLootCannotRaceQueuedCredit(GameTestHelper h) throws Exception {
        Fixture f = new Fixture(h);
        f.corpses(true);
        Mob attacker = f.mob(EntityType.ZOMBIE, true);
        Mob victim = f.victim(EntityType.GOAT);
        victim.hurt(h.getLevel().damageSources().mobAttack(attacker), Float.MAX_VALUE);
        try {
            h.assertTrue(f.kills(EntityType.GOAT) == 1,
                    "Confirmed downing must resolve credit before the body can be used");
        } catch (RuntimeException e) {
            f.close();
            throw e;
        }
        GodUndeathLogic.tryReleaseCorpseLoot(f.player, victim);
        h.runAfterDelay(4, () -> {
            try {
                h.assertTrue(f.kills(EntityType.GOAT) == 1 && f.total() == 1,
                        "Same-tick finishing must not lose or double the kill");
                h.succeed();
            } finally {
                f.close();
            }
        });
    }

    /**
     * The player is pre-awarded one ZOMBIE kill and one MOB_KILLS, which stands for the native
     * death's credit. The body carries the detached-corpse flag before it enters the level, and
     * registering and releasing it must leave both counts at 1.
     */
    @GameTest(template = "empty", timeoutTicks = 80, batch = "death_souls")
    public static void detachedNativeDeathBodiesDoNotReplayOriginalDefeat(GameTestHelper h) throws Exception {
        try (Fixture f = new Fixture(h)) {
            f.corpses(true);
            f.player.awardStat(Stats.ENTITY_KILLED.get(EntityType.ZOMBIE));
            f.player.awardStat(Stats.MOB_KILLS);
            Mob body = f.mob(EntityType.ZOMBIE, false);
            // The flag is set before addFreshEntity so that the body is already marked when it
            // joins the level.
            body.getPersistentData().putBoolean("cyrivan_undeath_detached_corpse", true);
            h.getLevel().addFreshEntity(body);
            GodUndeathLogic.registerNativeDeathCorpse(f.player, body);
            GodUndeathLogic.tryReleaseCorpseLoot(f.player, body);
            h.assertTrue(f.kills(EntityType.ZOMBIE) == 1 && f.total() == 1,
                    "A detached boss-style corpse represents an already-credited defeat");
            h.succeed();
        }
    }

    /**
     * The drowned is marked as counted and run through both native credit calls, so newLife has
     * markers to clear; afterwards wasCounted must report false.
     */
    @GameTest(template = "empty", timeoutTicks = 80, batch = "death_souls")
    public static void aNewLifeClearsOldDefeatMarkers(GameTestHelper h) throws Exception {
        Fixture f = new Fixture(h);
        Mob victim = f.victim(EntityType.DROWNED);
        victim.getPersistentData().putBoolean("cyrivan_undeath_kill_counted", true);
        UndeathKillCredit.nativeEntityKill(f.player, victim);
        UndeathKillCredit.nativeKillScore(f.player, victim);
        UndeathKillCredit.newLife(victim);
        try {
            h.assertTrue(!UndeathKillCredit.wasCounted(victim), "Resurrection must start a new life");
        } catch (RuntimeException e) {
            f.close();
            throw e;
        }
        // This player kill happens after newLife, so it must count normally, giving 1 DROWNED kill
        // and a total of 1.
        victim.hurt(f.player.damageSources().playerAttack(f.player), Float.MAX_VALUE);
        h.runAfterDelay(4, () -> {
            try {
                h.assertTrue(f.kills(EntityType.DROWNED) == 1 && f.total() == 1,
                        "A genuinely new life must still count normally when defeated");
                h.succeed();
            } finally {
                f.close();
            }
        });
    }

    /**
     * Recording a Warden in the level's soul pool gives spawnGarrison a soul source. The test
     * expects exactly one defender, and it must be a DeathSoulGuardianEntity rather than a Warden.
     */
    @GameTest(template = "empty", timeoutTicks = 80, batch = "death_souls")
    public static void altarCallsSoulsNotNativeBossesAndPreservesCapacity(GameTestHelper h) throws Exception {
        try (Fixture f = new Fixture(h)) {
            DeathSoulPoolSavedData.get(h.getLevel()).record(
                    BuiltInRegistries.ENTITY_TYPE.getKey(EntityType.WARDEN), true, 1);
            f.altar();
            DeathTerritoryLogic.spawnGarrison(h.getLevel(), f.node);
            List<Mob> defenders = GodTerritoryMilitaryManager.loadedDefenders(h.getLevel(), f.node);
            h.assertTrue(defenders.size() == 1 && defenders.getFirst() instanceof DeathSoulGuardianEntity,
                    "Altar must create a dedicated soul, never spawn the source creature");
            DeathSoulGuardianEntity soul = (DeathSoulGuardianEntity) defenders.getFirst();
            // At altar strength 1 the soul is expected to have 20 max health and 3.0 attack,
            // whatever the source creature's own stats are. The later tests expect 22/3.25 at
            // strength 2 and 26/3.75 at strength 4.
            h.assertTrue(soul.getMaxHealth() == 20.0F && soul.getAttributeValue(Attributes.ATTACK_DAMAGE) == 3.0D,
                    "Boss form must use the altar's strength");
            h.assertTrue(soul.isInvertedHealAndHarm() && soul.getType().is(EntityTypeTags.SENSITIVE_TO_SMITE),
                    "Souls must retain undead healing and holy weaknesses");
            h.assertTrue(DeathTerritoryLogic.isKin(soul)
                            && soul.getPersistentData().getBoolean("cyrivan_undeath_summon_no_rewards"),
                    "Souls must remain protected, rewardless altar kin");
            // A second spawnGarrison straight after the first must not add a defender, so the
            // count stays at 1.
            DeathTerritoryLogic.spawnGarrison(h.getLevel(), f.node);
            h.assertTrue(GodTerritoryMilitaryManager.loadedDefenders(h.getLevel(), f.node).size() == 1,
                    "Soul guardians must respect existing altar cooldown and budgets");
            // The fixture player is an Undeath follower, so targeting it must be rejected and
            // leave the soul with no target.
            soul.setTarget(f.player);
            h.assertTrue(soul.getTarget() == null, "Souls must not attack Death followers");
            h.succeed();
        }
    }

    /**
     * The zombie is prepared as a consecrated defender directly, not spawned by the altar, so it
     * stands for a pre-soul garrison member. driveGarrison must remove it and leave the node with
     * no loaded defenders.
     */
    @GameTest(template = "empty", timeoutTicks = 80, batch = "death_souls")
    public static void legacyGarrisonsRetireWithoutConsumingAReserveSlot(GameTestHelper h) throws Exception {
        try (Fixture f = new Fixture(h)) {
            f.altar();
            Mob legacy = f.mob(EntityType.ZOMBIE, false);
            GodConsecrationLogic.prepareConsecratedDefender(legacy, f.node);
            h.getLevel().addFreshEntity(legacy);
            h.assertTrue(GodTerritoryMilitaryManager.loadedDefenders(h.getLevel(), f.node).size() == 1,
                    "Fixture must have a legacy defender");
            DeathTerritoryLogic.driveGarrison(legacy, f.node);
            h.assertTrue(legacy.isRemoved()
                            && GodTerritoryMilitaryManager.loadedDefenders(h.getLevel(), f.node).isEmpty(),
                    "Legacy garrison migration must free its slot without killing or rewarding it");
            h.succeed();
        }
    }

    /**
     * The soul is added to the Fixture's mob list so that close discards it. It is placed one
     * block from the creeper victim so the alerted garrison has a nearby enemy.
     */
    @GameTest(template = "empty", timeoutTicks = 80, batch = "death_souls")
    public static void soulsUseAltarCombatAndNeverAttackDownedTargets(GameTestHelper h)
            throws Exception {
        try (Fixture f = new Fixture(h)) {
            f.altar();
            DeathSoulGuardianEntity soul = (DeathSoulGuardianEntity) ((EntityType<?>) GodEntities.DEATH_SOUL_GUARDIAN.get())
                    .create(h.getLevel());
            f.mobs.add(soul);
            soul.moveTo(h.absolutePos(new BlockPos(5, 2, 6)).getBottomCenter());
            GodConsecrationLogic.prepareConsecratedDefender(soul, f.node);
            h.getLevel().addFreshEntity(soul);
            Mob enemy = f.victim(EntityType.CREEPER);
            float before = enemy.getHealth();
            DeathTerritoryLogic.alertGarrison(h.getLevel(), f.node);
            // doHurtTarget is called directly and the creeper's health is compared with its value
            // before the call, so the check does not depend on the AI's timing.
            h.assertTrue(soul.getTarget() == enemy && soul.doHurtTarget(enemy) && enemy.getHealth() < before,
                    "A spectral form still needs working generic altar combat");
            // Corpses are enabled only after the combat check, so the creeper could not have
            // become a corpse. The zombie body is set to 0 health before maybeCreateUndeathCorpse
            // turns it into a downed corpse.
            f.corpses(true);
            Mob body = f.victim(EntityType.ZOMBIE);
            body.setHealth(0.0F);
            GodUndeathLogic.maybeCreateUndeathCorpse(f.player, body);
            soul.setTarget(body);
            h.assertTrue(soul.getTarget() == null && !soul.canAttack(body),
                    "Souls must ignore downed corpses");
            h.succeed();
        }
    }

    /**
     * If the modded entity type is not registered, the test passes at once, because there is no
     * appearance to check.
     */
    @GameTest(template = "empty", timeoutTicks = 80, batch = "death_souls")
    public static void installedModdedBossesAreOnlyAnAppearanceNotABossLifecycle(GameTestHelper h) {
        ResourceLocation id = ResourceLocation.parse("legendary_monsters:posessed_paladin");
        if (!BuiltInRegistries.ENTITY_TYPE.containsKey(id)) {
            h.succeed();
            return;
        }
        // The soul is built and saved without being added to the level. loadEntityRecursive then
        // rebuilds it from the tag, so the assertions test the saved data rather than the
        // in-memory object.
        DeathSoulGuardianEntity soul = (DeathSoulGuardianEntity) ((EntityType<?>) GodEntities.DEATH_SOUL_GUARDIAN.get())
                .create(h.getLevel());
        soul.setSoulType(id);
        soul.altarStrength(2);
        CompoundTag tag = new CompoundTag();
        soul.save(tag);
        DeathSoulGuardianEntity loaded = (DeathSoulGuardianEntity) EntityType.loadEntityRecursive(
                tag, h.getLevel(), value -> value);
        try {
            h.assertTrue(loaded.soulType() == BuiltInRegistries.ENTITY_TYPE.get(id)
                            && loaded.getType() == GodEntities.DEATH_SOUL_GUARDIAN.get(),
                    "An installed modded boss must persist as an appearance on our own entity");
            // Strength 2 is expected to give 22 max health and 3.25 attack, so the modded type's
            // own stats must not be applied.
            h.assertTrue(loaded.getMaxHealth() == 22.0F
                            && loaded.getAttributeValue(Attributes.ATTACK_DAMAGE) == 3.25D,
                    "Modded boss health and powers must not leak into altar combat");
            h.assertTrue(loaded.getPersistentData().getBoolean("cyrivan_undeath_summon_no_rewards"),
                    "Modded forms must not create boss loot");
            h.succeed();
        } finally {
            soul.discard();
            if (loaded != null) loaded.discard();
        }
    }

    /**
     * Health is set to 11 below the strength-4 maximum of 26 before saving. This lets the test
     * confirm that current health and the altar stats reload separately, with attack at 3.75.
     */
    @GameTest(template = "empty", timeoutTicks = 80, batch = "death_souls")
    public static void soulAppearanceAndAltarStatsSurviveReloadWithoutBossLifecycle(GameTestHelper h) {
        DeathSoulGuardianEntity soul = (DeathSoulGuardianEntity) ((EntityType<?>) GodEntities.DEATH_SOUL_GUARDIAN.get())
                .create(h.getLevel());
        soul.setSoulType(BuiltInRegistries.ENTITY_TYPE.getKey(EntityType.WITHER));
        soul.altarStrength(4);
        soul.setHealth(11.0F);
        CompoundTag tag = new CompoundTag();
        soul.save(tag);
        DeathSoulGuardianEntity loaded = (DeathSoulGuardianEntity) EntityType.loadEntityRecursive(
                tag, h.getLevel(), value -> value);
        try {
            h.assertTrue(loaded.getType() == GodEntities.DEATH_SOUL_GUARDIAN.get()
                            && loaded.soulType() == EntityType.WITHER,
                    "Source appearance must persist without becoming a native Wither");
            h.assertTrue(loaded.getHealth() == 11.0F
                            && loaded.getMaxHealth() == 26.0F
                            && loaded.getAttributeValue(Attributes.ATTACK_DAMAGE) == 3.75D,
                    "Altar stats and injuries must persist independently of original boss stats");
            // The Wither appearance must not bring an oversized hitbox, so the reloaded bounds are
            // capped at 2.4 high and 1.4 wide.
            h.assertTrue(loaded.getBbHeight() <= 2.4F && loaded.getBbWidth() <= 1.4F,
                    "Large soul models need matching bounded collision dimensions");
            h.succeed();
        } finally {
            soul.discard();
            if (loaded != null) loaded.discard();
        }
    }

    /**
     * Fake player that writes each stat award straight into its own stats counter, so that kills()
     * and total() can read credited defeats back.
     */
    private static final class StatPlayer extends FakePlayer {
        StatPlayer(GameTestHelper h) {
            super(h.getLevel(), new GameProfile(UUID.randomUUID(), "soul-test"));
        }

        @Override
        public void awardStat(Stat<?> stat, int amount) {
            getStats().increment(this, stat, amount);
        }
    }

    /**
     * Shared setup for one test: the player, the reflected online-player map, every mob it creates
     * and an optional consecrated altar node. close undoes these in reverse dependency order.
     */
    private static final class Fixture implements AutoCloseable {
        final GameTestHelper h;
        final StatPlayer player;
        final Map<UUID, ServerPlayer> online;
        final List<Mob> mobs = new ArrayList<>();
        CyriVanWorldData.ConsecratedGroundNode node;

        @SuppressWarnings("unchecked")
        Fixture(GameTestHelper h) throws Exception {
            this.h = h;
            player = new StatPlayer(h);
            player.moveTo(h.absolutePos(new BlockPos(3, 2, 3)).getBottomCenter());
            CyriVanSavedData.get(h.getLevel()).setFollower(player.getUUID(), GodType.UNDEATH);
            corpses(false);
            // Registers the fake player in the server's online player map so it is treated as online.
            var field = PlayerList.class.getDeclaredField("playersByUUID");
            field.setAccessible(true);
            online = (Map<UUID, ServerPlayer>) field.get(
                    h.getLevel().getServer().getPlayerList());
            // The entry stays in the map until close removes it; the offline test takes it out
            // early to simulate a logout.
            online.put(player.getUUID(), player);
        }

        /**
         * Only the third preference flag changes; the first two stay fixed at false and true for
         * every test.
         */
        void corpses(boolean on) {
            CyriVanSavedData.get(h.getLevel()).setUndeathPreferences(
                    player.getUUID(), new UndeathPlayerPreferences(false, true, on));
        }

        /**
         * Mobs are created with AI off so that they neither wander nor fight on their own; damage
         * happens only through explicit calls. mob() does not add the entity to the level, and
         * only victim() does. Every mob is tracked so close can clear it.
         */
        Mob mob(EntityType<? extends Mob> type, boolean owned) {
            Mob mob = type.create(h.getLevel());
            mob.setNoAi(true);
            mob.moveTo(h.absolutePos(new BlockPos(5, 2, 5)).getBottomCenter());
            mobs.add(mob);
            // An owned mob gets the player as its minion owner and an experience multiplier of 1.0
            // before its minion stats are initialized, so the stat setup sees the owner data.
            if (owned) {
                mob.getPersistentData().putUUID(
                        GodTuning.undeathMinionOwnerKey(), player.getUUID());
                mob.getPersistentData().putDouble(
                        GodTuning.undeathMinionExperienceMultiplierKey(), 1.0D);
                GodUndeathLogic.initializeUndeathMinionStats(mob);
            }
            return mob;
        }

        Mob victim(EntityType<? extends Mob> type) {
            Mob mob = mob(type, false);
            h.getLevel().addFreshEntity(mob);
            return mob;
        }

        /**
         * Reads the per-type ENTITY_KILLED statistic. total() reads the overall MOB_KILLS custom
         * statistic, which the tests compare separately.
         */
        int kills(EntityType<?> type) {
            return player.getStats().getValue(Stats.ENTITY_KILLED.get(type));
        }

        int total() {
            return player.getStats().getValue(Stats.CUSTOM.get(Stats.MOB_KILLS));
        }

        /**
         * A 15 by 15 stone floor is laid under the test area, then an altar at the center (7, 2,
         * 7) is claimed for Undeath by the player. A consecrated node of strength 1 is registered
         * at that spot and linked back to the altar by id. Flag 2 sends the block changes to
         * clients without neighbor updates.
         */
        void altar() {
            for (int x = 0; x < 15; x++) {
                for (int z = 0; z < 15; z++) {
                    h.getLevel().setBlock(h.absolutePos(new BlockPos(x, 1, z)),
                            Blocks.STONE.defaultBlockState(), 2);
                }
            }
            BlockPos pos = h.absolutePos(new BlockPos(7, 2, 7));
            h.getLevel().setBlock(pos, GodBlocks.CHURCH_ALTAR.get().defaultBlockState(), 2);
            ChurchAltarBlockEntity altar = (ChurchAltarBlockEntity) h.getLevel().getBlockEntity(pos);
            altar.claim(GodType.UNDEATH, player.getUUID());
            node = CyriVanWorldData.get(h.getLevel()).addConsecratedGround(
                    GodType.UNDEATH, h.getLevel().dimension(), pos);
            node.setStrength(1);
            altar.setNodeId(node.id());
        }

        @Override
        public void close() {
            // Defenders are detached from their node and discarded before the node is removed,
            // while the node can still be used to look them up.
            if (node != null) {
                for (Mob defender
                        : GodTerritoryMilitaryManager.loadedDefenders(h.getLevel(), node)) {
                    GodConsecrationLogic.detachConsecratedDefender(
                            h.getLevel().getServer(), defender);
                    defender.discard();
                }
                CyriVanWorldData.get(h.getLevel()).removeConsecratedGround(node.id());
            }
            // For each tracked mob, any corpse state and minion registry entry is cleared before
            // the mob is discarded, so none of it carries into the next test.
            for (Mob mob : mobs) {
                GodUndeathLogic.clearUndeathCorpse(mob.getUUID());
                UndeathMinionRegistry.forget(mob);
                mob.discard();
            }
            // Dormant minions are reset to an empty list, and the player's god is cleared, so that
            // no follower data survives for this random UUID.
            CyriVanWorldData.get(h.getLevel()).replaceDormantUndeathMinions(
                    player.getUUID(), List.of());
            CyriVanSavedData.get(h.getLevel()).clearGod(player.getUUID());
            online.remove(player.getUUID());
            player.discard();
        }
    }
}
