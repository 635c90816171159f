/*
 * Runs server game tests of the fungal crawler moving over obstacles. Fixture builds a stone
 * corridor with a one-block step in the live level, spawns a crawler heading for the upper floor,
 * watches its limb surface on every tick, and restores each changed block when closed. crossStep
 * drives the healthy, low-roof and wounded crossings. Other tests check limb locomotion across
 * wounds, probe the private canStepAlong through reflection against a ceiling, a two-block wall,
 * slabs and an airborne body, and check that a three-block wall is climbed.
 */
package com.cyrivan.game.fungal;

import com.cyrivan.registry.GodEntities;
import com.cyrivan.world.entity.fungal.FungalCrawlerEntity;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Template names are used without a class prefix, so each test gives its template path in full.
 */
@GameTestHolder("cyrivan_fungal_traversal_test")
@PrefixGameTestTemplate(false)
public final class FungalWarriorTraversalGameTests {
    private FungalWarriorTraversalGameTests() { }

    private static final class Fixture implements AutoCloseable {
        final GameTestHelper h;
        final BlockPos root;
        final Map<BlockPos, BlockState> blocks = new LinkedHashMap<>();
        final FungalCrawlerEntity crawler;
        /**
         * Set by the per-tick observer and never cleared, so a single off-floor tick near the step
         * fails the crossing assertion.
         */
        boolean wallTurnAtStep;

        Fixture(GameTestHelper h, boolean lowRoof, boolean injured) {
            this.h = h;
            // All coordinates below are offsets from this position, which is the crawler's start
            // on the lower floor.
            root = h.absolutePos(new BlockPos(4, 3, 8));
            // A walled corridor with a stone floor and roof.
            for (int x = -2; x <= 9; x++) {
                for (int y = -1; y <= 4; y++) {
                    for (int z = -2; z <= 2; z++) {
                        // Floor at y=-1, side walls at z=±2 and roof at y=4 enclose a passage
                        // three blocks wide and four high, running from x=-2 to x=9.
                        boolean solid = y == -1 || Math.abs(z) == 2 || y == 4;
                        put(root.offset(x, y, z), (solid ? Blocks.STONE : Blocks.AIR).defaultBlockState());
                    }
                }
            }
            // The lower floor reaches x=2; the upper floor begins after a
            // whole-block rise at x=3.
            for (int x = 3; x <= 9; x++) {
                for (int z = -1; z <= 1; z++) {
                    put(root.offset(x, 0, z), Blocks.STONE.defaultBlockState());
                    // With the low roof, stone at y=3 leaves exactly two air blocks, y=1 and y=2,
                    // above the step.
                    if (lowRoof) {
                        put(root.offset(x, 3, z), Blocks.STONE.defaultBlockState());
                    }
                }
            }

            crawler = GodEntities.FUNGAL_CRAWLER.get().create(h.getLevel());
            crawler.setCarrionMass(24);
            crawler.setCarrionAssembly(4, 2, 4, 0, 0);
            crawler.setCarrionAssemblySeed(17742L);
            crawler.setSilent(true);
            crawler.setPersistenceRequired();
            crawler.moveTo(root.getBottomCenter());
            // The destination is the top of the step at x=7, one block above the starting floor.
            crawler.setCrawlDestination(root.offset(7, 1, 0).getBottomCenter());
            if (injured) {
                // Two wounds must not cost a living warrior its limbs.
                crawler.recordAnatomyWound();
                crawler.recordAnatomyWound();
            }
            // addFreshEntity returns false when the level rejects the entity, which fails the test
            // here.
            h.assertTrue(h.getLevel().addFreshEntity(crawler), "The warrior must tick as a real server entity");

            // Observe motion as well as the final state: a brief illegal wall
            // attachment would otherwise pass a success assertion unnoticed.
            h.onEachTick(() -> {
                if (crawler.isRemoved()) {
                    return;
                }
                double x = crawler.getX() - root.getX();
                double y = crawler.getY() - root.getY();
                // The window spans x from 2 to 4.5, the step edge and its first blocks, with feet
                // between the lower floor and the step's top; any limb surface other than UP there
                // counts as a wall turn.
                if (x >= 2.0 && x <= 4.5 && y >= -0.05 && y <= 1.05
                    && crawler.limbSurface() != Direction.UP) {
                    wallTurnAtStep = true;
                }
            });
        }

