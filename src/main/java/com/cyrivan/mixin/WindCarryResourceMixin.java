/*
 * Intercepts both of Block's resource drop paths, the plain popResource overload and
 * popResourceFromFace, in the same way. If WindCarryDropSuppression says drops at that position
 * are suppressed, the stack is not spawned at all. Otherwise the vanilla drop runs inside a
 * removal scope for the same position, and that scope closes again when the call ends.
 */
package com.cyrivan.mixin;

import com.cyrivan.game.wind.WindCarryDropSuppression;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(Block.class)
abstract class WindCarryResourceMixin {
    @WrapMethod(method = "popResource(Lnet/minecraft/world/level/Level;Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/item/ItemStack;)V")
    private static void cyrivan$moveRatherThanDrop(Level level,
            BlockPos position, ItemStack stack, Operation<Void> original) {
        // Returning early skips the vanilla drop, so this stack never reaches the world through
        // this call.
        if (WindCarryDropSuppression.suppressResource(level, position)) {
            return;
        }
        try (WindCarryDropSuppression.Removal ignored =
                WindCarryDropSuppression.removal(level, position)) {
            original.call(level, position, stack);
        }
    }

    /**
     * Mirrors the plain overload; the face is passed only to the vanilla call and plays no part in
     * the suppression check.
     */
    @WrapMethod(method = "popResourceFromFace")
    private static void cyrivan$keepFaceDropsAtTheirSource(Level level,
            BlockPos pos, Direction face, ItemStack stack,
            Operation<Void> original) {
        if (WindCarryDropSuppression.suppressResource(level, pos)) {
            return;
        }
        try (WindCarryDropSuppression.Removal ignored =
                WindCarryDropSuppression.removal(level, pos)) {
            original.call(level, pos, face, stack);
        }
    }
}
