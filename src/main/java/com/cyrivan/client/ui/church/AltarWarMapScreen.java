/*
 * Builds a client-side, pannable and zoomable map of the altar entries carried by an
 * OpenAltarWarMapPacket, with one page per dimension. The constructor sorts the entries by
 * dimension and then altar id, and groups them into entriesByDimension. init adds the player's
 * current dimension to the page list once, then builds the buttons. Every filter or page change
 * goes through rebuildVisible, which recomputes the visible list and makes sure a View exists.
 * Each dimension keeps its own View in the views map, which fit, zoom, centering and panning
 * replace. render draws the grid, territory circles, markers and player arrow inside the clipped
 * plot, then text and a sidebar or tooltip, and the mouse handlers tell a click (select the
 * nearest altar) from a drag (pan).
 */
package com.cyrivan.client.ui.church;

import com.cyrivan.game.alignment.FaithColors;
import com.cyrivan.game.alignment.GodType;
import com.cyrivan.network.OpenAltarWarMapPacket;
import com.cyrivan.network.OpenAltarWarMapPacket.Entry;
import com.cyrivan.registry.GodItems;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.registries.DeferredItem;

/**
 * Client-only war map of the known altars, grouped by dimension.
 */
public final class AltarWarMapScreen extends Screen {

    private static final int BACKGROUND = 0xF10F1115;
    private static final int PLOT_BACKGROUND = 0xFF14171C;
    private static final int GRID = 0xFF222832;
    private static final int GRID_AXIS = 0xFF3C4654;
    // One extra point closes each circle.
    private static final double[] COS = new double[65];
    private static final double[] SIN = new double[65];

    static {
        // Index 64 has angle 2π, the same point as index 0, so drawTerritory can read step + 1 for
        // steps 0 to 63 without wrapping.
        for (int index = 0; index < COS.length; index++) {
            double angle = Math.PI * 2.0D * index / 64.0D;
            COS[index] = Math.cos(angle);
            SIN[index] = Math.sin(angle);
        }
    }

    private final Screen parent;
    private final String observingFaith;
    private final long serverGameTime;
    /**
     * Filled in sorted order, so the keys come out in ascending dimension id and each list is
     * ordered by altar id.
     */
    private final Map<String, List<Entry>> entriesByDimension = new LinkedHashMap<>();
    /**
     * Page order for the < and > buttons. init may insert the player's dimension at index 0 even
     * when it has no entries, so this can hold one more id than entriesByDimension.
     */
    private final List<String> dimensions = new ArrayList<>();
    /**
     * One View per dimension id, created lazily by view() and kept across page switches, so each
     * dimension remembers its own pan and zoom.
     */
    private final Map<String, AltarMapViewport.View> views = new LinkedHashMap<>();
    /**
     * Filled in the constructor with one essence stack for every GodType, so icons.get never
     * misses for a resolved god.
     */
    private final Map<GodType, ItemStack> icons = new EnumMap<>(GodType.class);

    /**
     * Current page's entries that pass the filter; it stays empty until init runs rebuildVisible.
     */
    private List<Entry> visible = List.of();
    private AltarMapViewport.Filter filter = AltarMapViewport.Filter.ALL;
    private int dimensionIndex;
    /**
     * Guards the one-time dimension insertion, because init runs again on every resize and would
     * otherwise reset dimensionIndex to the player's dimension.
     */
    private boolean initialized;
    /**
     * dragging is set by a left press inside the plot. dragged becomes true once the pointer moves
     * more than 3 px from pressX/pressY, and release uses it to choose between selecting and
     * panning.
     */
    private boolean dragging;
    private boolean dragged;
    /**
     * Cleared when the altar leaves the visible set or the page changes, so render never resolves
     * it against another dimension.
     */
    private UUID selectedAltarId;
    private double pressX;
    private double pressY;

    /**
     * Kept so rebuildVisible can toggle their active state, which means rebuildVisible must not
     * run before init assigns them.
     */
    private Button previousDimension;
    private Button nextDimension;
    private Button playerButton;

    /**
     * Opens with no parent, so onClose calls setScreen(null) and closes the map instead of
     * returning to another screen.
     */
    public AltarWarMapScreen(OpenAltarWarMapPacket packet) {
        this(packet, null);
    }

