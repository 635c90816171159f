/*
 * Drives a fake player through one night in a bed the test builds, to check the spirit dream
 * invitation flow. Both test methods share exercise, which sets night, lays a stone floor, a leaf
 * roof and an east-facing bed, seeds the invitation progress tag, ticks the sleeper and asserts
 * that an invitation opens while the body holds a crouching forced pose and stays still. The flag
 * then picks whether damage or an explicit end call closes the session. The finally block ends the
 * session, leaves the bed and restores the day time even when an assertion throws.
 */
package com.cyrivan.gametest;

import com.cyrivan.game.spirit.SpiritDreamInvitations;
import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("cyrivan")
@PrefixGameTestTemplate(false)
public final class SpiritInvitationGameTests {
    private SpiritInvitationGameTests() {
    }

    @GameTest(
            template = "test/torch_breaker_empty",
            timeoutTicks = 80,
            batch = "spirit_invitations")
    public static void sleepingInvitationKeepsTheBodyHomeAndReturnRestoresIt(GameTestHelper helper) {
        exercise(helper, false);
    }

    @GameTest(
            template = "test/torch_breaker_empty",
            timeoutTicks = 80,
            batch = "spirit_invitations")
    public static void damageWakesTheDreamerWithoutPreventingDamage(GameTestHelper helper) {
        exercise(helper, true);
    }

    private static void exercise(GameTestHelper helper, boolean hurt) {
        ServerLevel level = helper.getLevel();
        // The anonymous subclass makes isInvulnerableTo return false, so the hurt branch can see
        // health actually drop.
        FakePlayer player = new FakePlayer(level, new GameProfile(
                UUID.randomUUID(), "spirit-dreamer")) {
            @Override
            public boolean isInvulnerableTo(DamageSource source) {
                return false;
            }
        };
        // Saved before the try so the finally block can put the shared level clock back whatever
        // happens.
        long oldDayTime = level.getDayTime();
        try {
            // 18000 is the middle of the night on the day clock, so the bed accepts the sleeper.
            level.setDayTime(18_000L);
            player.setGameMode(GameType.SURVIVAL);

            // Relative (7, 3, 8) inside the template; the bed head goes one block east of this
            // foot.
            BlockPos foot = helper.absolutePos(new BlockPos(7, 3, 8));
            // A stone floor one block below the bed, spanning x from -4 to +5 so it also covers
            // the head block at +1.
            for (BlockPos pos : BlockPos.betweenClosed(
                    foot.offset(-4, -1, -4), foot.offset(5, -1, 4))) {
                level.setBlockAndUpdate(pos, Blocks.STONE.defaultBlockState());
            }
            // A two-block-thick leaf roof three and four blocks above the bed, over the same
            // footprint as the floor.
            for (BlockPos pos : BlockPos.betweenClosed(
                    foot.offset(-4, 3, -4), foot.offset(5, 4, 4))) {
                level.setBlockAndUpdate(pos, Blocks.OAK_LEAVES.defaultBlockState());
            }
            // Facing east puts the HEAD part at foot.east(), which is the position passed to
            // startSleeping.
            BlockState bed = Blocks.RED_BED.defaultBlockState()
                    .setValue(BedBlock.FACING, Direction.EAST);
            level.setBlockAndUpdate(foot, bed.setValue(BedBlock.PART, BedPart.FOOT));
            level.setBlockAndUpdate(foot.east(), bed.setValue(BedBlock.PART, BedPart.HEAD));
            player.moveTo(foot.getX() + 0.5D, foot.getY(), foot.getZ() + 0.5D, 0.0F, 0.0F);
            CompoundTag progress = new CompoundTag();
            // Five recorded misses make this the sixth eligible sleep, which the first assertion
            // requires to produce an invitation.
            progress.putInt("misses", 5);
            player.getPersistentData().put("cyrivan_spirit_invitation", progress);

            player.startSleeping(foot.east());
            // 110 ticks is more than the 100 ticks vanilla needs before a sleeper counts as fully
            // asleep.
            for (int i = 0; i < 110; i++) {
                player.doTick();
            }
            helper.assertTrue(SpiritDreamInvitations.active(player),
                    "A sixth eligible sleep must produce a dream invitation");
            helper.assertTrue(!player.isSleeping(), "The dreamer must appear to have woken from bed");
            helper.assertTrue(player.getForcedPose() == Pose.CROUCHING,
                    "The physical body must remain resting");
            // Captured after the invitation opens; every later position check compares against
            // this point within 0.001 squared blocks.
            Vec3 home = player.position();
            for (int i = 0; i < 5; i++) {
                player.doTick();
            }
            helper.assertTrue(player.position().distanceToSqr(home) < 0.001D,
                    "The actual player must not leave the resting body");

            if (hurt) {
                float health = player.getHealth();
                // One point of out-of-world damage must still reduce health, and this hit alone
                // must close the session.
                player.hurt(player.damageSources().fellOutOfWorld(), 1.0F);
                helper.assertTrue(player.getHealth() < health,
                        "Dreaming must not grant damage immunity");
            } else {
                SpiritDreamInvitations.end(player, true);
            }
            helper.assertTrue(!SpiritDreamInvitations.active(player),
                    "Return or damage must close the dream session");
            helper.assertTrue(player.getForcedPose() == null,
                    "Closing a visit must release the resting pose");
            helper.assertTrue(player.position().distanceToSqr(home) < 0.001D,
                    "Returning must retain the real body's safe position");
            // Only the return path sleeps again on the same night, checking that a closed session
            // does not roll a new invitation.
            if (!hurt) {
                player.startSleeping(foot.east());
                for (int i = 0; i < 110; i++) {
                    player.doTick();
                }
                helper.assertTrue(!SpiritDreamInvitations.active(player),
                        "Repeated sleeping on the same night must not reroll an invitation");
            }
            helper.succeed();
        } finally {
            // Runs after success and after failure alike, so the session is closed before sleep is
            // stopped and the player is discarded.
            SpiritDreamInvitations.end(player, false);
            if (player.isSleeping()) {
                player.stopSleepInBed(true, true);
            }
            level.setDayTime(oldDayTime);
            player.discard();
        }
    }
}
