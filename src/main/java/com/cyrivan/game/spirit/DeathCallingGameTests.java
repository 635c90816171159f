/*
 * Game tests drive the death-calling ritual on fake players and check the outcome through max
 * health, spectator mode, saved faith and the persistent tag. Each test starts from player(),
 * which builds a soul-sand floor and writes an INVITING record whose home, fire and last positions
 * all sit at the player's feet. The test then commits, ticks by hand, logs out and in, or accepts
 * a faith, and asserts the result. Every test undoes its work in a finally block (abort, clearGod,
 * discard) because tests in a batch share the level and its saved data.
 */
package com.cyrivan.game.spirit;

import com.cyrivan.data.CyriVanSavedData;
import com.cyrivan.game.alignment.GodType;
import com.cyrivan.world.entity.plant.FloraWispEntity;
import com.mojang.authlib.GameProfile;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * With prefixing turned off, the template name "empty" is looked up as given, not prefixed by the
 * class name.
 */
@GameTestHolder("cyrivan_death_calling_test")
@PrefixGameTestTemplate(false)
public final class DeathCallingGameTests {
  private DeathCallingGameTests() {}

  /**
   * Each call gets a random UUID, so two players built in one test never share an identity or
   * saved-data entry.
   */
  private static FakePlayer player(GameTestHelper helper) {
    var player = new FakePlayer(helper.getLevel(), new GameProfile(UUID.randomUUID(), "calling-test"));
    player.setGameMode(GameType.SURVIVAL);
    BlockPos floor = helper.absolutePos(new BlockPos(4, 2, 4));
    // Flag 3 triggers neighbour updates and sends the change to clients.
    helper.getLevel().setBlock(floor, Blocks.SOUL_SAND.defaultBlockState(), 3);
    player.moveTo(Vec3.atBottomCenterOf(floor.above()));
    player.setOnGround(true);
    var tag = new CompoundTag();
    // Acceptance must present this token; the tests use a random UUID as a token that does not
    // match it.
    tag.putUUID("token", UUID.randomUUID());
    tag.putUUID("wispUUID", UUID.randomUUID());
    tag.putInt("phase", DeathCallingPolicy.INVITING);
    tag.putString("dimension", player.level().dimension().location().toString());
    tag.putInt("wisp", -1);
    tag.putInt("mode", GameType.SURVIVAL.getId());
    tag.putFloat("health", player.getHealth());
    // All three positions equal the player's feet, so the fire origin is wherever the player was
    // standing when built.
    for (String key : new String[] {"home", "fire", "last"}) {
      var v = new CompoundTag();
      v.putDouble("x", player.getX()); v.putDouble("y", player.getY()); v.putDouble("z", player.getZ());
      tag.put(key, v);
    }
    // Tests read the record back under this same key.
    player.getPersistentData().put("cyrivan_death_calling", tag);
    return player;
  }

  /**
   * Synthetic Post events go straight into DeathCalling.tick, so count ritual ticks run at once
   * without waiting for real server ticks or the test timeout.
   */
  private static void tick(FakePlayer player, int count) {
    for (int i = 0; i < count; i++) DeathCalling.tick(new PlayerTickEvent.Post(player));
  }

  @GameTest(template = "empty", timeoutTicks = 80, batch = "death_calling")
  public static void refusalLeavesPlayerAloneAndOnlyContactCommits(GameTestHelper helper) {
    var player = player(helper);
    try {
      // A 2.0-block sideways offset is far outside DeathCallingPolicy.inFire's 0.65 horizontal
      // radius.
      player.moveTo(player.position().add(2.0, 0.0, 0.0));
      tick(player, 10);
      helper.assertTrue(DeathCalling.phase(player) == DeathCallingPolicy.INVITING
          && player.getMaxHealth() == 20.0F, "Nearby fire must not commit or burn a refusing player");

      player.moveTo(DeathCalling.origin(player));
      helper.assertTrue(DeathCalling.commit(player), "Walking into the fire must commit");
      // The expected value matches DeathCallingPolicy.remainingHealth(20, 120) = 20 × (1 −
      // 120/240) = 10. The ±0.1 band absorbs float rounding.
      tick(player, 120);
      helper.assertTrue(player.getMaxHealth() <= 10.1 && player.getMaxHealth() >= 9.9,
          "The ritual must consume maximum hearts");
      // Aborting halfway through the burn must undo both the health penalty and any mode change.
      DeathCalling.abort(player);
      helper.assertTrue(player.getMaxHealth() == 20.0F && !player.isSpectator(),
          "Aborting must restore the attribute and physical mode");
      helper.succeed();
    } finally { DeathCalling.abort(player); player.discard(); }
  }