    public AltarWarMapScreen(OpenAltarWarMapPacket packet, Screen parent) {
        super(text("title"));
        this.parent = parent;
        observingFaith = packet.observingFaithId();
        serverGameTime = packet.serverGameTime();
        for (GodType god : GodType.values()) {
            icons.put(god, essence(god));
        }
        // Sorting before grouping sets both the dimension key order and the altar order within
        // each list. For example, "minecraft:overworld" sorts before "minecraft:the_nether".
        packet.entries().stream()
            .sorted(Comparator.comparing(Entry::dimensionId).thenComparing(Entry::altarId))
            .forEach(entry -> entriesByDimension
                .computeIfAbsent(entry.dimensionId(), ignored -> new ArrayList<>())
                .add(entry));
        dimensions.addAll(entriesByDimension.keySet());
    }

    @Override
    protected void init() {
        if (!initialized) {
            // Falls back to the overworld id when no level is loaded.
            String current = minecraft.level == null
                ? "minecraft:overworld"
                : minecraft.level.dimension().location().toString();
            if (!dimensions.contains(current)) {
                // Putting the player's dimension first lets the map open there even with no known
                // altars; render then shows the empty_dimension message.
                dimensions.add(0, current);
            }
            // indexOf finds the current dimension at its sorted slot, or at 0 after the insertion
            // above.
            dimensionIndex = dimensions.indexOf(current);
            initialized = true;
        }
        // init rebuilds every widget on each call, so these fields are reassigned before
        // rebuildVisible reads them.
        previousDimension = addRenderableWidget(Button.builder(Component.literal("<"),
            button -> changeDimension(-1)).bounds(16, 23, 24, 20).build());
        nextDimension = addRenderableWidget(Button.builder(Component.literal(">"),
            button -> changeDimension(1)).bounds(width - 40, 23, 24, 20).build());
        addRenderableWidget(Button.builder(Component.literal("-"), button -> zoom(0.8D))
            .bounds(16, 48, 24, 20)
            .tooltip(Tooltip.create(text("zoom_out")))
            .build());
        addRenderableWidget(Button.builder(Component.literal("+"), button -> zoom(1.25D))
            .bounds(44, 48, 24, 20)
            .tooltip(Tooltip.create(text("zoom_in")))
            .build());
        addRenderableWidget(Button.builder(text("fit"), button -> fit())
            .bounds(72, 48, 44, 20)
            .build());
        playerButton = addRenderableWidget(Button.builder(text("you"), button -> centerOnPlayer())
            .bounds(120, 48, 44, 20)
            .build());
        // Cycles the filter, relabels this button and rebuilds visible. The page's existing View
        // is kept, so the map does not refit to the new subset.
        addRenderableWidget(Button.builder(filterLabel(), button -> {
            filter = filter.next();
            button.setMessage(filterLabel());
            rebuildVisible();
        }).bounds(168, 48, Math.min(132, Math.max(80, width - 216)), 20).build());
        // Does nothing when pressed; it is there to show the key tooltip.
        addRenderableWidget(Button.builder(Component.literal("?"), button -> { })
            .bounds(width - 40, 48, 24, 20)
            .tooltip(Tooltip.create(text("key")))
            .build());
        if (parent != null) {
            addRenderableWidget(Button.builder(Component.translatable("gui.back"),
                button -> onClose()).bounds(16, height - 26, 72, 20).build());
        }
        // Done closes the screen outright and skips the parent. Back, added only when a parent
        // exists, returns to it through onClose.
        addRenderableWidget(Button.builder(Component.translatable("gui.done"),
            button -> minecraft.setScreen(null)).bounds(width - 88, height - 26, 72, 20).build());
        rebuildVisible();
    }

    /**
     * Plot area below the toolbars. The third value shrinks by 164 when the sidebar is shown, and
     * the fourth is never below 120.
     */
    private AltarMapViewport.Plot plot() {
        return new AltarMapViewport.Plot(16, 76,
            width - 16 - (hasSidebar() ? 164 : 0),
            Math.max(120, height - 62));
    }

