package com.cyrivan.client.spirit;

import com.cyrivan.CyriVan;
import com.cyrivan.game.spirit.SpiritFeedbackView;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Minecraft;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL30;

/**
 * Copies the current draw framebuffer into a private texture target.
 */
final class SpiritMirrorExteriorView {
	private static TextureTarget target;
	private static boolean unavailable;

	private SpiritMirrorExteriorView() {}

	/**
	 * Captures the current draw framebuffer and restores the touched GL state
	 * afterwards. Returns the color texture id of the copy, or 0 when copying
	 * is unavailable.
	 */
	static int capture() {
		// Once a capture fails, this flag stays set until reset(), so every later call returns 0
		// without reading or changing any GL state.
		if (unavailable) return 0;
		// Save the GL state that the copy changes.
		int previousRead = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
		int previousDraw = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
		int previousTexture = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
		int previousTexType = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
		int[] previousViewport = new int[4];
		float[] previousClear = new float[4];
		GL11.glGetIntegerv(GL11.GL_VIEWPORT, previousViewport);
		GL11.glGetFloatv(GL11.GL_COLOR_CLEAR_VALUE, previousClear);
		try {
			// Throwing here takes the catch path, so a multisampled draw framebuffer disables the
			// copy until reset() instead of attempting the blit.
			if (GL11.glGetInteger(GL13.GL_SAMPLES) > 0) throw new IllegalStateException("Multisampled spirit aperture copy is unsupported");
			SpiritFeedbackView.Resolution size = SpiritFeedbackView.resolution(previousViewport[2], previousViewport[3]);
			// The target is rebuilt whenever the size derived from the viewport changes, so the
			// copy always fills a texture of the current resolution.
			if (target != null && (target.width != size.width() || target.height != size.height())) {
				target.destroyBuffers();
				target = null;
			}
			if (target == null) {
				target = new TextureTarget(size.width(), size.height(), false, Minecraft.ON_OSX);
				target.setFilterMode(GL11.GL_LINEAR);
			}
			copyInto(target, previousDraw, previousViewport);
			return target.getColorTextureId();
		} catch (RuntimeException exception) {
			unavailable = true;
			releaseTarget();
			CyriVan.LOGGER.warn("Spirit exterior view unavailable for this visit", exception);
			return 0;
		} finally {
			// Restore the saved framebuffers, viewport, clear color and texture binding.
			GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, previousRead);
			GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, previousDraw);
			RenderSystem.viewport(previousViewport[0], previousViewport[1], previousViewport[2], previousViewport[3]);
			RenderSystem.clearColor(previousClear[0], previousClear[1], previousClear[2], previousClear[3]);
			GlStateManager._activeTexture(previousTexture);
			GlStateManager._bindTexture(previousTexType);
		}
	}

	static void copyInto(TextureTarget destination, int drawFramebuffer, int[] viewport) {
		// Blit the viewport region of the source framebuffer into the whole destination.
		GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, drawFramebuffer);
		GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, destination.frameBufferId);
		// Example: viewport (0, 0, 1920, 1080) reads the rectangle 0..1920 by 0..1080 and scales
		// it with linear filtering to the destination's full width and height.
		GL30.glBlitFramebuffer(viewport[0], viewport[1], viewport[0] + viewport[2], viewport[1] + viewport[3], 0, 0, destination.width, destination.height, GL11.GL_COLOR_BUFFER_BIT, GL11.GL_LINEAR);
	}

	static void reset() {
		unavailable = false;
		releaseTarget();
	}

	private static void releaseTarget() {
		TextureTarget old = target;
		// The field is cleared before the buffers are freed, so nothing reaches a target that is
		// being released.
		target = null;
		if (old == null) return;
		// destroyBuffers deletes GL objects, so off the render thread it is queued to run there
		// instead.
		if (RenderSystem.isOnRenderThread()) old.destroyBuffers();
		else RenderSystem.recordRenderCall(old::destroyBuffers);
	}
}
