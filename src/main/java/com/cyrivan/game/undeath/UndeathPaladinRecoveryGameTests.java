/*
 * Game tests that check undeath servant handling against a real modded paladin boss, plus plain
 * zombies for removal recording. A Fixture makes a fake player who follows UNDEATH and spawns
 * bodies with AI turned off. It tracks every mob the test touches, and close() forgets each one
 * from UndeathMinionRegistry, discards it, empties the player's dormant records and clears their
 * god. Tests that check later ticks with runAfterDelay build the fixture outside
 * try-with-resources. They close it in their last callback, or in a catch before a thrown
 * RuntimeException is rethrown. The synchronous tests use try-with-resources.
 */
package com.cyrivan.game.undeath;

import com.cyrivan.data.CyriVanSavedData;
import com.cyrivan.data.CyriVanWorldData;
import com.cyrivan.game.GodTuning;
import com.cyrivan.game.alignment.GodType;
import com.cyrivan.network.undeath.UndeathMinionRosterPacket;
import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("cyrivan_paladin_recovery_test")
@PrefixGameTestTemplate(false)
public final class UndeathPaladinRecoveryGameTests {
  private UndeathPaladinRecoveryGameTests() {}

  /**
   * Owns the test player and every mob added to bodies, so one close() undoes all world and
   * saved-data changes a test made.
   */
  private static final class Fixture implements AutoCloseable {
    final GameTestHelper helper;
    final FakePlayer player;
    final List<Mob> bodies = new ArrayList<>();

    Fixture(GameTestHelper helper) {
      this.helper = helper;
      // A random UUID gives each run a fresh player identity, so saved alignment and dormant
      // records from another test cannot leak in.
      player = new FakePlayer(helper.getLevel(), new GameProfile(UUID.randomUUID(), "paladin-test"));
      player.moveTo(helper.absolutePos(new BlockPos(5, 3, 5)).getBottomCenter());
      // Ownership logic needs an UNDEATH follower; close() clears this again through clearGod.
      CyriVanSavedData.get(helper.getLevel()).setFollower(player.getUUID(), GodType.UNDEATH);
    }

    /**
     * With owned true, the owner UUID, an experience multiplier of 1.0 and the minion stats are
     * written before the boss enters the level, and it is registered with the registry only after
     * it has been added. With owned false the boss stays a wild native mob.
     */
    Mob paladin(boolean owned) {
      ResourceLocation id = ResourceLocation.fromNamespaceAndPath("legendary_monsters", "posessed_paladin");
      // If the legendary_monsters type is not registered, the test fails with this exception
      // rather than being skipped.
      EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getOptional(id)
          .orElseThrow(() -> new IllegalStateException(
              "Real Legendary Monsters is required for this profile"));
      Mob mob = (Mob) type.create(helper.getLevel());
      mob.moveTo(player.position().add(4.0, 0.0, 0.0));
      // With AI off the boss stays put and picks no targets of its own, so only the test's
      // setTarget calls decide its target.
      mob.setNoAi(true);
      if (owned) {
        mob.getPersistentData().putUUID(GodTuning.undeathMinionOwnerKey(), player.getUUID());
        mob.getPersistentData().putDouble(GodTuning.undeathMinionExperienceMultiplierKey(), 1.0);
        // Stats are set up while the mob is still outside the level, so it enters the world
        // already configured as a servant.
        GodUndeathLogic.initializeUndeathMinionStats(mob);
      }
      helper.getLevel().addFreshEntity(mob);
      if (owned) {
        UndeathMinionRegistry.observe(mob);
      }
      bodies.add(mob);
      return mob;
    }

    /**
     * Looks up the recalled servant by its UUID and asserts it is alive. It then adds the instance
     * to bodies so close() also forgets and discards the recalled entity.
     */
    Mob restored(UUID id) {
      Mob mob = (Mob) helper.getLevel().getEntity(id);
      helper.assertTrue(mob != null && mob.isAlive(),
          "Recall must restore the same living servant UUID");
      bodies.add(mob);
      return mob;
    }

    @Override
    public void close() {
      for (Mob mob : bodies) {
        UndeathMinionRegistry.forget(mob);
        mob.discard();
      }
      // An empty list drops any dormant record the test produced through store, recall or death,
      // so later tests start with none.
      CyriVanWorldData.get(helper.getLevel())
          .replaceDormantUndeathMinions(player.getUUID(), List.of());
      CyriVanSavedData.get(helper.getLevel()).clearGod(player.getUUID());
      player.discard();
    }
  }

