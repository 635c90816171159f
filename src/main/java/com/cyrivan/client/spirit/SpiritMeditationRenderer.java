/*
 * Draws the current meditation flow as 96 small motes around the flow's origin, using the dust
 * shader taken from SpiritTerrainTraceRenderer. It reads the flow and the energy type from
 * SpiritCultivationClient and builds one colour for all motes from the faith colour plus the
 * flow's surge. For each mote it takes a position and an energy from flow.component, moves the
 * mote into view space and draws it there as a square, so every quad faces the camera. Blend,
 * depth and shader state are captured and restored.
 */
package com.cyrivan.client.spirit;

import com.cyrivan.game.alignment.FaithColors;
import com.cyrivan.game.alignment.GodType;
import com.cyrivan.game.spirit.SpiritMeditationFlow;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;

/** Draws the meditation flow motes as camera-facing quads using the
 * same dust shader as terrain-trace motes. */
final class SpiritMeditationRenderer {
    private SpiritMeditationRenderer() {}

    static void render(PoseStack stack, Vec3 camera, float partial) {
        SpiritMeditationFlow flow = SpiritCultivationClient.flow();
        GodType visualEnergy = SpiritCultivationClient.visualEnergy();
        ShaderInstance shader = SpiritTerrainTraceRenderer.dustShader();
        // Nothing is drawn without the dust shader, a flow origin and an energy type, or while the
        // flow's response is below 0.002.
        if (shader == null || flow.origin() == null || visualEnergy == null
                || flow.response(partial) < 0.002)
            return;
        ShaderInstance previous = RenderSystem.getShader();
        boolean blend = GL11.glIsEnabled(GL11.GL_BLEND);
        boolean depth = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
        boolean depthWrite = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
        try {
            RenderSystem.enableDepthTest();
            RenderSystem.depthMask(false);
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            RenderSystem.setShader(() -> shader);
            var buffer = Tesselator.getInstance().begin(
                VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
            Vec3 origin = flow.origin().subtract(camera);
            Vector3f eye = new Vector3f();
            int base = FaithColors.rgb(visualEnergy);
            // Every channel is raised by 30 and then by surge * 45, with each step capped at 255:
            // a channel of 200 with surge 1 becomes 230 and then 255.
            int red = Math.min(255, ((base >> 16) & 0xFF) + 30);
            int green = Math.min(255, ((base >> 8) & 0xFF) + 30);
            int blue = Math.min(255, (base & 0xFF) + 30);
            double pull = flow.pull(partial);
            double surge = flow.surge(partial);
            int brightnessBoost = (int) (surge * 45.0);
            red = Math.min(255, red + brightnessBoost);
            green = Math.min(255, green + brightnessBoost);
            blue = Math.min(255, blue + brightnessBoost);
            var pose = stack.last().pose();
            // Components 0 to 2 are the mote's offset from the origin, and component 3 is its
            // energy, which the response scales.
            for (int mote = 0; mote < 96; mote++) {
                double x = origin.x + flow.component(mote, 0, partial);
                double y = origin.y + flow.component(mote, 1, partial);
                double z = origin.z + flow.component(mote, 2, partial);
                double energy = flow.component(mote, 3, partial)
                    * flow.response(partial);
                // view is the squared distance from the camera, so motes fade in between 0.4
                // blocks (0.16) and about 0.81 blocks (0.66); at full fade, an energy of 1 gives
                // an alpha of 150.
                double view = x * x + y * y + z * z;
                int alpha = (int) (energy * 150.0
                    * Math.clamp((view - 0.16) / 0.5, 0.0, 1.0));
                // Motes with an alpha below 2 add no quad.
                if (alpha < 2)
                    continue;
                // The pose moves the mote into view space, and the quad corners are then offset in
                // view x and y; that is why addVertex below gets no pose matrix.
                pose.transformPosition((float) x, (float) y, (float) z, eye);
                // Ordinary motes cycle through sizes 0.032, 0.038 and 0.044 by index.
                float size = 0.032f + (mote % 3) * 0.006f;
                if (flow.guided() && mote % 12 == 0) {
                    // Every twelfth mote marks the guided flow: larger and
                    // brighter with pull and surge.
                    size = (float) (0.070 - pull * 0.012 + surge * 0.006);
                    // With pull 1 and surge 0, the guided size is 0.058, and alpha is multiplied
                    // by 1.8 and capped at 230.
                    alpha = Math.min(230, (int) (alpha
                        * (1.05 + pull * 0.75 + surge * 0.35)));
                }
                // UV spans 0 to 1 across the quad, and its corners run counter-clockwise as seen
                // from the camera.
                buffer.addVertex(eye.x - size, eye.y - size, eye.z)
                    .setUv(0.0f, 0.0f).setColor(red, green, blue, alpha);
                buffer.addVertex(eye.x + size, eye.y - size, eye.z)
                    .setUv(1.0f, 0.0f).setColor(red, green, blue, alpha);
                buffer.addVertex(eye.x + size, eye.y + size, eye.z)
                    .setUv(1.0f, 1.0f).setColor(red, green, blue, alpha);
                buffer.addVertex(eye.x - size, eye.y + size, eye.z)
                    .setUv(0.0f, 1.0f).setColor(red, green, blue, alpha);
            }
            MeshData mesh = buffer.build();
            if (mesh != null)
                BufferUploader.drawWithShader(mesh);
        } finally {
            RenderSystem.depthMask(depthWrite);
            if (depth) {
                RenderSystem.enableDepthTest();
            } else {
                RenderSystem.disableDepthTest();
            }
            if (blend) {
                RenderSystem.enableBlend();
            } else {
                RenderSystem.disableBlend();
            }
            RenderSystem.setShader(() -> previous);
        }
    }
}
