/*
 * Lets the player pick a block from their inventory as the bramble mask and sends that choice to
 * the server. init fills the top selection slot from the block id held in the HUD state. render
 * and mouseClicked both work out the same layout from the screen size: one selection slot sits 34
 * pixels above a 9-by-4 grid of the player's inventory. A left click on the top slot clears the
 * mask by sending an empty id, and a click on an eligible grid slot keeps a one-item copy and
 * sends that block's registry id. Closing the screen returns to the screen that opened it.
 */
package com.cyrivan.client.ui.plant;

import com.cyrivan.client.ui.CyriVanHudState;
import com.cyrivan.network.CyriVanNetwork;
import com.cyrivan.network.plant.SelectPlantBrambleMaskPacket;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;

public final class PlantBrambleMaskScreen extends Screen {
    private static final int SLOT_SIZE = 18;
    private static final int INVENTORY_COLUMNS = 9;
    private static final int INVENTORY_ROWS = 4;

    private final Screen parent;
    /**
     * Local preview only: it is loaded from HUD state in init and replaced by clicks, never read
     * back from the server while the screen stays open.
     */
    private ItemStack selectedStack = ItemStack.EMPTY;

    public PlantBrambleMaskScreen(Screen parent) {
        super(Component.translatable("cyrivan.bramble_mask.screen.title"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // Screen runs init on open and again on resize, so a resize reloads the mask from HUD
        // state and replaces whatever selectedStack held.
        selectedStack = currentMask();
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(0, 0, this.width, this.height, 0xFF101614);

        int inventoryWidth = INVENTORY_COLUMNS * SLOT_SIZE;
        int inventoryHeight = INVENTORY_ROWS * SLOT_SIZE;
        int inventoryX = this.width / 2 - inventoryWidth / 2;
        // Worked layout for a 320x240 screen: the grid is 162x72, so inventoryX = 160 - 81 = 79,
        // inventoryY = 120 - 36 + 24 = 108, slotX = 160 - 9 = 151 and slotY = 108 - 34 = 74.
        int inventoryY = this.height / 2 - inventoryHeight / 2 + 24;
        int slotX = this.width / 2 - SLOT_SIZE / 2;
        int slotY = inventoryY - 34;

        drawCenteredLabel(graphics, this.title, this.width / 2, slotY - 24, 0xF1FFE7);
        drawCenteredLabel(graphics, Component.translatable("cyrivan.bramble_mask.screen.subtitle"), this.width / 2, slotY - 12, 0xD4E7D0);
        // The selection slot passes valid = false, so it always gets the grey frame.
        drawSlot(graphics, slotX, slotY, selectedStack, false);
        drawCenteredLabel(graphics, Component.translatable("cyrivan.bramble_mask.screen.slot"), this.width / 2, slotY + 22, 0xE4F2D8);

        Minecraft client = Minecraft.getInstance();
        if (client.player != null) {
            List<ItemStack> items = inventoryItems(client);
            // Index i maps to column i % 9 and row i / 9. Given inventoryItems' order, rows 0 to 2
            // are the main inventory and row 3 is the hotbar, so i = 30 lands at column 3 of the
            // hotbar row.
            for (int i = 0; i < items.size(); i++) {
                int col = i % INVENTORY_COLUMNS;
                int row = i / INVENTORY_COLUMNS;
                int x = inventoryX + col * SLOT_SIZE;
                int y = inventoryY + row * SLOT_SIZE;
                ItemStack stack = items.get(i);
                drawSlot(graphics, x, y, stack, PlantingMenuScreen.isLikelyBrambleMaskCandidate(stack));
            }
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only the left button (0) is handled here; any other button goes to Screen's default
        // handling.
        if (button != 0) {
            return super.mouseClicked(mouseX, mouseY, button);
        }

        // This layout must match render exactly, or clicks would hit slots other than the ones
        // drawn.
        int inventoryWidth = INVENTORY_COLUMNS * SLOT_SIZE;
        int inventoryHeight = INVENTORY_ROWS * SLOT_SIZE;
        int inventoryX = this.width / 2 - inventoryWidth / 2;
        int inventoryY = this.height / 2 - inventoryHeight / 2 + 24;
        int slotX = this.width / 2 - SLOT_SIZE / 2;
        int slotY = inventoryY - 34;
        if (inside(mouseX, mouseY, slotX, slotY, SLOT_SIZE, SLOT_SIZE)) {
            selectedStack = ItemStack.EMPTY;
            // An empty id string is how a cleared mask is reported to the server.
            CyriVanNetwork.sendToServer(new SelectPlantBrambleMaskPacket(""));
            return true;
        }

        Minecraft client = Minecraft.getInstance();
        if (client.player == null) {
            return super.mouseClicked(mouseX, mouseY, button);
        }

        List<ItemStack> items = inventoryItems(client);
        for (int i = 0; i < items.size(); i++) {
            int col = i % INVENTORY_COLUMNS;
            int row = i / INVENTORY_COLUMNS;
            int x = inventoryX + col * SLOT_SIZE;
            int y = inventoryY + row * SLOT_SIZE;
            if (!inside(mouseX, mouseY, x, y, SLOT_SIZE, SLOT_SIZE)) {
                continue;
            }

            ItemStack stack = items.get(i);
            // A click on an ineligible stack is consumed (returns true) without changing anything,
            // so it does not fall through to the default handling.
            if (!PlantingMenuScreen.isLikelyBrambleMaskCandidate(stack)) {
                return true;
            }
            // Only a BlockItem yields a block id. A stack that passes the candidate check but is
            // not a BlockItem is consumed without sending anything.
            if (stack.getItem() instanceof BlockItem blockItem) {
                ResourceLocation blockId = BuiltInRegistries.BLOCK.getKey(blockItem.getBlock());
                selectedStack = stack.copyWithCount(1);
                CyriVanNetwork.sendToServer(new SelectPlantBrambleMaskPacket(blockId.toString()));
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
        // A green frame marks an eligible stack and grey marks the rest. The inner fill leaves a
        // one-pixel border, and the item is drawn in the 16x16 area inside it.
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
        // Bounds are half-open (left and top edges count, right and bottom do not), so two
        // adjacent 18-pixel slots never both claim the same point.
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }

    private static List<ItemStack> inventoryItems(Minecraft minecraft) {
        LocalPlayer player = minecraft.player;
        if (player == null) {
            return List.of();
        }

        // Main inventory rows first, hotbar last.
        ArrayList<ItemStack> items = new ArrayList<>();
        // Indices 9 to 35 are the main inventory rows and 0 to 8 the hotbar, so the list has 27 +
        // 9 = 36 entries with the hotbar last.
        items.addAll(player.getInventory().items.subList(9, 36));
        items.addAll(player.getInventory().items.subList(0, 9));
        return items;
    }

    private static ItemStack currentMask() {
        // Turns the HUD's stored block id into a one-item stack. A null, blank, unparseable or
        // unregistered id gives EMPTY, and so does a block with no item form, because asItem
        // yields air.
        String blockId = CyriVanHudState.current().plantBrambleMaskBlockId();
        if (blockId == null || blockId.isBlank()) {
            return ItemStack.EMPTY;
        }

        ResourceLocation key = ResourceLocation.tryParse(blockId);
        if (key == null) {
            return ItemStack.EMPTY;
        }

        return BuiltInRegistries.BLOCK.getOptional(key)
                .map(block -> new ItemStack(block.asItem()))
                .orElse(ItemStack.EMPTY);
    }
}
