/*
 * Places the cyrivan:church structure template centred horizontally on a position, with settings
 * that skip structure void and structure blocks so the surrounding terrain is kept.
 */
package com.cyrivan.game.world;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Vec3i;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.templatesystem.BlockIgnoreProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessorList;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

/** Handles God Church Structure logic for God Games. */
public final class GodChurchStructureLogic {
    private static final ResourceLocation CHURCH_STRUCTURE =
        ResourceLocation.fromNamespaceAndPath("cyrivan", "church");

    private GodChurchStructureLogic() {
    }

    /**
     * Returns false when the template is not loaded; otherwise returns placeInWorld's result.
     * Integer halving puts the origin at -7 for a width of 15. Flag 3 both updates neighbours and
     * notifies clients.
     */
    public static boolean buildPrototypeChurch(ServerLevel level, BlockPos center) {
        StructureTemplate template = level.getStructureManager().get(CHURCH_STRUCTURE).orElse(null);
        if (template == null) {
            return false;
        }
        StructurePlaceSettings settings = placementSettings();
        Vec3i size = template.getSize(Rotation.NONE);
        // Centre the template horizontally on the given position.
        BlockPos origin = center.offset(-(size.getX() / 2), 0, -(size.getZ() / 2));
        return template.placeInWorld(level, origin, origin, settings, RandomSource.create(level.getGameTime()), 3);
    }

    /**
     * Builds a new direct holder on each call.
     */
    public static Holder<StructureProcessorList> terrainPreservingProcessors() {
        return Holder.direct(new StructureProcessorList(List.of(
            new BlockIgnoreProcessor(List.of(Blocks.STRUCTURE_VOID, Blocks.STRUCTURE_BLOCK))
        )));
    }

    /**
     * setIgnoreEntities(false) means entities saved in the template are placed as well.
     */
    static StructurePlaceSettings placementSettings() {
        StructurePlaceSettings settings = new StructurePlaceSettings()
            .setRotation(Rotation.NONE)
            .setIgnoreEntities(false)
            .setKnownShape(true);
        terrainPreservingProcessors().value().list().forEach(settings::addProcessor);
        return settings;
    }
}
