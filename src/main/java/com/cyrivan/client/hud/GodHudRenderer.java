/*
 * Draws the god-alignment HUD from the latest HUD state packet: an ability bar of tiles, optional
 * faith and water or life resource bars, a wind-pressure gauge and a possessed host's health bar.
 * render stops early when the player is unaligned, there is no local player or the god id does not
 * resolve. It then draws the tile bar only if it is visible for that god, and always tries the
 * wind and possession widgets. Each tile layers frame, fill, icon, key hint, active strip, charge
 * bar and cooldown overlay in that order. The only state kept between frames is the smoothed wind
 * pressure. The wheel methods draw the same resources as rings around a centre icon.
 */
package com.cyrivan.client.hud;

import com.cyrivan.client.GodClientInputHandler;
import com.cyrivan.client.ui.CyriVanHudState;
import com.cyrivan.client.ui.life.BlessingClientState;
import com.cyrivan.client.ui.plant.PlantPlacementClientState;
import com.cyrivan.client.ui.undeath.NecromancyClientState;
import com.cyrivan.client.ui.undeath.UndeathCommandClientState;
import com.cyrivan.client.ui.undeath.UndeathPossessionClientState;
import com.cyrivan.client.ui.wind.WindElytraClientState;
import com.cyrivan.game.ability.GodAbility;
import com.cyrivan.game.alignment.FaithColors;
import com.cyrivan.game.alignment.GodType;
import com.cyrivan.network.PlayerHudStatePacket;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

/**
 * Holds only static methods; the private constructor prevents instances.
 */
public final class GodHudRenderer {
    public static final ResourceLocation LAYER_ID = ResourceLocation.fromNamespaceAndPath("cyrivan", "hud");

    /**
     * Charge limits for fire breath, in ticks. 200 ticks fills the tile's charge bar, and 50 is
     * where the start marker sits and where the tile stops looking not-ready.
     */
    private static final int FIRE_BREATH_MAX_CHARGE_TICKS = 200;
    private static final int FIRE_BREATH_MIN_START_TICKS = 50;
    /**
     * The same charge limits for the held water abilities, tidal wave and wave control.
     */
    private static final int WATER_WAVE_MAX_CHARGE_TICKS = 200;
    private static final int WATER_WAVE_MIN_START_TICKS = 50;
    /**
     * A hydration value of 600 ticks (30 seconds at 20 ticks per second) fills the water bar and
     * ring. For example, 300 shows half.
     */
    private static final int WATER_HYDRATION_MAX_TICKS = 20 * 30;
    /**
     * Smoothed gauge value carried from one render call to the next. It is reset to zero whenever
     * the gauge is hidden, so the gauge fills up from empty each time it appears again.
     */
    private static float displayedWindPressure;

    private GodHudRenderer() {
    }

    public static void render(GuiGraphics guiGraphics, int screenWidth, int screenHeight) {
        PlayerHudStatePacket state = CyriVanHudState.current();
        // Unaligned players get no HUD from this renderer at all.
        if (!state.aligned()) {
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null) {
            return;
        }

        // A god id that does not resolve skips drawing instead of failing.
        GodType godType = GodType.byId(state.godId()).orElse(null);
        if (godType == null) {
            return;
        }

        List<GodAbility> abilities = GodHudAbilityResolver.abilities(godType, state);
        if (GodAbilityUiPreferences.barVisible(godType)) {
            renderAbilityTiles(
                guiGraphics,
                minecraft.font,
                screenWidth,
                screenHeight,
                state,
                abilities,
                godType
            );
        }
        // The wind gauge and possession bar are drawn even when the ability bar is hidden.
        renderWindPressure(guiGraphics, minecraft.font, screenWidth, screenHeight, godType);
        renderPossessionHealth(guiGraphics, minecraft.font, screenWidth, screenHeight);
    }

