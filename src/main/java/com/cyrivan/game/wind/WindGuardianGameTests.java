/*
 * Game tests for the wind guardian's piloted flight, its autonomous skirmishing, its attacks
 * through cover and what survives a save and reload. Fixture lays a stone floor, claims a church
 * altar for Wind, binds a guardian to that altar's consecrated ground and gives it a no-AI zombie
 * as its target. Fixture records each replaced block state so it can restore them on close. Pilot
 * adds a server player with a real packet listener, makes it a Wind follower and mounts it. Pilot
 * then flies the guardian by sending input packets and ticking it. Tests open Fixture before Pilot
 * in one try-with-resources, so the rider is closed first and the guardian and territory are torn
 * down after it.
 */
package com.cyrivan.game.wind;

import com.cyrivan.data.CyriVanSavedData;
import com.cyrivan.data.CyriVanWorldData;
import com.cyrivan.game.alignment.GodType;
import com.cyrivan.game.world.GodConsecrationLogic;
import com.cyrivan.game.world.GodTerritoryLifecycle;
import com.cyrivan.registry.GodBlocks;
import com.cyrivan.registry.GodEntities;
import com.cyrivan.world.block.entity.church.ChurchAltarBlockEntity;
import com.cyrivan.world.entity.wind.WindGuardianEntity;
import com.mojang.authlib.GameProfile;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.game.ServerboundPlayerInputPacket;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * With template prefixing turned off, the "empty" template named by each test is used as written
 * rather than being prefixed with the class name.
 */
@GameTestHolder("cyrivan_wind_guardian_test")
@PrefixGameTestTemplate(false)
public final class WindGuardianGameTests {
    private WindGuardianGameTests() {
    }

    private static final class Fixture implements AutoCloseable {
        final ServerLevel level;
        final BlockPos center;
        final WindGuardianEntity guardian;
        final Zombie target;
        final CyriVanWorldData.ConsecratedGroundNode node;
        /**
         * Keeps the first state seen at each position, in insertion order, so close() restores the
         * pre-test world even after wall() toggles the same blocks several times.
         */
        final Map<BlockPos, BlockState> original = new LinkedHashMap<>();

        Fixture(GameTestHelper h) {
            level = h.getLevel();
            // The relative point (4, 1, 4) becomes an absolute position. Both the floor layer and
            // the altar sit at this Y.
            center = h.absolutePos(new BlockPos(4, 1, 4));
            // Lays a 19 by 19 stone floor centred on the altar position. The centre block is then
            // overwritten by the altar.
            for (BlockPos pos : BlockPos.betweenClosed(center.offset(-9, 0, -9), center.offset(9, 0, 9)))
                put(pos, Blocks.STONE.defaultBlockState());
            put(center, GodBlocks.CHURCH_ALTAR.get().defaultBlockState());
            var altar = (ChurchAltarBlockEntity) level.getBlockEntity(center);
            // The altar is claimed for Wind with a random owner before its territory is built, and
            // ensureChurchTerritory receives the claimed altar.
            altar.claim(GodType.WIND, UUID.randomUUID());
            node = GodTerritoryLifecycle.ensureChurchTerritory(level, altar);
            guardian = GodEntities.WIND_GUARDIAN.get().create(level);
            guardian.moveTo(center.getX() + 0.5, center.getY() + 1.0, center.getZ() + 0.5);
            // The guardian is bound to the consecrated node before it is added to the level.
            GodConsecrationLogic.prepareConsecratedDefender(guardian, node);
            level.addFreshEntity(guardian);
            target = EntityType.ZOMBIE.create(level);
            // Places the target 5 blocks along +X at the guardian's height. With no AI it stays
            // put, so line-of-sight results depend only on the guardian and the wall.
            target.moveTo(guardian.position().add(5, 0, 0));
            target.setNoAi(true);
            level.addFreshEntity(target);
            guardian.setTarget(target);
        }

