// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

/** A rectangle on a screen with a message; clicks inside it call {@link #onClick}. */
public abstract class AbstractWidget implements Renderable, GuiEventListener, NarratableEntry {
    protected int width;
    protected int height;
    private int x;
    private int y;
    private Component message;
    protected boolean isHovered;
    public boolean active = true;
    public boolean visible = true;
    protected float alpha = 1.0F;
    private boolean focused;
    private Tooltip tooltip;
    private int tooltipDelay;

    public AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public int getX() { return x; }
    public int getY() { return y; }
    public void setX(int x) { this.x = x; }
    public void setY(int y) { this.y = y; }
    public void setPosition(int x, int y) { this.x = x; this.y = y; }
    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public void setHeight(int height) { this.height = height; }

    public Component getMessage() { return message; }
    public void setMessage(Component message) { this.message = message; }
    public void setTooltip(Tooltip tooltip) { this.tooltip = tooltip; }
    public Tooltip getTooltip() { return tooltip; }

    @Override public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (!visible) return;
        // Unlike Minecraft, hovering here ignores any scissor area, and the stored tooltip is
        // never drawn.
        isHovered = mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
        renderWidget(graphics, mouseX, mouseY, partialTick);
    }

    protected abstract void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick);

    protected void renderScrollingString(GuiGraphics graphics, net.minecraft.client.gui.Font font, int margin, int color) {
        // The margin is ignored, and text wider than the widget is neither scrolled nor clipped,
        // unlike Minecraft, which scrolls such text inside the margins.
        graphics.drawCenteredString(font, getMessage(), x + width / 2, y + (height - 8) / 2, color);
    }

    public boolean isHovered() { return isHovered; }
    public boolean isHoveredOrFocused() { return isHovered || focused; }
    @Override public boolean isActive() { return visible && active; }
    @Override public void setFocused(boolean focused) { this.focused = focused; }
    @Override public boolean isFocused() { return focused; }

    public void onClick(double mouseX, double mouseY) {}
    public void onRelease(double mouseX, double mouseY) {}
    protected void onDrag(double mouseX, double mouseY, double dragX, double dragY) {}
    protected boolean isValidClickButton(int button) { return button == 0; }
    protected boolean clicked(double mouseX, double mouseY) { return active && visible && isMouseOver(mouseX, mouseY); }

    @Override public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (active && visible && isValidClickButton(button) && clicked(mouseX, mouseY)) {
            // Minecraft plays the click sound before onClick; this stub plays none.
            onClick(mouseX, mouseY);
            return true;
        }
        return false;
    }
    @Override public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (isValidClickButton(button)) {
            onRelease(mouseX, mouseY);
            return true;
        }
        return false;
    }
    @Override public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (isValidClickButton(button)) {
            onDrag(mouseX, mouseY, dragX, dragY);
            return true;
        }
        return false;
    }
    @Override public boolean isMouseOver(double mouseX, double mouseY) {
        return active && visible && mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
    }

    @Override public NarrationPriority narrationPriority() { return focused ? NarrationPriority.FOCUSED : isHovered ? NarrationPriority.HOVERED : NarrationPriority.NONE; }
    @Override public final void updateNarration(NarrationElementOutput output) { updateWidgetNarration(output); }
    protected abstract void updateWidgetNarration(NarrationElementOutput output);
    protected void defaultButtonNarrationText(NarrationElementOutput output) {
        // Only the title is narrated; Minecraft also adds a usage hint when the widget is focused
        // or hovered.
        output.add(NarratedElementType.TITLE, getMessage());
    }

    @Override public String toString() {
        return getClass().getSimpleName() + "[" + (message == null ? "" : message.getString()) + " @" + x + "," + y + " " + width + "x" + height
                + (active ? "" : " inactive") + (visible ? "" : " hidden") + "]";
    }
}
