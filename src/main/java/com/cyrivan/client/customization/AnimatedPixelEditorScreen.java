/*
 * Base editor screen that runs export and three import flows through native TinyFileDialogs
 * pickers and AnimatedPixelDesignIo, while subclasses hold the actual design through the abstract
 * hooks. Every import calls captureUndoState before touching state, then applies the result, then
 * calls finishImportFlow. An IOException or RuntimeException in that sequence goes to
 * handleImportFailure. Export failures are instead shown as a chat system message.
 */
package com.cyrivan.client.customization;

import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;

import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.util.tinyfd.TinyFileDialogs;

public abstract class AnimatedPixelEditorScreen extends Screen {
    protected final AnimatedPixelEditorConfig config;

    protected AnimatedPixelEditorScreen(AnimatedPixelEditorConfig config) {
        super(config.title());
        this.config = config;
    }

    protected final void exportAnimatedDesign() {
        // With prefix wing, a timestamp T and extension ggwing, the suggested name is
        // wing_T.ggwing.
        String exportBaseName = config.exportBaseNamePrefix() + "_" + exportTimestamp() + "." + config.bundleExtension();
        Path exportPath = chooseSavePath(config.exportDialogTitle(), exportBaseName, config.bundleExtension());
        // Null means the user cancelled or the dialog failed; a dialog failure has already been
        // reported.
        if (exportPath == null) {
            return;
        }

        try {
            Path parent = exportPath.getParent();
            if (parent != null) {
                Files.createDirectories(parent);
            }
            // Only IOException is caught here, so runtime exceptions from the subclass hooks or
            // the encoder propagate.
            AnimatedPixelDesignIo.exportBundle(currentAnimatedDesign(), exportPath, config.bundleFormatId());
        } catch (IOException exception) {
            showEditorMessage(config.exportFailureMessage());
        }
    }

    protected final void importTextureOnly() {
        Path path = chooseOpenPath(config.importTextureDialogTitle(), "png");
        if (path == null) {
            return;
        }

        try {
            // Undo state is captured before any change, so it records the design as it was even if
            // the import then fails partway.
            captureUndoState();
            applyImportedTexture(path);
            finishImportFlow();
        } catch (IOException | RuntimeException exception) {
            handleImportFailure(config.importTextureFailureMessage());
        }
    }

    protected final void importAnimationOnly() {
        Path path = chooseOpenPath(config.importAnimationDialogTitle(), "json");
        if (path == null) {
            return;
        }

        try {
            captureUndoState();
            // Only poses, speed and visibility change; false tells the subclass that the textures
            // are unchanged.
            applyAnimatedDesign(AnimatedPixelDesignIo.applyAnimationJson(AnimatedPixelDesignIo.importAnimation(path), currentAnimatedDesign()), false);
            finishImportFlow();
        } catch (IOException | RuntimeException exception) {
            handleImportFailure(config.importAnimationFailureMessage());
        }
    }

    protected final void importBundledDesign() {
        Path path = chooseOpenPath(config.importBundleDialogTitle(), config.bundleExtension());
        if (path == null) {
            return;
        }

        try {
            captureUndoState();
            // Textures are resampled to the subclass's current grid sizes, and a missing entry
            // yields a blank texture.
            AnimatedPixelDesignIo.ImportedBundle bundle = AnimatedPixelDesignIo.importBundle(path, mainTextureSize(), particleTextureSize());
            AnimatedPixelDesign current = currentAnimatedDesign();
            // Textures come from the bundle and animation fields from the current design, then the
            // bundle's JSON overrides those fields. true signals that the textures were replaced.
            AnimatedPixelDesign withTextures = new AnimatedPixelDesign(
                    bundle.mainPixels(),
                    mainTextureSize(),
                    bundle.particlePixels(),
                    particleTextureSize(),
                    current.pose1(),
                    current.pose2(),
                    current.animationSpeed(),
                    current.visible()
            );
            applyAnimatedDesign(AnimatedPixelDesignIo.applyAnimationJson(bundle.animationJson(), withTextures), true);
            finishImportFlow();
        } catch (IOException | RuntimeException exception) {
            handleImportFailure(config.importBundleFailureMessage());
        }
    }

