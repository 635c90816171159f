/*
 * Game tests for the rules around Undeath servants: summoned bodies pay no loot or XP when they
 * die, unless another player's side kills them, in which case only the normal loot table pays.
 * They also cover reanimation odds that follow an active Faith Age, dormant storage and
 * restoration across logout and serialization, and the store, recall and release roster actions.
 * Each test builds a Fixture: a fake Undeath follower plus the mobs and players it creates.
 * Closing the Fixture undoes the registry, corpse, dormant-record and alignment state that tests
 * leave in the shared level. Tests that check results after runAfterDelay return before those
 * checks run, so they close the Fixture in the callback's finally block instead of in
 * try-with-resources.
 */
package com.cyrivan.game.undeath;

import com.cyrivan.data.CyriVanSavedData;
import com.cyrivan.data.CyriVanWorldData;
import com.cyrivan.game.GodTuning;
import com.cyrivan.game.alignment.GodType;
import com.cyrivan.game.player.GodTickLifecycleLogic;
import com.cyrivan.game.world.FaithAgeLogic;
import com.cyrivan.game.world.FaithAgePolicy;
import com.cyrivan.game.world.GodConsecrationLogic;
import com.cyrivan.network.undeath.UndeathMinionRosterPacket;
import com.mojang.authlib.GameProfile;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.Chicken;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingExperienceDropEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * With template prefixing off, the "empty" template is used without a class-name prefix; the loot
 * table id set in fixedLoot uses this same namespace.
 */
@GameTestHolder("cyrivan_undeath_rewards_test")
@PrefixGameTestTemplate(false)
public final class UndeathRewardGameTests {
    /**
     * Holds only static test methods and is never instantiated.
     */
    private UndeathRewardGameTests() {
    }

    /**
     * Per-test state that owns everything a test creates, so close() can remove it from the shared
     * level and saved data before the next test runs.
     */
    private static final class Fixture implements AutoCloseable {
        final GameTestHelper h;
        final FakePlayer player;
        /**
         * Every mob made through mob(), plus bodies that tests reload or restore later, so close()
         * can clear corpse and registry state for each UUID.
         */
        final List<Mob> mobs = new ArrayList<>();
        final List<FakePlayer> others = new ArrayList<>();

        Fixture(GameTestHelper h) {
            this.h = h;
            // A random UUID for each fixture keeps follower and dormant records apart between
            // tests that share the level's saved data.
            this.player = new FakePlayer(h.getLevel(), new GameProfile(UUID.randomUUID(), "reward-test"));
            this.player.moveTo(h.absolutePos(new BlockPos(3, 2, 3)).getBottomCenter());
            // Tests that call getAlignment(...).orElseThrow() depend on this follower entry
            // existing.
            CyriVanSavedData.get(h.getLevel()).setFollower(player.getUUID(), GodType.UNDEATH);
        }

        /**
         * Creates a mob at the fixed spot (5, 2, 5) but does not add it to the level; callers
         * decide whether to call addFreshEntity. When owned is true, the mob is stamped with the
         * owner key holding the follower's UUID, which is the ownership marker the undeath logic
         * reads.
         */
        Mob mob(EntityType<? extends Mob> type, boolean owned) {
            Mob mob = type.create(h.getLevel());
            mob.moveTo(h.absolutePos(new BlockPos(5, 2, 5)).getBottomCenter());
            // With AI off, the mob neither moves nor attacks during checks made several ticks
            // later.
            mob.setNoAi(true);
            if (owned) {
                mob.getPersistentData().putUUID(GodTuning.undeathMinionOwnerKey(), player.getUUID());
            }
            mobs.add(mob);
            return mob;
        }

        /**
         * A second fake player standing on the owner, used as the foreign killer; it is tracked so
         * that close() discards it.
         */
        FakePlayer otherPlayer() {
            FakePlayer other = new FakePlayer(h.getLevel(), new GameProfile(UUID.randomUUID(), "other-player"));
            other.moveTo(player.position());
            others.add(other);
            return other;
        }

        /**
         * Sets the death loot table by saving the mob to NBT, editing the DeathLootTable key and
         * loading it back. foreignKill expects this table to produce exactly one stack of two
         * diamonds, which tells table loot apart from the equipped helmet.
         */
        void fixedLoot(Mob mob) {
            CompoundTag tag = new CompoundTag();
            mob.save(tag);
            tag.putString("DeathLootTable", "cyrivan_undeath_rewards_test:entities/foreign");
            mob.load(tag);
        }

        /**
         * Posts a drops event and an XP event as if the owner had killed the mob, without actually
         * killing it. With suppressed true, both events must come back cancelled, the one-diamond
         * list emptied and the XP set to 0. With false, nothing may change: the list keeps its
         * diamond and the XP stays 15.
         */
        void rewards(Mob mob, boolean suppressed) {
            List<ItemEntity> drops = new ArrayList<>();
            drops.add(new ItemEntity(h.getLevel(), mob.getX(), mob.getY(), mob.getZ(), new ItemStack(Items.DIAMOND)));
            // The final true flags the death as a recent player hit, the case where vanilla drops
            // would normally be paid.
            LivingDropsEvent event = new LivingDropsEvent(mob, player.damageSources().playerAttack(player), drops, true);
            NeoForge.EVENT_BUS.post(event);
            LivingExperienceDropEvent xp = new LivingExperienceDropEvent(mob, player, 15);
            NeoForge.EVENT_BUS.post(xp);
            // Comparing each condition with suppressed checks both directions: a wild mob that is
            // wrongly suppressed fails exactly like a servant that pays.
            h.assertTrue(event.isCanceled() == suppressed && drops.isEmpty() == suppressed,
                    "Loot suppression must match summoned origin");
            h.assertTrue(xp.isCanceled() == suppressed && xp.getDroppedExperience() == (suppressed ? 0 : 15),
                    "XP suppression must match summoned origin");
        }

