/*
 * Forces LivingEntity's heal-and-harm inversion to true for server players whose saved alignment
 * names the Undeath god, by rewriting the result just before it returns.
 */
package com.cyrivan.mixin;

import com.cyrivan.data.CyriVanSavedData;
import com.cyrivan.game.alignment.GodType;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Players aligned with Undeath have healing and harm inverted, like undead mobs.
 */
@Mixin(LivingEntity.class)
public abstract class UndeathPotionMixin {
    @Inject(method = "isInvertedHealAndHarm", at = @At("RETURN"),
            cancellable = true)
    private void cyrivan$invertDeathPotions(
            CallbackInfoReturnable<Boolean> cir) {
        // Client-side players and non-player entities keep the vanilla answer untouched.
        if (!((Object) this instanceof ServerPlayer player)) {
            return;
        }
        var alignment = CyriVanSavedData.get(player.serverLevel())
                .getAlignment(player.getUUID());
        // A player with no stored alignment counts as not Undeath; because the result is only ever
        // set to true, a vanilla true is never turned off here.
        if (alignment.map(state -> state.godType() == GodType.UNDEATH)
                .orElse(false)) {
            cir.setReturnValue(true);
        }
    }
}
