/*
 * Runs game tests that check players can reach spirit meditation through prayer mats and flora
 * guides, and can earn progress there. The Water ocean test and the flora test each build a
 * temporary block area, then schedule delayed checks with `runAfterDelay`. Each keeps a `close`
 * runnable that undoes everything it changed, and runs it once on success or on the first failure.
 * The generator re-registers `@GameTest` methods from the other spirit test classes under this
 * holder, with a `readiness_` batch prefix and this namespace's `empty` template. Every test acts
 * through the `Visitor` fake player, which stores its last chat message instead of sending it.
 */
package com.cyrivan.game.spirit;

import com.cyrivan.data.CyriVanSavedData;
import com.cyrivan.game.ability.GodAbility;
import com.cyrivan.game.alignment.GodType;
import com.cyrivan.game.player.GodPlayerStateLogic;
import com.cyrivan.network.SpiritCultivationStatePacket;
import com.cyrivan.network.SpiritMeditationPacket;
import com.cyrivan.registry.GodBlocks;
import com.cyrivan.world.entity.plant.FloraWispEntity;
import com.mojang.authlib.GameProfile;

import io.netty.channel.embedded.EmbeddedChannel;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestGenerator;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestFunction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.tags.BiomeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Tests here are registered in this namespace, and `PrefixGameTestTemplate(false)` makes a
 * template name such as `empty` be used as written rather than prefixed with the class name.
 */
@GameTestHolder("cyrivan_spirit_readiness_test")
@PrefixGameTestTemplate(false)
public final class SpiritFaithReadinessGameTests {
    /**
     * Never constructed; the class only holds static test methods.
     */
    private SpiritFaithReadinessGameTests() {
    }

