/*
 * Runs in-game tests of fungal colony founding and colony-core lookup by calling private static
 * methods of GodFungalLogic through reflection. foundOnSurface clears space around a socket and
 * builds a stone plate on one side of it. It then checks, in order, the surface chosen for
 * founding, that a saved settle target is discarded, that a core is placed beside a living
 * crawler, and that the body biomass is stored. It also checks how the remains are oriented,
 * including after a save and reload. The lookup test places three cores with different biomass and
 * offsets, then checks the index queries before and after one core is removed.
 */
package com.cyrivan.gametest;

import com.cyrivan.game.fungal.FungalColonyCoreIndex;
import com.cyrivan.game.fungal.GodFungalLogic;
import com.cyrivan.registry.GodBlocks;
import com.cyrivan.registry.GodEntities;
import com.cyrivan.world.block.entity.fungal.FungalBiomassBlockEntity;
import com.cyrivan.world.block.fungal.FungalBiomassBlock;
import com.cyrivan.world.entity.fungal.FungalCrawlerEntity;

import java.lang.reflect.Method;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("cyrivan")
@PrefixGameTestTemplate(false)
public final class FungalCoreLookupGameTests {
    private FungalCoreLookupGameTests() {
    }

    @GameTest(template = "test/torch_breaker_empty", timeoutTicks = 60, batch = "core_ceiling")
    public static void livingCrawlerFoundsOnCeilingAndLeavesItsBody(GameTestHelper helper) throws Exception {
        foundOnSurface(helper, Direction.UP);
    }

    @GameTest(template = "test/torch_breaker_empty", timeoutTicks = 60, batch = "core_floor")
    public static void livingCrawlerFoundsOnFloorAndLeavesItsBody(GameTestHelper helper) throws Exception {
        foundOnSurface(helper, Direction.DOWN);
    }

    @GameTest(template = "test/torch_breaker_empty", timeoutTicks = 60, batch = "core_north")
    public static void livingCrawlerFoundsOnNorthWall(GameTestHelper helper) throws Exception {
        foundOnSurface(helper, Direction.NORTH);
    }

    @GameTest(template = "test/torch_breaker_empty", timeoutTicks = 60, batch = "core_south")
    public static void livingCrawlerFoundsOnSouthWall(GameTestHelper helper) throws Exception {
        foundOnSurface(helper, Direction.SOUTH);
    }

    @GameTest(template = "test/torch_breaker_empty", timeoutTicks = 60, batch = "core_east")
    public static void livingCrawlerFoundsOnEastWall(GameTestHelper helper) throws Exception {
        foundOnSurface(helper, Direction.EAST);
    }

    @GameTest(template = "test/torch_breaker_empty", timeoutTicks = 60, batch = "core_west")
    public static void livingCrawlerFoundsOnWestWall(GameTestHelper helper) throws Exception {
        foundOnSurface(helper, Direction.WEST);
    }

