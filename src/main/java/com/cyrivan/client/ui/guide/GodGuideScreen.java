/*
 * Shows the guide book for the player's current god and role as a two-page screen, with a
 * scrollable chapter list on the left and the selected chapter on the right. Each tick it reads
 * the HUD state, and it rebuilds the entry list only when the god or role has changed. Chapter
 * list rows and reading-page lines are wrapped text cached by width and reused by rendering and by
 * mouse and keyboard hit tests. Illustrated chapters show a stack of picture rows followed by a
 * toggle bar that reveals the prose. The screen keeps two scroll offsets and tracks one scrollbar
 * drag at a time.
 */
package com.cyrivan.client.ui.guide;

import com.cyrivan.client.hud.GodHudRenderer;
import com.cyrivan.client.ui.CyriVanHudState;
import com.cyrivan.data.DivineRole;
import com.cyrivan.data.CyriVanSavedData;
import com.cyrivan.game.ability.GodAbility;
import com.cyrivan.game.alignment.FaithColors;
import com.cyrivan.game.alignment.GodType;
import com.cyrivan.game.guide.GodGuideBookLogic;
import com.cyrivan.game.guide.GuideVisualPage;
import com.cyrivan.network.PlayerHudStatePacket;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;

public final class GodGuideScreen extends Screen {
    /**
     * Vertical pixel step between wrapped text lines, used for every text block and for the height
     * sums in the row caches.
     */
    private static final int LINE_HEIGHT = 12;
    /**
     * Extra space inserted above the first ability entry in the chapter list; the "abilities"
     * subheading is drawn inside this gap.
     */
    private static final int ABILITY_GROUP_GAP = 21;

    /**
     * Empty when the player has no known god, which makes most input handlers do nothing and the
     * page show the no-faith text.
     */
    private List<GodGuideBookLogic.GuideEntry> entries = List.of();
    private List<NavigationRow> navigationRows = List.of();
    /**
     * Text width the navigation rows were last wrapped for; -1 forces ensureNavigationRows to
     * rebuild on its next call.
     */
    private int cachedNavigationWidth = -1;
    private int navigationHeight;
    /**
     * Reading cache key, compared by reference together with cachedReadingWidth; setting it to
     * null forces readingLines to rewrap.
     */
    private GodGuideBookLogic.GuideEntry cachedReadingEntry;
    private int cachedReadingWidth = -1;
    private List<FormattedCharSequence> cachedReadingLines = List.of();
    /**
     * Picture rows for the selected entry, rebuilt with cachedReadingLines and laid out from y = 0
     * at the top of the content area.
     */
    private List<VisualRow> visualRows = List.of();
    private int visualHeight;
    /**
     * Offset of the details toggle bar below the last picture row, relative to the content top; it
     * stays -1 until readingLines has run.
     */
    private int detailsTop = -1;
    /**
     * When visual rows exist, the prose is drawn and counted in the content height only while this
     * is true.
     */
    private boolean detailsExpanded;
    private GodType godType;
    private DivineRole role;
    private int selectedIndex;
    private int navigationScroll;
    private int readingScroll;
    private Button previousChapter;
    private Button nextChapter;
    private boolean draggingNavigation;
    private boolean draggingReading;
    /**
     * Distance from the top of the scrollbar thumb to the grab point, which keeps the thumb from
     * jumping under the cursor while it is dragged.
     */
    private double dragOffset;

    public GodGuideScreen() {
        super(Component.translatable("cyrivan.guide.contents"));
        // Runs before init, so the chapter buttons are still null here, and updateChapterButtons
        // skips them.
        refreshContents();
    }

    @Override
    protected void init() {
        // A resize calls init again, so any drag in progress is dropped and the navigation rows
        // are rewrapped for the new size.
        draggingNavigation = false;
        draggingReading = false;
        cachedNavigationWidth = -1;
        Layout layout = layout();
        // Close button near the top-right corner of the book.
        addRenderableWidget(new GuideBookTheme.BookButton(
                layout.right() - 58,
                layout.top() + 13,
                43,
                18,
                Component.translatable("gui.done"),
                button -> onClose()));
        // The previous and next buttons sit on the footer line at the two edges of the reading
        // page, and the chapter counter is centred between them.
        int footerY = layout.bottom() - 20;
        previousChapter = addRenderableWidget(new GuideBookTheme.BookButton(
                layout.readLeft(),
                footerY,
                17,
                13,
                Component.literal("<"),
                button -> selectEntry(selectedIndex - 1)));
        previousChapter.setTooltip(Tooltip.create(Component.translatable("cyrivan.guide.previous_chapter")));
        nextChapter = addRenderableWidget(new GuideBookTheme.BookButton(
                layout.readRight() - 17,
                footerY,
                17,
                13,
                Component.literal(">"),
                button -> selectEntry(selectedIndex + 1)));
        nextChapter.setTooltip(Tooltip.create(Component.translatable("cyrivan.guide.next_chapter")));
        // Buttons are new at this point, so their enabled state and tooltips must be set for the
        // current selection.
        updateChapterButtons();
    }