    private static void renderWindPressure(GuiGraphics guiGraphics, Font font, int screenWidth, int screenHeight, GodType godType) {
        // The reset also happens for non-wind gods, so switching back to wind starts the gauge
        // from zero.
        if (godType != GodType.WIND || !WindElytraClientState.active()) {
            displayedWindPressure = 0.0F;
            return;
        }
        // Each call moves 16% of the remaining gap toward the target. From 0 toward 1 the values
        // go 0.16, then 0.2944, and so on. The speed depends on how often render is called, not on
        // game ticks.
        displayedWindPressure = Mth.lerp(0.16F, displayedWindPressure, WindElytraClientState.pressure());

        int gaugeWidth = 88;
        int gaugeHeight = 5;
        int gaugeX = (screenWidth - gaugeWidth) / 2;
        int gaugeY = screenHeight - 68;
        // The inner track is 86 px wide, so a displayed pressure of 0.5 fills 43 px.
        int filledWidth = Math.round((gaugeWidth - 2) * displayedWindPressure);
        boolean stalled = WindElytraClientState.stalled();
        String label = Component.translatable(stalled ? "cyrivan.hud.wind_stall" : "cyrivan.hud.wind_pressure").getString();
        // Centres the translated label over the gauge, 10 px above it.
        int labelX = gaugeX + (gaugeWidth - font.width(label)) / 2;
        int labelColor = stalled ? 0xFFFF6A67 : 0xFFBDEFFF;
        guiGraphics.drawString(font, label, labelX, gaugeY - 10, labelColor, false);
        // Draws the dark outer frame first and the inner track over it, leaving a 1 px border for
        // the fill.
        guiGraphics.fill(gaugeX, gaugeY, gaugeX + gaugeWidth, gaugeY + gaugeHeight, 0xCC171D26);
        guiGraphics.fill(gaugeX + 1, gaugeY + 1, gaugeX + gaugeWidth - 1, gaugeY + gaugeHeight - 1, 0xFF35404A);
        if (filledWidth > 0) {
            guiGraphics.fill(gaugeX + 1, gaugeY + 1, gaugeX + 1 + filledWidth, gaugeY + gaugeHeight - 1,
                stalled ? 0xFFE34F4B : 0xFF70D8E8);
        }
    }

    private static void renderPossessionHealth(GuiGraphics guiGraphics, Font font, int screenWidth, int screenHeight) {
        var level = Minecraft.getInstance().level;
        if (!UndeathPossessionClientState.active() || level == null) {
            return;
        }
        // Nothing is drawn if the host id does not resolve to a living entity in the client level.
        if (!(level.getEntity(UndeathPossessionClientState.hostEntityId()) instanceof LivingEntity host)) {
            return;
        }

        // A floor of 1 keeps the width division below from dividing by zero. Clamping health keeps
        // the fill inside the bar.
        float maxHealth = Math.max(1.0F, host.getMaxHealth());
        float health = Mth.clamp(host.getHealth(), 0.0F, maxHealth);
        int barWidth = 104;
        int barHeight = 6;
        int barX = (screenWidth - barWidth) / 2;
        int barY = screenHeight - 57;
        // Both values round up, so 0.4 health out of 20 reads "1 / 20".
        String label = Mth.ceil(health) + " / " + Mth.ceil(maxHealth);
        guiGraphics.drawString(font, label, (screenWidth - font.width(label)) / 2, barY - 12, 0xFFE0D5D2, true);
        guiGraphics.fill(barX - 1, barY - 1, barX + barWidth + 1, barY + barHeight + 1, 0xFF221B20);
        guiGraphics.fill(barX, barY, barX + barWidth, barY + barHeight, 0xFF49343B);
        // The fill width rounds up. For example, 10 of 20 health on the 104 px bar fills 52 px.
        guiGraphics.fill(barX, barY, barX + Mth.ceil(barWidth * health / maxHealth), barY + barHeight, 0xFFB85B62);
    }

