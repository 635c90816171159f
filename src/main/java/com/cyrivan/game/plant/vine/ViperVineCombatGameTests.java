/*
 * Runs game tests for a planted vine fighting a hostile mob, and for the player grapple that
 * shares its lash runtime. Each test builds a fresh world setup, drives the vine's defense or lash
 * logic, and checks block states, mob health, mob position and whether the lash is still active.
 * Tests that span several ticks register an onEachTick callback. Those tests must tear down their
 * setup themselves on success and on failure, because the method that built it has already
 * returned. The one-tick tests use try-with-resources instead.
 */
package com.cyrivan.game.plant.vine;

import com.cyrivan.data.CyriVanSavedData;
import com.cyrivan.data.CyriVanWorldData;
import com.cyrivan.game.GodTuning;
import com.cyrivan.game.alignment.GodType;
import com.cyrivan.game.plant.grapple.PlantGrappleLogic;
import com.cyrivan.gametest.PlantVineTipGameTests;
import com.cyrivan.registry.GodBlocks;
import com.mojang.authlib.GameProfile;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/** Plays every placed-vine combat path by ticking a real server-level vine and destructible mob. */
@GameTestHolder("cyrivan_viper_combat_test")
@PrefixGameTestTemplate(false)
public final class ViperVineCombatGameTests {
    private ViperVineCombatGameTests() {
    }

    /**
     * Test setup that owns everything a vine test changes: a stone-walled room, a placed vine
     * column, and a pinned zombie. On close it puts every touched block back and removes the vine
     * data.
     */
    private static final class Fixture implements AutoCloseable {
        final GameTestHelper h;
        final BlockPos base;
        final CyriVanWorldData.PlantVineColumn column;
        final UUID owner = UUID.randomUUID();
        /**
         * Records each position's state from before the test. Insertion order is kept, so close
         * restores blocks in the order they were first touched.
         */
        final Map<BlockPos, BlockState> blocks = new LinkedHashMap<>();
        final Zombie zombie;
        /**
         * The spot the zombie is pinned to. process moves it back here on every call.
         */
        final Vec3 position;

        Fixture(GameTestHelper h, Direction direction) {
            this.h = h;
            // The vine base sits at the middle of the 9x9x9 room built below.
            this.base = h.absolutePos(new BlockPos(8, 6, 8));
            for (int x = -4; x <= 4; x++) {
                for (int y = -4; y <= 4; y++) {
                    for (int z = -4; z <= 4; z++) {
                        // A cell is wall when any offset reaches ±4, so the room has a one-block
                        // stone shell around a 7x7x7 air interior.
                        boolean shell = Math.abs(x) == 4 || Math.abs(y) == 4 || Math.abs(z) == 4;
                        put(base.offset(x, y, z), (shell ? Blocks.STONE : Blocks.AIR).defaultBlockState());
                    }
                }
            }
            // A real mounting host for the vine.
            put(base.relative(direction.getOpposite()), Blocks.STONE.defaultBlockState());

            CyriVanWorldData data = CyriVanWorldData.get(h.getLevel());
            PlantVineLifecycle.place(h.getLevel(), data, owner, base, 3, Long.MAX_VALUE, direction);
            // Reads back the column that place just stored. orElseThrow fails the setup at once if
            // placement stored nothing for this base.
            this.column = data.plantVineByBase(h.getLevel().dimension(), base).orElseThrow();

            this.zombie = EntityType.ZOMBIE.create(h.getLevel());
            // With no AI and no gravity the zombie stays put, so only the vine or the test can
            // move it or hurt it.
            zombie.setNoAi(true);
            zombie.setNoGravity(true);
            zombie.setSilent(true);
            // The base attribute is raised before setHealth, because setHealth cannot go above the
            // current max health. This gives 100 health, so small bite amounts are easy to read.
            zombie.getAttribute(Attributes.MAX_HEALTH).setBaseValue(100.0D);
            zombie.setHealth(100.0F);
            // Places the target diagonally next to the stalk. For UP it is base centre plus
            // (1,0,1), and DOWN also drops one block to (1,-1,1). For a side direction the facing
            // step is added plus one block along the other horizontal axis. NORTH gives (1,0,-1)
            // and EAST gives (1,0,1).
            this.position = direction.getAxis() == Direction.Axis.Y
                    ? Vec3.atBottomCenterOf(base).add(1.0D, direction == Direction.DOWN ? -1.0D : 0.0D, 1.0D)
                    : Vec3.atBottomCenterOf(base)
                            .add(direction.getStepX(), 0.0D, direction.getStepZ())
                            .add(direction.getAxis() == Direction.Axis.X ? 0.0D : 1.0D, 0.0D,
                                    direction.getAxis() == Direction.Axis.X ? 1.0D : 0.0D);
            zombie.moveTo(position);
            h.assertTrue(h.getLevel().addFreshEntity(zombie), "The hostile target must be a real loaded mob");
        }