    @Override
    public void tick() {
        // Polling each tick lets the guide follow a change of god or role while the screen stays
        // open.
        refreshContents();
    }

    private void refreshContents() {
        PlayerHudStatePacket state = CyriVanHudState.current();
        // With no alignment, or a god id that cannot be resolved, godType becomes null and the
        // entry list is left empty.
        GodType currentGod = state.aligned() ? GodType.byId(state.godId()).orElse(null) : null;
        DivineRole currentRole = state.follower() ? DivineRole.FOLLOWER : DivineRole.GOD;
        // Returning early keeps the selection, scroll positions and caches across ticks while
        // nothing has changed.
        if (currentGod == godType && currentRole == role) {
            return;
        }
        godType = currentGod;
        role = currentRole;
        // A new alignment gives a new entry list, so every index, scroll value and cache below is
        // reset so none points into the old list.
        entries = currentGod == null
                ? List.of()
                : GodGuideBookLogic.guideEntries(new CyriVanSavedData.DivineAlignment(currentGod, currentRole));
        selectedIndex = 0;
        navigationScroll = 0;
        readingScroll = 0;
        detailsExpanded = false;
        draggingNavigation = false;
        draggingReading = false;
        cachedNavigationWidth = -1;
        cachedReadingEntry = null;
        updateChapterButtons();
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        Layout layout = layout();
        // Uses the faith colour of the current god, or a fixed fallback accent when there is none.
        int accent = godType == null ? 0xFFCBA85D : FaithColors.argb(godType);
        // Dims the whole screen, taking the place of the empty renderBackground override.
        graphics.fill(0, 0, width, height, 0xA6101413);
        GuideBookTheme.drawBook(
                graphics,
                layout.left(),
                layout.top(),
                layout.width(),
                layout.height(),
                layout.divider(),
                accent,
                selectedIndex,
                entries.size());
        // Blending is switched on only for the cover icon blit and switched off again right after.
        RenderSystem.enableBlend();
        graphics.blit(
                GuideBookTheme.COVER,
                layout.left() + 15,
                layout.top() + 9,
                26,
                26,
                0.0F,
                0.0F,
                16,
                16,
                16,
                16);
        RenderSystem.disableBlend();

        // The title is cut to the book width minus 108 pixels, leaving room for the icon on the
        // left and the close button on the right.
        Component bookTitle = godType == null
                ? this.title
                : Component.translatable("cyrivan.guide.title", godType.displayName());
        graphics.drawString(
                font,
                font.plainSubstrByWidth(bookTitle.getString(), Math.max(1, layout.width() - 108)),
                layout.left() + 46,
                layout.top() + 12,
                0xFFF0D899,
                false);
        if (godType != null) {
            graphics.drawString(
                    font,
                    Component.translatable(
                            role == DivineRole.GOD ? "cyrivan.role.god" : "cyrivan.role.follower",
                            godType.displayName()),
                    layout.left() + 46,
                    layout.top() + 24,
                    0xFFBBBDA0,
                    false);
        }

        graphics.drawString(
                font,
                Component.translatable("cyrivan.guide.contents"),
                layout.navLeft(),
                layout.pageTop(),
                0xFF74634B,
                false);
        GuideBookTheme.rule(graphics, layout.navLeft(), layout.navRight(), layout.pageTop() + 12);
        renderNavigation(graphics, layout, mouseX, mouseY, accent);
        renderArticle(graphics, layout);

        // The counter is shown one-based, so the first of 12 entries reads as 1 of 12, and it is
        // cut to the page width minus 40.
        if (!entries.isEmpty()) {
            Component counter = Component.translatable(
                    "cyrivan.guide.chapter_counter",
                    selectedIndex + 1,
                    entries.size());
            int maxWidth = layout.readRight() - layout.readLeft() - 40;
            String fittedCounter = font.plainSubstrByWidth(counter.getString(), Math.max(1, maxWidth));
            graphics.drawString(
                    font,
                    fittedCounter,
                    (layout.readLeft() + layout.readRight() - font.width(fittedCounter)) / 2,
                    layout.bottom() - 17,
                    0xFF30291F,
                    false);
        }
        // Widgets are drawn after the pages so the buttons appear on top of them.
        super.render(graphics, mouseX, mouseY, partialTick);
        // The same counter is shown as a tooltip while the cursor is within 4 pixels of the spine
        // and inside the page area.
        if (!entries.isEmpty()
                && mouseX >= layout.divider() - 4
                && mouseX <= layout.divider() + 4
                && mouseY >= layout.top() + 45
                && mouseY < layout.bottom() - 27) {
            graphics.renderTooltip(
                    font,
                    Component.translatable(
                            "cyrivan.guide.chapter_counter",
                            selectedIndex + 1,
                            entries.size()),
                    mouseX,
                    mouseY);
        }
    }

