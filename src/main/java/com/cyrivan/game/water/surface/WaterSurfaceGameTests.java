/*
 * Server game tests for standing on water. Each test builds a Fixture that lays a 9x9 layer of
 * water with air below and above it, then adds a fake survival player aligned to the water faith
 * at the surface. The tests read the water block's collision shape in that player's collision
 * context, or move the player, and assert the result. Fixture records the first state of every
 * block it overwrites. Because it is AutoCloseable, try-with-resources restores those blocks and
 * removes the player even when an assertion throws partway through.
 */
package com.cyrivan.game.water.surface;

import com.cyrivan.data.CyriVanSavedData;
import com.cyrivan.game.alignment.GodType;
import com.cyrivan.game.water.GodWaterLogic;
import com.cyrivan.registry.GodBlocks;
import com.mojang.authlib.GameProfile;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.game.ClientboundPlayerPositionPacket;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("cyrivan_water_surface_test")
@PrefixGameTestTemplate(false)
public final class WaterSurfaceGameTests {
    private WaterSurfaceGameTests() {}

    /**
     * Packet listener on a connection that is never opened. The constructor takes a fresh initial
     * cookie from the player's profile so that handleMovePlayer can run without a real client.
     */
    private static final class Listener extends ServerGamePacketListenerImpl {
        /**
         * Counts the position-correction packets the server has sent; the multiplayer test expects
         * 0 for legitimate moves and exactly 1 after one excessive move.
         */
        int corrections;

        Listener(ServerPlayer player) {
            super(player.server, new Connection(PacketFlow.SERVERBOUND), player,
                    CommonListenerCookie.createInitial(player.getGameProfile(), false));
        }

        @Override
        public void send(Packet<?> packet) {
            // The packet is not passed on to super, so nothing is ever written to the channel;
            // only the count of ClientboundPlayerPositionPacket is kept.
            if (packet instanceof ClientboundPlayerPositionPacket) corrections++;
        }
    }

    private static final class Fixture implements AutoCloseable {
        final ServerLevel level;
        final BlockPos water;
        final ServerPlayer player;
        final Listener listener;
        final CyriVanSavedData data;
        /**
         * Holds the pre-test state for each position. putIfAbsent keeps the first state even when
         * a test overwrites a position several times, and the LinkedHashMap restores positions in
         * the order they were first touched.
         */
        final Map<BlockPos, BlockState> original = new LinkedHashMap<>();

        Fixture(GameTestHelper h) {
            level = h.getLevel();
            water = h.absolutePos(new BlockPos(8, 3, 8));
            // Box runs from -4 to +4 on x and z and from -1 to +4 on y: 9x9x6 blocks. Only the
            // water's own layer becomes water, so the tested block has water on every side, air
            // beneath, and no water above it.
            for (BlockPos pos : BlockPos.betweenClosed(water.offset(-4, -1, -4), water.offset(4, 4, 4))) {
                put(pos, pos.getY() == water.getY() ? Blocks.WATER.defaultBlockState()
                        : Blocks.AIR.defaultBlockState());
            }
            player = new ServerPlayer(level.getServer(), level,
                    new GameProfile(UUID.randomUUID(), "surface-test"), ClientInformation.createDefault());
            // Listener is built before the player joins, so movement packets have a handler
            // attached to this player.
            listener = new Listener(player);
            player.setGameMode(GameType.SURVIVAL);
            data = CyriVanSavedData.get(level);
            // Saved data is per level and outlives the test, which is why close() clears the
            // alignment again.
            data.setFollower(player.getUUID(), GodType.WATER);
            // Placing the player at the surface before addNewPlayer means it enters the level
            // already standing on the water.
            atSurface();
            level.addNewPlayer(player);
        }

        void put(BlockPos pos, BlockState state) {
            original.putIfAbsent(pos.immutable(), level.getBlockState(pos));
            // Flag 2 sends the change to clients without neighbour block updates.
            level.setBlock(pos, state, 2);
        }

