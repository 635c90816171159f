/*
 * Shows the local player's infection progress and lets them resist or surrender by sending choice
 * actions to the server. Resisting is one click. Surrender is a hold that begins in mouseClicked
 * and continues while tick polls the left mouse button, sending a tick action every 10 ticks. It
 * ends in stopHold, which every exit path calls. Button states and labels refresh each tick from
 * FungalInfectionGrowthClientState, while render draws the progress bar, status line and a
 * scrollable help area whose limit it recomputes each frame.
 */
package com.cyrivan.client.renderer.fungal;

import com.cyrivan.client.ui.CyriVanHudState;
import com.cyrivan.game.fungal.FungalInfectionGrowthPolicy;
import com.cyrivan.network.CyriVanNetwork;
import com.cyrivan.network.fungal.FungalInfectionChoicePacket;
import com.cyrivan.registry.GodEffects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.lwjgl.glfw.GLFW;

/** Shows infection progress, lets the player resist or hold to surrender, and renders as a transparent overlay. */
public final class FungalInfectionScreen extends Screen {
    /**
     * holdTicks counts client ticks of the current hold; scroll and maxScroll are pixel offsets of
     * the help text, with maxScroll set by render.
     */
    private final Screen parent; private Button surrender, resist; private boolean holding; private int holdTicks, scroll, maxScroll;

    public FungalInfectionScreen(Screen parent) {
        super(Component.translatable("cyrivan.fungal.choice.title")); this.parent = parent;
    }