    private boolean hasSidebar() {
        // Below 560×280 the details go to a hover tooltip instead of a sidebar.
        return width >= 560 && height >= 280;
    }

    private String dimension() {
        return dimensions.get(dimensionIndex);
    }

    /**
     * Fits a View for the current page to whatever is visible at the moment of first use. Later
     * filter changes do not refit, because the entry already exists.
     */
    private AltarMapViewport.View view() {
        return views.computeIfAbsent(dimension(), ignored ->
            AltarMapViewport.fit(visible, plot(), playerX(), playerZ()));
    }

    /**
     * Returns 0 when the player is not on the shown page, so fitting and centering use the world
     * origin instead.
     */
    private double playerX() {
        return playerHere() ? minecraft.player.getX() : 0.0D;
    }

    private double playerZ() {
        return playerHere() ? minecraft.player.getZ() : 0.0D;
    }

    /**
     * True only when the player and level exist and the level's dimension id equals the shown
     * page. The isEmpty check keeps dimension() from indexing an empty list.
     */
    private boolean playerHere() {
        return minecraft != null && minecraft.player != null && minecraft.level != null
            && !dimensions.isEmpty()
            && minecraft.level.dimension().location().toString().equals(dimension());
    }

    /**
     * Drops the selection if the filter hid it. It also refreshes the button states and creates
     * the page's View if it is missing.
     */
    private void rebuildVisible() {
        visible = entriesByDimension.getOrDefault(dimension(), List.of()).stream()
            .filter(entry -> filter.includes(entry, observingFaith))
            .toList();
        if (selectedAltarId != null && visible.stream().noneMatch(entry ->
            selectedAltarId.equals(entry.altarId()))) {
            selectedAltarId = null;
        }
        // With a single page, cycling would land on the same index, so both arrows are disabled.
        previousDimension.active = nextDimension.active = dimensions.size() > 1;
        playerButton.active = playerHere();
        // Called only to create this page's View when it has none yet.
        view();
    }

    private void fit() {
        views.put(dimension(), AltarMapViewport.fit(visible, plot(), playerX(), playerZ()));
    }

    private void centerOnPlayer() {
        if (playerHere()) {
            views.put(dimension(), view().center(playerX(), playerZ()));
        }
    }

    /**
     * Zooms around the plot centre. The button factors 0.8 and 1.25 cancel out, since 0.8 × 1.25 =
     * 1.
     */
    private void zoom(double factor) {
        AltarMapViewport.Plot plot = plot();
        views.put(dimension(), view().zoom(factor, plot.centerX(), plot.centerY(), plot));
    }

    private void changeDimension(int direction) {
        // floorMod keeps the index in range when stepping back from 0; for example, index 0 with 3
        // pages and direction -1 gives 2.
        dimensionIndex = Math.floorMod(dimensionIndex + direction, dimensions.size());
        // The selection and any drag in progress belong to the old page, so both are dropped
        // before rebuilding.
        selectedAltarId = null;
        dragging = false;
        rebuildVisible();
    }

    private Component filterLabel() {
        return Component.translatable("cyrivan.altar_map.filter",
            text("filter." + filter.name().toLowerCase(Locale.ROOT)));
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The backdrop is filled in render().
    }

    @Override
    protected void renderBlurredBackground(float partialTick) {
        // No blur behind the map.
    }

