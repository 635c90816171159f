/*
 * Client screen that shows one church altar in a centred panel with four tabs, a scrollable
 * content area and action buttons. The constructor stores the snapshot the screen opened with, and
 * currentAltar swaps in the newest synced entry from ChurchAltarClientState on every init and
 * render, so the panel follows live updates. render draws the frame, delegates to one tab method,
 * and the text, bar and picture helpers each draw a block and return the y below it. render turns
 * that final y into maxScroll, which the wheel and drag handlers clamp against. consumeRiftRequest
 * lets outside code take a pending rift directory request once.
 */
package com.cyrivan.client.ui.church;

import com.cyrivan.client.ui.CyriVanHudState;
import com.cyrivan.client.ui.life.LightVowScreen;
import com.cyrivan.game.alignment.FaithColors;
import com.cyrivan.game.alignment.GodType;
import com.cyrivan.game.fungal.FungalHungerPolicy;
import com.cyrivan.network.ChurchAltarSyncPacket;
import com.cyrivan.network.CyriVanNetwork;
import com.cyrivan.network.OpenChurchAltarScreenPacket;
import com.cyrivan.network.RequestAltarWarMapPacket;
import com.cyrivan.network.end.EndRiftDirectoryRequestPacket;
import com.cyrivan.registry.GodItems;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class ChurchAltarScreen extends Screen {
    /**
     * Fixed panel width in pixels; tab buttons, content inset, scrollbar track and the Done button
     * are all placed relative to it, while the height adapts to the window.
     */
    private static final int PANEL_WIDTH = 280;

    /**
     * Null is normalized to an empty string, so the equals check in consumeRiftRequest and the
     * realm label never see null.
     */
    private final String dimensionId;
    /**
     * Snapshot the screen was opened with; its position is the key for every live lookup, and when
     * it is null currentAltar returns null and the panel only shows the removed message.
     */
    private final ChurchAltarSyncPacket.Entry altar;
    /**
     * 0 overview, 1 conflict, 2 age, 3 community; any other value falls to the overview branch of
     * the render switch.
     */
    private int selectedTab;
    /**
     * Pixel offset of the content; maxScroll is recomputed at the end of each render from the
     * drawn height, so it always reflects the previous frame.
     */
    private int scroll;
    private int maxScroll;
    /**
     * Stay null unless init created them; render only updates their active flag when non-null.
     */
    private Button vows;
    private Button rifts;
    /**
     * riftRequested is set by the rift button and cleared by consumeRiftRequest or when that
     * button turns inactive; draggingScroll holds between a press on the track and the left-button
     * release.
     */
    private boolean riftRequested; private boolean draggingScroll;
    /**
     * One cached ItemStack per Item so picture does not build a new stack every frame.
     */
    private final Map<Item, ItemStack> icons = new HashMap<>();

    /**
     * The position is marked present in ChurchAltarClientState as soon as the screen exists,
     * before the first init or render.
     */
    public ChurchAltarScreen(String dimensionId, ChurchAltarSyncPacket.Entry altar) {
        super(Component.translatable("cyrivan.church.screen.title"));
        this.dimensionId = dimensionId == null ? "" : dimensionId;
        this.altar = altar;
        if (altar != null) {
            ChurchAltarClientState.markPresent(altar.pos());
        }
    }

    /**
     * Panel is at most 260 tall and otherwise leaves 6 pixels above and below; a 200-pixel window
     * gives 188.
     */
    private int panelHeight() {
        return Math.min(260, height - 12);
    }

    private int left() {
        return (width - PANEL_WIDTH) / 2;
    }

    private int top() {
        return (height - panelHeight()) / 2;
    }

    /**
     * init runs again on every resize, so the optional buttons and the drag flag are reset before
     * the widgets are rebuilt; which optional button appears is decided only here from the live
     * altar and the player's HUD god.
     */
    @Override
    protected void init() {
        vows = null;
        rifts = null;
        this.draggingScroll = false;
        int x = left();
        int panelTop = top();
        // Tab buttons sit on a 64-pixel pitch starting at x + 12, matching the underline drawn in
        // render at x + 12 + tab * 64.
        addRenderableWidget(Button.builder(Component.translatable("cyrivan.church.screen.overview"),
                        button -> selectTab(0)).bounds(x + 12, panelTop + 29, 60, 20)
                .build());
        addRenderableWidget(Button.builder(Component.translatable("cyrivan.church.screen.conflict"),
                        button -> selectTab(1)).bounds(x + 76, panelTop + 29, 60, 20)
                .build());
        Button ageTab = Button.builder(Component.translatable("cyrivan.church.screen.age"),
                        button -> selectTab(2)).bounds(x + 140, panelTop + 29, 60, 20)
                .build();
        ageTab.setTooltip(Tooltip.create(Component.translatable("cyrivan.church.screen.age_hint")));
        addRenderableWidget(ageTab);
        addRenderableWidget(Button.builder(Component.translatable("cyrivan.church.screen.community_tab"),
                        button -> selectTab(3)).bounds(x + 204, panelTop + 29, 64, 20)
                .build());
        // Sends the dimension and altar position to the server; with no altar the click does
        // nothing.
        addRenderableWidget(Button.builder(Component.translatable("cyrivan.church.screen.war_map"),
                button -> {
                    if (altar != null) CyriVanNetwork.sendToServer(new RequestAltarWarMapPacket(dimensionId, altar.pos()));
                }).bounds(x + 12, panelTop + panelHeight() - 28, 96, 20).build());

        // The rift button needs an active altar owned by END and a player whose HUD god is END;
        // the vows button below needs the same for LIFE, and since a god id cannot be both, the
        // shared bounds never overlap.
        var live = currentAltar();
        if (live != null && live.active() && GodType.END.id().equals(live.godId())
                && GodType.END.id().equals(CyriVanHudState.current().godId())) {
            rifts = addRenderableWidget(Button.builder(Component.translatable("cyrivan.end_directory.button"),
                    button -> {
                        riftRequested = true;
                        CyriVanNetwork.sendToServer(new EndRiftDirectoryRequestPacket(live.pos()));
                    }).bounds(x + 112, panelTop + panelHeight() - 28, 84, 20).build());
        }
        if (live != null && live.active() && GodType.LIFE.id().equals(live.godId())
                && GodType.LIFE.id().equals(CyriVanHudState.current().godId())) {
            vows = Button.builder(Component.translatable("cyrivan.church.screen.vows"),
                    button -> minecraft.setScreen(new LightVowScreen(this))).bounds(x + 112, panelTop + panelHeight() - 28, 84, 20).build();
            vows.setTooltip(Tooltip.create(Component.translatable("cyrivan.light_vow.open_description")));
            addRenderableWidget(vows);
        }
        addRenderableWidget(Button.builder(Component.translatable("gui.done"), button -> onClose())
                .bounds(x + PANEL_WIDTH - 76, panelTop + panelHeight() - 28, 64, 20)
                .build());
    }

    /**
     * Resetting the offset keeps a long tab's scroll from carrying into a shorter one; the next
     * render recomputes maxScroll for the new tab.
     */
    private void selectTab(int tab) {
        selectedTab = tab;
        scroll = 0;
        maxScroll = 0;
    }

    /**
     * The three empty background overrides suppress the default dimming and blur; render paints
     * its own full-screen tint instead.
     */
    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
    }

    @Override
    protected void renderBlurredBackground(float partialTick) {
    }

    @Override
    public void renderTransparentBackground(GuiGraphics graphics) {
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
        var live = currentAltar();
        // Faith is null when there is no entry, when godId is null or when the id is unknown; a
        // null faith selects the unclaimed branch below.
        GodType faith = live == null ? null : GodType.byId(live.godId() == null ? "" : live.godId()).orElse(null);
        // Light grey accent when no faith is known.
        int accent = faith == null ? 0xFFE3E3E3 : FaithColors.argb(faith);
        int x = left(), y = top(), bottom = y + panelHeight();

        graphics.fill(0, 0, width, height, 0xC0101614);
        graphics.fill(x, y, x + PANEL_WIDTH, bottom, 0xF0141519);
        graphics.fill(x, y, x + PANEL_WIDTH, y + 2, accent);
        graphics.drawCenteredString(font, title, width / 2, y + 12, 0xFFFFFF);
        // Underline for the selected tab, 60 wide at a 64 pitch: tab 2 spans x + 140 to x + 200,
        // exactly under the age button.
        graphics.fill(x + 12 + selectedTab * 64, y + 50, x + 72 + selectedTab * 64, y + 52, accent);
        graphics.fill(x + 12, bottom - 34, x + PANEL_WIDTH - 12, bottom - 33, 0xFF41464D);
        // Activity is refreshed every frame from live data; the rift button also requires the
        // player's HUD god to still be END, and losing that drops any pending rift request.
        if (vows != null) vows.active = live != null && live.active() && GodType.LIFE.id().equals(live.godId());
        if (rifts != null) {
            rifts.active = live != null && live.active() && GodType.END.id().equals(live.godId())
                    && GodType.END.id().equals(CyriVanHudState.current().godId());
            if (!rifts.active) riftRequested = false;
        }

        // Content runs from y + 60 to bottom - 39; drawing starts shifted up by the scroll offset
        // and the scissor clips everything outside that band.
        int contentX = x + 18, contentY = y + 60, contentBottom = bottom - 39;
        int tY = contentY - scroll;
        graphics.enableScissor(x + 12, contentY, x + PANEL_WIDTH - 12, contentBottom);
        // A missing or inactive altar shows only the removed message; an active altar without a
        // known faith shows claiming instructions; otherwise the owner line and the selected tab
        // follow.
        if (live == null || !live.active()) {
            tY = text(graphics, Component.translatable("cyrivan.church.screen.removed"), contentX, tY, 0xE88989);
        } else if (faith == null) {
            tY = text(graphics, Component.translatable("cyrivan.church.screen.unclaimed"), contentX, tY, 0xF0E6B0);
            tY = picture(graphics, essence(), "claim_step",
                    Component.translatable("cyrivan.church.screen.claim_hint"), contentX, tY, 0xE8EDF3);
            if (live.drained()) {
                tY = text(graphics, Component.translatable("cyrivan.church.drained"), contentX, tY, 0xB9C0C9);
            }
            // Claiming costs 25 faith, which a fungal player sees converted through
            // FungalHungerPolicy and worded as hunger.
            boolean claimFungal = "fungal".equals(CyriVanHudState.current().godId());
            int claimCost = claimFungal ? FungalHungerPolicy.hungerCostForFaith(25) : 25;
            tY = text(graphics, Component.translatable(claimFungal
                            ? "cyrivan.church.screen.claim_hunger"
                            : "cyrivan.church.screen.claim_cost", claimCost), contentX, tY,
                    0xB9C0C9);
            tY = picture(graphics, Items.EXPERIENCE_BOTTLE, "history_step",
                    Component.translatable("cyrivan.church.screen.history_hint"),
                    contentX, tY + 4, 0xE8EDF3);
        } else {
            tY = text(graphics, Component.translatable("cyrivan.church.screen.owner", faith.displayName()), contentX, tY, accent);
            tY = switch (selectedTab) {
                case 1 -> conflict(graphics, live, contentX, tY);
                case 2 -> age(graphics, live, contentX, tY, accent);
                case 3 -> community(graphics, live, contentX, tY, accent);
                default -> overview(graphics, live, contentX, tY);
            };
        }
        graphics.disableScissor();
        // Adding scroll back cancels the shift applied to tY, giving the full content height; with
        // 300 pixels of content and a 161-pixel band (panel height 260), maxScroll is 139.
        int contentHeight = tY + scroll - contentY;
        maxScroll = Math.max(0, contentHeight - (contentBottom - contentY));
        // Clamping handles content that shrank since the last frame, such as a resize or changed
        // data.
        scroll = Math.min(scroll, maxScroll);
        if (maxScroll > 0) {
            int trackH = contentBottom - contentY;
            // Thumb length is proportional to the visible share with a 12-pixel minimum: 161 * 161
            // / 300 = 86, so the thumb travels 75 pixels as scroll goes from 0 to 139.
            int thumbH = Math.max(12, trackH * trackH / contentHeight);
            int thumbY = contentY + (trackH - thumbH) * scroll / maxScroll;
            graphics.fill(x + PANEL_WIDTH - 9, contentY, x + PANEL_WIDTH - 7, contentBottom, 0xFF30363D);
            graphics.fill(x + PANEL_WIDTH - 9, thumbY, x + PANEL_WIDTH - 7, thumbY + thumbH, accent);
        }
        // Widgets are drawn last, outside the scissor, so buttons sit on top of the panel fill.
        super.render(graphics, mouseX, mouseY, partialTicks);
    }

    /**
     * Each block returns the y below itself; ratio bars guard a non-positive target by showing an
     * empty bar.
     */
    private int overview(GuiGraphics g, ChurchAltarSyncPacket.Entry live, int x, int y) {
        y = text(g, Component.translatable("cyrivan.church.screen.level_radius", live.level(), live.radius()), x, y, 0xE8EDF3);
        y = bar(g, Component.translatable("cyrivan.church.screen.xp", format(live.experience()), format(live.nextLevelExperience())), x, y,
                live.nextLevelExperience() <= 0 ? 0 : live.experience() / live.nextLevelExperience(), 0xFF6DA7FF);
        if (live.naturalGrowth() != null) {
            // Paused wins when the altar is drained or invaded, then waiting when the base rate is
            // not positive; the shown rate is always base rate times recovery multiplier.
            String key = live.drained() || live.invasionGodId() != null
                    ? "natural_paused"
                    : live.naturalGrowth().baseXpPerMinute() <= 0
                    ? "natural_waiting"
                    : "natural_rate";
            y = text(g, Component.translatable(
                            "cyrivan.church.screen." + key,
                            format(live.naturalGrowth().baseXpPerMinute() * live.recoveryMultiplier())),
                    x, y, 0x9ED8B5);
            y = picture(g, Items.VILLAGER_SPAWN_EGG, "natural_step",
                    Component.translatable("cyrivan.church.screen.natural_prayer"), x, y, 0xE8EDF3);
            if (live.naturalGrowth().sharedColumns() > 0) {
                y = text(g, Component.translatable("cyrivan.church.screen.natural_shared"), x, y, 0xB9C0C9);
            }
        }
        y = bar(g, Component.translatable("cyrivan.church.screen.offering", format(live.offeringQuestProgress()), format(live.offeringQuestTarget())), x, y,
                live.offeringQuestTarget() <= 0 ? 0 : live.offeringQuestProgress() / live.offeringQuestTarget(), 0xFF7AD983);
        y = text(g, Component.translatable("cyrivan.church.screen.multiplier", format(live.experienceMultiplier())), x, y, 0xD6D9A8);
        if (live.community() != null) {
            // The multiplier is shown as a bonus percentage: 1.25 becomes "25.0".
            y = text(g, Component.translatable("cyrivan.church.screen.community_bonus", format((live.community().multiplier() - 1) * 100)), x, y, 0xD6D9A8);
        }
        y = recovery(g, live, x, y);
        y = text(g, Component.translatable("cyrivan.church.screen.completed_offerings", live.completedOfferingQuests()), x, y, 0xB9C0C9);
        y = text(g, Component.translatable("cyrivan.church.screen.theme", format(live.territoryThemePower())), x, y, 0xB9C0C9);
        y = text(g, Component.translatable("cyrivan.church.screen.stored", format(live.storedFaith())), x, y, 0xB9C0C9);
        y = picture(g, Items.IRON_PICKAXE, "dismantle_title",
                Component.translatable("cyrivan.church.screen.dismantle"), x, y, 0xE8EDF3);
        if (live.drained()) {
            y = text(g, Component.translatable("cyrivan.church.drained"), x, y, 0xE8B885);
        }
        if (live.invasionGodId() != null) {
            y = text(g, Component.translatable("cyrivan.church.screen.contested_hint"),
                    x, y, 0xE8B885);
        }
        // The extra 4 pixels separate the location footer from the status lines above.
        y = text(g, Component.translatable("cyrivan.church.screen.location", live.pos().getX() + ", " + live.pos().getY() + ", " + live.pos().getZ()), x, y + 4, 0x8F98A6);
        return text(g, Component.translatable("cyrivan.church.screen.realm", dimensionId), x, y, 0x8F98A6);
    }

    /**
     * An absent or unrecognized invader id is treated as peaceful.
     */
    private int conflict(GuiGraphics g, ChurchAltarSyncPacket.Entry live, int x, int y) {
        GodType invader = GodType.byId(live.invasionGodId() == null ? "" : live.invasionGodId()).orElse(null);
        if (invader == null) y = text(g, Component.translatable("cyrivan.church.screen.peaceful"), x, y, 0x9ED8B5);
        else {
            y = text(g, Component.translatable("cyrivan.church.screen.attacker", invader.displayName()), x, y, FaithColors.argb(invader));
            y = bar(g, Component.translatable("cyrivan.church.screen.capture_progress", format(live.invasionFaith())), x, y,
                    live.requiredFaith() <= 0 ? 0 : live.invasionFaith() / live.requiredFaith(), FaithColors.argb(invader));
            // Known siege states become lowercase translation suffixes; any other value shows the
            // assessing text.
            String state = switch (live.siegeState()) {
                case "CAPTURING", "DEFENDERS", "GUARDIANS", "WAITING", "ABANDONED", "TERRITORY_BLOCKED" ->
                        live.siegeState().toLowerCase(Locale.ROOT);
                default -> "assessing";
            };
            y = text(g, Component.translatable("cyrivan.church.screen.siege_" + state), x, y, 0xE8B885);
            y = text(g, Component.translatable("cyrivan.church.screen.hold_remaining", live.remainingHoldSeconds()),
                    x, y, 0xB9C0C9);
        }
        // The instructional pictures are shown whether or not a siege is running.
        y = picture(g, essence(), "siege_start_step",
                Component.translatable("cyrivan.church.screen.siege_start"), x, y + 6, 0xE8EDF3);
        y = picture(g, Items.SHIELD, "siege_hold_step",
                Component.translatable("cyrivan.church.screen.siege_rules"), x, y, 0xE8EDF3);
        y = picture(g, Items.CLOCK, "siege_stay_step",
                Component.translatable("cyrivan.church.screen.siege_abandon"), x, y, 0xE8EDF3);
        y = text(g, Component.translatable("cyrivan.church.screen.siege_no_offerings"),
                x, y, 0xB9C0C9);
        y = recovery(g, live, x, y + 6);
        return picture(g, Items.EXPERIENCE_BOTTLE, "history_step",
                Component.translatable("cyrivan.church.screen.history_hint"), x, y, 0xE8EDF3);
    }

    /**
     * The recovery line appears only while the target level is above the current level; otherwise
     * y is returned unchanged.
     */
    private int recovery(GuiGraphics g, ChurchAltarSyncPacket.Entry live, int x, int y) {
        return live.recoveryTargetLevel() <= live.level() ? y : text(g, Component.translatable("cyrivan.church.screen.recovery", live.recoveryTargetLevel(), format(live.recoveryMultiplier())), x, y, 0xD6D9A8);
    }

    private int age(GuiGraphics g, ChurchAltarSyncPacket.Entry live, int x, int y, int accent) {
        var age = live.age();
        // Null age data means nothing has been synced yet, which differs from an explicit
        // unsupported flag.
        if (age == null) return text(g, Component.translatable("cyrivan.church.screen.age_waiting"), x, y, 0xB9C0C9);
        if (!age.supported()) return text(g, Component.translatable("cyrivan.church.screen.age_unavailable"), x, y, 0xB9C0C9);
        String status = age.active() ? "active" : age.qualified() ? "rival" : "building";
        y = text(g, Component.translatable("cyrivan.church.screen.age_" + status), x, y + 4, accent);
        if (GodType.UNDEATH.id().equals(live.godId())) y = text(g, Component.translatable("cyrivan.church.screen.age_bonus.death"), x, y, 0xE8EDF3);
        // Checks run in order, so the first unmet requirement is shown: score 40 against a minimum
        // of 50 gives grow_score even if anchors are also short.
        String nextKey = age.active() ? "defend" : age.score() < age.minimumScore() ? "grow_score"
                : age.anchors() < age.requiredAnchors() ? "grow_anchors"
                : age.highestLevel() < age.capitalLevel() ? "grow_capital" : "surpass";
        y = picture(g, Items.COMPASS, "next_step",
                Component.translatable("cyrivan.church.screen.age_next_" + nextKey),
                x, y, 0xD6D9A8);
        y = bar(g, Component.translatable("cyrivan.church.screen.age_score", format(age.score()),
                        format(age.minimumScore())), x, y,
                age.minimumScore() <= 0 ? 1 : age.score() / age.minimumScore(), accent);
        y = bar(g, Component.translatable("cyrivan.church.screen.age_anchors", age.anchors(),
                        age.requiredAnchors(), age.anchorLevel()), x, y,
                age.requiredAnchors() <= 0 ? 1 : age.anchors() / (double) age.requiredAnchors(), accent);
        y = bar(g, Component.translatable("cyrivan.church.screen.age_capital", age.highestLevel(),
                        age.capitalLevel()), x, y,
                age.capitalLevel() <= 0 ? 1 : age.highestLevel() / (double) age.capitalLevel(), accent);
        // This altar counts as an anchor once its level reaches the anchor level.
        y = text(g, Component.translatable(live.level() >= age.anchorLevel()
                        ? "cyrivan.church.screen.age_this_anchor"
                        : "cyrivan.church.screen.age_this_develop", age.anchorLevel()),
                x, y + 4, 0xE8EDF3);
        y = picture(g, Items.EXPERIENCE_BOTTLE, "strength_step",
                Component.translatable("cyrivan.church.screen.age_score_hint"), x, y + 4, 0xE8EDF3);
        y = picture(g, Items.BEACON, "age_hold_step",
                Component.translatable("cyrivan.church.screen.age_reversible"), x, y, 0xE8EDF3);
        return y;
    }

    /**
     * Devotion, community and presence are used directly as bar fractions and shown multiplied by
     * 100 as percentages.
     */
    private int community(GuiGraphics g, ChurchAltarSyncPacket.Entry live, int x, int y, int accent) {
        var activity = live.community();
        if (activity == null) {
            return text(g, Component.translatable("cyrivan.church.screen.community_waiting"), x, y, 0xB9C0C9);
        }
        y = text(g, Component.translatable("cyrivan.church.screen.community_title"), x, y + 4, accent);
        y = bar(g, Component.translatable("cyrivan.church.screen.community_devotion",
                        format(activity.devotion() * 100)), x, y, activity.devotion(), accent);
        y = bar(g, Component.translatable("cyrivan.church.screen.community_people",
                        format(activity.community() * 100)), x, y, activity.community(), accent);
        y = bar(g, Component.translatable("cyrivan.church.screen.community_presence",
                        format(activity.presence() * 100)), x, y, activity.presence(), accent);
        y = text(g, Component.translatable("cyrivan.church.screen.community_bonus",
                format((activity.multiplier() - 1) * 100)), x, y, 0xD6D9A8);
        // Fungal altars get the feeding step; others get the prayer step, naming the player's
        // current sneak and use key bindings.
        boolean fungal = GodType.FUNGAL.id().equals(live.godId());
        y = picture(g, fungal ? Items.BROWN_MUSHROOM : Items.BOOK,
                fungal ? "community_feed_step" : "community_pray_step",
                fungal ? Component.translatable("cyrivan.church.screen.community_feed")
                        : Component.translatable(
                        "cyrivan.church.screen.community_pray",
                        minecraft.options.keyShift.getTranslatedKeyMessage(),
                        minecraft.options.keyUse.getTranslatedKeyMessage()),
                x, y + 4, 0xE8EDF3);
        y = picture(g, Items.VILLAGER_SPAWN_EGG, "community_people_step",
                Component.translatable("cyrivan.church.screen."
                        + (fungal ? "community_count_fungal" : "community_count")),
                x, y, 0xE8EDF3);
        y = picture(g, Items.CLOCK, "community_return_step",
                Component.translatable("cyrivan.church.screen.community_return"),
                x, y, 0xE8EDF3);
        return text(g, Component.translatable("cyrivan.church.screen.community_rules"), x, y, 0xB9C0C9);
    }

    /**
     * Draws a 16-pixel icon at x with the title and body wrapped to 216 pixels at x + 24; the
     * result is at least y + 24 so short entries clear the icon, plus an 8-pixel gap. One title
     * line and one body line with a line height of 9 end at y + 24 and return y + 32.
     */
    private int picture(GuiGraphics g, Item item, String key, Component body, int x, int y, int color) {
        g.renderItem(icons.computeIfAbsent(item, ItemStack::new), x, y + 2);
        int tY = y;
        for (FormattedCharSequence line : font.split(Component.translatable("cyrivan.church.screen." + key), 216)) {
            g.drawString(font, line, x + 24, tY, color, false);
            tY += font.lineHeight + 2;
        }
        tY += 2;
        for (FormattedCharSequence line : font.split(body, 216)) {
            g.drawString(font, line, x + 24, tY, 0xB9C0C9, false);
            tY += font.lineHeight + 2;
        }
        return Math.max(y + 24, tY) + 8;
    }

    /**
     * Uses the essence item of the player's HUD god as the icon; an unrecognized id falls back to
     * an amethyst shard.
     */
    private Item essence() {
        return GodType.byId(CyriVanHudState.current().godId()).map(type -> switch (type) {
            case LIFE -> GodItems.LIFE_ESSENCE.get();
            case UNDEATH -> GodItems.UNDEATH_ESSENCE.get();
            case PLANT -> GodItems.PLANT_ESSENCE.get();
            case WATER -> GodItems.WATER_ESSENCE.get();
            case FIRE -> GodItems.FIRE_ESSENCE.get();
            case WIND -> GodItems.WIND_ESSENCE.get();
            case END -> GodItems.END_ESSENCE.get();
            case FUNGAL -> GodItems.FUNGAL_ESSENCE.get();
        }).orElse(Items.AMETHYST_SHARD);
    }

    /**
     * Wraps to 240 pixels, steps lineHeight + 2 per line and adds a 3-pixel gap after the block.
     */
    private int text(GuiGraphics g, Component text, int x, int y, int color) {
        for (FormattedCharSequence line : font.split(text, 240)) {
            g.drawString(font, line, x, y, color, false);
            y += font.lineHeight + 2;
        }
        return y + 3;
    }

    /**
     * Draws the label, then a 6-pixel track 240 wide; progress is clamped to 0..1 and a NaN or
     * infinite value draws empty, so 0.5 fills 120 pixels. The result leaves 6 pixels below the
     * bar.
     */
    private int bar(GuiGraphics g, Component label, int x, int y, double progress, int color) {
        y = text(g, label, x, y, 0xE7ECF4);
        int width = 240;
        g.fill(x, y, x + width, y + 6, 0xFF2B3038);
        int fill = Double.isFinite(progress) ? (int) Math.round(width * Math.max(0, Math.min(1, progress))) : 0;
        g.fill(x, y, x + fill, y + 6, color);
        return y + 12;
    }

    /**
     * Returning false keeps a single-player game running while the screen is open.
     */
    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * The wheel only scrolls inside the clipped content band; elsewhere the event goes to the
     * default handling. Each notch moves 24 pixels, and positive deltaY scrolls toward the top.
     */
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {
        if (mouseX < left() + 12 || mouseX >= left() + PANEL_WIDTH - 12
                || mouseY < top() + 60 || mouseY >= top() + panelHeight() - 39) {
            return super.mouseScrolled(mouseX, mouseY, deltaX, deltaY);
        }
        scroll = Math.max(0, Math.min(maxScroll, scroll - (int) Math.round(deltaY * 24)));
        return true;
    }


    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // The hit strip from PANEL_WIDTH - 12 to PANEL_WIDTH - 4 is wider than the drawn 2-pixel
        // track at -9 to -7; a press jumps the thumb to the mouse and starts a drag.
        if (button == 0 && maxScroll > 0
                && mouseX >= left() + PANEL_WIDTH - 12 && mouseX <= left() + PANEL_WIDTH - 4
                && mouseY >= top() + 60 && mouseY <= top() + panelHeight() - 39) {
            this.draggingScroll = true;
            moveScrollThumb(mouseY);
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (draggingScroll && button == 0) {
            moveScrollThumb(mouseY);
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (draggingScroll && button == 0) {
            draggingScroll = false;
            return true;
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    /**
     * trackHeight equals the content band height from render, and trackHeight + maxScroll equals
     * the content height while scrolling is possible, so the thumb matches the drawn one. The
     * thumb centre follows the mouse: with track 161 and maxScroll 139 the thumb is 86, mouse at
     * trackTop + 43 gives scroll 0 and at trackTop + 118 gives 139.
     */
    private void moveScrollThumb(double mouseY) {
        int trackTop = top() + 60;
        int trackHeight = panelHeight() - 99;
        int thumbHeight = Math.max(12, trackHeight * trackHeight / (trackHeight + maxScroll));
        double progress = (mouseY - trackTop - thumbHeight * 0.5) / Math.max(1, trackHeight - thumbHeight);
        scroll = (int) Math.round(maxScroll * Math.max(0, Math.min(1, progress)));
    }

    /**
     * Prefers the live synced entry, then an empty entry if the position was reported removed, and
     * otherwise the opening snapshot.
     */
    private ChurchAltarSyncPacket.Entry currentAltar() {
        if (altar == null) return null;
        var live = ChurchAltarClientState.entryAt(altar.pos());
        if (live != null) return live;
        return ChurchAltarClientState.wasRemoved(altar.pos())
                ? OpenChurchAltarScreenPacket.empty(altar.pos()) : altar;
    }

    /**
     * Returns true once per rift click, only when the dimension and position match and the altar
     * is still an active END altar; the flag is cleared so repeated calls return false.
     */
    public boolean consumeRiftRequest(String dimension, BlockPos pos) {
        var live = currentAltar();
        if (!riftRequested || !dimensionId.equals(dimension) || live == null
                || !live.active() || !live.pos().equals(pos)
                || !GodType.END.id().equals(live.godId())) return false;
        riftRequested = false;
        return true;
    }

    /**
     * Locale.ROOT keeps a dot as the decimal separator in any user locale; 12.345 becomes "12.3".
     */
    private static String format(double value) {
        return String.format(Locale.ROOT, "%.1f", value);
    }
}