    @Override protected void init() {
        int cardWidth = Math.min(260, width - 24), cardLeft = (width - cardWidth) / 2;
        int bottomButtons = height - 76;
        // Resist sends action 0, ends any hold and closes every screen rather than returning to
        // the inventory.
        resist = addRenderableWidget(Button.builder(Component.translatable("cyrivan.fungal.choice.resist"), ignored -> {
            send(0); stopHold(); minecraft.setScreen(null);
        }).bounds(cardLeft, bottomButtons, cardWidth, 20).build());
        // The press handler is empty because mouseClicked and tick handle the hold.
        surrender = addRenderableWidget(Button.builder(Component.translatable("cyrivan.fungal.choice.hold"),
                ignored -> {}).bounds(cardLeft, bottomButtons + 24, cardWidth, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.done"), ignored -> onClose())
                .bounds(cardLeft, bottomButtons + 48, cardWidth, 20).build());
        resist.active = canChoose(); surrender.active = canChoose();
    }

    private boolean canChoose() {
        LocalPlayer p = minecraft.player;
        // Creative and spectator players, and players whose HUD god is the fungal one, cannot
        // choose.
        return p != null && !p.isCreative() && !p.isSpectator() && !"fungal".equals(CyriVanHudState.current().godId());
    }

    // Actions: 0 resist, 1 start surrender hold, 2 hold tick, 3 stop hold.
    private static void send(int action) {
        // Without a server connection, actions are dropped.
        if (Minecraft.getInstance().getConnection() != null)
            CyriVanNetwork.sendToServer(new FungalInfectionChoicePacket(action));
    }

    private void stopHold() {
        // Sends the stop action only during a hold, so repeated calls from release, close and
        // removal send it at most once.
        if (holding) send(3);
        holding = false; holdTicks = 0;
    }

    @Override public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Returning true consumes the click before the button's own handling, starting the hold
        // with action 1.
        if (button == 0 && surrender.active && surrender.isMouseOver(mouseX, mouseY)) {
            holding = true; holdTicks = 0; send(1); return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (button == 0) stopHold(); return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override public void tick() {
        LocalPlayer p = minecraft.player;
        // Closes as soon as the player is gone, dead or no longer infected.
        if (p == null || !p.isAlive() || !p.hasEffect(GodEffects.FUNGAL_INFECTION)) {
            onClose(); return;
        }
        boolean joined = FungalInfectionGrowthClientState.surrendered(p);
        int cooldown = FungalInfectionGrowthClientState.cooldown(p);
        resist.active = canChoose() && !joined && cooldown == 0;
        // Cooldown ticks show as whole seconds rounded up, e.g. 21 ticks shows 2.
        resist.setMessage(Component.translatable(cooldown > 0 ? "cyrivan.fungal.choice.cooldown"
                : "cyrivan.fungal.choice.resist", (cooldown + 19) / 20));
        surrender.active = canChoose() && !joined;
        if (holding) {
            // Polling the window each tick ends the hold even on a release that mouseReleased
            // missed; losing focus or having surrendered ends it too.
            if (!joined && minecraft.isWindowActive()
                    && GLFW.glfwGetMouseButton(minecraft.getWindow().getWindow(), 0) == GLFW.GLFW_PRESS) {
                if (++holdTicks % 10 == 0) send(2);
            } else stopHold();
        }
        // The percentage reaches 100 at 60 hold ticks, e.g. 30 ticks shows 50.
        surrender.setMessage(Component.translatable(joined ? "cyrivan.fungal.choice.joined_label"
                : holding ? "cyrivan.fungal.choice.holding" : "cyrivan.fungal.choice.hold", Math.min(100, holdTicks * 100 / 60)));
    }

    @Override public void render(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
        // This translucent fill replaces the background that renderBackground leaves empty, so the
        // world stays visible.
        graphics.fill(0, 0, width, height, 0xd00c1410);
        int cardWidth = Math.min(260, width - 24), cardLeft = (width - cardWidth) / 2;
        graphics.drawCenteredString(font, title, width / 2, 16, 0xffe6eedd);
        graphics.renderItem(new ItemStack(Items.RED_MUSHROOM), cardLeft, 12);
        graphics.renderItem(new ItemStack(Items.BROWN_MUSHROOM), cardLeft + cardWidth - 16, 12);
        if (minecraft.player != null) {
            float progress = FungalInfectionGrowthPolicy.progress(
                    FungalInfectionGrowthClientState.age(minecraft.player));
            graphics.fill(cardLeft, 34, cardLeft + cardWidth, 39, 0xff39483a);
            graphics.fill(cardLeft, 34, cardLeft + (int)(cardWidth * progress), 39, 0xff9aa872);
            int resistance = FungalInfectionGrowthClientState.resistance(minecraft.player);
            // Exempt when no choice is allowed; otherwise remaining resistance in seconds rounded
            // up while it lasts, else progress percent.
            graphics.drawCenteredString(font, Component.translatable(!canChoose() ? "cyrivan.fungal.choice.exempt"
                    : resistance > 0 ? "cyrivan.fungal.choice.window" : "cyrivan.fungal.choice.progress",
                resistance > 0 ? (resistance + 19) / 20 : (int)(progress * 100F)), width / 2, 43, 0xffbac9b2);
            graphics.drawCenteredString(font, Component.translatable("cyrivan.fungal.choice.spore_load"), width / 2, 55, 0xffbac9b2);
            int textTop = 70 - scroll;
            Component help = Component.translatable(FungalInfectionGrowthClientState.surrendered(minecraft.player)
                    ? "cyrivan.fungal.choice.joined_help" : "cyrivan.fungal.choice.help"), recovery = Component.translatable("cyrivan.fungal.choice.recovery");
            // Heights of the wrapped help and recovery text plus an 8-pixel gap; the visible band
            // runs from y 70 to height - 84.
            int contentHeight = font.split(help, cardWidth).size() * font.lineHeight + font.split(recovery, cardWidth).size() * font.lineHeight + 8;
            // Clamping here keeps scroll valid when the content or window shrinks.
            maxScroll = Math.max(0, contentHeight - Math.max(1, height - 84 - 70)); scroll = Math.min(scroll, maxScroll);
            graphics.enableScissor(cardLeft, 68, cardLeft + cardWidth, Math.max(69, height - 84));
            graphics.drawWordWrap(font, help, cardLeft, textTop, cardWidth, 0xffdce4dc);
            textTop += font.split(help, cardWidth).size() * font.lineHeight + 8;
            graphics.drawWordWrap(font, recovery, cardLeft, textTop, cardWidth, 0xffaabbab);
            graphics.disableScissor();
            if (maxScroll > 0) {
                int trackHeight = Math.max(1, height - 84 - 70);
                // With a 100-pixel track and content 250, maxScroll is 150, the thumb is 40 tall
                // and at scroll 75 its top is 70 + 60 * 75 / 150 = 100.
                int thumbHeight = Math.max(8, trackHeight * trackHeight / contentHeight);
                int thumbTop = 70 + (trackHeight - thumbHeight) * scroll / maxScroll;
                graphics.fill(cardLeft + cardWidth + 3, 70, cardLeft + cardWidth + 5, height - 84, 0xff39483a);
                graphics.fill(cardLeft + cardWidth + 3, thumbTop, cardLeft + cardWidth + 5, thumbTop + thumbHeight, 0xff9aa872);
            }
        }
        super.render(graphics, mouseX, mouseY, delta);
    }

    @Override public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float delta) {}
    /**
     * Returns to the inventory only for a living player; otherwise closes entirely.
     */
    @Override public void onClose() { stopHold(); minecraft.setScreen(minecraft.player != null && minecraft.player.isAlive() ? parent : null); }
    /**
     * Ends a hold whenever the screen is replaced by any route.
     */
    @Override public void removed() { stopHold(); }
    @Override public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {
        // Each wheel notch moves 18 pixels, clamped to the range render last computed.
        scroll = Math.max(0, Math.min(maxScroll, scroll - (int)(deltaY * 18)));
        return true;
    }
    /**
     * Not pausing keeps the game, and this screen's tick, running.
     */
    @Override public boolean isPauseScreen() { return false; }
}
