/*
 * Edits three party layouts: tabs pick a party, a text box renames it, and each roster row has up,
 * down and include/reserve buttons. Every button action goes through `send`, which marks the
 * action pending, rebuilds all controls disabled and sends a party action packet. `update` then
 * takes the next roster packet, clears the pending action, forwards the packet to the parent and
 * rebuilds. Buttons are recreated on each change or scroll, while `render` draws the row text
 * using the same row layout. `tick` unlocks the controls if no reply comes within five seconds.
 */
package com.cyrivan.client.ui.undeath;

import com.cyrivan.game.undeath.UndeathPartyLayouts;
import com.cyrivan.network.CyriVanNetwork;
import com.cyrivan.network.undeath.UndeathMinionRosterPacket;
import com.cyrivan.network.undeath.UndeathPartyActionPacket;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

public final class UndeathPartyScreen extends Screen {
    /**
     * Rows are spaced `ROW_HEIGHT` + 4 = 48 pixels apart.
     */
    private static final int ROW_HEIGHT = 44;

    private final UndeathMinionRosterScreen parent;
    /**
     * Holds every button made by `rebuild` so the next rebuild can remove them; the name box is
     * not in it and survives rebuilds.
     */
    private final List<Button> controls = new ArrayList<>();
    private UndeathMinionRosterPacket packet;
    private EditBox name;
    /**
     * Keeps the typed name across `init` calls, since each resize creates a new `EditBox`.
     */
    private String draft;
    private int scroll;
    /**
     * While non-null, every button except Back is disabled and the name box is read-only.
     */
    private UndeathPartyActionPacket.Action pending;
    private long pendingAt;

    public UndeathPartyScreen(UndeathMinionRosterScreen parent, UndeathMinionRosterPacket packet) {
        super(label("title"));
        this.parent = parent;
        this.packet = packet;
        this.draft = packet.parties().current().name();
    }

    @Override protected void init() {
        controls.clear();
        name = new EditBox(font, left() + 13, top() + 72, panelWidth() - 94, 18, label("name"));
        name.setMaxLength(24);
        name.setValue(draft);
        name.setResponder(value -> draft = value);
        addRenderableWidget(name);
        rebuild();
    }

    public void update(UndeathMinionRosterPacket next) {
        boolean changedParty = packet.parties().selected() != next.parties().selected();
        // The box is overwritten only when the party changed or a rename was answered, so unsaved
        // typing survives other updates.
        if (changedParty || pending == UndeathPartyActionPacket.Action.RENAME) {
            draft = next.parties().current().name();
            if (name != null) name.setValue(draft);
        }
        packet = next;
        pending = null;
        if (changedParty) scroll = 0;
        parent.update(next);
        // Before `init`, `name` is null and `rebuild` would fail on `name.setEditable`.
        if (name != null) rebuild();
    }

