// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.client.particle;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleOptions;

/** The client's particles: kept in a list, ticked plainly, never drawn. */
public class ParticleEngine {
    protected ClientLevel level;
    private final List<Particle> particles = new ArrayList<>();
    private int created;

    public ParticleEngine(ClientLevel level) { this.level = level; }

    public void setLevel(ClientLevel level) {
        this.level = level;
        particles.clear();
    }

    public Particle createParticle(ParticleOptions options, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
        Particle particle = new Particle(level, options, x, y, z, xSpeed, ySpeed, zSpeed);
        add(particle);
        return particle;
    }
    public void add(Particle particle) {
        particles.add(particle);
        created++;
    }
    public List<Particle> particles() { return particles; }
    public void tick() {
        for (Particle particle : List.copyOf(particles)) particle.tick();
        particles.removeIf(p -> !p.isAlive());
    }
    /** Draws the particles (nothing in the stand-in). */
    public void render(net.minecraft.client.renderer.LightTexture lightTexture, net.minecraft.client.Camera camera, float partialTick) {}
}
