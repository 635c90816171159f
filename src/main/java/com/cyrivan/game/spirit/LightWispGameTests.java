/*
 * Game tests for the Light wisp encounter rules, run against a stone-floored air box at sea level
 * with the level clock set to noon. Each test builds a Fixture, which loads nearby chunks, clears
 * the box and registers a fake survival player in the server's player list. The test then calls
 * the encounter, morality and wisp methods directly and checks the results, sometimes after
 * scheduled delays. Fixture records every block it overwrites and the starting clock, so close()
 * can put them back. Tests with delayed callbacks close the fixture in a catch block or in their
 * last callback; tests that finish at once use try-with-resources.
 */
package com.cyrivan.game.spirit;

import com.cyrivan.data.CyriVanSavedData;
import com.cyrivan.game.GodTuning;
import com.cyrivan.game.alignment.GodType;
import com.cyrivan.registry.GodEntities;
import com.cyrivan.world.entity.plant.FloraWispEntity;
import com.mojang.authlib.GameProfile;

import io.netty.channel.embedded.EmbeddedChannel;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.navigation.FlyingPathNavigation;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.monster.ZombieVillager;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.living.LivingConversionEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Every test below has its own batch name, so no two share a batch; each one changes the
 * level-wide day time, which tests sharing a batch would otherwise see.
 */
@GameTestHolder("cyrivan_light_wisp_test")
@PrefixGameTestTemplate(false)
public final class LightWispGameTests {
    private LightWispGameTests() {}

    /**
     * Holds the helper, the fake player and every entity and block change a test makes, so that
     * close() can undo them all.
     */
    private static final class Fixture implements AutoCloseable {
        final GameTestHelper h;
        final FakePlayer player;
        final BlockPos origin;
        final BlockPos stand;
        /**
         * close() restores this value plus the game ticks that have passed, so the day clock
         * resumes as if it had run normally: oldDay 1000 with 75 elapsed ticks becomes 1075.
         */
        final long oldDay;
        final long startTime;
        /**
         * Because put() uses putIfAbsent, the first recorded state for a position is kept, so a
         * block changed twice is still restored to its state from before the test.
         */
        final Map<BlockPos, BlockState> blocks = new LinkedHashMap<>();
        final List<FloraWispEntity> wisps = new ArrayList<>();
        final List<Mob> mobs = new ArrayList<>();

        Fixture(GameTestHelper helper) throws Exception {
            h = helper;
            ServerLevel level = h.getLevel();
            // The test structure's local (8,3,8) is only used for its column; the height comes
            // from the sea level below.
            BlockPos center = h.absolutePos(new BlockPos(8, 3, 8));
            oldDay = level.getDayTime();
            startTime = level.getGameTime();
            level.setDayTime(6000L);
            level.updateSkyBrightness();
            origin = new BlockPos(center.getX(), level.getSeaLevel(), center.getZ());
            // Six blocks south of origin is the clearing that every spawned wisp is configured to
            // lead to.
            stand = origin.south(6);

            // Forces loading of a 7 by 7 square of chunks, three in each direction from the
            // origin's chunk, before any blocks or entities are placed.
            for (int chunkX = (origin.getX() >> 4) - 3; chunkX <= (origin.getX() >> 4) + 3; chunkX++)
                for (int chunkZ = (origin.getZ() >> 4) - 3; chunkZ <= (origin.getZ() >> 4) + 3; chunkZ++)
                    level.getChunk(chunkX, chunkZ);

            // Fills a 19 by 19 area: layer -1 becomes a stone floor and layers 0 to 5 become air,
            // which records 2527 original states.
            for (int x = -9; x <= 9; x++)
                for (int z = -9; z <= 9; z++)
                    for (int y = -1; y <= 5; y++)
                        put(origin.offset(x, y, z), y == -1
                                ? Blocks.STONE.defaultBlockState()
                                : Blocks.AIR.defaultBlockState());

            // A random UUID per fixture keeps one test's player data and owned wisps apart from
            // another's.
            player = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "light-wisp-test"));
            player.setGameMode(GameType.SURVIVAL);
            player.moveTo(origin.getBottomCenter());
            player.setOnGround(true);
            // Give the fake player a working channel and register it as online so server lookups find it.
            Field channel = Connection.class.getDeclaredField("channel");
            channel.setAccessible(true);
            channel.set(player.connection.getConnection(), new EmbeddedChannel());
            PlayerList list = player.server.getPlayerList();
            Field players = PlayerList.class.getDeclaredField("players");
            players.setAccessible(true);
            ((List<ServerPlayer>) players.get(list)).add(player);
            Field ids = PlayerList.class.getDeclaredField("playersByUUID");
            ids.setAccessible(true);
            ((Map<UUID, ServerPlayer>) ids.get(list)).put(player.getUUID(), player);

