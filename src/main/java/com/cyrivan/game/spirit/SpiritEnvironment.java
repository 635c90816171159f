/*
 * Scores how strongly each faith is present around a block position, accumulating weights into a
 * SpiritPresence. Biome tags and exact biomes add large fixed amounts, and the End dimension adds
 * END weight. Then loaded blocks at even coordinates within four blocks each add small amounts for
 * fire, water, plants, soul-fire bases and the per-faith data tags. If the origin's chunk is not
 * loaded, the presence is returned with nothing added.
 */
package com.cyrivan.game.spirit;

import com.cyrivan.game.alignment.GodType;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BiomeTags;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

public final class SpiritEnvironment {
  /**
   * Cached once; values() returns a new array on every call.
   */
  private static final GodType[] FAITHS = GodType.values();
  /**
   * One block tag per faith, cyrivan:spirit_presence/<id>.
   */
  private static final Map<GodType, TagKey<Block>> PRESENCE_TAGS =
      new EnumMap<>(GodType.class);

  static {
    // Every faith gets a tag built from its id, so PRESENCE_TAGS.get never returns null in the
    // loop below.
    for (GodType faith : FAITHS) {
      PRESENCE_TAGS.put(faith, TagKey.create(Registries.BLOCK,
          ResourceLocation.fromNamespaceAndPath(
              "cyrivan", "spirit_presence/" + faith.id())));
    }
  }

  private SpiritEnvironment() {}

  public static SpiritPresence sample(Level level, BlockPos origin) {
    SpiritPresence presence = new SpiritPresence();
    if (!level.hasChunkAt(origin)) {
      return presence;
    }

    Holder<Biome> biome = level.getBiome(origin);
    // Each biome check is independent, so one biome can add to several faiths, as soul sand valley
    // does.
    if (biome.is(BiomeTags.IS_FOREST) || biome.is(BiomeTags.IS_JUNGLE)) {
      presence.add(GodType.PLANT, 0.40D);
    }
    if (biome.is(Biomes.LUSH_CAVES)) {
      presence.add(GodType.PLANT, 0.55D);
    }
    if (biome.is(Biomes.MUSHROOM_FIELDS)) {
      presence.add(GodType.FUNGAL, 0.75D);
    }
    if (biome.is(BiomeTags.IS_OCEAN) || biome.is(BiomeTags.IS_RIVER)) {
      presence.add(GodType.WATER, 0.65D);
    }
    if (biome.is(BiomeTags.IS_MOUNTAIN)) {
      presence.add(GodType.WIND, 0.50D);
    }
    if (biome.is(Biomes.SOUL_SAND_VALLEY)) {
      presence.add(GodType.UNDEATH, 0.65D);
      presence.add(GodType.FIRE, 0.30D);
    }
    if (biome.is(Biomes.BASALT_DELTAS)) {
      presence.add(GodType.FIRE, 0.60D);
    }
    if (level.dimension() == Level.END) {
      presence.add(GodType.END, 0.75D);
    }

    // Sample blocks at even coordinates within four blocks of the origin.
    for (BlockPos sample : BlockPos.betweenClosed(
        origin.offset(-4, -4, -4), origin.offset(4, 4, 4))) {
      // Only even coordinates are tested, 4 or 5 per axis depending on the origin's parity. x = 10
      // scans 6 to 14 (five evens), x = 11 scans 7 to 15 (four). Unloaded and out-of-height
      // positions are skipped before reading any state.
      if ((sample.getX() & 1) != 0 || (sample.getY() & 1) != 0
          || (sample.getZ() & 1) != 0 || !level.hasChunkAt(sample)
          || level.isOutsideBuildHeight(sample)) {
        continue;
      }
      BlockState state = level.getBlockState(sample);
      if (state.is(BlockTags.LEAVES) || state.is(BlockTags.FLOWERS)
          || state.is(BlockTags.CROPS) || state.is(BlockTags.SAPLINGS)) {
        presence.add(GodType.PLANT, 0.025D);
      }
      // Lava counts through its fluid state, so any block holding lava qualifies.
      if (state.is(BlockTags.FIRE) || state.getFluidState().is(FluidTags.LAVA)) {
        presence.add(GodType.FIRE, 0.035D);
      }
      // Campfires count only while lit. The property check avoids reading LIT from a tagged block
      // that lacks it.
      if (state.is(BlockTags.CAMPFIRES)
          && state.hasProperty(BlockStateProperties.LIT)
          && state.getValue(BlockStateProperties.LIT)) {
        presence.add(GodType.FIRE, 0.035D);
      }
      if (state.is(BlockTags.SOUL_FIRE_BASE_BLOCKS)) {
        presence.add(GodType.UNDEATH, 0.018D);
      }
      if (state.getFluidState().is(FluidTags.WATER)) {
        presence.add(GodType.WATER, 0.018D);
      }
      for (GodType faith : FAITHS) {
        // The END presence tag only counts inside the End dimension, matching the dimension bonus
        // above.
        if ((faith != GodType.END || level.dimension() == Level.END)
            && state.is(PRESENCE_TAGS.get(faith))) {
          presence.add(faith, 0.035D);
        }
      }
    }
    return presence;
  }
}