    static void renderAbilityTiles(
        GuiGraphics guiGraphics,
        Font font,
        int screenWidth,
        int screenHeight,
        PlayerHudStatePacket state,
        List<GodAbility> abilities,
        GodType godType
    ) {
        // With no entries, nothing is drawn here, including the faith and resource bars.
        List<GodAbilityUiPreferences.BarEntry> entries = GodAbilityUiPreferences.barEntries(godType, abilities);
        if (entries.isEmpty()) {
            return;
        }
        GodAbilityBarLayout layout = abilityBarLayout(screenWidth, screenHeight, state, godType, entries.size());
        final int tileSize = 18;
        int startX = layout.tileX();
        int startY = layout.tileY();
        // The faith bar sits 8 px left of the first tile and is as tall as the tile layout. Fungal
        // followers get none, which matches the faith flag passed in abilityBarLayout.
        if (state.follower() && godType != GodType.FUNGAL) {
            drawFaithBar(guiGraphics, startX - 8, startY, layout.tileHeight(), state.faith(), state.maxFaith(), godType);
        }
        // Hydration is divided by 600 and light reserve by 150, so a light reserve of 75 draws a
        // half bar.
        if (godType == GodType.WATER) {
            drawResourceBar(guiGraphics, layout,
                mapIntOrZero(state.activeDurations(), "water_hydration") / (double) WATER_HYDRATION_MAX_TICKS,
                0xAA2B5EBD, 0xFF74B6FF);
        } else if (godType == GodType.LIFE) {
            drawResourceBar(guiGraphics, layout,
                mapIntOrZero(state.activeDurations(), "light_reserve") / 150.0D,
                0xFFB59A64, 0xFFFFDF85);
        }

        for (int index = 0; index < entries.size(); index++) {
            GodAbilityUiPreferences.BarEntry entry = entries.get(index);
            GodAbility ability = entry.ability();
            // Always false on this path, so tiles on the bar never get the selection border.
            boolean selected = false;
            int cooldown = mapIntOrZero(state.cooldowns(), ability.id());
            int activeDuration = mapIntOrZero(state.activeDurations(), ability.id());
            // Fire breath reads its charge and active state from separate keys instead of its own
            // id.
            int fireBreathCharge = "fire_breath".equals(ability.id()) ? mapIntOrZero(state.activeDurations(), "fire_breath_charge") : 0;
            int fireBreathActive = "fire_breath".equals(ability.id()) ? mapIntOrZero(state.activeDurations(), "fire_breath_active") : 0;
            boolean heldWaterAbility = "tidal_wave".equals(ability.id()) || "wave_control".equals(ability.id());
            // Each held water ability has its own charge key, for example "tidal_wave_charge".
            int waterWaveCharge = switch (ability.id()) {
                case "tidal_wave" -> mapIntOrZero(state.activeDurations(), "tidal_wave_charge");
                case "wave_control" -> mapIntOrZero(state.activeDurations(), "wave_control_charge");
                default -> 0;
            };
            // The active key is the ability id plus "_active", for example "wave_control_active".
            int waterWaveActive = heldWaterAbility ? mapIntOrZero(state.activeDurations(), ability.id() + "_active") : 0;
            // The key hint comes from the bar slot's bound key, shortened by compactKeyHint to fit
            // the tile corner.
            renderAbilityTile(
                guiGraphics,
                font,
                layout.slotX(index),
                layout.slotY(index),
                tileSize,
                ability,
                cooldown,
                activeDuration,
                fireBreathCharge,
                fireBreathActive,
                waterWaveCharge,
                waterWaveActive,
                compactKeyHint(GodClientInputHandler.barSlotKeyName(entry.slot())),
                godType,
                selected
            );
        }
    }

    /**
     * The faith and resource flags must use the same conditions that renderAbilityTiles uses to
     * draw those bars, so the layout leaves room for exactly what gets drawn. The last two
     * arguments are the god's two bar positions, read with true and with false.
     */
    static GodAbilityBarLayout abilityBarLayout(
        int screenWidth,
        int screenHeight,
        PlayerHudStatePacket state,
        GodType godType,
        int entryCount
    ) {
        return GodAbilityBarLayout.create(
            screenWidth,
            screenHeight,
            entryCount,
            GodAbilityUiPreferences.barVertical(godType),
            state.follower() && godType != GodType.FUNGAL,
            godType == GodType.WATER || godType == GodType.LIFE,
            GodAbilityUiPreferences.barPosition(godType, true),
            GodAbilityUiPreferences.barPosition(godType, false)
        );
    }

    /**
     * The rings are drawn first so the 18 px icon, centred by the 9 px offset, sits on top of
     * them.
     */
    static void renderWheelCenter(
        GuiGraphics guiGraphics,
        Font font,
        int centerX,
        int centerY,
        GodType godType,
        PlayerHudStatePacket state,
        GodAbility ability
    ) {
        renderWheelResources(guiGraphics, centerX, centerY, godType, state);
        renderAbilityIcon(guiGraphics, font, centerX - 9, centerY - 9, 18, ability, 0xFFF4F0D9);
    }

