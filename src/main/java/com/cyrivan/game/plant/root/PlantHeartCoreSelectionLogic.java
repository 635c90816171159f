/*
 * Keeps each plant-aligned player's chosen heart-core item in the saved world data and tells every
 * client about it. `select` validates an item id, resets the stored state, height, body, and
 * harvest progress from that item, then calls `finishSelectionChange`. `finishSelectionChange`
 * refreshes the HUD and rebroadcasts to all players. `selectedState` rebuilds the block state from
 * the stored id, preferring a saved state of the same block. `displayState` prefers the live
 * rooted state from `RootedPlantRuntime` over the stored selection. The sync methods pack one
 * entry per plant-aligned player with a non-blank selection and send the whole list to each
 * viewer.
 */
package com.cyrivan.game.plant.root;

import com.cyrivan.data.CyriVanSavedData;
import com.cyrivan.game.alignment.GodType;
import com.cyrivan.game.player.GodPlayerStateLogic;
import com.cyrivan.game.support.GodSupportLogic;
import com.cyrivan.network.CyriVanNetwork;
import com.cyrivan.network.plant.PlantHeartCoreSyncPacket;
import com.cyrivan.registry.GodItems;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public final class PlantHeartCoreSelectionLogic {
    private PlantHeartCoreSelectionLogic() {
    }

    /**
     * A null player and a player with nothing stored both give an empty string, so callers test
     * with `isBlank` rather than for null.
     */
    public static String selectedItemId(ServerPlayer player) {
        if (player == null) {
            return "";
        }
        return CyriVanSavedData.get(player.serverLevel()).getSelectedPlantHeartCore(player.getUUID(), "");
    }

    /**
     * Players who are not aligned with `GodType.PLANT` are ignored. A null or blank id clears the
     * selection. Any other id must parse and map to a block state through `PlantHeartCorePolicy`.
     */
    public static void select(ServerPlayer player, String itemId, Runnable clearActiveRoot) {
        if (player == null) {
            return;
        }
        CyriVanSavedData data = CyriVanSavedData.get(player.serverLevel());
        CyriVanSavedData.DivineAlignment alignment = data.getAlignment(player.getUUID()).orElse(null);
        if (alignment == null || alignment.godType() != GodType.PLANT) {
            return;
        }

        String normalized = itemId == null ? "" : itemId.trim();
        // Runs before any validation of the id. A later early return therefore still leaves the
        // active root cleared while the stored selection is unchanged.
        if (clearActiveRoot != null) {
            clearActiveRoot.run();
        }
        if (normalized.isBlank()) {
            clearSelection(player, data);
            GodSupportLogic.showTransientPlayerMessage(player, Component.translatable("cyrivan.heart_core.cleared"));
            finishSelectionChange(player, data);
            return;
        }

        ResourceLocation itemKey = ResourceLocation.tryParse(normalized);
        if (itemKey == null) {
            return;
        }
        // An id that is not a registered item becomes an empty stack, so it reaches
        // `stateFromItem` instead of failing here.
        ItemStack stack = BuiltInRegistries.ITEM.getOptional(itemKey)
                .map(ItemStack::new)
                .orElse(ItemStack.EMPTY);
        BlockState state = PlantHeartCorePolicy.stateFromItem(stack);
        // The `TERRA_BLOOMLING_SEED` item can only be chosen while the player holds one. Otherwise
        // the method returns without any message.
        if (stack.is(GodItems.TERRA_BLOOMLING_SEED.get()) && !player.getInventory().contains(stack)) {
            return;
        }
        if (state == null) {
            GodSupportLogic.showTransientPlayerMessage(player, Component.translatable("cyrivan.heart_core.invalid"));
            return;
        }

        // Every per-player field is rewritten together: the new state, height 1, an initial body
        // built from the state, and zero harvest progress. A new selection never keeps growth from
        // the previous one.
        data.setSelectedPlantHeartCore(player.getUUID(), itemKey.toString());
        data.setSelectedPlantHeartCoreState(player.getUUID(), NbtUtils.writeBlockState(state));
        data.setSelectedPlantHeartCoreHeight(player.getUUID(), 1);
        data.setSelectedPlantHeartCoreBody(player.getUUID(), RootedPlantBodyCodec.save(RootedPlantBodyCodec.initialBody(state)));
        data.setSelectedPlantHeartCoreHarvestProgress(player.getUUID(), 0);
        GodSupportLogic.showTransientPlayerMessage(
                player,
                Component.translatable("cyrivan.heart_core.selected", stack.getHoverName())
        );
        finishSelectionChange(player, data);
    }

    /**
     * Returns null when there is no selection, the id does not parse, or the item has no
     * heart-core state.
     */
    public static BlockState selectedState(ServerPlayer player) {
        String itemId = selectedItemId(player);
        if (itemId.isBlank()) {
            return null;
        }
        ResourceLocation itemKey = ResourceLocation.tryParse(itemId);
        if (itemKey == null) {
            return null;
        }
        ItemStack stack = BuiltInRegistries.ITEM.getOptional(itemKey)
                .map(ItemStack::new)
                .orElse(ItemStack.EMPTY);
        BlockState baseState = PlantHeartCorePolicy.stateFromItem(stack);
        if (baseState == null) {
            return null;
        }
        // The stored state tag may hold grown properties of the same block. `savedState` rejects a
        // tag for a different block, so stale data falls back to the base state.
        BlockState savedState = savedState(player, baseState);
        return savedState == null ? baseState : savedState;
    }

    public static BlockState displayState(ServerPlayer player) {
        RootedPlantRuntime.State rooted = player == null ? null : RootedPlantRuntime.get(player.getUUID());
        return rooted == null ? selectedState(player) : rooted.blockState();
    }

    public static int growthPercent(ServerPlayer player) {
        return PlantHeartCorePolicy.growthPercent(displayState(player));
    }

    /**
     * Only players that are online, plant-aligned and have a non-blank selection get an entry. A
     * null display state is sent as block id 0.
     */
    public static void syncTo(ServerPlayer viewer) {
        if (viewer == null) {
            return;
        }
        List<PlantHeartCoreSyncPacket.Entry> entries = new ArrayList<>();
        for (ServerPlayer player : viewer.server.getPlayerList().getPlayers()) {
            CyriVanSavedData.DivineAlignment alignment = CyriVanSavedData.get(player.serverLevel())
                    .getAlignment(player.getUUID()).orElse(null);
            if (alignment == null || alignment.godType() != GodType.PLANT) {
                continue;
            }
            String itemId = selectedItemId(player);
            if (itemId.isBlank()) {
                continue;
            }
            BlockState displayState = displayState(player);
            entries.add(new PlantHeartCoreSyncPacket.Entry(
                    player.getUUID(),
                    itemId,
                    displayState == null ? 0 : Block.getId(displayState),
                    PlantHeartCorePolicy.growthPercent(displayState)
            ));
        }
        CyriVanNetwork.sendToPlayer(viewer, new PlantHeartCoreSyncPacket(entries));
    }

    /**
     * Every viewer receives the full list, so the work grows with the square of the player count.
     */
    public static void syncAll(MinecraftServer server) {
        if (server == null) {
            return;
        }
        for (ServerPlayer viewer : server.getPlayerList().getPlayers()) {
            syncTo(viewer);
        }
    }

    private static BlockState savedState(ServerPlayer player, BlockState baseState) {
        CompoundTag stateTag = CyriVanSavedData.get(player.serverLevel())
                .getSelectedPlantHeartCoreState(player.getUUID());
        if (stateTag == null || stateTag.isEmpty()) {
            return null;
        }
        BlockState saved = NbtUtils.readBlockState(
                player.registryAccess().lookupOrThrow(Registries.BLOCK),
                stateTag
        );
        // Air, an unreadable tag, or a block that differs from `baseState` all yield null, and the
        // caller then uses `baseState`.
        return saved == null || saved.isAir() || (baseState != null && !saved.is(baseState.getBlock())) ? null : saved;
    }

    /**
     * Height is reset to 1 and progress to 0, matching the values `select` writes for a new
     * choice.
     */
    private static void clearSelection(ServerPlayer player, CyriVanSavedData data) {
        data.setSelectedPlantHeartCore(player.getUUID(), "");
        data.setSelectedPlantHeartCoreState(player.getUUID(), null);
        data.setSelectedPlantHeartCoreHeight(player.getUUID(), 1);
        data.setSelectedPlantHeartCoreBody(player.getUUID(), null);
        data.setSelectedPlantHeartCoreHarvestProgress(player.getUUID(), 0);
    }

    /**
     * The HUD refresh goes only to the changing player, while `syncAll` updates every client's
     * view of all heart cores.
     */
    private static void finishSelectionChange(ServerPlayer player, CyriVanSavedData data) {
        GodPlayerStateLogic.syncHud(player, data);
        syncAll(player.serverLevel().getServer());
    }
}
