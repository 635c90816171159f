/*
 * Client screen for painting a 16 × 16 wing texture and an 8 × 8 particle texture, placing the
 * wings in two poses, and keeping three design slots. The constructor takes the design from the
 * open packet, or from WindWingClientState when the packet has none, and keeps a working copy
 * beside an untouched original. Painting, clearing, undo, slot loads and the placement sliders
 * write the working values into WindWingClientState, so the player model shows them at once;
 * closing without saving writes the original back. init lays out a fresh widget set for the
 * current panel, pose and import row, and each change to those state fields clears and rebuilds
 * it. Save sends the whole design and all three slots to the server, while right-clicking a slot
 * sends only the slots, immediately.
 */
package com.cyrivan.client.ui.wind;

import com.cyrivan.client.customization.AnimatedPixelDesign;
import com.cyrivan.client.customization.AnimatedPixelEditorConfig;
import com.cyrivan.client.customization.AnimatedPixelEditorScreen;
import com.cyrivan.client.customization.PoseTransform;
import com.cyrivan.network.CyriVanNetwork;
import com.cyrivan.network.wind.OpenWindWingEditorPacket;
import com.cyrivan.network.wind.SaveWindWingSlotsPacket;
import com.cyrivan.network.wind.SaveWindWingTexturePacket;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Extends AnimatedPixelEditorScreen and gives it the texture sizes, the current design as an
 * AnimatedPixelDesign, undo capture and the import hooks; the two poses, the slots and the
 * previews are handled here.
 */
public final class WindWingEditorScreen extends AnimatedPixelEditorScreen {
   /**
    * GRID_SIZE times CELL_SIZE is 16 × 10 = 160, the side of the square panel that the grid, the
    * main preview and their hit tests span.
    */
   private static final int GRID_SIZE = 16;
   private static final int CELL_SIZE = 10;
   private static final int PANEL_PIXEL_SIZE = 160;
   /**
    * The hue ring is drawn and hit-tested out to radius 24 with an inner cutoff of 10, and the hue
    * marker sits at radius 18 between them.
    */
   private static final int WHEEL_RADIUS = 24;
   /**
    * The offset sliders map their 0–1 position onto −1.25 to +1.25, and the angle sliders map it
    * onto −90 to +90 degrees.
    */
   private static final float OFFSET_RANGE = 1.25F;
   private static final float ANGLE_RANGE = 90.0F;
   private static final int RIGHT_COLUMN_WIDTH = 150;
   private static final int PREVIEW_WIDTH = 150;
   private static final int PREVIEW_HEIGHT = 84;
   /**
    * Three slots, each a 28-pixel square placed 37 pixels apart, so the row spans 28 + 37 × 2 =
    * 102 pixels of the 150-pixel right column.
    */
   private static final int SLOT_COUNT = 3;
   private static final int SLOT_SIZE = 28;
   private static final int CONTROL_HEIGHT = 16;
   /**
    * Four tabs of width 34 with gaps of 4 take 4 × 34 + 3 × 4 = 148 pixels, which fits inside the
    * 150-pixel right column.
    */
   private static final int TAB_HEIGHT = 16;
   private static final int TAB_WIDTH = 34;
   private static final int TAB_GAP = 4;
   /**
    * Two 72-wide buttons with a 6 gap total 150, the same width as the right column and as the
    * three 46-wide import choices with their two 6 gaps.
    */
   private static final int ACTION_BUTTON_WIDTH = 72;
   private static final int ACTION_BUTTON_GAP = 6;
   private static final int HALF_CONTROL_WIDTH = 72;
   private static final int HALF_CONTROL_GAP = 6;
   /**
    * The pattern uses only dashes and an underscore, with no colons or slashes, so a time of
    * 14:05:09 comes out as 14-05-09 in the stamp.
    */
   private static final DateTimeFormatter EXPORT_TIMESTAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss");
   /**
    * Working wing texture as ARGB ints indexed x + y × 16; painting, clearing, undo, slot loads
    * and texture imports all write into this same array.
    */
   private final int[] pixels;
   /**
    * Working particle texture indexed x + y × 8, which is edited only while the PARTICLE panel is
    * active.
    */
   private final int[] particlePixels;
   /**
    * Snapshot of the design as it stood when the screen opened; onClose writes these values back
    * when the editor closes without saving, which drops the live preview of unsaved edits.
    */
   private final int[] originalPixels;
   private final int[] originalParticlePixels;
   private final float originalCenterOffset;
   private final float originalRotationDegrees;
   private final float originalVerticalOffset;
   private final float originalDepthOffset;
   private final float originalYawOffsetDegrees;
   private final float originalBendDegrees;
   private final float originalFlightCenterOffset;
   private final float originalFlightRotationDegrees;
   private final float originalFlightVerticalOffset;
   private final float originalFlightDepthOffset;
   private final float originalFlightYawOffsetDegrees;
   private final float originalFlightBendDegrees;
   private final float originalFlapSpeed;
   private final boolean originalVisible;
   /**
    * The constructor fills all three entries, using an empty design wherever the packet supplies
    * no slot.
    */
   private final WindWingClientState.WingDesign[] slotDesigns;
   /**
    * The newest snapshot sits at the front: captureUndoState pushes there and undoLastChange polls
    * from there.
    */
   private final Deque<WindWingEditorScreen.EditorState> undoHistory = new ArrayDeque<>();
   /**
    * Only saveAndClose sets this, and it makes onClose skip restoring the original design.
    */
   private boolean saved;
   /**
    * Set by a grid click that painted a cell and cleared on any mouse release, so drag events in
    * between continue the same stroke.
    */
   private boolean painting;
   private boolean erasing;
   /**
    * While this is on, the next left click in the grid samples a colour instead of painting; the
    * eraser and dropper buttons each switch the other off.
    */
   private boolean eyedropper;
   private boolean showNotes = true;
   /**
    * Hue, saturation and brightness of the brush, each in 0–1, which currentColor combines into an
    * opaque ARGB value.
    */
   private float selectedHue = 0.58F;
   private float selectedSaturation = 0.75F;
   private float selectedBrightness = 1.0F;
   /**
    * Resting-pose placement values: the POS_1 sliders edit these, and currentAnimatedDesign packs
    * them as pose1.
    */
   private float centerOffset;
   private float rotationDegrees;
   private float verticalOffset;
   private float depthOffset;
   private float yawOffsetDegrees;
   private float bendDegrees;
   /**
    * Flight-pose counterparts, edited through the POS_2 sliders and packed as pose2.
    */
   private float flightCenterOffset;
   private float flightRotationDegrees;
   private float flightVerticalOffset;
   private float flightDepthOffset;
   private float flightYawOffsetDegrees;
   private float flightBendDegrees;
   /**
    * One flap speed shared by both poses; its slider covers 0.1 to 3.0.
    */
   private float flapSpeed;
   /**
    * Preview turn in degrees, changed by dragging. Yaw has no bound, while pitch is clamped to
    * ±45.
    */
   private float previewYaw = 180.0F;
   private float previewPitch;
   private boolean draggingPreview;
   /**
    * Only the preview draws hide the wings with this flag, because after each draw the client
    * state is written back as visible; it is also the visible flag sent on save.
    */
   private boolean previewWingsVisible = true;
   /**
    * Sets the player's flying flag during preview draws and, with POS_2, stops
    * applyPreviewWingState from putting the flight values into the resting slots.
    */
   private boolean previewFlightMode;
   /**
    * Decides whether init lays out the three import choices or the export and import buttons in
    * the row below Save and Clear.
    */
   private boolean showImportOptions;
   private WindWingEditorScreen.PlacementPose activePlacementPose = WindWingEditorScreen.PlacementPose.POS_1;
   private WindWingEditorScreen.EditorPanel activePanel = WindWingEditorScreen.EditorPanel.COLOR;

   /**
    * Uses the wind wing configuration from AnimatedPixelEditorConfig.
    */
   public WindWingEditorScreen(OpenWindWingEditorPacket packet) {
      this(packet, AnimatedPixelEditorConfig.windWings());
   }