    /** The resource rings around a wheel centre, which the water size crank draws too. */
    public static void renderWheelResources(
        GuiGraphics guiGraphics,
        int centerX,
        int centerY,
        GodType godType,
        PlayerHudStatePacket state
    ) {
        // The faith ring is the outer one at radius 27. A maxFaith of zero or less shows an empty
        // ring.
        if (state.follower() && godType != GodType.FUNGAL) {
            double faith = state.maxFaith() <= 0 ? 0.0 : (double) state.faith() / state.maxFaith();
            drawWheelRing(guiGraphics, centerX, centerY, 27, faith, FaithColors.argb(godType));
        }
        // The hydration or light-reserve ring sits inside at radius 21 and uses the same divisors
        // as the bar.
        if (godType == GodType.WATER) {
            double hydration = mapIntOrZero(state.activeDurations(), "water_hydration") / (double) WATER_HYDRATION_MAX_TICKS;
            drawWheelRing(guiGraphics, centerX, centerY, 21, hydration, 0xFF74B6FF);
        } else if (godType == GodType.LIFE) {
            double reserve = mapIntOrZero(state.activeDurations(), "light_reserve") / 150.0D;
            drawWheelRing(guiGraphics, centerX, centerY, 21, reserve, 0xFFFFDF85);
        }
    }

    /**
     * Draws a ring as one-pixel-tall spans from WheelRingGeometry. Spans whose segment index is
     * below the filled count get the fill colour, and the rest get a translucent grey.
     */
    private static void drawWheelRing(
        GuiGraphics guiGraphics,
        int centerX,
        int centerY,
        int radius,
        double fraction,
        int fillColor
    ) {
        int filledSegments = WheelRingGeometry.filledSegments(fraction);
        for (WheelRingGeometry.Span span : WheelRingGeometry.spans(radius)) {
            int x = centerX + span.x();
            int y = centerY + span.y();
            guiGraphics.fill(x, y, x + span.width(), y + 1,
                span.segment() < filledSegments ? fillColor : 0x88515A5F);
        }
    }

    private static void renderAbilityTile(
        GuiGraphics guiGraphics,
        Font font,
        int x,
        int y,
        int tileSize,
        GodAbility ability,
        int cooldownTicks,
        int activeDurationTicks,
        int fireBreathChargeTicks,
        int fireBreathActiveTicks,
        int waterWaveChargeTicks,
        int waterWaveActiveTicks,
        String hint,
        GodType godType,
        boolean selected
    ) {
        HudPalette palette = hudPalette(godType);
        boolean fireBreath = "fire_breath".equals(ability.id());
        boolean waterWave = "tidal_wave".equals(ability.id()) || "wave_control".equals(ability.id());
        // Held abilities take their active state from their dedicated "_active" keys, not from the
        // ability's own duration.
        boolean heldAbility = fireBreath || waterWave;
        boolean active = fireBreath ? fireBreathActiveTicks > 0
            : waterWave ? waterWaveActiveTicks > 0 : activeDurationTicks > 0;
        int chargeTicks = fireBreath ? fireBreathChargeTicks : waterWave ? waterWaveChargeTicks : 0;
        int maxChargeTicks = fireBreath ? FIRE_BREATH_MAX_CHARGE_TICKS : waterWave ? WATER_WAVE_MAX_CHARGE_TICKS : 0;
        int minStartTicks = fireBreath ? FIRE_BREATH_MIN_START_TICKS : waterWave ? WATER_WAVE_MIN_START_TICKS : 0;
        // Abilities that are not held always count as ready. A held ability is ready once its
        // charge reaches the start threshold. For example, 30 ticks of fire-breath charge is below
        // 50, so the tile uses the dimmer icon and the brownish hint colour.
        boolean breathReady = !heldAbility || chargeTicks >= minStartTicks;
        // OR-ing 0x00505050 lightens the frame's RGB channels without changing its alpha.
        int frameColor = active ? palette.frameColor | 0x00505050 : palette.frameColor;
        // Cooldown takes priority over active, and active over the idle or readiness colours. The
        // same order applies to the icon and hint colours.
        int fillColor = cooldownTicks > 0 ? 0xAA2B9290 : (active ? 0xAA21301C : 0xAA17141D);
        int iconColor = cooldownTicks > 0 ? 0x00A89C8C : active ? 0xFFF6FFC9 : breathReady ? 0x00FFF3E2 : 0x00C6B7A7;
        int hintColor = cooldownTicks > 0 ? 0xFFD0D0D0 : active ? 0xFFF2FFD4 : breathReady ? 0xFFF4F4F4 : 0xFFD2B8A0;
        // The selection highlight is a 2 px border in the god's faith colour, drawn under the
        // tile.
        if (selected) {
            guiGraphics.fill(x - 2, y - 2, x + tileSize + 2, y + tileSize + 2, FaithColors.argb(godType));
        }
        guiGraphics.fill(x, y, x + tileSize, y + tileSize, frameColor);
        guiGraphics.fill(x + 1, y + 1, x + tileSize - 1, y + tileSize - 1, fillColor);
        renderAbilityIcon(guiGraphics, font, x, y, tileSize, ability, iconColor);
        // Right-aligns the hint in the tile's bottom-right corner.
        int hintWidth = font.width(hint);
        drawOutlinedHudText(guiGraphics, font, hint, x + tileSize - 3 - hintWidth, y + tileSize - 8,
            hintColor, 0xE0100E14);
        // Held abilities show their active state through the charge bar colour instead of this
        // green strip.
        if (active && !heldAbility) {
            guiGraphics.fill(x + 2, y + tileSize - 3, x + tileSize - 2, y + tileSize - 2, 0xFFB6E46B);
        }
        if (heldAbility) {
            renderChargeBar(guiGraphics, x, y, tileSize, chargeTicks, maxChargeTicks, minStartTicks, fireBreath, active);
        }
        // The cooldown overlay is drawn last so it dims the icon and hint beneath it.
        if (cooldownTicks > 0) {
            renderCooldown(guiGraphics, font, x, y, tileSize, ability, cooldownTicks);
        }
    }