    private void renderNavigation(GuiGraphics graphics, Layout layout, int mouseX, int mouseY, int accent) {
        ensureNavigationRows(layout);
        // Clamping here keeps the offset valid after a resize or a rebuild has shortened the list;
        // a list shorter than the viewport gives a maximum of 0.
        navigationScroll = Mth.clamp(
                navigationScroll,
                0,
                Math.max(0, navigationHeight - layout.navHeight()));
        // The clip starts 3 pixels left of the list so the accent bar on the selected row stays
        // visible.
        graphics.enableScissor(
                layout.navLeft() - 3,
                layout.navTop(),
                layout.navRight(),
                layout.pageBottom());
        // Rows and entries share indexes because ensureNavigationRows builds one row per entry in
        // order.
        for (int i = 0; i < navigationRows.size(); i++) {
            NavigationRow row = navigationRows.get(i);
            GodGuideBookLogic.GuideEntry entry = entries.get(i);
            int y = layout.navTop() + row.top() - navigationScroll;
            // The subheading is drawn before the visibility check, so it still appears when its
            // row is just outside the view; the scissor clips it.
            if (row.abilityGroup()) {
                graphics.drawString(
                        font,
                        Component.translatable("cyrivan.guide.contents.abilities"),
                        layout.navLeft() + 2,
                        y - ABILITY_GROUP_GAP + 6,
                        0xFF74634B,
                        false);
            }
            // Rows that lie fully above or below the visible list are skipped.
            if (y + row.height() <= layout.navTop() || y >= layout.pageBottom()) {
                continue;
            }
            boolean selected = i == selectedIndex;
            boolean hovered = mouseX >= layout.navLeft()
                    && mouseX < layout.navRight()
                    && mouseY >= Math.max(y, layout.navTop())
                    && mouseY < Math.min(y + row.height(), layout.pageBottom());
            // The selected row gets a solid highlight, a hovered row gets a faint one, and the
            // selected row also gets a 2-pixel accent bar at its left edge.
            if (selected || hovered) {
                graphics.fill(
                        layout.navLeft() - 2,
                        y,
                        layout.navRight() - 4,
                        y + row.height() - 2,
                        selected ? 0xFFDDBF7E : 0x337A6645);
            }
            if (selected) {
                graphics.fill(layout.navLeft() - 3, y, layout.navLeft() - 1, y + row.height() - 2, accent);
            }
            // Ability entries with a known ability show its 20-pixel icon; every other entry falls
            // back to an ornament.
            GodAbility ability = entry.ability() ? GodAbility.byId(entry.id()) : null;
            if (ability != null) {
                GodHudRenderer.renderAbilityIcon(
                        graphics,
                        font,
                        layout.navLeft() + 1,
                        y + (row.height() - 20) / 2,
                        20,
                        ability,
                        0xFF30291F);
            } else {
                GuideBookTheme.ornament(
                        graphics,
                        layout.navLeft() + 9,
                        y + row.height() / 2 - 1,
                        selected ? 0xFF30291F : 0xFF74634B);
            }
            // Centres the text block in the row; for example, a 32-pixel row with 2 lines gives
            // (32 - 24) / 2 + 1 = 5 pixels down.
            int textY = y + (row.height() - row.lines().size() * LINE_HEIGHT) / 2 + 1;
            for (int line = 0; line < row.lines().size(); line++) {
                graphics.drawString(
                        font,
                        row.lines().get(line),
                        layout.navLeft() + 24,
                        textY + line * LINE_HEIGHT,
                        0xFF30291F,
                        false);
            }
        }
        graphics.disableScissor();
        // The navigation scrollbar sits at the right edge of the list column and uses the total
        // row height as its content size.
        drawScrollbar(
                graphics,
                layout.navRight() - 1,
                layout.navTop(),
                layout.pageBottom(),
                navigationScroll,
                navigationHeight);
    }

