// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;

/** Renders the frame. The stand-in keeps the camera, light map, the post effect in use and the core shaders (none loaded). */
public class GameRenderer implements AutoCloseable {
    private static ShaderInstance positionShader;
    private static ShaderInstance positionColorShader;
    private static ShaderInstance positionTexShader;
    private static ShaderInstance positionTexColorShader;
    private static ShaderInstance rendertypeTextShader;
    private final Minecraft minecraft;
    private final Camera mainCamera = new Camera();
    private final LightTexture lightTexture;
    private ResourceLocation postEffectId;
    private boolean effectActive;
    /**
     * This is fixed at 192 in the stub, while Minecraft derives it from the render distance option
     * in chunks times 16.
     */
    private float renderDistance = 192.0F;
    private int tick;

    public GameRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
        this.lightTexture = new LightTexture(this, minecraft);
    }

    public Camera getMainCamera() { return mainCamera; }
    public LightTexture lightTexture() { return lightTexture; }
    public float getRenderDistance() { return renderDistance; }
    public float getDepthFar() { return renderDistance * 4.0F; }
    public int getTick() { return tick; }

    /**
     * The stub only records the id, whereas Minecraft loads and applies the post chain from
     * resources.
     */
    public void loadEffect(ResourceLocation id) {
        postEffectId = id;
        effectActive = true;
    }
    public void shutdownEffect() {
        postEffectId = null;
        effectActive = false;
    }
    public boolean effectActive() { return effectActive; }

    public void tick() {
        tick++;
        lightTexture.tick();
        if (minecraft.getCameraEntity() != null) mainCamera.tick();
    }

    public org.joml.Matrix4f getProjectionMatrix(double fov) {
        // The aspect ratio is fixed at 16:9 here, while Minecraft uses the window's width over its
        // height.
        return new org.joml.Matrix4f().perspective((float) Math.toRadians(fov), 16.0F / 9.0F, 0.05F, getDepthFar());
    }

    /** Draws the local player's hands (nothing in the stand-in). */
    private void renderItemInHand(Camera camera, float partialTick, org.joml.Matrix4f modelView) {}

    public static ShaderInstance getPositionShader() { return positionShader; }
    public static ShaderInstance getPositionColorShader() { return positionColorShader; }
    public static ShaderInstance getPositionTexShader() { return positionTexShader; }
    public static ShaderInstance getPositionTexColorShader() { return positionTexColorShader; }

    @Override public void close() { lightTexture.close(); }
}