    @Override
    public void renderTransparentBackground(GuiGraphics graphics) {
        // No transparent overlay.
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Covers the whole screen, since the background overrides above draw nothing.
        graphics.fill(0, 0, width, height, BACKGROUND);
        graphics.drawCenteredString(font, title, width / 2, 7, 0xFFF1F1F3);
        // The observer's icon appears only when observingFaith resolves to a GodType.
        GodType.byId(observingFaith).ifPresent(god ->
            graphics.renderItem(icons.get(god), 16, 3));
        graphics.drawCenteredString(font,
            ellipsize(displayDimension(dimension()), Math.max(50, width - 104)),
            width / 2, 29, 0xFFBFC5CE);

        AltarMapViewport.Plot plot = plot();
        AltarMapViewport.View view = view();
        graphics.fill(plot.left(), plot.top(), plot.right(), plot.bottom(), PLOT_BACKGROUND);
        // Clips the grid, circles, markers and empty-page message to the plot until
        // disableScissor.
        graphics.enableScissor(plot.left(), plot.top(), plot.right(), plot.bottom());

        // No hover while dragging, so panning does not flicker the sidebar or tooltip.
        Entry hovered = dragging ? null : AltarMapViewport.nearest(visible, view, plot, mouseX, mouseY);
        // Resolved against visible, so a selected id that is not on this page gives null.
        Entry selected = visible.stream()
            .filter(entry -> entry.altarId().equals(selectedAltarId))
            .findFirst()
            .orElse(null);
        // A one-element array lets the lambda below update the counter, because locals captured by
        // a lambda must be effectively final.
        int[] drawnBorders = {0};
        // Caps drawn circles at 128, keeping one slot for the selected altar, which is drawn
        // separately and always allowed.
        int maxBorders = 128 - (selected == null ? 0 : 1);
        graphics.drawManaged(() -> {
            grid(graphics, plot, view);
            for (Entry entry : visible) {
                // drawTerritory also returns true for circles it was not allowed to draw, so the
                // count keeps rising past the cap. With 130 eligible circles and no selection, 128
                // are drawn, the count reaches 130, and the dense notice shows.
                if (entry == selected || !drawTerritory(graphics, entry, view, plot,
                    drawnBorders[0] < maxBorders)) {
                    continue;
                }
                drawnBorders[0]++;
            }
            // Drawn after the other circles so the highlighted border lies on top.
            if (selected != null) {
                drawTerritory(graphics, selected, view, plot, true);
            }
            // Markers go above all territory borders; the selected one last.
            for (Entry entry : visible) {
                if (entry != selected) {
                    drawMarker(graphics, entry, view, plot, entry == hovered);
                }
            }
            if (selected != null) {
                drawMarker(graphics, selected, view, plot, true);
            }
            player(graphics, plot, view);
        });

        if (visible.isEmpty()) {
            // Tells a page with no known altars apart from one where the filter hid them all.
            Component message = text(entriesByDimension.getOrDefault(dimension(), List.of()).isEmpty()
                ? "empty_dimension" : "empty_filter");
            var lines = font.split(message, Math.max(30, plot.width() - 36));
            // Lines are 10 px apart, so the block is shifted up by half its height; two lines
            // start 10 px above the centre.
            int y = (int) plot.centerY() - lines.size() * 5;
            for (FormattedCharSequence line : lines) {
                graphics.drawCenteredString(font, line, (int) plot.centerX(), y, 0xFFAFB6C0);
                y += 10;
            }
        }
        // Clipping ends before the border, north label and scale bar, which sit on the plot edges.
        graphics.disableScissor();
        border(graphics, plot.left(), plot.top(), plot.right(), plot.bottom(), 0xFF454D5A);
        graphics.drawString(font, "N", plot.right() - 14, plot.top() + 6, 0xFFC7CED8, false);
        scaleBar(graphics, plot, view);

        // Shows the visible count against every known altar on this page.
        int known = entriesByDimension.getOrDefault(dimension(), List.of()).size();
        graphics.drawString(font, ellipsize(Component.translatable(
            "cyrivan.altar_map.count", visible.size(), known), width - 32),
            16, plot.bottom() + 6, 0xFFBAC1CB, false);
        Component status = selected == null ? text("controls") : Component.translatable(
            "cyrivan.altar_map.selected", faith(selected), selected.pos().getX(), selected.pos().getZ());
        graphics.drawString(font, ellipsize(status, width - 32), 16,
            plot.bottom() + 18, 0xFF8D98A7, false);
        if (drawnBorders[0] > maxBorders) {
            graphics.drawString(font, ellipsize(text("dense"), plot.width() - 20),
                plot.left() + 6, plot.top() + 6, 0xFFB6A785, false);
        }

        // The sidebar shows the selected altar, or the hovered one when nothing is selected.
        if (hasSidebar()) {
            details(graphics, selected == null ? hovered : selected,
                plot.right() + 12, plot.top(), 148, plot.height());
        }
        // Widgets are drawn after the map so the buttons sit on top, and the tooltip comes after
        // them so it covers the buttons.
        super.render(graphics, mouseX, mouseY, partialTick);
        if (hovered != null && !hasSidebar()) {
            List<FormattedCharSequence> lines = new ArrayList<>();
            for (Component line : info(hovered)) {
                // Tooltip wrap width is clamped to 60–220 px.
                lines.addAll(font.split(line, Math.max(60, Math.min(220, width - 24))));
            }
            graphics.renderTooltip(font, lines, mouseX, mouseY);
        }
    }

