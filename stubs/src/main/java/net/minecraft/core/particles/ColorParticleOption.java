// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.core.particles;

/** A particle with an ARGB colour. */
public class ColorParticleOption implements ParticleOptions {
    private final ParticleType<ColorParticleOption> type;
    private final int color;

    private ColorParticleOption(ParticleType<ColorParticleOption> type, int color) { this.type = type; this.color = color; }
    public static ColorParticleOption create(ParticleType<ColorParticleOption> type, int color) { return new ColorParticleOption(type, color); }
    public static ColorParticleOption create(ParticleType<ColorParticleOption> type, float r, float g, float b) {
        return new ColorParticleOption(type, 0xFF000000 | (int) (r * 255) << 16 | (int) (g * 255) << 8 | (int) (b * 255));
    }
    public int getColor() { return color; }
    @Override public ParticleType<ColorParticleOption> getType() { return type; }
}
