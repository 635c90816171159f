/*
 * Runs NeoForge game tests for Heathen Curses by building real server players, passing hand-made
 * events to the HeathenCurses handlers in a chosen order, and checking curse masks, health,
 * attributes and effects. Each player comes from a Fixture opened in try-with-resources, so its
 * logout, saved-faith clearing and discard run even when an assertion throws. The expected counts
 * follow HeathenCursePolicy.earn. A god kill adds 3 and reaches AWAKENING at once, while a
 * follower kill adds 1, so a follower curse needs three kills. Curse progress is read from the
 * player's persistent data under "cyrivan_heathen_curses".
 */
package com.cyrivan.game.curse;

import com.cyrivan.data.CyriVanSavedData;
import com.cyrivan.game.alignment.GodType;
import com.mojang.authlib.GameProfile;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForgeMod;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.EntityTeleportEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Every test uses the empty template "test/torch_breaker_empty" by its bare name, without the
 * class prefix, and fails if it has not succeeded within 40 ticks.
 */
@GameTestHolder("cyrivan_heathen_curse_test")
@PrefixGameTestTemplate(false)
public final class HeathenCurseGameTests {

  private HeathenCurseGameTests() {}

  /**
   * Owns one test player and the FakePlayer whose connection it borrows. close() undoes the
   * player's curse session and saved faith before both entities are discarded.
   */
  private static final class Fixture implements AutoCloseable {
    final ServerPlayer player;
    final FakePlayer network;

    Fixture(GameTestHelper h) {
      GameProfile profile = new GameProfile(UUID.randomUUID(), "curse-test");
      player = new ServerPlayer(h.getLevel().getServer(), h.getLevel(), profile, ClientInformation.createDefault());
      network = new FakePlayer(h.getLevel(), profile);
      // Points the borrowed connection back at the real player, so anything reached through the
      // connection refers to the tested player rather than the fake one. Both entities share the
      // same random UUID.
      player.connection = network.connection;
      player.connection.player = player;
      player.setGameMode(GameType.SURVIVAL);
      try {
        // Remove spawn protection so damage assertions apply immediately.
        Field grace = ServerPlayer.class.getDeclaredField("spawnInvulnerableTime");
        grace.setAccessible(true);
        // Without this, hurt() during the grace period could be ignored, and the fire and prick
        // health checks would fail.
        grace.setInt(player, 0);
      } catch (ReflectiveOperationException failure) {
        throw new IllegalStateException(failure);
      }
      // Each player starts centred on relative block (5, 3, 5). The End tests place their target
      // five blocks along x from this position.
      player.moveTo(Vec3.atBottomCenterOf(h.absolutePos(new BlockPos(5, 3, 5))));
    }

    void curse(GodType faith) {
      // Awards a god kill (true) of a fresh random victim. Per HeathenCursePolicy.earn, this takes
      // a cursed faith straight from 0 to AWAKENING (3) points.
      HeathenCurses.earn(player, UUID.randomUUID(), faith, true);
    }

    @Override
    public void close() {
      // Clears this random UUID's faith from the shared saved data, so it cannot leak into later
      // tests in the same level.
      HeathenCurses.logout(new PlayerEvent.PlayerLoggedOutEvent(player));
      CyriVanSavedData.get(player.serverLevel()).clearGod(player.getUUID());
      player.discard();
      network.discard();
    }
  }

  @GameTest(template = "test/torch_breaker_empty", timeoutTicks = 40)
  public static void threeFollowerDeathsCountBeforeFaithIsCleared(GameTestHelper h) {
    // The killer outlives all three victims, and each victim fixture closes at the end of its loop
    // pass.
    try (Fixture killer = new Fixture(h)) {
      for (int i = 0; i < 3; i++) {
        try (Fixture victim = new Fixture(h)) {
          CyriVanSavedData data = CyriVanSavedData.get(h.getLevel());
          data.setFollower(victim.player.getUUID(), GodType.PLANT);
          LivingDeathEvent death = new LivingDeathEvent(
              victim.player,
              victim.player.damageSources().playerAttack(killer.player));

          // The victim's faith is cleared between captureDeath and finishDeath, so the award must
          // depend on the faith recorded at capture time.
          HeathenCurses.captureDeath(death);
          data.clearGod(victim.player.getUUID());
          HeathenCurses.finishDeath(death);

          // Each follower kill adds 1 point: after the first and second kills the killer has 1 and
          // 2 points, below AWAKENING, and only the third kill reaches 3 and activates PLANT.
          h.assertTrue(
              HeathenCurses.active(killer.player, GodType.PLANT) == (i == 2),
              "Only the third distinct follower kill awakens the curse");
        }
      }
      h.succeed();
    }
  }

