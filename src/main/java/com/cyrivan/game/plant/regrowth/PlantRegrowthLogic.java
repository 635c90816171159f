/*
 * Keeps a persistent list of regrowth sites in world data and later puts a block back at each one.
 * queue stores the position, the block to regrow and a random due tick. The block is the broken
 * block itself when it counts as a plant, and moss otherwise. Lit fires, campfires, candles and
 * candle cakes are never queued. Every 20 server ticks, schedule scans a copy of the site list and
 * hands each due, loaded site to GodServerWorkScheduler as a keyed job. That job looks the site up
 * again and calls process, which places the block, pushes the due tick back, or drops the site.
 */
package com.cyrivan.game.plant.regrowth;

import com.cyrivan.data.CyriVanWorldData;
import com.cyrivan.game.GodTuning;
import com.cyrivan.game.alignment.GodType;
import com.cyrivan.game.performance.GodServerWorkScheduler;
import com.cyrivan.game.plant.root.PlantHeartCorePolicy;
import com.cyrivan.game.world.GodConsecrationLogic;

import java.util.ArrayList;
import java.util.concurrent.ThreadLocalRandom;
import java.util.random.RandomGenerator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Records plant positions and, after a randomised delay, regrows the original
 * block (or moss) there while the spot is on Plant-consecrated ground,
 * replaceable and supported.
 */
public final class PlantRegrowthLogic {
    /**
     * Scanning only on every 20th server tick limits how often the whole site list is walked;
     * sites become due between scans but are only picked up on the next multiple of 20.
     */
    private static final int SCHEDULE_SCAN_INTERVAL_TICKS = 20;
    private PlantRegrowthLogic() { }

    /**
     * Null or air input records nothing. The due tick is drawn here from nextTick, so the delay
     * counts from the moment the block is recorded.
     */
    public static void queue(ServerLevel level, BlockPos position, BlockState state) {
        if (level == null || position == null || state == null || state.isAir()) return;
        if (!shouldQueue(state)) return;
        CyriVanWorldData.get(level).addOrUpdatePlantRegrowth(
            level.dimension(), position, nextTick(level), queuedBlock(state));
    }

    public static void schedule(MinecraftServer server) {
        if (server == null || server.getTickCount() % SCHEDULE_SCAN_INTERVAL_TICKS != 0) return;
        // Sites for every dimension are read from the overworld's data; each site carries its own
        // dimension key, which selects the level below.
        CyriVanWorldData data = CyriVanWorldData.get(server.overworld());
        // The loop runs over a copy of the view, so changes to the stored sites during the pass
        // cannot disturb the iteration.
        for (CyriVanWorldData.PlantRegrowthSite site : new ArrayList<>(data.plantRegrowthSitesView())) {
            ServerLevel level = server.getLevel(site.dimension());
            // Sites in a missing dimension, an unloaded chunk or not yet due are skipped but stay
            // stored, so a later scan retries them.
            if (level == null || !level.isLoaded(site.pos())
                    || level.getGameTime() < site.nextTick()) {
                continue;
            }
            // The site is not processed here; the work is deferred to the scheduler job built by
            // enqueue.
            enqueue(server, site.dimension(), site.pos());
        }
    }

    public static long nextTick(ServerLevel level) {
        return level.getGameTime()
            + nextDelayTicks(ThreadLocalRandom.current());
    }

    /**
     * Returns a delay in the inclusive range [min, max]. For example, min 1200 and max 2400 call
     * nextLong(1200, 2401), which yields 1200 to 2400. If max is configured below min, Math.max
     * raises it to min, so min 600 and max 300 always give 600. This also keeps the bound above
     * the origin, which nextLong requires.
     */
    static long nextDelayTicks(RandomGenerator random) {
        int minimum = GodTuning.plantRegrowthMinTicks();
        int maximum = Math.max(minimum, GodTuning.plantRegrowthMaxTicks());
        return random.nextLong(minimum, maximum + 1L);
    }