  @GameTest(template = "empty", timeoutTicks = 80, batch = "death_calling")
  public static void consumptionPreservesInventoryAndOnlyEvilChoicesRestoreTheBody(GameTestHelper helper) {
    var player = player(helper);
    try {
      player.getInventory().setItem(0, new ItemStack(Items.DIAMOND, 7));
      player.experienceLevel = 12;
      DeathCalling.commit(player);
      // 240 equals BURN_TICKS, so the burn runs to completion and the player should be bodyless.
      tick(player, 240);
      helper.assertTrue(DeathCalling.bodyless(player) && player.isSpectator(),
          "The consumed player must be a bodyless spectator");
      helper.assertTrue(player.getMaxHealth() == 20.0F, "No maximum-health penalty may remain on the soul");

      UUID token = player.getPersistentData().getCompound("cyrivan_death_calling").getUUID("token");
      // LIFE is expected to fail DeathCallingPolicy.accepts, which admits only faiths with EVIL
      // alignment.
      DeathCalling.accept(player, token, GodType.LIFE);
      helper.assertTrue(DeathCalling.bodyless(player), "Good faith must reject this calling");
      // This call has the right faith but a wrong token. Both rejections run before the valid
      // call, so a success cannot hide a failure.
      DeathCalling.accept(player, UUID.randomUUID(), GodType.UNDEATH);
      helper.assertTrue(DeathCalling.bodyless(player), "Stale tokens cannot choose a faith");
      DeathCalling.accept(player, token, GodType.UNDEATH);
      helper.assertTrue(!DeathCalling.bodyless(player) && !player.isSpectator(),
          "Acceptance must restore a physical player");
      helper.assertTrue(CyriVanSavedData.get(helper.getLevel()).getGod(player.getUUID()).orElse(null)
          == GodType.UNDEATH, "Death must accept the soul");
      helper.assertTrue(player.getInventory().getItem(0).is(Items.DIAMOND)
          && player.getInventory().getItem(0).getCount() == 7 && player.experienceLevel == 12,
          "Items and XP must not be lost or duplicated");
      // Acceptance must leave spirit cultivation at level 1, not higher.
      helper.assertTrue(SpiritCultivation.state(player).level() == 1, "A calling grants only the first spirit level");
      helper.succeed();
    } finally {
      DeathCalling.abort(player);
      // The faith is stored in level-wide saved data, so it must be cleared or it leaks into later
      // tests.
      CyriVanSavedData.get(helper.getLevel()).clearGod(player.getUUID());
      player.discard();
    }
  }