            // Sets the next attempt 90,000 overworld ticks ahead, and every test starts from that
            // value; the dawn test sets it to 0 when it wants tick-driven behaviour.
            CompoundTag data = new CompoundTag();
            data.putLong("nextAttempt", level.getServer().overworld().getGameTime() + 90_000L);
            player.getPersistentData().put("cyrivan_light_wisp", data);
        }

        /**
         * Records the original state before overwriting it. UPDATE_CLIENTS sends the change to
         * clients but does not notify neighbouring blocks.
         */
        void put(BlockPos pos, BlockState state) {
            blocks.putIfAbsent(pos.immutable(), h.getLevel().getBlockState(pos));
            h.getLevel().setBlock(pos, state, Block.UPDATE_CLIENTS);
        }

        /**
         * Configures the wisp for this player with the stand as both target positions and faith
         * LIFE. It is placed one block above the start, off the ground, and tracked so close()
         * discards it.
         */
        FloraWispEntity spawn(BlockPos start) {
            FloraWispEntity wisp = GodEntities.FLORA_WISP.get().create(h.getLevel());
            wisp.configure(player.getUUID(), stand, stand, GodType.LIFE);
            wisp.moveTo(start.above().getBottomCenter());
            wisp.setOnGround(false);
            h.getLevel().addFreshEntity(wisp);
            wisps.add(wisp);
            return wisp;
        }

        /**
         * Crouches the player and aims its eyes at the reflection point next to the stand. Yaw is
         * atan2(-dx, dz) in degrees, so a target straight south gives 0. Pitch is the negated
         * elevation angle, so a target one block up and one across gives -45. Setting xo/yo/zo to
         * the current position makes the previous-tick position equal the current one.
         */
        void contemplate() {
            player.setShiftKeyDown(true);
            Vec3 direction = LightWispEncounters.reflection(stand).subtract(player.getEyePosition());
            player.setYRot((float) Math.toDegrees(Math.atan2(-direction.x, direction.z)));
            player.setXRot((float) -Math.toDegrees(Math.atan2(direction.y,
                    direction.horizontalDistance())));
            player.xo = player.getX();
            player.yo = player.getY();
            player.zo = player.getZ();
        }

        /**
         * Sets the mob's health to zero and passes a player-attack death event to the kill
         * handler. The event is returned so the caller can mark it cancelled afterwards or deliver
         * it again.
         */
        LivingDeathEvent death(Mob mob) {
            mobs.add(mob);
            mob.setHealth(0.0F);
            LivingDeathEvent event = new LivingDeathEvent(mob,
                    h.getLevel().damageSources().playerAttack(player));
            LightWispEncounters.slain(event);
            return event;
        }

        /**
         * The zombie villager is never added to the level. Its saved data gets this player as the
         * converter and a 200-tick conversion timer, and is then loaded back, so the creature
         * appears mid-cure by this player.
         */
        ZombieVillager cureSource() {
            ZombieVillager zombie = EntityType.ZOMBIE_VILLAGER.create(h.getLevel());
            mobs.add(zombie);
            CompoundTag saved = zombie.saveWithoutId(new CompoundTag());
            saved.putUUID("ConversionPlayer", player.getUUID());
            saved.putInt("ConversionTime", 200);
            zombie.load(saved);
            return zombie;
        }

        Villager villager() {
            Villager villager = EntityType.VILLAGER.create(h.getLevel());
            mobs.add(villager);
            return villager;
        }

        /**
         * Reads the attention count from the same persistent compound the constructor writes. A
         * missing key reads as 0.
         */
        int attention() {
            return player.getPersistentData().getCompound("cyrivan_light_wisp").getInt("attention");
        }

        /**
         * Also collects wisps that encounters spawned for this player, so they are discarded along
         * with those from spawn(). The player is unregistered from both player-list collections
         * that the constructor added it to. Blocks and the clock are restored last.
         */
        @Override
        public void close() {
            wisps.addAll(FloraWispEncounters.ownedWisps(player));
            wisps.forEach(Entity::discard);
            mobs.forEach(Entity::discard);
            SpiritDreamInvitations.end(player, false);
            try {
                PlayerList list = player.server.getPlayerList();
                Field players = PlayerList.class.getDeclaredField("players");
                players.setAccessible(true);
                ((List<ServerPlayer>) players.get(list)).remove(player);
                Field ids = PlayerList.class.getDeclaredField("playersByUUID");
                ids.setAccessible(true);
                ((Map<UUID, ServerPlayer>) ids.get(list)).remove(player.getUUID());
            } catch (ReflectiveOperationException error) {
                // close() declares no checked exceptions, so reflection failures are rethrown
                // unchecked.
                throw new IllegalStateException(error);
            }
            ((EmbeddedChannel) player.connection.getConnection().channel()).finishAndReleaseAll();
            player.getTextFilter().leave();
            player.discard();
            blocks.forEach((pos, state) -> h.getLevel().setBlock(
                    pos, state, Block.UPDATE_CLIENTS));
            h.getLevel().setDayTime(oldDay + h.getLevel().getGameTime() - startTime);
            h.getLevel().updateSkyBrightness();
        }
    }

    @GameTest(template = "empty", templateNamespace = "cyrivan_rift_safety_test",
            timeoutTicks = 170, batch = "light_wisp_search")
    public static void operatorFindsASunlitClearingWithoutConsumingProgress(GameTestHelper h)
            throws Exception {
        // Attention is preset to 9, and a copy is kept so the test can show that an
        // operator-triggered search leaves attention and cooldown untouched.
        Fixture f = new Fixture(h);
        CompoundTag data = f.player.getPersistentData().getCompound("cyrivan_light_wisp");
        data.putInt("attention", 9);
        CompoundTag before = data.copy();
        try {
            h.assertTrue(FloraWispEncounters.testEncounter(f.player, GodType.LIFE, ignored -> {}),
                    "Light operator route must queue");
        } catch (Throwable error) {
            // The delayed check has not been scheduled yet when this throws, so the fixture must
            // be closed here.
            f.close();
            throw error;
        }
        // After 75 ticks, exactly one LIFE wisp must exist for the player, it must have gravity
        // off, and the saved compound must equal the snapshot.
        h.runAfterDelay(75L, () -> {
            try {
                List<FloraWispEntity> found = FloraWispEncounters.ownedWisps(f.player);
                h.assertTrue(found.size() == 1 && found.getFirst().faith() == GodType.LIFE,
                        "Ordinary lowland daylight must produce one Light wisp");
                h.assertTrue(found.getFirst().isNoGravity(), "The Light guide must hover");
                h.assertTrue(before.equals(f.player.getPersistentData()
                        .getCompound("cyrivan_light_wisp")),
                        "Testing must preserve attention and cooldown");
                h.succeed();
            } finally {
                f.close();
            }
        });
    }

    @GameTest(template = "empty", templateNamespace = "cyrivan_rift_safety_test",
            timeoutTicks = 430, batch = "light_wisp_entry")
    public static void guideFliesAroundStoneToAVoluntaryPoolOfLight(GameTestHelper h)
            throws Exception {
        Fixture f = new Fixture(h);
        // A four-high stone column at origin.south(3) stands between the wisp's start east of
        // origin and the stand six blocks south, so a straight path is blocked.
        for (int y = 0; y <= 3; y++)
            f.put(f.origin.south(3).above(y), Blocks.STONE.defaultBlockState());
        FloraWispEntity wisp = f.spawn(f.origin.east());
        h.runAfterDelay(270L, () -> {
            try {
                // fadingTicks above 20 is taken as proof the wisp reached the clearing. The
                // failure message reports its age and its offset from the stand.
                h.assertTrue(wisp.isAlive() && wisp.fadingTicks() > 20,
                        "Light must reach the clearing around stone: age=" + wisp.tickCount
                                + ", delta=" + wisp.position().subtract(f.stand.getBottomCenter()));
                h.assertTrue(h.getLevel().noCollision(wisp, wisp.getBoundingBox()),
                        "The guide must not phase through stone");
                h.assertTrue(!SpiritDreamInvitations.active(f.player),
                        "Following alone must not force entry");
                // Places the player two blocks north of the stand and makes it crouch and look at
                // the light; the check 80 ticks later expects the invitation to be active.
                f.player.moveTo(f.stand.north(2).getBottomCenter());
                f.player.setOnGround(true);
                f.contemplate();
            } catch (Throwable error) {
                f.close();
                throw error;
            }
        });
        h.runAfterDelay(350L, () -> {
            try {
                h.assertTrue(SpiritDreamInvitations.active(f.player),
                        "Kneeling and looking into the light must enter");
                // Entering must leave the player with no alignment in the saved data.
                h.assertTrue(CyriVanSavedData.get(h.getLevel())
                        .getAlignment(f.player.getUUID()).isEmpty(),
                        "The invitation must not assign a faith");
                h.succeed();
            } finally {
                f.close();
            }
        });
    }

    @GameTest(template = "empty", templateNamespace = "cyrivan_rift_safety_test",
            timeoutTicks = 120, batch = "light_wisp_wait")
    public static void guideHoversAndWaitsForItsVisitor(GameTestHelper h) throws Exception {
        Fixture f = new Fixture(h);
        // The player starts at origin and is moved 10 blocks west after 8 ticks; the wisp must
        // stay within about 0.32 blocks (squared distance 0.1) of its spawn and must not start
        // fading.
        FloraWispEntity wisp = f.spawn(f.origin.east());
        Vec3 start = wisp.position();
        h.runAfterDelay(8L, () -> f.player.moveTo(f.player.position().add(-10.0, 0.0, 0.0)));
        h.runAfterDelay(80L, () -> {
            try {
                h.assertTrue(wisp.isAlive()
                        && wisp.position().distanceToSqr(start) < 0.1
                        && wisp.fadingTicks() == 0,
                        "Light must wait for its visitor");
                h.succeed();
            } finally {
                f.close();
            }
        });
    }

    @GameTest(template = "empty", templateNamespace = "cyrivan_rift_safety_test",
            timeoutTicks = 40, batch = "light_wisp_cure")
    public static void curesEarnAttentionOnceEvenAtMaximumMorality(GameTestHelper h)
            throws Exception {
        try (Fixture f = new Fixture(h)) {
            ZombieVillager zombie = f.cureSource();
            Villager result = f.villager();
            // The same conversion event is delivered twice; attention must stay at CURE_ATTENTION
            // (4) after the repeat.
            var event = new LivingConversionEvent.Post(zombie, result);
            PlayerMorality.converted(event);
            h.assertTrue(f.attention() == LightWispPolicy.CURE_ATTENTION,
                    "One genuine cure must draw Light's attention");
            PlayerMorality.converted(event);
            h.assertTrue(f.attention() == LightWispPolicy.CURE_ATTENTION,
                    "A cured creature cannot be counted repeatedly");
            // Six more cure awards must bring the morality score to exactly 100, and the assertion
            // below checks that.
            for (int i = 0; i < 6; i++)
                PlayerMorality.award(f.player, MoralityPolicy.Action.CURE_VILLAGER);
            h.assertTrue(PlayerMorality.score(f.player)
                    == 100, "The test must reach maximum morality");
            PlayerMorality.converted(new LivingConversionEvent.Post(f.cureSource(), f.villager()));
            // A second, distinct cure adds another 4, giving 8, which is still under the attention
            // cap of 12.
            h.assertTrue(f.attention() == 8,
                    "New cures must still count when morality itself is capped");
            h.succeed();
        }
    }

    @GameTest(template = "empty", templateNamespace = "cyrivan_rift_safety_test",
            timeoutTicks = 170, batch = "light_wisp_combat")
    public static void onlyCompletedHostileUndeadKillsEarnBoundedAttention(GameTestHelper h)
            throws Exception {
        Fixture f = new Fixture(h);
        Zombie valid = EntityType.ZOMBIE.create(h.getLevel());
        // Only the first delivery of this zombie's death is expected to count; the event is handed
        // to the kill handler again on the next line.
        var repeated = f.death(valid);
        LightWispEncounters.slain(repeated);
        // This event is marked cancelled after the handler has already seen it.
        f.death(EntityType.ZOMBIE.create(h.getLevel())).setCanceled(true);
        Zombie restored = EntityType.ZOMBIE.create(h.getLevel());
        f.death(restored);
        // Health is restored after the death was reported.
        restored.setHealth(20.0F);
        Zombie servant = EntityType.ZOMBIE.create(h.getLevel());
        // Tags this zombie as the player's own undead minion.
        servant.getPersistentData().putUUID(GodTuning.undeathMinionOwnerKey(), f.player.getUUID());
        f.death(servant);
        f.death(EntityType.ZOMBIE_VILLAGER.create(h.getLevel()));
        f.death(EntityType.COW.create(h.getLevel()));
        f.death(EntityType.SPIDER.create(h.getLevel()));
        f.death(EntityType.ZOMBIFIED_PIGLIN.create(h.getLevel()));
        f.death(EntityType.SKELETON.create(h.getLevel()));
        // Of all the deaths above, the assertion after 10 ticks expects exactly one to have
        // counted.
        h.runAfterDelay(10L, () -> {
            try {
                h.assertTrue(f.attention() == 1,
                        "Cancelled/restored deaths, duplicate events, servants, curable villagers, passive mobs and rapid kills must not farm Light");
            } catch (Throwable error) {
                f.close();
                throw error;
            }
        });
        // The new kill comes 110 ticks in, past COMBAT_COOLDOWN of 100 ticks since the first
        // credited kill, so it must raise attention to 2.
        h.runAfterDelay(110L, () -> {
            try {
                f.death(EntityType.ZOMBIE.create(h.getLevel()));
            } catch (Throwable error) {
                f.close();
                throw error;
            }
        });
        h.runAfterDelay(120L, () -> {
            try {
                h.assertTrue(f.attention() == 2,
                        "A later genuine undead kill must count after the cooldown");
                h.succeed();
            } finally {
                f.close();
            }
        });
    }

    @GameTest(template = "empty", templateNamespace = "cyrivan_rift_safety_test",
            timeoutTicks = 40, batch = "light_wisp_dawn")
    public static void NighttimeDeedsWaitForDaylightWithoutBeingSpent(GameTestHelper h)
            throws Exception {
        try (Fixture f = new Fixture(h)) {
            CompoundTag data = f.player.getPersistentData()
                    .getCompound("cyrivan_light_wisp");
            // Sets 4 pending attention, activity recorded now and no scheduled attempt, then ticks
            // the player at 15000, which is night.
            data.putInt("attention", 4);
            data.putLong("lastActivity", h.getLevel().getServer().overworld().getGameTime());
            data.putLong("nextAttempt", 0L);
            h.getLevel().setDayTime(15_000L);
            h.getLevel().updateSkyBrightness();
            f.player.tickCount = 100;
            LightWispEncounters.tick(new PlayerTickEvent.Post(f.player));
            h.assertTrue(f.attention() == 4 && data.getLong("nextAttempt") == 0L,
                    "Night must preserve earned attention without searching");
            // Switching back to 6000 (noon) and ticking again must schedule a new attempt in the
            // future without any new kill.
            h.getLevel().setDayTime(6_000L);
            h.getLevel().updateSkyBrightness();
            f.player.tickCount = 200;
            LightWispEncounters.tick(new PlayerTickEvent.Post(f.player));
            h.assertTrue(data.getLong("nextAttempt")
                    > h.getLevel().getServer().overworld().getGameTime(),
                    "Dawn must retry pending attention without another kill");
            h.succeed();
        }
    }

    @GameTest(template = "empty", templateNamespace = "cyrivan_rift_safety_test",
            timeoutTicks = 40, batch = "light_wisp_morality")
    public static void destructiveMoralityBlocksTheInvitationButRestorationCanAtone(
            GameTestHelper h) throws Exception {
        try (Fixture f = new Fixture(h)) {
            // A single civilian kill must make the morality score fail the Light morality check.
            PlayerMorality.award(f.player, MoralityPolicy.Action.KILL_CIVILIAN);
            h.assertTrue(!LightWispEncounters.eligible(f.player)
                            && !FloraWispEncounters.testEncounter(f.player, GodType.LIFE,
                            ignored -> {}),
                    "Destructive morality must not attract Light");
            // Calling noticeCure directly on an ineligible player must leave attention at 0.
            LightWispEncounters.noticeCure(f.player);
            h.assertTrue(f.attention() == 0,
                    "Ineligible players must not farm attention directly");
            // A real cure event must both restore eligibility and add CURE_ATTENTION.
            PlayerMorality.converted(new LivingConversionEvent.Post(f.cureSource(), f.villager()));
            h.assertTrue(LightWispEncounters.eligible(f.player)
                            && f.attention() == LightWispPolicy.CURE_ATTENTION,
                    "A genuine cure that restores non-destructive morality may attract Light");
            h.succeed();
        }
    }

    @GameTest(template = "empty", templateNamespace = "cyrivan_rift_safety_test",
            timeoutTicks = 40, batch = "light_wisp_save")
    public static void chunkSavingRestoresTheLightGuideAndItsFlight(GameTestHelper h)
            throws Exception {
        try (Fixture f = new Fixture(h)) {
            FloraWispEntity original = f.spawn(f.origin);
            // An age of 170 ticks is written so the reload can be checked for the same age.
            original.tickCount = 170;
            CompoundTag tag = new CompoundTag();
            h.assertTrue(original.shouldBeSaved() && original.save(tag),
                    "Light must participate in ordinary entity saving");
            // The restored copy is never added to the level, so only the finally block below
            // discards it.
            FloraWispEntity restored = GodEntities.FLORA_WISP.get().create(h.getLevel());
            restored.load(tag);
            try {
                h.assertTrue(restored.faith() == GodType.LIFE
                                && restored.belongsTo(f.player.getUUID())
                                && restored.tickCount == 170,
                        "Reload must preserve identity and age");
                h.assertTrue(restored.isNoGravity()
                                && restored.getNavigation() instanceof FlyingPathNavigation,
                        "Reload must restore hovering");
                // Reconfiguring with a random owner who is not online, then ticking once, must not
                // remove the wisp.
                restored.configure(UUID.randomUUID(), f.stand, f.stand, GodType.LIFE);
                restored.tick();
                h.assertTrue(restored.isAlive(),
                        "Reload must allow time for the owner to reconnect");
                h.succeed();
            } finally {
                restored.discard();
            }
        }
    }

    @GameTest(template = "empty", templateNamespace = "cyrivan_rift_safety_test",
            timeoutTicks = 160, batch = "light_wisp_close")
    public static void nightClosesTheViewAndRejectsStaleEntry(GameTestHelper h) throws Exception {
        Fixture f = new Fixture(h);
        // The player starts two blocks north of the stand, and the wisp is spawned at the stand
        // itself, so it can open its view without travelling.
        f.player.moveTo(f.stand.north(2).getBottomCenter());
        FloraWispEntity wisp = f.spawn(f.stand);
        h.runAfterDelay(90L, () -> {
            try {
                h.assertTrue(wisp.fadingTicks() > 20, "Light must first open its view");
                // Turning to night after the view opened, entry must be refused even with the
                // player crouched and looking at the light, and 15 ticks later the wisp must be
                // gone.
                h.getLevel().setDayTime(15_000L);
                h.getLevel().updateSkyBrightness();
                f.contemplate();
                h.assertTrue(!SpiritDreamInvitations.enterFromWisp(
                                f.player, f.stand, GodType.LIFE),
                        "Night must reject stale entry");
            } catch (Throwable error) {
                f.close();
                throw error;
            }
        });
        h.runAfterDelay(105L, () -> {
            try {
                h.assertTrue(!wisp.isAlive() && !SpiritDreamInvitations.active(f.player),
                        "The view must close safely at night");
                h.succeed();
            } finally {
                f.close();
            }
        });
    }

    @GameTest(template = "empty", templateNamespace = "cyrivan_rift_safety_test",
            timeoutTicks = 210, batch = "light_wisp_gap")
    public static void clearingRequiresSafeGroundAndAWalkableRoute(GameTestHelper h)
            throws Exception {
        Fixture f = new Fixture(h);
        try {
            h.assertTrue(LightWispEncounters.clearing(h.getLevel(), f.stand),
                    "A lowland clearing must be suitable");
            // A stone block three above the stand must make the clearing fail the daylight check;
            // it is then set back to air.
            f.put(f.stand.above(3), Blocks.STONE.defaultBlockState());
            h.assertTrue(!LightWispEncounters.clearing(h.getLevel(), f.stand),
                    "A roof must block daylight");
            f.put(f.stand.above(3), Blocks.AIR.defaultBlockState());
            for (int x = -9; x <= 9; x++)
                for (int z = -9; z <= 9; z++) {
                    // Keeps the 3 by 3 floor under the origin (near) and the 3 by 3 floor under
                    // the stand at z 6 (far), and removes every other floor block. For example,
                    // (0,-1,6) stays and (0,-1,3) becomes air, leaving a gap between the two pads.
                    boolean near = Math.abs(x) <= 1 && Math.abs(z) <= 1;
                    boolean far = Math.abs(x) <= 1 && Math.abs(z - 6) <= 1;
                    if (!near && !far) f.put(f.origin.offset(x, -1, z), Blocks.AIR.defaultBlockState());
                }
            // The search is only queued here; 150 ticks later it must have produced no wisp for
            // the player.
            h.assertTrue(FloraWispEncounters.testEncounter(f.player, GodType.LIFE, ignored -> {}),
                    "A search may queue before the walking route is checked");
        } catch (Throwable error) {
            f.close();
            throw error;
        }
        h.runAfterDelay(150L, () -> {
            try {
                h.assertTrue(FloraWispEncounters.ownedWisps(f.player).isEmpty(),
                        "The guide must not lead a walking player across a gap");
                h.succeed();
            } finally {
                f.close();
            }
        });
    }
}