  @GameTest(template = "test/torch_breaker_empty", timeoutTicks = 40)
  public static void oneGodDeathAwakensItsCurseButCancelledDeathsDoNot(GameTestHelper h) {
    try (Fixture killer = new Fixture(h);
        Fixture victim = new Fixture(h)) {
      CyriVanSavedData data = CyriVanSavedData.get(h.getLevel());
      data.setGod(victim.player.getUUID(), GodType.WATER);

      LivingDeathEvent death = new LivingDeathEvent(
          victim.player,
          victim.player.damageSources().playerAttack(killer.player));
      HeathenCurses.captureDeath(death);
      // Cancelling between capture and finish stands in for another listener preventing the death.
      // The mask must then stay 0.
      death.setCanceled(true);
      HeathenCurses.finishDeath(death);
      h.assertTrue(HeathenCurses.activeMask(killer.player) == 0,
          "A prevented death must not award resentment");

      // A new event is needed because the previous one stays cancelled.
      death = new LivingDeathEvent(victim.player, victim.player.damageSources().playerAttack(killer.player));
      HeathenCurses.captureDeath(death);
      HeathenCurses.finishDeath(death);
      h.assertTrue(HeathenCurses.active(killer.player, GodType.WATER),
          "A god kill awakens its own curse");
      h.succeed();
    }
  }

  @GameTest(template = "test/torch_breaker_empty", timeoutTicks = 40)
  public static void excludedFaithsNeverAwardCurses(GameTestHelper h) {
    try (Fixture f = new Fixture(h)) {
      // HeathenCursePolicy.bit maps each of these faiths to 0. The test also expects that no
      // persistent curse tag is written at all.
      for (GodType faith : new GodType[] {GodType.LIFE, GodType.WIND, GodType.FUNGAL}) f.curse(faith);
      h.assertTrue(HeathenCurses.activeMask(f.player) == 0
              && !f.player.getPersistentData().contains("cyrivan_heathen_curses"),
          "Light, Wind and Fungal must remain curse-free");
      h.succeed();
    }
  }

  @GameTest(template = "test/torch_breaker_empty", timeoutTicks = 40)
  public static void repeatedVictimsAreLimitedAndTheLedgerIsBounded(GameTestHelper h) {
    try (Fixture f = new Fixture(h)) {
      UUID victim = UUID.randomUUID();
      // All 100 kills happen in the same tick, so repeatAllowed never sees the 12,000 ticks it
      // needs. Only the first kill should count, for 1 point.
      for (int i = 0; i < 100; i++) HeathenCurses.earn(f.player, victim, GodType.PLANT, false);
      CompoundTag root = f.player.getPersistentData().getCompound("cyrivan_heathen_curses");
      h.assertTrue(root.getCompound("points").getInt(GodType.PLANT.id()) == 1,
          "Repeat kills cannot awaken a curse immediately");
      for (int i = 0; i < 60; i++) {
        // Sixty distinct victims are more than the 32 allowed by RECENT_VICTIM_LIMIT, which forces
        // the saved ledger to drop entries.
        HeathenCurses.earn(f.player, UUID.randomUUID(), GodType.PLANT, false);
      }
      h.assertTrue(root.getCompound("recent").size() <= HeathenCursePolicy.RECENT_VICTIM_LIMIT,
          "The saved victim ledger must be bounded");
      h.succeed();
    }
  }