  @GameTest(template = "empty", timeoutTicks = 80, batch = "death_calling")
  public static void savedBodylessStateReconnectsAndCanChooseFungal(GameTestHelper helper) {
    var player = player(helper);
    // The second fake player has its own UUID and fresh record and plays the reconnected copy of
    // the first.
    var restored = player(helper);
    try {
      DeathCalling.commit(player);
      tick(player, 240);
      // The copy is taken before logout so that exactly the consumed-state record can be replayed.
      CompoundTag saved = player.getPersistentData().getCompound("cyrivan_death_calling").copy();
      DeathCalling.logout(new PlayerEvent.PlayerLoggedOutEvent(player));
      // This replaces restored's fresh INVITING record with the saved bodyless one before login
      // reads it.
      restored.getPersistentData().put("cyrivan_death_calling", saved);
      DeathCalling.login(new PlayerEvent.PlayerLoggedInEvent(restored));
      helper.assertTrue(DeathCalling.bodyless(restored) && restored.isSpectator(),
          "A saved consumed soul must resume without a body");
      DeathCalling.accept(restored, saved.getUUID("token"), GodType.FUNGAL);
      // The faith may apply its own health rules; only the ritual-specific burn modifier
      // is checked here.
      helper.assertTrue(!restored.isSpectator() && restored.getAttribute(Attributes.MAX_HEALTH)
          .getModifier(ResourceLocation.fromNamespaceAndPath("cyrivan", "calling_soul_burn")) == null,
          "Fungal acceptance must restore the body without a burn penalty, preserving its own faith health rules");
      helper.assertTrue(CyriVanSavedData.get(helper.getLevel()).getGod(restored.getUUID()).orElse(null)
          == GodType.FUNGAL, "Fungal is an eligible evil faith");
      helper.succeed();
    } finally {
      DeathCalling.abort(player);
      DeathCalling.abort(restored);
      // Only restored accepted a faith, so only its entry needs clearing.
      CyriVanSavedData.get(helper.getLevel()).clearGod(restored.getUUID());
      player.discard();
      restored.discard();
    }
  }

  @GameTest(template = "empty", timeoutTicks = 80, batch = "death_calling")
  public static void burningCanResumeAfterLogoutWithoutStackingHealthModifiers(GameTestHelper helper) {
    var player = player(helper);
    try {
      DeathCalling.commit(player);
      // At 100 ticks the expected max health is 20 × (1 − 100/240) ≈ 11.67.
      tick(player, 100);
      float burnt = player.getMaxHealth();
      CompoundTag saved = player.getPersistentData().getCompound("cyrivan_death_calling").copy();
      DeathCalling.logout(new PlayerEvent.PlayerLoggedOutEvent(player));
      helper.assertTrue(player.getMaxHealth() == 20.0F, "Transient health penalties must be removed on logout");
      // The saved tag is put back after logout so login sees the mid-burn state.
      player.getPersistentData().put("cyrivan_death_calling", saved);
      DeathCalling.login(new PlayerEvent.PlayerLoggedInEvent(player));
      tick(player, 1);
      // One more tick gives 20 × (1 − 101/240) ≈ 11.58, a drop of about 0.08. A penalty applied
      // twice would fall far below the 0.2 band.
      helper.assertTrue(player.getMaxHealth() < burnt && player.getMaxHealth() > burnt - 0.2,
          "Saved consumption resumes once without stacking");
      DeathCalling.abort(player);
      helper.assertTrue(player.getMaxHealth() == 20.0F, "Normal capacity must be recoverable");
      helper.succeed();
    } finally {
      DeathCalling.abort(player);
      player.discard();
    }
  }

  /**
   * Reflection adds or removes the fake player in PlayerList's private players list and UUID
   * index. A missing field becomes an IllegalStateException.
   */
  private static void register(FakePlayer player, boolean add) {
    try {
      var list = player.getServer().getPlayerList();
      java.lang.reflect.Field field = net.minecraft.server.players.PlayerList.class
          .getDeclaredField("playersByUUID");
      field.setAccessible(true);
      @SuppressWarnings("unchecked")
      Map<UUID, ServerPlayer> index = (Map<UUID, ServerPlayer>) field.get(list);
      java.lang.reflect.Field playersField = net.minecraft.server.players.PlayerList.class
          .getDeclaredField("players");
      playersField.setAccessible(true);
      @SuppressWarnings("unchecked")
      List<ServerPlayer> players = (List<ServerPlayer>) playersField.get(list);
      if (add) {
        java.lang.reflect.Field channel = net.minecraft.network.Connection.class.getDeclaredField("channel");
        channel.setAccessible(true);
        // The fake connection gets an in-memory Netty channel, so anything sent to this player has
        // a channel to write to.
        channel.set(player.connection.getConnection(), new io.netty.channel.embedded.EmbeddedChannel());
        players.add(player);
        index.put(player.getUUID(), player);
      } else {
        players.remove(player);
        index.remove(player.getUUID());
      }
    } catch (ReflectiveOperationException failure) { throw new IllegalStateException(failure); }
  }

