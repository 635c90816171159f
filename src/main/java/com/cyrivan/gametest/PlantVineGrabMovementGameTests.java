/*
 * Game tests for the plant god's vine grapple when it holds a mob. The first test catches a pig,
 * adds a block anchor while carrying it, and reels in. It then releases and restarts the climbing
 * anchors and finally removes the pig to show climbing goes on without it. The remaining tests run
 * one shared per-tick routine for a chicken, a pig and an iron golem: aim upward to lift the mob,
 * aim at it again, then aim low to lower it. PlantGrappleLogic.activate returns an int: these
 * tests expect 1 for a catch or a new anchor and 2 when the anchors are released. Between those
 * calls, updateEntitySteering reports whether a captive is still held, and updateControl followed
 * by tick drives the owner's motion.
 */
package com.cyrivan.gametest;

import com.cyrivan.data.CyriVanSavedData;
import com.cyrivan.game.alignment.GodType;
import com.cyrivan.game.plant.grapple.PlantGrappleLogic;
import com.mojang.authlib.GameProfile;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("cyrivan")
@PrefixGameTestTemplate(false)
public final class PlantVineGrabMovementGameTests {
    private PlantVineGrabMovementGameTests() {}

    /**
     * Every step runs synchronously and succeed is called before the finally block, so cleanup
     * also runs on success.
     */
    @GameTest(template = "test/torch_breaker_empty", timeoutTicks = 80, batch = "vine_carry_climb")
    public static void blockAnchorsCanClimbWithoutDroppingTheCaptive(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        FakePlayer owner = new FakePlayer(
                level, new GameProfile(UUID.randomUUID(), "vine-carry"));
        CyriVanSavedData data = CyriVanSavedData.get(level);
        data.setGod(owner.getUUID(), GodType.PLANT);
        // orElseThrow assumes setGod has just created an alignment for this UUID.
        CyriVanSavedData.DivineAlignment alignment =
                data.getAlignment(owner.getUUID()).orElseThrow();
        BlockPos base = helper.absolutePos(new BlockPos(8, 3, 3));
        owner.moveTo(base.getX() + 0.5D, base.getY(), base.getZ() + 0.5D, 0.0F, 0.0F);

        // create may return null, so the assertion guards every later use of target.
        Pig target = EntityType.PIG.create(level);
        helper.assertTrue(target != null, "The carried creature must exist");
        // With AI off, the pig stays where it was placed, 5 blocks south of the owner.
        target.setNoAi(true);
        target.moveTo(
                owner.getX(), owner.getY(),
                owner.getZ() + 5.0D, 0.0F, 0.0F);
        level.addFreshEntity(target);
        // Aiming at 45% of the body height makes the look ray pass through the pig's hitbox.
        owner.lookAt(
                EntityAnchorArgument.Anchor.EYES,
                target.position().add(0.0D, target.getBbHeight() * 0.45D, 0.0D));
        try {
            helper.assertTrue(
                    PlantGrappleLogic.activate(owner, alignment, false) == 1,
                    "The target must be caught");
            // A stone block 7 up and 2 south of the start gives the vine a solid anchor for the
            // climb activation.
            BlockPos anchor = base.above(7).south(2);
            level.setBlockAndUpdate(
                    anchor, Blocks.STONE.defaultBlockState());
            owner.lookAt(
                    EntityAnchorArgument.Anchor.EYES,
                    Vec3.atCenterOf(anchor));
            helper.assertTrue(
                    PlantGrappleLogic.activate(owner, alignment, true) == 1,
                    "The carrying rig must accept a climbing anchor");
            // Steering with true must still report the pig as held after the anchor is added.
            helper.assertTrue(
                    PlantGrappleLogic.updateEntitySteering(owner, true),
                    "The captive must remain held after anchoring");
            // updateControl is called with its first flag true and everything else false or zero.
            // After one tick the owner's upward speed must exceed 0.08.
            PlantGrappleLogic.updateControl(
                    owner, true, false, false, 0.0F, 0.0F, false);
            PlantGrappleLogic.tick(owner);
            helper.assertTrue(
                    owner.getDeltaMovement().y > 0.08D,
                    "Reeling in must still lift the owner while carrying");

            // Steering with false must still report the captive, so reeling did not use up the
            // carrying vine.
            helper.assertTrue(
                    PlantGrappleLogic.updateEntitySteering(owner, false),
                    "Climbing must not consume the carrying vine");
            // A second climb activation must return 2 and leave the grapple active with the pig
            // still held.
            helper.assertTrue(
                    PlantGrappleLogic.activate(owner, alignment, true) == 2,
                    "The climbing anchors should release independently");
            helper.assertTrue(
                    PlantGrappleLogic.hasActive(owner)
                            && PlantGrappleLogic.updateEntitySteering(owner, true),
                    "Releasing the climbing anchors must keep the captive");
            // Re-aiming at the same block must let a new climb anchor attach, returning 1 again.
            owner.lookAt(
                    EntityAnchorArgument.Anchor.EYES, Vec3.atCenterOf(anchor));
            helper.assertTrue(
                    PlantGrappleLogic.activate(owner, alignment, true) == 1,
                    "Climbing can restart while still carrying");

            // Losing the creature must not abandon an independent rope.
            target.discard();
            // After the pig is discarded, the rig must stay active while steering reports no
            // captive, and the owner must still rise above 0.08 after one tick.
            PlantGrappleLogic.updateControl(
                    owner, true, false, false, 0.0F, 0.0F, false);
            PlantGrappleLogic.tick(owner);
            helper.assertTrue(
                    PlantGrappleLogic.hasActive(owner)
                            && !PlantGrappleLogic.updateEntitySteering(owner, true),
                    "Losing the captive must leave the climbing rig active");
            helper.assertTrue(
                    owner.getDeltaMovement().y > 0.08D,
                    "Climbing must continue after the captive is gone");
            helper.succeed();
        } finally {
            // Cleanup calls clear with false, then discards both entities; discarding an already
            // removed pig again is part of this path.
            PlantGrappleLogic.clear(owner, false);
            target.discard();
            owner.discard();
        }
    }

