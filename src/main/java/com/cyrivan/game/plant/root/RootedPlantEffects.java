/*
 * Sends particle bursts and a sound to mark rooted-plant events, using
 * `GodEvents.broadcastServerParticles` around a given origin. `spawnPuff` layers spore, compost
 * and cloud particles and adds block-textured debris. `spawnHarvestReady` uses lighter particles
 * and plays the block's placement sound. Both methods add the block-based part only for a
 * non-null, non-air state.
 */
package com.cyrivan.game.plant.root;

import com.cyrivan.game.GodEvents;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Particle and sound effects for rooted plants.
 */
public final class RootedPlantEffects {
    private RootedPlantEffects() {
    }

    /**
     * The spore layer is highest at +0.60 and the cloud layer lowest at +0.45. The block burst at
     * +0.35 sits nearest the ground.
     */
    public static void spawnPuff(ServerLevel level, Vec3 origin, BlockState state) {
        GodEvents.broadcastServerParticles(level, ParticleTypes.SPORE_BLOSSOM_AIR, origin.x, origin.y + 0.60D, origin.z, 12, 0.35D, 0.45D, 0.35D, 0.01D);
        GodEvents.broadcastServerParticles(level, ParticleTypes.COMPOSTER, origin.x, origin.y + 0.50D, origin.z, 18, 0.30D, 0.40D, 0.30D, 0.02D);
        GodEvents.broadcastServerParticles(level, ParticleTypes.CLOUD, origin.x, origin.y + 0.45D, origin.z, 8, 0.18D, 0.18D, 0.18D, 0.0D);
        if (state != null && !state.isAir()) {
            BlockParticleOption burst = new BlockParticleOption(ParticleTypes.BLOCK, state);
            GodEvents.broadcastServerParticles(level, burst, origin.x, origin.y + 0.35D, origin.z, 18, 0.28D, 0.30D, 0.28D, 0.02D);
        }
    }

    public static void spawnHarvestReady(ServerLevel level, Vec3 origin, BlockState state) {
        GodEvents.broadcastServerParticles(level, ParticleTypes.HAPPY_VILLAGER, origin.x, origin.y + 0.75D, origin.z, 6, 0.28D, 0.35D, 0.28D, 0.0D);
        GodEvents.broadcastServerParticles(level, ParticleTypes.COMPOSTER, origin.x, origin.y + 0.55D, origin.z, 5, 0.22D, 0.25D, 0.22D, 0.01D);
        if (state != null && !state.isAir()) {
            // `getSoundType` needs a block position, so the origin is rounded to the block
            // containing it. The null player sends the sound to everyone nearby at volume 0.45 and
            // pitch 1.3.
            BlockPos soundPos = BlockPos.containing(origin);
            level.playSound(null, origin.x, origin.y, origin.z, state.getSoundType(level, soundPos, null).getPlaceSound(), SoundSource.PLAYERS, 0.45F, 1.3F);
        }
    }
}