        void put(BlockPos pos, BlockState state) {
            original.putIfAbsent(pos.immutable(), level.getBlockState(pos));
            // Flag 3 both notifies neighbours and sends the change to clients.
            level.setBlock(pos, state, 3);
        }

        /**
         * Builds a 9-wide, 6-tall slab at x = centre + 2, for z from -4 to +4. This sits between
         * the guardian at x + 0.5 and the target at x + 5.5. Passing false turns the slab into
         * air, and close() still restores the original states.
         */
        void wall(boolean solid) {
            for (BlockPos pos : BlockPos.betweenClosed(center.offset(2, 1, -4), center.offset(2, 6, 4)))
                put(pos, solid ? Blocks.STONE.defaultBlockState() : Blocks.AIR.defaultBlockState());
        }

        /**
         * Advances tickCount by hand before each tick(), which keeps logic keyed on tickCount
         * moving, such as the skirmish goal's route timer.
         */
        void tick(int count) {
            for (int i = 0; i < count; i++) {
                guardian.tickCount++;
                guardian.tick();
            }
        }

        @Override
        public void close() {
            // Clears pending attacks and the defender binding before the entities are discarded.
            // Blocks are restored last, after the consecrated node is removed.
            GodWindLogic.clearGuardianAttacks(level.getServer());
            GodConsecrationLogic.detachConsecratedDefender(level.getServer(), guardian);
            guardian.discard();
            target.discard();
            CyriVanWorldData.get(level).removeConsecratedGround(node.id());
            original.forEach((pos, state) -> level.setBlock(pos, state, 3));
        }
    }

    private static final class Pilot implements AutoCloseable {
        final Fixture fixture;
        final ServerPlayer rider;

        /**
         * Builds a player that is never added to the level, so its seat is refreshed by hand in
         * fly().
         */
        Pilot(Fixture fixture) {
            this.fixture = fixture;
            GameProfile profile = new GameProfile(UUID.randomUUID(), "wind-pilot");
            rider = new ServerPlayer(fixture.level.getServer(), fixture.level, profile,
                    ClientInformation.createDefault());
            // The listener is not stored here. Its constructor attaches itself to the player as
            // rider.connection, which fly() and close() later use.
            new ServerGamePacketListenerImpl(fixture.level.getServer(), new Connection(PacketFlow.SERVERBOUND),
                    rider, CommonListenerCookie.createInitial(profile, false));
            rider.setGameMode(GameType.SURVIVAL);
            // Wind faith is what tryMount checks in these tests. The last test shows that losing
            // it forces a dismount.
            CyriVanSavedData.get(fixture.level).setFollower(rider.getUUID(), GodType.WIND);
            // The rider is not yet a passenger, so this moves it onto the guardian's position
            // before boarding.
            resetPosition();
            if (!fixture.guardian.tryMount(rider))
                throw new AssertionError("Pilot must be able to board");
            fixture.tick(1);
        }

        /**
         * Puts the guardian 4 blocks above the altar with zero velocity, so each flight case in a
         * test starts from the same point.
         */
        void resetPosition() {
            fixture.guardian.moveTo(Vec3.atBottomCenterOf(fixture.center.above(4)));
            fixture.guardian.setDeltaMovement(Vec3.ZERO);
            if (rider.isPassenger()) fixture.guardian.positionRider(rider);
            else rider.moveTo(fixture.guardian.position());
        }

        /**
         * Each tick sets the rider's look, passes the input through the real server handler, ticks
         * the guardian and re-seats the rider. Positive strafe moves toward +X and positive
         * forward moves toward +Z at yaw 0.
         */
        void fly(int ticks, float strafe, float forward, float pitch, float yaw, boolean jump) {
            for (int i = 0; i < ticks; i++) {
                rider.setXRot(pitch);
                rider.setYRot(yaw);
                // The arguments are strafe, forward, jump and sneak. Sneak stays false so input
                // never dismounts the rider.
                rider.connection.handlePlayerInput(new ServerboundPlayerInputPacket(strafe, forward, jump, false));
                fixture.tick(1);
                fixture.guardian.positionRider(rider);
            }
        }

