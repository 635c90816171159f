/*
 * Each client tick, this class tracks up to eight nearby flora wisps and spawns sparkle particles
 * around them. A rescan every ten player ticks adds and drops wisps in the trail map. Every tick
 * then re-checks each tracked wisp and advances its wake. It also fires a burst when fading
 * begins, blinks END-faith wisps that jump, and emits a slow orbiting sparkle. The map is emptied
 * on any level change, when there is no player, or while the spirit dream is active, so trails
 * never outlive their level. Other classes in the package read a wisp's wake samples through
 * wake().
 */
package com.cyrivan.client.renderer.plant;

import com.cyrivan.client.model.spirit.SpiritWispWake;
import com.cyrivan.client.spirit.SpiritDreamClient;
import com.cyrivan.game.alignment.GodType;
import com.cyrivan.game.spirit.FloraWispPolicy;
import com.cyrivan.game.spirit.SpiritWispStyle;
import com.cyrivan.world.entity.plant.FloraWispEntity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.ParticleStatus;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;

public final class FloraWispSparkles {
    /**
     * The level the trail map was built for; comparing it with the client's level each tick
     * detects a level switch.
     */
    private static ClientLevel world;
    /**
     * Per-wisp trail state, keyed by the wisp entity itself.
     */
    private static final Map<FloraWispEntity, Trail> TRAILS = new HashMap<>();

    private FloraWispSparkles() {}

    /**
     * Wisps that are not being tracked get an empty collection rather than null.
     */
    static Collection<SpiritWispWake.Sample> wake(FloraWispEntity entity) {
        final var trail = TRAILS.get(entity);
        return trail == null ? List.of() : trail.wake.samples();
    }

    public static void tick(ClientTickEvent.Post event) {
        final var client = Minecraft.getInstance();
        // The new level is stored before returning, so the next tick proceeds normally if nothing
        // else changes.
        if (client.level != world || client.player == null || SpiritDreamClient.active()) {
            TRAILS.clear();
            world = client.level;
            return;
        }
        if (world == null || client.isPaused()) return;
        // The box test is refined by 576 = 24², giving a 24-block sphere, and the scan stops after
        // 8 matches; wisps fading for more than 20 ticks are skipped.
        if (client.player.tickCount % 10 == 0) {
            final var nearby = new ArrayList<FloraWispEntity>();
            world.getEntities(EntityTypeTest.forClass(FloraWispEntity.class), client.player.getBoundingBox().inflate(24.0),
                candidate -> candidate.isAlive() && candidate.fadingTicks() <= 20 && candidate.distanceToSqr(client.player) <= 576.0, nearby, 8);
            // retainAll drops wisps missing from this scan, and computeIfAbsent keeps the existing
            // state of wisps already tracked.
            TRAILS.keySet().retainAll(nearby);
            for (final var entity : nearby) TRAILS.computeIfAbsent(entity, Trail::new);
        }
        final var particles = client.options.particles().get();
        final var reduced = particles == ParticleStatus.DECREASED;
        final var minimal = particles == ParticleStatus.MINIMAL;
        final var iterator = TRAILS.entrySet().iterator();
        while (iterator.hasNext()) {
            final var entry = iterator.next();
            final var entity = entry.getKey();
            final var trail = entry.getValue();
            // The scan filter is repeated every tick, so a wisp that dies, fades or leaves range
            // between rescans is dropped at once.
            if (!entity.isAlive() || entity.fadingTicks() > 20 || entity.distanceToSqr(client.player) > 576.0) {
                iterator.remove();
                continue;
            }
            final var fade = entity.fadingTicks();
            final var age = entity.tickCount;
            // An END-faith wisp that moved more than 0.5 blocks (0.25 squared) since the last tick
            // counts as a jump, and its wake is cleared so no streak is drawn across the gap.
            final var ruler = entity.faith() == GodType.END && entity.position().distanceToSqr(trail.lastPosition) > 0.25;
            if (ruler) trail.wake.clear();
            if (minimal) trail.wake.clear();
            else trail.wake.tick(entity.position(), age, fade == 0);
            // Fires once, on the tick fadingTicks first goes from 0 to positive.
            if (fade > 0 && trail.fade == 0)
                burst(client, entity, FloraWispPolicy.sparkleCount(10, reduced, minimal), true);
            if (fade == 0) {
                // lastBlink starts at -100, so the first jump blinks immediately; later blinks
                // need at least 10 ticks of entity age between them.
                if (ruler && age - trail.lastBlink >= 10) {
                    burst(client, entity, FloraWispPolicy.sparkleCount(4, reduced, minimal), false);
                    trail.lastBlink = age;
                }
                // The emit period is 6 ticks, or 12 with decreased particles. Adding the entity id
                // staggers wisps: age 30 with id 6 gives 36 % 6 == 0, so it emits.
                final var cadence = 6 * (reduced ? 2 : 1);
                if (!minimal && Math.floorMod(age + entity.getId(), cadence) == 0) {
                    // The angle advances 0.21 rad per tick, orbiting at radius 0.16 with a
                    // vertical bob. Velocity runs along the tangent. Every third emission uses
                    // END_ROD with the alternate color instead of GLOW.
                    final var angle = age * 0.21 + entity.getId();
                    sparkle(client, entity.getX() + Math.cos(angle) * 0.16,
                        entity.getY() + 0.48 + Math.sin(angle * 0.7) * 0.12, entity.getZ() + Math.sin(angle) * 0.16,
                        -Math.sin(angle) * 0.004, 0.006, Math.cos(angle) * 0.004, 0.4f,
                        SpiritWispStyle.sparkleColor(entity.faith(), Math.floorDiv(age, cadence) % 3 == 0),
                        Math.floorDiv(age, cadence) % 3 != 0);
                }
            }
            // Kept for next tick's jump test and fade-transition check.
            trail.lastPosition = entity.position();
            trail.fade = fade;
        }
    }