        void put(BlockPos pos, BlockState state) {
            // putIfAbsent keeps the first saved state, so a block changed several times is still
            // restored to what it was before the fixture touched it.
            blocks.putIfAbsent(pos.immutable(), h.getLevel().getBlockState(pos));
            // Flag 2 alone sends the change to clients without neighbour block updates.
            h.getLevel().setBlock(pos, state, 2);
        }

        @Override
        public void close() {
            // Restore the original blocks whether the test succeeded or failed.
            crawler.discard();
            // Blocks are restored in the order they were first changed.
            blocks.forEach((pos, state) -> h.getLevel().setBlock(pos, state, 2));
        }
    }

    private static void crossStep(GameTestHelper h, boolean lowRoof, boolean injured) {
        Fixture f = new Fixture(h, lowRoof, injured);
        // Checks after 100 ticks, leaving 40 before the 140-tick timeout.
        h.runAfterDelay(100, () -> {
            // try-with-resources restores the world even when an assertion throws.
            try (f) {
                // The upper floor's top is at y=1 from x=3 on, so x at least 5 and y at least 0.95
                // mean the crawler stands on it two blocks past the edge.
                h.assertTrue(f.crawler.getX() >= f.root.getX() + 5
                    && f.crawler.getY() >= f.root.getY() + 0.95,
                    "Warrior must cross a one-block step, not wobble at its edge: "
                        + f.crawler.position());
                h.assertTrue(f.crawler.usesLimbLocomotion() && f.crawler.getVineAnchorData().isBlank(),
                    "Living warriors must keep their limbs even with serious wounds");
                h.assertFalse(f.wallTurnAtStep, "A normal step must not rotate the warrior onto a wall");
                // Shrinking the box by 0.001 ignores faces that merely touch blocks, so only a
                // real overlap fails.
                h.assertTrue(h.getLevel().noCollision(f.crawler,
                    f.crawler.getBoundingBox().deflate(0.001)),
                    "Stepping must preserve real terrain collision");
                h.succeed();
            }
        });
    }

    @GameTest(template = "test/torch_breaker_empty", timeoutTicks = 140)
    public static void healthyWarriorCrossesAFullBlock(GameTestHelper h) {
        crossStep(h, false, false);
    }

    @GameTest(template = "test/torch_breaker_empty", timeoutTicks = 140)
    public static void lowRoofStillAllowsASafeStep(GameTestHelper h) {
        crossStep(h, true, false);
    }

    @GameTest(template = "test/torch_breaker_empty", timeoutTicks = 140)
    public static void woundedWarriorKeepsItsLimbsWhileStepping(GameTestHelper h) {
        crossStep(h, false, true);
    }

    @GameTest(template = "test/torch_breaker_empty", timeoutTicks = 40)
    public static void livingWarriorsAndOrdinaryCorpsesKeepSeparateLocomotion(GameTestHelper h) {
        FungalCrawlerEntity warrior = GodEntities.FUNGAL_CRAWLER.get().create(h.getLevel());
        FungalCrawlerEntity corpse = GodEntities.FUNGAL_CRAWLER.get().create(h.getLevel());
        try {
            warrior.setCarrionMass(24);
            warrior.setCarrionAssembly(4, 2, 4, 0, 0);
            // The check runs before each wound, covering zero to three earlier wounds; the fourth
            // wound is recorded but not checked.
            for (int wound = 0; wound <= 3; wound++) {
                h.assertTrue(warrior.usesLimbLocomotion(),
                    "A living hunter must not turn into a tendril-hauling corpse at wound " + wound);
                warrior.recordAnatomyWound();
            }
            // The corpse is given no mass or assembly, so it keeps its defaults.
            h.assertFalse(corpse.usesLimbLocomotion(), "Ordinary animated remains still need corpse tendrils");
            h.succeed();
        } finally {
            // Neither entity was added to the level; both are discarded whatever the outcome.
            warrior.discard();
            corpse.discard();
        }
    }

