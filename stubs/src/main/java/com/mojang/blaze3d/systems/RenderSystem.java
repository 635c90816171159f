// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.shaders.FogShape;
import com.mojang.blaze3d.vertex.VertexSorting;
import java.util.ArrayDeque;
import java.util.Queue;
import java.util.function.Supplier;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;

/**
 * The render state. The stand-in draws nothing but keeps the state it is given (shader, textures,
 * colour, fog, matrices), so code that saves and restores it works.
 */
public final class RenderSystem {
    private static ShaderInstance shader;
    private static final int[] shaderTextures = new int[12];
    private static final float[] shaderColor = {1.0F, 1.0F, 1.0F, 1.0F};
    private static final float[] fogColor = {0.0F, 0.0F, 0.0F, 0.0F};
    private static float fogStart;
    private static float fogEnd = 1.0F;
    private static FogShape fogShape = FogShape.SPHERE;
    private static Matrix4f projectionMatrix = new Matrix4f();
    private static Matrix4f savedProjectionMatrix = new Matrix4f();
    private static VertexSorting vertexSorting = VertexSorting.DISTANCE_TO_ORIGIN;
    private static VertexSorting savedVertexSorting = VertexSorting.DISTANCE_TO_ORIGIN;
    private static final Matrix4fStack modelViewStack = new Matrix4fStack(16);
    private static final Matrix4f modelViewMatrix = new Matrix4f();
    private static final Queue<Runnable> pendingCalls = new ArrayDeque<>();

    private RenderSystem() {}

    /**
     * Always true in this stub; Minecraft checks whether the calling thread is the render thread.
     */
    public static boolean isOnRenderThread() { return true; }
    /**
     * Calls are queued, but nothing here ever runs them; Minecraft replays its queue on the render
     * thread each frame.
     */
    public static void recordRenderCall(Runnable call) { pendingCalls.add(call); }

    public static void enableBlend() { GL11.glEnable(GL11.GL_BLEND); }
    public static void disableBlend() { GL11.glDisable(GL11.GL_BLEND); }
    public static void defaultBlendFunc() { blendFuncSeparate(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA, GL11.GL_ONE, GL11.GL_ZERO); }
    public static void blendFuncSeparate(int srcRgb, int dstRgb, int srcAlpha, int dstAlpha) { GL14.glBlendFuncSeparate(srcRgb, dstRgb, srcAlpha, dstAlpha); }
    /**
     * All four factors are ignored here, while Minecraft passes them on to GL as blend factors.
     */
    public static void blendFuncSeparate(com.mojang.blaze3d.platform.GlStateManager.SourceFactor srcRgb, com.mojang.blaze3d.platform.GlStateManager.DestFactor dstRgb,
            com.mojang.blaze3d.platform.GlStateManager.SourceFactor srcAlpha, com.mojang.blaze3d.platform.GlStateManager.DestFactor dstAlpha) {}
    public static void enableDepthTest() { GL11.glEnable(GL11.GL_DEPTH_TEST); }
    public static void disableDepthTest() { GL11.glDisable(GL11.GL_DEPTH_TEST); }
    public static void depthFunc(int func) { GL11.glDepthFunc(func); }
    public static void depthMask(boolean flag) { GL11.glDepthMask(flag); }
    public static void enableCull() { GL11.glEnable(GL11.GL_CULL_FACE); }
    public static void disableCull() { GL11.glDisable(GL11.GL_CULL_FACE); }
    /**
     * Scissor, line width and clear calls do nothing in this stub; Minecraft forwards them to GL.
     */
    public static void enableScissor(int x, int y, int width, int height) {}
    public static void disableScissor() {}
    public static void lineWidth(float width) {}
    public static void clearColor(float r, float g, float b, float a) { GL11.glClearColor(r, g, b, a); }
    public static void clear(int mask, boolean checkError) {}
    public static void viewport(int x, int y, int width, int height) { GL11.glViewport(x, y, width, height); }
    public static void activeTexture(int unit) { GL13.glActiveTexture(unit); }

    public static void setShader(Supplier<ShaderInstance> supplier) { shader = supplier == null ? null : supplier.get(); }
    public static ShaderInstance getShader() { return shader; }
    public static void setShaderTexture(int unit, int textureId) {
        if (unit >= 0 && unit < shaderTextures.length) shaderTextures[unit] = textureId;
    }
    public static void setShaderTexture(int unit, ResourceLocation texture) {
        setShaderTexture(unit, net.minecraft.client.Minecraft.getInstance() == null || texture == null ? 0
                : net.minecraft.client.Minecraft.getInstance().getTextureManager().getTexture(texture).getId());
    }
    public static int getShaderTexture(int unit) { return unit >= 0 && unit < shaderTextures.length ? shaderTextures[unit] : 0; }
    public static void setShaderColor(float r, float g, float b, float a) {
        shaderColor[0] = r; shaderColor[1] = g; shaderColor[2] = b; shaderColor[3] = a;
    }
    public static float[] getShaderColor() { return shaderColor; }
    public static void setShaderFogStart(float start) { fogStart = start; }
    public static float getShaderFogStart() { return fogStart; }
    public static void setShaderFogEnd(float end) { fogEnd = end; }
    public static float getShaderFogEnd() { return fogEnd; }
    public static void setShaderFogColor(float r, float g, float b, float a) {
        fogColor[0] = r; fogColor[1] = g; fogColor[2] = b; fogColor[3] = a;
    }
    public static void setShaderFogColor(float r, float g, float b) { setShaderFogColor(r, g, b, 1.0F); }
    public static float[] getShaderFogColor() { return fogColor; }
    public static void setShaderFogShape(FogShape shape) { fogShape = shape; }
    public static FogShape getShaderFogShape() { return fogShape; }

    public static void setProjectionMatrix(Matrix4f matrix, VertexSorting sorting) {
        projectionMatrix = new Matrix4f(matrix);
        vertexSorting = sorting;
    }
    public static Matrix4f getProjectionMatrix() { return projectionMatrix; }
    public static void backupProjectionMatrix() {
        savedProjectionMatrix = projectionMatrix;
        savedVertexSorting = vertexSorting;
    }
    public static void restoreProjectionMatrix() {
        projectionMatrix = savedProjectionMatrix;
        vertexSorting = savedVertexSorting;
    }
    public static Matrix4fStack getModelViewStack() { return modelViewStack; }
    public static Matrix4f getModelViewMatrix() { return modelViewMatrix; }
    public static void applyModelViewMatrix() { modelViewMatrix.set(modelViewStack); }
}
