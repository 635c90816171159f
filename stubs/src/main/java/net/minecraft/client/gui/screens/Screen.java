// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.network.chat.Component;

/**
 * A screen: its title, size and widgets. {@link #init(Minecraft, int, int)} sets the size, clears
 * the widgets, calls {@link #init()} and posts NeoForge's ScreenEvent.Init.Pre/Post. Input goes to
 * the widgets in order.
 */
public abstract class Screen implements Renderable, GuiEventListener {
    protected final Component title;
    private final List<GuiEventListener> children = new ArrayList<>();
    /**
     * Entries are added and removed along with the widgets, but this stub never reads them and
     * narrates nothing. Minecraft builds the screen's narration from this list.
     */
    private final List<NarratableEntry> narratables = new ArrayList<>();
    public final List<Renderable> renderables = new ArrayList<>();
    protected Minecraft minecraft;
    protected Font font;
    public int width;
    public int height;
    private GuiEventListener focused;
    private boolean dragging;
    private boolean initialized;

    protected Screen(Component title) { this.title = title; }

    public Component getTitle() { return title; }

    public final void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        if (!initialized) {
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.client.event.ScreenEvent.Init.Pre(this,
                    new ArrayList<>(children), l -> addEventWidget(l), l -> removeEventWidget(l)));
            init();
            net.neoforged.neoforge.client.event.ScreenEvent.Init.Post post = new net.neoforged.neoforge.client.event.ScreenEvent.Init.Post(this,
                    new ArrayList<>(children), l -> addEventWidget(l), l -> removeEventWidget(l));
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(post);
        } else {
            rebuildWidgets();
        }
        initialized = true;
    }

    public void resize(Minecraft minecraft, int width, int height) {
        this.width = width;
        this.height = height;
        rebuildWidgets();
    }

    private void addEventWidget(Object widget) {
        if (widget instanceof Renderable renderable) renderables.add(renderable);
        if (widget instanceof NarratableEntry narratable) narratables.add(narratable);
        if (widget instanceof GuiEventListener listener) children.add(listener);
    }
    private void removeEventWidget(Object widget) {
        if (widget instanceof GuiEventListener listener) removeWidget(listener);
    }

    protected void init() {}
    public void added() {}
    public void removed() {}
    public void tick() {}
    public boolean isPauseScreen() { return true; }
    public boolean shouldCloseOnEsc() { return true; }

    public void onClose() { if (minecraft != null) minecraft.setScreen(null); }

    protected void rebuildWidgets() {
        clearWidgets();
        setFocused(null);
        init();
    }

    protected void clearWidgets() {
        renderables.clear();
        children.clear();
        narratables.clear();
    }

    protected <T extends GuiEventListener & Renderable & NarratableEntry> T addRenderableWidget(T widget) {
        renderables.add(widget);
        return addWidget(widget);
    }
    protected <T extends GuiEventListener & NarratableEntry> T addWidget(T widget) {
        children.add(widget);
        narratables.add(widget);
        return widget;
    }
    protected void removeWidget(GuiEventListener widget) {
        if (widget instanceof Renderable renderable) renderables.remove(renderable);
        if (widget instanceof NarratableEntry narratable) narratables.remove(narratable);
        children.remove(widget);
        if (focused == widget) focused = null;
    }

    public List<? extends GuiEventListener> children() { return Collections.unmodifiableList(children); }

    @Override public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderBackground(graphics, mouseX, mouseY, partialTick);
        for (Renderable renderable : List.copyOf(renderables)) renderable.render(graphics, mouseX, mouseY, partialTick);
    }
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (minecraft != null && minecraft.level == null) renderPanorama(graphics, partialTick);
        renderBlurredBackground(partialTick);
        renderMenuBackground(graphics);
    }
    /**
     * These three bodies are empty in the stub, so renderBackground draws no panorama, blur or
     * menu texture. Minecraft draws each of them.
     */
    protected void renderBlurredBackground(float partialTick) {}
    protected void renderMenuBackground(GuiGraphics graphics) {}
    protected void renderPanorama(GuiGraphics graphics, float partialTick) {}
    public void renderTransparentBackground(GuiGraphics graphics) { graphics.fillGradient(0, 0, width, height, 0xC0101010, 0xD0101010); }

    public void setFocused(GuiEventListener listener) {
        if (focused != null) focused.setFocused(false);
        if (listener != null) listener.setFocused(true);
        focused = listener;
    }
    @Override public void setFocused(boolean focused) {}
    @Override public boolean isFocused() { return true; }
    public void setDragging(boolean dragging) { this.dragging = dragging; }

    @Override public boolean mouseClicked(double mouseX, double mouseY, int button) {
        for (GuiEventListener child : List.copyOf(children)) {
            if (child.mouseClicked(mouseX, mouseY, button)) {
                setFocused(child);
                if (button == 0) setDragging(true);
                return true;
            }
        }
        return false;
    }
    @Override public boolean mouseReleased(double mouseX, double mouseY, int button) {
        setDragging(false);
        for (GuiEventListener child : List.copyOf(children)) {
            if (child.isMouseOver(mouseX, mouseY) && child.mouseReleased(mouseX, mouseY, button)) return true;
        }
        return false;
    }
    @Override public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        return focused != null && dragging && button == 0 && focused.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }
    @Override public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        for (GuiEventListener child : List.copyOf(children)) {
            if (child.isMouseOver(mouseX, mouseY) && child.mouseScrolled(mouseX, mouseY, scrollX, scrollY)) return true;
        }
        return false;
    }
    @Override public void mouseMoved(double mouseX, double mouseY) {}
    /**
     * Only Escape and the focused widget are handled here. Minecraft's screen also moves focus
     * between widgets with Tab and the arrow keys.
     */
    @Override public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (keyCode == 256 && shouldCloseOnEsc()) {
            onClose();
            return true;
        }
        return focused != null && focused.keyPressed(keyCode, scanCode, modifiers);
    }
    @Override public boolean keyReleased(int keyCode, int scanCode, int modifiers) {
        return focused != null && focused.keyReleased(keyCode, scanCode, modifiers);
    }
    @Override public boolean charTyped(char codePoint, int modifiers) {
        return focused != null && focused.charTyped(codePoint, modifiers);
    }
    @Override public boolean isMouseOver(double mouseX, double mouseY) { return true; }

    /**
     * These flags are never assigned, so hasShiftDown and hasControlDown always return false in
     * the stub. Minecraft reads the live key state instead.
     */
    private static boolean shift;
    private static boolean control;
    private static boolean alt;
    public static boolean hasShiftDown() { return shift; }
    public static boolean hasControlDown() { return control; }

    @Override public String toString() { return getClass().getSimpleName() + "[" + (title == null ? "" : title.getString()) + "]"; }
}
