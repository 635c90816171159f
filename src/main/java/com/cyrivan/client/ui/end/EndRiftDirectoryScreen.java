/*
 * Shows a paged list of rift directory entries for one altar, taken from an
 * EndRiftDirectoryPacket. The accept method opens the screen only when it answers a request.
 * Either a ChurchAltarScreen consumes a matching rift request, or an open directory for the same
 * altar has asked for a refresh. init and render use the same layout helpers and the same row
 * spacing of 40 + row * 56, so each "guide" button sits beside its drawn entry. Paging changes
 * page and rebuilds the widgets. Guide, Refresh and Stop each send a packet naming this altar.
 */
package com.cyrivan.client.ui.end;

import com.cyrivan.client.ui.church.ChurchAltarScreen;
import com.cyrivan.game.alignment.FaithColors;
import com.cyrivan.game.alignment.GodType;
import com.cyrivan.game.end.rift.EndSpatialRiftLogic;
import com.cyrivan.network.CyriVanNetwork;
import com.cyrivan.network.end.EndRiftDirectoryPacket;
import com.cyrivan.network.end.EndRiftDirectoryRequestPacket;
import com.cyrivan.network.end.EndRiftRouteRequestPacket;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

public final class EndRiftDirectoryScreen extends Screen {
    private final EndRiftDirectoryPacket directory;
    private final Screen parent;
    /**
     * One ender eye stack, reused as the icon on every row.
     */
    private final ItemStack icon = new ItemStack(Items.ENDER_EYE);
    /**
     * Zero-based page index; init clamps it to the last page.
     */
    private int page;
    /**
     * Set only by the Refresh button. A screen built by accept starts with it false, so later
     * unrequested packets do not replace the screen.
     */
    private boolean refreshRequested;

    public EndRiftDirectoryScreen(EndRiftDirectoryPacket packet, Screen parent) {
        super(Component.translatable("cyrivan.end_directory.title"));
        this.directory = packet;
        this.parent = parent;
    }

    public static void accept(EndRiftDirectoryPacket packet) {
        Minecraft mc = Minecraft.getInstance();
        // Packets for a dimension other than the client's current level are dropped, compared by
        // the full dimension id string.
        if (mc.level == null || !mc.level.dimension().location().toString().equals(packet.dimension())) return;
        if (mc.screen instanceof ChurchAltarScreen altar
                && altar.consumeRiftRequest(packet.dimension(), packet.altar())) {
            mc.setScreen(new EndRiftDirectoryScreen(packet, altar));
        } else if (mc.screen instanceof EndRiftDirectoryScreen current
                && current.refreshRequested
                && current.directory.altar().equals(packet.altar())) {
            // Passes on the old parent rather than the old screen, so Back still returns to the
            // altar after any number of refreshes.
            mc.setScreen(new EndRiftDirectoryScreen(packet, current.parent));
        }
    }

    private int panelWidth() {
        return Math.min(340, width - 16);
    }

    private int panelHeight() {
        return Math.min(310, height - 16);
    }

    private int left() {
        return (width - panelWidth()) / 2;
    }

    private int top() {
        return (height - panelHeight()) / 2;
    }

    private int rows() {
        // Each entry takes 56px, and 105px is kept for the header and footer. For example,
        // panelHeight 310 gives 205 / 56 = 3 rows, and a very short window still gets 1 row.
        return Math.max(1, (panelHeight() - 105) / 56);
    }

    private int pages() {
        // Ceiling division: 7 entries with 3 rows gives (7 + 2) / 3 = 3 pages. An empty list gives
        // 0, which is raised to 1 so the counter reads "1/1".
        return Math.max(1, (directory.entries().size() + rows() - 1) / rows());
    }

