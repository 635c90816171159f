// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.client.gui.screens;

import it.unimi.dsi.fastutil.booleans.BooleanConsumer;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.CommonComponents;

/** Asks a yes/no question; the buttons call back with the answer. */
public class ConfirmScreen extends Screen {
    private final Component message;
    protected Component yesButton;
    protected Component noButton;
    protected final BooleanConsumer callback;
    private final java.util.List<net.minecraft.client.gui.components.Button> exitButtons = new java.util.ArrayList<>();
    private int delayTicker;

    public ConfirmScreen(BooleanConsumer callback, Component title, Component message) {
        this(callback, title, message, CommonComponents.GUI_YES, CommonComponents.GUI_NO);
    }

    public ConfirmScreen(BooleanConsumer callback, Component title, Component message, Component yesButton, Component noButton) {
        super(title);
        this.callback = callback;
        this.message = message;
        this.yesButton = yesButton;
        this.noButton = noButton;
    }

    @Override protected void init() {
        exitButtons.clear();
        exitButtons.add(addRenderableWidget(Button.builder(yesButton, b -> callback.accept(true)).bounds(width / 2 - 155, height / 6 + 96, 150, 20).build()));
        exitButtons.add(addRenderableWidget(Button.builder(noButton, b -> callback.accept(false)).bounds(width / 2 + 5, height / 6 + 96, 150, 20).build()));
        setDelay(delayTicker);
    }

    /** Disables the answer buttons for that many ticks. */
    public void setDelay(int ticks) {
        delayTicker = ticks;
        for (Button button : exitButtons) button.active = ticks <= 0;
    }

    @Override public void tick() {
        super.tick();
        if (--delayTicker == 0) for (Button button : exitButtons) button.active = true;
    }

    @Override public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        graphics.drawCenteredString(font, title, width / 2, 70, 0xFFFFFF);
        // The message is wrapped to 300 pixels from a fixed left edge, so its lines are not
        // centred. Minecraft's ConfirmScreen lays the message out as a multi-line label and draws
        // each line centred.
        graphics.drawWordWrap(font, message, width / 2 - 150, 90, 300, 0xFFFFFF);
    }

    @Override public boolean shouldCloseOnEsc() { return false; }
    @Override public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (keyCode == 256) {
            callback.accept(false);
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }
}