        /**
         * Flag 2 sends the change to clients without neighbour updates. The first put on a
         * position saves the state from before the test, and later puts only overwrite the live
         * block.
         */
        void put(BlockPos pos, BlockState state) {
            blocks.putIfAbsent(pos.immutable(), h.getLevel().getBlockState(pos));
            h.getLevel().setBlock(pos, state, 2);
        }

        /**
         * Pins the zombie at position with no velocity before every defense pass, so each tick
         * sees the same target. It then runs the defense logic on a hive made of this fixture's
         * single column.
         */
        void process() {
            zombie.moveTo(position);
            zombie.setDeltaMovement(Vec3.ZERO);
            PlantVineDefenseLogic.process(h.getLevel(), CyriVanWorldData.get(h.getLevel()),
                    new PlantVineDefenseLogic.Hive(h.getLevel().dimension(), owner, List.of(column)));
        }

        @Override
        public void close() {
            // Stops any lash on the column before its data is removed, then restores the blocks
            // last. This way no vine logic runs against restored terrain.
            PlantVineLashRuntime.clearColumn(h.getLevel(), column.id(), null, false);
            CyriVanWorldData.get(h.getLevel()).removePlantVine(column.id());
            zombie.discard();
            blocks.forEach((pos, state) -> h.getLevel().setBlock(pos, state, 2));
        }
    }

    @GameTest(template = "test/torch_breaker_empty", timeoutTicks = 40)
    public static void proximityAloneDoesNotDeleteAPlant(GameTestHelper h) {
        try (Fixture f = new Fixture(h, Direction.UP)) {
            f.zombie.moveTo(Vec3.atBottomCenterOf(f.base).add(1.0D, 0.0D, 0.0D));
            // Set to 40 here, and again each tick in the griefing test, before driving aggro.
            f.zombie.tickCount = 40;
            PlantVineLashRuntime.driveMonsterAggro(f.zombie);
            h.assertTrue(h.getLevel().getBlockState(f.base).is(GodBlocks.PLANT_VINE.get()),
                    "A hostile mob arriving beside a vine must not instantly delete it");
            h.succeed();
        }
    }

    @GameTest(template = "test/torch_breaker_empty", timeoutTicks = 60)
    public static void existingGrowthTipAndCuttingRulesStillWorkOnEverySurface(GameTestHelper h) {
        // Reuses the tip, growth and cutting checks from another test class inside this template.
        PlantVineTipGameTests.tipsFollowGrowthBreakageLegacyRepairAndRestorationOnEverySurface(h);
    }

    /**
     * Shared body for the six mounting directions. The fixture is not in try-with-resources
     * because the tick callback outlives this method. So each exit path closes it by hand.
     */
    private static void rootedCombat(GameTestHelper h, Direction direction) {
        Fixture f = new Fixture(h, direction);
        // A one-element array so the lambda can update the tick counter.
        int[] age = {0};
        h.onEachTick(() -> {
            try {
                f.process();
                // Checked on every tick, not only at the end. A single tick where a segment is
                // missing fails the test.
                for (int i = 0; i < f.column.height(); i++) {
                    h.assertTrue(h.getLevel().getBlockState(f.column.segment(i)).is(GodBlocks.PLANT_VINE.get()),
                            "Attacking must animate without removing stalk sections: " + direction);
                }
                // After 120 ticks the zombie must have lost at least 3 of its 100 health. The
                // 160-tick timeout leaves room for that check to run.
                if (++age[0] >= 120) {
                    h.assertTrue(f.zombie.getHealth() <= 97.0F,
                            "The planted vine must keep biting a hostile target: " + direction
                                    + " health=" + f.zombie.getHealth());
                    f.close();
                    h.succeed();
                }
            } catch (RuntimeException | AssertionError error) {
                f.close();
                throw error;
            }
        });
    }

    @GameTest(template = "test/torch_breaker_empty", timeoutTicks = 160)
    public static void floorVineBitesWithoutUprooting(GameTestHelper h) {
        rootedCombat(h, Direction.UP);
    }

