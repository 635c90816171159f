/*
 * Draws a HUD list of the entries in the latest undeath-sense packet. Each entry shows its name,
 * health, current fight or attacker, and either a direction arrow or a viewing marker, and a
 * controls hint appears while one entry is being viewed. Everything is read fresh each frame from
 * UndeathSenseClientState. Nothing is drawn while the GUI is hidden or any screen is open. All
 * text goes through text, which truncates with an ellipsis to fit its box.
 */
package com.cyrivan.client.hud;

import com.cyrivan.client.ui.undeath.UndeathSenseClientState;
import com.cyrivan.network.undeath.UndeathSensePacket;

import java.util.Locale;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public final class UndeathSenseHud {
    private UndeathSenseHud() {
    }

    public static void render(GuiGraphics graphics, int width, int height) {
        Minecraft mc = Minecraft.getInstance();
        UndeathSensePacket packet = UndeathSenseClientState.current();
        if (packet == null || mc.player == null || mc.options.hideGui || mc.screen != null) {
            return;
        }
        // At most ten entries count. Rows per column shrink with screen height: 200 pixels gives
        // (200 - 88) / 25 = 4 rows, so only 8 of 10 fit in two columns.
        int total = Math.min(10, packet.entries().size());
        // More than five entries are laid out in two columns.
        int columns = total > 5 ? 2 : 1;
        int columnWidth = Math.min(184, (width - 20) / columns);
        int rows = Math.min(5, Math.max(1, (height - 88) / 25));
        int shown = Math.min(total, columns * rows);
        int x = 8;
        int y = 34;
        // Remaining ticks become whole seconds rounded up, so 21 gives 2 and 20 gives 1.
        text(graphics, Component.translatable("cyrivan.undeath_sense.title", total,
                (UndeathSenseClientState.remaining() + 19) / 20), x, y - 12, columnWidth * columns - 4, -2637078);
        UndeathSensePacket.Entry viewed = UndeathSenseClientState.viewed();
        for (int i = 0; i < shown; i++) {
            UndeathSensePacket.Entry entry = packet.entries().get(i);
            // Entries fill a column top to bottom before moving right, so with 5 rows, entries 5
            // and 6 open the second column.
            int ax = x + i / rows * columnWidth;
            int ay = y + i % rows * 25;
            boolean aiming = viewed != null && viewed.id().equals(entry.id());
            // Urgent outranks attacked for the accent color, while the viewed entry gets its own
            // stripe color, a name prefix and a viewing label.
            int accent = entry.urgent() ? -1010293
                    : entry.attacked() ? -2048629 : -3756577;
            graphics.fill(ax, ay, ax + columnWidth - 4, ay + 23, -1206250462);
            graphics.fill(ax, ay, ax + 2, ay + 23, aiming ? -989227 : accent);
            String health = number(entry.health()) + "/" + number(entry.maximum());
            int healthWidth = Math.min(65, mc.font.width(health));
            text(graphics, Component.literal((aiming ? "> " : "") + entry.name()), ax + 5, ay + 2,
                    columnWidth - healthWidth - 15, -989227);
            text(graphics, Component.literal(health), ax + columnWidth - healthWidth - 8, ay + 2, healthWidth, accent);
            // A target is preferred over an attacker. When fighting, the target's health appears
            // as a rounded percentage, so 30 of 120 reads 25.
            UndeathSensePacket.Threat action = entry.target() != null ? entry.target() : entry.attacker();
            Component status = action == null ? Component.translatable("cyrivan.undeath_sense.ready")
                    : entry.target() != null
                    ? Component.translatable("cyrivan.undeath_sense.fighting",
                    Math.round(100f * action.health() / action.maximum()), action.name())
                    : Component.translatable("cyrivan.undeath_sense.hit_by", action.name());
            text(graphics, status, ax + 5, ay + 12, columnWidth - 70,
                    entry.urgent() ? -1010293 : -4608059);
            text(graphics, aiming ? Component.translatable("cyrivan.undeath_sense.viewing")
                    : location(packet, entry), ax + columnWidth - 62, ay + 12, 54, -4608059);
            int barWidth = columnWidth - 14;
            graphics.fill(ax + 5, ay + 21, ax + 5 + barWidth, ay + 23, -12569785);
            // The bar fill is proportional to health: 50 of 200 on a 170-pixel bar rounds 42.5 to
            // 43.
            graphics.fill(ax + 5, ay + 21, ax + 5 + Math.round(barWidth * entry.health() / entry.maximum()),
                    ay + 23, accent);
        }
        if (viewed != null) {
            Component controls = Component.translatable("cyrivan.undeath_sense.controls",
                    mc.options.keyLeft.getTranslatedKeyMessage(),
                    mc.options.keyRight.getTranslatedKeyMessage(),
                    mc.options.keyShift.getTranslatedKeyMessage());
            // The panel sits below the last drawn row but no lower than 72 pixels above the
            // bottom. It is as wide as its longer line plus padding, capped at the screen width
            // minus 16.
            int controlsY = Math.min(height - 72, y + Math.min(rows, shown) * 25 + 4);
            Component possess = Component.translatable("cyrivan.undeath_sense.possess_hint");
            int panel = Math.min(width - 16, Math.max(mc.font.width(controls), mc.font.width(possess)) + 8);
            graphics.fill(x, controlsY - 2, x + panel, controlsY + 21, -870706142);
            text(graphics, controls, x + 4, controlsY, panel - 8, -2637078);
            text(graphics, possess, x + 4, controlsY + 11, panel - 8, -4608059);
        }
    }

    private static Component location(UndeathSensePacket packet, UndeathSensePacket.Entry entry) {
        Camera camera = Minecraft.getInstance().gameRenderer.getMainCamera();
        if (!entry.dimension().equals(packet.dimension())) {
            return Component.translatable("cyrivan.undeath_sense.elsewhere");
        }
        Vec3 delta = entry.position().subtract(camera.getPosition());
        // Turns the horizontal offset into a yaw-style angle relative to the camera, wrapped to
        // ±180 degrees. With the camera at yaw 0 facing +z, a target at +z gives 0, shown as
        // ahead, and one at -x gives 90, shown as right.
        double relative = Mth.wrapDegrees(Math.toDegrees(Math.atan2(delta.z, delta.x)) - 90.0 - camera.getYRot());
        String arrow = Math.abs(relative) <= 45 ? "^" : Math.abs(relative) >= 135 ? "v"
                : relative > 0 ? ">" : "<";
        // Distance is truncated to whole units and capped at 99,999.
        return Component.literal(arrow + " " + (int) Math.min(99_999, delta.length()) + "m");
    }

    private static String number(float value) {
        // Abbreviates large values: 1,530 becomes 1.5k, 2,400,000 becomes 2.4m, and anything under
        // 1,000 is rounded to a whole number. A billion or more uses scientific notation with no
        // decimals.
        return value >= 1_000_000_000f ? String.format(Locale.ROOT, "%.0e", value)
                : value >= 1_000_000f ? String.format(Locale.ROOT, "%.1fm", value / 1_000_000f)
                : value >= 1_000f ? String.format(Locale.ROOT, "%.1fk", value / 1_000f)
                : String.format(Locale.ROOT, "%.0f", value);
    }

    private static void text(GuiGraphics graphics, Component component, int x, int y, int width, int color) {
        Font font = Minecraft.getInstance().font;
        String value = component.getString();
        // Overlong text is cut to leave room for the ellipsis, so a box narrower than the ellipsis
        // shows only it; text is drawn without shadow.
        if (font.width(value) > width) {
            value = font.plainSubstrByWidth(value, Math.max(0, width - font.width("..."))) + "...";
        }
        graphics.drawString(font, value, x, y, color, false);
    }
}