        @Override
        public void close() {
            // Dismounts before faith is cleared, so clearing faith cannot trigger a forced
            // dismount while the rider is being torn down.
            rider.stopRiding();
            CyriVanSavedData.get(fixture.level).clearGod(rider.getUUID());
            rider.getTextFilter().leave();
            rider.discard();
        }
    }

    @GameTest(template = "empty", batch = "wind_guardian")
    public static void nativeRiderInputControlsFlightWithoutClientPositionPackets(GameTestHelper h) {
        try (Fixture f = new Fixture(h); Pilot pilot = new Pilot(f)) {
            // A server player is not a local player, so the guardian must report that the server
            // drives its movement rather than waiting for client position packets.
            h.assertTrue(!pilot.rider.isLocalPlayer() && f.guardian.isControlledByLocalInstance(),
                    "A remote player's mount must simulate flight on the server");
            Vec3 start = f.guardian.position();
            pilot.fly(20, 0, 1, 0, 0, false);
            // Pitch 0 flight must gain more than 2 blocks along +Z while staying within 0.1 of its
            // starting height.
            h.assertTrue(f.guardian.getZ() > start.z + 2 && Math.abs(f.guardian.getY() - start.y) < 0.1,
                    "Forward input must actually move a mounted guardian");
            pilot.resetPosition();
            start = f.guardian.position();
            // Yaw 90 faces -X, so the same forward input must carry the guardian west.
            pilot.fly(20, 0, 1, 0, 90, false);
            h.assertTrue(f.guardian.getX() < start.x - 2, "Rider yaw must turn forward flight");
            pilot.resetPosition();
            start = f.guardian.position();
            pilot.fly(20, 1, 0, 0, 0, false);
            h.assertTrue(f.guardian.getX() > start.x + 1, "Strafing must move independently of forward input");
            pilot.resetPosition();
            start = f.guardian.position();
            pilot.fly(20, 0, -1, 0, 0, false);
            h.assertTrue(f.guardian.getZ() < start.z - 1, "Backward flight must work");
            pilot.resetPosition();
            start = f.guardian.position();
            pilot.fly(20, 0, 0, 0, 0, true);
            h.assertTrue(f.guardian.getY() > start.y + 1, "Jump input must lift a stationary guardian");
            // Fifty idle ticks let the lift from the jump input die away. The next ten ticks must
            // then move the guardian less than about 0.03 blocks, because 0.001 is that distance
            // squared.
            pilot.fly(50, 0, 0, 0, 0, false);
            Vec3 hover = f.guardian.position();
            pilot.fly(10, 0, 0, 0, 0, false);
            h.assertTrue(f.guardian.position().distanceToSqr(hover) < 0.001 && f.guardian.isNoGravity(),
                    "Releasing controls must settle into a hover, not fall");
            pilot.resetPosition();
            start = f.guardian.position();
            pilot.fly(20, 0, 1, 60, 0, false);
            h.assertTrue(f.guardian.getY() < start.y - 1, "Looking down while moving must descend");
            pilot.resetPosition();
            start = f.guardian.position();
            pilot.fly(20, 0, 1, -60, 0, false);
            h.assertTrue(f.guardian.getY() > start.y + 1, "Looking up while moving must climb");
        }
        h.succeed();
    }