    private void grid(GuiGraphics graphics, AltarMapViewport.Plot plot, AltarMapViewport.View view) {
        // Lines fall on multiples of the step, starting at ceil(left / step) × step; with step 100
        // and left -250 the first line is at -200.
        double step = AltarMapViewport.gridStep(view.scale());
        double left = view.worldX(plot.left(), plot);
        double right = view.worldX(plot.right(), plot);
        double top = view.worldZ(plot.top(), plot);
        double bottom = view.worldZ(plot.bottom(), plot);
        int limit = 0;
        // At most 64 lines per axis, whatever the step. The line at world 0 uses the axis colour.
        for (double x = Math.ceil(left / step) * step; x <= right && limit++ < 64; x += step) {
            int sx = (int) Math.round(view.x(x, plot));
            graphics.fill(sx, plot.top(), sx + 1, plot.bottom(),
                x == 0.0D ? GRID_AXIS : GRID);
        }
        limit = 0;
        for (double z = Math.ceil(top / step) * step; z <= bottom && limit++ < 64; z += step) {
            int sy = (int) Math.round(view.y(z, plot));
            graphics.fill(plot.left(), sy, plot.right(), sy + 1,
                z == 0.0D ? GRID_AXIS : GRID);
        }
    }

    /**
     * Returns false for destroyed altars, circles under 4 px in radius, and circles outside the
     * plot. True means the circle counts toward the cap, but it is drawn only when allowed.
     */
    private boolean drawTerritory(
        GuiGraphics graphics,
        Entry entry,
        AltarMapViewport.View view,
        AltarMapViewport.Plot plot,
        boolean allowed
    ) {
        if (!entry.active()) {
            return false;
        }
        double cx = view.x(entry.pos().getX(), plot);
        double cy = view.y(entry.pos().getZ(), plot);
        double radius = view.radius(entry.radius());
        if (radius < 4.0D || !AltarMapViewport.circleVisible(cx, cy, radius, plot)) {
            return false;
        }
        if (!allowed) {
            return true;
        }
        int color = color(entry);
        // The selected altar's ring is more opaque and 2 px thick; the others are faint and 1 px.
        int alpha = entry.altarId().equals(selectedAltarId) ? 0xD0 : 0x65;
        color = alpha(color, alpha);
        // 64 chords around the circle, taken from the precomputed tables.
        for (int step = 0; step < 64; step++) {
            line(graphics, cx + COS[step] * radius, cy + SIN[step] * radius,
                cx + COS[step + 1] * radius, cy + SIN[step + 1] * radius,
                color, entry.altarId().equals(selectedAltarId) ? 2 : 1);
        }
        return true;
    }

    private void drawMarker(
        GuiGraphics graphics,
        Entry entry,
        AltarMapViewport.View view,
        AltarMapViewport.Plot plot,
        boolean hovered
    ) {
        double worldX = view.x(entry.pos().getX(), plot);
        double worldY = view.y(entry.pos().getZ(), plot);
        // An 8 px margin keeps markers that straddle the plot edge, and the scissor clips them.
        if (worldX < plot.left() - 8 || worldX > plot.right() + 8
            || worldY < plot.top() - 8 || worldY > plot.bottom() + 8) {
            return;
        }
        int x = (int) Math.round(worldX);
        int y = (int) Math.round(worldY);
        int color = color(entry);
        // Destroyed altars are drawn as a small X, in the faded colour from color().
        if (!entry.active()) {
            line(graphics, x - 3, y - 3, x + 3, y + 3, color, 1);
            line(graphics, x + 3, y - 3, x - 3, y + 3, color, 1);
        } else {
            // A 9×9 dark square behind a 5×5 faith-coloured square, since fill's right and bottom
            // edges are exclusive.
            graphics.fill(x - 4, y - 4, x + 5, y + 5, 0xFF07090C);
            graphics.fill(x - 2, y - 2, x + 3, y + 3, color);
            // A light outline marks altars held by the observing faith.
            if (entry.controllingFaithId().equals(observingFaith)) {
                border(graphics, x - 4, y - 4, x + 5, y + 5, 0xFFE7EBF0);
            }
            // Contested altars get two short bars at the upper right.
            if (entry.contested()) {
                graphics.fill(x + 3, y - 7, x + 5, y - 3, 0xFFFF805A);
                graphics.fill(x + 3, y - 2, x + 5, y, 0xFFFF805A);
            }
        }
        if (hovered) {
            border(graphics, x - 7, y - 7, x + 8, y + 8, 0xFFFFFFFF);
        }
    }

