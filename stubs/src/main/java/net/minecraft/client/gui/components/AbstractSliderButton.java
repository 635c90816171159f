// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/** A slider: keeps a value in 0..1; clicking or dragging sets it from the mouse x. */
public abstract class AbstractSliderButton extends AbstractWidget {
    protected double value;

    public AbstractSliderButton(int x, int y, int width, int height, Component message, double value) {
        super(x, y, width, height, message);
        this.value = value;
    }

    protected abstract void updateMessage();
    protected abstract void applyValue();

    public double getValue() { return value; }

    private void setValue(double next) {
        double old = value;
        value = Mth.clamp(next, 0.0, 1.0);
        if (old != value) applyValue();
        updateMessage();
    }

    private void setValueFromMouse(double mouseX) { setValue((mouseX - (getX() + 4)) / (width - 8)); }

    @Override public void onClick(double mouseX, double mouseY) { setValueFromMouse(mouseX); }
    @Override protected void onDrag(double mouseX, double mouseY, double dragX, double dragY) { setValueFromMouse(mouseX); }

    @Override public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Arrow keys change the value here at any time, unlike Minecraft, where Enter or Space
        // must first switch the slider into value-changing mode.
        if (keyCode == 263 || keyCode == 262) {
            setValue(value + (keyCode == 263 ? -1.0F : 1.0F) / (width - 8));
            return true;
        }
        return false;
    }

    @Override protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Flat fills take the place of Minecraft's slider sprites.
        graphics.fill(getX(), getY(), getX() + width, getY() + height, 0xFF000000);
        int knob = getX() + (int) (value * (width - 8));
        graphics.fill(knob, getY(), knob + 8, getY() + height, 0xFFC0C0C0);
        graphics.drawCenteredString(net.minecraft.client.Minecraft.getInstance().font, getMessage(), getX() + width / 2, getY() + (height - 8) / 2, 0xFFFFFF);
    }

    @Override public void updateWidgetNarration(NarrationElementOutput output) {
        output.add(NarratedElementType.TITLE, getMessage());
    }

    @Override public String toString() { return super.toString() + " value=" + String.format("%.3f", value); }
}
