/*
 * Client screen that edits a water leviathan appearance received in a packet and sends the edited
 * appearance to the server on save. A simple layout picks a preset variant and a name, and for the
 * custom variant also a base pattern and three palette colors set through HSV sliders. A pixel
 * layout paints per-texel color overrides onto a 1024-square texture atlas, either on a zoomable
 * flat view of the texture or on a rotatable 3D preview of the player, where a renderer pick maps
 * the cursor to a texel. All editing state lives in screen fields, and widgets are discarded and
 * recreated by rebuild whenever a choice changes their labels or layout. currentAppearance turns
 * the fields back into an appearance for both the live preview and the save packet.
 */
package com.cyrivan.client.ui.water;

import com.cyrivan.client.renderer.water.WaterLeviathanFormRenderer;
import com.cyrivan.game.water.form.WaterLeviathanAppearance;
import com.cyrivan.network.CyriVanNetwork;
import com.cyrivan.network.water.OpenWaterLeviathanEditorPacket;
import com.cyrivan.network.water.SaveWaterLeviathanAppearancePacket;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Screen fields are the only editing state; widgets read them when built and write them back
 * through their callbacks.
 */
public final class WaterLeviathanEditorScreen extends Screen {
    /**
     * Width and height of each atlas in texels; it is also the row stride for pixelKey and the
     * size passed to the renderer's surface pick.
     */
    private static final int TEXTURE_SIZE = 1024;
    private static final ResourceLocation BLUE_TEXTURE = texture("leviathan_blue.png");
    private static final ResourceLocation ABYSS_TEXTURE = texture("leviathan_abyss.png");
    private static final ResourceLocation PALE_TEXTURE = texture("leviathan_pale.png");
    /**
     * Maximum number of undo snapshots kept; older ones are dropped first.
     */
    private static final int UNDO_LIMIT = 24;
    /**
     * Maps pixelKey(u, v) to an ARGB color; insertion order is the painting age that paintAt uses
     * to evict the oldest texel once 4096 are stored.
     */
    private final LinkedHashMap<Integer, Integer> pixelEdits = new LinkedHashMap<>();
    /**
     * Full copies of pixelEdits taken before each stroke or clear; the newest is at the tail.
     */
    private final Deque<LinkedHashMap<Integer, Integer>> undoHistory = new ArrayDeque<>();
    private String variant;
    private String basePattern;
    private String formName;
    private int hideColor;
    private int scaleColor;
    private int glowColor;
    private PaletteLayer selectedLayer = PaletteLayer.HIDE;
    private EditorMode mode = EditorMode.SIMPLE;
    private CanvasView canvasView = CanvasView.MODEL;
    /**
     * Zoom step from 0 to 5 for the texture view; sourceSpan halves the visible texel span with
     * each step.
     */
    private int zoomLevel;
    /**
     * Top-left texel of the visible texture window, kept within 0 to TEXTURE_SIZE - sourceSpan()
     * by the pan and zoom handlers.
     */
    private int viewU;
    private int viewV;
    /**
     * Brush edge length in texels; the brush button cycles it through 1, 2, 4, 8, 16 and back to
     * 1.
     */
    private int brushSize = 4;
    private boolean erasing;
    private boolean selectingPart;
    private boolean samplingColor;
    private boolean painting;
    private boolean panning;
    private boolean orbiting;
    /**
     * Preview orientation in degrees; pitch is clamped to -80 to 80 while dragging, yaw is not
     * bounded.
     */
    private float previewYaw = 205.0F;
    private float previewPitch = -12.0F;
    /**
     * Scale factor and screen-pixel offset of the 3D preview, changed by the wheel and by middle
     * drag in the model view.
     */
    private float previewZoom = 1.0F;
    private float previewOffsetX;
    private float previewOffsetY;
    /**
     * Null means every part is shown and paintable; otherwise rendering and painting are limited
     * to this part's UV regions.
     */
    private WaterLeviathanUvLayout.Part isolatedPart;
    /**
     * The texel under the cursor from the last model render, or null; mouseClicked relies on this
     * cached pick instead of picking again.
     */
    private WaterLeviathanFormRenderer.EditorPick hoveredModelPixel;

    /**
     * Falls back to the blue preset when the packet or its appearance is null.
     */
    public WaterLeviathanEditorScreen(OpenWaterLeviathanEditorPacket packet) {
        super(Component.translatable("cyrivan.water_leviathan_editor.title"));
        WaterLeviathanAppearance appearance = packet != null && packet.appearance() != null
                ? packet.appearance()
                : WaterLeviathanAppearance.preset("blue");
        variant = appearance.variant();
        basePattern = appearance.basePattern();
        formName = appearance.name();
        hideColor = appearance.hideColor();
        scaleColor = appearance.scaleColor();
        glowColor = appearance.glowColor();
        // Stored edits are re-keyed by texel; a repeated coordinate keeps its first position in
        // the map but takes the later color.
        for (WaterLeviathanAppearance.PixelEdit edit : appearance.pixelEdits()) {
            pixelEdits.put(pixelKey(edit.x(), edit.y()), edit.color());
        }
    }

    /**
     * Called on open and by rebuild after clearWidgets, so every widget here is recreated from the
     * current field values.
     */
    @Override
    protected void init() {
        mode = EditorMode.SIMPLE;
        int centerX = width / 2;
        addRenderableWidget(Button.builder(Component.literal("Simple"), b -> switchMode(EditorMode.SIMPLE))
                .bounds(centerX - 104, 8, 100, 20)
                .build());
        // Shown but inactive, so its empty callback never fires.
        Button advancedEditor = Button.builder(Component.literal("Advanced: disabled"), b -> {})
                .bounds(centerX + 4, 8, 100, 20)
                .build();
        advancedEditor.active = false;
        addRenderableWidget(advancedEditor);
        // The simple layout's top edge is recomputed with the same formula in render, so both
        // places must change together.
        if (mode == EditorMode.SIMPLE) initSimple(centerX, Math.max(38, height / 2 - 94));
        else initPixel();
    }