    /**
     * Drives one founding scenario. attachment is the side of the socket where the supporting
     * stone sits, so the crawler and the core face the opposite way. Results are checked against
     * the crawler, the core and any biomass blocks around the socket; the core and biomass blocks
     * are removed before the test succeeds.
     */
    private static void foundOnSurface(GameTestHelper helper, Direction attachment) throws Exception {
        ServerLevel level = helper.getLevel();
        // The socket is given in structure-relative coordinates and converted to world
        // coordinates, because every level call below uses absolute positions.
        BlockPos socket = helper.absolutePos(new BlockPos(8, 7, 8));

        // Clears x and z from -3 to 3 and y from -5 to 3 around the socket, which is five blocks
        // below and three above, so template blocks cannot act as a second support.
        for (var pos : BlockPos.betweenClosed(socket.offset(-3, -5, -3), socket.offset(3, 3, 3))) {
            level.setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
        }
        // Builds a 3x3 stone plate one block from the socket in the attachment direction, spread
        // over the two axes that are perpendicular to it. For UP (axis Y) the plate sits at
        // socket.y + 1 and covers x and z from -1 to 1.
        for (int first = -1; first <= 1; first++) {
            for (int second = -1; second <= 1; second++) {
                BlockPos support = socket.relative(attachment);
                support = switch (attachment.getAxis()) {
                    case X -> support.offset(0, first, second);
                    case Y -> support.offset(first, 0, second);
                    case Z -> support.offset(first, second, 0);
                };
                level.setBlockAndUpdate(support, Blocks.STONE.defaultBlockState());
            }
        }

        // The returned position must equal the socket itself. A result shifted to another side of
        // the socket fails this check.
        Method find = GodFungalLogic.class.getDeclaredMethod(
                "findFoundingSurfaceAir", ServerLevel.class, BlockPos.class);
        find.setAccessible(true);
        helper.assertTrue(socket.equals(find.invoke(null, level, socket)),
                "Founding must keep the approached surface rather than choosing its upper side");

        FungalCrawlerEntity crawler = GodEntities.FUNGAL_CRAWLER.get().create(level);
        crawler.moveTo(socket.getX() + 0.5, socket.getY(), socket.getZ() + 0.5, 0.0F, 0.0F);
        crawler.attachToSurface(attachment.getOpposite());
        // For every side except the floor, a settle target is written two blocks toward the
        // support, which is just past the one-block-thick plate. The cached lookup must then
        // return null.
        if (attachment != Direction.DOWN) {
            BlockPos blocked = socket.relative(attachment, 2);
            CompoundTag tag = crawler.getPersistentData();
            String[] fields = {
                    "FUNGAL_CRAWLER_SETTLE_X",
                    "FUNGAL_CRAWLER_SETTLE_Y",
                    "FUNGAL_CRAWLER_SETTLE_Z"
            };
            int[] coordinates = {blocked.getX(), blocked.getY(), blocked.getZ()};
            for (int i = 0; i < fields.length; i++) {
                // Tag keys are read from GodFungalLogic's private static String fields rather than
                // written here, so the test uses the same keys the logic reads.
                var field = GodFungalLogic.class.getDeclaredField(fields[i]);
                field.setAccessible(true);
                tag.putInt((String) field.get(null), coordinates[i]);
            }
            Method cached = GodFungalLogic.class.getDeclaredMethod(
                    "getCachedCrawlerSettleTarget", ServerLevel.class, Mob.class,
                    CompoundTag.class, BlockPos.class);
            cached.setAccessible(true);
            // The final BlockPos argument is passed as an explicit null; the cast makes it one
            // argument rather than a null varargs array.
            helper.assertTrue(cached.invoke(null, level, crawler, tag, (BlockPos) null) == null,
                    "Saved target across the supporting surface must be discarded");
        }

        Method place = GodFungalLogic.class.getDeclaredMethod(
                "placeColonyCore", ServerLevel.class, BlockPos.class, int.class, LivingEntity.class);
        place.setAccessible(true);
        // A null result means no core was placed; the next assertion reports that case.
        BlockPos core = (BlockPos) place.invoke(null, level, socket, 4, crawler);

        helper.assertTrue(core != null, "Living crawler must place a core without being killed");
        helper.assertTrue(level.getBlockState(core).getValue(FungalBiomassBlock.FACE) == attachment.getOpposite(),
                "Core must remain attached to the correct surface");
        // new AABB(core) covers the whole core block, so any overlap with the crawler's box means
        // the core was put where the body still is.
        helper.assertTrue(!new AABB(core).intersects(crawler.getBoundingBox()),
                "Core must leave room for the remaining body");
        // Stores the body biomass after the core exists, using the same socket and the same int
        // argument of 4. The core check that follows makes sure this step did not replace the core
        // block.
        Method body = GodFungalLogic.class.getDeclaredMethod(
                "placeBiomassStore", ServerLevel.class, BlockPos.class, int.class, LivingEntity.class);
        body.setAccessible(true);
        helper.assertTrue((boolean) body.invoke(null, level, socket, 4, crawler),
                "Founding must preserve the remaining body biomass");
        helper.assertTrue(level.getBlockState(core).is(GodBlocks.FUNGAL_COLONY_CORE.get()),
                "Body placement must not overwrite its new core");

        boolean remainsFound = false;
        // Searches the 5x5x5 cube around the socket. Every biomass block found there must pass the
        // orientation and reload checks below.
        for (var at : BlockPos.betweenClosed(socket.offset(-2, -2, -2), socket.offset(2, 2, 2))) {
            BlockPos pos = at.immutable();
            if (!level.getBlockState(pos).is(GodBlocks.FUNGAL_BIOMASS.get())) {
                continue;
            }
            remainsFound = true;
            FungalBiomassBlockEntity remains =
                    (FungalBiomassBlockEntity) level.getBlockEntity(pos);
            helper.assertTrue(level.getBlockState(pos).getValue(FungalBiomassBlock.FACE)
                            == remains.getBodyAttachment().getOpposite(),
                    "Remains model must follow the stored attachment");
            var shape = level.getBlockState(pos).getShape(level, pos);
            var axis = remains.getBodyAttachment().getAxis();
            // The outline must hug the block face nearest the support. For a positive direction
            // such as UP it must reach 1.0 and start above 0.5 on that axis. For a negative
            // direction it must reach 0.0 and end below 0.5.
            boolean positive =
                    remains.getBodyAttachment().getAxisDirection() == Direction.AxisDirection.POSITIVE;
            helper.assertTrue(positive
                            ? shape.max(axis) == 1.0 && shape.min(axis) > 0.5
                            : shape.min(axis) == 0.0 && shape.max(axis) < 0.5,
                    "Aiming outline must lie against the same supporting surface as the remains");

            // Simulates loading older remains. The entity data is saved, FACE is forced to UP, and
            // the live block entity is removed so the new one is built only from the saved tag.
            // onLoad must then restore FACE from the stored attachment.
            CompoundTag saved = remains.saveWithoutMetadata(level.registryAccess());
            BlockState oldState = level.getBlockState(pos)
                    .setValue(FungalBiomassBlock.FACE, Direction.UP);
            level.setBlock(pos, oldState, Block.UPDATE_ALL);
            level.removeBlockEntity(pos);
            FungalBiomassBlockEntity restored =
                    new FungalBiomassBlockEntity(pos, oldState);
            restored.loadWithComponents(saved, level.registryAccess());
            level.setBlockEntity(restored);
            restored.onLoad();
            helper.assertTrue(level.getBlockState(pos).getValue(FungalBiomassBlock.FACE)
                            == restored.getBodyAttachment().getOpposite(),
                    "Loading old horizontal remains must restore their actual surface orientation");
        }
        // Without this check, finding no remains would let the loop's checks pass without running.
        helper.assertTrue(remainsFound, "Founding must leave digesting remains to inspect");
        // Clears cores and biomass in a 7x7x7 cube so nothing carries over to later tests that
        // share this area.
        for (var pos : BlockPos.betweenClosed(socket.offset(-3, -3, -3), socket.offset(3, 3, 3))) {
            if (level.getBlockState(pos).is(GodBlocks.FUNGAL_COLONY_CORE.get())
                    || level.getBlockState(pos).is(GodBlocks.FUNGAL_BIOMASS.get())) {
                level.removeBlock(pos, false);
            }
        }
        helper.succeed();
    }