    @Override
    protected void init() {
        int x = left();
        int y = top();
        int w = panelWidth();
        int bottom = y + panelHeight();
        // Pulls the page back when a resize leaves fewer pages than before.
        page = Math.min(page, pages() - 1);
        for (int row = 0; row < rows(); row++) {
            int index = page * rows() + row;
            if (index >= directory.entries().size()) break;
            EndSpatialRiftLogic.DirectoryEntry entry = directory.entries().get(index);
            addRenderableWidget(Button.builder(Component.translatable("cyrivan.end_directory.guide"), button -> {
                        CyriVanNetwork.sendToServer(new EndRiftRouteRequestPacket(
                                directory.altar(), entry.pairId(), entry.second(), false));
                        // Clears the screen entirely instead of returning to the parent.
                        minecraft.setScreen(null);
                    })
                    .bounds(x + w - 62, y + 40 + row * 56, 50, 20)
                    .build());
        }
        Button previous = addRenderableWidget(Button.builder(Component.literal("<"), button -> {
                    page--;
                    // rebuildWidgets runs init again, so the guide buttons are recreated for the
                    // entries on the new page.
                    rebuildWidgets();
                })
                .bounds(x + 12, bottom - 53, 24, 18)
                .build());
        // The page buttons are disabled at either end, which keeps page within 0 to pages() - 1.
        previous.active = page > 0;
        Button next = addRenderableWidget(Button.builder(Component.literal(">"), button -> {
                    page++;
                    rebuildWidgets();
                })
                .bounds(x + 70, bottom - 53, 24, 18)
                .build());
        next.active = page + 1 < pages();
        addRenderableWidget(Button.builder(Component.translatable("cyrivan.end_directory.refresh"), button -> {
                    // The flag is set before the request goes out so accept will accept the reply.
                    refreshRequested = true;
                    CyriVanNetwork.sendToServer(new EndRiftDirectoryRequestPacket(directory.altar()));
                })
                .bounds(x + w - 80, bottom - 53, 68, 18)
                .build());
        // Unlike the guide buttons, this request sends false then true as its last two arguments.
        addRenderableWidget(Button.builder(Component.translatable("cyrivan.end_directory.stop"), button ->
                        CyriVanNetwork.sendToServer(new EndRiftRouteRequestPacket(
                                directory.altar(), new UUID(0L, 0L), false, true)))
                .bounds(x + 12, bottom - 28, Math.min(120, w - 100), 20)
                .build());
        addRenderableWidget(Button.builder(Component.translatable("gui.back"), button -> onClose())
                .bounds(x + w - 76, bottom - 28, 64, 20)
                .build());
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        int x = left();
        int y = top();
        int w = panelWidth();
        int bottom = y + panelHeight();
        int accent = FaithColors.argb(GodType.END);
        // The empty background overrides below mean this dimming fill is the only backdrop.
        g.fill(0, 0, width, height, 0xB0101015);
        g.fill(x, y, x + w, bottom, 0xF016161C);
        g.fill(x, y, x + w, y + 2, accent);
        g.drawCenteredString(font, title, width / 2, y + 12, 0xEEEEF4);
        if (directory.entries().isEmpty()) {
            MutableComponent message = Component.translatable("cyrivan.end_directory.empty");
            int lineY = y + 44;
            // Wraps the empty-directory message to the panel's inner width, with 11px between
            // lines.
            for (FormattedCharSequence line : font.split(message, w - 28)) {
                g.drawString(font, line, x + 14, lineY, 0xB7B0C5, false);
                lineY += 11;
            }
        }
        for (int row = 0; row < rows(); row++) {
            int index = page * rows() + row;
            if (index >= directory.entries().size()) break;
            EndSpatialRiftLogic.DirectoryEntry entry = directory.entries().get(index);
            int yy = y + 40 + row * 56;
            g.renderItem(icon, x + 12, yy + 3);
            // The first two lines are limited to w - 108 because the guide button sits beside
            // them. The lines below the button can use w - 48.
            draw(g, Component.translatable("cyrivan.end_directory.entry", entry.ownerName(),
                    entry.second() ? "B" : "A"), x + 34, yy, w - 108, accent);
            draw(g, Component.translatable("cyrivan.end_directory.entrance", coordinates(entry.entrance())),
                    x + 34, yy + 12, w - 108, 0xC4BFCE);
            draw(g, Component.translatable("cyrivan.end_directory.destination", coordinates(entry.destination())),
                    x + 34, yy + 24, w - 48, 0xDAD6E0);
            draw(g, Component.literal(entry.destinationDimension()), x + 34, yy + 35, w - 48, 0x9C95AC);
            g.fill(x + 12, yy + 49, x + w - 12, yy + 50, 0xFF35323E);
        }
        g.drawCenteredString(font, Component.literal((page + 1) + "/" + pages()), x + 53, bottom - 49, 0xB9B2C4);
        // Drawn after the panel so the buttons appear on top of it.
        super.render(g, mouseX, mouseY, partialTick);
    }

    private void draw(GuiGraphics g, Component text, int x, int y, int width, int color) {
        // Trims the text to the given width; Math.max keeps the width at least 1 on very narrow
        // panels.
        g.drawString(font, font.substrByWidth(text, Math.max(1, width)).getString(), x, y, color, false);
    }

    private static String coordinates(Vec3 point) {
        // Rounds a position down to the block that contains it and prints it in short "x, y, z"
        // form.
        return BlockPos.containing(point).toShortString();
    }

    /**
     * Left empty, like the blur override below, so render's own fills are not covered.
     */
    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    protected void renderBlurredBackground(float partialTick) {
    }

    @Override
    public void onClose() {
        // Returns to the altar screen, or to the screen that opened this one.
        minecraft.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
