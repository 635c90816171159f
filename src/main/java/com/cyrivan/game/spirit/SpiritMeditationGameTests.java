/*
 * Exercises spirit-realm entry and meditation on the server with fake players, asserting on the
 * cultivation state, feedback snapshots and unlocks that result. The helpers build a ready
 * visitor, seed stored cultivation points, lay a prayer mat and click it, and `finish` tears a
 * player down again. Most tests send a first meditation pulse, then further pulses 20 ticks apart
 * through `runAfterDelay`, because the first pulse only settles and later pulses award or drain
 * points. Follower records in the level's saved data and blocks placed in the world outlive a
 * test. Every exit path therefore runs `finish` or a cleanup block, and on the success path the
 * last delayed task does it.
 */
package com.cyrivan.game.spirit;

import com.cyrivan.data.CyriVanSavedData;
import com.cyrivan.data.CyriVanWorldData;
import com.cyrivan.game.ability.GodAbility;
import com.cyrivan.game.alignment.GodType;
import com.cyrivan.game.end.EndMorphMode;
import com.cyrivan.network.SpiritMeditationPacket;
import com.cyrivan.network.SpiritRefractionCrossPacket;
import com.cyrivan.registry.GodBlocks;
import com.cyrivan.world.block.entity.church.ChurchAltarBlockEntity;
import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * `PrefixGameTestTemplate(false)` makes the `template = "empty"` entries below name the structure
 * as written, without the class name in front of it.
 */
@GameTestHolder("cyrivan_meditation_test")
@PrefixGameTestTemplate(false)
public final class SpiritMeditationGameTests {
    private SpiritMeditationGameTests() {}

    /**
     * Returns a creative fake player at relative (5, 4, 5) that is already inside a test visit.
     * Around it, a 9×9×9 cube gets blocks on absolute even coordinates. If the anchor's
     * coordinates are all even, offsets -4, -2, 0, 2 and 4 qualify on each axis, which gives 5³ =
     * 125 blocks. If they are all odd, only four offsets per axis qualify, which gives 64. A null
     * faith leaves the player with no follower record.
     */
    private static FakePlayer visitor(GameTestHelper test, GodType faith, boolean nearbyEnergy) {
        // A fresh random UUID keeps each fake player's saved-data and persistent-data entries
        // apart from every other test's. Granting every permission level lets operator-gated test
        // entry succeed.
        var player = new FakePlayer(test.getLevel(), new GameProfile(UUID.randomUUID(), "meditation-test")) {
            @Override
            public boolean hasPermissions(int level) { return true; }
        };
        player.setGameMode(GameType.CREATIVE);
        var anchor = test.absolutePos(new BlockPos(5, 4, 5));
        player.moveTo(anchor.getBottomCenter());
        // Scatter an energy source on every even-coordinate block around the player
        for (var position : BlockPos.betweenClosed(anchor.offset(-4, -4, -4), anchor.offset(4, 4, 4))) {
            if ((position.getX() & 1) == 0
                && (position.getY() & 1) == 0
                && (position.getZ() & 1) == 0) {
                // Even "without energy" the cube is filled with water, not left empty. The
                // Water-faith tests rely on this as their strong water. The all-faiths test relies
                // on it as the stronger competing energy that must not replace the selected one.
                test.getLevel().setBlock(position, nearbyEnergy
                    ? Blocks.OAK_LEAVES.defaultBlockState()
                    : Blocks.WATER.defaultBlockState(), Block.UPDATE_CLIENTS);
            }
        }
        if (faith != null) {
            CyriVanSavedData.get(test.getLevel()).setFollower(player.getUUID(), faith);
        }
        // The helper fails the test here, rather than returning a player that is not in a visit.
        test.assertTrue(SpiritDreamInvitations.enterForTesting(player), "Test visit must begin");
        return player;
    }

    /**
     * Replaces the whole `cyrivan_spirit_cultivation` compound, so any earlier faith or points are
     * lost. Tests seed 29 and then expect one award to reach level 1, with points landing at 30 or
     * 31.
     */
    private static void points(FakePlayer player, GodType faith, int value) {
        var root = new CompoundTag();
        root.putString("faith", faith.id());
        root.putInt("points", value);
        player.getPersistentData().put("cyrivan_spirit_cultivation", root);
    }

    /**
     * The visit ends before the player is discarded. Clearing the god record is needed because
     * saved data belongs to the level and would otherwise carry this UUID's faith into later
     * state. `serverLevel()` is used so the End test clears the record in the End's own data.
     */
    private static void finish(FakePlayer player) {
        SpiritDreamInvitations.end(player, false);
        CyriVanSavedData.get(player.serverLevel()).clearGod(player.getUUID());
        player.discard();
    }