        /**
         * Cleans up in order: per mob, corpse state, then registry entry, then the body; then
         * owner-level records; then the players.
         */
        @Override
        public void close() {
            for (Mob mob : mobs) {
                // Clears any downed-corpse state keyed by the mob's UUID, including for mobs that
                // died during the test.
                GodUndeathLogic.clearUndeathCorpse(mob.getUUID());
                UndeathMinionRegistry.forget(mob);
                mob.discard();
            }
            // Replacing the owner's list with an empty one drops every dormant record left behind
            // by a death, a logout or a manual store.
            CyriVanWorldData.get(h.getLevel()).replaceDormantUndeathMinions(player.getUUID(), List.of());
            CyriVanSavedData.get(h.getLevel()).clearGod(player.getUUID());
            for (FakePlayer other : others) {
                other.discard();
            }
            player.discard();
        }
    }

    /**
     * Kills an owned, registered servant through another player: kind 0 is a direct melee hit, 1
     * is that player's arrow, and 2 (any other value falls through to melee) is a servant owned by
     * that player. The victim wears a diamond helmet and uses the fixed loot table. Four ticks
     * later the test expects only the table's two diamonds, no XP orbs, one recovery record that
     * still holds the helmet, and the foreign loot context cleared.
     */
    private static void foreignKill(GameTestHelper h, int kind) {
        Fixture f = new Fixture(h);
        Mob victim = f.mob(EntityType.ZOMBIE, true);
        GodUndeathLogic.initializeUndeathMinionStats(victim);
        victim.setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.DIAMOND_HELMET));
        // A drop chance above 1.0 makes vanilla treat the helmet as a guaranteed equipment drop,
        // so any helmet among the drops would expose gear leaking from the servant.
        victim.setDropChance(EquipmentSlot.HEAD, 2.0F);
        f.fixedLoot(victim);
        h.getLevel().addFreshEntity(victim);
        // Registers the live body with the servant registry after it joins, so the death path can
        // find it and write a recovery record.
        UndeathMinionRegistry.observe(victim);
        FakePlayer killer = f.otherPlayer();
        DamageSource source;
        if (kind == 1) {
            Arrow arrow = EntityType.ARROW.create(h.getLevel());
            arrow.setOwner(killer);
            source = h.getLevel().damageSources().arrow(arrow, killer);
        } else if (kind == 2) {
            // Created unowned and then stamped with the killer's UUID, this mob is the other
            // player's servant, not the follower's. It never joins the world because only its
            // damage source matters; it still sits in f.mobs for cleanup.
            Mob enemyServant = f.mob(EntityType.ZOMBIE, false);
            enemyServant.getPersistentData().putUUID(GodTuning.undeathMinionOwnerKey(), killer.getUUID());
            source = h.getLevel().damageSources().mobAttack(enemyServant);
        } else {
            source = killer.damageSources().playerAttack(killer);
        }
        // Float.MAX_VALUE kills in one hit whatever the armor.
        victim.hurt(source, Float.MAX_VALUE);
        // Four ticks let the death handling finish and the item and XP entities spawn before the
        // test bounds are scanned.
        h.runAfterDelay(4L, () -> {
            try {
                List<ItemEntity> drops = h.getLevel().getEntitiesOfClass(ItemEntity.class, h.getBounds());
                // Exactly one entity holding two diamonds: the helmet and any extra copy of the
                // loot would both push the count above one.
                h.assertTrue(drops.size() == 1 && drops.getFirst().getItem().is(Items.DIAMOND)
                                && drops.getFirst().getItem().getCount() == 2,
                        "Other-player kills must pay only the verified loot table");
                h.assertTrue(h.getLevel().getEntitiesOfClass(ExperienceOrb.class, h.getBounds()).isEmpty(),
                        "Foreign kills must not pay XP");
                List<CyriVanWorldData.DormantUndeathMinion> stored = CyriVanWorldData.get(h.getLevel())
                        .dormantUndeathMinionsFor(f.player.getUUID());
                h.assertTrue(stored.size() == 1, "Foreign kills must preserve one recovery record");
                // Rebuilds the stored body without adding it to the level; the identity callback
                // keeps the entity exactly as loaded.
                Mob restored = (Mob) EntityType.loadEntityRecursive(stored.getFirst().entityTag(), h.getLevel(),
                        value -> value);
                // Added to f.mobs so close() clears the reloaded copy's registry and corpse state
                // as well.
                f.mobs.add(restored);
                h.assertTrue(restored.getItemBySlot(EquipmentSlot.HEAD).is(Items.DIAMOND_HELMET),
                        "Equipped gear must stay with the recovering servant, never duplicate into drops");
                // Once death handling has finished, the foreign-table flag must read false for the
                // victim, so later drops from this mob are not treated as foreign loot.
                h.assertTrue(!UndeathSummonAllegiance.inForeignLootTable(victim),
                        "Loot context must not leak after the table finishes");
                h.succeed();
            } finally {
                f.close();
            }
        });
    }

    /**
     * Kept in its own batch because it changes level-wide altar records and consecrated ground.
     * Baseline odds are 0.5 for a chicken and 0.001 for a Wither on Undeath ground. Faraway altars
     * that meet the Age requirements raise them to 0.6 and 0.005, in the overworld and the Nether
     * alike; removing the altars brings the chicken back to 0.5 while the ground stays.
     */
    @GameTest(template = "empty", timeoutTicks = 30, batch = "death_age")
    public static void resurrectionBonusFollowsTheAgeNotTheTerritory(GameTestHelper h) {
        var level = h.getLevel();
        CyriVanWorldData world = CyriVanWorldData.get(level);
        CyriVanSavedData data = CyriVanSavedData.get(level);
        BlockPos in = h.absolutePos(new BlockPos(3, 2, 3));
        // 32 blocks east is well outside the radius-3 territory, so this is ordinary ground.
        BlockPos out = in.offset(32, 0, 0);
        var territory = world.addConsecratedGround(GodType.UNDEATH, level.dimension(), in);
        territory.setRadius(3);
        String dimension = level.dimension().location().toString();
        List<BlockPos> anchors = new ArrayList<>();
        // Kept apart from cleanup because the test removes the anchors midway to end the Age, but
        // still needs the territory for its last check.
        Runnable removeAnchors = () -> anchors.forEach(anchor -> data.removeChurchAltarRecord(dimension, anchor));
        Runnable cleanup = () -> {
            removeAnchors.run();
            world.removeConsecratedGround(territory.id());
        };
        // A failure before the first callback is scheduled would otherwise leave the ground and
        // altars in shared saved data; the catch blocks clean up and rethrow so the test still
        // fails.
        try {
            h.assertTrue(GodConsecrationLogic.isOnConsecratedGround(level, in, GodType.UNDEATH)
                    && !GodConsecrationLogic.isOnConsecratedGround(level, out, GodType.UNDEATH),
                    "The fixture must have Death territory and ordinary ground");
            Chicken chicken = EntityType.CHICKEN.create(level);
            WitherBoss wither = EntityType.WITHER.create(level);
            // Exact float equality works here because the logic returns these literal constants;
            // any bonus applied on ordinary ground would show up as a mismatch.
            h.assertTrue(GodUndeathLogic.reanimationChance(level, chicken) == 0.5F,
                    "Death territory without an Age must use the normal chicken odds");
            h.assertTrue(GodUndeathLogic.reanimationChance(level, wither) == 0.001F,
                    "The Wither must still be rare without a melee attribute");
            FaithAgePolicy.Requirements requirements = FaithAgeLogic.requirements();
            // Gives the capital altar a level above the capital threshold plus a margin from the
            // religion score; for example, a threshold of 5 and a minimum score of 40 give 5 + 1 +
            // ceil(40 / 15) = 5 + 1 + 3 = 9.
            int capital = requirements.capitalAltarLevel() + 1
                    + (int) Math.ceil(requirements.minimumReligionScore() / 15.0D);
            // Registers exactly the minimum number of anchors, so that removing them later drops
            // the count below the requirement.
            for (int i = 0; i < requirements.minimumAnchorAltars(); i++) {
                // Anchors start 512 blocks past the ordinary ground and sit 16 apart, far from the
                // territory, so any bonus must come from the Age rather than from where the
                // chicken stands.
                BlockPos pos = out.offset(512 + i * 16, 0, 0);
                anchors.add(pos);
                // The first record is the capital at the computed level; the others sit exactly at
                // the minimum anchor level.
                data.updateChurchAltarRecord(UUID.randomUUID(), dimension, pos, GodType.UNDEATH,
                        i == 0 ? capital : requirements.minimumAnchorLevel(), 1.0D, 0.0D, 0, 0,
                        level.getGameTime());
            }
            // The checks run two ticks later, after the new altar records have had server ticks to
            // take effect as an active Age.
            h.runAfterDelay(2L, () -> {
                try {
                    var nether = level.getServer().getLevel(Level.NETHER);
                    // The Nether chicken is created in a dimension with no Undeath ground;
                    // checking nether for null comes first so the short-circuit skips the lookup
                    // if that level is absent.
                    h.assertTrue(GodUndeathLogic.reanimationChance(level, chicken) == 0.6F
                                    && nether != null
                                    && GodUndeathLogic.reanimationChance(
                                    nether, EntityType.CHICKEN.create(nether)) == 0.6F,
                            "The active Age must improve chicken odds even in a dimension without Death territory");
                    h.assertTrue(GodUndeathLogic.reanimationChance(level, wither) == 0.005F,
                            "The Age must increase Wither odds without making it common");
                    // Removing only the altar records ends the Age while the consecrated ground
                    // stays, which isolates the Age as the source of the bonus.
                    removeAnchors.run();
                    h.runAfterDelay(2L, () -> {
                        try {
                            h.assertTrue(GodUndeathLogic.reanimationChance(level, chicken) == 0.5F
                                            && GodConsecrationLogic.isOnConsecratedGround(level, in, GodType.UNDEATH),
                                    "Losing the Age must remove the bonus while Death territory remains");
                            h.succeed();
                        } finally {
                            cleanup.run();
                        }
                    });
                } catch (RuntimeException | AssertionError error) {
                    cleanup.run();
                    throw error;
                }
            });
        } catch (RuntimeException | AssertionError error) {
            cleanup.run();
            throw error;
        }
    }

    /**
     * Foreign melee variant of foreignKill.
     */
    @GameTest(template = "empty", timeoutTicks = 80)
    public static void anotherPlayerGetsOnlyNormalTableLoot(GameTestHelper h) {
        foreignKill(h, 0);
    }

    /**
     * Foreign arrow variant: the credit comes through the arrow's owner.
     */
    @GameTest(template = "empty", timeoutTicks = 80)
    public static void anotherPlayersArrowGetsOnlyNormalTableLoot(GameTestHelper h) {
        foreignKill(h, 1);
    }

    /**
     * Foreign servant variant: the credit comes through the attacking mob's owner key.
     */
    @GameTest(template = "empty", timeoutTicks = 80)
    public static void anotherPlayersServantGetsOnlyNormalTableLoot(GameTestHelper h) {
        foreignKill(h, 2);
    }

    /**
     * Asks the allegiance check directly, without any death: an arrow owned by the owner, a second
     * servant of the same owner, and uncredited generic damage must all be refused the
     * foreign-loot path.
     */
    @GameTest(template = "empty", timeoutTicks = 60)
    public static void ownerProjectilesAndOwnArmyDoNotUnlockLoot(GameTestHelper h) {
        try (Fixture f = new Fixture(h)) {
            Mob victim = f.mob(EntityType.ZOMBIE, true);
            Arrow arrow = EntityType.ARROW.create(h.getLevel());
            arrow.setOwner(f.player);
            h.assertTrue(!UndeathSummonAllegiance.permitsForeignLoot(victim,
                    h.getLevel().damageSources().arrow(arrow, f.player)), "Owner arrows must not unlock rewards");
            // Owned by the same follower, so it counts as the owner's own army.
            Mob ally = f.mob(EntityType.ZOMBIE, true);
            h.assertTrue(!UndeathSummonAllegiance.permitsForeignLoot(victim,
                    h.getLevel().damageSources().mobAttack(ally)), "The owner's own servants must not unlock rewards");
            h.assertTrue(!UndeathSummonAllegiance.permitsForeignLoot(victim,
                    h.getLevel().damageSources().generic()), "Uncredited environmental deaths must not unlock rewards");
            h.succeed();
        }
    }

    /**
     * Servants created without the persisted no-rewards flag must still be suppressed, and the
     * first reward event must write the flag so the origin no longer depends on the owner key.
     */
    @GameTest(template = "empty", timeoutTicks = 60)
    public static void oldRaisedMobsAndBossesHaveNoRewards(GameTestHelper h) {
        try (Fixture f = new Fixture(h)) {
            for (EntityType<? extends Monster> type : List.of(
                    EntityType.ZOMBIE, EntityType.EVOKER, EntityType.WARDEN)) {
                Mob mob = f.mob(type, true);
                // This precondition makes sure the flag is absent, so the later check proves
                // rewards() wrote it.
                h.assertTrue(!mob.getPersistentData().getBoolean("cyrivan_undeath_summon_no_rewards"),
                        "Fixture must resemble an old unmarked servant");
                f.rewards(mob, true);
                h.assertTrue(mob.getPersistentData().getBoolean("cyrivan_undeath_summon_no_rewards"),
                        "Reward origin must become persistent");
            }
            h.succeed();
        }
    }

    /**
     * After rewards() persists the origin, the owner key is removed and the mob goes through an
     * NBT save and load. The reloaded, ownerless copy must still pay nothing through events, and
     * at zero health spawnAtLocation must return null.
     */
    @GameTest(template = "empty", timeoutTicks = 60)
    public static void originSurvivesSaveLoadAndLossOfOwnership(GameTestHelper h) {
        try (Fixture f = new Fixture(h)) {
            Mob mob = f.mob(EntityType.ZOMBIE, true);
            f.rewards(mob, true);
            // Simulates lost ownership; from here on only the persisted flag can mark the mob as
            // summoned.
            mob.getPersistentData().remove(GodTuning.undeathMinionOwnerKey());
            CompoundTag saved = new CompoundTag();
            mob.save(saved);
            // The reloaded copy is a separate entity with the same UUID; tracking it lets close()
            // clean it up.
            Mob loaded = (Mob) EntityType.loadEntityRecursive(saved, h.getLevel(), value -> value);
            f.mobs.add(loaded);
            f.rewards(loaded, true);
            // Setting health to zero puts the mob in a dead state without a damage event, so
            // spawnAtLocation is judged as a direct death drop.
            loaded.setHealth(0.0F);
            h.assertTrue(loaded.spawnAtLocation(Items.DIAMOND) == null,
                    "Direct mod death drops must remain suppressed after reload");
            h.succeed();
        }
    }

    /**
     * A vex that carries only the summon owner key, not the minion owner key, stands in the role
     * of a secondary summon. The first rewards() call must suppress and persist the origin, and
     * the second must still suppress after the key is gone.
     */
    @GameTest(template = "empty", timeoutTicks = 60)
    public static void secondarySummonsRemainRewardlessAfterControlEnds(GameTestHelper h) {
        try (Fixture f = new Fixture(h)) {
            Mob child = f.mob(EntityType.VEX, false);
            child.getPersistentData().putUUID("cyrivan_undeath_summon_owner", f.player.getUUID());
            f.rewards(child, true);
            child.getPersistentData().remove("cyrivan_undeath_summon_owner");
            f.rewards(child, true);
            h.succeed();
        }
    }

    /**
     * Guards against suppressing too much. A wild zombie keeps event rewards and a direct drop at
     * zero health. A living servant can still spawn an item, which is how it returns swapped
     * equipment. Once the servant's health is zero, spawnAtLocation returns null.
     */
    @GameTest(template = "empty", timeoutTicks = 60)
    public static void wildDropsAndLivingEquipmentReturnsStillWork(GameTestHelper h) {
        try (Fixture f = new Fixture(h)) {
            Mob wild = f.mob(EntityType.ZOMBIE, false);
            f.rewards(wild, false);
            wild.setHealth(0.0F);
            ItemEntity normalDrop = wild.spawnAtLocation(Items.DIAMOND);
            h.assertTrue(normalDrop != null, "Unraised enemies must retain native drops");
            normalDrop.discard();
            Mob servant = f.mob(EntityType.ZOMBIE, true);
            ItemEntity returnedGear = servant.spawnAtLocation(Items.IRON_HELMET);
            h.assertTrue(returnedGear != null, "A living servant must still be able to return swapped equipment");
            returnedGear.discard();
            servant.setHealth(0.0F);
            h.assertTrue(servant.spawnAtLocation(Items.DIAMOND) == null,
                    "Death drops must not bypass normal loot events");
            h.succeed();
        }
    }

    /**
     * Four servants in different states share one owner: active, a live body at 7 health; manual,
     * stored by hand with no timer; recovering, due in 600 ticks; and ready, already due. After
     * logout and a world-data save and reload, three reconnect cycles each restore twice. Each
     * cycle must bring back exactly active and ready, keep the other two dormant with their
     * deadlines, and leave party order and the roster unchanged.
     */
    @GameTest(template = "empty", timeoutTicks = 60)
    public static void mixedRosterSurvivesSaveReloadAndRepeatedReconnects(GameTestHelper h) throws Exception {
        try (Fixture fixture = new Fixture(h)) {
            var level = h.getLevel();
            FakePlayer player = fixture.player;
            UUID owner = player.getUUID();
            CyriVanSavedData data = CyriVanSavedData.get(level);
            CyriVanWorldData world = CyriVanWorldData.get(level);
            CyriVanSavedData.DivineAlignment alignment = data.getAlignment(owner)
                    .orElseThrow();
            Mob active = fixture.mob(EntityType.ZOMBIE, true);
            Mob manual = fixture.mob(EntityType.ZOMBIE, true);
            Mob recovering = fixture.mob(EntityType.ZOMBIE, true);
            Mob ready = fixture.mob(EntityType.ZOMBIE, true);
            for (Mob mob : List.of(active, manual, recovering, ready)) {
                // A distinctive multiplier that restoration must carry through storage unchanged.
                mob.getPersistentData().putDouble(GodTuning.undeathMinionExperienceMultiplierKey(), 2.5D);
                GodUndeathLogic.initializeUndeathMinionStats(mob);
                mob.setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.DIAMOND_HELMET));
            }
            active.setHealth(7.0F);
            // Only active joins the world; the other three exist only as dormant tags.
            h.assertTrue(level.addFreshEntity(active), "The active servant must join the test world");
            long now = level.getGameTime();
            world.addDormantUndeathMinion(new CyriVanWorldData.DormantUndeathMinion(owner,
                    level.dimension(), GodUndeathLogic.createDormantUndeathMinionTag(manual), 0L, true));
            world.addDormantUndeathMinion(new CyriVanWorldData.DormantUndeathMinion(owner, level.dimension(),
                    GodUndeathLogic.createDormantUndeathMinionTag(recovering), now + 600L));
            world.addDormantUndeathMinion(new CyriVanWorldData.DormantUndeathMinion(owner, level.dimension(),
                    GodUndeathLogic.createDormantUndeathMinionTag(ready), Math.max(1L, now)));
            // Records the party layout for all four identities; the resulting order is captured so
            // every cycle can be compared against it.
            data.setUndeathParties(owner, UndeathPartyLayouts.DEFAULT.observe(List.of(
                    ready.getUUID(), manual.getUUID(), recovering.getUUID(), active.getUUID())));
            List<UUID> order = data.getUndeathParties(owner).current().order();

            // Simulates logout: the active body must leave the world and become a dormant record.
            GodUndeathLogic.storeDormantUndeathMinions(player);
            h.assertTrue(level.getEntity(active.getUUID()) == null,
                    "Logout must remove the active body");
            CompoundTag saved = world.save(new CompoundTag(), level.registryAccess());
            // load is not public, so it is called through reflection; the null receiver means a
            // static call.
            Method load = CyriVanWorldData.class.getDeclaredMethod("load",
                    CompoundTag.class, HolderLookup.Provider.class);
            load.setAccessible(true);
            CyriVanWorldData reloaded = (CyriVanWorldData) load.invoke(null, saved, level.registryAccess());
            List<CyriVanWorldData.DormantUndeathMinion> records = reloaded.dormantUndeathMinionsFor(owner);
            h.assertTrue(records.size() == 4,
                    "All four unique identities must survive world-data serialization");
            // Swaps in the deserialized records, so every later restore works only from data that
            // survived serialization.
            world.replaceDormantUndeathMinions(owner, records);
            // Each pass calls restore twice in a row to show it is idempotent, then stores again
            // only on the first two passes, leaving the last pass's bodies live for close() to
            // discard.
            for (int attempt = 0; attempt < 3; attempt++) {
                GodUndeathLogic.restoreDormantUndeathMinions(player, data, world);
                Mob restored = (Mob) level.getEntity(active.getUUID());
                Mob revived = (Mob) level.getEntity(ready.getUUID());
                // Restored bodies join f.mobs before the assertions, so cleanup still runs if an
                // assertion fails.
                if (restored != null) {
                    fixture.mobs.add(restored);
                }
                if (revived != null) {
                    fixture.mobs.add(revived);
                }
                h.assertTrue(restored != null && restored.isAlive() && restored.getHealth() == 7.0F
                                && restored.getItemBySlot(EquipmentSlot.HEAD).is(Items.DIAMOND_HELMET)
                                && restored.getPersistentData().getDouble(
                                GodTuning.undeathMinionExperienceMultiplierKey()) == 2.5D,
                        "Reconnect must preserve the active servant's health, gear and XP multiplier");
                h.assertTrue(revived != null && revived.isAlive()
                                && revived.getHealth() == revived.getMaxHealth(),
                        "Only the ready fallen servant should return at full health");
                GodUndeathLogic.restoreDormantUndeathMinions(player, data, world);
                var roster = GodUndeathLogic.minionRoster(player, alignment);
                // Two of the four are active (active and ready); distinct slot ids rule out a
                // duplicated entry after the double restore.
                h.assertTrue(roster.entries().size() == 4 && roster.activeCount() == 2
                                && roster.entries().stream().map(
                                UndeathMinionRosterPacket.Entry::slotId).distinct().count() == 4L,
                        "Repeated restoration must not lose or duplicate any roster member");
                // recovering must keep its original deadline of now + 600; a reset would show
                // storage restarting the timer on each reconnect.
                h.assertTrue(level.getEntity(manual.getUUID()) == null
                                && level.getEntity(recovering.getUUID()) == null
                                && world.dormantUndeathMinionsFor(owner).stream().anyMatch(entry ->
                                recovering.getUUID().equals(entry.entityId())
                                        && entry.reviveAtTick() == now + 600L),
                        "Reconnect must respect manual storage and the original recovery deadline");
                h.assertTrue(data.getUndeathParties(owner).current().order().equals(order),
                        "Party order must remain unchanged");
                if (attempt < 2) {
                    GodUndeathLogic.storeDormantUndeathMinions(player);
                }
            }
            h.succeed();
        }
    }

    /**
     * A live servant whose registry entry is lost cannot be found by either store action. One
     * living tick must re-register the same body without spawning another. Forgetting a stale
     * object with the same UUID must not untrack the live one. After that, store, recall and bulk
     * store must each keep a single identity.
     */
    @GameTest(template = "empty", timeoutTicks = 60)
    public static void livingServantCanBeStoredAfterItsTrackingEntryIsLost(GameTestHelper h) {
        try (Fixture fixture = new Fixture(h)) {
            Mob live = fixture.mob(EntityType.ZOMBIE, true);
            UUID owner = fixture.player.getUUID();
            UUID id = live.getUUID();
            CyriVanWorldData world = CyriVanWorldData.get(h.getLevel());
            live.getPersistentData().putDouble(GodTuning.undeathMinionExperienceMultiplierKey(), 2.5D);
            GodUndeathLogic.initializeUndeathMinionStats(live);
            live.setHealth(7.0F);
            live.setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.DIAMOND_HELMET));
            h.assertTrue(h.getLevel().addFreshEntity(live), "The servant must exist in the world");
            CyriVanSavedData.DivineAlignment alignment = CyriVanSavedData
                    .get(h.getLevel()).getAlignment(owner).orElseThrow();

            // Removes only the tracking; the body stays in the level.
            UndeathMinionRegistry.forget(live);
            h.assertTrue(GodUndeathLogic.minionRoster(fixture.player, alignment).entries().isEmpty()
                            && h.getLevel().getEntity(id) == live,
                    "Fixture must simulate a missing roster entry without losing the body");
            GodUndeathLogic.handleUndeathMinionRosterAction(fixture.player, "store", id);
            // The bulk store reporting 0 and the body still being present confirm that the roster
            // store that came just before also did nothing.
            h.assertTrue(GodUndeathLogic.activateStoreMinionsAbility(fixture.player, alignment) == 0
                            && h.getLevel().getEntity(id) == live
                            && world.dormantUndeathMinionsFor(owner).isEmpty(),
                    "While tracking is missing, neither store action can find the living servant");

            // The tick event is posted by hand with tickCount set to 20; the roster check that
            // follows relies on this tick re-adding the body to the registry.
            live.tickCount = 20;
            GodTickLifecycleLogic.onLivingTick(new EntityTickEvent.Post(live));
            var entries = GodUndeathLogic.minionRoster(fixture.player, alignment).entries();
            h.assertTrue(entries.size() == 1 && entries.getFirst().slotId().equals(id)
                            && entries.getFirst().status().equals("active"),
                    "The owned body must return to the roster without spawning another entity");
            // A second object that takes the live servant's UUID and never joins; forgetting it
            // must leave the registry holding the live body.
            Mob stale = fixture.mob(EntityType.ZOMBIE, true);
            stale.setUUID(id);
            UndeathMinionRegistry.forget(stale);
            h.assertTrue(UndeathMinionRegistry.loadedMinions(h.getLevel().getServer(), owner).equals(List.of(live)),
                    "Cleanup of a previous body must not remove its replacement");
            h.assertTrue(world.dormantUndeathMinionsFor(owner).isEmpty(),
                    "Restoring the index must not create a stored copy");

            GodUndeathLogic.handleUndeathMinionRosterAction(fixture.player, "store", id);
            assertLivingServantStored(h, fixture, id);
            // Recall must rebuild the body from the manual record and then remove that record.
            GodUndeathLogic.handleUndeathMinionRosterAction(fixture.player, "recall", id);
            Mob restored = (Mob) h.getLevel().getEntity(id);
            if (restored != null) {
                fixture.mobs.add(restored);
            }
            h.assertTrue(restored != null && restored.isAlive() && restored.getHealth() == 7.0F
                            && restored.getItemBySlot(EquipmentSlot.HEAD).is(Items.DIAMOND_HELMET)
                            && restored.getPersistentData().getDouble(
                            GodTuning.undeathMinionExperienceMultiplierKey()) == 2.5D
                            && world.dormantUndeathMinionsFor(owner).isEmpty(),
                    "Recalling the manually stored servant must preserve health, gear and XP multiplier without a stored duplicate");
            // Drops tracking again and re-ticks, so the bulk store below must find the body
            // through the tick-rebuilt entry; its return value is the number stored.
            UndeathMinionRegistry.forget(restored);
            restored.tickCount = 20;
            GodTickLifecycleLogic.onLivingTick(new EntityTickEvent.Post(restored));
            h.assertTrue(GodUndeathLogic.activateStoreMinionsAbility(fixture.player, alignment) == 1,
                    "Bulk Store must also find the recovered servant");
            assertLivingServantStored(h, fixture, id);
            h.succeed();
        }
    }

    /**
     * Shared check after a store: the body is gone, and exactly one record exists for the id,
     * flagged manual with revive tick 0.
     */
    private static void assertLivingServantStored(GameTestHelper h, Fixture fixture, UUID id) {
        List<CyriVanWorldData.DormantUndeathMinion> records = CyriVanWorldData.get(h.getLevel())
                .dormantUndeathMinionsFor(fixture.player.getUUID());
        h.assertTrue(h.getLevel().getEntity(id) == null && records.size() == 1
                        && id.equals(records.getFirst().entityId())
                        && records.getFirst().manuallyStored()
                        && records.getFirst().reviveAtTick() == 0L,
                "Store must remove the living body and keep exactly one manual storage record without a death timer");
    }

    /**
     * A low-priority join listener registers the rejected mob with the registry and then cancels
     * its join, leaving a tracked object that never entered the world. The roster, the logout
     * store and the login restore must all ignore it and handle only the real servant.
     */
    @GameTest(template = "empty", timeoutTicks = 60)
    public static void rejectedEntityJoinDoesNotCountAsSummonedOrReappearOnLogin(GameTestHelper h) {
        try (Fixture fixture = new Fixture(h)) {
            Mob rejected = fixture.mob(EntityType.ZOMBIE, true);
            Mob live = fixture.mob(EntityType.ZOMBIE, true);
            GodUndeathLogic.initializeUndeathMinionStats(rejected);
            GodUndeathLogic.initializeUndeathMinionStats(live);
            h.assertTrue(h.getLevel().addFreshEntity(live), "The real servant must join");

            Consumer<EntityJoinLevelEvent> cancel = event -> {
                if (event.getEntity() == rejected) {
                    // Registers the mob before cancelling, which is the case under test: the
                    // registry has seen a body that the level refuses.
                    UndeathMinionRegistry.observe(rejected);
                    event.setCanceled(true);
                }
            };
            // LOWEST priority runs this listener after the other handlers for the same event.
            NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, cancel);
            try {
                h.assertFalse(h.getLevel().addFreshEntity(rejected),
                        "A mod must reject the phantom servant's join");
            } finally {
                // Unregistered in finally so the cancelling listener cannot affect other tests.
                NeoForge.EVENT_BUS.unregister(cancel);
            }
            h.assertTrue(rejected.isAlive() && h.getLevel().getEntity(rejected.getUUID()) == null,
                    "The rejected mob must still be alive as a Java object but absent from the world");

            CyriVanSavedData data = CyriVanSavedData.get(h.getLevel());
            CyriVanWorldData world = CyriVanWorldData.get(h.getLevel());
            CyriVanSavedData.DivineAlignment alignment = data
                    .getAlignment(fixture.player.getUUID()).orElseThrow();
            var entries = GodUndeathLogic.minionRoster(fixture.player, alignment).entries();
            h.assertTrue(entries.size() == 1 && entries.getFirst().slotId().equals(live.getUUID()),
                    "Only the real servant should show as summoned");

            // Logout must store only the body that joined; the rejected one is still alive as an
            // object but absent from the level.
            GodUndeathLogic.storeDormantUndeathMinions(fixture.player);
            var stored = world.dormantUndeathMinionsFor(fixture.player.getUUID());
            h.assertTrue(stored.size() == 1 && stored.getFirst().entityId().equals(live.getUUID()),
                    "Logging out must not store a body that never joined the world");
            GodUndeathLogic.restoreDormantUndeathMinions(fixture.player, data, world);
            // Tracks the restored body only if restore actually put a Mob back, so close() can
            // clear it.
            if (h.getLevel().getEntity(live.getUUID()) instanceof Mob restored) {
                fixture.mobs.add(restored);
            }

            entries = GodUndeathLogic.minionRoster(fixture.player, alignment).entries();
            h.assertTrue(entries.size() == 1 && entries.getFirst().slotId().equals(live.getUUID())
                            && entries.getFirst().status().equals("active"),
                    "The real servant must return normally at login");
            h.assertTrue(h.getLevel().getEntity(rejected.getUUID()) == null,
                    "Reconnect must not resurrect the rejected mob");
            h.succeed();
        }
    }

    /**
     * growUndeathMinion must not credit an attacker for an owned victim. A wild victim must raise
     * either the stored experience or the kill count; the assertion accepts either.
     */
    @GameTest(template = "empty", timeoutTicks = 60)
    public static void summonedVictimsCannotLevelAnotherServant(GameTestHelper h) {
        try (Fixture f = new Fixture(h)) {
            Mob attacker = f.mob(EntityType.ZOMBIE, true);
            GodUndeathLogic.initializeUndeathMinionStats(attacker);
            Mob victim = f.mob(EntityType.ZOMBIE, true);
            // Reads the experience after stat initialization, so both later comparisons measure
            // only what growUndeathMinion adds.
            double before = attacker.getPersistentData().getDouble(GodTuning.undeathMinionExperienceKey());
            GodUndeathLogic.growUndeathMinion(attacker, victim);
            h.assertTrue(before == attacker.getPersistentData().getDouble(GodTuning.undeathMinionExperienceKey()),
                    "Raised victims must not grant army XP");
            GodUndeathLogic.growUndeathMinion(attacker, f.mob(EntityType.ZOMBIE, false));
            h.assertTrue(before < attacker.getPersistentData().getDouble(GodTuning.undeathMinionExperienceKey())
                    || GodUndeathLogic.getUndeathMinionKills(attacker) > 0,
                    "Wild victims must still grant army XP");
            h.succeed();
        }
    }

    /**
     * Releasing an active servant must discard the body, leaving its health above zero, rather
     * than kill it, so no death path runs. Releasing a stored servant must remove its record and
     * must not spawn a body, items or XP.
     */
    @GameTest(template = "empty", timeoutTicks = 60)
    public static void permanentReleaseNeverKillsOrRespawnsAStoredBody(GameTestHelper h) {
        try (Fixture f = new Fixture(h)) {
            Mob active = f.mob(EntityType.ZOMBIE, true);
            GodUndeathLogic.initializeUndeathMinionStats(active);
            h.getLevel().addFreshEntity(active);
            UndeathMinionRegistry.observe(active);
            GodUndeathLogic.handleUndeathMinionRosterAction(f.player, "release", active.getUUID());
            h.assertTrue(active.isRemoved() && active.getHealth() > 0.0F,
                    "Active release must discard, not kill, the servant");
            Mob stored = f.mob(EntityType.ZOMBIE, true);
            GodUndeathLogic.initializeUndeathMinionStats(stored);
            var tag = GodUndeathLogic.createDormantUndeathMinionTag(stored);
            CyriVanWorldData world = CyriVanWorldData.get(h.getLevel());
            // A manual record with revive tick 0 for a body that never joined the world.
            world.addDormantUndeathMinion(new CyriVanWorldData.DormantUndeathMinion(
                    f.player.getUUID(), h.getLevel().dimension(), tag, 0L, true));
            GodUndeathLogic.handleUndeathMinionRosterAction(f.player, "release", stored.getUUID());
            h.assertTrue(world.dormantUndeathMinionsFor(f.player.getUUID()).isEmpty(),
                    "Stored release must remove its record");
            h.assertTrue(h.getLevel().getEntity(stored.getUUID()) == null,
                    "Stored release must not create a live body");
            h.assertTrue(h.getLevel().getEntitiesOfClass(ItemEntity.class, h.getBounds()).isEmpty(),
                    "Release must not emit items");
            h.assertTrue(h.getLevel().getEntitiesOfClass(ExperienceOrb.class, h.getBounds()).isEmpty(),
                    "Release must not emit XP");
            h.succeed();
        }
    }

    /**
     * A wild zombie killed by the follower must stay in the level as an undeath corpse 25 ticks
     * later, past the usual vanilla death removal, and must not be marked as summoned. The fixture
     * closes in the callback's finally.
     */
    @GameTest(template = "empty", timeoutTicks = 80)
    public static void ordinaryZombieKillsStillLeaveDownedBodies(GameTestHelper h) {
        Fixture f = new Fixture(h);
        Mob victim = f.mob(EntityType.ZOMBIE, false);
        h.getLevel().addFreshEntity(victim);
        victim.hurt(f.player.damageSources().playerAttack(f.player), Float.MAX_VALUE);
        h.runAfterDelay(25L, () -> {
            try {
                h.assertTrue(!victim.isRemoved() && GodUndeathLogic.isUndeathCorpse(victim),
                        "Normal Death kills must still leave a downed zombie");
                h.assertTrue(!UndeathSummonAllegiance.hasSummonedOrigin(victim),
                        "Unraised enemies must not become rewardless servants");
                h.succeed();
            } finally {
                f.close();
            }
        });
    }

    /**
     * A registered servant killed by its own owner must leave one recovery record that keeps its
     * helmet, and must drop no items or XP. The checks run four ticks after the hit, once death
     * handling has finished.
     */
    @GameTest(template = "empty", timeoutTicks = 80)
    public static void actualServantDeathStillRecoversButPaysNothing(GameTestHelper h) {
        Fixture f = new Fixture(h);
        Mob mob = f.mob(EntityType.ZOMBIE, true);
        GodUndeathLogic.initializeUndeathMinionStats(mob);
        mob.setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.DIAMOND_HELMET));
        h.getLevel().addFreshEntity(mob);
        UndeathMinionRegistry.observe(mob);
        mob.hurt(f.player.damageSources().playerAttack(f.player), Float.MAX_VALUE);
        h.runAfterDelay(4L, () -> {
            try {
                var stored = CyriVanWorldData.get(h.getLevel()).dormantUndeathMinionsFor(f.player.getUUID());
                h.assertTrue(stored.size() == 1 && stored.getFirst().entityId().equals(mob.getUUID()),
                        "Normal death must still preserve exactly one recovery record");
                // Rebuilds the recorded body without adding it to the level, only to read its
                // equipment.
                Mob restored = (Mob) EntityType.loadEntityRecursive(stored.getFirst().entityTag(),
                        h.getLevel(), value -> value);
                f.mobs.add(restored);
                h.assertTrue(restored.getItemBySlot(EquipmentSlot.HEAD).is(Items.DIAMOND_HELMET),
                        "Recovered equipment must be retained, not dropped");
                h.assertTrue(h.getLevel().getEntitiesOfClass(ItemEntity.class, h.getBounds()).isEmpty(),
                        "A recoverable servant must not drop items");
                h.assertTrue(h.getLevel().getEntitiesOfClass(ExperienceOrb.class, h.getBounds()).isEmpty(),
                        "A recoverable servant must not drop XP");
                h.succeed();
            } finally {
                f.close();
            }
        });
    }
}