    protected final void applyAnimationJson(JsonObject root) {
        applyAnimatedDesign(AnimatedPixelDesignIo.applyAnimationJson(root, currentAnimatedDesign()), false);
    }

    protected final void applyImportedTexture(Path path) throws IOException {
        // The image is resampled to the active grid and copied into the array that activePixels
        // returns, so that array must be the live one. Extra elements on either side are left
        // untouched.
        int[] imported = AnimatedPixelDesignIo.importTexture(path, activeGridSize());
        int[] activePixels = activePixels();
        System.arraycopy(imported, 0, activePixels, 0, Math.min(activePixels.length, imported.length));
    }

    protected final void showEditorMessage(String message) {
        // Without a loaded client or a player the message is silently dropped.
        Minecraft client = minecraft;
        LocalPlayer player = client == null ? null : client.player;
        if (player != null) {
            player.sendSystemMessage(Component.literal(message));
        }
    }

    protected final Path defaultChooserDirectory() {
        // Prefers the Downloads folder under the user's home without checking that it exists, then
        // the game directory, then the working directory.
        String userHome = System.getProperty("user.home");
        if (userHome != null && !userHome.isBlank()) {
            return Path.of(userHome, "Downloads");
        }
        Minecraft client = minecraft;
        if (client != null && client.gameDirectory != null) {
            return client.gameDirectory.toPath();
        }
        return Path.of(".");
    }

    protected final Path chooseOpenPath(String title, String extension) {
        // The filter string lives on the MemoryStack and is freed when the try block ends, after
        // the blocking dialog has returned.
        try (MemoryStack stack = MemoryStack.stackPush()) {
            PointerBuffer filters = stack.mallocPointer(1);
            filters.put(stack.UTF8("*." + extension));
            filters.flip();

            String selected = TinyFileDialogs.tinyfd_openFileDialog(
                    title,
                    defaultChooserDirectory().toString(),
                    filters,
                    "*." + extension,
                    false
            );
            return selected == null || selected.isBlank() ? null : Path.of(selected);
        } catch (RuntimeException throwable) {
            handleImportFailure("File dialog unavailable");
            return null;
        }
    }

    protected final Path chooseSavePath(String title, String defaultFileName, String extension) {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            PointerBuffer filters = stack.mallocPointer(1);
            filters.put(stack.UTF8("*." + extension));
            filters.flip();

            // The default folder and the suggested file name are joined into one path, so the
            // dialog opens with the name prefilled.
            String defaultPath = defaultChooserDirectory().toAbsolutePath().normalize().toString()
                    + File.separator
                    + defaultFileName;
            String selected = TinyFileDialogs.tinyfd_saveFileDialog(
                    title,
                    defaultPath,
                    filters,
                    "*." + extension
            );
            if (selected == null || selected.isBlank()) {
                return null;
            }

            // Append the extension when the chosen file name lacks it.
            Path path = Path.of(selected);
            String fileName = path.getFileName() == null ? "" : path.getFileName().toString();
            // The check ignores case: a choice of mywing becomes mywing.ggwing, while MY.GGWING is
            // kept as is.
            if (!fileName.toLowerCase(Locale.ROOT).endsWith("." + extension.toLowerCase(Locale.ROOT))) {
                path = path.resolveSibling(fileName + "." + extension);
            }
            return path;
        } catch (RuntimeException throwable) {
            handleImportFailure("File dialog unavailable");
            return null;
        }
    }

    protected abstract String exportTimestamp();

    protected abstract int mainTextureSize();

    protected abstract int particleTextureSize();

    /**
     * The size of whichever grid is being edited, used to resample imported single textures.
     */
    protected abstract int activeGridSize();

    /**
     * Must return the live, mutable pixel array, because imports write into it in place.
     */
    protected abstract int[] activePixels();

    protected abstract AnimatedPixelDesign currentAnimatedDesign();

    /**
     * includesTextures is true only for bundle imports, where the design carries new pixel arrays.
     */
    protected abstract void applyAnimatedDesign(AnimatedPixelDesign design, boolean includesTextures);

    protected abstract void captureUndoState();

    protected abstract void finishImportFlow();

    protected abstract void handleImportFailure(String message);
}
