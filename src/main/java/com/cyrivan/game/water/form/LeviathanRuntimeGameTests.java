/*
 * Game tests that drive the Leviathan part-positioning mixin callback directly and check its
 * runtime state. Fixture spawns a damage-counting fake player in the test structure and finds the
 * private callback on Player by reflection. Its tick method bumps tickCount and then invokes that
 * callback. Form state is switched only through the saved data, which the fixture also clears on
 * close. The tests check that a pose exists only while the form is active, that dormant parts keep
 * their box objects and ignore damage, that part ids follow the parent id, and that removal
 * unregisters every part.
 */
package com.cyrivan.game.water.form;

import com.cyrivan.data.CyriVanSavedData;
import com.cyrivan.game.alignment.GodType;
import com.cyrivan.world.entity.water.LeviathanPlayerPart;
import com.mojang.authlib.GameProfile;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Template names are not prefixed with this class. Each test loads the empty structure from
 * cyrivan_rift_safety_test.
 */
@GameTestHolder("cyrivan_leviathan_runtime_test")
@PrefixGameTestTemplate(false)
public final class LeviathanRuntimeGameTests {
    /**
     * Static test holder; never instantiated.
     */
    private LeviathanRuntimeGameTests() {
    }

    // Counts every damage call instead of applying it, so the tests can observe
    // multipart forwarding.
    private static final class HitPlayer extends FakePlayer {
        /**
         * hurt only counts the call and always returns true, so the fake player never actually
         * takes damage, and forwarded hits show up as a count.
         */
        int hits;

        HitPlayer(GameTestHelper h, GameProfile profile) {
            super(h.getLevel(), profile);
        }

        @Override
        public boolean hurt(DamageSource source, float amount) {
            hits++;
            return true;
        }
    }

    /**
     * Owns a FakePlayer and the private mixin callback that positions the
     * Leviathan parts. The callback is looked up by name, so a renamed method
     * fails the fixture.
     */
    private static final class Fixture implements AutoCloseable {
        final GameTestHelper h;
        final Method tick;
        HitPlayer player;

        /**
         * With remap, 1,000,000 is added to the player's id before it joins the level, so any
         * correctly assigned part ids must be offset from the moved id.
         */
        Fixture(GameTestHelper h, boolean remap) throws Exception {
            this.h = h;
            player = new HitPlayer(h, new GameProfile(UUID.randomUUID(), "leviathan-test"));
            player.moveTo(h.absolutePos(new BlockPos(3, 2, 3)).getBottomCenter());
            if (remap) {
                // Moves the player's ID so part IDs must follow the new parent ID.
                player.setId(player.getId() + 1_000_000);
            }
            // Takes the first declared Player method whose name contains the text; if none exists,
            // orElseThrow throws, and constructing the fixture fails.
            tick = Arrays.stream(Player.class.getDeclaredMethods())
                    .filter(method -> method.getName().contains("cyrivan$positionLeviathanParts"))
                    .findFirst().orElseThrow();
            tick.setAccessible(true);
            h.getLevel().addNewPlayer(player);
        }

        LeviathanMultipartPlayer multipart() {
            // HitPlayer is a final class that does not implement the interface in source, so the
            // detour through Object is needed for the cast to compile.
            return (LeviathanMultipartPlayer) (Object) player;
        }

        LeviathanPlayerPart[] parts() {
            return (LeviathanPlayerPart[]) player.getParts();
        }

        /**
         * Marks the player as a water follower and sets or clears the Leviathan flag in saved
         * data; the callback reads this on its next invocation.
         */
        void active(boolean on) {
            CyriVanSavedData data = CyriVanSavedData.get(h.getLevel());
            data.setFollower(player.getUUID(), GodType.WATER);
            data.setWaterLeviathan(player.getUUID(), on);
        }

        void tick() throws Exception {
            // The callback is invoked outside the normal tick, so tickCount is advanced by hand,
            // and each call gets a new non-cancellable CallbackInfo.
            player.tickCount++;
            tick.invoke(player, new CallbackInfo("maintenance-test", false));
        }