    private void renderArticle(GuiGraphics graphics, Layout layout) {
        // Same value as readingWidth(layout), the 5 pixels keeping text clear of the scrollbar.
        int readingWidth = layout.readRight() - layout.readLeft() - 5;
        if (entries.isEmpty()) {
            graphics.drawWordWrap(
                    font,
                    Component.translatable("cyrivan.guide.no_faith"),
                    layout.readLeft(),
                    layout.pageTop() + 8,
                    readingWidth,
                    0xFF30291F);
            return;
        }

        // Order matters: readingLines refreshes visualRows and visualHeight, and
        // readingContentHeight depends on both.
        GodGuideBookLogic.GuideEntry entry = entries.get(selectedIndex);
        List<FormattedCharSequence> heading = headingLines(entry, readingWidth);
        int headerHeight = headerHeight(entry, heading.size());
        List<FormattedCharSequence> lines = readingLines(readingWidth);
        // The header stays fixed while only the content below it scrolls, so the scroll viewport
        // starts at contentTop.
        int contentTop = layout.pageTop() + headerHeight;
        int contentHeight = readingContentHeight(readingWidth);
        int viewport = layout.pageBottom() - contentTop;
        readingScroll = Mth.clamp(readingScroll, 0, GuideScrollMetrics.maximum(viewport, contentHeight));

        int top = layout.pageTop();
        graphics.enableScissor(layout.readLeft(), layout.pageTop(), layout.readRight() - 3, layout.pageBottom());
        // Ability headings are shifted 36 pixels right to leave room for the 30-pixel icon; other
        // illustrated headings start at the page edge.
        if (entry.ability()) {
            GodAbility ability = GodAbility.byId(entry.id());
            if (ability != null) {
                GodHudRenderer.renderAbilityIcon(
                        graphics, font, layout.readLeft(), top, 30, ability, 0xFF30291F);
            }
            for (int line = 0; line < heading.size(); line++) {
                graphics.drawString(
                        font,
                        heading.get(line),
                        layout.readLeft() + 36,
                        top + 5 + line * LINE_HEIGHT,
                        0xFF30291F,
                        false);
            }
        } else {

            for (int line = 0; line < heading.size(); line++) {
                graphics.drawString(
                        font,
                        heading.get(line),
                        layout.readLeft(),
                        top + 3 + line * LINE_HEIGHT,
                        0xFF30291F,
                        false);
            }
        }
        // The divider rule is drawn 5 pixels above the content top, inside the header height.
        GuideBookTheme.rule(graphics, layout.readLeft(), layout.readRight() - 7, top + headerHeight - 5);

        graphics.disableScissor();
        // A second clip starting at contentTop keeps scrolled pictures and prose from being drawn
        // over the header.
        graphics.enableScissor(layout.readLeft(), contentTop, layout.readRight() - 3, layout.pageBottom());
        for (VisualRow row : visualRows) {
            int y = contentTop + row.top() - readingScroll;
            if (y + row.height() < contentTop || y >= layout.pageBottom()) {
                continue;
            }
            // Below 210 pixels of width the picture is centred above the text, up to 110 pixels
            // wide; otherwise a 100-pixel picture sits left of text that starts 112 pixels in.
            int pictureWidth = readingWidth < 210 ? Math.min(110, readingWidth) : 100;
            boolean stacked = readingWidth < 210;
            GuideIllustrationRenderer.render(
                    graphics,
                    font,
                    row.step().picture(),
                    godType,
                    layout.readLeft() + (stacked ? (readingWidth - pictureWidth) / 2 : 0),
                    y + 2,
                    pictureWidth);
            int textX = layout.readLeft() + (stacked ? 0 : 112);
            // The offsets 77 and 5 match the ones readingLines used when it computed each row's
            // height.
            int textY = y + (stacked ? 77 : 5);
            for (FormattedCharSequence line : row.title()) {
                graphics.drawString(font, line, textX, textY, 0xFF30291F, false);
                textY += LINE_HEIGHT;
            }
            textY += 3;
            for (FormattedCharSequence line : row.caption()) {
                graphics.drawString(font, line, textX, textY, 0xFF30291F, false);
                textY += LINE_HEIGHT;
            }
            GuideBookTheme.rule(graphics, layout.readLeft(), layout.readRight() - 7, y + row.height() - 6);
        }
        // The toggle bar is 19 pixels tall at detailsTop, and mouseClicked hit-tests the same box.
        if (!visualRows.isEmpty()) {
            int y = contentTop + detailsTop - readingScroll;
            graphics.fill(layout.readLeft(), y, layout.readRight() - 7, y + 19, 0x2274634B);
            graphics.drawString(
                    font,
                    Component.translatable(
                            detailsExpanded ? "cyrivan.guide.visual.less" : "cyrivan.guide.visual.more"),
                    layout.readLeft() + 4,
                    y + 5,
                    0xFF30291F,
                    false);
        }
        // With no pictures the prose starts at the content top; otherwise it starts below the
        // pictures and the toggle bar.
        int proseTop = visualRows.isEmpty() ? 0 : visualHeight;
        // When pictures exist, the prose is drawn only while the details are expanded.
        for (int line = 0; (visualRows.isEmpty() || detailsExpanded) && line < lines.size(); line++) {
            int y = contentTop + proseTop + line * LINE_HEIGHT - readingScroll;
            if (y + LINE_HEIGHT <= contentTop || y >= layout.pageBottom()) {
                continue;
            }
            graphics.drawString(font, lines.get(line), layout.readLeft(), y, 0xFF30291F, false);
        }
        graphics.disableScissor();
        drawScrollbar(
                graphics,
                layout.readRight() - 1,
                contentTop,
                layout.pageBottom(),
                readingScroll,
                contentHeight);
    }

