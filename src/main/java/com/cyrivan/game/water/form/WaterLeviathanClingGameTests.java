/*
 * Game tests for a player in the water leviathan form (the fish) that attaches to another player
 * (the host). Fixture fills a block region with air, spawns a fake host and one or more fish, and
 * records everything it changes. Each test attaches a fish by sending a pose hint and then calling
 * begin. It then drives the cling, bite, collision, tracking and lifecycle entry points directly.
 * Finally it asserts on position, hitboxes, block overlap, damage, release and sent packets. Each
 * test opens Fixture in try-with-resources, so the world, PvP setting and per-player god and bite
 * state are restored even when an assertion throws.
 */
package com.cyrivan.game.water.form;

import com.cyrivan.data.CyriVanSavedData;
import com.cyrivan.game.GodEvents;
import com.cyrivan.game.alignment.GodType;
import com.cyrivan.game.player.GodTickLifecycleLogic;
import com.cyrivan.network.water.WaterLeviathanClingPacket;
import com.cyrivan.world.entity.water.LeviathanPlayerPart;
import com.mojang.authlib.GameProfile;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * With template prefixing turned off, each test names its structure directly as "empty" in the
 * namespace given in its own annotation.
 */
@GameTestHolder("cyrivan_leviathan_cling_test")
@PrefixGameTestTemplate(false)
public final class WaterLeviathanClingGameTests {
    /**
     * The class only holds static test methods, so it is never instantiated.
     */
    private WaterLeviathanClingGameTests() {
    }

    /**
     * Per-test world setup shared by every test. It must be closed exactly once, which the
     * try-with-resources blocks guarantee, or blocks and the server PvP flag stay changed for
     * later batches.
     */
    private static final class Fixture implements AutoCloseable {
        final ServerLevel level;
        final FakePlayer host;
        final ServerPlayer fish;
        /**
         * Every ServerPlayer the fixture creates other than the host, so close can clear bite and
         * god data and discard each one.
         */
        final ArrayList<ServerPlayer> players = new ArrayList<>();
        /**
         * Original state of every position the test touched, in first-touched order. Only the
         * first write for a position is recorded, so restoring yields the pre-test world even if a
         * block was changed several times.
         */
        final LinkedHashMap<BlockPos, BlockState> blocks = new LinkedHashMap<>();
        /**
         * Server PvP setting as it was before the fixture forced it on, written back in close.
         */
        final boolean previousPvp;