    /**
     * A texture is used when one exists, inset 2 px on each side. Otherwise the text icon is
     * centred horizontally, 5 px below the top, in the given colour.
     */
    public static void renderAbilityIcon(GuiGraphics guiGraphics, Font font, int x, int y, int tileSize, GodAbility ability, int iconColor) {
        ResourceLocation iconTexture = resolveAbilityIconTexture(ability);
        if (iconTexture != null) {
            AbilityIconRenderer.render(guiGraphics, iconTexture, x + 2, y + 2, tileSize - 4);
            return;
        }
        String icon = resolveAbilityIcon(ability);
        guiGraphics.drawString(
            font,
            icon,
            x + tileSize / 2 - font.width(icon) / 2,
            y + 5,
            iconColor,
            false
        );
    }

    /**
     * Draws a 2 px wide vertical column on the tile's right inner edge. It fills from the bottom
     * in proportion to charge and has a one-pixel marker at the start threshold.
     */
    private static void renderChargeBar(
        GuiGraphics guiGraphics,
        int x,
        int y,
        int tileSize,
        int chargeTicks,
        int maxChargeTicks,
        int minStartTicks,
        boolean fireBreath,
        boolean active
    ) {
        int barHeight = tileSize - 2;
        int barLeft = x + tileSize - 3;
        int barRight = x + tileSize - 1;
        // On an 18 px tile the bar is 16 px. A charge of 100 of 200 ticks gives 8 px, and anything
        // above the maximum stays at 16.
        int chargeHeight = Math.max(0, Math.min(barHeight, (int) Math.round((double) chargeTicks / maxChargeTicks * barHeight)));
        if (chargeHeight > 0) {
            int chargeTop = y + 1 + (barHeight - chargeHeight);
            int chargeColor = fireBreath
                ? (active ? 0xFFFFA642 : 0xFFD66B2A)
                : (active ? 0xFF7FD8FF : 0xFF2D89D8);
            guiGraphics.fill(barLeft, chargeTop, barRight, y + tileSize - 1, chargeColor);
        }
        // The 50 of 200 threshold gives 4 px, so the marker sits at y + 13.
        int minTop = y + 1 + (barHeight - (int) Math.round((double) minStartTicks / maxChargeTicks * barHeight));
        guiGraphics.fill(barLeft, minTop, barRight, minTop + 1, fireBreath ? 0xCCFFD8A0 : 0xCCBFE8FF);
    }

