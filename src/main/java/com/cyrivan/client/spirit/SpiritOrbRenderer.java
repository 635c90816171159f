/*
 * Draws every orb light and pickup spark as camera-facing quads in one batch with the spirit dust
 * shader, doing nothing when the shader is missing or both lists are empty. Points are taken
 * relative to the eye, moved into view space by the pose and widened there, so each quad faces the
 * camera. The blend, depth and shader state is saved first and put back in the finally block even
 * if building the batch throws.
 */
package com.cyrivan.client.spirit;

import com.cyrivan.game.alignment.FaithColors;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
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
import org.lwjgl.opengl.GL14;

/** Draws spirit orb lights and pickup sparks with the spirit dust shader. */
final class SpiritOrbRenderer {
	private SpiritOrbRenderer() {}

	static void render(PoseStack stack, Vec3 eye, double time) {
		ShaderInstance shader = SpiritTerrainTraceRenderer.dustShader();
		if (shader == null || (SpiritOrbClient.lights().isEmpty() && SpiritOrbClient.sparks().isEmpty())) return;
		ShaderInstance previous = RenderSystem.getShader();
		boolean blend = GL11.glIsEnabled(GL11.GL_BLEND), depth = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
		boolean mask = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
		int sourceRgb = GL11.glGetInteger(GL14.GL_BLEND_SRC_RGB), destRgb = GL11.glGetInteger(GL14.GL_BLEND_DST_RGB);
		int sourceAlpha = GL11.glGetInteger(GL14.GL_BLEND_SRC_ALPHA), destAlpha = GL11.glGetInteger(GL14.GL_BLEND_DST_ALPHA);
		try {
			RenderSystem.enableDepthTest();
			RenderSystem.depthMask(false);
			RenderSystem.enableBlend();
			RenderSystem.defaultBlendFunc();
			RenderSystem.setShader(() -> shader);
			BufferBuilder builder = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
			for (SpiritOrbClient.Light light : SpiritOrbClient.lights()) {
				int color = FaithColors.rgb(light.faith());
				Vec3 camera = light.position(time).subtract(eye);
				// Fades a light in over 14 ticks, or 7 when it flies in from a wisp source, and
				// fades it out near the eye: a light 0.5 away has lengthSqr 0.25, giving (0.25 −
				// 0.035) / 0.5 = 0.43.
				double arrival = Math.clamp((time - light.born()) / (light.source() == null ? 14.0D : 7.0D), 0.0D, 1.0D);
				double approach = Math.clamp((camera.lengthSqr() - 0.035D) / 0.50D, 0.0D, 1.0D);
				// The pulse stays between 0.90 and 1.00, and adding the orb id to its phase keeps
				// lights from pulsing in step.
				double breath = arrival * approach * (0.90D + 0.10D * Math.sin(time * 0.09D + light.orb().id()));
				// A wide dim halo is laid under a small bright core.
				glow(builder, stack, camera, 0.26F, color, (int) (110.0D * breath));
				glow(builder, stack, camera, 0.12F, lighten(color, 118), (int) (245.0D * breath));
				// Three motes orbit each light.
				for (int sparkIndex = 0; sparkIndex < 3; sparkIndex++) {
					// The motes sit about a third of a turn apart on a 0.26 circle, and the
					// doubled angle in y makes each bob up and down twice per lap.
					double angle = time * 0.087D + sparkIndex * 2.094D + light.orb().id();
					Vec3 spark = camera.add(Math.cos(angle) * 0.26D, Math.sin(angle * 2.0D) * 0.11D, Math.sin(angle) * 0.26D);
					glow(builder, stack, spark, 0.046F, lighten(color, 60), (int) (170.0D * breath));
				}
			}
			for (SpiritOrbClient.Spark spark : SpiritOrbClient.sparks()) {
				double age = time - spark.tick();
				double progress = age / 18.0D;
				if (spark.breakthrough() && age >= 9.0D && age < 32.0D) {
					// The breakthrough fountain starts 9 ticks after the pickup and fades out by tick 32.
					double stage = (age - 9.0D) / 23.0D;
					// The fountain is centred a quarter of the way from the eye to the pickup
					// point.
					Vec3 barrel = spark.from().subtract(eye).scale(0.24D);
					int foam = lighten(FaithColors.rgb(spark.faith()), 115);
					for (int droplet = 0; droplet < 12; droplet++) {
						double angle = droplet * 2.399963D;
						// Droplets use four ring sizes (0.20, 0.36, 0.52, 0.68) that spread with
						// the square root of stage while rising 0.13; at age 20.5 the stage is 0.5
						// and alpha is 90.
						double radius = (0.20D + droplet % 4 * 0.16D) * Math.sqrt(stage);
						Vec3 delta = barrel.add(Math.cos(angle) * radius, Math.sin(angle) * radius + stage * 0.13D, Math.sin(angle * 2.0D) * radius);
						glow(builder, stack, delta, 0.075F, foam, (int)(180.0D * (1.0D - stage)));
					}
				}
				// This check comes after the fountain, so a breakthrough keeps its fountain until
				// tick 32 although its trail ends at tick 18.
				if (progress < 0.0D || progress >= 1.0D) continue;
				// Five trailing motes curl in from the pickup point toward the eye.
				for (int trail = 0; trail < 5; trail++) {
					// Each later mote lags by 0.075 of progress, and scaling the offset by (1 −
					// lag)² pulls it into the eye; at progress 0.5 the lead mote sits at 0.25 of
					// the pickup distance.
					double lag = Math.max(0.0D, progress - trail * 0.075D);
					Vec3 position = spark.from().subtract(eye).scale((1.0D - lag) * (1.0D - lag));
					// The sideways curl shrinks to nothing as the mote reaches the eye.
					double curl = (1.0D - lag) * Math.sin(lag * 11.0D + trail * 0.7D) * 0.13D;
					position = position.add(curl, curl * 0.6D, 0.0D);
					// Motes shrink from 0.10 to 0.06 and start at alpha 200 down to 88, all fading
					// as progress nears 1.
					glow(builder, stack, position, 0.10F - trail * 0.01F, lighten(FaithColors.rgb(spark.faith()), 86), (int) ((1.0D - progress) * (200 - trail * 28)));
				}
			}
			MeshData mesh = builder.build();
			// build yields null when glow skipped every quad, and then nothing is drawn.
			if (mesh != null) BufferUploader.drawWithShader(mesh);
		} finally {
			GlStateManager._blendFuncSeparate(sourceRgb, destRgb, sourceAlpha, destAlpha);
			RenderSystem.depthMask(mask);
			if (depth) RenderSystem.enableDepthTest(); else RenderSystem.disableDepthTest();
			if (blend) RenderSystem.enableBlend(); else RenderSystem.disableBlend();
			RenderSystem.setShader(() -> previous);
		}
	}