  /**
   * The tolerance is 0.1% of the expected value, but never less than 0.001 absolute. For example,
   * expected 300 allows ±0.3, while expected 0.5 uses max(1, 0.5) and allows ±0.001.
   */
  private static void near(GameTestHelper helper, double expected,
      double actual, String message) {
    helper.assertTrue(Math.abs(expected - actual) < Math.max(1.0, Math.abs(expected)) * 1.0e-3,
        message + ": " + expected + " versus " + actual);
  }

  /**
   * An owned boss first targets a living cow. The cow is then turned into an undeath corpse and
   * revived to 1 HP, so only the corpse flag sets it apart. After clearFriendlyTargets the boss
   * must refuse it, and a second living cow must still be accepted.
   */
  @GameTest(template = "empty", timeoutTicks = 60)
  public static void realPaladinIgnoresDownedBodiesAndCanRetargetLivingEnemies(
      GameTestHelper helper) {
    try (Fixture fixture = new Fixture(helper)) {
      Mob boss = fixture.paladin(true);
      Cow victim = EntityType.COW.create(helper.getLevel());
      // The cow joins bodies before it is spawned, so close() discards it even when a later
      // assertion fails.
      fixture.bodies.add(victim);
      victim.moveTo(boss.position().add(2.0, 0.0, 0.0));
      victim.setNoAi(true);
      helper.getLevel().addFreshEntity(victim);
      try {
        boss.setTarget(victim);
        helper.assertTrue(boss.getTarget() == victim, "Real boss must begin with a living target");
        // Health goes to 0 for the corpse call and back to 1 afterwards. The victim is therefore a
        // living entity, and the refusal below can only come from the corpse flag.
        victim.setHealth(0.0F);
        GodUndeathLogic.maybeCreateUndeathCorpse(fixture.player, victim);
        victim.setHealth(1.0F);
        helper.assertTrue(GodUndeathLogic.isUndeathCorpse(victim), "Fixture must be a downed body");
        UndeathAllegianceLogic.clearFriendlyTargets(boss);
        // Calling setTarget again checks that reselecting the corpse is refused, not merely that
        // clearFriendlyTargets cleared it once.
        boss.setTarget(victim);
        helper.assertTrue(boss.getTarget() == null && !boss.canAttack(victim),
            "Real modded boss must not reselect its corpse");
        Cow enemy = EntityType.COW.create(helper.getLevel());
        fixture.bodies.add(enemy);
        enemy.moveTo(boss.position().add(3.0, 0.0, 0.0));
        enemy.setNoAi(true);
        helper.getLevel().addFreshEntity(enemy);
        boss.setTarget(enemy);
        helper.assertTrue(boss.getTarget() == enemy,
            "Real boss must still accept a living enemy");
        helper.succeed();
      } finally {
        // The corpse registration is keyed by UUID and Fixture.close() does not remove it, so it
        // is cleared here even when the test fails.
        GodUndeathLogic.clearUndeathCorpse(victim.getUUID());
      }
    }
  }

  /**
   * Once the owned boss has ticked, a direct health set to 30% must stick, and a 20-point heal
   * must survive three more ticks. For example, with a max of 200 the health must read 60, then 80
   * after the heal, and still 80 later.
   */
  @GameTest(template = "empty", timeoutTicks = 80)
  public static void realBossHealthAndHealingStaySynchronizedAfterItsFirstTick(
      GameTestHelper helper) {
    // The fixture is closed by the delayed callbacks, not by try-with-resources, because
    // it must outlive the scheduled checks.
    Fixture fixture = new Fixture(helper);
    Mob boss = fixture.paladin(true);
    // The three-tick delay lets the boss run its own tick before any health is changed.
    helper.runAfterDelay(3L, () -> {
      try {
        boss.setHealth(boss.getMaxHealth() * 0.30F);
        near(helper, boss.getMaxHealth() * 0.30, boss.getHealth(),
            "Owned boss must accept restored HP after ticking");
        boss.heal(20.0F);
        // The value is captured after heal, so any cap at max health is already part of the
        // expected value.
        float healed = boss.getHealth();
        helper.runAfterDelay(3L, () -> {
          try {
            near(helper, healed, boss.getHealth(),
                "Native damage counter must not undo healing");
            helper.succeed();
          } finally {
            fixture.close();
          }
        });
      } catch (RuntimeException failure) {
        // A failure in the first callback means the nested callback is never scheduled, so the
        // fixture is closed here before rethrowing.
        fixture.close();
        throw failure;
      }
    });
  }