    /**
     * Lays out four variant buttons, the name box, the custom-only pattern and palette controls,
     * and the save row. For example, at width 854 the row is 300 wide and each button (300 - 12) /
     * 4 = 72.
     */
    private void initSimple(int centerX, int top) {
        int available = Math.min(300, width - 20);
        int gap = 4;
        int buttonWidth = (available - gap * 3) / 4;
        int left = centerX - available / 2;
        addVariantButton(left, top, buttonWidth, "blue");
        addVariantButton(left + buttonWidth + gap, top, buttonWidth, "abyss");
        addVariantButton(left + (buttonWidth + gap) * 2, top, buttonWidth, "pale");
        addVariantButton(left + (buttonWidth + gap) * 3, top, buttonWidth, "custom");

        EditBox name = new EditBox(font, centerX - 100, top + 26, 200, 18,
                Component.translatable("cyrivan.water_leviathan_editor.name"));
        name.setMaxLength(32);
        name.setHint(Component.translatable("cyrivan.water_leviathan_editor.name"));
        name.setValue(formName);
        // Writes each keystroke straight into formName, which saveAndClose later attaches to the
        // appearance.
        name.setResponder(value -> formName = value);
        addRenderableWidget(name);

        // Pattern and palette controls appear only for the custom variant; the save row moves down
        // to make room for them.
        if ("custom".equals(variant)) {
            addRenderableWidget(Button.builder(basePatternLabel(), b -> {
                        basePattern = nextPattern(basePattern);
                        b.setMessage(basePatternLabel());
                    })
                    .bounds(centerX - 100, top + 48, 200, 18)
                    .build());
            addPaletteControls(centerX - 100, top + 70, 200);
        }

        // These offsets line up with the swatch row that render draws at top + 154 for the custom
        // variant.
        addSaveButtons(centerX - 100, top + ("custom".equals(variant) ? 168 : 72));
    }