    /**
     * Checks that the command stays operator-only, still runs for a Survival operator, and that
     * the visit ends once operator access is gone.
     */
    @GameTest(template = "empty", batch = "spirit_command_survival")
    public static void operatorsCanEnterAndStayInTheSpiritRealmInSurvival(GameTestHelper test)
        throws Exception {
        var player = new FakePlayer(
            test.getLevel(), new GameProfile(UUID.randomUUID(), "spirit-command")) {
            // A mutable flag, so the test can revoke permission partway through. Once it is false,
            // only level 0 is granted.
            boolean operator = true;

            @Override
            public boolean hasPermissions(int level) { return operator || level == 0; }
        };
        player.setGameMode(GameType.SURVIVAL);
        player.moveTo(test.absolutePos(new BlockPos(5, 4, 5)).getBottomCenter());
        var dispatcher = test.getLevel().getServer().getCommands().getDispatcher();
        // Permission 2 is the operator level the command is expected to accept. The `canUse` check
        // below uses permission 0 to prove the node still refuses non-operators.
        var operator = player.createCommandSourceStack().withPermission(2);
        try {
            var command = dispatcher.getRoot().getChild("cyrivan").getChild("spirit");
            test.assertFalse(command.canUse(player.createCommandSourceStack().withPermission(0)),
                "The command must still require operator access");
            // `execute` returns the command's integer result, and a successful entry is expected
            // to report 1.
            test.assertTrue(dispatcher.execute("cyrivan spirit enter", operator) == 1,
                "A Survival operator must be able to run the entry command");
            // One tick after entry, the visit must still be active and the game mode must not have
            // been switched.
            SpiritDreamInvitations.tick(new PlayerTickEvent.Post(player));
            test.assertTrue(SpiritDreamInvitations.active(player)
                    && player.gameMode.getGameModeForPlayer() == GameType.SURVIVAL,
                "The test visit must remain active without changing the player's mode");
            // Dropping the flag makes `hasPermissions` true only for level 0, so the following
            // tick is expected to end the visit.
            player.operator = false;
            SpiritDreamInvitations.tick(new PlayerTickEvent.Post(player));
            test.assertFalse(SpiritDreamInvitations.active(player),
                "Losing operator access must still end a test visit");
            test.succeed();
        } finally {
            finish(player);
        }
    }

    /**
     * Builds a mat at relative (5, 3, 5), one block below the visitor anchor. It puts stone
     * beneath and clears two air blocks of headroom above. The player's feet are set 0.0625 above
     * the mat block's floor and marked on ground. The absolute mat position is returned so callers
     * can click it from elsewhere.
     */
    private static BlockPos prayerMat(GameTestHelper test, FakePlayer player) {
        var mat = test.absolutePos(new BlockPos(5, 3, 5));
        test.getLevel().setBlock(mat.below(), Blocks.STONE.defaultBlockState(), Block.UPDATE_CLIENTS);
        test.getLevel().setBlock(mat, GodBlocks.PRAYER_MAT.get().defaultBlockState(),
            Block.UPDATE_CLIENTS);
        test.getLevel().setBlock(mat.above(), Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
        test.getLevel().setBlock(mat.above(2), Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
        player.moveTo(mat.getBottomCenter().add(0.0, 0.0625, 0.0));
        player.setOnGround(true);
        return mat;
    }

    /**
     * Simulates a right-click on the mat's top face through the server game mode. The hit point is
     * the block centre lowered by 0.45, which is 0.05 above the floor. The hit does not depend on
     * where the player stands, so tests can check position rules separately from the click.
     */
    private static void useMat(GameTestHelper test, FakePlayer player, BlockPos mat) {
        player.gameMode.useItemOn(
            player, test.getLevel(), player.getMainHandItem(), InteractionHand.MAIN_HAND,
            new BlockHitResult(mat.getCenter().add(0.0, -0.45, 0.0), Direction.UP, mat, false));
    }

    /**
     * Covers the ordinary Survival path: not crouching, holding a stick, seeded with 29 Plant
     * points in a forest. The test expects a level, a soul memory and the first Plant ability.
     */
    @GameTest(template = "empty", timeoutTicks = 300, batch = "meditation_mat_use")
    public static void ordinarySurvivalMatUseEntersAndCanEarnAnActualLevel(GameTestHelper test) {
        // The biome change stays in the level, so every exit path sets it back to `PLAINS`.
        test.setBiome(Biomes.FOREST);
        var player = new FakePlayer(
            test.getLevel(), new GameProfile(UUID.randomUUID(), "mat-follower"));
        player.setGameMode(GameType.SURVIVAL);
        player.setShiftKeyDown(false);
        CyriVanSavedData.get(test.getLevel()).setFollower(player.getUUID(), GodType.PLANT);
        points(player, GodType.PLANT, 29);
        var mat = prayerMat(test, player);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.STICK));

        useMat(test, player, mat);
        // Cleanup runs here only on failure. On success the player must stay alive for the delayed
        // tasks, and the last of them cleans up.
        try {
            test.assertTrue(SpiritDreamInvitations.active(player),
                "Normal mat use must enter a real visit without crouching, even while holding an item");
        } catch (RuntimeException e) {
            finish(player);
            test.setBiome(Biomes.PLAINS);
            throw e;
        }
        // Meditation pulses run at tick 0 and then every 20 ticks up to 120, seven calls in all.
        var packet = new SpiritMeditationPacket(player.position(), true, "");
        SpiritCultivation.meditate(player, packet);
        for (int tick = 20; tick <= 120; tick += 20) {
            test.runAfterDelay(tick, () -> SpiritCultivation.meditate(player, packet));
        }
        // At tick 133, one soul-space tick with the current game time runs before the checks for
        // level 1 and a remembered level 1.
        test.runAfterDelay(133, () -> {
            try {
                SoulSpaceCultivation.tick(player, test.getLevel().getGameTime());
                test.assertTrue(SpiritCultivation.state(player).level() == 1,
                    "A real mat entry must allow earned cultivation");
                test.assertTrue(SoulSpacePolicy.remembers(
                        SpiritCultivation.snapshot(player, false).soulMemories(), 1),
                    "The finished plant must be remembered by the soul");
                // The visit ends before the unlock check, so the ability is tested outside the
                // realm. `orElseThrow` fails the test if no Plant ability requires exactly level
                // 1.
                SpiritDreamInvitations.end(player, false);
                var first = GodAbility.forAlignment(GodType.PLANT, true).stream()
                    .filter(ability -> SpiritCultivationPolicy.requiredLevel(GodType.PLANT, ability) == 1)
                    .findFirst().orElseThrow();
                test.assertTrue(SpiritCultivation.allowed(player, first),
                    "The earned level must unlock the first Flora power");
                test.succeed();
            } finally {
                finish(player);
                test.setBiome(Biomes.PLAINS);
            }
        });
    }