  @GameTest(template = "test/torch_breaker_empty", timeoutTicks = 40)
  public static void faithProtectsMembersWithoutErasingResentment(GameTestHelper h) {
    try (Fixture f = new Fixture(h)) {
      f.curse(GodType.PLANT);
      var data = CyriVanSavedData.get(h.getLevel());
      // Becoming a follower keeps the awakened PLANT points but is expected to hide every active
      // curse.
      data.setFollower(f.player.getUUID(), GodType.WATER);
      h.assertTrue(HeathenCurses.activeMask(f.player) == 0, "Any faith must protect a follower");
      // This FIRE kill happens while the player is protected, and must add nothing that shows up
      // after the faith is cleared.
      f.curse(GodType.FIRE);
      data.clearGod(f.player.getUUID());
      h.assertTrue(HeathenCurses.active(f.player, GodType.PLANT)
              && !HeathenCurses.active(f.player, GodType.FIRE),
          "Old resentment remains, but protected kills cannot add new curses");
      // The faith has already been cleared, so only the game mode can explain an empty mask here.
      f.player.setGameMode(GameType.CREATIVE);
      h.assertTrue(HeathenCurses.activeMask(f.player) == 0, "Creative mode must be exempt");
      f.player.setGameMode(GameType.SPECTATOR);
      h.assertTrue(HeathenCurses.activeMask(f.player) == 0, "Spectator mode must be exempt");
      h.succeed();
    }
  }

  @GameTest(template = "test/torch_breaker_empty", timeoutTicks = 40)
  public static void savedProgressSurvivesLoginAndRespawnWithoutSharingMutableData(GameTestHelper h) {
    try (Fixture original = new Fixture(h); Fixture restored = new Fixture(h)) {
      original.curse(GodType.UNDEATH);
      // The Clone event's true flag marks a copy made on death. Login then runs for the new
      // player, as it would after a respawn.
      HeathenCurses.clone(new PlayerEvent.Clone(restored.player, original.player, true));
      HeathenCurses.login(new PlayerEvent.PlayerLoggedInEvent(restored.player));
      h.assertTrue(HeathenCurses.active(restored.player, GodType.UNDEATH),
          "The curse must survive respawn and login");
      // Zeroing the original's points after cloning must not touch the restored player, which
      // shows the clone holds its own tag.
      original.player.getPersistentData().getCompound("cyrivan_heathen_curses")
          .getCompound("points").putInt(GodType.UNDEATH.id(), 0);
      h.assertTrue(HeathenCurses.active(restored.player, GodType.UNDEATH),
          "Clone data must be an independent copy");
      h.succeed();
    }
  }

  @GameTest(template = "test/torch_breaker_empty", timeoutTicks = 40)
  public static void plantBreakingPricksOnlyCursedUnprotectedPlayers(GameTestHelper h) {
    try (Fixture f = new Fixture(h)) {
      f.curse(GodType.PLANT);
      BlockPos pos = h.absolutePos(new BlockPos(4, 3, 4));

      var stone = new BlockEvent.BreakEvent(
          h.getLevel(), pos, Blocks.STONE.defaultBlockState(), f.player);
      HeathenCurses.breakPlant(stone);
      h.assertTrue(f.player.getHealth() == 20.0F, "Stone is not a plant");

      var plant = new BlockEvent.BreakEvent(
          h.getLevel(), pos, Blocks.DANDELION.defaultBlockState(), f.player);
      // A break already cancelled by someone else must leave health at 20.
      plant.setCanceled(true);
      HeathenCurses.breakPlant(plant);
      h.assertTrue(f.player.getHealth() == 20.0F, "A cancelled break must not prick");

      plant.setCanceled(false);
      HeathenCurses.breakPlant(plant);
      // 20 - 1 = 19 health, with the player in survival mode and spawn protection removed.
      h.assertTrue(f.player.getHealth() == 19.0F, "A plant pricks for one health point, half a heart");

      // Resets the hurt cooldown left by the prick, so that a second prick would actually lower
      // health if the faith failed to stop it.
      f.player.invulnerableTime = 0;
      f.player.setHealth(20.0F);
      CyriVanSavedData.get(h.getLevel()).setFollower(f.player.getUUID(), GodType.WATER);
      HeathenCurses.breakPlant(plant);
      h.assertTrue(f.player.getHealth() == 20.0F, "A faith's protection must prevent the prick");
      h.succeed();
    }
  }

