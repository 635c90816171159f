/*
 * Groups the on-screen labels, dialog titles, failure messages and bundle naming that
 * AnimatedPixelEditorScreen reads, so one editor base can serve different designs without
 * hard-coding text.
 */
package com.cyrivan.client.customization;

import net.minecraft.network.chat.Component;

public record AnimatedPixelEditorConfig(
        Component title,
        Component subtitle,
        Component wingsToggleLabel,
        Component colorTabLabel,
        Component particleTabLabel,
        Component placementTabLabel,
        Component slotsTabLabel,
        Component saveApplyLabel,
        Component exportLabel,
        Component importLabel,
        Component textureImportLabel,
        Component animationImportLabel,
        Component bundledImportLabel,
        String exportDialogTitle,
        String importTextureDialogTitle,
        String importAnimationDialogTitle,
        String importBundleDialogTitle,
        String exportFailureMessage,
        String importTextureFailureMessage,
        String importAnimationFailureMessage,
        String importBundleFailureMessage,
        String bundleFormatId,
        String bundleExtension,
        String exportBaseNamePrefix
) {
    /**
     * The title and subtitle are translation keys, and the other labels are literal.
     * bundleFormatId is written as the JSON "format" value. bundleExtension filters the file
     * dialogs and is appended on save. The prefix starts export names, giving
     * wing_<timestamp>.ggwing.
     */
    public static AnimatedPixelEditorConfig windWings() {
        return new AnimatedPixelEditorConfig(
                Component.translatable("cyrivan.wind_wings.title"),
                Component.translatable("cyrivan.wind_wings.subtitle"),
                Component.literal("Wings"),
                Component.literal("Color"),
                Component.literal("Part"),
                Component.literal("Place"),
                Component.literal("Slots"),
                Component.literal("Save & Apply"),
                Component.literal("Export"),
                Component.literal("Import"),
                Component.literal("Texture"),
                Component.literal("Anim"),
                Component.literal("Both"),
                "Export Bundled Wing",
                "Import Wing Texture",
                "Import Wing Animation",
                "Import Bundled Wing",
                "Wing export failed",
                "Texture import failed",
                "Animation import failed",
                "Wing import failed",
                "cyrivan_wind_wing",
                "ggwing",
                "wing"
        );
    }
}