   public WindWingEditorScreen(OpenWindWingEditorPacket packet, AnimatedPixelEditorConfig config) {
      super(config);
      // A null packet, or a packet with no active design, falls back to the design
      // WindWingClientState holds for the local player, or for a null id when no player exists.
      OpenWindWingEditorPacket.ActiveDesign activeDesign = packet == null ? null : packet.activeDesign();
      Player player = Minecraft.getInstance().player;
      WindWingClientState.WingDesign design = activeDesign == null
         ? WindWingClientState.design(player == null ? null : player.getUUID())
         : new WindWingClientState.WingDesign(
            activeDesign.pixels(),
            activeDesign.particlePixels(),
            activeDesign.centerOffset(),
            activeDesign.rotationDegrees(),
            activeDesign.verticalOffset(),
            activeDesign.depthOffset(),
            activeDesign.yawOffsetDegrees(),
            activeDesign.bendDegrees(),
            activeDesign.flightCenterOffset(),
            activeDesign.flightRotationDegrees(),
            activeDesign.flightVerticalOffset(),
            activeDesign.flightDepthOffset(),
            activeDesign.flightYawOffsetDegrees(),
            activeDesign.flightBendDegrees(),
            activeDesign.flapSpeed(),
            activeDesign.visible()
         );
      // The working arrays and the originals are separate clones, so painting never alters the
      // copy that onClose restores.
      this.pixels = design.pixels().clone();
      this.particlePixels = design.particlePixels().clone();
      this.originalPixels = design.pixels().clone();
      this.originalParticlePixels = design.particlePixels().clone();
      this.originalCenterOffset = design.centerOffset();
      this.originalRotationDegrees = design.rotationDegrees();
      this.originalVerticalOffset = design.verticalOffset();
      this.originalDepthOffset = design.depthOffset();
      this.originalYawOffsetDegrees = design.yawOffsetDegrees();
      this.originalBendDegrees = design.bendDegrees();
      this.originalFlightCenterOffset = design.flightCenterOffset();
      this.originalFlightRotationDegrees = design.flightRotationDegrees();
      this.originalFlightVerticalOffset = design.flightVerticalOffset();
      this.originalFlightDepthOffset = design.flightDepthOffset();
      this.originalFlightYawOffsetDegrees = design.flightYawOffsetDegrees();
      this.originalFlightBendDegrees = design.flightBendDegrees();
      this.originalFlapSpeed = design.flapSpeed();
      this.originalVisible = design.visible();
      this.centerOffset = design.centerOffset();
      this.rotationDegrees = design.rotationDegrees();
      this.verticalOffset = design.verticalOffset();
      this.depthOffset = design.depthOffset();
      this.yawOffsetDegrees = design.yawOffsetDegrees();
      this.bendDegrees = design.bendDegrees();
      this.flightCenterOffset = design.flightCenterOffset();
      this.flightRotationDegrees = design.flightRotationDegrees();
      this.flightVerticalOffset = design.flightVerticalOffset();
      this.flightDepthOffset = design.flightDepthOffset();
      this.flightYawOffsetDegrees = design.flightYawOffsetDegrees();
      this.flightBendDegrees = design.flightBendDegrees();
      this.flapSpeed = design.flapSpeed();
      this.previewWingsVisible = design.visible();
      this.slotDesigns = new WindWingClientState.WingDesign[3];
      List<OpenWindWingEditorPacket.SlotEntry> slots = packet == null ? List.of() : packet.slots();

      // Indices past the packet's list become empty designs and extra packet entries are ignored;
      // a list with one entry yields slot 0 from the packet and slots 1 and 2 empty.
      for (int i = 0; i < 3; i++) {
         OpenWindWingEditorPacket.SlotEntry slot = i < slots.size() ? slots.get(i) : null;
         // Slot entries carry no particle texture, so each slot gets its own clone of the editor's
         // particle pixels.
         this.slotDesigns[i] = slot == null
            ? emptyDesign()
            : new WindWingClientState.WingDesign(
               slot.pixels(),
               this.particlePixels.clone(),
               slot.centerOffset(),
               slot.rotationDegrees(),
               slot.verticalOffset(),
               slot.depthOffset(),
               slot.yawOffsetDegrees(),
               slot.bendDegrees(),
               slot.flightCenterOffset(),
               slot.flightRotationDegrees(),
               slot.flightVerticalOffset(),
               slot.flightDepthOffset(),
               slot.flightYawOffsetDegrees(),
               slot.flightBendDegrees(),
               slot.flapSpeed()
            );
      }
   }

   /**
    * Adds a full widget set from the current fields, so each caller clears the widgets first.
    * Sliders read their starting value only when constructed, so code that changes a field behind
    * a slider rebuilds afterwards to refresh it. For a 480 × 270 window the grid sits at (70, 39),
    * the right column at x 254, the tabs at y 133, the controls at y 151, the Save row at y 211
    * and the import or export row at y 231.
    */
   protected void init() {
      int controlsLeft = this.rightColumnLeft();
      int tabY = this.tabTop();
      int sectionY = this.controlSectionTop();
      int actionY = this.gridTop() + 160 + 12;
      int actionLeft = this.gridLeft() + 5;
      int importChoiceWidth = 46;
      int importChoiceGap = 6;
      // The help toggle spans width − 18 to width − 4 at the top right, and the wings toggle spans
      // width − 66 to width − 22, leaving a 4-pixel gap.
      this.addRenderableWidget(Button.builder(Component.literal("?"), button -> this.showNotes = !this.showNotes).bounds(this.width - 18, 4, 14, 14).build());
      this.addRenderableWidget(
         Button.builder(this.config.wingsToggleLabel(), button -> this.previewWingsVisible = !this.previewWingsVisible)
            .bounds(this.width - 66, 4, 44, 14)
            .build()
      );
      // Tabs step by 34 + 4 = 38 pixels, so their left edges sit 0, 38, 76 and 114 into the
      // column.
      this.addRenderableWidget(Button.builder(this.config.colorTabLabel(), button -> this.switchPanel(WindWingEditorScreen.EditorPanel.COLOR)).bounds(controlsLeft, tabY, 34, 16).build());
      this.addRenderableWidget(
         Button.builder(this.config.particleTabLabel(), button -> this.switchPanel(WindWingEditorScreen.EditorPanel.PARTICLE))
            .bounds(controlsLeft + 34 + 4, tabY, 34, 16)
            .build()
      );
      this.addRenderableWidget(
         Button.builder(this.config.placementTabLabel(), button -> this.switchPanel(WindWingEditorScreen.EditorPanel.PLACEMENT))
            .bounds(controlsLeft + 76, tabY, 34, 16)
            .build()
      );
      this.addRenderableWidget(
         Button.builder(this.config.slotsTabLabel(), button -> this.switchPanel(WindWingEditorScreen.EditorPanel.SLOTS)).bounds(controlsLeft + 114, tabY, 34, 16).build()
      );
      // Clear resets only the active texture: the particle grid on the PARTICLE panel, and the
      // wing texture on every other panel.
      this.addRenderableWidget(Button.builder(this.config.saveApplyLabel(), button -> this.saveAndClose()).bounds(actionLeft, actionY, 72, 16).build());
      this.addRenderableWidget(
         Button.builder(Component.translatable("cyrivan.wind_wings.clear"), button -> this.clearPixels()).bounds(actionLeft + 72 + 6, actionY, 72, 16).build()
      );
      // The import choices step by 46 + 6 = 52 and start at actionLeft, actionLeft + 52 and
      // actionLeft + 104; isInsideImportChoices tests the same 150-pixel span.
      int importRowY = actionY + 16 + 4;
      if (this.showImportOptions) {
         this.addRenderableWidget(
            Button.builder(this.config.textureImportLabel(), button -> this.importTextureOnly()).bounds(actionLeft, importRowY, importChoiceWidth, 16).build()
         );
         this.addRenderableWidget(
            Button.builder(this.config.animationImportLabel(), button -> this.importAnimationOnly())
               .bounds(actionLeft + importChoiceWidth + importChoiceGap, importRowY, importChoiceWidth, 16)
               .build()
         );
         this.addRenderableWidget(
            Button.builder(this.config.bundledImportLabel(), button -> this.importBundledDesign())
               .bounds(actionLeft + (importChoiceWidth + importChoiceGap) * 2, importRowY, importChoiceWidth, 16)
               .build()
         );
      } else {
         this.addRenderableWidget(
            Button.builder(this.config.exportLabel(), button -> this.exportAnimatedDesign()).bounds(actionLeft, importRowY, 72, 16).build()
         );
         this.addRenderableWidget(
            Button.builder(this.config.importLabel(), button -> this.toggleImportOptions()).bounds(actionLeft + 72 + 6, importRowY, 72, 16).build()
         );
      }

      // The eraser, the dropper and the two colour sliders exist only on the COLOR and PARTICLE
      // panels.
      if (this.isTextureEditingPanel()) {
         this.addRenderableWidget(Button.builder(Component.translatable("cyrivan.wind_wings.eraser"), button -> {
            this.erasing = !this.erasing;
            if (this.erasing) {
               this.eyedropper = false;
            }
         }).bounds(controlsLeft, sectionY + 4, 72, 16).build());
         this.addRenderableWidget(Button.builder(Component.literal("Dropper"), button -> {
            this.eyedropper = !this.eyedropper;
            if (this.eyedropper) {
               this.erasing = false;
            }
         }).bounds(controlsLeft + 78, sectionY + 4, 72, 16).build());
         // The colour sliders start 70 pixels into the column, while the hue ring only reaches 34
         // + 24 = 58, so slider clicks never land on the ring.
         this.addRenderableWidget(new WindWingEditorScreen.SaturationSlider(this.colorAdjustLeft(), this.colorAdjustTop(), 72, 16));
         this.addRenderableWidget(new WindWingEditorScreen.BrightnessSlider(this.colorAdjustLeft(), this.colorAdjustTop() + 22, 72, 16));
      }

      // Pose buttons and the flight toggle form the first row, the speed slider sits 20 below,
      // then six sliders in two columns start 40 below with rows 18 apart. Switching poses
      // rebuilds these sliders so they show that pose's values.
      if (this.activePanel == WindWingEditorScreen.EditorPanel.PLACEMENT) {
         int placementModeY = sectionY + 4;
         this.addRenderableWidget(
            Button.builder(Component.literal("Pos 1"), button -> this.switchPlacementPose(WindWingEditorScreen.PlacementPose.POS_1)).bounds(controlsLeft, placementModeY, 46, 16).build()
         );
         this.addRenderableWidget(
            Button.builder(Component.literal("Pos 2"), button -> this.switchPlacementPose(WindWingEditorScreen.PlacementPose.POS_2))
               .bounds(controlsLeft + 46 + 6, placementModeY, 46, 16)
               .build()
         );
         this.addRenderableWidget(
            Button.builder(Component.literal("Flight"), button -> this.previewFlightMode = !this.previewFlightMode).bounds(controlsLeft + 104, placementModeY, 46, 16).build()
         );
         // The speed slider edits flapSpeed directly, so both poses share one value.
         this.addRenderableWidget(new WindWingEditorScreen.FlapSpeedSlider(controlsLeft, placementModeY + 20, 150, 16));
         int leftColumnX = controlsLeft;
         int rightColumnX = controlsLeft + 72 + 6;
         int placementTop = placementModeY + 40;
         this.addRenderableWidget(new WindWingEditorScreen.CenterOffsetSlider(leftColumnX, placementTop, 72, 16));
         this.addRenderableWidget(new WindWingEditorScreen.VerticalOffsetSlider(rightColumnX, placementTop, 72, 16));
         this.addRenderableWidget(new WindWingEditorScreen.DepthOffsetSlider(leftColumnX, placementTop + 18, 72, 16));
         this.addRenderableWidget(new WindWingEditorScreen.YawOffsetSlider(rightColumnX, placementTop + 18, 72, 16));
         this.addRenderableWidget(new WindWingEditorScreen.RotationSlider(leftColumnX, placementTop + 36, 72, 16));
         this.addRenderableWidget(new WindWingEditorScreen.BendSlider(rightColumnX, placementTop + 36, 72, 16));
      }
   }

