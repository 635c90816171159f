/*
 * Wraps the living-entity loot drop so that, on the server, victims that UndeathSummonAllegiance
 * reports as having a summoned origin roll their loot between beginLootTable and endLootTable;
 * every other case runs the vanilla drop unchanged. The value beginLootTable returns is handed
 * back to endLootTable, so whatever state was in place before this roll is passed back when the
 * scope closes.
 */
package com.cyrivan.mixin;

import com.cyrivan.game.undeath.UndeathSummonAllegiance;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(LivingEntity.class)
abstract class UndeathLootTableMixin {
    // Summoned victims roll their loot table inside an allegiance scope
    // that is always closed again, even if the loot roll throws.
    @WrapMethod(method = "dropFromLootTable")
    private void cyrivan$foreignPlayerLoot(
            DamageSource source, boolean recentlyHit, Operation<Void> original) {
        LivingEntity victim = (LivingEntity) (Object) this;
        if (victim.level().isClientSide()
                || !UndeathSummonAllegiance.hasSummonedOrigin(victim)) {
            original.call(source, recentlyHit);
            return;
        }

        LivingEntity previous = UndeathSummonAllegiance.beginLootTable(
                victim, source);
        try {
            original.call(source, recentlyHit);
        } finally {
            UndeathSummonAllegiance.endLootTable(previous);
        }
    }

}