    /**
     * The 700-tick timeout covers the 31 samples scheduled at 20-tick spacing, the last of which
     * runs at tick 620.
     */
    @GameTest(template = "empty", timeoutTicks = 700, batch = "readiness_ocean_water")
    public static void newWaterFollowerLevelsAtAnOceanMatWithoutAnAltar(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        Visitor player = new Visitor(helper);
        CyriVanSavedData data = CyriVanSavedData.get(level);
        // The mat sits at relative (5, 5, 5), which leaves room for the box to reach two blocks
        // below it.
        BlockPos mat = helper.absolutePos(new BlockPos(5, 5, 5));
        helper.setBiome(Biomes.OCEAN);
        // Saves original states in insertion order so `close` can put every cleared block back
        // exactly.
        LinkedHashMap<BlockPos, BlockState> blocks = new LinkedHashMap<>();
        // Fills a 9×5×9 box around the mat: the two layers below the mat's height become water and
        // the mat layer and two above become air, so the area reads as open ocean.
        for (BlockPos pos : BlockPos.betweenClosed(mat.offset(-4, -2, -4), mat.offset(4, 2, 4))) {
            blocks.put(pos.immutable(), level.getBlockState(pos));
            level.setBlock(pos, pos.getY() < mat.getY()
                    ? Blocks.WATER.defaultBlockState()
                    : Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
        }
        // Replaces the water directly under the mat with stone so the mat has a solid block to
        // rest on.
        level.setBlock(mat.below(), Blocks.STONE.defaultBlockState(), Block.UPDATE_CLIENTS);
        level.setBlock(mat, GodBlocks.PRAYER_MAT.get().defaultBlockState(), Block.UPDATE_CLIENTS);
        // Places the body at the same point the use-click below targets, so the click and the
        // standing position agree.
        player.moveTo(mat.getBottomCenter().add(0.0D, 0.0625D, 0.0D));
        player.setOnGround(true);
        // The player is made a follower rather than a god, which is the case the test's title
        // describes.
        data.setFollower(player.getUUID(), GodType.WATER);
        Vec3 position = player.position();
        Vec3 gaze = new Vec3(0.0D, 0.0D, 1.0D);
        // This packet, with its flag set to true, is reused for every sampled pulse; the same
        // position and gaze are sent each time.
        SpiritMeditationPacket pulse = new SpiritMeditationPacket(
                position, true, GodType.WATER.id(), gaze);
        // Undoes all setup: it ends the visit without the flag, removes the alignment, clears the
        // HUD, leaves the text filter, discards the player, restores every saved block and resets
        // the biome to plains.
        Runnable close = () -> {
            SpiritDreamInvitations.end(player, false);
            data.clearGod(player.getUUID());
            GodPlayerStateLogic.clearHud(player);
            player.getTextFilter().leave();
            player.discard();
            blocks.forEach((pos, state) -> level.setBlock(pos, state, Block.UPDATE_CLIENTS));
            helper.setBiome(Biomes.PLAINS);
        };
        // Failures here happen before any sample is scheduled, so `close` must run now or nothing
        // would clean up.
        try {
            helper.assertTrue(SpiritCultivation.state(player).points() == 0,
                    "A new follower must start at level zero");
            helper.assertTrue(level.getBiome(mat).is(BiomeTags.IS_OCEAN),
                    "The body must be in an ocean biome");
            player.gameMode.useItemOn(player, level, player.getMainHandItem(), InteractionHand.MAIN_HAND,
                    new BlockHitResult(mat.getBottomCenter()
                            .add(0.0D, 0.0625D, 0.0D),
                            Direction.UP, mat, false));
            helper.assertTrue(SpiritDreamInvitations.active(player),
                    "A normal prayer mat must let the Water follower enter");
            // A packet with the flag false is sent before the first true pulse, and the assertion
            // that follows checks that neither of them awards points.
            SpiritCultivation.meditate(player, new SpiritMeditationPacket(
                    position, false, GodType.WATER.id(), gaze));
            SpiritCultivation.meditate(player, pulse);
            helper.assertTrue(SpiritCultivation.state(player).points() == 0,
                    "Starting must not award progress immediately");
        } catch (RuntimeException | Error failure) {
            close.run();
            throw failure;
        }
        // Samples run at ticks 20, 40, …, 620, and each drives the invitation tick and one
        // meditation pulse.
        for (int sample = 1; sample <= 31; sample++) {
            final int index = sample;
            helper.runAfterDelay(sample * 20, () -> {
                try {
                    SpiritDreamInvitations.tick(new PlayerTickEvent.Post(player));
                    helper.assertTrue(SpiritDreamInvitations.active(player),
                            "The ocean mat must keep the body supported");
                    // Points are read before the pulse so the report's `rate` can be compared with
                    // the exact gain from this pulse.
                    int before = SpiritCultivation.state(player).points();
                    SpiritCultivation.meditate(player, pulse);
                    SpiritCultivationStatePacket report = SpiritCultivation.snapshot(player, false);
                    helper.assertTrue(report.meditating()
                            && report.energy().equals(GodType.WATER.id()),
                            "The server must acknowledge meditation and sample natural Water energy: " + report);
                    // The first sample only checks acknowledgement; from the second on, points
                    // must rise and `rate` must equal this pulse's gain, for example 7 before and
                    // 10 after gives a rate of 3.
                    if (index > 1) {
                        helper.assertTrue(report.points() > before && report.rate() == report.points() - before,
                                "The player must see actual earned Water progress: " + report);
                    }
                    // On the last sample the player must have reached at least level 1. Ending the
                    // visit models returning, and then the first Water ability whose required
                    // level is 1 must be allowed.
                    if (index == 31) {
                        helper.assertTrue(SpiritCultivation.state(player).level() >= 1,
                                "Normal ocean cultivation must earn a level from zero");
                        SpiritDreamInvitations.end(player, false);
                        GodAbility first = GodAbility.forAlignment(GodType.WATER, true).stream()
                                .filter(ability -> SpiritCultivationPolicy.requiredLevel(
                                        GodType.WATER, ability) == 1)
                                .findFirst().orElseThrow();
                        helper.assertTrue(SpiritCultivation.allowed(player, first),
                                "The first Water power must be unlocked after returning");
                        helper.succeed();
                    }
                } catch (RuntimeException | Error failure) {
                    // Cleanup runs exactly once per path: earlier samples clean up here on
                    // failure, and the last sample cleans up only in `finally`, whether it passes
                    // or fails.
                    if (index < 31) {
                        close.run();
                    }
                    throw failure;
                } finally {
                    if (index == 31) {
                        close.run();
                    }
                }
            });
        }
    }

    /**
     * Collects annotated methods from twelve test classes, sorted by name so the generated order
     * is stable, and wraps each as a required test function in this holder. The wrapper keeps the
     * method's own batch, timeout and setup ticks.
     */
    @GameTestGenerator
    public static Collection<TestFunction> faithJourneys() {
        List<TestFunction> tests = new ArrayList<>();
        for (Class<?> type : List.of(
                SpiritMeditationGameTests.class,
                SpiritPresenceMeditationGameTests.class,
                SoulSpaceGameTests.class,
                SpiritPilgrimageGameTests.class,
                DeathCallingGameTests.class,
                WaterWispGameTests.class,
                FireWispGameTests.class,
                WindWispGameTests.class,
                LightWispGameTests.class,
                EndWispGameTests.class,
                FungalWispGameTests.class,
                WispHoverGameTests.class)) {
            // Whether a class counts as a wisp class is decided only by the suffix of its simple
            // name; other classes contribute every annotated method.
            boolean wisp = type.getSimpleName().endsWith("WispGameTests");
            for (Method method : Arrays.stream(type.getDeclaredMethods())
                    .sorted(Comparator.comparing(Method::getName)).toList()) {
                GameTest spec = method.getAnnotation(GameTest.class);
                // `&&` binds tighter than `||`, so a method is skipped when it has no `@GameTest`,
                // or when it comes from a wisp class and its batch ends with none of the listed
                // suffixes; a wisp batch ending in `_care` is kept.
                if (spec == null || wisp && List.of("_search", "_entry", "_activity", "_care",
                        "_ignition", "_fishing", "_cure", "_teleport", "_save", "_reload")
                        .stream().noneMatch(spec.batch()::endsWith)) {
                    continue;
                }
                // `Locale.ROOT` keeps the lowercased test name the same whatever the server's
                // default locale is.
                String name = (type.getSimpleName() + "." + method.getName())
                        .toLowerCase(Locale.ROOT);
                tests.add(new TestFunction(
                        "readiness_" + spec.batch(),
                        name,
                        "cyrivan_spirit_readiness_test:empty",
                        Rotation.NONE,
                        spec.timeoutTicks(),
                        spec.setupTicks(),
                        true,
                        helper -> {
                            try {
                                // The method is invoked with no receiver, as a static method is.
                                method.invoke(null, helper);
                            } catch (InvocationTargetException error) {
                                // Unwraps the reflection wrapper so the framework sees the test's
                                // own assertion or error. Checked causes are rethrown wrapped in
                                // `IllegalStateException`.
                                if (error.getCause() instanceof RuntimeException runtime) {
                                    throw runtime;
                                }
                                if (error.getCause() instanceof Error failure) {
                                    throw failure;
                                }
                                throw new IllegalStateException(error.getCause());
                            } catch (ReflectiveOperationException error) {
                                throw new IllegalStateException(error);
                            }
                        }));
            }
        }
        return tests;
    }

    /**
     * A fake player with a random UUID, so each instance gets its own entry in saved data.
     */
    private static final class Visitor extends FakePlayer {
        /**
         * Holds the last message shown to this player, for tests to assert on.
         */
        Component lastMessage;

        Visitor(GameTestHelper h) {
            super(h.getLevel(), new GameProfile(UUID.randomUUID(), "readiness-visitor"));
            // Survival mode is set explicitly on every new visitor.
            setGameMode(GameType.SURVIVAL);
        }

        @Override
        public void displayClientMessage(Component message, boolean actionbar) {
            // Stores the message instead of sending it, whether or not it targets the action bar.
            lastMessage = message;
        }
    }

    /**
     * Runs two passes. In the first the player has never visited; in the second the player has
     * visited and has just gained and then lost Water membership. Both must be refused entry and
     * shown the `first_dream` message.
     */
    @GameTest(template = "empty", timeoutTicks = 40, batch = "readiness_pad")
    public static void faithlessMatUseIsUnknownEvenAfterAVisitOrLosingAFaith(
            GameTestHelper h) {
        Visitor player = new Visitor(h);
        BlockPos mat = h.absolutePos(new BlockPos(5, 3, 5));
        h.getLevel().setBlock(mat.below(), Blocks.STONE.defaultBlockState(), Block.UPDATE_CLIENTS);
        h.getLevel().setBlock(mat, GodBlocks.PRAYER_MAT.get().defaultBlockState(), Block.UPDATE_CLIENTS);
        player.moveTo(mat.getBottomCenter().add(0.0D, 0.0625D, 0.0D));
        player.setOnGround(true);
        try {
            for (boolean visited : new boolean[] {false, true}) {
                // The invitation history tag is replaced on each pass, so the second pass does not
                // inherit state from the first.
                CompoundTag history = new CompoundTag();
                history.putBoolean("visited", visited);
                player.getPersistentData().put("cyrivan_spirit_invitation", history);
                if (visited) {
                    CyriVanSavedData.get(h.getLevel()).setFollower(player.getUUID(), GodType.WATER);
                    CyriVanSavedData.get(h.getLevel()).clearGod(player.getUUID());
                }
                // Cleared so the assertion below sees only the message produced by this click.
                player.lastMessage = null;
                player.gameMode.useItemOn(player, h.getLevel(), player.getMainHandItem(),
                        InteractionHand.MAIN_HAND, new BlockHitResult(
                                mat.getCenter(), Direction.UP, mat, false));
                h.assertTrue(!SpiritDreamInvitations.active(player),
                        "A faithless player must never enter using a pad");
                h.assertTrue(player.lastMessage != null &&
                                player.lastMessage.getContents() instanceof TranslatableContents text &&
                                text.getKey().equals("cyrivan.cultivation.first_dream"),
                        "Pad must give the requested unknown-object response");
            }
            h.succeed();
        } finally {
            SpiritDreamInvitations.end(player, false);
            player.discard();
        }
    }

    /**
     * Every faith is checked both as a god and as a follower. Each combination gets a new visitor
     * whose membership and visit are cleared in `finally`, so later combinations start clean.
     */
    @GameTest(template = "empty", timeoutTicks = 40, batch = "readiness_pad")
    public static void everyFaithCanUseAMatWithoutPriorVisitKnowledge(GameTestHelper h) {
        BlockPos mat = h.absolutePos(new BlockPos(5, 3, 5));
        h.getLevel().setBlock(mat.below(), Blocks.STONE.defaultBlockState(), Block.UPDATE_CLIENTS);
        h.getLevel().setBlock(mat, GodBlocks.PRAYER_MAT.get().defaultBlockState(), Block.UPDATE_CLIENTS);
        for (GodType faith : GodType.values()) {
            for (boolean god : new boolean[] {false, true}) {
                Visitor player = new Visitor(h);
                CyriVanSavedData data = CyriVanSavedData.get(h.getLevel());
                try {
                    if (god) {
                        data.setGod(player.getUUID(), faith);
                    } else {
                        data.setFollower(player.getUUID(), faith);
                    }
                    player.moveTo(mat.getBottomCenter()
                            .add(0.0D, 0.0625D, 0.0D));
                    player.setOnGround(true);
                    h.assertTrue(SpiritDreamInvitations.enterFromMat(player, mat),
                            "A member of " + faith.id() + " must be able to enter from a pad");
                    h.assertTrue(SpiritDreamInvitations.active(player),
                            "Pad must create a real cultivable visit for " + faith.id());
                } finally {
                    SpiritDreamInvitations.end(player, false);
                    data.clearGod(player.getUUID());
                    GodPlayerStateLogic.clearHud(player);
                    player.discard();
                }
            }
        }
        h.succeed();
    }

    /**
     * Checks that care for plants can spawn one Plant guide, that following it reveals a view
     * without forcing a visit, and that kneeling at water while looking at the guide enters the
     * realm without converting the player.
     */
    @GameTest(template = "empty", timeoutTicks = 500, batch = "readiness_flora_invitation")
    public static void floraCareCanChooseAVisitorAndItsGuideOpensTheWaterView(
            GameTestHelper h) throws Exception {
        Visitor player = new Visitor(h);
        ServerLevel level = h.getLevel();
        BlockPos center = h.absolutePos(new BlockPos(8, 3, 8));
        BlockPos water = center.east(6).below();
        LinkedHashMap<BlockPos, BlockState> blocks = new LinkedHashMap<>();
        // `>> 4` turns block coordinates into chunk coordinates, so a 5×5 block of chunks around
        // the center is loaded before the area is edited.
        for (int x = (center.getX() >> 4) - 2; x <= (center.getX() >> 4) + 2; x++) {
            for (int z = (center.getZ() >> 4) - 2; z <= (center.getZ() >> 4) + 2; z++) {
                level.getChunk(x, z);
            }
        }
        // Clears a 21×6×21 area, leaving stone only in the layer under the center. A single water
        // block is then placed six blocks east, at floor level.
        for (BlockPos pos : BlockPos.betweenClosed(
                center.offset(-10, -1, -10), center.offset(10, 4, 10))) {
            blocks.put(pos.immutable(), level.getBlockState(pos));
            level.setBlock(pos, pos.getY() == center.getY() - 1
                    ? Blocks.STONE.defaultBlockState()
                    : Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
        }
        level.setBlock(water, Blocks.WATER.defaultBlockState(), Block.UPDATE_CLIENTS);
        player.moveTo(center.getBottomCenter());
        player.setOnGround(true);
        // Uses reflection to add the fake player to the server's player list and UUID map, and
        // gives its connection an embedded channel. `close` removes both entries and releases the
        // channel.
        Field playersField = PlayerList.class.getDeclaredField("players");
        playersField.setAccessible(true);
        List<ServerPlayer> players = (List<ServerPlayer>) playersField.get(player.server.getPlayerList());
        Field idsField = PlayerList.class.getDeclaredField("playersByUUID");
        idsField.setAccessible(true);
        Map<UUID, ServerPlayer> ids = (Map<UUID, ServerPlayer>) idsField.get(player.server.getPlayerList());
        Field channel = Connection.class.getDeclaredField("channel");
        channel.setAccessible(true);
        channel.set(player.connection.getConnection(), new EmbeddedChannel());
        players.add(player);
        ids.put(player.getUUID(), player);
        Runnable close = () -> {
            FloraWispEncounters.ownedWisps(player).forEach(Entity::discard);
            SpiritDreamInvitations.end(player, false);
            players.remove(player);
            ids.remove(player.getUUID());
            ((EmbeddedChannel) player.connection.getConnection().channel()).finishAndReleaseAll();
            player.getTextFilter().leave();
            player.discard();
            blocks.forEach((pos, state) -> level.setBlock(pos, state, Block.UPDATE_CLIENTS));
        };
        // Finds the first seed in [0, 100000) where one `nextLong` followed by `nextDouble` falls
        // below `FloraWispPolicy.chance(12)`. It then reseeds so `noticeCare` starts from the same
        // sequence. If no seed qualifies, the loop ends with the random left advanced from seed
        // 99999.
        long seed = 0L;
        while (seed < 100000L) {
            player.getRandom().setSeed(seed);
            player.getRandom().nextLong();
            if (player.getRandom().nextDouble() < FloraWispPolicy.chance(12)) {
                player.getRandom().setSeed(seed);
                break;
            }
            seed++;
        }
        FloraWispEncounters.noticeCare(player, 12);
        // After 65 ticks there must be exactly one owned Plant wisp, its attention must have been
        // spent, and the player is moved one block toward +z of it.
        h.runAfterDelay(65L, () -> {
            try {
                List<FloraWispEntity> wisps = FloraWispEncounters.ownedWisps(player);
                h.assertTrue(wisps.size() == 1 && wisps.getFirst().faith() == GodType.PLANT,
                        "Real care must choose one visitor and spawn a Flora guide: " +
                                player.getPersistentData().getCompound("cyrivan_flora_wisp"));
                h.assertTrue(player.getPersistentData().getCompound(
                        "cyrivan_flora_wisp").getInt("attention") == 0,
                        "A natural encounter must consume its attention, unlike an operator test");
                player.moveTo(wisps.getFirst().position().add(0.0D, 0.0D, 1.0D));
                player.setOnGround(true);
            } catch (RuntimeException | Error failure) {
                close.run();
                throw failure;
            }
        });
        // From tick 85 to tick 285, every 20 ticks (11 runs), the player is kept one block toward
        // +z of the guide while it is not fading, so the player follows it.
        for (int tick = 85; tick < 300; tick += 20) {
            h.runAfterDelay(tick, () -> {
                try {
                    List<FloraWispEntity> wisps = FloraWispEncounters.ownedWisps(player);
                    if (!wisps.isEmpty() && wisps.getFirst().fadingTicks() == 0) {
                        player.moveTo(wisps.getFirst().position().add(0.0D, 0.0D, 1.0D));
                        player.setOnGround(true);
                    }
                } catch (RuntimeException | Error failure) {
                    close.run();
                    throw failure;
                }
            });
        }
        // By tick 310 the guide must have been fading for more than 20 ticks with no visit
        // started. The player then stands above the block west of the water, sneaking and facing
        // the guide.
        h.runAfterDelay(310L, () -> {
            try {
                FloraWispEntity wisp = FloraWispEncounters.ownedWisps(player).getFirst();
                h.assertTrue(wisp.fadingTicks() > 20,
                        "The followed guide must reveal the view: " + wisp.position() +
                                ", fading=" + wisp.fadingTicks());
                h.assertTrue(!SpiritDreamInvitations.active(player),
                        "Following must not force a spirit visit");
                player.moveTo(water.west().above().getBottomCenter());
                player.setOnGround(true);
                player.setShiftKeyDown(true);
                Vec3 look = wisp.position().subtract(player.getEyePosition());
                // Yaw comes from `atan2(-dx, dz)`, so a guide straight toward +z gives yaw 0.
                // Pitch is the negated elevation angle, so a guide directly above gives −90.
                player.setYRot((float) Math.toDegrees(Math.atan2(-look.x, look.z)));
                player.setXRot((float) -Math.toDegrees(Math.atan2(
                        look.y, look.horizontalDistance())));
                // Setting the previous-tick position to the current one makes any movement
                // computed from it read as zero.
                player.xo = player.getX();
                player.yo = player.getY();
                player.zo = player.getZ();
            } catch (RuntimeException | Error failure) {
                close.run();
                throw failure;
            }
        });
        // At tick 390 the player must be in the realm and still have no alignment; `finally`
        // cleans up whatever the outcome.
        h.runAfterDelay(390L, () -> {
            try {
                h.assertTrue(SpiritDreamInvitations.active(player),
                        "Kneeling and looking into the view must enter the spirit realm");
                h.assertTrue(CyriVanSavedData.get(level).getAlignment(player.getUUID()).isEmpty(),
                        "An invitation must not force conversion");
                h.succeed();
            } finally {
                close.run();
            }
        });
    }
}