    private void player(GuiGraphics graphics, AltarMapViewport.Plot plot,
                        AltarMapViewport.View view) {
        if (!playerHere()) {
            return;
        }
        double x = view.x(playerX(), plot);
        double y = view.y(playerZ(), plot);
        // Skipped when the player lies outside the plot; markers instead allow an 8 px margin.
        if (!plot.contains(x, y)) {
            return;
        }
        int sx = (int) Math.round(x);
        int sy = (int) Math.round(y);
        graphics.fill(sx - 2, sy - 2, sx + 3, sy + 3, 0xFF0A0C10);
        graphics.fill(sx - 1, sy - 1, sx + 2, sy + 2, 0xFFFFFFFF);

        // Facing stroke of 8 px: yaw 0 gives an offset of (0, +8) and yaw 90 gives (-8, 0).
        double angle = Math.toRadians(minecraft.player.getYRot());
        line(graphics, x, y, x - Math.sin(angle) * 8.0D, y + Math.cos(angle) * 8.0D,
            0xFFFFFFFF, 1);
    }

    private void scaleBar(GuiGraphics graphics, AltarMapViewport.Plot plot,
                          AltarMapViewport.View view) {
        // Starts from the grid step and halves it until the bar fits within min(96, 35% of the
        // plot width). At step 100 and scale 2: 200 px, then 100 px, then 25 blocks at 50 px.
        double blocks = AltarMapViewport.gridStep(view.scale());
        while (blocks * view.scale() > Math.min(96.0D, plot.width() * 0.35D)) {
            blocks /= 2.0D;
        }
        // The bar is drawn at least 12 px wide.
        int width = (int) Math.max(12L, Math.round(blocks * view.scale()));
        int left = plot.left() + 8;
        int y = plot.bottom() - 9;
        graphics.fill(left - 3, y - 13, left + width + 7, y + 5, 0xBB14171C);
        line(graphics, left, y, left + width, y, 0xFFBBC4D1, 1);
        graphics.fill(left, y - 2, left + 1, y + 3, 0xFFBBC4D1);
        graphics.fill(left + width, y - 2, left + width + 1, y + 3, 0xFFBBC4D1);
        graphics.drawString(font, Component.translatable(
            "cyrivan.altar_map.scale", format(blocks)), left, y - 11, 0xFFBBC4D1, false);
    }

    /**
     * Faith always comes first, because details colours the first line by faith.
     */
    private List<Component> info(Entry entry) {
        List<Component> lines = new ArrayList<>();
        lines.add(faith(entry));
        lines.add(Component.translatable("cyrivan.altar_map.position",
            entry.pos().getX(), entry.pos().getY(), entry.pos().getZ()));
        lines.add(Component.translatable("cyrivan.altar_map.level_radius",
            entry.level(), entry.radius()));
        lines.add(text(entry.active() ? "active" : "destroyed"));
        if (entry.active()) {
            lines.add(Component.translatable("cyrivan.altar_map.faith",
                text("faith_band." + entry.faithBand())));
            if (entry.contested()) {
                lines.add(text("contested"));
            }
        }
        // Tick difference divided by 1200, clamped at zero. For example, 90000 ticks is 75
        // minutes, which is shown as 1 hour because the division is integer.
        long minutes = Math.max(0L, serverGameTime - entry.lastObservedGameTime()) / 1200L;
        Component when = minutes == 0L ? text("recent") : Component.translatable(
            minutes < 60L ? "cyrivan.altar_map.minutes" : "cyrivan.altar_map.hours",
            minutes < 60L ? minutes : minutes / 60L);
        lines.add(Component.translatable("cyrivan.altar_map.last_seen", when));
        return lines;
    }