  /**
   * The unowned boss must ignore a direct health set: after setHealth to 30% its health must still
   * equal the original. This shows the restored-HP handling applies only to owned servants.
   */
  @GameTest(template = "empty", timeoutTicks = 80)
  public static void wildPaladinKeepsItsNativeHealthRules(GameTestHelper helper) {
    Fixture fixture = new Fixture(helper);
    Mob boss = fixture.paladin(false);
    helper.runAfterDelay(3L, () -> {
      try {
        float original = boss.getHealth();
        boss.setHealth(original * 0.30F);
        near(helper, original, boss.getHealth(),
            "Wild boss must retain its native setter behavior");
        helper.succeed();
      } finally {
        fixture.close();
      }
    });
  }

  /**
   * An owned boss at 20% is stored, and its dormant record is rewritten with an initial storage
   * fraction of 1.0. Once recalled, the boss must be at full health both at once and five ticks
   * later.
   */
  @GameTest(template = "empty", timeoutTicks = 80)
  public static void healedStorageDoesNotRestoreTheOldBossDamageCounter(
      GameTestHelper helper) {
    Fixture fixture = new Fixture(helper);
    Mob boss = fixture.paladin(true);
    UUID id = boss.getUUID();
    helper.runAfterDelay(3L, () -> {
      try {
        boss.setHealth(boss.getMaxHealth() * 0.20F);
        GodUndeathLogic.handleUndeathMinionRosterAction(
            fixture.player, "store", id);
        CyriVanWorldData.DormantUndeathMinion record =
            CyriVanWorldData.get(helper.getLevel())
                .dormantUndeathMinionsFor(fixture.player.getUUID()).getFirst();
        CompoundTag healed = record.entityTag();
        // The fraction is written into the stored entity tag and read again on recall as the
        // health to restore.
        healed.putDouble("cyrivan_undeath_storage_initial_fraction", 1.0);
        // The player's records are replaced with this one edited record, which keeps the original
        // owner and dimension.
        CyriVanWorldData.get(helper.getLevel()).replaceDormantUndeathMinions(
            fixture.player.getUUID(), List.of(
                new CyriVanWorldData.DormantUndeathMinion(
                    fixture.player.getUUID(), record.dimension(), healed, 0L, true)));
        GodUndeathLogic.handleUndeathMinionRosterAction(
            fixture.player, "recall", id);
        Mob restored = fixture.restored(id);
        near(helper, restored.getMaxHealth(), restored.getHealth(),
            "Stored healing must apply to the real boss");
        // Five ticks give the boss's native logic a chance to re-apply the damage it recorded
        // before storage.
        helper.runAfterDelay(5L, () -> {
          try {
            near(helper, restored.getMaxHealth(), restored.getHealth(),
                "Native AI must not restore stale damage after recall");
            helper.succeed();
          } finally {
            fixture.close();
          }
        });
      } catch (RuntimeException failure) {
        fixture.close();
        throw failure;
      }
    });
  }

