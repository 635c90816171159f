// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.platform.NativeImage;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.util.Mth;
import org.joml.Vector3f;

/**
 * The light map: a 16x16 image (block light across, sky light down) computed from the level's
 * sky darkening each tick it is marked dirty. Also packs block and sky light into one int.
 */
public class LightTexture implements AutoCloseable {
    public static final int FULL_BRIGHT = 15728880;
    public static final int FULL_SKY = 15728640;
    public static final int FULL_BLOCK = 240;
    private final DynamicTexture lightTexture;
    private final NativeImage lightPixels;
    private final GameRenderer renderer;
    private final Minecraft minecraft;
    private boolean updateLightTexture;
    private float blockLightRedFlicker;

    public LightTexture(GameRenderer renderer, Minecraft minecraft) {
        this.renderer = renderer;
        this.minecraft = minecraft;
        this.lightTexture = new DynamicTexture(16, 16, false);
        this.lightPixels = this.lightTexture.getPixels();
        for (int y = 0; y < 16; y++) for (int x = 0; x < 16; x++) lightPixels.setPixelRGBA(x, y, -1);
        this.lightTexture.upload();
    }

    public static int pack(int blockLight, int skyLight) { return blockLight << 4 | skyLight << 20; }
    public static int block(int packedLight) { return packedLight >>> 4 & 0xF; }
    public static int sky(int packedLight) { return packedLight >>> 20 & 0xF; }
    public static float getBrightness(net.minecraft.world.level.dimension.DimensionType type, int lightLevel) {
        float f = lightLevel / 15.0F;
        float g = f / (4.0F - 3.0F * f);
        return Mth.lerp(type.ambientLight(), g, 1.0F);
    }

    public void tick() {
        blockLightRedFlicker += (float) ((Math.random() - Math.random()) * Math.random() * Math.random() * 0.1);
        blockLightRedFlicker *= 0.9F;
        updateLightTexture = true;
    }

    /**
     * partialTicks is never read in this stub; Minecraft uses it to scale the darkness and
     * night-vision effects for the frame.
     */
    public void updateLightTexture(float partialTicks) {
        if (!updateLightTexture) return;
        updateLightTexture = false;
        ClientLevel level = minecraft.level;
        if (level == null) return;
        float skyDarken = 1.0F - level.getSkyDarken() / 15.0F;
        float skyFlash = skyDarken * 0.95F + 0.05F;
        // Darkness, water vision and night vision stay at zero here, so the darkness subtraction
        // removes nothing and the brightening lerp never runs; Minecraft reads them from the
        // player's effects and options, makes skyFlash full during lightning flashes, and applies
        // the brightness (gamma) option.
        float darknessEffectScale = 0.0F;
        float darknessGamma = 0.0F;
        float darkness = Math.max(darknessEffectScale, darknessGamma);
        float waterVision = 0.0F;
        // The night-vision scale is the method's local 9, the last one before the first new Vector3f.
        float nightVision = 0.0F;
        Vector3f skyColor = new Vector3f(skyDarken, skyDarken, 1.0F).lerp(new Vector3f(1.0F, 1.0F, 1.0F), 0.35F);
        float blockFlicker = blockLightRedFlicker + 1.5F;
        Vector3f color = new Vector3f();
        for (int sky = 0; sky < 16; sky++) {
            for (int block = 0; block < 16; block++) {
                float skyBrightness = getBrightness(level.dimensionType(), sky) * skyFlash;
                float blockRed = getBrightness(level.dimensionType(), block) * blockFlicker;
                float blockGreen = blockRed * ((blockRed * 0.6F + 0.4F) * 0.6F + 0.4F);
                float blockBlue = blockRed * (blockRed * blockRed * 0.6F + 0.4F);
                color.set(blockRed, blockGreen, blockBlue);
                color.add(new Vector3f(skyColor).mul(skyBrightness));
                color.lerp(new Vector3f(0.75F, 0.75F, 0.75F), 0.04F);
                if (nightVision > 0.0F || waterVision > 0.0F) color.lerp(new Vector3f(1.0F, 1.0F, 1.0F), Math.max(nightVision, waterVision));
                color.sub(darkness, darkness, darkness);
                color.set(Mth.clamp(color.x(), 0.0F, 1.0F), Mth.clamp(color.y(), 0.0F, 1.0F), Mth.clamp(color.z(), 0.0F, 1.0F));
                int r = (int) (color.x() * 255.0F), g = (int) (color.y() * 255.0F), b = (int) (color.z() * 255.0F);
                lightPixels.setPixelRGBA(block, sky, 0xFF000000 | b << 16 | g << 8 | r);
            }
        }
        lightTexture.upload();
    }

    /** The current light map (16x16). */
    public NativeImage pixels() { return lightPixels; }
    @Override public void close() { lightTexture.close(); }
}
