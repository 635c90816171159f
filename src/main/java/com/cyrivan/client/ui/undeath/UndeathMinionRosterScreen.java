/*
 * A client screen that shows the undead-minion roster from a server packet and lets the player
 * filter it by status tab and name search, scroll it, and send per-minion actions back.
 * `filterEntries` rebuilds the visible `entries` list from the packet, `rebuildRows` recreates the
 * action buttons for the rows in the current scroll window, and `render` draws those same rows
 * underneath the buttons. Every action goes through `sendAction`, which sets `pending`; that
 * disables the row buttons until `update` brings a new packet or `tick` gives up after five
 * seconds. `scrollIndex` is shared by the drawing, the buttons and the scrollbar, and it is
 * clamped after every change to the list or the scroll.
 */
package com.cyrivan.client.ui.undeath;

import com.cyrivan.game.undeath.UndeathAscensionPolicy;
import com.cyrivan.network.CyriVanNetwork;
import com.cyrivan.network.undeath.UndeathMinionRosterActionPacket;
import com.cyrivan.network.undeath.UndeathMinionRosterPacket;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class UndeathMinionRosterScreen extends Screen {
    private static final int ROW_HEIGHT = 86;
    private static final int ROW_GAP = 5;
    private static final int TEXT = 0xFFF0E7D5;
    private static final int MUTED = 0xFFB9AFC5;
    private static final int SOUL = 0xFFC6ADDF;
    private static final int RED = 0xFFD59A90;
    /**
     * "all" keeps every entry; any other value must equal `entry.status()` exactly. Each value
     * also forms the "filter." and "filter_hint." label keys for its tab.
     */
    private static final String[] FILTERS = {"all", "active", "stored", "fallen"};

    private UndeathMinionRosterPacket packet;
    private final List<UndeathMinionRosterPacket.Entry> entries = new ArrayList<>();
    private final List<Button> rowButtons = new ArrayList<>();
    private EditBox search;
    private Button partyButton;
    private String query = "";
    private String filter = "all";
    /**
     * Index into `entries` of the first visible row, kept within 0..`maxScroll()` by
     * `clampScroll`.
     */
    private int scrollIndex;
    private boolean draggingScrollbar;
    /**
     * Distance from the thumb's top to the cursor when the drag began, so the thumb keeps the same
     * point under the cursor while dragging.
     */
    private double scrollbarGrab;
    /**
     * Slot id of the action waiting for a server reply. While it is non-null, the primary, release
     * and favorite buttons of every row are disabled, not only those of this slot.
     */
    private UUID pending;
    private long pendingAt;
    /**
     * Arrival time of the current packet, used to count down revive timers locally between
     * packets.
     */
    private long receivedAt = Util.getMillis();

    public UndeathMinionRosterScreen(UndeathMinionRosterPacket packet) {
        super(Component.translatable("cyrivan.undeath_roster.title"));
        this.packet = packet;
    }

    @Override
    protected void init() {
        search = new EditBox(font, left() + 13, top() + 45, panelWidth() - 26, 18, label("search"));
        search.setMaxLength(128);
        search.setHint(label("search"));
        // The field `query` outlives rebuilt widgets, so the search text is restored whenever the
        // widgets are created again.
        search.setValue(query);
        search.setResponder(value -> {
            query = value;
            // Scrolling back to the top avoids leaving the old index pointing into a list with
            // different contents.
            scrollIndex = 0;
            filterEntries();
            rebuildRows();
        });
        addRenderableWidget(search);
        partyButton = addRenderableWidget(new RosterButton(
                left() + panelWidth() - 85, top() + 10, 72,
                Component.translatable("cyrivan.undeath_party.button"), () -> false, false,
                ignored -> minecraft.setScreen(new UndeathPartyScreen(this, packet))));
        updatePartyTooltip();

        // Four tabs with 3px gaps between them. With a 500px panel, each tab is 115px wide and
        // they start at +13, +131, +249 and +367, so the last one ends at +482.
        int tabWidth = (panelWidth() - 35) / 4;
        for (int i = 0; i < FILTERS.length; i++) {
            String status = FILTERS[i];
            RosterButton tab = addRenderableWidget(new RosterButton(
                    left() + 13 + i * (tabWidth + 3), top() + 68, tabWidth,
                    label("filter." + status), () -> filter.equals(status), false, ignored -> {
                        filter = status;
                        scrollIndex = 0;
                        filterEntries();
                        rebuildRows();
                    }));
            tab.setTooltip(Tooltip.create(label("filter_hint." + status)));
        }

        addRenderableWidget(new RosterButton(left() + 13, footerY(), 64, Component.translatable("gui.back"),
                () -> false, false, ignored -> onClose()));
        RosterButton refresh = addRenderableWidget(new RosterButton(
                left() + panelWidth() - 77, footerY(), 64, label("refresh"), () -> false, false,
                ignored -> CyriVanNetwork.sendToServer(new UndeathMinionRosterActionPacket("refresh", null))));
        refresh.setTooltip(Tooltip.create(label("refresh_hint")));
        filterEntries();
        rebuildRows();
    }

    public void update(UndeathMinionRosterPacket next) {
        boolean changedParty = packet.parties().selected() != next.parties().selected();
        // The slot id of the first visible entry is captured before the list changes, with the
        // index capped to the last entry, so the view can stay on that minion afterwards.
        UUID anchor = entries.isEmpty() ? null : entries.get(Math.min(scrollIndex, entries.size() - 1)).slotId();
        packet = next;
        updatePartyTooltip();
        // Any packet counts as the answer to the pending action and re-enables the buttons.
        pending = null;
        receivedAt = Util.getMillis();
        filterEntries();
        // After a party switch the old anchor is ignored and the list starts from the top.
        if (changedParty) scrollIndex = 0;
        if (anchor != null && !changedParty) {
            for (int i = 0; i < entries.size(); i++) {
                if (entries.get(i).slotId().equals(anchor)) {
                    scrollIndex = i;
                    break;
                }
            }
        }
        clampScroll();
        // When `search` is still null, `init` has not run yet, so there are no widgets to rebuild;
        // `init` builds the rows later.
        if (search != null) rebuildRows();
    }

    private void filterEntries() {
        entries.clear();
        // An empty needle matches every name, because `contains("")` is true. The search runs
        // against `displayName`, so the "* " favorite prefix and the ascended wording can also be
        // matched.
        String needle = query.strip().toLowerCase(Locale.ROOT);
        for (UndeathMinionRosterPacket.Entry entry : packet.entries()) {
            if (!filter.equals("all") && !filter.equals(entry.status())) continue;
            if (!displayName(entry).toLowerCase(Locale.ROOT).contains(needle)) continue;
            entries.add(entry);
        }
        // A shorter list lowers `maxScroll`, so the index is pulled back into range here.
        clampScroll();
    }

    private void updatePartyTooltip() {
        if (partyButton != null) partyButton.setTooltip(Tooltip.create(Component.translatable(
                "cyrivan.undeath_party.open_hint", packet.parties().current().name())));
    }

    private void rebuildRows() {
        // The previous row buttons are removed first; otherwise each rebuild would stack a new set
        // of buttons on top of the old one.
        for (Button button : rowButtons) removeWidget(button);
        rowButtons.clear();
        clampScroll();
        for (int row = 0; row < visibleRows() && scrollIndex + row < entries.size(); row++) {
            UndeathMinionRosterPacket.Entry entry = entries.get(scrollIndex + row);
            int right = listRight() - 9;
            // The offset of 61 puts the 19px buttons at the bottom of the 86px row, below the
            // health bar, which ends at +55.
            int y = listTop() + row * (ROW_HEIGHT + ROW_GAP) + 61;
            // Right-aligned with 4px gaps between them: stats ends at right-170, primary at
            // right-98, release at right-26, and favorite fills right-22..right.
            Button stats = rowButton(right - 218, y, 48, label("stats"), false,
                    ignored -> minecraft.setScreen(new UndeathMinionStatsScreen(this, entry)));
            stats.setTooltip(Tooltip.create(label("stats_hint")));
            boolean active = entry.status().equals("active");
            // Non-active entries show "summon" but send the "recall" action.
            Button primary = rowButton(right - 166, y, 68, label(active ? "store" : "summon"), false,
                    ignored -> sendAction(active ? "store" : "recall", entry));
            // The active limit only blocks summoning; storing an active minion is allowed even
            // when the limit is reached.
            boolean full = !active && packet.activeCount() >= packet.activeLimit();
            primary.active = !entry.status().equals("fallen") && !full && pending == null;
            primary.setTooltip(Tooltip.create(label(entry.status().equals("fallen") ? "recovering_hint":
                    full ? "full_hint" : active ? "store_hint" : "summon_hint")));
            Button release = rowButton(right - 94, y, 68, label("release"), true,
                    ignored -> confirmRelease(entry));
            release.active = pending == null;
            release.setTooltip(Tooltip.create(label("release_hint")));
            Button favorite = rowButton(right - 22, y, 22,
                    Component.literal(entry.favorite() ? "*" : "+"), false,
                    ignored -> sendAction("favorite", entry));
            favorite.active = pending == null;
            favorite.setTooltip(Tooltip.create(label(entry.favorite() ? "unfavorite" : "favorite")));
        }
    }

    private Button rowButton(int x, int y, int width, Component label, boolean danger, Button.OnPress action) {
        RosterButton button = new RosterButton(x, y, width, label, () -> false, danger, action);
        rowButtons.add(button);
        return addRenderableWidget(button);
    }

    private void confirmRelease(UndeathMinionRosterPacket.Entry entry) {
        // The callback returns to this screen before sending the release, so `sendAction`'s row
        // rebuild happens on this screen's widgets.
        ConfirmScreen confirmation = new ConfirmScreen(confirmed -> {
            minecraft.setScreen(this);
            if (confirmed) sendAction("release", entry);
        }, label("release_title"), label("release_warning", entry.name()),
                label("release"), Component.translatable("gui.cancel"));
        minecraft.setScreen(confirmation);
        // Keeps the confirmation buttons inactive for 10 ticks after the screen opens.
        confirmation.setDelay(10);
    }

    private void sendAction(String action, UndeathMinionRosterPacket.Entry entry) {
        // `pending` is set before `rebuildRows` so the new buttons are created already disabled.
        pending = entry.slotId();
        pendingAt = Util.getMillis();
        rebuildRows();
        CyriVanNetwork.sendToServer(new UndeathMinionRosterActionPacket(action, entry.slotId()));
    }

    @Override
    public void tick() {
        // Re-enable the row buttons if the server has not answered a pending action in time.
        if (pending != null && Util.getMillis() - pendingAt > 5000) {
            pending = null;
            rebuildRows();
        }
    }

    /**
     * `render` draws its own backdrop, so the default background is left empty.
     */
    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {}

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Drawing order matters: panel and rows first, then `super.render` paints the buttons over
        // the rows, and the name tooltip comes last so it sits over the buttons.
        UndeathMenuTheme.drawBackdrop(graphics, width, height);
        UndeathMenuTheme.drawPanel(graphics, left(), top(), panelWidth(), panelHeight());
        graphics.renderItem(new ItemStack(Items.SKELETON_SKULL), left() + 15, top() + 15);
        graphics.drawString(font, title, left() + 39, top() + 12, TEXT, false);
        graphics.drawString(font, label("counts", packet.totalCount(), packet.totalLimit(),
                packet.activeCount(), packet.activeLimit()), left() + 39, top() + 27, MUTED, false);

        for (int row = 0; row < visibleRows() && scrollIndex + row < entries.size(); row++) {
            renderEntry(graphics, entries.get(scrollIndex + row), listTop() + row * (ROW_HEIGHT + ROW_GAP));
        }
        // Two cases: a roster with no minions at all, and one where the filter or search has
        // excluded every entry.
        if (entries.isEmpty()) {
            int y = (listTop() + listBottom()) / 2;
            graphics.drawCenteredString(font, label(packet.entries().isEmpty() ? "empty" : "no_matches"),
                    width / 2, y - 10, TEXT);
            graphics.drawCenteredString(font, label(packet.entries().isEmpty() ? "empty_hint" : "no_matches_hint"),
                    width / 2, y + 5, MUTED);
        }
        renderScrollbar(graphics);
        // With `scrollIndex` 3, 4 visible rows and 10 entries, the range arguments are 4, 7 and
        // 10.
        if (!entries.isEmpty()) graphics.drawCenteredString(font, label("range", scrollIndex + 1,
                Math.min(entries.size(), scrollIndex + visibleRows()), entries.size()), width / 2, footerY() + 5, MUTED);
        super.render(graphics, mouseX, mouseY, partialTick);
        renderNameTooltip(graphics, mouseX, mouseY);
    }

    private void renderEntry(GuiGraphics graphics, UndeathMinionRosterPacket.Entry entry, int y) {
        int x = left() + 13;
        int right = listRight();
        int color = entry.status().equals("fallen") ? RED : entry.status().equals("active") ? SOUL : TEXT;
        graphics.fill(x, y, right, y + ROW_HEIGHT, 0xFF251E30);
        graphics.fill(x, y, x + 2, y + ROW_HEIGHT, color);
        graphics.hLine(x + 2, right - 1, y + ROW_HEIGHT - 1, 0xFF493B56);

        String name = displayName(entry);
        // Leaves 78px at the right of the row for the level stat drawn at right-56.
        int nameWidth = right - x - 78;
        String clipped = font.plainSubstrByWidth(name, nameWidth);
        // When the name is cut, it is clipped again to make room for "...", so the name plus the
        // ellipsis still fits `nameWidth`.
        if (!clipped.equals(name)) clipped = font.plainSubstrByWidth(name, nameWidth - font.width("...")) + "...";
        graphics.drawString(font, clipped, x + 10, y + 7, TEXT, false);
        drawStat(graphics, label("level", entry.level()), right - 56, y + 7, 49);
        graphics.drawString(font, label("status." + entry.status()), x + 10, y + 21, color, false);
        // Marks minions that are not in the currently selected party.
        if (!packet.parties().current().includes(entry.slotId())) graphics.drawString(
                font, Component.translatable("cyrivan.undeath_party.reserve"), right - 66, y + 21, MUTED, false);
        if (entry.status().equals("fallen")) {
            // Whole seconds elapsed since the packet arrived are subtracted from `reviveSeconds`.
            // For example, 30 seconds with 12.5s elapsed shows 18. The value stops at 0, and
            // "awaiting_refresh" is shown until a new packet arrives.
            long seconds = Math.max(0, entry.reviveSeconds() - (Util.getMillis() - receivedAt) / 1000);
            graphics.drawString(font, label(seconds == 0 ? "awaiting_refresh" : "revive", seconds),
                    x + 92, y + 21, RED, false);
        }

        // Three stat columns share the row width minus 20, and each text is clipped 4px short of
        // its column.
        int statWidth = (right - x - 20) / 3;
        drawStat(graphics, label("health", number(entry.health()), number(entry.maxHealth())),
                x + 10, y + 35, statWidth - 4);
        drawStat(graphics, label("attack", number(entry.attack())), x + 10 + statWidth, y + 35, statWidth - 4);
        drawStat(graphics, label("experience_progress",
                UndeathMinionStatsScreen.number(entry.stats().experience()),
                UndeathMinionStatsScreen.number(entry.stats().nextLevelExperience())),
                x + 10 + statWidth * 2, y + 35, statWidth - 4);
        int barWidth = Math.min(118, right - x - 194);
        graphics.fill(x + 10, y + 49, x + 10 + barWidth, y + 55, 0xFF17111E);
        // The maximum health is floored at 1 to avoid dividing by zero, and the ratio is clamped
        // to 0..1 so overheal or negative health cannot overdraw the bar.
        float health = (float) Mth.clamp(entry.health() / Math.max(1, entry.maxHealth()), 0, 1);
        graphics.fill(x + 10, y + 49, x + 10 + Math.round(barWidth * health), y + 55,
                entry.status().equals("fallen") ? 0xFF96736B : 0xFF9781B3);
        // The XP-gain text starts 8px after the bar and takes the remaining row width.
        drawStat(graphics, label("xp_gain", UndeathMinionStatsScreen.number(entry.xpMultiplier())),
                x + 18 + barWidth, y + 48, right - x - barWidth - 28);
    }

    private void renderNameTooltip(GuiGraphics graphics, int mouseX, int mouseY) {
        // The tooltip needs the cursor over the name strip and a name wider than `listRight() -
        // left() - 91`. That width equals `renderEntry`'s `nameWidth`, so the tooltip appears
        // exactly for names that were clipped. Only the first matching row is shown.
        for (int row = 0; row < visibleRows() && scrollIndex + row < entries.size(); row++) {
            UndeathMinionRosterPacket.Entry entry = entries.get(scrollIndex + row);
            int y = listTop() + row * (ROW_HEIGHT + ROW_GAP);
            String name = displayName(entry);
            if (mouseX >= left() + 23 && mouseX < listRight() - 64 && mouseY >= y + 4 && mouseY < y + 18
                    && font.width(name) > listRight() - left() - 91) {
                graphics.renderTooltip(font, font.split(Component.literal(name),
                        Math.max(40, Math.min(260, width - 24))), mouseX, mouseY);
                return;
            }
        }
    }

    private void drawStat(GuiGraphics graphics, Component text, int x, int y, int maxWidth) {
        // Stat text is clipped without an ellipsis.
        graphics.drawString(font, font.plainSubstrByWidth(text.getString(), maxWidth), x, y, MUTED, false);
    }

    /**
     * Shared by search, row drawing and the name tooltip, so all three see the same favorite
     * prefix and ascended wording.
     */
    static String displayName(UndeathMinionRosterPacket.Entry entry) {
        String name = UndeathAscensionPolicy.isAscended(entry.xpMultiplier())
                ? label("ascended", entry.name()).getString() : entry.name();
        return (entry.favorite() ? "* " : "") + name;
    }

    private static Component label(String key, Object... args) {
        return Component.translatable("cyrivan.undeath_roster." + key, args);
    }

    private static String number(double value) {
        // Values of 1000 and above are shown in thousands, so 1534 gives "1.5k". Below that
        // threshold, rounding can still print "1000.0", as 999.96 does.
        return String.format(Locale.ROOT, value >= 1000 ? "%.1fk" : "%.1f", value >= 1000 ? value / 1000 : value);
    }

    private void renderScrollbar(GuiGraphics graphics) {
        // The scrollbar is drawn only when there are more entries than visible rows.
        if (maxScroll() == 0) return;
        int x = listRight() + 4;
        graphics.fill(x, listTop(), x + 4, listBottom(), 0xFF33283E);
        graphics.fill(x, thumbTop(), x + 4, thumbTop() + thumbHeight(), 0xFFB7A0D1);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Scrolling outside the list's vertical span is passed on to the default handling.
        if (mouseY < listTop() || mouseY > listBottom()) return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
        int old = scrollIndex;
        // `signum` moves exactly one row per wheel event whatever the scroll magnitude; scrolling
        // up gives a positive `scrollY` and lowers the index.
        scrollIndex -= (int) Math.signum(scrollY);
        clampScroll();
        if (old != scrollIndex) rebuildRows();
        return true;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // The click area spans listRight+1 to +10, which is wider than the drawn 4px track at
        // +4..+8, to make the bar easier to hit.
        if (button == 0 && maxScroll() > 0 && mouseX >= listRight() + 1 && mouseX <= listRight() + 10
                && mouseY >= listTop() && mouseY <= listBottom()) {
            draggingScrollbar = true;
            // Grabbing the thumb keeps the offset at which it was held; clicking the bare track
            // centers the thumb on the cursor and jumps there.
            scrollbarGrab = mouseY >= thumbTop() && mouseY <= thumbTop() + thumbHeight()
                    ? mouseY - thumbTop() : thumbHeight() / 2.0;
            updateScroll(mouseY);
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (draggingScrollbar) {
            updateScroll(mouseY);
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Any release ends a scrollbar drag, whichever button was used.
        draggingScrollbar = false;
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    private void updateScroll(double mouseY) {
        // The thumb-top position is mapped onto 0..`maxScroll`. For example, with a 300px track, a
        // 100px thumb and `maxScroll` 6, a thumb top 100px down gives a ratio of 0.5 and index 3.
        // The divisor has a floor of 1 for the case where the thumb fills the track.
        double ratio = (mouseY - listTop() - scrollbarGrab) / Math.max(1, listBottom() - listTop() - thumbHeight());
        scrollIndex = (int) Math.round(ratio * maxScroll());
        clampScroll();
        rebuildRows();
    }

    private int panelWidth() { return Math.min(500, width - 16); }
    private int panelHeight() { return Math.min(460, height - 16); }
    private int left() { return (width - panelWidth()) / 2; }
    private int top() { return (height - panelHeight()) / 2; }
    private int listTop() { return top() + 96; }
    private int listBottom() { return footerY() - 8; }
    private int listRight() { return left() + panelWidth() - 23; }
    private int footerY() { return top() + panelHeight() - 30; }
    /**
     * `ROW_GAP` is added because the last row needs no trailing gap. With the full 460px panel the
     * list is 326px high, giving (326 + 5) / 91 = 3 rows. The result is never below 1.
     */
    private int visibleRows() { return Math.max(1, (listBottom() - listTop() + ROW_GAP) / (ROW_HEIGHT + ROW_GAP)); }
    private int maxScroll() { return Math.max(0, entries.size() - visibleRows()); }
    private void clampScroll() { scrollIndex = Mth.clamp(scrollIndex, 0, maxScroll()); }
    private int thumbHeight() {
        // The thumb is proportional to visible/total and at least 18px. For example, 326 * 3 / 10
        // entries gives 97px.
        return Math.max(18, (listBottom() - listTop()) * visibleRows() / Math.max(1, entries.size()));
    }
    private int thumbTop() {
        // The thumb moves linearly from `listTop` at index 0 to the bottom of the track at
        // `maxScroll`.
        return listTop() + (listBottom() - listTop() - thumbHeight()) * scrollIndex / Math.max(1, maxScroll());
    }

    /**
     * A 19px-high button drawn with this screen's palette. `selected` keeps a filter tab
     * highlighted, and `danger` paints the label red and gives a red hover border.
     */
    static final class RosterButton extends Button {
        private final BooleanSupplier selected;
        private final boolean danger;

        RosterButton(int x, int y, int width, Component label, BooleanSupplier selected,
                     boolean danger, OnPress action) {
            super(x, y, width, 19, label, action, DEFAULT_NARRATION);
            this.selected = selected;
            this.danger = danger;
        }

        @Override
        protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            boolean lit = active && isHoveredOrFocused();
            // Border priority is inactive grey first, then selected, then a hovered or focused
            // state, then the default border.
            int border = !active ? 0xFF49404F : selected.getAsBoolean() ? SOUL
                    : lit ? (danger ? RED : TEXT) : 0xFF7A568E;
            graphics.fill(getX(), getY(), getX() + width, getY() + height, border);
            graphics.fill(getX() + 1, getY() + 1, getX() + width - 1, getY() + height - 1,
                    selected.getAsBoolean() || lit ? 0xFF40304F : 0xFF21182B);
            Font font = Minecraft.getInstance().font;
            // The label is clipped to the inner width without an ellipsis.
            String text = font.plainSubstrByWidth(getMessage().getString(), width - 6);
            graphics.drawCenteredString(font, text, getX() + width / 2, getY() + 6,
                    !active ? 0xFF85788F : danger ? RED : TEXT);
        }
    }
}
