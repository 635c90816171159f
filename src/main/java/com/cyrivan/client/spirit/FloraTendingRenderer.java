/*
 * Draws the rooted plant in two immediate-mode batches. The first is a triangle mesh of foliage
 * whose position, texture coordinates and alpha weight per vertex come from the plant state. The
 * second is a set of quads for floating motes, built in view space. Blend, cull, depth-test,
 * depth-write and shader state are saved before they change and restored in the finally block, so
 * the caller gets back the state it had. Nothing is drawn when the plant has no origin, is almost
 * invisible, or either shader is not loaded.
 */
package com.cyrivan.client.spirit;

import com.cyrivan.game.spirit.FloraTendingPlant;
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

/// Two-pass draw of the rooted plant: foliage triangles first, then dust and pollen motes as
/// camera-facing sprites.
final class FloraTendingRenderer {
	private FloraTendingRenderer() {
	}

	static void render(PoseStack poses, Vec3 camera, float partial, long tick) {
		FloraTendingPlant plant = SpiritCultivationClient.plant();
		ShaderInstance petals = SpiritFloraGatheringRenderer.petalShader();
		ShaderInstance dust = SpiritTerrainTraceRenderer.dustShader();
		// Below .002 opacity the foliage alpha, opacity × 240, truncates to 0, so skipping loses
		// nothing there.
		if (plant.origin() == null || plant.opacity(partial) < .002 || petals == null || dust == null) return;
		ShaderInstance previous = RenderSystem.getShader();
		boolean blend = GL11.glIsEnabled(GL11.GL_BLEND), cull = GL11.glIsEnabled(GL11.GL_CULL_FACE);
		boolean depth = GL11.glIsEnabled(GL11.GL_DEPTH_TEST), mask = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
		try {
			RenderSystem.enableDepthTest();
			// The depth test stays on so terrain hides the plant, but depth writes are off so
			// translucent leaves and motes do not cut holes in each other.
			RenderSystem.depthMask(false);
			RenderSystem.disableCull();
			RenderSystem.enableBlend();
			RenderSystem.defaultBlendFunc();
			RenderSystem.setShader(() -> petals);
			// IEEEremainder wraps the phase into [-π, π] so the float stays small as ticks grow;
			// e.g. tick 1000, partial 0 gives 15 rad, which becomes 15 − 4π ≈ 2.43.
			petals.safeGetUniform("BlossomPhase").set((float) Math.IEEEremainder((tick + partial) * .015, Math.PI * 2));
			// Vertices are camera-relative, which keeps float coordinates small near the player.
			Vec3 offset = plant.origin().subtract(camera);
			BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.POSITION_TEX_COLOR);
			int leafAlpha = (int) (plant.opacity(partial) * 240);
			// 1152 vertices make 384 triangles; component channels 0–2 are position, 3–4 are UV
			// and 5 is a per-vertex alpha weight.
			for (int vertex = 0; vertex < 1152; vertex++) {
				float x = (float) offset.x + plant.component(vertex, 0, partial), y = (float) offset.y + plant.component(vertex, 1, partial),
						z = (float) offset.z + plant.component(vertex, 2, partial);
				buffer.addVertex(poses.last().pose(), x, y, z)
						.setUv(plant.component(vertex, 3, partial), plant.component(vertex, 4, partial))
						.setColor(165, 235, 181, (int) (leafAlpha * plant.component(vertex, 5, partial)));
			}
			MeshData leaves = buffer.build();
			// build can return null for an empty buffer, so the draw is guarded.
			if (leaves != null) BufferUploader.drawWithShader(leaves);

			// Motes after the foliage, as camera-facing sprites in view space; the last ones are larger pollen.
			RenderSystem.setShader(() -> dust);
			buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
			Vector3f view = new Vector3f();
			for (int mote = 0; mote < 56; mote++) {
				Vec3 local = new Vec3(plant.light(mote, 0, partial), plant.light(mote, 1, partial), plant.light(mote, 2, partial));
				Vec3 world = plant.world(local).add(offset);
				// The pose matrix is applied here by hand, so the quad corners below are offset
				// along view x and y and always face the camera.
				poses.last().pose().transformPosition((float) world.x, (float) world.y, (float) world.z, view);
				// Motes 48–55, the last 8 of 56, get the larger half-size and the higher alpha
				// scale, 170 instead of 130.
				float scale = mote >= 48 ? .035f : .024f;
				int alpha = (int) (plant.opacity(partial) * plant.light(mote, 3, partial) * (mote >= 48 ? 170 : 130));
				buffer.addVertex(view.x - scale, view.y - scale, view.z).setUv(0, 0).setColor(204, 245, 197, alpha);
				buffer.addVertex(view.x + scale, view.y - scale, view.z).setUv(1, 0).setColor(204, 245, 197, alpha);
				buffer.addVertex(view.x + scale, view.y + scale, view.z).setUv(1, 1).setColor(204, 245, 197, alpha);
				buffer.addVertex(view.x - scale, view.y + scale, view.z).setUv(0, 1).setColor(204, 245, 197, alpha);
			}
			MeshData points = buffer.build();
			if (points != null) BufferUploader.drawWithShader(points);
		} finally {
			RenderSystem.depthMask(mask);
			if (depth) RenderSystem.enableDepthTest();
			else RenderSystem.disableDepthTest();
			if (blend) RenderSystem.enableBlend();
			else RenderSystem.disableBlend();
			if (cull) RenderSystem.enableCull();
			else RenderSystem.disableCull();
			// The shader is restored even when a draw throws.
			RenderSystem.setShader(() -> previous);
		}
	}
}
