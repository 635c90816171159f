/*
 * Filters scout contacts and picks the one closest to the centre of the viewer's gaze. A contact
 * qualifies if it was detected fewer than CONTACT_LIFETIME ticks ago, lies within 32 blocks of the
 * eye, and falls inside a 20 degree cone around the look direction. Ties go to the newest
 * detection and then to the lowest source UUID. The class holds no state, so callers pass in the
 * current tick.
 */
package com.cyrivan.game.fungal;

import java.util.Collection;
import java.util.Comparator;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/**
 * Pure, bounded scout tracking and distance/facing selection.
 */
public final class FungalHiveHuntPolicy {
    public static final int CONTACT_LIFETIME = 100;
    public static final int MAX_CONTACTS = 16;
    public static final int MAX_SOLDIERS = 12;
    public static final int INVESTIGATION_TICKS = 20 * 20;
    public static final double SOLDIER_RANGE = 24.0D;

    public record Contact(UUID source, BlockPos surface, Vec3 position, long detected) {
    }

    private FungalHiveHuntPolicy() {
    }

    public static Optional<Contact> select(Collection<Contact> contacts, Vec3 eye,
                                           Vec3 look, long now) {
        // The look vector is normalized once so that each dot product below is the cosine of the
        // angle to a contact.
        Vec3 direction = look.normalize();
        return contacts.stream()
            .filter(contact -> {
                // Requiring a non-negative age skips contacts stamped after now; requiring a
                // length above 0.001 skips contacts at the eye, where there is no direction to
                // normalize.
                long age = now - contact.detected();
                Vec3 offset = contact.position().subtract(eye);
                // Fresh contacts within 32 blocks and a 20 degree cone of the look direction.
                return age >= 0L && age < CONTACT_LIFETIME
                    && offset.lengthSqr() <= 1024.0D
                    && offset.lengthSqr() > 0.001D
                    && offset.normalize().dot(direction) >= Math.cos(Math.toRadians(20.0D));
            })
            .min(Comparator.comparingDouble((Contact contact) -> 1.0D
                    - contact.position()
                .subtract(eye).normalize().dot(direction))
                .thenComparing(Comparator.comparingLong(Contact::detected).reversed())
                .thenComparing(Contact::source));
    }
}