        double top() {
            // Absolute water top is the block Y plus the fluid height. For a source block with no
            // water above, the height is 8/9, so a block at Y 3 has its top at about 3.889.
            return (double) water.getY() + level.getFluidState(water).getHeight(level, water);
        }

        void atSurface() {
            player.moveTo(water.getX() + 0.5, top(), water.getZ() + 0.5);
        }

        VoxelShape shape(BlockPos pos) {
            // CollisionContext.of(player) makes the query depend on this player, so the shape
            // changes with alignment, sneaking, form and game mode.
            return level.getBlockState(pos).getCollisionShape(level, pos, CollisionContext.of(player));
        }

        @Override
        public void close() {
            // Teardown order: per-player water state and saved alignment are cleared first, then
            // the player leaves the player list and is discarded. Blocks are restored last, once
            // nothing depends on them.
            GodWaterLogic.clearPlayerWaterState(player);
            data.clearGod(player.getUUID());
            level.getServer().getPlayerList().remove(player);
            player.getTextFilter().leave();
            player.discard();
            original.forEach((pos, state) -> level.setBlock(pos, state, 2));
        }
    }

    @GameTest(template = "test/torch_breaker_empty", batch = "water_surface")
    public static void sourceAndFlowingWaterUseNaturalHeightWithNoWorldMutation(GameTestHelper h) {
        try (Fixture f = new Fixture(h)) {
            // LEVEL 0 is a source and 1 to 7 are flowing water. Fluid amount is 8 minus the level
            // and height is amount/9; for example, level 3 gives amount 5 and a height of about
            // 0.556, which the shape's top must match within 1e-6.
            for (int amount = 0; amount <= 7; amount++) {
                f.put(f.water, Blocks.WATER.defaultBlockState().setValue(LiquidBlock.LEVEL, amount));
                // The player is placed again on each pass because the surface height changes with
                // the level.
                f.atSurface();
                VoxelShape shape = f.shape(f.water);
                h.assertTrue(!shape.isEmpty(), "Real server collision must support source and flowing water");
                h.assertTrue(Math.abs(shape.max(Direction.Axis.Y) + f.water.getY() - f.top()) < 1.0e-6,
                        "Collision must match fluid height: level=" + amount + " shape=" + shape.max(Direction.Axis.Y)
                                + " fluid=" + (f.top() - f.water.getY()));
                // A drop of 0.08, about one tick of gravity, must stop exactly on the surface
                // instead of sinking into it.
                f.player.move(MoverType.PLAYER, new Vec3(0, -0.08, 0));
                h.assertTrue(Math.abs(f.player.getY() - f.top()) < 1.0e-6, "Gravity must land on the surface");
                // Runs the per-tick water logic after landing, so the following air check also
                // proves that ticking places nothing above the water.
                GodWaterLogic.tickWaterState(f.player,
                        f.data.getAlignment(f.player.getUUID()).orElseThrow());
                h.assertTrue(f.level.getBlockState(f.water.above()).isAir(),
                        "Walking must never place temporary blocks");
            }
        }
        h.succeed();
    }