  @GameTest(template = "test/torch_breaker_empty", timeoutTicks = 40)
  public static void fireBurnsHotterWithoutAmplifyingOtherDamage(GameTestHelper h) {
    try (Fixture f = new Fixture(h)) {
      f.curse(GodType.FIRE);
      // With the FIRE curse, 4 in-fire damage is expected to cost 6 health (20 to 14), a factor of
      // 1.5. Generic damage below must cost exactly 4 (20 to 16).
      f.player.hurt(f.player.damageSources().inFire(), 4.0F);
      h.assertTrue(Math.abs(f.player.getHealth() - 14.0F) < 0.01,
          "Four fire damage must become six");

      // Clears the cooldown from the fire hit, because a second hurt() within it would be reduced
      // or ignored and spoil the 16.0 check.
      f.player.invulnerableTime = 0;
      f.player.setHealth(20.0F);
      f.player.hurt(f.player.damageSources().generic(), 4.0F);
      h.assertTrue(Math.abs(f.player.getHealth() - 16.0F) < 0.01,
          "Unrelated damage must remain unchanged");
      h.succeed();
    }
  }

  @GameTest(template = "test/torch_breaker_empty", timeoutTicks = 40)
  public static void waterWeightReducesSwimmingAndFullyCleansUp(GameTestHelper h) {
    try (Fixture f = new Fixture(h)) {
      f.curse(GodType.WATER);
      f.player.setDeltaMovement(0.1, 0.2, 0.1);
      // Read before any penalty, so the later checks compare against the unmodified value.
      double normal = f.player.getAttributeValue(NeoForgeMod.SWIM_SPEED);

      // Full weight is WATER_WEIGHT_TICKS (60). swimPenalty(60) is -0.95, leaving 5% of normal
      // speed. weightedSwimming caps y at min(0.2, 0.04 - 0.10) = -0.06, which is why the upward
      // motion set above must turn negative.
      HeathenCurses.applyWaterWeight(f.player, HeathenCursePolicy.WATER_WEIGHT_TICKS);
      h.assertTrue(Math.abs(f.player.getAttributeValue(NeoForgeMod.SWIM_SPEED) - normal * 0.05) < 0.0001,
          "Exhausted swimming must become heavy without changing base stats");
      h.assertTrue(f.player.getDeltaMovement().y < 0.0,
          "Full weight must prevent upward swimming");

      CyriVanSavedData.get(h.getLevel()).setFollower(f.player.getUUID(), GodType.WATER);
      // A single post-tick after joining a faith is expected to remove the WATER_WEIGHT modifier
      // completely, not just weaken it.
      HeathenCurses.tick(new PlayerTickEvent.Post(f.player));
      h.assertTrue(f.player.getAttribute(NeoForgeMod.SWIM_SPEED).getModifier(HeathenCurses.WATER_WEIGHT) == null,
          "Joining a faith must remove the swimming penalty");
      h.assertTrue(f.player.getAttributeValue(NeoForgeMod.SWIM_SPEED) == normal,
          "Normal swim speed must return exactly");
      h.succeed();
    }
  }

  @GameTest(template = "test/torch_breaker_empty", timeoutTicks = 40)
  public static void successfulEndTravelDisorientsButCancelledOrFailedAttemptsDoNot(GameTestHelper h) {
    try (Fixture f = new Fixture(h)) {
      f.curse(GodType.END);
      Vec3 target = f.player.position().add(5.0, 0.0, 0.0);
      var travel = new EntityTeleportEvent.ChorusFruit(f.player, target.x, target.y, target.z);
      // A cancelled chorus teleport followed by a tick must not apply confusion.
      travel.setCanceled(true);
      HeathenCurses.teleport(travel);
      HeathenCurses.tick(new PlayerTickEvent.Post(f.player));
      h.assertTrue(!f.player.hasEffect(MobEffects.CONFUSION), "Cancelled travel must be harmless");

      travel.setCanceled(false);
      // The event is no longer cancelled, but the player has not moved to the target, so the
      // landing counts as unsuccessful.
      HeathenCurses.teleport(travel);
      HeathenCurses.tick(new PlayerTickEvent.Post(f.player));
      h.assertTrue(!f.player.hasEffect(MobEffects.CONFUSION), "An unsuccessful landing must be harmless");

      // Only once the player actually stands at the event's target does the next tick apply
      // confusion.
      f.player.moveTo(target);
      HeathenCurses.tick(new PlayerTickEvent.Post(f.player));
      h.assertTrue(f.player.hasEffect(MobEffects.CONFUSION),
          "Successful End travel must briefly disorient");
      h.succeed();
    }
  }