    private static void renderCooldown(GuiGraphics guiGraphics, Font font, int x, int y, int tileSize, GodAbility ability, int cooldownTicks) {
        // A floor of 1 prevents division by zero when an ability has no configured cooldown.
        int displayedCooldownMax = Math.max(1, getDisplayedCooldownMax(ability));
        int cooldownHeight = tileSize - 2;
        int clampedCooldown = Math.max(0, Math.min(cooldownTicks, displayedCooldownMax));
        // The fill rounds up and is never under 1 px while a cooldown is shown. For example, 30 of
        // 100 ticks over 16 px gives 4.8, drawn as 5 px. Cooldowns above the maximum draw full
        // height.
        int cooldownFillHeight = Math.max(1, (int) Math.ceil((double) clampedCooldown / displayedCooldownMax * cooldownHeight));
        int cooldownTop = y + 1 + (cooldownHeight - cooldownFillHeight);
        guiGraphics.fill(x + 1, cooldownTop, x + tileSize - 1, y + tileSize - 1, 0x88707070);
        // Shows whole seconds rounded up with a floor of 1, so 21 ticks reads "2" and 1 tick reads
        // "1".
        String seconds = Integer.toString(Math.max(1, (int) Math.ceil(cooldownTicks / 20.0)));
        guiGraphics.drawString(
            font,
            seconds,
            x + 2,
            y + 2,
            0xFFE1B36A,
            false
        );
    }

    /**
     * Menu abilities scale their cooldown fill by the configured cooldown of the option selected
     * on the client. Plant menu uses plant placement's cooldown. Undead command and every other id
     * use their own.
     */
    private static int getDisplayedCooldownMax(GodAbility ability) {
        return switch (ability.id()) {
            case "undead_command" -> ability.configuredCooldownTicks();
            case "plant_menu" -> GodAbility.PLANT_PLACEMENT.configuredCooldownTicks();
            case "blessing_menu" -> switch (BlessingClientState.selected()) {
                case HEAL -> GodAbility.HEAL_BLESSING.configuredCooldownTicks();
                case PURIFY -> GodAbility.PURIFY.configuredCooldownTicks();
                case LIGHT_WEAPON -> GodAbility.LIGHT_WEAPON.configuredCooldownTicks();
                case GUARDIAN -> GodAbility.GUARDIAN_BLESSING.configuredCooldownTicks();
            };
            case "necromancy_menu" -> switch (NecromancyClientState.selected()) {
                case GRIP -> GodAbility.UNDEATHS_GRIP.configuredCooldownTicks();
                case SENSE -> GodAbility.SENSE_MINIONS.configuredCooldownTicks();
                case STORE -> GodAbility.STORE_MINIONS.configuredCooldownTicks();
                case RECALL -> GodAbility.RECALL_MINIONS.configuredCooldownTicks();
                case RELEASE -> GodAbility.RELEASE_MINION.configuredCooldownTicks();
                case POSSESS -> GodAbility.UNDEAD_POSSESSION.configuredCooldownTicks();
                case MEND -> GodAbility.UNDEAD_MEND.configuredCooldownTicks();
            };
            default -> ability.configuredCooldownTicks();
        };
    }

    /**
     * Draws the text at the eight surrounding one-pixel offsets in the outline colour, then draws
     * it once more on top in the text colour.
     */
    private static void drawOutlinedHudText(GuiGraphics guiGraphics, Font font, String text, int x, int y, int textColor, int outlineColor) {
        for (int outlineX = -1; outlineX <= 1; outlineX++) {
            for (int outlineY = -1; outlineY <= 1; outlineY++) {
                if (outlineX == 0 && outlineY == 0) {
                    continue;
                }
                guiGraphics.drawString(font, text, x + outlineX, y + outlineY, outlineColor, false);
            }
        }

        guiGraphics.drawString(font, text, x, y, textColor, false);
    }

    /**
     * Text fallback used only when no texture resolves. Menu abilities show a short code for the
     * option selected on the client, and other abilities show their own hudIcon.
     */
    private static String resolveAbilityIcon(GodAbility ability) {
        return switch (ability.id()) {
            case "plant_menu" -> switch (PlantPlacementClientState.selected()) {
                case BRAMBLE -> "Br";
                case WATER -> "Wa";
                case VINE -> "V";
                case SNARE -> "Sn";
            };
            case "blessing_menu" -> switch (BlessingClientState.selected()) {
                case HEAL -> "He";
                case PURIFY -> "Pu";
                case LIGHT_WEAPON -> "L";
                case GUARDIAN -> "Gb";
            };
            case "undead_command" -> switch (UndeathCommandClientState.selected()) {
                case WANDER -> "Wa";
                case ASSAULT -> "As";
                case DEFEND -> "Df";
                case SIEGE -> "Si";
                case STAY -> "Sy";
            };
            case "necromancy_menu" -> switch (NecromancyClientState.selected()) {
                case GRIP -> "Gr";
                case SENSE -> "Se";
                case STORE -> "St";
                case RECALL -> "Rc";
                case RELEASE -> "Rl";
                case POSSESS -> "Ps";
                case MEND -> "Um";
            };
            default -> ability.hudIcon();
        };
    }

