/*
 * Removes a player's own leviathan part entities from Level.getEntities results whenever that
 * player is the excluded entity. Other players' parts, and queries made without a player, pass
 * through unchanged.
 */
package com.cyrivan.mixin;

import com.cyrivan.world.entity.water.LeviathanPlayerPart;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Level.class)
public abstract class LeviathanEntityQueryMixin {
    @Inject(
            method = "getEntities(Lnet/minecraft/world/entity/Entity;Lnet/minecraft/world/phys/AABB;Ljava/util/function/Predicate;)Ljava/util/List;",
            at = @At("RETURN"),
            cancellable = true
    )
    private void cyrivan$excludeOwnParts(Entity excluded, AABB bounds, Predicate<? super Entity> predicate,
                                          CallbackInfoReturnable<List<Entity>> callback) {
        // Parts are tied to their parent player, so there is nothing to filter unless the excluded
        // entity is a player.
        if (!(excluded instanceof Player)) {
            return;
        }

        List<Entity> result = callback.getReturnValue();
        // When no part of this player is present, the original list is returned as is, which
        // avoids any copy.
        if (result.stream().noneMatch(entity -> (Object) entity instanceof LeviathanPlayerPart part && part.getParent() == excluded)) {
            return;
        }

        // A copy is filtered, so the list built by getEntities is not changed. The copy is then
        // set as the return value.
        List<Entity> filtered = new ArrayList<>(result);
        filtered.removeIf(entity -> (Object) entity instanceof LeviathanPlayerPart part && part.getParent() == excluded);
        callback.setReturnValue(filtered);
    }
}
