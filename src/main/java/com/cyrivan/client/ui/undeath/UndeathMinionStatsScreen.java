/*
 * Shows one undeath minion's details in a themed panel: its name, level and status, the roles it
 * has, an experience bar, and a scrollable list of stat rows, each with an item icon, a value and
 * a hover hint. The screen keeps the slot UUID it was opened for. When `update` receives a new
 * roster packet, it finds that slot again, rebuilds the cached stat rows and role lines, and
 * passes the packet on to the parent roster screen. The size and refresh buttons send action
 * packets and stay disabled until the next update arrives or five seconds pass.
 */
package com.cyrivan.client.ui.undeath;

import com.cyrivan.game.undeath.UndeathMinionStats;
import com.cyrivan.network.CyriVanNetwork;
import com.cyrivan.network.undeath.UndeathMinionRosterActionPacket;
import com.cyrivan.network.undeath.UndeathMinionRosterPacket;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class UndeathMinionStatsScreen extends Screen {
    private final UndeathMinionRosterScreen parent;
    /**
     * Kept apart from `entry` so the minion can still be looked up after a packet that no longer
     * lists it.
     */
    private final UUID slot;
    /**
     * Null when the latest packet has no entry for `slot`; every use checks for that first.
     */
    private UndeathMinionRosterPacket.Entry entry;
    private int scroll;
    private Button refresh, size;
    private long requestedAt;

    /**
     * `key` and `hint` are suffixes appended to the `cyrivan.undeath_stats.` translation prefix by
     * `label` and the row tooltip.
     */
    private record Stat(Item icon, String key, String value, String hint) {}
    private List<Stat> rows = List.of();
    private List<FormattedCharSequence> traitLines = List.of();

    public UndeathMinionStatsScreen(UndeathMinionRosterScreen parent, UndeathMinionRosterPacket.Entry entry) {
        super(label("title"));
        this.parent = parent;
        slot = entry.slotId();
        this.entry = entry;
        // Only the stat rows are built here; `buildRoles` needs `font` and the screen width, so it
        // runs in `init`.
        rows = buildStats();
    }

    @Override protected void init() {
        traitLines = buildRoles();
        // Action buttons are a third of the usable width, clamped to 30..70, and the size button
        // takes the rest. With `panelWidth` 500: `width` 474, `action` = min(70, 154) = 70,
        // `center` = 474 - 140 - 12 = 322.
        int gap = 6, width = panelWidth() - 26, action = Math.min(70, Math.max(30, (width - gap * 2) / 3)), center = width - action * 2 - gap * 2;
        addRenderableWidget(Button.builder(Component.translatable("gui.back"), b -> onClose()).bounds(left() + 13, footer(), action, 20).build());
        size = addRenderableWidget(Button.builder(label("normal_size"), b -> {
            if (entry == null) return;
            setPending();
            // Requests the opposite of the current state: a minion at normal size asks for
            // "full_growth", otherwise "normal_size".
            CyriVanNetwork.sendToServer(new UndeathMinionRosterActionPacket((entry.stats().normalSize() ? "full_growth" : "normal_size"), slot));
        }).bounds(left() + 13 + action + gap, footer(), center, 20).tooltip(Tooltip.create(label("size_hint"))).build());
        refresh = addRenderableWidget(Button.builder(Component.translatable("cyrivan.undeath_roster.refresh"), b -> {
            setPending();
            // A null slot asks for the whole roster rather than one minion.
            CyriVanNetwork.sendToServer(new UndeathMinionRosterActionPacket("refresh", null));
        }).bounds(left() + panelWidth() - 13 - action, footer(), action, 20).build());
        // Runs after the buttons exist, because `init` runs again on resize and must restore the
        // label and enabled state.
        updateSizeButton();
    }

    /**
     * Disables both request buttons and records the time so that `tick` can unlock them after five
     * seconds.
     */
    private void setPending() {
        refresh.active = false;
        size.active = false;
        requestedAt = Util.getMillis();
    }

    private void updateSizeButton() {
        // An update can arrive before `init` has created the button.
        if (size == null) return;
        size.setMessage(label(entry != null && entry.stats().normalSize() ? "full_growth" : "normal_size"));
        // The size toggle is usable only for a present minion with known stats whose status is not
        // "fallen".
        size.active = entry != null && entry.stats().known() && !"fallen".equals(entry.status());
    }

    public void update(UndeathMinionRosterPacket packet) {
        parent.update(packet);
        // If the slot is gone, `entry` becomes null and `render` shows the "missing" message
        // instead of the details.
        entry = packet.entries().stream().filter(candidate -> candidate.slotId().equals(slot)).findFirst().orElse(null);
        rows = buildStats();
        traitLines = buildRoles();
        // Refresh is unlocked directly, but the size button goes through `updateSizeButton` so its
        // own conditions still apply.
        if (refresh != null) refresh.active = true;
        updateSizeButton();
        // The row count can shrink, for example from 9 to 8 when the flight row drops out, so the
        // scroll offset is clamped again.
        scroll = Mth.clamp(scroll, 0, Math.max(0, stats().size() - visibleRows()));
    }

    private List<Stat> stats() { return rows; }

    private List<Stat> buildStats() {
        if (entry == null) return List.of();
        UndeathMinionStats s = entry.stats();
        ArrayList<Stat> out = new ArrayList<>();
        out.add(new Stat(Items.SLIME_BALL, "size", label(s.normalSize() ? "size_normal" : "size_grown").getString(), "size_hint"));
        out.add(new Stat(Items.IRON_SWORD, "melee", number(entry.attack()), "damage_hint"));
        out.add(new Stat(Items.IRON_CHESTPLATE, "armor", number(s.armor()), "attribute_hint"));
        out.add(new Stat(Items.DIAMOND_CHESTPLATE, "toughness", number(s.toughness()), "attribute_hint"));
        out.add(new Stat(Items.LEATHER_BOOTS, "movement", number(s.movementSpeed()), "speed_hint"));
        // Flight speed is only listed for aerial minions (role flag 4)
        if (s.hasRole(4)) out.add(new Stat(Items.FEATHER, "flight", number(s.flyingSpeed()), "speed_hint"));
        // A negative resistance shows "--". Otherwise the fraction becomes a percentage: 0.25
        // gives `number(25.0)`, which is "25", so the row reads "25%".
        out.add(new Stat(Items.SHIELD, "knockback", s.knockbackResistance() < 0.0 ? "--" : number(s.knockbackResistance() * 100.0) + "%", "attribute_hint"));
        out.add(new Stat(Items.SPYGLASS, "follow", number(s.followRange()), "follow_hint"));
        out.add(new Stat(Items.EXPERIENCE_BOTTLE, "multiplier", "x" + number(entry.xpMultiplier()), "multiplier_hint"));
        return out;
    }

    private List<FormattedCharSequence> roles() { return traitLines; }

    private List<FormattedCharSequence> buildRoles() {
        if (entry == null) return List.of();
        UndeathMinionStats s = entry.stats();
        ArrayList<String> labels = new ArrayList<>();
        // Role bit flags, paired with their translation keys below
        int[] flags = {1, 2, 4, 8, 16};
        String[] keys = {"melee", "ranged", "aerial", "aquatic", "special"};
        // Labels are collected in flag order, one per flag that the stats report.
        for (int i = 0; i < flags.length; i++) if (s.hasRole(flags[i])) labels.add(label("role." + keys[i]).getString());
        // Joins the role names with commas and wraps them to the panel's text width; if no flag is
        // set, the "unknown_roles" text is used instead.
        return font.split(Component.literal(labels.isEmpty() ? label("unknown_roles").getString() : String.join(", ", labels)), panelWidth() - 28);
    }

    @Override public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        UndeathMenuTheme.drawBackdrop(g, width, height);
        UndeathMenuTheme.drawPanel(g, left(), top(), panelWidth(), panelHeight());
        g.drawString(font, title, left() + 14, top() + 12, 0xFFF0E7D5, false);
        // With no entry, only the backdrop, title, "missing" message and widgets are drawn.
        if (entry == null) { g.drawCenteredString(font, label("missing"), width / 2, height / 2, 0xFFB9AFC5); super.render(g, mouseX, mouseY, partialTick); return; }
        String name = UndeathMinionRosterScreen.displayName(entry);
        clipped(g, name, left() + 14, top() + 28, panelWidth() - 28, 0xFFF0E7D5);
        g.drawString(font, label("level_status", entry.level(), Component.translatable("cyrivan.undeath_roster.status." + entry.status())), left() + 14, top() + 42, 0xFFB9AFC5, false);
        List<FormattedCharSequence> roleText = roles();
        for (int i = 0; i < roleText.size(); i++) g.drawString(font, roleText.get(i), left() + 14, top() + 57 + i * font.lineHeight, 0xFFC6ADDF, false);
        // The experience line sits 4 pixels below the last role line, which starts at `top` + 57.
        int xpY = top() + 61 + roleText.size() * font.lineHeight;
        UndeathMinionStats s = entry.stats();
        g.drawString(font, label("experience", number(s.experience()), number(s.nextLevelExperience())), left() + 14, xpY, 0xFFF0E7D5, false);
        int barW = panelWidth() - 28;
        g.fill(left() + 14, xpY + 12, left() + 14 + barW, xpY + 17, 0xFF17111E);
        // With 30 of 120 experience the progress is 0.25, so a 472-pixel bar fills round(118.0) =
        // 118 pixels. A zero or negative requirement leaves the bar empty and avoids dividing by
        // it.
        double progress = s.nextLevelExperience() > 0.0 ? Mth.clamp(s.experience() / s.nextLevelExperience(), 0.0, 1.0) : 0.0;
        g.fill(left() + 14, xpY + 12, left() + 14 + (int) Math.round(barW * progress), xpY + 17, 0xFFC6ADDF);
        List<Stat> shown = stats();
        int visible = visibleRows();
        // Clamped every frame because `visibleRows` changes with the window size.
        scroll = Mth.clamp(scroll, 0, Math.max(0, shown.size() - visible));
        for (int i = 0; i < visible && scroll + i < shown.size(); i++) {
            Stat row = shown.get(scroll + i);
            int rowY = listTop() + i * 24;
            g.renderItem(new ItemStack(row.icon()), left() + 14, rowY + 1);
            clipped(g, label(row.key()).getString(), left() + 36, rowY + 5, panelWidth() - 140, 0xFFB9AFC5);
            // Values are right-aligned so they end 17 pixels inside the panel's right edge.
            g.drawString(font, row.value(), left() + panelWidth() - 17 - font.width(row.value()), rowY + 5, 0xFFF0E7D5, false);
            g.hLine(left() + 14, left() + panelWidth() - 14, rowY + 22, 0xFF393041);
        }
        if (shown.size() > visible) {
            // The track is the visible rows' height and the thumb is proportional to it, at least
            // 12 pixels. For 5 visible of 9 rows: track 120, thumb 120*5/9 = 66, and at scroll 2
            // of 4 the thumb sits (120-66)*2/4 = 27 pixels down.
            int track = Math.max(1, visible * 24), thumb = Math.max(12, track * visible / shown.size()), y = listTop() + (track - thumb) * scroll / Math.max(1, shown.size() - visible);
            g.fill(left() + panelWidth() - 9, listTop(), left() + panelWidth() - 6, listTop() + track, 0xFF33283E);
            g.fill(left() + panelWidth() - 9, y, left() + panelWidth() - 6, y + thumb, 0xFFC6ADDF);
        }
        // Widgets are drawn after the custom content, and tooltips after the widgets, so tooltips
        // stay on top.
        super.render(g, mouseX, mouseY, partialTick);
        if (mouseX >= left() + 14 && mouseX < left() + panelWidth() - 14) {
            // The name tooltip appears only when the name was cut off by `clipped`.
            if (mouseY >= top() + 26 && mouseY < top() + 39 && font.width(name) > panelWidth() - 28) tooltip(g, Component.literal(name), mouseX, mouseY);
            else if (mouseY >= top() + 57 && mouseY < xpY)
                tooltip(g, label("roles_hint"), mouseX, mouseY);
            else if (mouseY >= xpY && mouseY <= xpY + 17)
                tooltip(g, label(s.known() ? "experience_hint" : "legacy_hint"), mouseX, mouseY);
            else if (mouseY >= listTop() && mouseY < listTop() + visible * 24) {
                // Converts the mouse offset into a list index; each row is 24 pixels tall.
                int row = scroll + (mouseY - listTop()) / 24;
                // Guards against hovering the empty space below a short last page.
                if (row < shown.size()) tooltip(g, Component.translatable("cyrivan.undeath_stats." + shown.get(row).hint()), mouseX, mouseY);
            }
        }
    }

    /**
     * Left empty so no default background is drawn; `render` draws the themed backdrop itself.
     */
    @Override public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) { }

    private void clipped(GuiGraphics g, String text, int x, int y, int width, int color) {
        // Too-wide text is cut to fit the width minus the width of "...", and then "..." is
        // appended.
        String shown = font.width(text) <= width ? text : font.plainSubstrByWidth(text, Math.max(0, width - font.width("..."))) + "...";
        g.drawString(font, shown, x, y, color, false);
    }
    private void tooltip(GuiGraphics g, Component text, int x, int y) {
        // Tooltips wrap at the screen width minus 24, kept between 40 and 260 pixels.
        g.renderTooltip(font, font.split(text, Math.max(40, Math.min(260, width - 24))), x, y);
    }
    static String number(double value) {
        // Non-finite and negative values both show "--"; callers use negatives to mean "no value".
        if (!Double.isFinite(value) || value < 0.0) return "--";
        // Large values use three significant digits in scientific form: 2500000.0 gives
        // "2.50e+06".
        if (value >= 1_000_000.0) return String.format(Locale.ROOT, "%.3g", value);
        // Rounds half-up to three decimals and drops trailing zeros: 1.23456 gives "1.235", 2.5
        // gives "2.5", and 100.0 gives "100".
        return BigDecimal.valueOf(value).setScale(3, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
    }
    @Override public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Each wheel notch moves one row; scrolling up (positive `scrollY`) moves toward the top.
        if (mouseY >= listTop() && mouseY < footer() - 8) {
            scroll = Mth.clamp(scroll - (int) Math.signum(scrollY), 0, Math.max(0, stats().size() - visibleRows()));
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    /**
     * The panel is capped at 500 by 460 and keeps an 8-pixel margin on smaller windows.
     */
    private int panelWidth() { return Math.min(500, width - 16); }
    private int panelHeight() { return Math.min(460, height - 16); }
    private int left() { return (width - panelWidth()) / 2; }
    private int top() { return (height - panelHeight()) / 2; }
    private int footer() { return top() + panelHeight() - 30; }
    /**
     * The list starts below the role lines, so it moves down when the roles wrap. With a 460-high
     * panel, one role line and a 9-pixel font: `listTop` = `top` + 95.
     */
    private int listTop() { return top() + 86 + roles().size() * font.lineHeight; }
    /**
     * In that layout, (430 - 8 - 95) / 24 = 13 rows; at least one row is always reported.
     */
    private int visibleRows() { return Math.max(1, (footer() - 8 - listTop()) / 24); }
    @Override public void onClose() { minecraft.setScreen(parent); }
    // Re-enables the buttons if the server has not answered within five seconds
    @Override public void tick() { if (refresh != null && !refresh.active && Util.getMillis() - requestedAt > 5000L) { refresh.active = true; updateSizeButton(); } }
    @Override public boolean isPauseScreen() { return false; }
    private static Component label(String key, Object... args) { return Component.translatable("cyrivan.undeath_stats." + key, args); }
}