  /**
   * An owned boss is killed by a player attack, and the dormant record that death leaves is
   * rewritten with the current game time. After recall its saved spawn point is moved 200 blocks
   * away. After 380 idle ticks it must be alive, within 4 blocks of where it was summoned, and
   * listed as the player's single roster entry.
   */
  @GameTest(template = "empty", timeoutTicks = 450)
  public static void revivedPaladinSurvivesBeyondItsNativeDeathAnimation(
      GameTestHelper helper) {
    Fixture fixture = new Fixture(helper);
    Mob boss = fixture.paladin(true);
    UUID id = boss.getUUID();
    helper.runAfterDelay(3L, () -> {
      // Health is zeroed before die so the entity is in a dead state when its death is processed.
      boss.setHealth(0.0F);
      boss.die(fixture.player.damageSources().playerAttack(fixture.player));
      helper.runAfterDelay(3L, () -> {
        try {
          CyriVanWorldData world = CyriVanWorldData.get(helper.getLevel());
          // Reading the first record assumes the death above produced one; an empty list throws
          // and reaches the catch that closes the fixture.
          CyriVanWorldData.DormantUndeathMinion record =
              world.dormantUndeathMinionsFor(fixture.player.getUUID()).getFirst();
          world.replaceDormantUndeathMinions(fixture.player.getUUID(), List.of(
              new CyriVanWorldData.DormantUndeathMinion(fixture.player.getUUID(),
                  record.dimension(), record.entityTag(), helper.getLevel().getGameTime(), false)));
          GodUndeathLogic.handleUndeathMinionRosterAction(
              fixture.player, "recall", id);
          Mob restored = fixture.restored(id);
          Vec3 summonedAt = restored.position();
          // Move the boss's saved arena far away to check it does not return there
          try {
            // The method is found by name on the runtime class; any reflection failure becomes an
            // IllegalStateException, a RuntimeException, so the outer catch still closes the
            // fixture.
            restored.getClass().getMethod("setSpawnBlockPos", BlockPos.class)
                .invoke(restored, restored.blockPosition().offset(200, 0, 0));
          } catch (ReflectiveOperationException failure) {
            throw new IllegalStateException(failure);
          }
          // The delays add up to 3 + 3 + 380 = 386 ticks, which leaves headroom under the 450-tick
          // timeout.
          helper.runAfterDelay(380L, () -> {
            try {
              helper.assertTrue(restored.isAlive() && !restored.isRemoved(),
                  "The revived real boss must survive its old death-animation duration");
              double dx = restored.getX() - summonedAt.x;
              double dz = restored.getZ() - summonedAt.z;
              // Only horizontal distance is compared; a squared distance under 16 means the boss
              // is within 4 blocks of its summon point in x and z.
              helper.assertTrue(dx * dx + dz * dz < 16.0,
                  "Raised bosses must not teleport back to a saved arena after idling");
              CyriVanSavedData.DivineAlignment alignment =
                  CyriVanSavedData.get(helper.getLevel()).getAlignment(fixture.player.getUUID())
                      .orElseThrow();
              // The roster is built from the player's alignment, which the Fixture set; both the
              // entry count and the slot UUID must match the recalled boss.
              UndeathMinionRosterPacket roster =
                  GodUndeathLogic.minionRoster(fixture.player, alignment);
              helper.assertTrue(roster.entries().size() == 1
                  && roster.entries().getFirst().slotId().equals(id),
                  "The player must retain exactly one servant entry");
              helper.succeed();
            } finally {
              fixture.close();
            }
          });
        } catch (RuntimeException failure) {
          fixture.close();
          throw failure;
        }
      });
    });
  }

  /**
   * A zombie owned by the player and removed as KILLED at 0 HP must leave exactly one dormant
   * record. A second owned zombie removed as UNLOADED_TO_CHUNK must not add another, so the count
   * stays at one.
   */
  @GameTest(template = "empty", timeoutTicks = 60)
  public static void privateDeathRemovalIsRecoveredButUnloadIsNotCopied(
      GameTestHelper helper) {
    try (Fixture fixture = new Fixture(helper)) {
      Zombie dead = EntityType.ZOMBIE.create(helper.getLevel());
      dead.moveTo(fixture.player.position());
      dead.getPersistentData().putUUID(GodTuning.undeathMinionOwnerKey(),
          fixture.player.getUUID());
      helper.getLevel().addFreshEntity(dead);
      // Both zombies go into bodies, so close() forgets and discards them even after their removal
      // here.
      fixture.bodies.add(dead);
      dead.setHealth(0.0F);
      dead.remove(Entity.RemovalReason.KILLED);
      // The same world data instance is read for both counts, so the second check sees any record
      // the unload might have added.
      CyriVanWorldData world = CyriVanWorldData.get(helper.getLevel());
      helper.assertTrue(world.dormantUndeathMinionsFor(fixture.player.getUUID()).size() == 1,
          "Private native death removal must retain one recovery record");
      Zombie unloaded = EntityType.ZOMBIE.create(helper.getLevel());
      unloaded.moveTo(fixture.player.position());
      unloaded.getPersistentData().putUUID(GodTuning.undeathMinionOwnerKey(),
          fixture.player.getUUID());
      helper.getLevel().addFreshEntity(unloaded);
      fixture.bodies.add(unloaded);
      unloaded.remove(Entity.RemovalReason.UNLOADED_TO_CHUNK);
      helper.assertTrue(world.dormantUndeathMinionsFor(fixture.player.getUUID()).size() == 1,
          "Unloading must not create a second copy");
      helper.succeed();
    }
  }
}