  @GameTest(template = "test/torch_breaker_empty", timeoutTicks = 40)
  public static void commandTeleportsAreNotCursed(GameTestHelper h) {
    try (Fixture f = new Fixture(h)) {
      f.curse(GodType.END);
      Vec3 target = f.player.position().add(5.0, 0.0, 0.0);
      // Even after a real move to the target, a command teleport must not disorient the player.
      HeathenCurses.teleport(new EntityTeleportEvent.TeleportCommand(f.player, target.x, target.y, target.z));
      f.player.moveTo(target);
      HeathenCurses.tick(new PlayerTickEvent.Post(f.player));
      h.assertTrue(!f.player.hasEffect(MobEffects.CONFUSION),
          "Admin or rescue teleports must remain unaffected");
      h.succeed();
    }
  }

  @GameTest(template = "test/torch_breaker_empty", timeoutTicks = 40)
  public static void deathHauntsCanUseSlainPlayersWithoutSpawningEntities(GameTestHelper h) {
    LinkedHashMap<BlockPos, BlockState> blocks = new LinkedHashMap<>();
    try (Fixture f = new Fixture(h)) {
      f.curse(GodType.UNDEATH);
      h.assertTrue(f.player.getPersistentData().getCompound("cyrivan_heathen_curses")
              .hasUUID("lastVictim"),
          "A slain player's identity must be retained even without creature kills");
      // Clear standing room on both sides of the player's view, remembering the original blocks.
      for (int side : new int[] {-1, 1}) {
        // Uses the facing vector (-sin yaw, cos yaw), turned 52 degrees to each side, six blocks
        // out. At yaw 0 and side 1, the offset is about (-4.73, 0, 3.69).
        double angle = Math.toRadians(f.player.getYRot() + side * 52);
        BlockPos feet = BlockPos.containing(f.player.position()
            .add(-Math.sin(angle) * 6.0, 0.0, Math.cos(angle) * 6.0));
        for (int dy = -1; dy <= 3; dy++) {
          BlockPos pos = feet.above(dy);
          blocks.putIfAbsent(pos, h.getLevel().getBlockState(pos));
          // Makes one stone floor block and four air blocks (dy 0 to 3) per side. Flag 2 sends the
          // change to clients without neighbour updates. putIfAbsent keeps the first saved state
          // if the two columns overlap.
          h.getLevel().setBlock(pos, dy < 0 ? Blocks.STONE.defaultBlockState() : Blocks.AIR.defaultBlockState(), 2);
        }
      }

      AABB area = f.player.getBoundingBox().inflate(12.0);
      // Counting living entities within 12 blocks before and after the haunt checks that the
      // apparition adds no real entity.
      int before = h.getLevel().getEntitiesOfClass(LivingEntity.class, area).size();
      h.assertTrue(HeathenCurses.haunt(f.player, HeathenCurses.activeMask(f.player)),
          "A PvP-earned curse must produce a player apparition without needing mob kills");
      int after = h.getLevel().getEntitiesOfClass(LivingEntity.class, area).size();
      h.assertTrue(before == after,
          "A haunting must not add a real creature, hitbox or combat target");
      h.succeed();
    } finally {
      // Runs after the fixture has closed, restoring every changed block even when an assertion
      // failed.
      blocks.forEach((pos, state) -> h.getLevel().setBlock(pos, state, 2));
    }
  }
}
