/*
 * Wraps every block state's onRemove call in a WindCarryDropSuppression removal scope for that
 * level and position, so drop logic reached during the removal can be tied to the block being
 * removed.
 */
package com.cyrivan.mixin;

import com.cyrivan.game.wind.WindCarryDropSuppression;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(BlockBehaviour.BlockStateBase.class)
abstract class WindCarryRemovalMixin {
    @WrapMethod(method = "onRemove")
    private void cyrivan$identifyCarriedBlockDrops(Level level,
            BlockPos pos, BlockState replacement, boolean moving,
            Operation<Void> original) {
        // Try-with-resources closes the scope even if the vanilla removal throws, so the scope
        // never outlives this call.
        try (WindCarryDropSuppression.Removal ignored =
                WindCarryDropSuppression.removal(level, pos)) {
            original.call(level, pos, replacement, moving);
        }
    }
}
