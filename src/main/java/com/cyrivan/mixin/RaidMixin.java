/*
 * Keeps raid waves from spawning on positions that RaidTerritoryProtection reports as protected.
 * At the start of each tick a cached wave spawn position that has become protected is dropped. The
 * spawn search treats protected candidates as unusable. When that search still ends with null, the
 * raid center is passed to findOutside for a replacement.
 */
package com.cyrivan.mixin;

import com.cyrivan.game.world.RaidTerritoryProtection;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.raid.Raid;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Raid.class)
public abstract class RaidMixin {
	
	@Shadow @Final private ServerLevel level;
	
	@Shadow private BlockPos center;
	
	@Shadow private Optional<BlockPos> waveSpawnPos;
	
	@Inject(method = "tick", at = @At("HEAD"))
	private void cyrivan$invalidateProtectedWave(CallbackInfo ci) {
		// Emptying the cached position at the head of tick means the rest of tick sees no stored
		// spawn point, so a new one must come through the filtered search below.
		if (waveSpawnPos.isPresent() && RaidTerritoryProtection.protectedPosition(level, waveSpawnPos.get()))
			waveSpawnPos = Optional.empty();
	}
	
	
	@Redirect(method = "findRandomSpawnPos", at = @At(
			value = "INVOKE",
			target = "Lnet/minecraft/server/level/ServerLevel;isPositionEntityTicking(Lnet/minecraft/core/BlockPos;)Z"))
	private boolean cyrivan$rejectHolySpawn(ServerLevel level, BlockPos pos) {
		// A candidate passes only if it is entity-ticking and also not protected, so a protected
		// spot fails this check like an unloaded one would.
		return level.isPositionEntityTicking(pos) && !RaidTerritoryProtection.protectedPosition(level, pos);
	}
	
	
	@Inject(method = "findRandomSpawnPos", at = @At("RETURN"), cancellable = true)
	private void cyrivan$findOutsideBorder(int offset, int attempts, CallbackInfoReturnable<BlockPos> cir) {
		// Only a null result, where every attempt failed, is replaced, and whatever findOutside
		// returns, null included, becomes the method's result.
		if (cir.getReturnValue() == null)
			cir.setReturnValue(RaidTerritoryProtection.findOutside(level, center));
	}
	
}