    /**
     * Forces the custom variant, because painted texels only make sense on a custom appearance,
     * then stacks the tool controls in a column to the right of the canvas.
     */
    private void initPixel() {
        variant = "custom";
        int controlsX = canvasLeft() + canvasSize() + 10;
        // Column width is the space left of the screen width, capped at 160 but never below 104
        // even if that overruns the screen edge.
        int controlsWidth = Math.max(104, Math.min(160, width - controlsX - 8));
        int y = 34;
        addRenderableWidget(Button.builder(basePatternLabel(), b -> { basePattern = nextPattern(basePattern); b.setMessage(basePatternLabel()); })
                .bounds(controlsX, y, controlsWidth, 18).build());
        y += 20;
        int third = (controlsWidth - 8) / 3;
        addLayerButton(controlsX, y, third, PaletteLayer.HIDE);
        addLayerButton(controlsX + third + 4, y, third, PaletteLayer.SCALES);
        addLayerButton(controlsX + (third + 4) * 2, y, third, PaletteLayer.GLOW);
        y += 20;
        // Sliders start from the selected layer's current color, so choosing another layer must
        // rebuild to reposition them.
        float[] hsv = rgbToHsv(selectedColor());
        addRenderableWidget(new ColorSlider(controlsX, y, controlsWidth, 16, "hue", ColorComponent.HUE, hsv[0]));
        addRenderableWidget(new ColorSlider(controlsX, y + 18, controlsWidth, 16, "saturation", ColorComponent.SATURATION, hsv[1]));
        addRenderableWidget(new ColorSlider(controlsX, y + 36, controlsWidth, 16, "brightness", ColorComponent.BRIGHTNESS, hsv[2]));
        y += 54;
        int half = (controlsWidth - 4) / 2;
        // Eraser, eyedropper and part picker act as mutually exclusive modes: each toggle clears
        // the other two and rebuilds so the labels reflect the new state.
        addRenderableWidget(Button.builder(Component.literal(erasing ? "Paint" : "Eraser"), b -> { erasing = !erasing; selectingPart = false; samplingColor = false; rebuild(); })
                .bounds(controlsX, y, half, 18).build());
        // Doubles the brush up to 16, then wraps to 1.
        addRenderableWidget(Button.builder(Component.literal("Brush: " + brushSize), b -> { brushSize = brushSize >= 16 ? 1 : brushSize * 2; rebuild(); })
                .bounds(controlsX + half + 4, y, half, 18).build());
        y += 20;
        addRenderableWidget(Button.builder(Component.literal(samplingColor ? "Click a color..." : "Eyedropper"), b -> { samplingColor = !samplingColor; selectingPart = false; erasing = false; rebuild(); })
                .bounds(controlsX, y, half, 18).build());
        addRenderableWidget(Button.builder(Component.literal(selectingPart ? "Click a part..." : "Part picker"), b -> { selectingPart = !selectingPart; samplingColor = false; erasing = false; rebuild(); })
                .bounds(controlsX + half + 4, y, half, 18).build());
        y += 20;
        // Drops the isolation without a rebuild; the canvas reads isolatedPart every frame.
        addRenderableWidget(Button.builder(Component.literal("Reveal all"), b -> { isolatedPart = null; selectingPart = false; })
                .bounds(controlsX, y, half, 18).build());
        addRenderableWidget(Button.builder(Component.literal("Undo"), b -> undo())
                .bounds(controlsX + half + 4, y, half, 18).build());
        y += 20;
        // Takes a snapshot only when there is something to clear, so an empty clear adds no undo
        // step.
        addRenderableWidget(Button.builder(Component.literal("Clear"), b -> { if (!pixelEdits.isEmpty()) { captureUndo(); pixelEdits.clear(); } })
                .bounds(controlsX, y, half, 18).build());
        // Swaps between the 3D preview and the flat atlas, cancelling any pending pick or sample
        // mode since their click handling differs per view.
        addRenderableWidget(Button.builder(Component.literal(canvasView == CanvasView.MODEL ? "Texture" : "Model"), b -> { canvasView = canvasView == CanvasView.MODEL ? CanvasView.TEXTURE : CanvasView.MODEL; selectingPart = false; samplingColor = false; rebuild(); })
                .bounds(controlsX + half + 4, y, half, 18).build());
        // Save and cancel sit below the last control but are pushed up to stay on screen.
        int actionY = Math.min(height - 22, y + 20);
        addRenderableWidget(Button.builder(Component.translatable("cyrivan.water_leviathan_editor.save"), b -> saveAndClose())
                .bounds(controlsX, actionY, half, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.cancel"), b -> onClose())
                .bounds(controlsX + half + 4, actionY, half, 20).build());
    }

    /**
     * Lays out three layer buttons and three HSV sliders in a block of the given width, used by
     * the custom simple layout.
     */
    private void addPaletteControls(int left, int y, int controlWidth) {
        int gap = 4;
        int layerWidth = (controlWidth - gap * 2) / 3;
        addLayerButton(left, y, layerWidth, PaletteLayer.HIDE);
        addLayerButton(left + layerWidth + gap, y, layerWidth, PaletteLayer.SCALES);
        addLayerButton(left + (layerWidth + gap) * 2, y, layerWidth, PaletteLayer.GLOW);

        float[] hsv = rgbToHsv(selectedColor());
        addRenderableWidget(new ColorSlider(left, y + 24, controlWidth, 16, "hue", ColorComponent.HUE, hsv[0]));
        addRenderableWidget(new ColorSlider(left, y + 44, controlWidth, 16, "saturation", ColorComponent.SATURATION, hsv[1]));
        addRenderableWidget(new ColorSlider(left, y + 64, controlWidth, 16, "brightness", ColorComponent.BRIGHTNESS, hsv[2]));
    }

    /**
     * Save sends the appearance and closes; cancel uses onClose, which sends nothing.
     */
    private void addSaveButtons(int x, int y) {
        addRenderableWidget(Button.builder(Component.translatable("cyrivan.water_leviathan_editor.save"), b -> saveAndClose())
                .bounds(x, y, 96, 20)
                .build());
        addRenderableWidget(Button.builder(Component.translatable("gui.cancel"), b -> onClose())
                .bounds(x + 104, y, 96, 20)
                .build());
    }

    /**
     * Draws the backdrop, the canvas for the pixel layout, the widgets, then labels over them.
     */
    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(0, 0, width, height, 0xE0081118);
        // The flat canvas is drawn before super.render so the widgets paint over it, while the
        // model canvas is drawn after so its highlight sits on top.
        if (mode == EditorMode.PIXEL && canvasView == CanvasView.TEXTURE) renderPixelCanvas(graphics);
        super.render(graphics, mouseX, mouseY, partialTick);
        if (mode == EditorMode.PIXEL && canvasView == CanvasView.MODEL) renderModelCanvas(graphics, mouseX, mouseY);
        int centerX = width / 2;
        if (mode == EditorMode.SIMPLE) {
            // Must match the top used in init so the titles and swatches line up with the widgets.
            int top = Math.max(38, height / 2 - 94);
            graphics.drawCenteredString(font, title, centerX, top - 18, 0xFFFFFF);
            graphics.drawCenteredString(font, Component.translatable("cyrivan.water_leviathan_editor.subtitle"), centerX, top - 8, 0xA9DDE8);
            if ("custom".equals(variant)) {
                int swatchY = top + 154;
                drawSwatch(graphics, centerX - 72, swatchY, hideColor, PaletteLayer.HIDE);
                drawSwatch(graphics, centerX - 8, swatchY, scaleColor, PaletteLayer.SCALES);
                drawSwatch(graphics, centerX + 56, swatchY, glowColor, PaletteLayer.GLOW);
            } else {
                graphics.drawCenteredString(font, Component.translatable(
                        "cyrivan.water_leviathan_editor.selected",
                        Component.translatable("cyrivan.water_leviathan_editor." + variant)), centerX, top + 54, 0xD4EFF4);
            }
        } else {
            // Help text and status lines for the pixel layout, drawn below and above the canvas.
            String help = canvasView == CanvasView.MODEL
                    ? "Left drag: paint   Right drag: rotate   Middle drag: move   Wheel: zoom"
                    : "Left drag: paint   Middle drag: pan   Select Eraser to erase";
            graphics.drawString(font, help, canvasLeft(), height - 20, 0xFF9FCAD3, false);
            graphics.drawString(font, isolatedPart == null ? "All parts visible" : "Isolated: " + isolatedPart.name(),
                    canvasLeft(), 30, 0xFFE7F7F8, false);
            // The 4096 shown here is the same cap that paintAt enforces.
            graphics.drawString(font, pixelEdits.size() + " / 4096 painted pixels", canvasLeft(), 40, 0xFF9FCAD3, false);
        }
    }