    /**
     * Three mat uses must be refused: with no faith, with only a prior-visit flag, and while
     * standing away from the mat. A fourth, made while standing on it with a faith, must succeed.
     */
    @GameTest(template = "empty", timeoutTicks = 60, batch = "meditation_mat_use")
    public static void ordinaryMatUseDoesNotSkipTheFirstEncounterOrAllowRemoteEntry(
        GameTestHelper test) {
        var player = new FakePlayer(
            test.getLevel(), new GameProfile(UUID.randomUUID(), "mat-newcomer"));
        player.setGameMode(GameType.SURVIVAL);
        player.setShiftKeyDown(false);
        var mat = prayerMat(test, player);
        try {
            useMat(test, player, mat);
            test.assertTrue(!SpiritDreamInvitations.active(player),
                "Unaffiliated newcomers still need their first encounter");

            // Writes a `visited` flag into the invitation history to show that an earlier visit
            // alone does not allow entry.
            var history = new CompoundTag();
            history.putBoolean("visited", true);
            player.getPersistentData().put("cyrivan_spirit_invitation", history);
            useMat(test, player, mat);
            test.assertTrue(!SpiritDreamInvitations.active(player),
                "A previous spirit visit cannot substitute for having a faith");

            CyriVanSavedData.get(test.getLevel()).setFollower(player.getUUID(), GodType.PLANT);
            // The player now has a faith but stands three blocks east of the mat, while `useMat`
            // still targets the mat itself.
            player.moveTo(mat.getBottomCenter().add(3.0, 0.0, 0.0));
            useMat(test, player, mat);
            test.assertTrue(!SpiritDreamInvitations.active(player),
                "Using a mat from outside it must not bypass the standing requirement");

            // Rebuilds the mat and moves the player back onto it, which restores the standing
            // requirement.
            prayerMat(test, player);
            useMat(test, player, mat);
            test.assertTrue(SpiritDreamInvitations.active(player),
                "An eligible follower standing on it must enter normally");
            test.succeed();
        } finally {
            finish(player);
        }
    }

