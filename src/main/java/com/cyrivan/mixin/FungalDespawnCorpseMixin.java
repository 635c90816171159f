/*
 * Spots colonized mobs that despawn and passes them to GodFungalLogic for recycling. The HEAD hook
 * of checkDespawn records whether the mob qualified before the check ran. The RETURN hook reads
 * that flag and acts only if the mob was discarded during the check.
 */
package com.cyrivan.mixin;

import com.cyrivan.game.fungal.FungalAssimilationLogic;
import com.cyrivan.game.fungal.GodFungalLogic;
import com.cyrivan.world.entity.fungal.FungalCrawlerEntity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Mob.class)
public abstract class FungalDespawnCorpseMixin {
    /**
     * Holds the qualification result from the start of the current checkDespawn call to its end.
     */
    @Unique private boolean cyrivan$convertedBeforeDespawn;

    @Inject(method = "checkDespawn", at = @At("HEAD"))
    private void cyrivan$captureConversion(CallbackInfo ci) {
        Mob self = (Mob) (Object) this;
        // Remember whether a colonized mob that is not itself a crawler is being checked.
        this.cyrivan$convertedBeforeDespawn = !(self instanceof FungalCrawlerEntity)
                && !GodFungalLogic.isFungalCrawler(self)
                && FungalAssimilationLogic.colonized(self);
    }

    @Inject(method = "checkDespawn", at = @At("RETURN"))
    private void cyrivan$returnCorpse(CallbackInfo ci) {
        Mob self = (Mob) (Object) this;
        // The flag is cleared as soon as it is read, so a stale true cannot carry into a later
        // despawn check.
        boolean converted = this.cyrivan$convertedBeforeDespawn;
        this.cyrivan$convertedBeforeDespawn = false;
        // Only removal with reason DISCARDED during this call counts as a despawn. Other removal
        // reasons, or no removal at all, leave the mob alone.
        if (converted && self.getRemovalReason() == Entity.RemovalReason.DISCARDED) {
            GodFungalLogic.recycleDespawnedInfected(self);
        }
    }
}