    @GameTest(template = "test/torch_breaker_empty", timeoutTicks = 160)
    public static void ceilingVineBitesWithoutUprooting(GameTestHelper h) {
        rootedCombat(h, Direction.DOWN);
    }

    @GameTest(template = "test/torch_breaker_empty", timeoutTicks = 160)
    public static void northVineBitesWithoutUprooting(GameTestHelper h) {
        rootedCombat(h, Direction.NORTH);
    }

    @GameTest(template = "test/torch_breaker_empty", timeoutTicks = 160)
    public static void southVineBitesWithoutUprooting(GameTestHelper h) {
        rootedCombat(h, Direction.SOUTH);
    }

    @GameTest(template = "test/torch_breaker_empty", timeoutTicks = 160)
    public static void westVineBitesWithoutUprooting(GameTestHelper h) {
        rootedCombat(h, Direction.WEST);
    }

    @GameTest(template = "test/torch_breaker_empty", timeoutTicks = 160)
    public static void eastVineBitesWithoutUprooting(GameTestHelper h) {
        rootedCombat(h, Direction.EAST);
    }

    @GameTest(template = "test/torch_breaker_empty", timeoutTicks = 40)
    public static void aPlayerCanStillCutAnAttackingStalk(GameTestHelper h) {
        try (Fixture f = new Fixture(h, Direction.UP)) {
            // Starts the lash directly instead of going through process, so the cut happens while
            // the attack is known to be active.
            PlantVineLashRuntime.start(h.getLevel(), f.column, f.zombie);
            h.assertTrue(PlantVineLashRuntime.isActive(f.column.id()), "The vine must be attacking first");
            // Cuts the second segment. Afterwards the column must report height 1 and the lash
            // must be over. For UP the block above the base must be air.
            h.assertTrue(PlantVineLifecycle.breakAt(h.getLevel(), f.column.segment(1), true),
                    "A deliberate cut must still sever the plant");
            h.assertFalse(PlantVineLashRuntime.isActive(f.column.id()), "Cutting the stalk must stop its attack");
            h.assertTrue(f.column.height() == 1 && h.getLevel().getBlockState(f.base).is(GodBlocks.PLANT_VINE.get()),
                    "Only the rooted lower section should remain after the cut");
            h.assertTrue(h.getLevel().getBlockState(f.base.above()).isAir(), "The cut section must actually be removed");
            h.succeed();
        }
    }

    @GameTest(template = "test/torch_breaker_empty", timeoutTicks = 200)
    public static void mobCounterattackNeedsTimeAndRespectsGriefingRules(GameTestHelper h) {
        Fixture f = new Fixture(h, Direction.UP);
        // The rule's earlier value is saved so every exit path can restore it. Otherwise later
        // tests in the same server would run with the changed rule.
        GameRules.BooleanValue rule = h.getLevel().getGameRules().getRule(GameRules.RULE_MOBGRIEFING);
        boolean previous = rule.get();
        rule.set(false, h.getLevel().getServer());
        // Invulnerable so the vine cannot kill the zombie before it gets a chance to
        // counterattack.
        f.zombie.setInvulnerable(true);
        int[] age = {0};
        h.onEachTick(() -> {
            try {
                f.zombie.moveTo(Vec3.atBottomCenterOf(f.base).add(1.0D, 0.0D, 0.0D));
                f.zombie.tickCount = 40;
                f.zombie.setDeltaMovement(Vec3.ZERO);
                PlantVineLashRuntime.driveMonsterAggro(f.zombie);
                int tick = ++age[0];
                boolean present = h.getLevel().getBlockState(f.base).is(GodBlocks.PLANT_VINE.get());
                // The vine must survive the first 60 ticks while griefing is off. Griefing is
                // switched on at tick 60.
                if (tick <= 60) {
                    h.assertTrue(present, "Mob griefing disabled must protect the plant");
                }
                if (tick == 60) {
                    rule.set(true, h.getLevel().getServer());
                }
                if (tick > 60 && !present) {
                    // Removal counts only if it happens at tick 100 or later, at least 40 ticks
                    // after griefing was enabled. With no removal by tick 160 the test fails,
                    // before the 200-tick timeout.
                    h.assertTrue(tick >= 100, "A free mob must complete a wind-up instead of deleting on arrival");
                    rule.set(previous, h.getLevel().getServer());
                    f.close();
                    h.succeed();
                } else if (tick >= 160) {
                    throw new GameTestAssertException("A free, unhurt hostile must still be able to break a vine after winding up");
                }
            } catch (RuntimeException | AssertionError error) {
                rule.set(previous, h.getLevel().getServer());
                f.close();
                throw error;
            }
        });
    }

