/*
 * Draws the spirit dream HUD: a progress bar toward the next ability unlock with a centred label
 * above it, plus a wrapped hint in the top-left corner. The same event handlers also cancel
 * vanilla layers during a dream. They keep no state of their own and read everything from
 * SpiritCultivationClient, CyriVanHudState and the other spirit client classes on each frame.
 */
package com.cyrivan.client.spirit;

import com.cyrivan.client.GodClientInputHandler;
import com.cyrivan.client.ui.CyriVanHudState;
import com.cyrivan.game.alignment.FaithColors;
import com.cyrivan.game.alignment.GodType;
import com.cyrivan.game.spirit.SpiritCultivationPolicy;
import com.cyrivan.network.PlayerHudStatePacket;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

/** Compact realm progress HUD shown while visiting a spirit dream. */
public final class SpiritCultivationHud {
    private SpiritCultivationHud() {
    }

    /** Hides vanilla HUD layers while in a spirit dream. */
    @SubscribeEvent
    public static void hideVanillaLayers(RenderGuiLayerEvent.Pre event) {
        // In soul space every layer except subtitles is cancelled; elsewhere in the dream only the
        // experience bar and level are cancelled.
        if (!SpiritDreamClient.active()) return;
        ResourceLocation layer = event.getName();
        // Soul space keeps only subtitles; the experience layers are always hidden.
        if (SpiritDreamClient.soulSpaceActive()
                        && !layer.equals(VanillaGuiLayers.SUBTITLE_OVERLAY)
                || layer.equals(VanillaGuiLayers.EXPERIENCE_BAR)
                || layer.equals(VanillaGuiLayers.EXPERIENCE_LEVEL)) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void render(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // Nothing is drawn without a level or player, with a screen open, with the GUI hidden,
        // outside a cultivable visit or in soul space.
        if (mc.level == null || mc.player == null || mc.screen != null || mc.options.hideGui
                || !SpiritDreamVisitClient.cultivable() || SoulSpaceClient.active()) return;
        GuiGraphics g = event.getGuiGraphics();
        int width = g.guiWidth();
        int height = g.guiHeight();
        // Screens under 80 by 100 scaled pixels draw nothing.
        if (width < 80 || height < 100) return;

        drawCultivationBar(mc, g);

        int y = 8;
        // Bodyless players get the bar but no hint.
        if (!DeathCallingClient.bodyless()) {
            GodType recent = SpiritOrbClient.recent(mc.level.getGameTime());
            // Priority: a ready calling, then a recently gathered orb energy, then the soul
            // inspection hint, then nothing once gathering has started, else the key hint.
            Component hint = SpiritCallingClient.ready()
                    ? Component.translatable("cyrivan.cultivation.calling_key",
                            GodClientInputHandler.spiritSettingsKeyName())
                    : recent != null
                    ? Component.translatable("cyrivan.cultivation.gathering", recent.displayName())
                    : SpiritOrbClient.inspectionHint(mc.level.getGameTime())
                    ? Component.translatable("cyrivan.cultivation.soul_hint",
                            GodClientInputHandler.spiritSettingsKeyName())
                    : SpiritOrbClient.gatheringStarted()
                    ? Component.empty()
                    : Component.translatable("cyrivan.cultivation.key_hint");
            // Wrapped to the screen width less 16, one font line per row from y = 8.
            for (FormattedCharSequence line : mc.font.split(hint, width - 16)) {
                g.drawString(mc.font, line, 8, y, 0xFFE0E0E0, true);
                y += mc.font.lineHeight;
            }
        }
    }

    private static void drawCultivationBar(Minecraft mc, GuiGraphics g) {
        var state = SpiritCultivationClient.state();
        PlayerHudStatePacket hud = CyriVanHudState.current();
        // The HUD god id takes precedence, and the snapshot faith is used only when that id is
        // unknown.
        GodType faith = GodType.byId(hud.godId()).orElse(state.faith());
        // The level counts only when it belongs to the displayed faith.
        int level = state.faith() == faith ? state.level() : 0;
        boolean god = SpiritCultivationClient.snapshot().god();
        // Gods have no next unlock, so their bar shows as full.
        var unlock = god ? null : SpiritCultivationPolicy.nextUnlock(faith, state);
        // Grey when no faith resolves, otherwise the faith's colour.
        int color = faith == null ? 0xAEC1C4 : FaithColors.rgb(faith);
        // At most 182 pixels wide with an 8-pixel margin each side, centred horizontally.
        int width = Math.min(182, g.guiWidth() - 16);
        int x = (g.guiWidth() - width) / 2;

        // Lift the bar above the health rows when the player can take damage.
        int healthRows = 0;
        // Heart rows are ceil((max(health, max health) + absorption) / 20); e.g. 40 gives 2 rows,
        // a row spacing of max(3, 9) = 9 and healthRows 39; 20 gives 1 row and 30.
        if (mc.gameMode != null && mc.gameMode.canHurtPlayer()) {
            int hearts = Math.max(
                    1, (int) Math.ceil((Math.max(mc.player.getHealth(), mc.player.getMaxHealth())
                            + mc.player.getAbsorptionAmount()) / 20.0F));
            int rowSpace = Math.max(3, 11 - hearts);
            healthRows = 30 + (hearts - 1) * rowSpace;
        }
        // E.g. a 240-high screen with one heart row puts the bar at 240 - 29 - 30 = 181, never
        // above y = 34.
        int y = Math.max(34, g.guiHeight() - 29 - healthRows);
        // A 5-pixel dark frame with a 3-pixel track inside it.
        g.fill(x, y, x + width, y + 5, 0xDD071115);
        g.fill(x + 1, y + 1, x + width - 1, y + 4, 0xFF293539);

        double fraction = unlock != null
                ? unlock.progress()
                : faith != null ? 1.0 : 0.0;
        // The fill spans the inner width, e.g. 180 pixels at progress 0.5 fills 90.
        int filled = (int) Math.floor((width - 2) * fraction);
        if (filled > 0) {
            // The alpha byte is forced to full, since the faith colour is plain RGB.
            g.fill(x + 1, y + 1, x + 1 + filled, y + 4, 0xFF000000 | color);
        }

        MutableComponent label = faith == null
                ? Component.translatable("cyrivan.cultivation.realm_level", level)
                : Component.translatable("cyrivan.cultivation.realm_faith_level",
                        faith.displayName(), level);
        label = label.withStyle(style -> style.withColor(color));

        Component goal;
        if (unlock != null) {
            String id = unlock.ability().id();
            String key = "cyrivan.guide.ability_title." + id;
            // Uses the ability's translated title if the language has one, otherwise the id with
            // underscores turned into spaces.
            MutableComponent name = Language.getInstance().has(key)
                    ? Component.translatable(key)
                    : Component.literal(id.replace('_', ' '));
            goal = Component.translatable("cyrivan.cultivation.realm_next", name, unlock.level());
        } else {
            goal = Component.translatable(faith == null
                    ? "cyrivan.cultivation.key_hint"
                    : "cyrivan.cultivation.realm_unlocked");
        }
        MutableComponent line = label
                .append(Component.literal("  |  ")
                        .withStyle(style -> style.withColor(0xA7B4B8)))
                .append(goal.copy().withStyle(style -> style.withColor(0xF0F5F6)));
        // Wrapped to at most 260 pixels, and y moves up so the last line ends 3 pixels above the
        // bar.
        List<FormattedCharSequence> lines = mc.font.split(line, Math.min(g.guiWidth() - 16, 260));
        y -= 3 + lines.size() * mc.font.lineHeight;
        for (FormattedCharSequence wrapped : lines) {
            g.drawString(mc.font, wrapped,
                    (g.guiWidth() - mc.font.width(wrapped)) / 2, y, 0xFFFFFFFF, true);
            y += mc.font.lineHeight;
        }
    }
}