   /**
    * Fills the background and lets the base screen draw its widgets, then draws the title, the
    * large preview on PLACEMENT or the pixel grid on other panels, the hue ring on the painting
    * panels, the small preview, and the slot row on SLOTS. Positions come from the same helpers
    * that init and the hit tests use, so drawn areas match clickable ones.
    */
   @Override
   public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
      int gridLeft = this.gridLeft();
      int gridTop = this.gridTop();
      int wheelCenterX = this.colorWheelCenterX();
      int wheelCenterY = this.colorWheelCenterY();
      int previewLeft = this.rightColumnLeft();
      int previewTop = this.previewTop();
      graphics.fill(0, 0, this.width, this.height, -535816684);
      super.render(graphics, mouseX, mouseY, partialTick);
      this.drawCenteredLabel(graphics, this.title, this.width / 2, gridTop - 24, 16774118);
      if (this.showNotes) {
         this.drawCenteredLabel(graphics, this.config.subtitle(), this.width / 2, gridTop - 12, -2567739);
      }

      if (this.activePanel == WindWingEditorScreen.EditorPanel.PLACEMENT) {
         this.drawMainPreview(graphics, gridLeft, gridTop, mouseX, mouseY);
      } else {
         this.drawGrid(graphics, gridLeft, gridTop);
      }

      if (this.isTextureEditingPanel()) {
         this.drawColorWheel(graphics, wheelCenterX, wheelCenterY);
      }

      // The small preview is drawn on every panel, including PLACEMENT, where the large one is
      // shown as well.
      this.drawPreview(graphics, previewLeft, previewTop, mouseX, mouseY);
      if (this.activePanel == WindWingEditorScreen.EditorPanel.SLOTS) {
         this.drawSlots(graphics, this.rightColumnLeft(), this.slotRowTop(), mouseX, mouseY);
      }

