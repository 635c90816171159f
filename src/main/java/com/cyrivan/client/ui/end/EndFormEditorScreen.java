/*
 * Edits the local player's End form options. The constructor seeds fields from an
 * OpenEndFormEditorPacket, with defaults when it is null. init lays out six toggle buttons and a
 * hex eye-color field, and Save & Apply sends all of them in one SaveEndFormPacket and closes. The
 * vision toggle is the exception: it sends a save at once, built from the cached
 * EndFormClientState entry for every other field, then updates that cache and refreshes vision.
 * That keeps this screen's other unsaved toggles from reaching the server early. render draws a
 * swatch of the current eyeColor.
 */
package com.cyrivan.client.ui.end;

import com.cyrivan.client.CyriVanClient;
import com.cyrivan.game.end.EndEyeColor;
import com.cyrivan.network.CyriVanNetwork;
import com.cyrivan.network.end.OpenEndFormEditorPacket;
import com.cyrivan.network.end.SaveEndFormPacket;

import java.util.OptionalInt;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class EndFormEditorScreen extends Screen {
    private boolean bodyEnabled;
    private boolean skinEnabled;
    private boolean visionEnabled;
    private boolean shulkerHeadEnabled;
    private boolean endermiteHeadEnabled;
    private boolean reactiveTeleportEnabled;
    /**
     * Holds the last value that parsed. While the field holds text that doesn't parse, this keeps
     * the previous color and Save is disabled.
     */
    private int eyeColor;
    private EditBox eyeColorField;
    private Button saveButton;
    /**
     * Set in init and reused by render, so the labels and swatch follow the widgets after a
     * resize.
     */
    private int top;

    public EndFormEditorScreen(OpenEndFormEditorPacket packet) {
        super(Component.literal("End Form"));
        this.bodyEnabled = packet != null && packet.bodyEnabled();
        this.skinEnabled = packet != null && packet.skinEnabled();
        this.visionEnabled = packet != null && packet.visionEnabled();
        // Null-packet defaults match the EndFormClientState fallbacks: shulker head and reactive
        // teleport on, the rest off.
        this.shulkerHeadEnabled = packet == null || packet.shulkerHeadEnabled();
        this.endermiteHeadEnabled = packet != null && packet.endermiteHeadEnabled();
        this.reactiveTeleportEnabled = packet == null || packet.reactiveTeleportEnabled();
        this.eyeColor = packet == null ? 0xCC55FF : packet.eyeColor();
    }

    @Override
    protected void init() {
        int cx = width / 2;
        // Centers a 192 px column but never starts above y=34, which leaves room for the title at
        // top-24 and the subtitle at top-12. For example, height 240 gives max(34, 24) = 34, and
        // height 400 gives 104.
        top = Math.max(34, (height - 192) / 2);
        addRenderableWidget(Button.builder(bodyLabel(), button -> {
            bodyEnabled = !bodyEnabled;
            button.setMessage(bodyLabel());
        }).bounds(cx - 75, top, 150, 20).build());
        addRenderableWidget(Button.builder(skinLabel(), button -> {
            skinEnabled = !skinEnabled;
            button.setMessage(skinLabel());
        }).bounds(cx - 75, top + 24, 150, 20).build());
        addRenderableWidget(Button.builder(visionLabel(), button -> {
            visionEnabled = !visionEnabled;
            button.setMessage(visionLabel());
            // Vision takes effect immediately instead of waiting for Save.
            applyVisionChoice();
        }).bounds(cx - 75, top + 48, 150, 20).build());
        addRenderableWidget(Button.builder(shulkerHeadLabel(), button -> {
            shulkerHeadEnabled = !shulkerHeadEnabled;
            button.setMessage(shulkerHeadLabel());
        }).bounds(cx - 75, top + 72, 150, 20).build());
        addRenderableWidget(Button.builder(endermiteHeadLabel(), button -> {
            endermiteHeadEnabled = !endermiteHeadEnabled;
            button.setMessage(endermiteHeadLabel());
        }).bounds(cx - 75, top + 96, 150, 20).build());
        addRenderableWidget(Button.builder(reactiveTeleportLabel(), button -> {
            reactiveTeleportEnabled = !reactiveTeleportEnabled;
            button.setMessage(reactiveTeleportLabel());
        }).bounds(cx - 75, top + 120, 150, 20).build());
        eyeColorField = new EditBox(font, cx - 4, top + 144, 79, 20,
                Component.translatable("cyrivan.end_appearance.eye_color"));
        // The filter refuses any keystroke that would leave more than six characters or a non-hex
        // character. Shorter strings can still fail EndEyeColor.parse, and the responder handles
        // that by disabling Save.
        eyeColorField.setMaxLength(6);
        eyeColorField.setFilter(value -> value.matches("[0-9a-fA-F]{0,6}"));
        // Set before the responder is attached, so the initial text doesn't pass through it.
        eyeColorField.setValue(EndEyeColor.hex(eyeColor));
        eyeColorField.setTooltip(Tooltip.create(Component.translatable(
                "cyrivan.end_appearance.eye_color_hint")));
        eyeColorField.setResponder(value -> {
            OptionalInt parsed = EndEyeColor.parse(value);
            if (parsed.isPresent()) {
                eyeColor = parsed.getAsInt();
            }
            // saveButton is created after the field, so the responder must cope with it still
            // being null.
            if (saveButton != null) {
                saveButton.active = parsed.isPresent();
            }
        });
        addRenderableWidget(eyeColorField);
        saveButton = addRenderableWidget(Button.builder(Component.literal("Save & Apply"), button -> saveAndClose())
                .bounds(cx - 75, top + 168, 150, 20).build());
    }

    private Component bodyLabel() {
        return Component.literal("Enderman Body: " + (bodyEnabled ? "On" : "Off"));
    }

    private Component skinLabel() {
        return Component.literal("Player Skin: " + (skinEnabled ? "On" : "Off"));
    }

    private Component visionLabel() {
        return Component.literal("Enderman Vision: " + (visionEnabled ? "On" : "Off"));
    }

    private Component shulkerHeadLabel() {
        return Component.literal("Shulker Head: " + (shulkerHeadEnabled ? "Player" : "Shulker"));
    }

    private Component endermiteHeadLabel() {
        return Component.literal("Endermite Head: " + (endermiteHeadEnabled ? "On" : "Off"));
    }

    private Component reactiveTeleportLabel() {
        return Component.literal("Reactive TP: " + (reactiveTeleportEnabled ? "On" : "Off"));
    }

    private void saveAndClose() {
        // Re-parses the field instead of relying on the button's active flag, so text that doesn't
        // parse is never sent. When the text does parse, the responder has already stored that
        // same value in eyeColor.
        if (eyeColorField == null || EndEyeColor.parse(eyeColorField.getValue()).isEmpty()) {
            return;
        }
        CyriVanNetwork.sendToServer(new SaveEndFormPacket(true, bodyEnabled, skinEnabled,
                visionEnabled, shulkerHeadEnabled, endermiteHeadEnabled, reactiveTeleportEnabled,
                eyeColor));
        if (minecraft != null) {
            minecraft.setScreen(null);
        }
    }

    private void applyVisionChoice() {
        // When not connected, nothing is sent and the cache is untouched; only this screen's field
        // has flipped.
        if (minecraft == null || minecraft.player == null || minecraft.getConnection() == null) {
            return;
        }
        // Takes the other fields from the cached server state, not from this screen, so unsaved
        // edits aren't committed by a vision toggle. With no cached entry it uses the screen's
        // values and the default color.
        EndFormClientState.EndFormView current = EndFormClientState.get(minecraft.player.getUUID());
        CyriVanNetwork.sendToServer(new SaveEndFormPacket(true,
                current == null ? bodyEnabled : current.bodyEnabled(),
                current == null ? skinEnabled : current.skinEnabled(),
                visionEnabled,
                current == null ? shulkerHeadEnabled : current.shulkerHeadEnabled(),
                current == null ? endermiteHeadEnabled : current.endermiteHeadEnabled(),
                current == null ? reactiveTeleportEnabled : current.reactiveTeleportEnabled(),
                current == null ? 0xCC55FF : current.eyeColor()));
        // Updates the cache locally so refreshEndermanVision sees the new flag before the next
        // update() replaces the whole map.
        EndFormClientState.setVisionEnabled(minecraft.player.getUUID(), visionEnabled);
        CyriVanClient.refreshEndermanVision();
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderBackground(graphics, mouseX, mouseY, partialTick);
        super.render(graphics, mouseX, mouseY, partialTick);
        int cx = width / 2;
        graphics.drawCenteredString(font, title, cx, top - 24, 0xFFFFFF);
        graphics.drawCenteredString(font, Component.literal("Choose your End form."), cx, top - 12, 0xB9C0C9);
        graphics.drawString(font, Component.translatable("cyrivan.end_appearance.eye_color"),
                cx - 75, top + 150, 0xFFFFFF);
        // The 16 px box beside the field is drawn with the alpha byte forced to 0xFF, so the
        // swatch is always opaque.
        graphics.fill(cx + 81, top + 146, cx + 97, top + 162, 0xFF000000 | eyeColor);
    }
}