    @GameTest(template = "test/torch_breaker_empty", timeoutTicks = 40)
    public static void stepPreviewUsesShapesAndRejectsLowCeilingsAndTallWalls(GameTestHelper h) throws Exception {
        Fixture f = new Fixture(h, false, false);
        // canStepAlong is private; a changed name or signature fails this lookup with
        // NoSuchMethodException before anything is scheduled.
        Method preview = FungalCrawlerEntity.class.getDeclaredMethod("canStepAlong", Vec3.class);
        preview.setAccessible(true);
        // Waits three ticks; the height assertion below guards that collision probes use the
        // warrior's full size.
        h.runAfterDelay(3, () -> {
            try (f) {
                // Places the crawler 0.45 blocks before the step edge at x=3, standing on the
                // lower floor, with the probe direction +x.
                f.crawler.moveTo(f.root.getX() + 2.55, f.root.getY(), f.root.getZ() + 0.5);
                f.crawler.setDeltaMovement(Vec3.ZERO);
                f.crawler.setOnGround(true);
                h.assertTrue(f.crawler.getBbHeight() > 1.0f,
                    "Collision checks must use the fully initialized warrior scale");
                Vec3 forward = new Vec3(1.0, 0.0, 0.0);
                h.assertTrue((Boolean)preview.invoke(f.crawler, forward),
                    "A full cube with clearance must use native stepping");

                // A low ceiling above the step must reject it.
                for (int x = 2; x <= 4; x++) {
                    for (int z = -1; z <= 1; z++) {
                        f.put(f.root.offset(x, 2, z), Blocks.STONE.defaultBlockState());
                    }
                }
                h.assertFalse((Boolean)preview.invoke(f.crawler, forward),
                    "A ceiling must block a step that would push the body into it");
                for (int x = 2; x <= 4; x++) {
                    for (int z = -1; z <= 1; z++) {
                        f.put(f.root.offset(x, 2, z), Blocks.AIR.defaultBlockState());
                    }
                }

                // A second block on top of the step makes a two-block wall.
                for (int x = 3; x <= 4; x++) {
                    for (int z = -1; z <= 1; z++) {
                        f.put(f.root.offset(x, 1, z), Blocks.STONE.defaultBlockState());
                    }
                }
                h.assertFalse((Boolean)preview.invoke(f.crawler, forward),
                    "A two-block wall must not count as a step");
                for (int x = 3; x <= 4; x++) {
                    for (int z = -1; z <= 1; z++) {
                        // The same columns then become default slabs, a bottom half-block rise,
                        // while x 5 to 9 keep full stone at y=0.
                        f.put(f.root.offset(x, 1, z), Blocks.AIR.defaultBlockState());
                        f.put(f.root.offset(x, 0, z), Blocks.STONE_SLAB.defaultBlockState());
                    }
                }
                h.assertTrue((Boolean)preview.invoke(f.crawler, forward),
                    "Half-block voxel shapes must also step correctly");

                // Same position and slabs; only the ground flag differs.
                f.crawler.setOnGround(false);
                h.assertFalse((Boolean)preview.invoke(f.crawler, forward),
                    "Airborne creatures must not gain a free step");
                h.succeed();
            } catch (ReflectiveOperationException error) {
                throw new IllegalStateException(error);
            }
        });
    }

    @GameTest(template = "test/torch_breaker_empty", timeoutTicks = 140)
    public static void tallerWallsStillUseSurfaceClimbing(GameTestHelper h) {
        Fixture f = new Fixture(h, false, false);
        // Raise the roof and turn the step into a three-block wall.
        for (int x = -2; x <= 9; x++) {
            for (int z = -1; z <= 1; z++) {
                f.put(f.root.offset(x, 4, z), Blocks.AIR.defaultBlockState());
                f.put(f.root.offset(x, 6, z), Blocks.STONE.defaultBlockState());
                if (x >= 3) {
                    for (int y = 1; y <= 2; y++) {
                        f.put(f.root.offset(x, y, z), Blocks.STONE.defaultBlockState());
                    }
                }
            }
        }
        // The destination moves to the wall's top surface at y=3.
        f.crawler.setCrawlDestination(f.root.offset(7, 3, 0).getBottomCenter());
        // Checks after 110 of 140 ticks; wallTurnAtStep is not asserted in this test.
        h.runAfterDelay(110, () -> {
            try (f) {
                // x at least 5 and y at least 2.95 mean the crawler stands on top of the wall.
                h.assertTrue(f.crawler.getX() >= f.root.getX() + 5
                    && f.crawler.getY() >= f.root.getY() + 2.95,
                    "A tall obstacle must still use surface climbing: " + f.crawler.position());
                h.assertTrue(f.crawler.getVineAnchorData().isBlank(),
                    "Wall climbing must still use the warrior's own limbs");
                h.succeed();
            }
        });
    }
}