    /**
     * Data-pack tag for blocks that should regrow as themselves even when the structural checks
     * below would turn them into moss.
     */
    private static final net.minecraft.tags.TagKey<Block> PRESERVE_ORIGINAL =
        net.minecraft.tags.BlockTags.create(net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("cyrivan", "preserve_plant_regrowth"));

    /**
     * Decides whether a site restores the original block or falls back to moss. It is true for the
     * flower, sapling, crop and leaf tags. It is also true for any non-full-cube block that is
     * replaceable, bonemealable or a bush, and for anything in the preserve tag. For example, a
     * short replaceable plant is kept, while a stone block becomes moss unless it is tagged.
     */
    static boolean shouldPreserveOriginal(BlockState state) {
        if (state == null || state.isAir()) return false;
        if (state.is(BlockTags.FLOWERS) || state.is(BlockTags.SAPLINGS)
                || state.is(BlockTags.CROPS) || state.is(BlockTags.LEAVES)) {
            return true;
        }
        // The full-cube test uses an empty block getter at the origin, so the answer depends only
        // on the state, not on where the block stood.
        if (!state.isCollisionShapeFullBlock(net.minecraft.world.level.EmptyBlockGetter.INSTANCE, BlockPos.ZERO)
                && (state.canBeReplaced()
                || state.getBlock() instanceof net.minecraft.world.level.block.BonemealableBlock
                || state.getBlock() instanceof net.minecraft.world.level.block.BushBlock)) {
            return true;
        }
        return state.is(PRESERVE_ORIGINAL);
    }

    private static void enqueue(MinecraftServer server, ResourceKey<Level> dimension,
            BlockPos sitePos) {
        BlockPos position = sitePos.immutable();
        // The key joins the dimension id and the packed position, so repeated scans of the same
        // site give enqueueUnique the same key.
        String key = "flora-regrowth:" + dimension.location() + ":"
            + position.asLong();
        GodServerWorkScheduler.enqueueUnique(server, key, "flora-regrowth", active -> {
            ServerLevel level = active.getLevel(dimension);
            // The chunk or dimension may have gone away between the scan and the job running, so
            // both are checked again here.
            if (level == null || !level.isLoaded(position)) return true;
            CyriVanWorldData data = CyriVanWorldData.get(level);
            // The site is fetched afresh because it may have been removed or postponed since the
            // scan; the due tick is therefore re-checked.
            CyriVanWorldData.PlantRegrowthSite site = data.plantRegrowthAt(dimension, position)
                .orElse(null);
            if (site != null && level.getGameTime() >= site.nextTick()) {
                process(level, data, site);
            }
            return true;
        });
    }

    /**
     * Checks run in a fixed order. The site is dropped if it is off Plant-consecrated ground,
     * already holds the regrowth block, or holds something that is not replaceable. It is
     * postponed while a Plant tentacle or vine occupies it, or while the spot lacks support or the
     * block cannot survive there. Only when all checks pass is the block placed and the site
     * removed.
     */
    private static void process(ServerLevel level, CyriVanWorldData data,
            CyriVanWorldData.PlantRegrowthSite site) {
        if (!GodConsecrationLogic.isOnConsecratedGround(level, site.pos(), GodType.PLANT)) {
            data.removePlantRegrowth(site.dimension(), site.pos());
            return;
        }
        BlockState current = level.getBlockState(site.pos());
        BlockState regrowth = stateFor(site);
        // Only the block is compared, not its properties, so any state of the same block ends the
        // site.
        if (current.is(regrowth.getBlock())) {
            data.removePlantRegrowth(site.dimension(), site.pos());
            return;
        }
        if (current.is(com.cyrivan.registry.GodBlocks.PLANT_TENTACLE.get())
                || current.is(com.cyrivan.registry.GodBlocks.PLANT_VINE.get())) {
            postpone(level, data, site);
            return;
        }

        // Moss blocks and moss carpets count as replaceable, so they can be overwritten by the
        // stored block.
        boolean replaceable = current.canBeReplaced()
            || current.is(net.minecraft.world.level.block.Blocks.MOSS_BLOCK)
            || current.is(net.minecraft.world.level.block.Blocks.MOSS_CARPET);
        if (!replaceable) {
            data.removePlantRegrowth(site.dimension(), site.pos());
            return;
        }

        if (!hasSupport(level, site.pos()) || !regrowth.canSurvive(level, site.pos())) {
            postpone(level, data, site);
            return;
        }
        // UPDATE_ALL notifies neighbours and clients; the site is removed only after a successful
        // placement attempt.
        level.setBlock(site.pos(), regrowth, Block.UPDATE_ALL);
        data.removePlantRegrowth(site.dimension(), site.pos());
    }