    @GameTest(template = "test/torch_breaker_empty", timeoutTicks = 50)
    public static void oneBiteRecoilsWithoutHoldingTheVictim(GameTestHelper h) {
        Fixture f = new Fixture(h, Direction.UP);
        // Sets the column's last attack tick 1000 ticks ahead of the current game time before the
        // lash is started by hand.
        f.column.setLastAttackTick(h.getLevel().getGameTime() + 1_000L);
        PlantVineLashRuntime.start(h.getLevel(), f.column, f.zombie);
        int[] ticks = {0};
        int[] hitAt = {-1};
        h.onEachTick(() -> {
            try {
                int age = ++ticks[0];
                // Remembers the first tick the zombie's health dropped below 100, so recoil time
                // can be measured from the bite.
                if (f.zombie.getHealth() < 100.0F && hitAt[0] < 0) {
                    hitAt[0] = age;
                }
                if (!PlantVineLashRuntime.isActive(f.column.id())) {
                    h.assertTrue(hitAt[0] >= 0, "The reachable enemy must be bitten");
                    // Once the lash ends it must have ended within 8 ticks of the bite. Health
                    // must equal 100 minus exactly one attack damage.
                    h.assertTrue(age - hitAt[0] <= 8, "The vine must recoil promptly, not hold the victim");
                    h.assertTrue(f.zombie.getHealth() == 100.0F - GodTuning.plantVineAttackDamage(),
                            "A strike must deal exactly one bite");
                    // process is not called in this test, so nothing moves the zombie back. Any
                    // drift larger than 0.05 blocks would come from the bite itself.
                    h.assertTrue(f.zombie.position().distanceTo(f.position) < 0.05D,
                            "A planted bite must not drag the enemy");
                    f.close();
                    h.succeed();
                } else if (age >= 35) {
                    throw new GameTestAssertException("A strike must finish its recovery");
                }
            } catch (RuntimeException | AssertionError error) {
                f.close();
                throw error;
            }
        });
    }

    @GameTest(template = "test/torch_breaker_empty", timeoutTicks = 50)
    public static void committedStrikeCanMissAndRecover(GameTestHelper h) {
        Fixture f = new Fixture(h, Direction.UP);
        // The target starts 3.1 blocks east of the base centre.
        Vec3 initial = Vec3.atBottomCenterOf(f.base).add(3.1D, 0.0D, 0.0D);
        f.zombie.moveTo(initial);
        f.column.setLastAttackTick(h.getLevel().getGameTime() + 1_000L);
        PlantVineLashRuntime.start(h.getLevel(), f.column, f.zombie);
        // Age is counted from the server tick counter, not from a counter in the callback.
        int started = h.getLevel().getServer().getTickCount();
        boolean[] dodged = {false};

        h.onEachTick(() -> {
            try {
                int age = h.getLevel().getServer().getTickCount() - started;
                // Once a committed aim is seen the flag stays true. From then on the zombie stands
                // 1.2 blocks along z from its first spot.
                if (!dodged[0]) {
                    // The victim steps aside once the vine has committed to its aim.
                    dodged[0] = strikeCommitted(f.column.id());
                }
                f.zombie.moveTo(dodged[0] ? initial.add(0.0D, 0.0D, 1.2D) : initial);
                f.zombie.setDeltaMovement(Vec3.ZERO);
                // Health is checked every tick, so a single hit at any point fails the dodge test.
                h.assertTrue(f.zombie.getHealth() == 100.0F,
                        "Moving aside after the coil must dodge a committed strike");
                if (!PlantVineLashRuntime.isActive(f.column.id())) {
                    h.assertTrue(dodged[0], "The dodge must follow an actual committed aim");
                    f.close();
                    h.succeed();
                } else if (age >= 30) {
                    throw new GameTestAssertException("A missed bite must recover without tracking forever");
                }
            } catch (RuntimeException | AssertionError error) {
                f.close();
                throw error;
            }
        });
    }

    /**
     * Reads the lash runtime's private static ACTIVE_LASHES map, keyed by column id, and reports
     * whether that lash's strikeAim field is set. The field names are looked up by string, so
     * renaming either one turns every call into an IllegalStateException.
     */
    private static boolean strikeCommitted(UUID columnId) {
        try {
            Field active = PlantVineLashRuntime.class.getDeclaredField("ACTIVE_LASHES");
            active.setAccessible(true);
            Object lash = ((Map<?, ?>) active.get(null)).get(columnId);
            // No entry means no active lash for this column, which counts as not committed.
            if (lash == null) {
                return false;
            }
            Field aim = lash.getClass().getDeclaredField("strikeAim");
            aim.setAccessible(true);
            return aim.get(lash) != null;
        } catch (ReflectiveOperationException failure) {
            throw new IllegalStateException(failure);
        }
    }