    /**
     * Places count particles evenly around a 0.12-radius ring, rotated by the entity id. The fade
     * variant sits higher, moves faster and is larger than the blink variant. A count of 0 spawns
     * nothing.
     */
    private static void burst(final Minecraft client, final FloraWispEntity entity, final int count, final boolean fade) {
        for (int index = 0; index < count; index++) {
            final var angle = Math.PI * 2 * index / count + entity.getId();
            final var cosine = Math.cos(angle);
            final var sine = Math.sin(angle);
            sparkle(client, entity.getX() + cosine * 0.12, entity.getY() + (fade ? 0.24 : 0.18),
                entity.getZ() + sine * 0.12, cosine * (fade ? 0.024 : 0.014), fade ? 0.022 : 0.010,
                sine * (fade ? 0.024 : 0.014), fade ? 0.60f : 0.45f,
                SpiritWispStyle.sparkleColor(entity.faith(), index % 3 == 0), index % 3 != 0);
        }
    }

    /**
     * rgb is packed as 0xRRGGBB and split into 0–1 channels, so 0x80FF00 gives 0.502, 1.0, 0.0.
     * The particle engine may return null, in which case nothing is styled.
     */
    private static void sparkle(Minecraft client, double x, double y, double z, double dx, double dy,
                               double dz, float scale, int rgb, boolean glow) {
        final var particle = client.particleEngine
            .createParticle(glow ? ParticleTypes.GLOW : ParticleTypes.END_ROD, x, y, z, dx, dy, dz);
        if (particle == null) return;
        particle.setColor(((rgb >> 16) & 0xFF) / 255f, ((rgb >> 8) & 0xFF) / 255f, (rgb & 0xFF) / 255f);
        particle.scale(scale);
        particle.setLifetime(24);
    }

    /**
     * Mutable per-wisp state, seeded from the wisp's position and fade on creation so the first
     * tick sees no jump and no fade transition.
     */
    private static final class Trail {
        final SpiritWispWake wake = new SpiritWispWake();
        Vec3 lastPosition;
        int lastBlink = -100;
        int fade;

        Trail(final FloraWispEntity entity) {
            lastPosition = entity.position();
            fade = entity.fadingTicks();
        }
    }
}