    @GameTest(template = "test/torch_breaker_empty", batch = "water_surface")
    public static void shiftAndAquaticFormsDiveWhileOtherPlayersRemainUnaffected(GameTestHelper h) {
        try (Fixture f = new Fixture(h)) {
            h.assertTrue(!f.shape(f.water).isEmpty(), "Water follower must walk");
            // Each step below flips one condition and reverts it before the next, so every
            // assertion isolates one rule.
            f.player.setShiftKeyDown(true);
            h.assertTrue(f.shape(f.water).isEmpty(), "Shift must release support immediately");
            // With support released, a 0.5 drop must carry the feet more than 0.4 below the
            // surface.
            f.player.move(MoverType.PLAYER, new Vec3(0, -0.5, 0));
            h.assertTrue(f.player.getY() < f.top() - 0.4, "Player must descend without position correction");
            f.player.setShiftKeyDown(false);
            // Puts the player back at the surface so the form checks start from a height where
            // support would otherwise apply.
            f.atSurface();
            f.data.setWaterDolphinSized(f.player.getUUID(), true);
            h.assertTrue(f.shape(f.water).isEmpty(), "Dolphins must swim");
            f.data.setWaterLeviathan(f.player.getUUID(), true);
            h.assertTrue(f.shape(f.water).isEmpty(), "Leviathans must swim");
            f.data.setWaterLeviathan(f.player.getUUID(), false);
            f.data.setFollower(f.player.getUUID(), GodType.PLANT);
            h.assertTrue(f.shape(f.water).isEmpty(), "Other faiths must not gain a surface");
            f.data.clearGod(f.player.getUUID());
            h.assertTrue(f.shape(f.water).isEmpty(), "Unaligned players must not gain a surface");
            // Uses setGod rather than setFollower, so this covers a player who is the water god
            // itself.
            f.data.setGod(f.player.getUUID(), GodType.WATER);
            h.assertTrue(!f.shape(f.water).isEmpty(), "Water gods must also walk");
            f.player.setGameMode(GameType.SPECTATOR);
            h.assertTrue(f.shape(f.water).isEmpty(), "Spectators must not collide");
        }
        h.succeed();
    }

    @GameTest(template = "test/torch_breaker_empty", batch = "water_surface")
    public static void underwaterLavaAndWaterloggedSolidsKeepTheirNativeCollision(GameTestHelper h) {
        try (Fixture f = new Fixture(h)) {
            // Water above the tested block means it is no longer the top of the column, so it must
            // give no support.
            f.put(f.water.above(), Blocks.WATER.defaultBlockState());
            h.assertTrue(f.shape(f.water).isEmpty(), "Underwater blocks must not become platforms");
            f.put(f.water.above(), Blocks.AIR.defaultBlockState());
            // With feet at water Y - 0.5, about 1.39 below the 0.889 top, the player is a
            // submerged swimmer and must not be pushed up.
            f.player.moveTo(f.player.getX(), f.water.getY() - 0.5, f.player.getZ());
            h.assertTrue(f.shape(f.water).isEmpty(), "Support must not catch a submerged swimmer");
            f.atSurface();
            // Clears the 3x3 ring around the tested block so that no water touches the lava; the
            // next assertion confirms the lava did not solidify.
            for (BlockPos pos : BlockPos.betweenClosed(f.water.offset(-1, 0, -1), f.water.offset(1, 0, 1))) {
                f.put(pos, Blocks.AIR.defaultBlockState());
            }
            f.put(f.water, Blocks.LAVA.defaultBlockState());
            h.assertTrue(f.level.getBlockState(f.water).is(Blocks.LAVA),
                    "Fixture must test lava, not cooled obsidian");
            h.assertTrue(f.shape(f.water).isEmpty(), "Water Walking must not affect lava");
            f.put(f.water, Blocks.OAK_SLAB.defaultBlockState()
                    .setValue(BlockStateProperties.WATERLOGGED, true));
            // A waterlogged bottom slab carries water in its fluid state but must keep its own
            // 0.5-high shape.
            h.assertTrue(Math.abs(f.shape(f.water).max(Direction.Axis.Y) - 0.5) < 1.0e-6,
                    "Waterlogged slabs must retain their real geometry");
            // The shape in the player's context must equal the context-free shape, so water
            // support never replaces a solid block's geometry.
            h.assertTrue(f.level.getBlockState(f.water)
                    .getCollisionShape(f.level, f.water, CollisionContext.empty())
                    .equals(f.shape(f.water)), "Player water support must not override solid blocks");
        }
        h.succeed();
    }