    @GameTest(template = "empty", batch = "wind_guardian")
    public static void pilotedFlightCollidesAndReleasesControlOnDismount(GameTestHelper h) {
        try (Fixture f = new Fixture(h); Pilot pilot = new Pilot(f)) {
            f.wall(true);
            // Yaw -90 faces +X, straight at the wall at centre + 2.
            pilot.fly(30, 0, 1, 0, -90, false);
            // The box's maxX may reach the wall face at centre.x + 2 but not pass it, and the
            // slightly shrunk box must overlap no block.
            h.assertTrue(f.guardian.getBoundingBox().maxX <= f.center.getX() + 2.001
                            && !f.level.getBlockCollisions(f.guardian, f.guardian.getBoundingBox().deflate(0.001))
                            .iterator().hasNext(),
                    "A piloted guardian must stop against solid cover");
            f.wall(false);
            pilot.resetPosition();
            // Pitch 60 dives for 50 ticks. The guardian must end resting on the floor, whose top
            // is at centre.y + 1.
            pilot.fly(50, 0, 1, 60, 0, false);
            h.assertTrue(f.guardian.getY() >= f.center.getY() + 0.999 && f.guardian.onGround(),
                    "Descending must respect the ground");
            pilot.rider.setShiftKeyDown(true);
            // rideTick on a sneaking passenger runs the normal dismount path, not a
            // guardian-specific one.
            pilot.rider.rideTick();
            h.assertTrue(!pilot.rider.isPassenger(), "Normal crouch input must still dismount");
            f.tick(1);
            h.assertTrue(!f.guardian.isNoAi() && !f.guardian.isNoGravity(),
                    "Dismounting must restore autonomous behavior and gravity");
        }
        h.succeed();
    }

    @GameTest(template = "empty", batch = "wind_guardian")
    public static void guardiansTakeOffAndRepositionAgainstOrdinaryMonsters(GameTestHelper h) {
        try (Fixture f = new Fixture(h)) {
            double start = f.guardian.getY();
            Vec3 at = f.guardian.position();
            // Fifty-five autonomous ticks with the zombie as target and no rider.
            f.tick(55);
            h.assertTrue(f.guardian.hasAerialNavigation(), "Bound guardians must use flying navigation");
            h.assertTrue(f.guardian.canAttack(f.target), "Vanilla Breeze restrictions must not exclude zombies");
            h.assertTrue(f.guardian.getY() > start + 0.35 && f.guardian.position().distanceToSqr(at) > 0.5,
                    "Guardian must visibly take off and reposition, not stand and throw");
            // No Breeze jump target may be stored, so the inherited jump behaviour cannot fight
            // the flight goal.
            h.assertTrue(!f.guardian.getBrain().hasMemoryValue(MemoryModuleType.BREEZE_JUMP_TARGET),
                    "Vanilla jump behavior must not compete with flight");
        }
        h.succeed();
    }

    @GameTest(template = "empty", batch = "wind_guardian")
    public static void flightCannotPhaseThroughWallsAndSettlesAfterCombat(GameTestHelper h) {
        try (Fixture f = new Fixture(h)) {
            f.wall(true);
            Vec3 start = f.guardian.position();
            boolean foundSight = false;
            // Every one of the 160 ticks must leave the guardian clear of blocks. Sight of the
            // target only has to occur on at least one of them.
            for (int i = 0; i < 160; i++) {
                f.tick(1);
                foundSight |= f.guardian.hasLineOfSight(f.target);
                h.assertTrue(!f.level.getBlockCollisions(f.guardian,
                                        f.guardian.getBoundingBox().deflate(0.001))
                                .iterator().hasNext(),
                            "Flight must respect solid blocks");
            }
            h.assertTrue(f.guardian.position().distanceToSqr(start) > 0.25,
                    "A reachable route around cover must produce movement");
            h.assertTrue(foundSight, "Guardian must eventually find a firing angle around cover: start="
                    + start + ", end=" + f.guardian.position() + ", path="
                    + f.guardian.getNavigation().getPath());
            f.wall(false);
            f.guardian.setTarget(null);
            // The target is cleared and the home route is re-issued on every tick. The guardian
            // must then finish within 3 blocks (9 squared) of the spot above the altar.
            GodConsecrationLogic.driveConsecratedDefenderHome(f.guardian);
            for (int i = 0; i < 120; i++) {
                f.tick(1);
                GodConsecrationLogic.driveConsecratedDefenderHome(f.guardian);
            }
            h.assertTrue(
                f.guardian.position().distanceToSqr(
                        Vec3.atBottomCenterOf(f.center.above())) < 9.0,
                "Ending combat must not cancel the guardian's route home");
            // After another 60 idle ticks it must be grounded with gravity back on.
            f.tick(60);
            h.assertTrue(f.guardian.onGround() && !f.guardian.isNoGravity(),
                    "An idle guardian must settle instead of hanging permanently in the air");
            f.guardian.setCustomName(Component.literal("Northwind"));
            f.guardian.setDormant(true);
            CompoundTag saved = new CompoundTag();
            f.guardian.saveWithoutId(saved);
            var restored = GodEntities.WIND_GUARDIAN.get().create(f.level);
            // Loads the saved data into a fresh entity. It must come back dormant with AI off,
            // with gravity on and with its name intact.
            restored.load(saved);
            h.assertTrue(restored.isDormant() && restored.isNoAi()
                            && !restored.isNoGravity()
                            && restored.getCustomName().getString().equals("Northwind"),
                    "Rest and identity must survive reload without stale flight flags");
            restored.discard();
        }
        h.succeed();
    }