    private void rebuild() {
        controls.forEach(this::removeWidget);
        controls.clear();
        // The entry count may have dropped, so a stale offset could point past the end.
        scroll = Mth.clamp(scroll, 0, maxScroll());
        // Three tabs with 3-pixel gaps: a 500-wide panel gives (500 - 32) / 3 = 156 pixels each.
        int tabWidth = (panelWidth() - 32) / 3;
        for (int i = 0; i < 3; i++) {
            int index = i;
            // Requires the party list to hold at least three parties; a shorter list throws here.
            UndeathPartyLayouts.Party tab = packet.parties().parties().get(i);
            Button button = button(left() + 13 + i * (tabWidth + 3), top() + 45, tabWidth, Component.literal(tab.name()), () -> packet.parties().selected() == index, button2 -> send(UndeathPartyActionPacket.Action.SELECT, index, null));
            button.setTooltip(Tooltip.create(label("select_hint", tab.name())));
        }
        // The rename targets the selected party; `send` attaches the current draft.
        Button save = button(left() + panelWidth() - 73, top() + 72, 60, label("save"), () -> false, button -> send(UndeathPartyActionPacket.Action.RENAME, packet.parties().selected(), null));
        save.setTooltip(Tooltip.create(label("name")));

        List<UndeathMinionRosterPacket.Entry> entries = packet.entries();
        for (int i = 0; i < visibleRows() && scroll + i < entries.size(); i++) {
            int index = scroll + i;
            UndeathMinionRosterPacket.Entry entry = entries.get(index);
            // Buttons sit 12 pixels below the row top that `render` uses, inside each 44-pixel
            // row.
            int rowY = listTop() + i * (ROW_HEIGHT + 4) + 12;
            int actionX = left() + panelWidth() - 143;
            Button up = button(actionX, rowY, 22, Component.literal("^"), () -> false, button -> send(UndeathPartyActionPacket.Action.UP, packet.parties().selected(), entry.slotId()));
            // `&=` keeps the button off while an action is pending, and also disables it on the
            // first row.
            up.active &= index > 0;
            up.setTooltip(Tooltip.create(label("up")));
            Button down = button(actionX + 25, rowY, 22, Component.literal("v"), () -> false, button -> send(UndeathPartyActionPacket.Action.DOWN, packet.parties().selected(), entry.slotId()));
            // Likewise, down is disabled on the last row.
            down.active &= index < entries.size() - 1;
            down.setTooltip(Tooltip.create(label("down")));
            boolean included = packet.parties().current().includes(entry.slotId());
            // The toggle is drawn as selected when the minion is in the current party.
            Button toggle = button(actionX + 51, rowY, 76, label(included ? "included" : "reserve"), () -> included, button -> send(UndeathPartyActionPacket.Action.TOGGLE, packet.parties().selected(), entry.slotId()));
            toggle.setTooltip(Tooltip.create(label(included ? "reserve_hint" : "include_hint")));
        }
        // Back is forced active so the screen can be left even while an action is pending.
        button(left() + 13, footerY(), 64, Component.translatable("gui.back"), () -> false, button -> onClose()).active = true;
        name.setEditable(pending == null);
    }

    private Button button(int x, int y, int width, Component text, BooleanSupplier selected, Button.OnPress action) {
        // Built with the roster screen's button type and recorded in `controls`; its enabled state
        // follows `pending`.
        UndeathMinionRosterScreen.RosterButton button = new UndeathMinionRosterScreen.RosterButton(x, y, width, text, selected, false, action);
        button.active = pending == null;
        controls.add(button);
        return addRenderableWidget(button);
    }

    private void send(UndeathPartyActionPacket.Action action, int selected, UUID slot) {
        pending = action;
        pendingAt = Util.getMillis();
        // Rebuilt before the packet goes out, so the controls are already disabled when it is
        // sent.
        rebuild();
        // Only a rename carries the draft name; every other action sends an empty string.
        CyriVanNetwork.sendToServer(new UndeathPartyActionPacket(selected, action, slot, action == UndeathPartyActionPacket.Action.RENAME ? draft : ""));
    }

    // Unlocks the controls again if the server has not answered within five seconds
    @Override public void tick() {
        if (pending != null && Util.getMillis() - pendingAt > 5000L) {
            pending = null;
            rebuild();
        }
    }