    /**
     * Left empty because render paints its own translucent fill over the whole screen.
     */
    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Widgets get the click first, so the chapter and close buttons take priority over
        // scrollbars and list rows.
        if (super.mouseClicked(mouseX, mouseY, button)) {
            return true;
        }
        Layout layout = layout();
        // A scrollbar drag starts before other hit tests, since the scrollbar zones overlap the
        // edges of the page areas.
        if (button == 0 && beginScrollbarDrag(mouseX, mouseY, layout)) {
            return true;
        }
        if (button == 0 && !entries.isEmpty()) {
            // Called only to make sure visualRows and detailsTop belong to the selected entry
            // before they are hit-tested.
            readingLines(readingWidth(layout));
            int y = readingTop(layout) + detailsTop - readingScroll;
            if (!visualRows.isEmpty()
                    && mouseX >= layout.readLeft()
                    && mouseX < layout.readRight() - 7
                    && mouseY >= Math.max(y, readingTop(layout))
                    && mouseY < Math.min(y + 19, layout.pageBottom())) {
                detailsExpanded = !detailsExpanded;
                // A zero change re-clamps readingScroll, because collapsing the details can shrink
                // the content below the current offset.
                scrollReading(0, layout);
                return true;
            }
        }
        if (button == 0
                && mouseX >= layout.navLeft() - 3
                && mouseX < layout.navRight()
                && mouseY >= layout.navTop()
                && mouseY < layout.pageBottom()) {
            ensureNavigationRows(layout);
            // Rows are tested from the top; a click in the ability gap or below the last row
            // matches no row and falls through to return false.
            for (int i = 0; i < navigationRows.size(); i++) {
                NavigationRow row = navigationRows.get(i);
                int y = layout.navTop() + row.top() - navigationScroll;
                if (mouseY >= y && mouseY < y + row.height()) {
                    selectEntry(i);
                    return true;
                }
            }
        }
        return false;
    }

    private boolean beginScrollbarDrag(double mouseX, double mouseY, Layout layout) {
        // readingTop reads entries.get(selectedIndex), so an empty list must return before it is
        // reached.
        if (entries.isEmpty()) {
            return false;
        }
        ensureNavigationRows(layout);
        // Each scrollbar accepts clicks from 5 pixels left to 4 pixels right of its column edge.
        boolean navigation = mouseX >= layout.navRight() - 5
                && mouseX <= layout.navRight() + 4;
        boolean reading = mouseX >= layout.readRight() - 5
                && mouseX <= layout.readRight() + 4;
        if (!navigation && !reading) {
            return false;
        }
        int top = navigation ? layout.navTop() : readingTop(layout);
        int viewport = layout.pageBottom() - top;
        int content = navigation ? navigationHeight : readingContentHeight(readingWidth(layout));
        // Nothing happens outside the vertical track or when the content already fits.
        if (mouseY < top || mouseY >= layout.pageBottom()
                || GuideScrollMetrics.maximum(viewport, content) == 0) {
            return false;
        }
        int scroll = navigation ? navigationScroll : readingScroll;
        int thumbTop = top + GuideScrollMetrics.thumbOffset(viewport, content, scroll);
        int thumbHeight = GuideScrollMetrics.thumbHeight(viewport, content);
        // A click on the thumb keeps the grab point; a click on the track centres the thumb on the
        // cursor.
        dragOffset = mouseY >= thumbTop && mouseY < thumbTop + thumbHeight
                ? mouseY - thumbTop
                : thumbHeight / 2.0;
        draggingNavigation = navigation;
        draggingReading = !navigation;
        // Applies the new position at once, so a click on the track jumps there without any drag.
        dragScrollbar(mouseY, layout);
        return true;
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        // While a scrollbar drag is active, every left-button drag moves that scrollbar whatever
        // the cursor's x.
        if (button == 0 && (draggingNavigation || draggingReading)) {
            dragScrollbar(mouseY, layout());
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, deltaX, deltaY);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (button == 0 && (draggingNavigation || draggingReading)) {
            draggingNavigation = false;
            draggingReading = false;
            return true;
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    private void dragScrollbar(double mouseY, Layout layout) {
        // Uses the same top and content height as beginScrollbarDrag, so the grab offset stays
        // consistent; the result comes from GuideScrollMetrics.scrollAt.
        int top = draggingNavigation ? layout.navTop() : readingTop(layout);
        int content = draggingNavigation
                ? navigationHeight
                : readingContentHeight(readingWidth(layout));
        int scroll = GuideScrollMetrics.scrollAt(
                layout.pageBottom() - top,
                content,
                mouseY - top - dragOffset);
        if (draggingNavigation) {
            navigationScroll = scroll;
        } else {
            readingScroll = scroll;
        }
    }

    private int readingWidth(Layout layout) {
        return layout.readRight() - layout.readLeft() - 5;
    }

    /**
     * Content top of the reading page, made from the page top plus the header height of the
     * selected entry; callers must make sure entries is not empty.
     */
    private int readingTop(Layout layout) {
        GodGuideBookLogic.GuideEntry entry = entries.get(selectedIndex);
        return layout.pageTop()
                + headerHeight(entry, headingLines(entry, readingWidth(layout)).size());
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {
        if (!entries.isEmpty() && deltaY != 0) {
            Layout layout = layout();
            // Each notch moves 24 pixels, and scrolling up (positive deltaY) lowers the offset.
            int change = deltaY > 0 ? -24 : 24;
            // The list area reaches the spine rather than navRight, so the gutter next to the list
            // also scrolls it.
            if (mouseX >= layout.navLeft()
                    && mouseX < layout.divider()
                    && mouseY >= layout.navTop()
                    && mouseY < layout.pageBottom()) {
                ensureNavigationRows(layout);
                navigationScroll = Mth.clamp(
                        navigationScroll + change,
                        0,
                        Math.max(0, navigationHeight - layout.navHeight()));
            } else if (mouseX >= layout.readLeft()
                    && mouseX < layout.readRight()
                    && mouseY >= layout.pageTop()
                    && mouseY < layout.pageBottom()) {
                scrollReading(change, layout);
            } else {
                return super.mouseScrolled(mouseX, mouseY, deltaX, deltaY);
            }
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, deltaX, deltaY);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!entries.isEmpty()) {
            // Codes 257 and 335 toggle the details only when the entry has pictures; otherwise the
            // key goes on to the checks below and to super.
            if (keyCode == 257 || keyCode == 335) {
                readingLines(readingWidth(layout()));
                if (!visualRows.isEmpty()) {
                    detailsExpanded = !detailsExpanded;
                    scrollReading(0, layout());
                    return true;
                }
            }
            // Code 268 gives the smallest change and 269 the largest; scrollReading clamps them to
            // the top and bottom of the content.
            if (keyCode == 268 || keyCode == 269) {
                scrollReading(
                        keyCode == 268 ? -Integer.MAX_VALUE : Integer.MAX_VALUE,
                        layout());
                return true;
            }
            // Code 267 moves one viewport height minus one line forward and 266 the same distance
            // back, at least one line; a 200-pixel viewport moves 188.
            if (keyCode == 267 || keyCode == 266) {
                Layout layout = layout();
                scrollReading((keyCode == 267 ? 1 : -1) * Math.max(
                        LINE_HEIGHT,
                        layout.pageBottom() - readingTop(layout) - LINE_HEIGHT), layout);
                return true;
            }
            // Code 264 selects the next entry and 265 the previous one; selectEntry clamps at
            // either end.
            if (keyCode == 264 || keyCode == 265) {
                selectEntry(selectedIndex + (keyCode == 264 ? 1 : -1));
                return true;
            }
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    private void scrollReading(int change, Layout layout) {
        int contentHeight = readingContentHeight(readingWidth(layout));
        int maximum = GuideScrollMetrics.maximum(layout.pageBottom() - readingTop(layout), contentHeight);
        // The sum is widened to long so changes of Integer.MAX_VALUE cannot overflow before they
        // are clamped.
        readingScroll = (int) Math.clamp((long) readingScroll + change, 0L, maximum);
    }

    private List<FormattedCharSequence> headingLines(GodGuideBookLogic.GuideEntry entry, int readingWidth) {
        // Only ability entries and illustrated entries get a heading; for the rest the page starts
        // straight with the prose.
        return !entry.ability() && !illustrated(entry)
                ? List.of()
                : font.split(entry.title(), Math.max(20, readingWidth - (entry.ability() ? 36 : 0)));
    }

    private int headerHeight(GodGuideBookLogic.GuideEntry entry, int headingLines) {
        // An ability header is at least 30 pixels for its icon plus 12; for example, 2 heading
        // lines give max(30, 26) + 12 = 42, and an illustrated header with 1 line gives 12 + 14 =
        // 26.
        return entry.ability()
                ? Math.max(30, headingLines * LINE_HEIGHT + 2) + 12
                : illustrated(entry) ? headingLines * LINE_HEIGHT + 14 : 8;
    }

    private boolean illustrated(GodGuideBookLogic.GuideEntry entry) {
        // Some ids are illustrated for every god; others only for the god types listed with them.
        return entry.id().equals("welcome")
                || entry.id().equals("first_steps")
                || entry.id().equals("colony_care")
                || entry.id().equals("army_care")
                || ((godType == GodType.UNDEATH
                || godType == GodType.PLANT
                || godType == GodType.FUNGAL) && entry.id().equals("passives"))
                || (godType == GodType.PLANT && entry.id().equals("holy_ground"))
                || (godType == GodType.FIRE
                && (entry.id().equals("passives") || entry.id().equals("holy_ground")))
                || (godType == GodType.WIND
                && (entry.id().equals("passives") || entry.id().equals("holy_ground")))
                || (godType == GodType.LIFE
                && (entry.id().equals("passives") || entry.id().equals("holy_ground")))
                || (godType == GodType.END
                && (entry.id().equals("portal_rules")
                || entry.id().equals("passives")
                || entry.id().equals("holy_ground")))
                || (godType == GodType.WATER
                && (entry.id().equals("leviathan_care")
                || entry.id().equals("passives")
                || entry.id().equals("holy_ground")));
    }

    private void selectEntry(int index) {
        if (entries.isEmpty()) {
            return;
        }
        // Clamping lets the previous/next buttons and the arrow keys pass indexes one past either
        // end with no effect.
        selectedIndex = Mth.clamp(index, 0, entries.size() - 1);
        draggingNavigation = false;
        draggingReading = false;
        readingScroll = 0;
        detailsExpanded = false;
        Layout layout = layout();
        ensureNavigationRows(layout);
        NavigationRow row = navigationRows.get(selectedIndex);
        // Moves the list by the least amount that shows the whole selected row, aligning it to the
        // top or to the bottom edge.
        if (row.top() < navigationScroll) {
            navigationScroll = row.top();
        } else if (row.top() + row.height() > navigationScroll + layout.navHeight()) {
            navigationScroll = row.top() + row.height() - layout.navHeight();
        }
        updateChapterButtons();
    }

    private void updateChapterButtons() {
        // Both buttons are set together in init, so checking one of them is enough to skip calls
        // made before init.
        if (previousChapter != null) {
            previousChapter.active = !entries.isEmpty() && selectedIndex > 0;
            nextChapter.active = !entries.isEmpty() && selectedIndex < entries.size() - 1;
            // The active flag is computed first so the neighbour lookup never reads index -1 or
            // one past the end.
            previousChapter.setTooltip(Tooltip.create(
                    previousChapter.active
                            ? entries.get(selectedIndex - 1).title()
                            : Component.translatable("cyrivan.guide.previous_chapter")));
            nextChapter.setTooltip(Tooltip.create(
                    nextChapter.active
                            ? entries.get(selectedIndex + 1).title()
                            : Component.translatable("cyrivan.guide.next_chapter")));
        }
    }

    private void ensureNavigationRows(Layout layout) {
        // Text starts 24 pixels into the column, after the icon, and stops 5 pixels before
        // navRight; the width is at least 20.
        int textWidth = Math.max(20, layout.navRight() - layout.navLeft() - 29);
        // The cache is keyed only on width; refreshContents and init reset it when the entries or
        // the screen size change.
        if (cachedNavigationWidth == textWidth) {
            return;
        }
        cachedNavigationWidth = textWidth;
        List<NavigationRow> rows = new ArrayList<>(entries.size());
        int top = 0;
        boolean abilityGroupAdded = false;
        for (GodGuideBookLogic.GuideEntry entry : entries) {
            // Only the first ability entry gets the gap and subheading, so the ability entries are
            // expected to form one run in the list.
            boolean abilityGroup = entry.ability() && !abilityGroupAdded;
            if (abilityGroup) {
                top += ABILITY_GROUP_GAP;
                abilityGroupAdded = true;
            }
            List<FormattedCharSequence> lines = font.split(entry.title(), textWidth);
            // A row is at least 24 pixels tall for the 20-pixel icon; for example, 1 line gives 24
            // and 3 lines give 44.
            int rowHeight = Math.max(24, lines.size() * LINE_HEIGHT + 8);
            rows.add(new NavigationRow(top, rowHeight, lines, abilityGroup));
            top += rowHeight;
        }
        navigationRows = List.copyOf(rows);
        navigationHeight = top;
    }

    private List<FormattedCharSequence> readingLines(int width) {
        GodGuideBookLogic.GuideEntry entry = entries.get(selectedIndex);
        // Width is at least 20, so a very narrow window still wraps the text.
        int safeWidth = Math.max(20, width);
        if (cachedReadingEntry != entry || cachedReadingWidth != safeWidth) {
            cachedReadingEntry = entry;
            cachedReadingWidth = safeWidth;
            cachedReadingLines = font.split(entry.content(), safeWidth);
            GuideVisualPage visual = GuideVisualPage.forEntry(
                    entry.id(), godType, role == DivineRole.GOD);
            ArrayList<VisualRow> rows = new ArrayList<>();
            int top = 0;
            if (visual != null) {
                for (int index = 0; index < visual.steps().size(); index++) {
                    GuideVisualPage.Step step = visual.steps().get(index);
                    // Must use the same 210-pixel threshold as renderArticle, since the heights
                    // here match that method's drawing offsets.
                    boolean stacked = safeWidth < 210;
                    int textWidth = stacked ? safeWidth : safeWidth - 112;
                    List<FormattedCharSequence> heading = font.split(
                            Component.literal((index + 1) + ". ").append(step.title()), textWidth);
                    List<FormattedCharSequence> caption = font.split(step.caption(), textWidth);
                    // For example, side by side with 1 title line and 3 caption lines: max(70, 5 +
                    // 48 + 3) + 14 = 84; stacked with the same text: max(77, 77 + 48 + 3) + 14 =
                    // 142.
                    int rowHeight = Math.max(
                            stacked ? 77 : 70,
                            (stacked ? 77 : 5)
                                    + (heading.size() + caption.size()) * LINE_HEIGHT
                                    + 3)
                            + 14;
                    rows.add(new VisualRow(step, top, rowHeight, heading, caption));
                    top += rowHeight;
                }
            }
            visualRows = List.copyOf(rows);
            detailsTop = top;
            // Reserves 26 pixels below the pictures for the 19-pixel toggle bar and a gap before
            // the prose.
            visualHeight = top + (rows.isEmpty() ? 0 : 26);
        }
        return cachedReadingLines;
    }

    private int readingContentHeight(int width) {
        // Calling readingLines first also refreshes visualRows and visualHeight for the selected
        // entry.
        int proseHeight = readingLines(width).size() * LINE_HEIGHT;
        return visualRows.isEmpty() ? proseHeight : visualHeight + (detailsExpanded ? proseHeight : 0);
    }

    /**
     * One picture step with its wrapped numbered title and caption; top and height are relative to
     * the content top.
     */
    private record VisualRow(GuideVisualPage.Step step, int top, int height,
            List<FormattedCharSequence> title, List<FormattedCharSequence> caption) {
    }

    private Layout layout() {
        // The book is at most 580 by 340 with an 8-pixel margin; for example, a 640x360 screen
        // gives left 30, top 10, and a 174-pixel sidebar with the spine at x 204.
        int bookWidth = Math.min(580, width - 16);
        int bookHeight = Math.min(340, height - 16);
        int left = (width - bookWidth) / 2;
        int top = (height - bookHeight) / 2;
        // The sidebar is a third of the book, kept between 100 and 174 pixels.
        int sidebarWidth = Math.min(174, Math.max(100, bookWidth / 3));
        return new Layout(left, top, bookWidth, bookHeight, left + sidebarWidth);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    private static void drawScrollbar(
            GuiGraphics graphics,
            int x,
            int top,
            int bottom,
            int scroll,
            int contentHeight) {
        int viewport = bottom - top;
        // The scrollbar is hidden when the content fits or the viewport has no height.
        if (contentHeight <= viewport || viewport <= 0) {
            return;
        }
        int thumbHeight = GuideScrollMetrics.thumbHeight(viewport, contentHeight);
        int thumbTop = top + GuideScrollMetrics.thumbOffset(viewport, contentHeight, scroll);
        graphics.fill(x, top, x + 2, bottom, 0x335B4930);
        graphics.fill(x, thumbTop, x + 2, thumbTop + thumbHeight, 0xFF8E7044);
    }

    /**
     * top is relative to navTop and already includes the ability gap; lines are the wrapped title.
     */
    private record NavigationRow(
            int top,
            int height,
            List<FormattedCharSequence> lines,
            boolean abilityGroup) {
    }

    /**
     * Derived edges of the pages; in the 640x360 example the list spans x 46 to 192, the reading
     * page spans x 220 to 593, and the content runs from y 61 to 322.
     */
    private record Layout(int left, int top, int width, int height, int divider) {
        int right() {
            return left + width;
        }

        int bottom() {
            return top + height;
        }

        int navLeft() {
            return left + 16;
        }

        int navRight() {
            return divider - 12;
        }

        int readLeft() {
            return divider + 16;
        }

        int readRight() {
            return right() - 17;
        }

        int pageTop() {
            return top + 51;
        }

        int pageBottom() {
            return bottom() - 28;
        }

        int navTop() {
            return pageTop() + 20;
        }

        int navHeight() {
            return pageBottom() - navTop();
        }

        @SuppressWarnings("unused")
        int readHeight() {
            return pageBottom() - pageTop();
        }
    }
}