        /**
         * The constructor turns PvP on, then clears the test region to air through put so the
         * originals are saved. Worked example: absolutePos gives an integer block and
         * getBottomCenter adds 0.5 on X and Z. The box therefore runs from block offset -4 to +7
         * on X (12 blocks), -2 to +5 on Y (8 blocks) and -4 to +8 on Z (13 blocks) around that
         * block.
         */
        @SuppressWarnings("deprecation")
        Fixture(GameTestHelper helper) {
            level = helper.getLevel();
            previousPvp = level.getServer().isPvpAllowed();
            level.getServer().setPvpAllowed(true);
            Vec3 origin = helper.absolutePos(new BlockPos(4, 3, 4)).getBottomCenter();
            // betweenClosed reuses one mutable position across iterations, which is why put stores
            // an immutable copy.
            for (BlockPos pos : BlockPos.betweenClosed(
                    BlockPos.containing(origin.add(-4.0, -2.0, -4.0)),
                    BlockPos.containing(origin.add(7.0, 5.0, 8.0)))) {
                put(pos, Blocks.AIR.defaultBlockState());
            }
            // The host must exist before fish() runs, because fish() places the new player
            // relative to host.position().
            host = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "cling-host"));
            host.moveTo(origin);
            level.addNewPlayer(host);
            fish = fish();
        }

        /**
         * Builds a real ServerPlayer rather than a FakePlayer, but borrows a FakePlayer's network
         * listener so the player has a connection without a client. Each call makes a new player
         * with a random UUID, so tests can call it again for a second fish sharing the same host.
         */
        @SuppressWarnings("deprecation")
        ServerPlayer fish() {
            GameProfile profile = new GameProfile(UUID.randomUUID(), "cling-fish");
            FakePlayer network = new FakePlayer(level, profile);
            ServerPlayer player = new ServerPlayer(level.getServer(), level, profile,
                    ClientInformation.createDefault());
            // Reuse the fake player's connection for the new player.
            player.connection = network.connection;
            // The borrowed listener still points at the FakePlayer. Repointing it makes anything
            // handled on this connection, such as the movement hook invoked in the packet test,
            // act on the fish.
            player.connection.player = player;
            // Survival mode is set explicitly. The suffocation test depends on ordinary damage
            // actually lowering health.
            player.setGameMode(GameType.SURVIVAL);
            // Start one block above and one block toward +Z from the host. Tests that check
            // movement take their baseline only after the first tick has placed the fish.
            player.moveTo(host.position().add(0.0, 1.0, 1.0));
            // Saved data marks the fish as a water follower in leviathan form before it joins the
            // level, and its moisture is set to 0.0. The form-exit test later clears the leviathan
            // flag on the same data.
            CyriVanSavedData data = CyriVanSavedData.get(level);
            data.setFollower(player.getUUID(), GodType.WATER);
            data.setWaterLeviathan(player.getUUID(), true);
            ((LeviathanMultipartPlayer) player).cyrivan$setLeviathanMoisture(0.0F);
            // Dimensions are refreshed only after the form flags are written. The form-exit test
            // repeats this call after clearing the flag.
            player.refreshDimensions();
            level.addNewPlayer(player);
            // Both the fish and the borrowed FakePlayer go into players, so close clears data for
            // and discards both.
            players.add(player);
            players.add(network);
            return player;
        }

        /**
         * Every block change in these tests goes through here so close can undo it.
         */
        void put(BlockPos pos, BlockState state) {
            // putIfAbsent keeps the state seen before the first change; a second put on the same
            // position, as the door test does three times, does not overwrite it.
            blocks.putIfAbsent(pos.immutable(), level.getBlockState(pos));
            // Flag 3 both notifies neighbours and sends the change to clients, so doors and walls
            // behave as if placed normally.
            level.setBlock(pos, state, 3);
        }

        /**
         * Attaching always takes two steps: a pose hint naming this fish as leviathan and the host
         * as target on the "body" part, then begin. begin does not tick, so tests that need the
         * fish actually placed call tick afterwards.
         */
        void attach(ServerPlayer player) {
            // The three vectors are zero, (0, 0, 1) and (0, 1, 0.3). The tracking test later reads
            // offset and normal back from the current packet rather than relying on these inputs.
            WaterLeviathanClingLogic.acceptPoseHint(player, new WaterLeviathanClingPacket(player.getUUID(), host.getUUID(),
                    "body", Vec3.ZERO, new Vec3(0.0, 0.0, 1.0), new Vec3(0.0, 1.0, 0.3)));
            WaterLeviathanClingLogic.begin(player, host);
        }

        /**
         * Puts the fish into a bite-hold on the host, as the bite logic would after real input.
         * The hold is built by hand through reflection because beginHolding and the STATES map are
         * not reachable from here.
         */
        @SuppressWarnings("unchecked")
        void hold(ServerPlayer player) throws Exception {
            attach(player);
            WaterLeviathanBiteLogic.BiteState state = new WaterLeviathanBiteLogic.BiteState();
            // Control is recorded at the fish's current tickCount. The input-timeout test advances
            // tickCount from this point to make the input stale.
            state.updateControl(true, player.tickCount);
            Method begin = state.getClass().getDeclaredMethod("beginHolding", LivingEntity.class);
            begin.setAccessible(true);
            begin.invoke(state, host);
            // Inserting into the static STATES map under the fish's UUID is what makes later bite
            // ticks and lifecycle cleanup find this hold. close removes it again through
            // WaterLeviathanBiteLogic.clear.
            Field states = WaterLeviathanBiteLogic.class.getDeclaredField("STATES");
            states.setAccessible(true);
            ((Map<UUID, WaterLeviathanBiteLogic.BiteState>) states.get(null)).put(player.getUUID(), state);
        }

        /**
         * Creates a viewer whose outgoing packets are captured rather than sent. Only custom
         * payloads carrying a WaterLeviathanClingPacket are appended to the caller's list; every
         * other packet is dropped, so the list size counts cling messages exactly.
         */
        @SuppressWarnings("deprecation")
        ServerPlayer observer(ArrayList<WaterLeviathanClingPacket> packets) {
            FakePlayer viewer = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "cling-observer"));
            // The listener instance is not stored. Building a ServerGamePacketListenerImpl assigns
            // itself as the viewer's connection, which is how events sending to the viewer reach
            // the overridden send.
            Connection connection = new Connection(PacketFlow.SERVERBOUND);
            new ServerGamePacketListenerImpl(level.getServer(), connection, viewer,
                    CommonListenerCookie.createInitial(viewer.getGameProfile(), false)) {
                @Override
                public void send(Packet<?> packet) {
                    if (packet instanceof ClientboundCustomPayloadPacket custom
                            && custom.payload() instanceof WaterLeviathanClingPacket cling) {
                        packets.add(cling);
                    }
                }
            };
            // The viewer joins players so close discards it, even though it is never added to the
            // level.
            players.add(viewer);
            return viewer;
        }

        /**
         * Teardown order: per-player bite and god state is cleared before each player is
         * discarded, then the host is discarded. Blocks are restored in the order they were first
         * touched, and PvP is restored last. The host is not in players, so its saved data is not
         * cleared here.
         */
        @SuppressWarnings("deprecation")
        @Override
        public void close() {
            for (ServerPlayer player : players) {
                WaterLeviathanBiteLogic.clear(player.getUUID());
                CyriVanSavedData.get(level).clearGod(player.getUUID());
                player.getTextFilter().leave();
                player.discard();
            }
            host.discard();
            blocks.forEach((pos, state) -> level.setBlock(pos, state, 3));
            level.getServer().setPvpAllowed(previousPvp);
        }
    }

    /**
     * After one successful tick sets the attachment, ten further ticks each apply a new look
     * direction and a strong velocity. Yaw runs 0, 36 … 324 and pitch 0, 8 … 72. Every tick must
     * keep the fish within 1.0e-6 blocks of its first attached position, the square root of the
     * 1.0e-12 squared bound, and leave its velocity exactly zero.
     */
    @GameTest(template = "empty", templateNamespace = "cyrivan_rift_safety_test",
            batch = "cling_motion")
    public static void headTurnsAndMovementCannotDisplaceAnAttachedFish(GameTestHelper h) {
        try (Fixture f = new Fixture(h)) {
            f.attach(f.fish);
            h.assertTrue(WaterLeviathanClingLogic.tick(f.fish, f.host), "Open attachment must succeed");
            Vec3 first = f.fish.position();
            for (int i = 0; i < 10; i++) {
                f.fish.setYRot(i * 36);
                f.fish.setXRot(i * 8);
                // Velocity is reset before each tick, so a zero result shows that tick itself
                // cleared it rather than an earlier one.
                f.fish.setDeltaMovement(1.0, 0.5, 1.0);
                h.assertTrue(WaterLeviathanClingLogic.tick(f.fish, f.host), "Attachment must remain valid");
                h.assertTrue(f.fish.position().distanceToSqr(first) < 1.0e-12
                                && f.fish.getDeltaMovement().lengthSqr() == 0.0,
                        "The fish must stay at its attachment instead of orbiting or drifting");
            }
        }
        h.succeed();
    }

    /**
     * Drives the movement hook on ServerGamePacketListenerImpl with a position-and-rotation
     * packet, as a client move would. While attached, the hook must cancel the callback and keep
     * the position, yet apply yaw 70 and pitch -25. After release, the same hook must leave a
     * plain move uncancelled.
     */
    @GameTest(template = "empty", templateNamespace = "cyrivan_rift_safety_test",
            batch = "cling_packet")
    public static void movementPacketsCannotOverrideTheAttachmentButLookingStillWorks(GameTestHelper h)
            throws Exception {
        try (Fixture f = new Fixture(h)) {
            f.attach(f.fish);
            h.assertTrue(WaterLeviathanClingLogic.tick(f.fish, f.host), "Must attach");
            Vec3 start = f.fish.position();
            // The hook is found by name fragment among the listener's declared methods;
            // orElseThrow fails the test at once if no matching method exists.
            Method hook = Arrays.stream(ServerGamePacketListenerImpl.class.getDeclaredMethods())
                    .filter(method -> method.getName().contains("cyrivan$attachedMovement"))
                    .findFirst().orElseThrow();
            hook.setAccessible(true);
            // The second argument makes the callback cancellable; without it, isCancelled could
            // never become true and the first assertion would fail for the wrong reason.
            CallbackInfo callback = new CallbackInfo("cling-test", true);
            // The requested move is 3 blocks on X, 2 on Y and 3 on Z from the attached position,
            // far enough that any applied movement would break the equality check.
            hook.invoke(f.fish.connection, new ServerboundMovePlayerPacket.PosRot(
                    start.x + 3.0, start.y + 2.0, start.z + 3.0, 70.0f, -25.0f, false), callback);
            h.assertTrue(callback.isCancelled(), "The real movement hook must suppress position input while attached");
            h.assertTrue(f.fish.position().equals(start), "Client movement must not move the fish away");
            h.assertTrue(f.fish.getYRot() == 70.0f && f.fish.getXRot() == -25.0f,
                    "The attached player must still be able to look");
            // No tick runs between release and the second invocation, so the check covers release
            // taking effect immediately.
            WaterLeviathanClingLogic.release(f.fish.getUUID());
            CallbackInfo free = new CallbackInfo("cling-released-test", true);
            hook.invoke(f.fish.connection, new ServerboundMovePlayerPacket.PosRot(
                    start.x + 1.0, start.y, start.z, 90.0f, 0.0f, false), free);
            h.assertTrue(!free.isCancelled(), "The movement hook must stop blocking input immediately after release");
        }
        h.succeed();
    }

    /**
     * For each of four yaws (0, 90, 180, -90), the multipart state ticks with a velocity that
     * would alter a swimming pose. Every part's bounding box must then equal a box rebuilt
     * independently: take the part's spec, apply transforms from the frame normal, the body length
     * scaled by the leviathan scale and tickCount + 1, and translate by the frame point. Each part
     * must also stay pickable.
     */
    @GameTest(template = "empty", templateNamespace = "cyrivan_rift_safety_test",
            batch = "cling_parts")
    public static void everyHitboxUsesTheAttachedModelPoseRatherThanSwimmingAroundIt(GameTestHelper h) {
        try (Fixture f = new Fixture(h)) {
            f.attach(f.fish);
            h.assertTrue(WaterLeviathanClingLogic.tick(f.fish, f.host), "Must attach");
            // A fresh multipart state is used, so the boxes come from this tick alone and not from
            // earlier history.
            WaterLeviathanMultipartState state = new WaterLeviathanMultipartState();
            LeviathanPlayerPart[] parts = (LeviathanPlayerPart[]) f.fish.getParts();
            for (float yaw : new float[]{0.0f, 90.0f, 180.0f, -90.0f}) {
                f.fish.setYRot(yaw);
                // Motion that would change a swimming pose must not move the
                // attached hitboxes.
                f.fish.setDeltaMovement(1.0, 1.0, 1.0);
                state.tick(f.fish, parts);
                WaterLeviathanClingGeometry.Frame frame = WaterLeviathanClingLogic.frame(f.fish, 1.0f);
                float length = WaterLeviathanMultipartLayout.bodyLength(false)
                        * WaterFormLogic.getLeviathanScale(f.fish);
                Matrix4f[] transforms = WaterLeviathanCombatGeometry.attachedTransforms(
                        frame.normal(), length, f.fish.tickCount + 1);
                List<WaterLeviathanMultipartLayout.PartSpec> specs =
                        WaterLeviathanMultipartLayout.parts();
                // Part i is compared with spec i, so getParts() and
                // WaterLeviathanMultipartLayout.parts() must list parts in the same order.
                for (int i = 0; i < parts.length; i++) {
                    AABB expected = WaterLeviathanCombatGeometry.bounds(specs.get(i), transforms)
                            .move(frame.point());
                    h.assertTrue(parts[i].getBoundingBox().equals(expected) && parts[i].isPickable(),
                            "Attached body parts must remain hittable at their rendered positions");
                }
            }
        }
        h.succeed();
    }

    /**
     * A stone block is placed at the cell containing host + (1, 1, 1), near the fish's starting
     * spot, and the host is shifted 0.8 blocks along X toward it. The tick must keep the
     * attachment, and the space the attached fish occupies must overlap no block collision.
     */
    @GameTest(template = "empty", templateNamespace = "cyrivan_rift_safety_test",
            batch = "cling_wall")
    public static void brushingAWallKeepsTheFishAttachedOnAClearSide(GameTestHelper h) {
        try (Fixture f = new Fixture(h)) {
            f.attach(f.fish);
            h.assertTrue(WaterLeviathanClingLogic.tick(f.fish, f.host), "Must attach");
            BlockPos wall = BlockPos.containing(f.host.position().add(1.0, 1.0, 1.0));
            f.put(wall, Blocks.STONE.defaultBlockState());
            f.host.setPos(f.host.position().add(0.8, 0.0, 0.0));
            h.assertTrue(WaterLeviathanClingLogic.tick(f.fish, f.host)
                            && WaterLeviathanClingLogic.isClinging(f.fish.getUUID()),
                    "Brushing a wall must keep the fish attached where there is room");
            WaterLeviathanClingGeometry.Frame frame = WaterLeviathanClingLogic.frame(f.fish, 1.0f);
            AABB occupied = WaterLeviathanClingLogic.occupiedBounds(f.fish, frame,
                    f.fish.position());
            // The occupied box is shrunk by 1.0e-5 on every side so a box resting flush against a
            // block face is not reported as overlapping it. The same margin is used in every wall
            // check below.
            h.assertTrue(!f.level.getBlockCollisions(f.fish, occupied.deflate(1.0e-5)).iterator().hasNext(),
                    "The attached model and its physical body must both stay outside the wall");
        }
        h.succeed();
    }

    /**
     * Before any tick, the test computes where the attached body and its full occupied box would
     * sit. It blocks only the cell 0.01 inside that box's max-Z face, at its centre X and Y. The
     * tick must then succeed, and the recomputed frame must occupy no solid block.
     */
    @GameTest(template = "empty", templateNamespace = "cyrivan_rift_safety_test",
            batch = "cling_tail_wall")
    public static void aBlockedTailTurnsToAClearSideWithoutReleasing(GameTestHelper h) {
        try (Fixture f = new Fixture(h)) {
            f.attach(f.fish);
            WaterLeviathanClingGeometry.Frame frame = WaterLeviathanClingLogic.frame(f.fish, 1.0f);
            Vec3 position = WaterLeviathanClingGeometry.bodyPosition(frame,
                    f.fish.getBbWidth(), f.fish.getEyeHeight());
            AABB occupied = WaterLeviathanClingLogic.occupiedBounds(f.fish, frame, position);
            BlockPos wall = BlockPos.containing(occupied.getCenter().x,
                    occupied.getCenter().y, occupied.maxZ - 0.01);
            // The fish's own bounding box, moved to the computed body position, must miss the
            // wall. This way only the extended part of the occupied box is blocked, not the core.
            AABB core = f.fish.getBoundingBox().move(position.subtract(f.fish.position()));
            h.assertTrue(!new AABB(wall).intersects(core), "Test wall must miss the small core box");
            f.put(wall, Blocks.STONE.defaultBlockState());
            h.assertTrue(WaterLeviathanClingLogic.tick(f.fish, f.host),
                    "A blocked tail must be repositioned without releasing");
            WaterLeviathanClingGeometry.Frame adjusted = WaterLeviathanClingLogic.frame(f.fish, 1.0f);
            h.assertTrue(!f.level.getBlockCollisions(f.fish,
                            WaterLeviathanClingLogic.occupiedBounds(f.fish, adjusted,
                                    f.fish.position()).deflate(1.0e-5))
                            .iterator()
                            .hasNext(), "The tail must fit on the clear side");
        }
        h.succeed();
    }

    /**
     * Checks that in-wall damage is ignored only while attached and that other damage still lands.
     */
    @GameTest(template = "empty", templateNamespace = "cyrivan_rift_safety_test",
            batch = "cling_suffocation")
    public static void attachedFishIgnoreOnlySuffocationAndLoseProtectionOnRelease(GameTestHelper h)
            throws Exception {
        try (Fixture f = new Fixture(h)) {
            // Spawn invulnerability is zeroed through reflection so it cannot hide the first hits
            // and make the damage checks pass or fail for the wrong reason.
            Field spawnProtection = ServerPlayer.class.getDeclaredField("spawnInvulnerableTime");
            spawnProtection.setAccessible(true);
            spawnProtection.setInt(f.fish, 0);
            f.attach(f.fish);
            h.assertTrue(WaterLeviathanClingLogic.tick(f.fish, f.host), "Must attach");

            float hp = f.fish.getHealth();
            f.fish.hurt(f.fish.damageSources().inWall(), 4.0f);
            h.assertTrue(f.fish.getHealth() == hp,
                    "An attached fish must not suffocate when its host brushes a wall");

            // invulnerableTime is cleared before each later hit. After damage it would otherwise
            // absorb a following hit of equal or lower amount.
            f.fish.invulnerableTime = 0;
            f.fish.hurt(f.fish.damageSources().magic(), 4.0f);
            h.assertTrue(f.fish.getHealth() < hp, "Ordinary damage must still work while attached");

            WaterLeviathanClingLogic.release(f.fish.getUUID());
            f.fish.invulnerableTime = 0;
            // Health is read again because the magic hit lowered it, and the final comparison must
            // measure only the in-wall hit.
            hp = f.fish.getHealth();
            f.fish.hurt(f.fish.damageSources().inWall(), 4.0f);
            h.assertTrue(f.fish.getHealth() < hp, "Suffocation protection must end with the attachment");
        }
        h.succeed();
    }

    /**
     * Fills a box from host - (3, 1, 3) to host + (3, 4, 4) with stone, skipping every cell that
     * touches the fish's current box. No side is left open. The tick must then report failure, and
     * the fish must stay exactly where it was instead of being pushed into stone.
     */
    @GameTest(template = "empty", templateNamespace = "cyrivan_rift_safety_test",
            batch = "cling_enclosed")
    public static void aCompletelyEnclosedHostStillReleasesRatherThanPhasingIntoStone(GameTestHelper h) {
        try (Fixture f = new Fixture(h)) {
            f.attach(f.fish);
            h.assertTrue(WaterLeviathanClingLogic.tick(f.fish, f.host), "Must attach");
            Vec3 safe = f.fish.position();
            for (BlockPos pos : BlockPos.betweenClosed(
                    BlockPos.containing(f.host.position().add(-3.0, -1.0, -3.0)),
                    BlockPos.containing(f.host.position().add(3.0, 4.0, 4.0)))) {
                if (!new AABB(pos).intersects(f.fish.getBoundingBox())) {
                    f.put(pos, Blocks.STONE.defaultBlockState());
                }
            }
            h.assertTrue(!WaterLeviathanClingLogic.tick(f.fish, f.host),
                    "With no room on any side the attachment must end");
            h.assertTrue(f.fish.position().equals(safe),
                    "No-room fallback must not place the fish in a wall");
        }
        h.succeed();
    }

    /**
     * Two fish attach to the same host. When the host moves by (0.2, 0.1, 0.3), the first fish
     * must move by the same vector within 1.0e-6. Push suppression must hold between the two fish
     * while attached and end once discarding the host makes both ticks fail.
     */
    @GameTest(template = "empty", templateNamespace = "cyrivan_rift_safety_test",
            batch = "cling_shared")
    public static void severalFishCanFollowOneHostAndReleaseCleanly(GameTestHelper h) {
        try (Fixture f = new Fixture(h)) {
            ServerPlayer other = f.fish();
            f.attach(f.fish);
            f.attach(other);
            // && short-circuits, so the second fish is ticked only when the first tick succeeded;
            // a failure on the first already fails the assertion.
            h.assertTrue(WaterLeviathanClingLogic.tick(f.fish, f.host)
                            && WaterLeviathanClingLogic.tick(other, f.host), "Both fish must attach");
            Vec3 start = f.fish.position();
            Vec3 delta = new Vec3(0.2, 0.1, 0.3);
            f.host.setPos(f.host.position().add(delta));
            h.assertTrue(WaterLeviathanClingLogic.tick(f.fish, f.host)
                    && WaterLeviathanClingLogic.tick(other, f.host), "Both must follow");
            h.assertTrue(f.fish.position().subtract(start).distanceTo(delta) < 1.0e-6,
                    "Attachment must follow host translation");
            h.assertTrue(WaterLeviathanClingCollision.suppressPush(f.fish, other),
                    "Shared clingers must not shove each other");
            f.host.discard();
            // Discarding the host, not releasing each fish, is what must end both attachments
            // here.
            h.assertTrue(!WaterLeviathanClingLogic.tick(f.fish, f.host)
                    && !WaterLeviathanClingLogic.tick(other, f.host), "Host removal must release both");
            h.assertTrue(!WaterLeviathanClingCollision.suppressPush(f.fish, other),
                    "Release must restore ordinary collision behavior");
        }
        h.succeed();
    }

    /**
     * Both fish hold the host through the bite state. Clearing bite state for the host's own UUID
     * must leave both attached. One call to the lifecycle cleanup for the host must then release
     * both, drop every held target, and end push suppression against the host and between the
     * fish, with no further tick.
     */
    @GameTest(template = "empty", templateNamespace = "cyrivan_rift_safety_test",
            batch = "cling_host_cleanup")
    public static void hostLifecycleCleanupImmediatelyReleasesEveryAttachedFish(GameTestHelper h)
            throws Exception {
        try (Fixture f = new Fixture(h)) {
            ServerPlayer second = f.fish();
            f.hold(f.fish);
            f.hold(second);

            // A normal-form update is not a detachment signal.
            WaterLeviathanBiteLogic.clear(f.host.getUUID());
            h.assertTrue(WaterLeviathanClingLogic.isClinging(f.fish.getUUID())
                            && WaterLeviathanClingLogic.isClinging(second.getUUID()),
                    "Routine updates for a normal-form host must not detach their leeches");

            // Exercise the actual lifecycle cleanup entry point; both fish
            // share one host and one call must immediately release both.
            GodTickLifecycleLogic.clearPlayer(f.host.getUUID());

            h.assertTrue(!WaterLeviathanClingLogic.isClinging(f.fish.getUUID())
                            && !WaterLeviathanClingLogic.isClinging(second.getUUID()),
                    "Host logout or respawn must immediately release every leech, not wait for another input tick");
            h.assertTrue(WaterLeviathanBiteLogic.getHeldTarget(f.fish) == null
                            && WaterLeviathanBiteLogic.getHeldTarget(second) == null,
                    "No bite may keep a target reference after host cleanup");
            h.assertTrue(!WaterLeviathanClingCollision.suppressPush(f.fish, f.host)
                            && !WaterLeviathanClingCollision.suppressPush(f.fish, second),
                    "Cleanup must remove host and shared-leech collision exemptions");
        }
        h.succeed();
    }

    /**
     * begin is called with no tick, then the leviathan flag is cleared and dimensions refreshed as
     * in fish(). The next tick must fail and leave the fish not clinging, so protection tied to
     * clinging ends too.
     */
    @GameTest(template = "empty", templateNamespace = "cyrivan_rift_safety_test",
            batch = "cling_form_exit")
    public static void leavingLeviathanFormCannotKeepAnAttachmentOrItsProtection(GameTestHelper h) {
        try (Fixture f = new Fixture(h)) {
            f.attach(f.fish);

            // Leave the form, then refresh the player's dimensions.
            CyriVanSavedData.get(f.level).setWaterLeviathan(f.fish.getUUID(), false);
            f.fish.refreshDimensions();

            h.assertTrue(!WaterLeviathanClingLogic.tick(f.fish, f.host)
                            && !WaterLeviathanClingLogic.isClinging(f.fish.getUUID()),
                    "A player who leaves the form cannot remain attached or retain suffocation protection");
        }
        h.succeed();
    }

    /**
     * Moving the host 24 blocks along X between ticks must end the attachment. The fish must keep
     * its last attached position rather than be carried to the host.
     */
    @GameTest(template = "empty", templateNamespace = "cyrivan_rift_safety_test",
            batch = "cling_teleport")
    public static void aDistantHostTeleportReleasesWithoutDraggingTheFishThroughBlocks(GameTestHelper h) {
        try (Fixture f = new Fixture(h)) {
            f.attach(f.fish);
            h.assertTrue(WaterLeviathanClingLogic.tick(f.fish, f.host), "Must attach");
            Vec3 safe = f.fish.position();
            f.host.setPos(f.host.position().add(24.0, 0.0, 0.0));
            h.assertTrue(!WaterLeviathanClingLogic.tick(f.fish, f.host)
                            && !WaterLeviathanClingLogic.isClinging(f.fish.getUUID()),
                    "A distant teleport must release instead of teleporting the leech");
            h.assertTrue(f.fish.position().equals(safe),
                    "The leech must remain at its last safe position");
        }
        h.succeed();
    }

    /**
     * The host presses sneak ten times, each press an up tick followed by a down tick, with both
     * fish bite-ticked after every change. Both must still cling after presses 1 through 9 and be
     * released after press 10. The fish must leave with some velocity, while the host's velocity,
     * zeroed beforehand, must remain exactly zero.
     */
    @GameTest(template = "empty", templateNamespace = "cyrivan_rift_safety_test",
            batch = "cling_struggle")
    public static void tenSeparateStrugglePressesReleaseAllLeechesWithoutThrowingTheHost(GameTestHelper h)
            throws Exception {
        try (Fixture f = new Fixture(h)) {
            ServerPlayer second = f.fish();
            f.hold(f.fish);
            f.hold(second);
            f.host.setDeltaMovement(Vec3.ZERO);
            for (int press = 0; press < 10; press++) {
                // Setting the key up before each press makes every down state a separate press
                // rather than one long hold.
                f.host.setShiftKeyDown(false);
                WaterLeviathanBiteLogic.tick(f.fish);
                WaterLeviathanBiteLogic.tick(second);
                f.host.setShiftKeyDown(true);
                WaterLeviathanBiteLogic.tick(f.fish);
                WaterLeviathanBiteLogic.tick(second);
                // The check is skipped on the tenth pass because that press is the one expected to
                // release.
                if (press < 9) {
                    h.assertTrue(WaterLeviathanClingLogic.isClinging(f.fish.getUUID())
                                    && WaterLeviathanClingLogic.isClinging(second.getUUID()),
                            "Both leeches must stay attached until the required number of separate presses");
                }
            }
            h.assertTrue(!WaterLeviathanClingLogic.isClinging(f.fish.getUUID())
                            && !WaterLeviathanClingLogic.isClinging(second.getUUID()),
                    "Both must release");
            h.assertTrue(f.fish.getDeltaMovement().lengthSqr() > 0.0
                            && second.getDeltaMovement().lengthSqr() > 0.0,
                    "Escaping must dislodge the leeches with momentum");
            h.assertTrue(f.host.getDeltaMovement().equals(Vec3.ZERO),
                    "Escaping leeches must not launch the host");
        }
        h.succeed();
    }

    /**
     * Checks the packet an observer gets when it starts or stops tracking the fish, with no packet
     * when the fish is not attached. The frame rebuilt from the host position, the packet's offset
     * and normal, and the host body yaw must equal the fish's current frame at partial tick 1.0.
     */
    @GameTest(template = "empty", templateNamespace = "cyrivan_rift_safety_test",
            batch = "cling_tracking")
    public static void newObserversReceiveTheCurrentSafePoseAndUntrackingDoesNotReleaseTheHost(GameTestHelper h) {
        try (Fixture f = new Fixture(h)) {
            // Before attaching there is no tracking packet.
            h.assertTrue(WaterLeviathanClingLogic.trackingPacket(f.fish.getUUID(), true) == null,
                    "Ordinary players must not send attachment traffic");
            f.attach(f.fish);
            h.assertTrue(WaterLeviathanClingLogic.tick(f.fish, f.host), "Must attach");

            WaterLeviathanClingPacket packet = WaterLeviathanClingLogic.trackingPacket(f.fish.getUUID(), true);
            WaterLeviathanClingGeometry.Frame frame = WaterLeviathanClingGeometry.frame(f.host.position(),
                    packet.offset(), packet.normal(), f.host.yBodyRot);
            h.assertTrue(frame.equals(WaterLeviathanClingLogic.frame(f.fish, 1.0f)),
                    "A new observer must get the authoritative pose immediately, not a default swimming pose");

            // Building the stop packet must not release anything; it carries the fish's UUID with
            // a null target.
            WaterLeviathanClingPacket stopped = WaterLeviathanClingLogic.trackingPacket(f.fish.getUUID(), false);
            h.assertTrue(stopped.target() == null && stopped.leviathan().equals(f.fish.getUUID())
                            && WaterLeviathanClingLogic.isClinging(f.fish.getUUID()),
                    "An observer leaving must clear only that observer's state, not detach the fish");

            // After release, a start-tracking packet must again be null, so a later observer is
            // not sent a stale attachment.
            WaterLeviathanClingLogic.release(f.fish.getUUID());
            h.assertTrue(WaterLeviathanClingLogic.trackingPacket(f.fish.getUUID(), true) == null,
                    "Re-entering tracking after release cannot resurrect an old attachment");
        }
        h.succeed();
    }

    /**
     * Uses the observer from the fixture and calls the real tracking event handlers with the
     * viewer and the fish. Start tracking must send exactly one cling payload equal to the current
     * tracking packet. Stop tracking must add exactly one more, whose target is null, and the fish
     * must still be clinging.
     */
    @GameTest(template = "empty", templateNamespace = "cyrivan_rift_safety_test",
            batch = "cling_observer_packets")
    public static void trackingEventsActuallySendTheAttachmentAndReleasePacketsToTheNewObserver(GameTestHelper h) {
        try (Fixture f = new Fixture(h)) {
            f.attach(f.fish);
            h.assertTrue(WaterLeviathanClingLogic.tick(f.fish, f.host), "Must attach");
            ArrayList<WaterLeviathanClingPacket> packets = new ArrayList<>();
            ServerPlayer viewer = f.observer(packets);

            GodEvents.onPlayerStartTracking(new PlayerEvent.StartTracking(viewer, f.fish));
            h.assertTrue(packets.size() == 1 && packets.getFirst().equals(
                            WaterLeviathanClingLogic.trackingPacket(f.fish.getUUID(), true)),
                    "The real tracking callback must send the authoritative custom payload to this observer");

            GodEvents.onPlayerStopTracking(new PlayerEvent.StopTracking(viewer, f.fish));
            h.assertTrue(packets.size() == 2 && packets.getLast().target() == null,
                    "The real stop-tracking callback must send a release to this observer");
            h.assertTrue(WaterLeviathanClingLogic.isClinging(f.fish.getUUID()),
                    "The observer leaving must not detach the real fish");
        }
        h.succeed();
    }

    /**
     * Two fish hold one host. Lifecycle cleanup for a random UUID must change nothing. Cleanup for
     * the first fish must release only that fish, leaving the second attached to the shared host.
     */
    @GameTest(template = "empty", templateNamespace = "cyrivan_rift_safety_test",
            batch = "cling_owner_cleanup")
    public static void cleaningUpOneFishLeavesOtherAttachmentsAndUnrelatedPlayersAlone(GameTestHelper h)
            throws Exception {
        try (Fixture f = new Fixture(h)) {
            ServerPlayer second = f.fish();
            f.hold(f.fish);
            f.hold(second);

            GodTickLifecycleLogic.clearPlayer(UUID.randomUUID());
            h.assertTrue(WaterLeviathanClingLogic.isClinging(f.fish.getUUID())
                            && WaterLeviathanClingLogic.isClinging(second.getUUID()),
                    "Unrelated cleanup must change nothing");

            GodTickLifecycleLogic.clearPlayer(f.fish.getUUID());
            h.assertTrue(!WaterLeviathanClingLogic.isClinging(f.fish.getUUID())
                            && WaterLeviathanClingLogic.isClinging(second.getUUID()),
                    "A fish leaving must not detach another fish from their shared host");
        }
        h.succeed();
    }

    /**
     * After hold records control at tickCount t, the fish's tickCount is moved to t + 7 with no
     * new input. A single bite tick must then end the attachment, clear the held target and end
     * push suppression against the host.
     */
    @GameTest(template = "empty", templateNamespace = "cyrivan_rift_safety_test",
            batch = "cling_input_timeout")
    public static void missingBiteInputReleasesTheTargetAndCollisionExemptions(GameTestHelper h)
            throws Exception {
        try (Fixture f = new Fixture(h)) {
            f.hold(f.fish);
            // Without fresh bite input the held state must age out and clean
            // up through the owning fish's bite tick.
            f.fish.tickCount += 7;
            WaterLeviathanBiteLogic.tick(f.fish);
            h.assertTrue(!WaterLeviathanClingLogic.isClinging(f.fish.getUUID())
                            && WaterLeviathanBiteLogic.getHeldTarget(f.fish) == null
                            && !WaterLeviathanClingCollision.suppressPush(f.fish, f.host),
                    "A stopped input stream must not leave a stuck attachment or collision exemption");
        }
        h.succeed();
    }

    /**
     * A second FakePlayer with the host's profile shares its UUID and position but is a different,
     * unspawned object. Ticking the fish against it must fail and end the attachment.
     */
    @GameTest(template = "empty", templateNamespace = "cyrivan_rift_safety_test",
            batch = "cling_replacement")
    public static void aReplacementHostWithTheSameUuidCannotInheritAnOldAttachment(GameTestHelper h) {
        try (Fixture f = new Fixture(h)) {
            f.attach(f.fish);
            FakePlayer replacement = new FakePlayer(f.level, f.host.getGameProfile());
            replacement.moveTo(f.host.position());
            // The replacement is not in the fixture's players list, so it is cleaned up here in
            // finally, even when the assertion throws.
            try {
                h.assertTrue(!WaterLeviathanClingLogic.tick(f.fish, replacement)
                                && !WaterLeviathanClingLogic.isClinging(f.fish.getUUID()),
                        "Respawned or reconnected host objects cannot inherit references to an old body");
            } finally {
                replacement.getTextFilter().leave();
                replacement.discard();
            }
        }
        h.succeed();
    }

    /**
     * A two-block oak door is placed in the cell south of the host block, on the +Z side where the
     * fish first sits. It is set closed, then open, then closed. After each change the tick must
     * keep the attachment, and the whole occupied box must stay clear of the door's collision
     * shape.
     */
    @GameTest(template = "empty", templateNamespace = "cyrivan_rift_safety_test",
            batch = "cling_door")
    public static void openingAndClosingADoorKeepsTheWholeFishOutOfItsCollisionShape(GameTestHelper h) {
        try (Fixture f = new Fixture(h)) {
            f.attach(f.fish);
            h.assertTrue(WaterLeviathanClingLogic.tick(f.fish, f.host), "Must attach");
            BlockPos door = f.host.blockPosition().south();
            for (boolean open : new boolean[]{false, true, false}) {
                BlockState state = Blocks.OAK_DOOR.defaultBlockState()
                        .setValue(DoorBlock.OPEN, open);
                // Each state is written to both halves, the upper half with HALF set to UPPER. put
                // keeps the air recorded on the first pass, so close removes the door entirely.
                f.put(door, state);
                f.put(door.above(), state.setValue(DoorBlock.HALF, DoubleBlockHalf.UPPER));
                h.assertTrue(WaterLeviathanClingLogic.tick(f.fish, f.host),
                        "The exposed host has room on another side");
                WaterLeviathanClingGeometry.Frame frame = WaterLeviathanClingLogic.frame(f.fish, 1.0f);
                h.assertTrue(!f.level.getBlockCollisions(f.fish,
                                WaterLeviathanClingLogic.occupiedBounds(f.fish, frame,
                                        f.fish.position()).deflate(1.0e-5))
                                .iterator().hasNext(),
                        "Neither the body nor tail may intersect the open or closed door");
            }
        }
        h.succeed();
    }

    /**
     * Builds two 5-wide, 3-high stone walls at host block + 1 on X and + 1 on Z, meeting at an
     * inside corner. The shared corner column is written twice, which put tolerates. The tick must
     * still succeed, and the occupied box must touch neither wall.
     */
    @GameTest(template = "empty", templateNamespace = "cyrivan_rift_safety_test",
            batch = "cling_corner")
    public static void anInsideCornerStillAllowsAttachmentOnAnExposedSide(GameTestHelper h) {
        try (Fixture f = new Fixture(h)) {
            f.attach(f.fish);
            h.assertTrue(WaterLeviathanClingLogic.tick(f.fish, f.host), "Must attach");
            for (int y = 0; y < 3; y++) {
                for (int side = -2; side <= 2; side++) {
                    f.put(f.host.blockPosition().offset(1, y, side), Blocks.STONE.defaultBlockState());
                    f.put(f.host.blockPosition().offset(side, y, 1), Blocks.STONE.defaultBlockState());
                }
            }
            h.assertTrue(WaterLeviathanClingLogic.tick(f.fish, f.host),
                    "The corner leaves two sides exposed");
            WaterLeviathanClingGeometry.Frame frame = WaterLeviathanClingLogic.frame(f.fish, 1.0f);
            h.assertTrue(!f.level.getBlockCollisions(f.fish,
                            WaterLeviathanClingLogic.occupiedBounds(f.fish, frame,
                                    f.fish.position()).deflate(1.0e-5))
                            .iterator().hasNext(),
                    "The whole attached fish must stay outside both walls");
        }
        h.succeed();
    }
}