    @GameTest(template = "test/torch_breaker_empty", timeoutTicks = 30)
    public static void removedTargetStillLetsTheVineRecoil(GameTestHelper h) {
        Fixture f = new Fixture(h, Direction.DOWN);
        PlantVineLashRuntime.start(h.getLevel(), f.column, f.zombie);
        // The target is discarded right after the lash begins. The lash then has to notice that
        // its target is gone.
        f.zombie.discard();
        int[] ticks = {0};
        h.onEachTick(() -> {
            // This callback has no catch block, so close is called just before the timeout
            // assertion is thrown.
            if (!PlantVineLashRuntime.isActive(f.column.id())) {
                f.close();
                h.succeed();
            } else if (++ticks[0] >= 25) {
                f.close();
                throw new GameTestAssertException("A lash on a removed target must end by itself");
            }
        });
    }

    /**
     * Runs in its own batch, apart from the vine combat tests.
     */
    @GameTest(template = "test/torch_breaker_empty", timeoutTicks = 60, batch = "viper_grapple_controls")
    public static void playerGrappleStillCarriesAndClimbs(GameTestHelper h) {
        ServerLevel level = h.getLevel();
        FakePlayer owner = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "vine-controls"));
        CyriVanSavedData data = CyriVanSavedData.get(level);
        // Gives the fake player the plant alignment so the grapple logic has an alignment to read.
        data.setGod(owner.getUUID(), GodType.PLANT);
        CyriVanSavedData.DivineAlignment alignment = data.getAlignment(owner.getUUID()).orElseThrow();
        BlockPos base = h.absolutePos(new BlockPos(8, 3, 3));
        owner.moveTo(Vec3.atBottomCenterOf(base));
        Pig target = EntityType.PIG.create(level);
        target.setNoAi(true);
        // The pig stands 5 blocks along +z from the player.
        target.moveTo(owner.position().add(0.0D, 0.0D, 5.0D));
        level.addFreshEntity(target);
        BlockPos anchor = base.above(7).south(2);
        BlockState old = level.getBlockState(anchor);
        try {
            // Aims at 45% of the pig's height so the capture ray meets its body.
            owner.lookAt(EntityAnchorArgument.Anchor.EYES,
                    target.position().add(0.0D, target.getBbHeight() * 0.45D, 0.0D));
            // The false call captures a creature and the true call grabs a block anchor. Each must
            // return 1, with the captive still held when the anchor is taken.
            h.assertTrue(PlantGrappleLogic.activate(owner, alignment, false) == 1,
                    "The player's grapple must still capture creatures");
            // Stone anchor placed 7 blocks up and 2 south of the base. Its earlier state is kept
            // in old so the finally block can restore it.
            level.setBlockAndUpdate(anchor, Blocks.STONE.defaultBlockState());
            owner.lookAt(EntityAnchorArgument.Anchor.EYES,
                    Vec3.atCenterOf(anchor));
            h.assertTrue(PlantGrappleLogic.activate(owner, alignment, true) == 1,
                    "A climbing anchor must coexist with the captive");
            PlantVineLashRuntime.updateSteering(owner, true);
            PlantGrappleLogic.updateControl(owner, true, false, false, 0.0F, 0.0F, false);
            PlantGrappleLogic.tick(owner);
            // After one grapple tick with the climb control on, upward velocity must be above
            // 0.08.
            h.assertTrue(owner.getDeltaMovement().y > 0.08D, "The owner must still climb while carrying");
            PlantVineLashRuntime.updateSteering(owner, false);
            // With aim steering turned off, this call must still return true, meaning the captive
            // has not been released.
            h.assertTrue(PlantGrappleLogic.updateEntitySteering(owner, true),
                    "Stopping aim control must not release the captive");
            h.succeed();
        } finally {
            // The finally block always undoes the grapple, the alignment, both entities and the
            // anchor block, whether the test passes or fails.
            PlantGrappleLogic.clear(owner, false);
            data.clearGod(owner.getUUID());
            target.discard();
            owner.discard();
            level.setBlockAndUpdate(anchor, old);
        }
    }
}