    @Override public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        UndeathMenuTheme.drawBackdrop(graphics, width, height);
        UndeathMenuTheme.drawPanel(graphics, left(), top(), panelWidth(), panelHeight());
        graphics.drawString(font, title, left() + 13, top() + 12, 0xFFF0E7D5, false);
        graphics.drawString(font, font.plainSubstrByWidth(label("hint").getString(), panelWidth() - 26), left() + 13, top() + 27, 0xFFB9AFC5, false);
        for (int i = 0; i < visibleRows() && scroll + i < packet.entries().size(); i++) {
            int index = scroll + i;
            UndeathMinionRosterPacket.Entry entry = packet.entries().get(index);
            int rowY = listTop() + i * (ROW_HEIGHT + 4);
            int x = left() + 13;
            // Leaves 168 pixels on the right for the row's buttons.
            int textWidth = panelWidth() - 168;
            boolean included = packet.parties().current().includes(entry.slotId());
            graphics.fill(x, rowY, left() + panelWidth() - 13, rowY + ROW_HEIGHT, 0xFF251E30);
            // A 2-pixel stripe on the left marks whether the minion is included (light) or in
            // reserve (dark).
            graphics.fill(x, rowY, x + 2, rowY + ROW_HEIGHT, included ? 0xFFC6ADDF : 0xFF75667F);
            // Positions are shown from 1, so index 0 reads "1.".
            String display = (index + 1) + ". " + UndeathMinionRosterScreen.displayName(entry);
            graphics.drawString(font, font.plainSubstrByWidth(display, textWidth), x + 7, rowY + 8, included ? 0xFFF0E7D5 : 0xFFB9AFC5, false);
            String status = Component.translatable("cyrivan.undeath_roster.status." + entry.status()).getString();
            graphics.drawString(font, font.plainSubstrByWidth(status + "  Lv " + entry.level(), textWidth), x + 7, rowY + 25, 0xFFB9AFC5, false);
        }
        if (packet.entries().isEmpty()) graphics.drawCenteredString(font, label("empty"), width / 2, listTop() + 12, 0xFFB9AFC5);
        if (maxScroll() > 0) {
            int scrollX = left() + panelWidth() - 8;
            int listHeight = listBottom() - listTop();
            // With a 460-high panel, the list is 322 pixels and shows 6 rows; for 10 entries the
            // thumb is 322*6/10 = 193 pixels, and at scroll 2 of 4 it sits (322-193)*2/4 = 64
            // pixels down.
            int thumb = Math.max(12, listHeight * visibleRows() / packet.entries().size());
            int thumbY = listTop() + (listHeight - thumb) * scroll / maxScroll();
            graphics.fill(scrollX, listTop(), scrollX + 3, listBottom(), 0xFF33283E);
            graphics.fill(scrollX, thumbY, scrollX + 3, thumbY + thumb, 0xFFB7A0D1);
        }
        super.render(graphics, mouseX, mouseY, partialTick);
        for (int i = 0; i < visibleRows() && scroll + i < packet.entries().size(); i++) {
            int rowY = listTop() + i * (ROW_HEIGHT + 4);
            // The name tooltip covers only the text area left of the buttons, so it does not hide
            // their own tooltips.
            if (mouseX >= left() + 13 && mouseX < left() + panelWidth() - 148 && mouseY >= rowY && mouseY < rowY + ROW_HEIGHT)
                graphics.renderTooltip(font, font.split(Component.literal(UndeathMinionRosterScreen.displayName(packet.entries().get(scroll + i))), Math.max(40, Math.min(260, width - 24))), mouseX, mouseY);
        }
    }

    @Override public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) { }
    @Override public boolean isPauseScreen() { return false; }
    @Override public void onClose() { minecraft.setScreen(parent); }

    @Override public boolean mouseScrolled(double x, double y, double horizontal, double amount) {
        if (y >= listTop() && y <= listBottom()) {
            scroll = Mth.clamp(scroll - (int) Math.signum(amount), 0, maxScroll());
            // The buttons belong to the visible rows, so they must be recreated after scrolling.
            rebuild();
            return true;
        }
        return super.mouseScrolled(x, y, horizontal, amount);
    }

    private int panelWidth() { return Math.min(500, width - 16); }
    private int panelHeight() { return Math.min(460, height - 16); }
    private int left() { return (width - panelWidth()) / 2; }
    private int top() { return (height - panelHeight()) / 2; }
    private int listTop() { return top() + 100; }
    private int listBottom() { return footerY() - 8; }
    private int footerY() { return top() + panelHeight() - 30; }
    /**
     * Adds 4 because the last row needs no gap below it: (322 + 4) / 48 = 6.
     */
    private int visibleRows() { return Math.max(1, (listBottom() - listTop() + 4) / (ROW_HEIGHT + 4)); }
    private int maxScroll() { return Math.max(0, packet.entries().size() - visibleRows()); }
    private static Component label(String key, Object... args) { return Component.translatable("cyrivan.undeath_party." + key, args); }
}