    /**
     * Maps an ability, or a menu's current selection, to a texture name; several ids share one,
     * such as every essence forge sharing "forge_essence". It returns null for names not in
     * isTexturedIcon, which makes renderAbilityIcon fall back to text.
     */
    private static ResourceLocation resolveAbilityIconTexture(GodAbility ability) {
        String iconId = switch (ability.id()) {
            case "plant_menu", "plant_placement", "heart_core" -> "plant_menu";
            case "blessing_menu" -> switch (BlessingClientState.selected()) {
                case HEAL -> "heal_blessing";
                case PURIFY -> "purify";
                case LIGHT_WEAPON -> "light_weapon";
                case GUARDIAN -> "guardian_blessing";
            };
            case "undead_command" -> "undead_command";
            case "necromancy_menu" -> switch (NecromancyClientState.selected()) {
                case GRIP -> "deaths_grip";
                case SENSE -> "sense_minions";
                case STORE -> "store_minions";
                case RECALL -> "recall_minions";
                case RELEASE -> "release_minion";
                case POSSESS -> "undead_possession";
                case MEND -> "undead_mend";
            };
            case "forge_death_essence", "forge_water_essence", "forge_life_essence", "forge_plant_essence",
                "forge_wind_essence", "forge_fire_essence", "forge_end_essence", "forge_fungal_essence" -> "forge_essence";
            case "size_shift" -> "size_shift";
            default -> ability.id();
        };

        if (!isTexturedIcon(iconId)) {
            return null;
        }

        // For example, fire_breath resolves to textures/gui/abilities/fire_breath.png in the
        // cyrivan namespace.
        return ResourceLocation.fromNamespaceAndPath(
            "cyrivan",
            "textures/gui/abilities/" + iconId + ".png"
        );
    }

    /**
     * Allow-list of texture names. Any name not listed is treated as having no texture.
     */
    private static boolean isTexturedIcon(String iconId) {
        return switch (iconId) {
            case "plant_menu", "size_shift", "heal_blessing", "purify", "light_weapon", "guardian_blessing",
                "spatial_rift", "vine_grapple", "grow_vine", "plant_snare", "bramble_hedge", "fertilize", "water_bloom",
                "light_beam", "life_aura",
                "deaths_heart", "undead_command", "deaths_grip", "sense_minions",
                "store_minions", "recall_minions", "release_minion", "undead_possession", "undead_mend",
                "spore_burst", "biomass_feast", "corpse_recall",
                "tidal_wave", "wave_control", "wind_dash", "fire_dash", "fire_breath", "detonate", "fire_overdrive",
                "end_teleport", "shulker_bullet", "end_shapeshift", "void_anchor",
                "forge_essence", "wind_jump", "wind_blast", "undertow" -> true;
            default -> false;
        };
    }

    /**
     * Shortens a translated key name to about three characters. The check order matters:
     * "backspace" is excluded from the space check, and shift, control and alt are tested before
     * left and right, so "Left Shift" gives "Shf". "Page up" is tested before plain "up".
     */
    private static String compactKeyHint(String translatedKey) {
        String normalized = translatedKey.trim();
        if (normalized.isEmpty()) {
            return normalized;
        }

        String upper = normalized.toUpperCase(Locale.ROOT);
        // Short names are only uppercased, so "f12" becomes "F12" and "x" becomes "X".
        if (upper.length() <= 3) {
            return upper;
        }

        String lower = normalized.toLowerCase(Locale.ROOT);
        if (lower.contains("mouse") || lower.contains("button")) {
            // A mouse name such as "Mouse Button 4" becomes "M4", and one without trailing digits
            // becomes "M".
            String digits = trailingDigits(normalized);
            return digits.isEmpty() ? "M" : "M" + digits;
        }
        if (lower.contains("numpad")) {
            // "Numpad 7" becomes "N7", and a numpad name with no trailing digit becomes "Num".
            String digits = trailingDigits(normalized);
            return digits.isEmpty() ? "Num" : "N" + digits;
        }
        if (lower.contains("space") && !lower.contains("backspace")) {
            return "Spc";
        }
        if (lower.contains("shift")) {
            return "Shf";
        }
        if (lower.contains("control") || lower.contains("ctrl")) {
            return "Ctl";
        }
        if (lower.contains("alt")) {
            return "Alt";
        }
        if (lower.contains("enter") || lower.contains("return")) {
            return "Ent";
        }
        if (lower.contains("escape")) {
            return "Esc";
        }
        if (lower.contains("backspace")) {
            return "Bsp";
        }
        if (lower.contains("delete")) {
            return "Del";
        }
        if (lower.contains("insert")) {
            return "Ins";
        }
        if (lower.contains("home")) {
            return "Hom";
        }
        if (lower.contains("page up")) {
            return "PgU";
        }
        if (lower.contains("page down")) {
            return "PgD";
        }
        if (lower.contains("left")) {
            return "Lft";
        }
        if (lower.contains("right")) {
            return "Rgt";
        }
        if (lower.contains("up")) {
            return "Up";
        }
        if (lower.contains("down")) {
            return "Dwn";
        }

        // If no keyword matches, the first three uppercased characters are used, so "Caps Lock"
        // becomes "CAP".
        return upper.substring(0, 3);
    }