	/**
	 * Adds amount to each colour channel, capping at 255 and dropping any alpha byte: 0x204080
	 * lightened by 118 becomes 0x96B6F6.
	 */
	private static int lighten(int color, int amount) {
		return (Math.min(255, ((color >> 16) & 255) + amount) << 16)
			| (Math.min(255, ((color >> 8) & 255) + amount) << 8) | Math.min(255, (color & 255) + amount);
	}

	private static void glow(BufferBuilder builder, PoseStack stack, Vec3 point, float radius, int color, int alpha) {
		// Glows fainter than alpha 3 add no vertices.
		if (alpha < 3) return;
		// Transform into view space so the quad faces the camera.
		Vector3f view = stack.last().pose().transformPosition((float) point.x, (float) point.y, (float) point.z, new Vector3f());
		int red = (color >> 16) & 255, green = (color >> 8) & 255, blue = color & 255;
		builder.addVertex(view.x - radius, view.y - radius, view.z).setUv(0.0F, 0.0F).setColor(red, green, blue, alpha);
		builder.addVertex(view.x + radius, view.y - radius, view.z).setUv(1.0F, 0.0F).setColor(red, green, blue, alpha);
		builder.addVertex(view.x + radius, view.y + radius, view.z).setUv(1.0F, 1.0F).setColor(red, green, blue, alpha);
		builder.addVertex(view.x - radius, view.y + radius, view.z).setUv(0.0F, 1.0F).setColor(red, green, blue, alpha);
	}
}