    /**
     * Draws the visible atlas window, dims it except for an isolated part's regions, then overlays
     * painted texels as solid rectangles.
     */
    private void renderPixelCanvas(GuiGraphics graphics) {
        int left = canvasLeft();
        int top = canvasTop();
        int size = canvasSize();
        // One-pixel frame around the canvas, then a dark fill behind the texture.
        graphics.fill(left - 1, top - 1, left + size + 1, top + size + 1, 0xFF9FCAD3);
        graphics.fill(left, top, left + size, top + size, 0xFF020608);
        drawAtlas(graphics, sourceTexture(), left, top, size);
        if (isolatedPart != null) {
            // Dimming the whole canvas and then redrawing the atlas clipped to each region leaves
            // only the isolated part bright.
            graphics.fill(left, top, left + size, top + size, 0xC8000000);
            for (WaterLeviathanUvLayout.UvRect region : isolatedPart.regions()) {
                int x0 = Mth.clamp(sourceToScreen(region.u0(), viewU, left, size), left, left + size);
                int y0 = Mth.clamp(sourceToScreen(region.v0(), viewV, top, size), top, top + size);
                int x1 = Mth.clamp(sourceToScreen(region.u1(), viewU, left, size), left, left + size);
                int y1 = Mth.clamp(sourceToScreen(region.v1(), viewV, top, size), top, top + size);
                // Regions wholly outside the view clamp to zero width or height and are skipped,
                // since an empty scissor would have nothing to show.
                if (x1 > x0 && y1 > y0) {
                    graphics.enableScissor(x0, y0, x1, y1);
                    drawAtlas(graphics, sourceTexture(), left, top, size);
                    graphics.disableScissor();
                }
            }
        }
        // Texels per canvas pixel can exceed one; at zoom 0 on a 320 canvas each texel spans
        // 0.3125 screen pixels.
        int span = sourceSpan();
        float scale = size / (float) span;
        for (Map.Entry<Integer, Integer> edit : pixelEdits.entrySet()) {
            int u = edit.getKey() % TEXTURE_SIZE;
            int v = edit.getKey() / TEXTURE_SIZE;
            // Skips edits outside the visible window, and those outside the isolated part when one
            // is set.
            if (u < viewU || u >= viewU + span || v < viewV || v >= viewV + span || isolatedPart != null && !isolatedPart.contains(u, v)) continue;
            int x0 = left + Mth.floor((u - viewU) * scale);
            int y0 = top + Mth.floor((v - viewV) * scale);
            // Floor for the start and ceil for the end cover the whole texel, and the max keeps at
            // least one screen pixel so zoomed-out edits stay visible.
            int x1 = Math.max(x0 + 1, left + Mth.ceil((u + 1 - viewU) * scale));
            int y1 = Math.max(y0 + 1, top + Mth.ceil((v + 1 - viewV) * scale));
            graphics.fill(x0, y0, x1, y1, edit.getValue());
        }
    }

    /**
     * Renders the player through the inventory entity renderer inside the canvas, with the editor
     * preview appearance and surface capture active, then picks the texel under the cursor for
     * hover and click handling.
     */
    private void renderModelCanvas(GuiGraphics graphics, int mouseX, int mouseY) {
        int left = canvasLeft();
        int top = canvasTop();
        int size = canvasSize();
        graphics.fill(left - 1, top - 1, left + size + 1, top + size + 1, 0xFF9FCAD3);
        graphics.fill(left, top, left + size, top + size, 0xFF020608);
        // Without a client player only the empty frame is drawn, and hoveredModelPixel keeps its
        // previous value.
        Player player = minecraft == null ? null : minecraft.player;
        if (player == null) return;
        // The Z half-turn sets the model upright for this renderer; 0.017453292 is pi/180,
        // converting the preview angles from degrees to radians.
        Quaternionf bodyRotation = new Quaternionf().rotateZ((float) Math.PI)
                .rotateY(0.017453292F * previewYaw).rotateX(0.017453292F * previewPitch);
        // The preview and the capture are begun here and ended in the finally block below, so they
        // end even if entity rendering throws.
        WaterDolphinFormClientState.beginEditorPreview(player.getUUID(), currentAppearance());
        WaterLeviathanFormRenderer.beginEditorSurfaceCapture();
        // Flushing before the scissor keeps earlier queued draws from being clipped to the canvas.
        graphics.flush();
        graphics.enableScissor(left, top, left + size, top + size);
        try {
            InventoryScreen.renderEntityInInventory(graphics, left + size * 0.5F + previewOffsetX,
                    top + size * 0.62F + previewOffsetY, 6.5F * previewZoom, new Vector3f(), bodyRotation,
                    new Quaternionf(), player);
        } finally {
            // Flushing again draws the entity while the scissor still limits it to the canvas.
            graphics.flush();
            graphics.disableScissor();
            WaterLeviathanFormRenderer.endEditorSurfaceCapture();
            WaterDolphinFormClientState.endEditorPreview();
        }
        // The pick is refreshed every frame while the cursor is inside the canvas and cleared
        // otherwise.
        hoveredModelPixel = insideCanvas(mouseX, mouseY)
                ? WaterLeviathanFormRenderer.pickEditorSurface(mouseX, mouseY, TEXTURE_SIZE)
                : null;
        if (hoveredModelPixel != null) {
            graphics.enableScissor(left, top, left + size, top + size);
            drawModelPixelHighlight(graphics, hoveredModelPixel);
            graphics.disableScissor();
        }
    }

    /**
     * Outlines the picked texel's projected quad twice, a thick dark line under a thin white one,
     * so it stays visible on any color.
     */
    private void drawModelPixelHighlight(GuiGraphics graphics, WaterLeviathanFormRenderer.EditorPick pick) {
        List<WaterLeviathanFormRenderer.ScreenPoint> corners =
                pick.surface().pixelCorners(pick.textureX(), pick.textureY(), TEXTURE_SIZE);
        for (int i = 0; i < corners.size(); i++) {
            WaterLeviathanFormRenderer.ScreenPoint start = corners.get(i);
            // The modulo joins the last corner back to the first, closing the outline.
            WaterLeviathanFormRenderer.ScreenPoint end = corners.get((i + 1) % corners.size());
            drawProjectedLine(graphics, start.x(), start.y(), end.x(), end.y(), 0xFF031014, 3);
            drawProjectedLine(graphics, start.x(), start.y(), end.x(), end.y(), 0xFFFFFFFF, 1);
        }
    }