    /**
     * Sidebar panel: a divider, then a hint when there is no entry, or the icon and info lines.
     */
    private void details(GuiGraphics graphics, Entry entry, int left, int top, int width, int height) {
        graphics.fill(left - 5, top, left - 4, top + height, 0xFF3C4450);
        if (entry == null) {
            drawWrapped(graphics, text("select"), left, top + 8, width, 0xFFA3AEBE, top + height);
            return;
        }
        int y = top;
        // The icon shows only for a resolvable faith and pushes the text down 22 px.
        GodType god = GodType.byId(entry.controllingFaithId()).orElse(null);
        if (god != null) {
            graphics.renderItem(icons.get(god), left, y);
            y += 22;
        }
        int bottom = top + height - 2;
        int line = 0;
        for (Component info : info(entry)) {
            // Stops once fewer than 10 px remain above bottom, so long info never spills out of
            // the panel.
            y = drawWrapped(graphics, info, left, y, width,
                line++ == 0 ? color(entry) : 0xFFBFC7D2, bottom) + 5;
            if (y > bottom - 10) {
                return;
            }
        }
    }

    /**
     * Returns the y after the last drawn line and stops early rather than draw below bottom - 9.
     */
    private int drawWrapped(GuiGraphics graphics, Component component, int left, int y,
                            int width, int color, int bottom) {
        for (FormattedCharSequence line : font.split(component, width)) {
            if (y > bottom - 9) {
                return y;
            }
            graphics.drawString(font, line, left, y, color, false);
            y += 10;
        }
        return y;
    }

    /**
     * When the text is too wide, it is cut to the width minus the width of "...", then "..." is
     * appended. The cut width is at least 1.
     */
    private String ellipsize(Component component, int width) {
        String value = component.getString();
        if (font.width(value) <= width) {
            return value;
        }
        int ellipsis = font.width("...");
        return font.plainSubstrByWidth(value, Math.max(1, width - ellipsis)) + "...";
    }

    /**
     * Falls back to the unclaimed label when controllingFaithId is not a GodType id.
     */
    private static Component faith(Entry entry) {
        return GodType.byId(entry.controllingFaithId())
            .map(GodType::displayName)
            .orElse(text("unclaimed"));
    }

    private static int color(Entry entry) {
        int faith = GodType.byId(entry.controllingFaithId())
            .map(FaithColors::argb)
            .orElse(0xFFACB6C3);
        // Destroyed altars keep their faith colour at alpha 0x88.
        return entry.active() ? faith : alpha(faith, 0x88);
    }

    /**
     * Replaces the top byte: alpha(0xFF123456, 0x65) gives 0x65123456.
     */
    private static int alpha(int rgb, int alpha) {
        return (alpha << 24) | (rgb & 0x00FFFFFF);
    }

    /**
     * The switch expression has no default, so adding a GodType constant stops this from compiling
     * until a case is added.
     */
    private static ItemStack essence(GodType god) {
        DeferredItem<? extends Item> item = switch (god) {
            case LIFE -> GodItems.LIFE_ESSENCE;
            case UNDEATH -> GodItems.UNDEATH_ESSENCE;
            case PLANT -> GodItems.PLANT_ESSENCE;
            case WATER -> GodItems.WATER_ESSENCE;
            case WIND -> GodItems.WIND_ESSENCE;
            case FIRE -> GodItems.FIRE_ESSENCE;
            case END -> GodItems.END_ESSENCE;
            case FUNGAL -> GodItems.FUNGAL_ESSENCE;
        };
        return new ItemStack(item.get());
    }

    /**
     * Steps of 1 or more are rounded (12.5 becomes "13"); smaller steps keep one decimal (0.5
     * becomes "0.5").
     */
    private static String format(double value) {
        return value >= 1.0D ? Long.toString(Math.round(value))
            : String.format(Locale.ROOT, "%.1f", value);
    }

