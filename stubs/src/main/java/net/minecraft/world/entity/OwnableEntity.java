// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

/** An entity with an owner, known by UUID. */
public interface OwnableEntity {
    UUID getOwnerUUID();

    Level level();

    default LivingEntity getOwner() {
        UUID id = this.getOwnerUUID();
        if (id == null) return null;
        return this.level() instanceof ServerLevel server && server.getEntity(id) instanceof LivingEntity living ? living : null;
    }
}
