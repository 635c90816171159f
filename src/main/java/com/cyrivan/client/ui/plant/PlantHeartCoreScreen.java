/*
 * Lets the player choose a heart core from their inventory and reports that choice to the server.
 * The layout is the same as the bramble mask screen: a selection slot above a 9-by-4 inventory
 * grid, worked out from the screen size in both render and mouseClicked. init fills the selection
 * slot from PlantHeartCoreClientState, preferring the cached block state over the cached item id.
 * The label under the slot is rebuilt every frame. A click on the top slot sends an empty id to
 * clear the choice, and a click on an eligible stack sends its item registry id.
 */
package com.cyrivan.client.ui.plant;

import com.cyrivan.network.CyriVanNetwork;
import com.cyrivan.network.plant.SelectPlantHeartCorePacket;
import com.cyrivan.registry.GodItems;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

public final class PlantHeartCoreScreen extends Screen {
    private static final int SLOT_SIZE = 18;
    private static final int INVENTORY_COLUMNS = 9;
    private static final int INVENTORY_ROWS = 4;

    private final Screen parent;
    private ItemStack selectedStack = ItemStack.EMPTY;

    public PlantHeartCoreScreen(Screen parent) {
        super(Component.translatable("cyrivan.heart_core.screen.title"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // This runs on open and on every resize, reloading the preview from the client cache.
        selectedStack = currentHeartCore();
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(0, 0, this.width, this.height, 0xFF101614);

        int inventoryWidth = INVENTORY_COLUMNS * SLOT_SIZE;
        int inventoryHeight = INVENTORY_ROWS * SLOT_SIZE;
        int inventoryX = this.width / 2 - inventoryWidth / 2;
        // Same arithmetic as the mask screen: on 320x240, inventoryY = 108 and slotY = 74, so the
        // labels sit at y 50, 62 and 96.
        int inventoryY = this.height / 2 - inventoryHeight / 2 + 24;
        int slotX = this.width / 2 - SLOT_SIZE / 2;
        int slotY = inventoryY - 34;

        drawCenteredLabel(graphics, this.title, this.width / 2, slotY - 24, 0xF1FFE7);
        drawCenteredLabel(graphics, Component.translatable("cyrivan.heart_core.screen.subtitle"), this.width / 2, slotY - 12, 0xD4E7D0);
        drawSlot(graphics, slotX, slotY, selectedStack, false);
        // Unlike selectedStack, the label is rebuilt every frame from PlantHeartCoreClientState,
        // so it follows cache updates while the screen is open.
        drawCenteredLabel(graphics, currentHeartCoreLabel(), this.width / 2, slotY + 22, 0xE4F2D8);

        Minecraft minecraft = Minecraft.getInstance();
        // The tooltip is drawn after the loop so it sits above every slot. It shows only while the
        // hovered slot holds a bloomling seed.
        boolean hoveredBloomling = false;
        if (minecraft.player != null) {
            List<ItemStack> items = inventoryItems(minecraft);
            for (int i = 0; i < items.size(); i++) {
                int col = i % INVENTORY_COLUMNS;
                int row = i / INVENTORY_COLUMNS;
                int x = inventoryX + col * SLOT_SIZE;
                int y = inventoryY + row * SLOT_SIZE;
                ItemStack stack = items.get(i);
                drawSlot(graphics, x, y, stack, isLikelyHeartCoreCandidate(stack));
                // Uses the same half-open hit test as clicks, so a point on a shared slot edge
                // belongs to only one slot.
                if (stack.is(GodItems.TERRA_BLOOMLING_SEED.get()) && inside(mouseX, mouseY, x, y, SLOT_SIZE, SLOT_SIZE)) {
                    hoveredBloomling = true;
                }
            }
        }
        if (hoveredBloomling) {
            graphics.renderTooltip(this.font, Component.translatable("cyrivan.heart_core.bloomling_hint"), mouseX, mouseY);
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (button != 0) {
            return super.mouseClicked(mouseX, mouseY, button);
        }

        int inventoryWidth = INVENTORY_COLUMNS * SLOT_SIZE;
        int inventoryHeight = INVENTORY_ROWS * SLOT_SIZE;
        int inventoryX = this.width / 2 - inventoryWidth / 2;
        int inventoryY = this.height / 2 - inventoryHeight / 2 + 24;
        int slotX = this.width / 2 - SLOT_SIZE / 2;
        int slotY = inventoryY - 34;
        // Clicking the selection slot clears the choice locally and sends an empty id to the
        // server.
        if (inside(mouseX, mouseY, slotX, slotY, SLOT_SIZE, SLOT_SIZE)) {
            selectedStack = ItemStack.EMPTY;
            CyriVanNetwork.sendToServer(new SelectPlantHeartCorePacket(""));
            return true;
        }

        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null) {
            return super.mouseClicked(mouseX, mouseY, button);
        }

        List<ItemStack> items = inventoryItems(minecraft);
        for (int i = 0; i < items.size(); i++) {
            int col = i % INVENTORY_COLUMNS;
            int row = i / INVENTORY_COLUMNS;
            int x = inventoryX + col * SLOT_SIZE;
            int y = inventoryY + row * SLOT_SIZE;
            if (!inside(mouseX, mouseY, x, y, SLOT_SIZE, SLOT_SIZE)) {
                continue;
            }

            ItemStack stack = items.get(i);
            // A click on an ineligible stack is consumed without any change.
            if (!isLikelyHeartCoreCandidate(stack)) {
                return true;
            }
            // The item registry id is sent rather than a block id, so a non-block bloomling seed
            // can be chosen.
            ResourceLocation itemId = BuiltInRegistries.ITEM.getKey(stack.getItem());
            if (itemId != null) {
                selectedStack = stack.copyWithCount(1);
                CyriVanNetwork.sendToServer(new SelectPlantHeartCorePacket(itemId.toString()));
            }
            return true;
        }

        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void onClose() {
        Minecraft.getInstance().setScreen(parent);
    }

    private static void drawSlot(GuiGraphics graphics, int x, int y, ItemStack stack, boolean valid) {
        int frame = valid ? 0xFFB6D38B : 0xFF6A6A6A;
        graphics.fill(x, y, x + SLOT_SIZE, y + SLOT_SIZE, frame);
        graphics.fill(x + 1, y + 1, x + SLOT_SIZE - 1, y + SLOT_SIZE - 1, 0xFF17141D);
        if (!stack.isEmpty()) {
            graphics.renderItem(stack, x + 1, y + 1);
            graphics.renderItemDecorations(Minecraft.getInstance().font, stack, x + 1, y + 1);
        }
    }

    private void drawCenteredLabel(GuiGraphics graphics, Component text, int centerX, int y, int color) {
        int x = centerX - this.font.width(text) / 2;
        graphics.drawString(this.font, text, x, y, color, false);
    }

    private static boolean inside(double mouseX, double mouseY, int x, int y, int width, int height) {
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }

    private static List<ItemStack> inventoryItems(Minecraft minecraft) {
        // Main inventory rows first, hotbar last.
        ArrayList<ItemStack> items = new ArrayList<>();
        // Reads minecraft.player without a null check, so callers must check it first, as render
        // and mouseClicked do.
        items.addAll(minecraft.player.getInventory().items.subList(9, 36));
        items.addAll(minecraft.player.getInventory().items.subList(0, 9));
        return items;
    }

    private static ItemStack currentHeartCore() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null) {
            return ItemStack.EMPTY;
        }
        BlockState displayState = PlantHeartCoreClientState.heartCoreBlockState(minecraft.player.getUUID());
        // The cached block state wins. Only when there is no state, or its block has no item form,
        // does this fall back to the stored item id.
        ItemStack stateStack = displayState == null ? ItemStack.EMPTY : displayState.getBlock().asItem().getDefaultInstance();
        if (!stateStack.isEmpty()) {
            return stateStack;
        }
        ResourceLocation key = PlantHeartCoreClientState.heartCoreItemId(minecraft.player.getUUID());
        if (key == null) {
            return ItemStack.EMPTY;
        }
        // An unregistered item id gives EMPTY.
        return BuiltInRegistries.ITEM.getOptional(key).map(ItemStack::new).orElse(ItemStack.EMPTY);
    }

    private static Component currentHeartCoreLabel() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null) {
            return Component.translatable("cyrivan.heart_core.screen.slot");
        }
        BlockState displayState = PlantHeartCoreClientState.heartCoreBlockState(minecraft.player.getUUID());
        int growthPercent = PlantHeartCoreClientState.growthPercent(minecraft.player.getUUID());
        // Both values are required. For example, a growth of 45 with a known state renders as "45%
        // grown " followed by that block's name; otherwise the plain slot text is shown.
        if (displayState != null && growthPercent >= 0) {
            return Component.literal(growthPercent + "% grown ").append(displayState.getBlock().getName());
        }
        return Component.translatable("cyrivan.heart_core.screen.slot");
    }

    private static boolean isLikelyHeartCoreCandidate(ItemStack stack) {
        // A bloomling seed is always eligible. Any other item must be a BlockItem and pass
        // PlantHeartCorePolicy through PlantingMenuScreen.
        return !stack.isEmpty()
                && (stack.is(GodItems.TERRA_BLOOMLING_SEED.get())
                || (stack.getItem() instanceof BlockItem && PlantingMenuScreen.isLikelyHeartCoreCandidate(stack)));
    }
}
