/*
 * Adjusts the third-person camera distance while the local player is in Leviathan form. It scales
 * the body length by the render scale and turns that into a clamped framing distance, ignoring
 * spectators and cameras attached to other entities.
 */
package com.cyrivan.client.renderer.water;

import com.cyrivan.client.CyriVanClient;
import com.cyrivan.game.water.form.WaterFormLogic;
import com.cyrivan.game.water.form.WaterLeviathanMultipartLayout;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.client.event.CalculateDetachedCameraDistanceEvent;

/** Pulls the detached camera back far enough to frame the Leviathan form. */
public final class WaterLeviathanCamera {
    private WaterLeviathanCamera() {}

    public static void onDetachedDistance(CalculateDetachedCameraDistanceEvent event) {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null || event.getCamera().getEntity() != player || player.isSpectator()
                || !CyriVanClient.isClientWaterLeviathanForm(player)) return;
        float length = WaterLeviathanMultipartLayout.bodyLength(CyriVanClient.isClientWaterLeviathanGodForm(player))
                * WaterFormLogic.getLeviathanRenderScale(player, event.getCamera().getPartialTickTime());
        event.setDistance(framingDistance(length) / event.getEntityScalingFactor());
    }

    /**
     * Adds 0.20 per block of length, plus 0.28 per block beyond the god-form body length, then
     * clamps the result to 4..24. For example, a length of 10, if no longer than the god-form
     * length, gives 3.5 + 2 = 5.5.
     */
    static float framingDistance(float length) {
        float extraLength = Math.max(0f, length - WaterLeviathanMultipartLayout.bodyLength(true));
        return Mth.clamp(3.5f + length * 0.20f + extraLength * 0.28f, 4f, 24f);
    }
}