    private static Component text(String key) {
        return Component.translatable("cyrivan.altar_map." + key);
    }

    /**
     * Only the three vanilla ids get translated names; every other id is shown as is.
     */
    private static Component displayDimension(String id) {
        if (id.startsWith("minecraft:")) {
            if (id.equals("minecraft:overworld")) {
                return text("overworld");
            }
            if (id.equals("minecraft:the_nether")) {
                return Component.translatable("cyrivan.altar_map.nether");
            }
            if (id.equals("minecraft:the_end")) {
                return Component.translatable("cyrivan.altar_map.end");
            }
        }
        return Component.literal(id);
    }

    /**
     * A 1 px frame drawn inside the rectangle's edges.
     */
    private static void border(GuiGraphics graphics, int left, int top, int right,
                               int bottom, int color) {
        graphics.fill(left, top, right, top + 1, color);
        graphics.fill(left, bottom - 1, right, bottom, color);
        graphics.fill(left, top, left + 1, bottom, color);
        graphics.fill(right - 1, top, right, bottom, color);
    }

    /**
     * Draws a quad offset by half the thickness along the normal. From (0,0) to (10,0) with
     * thickness 2, nx is 0 and ny is 1, so the quad spans y -1 to 1. Zero-length segments return
     * early to avoid dividing by zero.
     */
    private static void line(GuiGraphics graphics, double x1, double y1, double x2, double y2,
                             int color, int thickness) {
        double dx = x2 - x1;
        double dy = y2 - y1;
        double length = Math.hypot(dx, dy);
        if (length < 0.00000001D) {
            return;
        }
        double nx = (-dy / length) * thickness * 0.5D;
        double ny = (dx / length) * thickness * 0.5D;
        // Uses the current pose matrix, so the vertices follow the same transform as the fills.
        var matrix = graphics.pose().last().pose();
        VertexConsumer builder = graphics.bufferSource().getBuffer(RenderType.gui());
        builder.addVertex(matrix, (float) (x2 + nx), (float) (y2 + ny), 0.0F).setColor(color);
        builder.addVertex(matrix, (float) (x2 - nx), (float) (y2 - ny), 0.0F).setColor(color);
        builder.addVertex(matrix, (float) (x1 - nx), (float) (y1 - ny), 0.0F).setColor(color);
        builder.addVertex(matrix, (float) (x1 + nx), (float) (y1 + ny), 0.0F).setColor(color);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double directionX, double directionY) {
        AltarMapViewport.Plot plot = plot();
        if (plot.contains(mouseX, mouseY)) {
            // Zooms around the cursor. Scroll is clamped to ±4, so one event scales by 1.25^-4 ≈
            // 0.41 up to 1.25^4 ≈ 2.44.
            views.put(dimension(), view().zoom(Math.pow(1.25D, Math.clamp(directionY, -4.0D, 4.0D)),
                mouseX, mouseY, plot));
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, directionX, directionY);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Widgets get the click first, so pressing a button over the plot never starts a drag.
        if (super.mouseClicked(mouseX, mouseY, button)) {
            return true;
        }
        if (button == 0 && plot().contains(mouseX, mouseY)) {
            dragging = true;
            dragged = false;
            pressX = mouseX;
            pressY = mouseY;
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        if (button == 0 && dragging) {
            // Once the pointer has moved past 3 px, dragged stays true until the next press, so
            // moving back near the start still pans.
            if (Math.hypot(mouseX - pressX, mouseY - pressY) > 3.0D) {
                dragged = true;
            }
            if (dragged) {
                views.put(dimension(), view().pan(deltaX, deltaY));
            }
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, deltaX, deltaY);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // A release without a drag selects the nearest visible altar, or clears the selection when
        // none is hit.
        if (button == 0 && dragging) {
            dragging = false;
            if (!dragged) {
                Entry hit = AltarMapViewport.nearest(visible, view(), plot(), mouseX, mouseY);
                selectedAltarId = hit == null ? null : hit.altarId();
            }
            return true;
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public void onClose() {
        // Returns to the parent, or closes the screen when there is none.
        minecraft.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while the map is open.
        return false;
    }
}
