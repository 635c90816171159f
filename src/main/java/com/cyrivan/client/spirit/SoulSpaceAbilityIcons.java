/*
 * Draws the unlocked abilities as a row of textured quads in the Soul Space view. They fade in at
 * a faith-dependent age and out as the leave animation runs. Each icon is its own draw because the
 * bound texture changes per icon. The shader, texture, shader colour, blend, depth and cull state
 * are saved first and restored in the finally block.
 */
package com.cyrivan.client.spirit;

import com.cyrivan.client.hud.AbilityIconRenderer;
import com.cyrivan.game.ability.GodAbility;
import com.cyrivan.game.alignment.GodType;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.List;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;

import org.lwjgl.opengl.GL11;

/// The unlocked abilities, drawn as a centred row of icons in the Soul Space.
final class SoulSpaceAbilityIcons {
	/**
	 * Used for any ability whose texture lookup returns null.
	 */
	private static final ResourceLocation DEFAULT_ICON = ResourceLocation.withDefaultNamespace(
			"textures/item/amethyst_shard.png");

	private SoulSpaceAbilityIcons() {
	}

	static void draw(double age, double leaveAge, GodType faith, List<GodAbility> unlocked) {
		if (unlocked.isEmpty()) return;
		// Plant faith shows its icons later, from age 92 instead of 67, and both fade in over the
		// next 11 ticks.
		double blossom = faith == GodType.PLANT ? 92 : 67;
		double emergence = SoulSpaceGeometry.smooth(blossom, blossom + 11, age);
		double fade = 1 - SoulSpaceGeometry.smooth(10, 23, leaveAge);
		int alpha = (int) (255 * emergence * fade);
		// A fully faded row returns before any GL state is touched.
		if (alpha == 0) return;

		ShaderInstance old = RenderSystem.getShader();
		int texture = RenderSystem.getShaderTexture(0);
		// The colour is cloned so the saved values stay fixed after setShaderColor changes the
		// current colour.
		float[] color = RenderSystem.getShaderColor().clone();
		boolean blend = GL11.glIsEnabled(GL11.GL_BLEND), depth = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
		boolean cull = GL11.glIsEnabled(GL11.GL_CULL_FACE), mask = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
		try {
			RenderSystem.setShader(GameRenderer::getPositionTexColorShader);
			RenderSystem.setShaderColor(1, 1, 1, 1);
			RenderSystem.enableBlend();
			RenderSystem.defaultBlendFunc();
			RenderSystem.disableDepthTest();
			RenderSystem.depthMask(false);
			RenderSystem.disableCull();
			// The half-size grows from .29 to .375 as the row emerges. The row rises by .19 and
			// bobs by .035 on a sine of age.
			float size = (float) (.29 + .085 * emergence), z = -3.6f, top = (float) (.59 + .19 * emergence + .035 * Math.sin(age * .13));
			for (int index = 0; index < unlocked.size(); index++) {
				// Icons sit .83 apart, centred on x 1.02; with 3 icons the centres are .19, 1.02
				// and 1.85.
				float centre = 1.02f + (index - (unlocked.size() - 1) / 2f) * .83f;
				ResourceLocation icon = AbilityIconRenderer.textureFor(unlocked.get(index));
				RenderSystem.setShaderTexture(0, icon == null ? DEFAULT_ICON : icon);
				BufferBuilder quad = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
				// The bottom corners take v = 1 and the top corners v = 0, so the texture shows
				// upright.
				quad.addVertex(centre - size, top - size, z).setUv(0, 1).setColor(255, 255, 255, alpha);
				quad.addVertex(centre + size, top - size, z).setUv(1, 1).setColor(255, 255, 255, alpha);
				quad.addVertex(centre + size, top + size, z).setUv(1, 0).setColor(255, 255, 255, alpha);
				quad.addVertex(centre - size, top + size, z).setUv(0, 0).setColor(255, 255, 255, alpha);
				BufferUploader.drawWithShader(quad.buildOrThrow());
			}
		} finally {
			if (blend) RenderSystem.enableBlend();
			else RenderSystem.disableBlend();
			if (depth) RenderSystem.enableDepthTest();
			else RenderSystem.disableDepthTest();
			if (cull) RenderSystem.enableCull();
			else RenderSystem.disableCull();
			RenderSystem.depthMask(mask);
			RenderSystem.setShaderTexture(0, texture);
			RenderSystem.setShaderColor(color[0], color[1], color[2], color[3]);
			RenderSystem.setShader(() -> old);
		}
	}
}