    /**
     * Only the `ENDERMAN` morph may enter from a crouch on the mat. Every other End morph mode
     * must be refused.
     */
    @GameTest(template = "empty", timeoutTicks = 80, batch = "meditation_end_forms")
    public static void endermanCanKneelWithoutAllowingAttachedOrCrawlingBodies(GameTestHelper test) {
        // `visitor` is used only for its placement and End faith. The test visit is ended at once
        // so that each entry below starts from outside.
        var player = visitor(test, GodType.END, false);
        SpiritDreamInvitations.end(player, false);
        player.setGameMode(GameType.SURVIVAL);
        // The mat takes the player's own block, at anchor height, and overwrites any scattered
        // water there. Unlike `prayerMat`, only one air block is cleared above it.
        var mat = player.blockPosition();
        test.getLevel().setBlock(mat.below(), Blocks.STONE.defaultBlockState(),
            Block.UPDATE_CLIENTS);
        test.getLevel().setBlock(mat, GodBlocks.PRAYER_MAT.get().defaultBlockState(),
            Block.UPDATE_CLIENTS);
        test.getLevel().setBlock(mat.above(), Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
        player.setOnGround(true);
        player.setShiftKeyDown(true);
        var data = CyriVanSavedData.get(test.getLevel());
        try {
            // Each mode is stored as the selected morph before an entry attempt. The visit is
            // ended after each attempt so the next mode starts from outside.
            for (var mode : EndMorphMode.values()) {
                data.setSelectedEndMorph(player.getUUID(), mode.id());
                boolean entered = SpiritDreamInvitations.enterFromMat(player, mat);
                test.assertTrue(entered == (mode == EndMorphMode.ENDERMAN),
                    "Prayer-mat entry must respect body posture: " + mode.id());
                SpiritDreamInvitations.end(player, false);
            }
            test.succeed();
        } finally {
            finish(player);
        }
    }

    /**
     * Each faith except Plant, standing in water with its own claimed altar, must level from 29
     * points. The test expects its own energy to be used, an ability to unlock, and the result to
     * survive a respawn clone.
     */
    @GameTest(template = "empty", timeoutTicks = 80, batch = "meditation_all_faiths")
    public static void otherFollowerFaithsKeepTheirExistingEnergyProgressAndUnlocks(
        GameTestHelper test) {
        var data = CyriVanWorldData.get(test.getLevel());
        var nodes = new ArrayList<UUID>();
        var visitors = new ArrayList<FakePlayer>();
        var altars = new ArrayList<BlockPos>();
        for (var faith : GodType.values()) {
            if (faith == GodType.PLANT) continue;
            var player = visitor(test, faith, false);
            visitors.add(player);
            // Every visitor shares the same anchor, so all of them stand on one spot.
            points(player, faith, 29);
        }
        // Each visitor gets a claimed altar on its own spot around the shared center
        int[][] offsets =
            {{-2, -2}, {0, -2}, {2, -2}, {-2, 0}, {2, 0}, {-2, 2}, {0, 2}, {2, 2}};
        // `offsets` is indexed by visitor, so this loop supports at most eight non-Plant faiths.
        // Altars sit one block below the shared feet level, at a different horizontal offset for
        // each visitor.
        for (int i = 0; i < visitors.size(); i++) {
            var player = visitors.get(i);
            // The faith is read back from cultivation state, which `points` has just seeded for
            // this faith.
            var faith = SpiritCultivation.state(player).faith();
            var position = player.blockPosition().offset(offsets[i][0], -1, offsets[i][1]);
            altars.add(position);
            test.getLevel().setBlock(
                position, GodBlocks.CHURCH_ALTAR.get().defaultBlockState(), Block.UPDATE_CLIENTS);
            // The block entity comes from the altar placed on the previous line. It is claimed for
            // the visitor and then linked to a new consecrated-ground node of strength 1.
            var altar = (ChurchAltarBlockEntity) test.getLevel().getBlockEntity(position);
            altar.claim(faith, player.getUUID());
            var node = data.addConsecratedGround(faith, test.getLevel().dimension(), position);
            altar.setNodeId(node.id());
            node.setStrength(1);
            nodes.add(node.id());
        }
        // Consecrated-ground nodes live in world data and outlast the test, so the cleanup removes
        // them by id along with the altars and visitors.
        Runnable cleanup = () -> {
            visitors.forEach(SpiritMeditationGameTests::finish);
            altars.forEach(position -> test.getLevel().setBlock(
                position, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS));
            nodes.forEach(data::removeConsecratedGround);
        };
        try {
            // Each visitor leaves its test visit and re-enters through a Survival crouching mat
            // entry. Every iteration rebuilds the same mat block, because every visitor stands on
            // it.
            for (var player : visitors) {
                var faith = SpiritCultivation.state(player).faith();
                SpiritDreamInvitations.end(player, false);
                player.setGameMode(GameType.SURVIVAL);
                var mat = player.blockPosition();
                test.getLevel().setBlock(mat.below(), Blocks.STONE.defaultBlockState(),
                    Block.UPDATE_CLIENTS);
                test.getLevel().setBlock(mat, GodBlocks.PRAYER_MAT.get().defaultBlockState(),
                    Block.UPDATE_CLIENTS);
                test.getLevel().setBlock(mat.above(), Blocks.AIR.defaultBlockState(),
                    Block.UPDATE_CLIENTS);
                player.setOnGround(true);
                player.setShiftKeyDown(true);
                test.assertTrue(SpiritDreamInvitations.enterFromMat(player, mat),
                    "Survival followers must enter from their mat: " + faith.id());
                // This is the first pulse for each visitor, so it must only settle and leave the
                // points at 29.
                SpiritCultivation.meditate(
                    player, new SpiritMeditationPacket(player.position(), true, faith.id()));
                test.assertTrue(SpiritCultivation.state(player).points() == 29,
                    "Settling must not grant points to " + faith.id());
            }
        } catch (RuntimeException e) {
            cleanup.run();
            throw e;
        }

            // After 20 ticks each visitor's second pulse must award points. For example, landing
            // on 31 points implies a rate of 31 − 29 = 2. The snapshot must name the faith's own
            // energy with `DRAWING` feedback, even though water surrounds the player.
            test.runAfterDelay(20, () -> {
            try {
                for (var player : visitors) {
                    var faith = SpiritCultivation.state(player).faith();
                    SpiritCultivation.meditate(
                        player, new SpiritMeditationPacket(player.position(), true, faith.id()));
                    var result = SpiritCultivation.state(player);
                    var packet = SpiritCultivation.snapshot(player, false);
                    test.assertTrue(
                        result.faith() == faith && result.level() == 1,
                        "Meditation must level " + faith.id() + ": " + packet);
                    test.assertTrue(
                        result.points() >= 30 && result.points() <= 31
                            && packet.rate() == result.points() - 29,
                        "Award must match actual progress for " + faith.id());
                    test.assertTrue(packet.energy().equals(faith.id())
                            && packet.feedback() == SpiritMeditationFeedback.DRAWING,
                        "Selected energy must not be replaced by stronger Water for " + faith.id());
                    SpiritDreamInvitations.end(player, false);
                    var ability = GodAbility.forAlignment(faith, true).stream()
                        .filter(value -> SpiritCultivationPolicy.requiredLevel(faith, value) == 1)
                        .findFirst().orElseThrow();
                    test.assertTrue(SpiritCultivation.allowed(player, ability),
                        "The earned level must unlock an actual follower power for " + faith.id());

                    // The replacement comes from `visitor`, so it is re-placed and already in a
                    // visit. The clone event (third argument `true`) must copy the original's
                    // cultivation so that the states compare equal.
                    var replacement = visitor(test, faith, false);
                    try {
                        SpiritCultivation.clone(
                            new PlayerEvent.Clone(replacement, player, true));
                        test.assertTrue(
                            SpiritCultivation.state(replacement).equals(result),
                            "Respawning must preserve " + faith.id() + " cultivation");
                    } finally {
                        finish(replacement);
                    }
                }
                test.succeed();
            } finally {
                cleanup.run();
            }
        });
    }

    /**
     * Each biome is paired by index with the faith it must supply at strength 0.2 or more. Plains
     * must then report exactly zero for both Life and End, and the biome stays at Plains
     * afterwards.
     */
    @GameTest(template = "empty", timeoutTicks = 80, batch = "meditation_sources")
    public static void naturalBiomesSupplyTheirFaithsWithoutAltars(GameTestHelper test) {
        // Sampling uses the centre of the test bounds, not the visitor anchor, because no player
        // is involved.
        var origin = BlockPos.containing(test.getBounds().getCenter());
        var biomes = List.of(
            Biomes.FOREST, Biomes.LUSH_CAVES, Biomes.OCEAN, Biomes.JAGGED_PEAKS,
            Biomes.BASALT_DELTAS, Biomes.SOUL_SAND_VALLEY, Biomes.MUSHROOM_FIELDS);
        var energies = List.of(
            GodType.PLANT, GodType.PLANT, GodType.WATER, GodType.WIND,
            GodType.FIRE, GodType.UNDEATH, GodType.FUNGAL);
        for (int i = 0; i < biomes.size(); i++) {
            test.setBiome(biomes.get(i));
            test.assertTrue(
                SpiritEnvironment.sample(test.getLevel(), origin).strength(energies.get(i)) >= 0.2,
                "Natural biome must support " + energies.get(i).id() + " meditation: "
                    + biomes.get(i).location());
        }
        test.setBiome(Biomes.PLAINS);
        var barren = SpiritEnvironment.sample(test.getLevel(), origin);
        test.assertTrue(barren.strength(GodType.LIFE) == 0.0
                && barren.strength(GodType.END) == 0.0,
            "Ordinary Overworld terrain must not invent Light or End energy");
        test.succeed();
    }

    /**
     * The same even-coordinate pattern is refilled with each block type in turn. Each pass
     * overwrites the previous one, so each sample sees only the current block.
     */
    @GameTest(template = "empty", timeoutTicks = 80, batch = "meditation_blocks")
    public static void localGrowthWaterFireSoulsAndInfectionSupplyEnergy(GameTestHelper test) {
        var anchor = test.absolutePos(new BlockPos(5, 4, 5));
        // The fungal block is looked up by id. The block registry falls back to air for an unknown
        // id, which the assertion below catches.
        var states = List.of(
            Blocks.OAK_LEAVES, Blocks.WATER, Blocks.MAGMA_BLOCK,
            Blocks.SOUL_SOIL, BuiltInRegistries.BLOCK.get(
                ResourceLocation.fromNamespaceAndPath("cyrivan", "fungal_infested_stone")));
        var energies =
            List.of(GodType.PLANT, GodType.WATER, GodType.FIRE, GodType.UNDEATH, GodType.FUNGAL);
        for (int i = 0; i < states.size(); i++) {
            test.assertTrue(states.get(i) != Blocks.AIR,
                "Energy block must exist for " + energies.get(i).id());
            for (var position : BlockPos.betweenClosed(
                anchor.offset(-4, -4, -4), anchor.offset(4, 4, 4))) {
                if ((position.getX() & 1) == 0
                    && (position.getY() & 1) == 0
                    && (position.getZ() & 1) == 0) {
                    test.getLevel().setBlock(position, states.get(i).defaultBlockState(),
                        Block.UPDATE_CLIENTS);
                }
            }
            test.assertTrue(
                SpiritEnvironment.sample(test.getLevel(), anchor).strength(energies.get(i)) >= 0.2,
                "Nearby blocks must support " + energies.get(i).id() + " meditation");
        }
        test.succeed();
    }

    /**
     * Places an End follower in the End dimension and expects natural End energy of at least 0.2
     * to award a level after two pulses.
     */
    @GameTest(template = "empty", timeoutTicks = 100, batch = "meditation_end")
    public static void endFollowersLevelFromNaturalEndPresence(GameTestHelper test) {
        var end = test.getLevel().getServer().getLevel(Level.END);
        test.assertTrue(end != null, "The End must exist");
        // Chunk (0, 0) is forced and loaded so that the sample and position (8.5, 80, 8.5), which
        // lies inside it, are available. The chunk is unforced again on every exit path.
        end.setChunkForced(0, 0, true);
        end.getChunk(0, 0);
        var player = new FakePlayer(end, new GameProfile(UUID.randomUUID(), "end-meditation")) {
            @Override
            public boolean hasPermissions(int level) { return true; }
        };
        player.setGameMode(GameType.CREATIVE);
        player.moveTo(8.5, 80.0, 8.5);
        // The follower record goes into the End level's saved data, the same data `finish` clears
        // through `serverLevel()`.
        CyriVanSavedData.get(end).setFollower(player.getUUID(), GodType.END);
        points(player, GodType.END, 29);
        try {
            test.assertTrue(SpiritDreamInvitations.enterForTesting(player), "End test visit must begin");
            test.assertTrue(SpiritEnvironment.sample(end, player.blockPosition())
                    .strength(GodType.END) >= 0.2,
                "The End must naturally supply End energy");
        } catch (RuntimeException e) {
            finish(player);
            end.setChunkForced(0, 0, false);
            throw e;
        }
        var packet = new SpiritMeditationPacket(player.position(), true, GodType.END.id());
        SpiritCultivation.meditate(player, packet);
        test.runAfterDelay(20, () -> {
            try {
                SpiritCultivation.meditate(player, packet);
                // The failure message includes the snapshot and whether the chunk is loaded, so an
                // unloaded chunk can be told apart from missing energy.
                test.assertTrue(SpiritCultivation.state(player).level() == 1
                        && SpiritCultivation.snapshot(player, false).energy().equals(GodType.END.id()),
                    "End energy must actually award a level: "
                        + SpiritCultivation.snapshot(player, false)
                        + " chunk=" + end.hasChunkAt(player.blockPosition()));
                test.succeed();
            } finally {
                finish(player);
                end.setChunkForced(0, 0, false);
            }
        });
    }

    /**
     * A Life follower must enter the mirror domain by crossing a sanctuary face, then level from
     * the energy found there.
     */
    @GameTest(template = "empty", timeoutTicks = 100, batch = "meditation_light")
    public static void lightFollowersLevelInsideTheRealMirrorDomain(GameTestHelper test) {
        var player = visitor(test, GodType.LIFE, false);
        SpiritDreamInvitations.end(player, false);
        points(player, GodType.LIFE, 29);
        // The salt is derived from the hashed world seed and the dimension id, and it must match
        // what `sites` expects for this level.
        long salt = SpiritRefractionEnergy.siteSeed(
            BiomeManager.obfuscateSeed(test.getLevel().getSeed()),
            test.getLevel().dimension().location().toString());
        var site = SpiritHyperforms.sites(player.position(), salt).stream()
            .filter(value -> value.family() == SpiritHyperform.Family.SANCTUARY)
            .findFirst().orElseThrow();
        // The player is moved one block below the first sanctuary site's centre, and that chunk is
        // loaded before the test visit begins.
        player.moveTo(site.center().add(0.0, -1.0, 0.0));
        test.getLevel().getChunk(
            player.blockPosition().getX() >> 4, player.blockPosition().getZ() >> 4);
        test.assertTrue(SpiritDreamInvitations.enterForTesting(player),
            "Light test visit must begin");
        // `sites` depends on the query position, so the site is looked up again from the player's
        // new position.
        site = SpiritHyperforms.sites(player.position(), salt).stream()
            .filter(value -> value.family() == SpiritHyperform.Family.SANCTUARY)
            .findFirst().orElseThrow();

        // Cross the first interior mirror face from just behind it to just in front of it
        var form = new SpiritHyperform(site.center(), site.scale(), site.seed(), site.family());
        var interior = form.sanctuary().interior();
        long now = test.getLevel().getGameTime();
        // The three corners of face 0 are resolved at the current game time. Their centroid gives
        // a point on the wall, and the normalized cross product of two edges gives its normal. For
        // corners (0,0,0), (1,0,0) and (0,1,0), the wall point is (1/3, 1/3, 0) and the normal is
        // (0,0,1), so previous has z = −0.05 and current has z = 0.05.
        var c0 = SpiritMirrorPassage.worldPoint(form, 0, interior.corner(0, 0), now);
        var c1 = SpiritMirrorPassage.worldPoint(form, 0, interior.corner(0, 1), now);
        var c2 = SpiritMirrorPassage.worldPoint(form, 0, interior.corner(0, 2), now);
        var wall = c0.add(c1).add(c2).scale(1.0 / 3.0);
        var normal = c1.subtract(c0).cross(c2.subtract(c0)).normalize();
        var previous = wall.subtract(normal.scale(0.05));
        var current = wall.add(normal.scale(0.05));
        // The chunk holding the far-side point is loaded so the crossing can be resolved there.
        test.getLevel().getChunk(
            BlockPos.containing(current).getX() >> 4, BlockPos.containing(current).getZ() >> 4);
        SpiritRefractionDomain.cross(
            player, new SpiritRefractionCrossPacket(1L, now, previous, current, true));
        test.assertTrue(SpiritRefractionDomain.inside(player),
            "The real mirror crossing must enter Light's domain");

        // Treats the crossing point as eye height and reports the position one armor-stand eye
        // height below it.
        float eye = EntityType.ARMOR_STAND.getDimensions().eyeHeight();
        var packet = new SpiritMeditationPacket(
            current.subtract(0.0, eye, 0.0), true, GodType.LIFE.id());
        // The pulse at tick 20 settles, and the pulse at tick 40 must yield level 1 with Life
        // energy and a positive rate.
        test.runAfterDelay(20, () -> SpiritCultivation.meditate(player, packet));
        test.runAfterDelay(40, () -> {
            try {
                SpiritCultivation.meditate(player, packet);
                var result = SpiritCultivation.snapshot(player, false);
                test.assertTrue(
                    SpiritCultivation.state(player).level() == 1
                        && result.energy().equals(GodType.LIFE.id())
                        && result.rate() > 0,
                    "Mirror energy must actually level Light followers");
                test.succeed();
            } finally {
                finish(player);
            }
        });
    }

    /**
     * Always claims Water energy. With no guidance session (start below zero) it points along +Z.
     * Otherwise it follows the server's expected direction for the current game time, so the
     * samples count as following.
     */
    private static SpiritMeditationPacket guide(FakePlayer player) {
        var state = SpiritCultivation.snapshot(player, false);
        var direction = state.guidanceStarted() < 0
            ? new Vec3(0.0, 0.0, 1.0)
            : SpiritMeditationGuidance.direction(
            state.guidanceForward(), state.guidanceStarted(), player.level().getGameTime());
        return new SpiritMeditationPacket(player.position(), true, GodType.WATER.id(), direction);
    }

    /**
     * Expected sequence: 2 passive points at tick 20 with focus 1, no change from a 100-packet
     * burst, then a guided rate of 3 at tick 40 for a total of 5. By tick 110 the session has
     * expired, and a stop packet keeps the 5 points while clearing focus.
     */
    @GameTest(template = "empty", timeoutTicks = 140, batch = "meditation")
    public static void followingIncomingEnergyEarnsOnlyTheBoundedServerBonus(GameTestHelper test) {
        var player = visitor(test, GodType.WATER, false);
        SpiritCultivation.meditate(player, guide(player));
        test.runAfterDelay(20, () -> {
            try {
                SpiritCultivation.meditate(player, guide(player));
                test.assertTrue(SpiritCultivation.snapshot(player, false).focus() == 1,
                    "First following sample must only build focus");
                for (int i = 0; i < 100; i++) SpiritCultivation.meditate(player, guide(player));
                test.assertTrue(SpiritCultivation.state(player).points() == 2,
                    "Burst packets must not accelerate focus or points");
            } catch (RuntimeException e) {
                finish(player);
                throw e;
            }
        });
        test.runAfterDelay(40, () -> {
            try {
                SpiritCultivation.meditate(player, guide(player));
                var packet = SpiritCultivation.snapshot(player, false);
                test.assertTrue(packet.feedback() == SpiritMeditationFeedback.GUIDING
                        && packet.rate() == 3,
                    "Two following samples must add only one point to strong energy");
                test.assertTrue(SpiritCultivation.state(player).points() == 5,
                    "Total must be two passive points and three guided points");
            } catch (RuntimeException e) {
                finish(player);
                throw e;
            }
        });
        test.runAfterDelay(110, () -> {
            try {
                test.assertTrue(SpiritCultivation.snapshot(player, false).guidanceStarted() == -1L,
                    "Expired feedback must not expose an active focus session");
                SpiritCultivation.meditate(player, guide(player));
                test.assertTrue(SpiritCultivation.snapshot(player, false).focus() == 0,
                    "A stale session must start again without focus");
                SpiritCultivation.meditate(player,
                    new SpiritMeditationPacket(player.position(), false, GodType.WATER.id()));
                test.assertTrue(SpiritCultivation.state(player).points() == 5
                        && SpiritCultivation.snapshot(player, false).focus() == 0,
                    "Stopping preserves points and clears focus");
                test.succeed();
            } finally {
                finish(player);
            }
        });
    }

    /**
     * A Fire follower with 90 points meditates on guided Water. Two award pulses at the base drain
     * of 2 give 90 − 2 − 2 = 86, and guidance must add neither drain nor focus.
     */
    @GameTest(template = "empty", timeoutTicks = 80, batch = "meditation")
    public static void guidingForeignEnergyNeverAcceleratesItsDrain(GameTestHelper test) {
        var player = visitor(test, GodType.FIRE, false);
        points(player, GodType.FIRE, 90);
        SpiritCultivation.meditate(player, guide(player));
        test.runAfterDelay(20, () -> SpiritCultivation.meditate(player, guide(player)));
        test.runAfterDelay(40, () -> {
            try {
                SpiritCultivation.meditate(player, guide(player));
                var packet = SpiritCultivation.snapshot(player, false);
                test.assertTrue(packet.feedback() == SpiritMeditationFeedback.DRAINING
                        && packet.rate() == 2 && packet.focus() == 0,
                    "Foreign energy must retain its base drain, without focus");
                test.assertTrue(SpiritCultivation.state(player).points() == 86,
                    "Guidance may not drain extra cultivation");
                test.succeed();
            } finally {
                finish(player);
            }
        });
    }

    /**
     * A Water follower with no seeded points gets a settle-only first pulse and a 2-point award at
     * tick 20. Spam adds nothing. By tick 85, with no further pulses, the state must read
     * `INTERRUPTED` with rate 0, and a stop packet must turn it to `IDLE`, still at 2 points.
     */
    @GameTest(template = "empty", timeoutTicks = 130, batch = "meditation")
    public static void confirmedGrowthStopAndStaleFeedbackMatchActualProgress(
        GameTestHelper test) {
        var player = visitor(test, GodType.WATER, false);
        var packet = new SpiritMeditationPacket(player.position(), true, GodType.WATER.id());
        SpiritCultivation.meditate(player, packet);
        test.assertTrue(SpiritCultivation.snapshot(player, false).feedback()
                == SpiritMeditationFeedback.SETTLING,
            "First pulse must settle, not claim progress");
        test.assertTrue(SpiritCultivation.state(player).points() == 0,
            "First pulse must not earn points");

        // Sending 100 packets straight after the award must leave the points at 2.
        test.runAfterDelay(20, () -> {
            SpiritCultivation.meditate(player, packet);
            var growing = SpiritCultivation.snapshot(player, false);
            test.assertTrue(
                growing.feedback() == SpiritMeditationFeedback.DRAWING
                    && growing.rate() == 2,
                "Strong water must report the actual two-point award");
            test.assertTrue(SpiritCultivation.state(player).points() == 2,
                "Existing growth rate must remain unchanged");
            for (int i = 0; i < 100; i++) SpiritCultivation.meditate(player, packet);
            test.assertTrue(SpiritCultivation.state(player).points() == 2,
                "Packet spam must not create progress");
        });

        test.runAfterDelay(85, () -> {
            try {
                var stale = SpiritCultivation.snapshot(player, false);
                test.assertTrue(stale.feedback() == SpiritMeditationFeedback.INTERRUPTED
                        && !stale.meditating() && stale.rate() == 0,
                    "Stale intent must not claim continued growth");
                SpiritCultivation.meditate(player,
                    new SpiritMeditationPacket(player.position(), false, GodType.WATER.id()));
                test.assertTrue(SpiritCultivation.snapshot(player, false).feedback()
                        == SpiritMeditationFeedback.IDLE,
                    "Stopped meditation must report idle");
                test.assertTrue(SpiritCultivation.state(player).points() == 2,
                    "Neither expiry nor stopping may alter earned points");
                test.succeed();
            } finally {
                finish(player);
            }
        });
    }

    /**
     * A Fire follower meditating on Water loses 2 points on the award pulse, going from 90 to 88,
     * and stays Fire.
     */
    @GameTest(template = "empty", timeoutTicks = 80, batch = "meditation")
    public static void foreignEnergyReportsDrainAndRetainsTheOldFaith(GameTestHelper test) {
        var player = visitor(test, GodType.FIRE, false);
        points(player, GodType.FIRE, 90);
        var packet = new SpiritMeditationPacket(player.position(), true, GodType.WATER.id());
        SpiritCultivation.meditate(player, packet);
        test.runAfterDelay(20, () -> {
            try {
                SpiritCultivation.meditate(player, packet);
                var draining = SpiritCultivation.snapshot(player, false);
                test.assertTrue(draining.feedback() == SpiritMeditationFeedback.DRAINING
                        && draining.rate() == 2,
                    "Foreign energy must report loss, not gain");
                test.assertTrue(SpiritCultivation.state(player).points() == 88
                        && SpiritCultivation.state(player).faith() == GodType.FIRE,
                    "Old attunement must drain before conversion");
                // The stop packet follows the award pulse immediately, yet it must still end
                // meditation.
                SpiritCultivation.meditate(player,
                    new SpiritMeditationPacket(player.position(), false, GodType.WATER.id()));
                test.assertTrue(!SpiritCultivation.snapshot(player, false).meditating(),
                    "Stop must work even within the packet rate limit");
                test.succeed();
            } finally {
                finish(player);
            }
        });
    }

    /**
     * A player with no faith, surrounded by leaves, must gain Plant points without any pledge
     * being recorded in saved data.
     */
    @GameTest(template = "empty", timeoutTicks = 80, batch = "meditation")
    public static void firstFloraAbsorbsWhereverItsEnergyIsPresent(GameTestHelper test) {
        var player = visitor(test, null, true);
        var packet = new SpiritMeditationPacket(player.position(), true, GodType.PLANT.id());
        SpiritCultivation.meditate(player, packet);
        test.runAfterDelay(20, () -> {
            try {
                SpiritCultivation.meditate(player, packet);
                var growing = SpiritCultivation.snapshot(player, false);
                test.assertTrue(growing.feedback() == SpiritMeditationFeedback.DRAWING
                        && growing.rate() > 0,
                    "Local Flora energy must permit meditation without approaching a blossom");
                test.assertTrue(SpiritCultivation.state(player).points() > 0,
                    "Server-confirmed energy must award actual progress");
                test.assertTrue(CyriVanSavedData.get(test.getLevel())
                        .getAlignment(player.getUUID()).isEmpty(),
                    "Meditation alone must not force a pledge");
                test.succeed();
            } finally {
                finish(player);
            }
        });
    }
}