    /**
     * Plots a line as a run of small filled squares, one per step along the longer axis.
     */
    private static void drawProjectedLine(GuiGraphics graphics, float x0, float y0,
                                          float x1, float y1, int color, int thickness) {
        // At least one step, so a zero-length line still plots one square and the division below
        // never divides by zero.
        int steps = Math.max(1, Mth.ceil(Math.max(Math.abs(x1 - x0), Math.abs(y1 - y0))));
        // Thickness 3 gives radius 1 and 3x3 squares; thickness 1 gives radius 0 and single
        // pixels.
        int radius = thickness / 2;
        for (int step = 0; step <= steps; step++) {
            float amount = step / (float) steps;
            int x = Math.round(Mth.lerp(amount, x0, x1));
            int y = Math.round(Mth.lerp(amount, y0, y1));
            graphics.fill(x - radius, y - radius, x + radius + 1, y + radius + 1, color);
        }
    }

    /**
     * Maps the whole atlas through a translate and scale so texel (viewU, viewV) lands at the
     * canvas corner, and relies on the scissor to crop everything outside the canvas.
     */
    private void drawAtlas(GuiGraphics graphics, ResourceLocation atlas, int left, int top, int size) {
        float scale = size / (float) sourceSpan();
        graphics.enableScissor(left, top, left + size, top + size);
        graphics.pose().pushPose();
        // Example: span 512 on a 320 canvas gives scale 0.625, so with viewU 256 the atlas is
        // shifted left by 160 pixels and texel 256 starts at left.
        graphics.pose().translate(left - viewU * scale, top - viewV * scale, 0.0F);
        graphics.pose().scale(scale, scale, 1.0F);
        // Blits the full atlas at 1:1 in texture units; the pose scale sizes it to the current
        // zoom.
        graphics.blit(atlas, 0, 0, 0.0F, 0.0F, TEXTURE_SIZE, TEXTURE_SIZE, TEXTURE_SIZE, TEXTURE_SIZE);
        graphics.pose().popPose();
        graphics.disableScissor();
    }