        /**
         * Each part must be in the level's part-entity list and have the id parent + index + 1, so
         * a parent id of 50 gives parts 51, 52 and so on.
         */
        void registered(LeviathanPlayerPart[] parts) {
            for (int i = 0; i < parts.length; i++) {
                h.assertTrue(h.getLevel().getPartEntities().contains(parts[i]),
                        "Every reserved hitbox must remain registered");
                h.assertTrue(parts[i].getId() == player.getId() + i + 1,
                        "Multipart IDs must keep their network parent offset");
            }
        }

        @Override
        public void close() {
            // Discarding the player comes before clearing its god entry, so no Leviathan state
            // outlives the test.
            player.discard();
            CyriVanSavedData.get(h.getLevel()).clearGod(player.getUUID());
        }
    }

    // Inactive players allocate no pose and leave every part box unchanged and
    // unpickable while moving.
    @GameTest(template = "empty", templateNamespace = "cyrivan_rift_safety_test",
            timeoutTicks = 80, batch = "leviathan_runtime")
    public static void ordinaryPlayersDoNotAllocatePosesOrMoveDormantParts(
            GameTestHelper h) throws Exception {
        try (Fixture f = new Fixture(h, false)) {
            LeviathanPlayerPart[] parts = f.parts();
            // The boxes are compared by identity later, so the check fails if a tick replaces a
            // box object, even with equal bounds.
            List<AABB> boxes = Arrays.stream(parts).map(Entity::getBoundingBox).toList();
            h.assertTrue(f.multipart().cyrivan$leviathanPose() == null,
                    "Normal construction must not allocate a procedural pose");
            for (int tick = 0; tick < 200; tick++) {
                // Moves 0.01 per tick, 2 blocks over 200 ticks, so a callback that tracked
                // position on inactive players would have rebuilt the boxes.
                f.player.setPos(f.player.getX() + 0.01, f.player.getY(),
                        f.player.getZ());
                f.tick();
            }
            h.assertTrue(f.multipart().cyrivan$leviathanPose() == null,
                    "Ordinary ticks must not allocate a procedural pose");
            for (int i = 0; i < parts.length; i++) {
                h.assertTrue(parts[i].getBoundingBox() == boxes.get(i)
                                && !parts[i].isPickable(),
                        "Inactive ticks must leave dormant boxes untouched and unhittable");
            }
            h.assertTrue(f.parts() == parts, "Tracking must keep one stable part array");
            f.registered(parts);
            h.succeed();
        }
    }

    // On, off and on again: live hitboxes forward damage, dormant boxes do not,
    // and reentry builds a fresh pose.
    @GameTest(template = "empty", templateNamespace = "cyrivan_rift_safety_test",
            timeoutTicks = 80, batch = "leviathan_runtime")
    public static void enterExitAndReenterPreserveHitsAndClearStalePoses(GameTestHelper h)
            throws Exception {
        try (Fixture f = new Fixture(h, false)) {
            LeviathanPlayerPart[] parts = f.parts();
            f.active(true);
            f.tick();
            // The old pose is kept to check that leaving releases it (initialized turns false) and
            // that reentry builds a different instance.
            WaterLeviathanProceduralPose old = f.multipart().cyrivan$leviathanPose();
            h.assertTrue(old != null && old.initialized()
                            && f.multipart().cyrivan$leviathanSaddleOffset() != null,
                    "Entering must initialize the shared combat and saddle pose");
            // A hit on an active part must reach the player's hurt exactly once.
            h.assertTrue(parts[0].isPickable() && parts[0].hurt(
                            h.getLevel().damageSources().generic(), 1.0F)
                            && f.player.hits == 1,
                    "Active hitboxes must still forward damage");

            f.active(false);
            f.tick();
            h.assertTrue(f.multipart().cyrivan$leviathanPose() == null
                            && f.multipart().cyrivan$leviathanSaddleOffset() == null
                            && !old.initialized(),
                    "Leaving must clear and release the old pose");
            // Captured after the first dormant tick; the 100 further ticks must keep this exact
            // box object.
            AABB box = parts[0].getBoundingBox();
            for (int tick = 0; tick < 100; tick++) f.tick();
            for (LeviathanPlayerPart part : parts) {
                // Every dormant part must have a zero-size box and refuse damage.
                h.assertTrue(!part.isPickable() && part.getBoundingBox().getSize() == 0.0
                                && !part.hurt(h.getLevel().damageSources().generic(), 1.0F),
                        "Leaving must deactivate every hitbox");
            }
            h.assertTrue(parts[0].getBoundingBox() == box && f.player.hits == 1,
                    "Dormant ticks must not churn boxes or forward damage");

            f.active(true);
            f.tick();
            h.assertTrue(f.parts() == parts
                            && f.multipart().cyrivan$leviathanPose() != old
                            && parts[0].isPickable(),
                    "Reentry must reuse registered parts with a fresh active pose");
            f.registered(parts);
            h.succeed();
        }
    }

