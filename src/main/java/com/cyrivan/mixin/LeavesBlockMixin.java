/*
 * Gives blocks in the leaves tag an empty collision shape for entities that GodEvents says should
 * phase through plant foliage.
 */
package com.cyrivan.mixin;

import com.cyrivan.game.GodEvents;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.EntityCollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

// Leaves lose their collision for entities that GodEvents lets phase through plant foliage.
@Mixin(BlockBehaviour.class)
public abstract class LeavesBlockMixin {
	/**
	 * Hooked at HEAD and cancellable, so the empty shape replaces the computed shape entirely.
	 */
	@Inject(method = "getCollisionShape", at = @At("HEAD"), cancellable = true)
	private void cyrivan$phasePlantFoliage(BlockState state, BlockGetter level, BlockPos pos,
			CollisionContext context, CallbackInfoReturnable<VoxelShape> cir) {
		// Only an EntityCollisionContext carries an entity. Any other context keeps the normal
		// leaf collision.
		if (state.is(BlockTags.LEAVES) && context instanceof EntityCollisionContext ecc
				&& GodEvents.shouldPhaseThroughPlantFoliage(ecc.getEntity()))
			cir.setReturnValue(Shapes.empty());
	}
}