    /**
     * Walks back from the end while characters are digits. "Button 12" yields "12", and text that
     * does not end in a digit yields "".
     */
    private static String trailingDigits(String text) {
        int start = text.length();
        while (start > 0 && Character.isDigit(text.charAt(start - 1))) {
            start--;
        }

        return start == text.length() ? "" : text.substring(start);
    }

    /**
     * A 4 px wide vertical bar that fills from the bottom. With height 18 the inner length is 16,
     * so 50 of 100 faith fills 8 px. A maxFaith of zero or less fills nothing.
     */
    private static void drawFaithBar(GuiGraphics guiGraphics, int x, int y, int height, int faith, int maxFaith, GodType godType) {
        HudPalette palette = hudPalette(godType);
        int width = 4;
        guiGraphics.fill(x, y, x + width, y + height, palette.frameColor);
        guiGraphics.fill(x + 1, y + 1, x + width - 1, y + height - 1, 0xAA17141D);

        int filledHeight = maxFaith <= 0
            ? 0
            : Math.max(0, Math.min(height - 2, (int) Math.round((double) faith / maxFaith * (height - 2))));
        guiGraphics.fill(x + 1, y + height - 1 - filledHeight, x + width - 1, y + height - 1, palette.faithFillColor);
    }

    private static void drawResourceBar(
        GuiGraphics guiGraphics,
        GodAbilityBarLayout layout,
        double fraction,
        int frame,
        int color
    ) {
        boolean vertical = layout.vertical();
        // A vertical layout puts the bar 2 px right of the tiles at full tile height. A horizontal
        // one puts a 4 px tall bar 6 px above the tiles at full tile width.
        int x = vertical ? layout.tileX() + layout.tileWidth() + 2 : layout.tileX();
        int y = vertical ? layout.tileY() : layout.tileY() - 6;
        int width = vertical ? 4 : layout.tileWidth();
        int height = vertical ? layout.tileHeight() : 4;
        guiGraphics.fill(x, y, x + width, y + height, frame);
        guiGraphics.fill(x + 1, y + 1, x + width - 1, y + height - 1, 0xCC17141D);
        int length = vertical ? height - 2 : width - 2;
        // The fraction is clamped to 0–1 before scaling. On a 4 px vertical bar 20 px tall, half
        // fills 9 of the 18 inner pixels.
        int filled = (int) Math.round(Mth.clamp(fraction, 0.0, 1.0) * length);
        if (vertical) {
            guiGraphics.fill(x + 1, y + height - 1 - filled, x + width - 1, y + height - 1, color);
        } else {
            guiGraphics.fill(x + 1, y + 1, x + 1 + filled, y + height - 1, color);
        }
    }

    /**
     * The frame colour and the faith fill colour both come from the god's faith colours.
     */
    private static HudPalette hudPalette(GodType godType) {
        return new HudPalette(
            FaithColors.translucentFrame(godType),
            FaithColors.argb(godType)
        );
    }

    /**
     * A missing key reads as 0, so an ability absent from the cooldown map shows as ready and one
     * absent from durations shows as inactive.
     */
    private static int mapIntOrZero(Map<String, Integer> values, String key) {
        return values.getOrDefault(key, 0);
    }

    private record HudPalette(
        int frameColor,
        int faithFillColor
    ) {
    }

}
