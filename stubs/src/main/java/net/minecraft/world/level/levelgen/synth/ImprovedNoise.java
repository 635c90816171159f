// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.world.level.levelgen.synth;

import net.minecraft.util.RandomSource;

/** Classic gradient (Perlin) noise with a random permutation and offset. */
public final class ImprovedNoise {
    private final byte[] p = new byte[256];
    public final double xo;
    public final double yo;
    public final double zo;

    public ImprovedNoise(RandomSource random) {
        xo = random.nextDouble() * 256.0D; yo = random.nextDouble() * 256.0D; zo = random.nextDouble() * 256.0D;
        for (int i = 0; i < 256; i++) p[i] = (byte) i;
        for (int i = 0; i < 256; i++) {
            int j = random.nextInt(256 - i);
            byte t = p[i]; p[i] = p[i + j]; p[i + j] = t;
        }
    }
    /**
     * This stub has only this three-argument sample; Minecraft's ImprovedNoise also has an
     * overload that takes a y scale and limit.
     */
    public double noise(double x, double y, double z) {
        double fx = x + xo, fy = y + yo, fz = z + zo;
        int ix = (int) Math.floor(fx), iy = (int) Math.floor(fy), iz = (int) Math.floor(fz);
        double dx = fx - ix, dy = fy - iy, dz = fz - iz;
        return sampleAndLerp(ix, iy, iz, dx, dy, dz);
    }
    private int p(int i) { return p[i & 255] & 255; }
    private static double grad(int hash, double x, double y, double z) {
        int h = hash & 15;
        double u = h < 8 ? x : y, v = h < 4 ? y : (h == 12 || h == 14 ? x : z);
        return ((h & 1) == 0 ? u : -u) + ((h & 2) == 0 ? v : -v);
    }
    private static double smooth(double t) { return t * t * t * (t * (t * 6 - 15) + 10); }
    private static double lerp(double t, double a, double b) { return a + t * (b - a); }
    private double sampleAndLerp(int x, int y, int z, double dx, double dy, double dz) {
        int a = p(x) + y, aa = p(a) + z, ab = p(a + 1) + z, b = p(x + 1) + y, ba = p(b) + z, bb = p(b + 1) + z;
        double u = smooth(dx), v = smooth(dy), w = smooth(dz);
        return lerp(w,
                lerp(v, lerp(u, grad(p(aa), dx, dy, dz), grad(p(ba), dx - 1, dy, dz)), lerp(u, grad(p(ab), dx, dy - 1, dz), grad(p(bb), dx - 1, dy - 1, dz))),
                lerp(v, lerp(u, grad(p(aa + 1), dx, dy, dz - 1), grad(p(ba + 1), dx - 1, dy, dz - 1)), lerp(u, grad(p(ab + 1), dx, dy - 1, dz - 1), grad(p(bb + 1), dx - 1, dy - 1, dz - 1))));
    }
}