    // After the player's ID is reassigned, every part stays registered with an
    // ID following the parent, and removal unregisters them all.
    @GameTest(template = "empty", templateNamespace = "cyrivan_rift_safety_test",
            timeoutTicks = 80, batch = "leviathan_runtime")
    public static void networkStyleIdAssignmentStillRegistersEveryPart(GameTestHelper h)
            throws Exception {
        // Part registration is checked before activation, while active and after deactivation, all
        // under the moved parent id.
        try (Fixture f = new Fixture(h, true)) {
            LeviathanPlayerPart[] parts = f.parts();
            f.registered(parts);
            f.active(true);
            f.tick();
            f.registered(parts);
            f.active(false);
            f.tick();
            f.registered(parts);
            // Discarding the player alone must unregister every part; close discards the player a
            // second time afterwards.
            f.player.discard();
            for (LeviathanPlayerPart part : parts) {
                h.assertTrue(!h.getLevel().getPartEntities().contains(part),
                        "Tracking end must unregister all reserved IDs");
            }
            h.succeed();
        }
    }

    // A newly constructed player starts without a pose; the saved Leviathan state
    // must rebuild it on the first tick with new parts.
    @GameTest(template = "empty", templateNamespace = "cyrivan_rift_safety_test",
            timeoutTicks = 80, batch = "leviathan_runtime")
    public static void reconstructedPlayersBuildANewPoseWithoutLeakingOldParts(
            GameTestHelper h) throws Exception {
        try (Fixture f = new Fixture(h, false)) {
            f.active(true);
            f.tick();
            LeviathanPlayerPart[] old = f.parts();
            GameProfile profile = f.player.getGameProfile();
            // Unloading removes the player but leaves the saved Leviathan flag set, and the new
            // player reuses the same profile, so the saved state still applies to it.
            f.player.remove(Entity.RemovalReason.UNLOADED_TO_CHUNK);
            for (LeviathanPlayerPart part : old) {
                h.assertTrue(!h.getLevel().getPartEntities().contains(part),
                        "Unloading must not leave multipart targets behind");
            }
            // Replaces the fixture's player, so multipart, parts and close now act on the new
            // instance.
            f.player = new HitPlayer(h, profile);
            f.player.moveTo(h.absolutePos(new BlockPos(3, 2, 3)).getBottomCenter());
            h.getLevel().addNewPlayer(f.player);
            h.assertTrue(f.multipart().cyrivan$leviathanPose() == null,
                    "Reconstruction must start without stale runtime state");
            f.tick();
            // The first tick must rebuild an initialized pose from saved data, with a part array
            // distinct from the unloaded player's.
            h.assertTrue(f.multipart().cyrivan$leviathanPose() != null
                            && f.multipart().cyrivan$leviathanPose().initialized()
                            && f.parts() != old,
                    "Saved form selection must lazily restore a fresh runtime");
            f.registered(f.parts());
            h.succeed();
        }
    }

    // Ticks a follower of every god type without transformation and checks that
    // no pose is allocated.
    @GameTest(template = "empty", templateNamespace = "cyrivan_rift_safety_test",
            timeoutTicks = 80, batch = "leviathan_runtime")
    public static void everyUntransformedFaithKeepsTheCheapPath(GameTestHelper h)
            throws Exception {
        try (Fixture f = new Fixture(h, false)) {
            // Cycles every god type, water included; the Leviathan flag is never set, so no
            // follower may get a pose.
            for (GodType faith : GodType.values()) {
                CyriVanSavedData.get(h.getLevel()).setFollower(f.player.getUUID(), faith);
                for (int tick = 0; tick < 20; tick++) f.tick();
                h.assertTrue(f.multipart().cyrivan$leviathanPose() == null,
                        "Untransformed followers must not allocate water animation state: "
                                + faith.id());
            }
            h.succeed();
        }
    }
}