    /**
     * The 200-tick timeouts leave room for the shared routine, which only finishes at callback
     * 180.
     */
    @GameTest(
            template = "test/torch_breaker_empty", timeoutTicks = 200, batch = "vine_grab_chicken")
    public static void smallTargetsFollowLiftAndLowerAim(GameTestHelper helper) {
        exercise(helper, EntityType.CHICKEN);
    }

    @GameTest(
            template = "test/torch_breaker_empty", timeoutTicks = 200, batch = "vine_grab_pig")
    public static void ordinaryTargetsFollowLiftAndLowerAim(GameTestHelper helper) {
        exercise(helper, EntityType.PIG);
    }

    @GameTest(
            template = "test/torch_breaker_empty",
            timeoutTicks = 200,
            batch = "vine_grab_golem")
    public static void heavyTargetsFollowLiftAndLowerAim(GameTestHelper helper) {
        exercise(helper, EntityType.IRON_GOLEM);
    }

    /**
     * The routine checks lifting, then lowering, of one mob type across server ticks. It ends by
     * calling succeed from inside the tick callback, and cleanup happens only there.
     */
    private static void exercise(GameTestHelper helper, EntityType<? extends Mob> type) {
        ServerLevel level = helper.getLevel();
        FakePlayer owner = new FakePlayer(
                level, new GameProfile(UUID.randomUUID(), "vine-lift"));
        CyriVanSavedData data = CyriVanSavedData.get(level);
        data.setGod(owner.getUUID(), GodType.PLANT);
        BlockPos base = helper.absolutePos(new BlockPos(8, 3, 3));
        owner.moveTo(base.getX() + 0.5D, base.getY(), base.getZ() + 0.5D, 0.0F, 0.0F);

        Mob target = type.create(level);
        helper.assertTrue(target != null, "Target must be created");
        // Removing every goal keeps the mob from wandering, and persistence keeps it from
        // despawning during the run.
        target.goalSelector.removeAllGoals(goal -> true);
        target.targetSelector.removeAllGoals(goal -> true);
        target.setPersistenceRequired();
        target.moveTo(owner.getX(), owner.getY(), owner.getZ() + 6.0D, 0.0F, 0.0F);
        level.addFreshEntity(target);

        // initialY is the baseline for both height checks, and initialPoint is the aim spot at 45%
        // of the mob's height.
        double initialY = target.getY();
        Vec3 initialPoint = target.position().add(0.0D, target.getBbHeight() * 0.45D, 0.0D);
        owner.lookAt(EntityAnchorArgument.Anchor.EYES, initialPoint);
        int result = PlantGrappleLogic.activate(
                owner, data.getAlignment(owner.getUUID()).orElseThrow(), false);
        helper.assertTrue(
                result == 1 && PlantGrappleLogic.hasActive(owner), "Vine Grapple must grab the live target");

        // The lambda can only capture effectively final locals, so the counter and the recorded
        // height live in mutable holders.
        AtomicInteger tick = new AtomicInteger();
        double[] highY = {0.0D};
        helper.onEachTick(() -> {
            // age counts callbacks from 1. The owner's tickCount is advanced by hand on the same
            // schedule.
            int age = tick.incrementAndGet();
            owner.tickCount++;
            // From callback 2 on, the aim is 3 blocks above the original point.
            if (age == 2) {
                owner.lookAt(EntityAnchorArgument.Anchor.EYES, initialPoint.add(0.0D, 3.0D, 0.0D));
            }
            // At callback 100 the mob must have risen by more than 0.8 and less than 4.0. Steering
            // is then called with false, and the owner re-aims at the mob's current body.
            if (age == 100) {
                highY[0] = target.getY();
                helper.assertTrue(
                        highY[0] > initialY + 0.8D && highY[0] < initialY + 4.0D,
                        "Target must lift with aim but not float beyond it: " + type + " y="
                                + highY[0]);
                PlantGrappleLogic.updateEntitySteering(owner, false);
                owner.lookAt(EntityAnchorArgument.Anchor.EYES, target.position().add(0.0D, target.getBbHeight() * 0.45D, 0.0D));
            }
            // From callback 102 on, the aim is 1 block below the original point.
            if (age == 102) {
                owner.lookAt(EntityAnchorArgument.Anchor.EYES, initialPoint.add(0.0D, -1.0D, 0.0D));
            }
            // Each callback steers with true and then ticks the grapple, so the carried mob
            // follows the current aim every tick.
            PlantGrappleLogic.updateEntitySteering(owner, true);
            PlantGrappleLogic.tick(owner);

            // Shrinking the box by 0.001 keeps faces that merely touch blocks from counting as
            // overlap; any real overlap with a block fails the test.
            helper.assertTrue(
                    level.noCollision(target, target.getBoundingBox().deflate(0.001D)),
                    "Steering must not place the grabbed body inside solid blocks");

            // From callback 180 on, the mob must be more than 0.8 below its recorded peak. For
            // example, a peak of initialY + 2.5 requires a height under initialY + 1.7.
            if (age >= 180) {
                helper.assertTrue(
                        target.getY() < highY[0] - 0.8D,
                        "Looking down must lower the same target again: " + type);
                PlantGrappleLogic.clear(owner, false);
                target.discard();
                owner.discard();
                helper.succeed();
            }
        });
    }
}
