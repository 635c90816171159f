/*
 * Draws the necromancy menu as a panel of clickable tiles and turns clicks into client selection
 * changes and server packets. init derives the panel geometry from the screen size and rebuilds
 * the tile list, which render and mouseClicked then share. render draws the panel, every tile and
 * at most one tooltip. A left click on a tile opens the command screen, asks the server to open
 * the roster, or stores the chosen mode locally, sends it and closes. The highlighted tile follows
 * NecromancyClientState.
 */
package com.cyrivan.client.ui.undeath;

import com.cyrivan.client.hud.AbilityIconRenderer;
import com.cyrivan.game.undeath.NecromancyMode;
import com.cyrivan.network.CyriVanNetwork;
import com.cyrivan.network.undeath.SelectNecromancyModePacket;
import com.cyrivan.network.undeath.UndeathMinionRosterActionPacket;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public final class NecromancyMenuScreen extends Screen {

    /**
     * Top row of full-height tiles, the only ones that show a faith cost.
     */
    private static final List<NecromancyMode> POWER_MODES = List.of(
            NecromancyMode.GRIP,
            NecromancyMode.MEND,
            NecromancyMode.POSSESS
    );
    /**
     * These modes get shorter 30-pixel tiles below the command and roster tiles and never show a
     * cost.
     */
    private static final List<NecromancyMode> MANAGEMENT_MODES = List.of(
            NecromancyMode.SENSE,
            NecromancyMode.STORE
    );

    private static final int TILE_HEIGHT = 42;
    private static final int TILE_GAP = 8;
    private static final int PANEL_WIDTH = 370;
    private static final int PANEL_HEIGHT = 236;
    private static final int COLUMNS = 3;

    /**
     * render and mouseClicked walk this list in insertion order, so the first tile containing the
     * cursor wins.
     */
    private final List<MenuTile> tiles = new ArrayList<>();

    private int panelWidth;

    private int tileWidth;

    private int panelX;

    private int panelY;

    public NecromancyMenuScreen() {
        super(Component.translatable("cyrivan.necromancy_menu.title"));
    }

    @Override
    protected void init() {
        // Clearing first keeps tiles from doubling when init runs again, for example after a
        // resize.
        tiles.clear();
        // The panel shrinks on narrow screens, leaving 4 pixels per side. With width 400,
        // panelWidth is 370, tileWidth is (370 - 46) / 3 = 108 and panelX is 15.
        panelWidth = Math.min(PANEL_WIDTH, width - 8);
        tileWidth = (panelWidth - 46) / 3;
        panelX = width / 2 - panelWidth / 2;
        // The panel is centred vertically but never placed above y = 3.
        panelY = Math.max(3, height / 2 - PANEL_HEIGHT / 2);

        // Centres three tiles and two gaps, 3 * 108 + 2 * 8 = 340 wide, so gridX = 200 - 170 = 30
        // at width 400. The management rows reuse gridX and span the same 2 * 166 + 8 = 340.
        int gridX = width / 2 - ((tileWidth * 3 + TILE_GAP * 2) / 2);
        addModeTiles(POWER_MODES, gridX, panelY + 79);

        addManagementTiles(gridX, panelY + 145);
    }

    private void addModeTiles(List<NecromancyMode> modes, int x, int y) {
        for (int i = 0; i < modes.size(); i++) {
            NecromancyMode mode = modes.get(i);
            // Tiles fill three columns per row: index 2 lands at x + 2 * (tileWidth + 8), and an
            // index 3 would start a row 50 pixels lower.
            int tileX = x + (i % 3) * (tileWidth + TILE_GAP);
            int tileY = y + (i / 3) * (TILE_HEIGHT + TILE_GAP);
            tiles.add(MenuTile.mode(tileX, tileY, tileWidth, mode));
        }
    }

    private void addManagementTiles(int x, int y) {
        // This local width shadows the screen width. It gives two half-width tiles per row: (370 -
        // 38) / 2 = 166 at full panel size.
        int width = (panelWidth - 38) / 2;
        tiles.add(MenuTile.commands(x, y, width));
        tiles.add(MenuTile.roster(x + width + TILE_GAP, y, width));

        for (int i = 0; i < MANAGEMENT_MODES.size(); i++) {
            NecromancyMode mode = MANAGEMENT_MODES.get(i);
            int tileX = x + i * (width + TILE_GAP);
            // The second management row sits 36 pixels below the first, leaving 6 pixels under the
            // 30-pixel command and roster tiles.
            tiles.add(new MenuTile(tileX, y + 36, width, 30, mode,
                    Component.translatable(mode.translationKey()), false, false));
        }
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        UndeathMenuTheme.drawBackdrop(graphics, width, height);
        UndeathMenuTheme.drawPanel(graphics, panelX, panelY, panelWidth, PANEL_HEIGHT);
        drawCenteredLabel(graphics, this.title, width / 2, panelY + 12, UndeathMenuTheme.BONE);
        drawCenteredLabel(graphics, Component.translatable("cyrivan.necromancy_menu.subtitle"),
                width / 2, panelY + 27, UndeathMenuTheme.MUTED);
        UndeathMenuTheme.drawDivider(graphics, panelX + 17, panelX + panelWidth - 18, panelY + 42);
        drawSelectedHint(graphics);

        drawSectionLabel(graphics, Component.translatable("cyrivan.necromancy_menu.powers"), panelY + 66);
        drawSectionLabel(graphics, Component.translatable("cyrivan.necromancy_menu.management"), panelY + 132);

        for (MenuTile tile : tiles) {
            drawTile(graphics, tile, tile.contains(mouseX, mouseY));
        }

        UndeathMenuTheme.drawDivider(graphics, panelX + 17, panelX + panelWidth - 18, panelY + 217);
        drawCenteredLabel(graphics, Component.translatable("cyrivan.necromancy_menu.cast_hint"),
                width / 2, panelY + 223, UndeathMenuTheme.MUTED);

        for (MenuTile tile : tiles) {
            if (tile.contains(mouseX, mouseY)) {
                // Command and roster tiles use fixed description keys; mode tiles append
                // .description to the mode's own key.
                Component description = Component.translatable(tile.commands()
                        ? "cyrivan.necromancy_menu.commands.description"
                        : tile.roster()
                        ? "cyrivan.necromancy_menu.roster.description" : tile.mode().translationKey() + ".description");
                graphics.renderTooltip(font, description, mouseX, mouseY);
                // Only the first hovered tile gets a tooltip, and it is painted last so it lies
                // over everything else.
                break;
            }
        }
    }

    private void drawSelectedHint(GuiGraphics graphics) {
        Component selected = Component.translatable(NecromancyClientState.selected().translationKey());
        Component label = Component.translatable("cyrivan.necromancy_menu.selected", selected);
        drawCenteredLabel(graphics, label, width / 2, panelY + 49, UndeathMenuTheme.PALE_GREEN);
    }

    private void drawSectionLabel(GuiGraphics graphics, Component label, int y) {
        int labelX = panelX + 16;
        graphics.drawString(font, label, labelX, y, UndeathMenuTheme.BONE, false);
        // The rule starts 7 pixels after the label text, runs to the panel's right inner edge, and
        // sits 4 pixels below the label top.
        graphics.hLine(labelX + font.width(label) + 7, panelX + panelWidth - 17, y + 4, 0xFF4A5956);
    }

    private void drawTile(GuiGraphics graphics, MenuTile tile, boolean hovered) {
        // Only tiles with a mode can be selected. Selection outranks hover for the fill, the
        // border and the icon box.
        boolean selected = tile.mode() != null && tile.mode() == NecromancyClientState.selected();
        int fill = selected ? 0xFF2C3B37 : hovered ? 0xFF29312E : 0xFF1B2425;
        int border = selected ? UndeathMenuTheme.PALE_GREEN
                : hovered ? UndeathMenuTheme.BONE : UndeathMenuTheme.IRON;
        graphics.fill(tile.x(), tile.y(), tile.x() + tile.width(), tile.y() + tile.height(), border);
        graphics.fill(tile.x() + 1, tile.y() + 1, tile.x() + tile.width() - 1, tile.y() + tile.height() - 1, fill);

        // Centres the 24-pixel icon vertically: 9 pixels down on a 42-high tile, 3 on a 30-high
        // one.
        int iconY = tile.y() + (tile.height() - 24) / 2;
        graphics.fill(tile.x() + 5, iconY - 1, tile.x() + 31, iconY + 25,
                selected ? 0xFF567367 : 0xFF313C3B);
        // A tile with no mode that is not the command tile is the roster tile, which gets a drawn
        // glyph instead of a texture.
        if (tile.mode() == null && !tile.commands()) {
            drawRosterGlyph(graphics, tile.x() + 10, iconY + 3);
        } else {
            ResourceLocation icon = ResourceLocation.fromNamespaceAndPath(
                    "cyrivan",
                    "textures/gui/abilities/" + (tile.commands() ? "undead_command" : tile.mode().ability().id()) + ".png"
            );
            AbilityIconRenderer.render(graphics, icon, tile.x() + 6, iconY, 24);
        }

        drawWrappedTitle(graphics, tile.title().getString(), tile.x() + 34,
                tile.y() + 5, tile.width() - 39, selected || hovered ? UndeathMenuTheme.BONE : UndeathMenuTheme.MUTED);
        // The height check limits the cost line to top-row mode tiles. A configured cost of zero
        // or less shows as a dash.
        if (tile.mode() != null && tile.height() == TILE_HEIGHT) {
            String cost = tile.mode().ability().configuredFollowerFaithCost() <= 0
                    ? "-" : String.valueOf(tile.mode().ability().configuredFollowerFaithCost());
            graphics.drawString(font, Component.translatable("cyrivan.necromancy_menu.cost", cost),
                    tile.x() + 34, tile.y() + 30, UndeathMenuTheme.RED, false);
        }
    }

    /**
     * Two BONE blocks with dark insets sit side by side, split by a RED strip. The shape spans 17
     * by 16 pixels starting at (x, y + 2).
     */
    private void drawRosterGlyph(GuiGraphics graphics, int x, int y) {
        graphics.fill(x, y + 2, x + 8, y + 18, UndeathMenuTheme.BONE);
        graphics.fill(x + 9, y + 2, x + 17, y + 18, UndeathMenuTheme.BONE);
        graphics.fill(x + 2, y + 4, x + 7, y + 15, 0xFF303B38);
        graphics.fill(x + 10, y + 4, x + 15, y + 15, 0xFF303B38);
        graphics.fill(x + 8, y + 3, x + 9, y + 18, UndeathMenuTheme.RED);
    }

    private void drawWrappedTitle(GuiGraphics graphics, String text, int x, int y,
                                  int width, int color) {
        // The first word goes alone on line one. Later words join line two until one would make it
        // wider than width; line two is then cut to width and the rest is dropped. For words W1 W2
        // W3 W4 where "W2 W3" fits but "W2 W3 W4" does not, line two is "W2 W3 W4" trimmed, so
        // part of W4 may show.
        String[] words = text.split(" ");
        // A text made only of spaces splits into no words, so the text itself is drawn, after
        // trimming.
        String firstLine = words.length == 0 ? text : words[0];
        String secondLine = "";
        for (int i = 1; i < words.length; i++) {
            String next = secondLine.isEmpty() ? words[i] : secondLine + " " + words[i];
            if (font.width(next) > width) {
                secondLine = font.plainSubstrByWidth(next, width);
                break;
            }
            secondLine = next;
        }
        firstLine = font.plainSubstrByWidth(firstLine, width);
        drawCenteredRawText(graphics, firstLine, x, y, width, color);
        if (!secondLine.isEmpty()) {
            // The second line goes 9 pixels below the first.
            drawCenteredRawText(graphics, secondLine, x, y + 9, width, color);
        }
    }

    private void drawCenteredRawText(GuiGraphics graphics, String text, int x, int y,
                                     int width, int color) {
        // Offsets the text by half the width left over in the box.
        int textX = x + (width - font.width(text)) / 2;
        graphics.drawString(font, text, textX, y, color, false);
    }

    private void drawCenteredLabel(GuiGraphics graphics, Component text, int centerX, int y, int color) {
        int x = centerX - font.width(text) / 2;
        // Labels are drawn with a shadow, unlike the tile text.
        graphics.drawString(font, text, x, y, color, true);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only the left button is handled. Any left click inside a tile is consumed and returns
        // true, while clicks outside every tile go to the base screen.
        if (button == 0) {
            for (MenuTile tile : tiles) {
                if (tile.contains(mouseX, mouseY)) {
                    if (tile.commands()) {
                        // Replaces this screen directly, without calling onClose.
                        minecraft.setScreen(new UndeathCommandMenuScreen());
                    } else if (tile.roster()) {
                        CyriVanNetwork.sendToServer(
                                new UndeathMinionRosterActionPacket("open", null));
                    } else if (tile.mode() != null) {
                        // The client copy changes at once, whatever the server later replies.
                        NecromancyClientState.setSelected(tile.mode());
                        CyriVanNetwork.sendToServer(new SelectNecromancyModePacket(tile.mode().id()));
                        onClose();
                    }
                    return true;
                }
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean isPauseScreen() {
        // Keeps the game running while the menu is open in single player.
        return false;
    }

    /**
     * One clickable rectangle. The roster and commands flags mark the two special tiles, and both
     * of them have a null mode.
     */
    private record MenuTile(
            int x,
            int y,
            int width,
            int height,
            NecromancyMode mode,
            Component title,
            boolean roster,
            boolean commands
    ) {
        private static MenuTile mode(int x, int y, int width, NecromancyMode mode) {
            return new MenuTile(x, y, width, NecromancyMenuScreen.TILE_HEIGHT, mode,
                    Component.translatable(mode.translationKey()), false, false);
        }

        private static MenuTile roster(int x, int y, int width) {
            return new MenuTile(x, y, width, 30, null,
                    Component.translatable("cyrivan.necromancy_menu.roster"), true, false);
        }

        private static MenuTile commands(int x, int y, int width) {
            return new MenuTile(x, y, width, 30, null,
                    Component.translatable("cyrivan.necromancy_menu.commands"), false, true);
        }

        private boolean contains(double mouseX, double mouseY) {
            // Bounds are half-open: a tile at x 30 with width 108 covers 30 up to but not
            // including 138.
            return mouseX >= x && mouseX < x + width
                    && mouseY >= y && mouseY < y + height;
        }
    }
}