    @GameTest(template = "empty", batch = "wind_guardian")
    public static void coverBlocksAttacksAndMountingCancelsTemporaryDebris(GameTestHelper h) throws Exception {
        try (Fixture f = new Fixture(h)) {
            f.wall(true);
            // Sets tickCount so that tickCount + id is a multiple of 2100. For example, id 5 gives
            // tickCount 2095.
            f.guardian.tickCount = Math.floorMod(-f.guardian.getId(), 2100);
            // Reads the private static volley map by reflection. The map is keyed by guardian
            // UUID, and the test checks for an entry to tell whether an attack started.
            Field field = GodWindLogic.class.getDeclaredField("ACTIVE_WIND_GUARDIAN_JUNK");
            field.setAccessible(true);
            Map<?, ?> volleys = (Map<?, ?>) field.get(null);
            // With the wall up, no volley may be registered and the zombie must not be pushed.
            GodWindLogic.driveWindConsecratedDefender(f.guardian);
            h.assertTrue(!volleys.containsKey(f.guardian.getUUID())
                            && f.target.getDeltaMovement().equals(Vec3.ZERO),
                    "Guardians must not launch or gust through solid cover");
            f.wall(false);
            GodWindLogic.driveWindConsecratedDefender(f.guardian);
            h.assertTrue(volleys.containsKey(f.guardian.getUUID()),
                    "A visible enemy must still trigger its debris attack");

            GameProfile profile = new GameProfile(UUID.randomUUID(), "wind-rider");
            // The FakePlayer only supplies a connection. The rider takes it over, and
            // connection.player is pointed back at the rider.
            FakePlayer network = new FakePlayer(f.level, profile);
            ServerPlayer rider = new ServerPlayer(f.level.getServer(), f.level, profile,
                    ClientInformation.createDefault());
            rider.connection = network.connection;
            rider.connection.player = rider;
            rider.setGameMode(GameType.SURVIVAL);
            rider.moveTo(f.guardian.position());
            CyriVanSavedData data = CyriVanSavedData.get(f.level);
            data.setFollower(rider.getUUID(), GodType.WIND);
            try {
                h.assertTrue(f.guardian.tryMount(rider), "Wind followers must retain riding access");
                // Running the debris tick after mounting must drop the guardian's volley.
                GodWindLogic.tickWindGuardianJunk(f.level.getServer());
                h.assertTrue(!volleys.containsKey(f.guardian.getUUID()),
                        "Mounting must cancel the guardian's temporary attack");
                f.tick(1);
                h.assertTrue(f.guardian.isNoAi() && f.guardian.isNoGravity(),
                        "Riding must take control away from combat AI");
                // Switching the rider's god to Plant and ticking once must dismount the rider.
                data.setFollower(rider.getUUID(), GodType.PLANT);
                f.tick(1);
                h.assertTrue(!rider.isPassenger(),
                        "A rider who loses Wind faith must be safely dismounted");
            } finally {
                rider.stopRiding();
                data.clearGod(rider.getUUID());
                rider.discard();
                network.discard();
            }
        }
        h.succeed();
    }
}