    /**
     * Checks the colony-core index and its queries. Each query uses a range of 4 around origin.
     */
    @GameTest(template = "test/torch_breaker_empty", timeoutTicks = 60, batch = "fungal_core_lookup")
    public static void newlyLoadedCoresPreserveSearchBoundsAndSkipEmptyOrRemovedCores(GameTestHelper helper)
            throws Exception {
        ServerLevel level = helper.getLevel();
        BlockPos origin = helper.absolutePos(new BlockPos(5, 5, 5));
        BlockPos near = origin.offset(1, 0, 0);
        // corner is 4, 2, 4 from origin: it lies inside the square box of radius 4, but its
        // horizontal distance of sqrt(32), about 5.66, is outside a circle of radius 4.
        BlockPos corner = origin.offset(4, 2, 4);
        // excluded is 3 blocks straight up. Its distance of 3 is less than corner's 6, so the
        // lookups can return corner only if a vertical limit leaves excluded out.
        BlockPos excluded = origin.offset(0, 3, 0);
        // onLoad is called right after placement so each core enters the index before it ever
        // ticks, which the first assertion relies on.
        for (BlockPos pos : List.of(near, corner, excluded)) {
            level.setBlockAndUpdate(pos, GodBlocks.FUNGAL_COLONY_CORE.get().defaultBlockState());
            ((FungalBiomassBlockEntity) level.getBlockEntity(pos)).onLoad();
        }
        FungalBiomassBlockEntity empty =
                (FungalBiomassBlockEntity) level.getBlockEntity(near);
        // Drains near to zero biomass. findNearestColonyCore must still return it, but the biomass
        // lookup must skip it.
        empty.consumeBiomass(empty.getBiomass());
        ((FungalBiomassBlockEntity) level.getBlockEntity(corner)).setBiomass(10);
        ((FungalBiomassBlockEntity) level.getBlockEntity(excluded)).setBiomass(10);

        helper.assertTrue(lookup("findNearestColonyCore", level, origin, 4).equals(near),
                "Newly loaded core must be indexed before its first tick");
        helper.assertTrue(((FungalBiomassBlockEntity) lookup(
                "findNearestColonyWithBiomass", level, origin, 4))
                        .getBlockPos().equals(corner),
                "Biomass lookup must include box corners, skip empty cores, and retain the old vertical limit");

        // Once near is removed, the nearest core must be corner and not excluded, even though
        // excluded is closer. This shows the core lookup also keeps the vertical limit.
        level.setBlockAndUpdate(near, Blocks.AIR.defaultBlockState());
        helper.assertTrue(lookup("findNearestColonyCore", level, origin, 4).equals(corner),
                "Removed cores must leave the index");
        // Querying from 100 blocks above origin tests only the horizontal bound. corner's column,
        // about 5.66 away, must be left out, and excluded's column, 0 away, must be kept.
        helper.assertTrue(!FungalColonyCoreIndex.nearbyColumns(
                level, origin.above(100), 4).contains(corner),
                "Column queries must retain their circular horizontal boundary");
        helper.assertTrue(FungalColonyCoreIndex.nearbyColumns(
                level, origin.above(100), 4).contains(excluded),
                "Column queries must not impose an unintended vertical restriction");
        helper.succeed();
    }

    /**
     * Calls a private static GodFungalLogic lookup that takes a level, origin and range. The
     * receiver is null because the method is static. An exception thrown inside arrives wrapped
     * and fails the test.
     */
    private static Object lookup(String name, ServerLevel level, BlockPos origin, int range)
            throws Exception {
        Method method = GodFungalLogic.class.getDeclaredMethod(
                name, ServerLevel.class, BlockPos.class, int.class);
        method.setAccessible(true);
        return method.invoke(null, level, origin, range);
    }
}