      if (this.showNotes) {
         // The undo hint sits 129 below the control section top, under the last placement slider
         // row, which ends 96 below it (4 + 40 + 36 + 16).
         graphics.drawString(this.font, Component.translatable("cyrivan.wind_wings.undo_hint"), this.rightColumnLeft(), this.controlSectionTop() + 129, -4603703, false);
      }
   }

   /**
    * Handles a click in a fixed order: closing an open import row, then loading or storing a slot,
    * then for the left button only the grid, the hue ring and preview dragging, and finally the
    * base screen.
    */
   @Override
   public boolean mouseClicked(double mouseX, double mouseY, int button) {
      // A left click outside the import choices closes the row and is consumed, so it neither
      // paints nor presses a button underneath; a click inside falls through and reaches the
      // choice buttons through the base screen.
      if (this.showImportOptions && button == 0 && !this.isInsideImportChoices(mouseX, mouseY)) {
         this.showImportOptions = false;
         this.clearWidgets();
         this.init();
         return true;
      } else {
         // Slot hits count only on the SLOTS panel. A left click loads, a right click stores, and
         // other buttons carry on.
         int slotIndex = this.activePanel == WindWingEditorScreen.EditorPanel.SLOTS ? this.slotIndexAt(mouseX, mouseY) : -1;
         if (slotIndex >= 0) {
            if (button == 0) {
               this.loadSlot(slotIndex);
               return true;
            }

            if (button == 1) {
               this.saveToSlot(slotIndex);
               return true;
            }
         }

         if (button != 0) {
            return super.mouseClicked(mouseX, mouseY, button);
         }

         // The eyedropper takes priority over painting and records no undo step.
         if (this.isInsideGrid(mouseX, mouseY)) {
            if (this.isTextureEditingPanel() && this.eyedropper) {
               this.sampleColorAt(mouseX, mouseY);
               return true;
            }

            // One snapshot per click, taken before the first cell changes, with none added by
            // drags, means one undo reverts a whole stroke. If nothing changed since the last
            // snapshot, such as a second click painting a cell the colour it already had,
            // sameEditorState stops a duplicate entry.
            this.captureUndoState();
            if (this.paintAt(mouseX, mouseY)) {
               this.painting = true;
               this.pushLivePreview();
               return true;
            }
         }

         // A hit on the ring sets the hue and also turns off the eraser and dropper, so the next
         // grid click paints with the picked colour.
         if (this.isTextureEditingPanel() && this.pickColor(mouseX, mouseY)) {
            this.erasing = false;
            this.eyedropper = false;
            return true;
         } else if (this.isInsidePreview(mouseX, mouseY) || this.activePanel == WindWingEditorScreen.EditorPanel.PLACEMENT && this.isInsideMainPreview(mouseX, mouseY)) {
            this.draggingPreview = true;
            return true;
         } else {
            return super.mouseClicked(mouseX, mouseY, button);
         }
      }
   }

   /**
    * During a stroke, each left-button drag paints the cell under the cursor and refreshes the
    * live preview; when paintAt paints nothing, the event goes on to the other branches. Preview
    * dragging adds dragX to yaw and dragY to pitch, clamped to ±45, so a pitch of 40 dragged by 10
    * becomes 45.
    */
   @Override
   public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
      if (button == 0 && this.painting && this.paintAt(mouseX, mouseY)) {
         this.pushLivePreview();
         return true;
      } else if (button == 0 && this.draggingPreview) {
         this.previewYaw += (float)dragX;
         this.previewPitch = Mth.clamp(this.previewPitch + (float)dragY, -45.0F, 45.0F);
         return true;
      } else {
         return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
      }
   }

   /**
    * Releasing any button ends both the stroke and the preview rotation before the base screen
    * handles the release.
    */
   @Override
   public boolean mouseReleased(double mouseX, double mouseY, int button) {
      this.painting = false;
      this.draggingPreview = false;
      return super.mouseReleased(mouseX, mouseY, button);
   }

   @Override
   public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
      // Ctrl+Z undoes the last change
      if (hasControlDown() && keyCode == 90) {
         this.undoLastChange();
         return true;
      } else {
         return super.keyPressed(keyCode, scanCode, modifiers);
      }
   }

   /**
    * Without a save, the original design is written back to WindWingClientState for the local
    * player, undoing what the live preview showed; once saved is set, the state is left as it is.
    */
   @Override
   public void onClose() {
      if (!this.saved) {
         Player player = Minecraft.getInstance().player;
         if (player != null) {
            WindWingClientState.update(
               player.getUUID(),
               this.originalPixels,
               this.originalParticlePixels,
               this.originalCenterOffset,
               this.originalRotationDegrees,
               this.originalVerticalOffset,
               this.originalDepthOffset,
               this.originalYawOffsetDegrees,
               this.originalBendDegrees,
               this.originalFlightCenterOffset,
               this.originalFlightRotationDegrees,
               this.originalFlightVerticalOffset,
               this.originalFlightDepthOffset,
               this.originalFlightYawOffsetDegrees,
               this.originalFlightBendDegrees,
               this.originalFlapSpeed,
               this.originalVisible,
               true
            );
         }
      }

      super.onClose();
   }

   /**
    * Returning false keeps the game running while the editor is open.
    */
   public boolean isPauseScreen() {
      return false;
   }

   /**
    * Sets saved before sending. The single packet carries clones of both textures, every pose
    * value, the flap speed, the preview visibility as the visible flag and all three slots; then
    * the screen closes. WindWingClientState is not updated here.
    */
   private void saveAndClose() {
      this.saved = true;
      CyriVanNetwork.sendToServer(
         new SaveWindWingTexturePacket(
            this.pixels.clone(),
            this.particlePixels.clone(),
            this.centerOffset,
            this.rotationDegrees,
            this.verticalOffset,
            this.depthOffset,
            this.yawOffsetDegrees,
            this.bendDegrees,
            this.flightCenterOffset,
            this.flightRotationDegrees,
            this.flightVerticalOffset,
            this.flightDepthOffset,
            this.flightYawOffsetDegrees,
            this.flightBendDegrees,
            this.flapSpeed,
            this.previewWingsVisible,
            this.slotEntries()
         )
      );
      Minecraft.getInstance().setScreen(null);
   }

   /**
    * Capturing undo first means Ctrl+Z brings the cleared texture back; the active texture is then
    * zeroed and shown live.
    */
   private void clearPixels() {
      this.captureUndoState();
      Arrays.fill(this.activePixels(), 0);
      this.pushLivePreview();
   }

   /**
    * The rebuild swaps the export and import buttons for the three import choices, or swaps them
    * back.
    */
   private void toggleImportOptions() {
      this.showImportOptions = !this.showImportOptions;
      this.clearWidgets();
      this.init();
   }

   /**
    * After an import, the row closes and the widgets are rebuilt so the sliders show the imported
    * values, then the live preview is updated.
    */
   @Override
   protected void finishImportFlow() {
      this.showImportOptions = false;
      this.clearWidgets();
      this.init();
      this.pushLivePreview();
   }

   /**
    * A failed import closes the row the same way, leaves the live preview alone and shows the
    * message.
    */
   @Override
   protected void handleImportFailure(String message) {
      this.showImportOptions = false;
      this.clearWidgets();
      this.init();
      this.showEditorMessage(message);
   }

   /**
    * Cell coordinates come from dividing the mouse offset by the cell size and truncating. On the
    * particle panel the cells are 20 pixels, so a point 45 right and 25 below the grid corner is
    * cell (2, 1), index 2 + 1 × 8 = 10. A fully transparent pixel turns the dropper off without
    * changing the colour, while a point outside the grid range leaves the dropper on.
    */
   private void sampleColorAt(double mouseX, double mouseY) {
      int gridLeft = this.gridLeft();
      int gridTop = this.gridTop();
      int cellSize = this.activeCellSize();
      int gridSize = this.activeGridSize();
      int x = (int)((mouseX - gridLeft) / cellSize);
      int y = (int)((mouseY - gridTop) / cellSize);
      if (x >= 0 && x < gridSize && y >= 0 && y < gridSize) {
         int argb = this.activePixels()[x + y * gridSize];
         if ((argb >>> 24 & 0xFF) == 0) {
            this.eyedropper = false;
            return;
         }

         float[] hsv = this.argbToHsv(argb);
         this.selectedHue = hsv[0];
         this.selectedSaturation = hsv[1];
         this.selectedBrightness = hsv[2];
         this.eyedropper = false;
      }
   }

   /**
    * Converts the RGB channels to hue, saturation and value, each in 0–1, ignoring alpha. Hue
    * comes from the sector of the largest channel, out of six, and is then divided by 6. For red
    * 1, green 0 and blue 0.5, (0 − 0.5) / 1 % 6 = −0.5; divided by 6 that is −0.083, and the wrap
    * adds 1 to give 0.917.
    */
   private float[] argbToHsv(int argb) {
      float red = (argb >>> 16 & 0xFF) / 255.0F;
      float green = (argb >>> 8 & 0xFF) / 255.0F;
      float blue = (argb & 0xFF) / 255.0F;
      float max = Math.max(red, Math.max(green, blue));
      float min = Math.min(red, Math.min(green, blue));
      float delta = max - min;
      float hue;
      if (delta == 0.0F) {
         hue = 0.0F;
      } else if (max == red) {
         // Java's % keeps the sign of the dividend, so this sector can come out negative; the
         // check below wraps it into 0–1.
         hue = (green - blue) / delta % 6.0F;
      } else if (max == green) {
         hue = (blue - red) / delta + 2.0F;
      } else {
         hue = (red - green) / delta + 4.0F;
      }

      hue /= 6.0F;
      if (hue < 0.0F) {
         hue++;
      }

      // Black has max 0, so saturation is set to 0 instead of dividing by zero.
      float saturation = max == 0.0F ? 0.0F : delta / max;
      return new float[]{hue, saturation, max};
   }

   /**
    * Writes the brush colour, or 0 when erasing, into the active texture at the cell under the
    * mouse, and returns true when the cell index is in range; off the painting panels it never
    * paints. On COLOR the cells are 10 pixels, so an offset of (45, 25) is cell (4, 2), index 4 +
    * 2 × 16 = 36.
    */
   private boolean paintAt(double mouseX, double mouseY) {
      if (!this.isTextureEditingPanel()) {
         return false;
      } else {
         int gridLeft = this.gridLeft();
         int gridTop = this.gridTop();
         int cellSize = this.activeCellSize();
         int gridSize = this.activeGridSize();
         int x = (int)((mouseX - gridLeft) / cellSize);
         int y = (int)((mouseY - gridTop) / cellSize);
         if (x >= 0 && x < gridSize && y >= 0 && y < gridSize) {
            this.activePixels()[x + y * gridSize] = this.erasing ? 0 : this.currentColor();
            return true;
         } else {
            return false;
         }
      }
   }

   /**
    * Tests the full 160-pixel square, which both grid sizes fill exactly: 16 × 10 and 8 × 20.
    */
   private boolean isInsideGrid(double mouseX, double mouseY) {
      if (!this.isTextureEditingPanel()) {
         return false;
      } else {
         int gridLeft = this.gridLeft();
         int gridTop = this.gridTop();
         int panelSize = 160;
         return mouseX >= gridLeft && mouseX < gridLeft + panelSize && mouseY >= gridTop && mouseY < gridTop + panelSize;
      }
   }

   /**
    * Maps the mouse angle around the ring centre to a hue. atan2 returns −π to π, so angle / 2π +
    * 0.5 lands in 0–1. A point straight right of the centre has angle 0 and hue 0.5, and a point
    * straight left has angle π and hue 1.0.
    */
   private boolean pickColor(double mouseX, double mouseY) {
      int centerX = this.colorWheelCenterX();
      int centerY = this.colorWheelCenterY();
      double dx = mouseX - centerX;
      double dy = mouseY - centerY;
      double distance = Math.sqrt(dx * dx + dy * dy);
      // only the ring between radius 10 and 24 picks a hue
      if (!(distance > 24.0) && !(distance < 10.0)) {
         float angle = (float)Math.atan2(dy, dx);
         this.selectedHue = angle / (float) (Math.PI * 2) + 0.5F;
         // These guards keep the hue within 0–1 if the float arithmetic steps just past either
         // end.
         if (this.selectedHue < 0.0F) {
            this.selectedHue++;
         }

         if (this.selectedHue > 1.0F) {
            this.selectedHue--;
         }

         return true;
      } else {
         return false;
      }
   }

   /**
    * Alpha is fixed at 255, so painted cells are opaque and only the eraser writes 0.
    */
   private int currentColor() {
      return Mth.hsvToArgb(this.selectedHue, this.selectedSaturation, this.selectedBrightness, 255);
   }

   /**
    * Each cell gets a border fill of the full cell size, then an inner fill inset by one pixel on
    * each side. Only a pixel of exactly 0 is drawn with a fixed placeholder fill instead of its
    * own value.
    */
   private void drawGrid(GuiGraphics graphics, int left, int top) {
      int[] activePixels = this.activePixels();
      int gridSize = this.activeGridSize();
      int cellSize = this.activeCellSize();

      for (int y = 0; y < gridSize; y++) {
         for (int x = 0; x < gridSize; x++) {
            int color = activePixels[x + y * gridSize];
            int x0 = left + x * cellSize;
            int y0 = top + y * cellSize;
            graphics.fill(x0, y0, x0 + cellSize, y0 + cellSize, -14013910);
            graphics.fill(x0 + 1, y0 + 1, x0 + cellSize - 1, y0 + cellSize - 1, color == 0 ? 570425344 : color);
         }
      }
   }

   /**
    * Draws the local player large over the grid area on PLACEMENT, centred horizontally in the
    * panel, anchored 8 above its bottom, at scale 68, with head tracking measured against the 160
    * × 160 box. With no player, nothing is drawn.
    */
   private void drawMainPreview(GuiGraphics graphics, int left, int top, int mouseX, int mouseY) {
      Player player = Minecraft.getInstance().player;
      if (player != null) {
         int bottom = top + 160;
         // The client state gets the preview's visibility and pose before the draw, and is
         // rewritten with visible true afterwards, so the wings toggle affects only this draw.
         this.applyPreviewWingState(player, this.previewWingsVisible);
         // The body rotation is a half turn about Z, followed by the drag yaw and pitch converted
         // from degrees to radians.
         Quaternionf bodyRotation = new Quaternionf().rotateZ((float) Math.PI).rotateY((float) (Math.PI / 180.0) * this.previewYaw).rotateX((float) (Math.PI / 180.0) * this.previewPitch);
         this.renderTrackedPlayerPreview(
            graphics,
            player,
            left + 80.0F,
            bottom - 8.0F,
            68.0F,
            new Vector3f(0.0F, 0.0F, 0.0F),
            bodyRotation,
            new Quaternionf(),
            mouseX,
            mouseY,
            left + 80.0F,
            top + 80.0F,
            160.0F,
            160.0F
         );
         this.applyPreviewWingState(player, true);
         // The hint is centred 4 pixels below the panel.
         if (this.showNotes && this.isInsideMainPreview(mouseX, mouseY)) {
            this.drawCenteredLabel(graphics, Component.translatable("cyrivan.wind_wings.preview_hint"), left + 80, bottom + 4, -4603703);
         }
      }
   }

   /**
    * Paints the ring one pixel at a time over the 49 × 49 square around the centre, skipping
    * points beyond radius 24 or inside radius 10. It uses the same angle-to-hue mapping as
    * pickColor, with positiveModulo keeping each hue in 0–1. The current saturation and brightness
    * colour the ring, so it shows the effect of those sliders.
    */
   private void drawColorWheel(GuiGraphics graphics, int centerX, int centerY) {
      for (int y = -24; y <= 24; y++) {
         for (int x = -24; x <= 24; x++) {
            double distance = Math.sqrt(x * x + y * y);
            if (!(distance > 24.0) && !(distance < 10.0)) {
               float angle = (float)Math.atan2(y, x);
               float hue = Mth.positiveModulo(angle / (float) (Math.PI * 2) + 0.5F, 1.0F);
               int color = Mth.hsvToArgb(hue, this.selectedSaturation, this.selectedBrightness, 255);
               graphics.fill(centerX + x, centerY + y, centerX + x + 1, centerY + y + 1, color);
            }
         }
      }

      // The marker inverts pickColor's mapping, placing hue h at angle (h − 0.5) × 2π and radius
      // 18, inside the ring; a hue of 0.5 puts it 18 pixels right of the centre.
      int markerX = centerX + Mth.floor(Math.cos((this.selectedHue - 0.5F) * (float) (Math.PI * 2)) * 18.0);
      int markerY = centerY + Mth.floor(Math.sin((this.selectedHue - 0.5F) * (float) (Math.PI * 2)) * 18.0);
      graphics.fill(markerX - 2, markerY - 2, markerX + 3, markerY + 3, -1);
   }

   /**
    * Slots are 28-pixel squares spaced 37 apart with a hover highlight. Each shows its texture at
    * one screen pixel per texel, with its number near the bottom.
    */
   private void drawSlots(GuiGraphics graphics, int left, int top, int mouseX, int mouseY) {
      if (this.showNotes) {
         this.drawCenteredLabel(graphics, Component.translatable("cyrivan.wind_wings.slots"), left + 75, top - 10, -3160391);
      }

      for (int i = 0; i < 3; i++) {
         int slotLeft = left + i * 37;
         int slotTop = top;
         boolean hovered = mouseX >= slotLeft && mouseX < slotLeft + 28 && mouseY >= slotTop && mouseY < slotTop + 28;
         graphics.fill(slotLeft, slotTop, slotLeft + 28, slotTop + 28, hovered ? -1439021486 : -2010105275);
         graphics.fill(slotLeft + 1, slotTop + 1, slotLeft + 28 - 1, slotTop + 28 - 1, -871295459);
         // Thumbnails start 5 pixels in from the slot corner, so the 16 × 16 texture covers pixels
         // 5 to 20 of the 28-pixel square.
         this.drawSlotThumbnail(graphics, slotLeft + 5, slotTop + 5, this.slotDesigns[i]);
         this.drawCenteredLabel(graphics, Component.literal(Integer.toString(i + 1)), slotLeft + 14, slotTop + 28 - 9, -1251620);
      }

      if (this.showNotes) {
         graphics.drawString(this.font, Component.translatable("cyrivan.wind_wings.slot_hint"), left, top + 28 + 6, -4603703, false);
      }
   }

   /**
    * Indices past the end of the array read as transparent, so an empty design with a zero-length
    * array draws nothing.
    */
   private void drawSlotThumbnail(GuiGraphics graphics, int left, int top, WindWingClientState.WingDesign design) {
      int[] slotPixels = design == null ? new int[0] : design.pixels();
      int scale = 1;

      for (int y = 0; y < 16; y++) {
         for (int x = 0; x < 16; x++) {
            int index = x + y * 16;
            int color = index < slotPixels.length ? slotPixels[index] : 0;
            // The >>> 24 shift leaves only the alpha byte, so a pixel is drawn exactly when its
            // alpha is nonzero.
            if (color >>> 24 != 0) {
               int x0 = left + x * scale;
               int y0 = top + y * scale;
               graphics.fill(x0, y0, x0 + scale, y0 + scale, color);
            }
         }
      }
   }

   /**
    * Draws the small preview in the right column: a 150 × 84 box, centred horizontally, anchored 6
    * below the box bottom, at scale 42, with the same visibility handling as drawMainPreview.
    */
   private void drawPreview(GuiGraphics graphics, int left, int top, int mouseX, int mouseY) {
      Player player = Minecraft.getInstance().player;
      if (player != null) {
         int bottom = top + 84;
         Quaternionf bodyRotation = new Quaternionf().rotateZ((float) Math.PI).rotateY((float) (Math.PI / 180.0) * this.previewYaw).rotateX((float) (Math.PI / 180.0) * this.previewPitch);
         Quaternionf cameraRotation = new Quaternionf();
         this.applyPreviewWingState(player, this.previewWingsVisible);
         this.renderTrackedPlayerPreview(
            graphics,
            player,
            left + 75.0F,
            bottom + 6.0F,
            42.0F,
            new Vector3f(0.0F, 0.0F, 0.0F),
            bodyRotation,
            cameraRotation,
            mouseX,
            mouseY,
            left + 75.0F,
            top + 42.0F,
            150.0F,
            84.0F
         );
         this.applyPreviewWingState(player, true);
         if (this.showNotes && this.isInsidePreview(mouseX, mouseY)) {
            this.drawCenteredLabel(graphics, Component.translatable("cyrivan.wind_wings.preview_hint"), left + 75, bottom + 4, -4603703);
         }
      }
   }

   /**
    * Poses the live player temporarily: saves its rotation fields and flying flag, turns the head
    * toward the mouse, sets flying from previewFlightMode, and draws through
    * InventoryScreen.renderEntityInInventory. It then restores every saved field, so the player in
    * the world keeps its own rotation and abilities.
    */
   private void renderTrackedPlayerPreview(
      GuiGraphics graphics,
      Player player,
      float x,
      float y,
      float scale,
      Vector3f translation,
      Quaternionf bodyRotation,
      Quaternionf cameraRotation,
      double mouseX,
      double mouseY,
      float boxCenterX,
      float boxCenterY,
      float boxWidth,
      float boxHeight
   ) {
      float savedYRot = player.getYRot();
      float savedXRot = player.getXRot();
      float savedYBodyRot = player.yBodyRot;
      float savedYBodyRotO = player.yBodyRotO;
      float savedYHeadRot = player.yHeadRot;
      float savedYHeadRotO = player.yHeadRotO;
      float savedXRotO = player.xRotO;
      boolean savedFlying = player.getAbilities().flying;
      // head follows the mouse relative to the preview box
      float headYaw = Mth.clamp((float)((mouseX - boxCenterX) / Math.max(1.0F, boxWidth * 0.5F)) * 35.0F, -35.0F, 35.0F);
      // The mouse offset from the box centre is divided by the half size and scaled: ±35 degrees
      // of yaw, ±25 of pitch. In the 150 × 84 box, a mouse 30 right of the centre gives 30 / 75 ×
      // 35 = 14 degrees of yaw, and 21 above the centre gives 21 / 42 × 25 = 12.5 degrees of
      // pitch. Math.max(1, …) avoids dividing by a zero half size.
      float headPitch = Mth.clamp((float)((boxCenterY - mouseY) / Math.max(1.0F, boxHeight * 0.5F)) * 25.0F, -25.0F, 25.0F);
      player.setXRot(headPitch);
      // Head yaw is measured from the body rotation, and the previous-tick copies get the same
      // values so the draw uses one angle whatever the partial tick.
      player.yHeadRot = savedYBodyRot + headYaw;
      player.yHeadRotO = player.yHeadRot;
      player.xRotO = headPitch;
      player.getAbilities().flying = this.previewFlightMode;

      InventoryScreen.renderEntityInInventory(graphics, x, y, scale, translation, bodyRotation, cameraRotation, player);

      player.setYRot(savedYRot);
      player.setXRot(savedXRot);
      player.yBodyRot = savedYBodyRot;
      player.yBodyRotO = savedYBodyRotO;
      player.yHeadRot = savedYHeadRot;
      player.yHeadRotO = savedYHeadRotO;
      player.xRotO = savedXRotO;
      player.getAbilities().flying = savedFlying;
   }

   /**
    * Hit box for the 150 × 84 small preview at the top of the right column.
    */
   private boolean isInsidePreview(double mouseX, double mouseY) {
      int left = this.rightColumnLeft();
      int top = this.previewTop();
      return mouseX >= left && mouseX < left + 150 && mouseY >= top && mouseY < top + 84;
   }

   /**
    * Hit box for the 160 × 160 area that the grid and the main preview share.
    */
   private boolean isInsideMainPreview(double mouseX, double mouseY) {
      int left = this.gridLeft();
      int top = this.gridTop();
      return mouseX >= left && mouseX < left + 160 && mouseY >= top && mouseY < top + 160;
   }

   /**
    * Recomputes init's import-row geometry; in the 480 × 270 example, with actionLeft 75 and the
    * row at y 231, it covers x 75 to 224 and y 231 to 246.
    */
   private boolean isInsideImportChoices(double mouseX, double mouseY) {
      if (!this.showImportOptions) {
         return false;
      } else {
         int actionY = this.gridTop() + 160 + 12;
         int actionLeft = this.gridLeft() + 5;
         int importRowY = actionY + 16 + 4;
         int importChoiceWidth = 46;
         int importChoiceGap = 6;
         int rowWidth = importChoiceWidth * 3 + importChoiceGap * 2;
         return mouseX >= actionLeft && mouseX < actionLeft + rowWidth && mouseY >= importRowY && mouseY < importRowY + 16;
      }
   }

   /**
    * The grid sits 170 pixels left of the screen centre, but never closer than 16 to the edge: a
    * 480-wide window gives 70, a 300-wide one gives 16.
    */
   private int gridLeft() {
      return Math.max(16, this.width / 2 - 170);
   }

   /**
    * The grid sits 96 above the vertical centre, but at least 32 from the top, which leaves room
    * for the title 24 above it and the subtitle 12 above it.
    */
   private int gridTop() {
      return Math.max(32, this.height / 2 - 96);
   }

   /**
    * The 160-pixel panel plus a 24-pixel gutter.
    */
   private int rightColumnLeft() {
      return this.gridLeft() + 160 + 24;
   }

   private int previewTop() {
      return this.gridTop();
   }

   /**
    * Offsets chain down from gridTop: preview 84 + 10 to the tabs, tab 16 + 2 to the controls,
    * then 62 to the wheel centre and 44 to the slot row. A gridTop of 39 gives tabs at 133,
    * controls at 151, the wheel centre at 213 and slots at 195.
    */
   private int colorWheelCenterY() {
      return this.controlSectionTop() + 62;
   }

   private int colorWheelCenterX() {
      return this.rightColumnLeft() + 34;
   }

   private int colorAdjustLeft() {
      return this.rightColumnLeft() + 70;
   }

   /**
    * The saturation slider starts 18 above the wheel centre; the brightness slider follows 22
    * lower and ends 20 below the centre.
    */
   private int colorAdjustTop() {
      return this.colorWheelCenterY() - 18;
   }

   private int controlSectionTop() {
      return this.tabTop() + 16 + 2;
   }

   private int tabTop() {
      return this.previewTop() + 84 + 10;
   }

   private int slotRowTop() {
      return this.controlSectionTop() + 44;
   }

   /**
    * Rebuilds only on an actual change, since the panel decides which controls init creates.
    */
   private void switchPanel(WindWingEditorScreen.EditorPanel panel) {
      if (this.activePanel != panel) {
         this.activePanel = panel;
         this.clearWidgets();
         this.init();
      }
   }

   /**
    * Only these two panels allow painting, colour sampling and the hue ring.
    */
   private boolean isTextureEditingPanel() {
      return this.activePanel == WindWingEditorScreen.EditorPanel.COLOR || this.activePanel == WindWingEditorScreen.EditorPanel.PARTICLE;
   }

   /**
    * 8 × 8 for particles, and 16 × 16 for the wing texture on every other panel, PLACEMENT and
    * SLOTS included.
    */
   @Override
   protected int activeGridSize() {
      return this.activePanel == WindWingEditorScreen.EditorPanel.PARTICLE ? 8 : 16;
   }

   /**
    * 160 divided by the grid size gives 10 for the 16 grid and 20 for the 8 grid.
    */
   private int activeCellSize() {
      return 160 / this.activeGridSize();
   }

   /**
    * Returns the live array, not a copy, so writes through it edit the design directly.
    */
   @Override
   protected int[] activePixels() {
      return this.activePanel == WindWingEditorScreen.EditorPanel.PARTICLE ? this.particlePixels : this.pixels;
   }

   /**
    * Builds a snapshot with cloned textures, their sizes 16 and 8, pose1 from the resting fields,
    * pose2 from the flight fields, the flap speed as the animation speed, and the preview
    * visibility.
    */
   @Override
   protected AnimatedPixelDesign currentAnimatedDesign() {
      return new AnimatedPixelDesign(
         this.pixels.clone(),
         16,
         this.particlePixels.clone(),
         8,
         new PoseTransform(
            this.centerOffset, this.rotationDegrees, this.verticalOffset, this.depthOffset, this.yawOffsetDegrees, this.bendDegrees
         ),
         new PoseTransform(
            this.flightCenterOffset,
            this.flightRotationDegrees,
            this.flightVerticalOffset,
            this.flightDepthOffset,
            this.flightYawOffsetDegrees,
            this.flightBendDegrees
         ),
         this.flapSpeed,
         this.previewWingsVisible
      );
   }

   /**
    * With replaceTextures false, only the poses, speed and visibility change. The copies take the
    * shorter length, so array sizes stay fixed: a 64-entry main texture overwrites indices 0–63
    * and leaves the rest.
    */
   @Override
   protected void applyAnimatedDesign(AnimatedPixelDesign design, boolean replaceTextures) {
      if (replaceTextures) {
         System.arraycopy(design.mainPixels(), 0, this.pixels, 0, Math.min(this.pixels.length, design.mainPixels().length));
         System.arraycopy(design.particlePixels(), 0, this.particlePixels, 0, Math.min(this.particlePixels.length, design.particlePixels().length));
      }

      PoseTransform pose1 = design.pose1();
      PoseTransform pose2 = design.pose2();
      this.centerOffset = pose1.centerOffset();
      this.rotationDegrees = pose1.rotationDegrees();
      this.verticalOffset = pose1.verticalOffset();
      this.depthOffset = pose1.depthOffset();
      this.yawOffsetDegrees = pose1.yawOffsetDegrees();
      this.bendDegrees = pose1.bendDegrees();
      this.flightCenterOffset = pose2.centerOffset();
      this.flightRotationDegrees = pose2.rotationDegrees();
      this.flightVerticalOffset = pose2.verticalOffset();
      this.flightDepthOffset = pose2.depthOffset();
      this.flightYawOffsetDegrees = pose2.yawOffsetDegrees();
      this.flightBendDegrees = pose2.bendDegrees();
      this.flapSpeed = design.animationSpeed();
      this.previewWingsVisible = design.visible();
   }

   /**
    * Writes the working design, resting pose included, into WindWingClientState for the local
    * player so the model shows edits at once; with no player it does nothing.
    */
   private void pushLivePreview() {
      Player player = Minecraft.getInstance().player;
      if (player != null) {
         WindWingClientState.update(
            player.getUUID(),
            this.pixels,
            this.particlePixels,
            this.centerOffset,
            this.rotationDegrees,
            this.verticalOffset,
            this.depthOffset,
            this.yawOffsetDegrees,
            this.bendDegrees,
            this.flightCenterOffset,
            this.flightRotationDegrees,
            this.flightVerticalOffset,
            this.flightDepthOffset,
            this.flightYawOffsetDegrees,
            this.flightBendDegrees,
            this.flapSpeed,
            this.previewWingsVisible,
            true
         );
      }
   }

   /**
    * Performs the same write as pushLivePreview, but with a chosen visibility and, under the
    * condition below, the flight values in the resting slots.
    */
   private void applyPreviewWingState(Player player, boolean visible) {
      float previewCenterOffset = this.centerOffset;
      float previewRotationDegrees = this.rotationDegrees;
      float previewVerticalOffset = this.verticalOffset;
      float previewDepthOffset = this.depthOffset;
      float previewYawOffsetDegrees = this.yawOffsetDegrees;
      float previewBendDegrees = this.bendDegrees;
      // while editing pose 2 without flight preview, show pose 2 as the resting pose
      if (this.activePanel == WindWingEditorScreen.EditorPanel.PLACEMENT
         && !this.previewFlightMode
         && this.activePlacementPose == WindWingEditorScreen.PlacementPose.POS_2) {
         previewCenterOffset = this.flightCenterOffset;
         previewRotationDegrees = this.flightRotationDegrees;
         previewVerticalOffset = this.flightVerticalOffset;
         previewDepthOffset = this.flightDepthOffset;
         previewYawOffsetDegrees = this.flightYawOffsetDegrees;
         previewBendDegrees = this.flightBendDegrees;
      }

      WindWingClientState.update(
         player.getUUID(),
         this.pixels,
         this.particlePixels,
         previewCenterOffset,
         previewRotationDegrees,
         previewVerticalOffset,
         previewDepthOffset,
         previewYawOffsetDegrees,
         previewBendDegrees,
         this.flightCenterOffset,
         this.flightRotationDegrees,
         this.flightVerticalOffset,
         this.flightDepthOffset,
         this.flightYawOffsetDegrees,
         this.flightBendDegrees,
         this.flapSpeed,
         visible,
         true
      );
   }

   /**
    * Rebuilds so the six placement sliders reload from the fields of the newly chosen pose.
    */
   private void switchPlacementPose(WindWingEditorScreen.PlacementPose pose) {
      if (this.activePlacementPose != pose) {
         this.activePlacementPose = pose;
         this.clearWidgets();
         this.init();
      }
   }

   /**
    * Each selected getter and setter pair routes a slider to the resting field for POS_1 or the
    * flight field for POS_2.
    */
   private float selectedCenterOffset() {
      return this.activePlacementPose == WindWingEditorScreen.PlacementPose.POS_1 ? this.centerOffset : this.flightCenterOffset;
   }

   private void setSelectedCenterOffset(float value) {
      if (this.activePlacementPose == WindWingEditorScreen.PlacementPose.POS_1) {
         this.centerOffset = value;
      } else {
         this.flightCenterOffset = value;
      }
   }

   private float selectedRotationDegrees() {
      return this.activePlacementPose == WindWingEditorScreen.PlacementPose.POS_1 ? this.rotationDegrees : this.flightRotationDegrees;
   }

   private void setSelectedRotationDegrees(float value) {
      if (this.activePlacementPose == WindWingEditorScreen.PlacementPose.POS_1) {
         this.rotationDegrees = value;
      } else {
         this.flightRotationDegrees = value;
      }
   }

   private float selectedVerticalOffset() {
      return this.activePlacementPose == WindWingEditorScreen.PlacementPose.POS_1 ? this.verticalOffset : this.flightVerticalOffset;
   }

   private void setSelectedVerticalOffset(float value) {
      if (this.activePlacementPose == WindWingEditorScreen.PlacementPose.POS_1) {
         this.verticalOffset = value;
      } else {
         this.flightVerticalOffset = value;
      }
   }

   private float selectedDepthOffset() {
      return this.activePlacementPose == WindWingEditorScreen.PlacementPose.POS_1 ? this.depthOffset : this.flightDepthOffset;
   }

   private void setSelectedDepthOffset(float value) {
      if (this.activePlacementPose == WindWingEditorScreen.PlacementPose.POS_1) {
         this.depthOffset = value;
      } else {
         this.flightDepthOffset = value;
      }
   }

   private float selectedYawOffsetDegrees() {
      return this.activePlacementPose == WindWingEditorScreen.PlacementPose.POS_1 ? this.yawOffsetDegrees : this.flightYawOffsetDegrees;
   }

   private void setSelectedYawOffsetDegrees(float value) {
      if (this.activePlacementPose == WindWingEditorScreen.PlacementPose.POS_1) {
         this.yawOffsetDegrees = value;
      } else {
         this.flightYawOffsetDegrees = value;
      }
   }

   private float selectedBendDegrees() {
      return this.activePlacementPose == WindWingEditorScreen.PlacementPose.POS_1 ? this.bendDegrees : this.flightBendDegrees;
   }

   private void setSelectedBendDegrees(float value) {
      if (this.activePlacementPose == WindWingEditorScreen.PlacementPose.POS_1) {
         this.bendDegrees = value;
      } else {
         this.flightBendDegrees = value;
      }
   }

   /**
    * Snapshots clones of both textures plus every pose value and the flap speed; brush colour and
    * visibility are not part of it. The sliders defined in this screen never call it.
    */
   @Override
   protected void captureUndoState() {
      WindWingEditorScreen.EditorState current = new WindWingEditorScreen.EditorState(
         this.pixels.clone(),
         this.particlePixels.clone(),
         this.centerOffset,
         this.rotationDegrees,
         this.verticalOffset,
         this.depthOffset,
         this.yawOffsetDegrees,
         this.bendDegrees,
         this.flightCenterOffset,
         this.flightRotationDegrees,
         this.flightVerticalOffset,
         this.flightDepthOffset,
         this.flightYawOffsetDegrees,
         this.flightBendDegrees,
         this.flapSpeed
      );
      WindWingEditorScreen.EditorState previous = this.undoHistory.peekFirst();
      // A snapshot equal to the newest one is skipped, so repeated captures with no change between
      // them add a single entry.
      if (!this.sameEditorState(previous, current)) {
         // keep at most 40 undo steps, dropping the oldest
         if (this.undoHistory.size() >= 40) {
            this.undoHistory.removeLast();
         }

         this.undoHistory.push(current);
      }
   }

   /**
    * Local date and time, formatted with the pattern above.
    */
   @Override
   protected String exportTimestamp() {
      return LocalDateTime.now().format(EXPORT_TIMESTAMP);
   }

   /**
    * The same sizes that currentAnimatedDesign passes: 16 for the wing texture and 8 for
    * particles.
    */
   @Override
   protected int mainTextureSize() {
      return 16;
   }

   @Override
   protected int particleTextureSize() {
      return 8;
   }

   /**
    * Restores the newest snapshot and removes it, so each Ctrl+Z steps back once; an empty stack
    * does nothing. The widgets are rebuilt so sliders show the restored values, then the live
    * preview is updated, and the brush colour stays as it is.
    */
   private void undoLastChange() {
      WindWingEditorScreen.EditorState state = this.undoHistory.pollFirst();
      if (state != null) {
         System.arraycopy(state.pixels(), 0, this.pixels, 0, Math.min(this.pixels.length, state.pixels().length));
         System.arraycopy(state.particlePixels(), 0, this.particlePixels, 0, Math.min(this.particlePixels.length, state.particlePixels().length));
         this.centerOffset = state.centerOffset();
         this.rotationDegrees = state.rotationDegrees();
         this.verticalOffset = state.verticalOffset();
         this.depthOffset = state.depthOffset();
         this.yawOffsetDegrees = state.yawOffsetDegrees();
         this.bendDegrees = state.bendDegrees();
         this.flightCenterOffset = state.flightCenterOffset();
         this.flightRotationDegrees = state.flightRotationDegrees();
         this.flightVerticalOffset = state.flightVerticalOffset();
         this.flightDepthOffset = state.flightDepthOffset();
         this.flightYawOffsetDegrees = state.flightYawOffsetDegrees();
         this.flightBendDegrees = state.flightBendDegrees();
         this.flapSpeed = state.flapSpeed();
         this.clearWidgets();
         this.init();
         this.pushLivePreview();
      }
   }

   /**
    * A null on either side counts as different, so the first capture always pushes. Floats are
    * compared with Float.compare, under which NaN equals NaN and 0.0 differs from −0.0.
    */
   private boolean sameEditorState(WindWingEditorScreen.EditorState left, WindWingEditorScreen.EditorState right) {
      return left != null
         && right != null
         && Arrays.equals(left.pixels(), right.pixels())
         && Arrays.equals(left.particlePixels(), right.particlePixels())
         && Float.compare(left.centerOffset(), right.centerOffset()) == 0
         && Float.compare(left.rotationDegrees(), right.rotationDegrees()) == 0
         && Float.compare(left.verticalOffset(), right.verticalOffset()) == 0
         && Float.compare(left.depthOffset(), right.depthOffset()) == 0
         && Float.compare(left.yawOffsetDegrees(), right.yawOffsetDegrees()) == 0
         && Float.compare(left.bendDegrees(), right.bendDegrees()) == 0
         && Float.compare(left.flightCenterOffset(), right.flightCenterOffset()) == 0
         && Float.compare(left.flightRotationDegrees(), right.flightRotationDegrees()) == 0
         && Float.compare(left.flightVerticalOffset(), right.flightVerticalOffset()) == 0
         && Float.compare(left.flightDepthOffset(), right.flightDepthOffset()) == 0
         && Float.compare(left.flightYawOffsetDegrees(), right.flightYawOffsetDegrees()) == 0
         && Float.compare(left.flightBendDegrees(), right.flightBendDegrees()) == 0
         && Float.compare(left.flapSpeed(), right.flapSpeed()) == 0;
   }

   /**
    * Returns the slot under the mouse, 0 to 2, or −1. Slot i spans left + 37i to left + 37i + 27,
    * so a point 30 pixels into the row lies in the gap between slots 0 and 1 and gives −1.
    */
   private int slotIndexAt(double mouseX, double mouseY) {
      int top = this.slotRowTop();
      int left = this.rightColumnLeft();

      for (int i = 0; i < 3; i++) {
         int slotLeft = left + i * 37;
         if (mouseX >= slotLeft && mouseX < slotLeft + 28 && mouseY >= top && mouseY < top + 28) {
            return i;
         }
      }

      return -1;
   }

   /**
    * Empty slots, with no pixel of nonzero alpha, are ignored. A load records undo and copies the
    * wing texture, every pose value and the speed, but leaves the particle texture and the
    * visibility unchanged.
    */
   private void loadSlot(int slotIndex) {
      WindWingClientState.WingDesign slot = this.slotDesigns[slotIndex];
      if (slot != null && !isEmpty(slot)) {
         this.captureUndoState();
         System.arraycopy(slot.pixels(), 0, this.pixels, 0, Math.min(this.pixels.length, slot.pixels().length));
         this.centerOffset = slot.centerOffset();
         this.rotationDegrees = slot.rotationDegrees();
         this.verticalOffset = slot.verticalOffset();
         this.depthOffset = slot.depthOffset();
         this.yawOffsetDegrees = slot.yawOffsetDegrees();
         this.bendDegrees = slot.bendDegrees();
         this.flightCenterOffset = slot.flightCenterOffset();
         this.flightRotationDegrees = slot.flightRotationDegrees();
         this.flightVerticalOffset = slot.flightVerticalOffset();
         this.flightDepthOffset = slot.flightDepthOffset();
         this.flightYawOffsetDegrees = slot.flightYawOffsetDegrees();
         this.flightBendDegrees = slot.flightBendDegrees();
         this.flapSpeed = slot.flapSpeed();
         this.clearWidgets();
         this.init();
         this.pushLivePreview();
      }
   }

   /**
    * Stores a cloned snapshot, so later painting leaves the slot alone, and sends all three slots
    * to the server at once instead of waiting for Save.
    */
   private void saveToSlot(int slotIndex) {
      this.slotDesigns[slotIndex] = this.currentDesign();
      CyriVanNetwork.sendToServer(new SaveWindWingSlotsPacket(this.slotEntriesForImmediateSave()));
   }

   /**
    * Converts the slots for the final save packet; a null slot becomes an empty texture with zero
    * offsets and a flap speed of 1.0.
    */
   private List<SaveWindWingTexturePacket.SlotEntry> slotEntries() {
      ArrayList<SaveWindWingTexturePacket.SlotEntry> slots = new ArrayList<>(3);

      for (int i = 0; i < 3; i++) {
         WindWingClientState.WingDesign slot = this.slotDesigns[i];
         slots.add(
            new SaveWindWingTexturePacket.SlotEntry(
               slot == null ? new int[0] : slot.pixels(),
               slot == null ? 0.0F : slot.centerOffset(),
               slot == null ? 0.0F : slot.rotationDegrees(),
               slot == null ? 0.0F : slot.verticalOffset(),
               slot == null ? 0.0F : slot.depthOffset(),
               slot == null ? 0.0F : slot.yawOffsetDegrees(),
               slot == null ? 0.0F : slot.bendDegrees(),
               slot == null ? 0.0F : slot.flightCenterOffset(),
               slot == null ? 0.0F : slot.flightRotationDegrees(),
               slot == null ? 0.0F : slot.flightVerticalOffset(),
               slot == null ? 0.0F : slot.flightDepthOffset(),
               slot == null ? 0.0F : slot.flightYawOffsetDegrees(),
               slot == null ? 0.0F : slot.flightBendDegrees(),
               slot == null ? 1.0F : slot.flapSpeed()
            )
         );
      }

      return slots;
   }

   /**
    * Builds the same fields as slotEntries, but for the slots-only SaveWindWingSlotsPacket.
    */
   private List<SaveWindWingSlotsPacket.SlotEntry> slotEntriesForImmediateSave() {
      ArrayList<SaveWindWingSlotsPacket.SlotEntry> slots = new ArrayList<>(3);

      for (int i = 0; i < 3; i++) {
         WindWingClientState.WingDesign slot = this.slotDesigns[i];
         slots.add(
            new SaveWindWingSlotsPacket.SlotEntry(
               slot == null ? new int[0] : slot.pixels(),
               slot == null ? 0.0F : slot.centerOffset(),
               slot == null ? 0.0F : slot.rotationDegrees(),
               slot == null ? 0.0F : slot.verticalOffset(),
               slot == null ? 0.0F : slot.depthOffset(),
               slot == null ? 0.0F : slot.yawOffsetDegrees(),
               slot == null ? 0.0F : slot.bendDegrees(),
               slot == null ? 0.0F : slot.flightCenterOffset(),
               slot == null ? 0.0F : slot.flightRotationDegrees(),
               slot == null ? 0.0F : slot.flightVerticalOffset(),
               slot == null ? 0.0F : slot.flightDepthOffset(),
               slot == null ? 0.0F : slot.flightYawOffsetDegrees(),
               slot == null ? 0.0F : slot.flightBendDegrees(),
               slot == null ? 1.0F : slot.flapSpeed()
            )
         );
      }

      return slots;
   }

   /**
    * Clones both arrays, so the result is not tied to the working arrays that painting keeps
    * changing.
    */
   private WindWingClientState.WingDesign currentDesign() {
      return new WindWingClientState.WingDesign(
         this.pixels.clone(),
         this.particlePixels.clone(),
         this.centerOffset,
         this.rotationDegrees,
         this.verticalOffset,
         this.depthOffset,
         this.yawOffsetDegrees,
         this.bendDegrees,
         this.flightCenterOffset,
         this.flightRotationDegrees,
         this.flightVerticalOffset,
         this.flightDepthOffset,
         this.flightYawOffsetDegrees,
         this.flightBendDegrees,
         this.flapSpeed
      );
   }

   /**
    * Zero-length textures, zero pose values and a flap speed of 1.0; isEmpty treats it as empty,
    * and drawSlotThumbnail draws nothing for it.
    */
   private static WindWingClientState.WingDesign emptyDesign() {
      return new WindWingClientState.WingDesign(new int[0], new int[0], 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F);
   }

   /**
    * True when no pixel has a nonzero alpha byte, which includes a zero-length array.
    */
   private static boolean isEmpty(WindWingClientState.WingDesign design) {
      for (int pixel : design.pixels()) {
         if (pixel >>> 24 != 0) {
            return false;
         }
      }

      return true;
   }

   /**
    * Centres the text by shifting it left by half its rendered width, drawn without a shadow.
    */
   private void drawCenteredLabel(GuiGraphics graphics, Component text, int centerX, int y, int color) {
      graphics.drawString(this.font, text, centerX - this.font.width(text) / 2, y, color, false);
   }

   /**
    * Maps slider position p to p × 180 − 90 degrees, so 0.25 gives −45 and 0.5 gives 0; the
    * constructor applies the inverse to the selected pose's value.
    */
   private final class BendSlider extends AbstractSliderButton {
      private BendSlider(int x, int y, int width, int height) {
         super(x, y, width, height, Component.empty(), (WindWingEditorScreen.this.selectedBendDegrees() + 90.0F) / 180.0);
         this.updateMessage();
      }

      protected void updateMessage() {
         this.setMessage(Component.translatable("cyrivan.wind_wings.bend", new Object[]{Integer.valueOf(Math.round(WindWingEditorScreen.this.selectedBendDegrees()))}));
      }

      protected void applyValue() {
         WindWingEditorScreen.this.setSelectedBendDegrees((float)(this.value * 180.0) - 90.0F);
         this.updateMessage();
         WindWingEditorScreen.this.pushLivePreview();
      }
   }

   /**
    * The slider position is the brightness itself. It changes only the brush and ring colours, so
    * it pushes no live preview.
    */
   private final class BrightnessSlider extends AbstractSliderButton {
      private BrightnessSlider(int x, int y, int width, int height) {
         super(x, y, width, height, Component.empty(), WindWingEditorScreen.this.selectedBrightness);
         this.updateMessage();
      }

      protected void updateMessage() {
         this.setMessage(Component.literal("Light: " + Math.round(WindWingEditorScreen.this.selectedBrightness * 100.0F) + "%"));
      }

      protected void applyValue() {
         WindWingEditorScreen.this.selectedBrightness = (float)this.value;
         this.updateMessage();
      }
   }

   /**
    * Maps position p to p × 2.5 − 1.25, a range of −1.25 to +1.25; 0.7 gives 0.5, labelled
    * "Center: 50%" because the label shows the offset times 100.
    */
   private final class CenterOffsetSlider extends AbstractSliderButton {
      private CenterOffsetSlider(int x, int y, int width, int height) {
         super(x, y, width, height, Component.empty(), (WindWingEditorScreen.this.selectedCenterOffset() + 1.25F) / 2.5);
         this.updateMessage();
      }

      protected void updateMessage() {
         int percent = Math.round(WindWingEditorScreen.this.selectedCenterOffset() * 100.0F);
         this.setMessage(Component.literal("Center: " + percent + "%"));
      }

      protected void applyValue() {
         WindWingEditorScreen.this.setSelectedCenterOffset((float)(this.value * 2.5) - 1.25F);
         this.updateMessage();
         WindWingEditorScreen.this.pushLivePreview();
      }
   }

   /**
    * Uses the same −1.25 to +1.25 mapping as the centre slider, for the depth of the selected
    * pose.
    */
   private final class DepthOffsetSlider extends AbstractSliderButton {
      private DepthOffsetSlider(int x, int y, int width, int height) {
         super(x, y, width, height, Component.empty(), (WindWingEditorScreen.this.selectedDepthOffset() + 1.25F) / 2.5);
         this.updateMessage();
      }

      protected void updateMessage() {
         int percent = Math.round(WindWingEditorScreen.this.selectedDepthOffset() * 100.0F);
         this.setMessage(Component.literal("Depth: " + percent + "%"));
      }

      protected void applyValue() {
         WindWingEditorScreen.this.setSelectedDepthOffset((float)(this.value * 2.5) - 1.25F);
         this.updateMessage();
         WindWingEditorScreen.this.pushLivePreview();
      }
   }

   /**
    * Maps position p to 0.1 + p × 2.9, from 0.1 to 3.0; the default speed of 1.0 starts the slider
    * at 0.9 / 2.9 ≈ 0.31. Locale.ROOT keeps the decimal point the same in every user locale.
    */
   private final class FlapSpeedSlider extends AbstractSliderButton {
      private FlapSpeedSlider(int x, int y, int width, int height) {
         super(x, y, width, height, Component.empty(), (WindWingEditorScreen.this.flapSpeed - 0.1) / 2.9);
         this.updateMessage();
      }

      protected void updateMessage() {
         this.setMessage(Component.literal("Speed: " + String.format(Locale.ROOT, "%.2f", WindWingEditorScreen.this.flapSpeed)));
      }

      protected void applyValue() {
         WindWingEditorScreen.this.flapSpeed = (float)(0.1 + this.value * 2.9);
         this.updateMessage();
         WindWingEditorScreen.this.pushLivePreview();
      }
   }

   /**
    * Uses the same ±90 degree mapping as the bend slider, labelled as tilt.
    */
   private final class RotationSlider extends AbstractSliderButton {
      private RotationSlider(int x, int y, int width, int height) {
         super(x, y, width, height, Component.empty(), (WindWingEditorScreen.this.selectedRotationDegrees() + 90.0F) / 180.0);
         this.updateMessage();
      }

      protected void updateMessage() {
         this.setMessage(Component.literal("Tilt: " + Math.round(WindWingEditorScreen.this.selectedRotationDegrees()) + " deg"));
      }

      protected void applyValue() {
         WindWingEditorScreen.this.setSelectedRotationDegrees((float)(this.value * 180.0) - 90.0F);
         this.updateMessage();
         WindWingEditorScreen.this.pushLivePreview();
      }
   }

   /**
    * The slider is inverted: it shows fade, which is 1 minus saturation. The default saturation of
    * 0.75 starts it at 0.25, reading "Fade: 25%", and full right gives a saturation of 0.
    */
   private final class SaturationSlider extends AbstractSliderButton {
      private SaturationSlider(int x, int y, int width, int height) {
         super(x, y, width, height, Component.empty(), 1.0 - WindWingEditorScreen.this.selectedSaturation);
         this.updateMessage();
      }

      protected void updateMessage() {
         this.setMessage(Component.literal("Fade: " + Math.round((1.0F - WindWingEditorScreen.this.selectedSaturation) * 100.0F) + "%"));
      }

      protected void applyValue() {
         WindWingEditorScreen.this.selectedSaturation = 1.0F - (float)this.value;
         this.updateMessage();
      }
   }

   /**
    * Uses the −1.25 to +1.25 mapping for the height offset of the selected pose.
    */
   private final class VerticalOffsetSlider extends AbstractSliderButton {
      private VerticalOffsetSlider(int x, int y, int width, int height) {
         super(x, y, width, height, Component.empty(), (WindWingEditorScreen.this.selectedVerticalOffset() + 1.25F) / 2.5);
         this.updateMessage();
      }

      protected void updateMessage() {
         int percent = Math.round(WindWingEditorScreen.this.selectedVerticalOffset() * 100.0F);
         this.setMessage(Component.literal("Height: " + percent + "%"));
      }

      protected void applyValue() {
         WindWingEditorScreen.this.setSelectedVerticalOffset((float)(this.value * 2.5) - 1.25F);
         this.updateMessage();
         WindWingEditorScreen.this.pushLivePreview();
      }
   }

   /**
    * Uses the ±90 degree mapping for yaw, labelled as fold.
    */
   private final class YawOffsetSlider extends AbstractSliderButton {
      private YawOffsetSlider(int x, int y, int width, int height) {
         super(x, y, width, height, Component.empty(), (WindWingEditorScreen.this.selectedYawOffsetDegrees() + 90.0F) / 180.0);
         this.updateMessage();
      }

      protected void updateMessage() {
         this.setMessage(Component.literal("Fold: " + Math.round(WindWingEditorScreen.this.selectedYawOffsetDegrees()) + " deg"));
      }

      protected void applyValue() {
         WindWingEditorScreen.this.setSelectedYawOffsetDegrees((float)(this.value * 180.0) - 90.0F);
         this.updateMessage();
         WindWingEditorScreen.this.pushLivePreview();
      }
   }

   /**
    * One undo step: both textures, all pose values and the flap speed, without brush colour or
    * visibility. The arrays are the clones taken in captureUndoState, and undo copies values out
    * of them.
    */
   private record EditorState(
      int[] pixels,
      int[] particlePixels,
      float centerOffset,
      float rotationDegrees,
      float verticalOffset,
      float depthOffset,
      float yawOffsetDegrees,
      float bendDegrees,
      float flightCenterOffset,
      float flightRotationDegrees,
      float flightVerticalOffset,
      float flightDepthOffset,
      float flightYawOffsetDegrees,
      float flightBendDegrees,
      float flapSpeed
   ) {
   }

   /**
    * COLOR and PARTICLE are the painting panels and decide which texture activePixels returns;
    * PLACEMENT replaces the grid with the large preview and shows the pose sliders; SLOTS shows
    * the slot row.
    */
   private enum EditorPanel {
      COLOR,
      PARTICLE,
      PLACEMENT,
      SLOTS
   }

   /**
    * POS_1 edits the resting fields, and POS_2 edits the flight-prefixed ones.
    */
   private enum PlacementPose {
      POS_1,
      POS_2
   }
}
