/*
 * Checks the processors used to place churches. The direct placement settings and the
 * terrain-preserving processor list for village churches must each contain processors. Every
 * processor in the direct settings must drop structure void and structure block markers by
 * returning null. Cobblestone, dirt path and air infos must come back as the same object, so real
 * building blocks and interior air are still placed.
 */
package com.cyrivan.game.world;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("cyrivan")
@PrefixGameTestTemplate(false)
public final class ChurchPlacementGameTests {
    private ChurchPlacementGameTests() {}

    @GameTest(template = "test/torch_breaker_empty", timeoutTicks = 20, batch = "church_placement")
    public static void markerBlocksNeverReplaceSurroundingTerrain(GameTestHelper helper) {
        StructurePlaceSettings settings = GodChurchStructureLogic.placementSettings();
        helper.assertTrue(!settings.getProcessors().isEmpty(), "Direct churches must filter marker blocks");
        helper.assertTrue(!GodChurchStructureLogic.terrainPreservingProcessors().value().list().isEmpty(),
                "Village churches must filter marker blocks");
        for (StructureProcessor processor : settings.getProcessors()) {
            for (Block marker : new Block[] {Blocks.STRUCTURE_VOID, Blocks.STRUCTURE_BLOCK}) {
                // Each info uses BlockPos.ZERO with no block entity data, and the same info is
                // passed as both the raw and the processed input.
                StructureTemplate.StructureBlockInfo original =
                        new StructureTemplate.StructureBlockInfo(BlockPos.ZERO, marker.defaultBlockState(), null);
                // A null result means the processor skips that block, so the terrain already there
                // is kept instead of a marker being placed.
                helper.assertTrue(processor.processBlock(helper.getLevel(), BlockPos.ZERO, BlockPos.ZERO,
                        original, original, settings) == null,
                        "Structure markers must be skipped, not placed as blocks");
            }
            for (Block real : new Block[] {Blocks.COBBLESTONE, Blocks.DIRT_PATH, Blocks.AIR}) {
                StructureTemplate.StructureBlockInfo original =
                        new StructureTemplate.StructureBlockInfo(BlockPos.ZERO, real.defaultBlockState(), null);
                // The check uses ==, so the processor must return the very info it was given, not
                // a changed copy.
                helper.assertTrue(processor.processBlock(helper.getLevel(), BlockPos.ZERO, BlockPos.ZERO,
                        original, original, settings) == original,
                        "The marker filter must preserve actual building blocks and interior air");
            }
        }
        helper.succeed();
    }
}
