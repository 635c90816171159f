/*
 * Keeps the latest End rift route from the server and draws a small arrow with two text lines at
 * the top centre, pointing toward its target. accept stores the packet with the local player's
 * tick count at receipt. render hides the compass once the route is more than 60 ticks old, in
 * another dimension, while a screen is open, or while the player is dead. The arrow turns by the
 * angle between the player's facing and the horizontal direction to the target.
 */
package com.cyrivan.client.hud;

import com.cyrivan.game.alignment.FaithColors;
import com.cyrivan.game.alignment.GodType;
import com.cyrivan.network.end.EndRiftRoutePacket;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/** Small client-only compass pointing toward the last received End rift route. */
public final class EndRiftGuidanceHud {
    private static EndRiftRoutePacket route = EndRiftRoutePacket.CLEAR;
    /**
     * Player tickCount when the route arrived, or 0 if there was no player then.
     */
    private static int received;

    private EndRiftGuidanceHud() {}

    public static void accept(EndRiftRoutePacket packet) {
        route = packet;
        LocalPlayer player = Minecraft.getInstance().player;
        received = player == null ? 0 : player.tickCount;
    }

    public static void clear() {
        route = EndRiftRoutePacket.CLEAR;
    }

    public static void render(GuiGraphics graphics, int width) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        // The tickCount < received check hides the route when the player's tick count is lower
        // than at receipt, such as for a newly created player entity.
        if (!route.active() || player == null || mc.level == null || mc.screen != null || !player.isAlive()
                || player.tickCount - received > 60 || player.tickCount < received
                || !mc.level.dimension().location().toString().equals(route.dimension())) return;

        Vec3 delta = route.target().subtract(player.position());
        // Converts the horizontal offset to Minecraft yaw: with atan2(-x, z), a target due south
        // (+z) gives 0 and one due west (-x) gives 90, matching player yaw.
        double targetYaw = Math.toDegrees(Math.atan2(-delta.x, delta.z));
        // Wrapped to -180..180, so 0 means the target is straight ahead and the arrow points up.
        float relative = Mth.wrapDegrees((float) targetYaw - player.getYRot());
        // Keeps the faith's RGB and forces alpha 0xB0; & binds before |, so only the colour bits
        // of argb survive.
        int color = 0xB0000000 | FaithColors.argb(GodType.END) & 0xFFFFFF;
        graphics.pose().pushPose();
        graphics.pose().translate(width / 2.0, 24, 0);
        graphics.pose().mulPose(Axis.ZP.rotationDegrees(relative));
        // The shaft is 2 pixels wide and runs from 7 above to 5 below the pivot in the rotated
        // frame.
        graphics.fill(-1, -7, 1, 5, color);
        graphics.pose().pushPose();
        // Each head stroke pivots 5 pixels above centre and is turned 45 degrees one way or the
        // other, forming a chevron on the shaft.
        graphics.pose().translate(0, -5, 0);
        graphics.pose().mulPose(Axis.ZP.rotationDegrees(45));
        graphics.fill(-1, 0, 1, 6, color);
        graphics.pose().popPose();
        graphics.pose().pushPose();
        graphics.pose().translate(0, -5, 0);
        graphics.pose().mulPose(Axis.ZP.rotationDegrees(-45));
        graphics.fill(-1, 0, 1, 6, color);
        graphics.pose().popPose();
        // The balanced pops restore the pose stack, so the text below is not rotated.
        graphics.pose().popPose();

        MutableComponent label = Component.translatable("cyrivan.end_directory.route", route.ownerName());
        // The label is clipped to the screen width minus 24, but never to less than 40 pixels.
        graphics.drawCenteredString(mc.font, mc.font.substrByWidth(label, Math.max(40, width - 24)).getString(),
                width / 2, 38, color);
        // More than 4 blocks of height difference picks the above or below message, otherwise the
        // plain distance one, each with the distance rounded up; for example, delta.y 6 and length
        // 12.3 give "above" with 13.
        String key = delta.y > 4 ? "above" : delta.y < -4 ? "below" : "distance";
        graphics.drawCenteredString(mc.font,
                Component.translatable("cyrivan.end_directory." + key, (int) Math.ceil(delta.length())),
                width / 2, 49, 0xB0DDDDE5);
    }
}