  @GameTest(template = "empty", timeoutTicks = 160, batch = "death_route")
  public static void operatorRouteUsesRealVillagerKillHistoryAndLoadedNavigation(GameTestHelper helper) {
    var player = player(helper);
    // The prepared record is dropped, so DeathCalling.test must create the calling from nothing.
    player.getPersistentData().remove("cyrivan_death_calling");
    var level = helper.getLevel();
    BlockPos center = player.blockPosition();
    // Shifting block coordinates right by 4 gives chunk coordinates. This loads a 7×7 chunk square
    // around the player.
    for (int z = (center.getZ() >> 4) - 3; z <= (center.getZ() >> 4) + 3; z++) {
      for (int x = (center.getX() >> 4) - 3; x <= (center.getX() >> 4) + 3; x++) level.getChunk(x, z);
    }
    // This lays a 41×41 soul-sand floor one block down. Flag 2 sends changes to clients without
    // neighbour updates.
    for (BlockPos pos : BlockPos.betweenClosed(center.offset(-20, -1, -20), center.offset(20, -1, 20))) {
      level.setBlock(pos, Blocks.SOUL_SAND.defaultBlockState(), 2);
    }
    // The three layers above the floor are cleared to air so nothing blocks movement across the
    // area.
    for (BlockPos pos : BlockPos.betweenClosed(center.offset(-20, 0, -20), center.offset(20, 2, 20))) {
      level.setBlock(pos, Blocks.AIR.defaultBlockState(), 2);
    }
    // Install the same vanilla kill statistic path used by real play; no soul fixture.
    player.getStats().setValue(player, Stats.ENTITY_KILLED.get(EntityType.VILLAGER), 3);
    try {
      // Registration has to happen before test() so the player is listed in the server's player
      // list when the route is queued.
      register(player, true);
      helper.assertTrue(DeathCalling.test(player), "The operator route must be queued");
      // The checks run 30 ticks later, after the route has had time to spawn its wisp.
      helper.runAfterDelay(30L, () -> {
        try {
          helper.assertTrue(DeathCalling.phase(player) == DeathCallingPolicy.GUIDING,
              "A real loaded route must spawn its wisp");
          var tag = player.getPersistentData().getCompound("cyrivan_death_calling");
          // Type 10 is the NBT compound tag id, so each watcher entry is read as a compound.
          var souls = tag.getList("watchers", 10);
          // The upper bound of 12 equals DeathCallingPolicy.MAX_WATCHERS.
          helper.assertTrue(souls.size() >= 4 && souls.size() <= 12,
              "The private congregation must stay bounded");
          for (int i = 0; i < souls.size(); i++) {
            // The stats contain only villager kills, so every watcher must carry the villager
            // entity type.
            helper.assertTrue(souls.getCompound(i).getString("type").equals("minecraft:villager"),
                "Villager kills must be represented, not excluded as miscellaneous entities");
          }
          Entity wisp = level.getEntity(tag.getUUID("wispUUID"));
          helper.assertTrue(wisp instanceof FloraWispEntity e && e.deathCalling(),
              "The route must use the Death wisp, not a water invitation");
          // The wisp lives in the shared level and has to be removed by hand.
          wisp.discard();
          helper.succeed();
        } finally {
          // The test method returns before this callback runs, so the callback must do its own
          // cleanup.
          DeathCalling.abort(player); register(player, false); player.discard();
        }
      });
    } catch (RuntimeException | Error failure) {
      DeathCalling.abort(player); register(player, false); player.discard();
      throw failure;
    }
  }
}
