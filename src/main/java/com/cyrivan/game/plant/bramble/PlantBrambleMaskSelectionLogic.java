/*
 * Keeps each player's chosen bramble mask block, which must be a registered block whose default
 * state is not air and is tagged as leaves. `select` acts only for players whose saved alignment
 * is the plant god. It sorts the input into clear, invalid or select, stores either the id or an
 * empty string in the world's saved data, then shows a short message and syncs the HUD. Every read
 * goes back through `resolve`, which parses and checks the stored text again, so an id that no
 * longer passes yields null.
 */
package com.cyrivan.game.plant.bramble;

import com.cyrivan.data.CyriVanSavedData;
import com.cyrivan.game.alignment.GodType;
import com.cyrivan.game.player.GodPlayerStateLogic;
import com.cyrivan.game.support.GodSupportLogic;

import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public final class PlantBrambleMaskSelectionLogic {
    private PlantBrambleMaskSelectionLogic() {
    }

    /**
     * A null player gives the empty string, the same value as having no selection.
     */
    public static String selectedBlockId(ServerPlayer player) {
        if (player == null) {
            return "";
        }
        return CyriVanSavedData.get(player.serverLevel()).getSelectedPlantBrambleMask(player.getUUID(), "");
    }

    public static void select(ServerPlayer player, String selectedBlockId) {
        if (player == null) {
            return;
        }

        CyriVanSavedData data = CyriVanSavedData.get(player.serverLevel());
        CyriVanSavedData.DivineAlignment alignment = data.getAlignment(player.getUUID()).orElse(null);
        // A missing alignment or another god type returns without any message, so nothing is
        // stored.
        if (!hasPlantAuthority(alignment)) {
            return;
        }

        SelectionRequest request = classifyRequest(selectedBlockId);
        // Null, empty or whitespace-only input clears the selection rather than counting as
        // invalid.
        if (request.kind() == RequestKind.CLEAR) {
            data.setSelectedPlantBrambleMask(player.getUUID(), "");
            GodSupportLogic.showTransientPlayerMessage(player,
                    Component.translatable("cyrivan.bramble_mask.cleared"));
            GodPlayerStateLogic.syncHud(player, data);
            return;
        }

        if (request.kind() == RequestKind.INVALID) {
            showInvalid(player);
            return;
        }

        // A parsed id can still fail here: "minecraft:stone" parses, but its state lacks the
        // leaves tag, so the player sees the invalid message.
        BlockState state = resolveState(request.blockId());
        if (!isValid(state)) {
            showInvalid(player);
            return;
        }

        // Stores the parsed location's text rather than the raw input, so " oak_leaves " is saved
        // as "minecraft:oak_leaves".
        data.setSelectedPlantBrambleMask(player.getUUID(), request.blockId().toString());
        GodSupportLogic.showTransientPlayerMessage(player,
                Component.translatable("cyrivan.bramble_mask.selected", state.getBlock().getName()));
        GodPlayerStateLogic.syncHud(player, data);
    }

    public static BlockState selectedState(ServerPlayer player) {
        return resolveState(selectedBlockId(player));
    }

    /**
     * Returns null for an empty, unparsable, unregistered or non-leaves id.
     */
    public static BlockState resolveState(String blockId) {
        return resolve(blockId,
                resourceLocation -> BuiltInRegistries.BLOCK.getOptional(resourceLocation)
                        .map(Block::defaultBlockState)
                        .orElse(null),
                PlantBrambleMaskSelectionLogic::isValid);
    }

    /**
     * Only block items qualify, judged by their block's default state.
     */
    public static boolean isValid(ItemStack stack) {
        return stack != null
                && !stack.isEmpty()
                && stack.getItem() instanceof BlockItem blockItem
                && isValid(blockItem.getBlock().defaultBlockState());
    }

    public static boolean isValid(BlockState state) {
        return state != null && !state.isAir() && state.is(BlockTags.LEAVES);
    }

    /**
     * Trimming happens before parsing, so surrounding spaces never make an id invalid; text that
     * `tryParse` rejects becomes INVALID.
     */
    static SelectionRequest classifyRequest(String selectedBlockId) {
        String normalized = selectedBlockId == null ? "" : selectedBlockId.trim();
        if (normalized.isBlank()) {
            return new SelectionRequest(RequestKind.CLEAR, null);
        }

        ResourceLocation parsed = ResourceLocation.tryParse(normalized);
        if (parsed == null) {
            return new SelectionRequest(RequestKind.INVALID, null);
        }

        return new SelectionRequest(RequestKind.SELECT, parsed);
    }

    /**
     * Returns null unless the request is SELECT, both functions are present and the resolved value
     * passes the validator. A null from the resolver skips the validator.
     */
    static <T> T resolve(String selectedBlockId,
                         Function<ResourceLocation, T> resolver,
                         Predicate<T> validator) {
        SelectionRequest request = classifyRequest(selectedBlockId);
        if (request.kind() != RequestKind.SELECT || resolver == null || validator == null) {
            return null;
        }

        T resolved = resolver.apply(request.blockId());
        return resolved != null && validator.test(resolved) ? resolved : null;
    }

    /**
     * Turns the location back into text so it follows the same path as stored ids; a null id
     * becomes "", which classifies as CLEAR and yields null.
     */
    private static BlockState resolveState(ResourceLocation blockId) {
        return resolve(blockId == null ? "" : blockId.toString(),
                resourceLocation -> BuiltInRegistries.BLOCK.getOptional(resourceLocation)
                        .map(Block::defaultBlockState)
                        .orElse(null),
                PlantBrambleMaskSelectionLogic::isValid);
    }

    private static void showInvalid(ServerPlayer player) {
        GodSupportLogic.showTransientPlayerMessage(player,
                Component.translatable("cyrivan.bramble_mask.invalid"));
    }

    private static boolean hasPlantAuthority(CyriVanSavedData.DivineAlignment alignment) {
        return alignment != null && alignment.godType() == GodType.PLANT;
    }

    enum RequestKind {
        CLEAR,
        INVALID,
        SELECT
    }

    /**
     * `blockId` is set only when `kind` is SELECT and is null for CLEAR and INVALID.
     */
    record SelectionRequest(RequestKind kind, ResourceLocation blockId) {
    }
}