    /**
     * Widgets get the click first; canvas clicks then start orbiting, panning, painting or a
     * one-shot pick or sample, depending on view and mode.
     */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Any click a widget consumes never reaches the canvas.
        if (super.mouseClicked(mouseX, mouseY, button)) return true;
        if (mode == EditorMode.PIXEL && insideCanvas(mouseX, mouseY)) {
            if (canvasView == CanvasView.MODEL) {
                // Right button orbits and middle button pans the preview; both return early so
                // they never paint.
                if (button == 1) {
                    orbiting = true;
                    return true;
                }
                if (button == 2) {
                    panning = true;
                    return true;
                }
                // Without a cached pick the click lands on empty space around the model and is
                // passed on.
                if (hoveredModelPixel == null) return false;
                int u = hoveredModelPixel.textureX();
                int v = hoveredModelPixel.textureY();
                // Part picking and sampling fire on any other button and are one-shot: the mode is
                // cleared and the labels rebuilt.
                if (selectingPart) {
                    isolatedPart = WaterLeviathanUvLayout.partAt(u, v, isolatedPart);
                    selectingPart = false;
                    rebuild();
                    return true;
                }
                if (samplingColor) {
                    sampleColorAt(u, v);
                    samplingColor = false;
                    rebuild();
                    return true;
                }
                // A snapshot taken once at stroke start lets a whole drag be undone as a single
                // step.
                if (button == 0) {
                    captureUndo();
                    painting = true;
                    paintAt(u, v, erasing);
                    return true;
                }
                return false;
            }
            // In the flat view the click point converts straight to texture coordinates, clamped
            // to the atlas.
            int u = screenToSource(mouseX, canvasLeft(), viewU);
            int v = screenToSource(mouseY, canvasTop(), viewV);
            if (button == 2) {
                panning = true;
                return true;
            }
            if (selectingPart) {
                isolatedPart = WaterLeviathanUvLayout.partAt(u, v, isolatedPart);
                selectingPart = false;
                rebuild();
                return true;
            }
            if (samplingColor) {
                sampleColorAt(u, v);
                samplingColor = false;
                rebuild();
                return true;
            }
            if (button == 0) {
                captureUndo();
                painting = true;
                paintAt(u, v, erasing);
                return true;
            }
        }
        return false;
    }

    /**
     * Handles drags in a fixed order: orbit, model move, model painting, texture pan, texture
     * painting, then the default handling.
     */
    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // Horizontal drag turns the yaw freely; vertical drag changes the pitch within plus or
        // minus 80 degrees.
        if (mode == EditorMode.PIXEL && canvasView == CanvasView.MODEL && orbiting && button == 1) {
            previewYaw += (float) dragX * 0.8F;
            previewPitch = Mth.clamp(previewPitch + (float) dragY * 0.65F, -80.0F, 80.0F);
            return true;
        }
        // In the model view the pan moves the preview by raw screen pixels, so this branch runs
        // before the texture-pan branch.
        if (mode == EditorMode.PIXEL && canvasView == CanvasView.MODEL && panning && button == 2) {
            previewOffsetX += (float) dragX;
            previewOffsetY += (float) dragY;
            return true;
        }
        // Each drag event picks again at the current cursor, which draws on the surface capture
        // from the last render.
        if (mode == EditorMode.PIXEL && canvasView == CanvasView.MODEL && painting && button == 0 && insideCanvas(mouseX, mouseY)) {
            WaterLeviathanFormRenderer.EditorPick pick = WaterLeviathanFormRenderer.pickEditorSurface(
                    (float) mouseX, (float) mouseY, TEXTURE_SIZE);
            if (pick != null) paintAt(pick.textureX(), pick.textureY(), erasing);
            return true;
        }
        // Converts screen drag to texels; at span 256 on a 320 canvas, 10 pixels right moves the
        // view 8 texels left.
        if (mode == EditorMode.PIXEL && panning && button == 2) {
            float sourcePerPixel = sourceSpan() / (float) canvasSize();
            // Clamping keeps the visible window inside the atlas.
            viewU = Mth.clamp((int) Math.round(viewU - dragX * sourcePerPixel), 0, TEXTURE_SIZE - sourceSpan());
            viewV = Mth.clamp((int) Math.round(viewV - dragY * sourcePerPixel), 0, TEXTURE_SIZE - sourceSpan());
            return true;
        }
        // Reached only for the flat view, since every model-view painting drag already returned
        // above.
        if (mode == EditorMode.PIXEL && painting && insideCanvas(mouseX, mouseY)) {
            paintAt(screenToSource(mouseX, canvasLeft(), viewU), screenToSource(mouseY, canvasTop(), viewV), erasing);
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    /**
     * Any button release ends every drag mode, whichever button started it.
     */
    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        painting = false;
        panning = false;
        orbiting = false;
        return super.mouseReleased(mouseX, mouseY, button);
    }

    /**
     * Wheel zooms the preview or the atlas while the cursor is over the canvas.
     */
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (mode == EditorMode.PIXEL && insideCanvas(mouseX, mouseY) && scrollY != 0.0) {
            if (canvasView == CanvasView.MODEL) {
                // Each notch multiplies the preview scale by 1.28 or 0.78, limited to 0.2 to 96.
                previewZoom = Mth.clamp(previewZoom * (scrollY > 0.0 ? 1.28F : 0.78F), 0.2F, 96.0F);
                return true;
            }
            // The texel under the cursor is read before the zoom changes so it can be kept under
            // the cursor afterwards.
            int anchorU = screenToSource(mouseX, canvasLeft(), viewU);
            int anchorV = screenToSource(mouseY, canvasTop(), viewV);
            // Zoom stays within 0 to 5, a visible span of 1024 down to 32 texels.
            zoomLevel = Mth.clamp(zoomLevel + (scrollY > 0.0 ? 1 : -1), 0, 5);
            int span = sourceSpan();
            float xRatio = (float) (mouseX - canvasLeft()) / canvasSize();
            float yRatio = (float) (mouseY - canvasTop()) / canvasSize();
            // Places the anchor at the same canvas fraction in the new span: anchor 512 at
            // mid-canvas, zooming to span 512 gives viewU 512 - 256 = 256.
            viewU = Mth.clamp(Math.round(anchorU - xRatio * span), 0, TEXTURE_SIZE - span);
            viewV = Mth.clamp(Math.round(anchorV - yRatio * span), 0, TEXTURE_SIZE - span);
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    /**
     * Paints or erases a brushSize square around the center texel, skipping texels outside the
     * atlas or the isolated part.
     */
    private void paintAt(int centerU, int centerV, boolean erase) {
        // Integer division puts the extra cell on the high side: size 4 gives offsets -1 to 2,
        // size 16 gives -7 to 8, size 1 gives just 0.
        int start = -(brushSize - 1) / 2;
        for (int dv = start; dv < start + brushSize; dv++) {
            for (int du = start; du < start + brushSize; du++) {
                int u = centerU + du;
                int v = centerV + dv;
                if (u < 0 || u >= TEXTURE_SIZE || v < 0 || v >= TEXTURE_SIZE
                        || isolatedPart != null && !isolatedPart.contains(u, v)) {
                    continue;
                }
                int key = pixelKey(u, v);
                if (erase) {
                    pixelEdits.remove(key);
                } else {
                    // Removing before putting moves a repainted texel to the end of the insertion
                    // order, making it the newest.
                    pixelEdits.remove(key);
                    pixelEdits.put(key, selectedColor());
                    // Over the 4096 cap, the first key in insertion order, the oldest painted
                    // texel, is dropped until the map fits.
                    while (pixelEdits.size() > 4096) {
                        pixelEdits.remove(pixelEdits.keySet().iterator().next());
                    }
                }
            }
        }
    }

    /**
     * Takes the selected layer's color from a painted texel if there is one, otherwise from the
     * base atlas pixel.
     */
    private void sampleColorAt(int u, int v) {
        // A painted texel wins over the underlying atlas pixel.
        Integer edited = pixelEdits.get(pixelKey(u, v));
        if (edited != null) {
            setSelectedColor(edited);
            return;
        }
        // Reads the whole texture image on each sample; any I/O or runtime failure leaves the
        // selected color unchanged.
        try {
            Optional<Resource> resource = minecraft == null
                    ? Optional.empty()
                    : minecraft.getResourceManager().getResource(sourceTexture());
            // A missing resource silently leaves the color as it was.
            if (resource.isEmpty()) return;
            try (InputStream stream = resource.get().open(); NativeImage image = NativeImage.read(stream)) {
                // NativeImage pixels are ABGR; swap red and blue to get ARGB
                int abgr = image.getPixelRGBA(u, v);
                // Alpha is forced opaque; setSelectedColor does so again.
                setSelectedColor(0xFF000000 | (abgr & 0xFF) << 16 | ((abgr >>> 8) & 0xFF) << 8 | (abgr >>> 16 & 0xFF));
            }
        } catch (IOException | RuntimeException ignored) {
        }
    }

    /**
     * Copies the current edits onto the undo stack and trims it to UNDO_LIMIT, dropping the oldest
     * snapshots.
     */
    private void captureUndo() {
        undoHistory.addLast(new LinkedHashMap<>(pixelEdits));
        while (undoHistory.size() > UNDO_LIMIT) undoHistory.removeFirst();
    }

    /**
     * Restores the newest snapshot and discards it; there is no redo.
     */
    private void undo() {
        if (undoHistory.isEmpty()) return;
        pixelEdits.clear();
        pixelEdits.putAll(undoHistory.removeLast());
    }

    /**
     * Square canvas edge: the free height less 88 or the free width less 188, capped at 320 with a
     * floor of 128. At 854x480 it is 320.
     */
    private int canvasSize() {
        return Math.max(128, Math.min(320, Math.min(height - 88, width - 188)));
    }

    /**
     * Centers canvas plus controls; at width 854 and canvas 320 this gives (854 - 490) / 2 = 182.
     */
    private int canvasLeft() {
        return Math.max(8, (width - canvasSize() - 170) / 2);
    }

    private int canvasTop() {
        return 52;
    }

    /**
     * Half-open bounds, so the pixel just past the right or bottom edge is outside.
     */
    private boolean insideCanvas(double x, double y) {
        return x >= canvasLeft() && x < canvasLeft() + canvasSize()
                && y >= canvasTop() && y < canvasTop() + canvasSize();
    }

    /**
     * Visible span in texels: 1024 at zoom 0, halving to 32 at zoom 5.
     */
    private int sourceSpan() {
        return TEXTURE_SIZE >> zoomLevel;
    }

    /**
     * Example: canvas 320, span 256, viewU 100, cursor 160 pixels in gives 100 + floor(160 * 256 /
     * 320) = 228, clamped to 0 to 1023.
     */
    private int screenToSource(double coordinate, int screenStart, int viewStart) {
        return Mth.clamp(viewStart + Mth.floor((coordinate - screenStart) * sourceSpan() / canvasSize()), 0, TEXTURE_SIZE - 1);
    }

    /**
     * Inverse of screenToSource for region edges, rounded to the nearest pixel and left unclamped.
     */
    private int sourceToScreen(int source, int viewStart, int screenStart, int size) {
        return screenStart + Math.round((source - viewStart) * size / (float) sourceSpan());
    }

    /**
     * Unrecognized or unsanitized patterns fall back to the blue atlas.
     */
    private ResourceLocation sourceTexture() {
        return switch (WaterLeviathanAppearance.sanitizeBasePattern(basePattern)) {
            case "abyss" -> ABYSS_TEXTURE;
            case "pale" -> PALE_TEXTURE;
            default -> BLUE_TEXTURE;
        };
    }

    /**
     * Sets the mode, then rebuilds the widgets through init.
     */
    private void switchMode(EditorMode value) { mode = value; rebuild(); }

    private void addVariantButton(int x, int y, int buttonWidth, String value) {
        // A preset variant also sets the base pattern to its own name, while custom keeps the
        // current pattern; the rebuild shows or hides the custom controls.
        addRenderableWidget(Button.builder(Component.translatable("cyrivan.water_leviathan_editor." + value), b -> { variant = value; if (!"custom".equals(value)) basePattern = value; rebuild(); })
                .bounds(x, y, buttonWidth, 20).build());
    }

    /**
     * Selecting a layer rebuilds so the sliders reload that layer's color.
     */
    private void addLayerButton(int x, int y, int buttonWidth, PaletteLayer layer) {
        addRenderableWidget(Button.builder(Component.translatable("cyrivan.water_leviathan_editor." + layer.key),
                        b -> { selectedLayer = layer; rebuild(); })
                .bounds(x, y, buttonWidth, 20).build());
    }

    /**
     * Widgets hold their labels and starting values, so any state change shown on a widget goes
     * through here.
     */
    private void rebuild() {
        clearWidgets();
        init();
    }

    private Component basePatternLabel() {
        return Component.translatable("cyrivan.water_leviathan_editor.pattern",
                Component.translatable("cyrivan.water_leviathan_editor." + basePattern));
    }

    /**
     * Cycles blue, abyss, pale and back to blue; any other sanitized value restarts at blue.
     */
    private static String nextPattern(String pattern) {
        return switch (WaterLeviathanAppearance.sanitizeBasePattern(pattern)) {
            case "blue" -> "abyss";
            case "abyss" -> "pale";
            default -> "blue";
        };
    }

    /**
     * Color of the layer the sliders and painting currently use.
     */
    private int selectedColor() {
        return switch (selectedLayer) {
            case HIDE -> hideColor;
            case SCALES -> scaleColor;
            case GLOW -> glowColor;
        };
    }

    /**
     * Writes to the selected layer only, with the alpha forced to 0xFF.
     */
    private void setSelectedColor(int color) {
        // Example: 0x00123456 becomes 0xFF123456.
        int opaque = 0xFF000000 | (color & 0xFFFFFF);
        switch (selectedLayer) {
            case HIDE -> hideColor = opaque;
            case SCALES -> scaleColor = opaque;
            case GLOW -> glowColor = opaque;
        }
    }

    /**
     * Sends the appearance with the name box value attached, then closes the screen.
     */
    private void saveAndClose() {
        WaterLeviathanAppearance appearance = currentAppearance();
        // The name is added here because currentAppearance leaves it out.
        CyriVanNetwork.sendToServer(new SaveWaterLeviathanAppearancePacket(appearance.withName(formName)));
        if (minecraft != null) minecraft.setScreen(null);
    }

    /**
     * Builds an appearance from the fields; it is used each frame for the model preview and once
     * on save.
     */
    private WaterLeviathanAppearance currentAppearance() {
        // Decodes each key back to x = key % 1024 and y = key / 1024, so key 3077 gives (5, 3);
        // edits come out oldest first.
        List<WaterLeviathanAppearance.PixelEdit> edits = pixelEdits.entrySet().stream()
                .map(entry -> new WaterLeviathanAppearance.PixelEdit(
                        entry.getKey() % TEXTURE_SIZE, entry.getKey() / TEXTURE_SIZE, entry.getValue()))
                .toList();
        // Custom uses the custom factory, while presets go through the plain constructor with
        // their variant name.
        return "custom".equals(variant)
                ? WaterLeviathanAppearance.custom(basePattern, hideColor, scaleColor, glowColor, edits)
                : new WaterLeviathanAppearance(variant, basePattern, hideColor, scaleColor, glowColor, edits);
    }

    /**
     * 16x8 color chip with a one-pixel frame, white when its layer is selected.
     */
    private void drawSwatch(GuiGraphics graphics, int x, int y, int color, PaletteLayer layer) {
        graphics.fill(x - 1, y - 1, x + 17, y + 9, selectedLayer == layer ? 0xFFFFFFFF : 0xFF53646D);
        graphics.fill(x, y, x + 16, y + 8, color);
    }

    /**
     * Returning false means opening the editor does not pause the game.
     */
    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * Row-major texel key: (5, 3) gives 3 * 1024 + 5 = 3077, unique for coordinates within the
     * atlas.
     */
    private static int pixelKey(int x, int y) {
        return y * TEXTURE_SIZE + x;
    }

    /**
     * Atlas location under the mod's namespace in the water entity texture folder.
     */
    private static ResourceLocation texture(String file) {
        return ResourceLocation.fromNamespaceAndPath("cyrivan", "textures/entity/water/" + file);
    }

    /**
     * Converts ARGB to hue, saturation and value, each from 0 to 1, ignoring alpha. The array
     * order matches ColorComponent ordinals, which ColorSlider uses as indexes.
     */
    private static float[] rgbToHsv(int argb) {
        float red = (argb >>> 16 & 0xFF) / 255.0F;
        float green = (argb >>> 8 & 0xFF) / 255.0F;
        float blue = (argb & 0xFF) / 255.0F;
        float max = Math.max(red, Math.max(green, blue));
        float min = Math.min(red, Math.min(green, blue));
        float delta = max - min;
        float hue;
        // Grays have no hue, so it is set to 0.
        if (delta == 0.0F) hue = 0.0F;
        else if (max == red) hue = ((green - blue) / delta) % 6.0F;
        else if (max == green) hue = (blue - red) / delta + 2.0F;
        else hue = (red - green) / delta + 4.0F;
        // Scales hue sectors 0 to 6 down to 0 to 1 and wraps negatives: for 0xFFFF00FF red leads,
        // giving (0 - 1) / 1 = -1, which becomes -1/6 and wraps to 0.8333.
        hue = Mth.positiveModulo(hue / 6.0F, 1.0F);
        // Saturation is 0 for black to avoid dividing by zero; pure red gives {0, 1, 1}.
        return new float[]{hue, max == 0.0F ? 0.0F : delta / max, max};
    }

    /**
     * Which of the three appearance colors the sliders, eyedropper and painting use; key is the
     * suffix for its translation key.
     */
    private enum PaletteLayer {
        HIDE("hide"),
        SCALES("scales"),
        GLOW("glow");

        private final String key;

        PaletteLayer(String key) {
            this.key = key;
        }
    }

    private enum CanvasView { MODEL, TEXTURE }

    private enum EditorMode { SIMPLE, PIXEL }
    /**
     * Declaration order matters: HUE, SATURATION and BRIGHTNESS ordinals are 0, 1 and 2, the
     * indexes of the rgbToHsv array.
     */
    private enum ColorComponent { HUE, SATURATION, BRIGHTNESS }

    /**
     * Slider that edits one HSV component of the selected layer's color; as an inner class it
     * reads and writes the screen's color fields directly.
     */
    private final class ColorSlider extends AbstractSliderButton {
        private final Component label;
        private final ColorComponent component;

        private ColorSlider(int x, int y, int sliderWidth, int sliderHeight, String labelKey,
                            ColorComponent component, double value) {
            // Starting value is clamped to the 0 to 1 slider range.
            super(x, y, sliderWidth, sliderHeight, Component.empty(), Mth.clamp(value, 0.0, 1.0));
            this.label = Component.translatable("cyrivan.water_leviathan_editor." + labelKey);
            this.component = component;
            updateMessage();
        }

        @Override
        protected void updateMessage() {
            // Hue is shown in whole degrees from 0 to 360, the others as whole percentages.
            int displayed = component == ColorComponent.HUE
                    ? Mth.floor(value * 360.0)
                    : Mth.floor(value * 100.0);
            setMessage(label.copy().append(component == ColorComponent.HUE
                    ? ": " + displayed + " deg" : ": " + displayed + "%"));
        }

        /**
         * Derives HSV from the stored color on each move, replaces only this slider's component,
         * and stores the result as opaque ARGB.
         */
        @Override
        protected void applyValue() {
            float[] hsv = rgbToHsv(selectedColor());
            // Ordinal indexing ties this to the HSV order that rgbToHsv returns.
            hsv[component.ordinal()] = (float) value;
            setSelectedColor(Mth.hsvToArgb(hsv[0], hsv[1], hsv[2], 255));
        }
    }
}
