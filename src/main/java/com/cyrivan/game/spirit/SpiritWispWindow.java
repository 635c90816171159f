package com.cyrivan.game.spirit;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Spirit e como uma pequena janela de largura finita recortada no espelho d'água.
 * A altura empurra a câmera para fora desse plano, enquanto a borda permanece
 * fisicamente antes do horizonte para que a imagem continue perspectiva.
 */
public final class SpiritWispWindow {
    /** Borda visual do buraco na superficie, em blocos. */
    public static final float RADIUS = 0.43F;

    public record View(Vec3 eye, Matrix4f rotation, Matrix4f projection) {}

    private SpiritWispWindow() {}

    /**
     * Returns null when the eye is under 0.15 blocks above the surface or not finite. The camera
     * is mirrored below the surface by the same height.
     */
    public static View view(Vec3 eye, Vec3 surface) {
        double height = eye.y - surface.y;
        if (!Double.isFinite(height) || height < 0.15D
                || !Double.isFinite(eye.x) || !Double.isFinite(eye.z)) {
            return null;
        }
        Vec3 reflected = new Vec3(eye.x, surface.y - height, eye.z);
        Matrix4f projection;
        float near = 0.05F;
        // Scaling by near / height puts the frustum edges through the window rim. At height 1
        // straight above, the bounds are ±0.43 × 0.05 = ±0.0215.
        float scale = (float) (near / height);
        projection = new Matrix4f().frustum(
                (float) (surface.x - RADIUS - eye.x) * scale,
                (float) (surface.x + RADIUS - eye.x) * scale,
                (float) (surface.z - RADIUS - eye.z) * scale,
                (float) (surface.z + RADIUS - eye.z) * scale,
                near, 192F);
        // The mirrored camera looks straight up through the surface window.
        return new View(reflected, new Matrix4f()
                .lookAt(0F, 0F, 0F, 0F, 1F, 0F, 0F, 0F, 1F), projection);
    }

    /** Picks a larger texture when the window covers many screen pixels. */
    public static int textureSize(int screenHeight, double eyeHeight) {
        if (screenHeight < 1 || !Double.isFinite(eyeHeight) || eyeHeight < 0.15D) {
            return 512;
        }
        // The window's approximate height in pixels. At 1080 pixels, eye height 0.5 gives 928.8,
        // which selects 1024, and height 1 gives 464.4, which selects 512.
        double footprint = screenHeight * RADIUS / eyeHeight;
        return footprint > 512D ? 1024 : 512;
    }
}