    @GameTest(template = "test/torch_breaker_empty", batch = "water_surface")
    public static void multiplayerMovementPacketsWalkAndJumpWithoutCorrections(GameTestHelper h) {
        try (Fixture f = new Fixture(h)) {
            double y = f.top();
            // Twelve heights above the surface for ticks 30 to 41: the jump rises to 1.24 and
            // comes back to 0.
            double[] jump = {0, .42, .75, 1, 1.16, 1.24, 1.24, 1.16, 1, .75, .42, 0};
            for (int i = 0; i < 120; i++) {
                double t = i * 0.12;
                // x and z swing at most 2 blocks from the centre, which keeps the player inside
                // the 9x9 water. Each tick moves under 0.25 blocks, for example 2 * 0.12 on x.
                double x = f.water.getX() + 0.5 + 2 * Math.sin(t);
                double z = f.water.getZ() + 0.5 + 2 * Math.sin(t * .5);
                // onGround is sent as true only on ticks where the player is on the surface.
                double height = (i >= 30 && i < 42) ? jump[i - 30] : 0;
                // Resetting first makes each packet's movement be judged from the player's current
                // position.
                f.listener.resetPosition();
                f.listener.handleMovePlayer(new ServerboundMovePlayerPacket.Pos(x, y + height, z, height == 0));
                h.assertTrue(Math.abs(f.player.getX() - x) < 1.0e-6 && Math.abs(f.player.getY() - y - height) < 1.0e-6
                        && Math.abs(f.player.getZ() - z) < 1.0e-6,
                        "Native server handler must accept legitimate walking and jump packets");
                h.assertTrue(f.listener.corrections == 0, "Water Walking must not require corrective teleports");
            }
            f.listener.resetPosition();
            // A jump of 100 blocks east must trip the server's movement check and cause exactly
            // one corrective teleport.
            f.listener.handleMovePlayer(new ServerboundMovePlayerPacket.Pos(
                    f.player.getX() + 100, y, f.player.getZ(), true));
            h.assertTrue(f.listener.corrections == 1, "Actual excessive movement must still be rejected");
        }
        h.succeed();
    }

    @GameTest(template = "test/torch_breaker_empty", batch = "water_surface")
    public static void landingAndNearbySolidBlocksStillCollide(GameTestHelper h) {
        try (Fixture f = new Fixture(h)) {
            f.player.moveTo(f.player.getX(), f.top() + 6, f.player.getZ());
            // Starting 6 above the surface and moving 8 down in a single call checks that a large
            // step stops on the support.
            f.player.move(MoverType.PLAYER, new Vec3(0, -8, 0));
            h.assertTrue(Math.abs(f.player.getY() - f.top()) < 1.0e-6,
                    "Fast downward movement must land instead of skipping support");
            // Two-high stone wall on the block east of the water, at and above surface level.
            BlockPos wall = f.water.east().above();
            f.put(wall, Blocks.STONE.defaultBlockState());
            f.put(wall.above(), Blocks.STONE.defaultBlockState());
            double x = f.player.getX();
            // From the block centre at +0.5, a 0.6-wide player stops against the wall face at +1.0
            // with its centre at +0.7. That is below the start + 1 threshold at +1.5.
            f.player.move(MoverType.PLAYER, new Vec3(2, 0, 0));
            h.assertTrue(f.player.getX() < x + 1, "Walking must not bypass real walls");
        }
        h.succeed();
    }

    @GameTest(template = "test/torch_breaker_empty", batch = "water_surface")
    public static void savedTemporaryPlatformsAreInertAndRetire(GameTestHelper h) {
        try (Fixture f = new Fixture(h)) {
            // Places the registered platform block above the water, as a world saved with these
            // blocks would have it.
            BlockState legacy = GodBlocks.WATER_SURFACE_COLLIDER.get().defaultBlockState();
            f.put(f.water.above(), legacy);
            h.assertTrue(f.shape(f.water.above()).isEmpty(),
                    "Old platform must never raise the walking surface");
            // A single random tick must turn the block to air, so old platforms clear themselves
            // as chunks tick.
            legacy.randomTick(f.level, f.water.above(), f.level.random);
            h.assertTrue(f.level.getBlockState(f.water.above()).isAir(),
                    "Saved obsolete platform must expire without a chunk scan");
            h.assertTrue(!f.shape(f.water).isEmpty(), "Natural support must work after legacy cleanup");
        }
        h.succeed();
    }
}
