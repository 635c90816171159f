/*
 * During chunk unloads, keeps certain undeath mobs out of the entity data written for the chunk.
 * processChunkUnload raises a flag for its duration. The wrapped storeEntities call inside
 * storeChunkSections filters the entity list only while that flag is set.
 */
package com.cyrivan.mixin;

import com.cyrivan.game.undeath.UndeathMinionRecovery;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import java.util.List;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.entity.ChunkEntities;
import net.minecraft.world.level.entity.EntityAccess;
import net.minecraft.world.level.entity.EntityPersistentStorage;
import net.minecraft.world.level.entity.PersistentEntitySectionManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(PersistentEntitySectionManager.class)
abstract class UndeathChunkStorageMixin<T extends EntityAccess> {
    @Unique
    private boolean cyrivan$unloading;

    @WrapMethod(method = "processChunkUnload")
    private boolean cyrivan$markUnload(long chunkPos, Operation<Boolean> original) {
        // The previous value is restored in finally, so nested unloads and thrown exceptions leave
        // the flag as it was.
        boolean previous = cyrivan$unloading;
        cyrivan$unloading = true;
        try {
            return original.call(chunkPos);
        } finally {
            cyrivan$unloading = previous;
        }
    }

    @WrapOperation(
            method = "storeChunkSections",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/entity/EntityPersistentStorage;storeEntities(Lnet/minecraft/world/level/entity/ChunkEntities;)V")
    )
    private void cyrivan$storeServantsInsteadOfChunkBodies(
            EntityPersistentStorage<T> storage,
            ChunkEntities<T> entities,
            Operation<Void> original
    ) {
        // Saves outside an unload, and empty sections, are written unchanged.
        if (!cyrivan$unloading || entities.isEmpty()) {
            original.call(storage, entities);
            return;
        }

        // Each mob is offered to storeOnChunkUnload, and mobs it accepts are left out of the
        // written list while all other entities are kept; if every entity is taken, an empty
        // section is written for the same position.
        List<T> retained = entities.getEntities().filter(entity ->
                !(entity instanceof Mob mob && UndeathMinionRecovery.storeOnChunkUnload(mob))
        ).toList();
        original.call(storage, new ChunkEntities<>(entities.getPos(), retained));
    }
}
