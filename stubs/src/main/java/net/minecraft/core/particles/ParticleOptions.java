// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.core.particles;

/** What a particle is (its type and options). */
public interface ParticleOptions {
    ParticleType<?> getType();
}
