/*
 * Client-side tint providers for the mod's flora blocks and its wind cloud block and item,
 * registered from the colour-handler events. Vine, snare and leaf tints follow the biome foliage
 * or grass colour. When the dominant consecrated site at the block's position on the client
 * belongs to GodType.UNDEATH, they all switch to the shared FLORA_SICKLY_PURPLE value. The masked
 * bramble borrows the tint of the block it mimics, the cloud block uses its block entity's colour,
 * and the cloud item uses a constant.
 */
package com.cyrivan.client;

import com.cyrivan.client.ui.ConsecratedGroundClientState;
import com.cyrivan.game.alignment.GodType;
import com.cyrivan.registry.GodBlocks;
import com.cyrivan.world.block.entity.plant.PlantBrambleBlockEntity;
import com.cyrivan.world.block.entity.wind.WindCloudBlockEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.BiomeColors;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;

final class ClientBlockColors {
    private static final int FLORA_SICKLY_PURPLE = 0x5E3A72;

    private ClientBlockColors() {
    }

    static void registerBlockColors(RegisterColorHandlersEvent.Block event) {
        event.register(
                (state, level, pos, tintIndex) -> plantVineColor(level, pos),
                new Block[]{GodBlocks.PLANT_VINE.get(), GodBlocks.PLANT_TENTACLE.get()}
        );
        event.register(
                (state, level, pos, tintIndex) -> plantGrassColor(level, pos),
                new Block[]{GodBlocks.PLANT_SNARE.get()}
        );
        event.register(
                (state, level, pos, tintIndex) -> plantLeafColor(level, pos),
                new Block[]{GodBlocks.PLANT_BRAMBLE.get(), GodBlocks.PLANT_WATER_BLOOM.get()}
        );
        event.register(
                (state, level, pos, tintIndex) -> {
                    // A masked bramble takes the colour of the block it is disguised as.
                    if (level != null && pos != null
                            && level.getBlockEntity(pos) instanceof PlantBrambleBlockEntity hedge) {
                        // Delegating to the global block colour handlers with the disguised render
                        // state reuses whatever tint that block uses. For example, a bramble
                        // masked as oak leaves gets the foliage tint at this same position and
                        // tint index.
                        return Minecraft.getInstance().getBlockColors()
                                .getColor(hedge.getRenderState(), level, pos, tintIndex);
                    }
                    // Reached when there is no level or position, or no bramble block entity at
                    // the position, so the block still gets the normal leaf tint with its undeath
                    // override.
                    return plantLeafColor(level, pos);
                },
                new Block[]{GodBlocks.PLANT_MASKED_BRAMBLE.get()}
        );
        event.register(
                (state, level, pos, tintIndex) -> windCloudColor(level, pos),
                new Block[]{GodBlocks.WIND_CLOUD.get()}
        );
    }

    static void registerItemColors(RegisterColorHandlersEvent.Item event) {
        event.register((stack, tintIndex) -> 0xFFDDF6FF, new ItemLike[]{GodBlocks.WIND_CLOUD.get().asItem()});
    }

    /**
     * level and pos can be null when a tint is requested without a world. The fixed fallback
     * colour is returned then, and the undeath check also returns false for nulls.
     */
    static int plantVineColor(BlockAndTintGetter level, BlockPos pos) {
        if (isOnUndeathGround(level, pos)) {
            return FLORA_SICKLY_PURPLE;
        }
        return level != null && pos != null ? BiomeColors.getAverageFoliageColor(level, pos) : 0x48A44B;
    }

    private static int plantGrassColor(BlockAndTintGetter level, BlockPos pos) {
        if (isOnUndeathGround(level, pos)) {
            return FLORA_SICKLY_PURPLE;
        }
        return level != null && pos != null ? BiomeColors.getAverageGrassColor(level, pos) : 0x6AA84F;
    }

    private static int plantLeafColor(BlockAndTintGetter level, BlockPos pos) {
        if (isOnUndeathGround(level, pos)) {
            return FLORA_SICKLY_PURPLE;
        }
        return level != null && pos != null ? BiomeColors.getAverageFoliageColor(level, pos) : 0x4E8A3A;
    }

    /**
     * The cloud tint is read per position from the block entity, so separate cloud blocks can show
     * different colours. Without a cloud block entity, the fixed fallback is returned.
     */
    private static int windCloudColor(BlockAndTintGetter level, BlockPos pos) {
        if (level != null && pos != null
                && level.getBlockEntity(pos) instanceof WindCloudBlockEntity cloudBlockEntity) {
            return cloudBlockEntity.getTintColor();
        }
        return 0xFFFFFFFF;
    }

    /**
     * BlockAndTintGetter exposes no dimension, so the dimension is taken from the client's current
     * world. The result is false when there is no level or position, no client world is loaded, or
     * no site covers the position.
     */
    private static boolean isOnUndeathGround(BlockAndTintGetter level, BlockPos pos) {
        if (level == null || pos == null) {
            return false;
        }
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel clientLevel = minecraft.level;
        if (clientLevel == null) {
            return false;
        }
        var dominantSite = ConsecratedGroundClientState.dominantSiteAt(
                clientLevel.dimension().location(), pos
        );
        return dominantSite != null && dominantSite.godType() == GodType.UNDEATH;
    }
}
