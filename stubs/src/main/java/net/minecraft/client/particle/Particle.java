// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleOptions;

/** A particle: position, motion, colour, size and lifetime; moves plainly each tick until it expires. */
public class Particle {
    protected final ClientLevel level;
    protected final ParticleOptions options;
    protected double x, y, z;
    protected double xd, yd, zd;
    protected float rCol = 1.0F, gCol = 1.0F, bCol = 1.0F, alpha = 1.0F;
    protected float quadSize = 0.2F;
    /**
     * Minecraft picks a random lifetime for each particle; this stub starts every particle at a
     * fixed 20 ticks unless setLifetime changes it.
     */
    protected int lifetime = 20;
    protected int age;
    protected boolean removed;

    public Particle(ClientLevel level, ParticleOptions options, double x, double y, double z, double xd, double yd, double zd) {
        this.level = level;
        this.options = options;
        this.x = x; this.y = y; this.z = z;
        this.xd = xd; this.yd = yd; this.zd = zd;
    }

    public void setColor(float r, float g, float b) { rCol = r; gCol = g; bCol = b; }
    public Particle scale(float scale) { quadSize *= scale; return this; }
    public void setLifetime(int lifetime) { this.lifetime = lifetime; }
    public void setPos(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }
    public ParticleOptions options() { return options; }
    public double x() { return x; }
    public double y() { return y; }
    public double z() { return z; }
    public boolean isAlive() { return !removed; }
    public void remove() { removed = true; }

    /**
     * Unlike Minecraft, which applies gravity and friction and moves with block collision, this
     * stub adds the speeds unchanged each tick.
     */
    public void tick() {
        if (age++ >= lifetime) {
            remove();
            return;
        }
        x += xd; y += yd; z += zd;
    }

    @Override public String toString() { return "Particle[" + options + " @" + String.format("%.2f,%.2f,%.2f", x, y, z) + "]"; }
}