    /**
     * Mutates the stored site in place with a fresh random due tick. It marks the data dirty so
     * the new tick is saved, and the site stays queued.
     */
    private static void postpone(ServerLevel level, CyriVanWorldData data,
            CyriVanWorldData.PlantRegrowthSite site) {
        site.setNextTick(nextTick(level));
        data.markPlantRegrowthDirty();
    }

    /**
     * A missing, unparseable or unregistered block id falls back to moss. Only the default state
     * is restored, so properties of the original block such as age are not kept.
     */
    private static BlockState stateFor(CyriVanWorldData.PlantRegrowthSite site) {
        ResourceLocation id = site.blockId() == null ? null
            : ResourceLocation.tryParse(site.blockId());
        if (id == null) return net.minecraft.world.level.block.Blocks.MOSS_BLOCK.defaultBlockState();
        return BuiltInRegistries.BLOCK.getOptional(id)
            .map(Block::defaultBlockState)
            .orElse(net.minecraft.world.level.block.Blocks.MOSS_BLOCK.defaultBlockState());
    }

    private static Block queuedBlock(BlockState state) {
        return shouldPreserveOriginal(state) ? state.getBlock()
            : net.minecraft.world.level.block.Blocks.MOSS_BLOCK;
    }

    private static boolean shouldQueue(BlockState state) {
        return !isExtinguishableFire(state);
    }

    /**
     * Because && binds tighter than ||, each LIT value is read only after its hasProperty guard.
     * Unlit campfires and candles are therefore still queued.
     */
    private static boolean isExtinguishableFire(BlockState state) {
        return state.is(net.minecraft.world.level.block.Blocks.FIRE)
            || state.is(net.minecraft.world.level.block.Blocks.SOUL_FIRE)
            || state.hasProperty(net.minecraft.world.level.block.CampfireBlock.LIT)
                && state.getValue(net.minecraft.world.level.block.CampfireBlock.LIT)
            || state.hasProperty(net.minecraft.world.level.block.AbstractCandleBlock.LIT)
                && state.getValue(net.minecraft.world.level.block.AbstractCandleBlock.LIT)
            || state.getBlock() instanceof net.minecraft.world.level.block.CandleCakeBlock
                && state.hasProperty(net.minecraft.world.level.block.CandleCakeBlock.LIT)
                && state.getValue(net.minecraft.world.level.block.CandleCakeBlock.LIT);
    }

    /**
     * Looks at the five neighbours other than the one above. The spot is supported if any of them
     * is moss, groundcover, a procedural plant or a non-replaceable block. For example, air on all
     * sides but stone to the north counts as supported.
     */
    private static boolean hasSupport(ServerLevel level, BlockPos pos) {
        for (Direction direction : Direction.values()) {
            if (direction == Direction.UP) continue;
            BlockState neighbor = level.getBlockState(pos.relative(direction));
            if (neighbor.is(net.minecraft.world.level.block.Blocks.MOSS_BLOCK)
                    || PlantHeartCorePolicy.isGroundcover(neighbor)
                    || PlantHeartCorePolicy.isProcedural(neighbor)
                    || !neighbor.canBeReplaced()) {
                return true;
            }
        }
        return false;
    }
}
